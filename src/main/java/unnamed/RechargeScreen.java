/*
 * Offers recharge by voucher or by premium SMS as a feature screen. commandAction moves between
 * the option list, the voucher form, the SMS offer list and a confirmation alert. On a confirmed
 * choice it sets pendingAction and starts a thread whose run() does the work behind a progress
 * screen. run() reads voucherPin or smsList, so the matching screen must be built before the
 * thread starts. Any failure in run() is shown as a message over the screen that was current when
 * it began.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RechargeScreen extends AbstractFeature implements CommandListener, Runnable {

    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command okCommand = new Command("OK", Command.ITEM, 0);
    private Command checkBalanceCommand = new Command("Check balance", Command.ITEM, 1);
    private Command helpCommand = new Command("Help", Command.ITEM, 2);
    private Command smsBackCommand = new Command("Back", Command.BACK, 0);
    private Command smsOkCommand = new Command("OK", Command.ITEM, 0);
    private Command yesCommand = new Command("Yes", Command.ITEM, 0);
    private Command noCommand = new Command("No", Command.ITEM, 1);

    private List optionList;
    private List smsList;
    
    private Form voucherForm;
    private TextField voucherPin;

    // 41 = validate voucher, 43 / 44 = recharge by SMS
    private int pendingAction;
    
    public final void run() {

        // Captured before the progress screen replaces it, so error messages return to the screen
        // the user acted on.
        Displayable currentScreen = Jalratro.getCurrentScreen();
        
        ProgressScreen progressDialog = new ProgressScreen();
        progressDialog.showProgress("Connecting", currentScreen);

        try {
            
            switch (pendingAction) {
            
                case 41:

                    progressDialog.setProgressText("Validating voucher");

                    int sessionId = AppUtil.sessionId;
                    // A session id below 1 falls back to the stored user id.
                    if (sessionId < 1) sessionId = AppStore.getIntSetting(AppStore.userIdKey);
                
                    String voucher = voucherPin.getString();

                    // The entered voucher text is passed to the owner's updateContactName together
                    // with the session id.
                    super.owner.updateContactName(sessionId, 0, voucher);
                                        
                    // Logs in again after the voucher call so the user details are refreshed. The
                    // session id is then taken from the returned user id.
                    AppUtil.userDetails = super.owner.login(AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey));
                    AppUtil.sessionId = AppUtil.userDetails.getUserId();

                    showSuccess();
                    
                    break;
                
                case 43:
                case 44:
                    
                    progressDialog.setProgressText("Recharging");
                    
                    sessionId = AppUtil.sessionId;
                    if (sessionId < 1) sessionId = AppStore.getIntSetting(AppStore.userIdKey);

                    // Failures of this call are ignored, so the SMS is still sent.
                    try {
                        super.owner.getText(sessionId, 30, "");
                    } catch (Throwable ignored) { }

                    // smsList still holds the offer that was selected before the confirmation
                    // alert.
                    int index = smsList.getSelectedIndex();
                    
                    String smsData = AppUtil.rechargeData[index];

                    // Entries are '|'-separated, and the text after the last '|' is the
                    // destination number. For example, "a|Weekly|12345" sends to 12345, while
                    // createSmsList shows "Weekly".
                    int start = smsData.lastIndexOf('|') + 1;
                    String to = smsData.substring(start);
                    
                    String message = (pendingAction == 43) ? "Recharge subscription" : "Recharge Data";

                    String smsUrl = "sms://" + to;
                    
                    MessageConnection conn = null;
                    try {
                        conn = (MessageConnection) Connector.open(smsUrl);
                        TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                        msg.setPayloadText(message);
                        conn.send(msg);

                        showSuccess();
                    } catch (Throwable e) {
                        // Any send failure becomes a message that names the number, which the
                        // outer catch shows; the connection is closed in finally either way.
                        throw new Exception("Unable to send SMS, please use your phone and send the SMS to " + to);
                    } finally {
                        if (conn != null) {
                            try { conn.close(); } catch (Throwable ignored) { }
                        }
                    }
                    
                    break;
                
            }
            
            // On success the progress screen is stopped after showSuccess has queued its message.
            progressDialog.stopProgress();
            
            
        } catch (Throwable e) {

            progressDialog.stopProgress();

            Jalratro.showMessage(e.getMessage(), currentScreen);

        }
        
    }

    public final Image getImage() {
        return Icons.iconServices;
    }

    public final String getTitle() {
        return "Recharge";
    }

    public final void show(Displayable returnScreen) {
        super.show(returnScreen);

        // In the distributor build outside region 27, the menu is not built. The unavailable
        // notice is shown if one exists; otherwise only a warning sound plays.
        if (Jalratro.distributorBuild && !AppUtil.isRegion27()) {
            // Stops here without building the option list.
            Jalratro.showDefaultAlert(returnScreen);
            return;
        }

        // Create the options menu
        createOptionList();
        // When no recharge name exists for index 1, task 45 is started with the option list as its
        // screen.
        if (AppUtil.getRechargeName(1) == null) {            
            AppUtil.startTask(45, optionList, null);
        }
        
    }

    private void createOptionList() {

        String[] options = new String[] { "By Voucher", "By SMS" };

        Image[] icons = new Image[] { Icons.iconFileShare, Icons.iconSms };

        optionList = new List(Jalratro.appTitle + " - Recharge", List.IMPLICIT, options, icons);

        optionList.addCommand(backCommand);
        optionList.addCommand(checkBalanceCommand);
        optionList.addCommand(helpCommand);
        // Selecting a row fires okCommand. commandAction tells it apart from the voucher form's OK
        // by checking which screen is current.
        optionList.setSelectCommand(okCommand);

        optionList.setCommandListener(this);
        Jalratro.setScreen(optionList);
    }

    private void createSmsList() {

        String[] options = new String[AppUtil.rechargeData.length];
        Image[] icons = new Image[AppUtil.rechargeData.length];

        for (int i = 0; i < AppUtil.rechargeData.length; i++) {
            String rechargeData = AppUtil.rechargeData[i];
            int start = rechargeData.indexOf('|');
            // The label is the text between the first and second '|' of the entry.
            options[i] = rechargeData.substring(start + 1, rechargeData.indexOf("|", start + 1));

            icons[i] = Icons.iconSms;
        }

        smsList = new List(Jalratro.appTitle + " - Recharge", List.IMPLICIT, options, icons);

        smsList.addCommand(smsBackCommand);
        smsList.setSelectCommand(smsOkCommand);
        
        smsList.setCommandListener(this);
        Jalratro.setScreen(smsList);
    }

    private void createVoucherForm() {

        voucherForm = new Form(Jalratro.appTitle);

        // The field accepts up to 100 characters; commandAction rejects pins shorter than 16.
        voucherPin = new TextField("Voucher Pin", "", 100, TextField.ANY);
        voucherForm.append(voucherPin);

        StringItem helpText = new StringItem("Help", "Please enter your 16 digit voucher pin number");
        helpText.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        voucherForm.append(helpText);

        voucherForm.setCommandListener(this);

        voucherForm.addCommand(backCommand);
        voucherForm.addCommand(okCommand);

        Jalratro.setScreen(voucherForm);
    }
    
    private void showSuccess() {
        Jalratro.showMessage("Recharge successful", screen);
    }
    
    public final void commandAction(Command c, Displayable currentScreen) {

        if (c == helpCommand) {
            
            HelpScreen.show(10, currentScreen);

        } else if (c == backCommand) {

            // Back from the option list leaves the feature; Back from the voucher form returns to
            // the option list.
            if (currentScreen == optionList) {
                Jalratro.setScreen(screen);
            } else {
                Jalratro.setScreen(optionList);
            }

        } else if (c == checkBalanceCommand) {            
            // Task 500 is started with the option list as its screen.
            AppUtil.startTask(500, optionList, null);
        } else if (c == okCommand) {

            if (currentScreen == voucherForm) {

                String pin = voucherPin.getString();
                if (pin.length() < 16) {
                    Jalratro.showMessage("Voucher code too short", voucherForm);
                    return;
                }

                pendingAction = 41;
                new Thread(this).start();

            } else {

                int index = optionList.getSelectedIndex();
                if (index == -1) return;

                // Row 0 opens the voucher form. Row 1 opens the SMS list only when rechargeData
                // has entries; otherwise the region notice is shown.
                if (index == 0) {
                    createVoucherForm();
                } else if (AppUtil.rechargeData != null && AppUtil.rechargeData.length > 0) {
                    createSmsList();
                } else {
                    Jalratro.showMessage("This option is not available in your region", currentScreen);
                }
            }
            
        } else if (c == smsBackCommand) {
            Jalratro.setScreen(optionList);
        } else if (c == smsOkCommand) {

            int index = smsList.getSelectedIndex();
            if (index == -1) return;

            // The cost and the offer are read at the same index as the selected SMS row.
            String smsCost = AppUtil.getRechargeName(index);
            String smsOffer = AppUtil.getRechargeValue(index);

            Alert alert = new Alert(Jalratro.appTitle);

            String alertString = "You are about to send a Premium rated SMS which costs " + smsCost + " and allows you " + smsOffer + " days unlimited Voice Chat messaging";
            alertString += " Do you want to contine?";
            alert.setString(alertString);

            alert.setType(AlertType.CONFIRMATION);
            alert.setTimeout(Alert.FOREVER);

            alert.setCommandListener(this);
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);

            Jalratro.showAlert(alert, optionList);
            
        } else if (c == yesCommand) {
            
            // Yes sets action 43 and runs the SMS branch of run() on a new thread.
            pendingAction = 43;
            new Thread(this).start();
            
        } else if (c == noCommand) {

            // No returns to the offer list, keeping its selection.
            Jalratro.setScreen(smsList);
            
        }

    }
}
