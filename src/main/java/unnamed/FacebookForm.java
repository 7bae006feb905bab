package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;

import java.util.Vector;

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

/**
 * Facebook friend list and chat screen. One thread started by the constructor polls while the form
 * is open. Each Send starts a further thread that runs once.
 */
final public class FacebookForm implements CommandListener, Runnable, ItemStateListener {

    private Vector friends;
    private Vector contacts = new Vector();
    private Vector messages = new Vector();
    private List   friendList;
    private Form   chatForm;
    private StringItem   historyItem;
    private TextField    messageField;
    private boolean closed;
    /**
     * 0 means poll and 1 means send once. It is only ever set to 1, so every thread started after
     * the first Send takes the send path.
     */
    private int mode = 0;
    private String pendingMessage = "";
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command chatCommand = new Command("Chat", Command.ITEM, 1);
    private Command backFromChatCommand = new Command("Back", Command.BACK, 0);
    private Command sendCommand = new Command("Send", Command.OK, 1);
    private int selectedContact;
    /**
     * True while the message field holds text. The poll loop waits on it before relabelling the
     * list.
     */
    private boolean typing;

    public FacebookForm(Vector friends) {

        this.friends = friends;
        updateFriendList();
        new Thread(this).start();
    }

    private void updateFriendList() {
        // Rebuilds the list from the contact source and makes it the current screen. That is why
        // Back from chat calls this.
        contacts = GlobalEventQueue.getFacebookContacts(false);

        // allocate as many slots as there are contacts
        String[] names = new String[contacts.size()];
        Image [] images = new Image [contacts.size()];

        // set each contact one by one
        for (int i = 0, max = contacts.size(); i < max; i++) {

            Contact currentContact = (Contact)contacts.elementAt(i);
            names[i] = getDisplayName(currentContact);
            // Every entry starts with the online icon. chatCommand rejects any entry showing the
            // offline icon.
            images[i] = Icons.iconOnlineStatus;
        }

        friendList = new List(Jalratro.appTitle + " - Facebook", List.IMPLICIT, names, images);
        friendList.addCommand(backCommand);
        friendList.addCommand(chatCommand);
        friendList.setSelectCommand(chatCommand);
        friendList.setCommandListener(this);
        Jalratro.setScreen(friendList);
    }

    /**
     * Falls back to the account id, turns underscores into spaces, then cuts at the first '@' and
     * then at the first backslash. For example, "a_b@host" becomes "a b".
     */
    public static String getDisplayName(Contact contact) {
        String name = contact.getDisplayName();
        if (name == null || name.length() == 0) {
            name = contact.getAccountId();
        }
        name = name.replace('_', ' ');
        
        int cut = name.indexOf('@');
        if (cut != -1) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('\\');
        if (cut != -1) {
            name = name.substring(0, cut);
        }
        return name;
    }

    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == backCommand) {
            closed = true;
            Jalratro.setScreen(FacebookScreen.getMainScreen());
            return;
        }

        if (cmd == chatCommand) {
            // -1 when the list is empty.
            int selected = friendList.getSelectedIndex();
            if (selected == -1 || friendList.getImage(selected) == Icons.iconOffline) {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;                        
            }
            // selectedContact is kept for sending and building the transcript, and it indexes
            // contacts in list order.
            openChat(((Contact)contacts.elementAt(selectedContact = selected)).getDisplayName());
            return;
        }

        if (cmd == backFromChatCommand) {
            chatForm = null;
            updateFriendList();
            return;
        }

        if (cmd == sendCommand) {
            // The text is captured and the field cleared before the thread starts, so the send
            // thread reads only pendingMessage.
            mode = 1;
            pendingMessage = messageField.getString();
            messageField.setString("");
            typing = false;
            new Thread(this).start();
            return;
        }
    }

    /**
     * Appends " - n" when there are unread messages. set is called only when a label actually
     * changed.
     */
    private void refreshFriendLabels() {
        for (int i = 0, max = contacts.size(); i < max; i++) {
            Contact contact = (Contact)contacts.elementAt(i);
            int unreadCount = countUnread(contact.getAccountId());
            String label = getDisplayName(contact) +
                (unreadCount > 0 ? (" - " + unreadCount) : "");

            if (!friendList.getString(i).equals(label)) {
                friendList.set(i, label, friendList.getImage(i));
            }
        }
    }

    /**
     * Own sent messages (sender id -1) are skipped. The match is a prefix match on addresses[0],
     * so an account id that is a prefix of another matches both.
     */
    private int countUnread(String accountId) {
        int unreadCount = 0;
        for (int i = 0, max = messages.size(); i < max; i++) {
            IMMessage message = (IMMessage)messages.elementAt(i);
            if (message.getSenderId() == -1) {
                continue;
            }
            String[] addresses = message.getAddresses();
            if (addresses[0].startsWith(accountId)) {
                unreadCount++;
            }
        }
        return unreadCount;
    }

    /**
     * Walks from the newest message backwards, so the transcript lists the newest first.
     */
    private String buildChatTranscript() {
        Contact currentContact = (Contact)contacts.elementAt(selectedContact);

        StringBuffer conversation = new StringBuffer();
        messages = GlobalEventQueue.getChatMessagesForDomain("fb");
        int iterations = 0;

        for (int i = messages.size() - 1; i >= 0; i--) {
            IMMessage currentMessage = (IMMessage)messages.elementAt(i);
            String[] addresses = currentMessage.getAddresses();

            if (currentMessage.getSenderId() == -1 && addresses[0].startsWith(currentContact.getAccountId())) {
                conversation.append("me> " + currentMessage.getBody());
                conversation.append("\n");
            }
            else if (addresses[0].startsWith(currentContact.getAccountId())) {
                conversation.append(currentContact.getDisplayName() + "> " + currentMessage.getBody());
                conversation.append("\n");
                // Incoming messages are passed to removeIncomingMessage once appended.
                GlobalEventQueue.removeIncomingMessage(currentMessage);
            }
            // only load the most recent messages
            if (iterations++ > 10) {
                break;
            }
        }
        return conversation.toString();
    }

    public final void run() {
        int numMessages = 0;
        try {
            // The message is queued and the transcript refreshed before the network send, so the
            // user's own text appears at once.
            if (mode == 1) {
                Contact currentContact = (Contact)contacts.elementAt(selectedContact);

                // Construct an IMMessage object to send the message
                IMMessage message = new IMMessage();
                message.setSenderId(-1);  //sent messages have an id of -1
                message.setContactId(currentContact.getId());
                message.setBody(pendingMessage);
                message.setAddresses(new String[] { currentContact.getAccountId() });
                GlobalEventQueue.addChatMessage(message);
                String conversation = buildChatTranscript();
                if (!historyItem.getText().equals(conversation)) {
                    historyItem.setText(conversation);
                }

                // send the message to the server
                AppUtil.setBusy(true);
                AppUtil.sendToContact(currentContact.getAccountId(), pendingMessage);
                AppUtil.setBusy(false);

                return;
            }

            while (!closed) {

                try {
                    // Polls every 250 ms, and closed is checked again after waking.
                    Thread.sleep(250);

                    if (closed) {
                        return;
                    }

                    messages = GlobalEventQueue.getChatMessagesForDomain("fb");

                    // check whether new messages arrived
                    boolean messagesReceived = (messages.size() > numMessages);
                    numMessages = messages.size();

                    if (messagesReceived) {
                        // wait until the user stops typing
                        while (typing && !closed) {
                            Thread.sleep(500);
                        }

                        refreshFriendLabels();
                    }

                    // update the friend list if necessary
                    if (GlobalEventQueue.consumeRosterChanged()) {
                        friends = GlobalEventQueue.getFacebookContacts(false);
                        FacebookScreen.setContacts(friends);
                    }

                    // if the chat form is visible, show the incoming message
                    if (chatForm != null) {
                        String conversation = buildChatTranscript();
                        if (!historyItem.getText().equals(conversation)) {
                            historyItem.setText(conversation);
                        }
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                    // An empty friends vector shows the error and ends polling. A null vector
                    // takes the handover path below.
                    if (friends != null && friends.size() == 0) {
                        Jalratro.showMessage(t.getMessage(), FacebookScreen.getMainScreen());
                        closed = true;
                        return;
                    }
                    Thread.sleep(1000);
                    if (closed) {
                        return;
                    }
                    // Otherwise this loop stops and hands over to AppUtil.startTask with the list
                    // and "fb".
                    closed = true;
                    AppUtil.startTask(751, friendList, new Object[] { "fb" });
                }
            }
        } catch (Throwable t) {
            // Once the form is closed, errors are dropped silently.
            if (closed) return;
            t.printStackTrace();
            String message = t.getMessage();
            if (message == null || message.length() == 0) {
                message = "Oops, something went wrong :(";
            }
            Jalratro.showMessage(message, FacebookScreen.getMainScreen());
        } finally {
            // Runs for both modes, so a failed send still clears busy and typing.
            AppUtil.setBusy(false);
            typing = false;
        }
    }

    // show the chat form for the given contact
    private void openChat(String name) {
        // Reset so that a stale flag from an earlier chat cannot hold up the poll loop.
        typing = false;

        chatForm = new Form(Jalratro.appTitle);
        StringItem header = new StringItem("Chatting with", name);
        header.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(header);

        // Messages are limited to 240 characters.
        messageField = new TextField("Message", "", 240, TextField.ANY);
        messageField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(messageField);

        historyItem = new StringItem("", "");
        historyItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(historyItem);

        chatForm.addCommand(backFromChatCommand);
        chatForm.addCommand(sendCommand);
        chatForm.setCommandListener(this);
        chatForm.setItemStateListener(this);
        Jalratro.setScreen(chatForm);
    }

    public final void itemStateChanged(Item item) {
        // Any other item, or an empty field, clears typing.
        if (item == messageField && messageField.getString().length() > 0) {
            typing = true;
        }
        else {
            typing = false;
        }
    }


}
