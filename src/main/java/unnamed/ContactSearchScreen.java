/*
 * Collects search criteria on a form, hands the search to AppUtil.startTask, then shows the
 * returned contacts in a selectable list and collects a message for the chosen contact.
 * showSearchForm builds the form and its fields, and commandAction handles every command from the
 * search form, the results list and the message form. The getters read the current field values
 * for whatever code runs the tasks, and showResults is how results come back in. The screens go in
 * order: search form, then results list, then message form; Back or Cancel on each goes one step
 * back.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;

import java.util.Vector;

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

public final class ContactSearchScreen implements CommandListener {
    /**
     * Single shared instance, created lazily by getInstance; the search form, results list and
     * message form all register it as their command listener.
     */
    private static ContactSearchScreen instance;
    private TextField idField;
    private TextField firstNameField;
    private TextField surnameField;
    private TextField mobileField;
    private TextField messageField;
    private List resultsList;
    /**
     * Contacts behind resultsList, in the same order as its items, so a list index is also an
     * index into this Vector.
     */
    private Vector results;
    private Form searchForm;
    /**
     * Screen that Cancel on the search form returns to.
     */
    private Displayable returnScreen;
    /**
     * okCommand, addCommand and saveCommand share the same type and priority, so commandAction
     * tells them apart only by object identity.
     */
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private Command addCommand = new Command("Add", Command.OK, 0);
    private Command saveCommand = new Command("Save", Command.OK, 0);
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public static ContactSearchScreen getInstance() {
        if (instance == null) {
            instance = new ContactSearchScreen();
        }
        return instance;
    }

    /**
     * Reads the field built by showSearchForm, so this throws NullPointerException if no search
     * form has been shown yet; the other search getters behave the same way.
     */
    public final String getUserId() {
        return this.idField.getString();
    }

    public final String getFirstName() {
        return this.firstNameField.getString();
    }

    public final String getSurname() {
        return this.surnameField.getString();
    }

    public final String getMobileNumber() {
        return this.mobileField.getString();
    }

    /**
     * Reads the field created by showMessageForm, which exists only after Add has been chosen on
     * the results list.
     */
    public final String getMessage() {
        return this.messageField.getString();
    }

    /**
     * Needs showResults to have built a list with an item selected; if getSelectedIndex returns
     * -1, elementAt throws.
     */
    public final Contact getSelectedContact() {
        int selectedIndex = this.resultsList.getSelectedIndex();
        return (Contact) this.results.elementAt(selectedIndex);
    }

    /**
     * Fields are rebuilt on each call so every search starts empty. The mobile field uses the MIDP
     * PHONENUMBER constraint.
     */
    public final void showSearchForm(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        this.idField = new TextField("Quorbit ID", "", 20, TextField.ANY);
        this.firstNameField = new TextField("First name", "", 20, TextField.ANY);
        this.surnameField = new TextField("Surname", "", 20, TextField.ANY);
        this.mobileField = new TextField("Mobile number", "", 20, TextField.PHONENUMBER);
        this.searchForm = new Form(new StringBuffer(String.valueOf(Jalratro.appTitle)).append(" - search").toString());
        this.searchForm.append(this.mobileField);
        this.searchForm.append(this.idField);
        this.searchForm.append(this.firstNameField);
        this.searchForm.append(this.surnameField);
        this.searchForm.addCommand(this.okCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(this);
        Jalratro.setScreen(this.searchForm);
    }

    private void showMessageForm() {
        Form messageForm = new Form(Jalratro.appTitle);
        // Holds up to 240 characters; the field is recreated on every visit, so text typed earlier
        // does not survive Back followed by Add.
        this.messageField = new TextField("Message to contact", "", 240, TextField.ANY);
        StringItem intro = new StringItem("Help", "Type your own message or leave blank");
        intro.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        messageForm.append(this.messageField);
        messageForm.append(intro);
        messageForm.addCommand(this.backCommand);
        messageForm.addCommand(this.saveCommand);
        messageForm.setCommandListener(this);
        Jalratro.setScreen(messageForm);
    }

    @Override // javax.microedition.lcdui.CommandListener
    public final void commandAction(Command command, Displayable screen) {
        if (command == this.cancelCommand) {
            Jalratro.setScreen(this.returnScreen);
            return;
        }
        if (command == this.okCommand) {
            // An empty ID is allowed, but one to three characters are refused: "ab" shows the
            // warning and stays on the form, while "" or "abcd" go on to the search.
            if (this.idField.getString().length() > 0 && this.idField.getString().length() < 4) {
                Jalratro.showMessage("Quorbit ID too short, please enter a minimum of 4 characters", this.searchForm);
                return;
            }
            // A leading plus sign is stripped from the field itself before the search task reads
            // it: "+4412" becomes "4412", and a lone "+" becomes empty.
            String mobile = this.mobileField.getString();
            if (mobile.startsWith("+")) {
                if (mobile.length() == 1) {
                    this.mobileField.setString("");
                } else {
                    this.mobileField.setString(mobile.substring(1));
                }
            }
            AppUtil.startTask(25, this.searchForm, null);
            return;
        }
        if (command == this.addCommand) {
            int selected = this.resultsList.getSelectedIndex();
            // With no item selected, no screen opens and only an error sound plays.
            if (selected != -1) {
                showMessageForm();
                return;
            } else {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
        }
        if (command == this.saveCommand) {
            // Task 26 gets the results list; the message text and the selected contact stay
            // available through getMessage and getSelectedContact.
            AppUtil.startTask(26, this.resultsList, null);
        } else if (command == this.backCommand) {
            Jalratro.setScreen(this.searchForm);
        }
    }

    public final void showResults(Vector results) {
        this.results = results;
        int size = this.results.size();
        // An empty result shows a notice over the search form, and no list is built.
        if (size == 0) {
            Jalratro.showMessage("Sorry no matching results found", this.searchForm);
            return;
        }
        String[] labels = new String[size];
        Image[] icons = new Image[size];
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) this.results.elementAt(i);
            labels[i] = contact.getAccountId();
            // Every row shows the contact's account id with the same icon.
            icons[i] = Icons.iconPersonContact;
        }
        // An IMPLICIT list, so together with setSelectCommand, choosing an item fires Add.
        this.resultsList = new List(new StringBuffer(String.valueOf(Jalratro.appTitle)).append(" - results").toString(), List.IMPLICIT, labels, icons);
        this.resultsList.addCommand(this.addCommand);
        this.resultsList.addCommand(this.backCommand);
        this.resultsList.setSelectCommand(this.addCommand);
        this.resultsList.setCommandListener(this);
        Jalratro.setScreen(this.resultsList);
    }
}
