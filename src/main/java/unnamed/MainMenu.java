/*
 * Builds and runs the application's main menu: an implicit List whose rows come from an ordered
 * list of handler class names kept in AppStore, each resolved to a TabScreen through
 * MenuEditor.handlers, followed by a final "More..." row. show() seeds or reads that stored list,
 * builds the menu, then routes to registration, activation or task 0 depending on the session id
 * and acknowledgement setting. commandAction dispatches both the menu's commands and the invite
 * form's commands to handlers, dialogs and numbered tasks. The static methods push connection
 * state, the chat service, status counts and message batches into the handler screens and redraw
 * the matching rows; they act on the most recently constructed instance and its built list, so a
 * menu must have been built first.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Message;
import com.jalratro.service.UserDetails;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Main menu of the application.
 */
public final class MainMenu implements CommandListener, FormCallback {
    /**
     * Joins handler names in the stored setting; both writers append it after every name, so the
     * stored string ends with a separator.
     */
    static final String arraySeparator = ",";

    /**
     * Stays null until buildMenu runs, which show() uses to detect its first call. Rows 0 to n-1
     * match factoryClassNames and menuItems index for index, and row n is "More...".
     */
    private List menuList;

    private Command openCommand = new Command("Open", Command.ITEM, 1);
    private Command customizeCommand = new Command("Customize Menu", Command.ITEM, 2 );
    private Command settingsCommand = new Command("Settings", Command.ITEM, 3 );
    /**
     * Connect and Disconnect are never added by buildMenu; setOnline swaps one for the other as
     * the connection state changes.
     */
    private Command connectCommand = new Command("Connect", Command.ITEM, 4 );
    private Command disconnectCommand = new Command("Disconnect", Command.ITEM, 5);
    private Command rechargeCommand = new Command("Recharge", Command.ITEM, 5 );
    private Command inviteCommand = new Command("Invite a friend", Command.ITEM, 7 );
    private Command updatesCommand = new Command("Check for updates", Command.ITEM, 8 );
    private Command helpCommand = new Command("Help", Command.ITEM, 9 );
    private Command aboutCommand = new Command("About", Command.ITEM, 10 );
    private Command sendCommand = new Command("Send", Command.ITEM, 0 );
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1 );
    private Command exitCommand = new Command("Exit", Command.EXIT, 0 );
    /**
     * Static and changed only through setOnline; it decides whether Open and Customize act or fall
     * back to connecting or a notice.
     */
    private static boolean online;
    private MenuEditor customizer = new MenuEditor();

    /**
     * Default menu order, written to the store on the first run when no list is saved; buildMenu
     * later drops any name that has no handler.
     */
    private String[] factoryClassNames = new String[] {
            "com.jalratro.midp.InboxFactory",
            "com.jalratro.midp.OnlineFactory",
            "com.jalratro.midp.email.EmailMenu",
            "com.jalratro.midp.email.MyEmailMenu",
            "com.jalratro.midp.PushToTalkFactory",
            "com.jalratro.midp.JabberIMFactory",
            "com.jalratro.midp.IMFactory",
            "com.jalratro.midp.facebook.FacebookMenu",
            "com.jalratro.midp.twitter.TwitterMenu",
            "com.jalratro.midp.ContactsFactory",
            "com.jalratro.midp.RechargeFactory",
    };

    /**
     * Parallel to factoryClassNames, so menuItems[i] is the screen behind list row i.
     */
    private TabScreen[] menuItems;
    /**
     * Replaced by each constructor call; every static method and getInstance act on it.
     */
    private static MainMenu instance;
    private RemoteChatClient session;
    /**
     * This and the three fields below are set by showInvite and read when Send or Cancel arrives,
     * so those commands need the form to have been shown first.
     */
    private Displayable returnScreen;
    private TextField recipientField;
    private ChoiceGroup useDetailsChoice;
    private TextField messageField;

    /**
     * Each construction overwrites the shared instance, so getInstance returns the latest object,
     * not necessarily the first.
     */
    public MainMenu() {
        instance = this;
    }

    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * buildMenu creates a fresh List with the default title and neither Connect nor Disconnect, so
     * setOnline reapplies the current state and refreshes the online row afterwards.
     */
    public void reloadFactories() {
        String classList = AppStore.getSetting(AppStore.mainMenuKey);
        factoryClassNames = AppUtil.split(classList, arraySeparator);
        buildMenu();
        setOnline(online);
    }

    public void show() {
        try {
            // Only the first call builds the menu and runs the start-up routing; later calls just
            // bring the existing list back.
            if (menuList == null) {
                String classList = AppStore.getSetting(AppStore.mainMenuKey);
                // With nothing stored, the defaults are joined, stored and saved, and the
                // in-memory array keeps them as they are.
                if (classList == null) {
                    StringBuffer factoryList = new StringBuffer();
                    for (int ctr = 0; ctr < factoryClassNames.length; ctr++) {
                        factoryList.append(factoryClassNames[ctr]);
                        factoryList.append(arraySeparator);
                    }
                    AppStore.putSetting(AppStore.mainMenuKey, factoryList.toString());
                    AppStore.saveAll();
                }
                else {
                    factoryClassNames = AppUtil.split(AppStore.getSetting(AppStore.mainMenuKey), arraySeparator);
                }
                buildMenu();
                // Ids of 1 or less go to registration. Otherwise an acknowledgement setting of 0
                // leads to the activation form, and any other value starts task 0 with the menu as
                // its screen.
                if (AppUtil.sessionId > 1) {
                    int ack = AppStore.getIntSetting(AppStore.ackKey);
                    if (ack == 0) {
                        RegistrationController.getInstance().showActivationForm();
                    }
                    else {
                        AppUtil.startTask(0, menuList, null);
                    }
                }
                else {
                    RegistrationController.getInstance().showRegistrationForm(menuList);
                }
            }
            else {
                Jalratro.setScreen(menuList);
            }
        }
        catch(Throwable ge) {
            // If the failure comes before buildMenu assigns menuList, the next show() runs the
            // whole setup again.
            ge.printStackTrace();
        }
    }

    private void buildMenu() {
        // A stored name with no handler (a row another version stored) is dropped, here and in
        // the stored list the editor reads, so no row is left without a title and handler.
        StringBuffer knownList = new StringBuffer();
        for (int ctr = 0; ctr < factoryClassNames.length; ctr++) {
            if (MenuEditor.handlers.get(factoryClassNames[ctr]) != null) {
                knownList.append(factoryClassNames[ctr]).append(arraySeparator);
            }
        }
        // The filtered list replaces the stored setting, for example "A,X,B," with no handler for
        // X becomes "A,B,".
        AppStore.putSetting(AppStore.mainMenuKey, knownList.toString());
        // Re-splitting makes the array match the stored list, so row indices, menuItems and the
        // "More..." test all line up.
        factoryClassNames = AppUtil.split(knownList.toString(), arraySeparator);
        menuItems = new TabScreen[factoryClassNames.length];
        // One extra slot holds "More...": with three handlers, rows 0 to 2 are handlers and row 3
        // is "More...", which commandAction detects by comparing the selection with the length 3.
        String[] titles = new String[factoryClassNames.length + 1];
        Image[] icons = new Image[factoryClassNames.length + 1];
        for(int ctr = 0; ctr < factoryClassNames.length; ctr++) {
            try {
                // Handlers are looked up by class name; each name left above has one.
                TabScreen factory = (TabScreen)MenuEditor.handlers.get
                        (factoryClassNames[ctr]);
                if (factory == null) {
                    System.out.println("Missing class: " + factoryClassNames[ctr]);
                }
                else {
                    menuItems[ctr] = factory;
                    titles[ctr] = factory.getTitle();
                    icons[ctr] = factory.getImage();
                }
            }
            catch(Throwable ce) {
                ce.printStackTrace();
            }
        }
        titles[factoryClassNames.length] = "More...";
        icons[factoryClassNames.length] = Icons.iconMore;
        // IMPLICIT makes selecting a row fire the select command, which is set to openCommand
        // below.
        menuList = new List(Jalratro.appTitle,
                List.IMPLICIT, titles, icons);
        menuList.setCommandListener(this);
        menuList.addCommand(exitCommand);
        menuList.addCommand(openCommand);
        menuList.addCommand(customizeCommand);
        menuList.addCommand(settingsCommand);
        menuList.addCommand(rechargeCommand);
        // Invite is offered only when it is neither disabled nor hidden.
        if (!Jalratro.inviteDisabled && !Jalratro.inviteHidden) {
            menuList.addCommand(inviteCommand);
        }
        menuList.addCommand(helpCommand);
        menuList.addCommand(aboutCommand);
        menuList.addCommand(updatesCommand);
        menuList.setSelectCommand(openCommand);

        // The new list is shown at once; show() then switches screens again on its registration or
        // task paths.
        Jalratro.setScreen(menuList);
    }
    
    /**
     * Serves both the main list and the invite form, since both register this listener; commands
     * are matched by identity against the fields.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == exitCommand) {
            // This object is passed as the callback for the exit confirmation; onConfirm starts task
            // 9.
            ConfirmDialog.confirm("Are you sure you want to exit Jalratro?", this, menuList);
        }
        else if (command == openCommand) {
            // Without a session id, opening any row leads to registration instead.
            if (AppUtil.sessionId < 1) {
                RegistrationController.getInstance().showRegistrationForm(menuList);
            }
            else {
                // While offline, Open starts the same connect task as the Connect command instead
                // of opening the row.
                if (!online) {
                    AppUtil.startTask(0, menuList, null);
                }
                else {
                    int selected = menuList.getSelectedIndex();
                    // -1 means nothing is selected, so the command is ignored.
                    if (selected == -1) {
                        return;
                    }
                    // The index one past the last handler is the "More..." row.
                    if (selected == factoryClassNames.length) {
                        customizer.onMoreShow(menuList);
                    }
                    else {
                        menuItems[selected].show(menuList);
                    }
                }
            }
        }
        else if (command == customizeCommand) {
            if (online) {
                customizer.show(menuList);
            }
            else {
                Jalratro.showMessage("This option is only available when connected to Jalratro", menuList);
            }
        }
        else if (command == settingsCommand) {
            SettingsScreen.getInstance().showSettings(menuList);
        }
        else if (command == helpCommand) {
            HelpScreen.create();
            HelpScreen.show(0, menuList);
        }
        else if (command == aboutCommand) {
            HelpScreen.create().showAbout(menuList);
        }
        else if (command == disconnectCommand) {
            AppUtil.startTask(23, menuList, null);
        }
        else if (command == connectCommand) {
            AppUtil.startTask(0, menuList, null);
        }
        else if (command == inviteCommand) {
            showInvite(menuList);
        }
        // Handle Invite form commands.
        else if (command == cancelCommand) {
            // Returns to whichever screen was passed to showInvite.
            Jalratro.setScreen(returnScreen);
        }
        else if (command == sendCommand) {
            // With device SMS the invitation text is built locally and sent through SmsFeature;
            // otherwise the number is normalised and task 24 sends it.
            if (Jalratro.useDeviceSms) {
                String userName = AppStore.getSetting(AppStore.userNameKey);
                String message = userName + " has invited to you to join the Jalratro community at " +
                        "http://www.invite.example";
                String body = messageField.getString();
                // A typed message is appended after the sender's name, giving "<invite text>
                // <name> - says <message>".
                if (body.length() > 0) {
                    message = message + " " + userName +
                            " - says " + body;
                }
                new SmsFeature(recipientField.getString(), message, menuList);
            }
            else {
                // A leading "+" is dropped, then a leading "0" on numbers longer than five
                // characters is replaced by the user's display name, which holds the country
                // dialling code: with "27", "0712345678" becomes "27712345678".
                String number = recipientField.getString();
                if (number.startsWith("+")) {
                    number = number.substring(1);
                }
                if (number != null && number.startsWith("0") && number.length() > 5) {
                    UserDetails user = AppUtil.getUserDetails();
                    number = user.getCountryCode() + number.substring(1);
                }
                // The rewritten number is written back into the field, so the form shows what was
                // sent.
                recipientField.setString(number);

                // Task 24 receives the number, the raw message text, and TRUE when "Yes" (index 1)
                // was chosen for using the user's details.
                Object[] args = new Object[3];
                args[0] = number;
                args[1] = messageField.getString();
                args[2] = new Boolean(useDetailsChoice.getSelectedIndex() == 1);
                AppUtil.startTask(
                        24, menuList, args);
            }
        }
        // Check for updates
        else if (command == updatesCommand) {
            AppUtil.startTask(30,
                    menuList, null);
        }
        else if (command == rechargeCommand) {
            // Looked up directly by class name, so this works even when that handler is not on the
            // menu, but needs the handlers table to hold the entry.
            TabScreen rechargeFactory =
                    (TabScreen)MenuEditor.handlers.get(
                            "com.jalratro.midp.RechargeFactory");
            rechargeFactory.show(menuList);
        }
    }

    public void handleMessages(Vector messages) {
        int nudgeCount = 0;
        Vector newMessages = new Vector();
        // Collects "sender [text] " for each nudge, to be listed in the single alert.
        StringBuffer sb = new StringBuffer();
        int mSize = messages.size();
        for (int index = 0; index < mSize; index++) {
            Message message = (Message)messages.elementAt(index);
            // Messages whose subject contains "Nudge" are counted, shown in one alert and have
            // their status set; only the rest reach the inbox screens.
            if (message.getSubject() != null &&
                    message.getSubject().indexOf("Nudge") != -1) {
                nudgeCount++;
                sb.append(message.getSender());
                sb.append(" [" + message.getText() + "] ");
                try {
                    // Each nudge's state is set to 0; a failure is only printed and the loop goes
                    // on with the next message.
                    session.setMessageState(message.getId(), 0);
                }
                catch(Exception se) {
                    se.printStackTrace();
                }
            }
            else {
                newMessages.addElement(message);
            }
        }
        // From here only the non-nudge messages are passed on.
        messages = newMessages;
        if (nudgeCount > 0) {
            // Two nudges give "You have received 2 nudges - A [hi] B [yo] "; one gives "1 nudge".
            String text = "You have received " + nudgeCount + " nudge" +
            (nudgeCount > 1 ? "s" : "") + " - " + sb.toString();
            Jalratro.showMessage(text, menuList);
        }
        // Every InboxScreen in the handlers table gets the same vector, whether or not it is on
        // the menu.
        Enumeration it = MenuEditor.handlers.elements();
        while (it.hasMoreElements()) {
            TabScreen current = (TabScreen)it.nextElement();
            if (current instanceof InboxScreen) {
                ((InboxScreen)current).setMessages(messages);
            }
        }
        // Refresh the inbox menu items.
        for (int index = 0; index < menuItems.length; index++) {
            // Re-reading title and image lets each inbox row show the state of its new messages.
            if (menuItems[index] instanceof InboxScreen) {
                menuList.set(index, menuItems[index].getTitle(),
                        menuItems[index].getImage());
            }
        }
    }

    /**
     * Updates the online count shown by the online menu item.
     * @param onlineCount Online count.
     */
    public void updateStatus(int onlineCount) {
        // Every OnlineMenuItem handler gets the count, but the loop below redraws only the first
        // such row in menu order.
        Enumeration it = MenuEditor.handlers.elements();
        while (it.hasMoreElements()) {
            TabScreen current = (TabScreen)it.nextElement();
            if (current instanceof OnlineMenuItem) {
                ((OnlineMenuItem)current).onlineCount = onlineCount;
            }
        }
        // Refresh the first online menu item.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index] instanceof OnlineMenuItem) {
                menuList.set(index, menuItems[index].getTitle(),
                        menuItems[index].getImage());
                break;
            }
        }
    }

    public void handleUpdate(Vector onlineItems,
            boolean incrementalUpdate) {
        // Only the first VoiceChatController in menu order receives the update; with none on the
        // menu the update goes nowhere.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index] instanceof VoiceChatController) {
                VoiceChatController chatController =
                        (VoiceChatController)menuItems[index];
                chatController.onMessagesLoaded(onlineItems, incrementalUpdate);
                break;
            }
        }
    }

    public void refreshList() {
        // Same lookup as handleUpdate: only the first voice-chat row's contact icons are
        // refreshed.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index] instanceof VoiceChatController) {
                VoiceChatController chatController =
                        (VoiceChatController)menuItems[index];
                chatController.refreshContactIcons();
                break;
            }
        }
    }

    /**
     * Called when the connection to the service is lost.
     */
    private void notifyDisconnected() {
        // Only the first EmailController in menu order has auto-sync reset; setOnline calls this
        // on going offline.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index] instanceof EmailController) {
                EmailController emailController =
                        (EmailController)menuItems[index];
                emailController.resetAutoSync();
                break;
            }
        }
    }

    /**
     * Shows the form for inviting a friend.
     */
    public void showInvite(Displayable returnScreen) {
        // The fields are recreated on every call, so earlier input is lost and Send reads the
        // current form.
        this.returnScreen = returnScreen;
        Form form = new Form(Jalratro.appTitle + " - invite");
        recipientField =
                new TextField("Recipient mobile number",
                "", 25, TextField.PHONENUMBER);
        // Index 0 is "No" and index 1 is "Yes"; Send treats index 1 as consent to use the user's
        // details.
        String[] options = new String[] { "No", "Yes" };
        useDetailsChoice = new ChoiceGroup("Use my details",
            Choice.POPUP, options, null);
        UserDetails user = AppUtil.getUserDetails();
        // Users who share their details start with "Use my details" set to "Yes".
        if (user.isShareDetails()) {
            useDetailsChoice.setSelectedIndex(1, true);
        }
        messageField =
                new TextField("Message", "", 120, TextField.ANY);
        StringItem tipItem = new StringItem("Tip",
                "If the person your are inviting lives in a different country, " +
        "enter the full international mobile number");
        tipItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        form.append(recipientField);
        form.append(useDetailsChoice);
        form.append(messageField);
        form.append(tipItem);
        // The cost note appears only on the device-SMS path, which is the path that sends through
        // SmsFeature.
        if (Jalratro.useDeviceSms) {
            StringItem costItem = new StringItem("Cost", "Standard SMS Rates Apply");
            costItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            form.append(costItem);
        }
        form.addCommand(sendCommand);
        form.addCommand(cancelCommand);
        // With this listener, Send and Cancel arrive in commandAction alongside the menu commands.
        form.setCommandListener(this);

        Jalratro.setScreen(form);
    }

    public void showScreen(Displayable screen) {
        // Ignores its argument and always shows the main menu.
        Jalratro.setScreen(menuList);
    }

    public void onConfirm() {
        // Runs once the exit confirmation is accepted.
        AppUtil.startTask(9, menuList, null);
    }

    public static List getMenuList() {
        // Null until a menu has been built.
        return instance.menuList;
    }
    
    /**
     * Entering this resets online counts to 0 through updateStatus. Online swaps Connect for
     * Disconnect and restores the plain title; offline shows the local time, zero-padded, so 9:05
     * becomes "Offline: 09:05", swaps Disconnect for Connect and resets email auto-sync.
     */
    public static void setOnline(boolean on) {
        online = on;
        instance.updateStatus(0);
        if (online) {
            // MIDP ignores removing an absent command or adding a present one, so repeated calls
            // still leave exactly one of the pair on the menu.
            instance.menuList.removeCommand(instance.connectCommand);
            instance.menuList.addCommand(instance.disconnectCommand);
            instance.menuList.setTitle(Jalratro.appTitle);
        }
        else {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            String timeString = (hour < 10 ?
                "0" + hour : new StringBuffer().append(hour).toString()) + ":" +
                (minute < 10 ? "0" +minute : new StringBuffer().append(minute).toString());
            instance.menuList.setTitle("Offline: " + timeString);
            instance.menuList.removeCommand(instance.disconnectCommand);
            instance.menuList.addCommand(instance.connectCommand);
            instance.updateStatus(0);
            instance.notifyDisconnected();
        }
    }

    public static void setService(RemoteChatClient session) {
        // Kept for the nudge state updates in handleMessages, and passed to every handler,
        // including those not on the menu.
        instance.session = session;
        Enumeration it = MenuEditor.handlers.elements();
        while (it.hasMoreElements()) {
            TabScreen current = (TabScreen)it.nextElement();
            current.setService(session);
        }
    }

    public static void refreshMenuItems() {
        Enumeration it = MenuEditor.handlers.elements();
        while (it.hasMoreElements()) {
            TabScreen current = (TabScreen)it.nextElement();
            // Every email handler except the setup screen is switched to the work account with
            // auto-sync turned off.
            if (current instanceof EmailController && !(current instanceof EmailSetupScreen)) {
                ((EmailController)current).workAccount = true;
                ((EmailController)current).autoSync = false;
            }
        }
        // Update menu items
        for (int index = 0; index < instance.menuItems.length; index++) {
            // Unlike the single-row refreshes above, every email row is redrawn.
            if (instance.menuItems[index] instanceof EmailController) {
                instance.menuList.set(index, instance.menuItems[index].getTitle(),
                        instance.menuItems[index].getImage());
            }
        }
    }

    public static Displayable getDisplayable() {
        // Returns the same list as getMenuList, null before the menu is built.
        return instance.menuList;
    }
}
