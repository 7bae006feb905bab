/*
 * Shows the contacts of one chat domain, opens a chat form for the chosen row, and sends typed
 * messages or starts a file send through the phone's platform request. The constructor builds the
 * list with loadContacts and starts a thread that runs run() in mode 0. That loop polls every 250
 * ms: it checks the domain's message queue, refreshes unread counts, rebuilds the open chat log
 * and reloads the rows when the domain's contact count changes. Pressing Send sets mode to 1 and
 * starts a second thread on the same object, which queues and sends the pending message once. The
 * fields typing, closed and chatForm are shared between the UI callbacks and the polling thread.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;
import com.jalratro.service.UserDetails;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatListScreen implements CommandListener, Runnable, ItemStateListener {

    private Command backCommand = new Command("Back", Command.BACK, 0);

    private Command chatCommand = new Command("Chat", Command.ITEM, 1);
    private Command sendFileCommand = new Command("Send File", Command.ITEM, 2);

    private Command chatBackCommand = new Command("Back", Command.BACK, 0);
    private Command sendCommand = new Command("Send", Command.OK, 1);
    
    private Command yesCommand = new Command("Yes", Command.ITEM, 0);
    private Command noCommand = new Command("No", Command.ITEM, 1);

    private List contactList;
    
    private Form chatForm;
    private TextField messageField;
    private StringItem chatLog;
    /**
     * Text copied out of messageField on Send; the send thread reads this copy, so the field can
     * be cleared before the send runs.
     */
    private String pendingMessage = "";

    // Mode 0 = List | 1 = Sending Message
    private int mode = 0;

    // State
    private Contact selectedContact;
    private Vector contacts;
    private String chatName;
    private Displayable returnScreen;
    /**
     * showAll selects the show-all list; online makes Send require the contact to be reported
     * online; closed ends the polling loop; typing is set by itemStateChanged while the message
     * field has text and holds back list refreshes.
     */
    private boolean showAll, online, closed, typing;

    /**
     * Static, so the contact chosen for a nudge or file send is kept from the Send File command
     * until the Yes handler reads it.
     */
    private static Contact lastSelected;

    static {
        Image[] statusIcons = { Icons.iconOffline, Icons.iconOnlineStatus, Icons.iconOnlineStatus, Icons.iconAwayStatus, Icons.iconDndStatus, Icons.iconAwayStatus };
    }

    /**
     * After this call, Send refuses to send unless GlobalEventQueue reports the selected contact.
     */
    public final void markOnline() {
        online = true;
    }
    
    /**
     * Show-all mode is on when chatName is "jalratro" or matches the stored transport key. The list
     * is shown and polling starts before the constructor returns.
     */
    public ChatListScreen(Vector contacts, String chatName, Displayable returnScreen) {

        this.chatName = chatName;
        this.returnScreen = returnScreen;

        if (chatName != null) {
            if (chatName.equals("jalratro")) {
                showAll = true;
            }
        }
        
        // A stored transport key equal to chatName also turns show-all on; with a null chatName,
        // equals returns false, so this check never matches.
        String transportKey = AppStore.getSetting(AppStore.transportKey);
        if (transportKey != null && transportKey.equals(chatName)) {
            showAll = true;
        }

        loadContacts(contacts);

        // The List exists only after loadContacts has run, so the screen is set after it.
        Jalratro.setScreen(contactList);        
        
        // Starts the polling loop in run(), since mode is still 0 here.
        new Thread(this).start();
    }

    /**
     * Fills the rows from the given vector and keeps that same vector as this.contacts, so row i
     * is always contacts element i. In show-all mode the stored contacts are first appended to the
     * given vector. The first call builds the List and attaches its commands; later calls from the
     * polling thread only replace the rows.
     */
    private void loadContacts(Vector contacts) {

        if (showAll) {
            Vector allContacts = AppStore.getSortedContacts();

            int count = allContacts.size();
            for (int i = 0; i < count; i++) {
                Contact contact = (Contact) allContacts.elementAt(i);

                String[] addresses = contact.getAddresses();
                if (addresses != null && addresses.length == 1) {
                    // A contact whose single address is its id as text is skipped, e.g.
                    // id 42 with address "42".
                    if (addresses[0].equals(contact.getId() + "")) {
                        continue;
                    }
                }

                // Only stored contacts with a positive id that GlobalEventQueue does not report
                // are appended, after any contacts already in the vector.
                if (contact.getId() > 0 && !GlobalEventQueue.hasContact(contact.getId())) {
                    contacts.addElement(contact);
                }
            }

        }

        this.contacts = contacts;

        // Build the Options
        String[] options = new String[contacts.size()];
        Image[] icons = new Image[contacts.size()];

        int size = contacts.size();
        for (int i = 0; i < size; i++) {

            Contact c = (Contact) contacts.elementAt(i);

            options[i] = displayName(c);

            icons[i] = iconFor(c.getAccountId());
            
            // In show-all mode an unreported contact's row gets the offline icon. commandAction
            // compares row images with Icons.iconOffline to choose between chatting and the nudge
            // menu.
            if (showAll && !GlobalEventQueue.hasContact(c.getId())) {
                icons[i] = Icons.iconOffline;
            }
            
        }

        // Create / Update the Options
        if (contactList != null) {

            // Rows are replaced on the existing List, so the commands and listener attached on the
            // first call stay in place.
            contactList.deleteAll();
            for (int i = 0; i < options.length; i++) {
                contactList.append(options[i], icons[i]);
            }

        } else {

            // For chatName "abc" the title is the app title followed by " - abc"; a null chatName
            // gives the bare app title.
            String title = Jalratro.appTitle + ((chatName == null) ? "" : (" - " + chatName));

            contactList = new List(title, List.IMPLICIT, options, icons);
            // MicroEmulator's List constructor drops the images, and the offline icon is read back.
            for (int i = 0; i < options.length; i++) {
                contactList.set(i, options[i], icons[i]);
            }

            contactList.addCommand(backCommand);
            contactList.addCommand(chatCommand);

            if (showAll) {
                contactList.addCommand(sendFileCommand);
            }
            
            contactList.setSelectCommand(chatCommand);
            contactList.setCommandListener(this);
        }

        // Runs on every call, but adding a command that is already on a Displayable does nothing
        // in MIDP.
        contactList.addCommand(HelpScreen.helpCommand);

    }

    private final static Image iconFor(String accountId) {
        
        String[] serviceIds = MessengerAccounts.protocolIds;

        for (int i = 0; i < serviceIds.length; i++) {
        
            if (accountId.indexOf("@" + serviceIds[i] + ".") != -1) {
                
                return MessengerAccounts.protocolIcons[i];
            }

        }
        
        return Icons.iconOnlineStatus;
    }
    
    /**
     * Builds the row label from the display name, or from the account id when the name is null or
     * empty. Underscores become spaces, and the text is cut at the first '@' and then at the first
     * backslash. For example, account id "john_doe@host" gives "john doe".
     */
    private final static String displayName(Contact c) {

        String displayName = c.getDisplayName();
        if (displayName == null || displayName.length() == 0) {
            displayName = c.getAccountId();
        }

        displayName = displayName.replace('_', ' ');

        int index = displayName.indexOf('@');

        if (index != -1) displayName = displayName.substring(0, index);

        index = displayName.indexOf('\\');
        if (index != -1) {
            return displayName.substring(0, index);
        }

        return displayName;
    }

    public final void commandAction(Command c, Displayable nextScreen) {

        if (c == backCommand) {

            closed = true;

            Jalratro.setScreen(returnScreen);
            
        } else if (c == HelpScreen.helpCommand) {

            HelpScreen.show(24, contactList);

        } else if (c == chatCommand) {

            int selectedIndex = contactList.getSelectedIndex();
            if (selectedIndex == -1) return;
            
            // The row icon is the only offline marker checked here. An offline row opens the nudge
            // menu in show-all mode; otherwise it only plays an error sound.
            if (contactList.getImage(selectedIndex) == Icons.iconOffline) {
                
                if (showAll) {
                    lastSelected = (Contact) contacts.elementAt(selectedIndex);                    
                    NudgeMenu nudgeMenu = new NudgeMenu(contactList, 0, lastSelected);
                    nudgeMenu.showMenu();
                } else {
                    Jalratro.playAlertSound(AlertType.ERROR);
                }
                
                return;
            }

            Vector contacts = this.contacts;
            // A chat opens only when the index is inside the current contacts vector.
            if (selectedIndex < contacts.size()) {

                selectedContact = (Contact) contacts.elementAt(selectedIndex);

                showChatForm(displayName(selectedContact));
            }
            
        } else if (c == chatBackCommand) {

            // Clearing chatForm stops the polling thread from rebuilding the chat log, and
            // clearing typing lets it update the list's labels.
            chatForm = null;
            typing = false;

            // With no rows left, Back returns to the previous screen instead of to an empty list.
            if (contactList.size() == 0) {
                Jalratro.setScreen(returnScreen);
            } else {
                Jalratro.setScreen(contactList);
            }

        } else if (c == sendCommand) {

            if (messageField.getString().length() == 0) {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }

            // When the online flag or show-all mode is set, the contact must be online

            boolean mustBeOnline = online || showAll;

            if (mustBeOnline && !GlobalEventQueue.hasContact(selectedContact.getId())) {

                Displayable returnTo = returnScreen;
                // The not-online notice returns to the list when it has rows, otherwise to the
                // previous screen.
                if (contactList.size() > 0) returnTo = contactList;

                String message = displayName(selectedContact) + " is not online";

                Jalratro.showMessage(message, returnTo);

                typing = false;
                
                return;
            }
            
            // Mode 1 makes the new thread's run() take the send branch.
            mode = 1;

            pendingMessage = messageField.getString();
            messageField.setString("");

            typing = false;

            new Thread(this).start();
        } else if (c == sendFileCommand) {

            int index = contactList.getSelectedIndex();
            if (index == -1) return;

            // The row index is used on this.contacts, which loadContacts keeps in step with the
            // rows.
            lastSelected = (Contact) contacts.elementAt(index);
            
            // The stored contact whose account id or display name equals this display name, or whose
            // name is this row's login; without one, no file can be sent.
            Contact contact = findContactByName(lastSelected);
            if (contact == null) {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
                                    
            confirmSendFile(displayName(contact));
            
        } else if (c == noCommand) {
            
            Jalratro.setScreen(contactList);
            
        } else if (c == yesCommand) {

            int index = contactList.getSelectedIndex();

            try {
                // Send this message to notify the user that we are about to
                // send them a file
                if (index == -1 || contactList.getImage(index) != Icons.iconOffline) {
                    AppUtil.sendToContact(lastSelected.getAccountId(), "I'm just about to send you a file, check your Jalratro inbox in a few minutes.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            Jalratro.setScreen(contactList);
    
            // The stored contact found by name supplies the id and login used in the file URL.
            Contact contact = findContactByName(lastSelected);
            
            String server = AppUtil.getServerHost();            
            String port = "80/jalratro_fs"; 
            // One particular server host serves the file page on port 8080 instead of port 80.
            if (server.equals("203.0.113.10")) port = "8080/jalratro_fs";
            
            UserDetails userDetails = AppUtil.getUserDetails();
            
            String contactName = GlobalEventQueue.stripDomain(contact.getAccountId());
            StringBuffer buf = new StringBuffer();
            char[] chars = contactName.toCharArray();
            // Spaces become %20 and question marks are dropped, so "a b?" becomes "a%20b"; every
            // other character passes through unchanged.
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == ' ') {
                    buf.append("%20");
                } else if (chars[i] == '?') {
                    // question marks are dropped
                } else {
                    buf.append(chars[i]);
                }
            }
            contactName = buf.toString();
                        
            // For user 5, contact 9 and name "a%20b", the query becomes fs=5_9_a%20b.
            String fileUrl = "http://" + server + ":" + port + "/index.jsp?fs=" + userDetails.getUserId() + "_" + contact.getId() + "_" + contactName;
           
            try {

                // A true return means the request needs the MIDlet to exit first, so the app
                // exits. A false return leaves the list on screen.
                boolean openedOK = Jalratro.getMidlet().platformRequest(fileUrl);
                if (!openedOK) return;

                Jalratro.exitApp();
                
            } catch (ConnectionNotFoundException e) {
                Jalratro.showMessage("Unable to connect", nextScreen);
            }
            
        }

    }

    /**
     * Scans the stored sorted contacts and returns the first one whose account id equals c's
     * display name, whose own display name equals it, or whose display name equals c's login with
     * the domain stripped. Returns null when none of them match.
     */
    private static final Contact findContactByName(Contact c) {
        
        String contactName = displayName(c);
        String login = GlobalEventQueue.stripDomain(c.getAccountId());
        
        Vector sortedContacts = AppStore.getSortedContacts();
        
        int count = sortedContacts.size();
        for (int i = 0; i < count; i++) {
            Contact contact = (Contact) sortedContacts.elementAt(i);
            String name = displayName(contact);
            if (contact.getAccountId().equals(contactName) || name.equals(contactName) || name.equals(login)) {
                return contact;
            }
        }
        
        return null;
    }
    
    /**
     * Relabels each row as the display name, followed by " - n" when n messages from that contact
     * are waiting, for example "john doe - 3". Only labels that differ are set, and each row keeps
     * its current icon.
     */
    private void refreshUnread() {
        
        Vector contacts = this.contacts;

        int count = contacts.size();
        for (int i = 0; i < count; i++) {
            Contact contact = (Contact) contacts.elementAt(i);

            int unread = countUnread(contact.getAccountId());

            String name = displayName(contact);
            String text = name + ((unread > 0) ? (" - " + unread) : "");

            if (!contactList.getString(i).equals(text)) {
                contactList.set(i, text, contactList.getImage(i));
            }
        }

    }

    /**
     * Counts the messages in chatName's queue that were not sent by this user (sender id -1 marks
     * own messages) and whose first address starts with the account id. For example, an address
     * "bob@host/res" counts for account id "bob@host".
     */
    private int countUnread(String accountId) {

        int count = 0;

        Vector messages = GlobalEventQueue.getChatMessagesForDomain(chatName);

        int total = messages.size();
        for (int i = 0; i < total; i++) {

            IMMessage message = (IMMessage) messages.elementAt(i);

            if (message.getSenderId() == -1) continue;

            String address = message.getAddresses()[0];

            if (address.startsWith(accountId)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Walks the domain queue from the newest message to the oldest, so the log lists the newest
     * first. Own messages addressed to the contact become "me> " lines, and the contact's messages
     * become name lines. Each received message that is shown is removed from the incoming queue,
     * which lowers later unread counts. The counter rises for every message examined, matching or
     * not, so the loop stops after 12 messages.
     */
    private String buildChatLog() {

        StringBuffer buf = new StringBuffer();
        Contact contact = selectedContact;

        int messageCount = 0;

        Vector messages = GlobalEventQueue.getChatMessagesForDomain(chatName);
        for (int i = messages.size() - 1; i >= 0; i--) {

            IMMessage message = (IMMessage) messages.elementAt(i);

            String address = message.getAddresses()[0];

            if (message.getSenderId() == -1) {

                if (address.startsWith(contact.getAccountId())) {
                    buf.append("me> " + message.getBody());
                    buf.append("\n");
                }

            } else if (address.startsWith(contact.getAccountId())) {

                buf.append(displayName(contact) + "> " + message.getBody());
                buf.append("\n");

                GlobalEventQueue.removeIncomingMessage(message);

            }

            if (messageCount++ > 10) break;
        }

        return buf.toString();
    }

    public final void run() {

        // Queue size seen at the last poll; a larger size counts as new messages, so the first
        // poll treats any existing messages as new.
        int lastSent = 0;

        try {

            if (mode != 1) {

                // Poll for new messages and contacts until the screen is closed
                while (!closed) {

                    try {

                        Thread.sleep(250);

                        if (closed) return;

                        Vector messages = GlobalEventQueue.getChatMessagesForDomain(chatName);

                        boolean hasNewMessages = messages.size() > lastSent;

                        lastSent = messages.size();

                        if (hasNewMessages) {

                            // The list refresh waits while typing is set; itemStateChanged, the
                            // chat form's Back and the send path all clear it.
                            while (typing && !closed) {
                                Thread.sleep(500);
                            }

                            refreshUnread();

                        }

                        // Update the chat log
                        if (chatForm != null) {
                            String chatLogStr = buildChatLog();
                            if (!chatLog.getText().equals(chatLogStr)) {
                                chatLog.setText(chatLogStr);
                            }
                        }

                        // Check for new contacts
                        Vector contacts = GlobalEventQueue.getContactsForDomain(chatName);
                        // Only outside show-all mode does a change in the domain's contact count
                        // rebuild the rows from that vector. A change that keeps the count the
                        // same is not picked up.
                        if (!showAll && contacts.size() != this.contacts.size()) {
                            loadContacts(contacts);
                        }

                        if (GlobalEventQueue.hasErrors()) {
                            // A queued error is thrown into the catch below, which shows it over
                            // the previous screen and ends polling.
                            throw GlobalEventQueue.popError();
                        }

                    } catch (Throwable e) {

                        e.printStackTrace();

                        Jalratro.showError(e, returnScreen);

                        closed = true;

                        break;
                    }
                }

            } else {

                // Send the message

                // Construct the message from the user
                IMMessage message = null;

                Contact contact = selectedContact;

                // The message is queued locally with sender -1 before it is sent, so buildChatLog
                // shows it at once as a "me> " line.
                message = new IMMessage();
                message.setSenderId(-1);
                message.setContactId(contact.getId());
                message.setBody(pendingMessage);

                message.setAddresses(new String[] { contact.getAccountId() });

                GlobalEventQueue.addChatMessage(message);

                // Update the chat log
                String chatLogStr = buildChatLog();
                if (!chatLog.getText().equals(chatLogStr)) {
                    chatLog.setText(chatLogStr);
                }

                // Exceptions from the send reach the outer catch, which shows the message unless
                // the screen has been closed.
                AppUtil.sendToContact(contact.getAccountId(), pendingMessage);

            }

        } catch (Throwable e) {

            if (closed) return;

            e.printStackTrace();

            String message = e.getMessage();

            if (message == null || message.length() == 0) {
                message = "Oops, something went wrong :(";
            }

            Jalratro.showMessage(message, returnScreen);

        } finally {

            // Runs in both modes, so the busy indicator and typing are cleared when either thread
            // ends.
            AppUtil.setBusy(false);

            typing = false;
        }
    }

    private void showChatForm(String title) {

        typing = false;

        // Each call builds a new form and new items, replacing the messageField and chatLog that
        // run() and the Send handler read.
        chatForm = new Form(Jalratro.appTitle);

        StringItem nameItem = new StringItem("Chatting with", title);
        nameItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(nameItem);

        // Add the message field
        messageField = new TextField("Message", "", 240, TextField.ANY);        
        messageField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(messageField);

        // Add the chat log
        chatLog = new StringItem("", "");
        chatLog.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(chatLog);

        chatForm.addCommand(chatBackCommand);
        chatForm.addCommand(sendCommand);
        
        chatForm.setCommandListener(this);
        // The item listener sets typing from the message field's content.
        chatForm.setItemStateListener(this);

        Jalratro.setScreen(chatForm);
        
    }

    private void confirmSendFile(String name) {
        
        Alert alert = new Alert("File");
        alert.setString("Do you want to send a file to " + name);
        
        // The alert stays up until Yes or No is chosen; both commands come back to commandAction.
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.CONFIRMATION);
        
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        
        alert.setCommandListener(this);
        
        Jalratro.showAlert(alert, contactList);
    }
    
    public final void itemStateChanged(Item item) {

        // typing is true only while the message field holds text, and any other item change clears
        // it.
        if (item != messageField || messageField.getString().length() == 0) {
            typing = false;
        } else {
            typing = true;
        }
    }
}
