/*
 * Shows the inbox as a list of messages, opens a message into a detail form or voice playback, and
 * deletes messages one at a time or by type. It can also add a sender to the contacts or open a
 * file link. A message counts as read once AppStore holds its "kind.id" key; the title, the list
 * labels, Open and type-based delete all use that key. commandAction handles every list, form and
 * alert command. It stores the work to do in shared fields (selectedMessage, messagesToDelete,
 * pendingContact, pendingAction) and then starts a thread, and run reads those fields to make the
 * server calls. The screen is shared through getInstance.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

public final class InboxScreen implements CommandListener, Runnable, TabScreen {

    /**
     * Built by showList. Row i shows element i of messages, and the commands rely on that pairing
     * to map a selected index to its Message.
     */
    private List messageList;

    private Form detailForm;

    /**
     * Replaced by showList with the vector it is given, so its order matches the rows of
     * messageList. Delete handlers remove from it or replace it so the two stay aligned.
     */
    private Vector messages = new Vector();

    /**
     * Set by the constructor as well as by getInstance, so the newest InboxScreen built is the one
     * getInstance returns.
     */
    private static InboxScreen instance;

    /**
     * Set by Open and by single delete. showMessage, Add to contacts, Download and run cases 13
     * and 27 read it.
     */
    private Message selectedMessage;

    /**
     * When true, the next showList rebuilds the list even if flushImmediate is false. Yes sets it
     * so the list redraws after any delete.
     */
    private boolean reloadNeeded;

    /**
     * Contact built by the Add to contacts command, passed to run case 27 for the server call.
     */
    private Contact pendingContact;

    /**
     * Back on the list returns to the main menu; formBackCommand is the separate Back used on
     * forms and returns to the list.
     */
    private Command backCommand = new Command("Back", Command.BACK, 0);

    private Command openCommand = new Command("Open", Command.ITEM, 1);

    private Command replyCommand = new Command("Reply", Command.ITEM, 4);

    private Command deleteCommand = new Command("Delete", Command.ITEM, 5);

    private Command deleteMultipleCommand = new Command("Delete multiple", Command.ITEM, 6);

    private Command okCommand = new Command("OK", Command.ITEM, 1);

    /**
     * Yes and No are attached only to the confirmation alert from confirmDelete.
     */
    private Command yesCommand = new Command("Yes", Command.OK, 0);

    private Command noCommand = new Command("No", Command.CANCEL, 1);

    private Command formBackCommand = new Command("Back", Command.BACK, 0);

    private Command addContactCommand = new Command("Add to contacts", Command.ITEM, 1);

    private Command downloadCommand = new Command("Download", Command.ITEM, 1);

    /**
     * 0 means delete the selected row, 1 means delete by the types ticked in typeChoice. The Yes
     * handler branches on it.
     */
    private int deleteMode;

    /**
     * Filled by the type-based Yes handler and read by run case 24 to build the server request.
     */
    private Vector messagesToDelete;

    /**
     * Created by showDeleteTypes. The OK handler and type-based Yes handler read its flags, so it
     * must exist before either runs.
     */
    private ChoiceGroup typeChoice;

    private boolean optionUnavailable;

    /**
     * Chooses the job in run: 13 after a single delete, 24 after a type-based delete, 27 after Add
     * to contacts. It is set just before each new Thread(this).start().
     */
    private int pendingAction;

    /**
     * Number of messages passed in through setMessages.
     */
    private int messageCount;

    /**
     * Screen given to show. It is used when the inbox is empty and after a delete leaves no
     * messages.
     */
    private Displayable parentScreen;

    private RemoteChatClient serverLink;

    public InboxScreen() {
        super();
        instance = this;
    }

    /**
     * Keeps the caller's vector itself, not a copy, and records its size in messageCount.
     */
    public final void setMessages(Vector messages) {
        this.messages = messages;
        this.messageCount = this.messages.size();
    }

    public final Image getImage() {
        return Icons.iconInbox;
    }

    /**
     * Counts a message as read when AppStore holds a key "kind.id" for it, and shows
     * unread/total. For example, 5 messages with 2 read keys give "Inbox (3/5)". The zero check
     * uses messageCount, which only setMessages updates.
     */
    public final String getTitle() {
        if (this.messageCount == 0) {
            return "Inbox";
        }
        int readCount = 0;
        int messageTotal = this.messages.size();
        for (int i = 0; i < messageTotal; i++) {
            Message message = (Message) this.messages.elementAt(i);
            if (AppStore.getSetting(new StringBuffer(String.valueOf(message.getKind())).append(".").append(
                    message.getId()).toString()) != null) {
                readCount++;
            }
        }
        String title = "Inbox";
        // If messageCount is still nonzero but messages is now empty, this keeps the plain "Inbox"
        // title instead of showing "(0/0)".
        if (messageTotal > 0) {
            title = new StringBuffer(String.valueOf(title)).append(" (").append(messageTotal - readCount).append(
                    "/").append(messageTotal).append(")").toString();
        }
        return title;
    }

    public final void setService(RemoteChatClient service) {
        this.serverLink = service;
    }

    /**
     * Setup the inbox and show it
     * 
     * @param returning
     *            the screen to return to
     */
    public final void show(Displayable returning) {
        this.parentScreen = returning;
        // Passing true forces the list to be rebuilt from the current conversations every time the
        // inbox is shown.
        refresh(true);
    }

    public static InboxScreen getInstance() {
        // Created lazily on first use. Any later constructor call replaces this shared instance.
        if (instance == null) {
            instance = new InboxScreen();
        }
        return instance;
    }

    /**
     * Flags the list to be rebuilt the next time it is shown.
     */
    public final void markDirty() {
        this.reloadNeeded = true;
    }

    public final void refresh(boolean loadMessages) {
        // Always reloads the messages from GlobalEventQueue.getConversations; loadMessages only
        // decides whether a rebuild is forced.
        showList(loadMessages, GlobalEventQueue.getConversations());
    }

    /**
     * Displays the messages
     * 
     * @param flushImmediate
     *            determines whether the list should be refreshed if possible
     * @param messages
     *            the messages to be displayed
     */
    private void showList(boolean flushImmediate, Vector messages) {
        // With no messages, the list is neither built nor shown. The user goes to the main menu
        // when no parent screen was given, or otherwise sees a notice over the parent.
        if (messages.size() == 0) {
            if (this.parentScreen == null) {
                MainMenu.getInstance().show();
                return;
            }
            Jalratro.showMessage("You have no messages in your Inbox", this.parentScreen);
            return;
        }
        // Rebuilds when flagged dirty, when forced, or on first use. Otherwise the existing List
        // is shown unchanged, including any rows already edited in place.
        if (this.reloadNeeded || flushImmediate || this.messageList == null) {
            this.reloadNeeded = false;
            this.messages = messages;
            int count = this.messages.size();
            String[] labels = new String[count];
            Image[] images = new Image[count];
            for (int i = 0; i < count; i++) {
                Message message = (Message) this.messages.elementAt(i);
                labels[i] = getSenderLabel(message);
                // Label is sender plus time; for example an unread message from "x" at 9:07 on 5
                // March becomes ">x 05/03 09:07".
                labels[i] = new StringBuffer(String.valueOf(labels[i])).append(" ")
                        .append(formatTime(message.getTimestamp())).toString();
                // The icon depends on the message kind: 7 mail, 1 voice, 2 and 3 text, 5 file,
                // anything else info.
                switch (message.getKind()) {

                case 7:
                    images[i] = Icons.iconMail;
                    break;

                case 1:
                    images[i] = Icons.iconMic;
                    break;

                case 2:
                case 3:
                    images[i] = Icons.iconSms;
                    break;

                case 5:
                    images[i] = Icons.iconFile;
                    break;

                default:
                    images[i] = Icons.iconInfo;
                    break;
                }
            }
            // An IMPLICIT list with openCommand as its select command, so pressing select on a row
            // runs the Open branch of commandAction.
            this.messageList = new List(new StringBuffer(String.valueOf(Jalratro.appTitle)).append(" - Inbox")
                    .toString(), List.IMPLICIT, labels, images);
            this.messageList.addCommand(this.backCommand);
            this.messageList.addCommand(this.openCommand);
            this.messageList.addCommand(this.replyCommand);
            this.messageList.addCommand(this.deleteCommand);
            this.messageList.addCommand(this.deleteMultipleCommand);
            this.messageList.addCommand(HelpScreen.helpCommand);
            this.messageList.setSelectCommand(this.openCommand);
            this.messageList.setCommandListener(this);
            if (count > 0) {
                this.messageList.setSelectedIndex(0, true);
            }
            this.messageList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        // Shown whether or not a rebuild happened.
        Jalratro.setScreen(this.messageList);
    }

    /**
     * Given a date's epoch ms value, returns a dd/mm hh:mm string
     * 
     * @param time
     *            the epoch ms value
     * @return a string holding the formatted date in the format dd/mm hh:mm
     *         (without quotes)
     */
    private static String formatTime(long time) {
        // Shifts by the hour offset in AppStore.timezoneKey before using the default Calendar. An
        // offset of 2 adds 7,200,000 ms.
        time += AppStore.getIntSetting(AppStore.timezoneKey) * 3600000L;
        Date date = new Date();
        date.setTime(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added; March gives 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Each field is zero padded to two digits, so day 5, month 3, 9:07 gives "05/03 09:07".
        return new StringBuffer(String.valueOf(day < 10 ? new StringBuffer("0").append(day).toString() : new StringBuffer()
                .append(day).toString())).append("/").append(month < 10 ? new StringBuffer("0").append(month).toString()
                : new StringBuffer().append(month).toString()).append(" ").append(
                hours < 10 ? new StringBuffer("0").append(hours).toString() : new StringBuffer().append(hours)
                        .toString()).append(":").append(
                min < 10 ? new StringBuffer("0").append(min).toString() : new StringBuffer().append(min).toString())
                .toString();
    }

    /**
     * Returns the contact name of the message's sender, or the sender itself
     * if no named contact matches, prefixed with "&gt;" when the message is
     * unread.
     * 
     * @param message
     *            the message to label
     */
    private static String getSenderLabel(Message message) {
        // Uses the same "kind.id" read key as getTitle and the Open command.
        boolean readMessage = AppStore.getSetting(new StringBuffer(String.valueOf(message.getKind())).append(".")
                .append(message.getId()).toString()) != null;
        // Falls back to the raw sender string from the message.
        String label = message.getSender();
        Vector userList = AppStore.getSortedContacts();
        int count = userList.size();
        // The first contact whose getId equals the message's getSenderId is the match. A null
        // or empty display name keeps the raw sender but still ends the search.
        for (int i = 0; i < count; i++) {
            Contact contact = (Contact) userList.elementAt(i);
            // Compares the contact id with the message's getSenderId as plain int values.
            if (contact.getId() != message.getSenderId()) {
                continue;
            }
            String text = contact.getDisplayName();
            if (text != null && text.length() > 0) {
                label = text;
            }
            break;
        }
        // Unread labels get a ">" prefix, which Open later strips to show the row as read without
        // rebuilding the list.
        if (readMessage) {
            return label;
        }
        return new StringBuffer(">").append(label).toString();
    }

    public final void commandAction(Command command, Displayable screen) {
        // Commands are matched by identity against the Command fields, and each handled branch
        // returns or ends the method.
        if (command == HelpScreen.helpCommand) {
            HelpScreen.show(1, this.messageList);
            return;
        }
        if (command == this.backCommand) {
            // Passes the current messages vector to the main menu before leaving, so it sees
            // deletions made here.
            MainMenu.getInstance().handleMessages(this.messages);
            MainMenu.getInstance().show();
            return;
        }
        if (command == this.openCommand) {
            this.optionUnavailable = false;
            int selectedIndex = this.messageList.getSelectedIndex();
            // getSelectedIndex gives -1 when no row is selected; Open then only plays an error
            // sound.
            if (selectedIndex == -1) {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            this.selectedMessage = (Message) this.messages.elementAt(selectedIndex);
            // Storing the "kind.id" key marks the message as read for getTitle, getSenderLabel and
            // type-based delete.
            AppStore.putSetting(new StringBuffer(String.valueOf(this.selectedMessage.getKind())).append(".").append(
                    this.selectedMessage.getId()).toString(), "1");
            String text = this.messageList.getString(selectedIndex);
            // Removes the unread marker from this row in place, keeping its image.
            if (text.startsWith(">")) {
                this.messageList.set(selectedIndex, text.substring(1), this.messageList.getImage(selectedIndex));
            }
            switch (this.selectedMessage.getKind()) {

            // Kind 1 messages are voice and go to the voice player instead of the detail form.
            case 1:
                VoiceChatController.getInstance().playMessage(this.selectedMessage);
                break;

            default:
                showMessage();
                break;
            }
        }
        if (command == this.replyCommand) {
            int selectedIndex = this.messageList.getSelectedIndex();
            if (selectedIndex == -1) {
                return;
            }
            Message message = (Message) this.messages.elementAt(selectedIndex);
            // Only voice messages (kind 1) can be replied to, by opening a voice chat with the
            // message's getSenderId value.
            switch (message.getKind()) {

            case 1:
                VoiceChatController.getInstance().startChatWithId(this.messageList, message.getSenderId(), false);
                break;

            default:
                Jalratro.showMessage("Sorry, you cannot reply to this message type", this.messageList);
                break;
            }
            return;
        }
        if (command == this.deleteCommand) {
            // Single-delete mode is set before the confirmation, so Yes knows to remove the
            // selected row.
            this.deleteMode = 0;
            int selectedIndex = this.messageList.getSelectedIndex();
            if (selectedIndex == -1) {
                return;
            }
            confirmDelete("Are you sure you want to delete this message");
            return;
        }
        if (command == this.deleteMultipleCommand) {
            showDeleteTypes();
            return;
        }
        if (command == this.okCommand) {
            // Type-based delete asks for confirmation only when at least one box is ticked; with
            // none ticked the form simply stays.
            boolean[] selected = new boolean[this.typeChoice.size()];
            this.typeChoice.getSelectedFlags(selected);
            boolean valid = false;
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                this.deleteMode = 1;
                confirmDelete("Are you sure you want to delete the selected messages");
            }
            return;
        }
        if (command == this.yesCommand) {
            // Forces the next showList to rebuild, whichever delete path runs.
            this.reloadNeeded = true;
            if (this.deleteMode == 0) {
                int selectedIndex = this.messageList.getSelectedIndex();
                this.selectedMessage = (Message) this.messages.elementAt(selectedIndex);
                // Removes the row, the stored message and the vector entry at the same index,
                // keeping list and vector aligned for later commands.
                this.messageList.delete(selectedIndex);
                MessageStore.removeMessage(this.selectedMessage, 0, true);
                this.messages.removeElementAt(selectedIndex);
                Jalratro.setScreen(this.messageList);
                MainMenu.getInstance().handleMessages(this.messages);
                // Single delete updates the local state at once; the thread then reports the new
                // state of selectedMessage to the server.
                this.pendingAction = 13;
                new Thread(this).start();
                return;
            }
            // Flags are read again here because the confirmation alert came between OK and Yes.
            boolean[] selected = new boolean[this.typeChoice.size()];
            this.typeChoice.getSelectedFlags(selected);
            this.messagesToDelete = new Vector();
            Vector updatedList = new Vector();
            int count = this.messages.size();
            for (int i = 0; i < count; i++) {
                Message message = (Message) this.messages.elementAt(i);
                boolean isRead = AppStore.getSetting(new StringBuffer(String.valueOf(message.getKind())).append(".")
                        .append(message.getId()).toString()) != null;
                // The indices follow the order of the types array in showDeleteTypes: All, Read,
                // Unread, text (kind 2, SMS 3), audio (kind 1), files (kind 5). The first
                // rule that matches takes the message, and continue keeps it from being added
                // twice.
                if (selected[0]) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                if (selected[1] && isRead) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                if (selected[2] && !isRead) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                if (selected[3] && (message.getKind() == 2 || message.getKind() == 3)) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                if (selected[4] && message.getKind() == 1) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                if (selected[5] && message.getKind() == 5) {
                    this.messagesToDelete.addElement(message);
                    continue;
                }
                updatedList.addElement(message);
            }
            // When no message matches, refresh(false) redraws the list; reloadNeeded was set
            // above, so it is rebuilt from GlobalEventQueue.
            if (this.messagesToDelete.size() == 0) {
                refresh(false);
                return;
            }
            // The kept messages replace the vector before the thread starts, so run case 24 shows
            // them, or returns to the parent when none are left.
            this.messages = updatedList;
            MainMenu.getInstance().handleMessages(this.messages);
            this.pendingAction = 24;
            new Thread(this).start();
            return;
        }
        // No on the alert and Back on either form both return to the message list.
        if (command == this.noCommand || command == this.formBackCommand) {
            Jalratro.setScreen(this.messageList);
            return;
        }
        if (command == this.addContactCommand) {
            String sender = this.selectedMessage.getSender();
            int uid = this.selectedMessage.getSenderId();
            Contact contact = new Contact();
            // The message's getSenderId value is stored through setId, the same field
            // getSenderLabel matches on.
            contact.setId(uid);
            contact.setAccountId(sender);
            contact.setNickname("");
            contact.setMobile("");
            // The contact is added locally first; run case 27 then sends it to the server using
            // pendingContact.
            ContactListScreen.getInstance().addContact(contact);
            this.pendingContact = contact;
            this.pendingAction = 27;
            new Thread(this).start();
            return;
        }
        if (command == this.downloadCommand) {
            String link = new StringBuffer("http://").append(this.selectedMessage.getText()).toString();
            try {
                // Per MIDP, platformRequest returns true when the MIDlet must exit before the
                // request can be handled, so the app exits only then.
                if (!Jalratro.getMidlet().platformRequest(link)) {
                    return;
                }
                Jalratro.exitApp();
            } catch (ConnectionNotFoundException e) {
                // The error notice is shown over the screen that sent the command, which here is
                // the detail form.
                Jalratro.showMessage("Unable to connect", screen);
            }
            return;
        }
    }

    public final void run() {
        // The progress screen is placed over whatever screen is current when the thread starts.
        Displayable screen = Jalratro.getCurrentScreen();
        ProgressScreen pd = new ProgressScreen();
        pd.showProgress("Connecting", screen);
        try {
            switch (this.pendingAction) {

            case 24:
                // The request is "9" followed by one "kind:id" entry per message. For
                // example, two messages give {"9", "7:12", "2:40"}.
                String[] params = new String[this.messagesToDelete.size() + 1];
                params[0] = "9";
                int count = this.messagesToDelete.size();
                pd.setProgressText(new StringBuffer("Deleting ").append(count).append(" messages").toString());
                for (int i = 0; i < count; i++) {
                    Message message = (Message) this.messagesToDelete.elementAt(i);
                    params[i + 1] = new StringBuffer().append(message.getKind()).append(":").append(
                            message.getId()).toString();
                }
                // Sends the whole delete request in a single runCommand call with the current
                // session id.
                this.serverLink.runCommand(AppUtil.sessionId, params);
                if (this.messages.size() == 0) {
                    Jalratro.setScreen(this.parentScreen);
                } else {
                    // Rebuilds the list from the kept messages, since reloadNeeded is still true
                    // from the Yes handler.
                    showList(false, this.messages);
                }
                break;

            case 27:
                pd.setProgressText("Adding contact");
                this.serverLink.addContact(AppUtil.sessionId, this.pendingContact.getAccountId(), this.pendingContact
                        .getId());
                Message message = this.selectedMessage;
                // After the contact is added, the opened message's state is set to 2 on the server
                // before it is removed locally.
                this.serverLink.setMessageState(message.getId(), 2);
                // Drops the row that is currently selected, the one opened before adding the
                // contact, and its message.
                removeSelectedItem();
                this.messages.removeElement(message);
                Jalratro.setScreen(this.messageList);
                break;

            // Runs after a single delete. The row and the vector entry were already removed in
            // commandAction.
            case 13:
                this.serverLink.setMessageState(this.selectedMessage.getId(), 2);
                if (this.messages.size() == 0) {
                    Jalratro.setScreen(this.parentScreen);
                } else {
                    Jalratro.setScreen(this.messageList);
                }
            }
            return;
        } catch (Throwable th) {
            Jalratro.showMessage(th.getMessage(), this.messageList);
        }
    }

    private void confirmDelete(String text) {
        Alert confirm = new Alert("Delete");
        confirm.setString(text);
        confirm.setType(AlertType.CONFIRMATION);
        // Alert.FOREVER keeps the alert up until Yes or No is chosen, and both come back to
        // commandAction through this listener.
        confirm.setTimeout(Alert.FOREVER);
        confirm.addCommand(this.yesCommand);
        confirm.addCommand(this.noCommand);
        confirm.setCommandListener(this);
        Jalratro.showAlert(confirm, this.messageList);
    }

    private void removeSelectedItem() {
        int selectedIndex = this.messageList.getSelectedIndex();
        // Deletes only when a row is selected and the index is still within the list.
        if (selectedIndex != -1 && selectedIndex < this.messageList.size()) {
            this.messageList.delete(selectedIndex);
        }
    }

    /**
     * Shows the details of the selected message
     */
    private void showMessage() {
        // Without a selected message, the list is redrawn instead of building a form.
        if (this.selectedMessage == null) {
            refresh(false);
            return;
        }
        if (this.optionUnavailable) {
            this.optionUnavailable = false;
            Jalratro.showMessage("Sorry, this option is not available", this.messageList);
            return;
        }
        this.detailForm = new Form(
                new StringBuffer(String.valueOf(Jalratro.appTitle)).append(" message").toString());
        // The sender is shown through ContactListScreen.displayNameFor instead of the raw sender
        // string.
        StringItem senderItem = new StringItem("From", ContactListScreen.displayNameFor(this.selectedMessage.getSender()));
        senderItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.detailForm.append(senderItem);
        StringItem subjectItem = new StringItem("Subject", this.selectedMessage.getSubject());
        subjectItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.detailForm.append(subjectItem);

        // Kind 5 is a file notice: its text is not shown, a Download command is offered instead.
        if (this.selectedMessage.getKind() != 5) {
            StringItem contentItem = new StringItem("Message", this.selectedMessage.getText());
            contentItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.detailForm.append(contentItem);
        } else {
            String details = "You have a file waiting to be downloaded.";
            String filename = this.selectedMessage.getText();
            // The file name is the text after the last underscore, so "a_b.txt" shows "b.txt".
            // With no underscore, no name is added.
            int pos = filename.lastIndexOf('_');
            if (pos != -1) {
                details = new StringBuffer(String.valueOf(details)).append(" File name: ").append(
                        filename.substring(pos + 1)).toString();
            }
            StringItem downloadItem = new StringItem("Details", details);
            downloadItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.detailForm.append(downloadItem);
            this.detailForm.addCommand(this.downloadCommand);
        }

        // Offers "Add to contacts" only for a positive getSenderId value that no contact already has.
        if (this.selectedMessage.getSenderId() > 0 && !ContactListScreen.hasContactWithId(this.selectedMessage.getSenderId())) {
            this.detailForm.addCommand(this.addContactCommand);
        }
        this.detailForm.addCommand(this.formBackCommand);
        this.detailForm.setCommandListener(this);
        Jalratro.setScreen(this.detailForm);
    }

    /**
     * Selects message types to delete
     */
    private void showDeleteTypes() {
        // The order of these labels fixes the flag indices that the type-based Yes handler tests,
        // from 0 for All to 5 for received files.
        String[] types = new String[] { "All", "Read", "Unread", "All text", "All audio", "All received files" };
        // MULTIPLE allows several types to be ticked; the Yes handler deletes a message that
        // matches any ticked type.
        this.typeChoice = new ChoiceGroup("Delete message types", Choice.MULTIPLE, types, null);
        Form deleteForm = new Form(
                new StringBuffer(String.valueOf(Jalratro.appTitle)).append(" - delete").toString());
        deleteForm.append(this.typeChoice);
        deleteForm.addCommand(this.okCommand);
        deleteForm.addCommand(this.formBackCommand);
        deleteForm.setCommandListener(this);
        Jalratro.setScreen(deleteForm);
    }
}
