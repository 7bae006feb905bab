/*
 * Each pass of the poller thread started by start first checks for session timeout, skips the poll
 * while the app is busy, and otherwise calls getEvents with the current mode and voiceChatArgs.
 * Three status bytes from the result decide the next steps: byte 0 triggers an inbox refetch
 * through processIncoming, byte 1 handles voice chat, and byte 2 replaces the roster. After that,
 * new messages and facebookContacts are taken in. Network failures lead to reconnect, and other
 * failures are counted and queued for popError. enableVoiceChat and disableVoiceChat change what
 * the next getEvents call sends, and dispose stops the loop before its next pass.
 */
package unnamed;

import com.jalratro.im.JalratroEvents;
import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;
import com.jalratro.service.Message;
import com.jalratro.service.UserInbox;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

/**
 * Background poller that repeatedly asks the RemoteChatClient for events and keeps contacts,
 * messages, errors and voice-chat state in static fields. Other screens read that state through
 * the static accessors. Only one instance runs between start and dispose or a fatal error.
 */
public final class GlobalEventQueue implements Runnable {
    private static GlobalEventQueue instance;
    /**
     * Stays null until the first inbox fetch; getConversations returns an empty Vector in that
     * case, but notifyMissedMessage uses the field directly.
     */
    private static Vector conversations;
    /**
     * Loop condition for run; dispose, a session timeout or the sixth consecutive failure sets it.
     */
    private static boolean disposed;
    private static int userId;
    private static RemoteChatClient service;
    /**
     * True until the first full poll finishes; it gates the upgrade check, the mode 0 voice
     * handoff and the call to AppUtil.loadSettings.
     */
    private boolean firstRun = true;
    private static Vector contacts = new Vector();
    private static Vector chatMessages = new Vector();
    private static Vector incomingMessages = new Vector();
    private static Vector facebookContacts = new Vector();
    /**
     * Set only when facebookContacts arrive, not when status byte 2 replaces the roster;
     * consumeRosterChanged reads it and clears it.
     */
    private static boolean rosterChanged = false;
    private static Vector errors = new Vector();
    /**
     * Empty in mode 0; in mode 1 it holds lastVoiceId as text followed by the voice name, and run
     * updates element 0 as newer voice messages arrive.
     */
    private static String[] voiceChatArgs = new String[0];
    /**
     * Sent on every getEvents call: 0 hands waiting voice chat to the menu, and 1 queues it in
     * pendingVoiceMessages.
     */
    private static int mode = 0;
    private static Vector pendingVoiceMessages = new Vector();
    /**
     * Raised by processIncoming and by mode 1 polling, and set by pollVoiceMessage to the id of
     * the message it returns.
     */
    private static int lastVoiceId = 0;
    // Id of the last missed-message entry; seeded from the clock, so a new run's ids are unused.
    private static int missedId = (int) System.currentTimeMillis();

    public static boolean hasPendingVoiceChat() {
        return pendingVoiceMessages.size() > 0;
    }

    /**
     * Precondition: hasPendingVoiceChat() is true, otherwise elementAt(0) throws. The id is
     * kept as lastVoiceId so a later enableVoiceChat sends it.
     */
    public static Message pollVoiceMessage() {
        Message voice = (Message) pendingVoiceMessages.elementAt(0);
        lastVoiceId = voice.getId();
        pendingVoiceMessages.removeElementAt(0);
        // Also removes the message from the inbox list; before the first inbox fetch this acts on
        // a fresh empty Vector, so nothing changes.
        getConversations().removeElement(voice);
        return voice;
    }

    /**
     * A second call while an instance exists is only logged and ignored. The user id and client are
     * passed on every getEvents and getInbox call, and the roster starts empty.
     */
    public static void start(int user, RemoteChatClient client) {
        if (instance != null) {
            System.out.println("GlobalEventQueue.start() instance!=null");
            return;
        }
        userId = user;
        service = client;
        disposed = false;
        instance = new GlobalEventQueue();
        // The roster is reset on each start, while chat, incoming and facebookContacts lists keep
        // their contents from any earlier run.
        contacts = new Vector();
        new Thread(instance).start();
    }

    /**
     * Example: with lastVoiceId 17 and name "v", the args become {"17", "v"}, and the next poll
     * runs in mode 1.
     */
    public static void enableVoiceChat(String voiceName) {
        mode = 1;
        voiceChatArgs = new String[]{new StringBuffer().append(lastVoiceId).toString(), voiceName};
    }

    public static void disableVoiceChat() {
        mode = 0;
        voiceChatArgs = new String[0];
    }

    /**
     * getId holds the contact's numeric id here; processIncoming stores new ids with
     * setId.
     */
    public static boolean hasContact(int id) {
        int q = contacts.size();
        for (int i = 0; i < q; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one "[name says body] " entry for each queued message, in queue order; for example
     * "ann_b@host" with body "hi" and no matching contact gives "[ann b says hi] ". Messages that
     * notifyMissedMessage turns into inbox entries leave the queue; the others stay queued and
     * show again on the next call, unless removeIncomingMessage takes them out.
     */
    public static String drainIncomingMessages() {
        Vector remaining = new Vector();
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < incomingMessages.size(); i++) {
            IMMessage msg = (IMMessage) incomingMessages.elementAt(i);
            if (!notifyMissedMessage(msg)) {
                buff.append("[");
                buff.append(displayNameFor(msg.getAddresses()[0]));
                buff.append(" says ");
                buff.append(msg.getBody());
                buff.append("] ");
                remaining.addElement(msg);
            }
        }
        incomingMessages = remaining;
        return buff.toString();
    }

    /**
     * Applies only when the sender is a stored contact who is not in the current roster. It adds
     * an inbox entry with the next missedId at the front of conversations, refreshes the menu and
     * plays a sound. Any Throwable, such as conversations still being null before the first inbox
     * fetch, returns false, so the message is shown as text instead.
     */
    private static boolean notifyMissedMessage(IMMessage msg) {
        try {
            Contact contact = findContact(msg.getAddresses()[0]);
            if (contact == null || hasContact(contact.getId())) {
                return false;
            }
            Message message = new Message();
            message.setSender(contact.getAccountId());
            message.setSenderId(contact.getId());
            message.setId(++missedId);
            message.setSubject("Missed Instant Message");
            message.setText(msg.getBody());
            message.setTimestamp(System.currentTimeMillis());
            conversations.insertElementAt(message, 0);
            MainMenu.getInstance().handleMessages(conversations);
            Jalratro.playAlertSound(AlertType.INFO);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Matches by account-id prefix of the address against the stored contacts in sorted order, so
     * the first prefix that fits wins; any failure returns null.
     */
    private static Contact findContact(String address) {
        try {
            Vector stored = AppStore.getSortedContacts();
            int q = stored.size();
            for (int i = 0; i < q; i++) {
                Contact contact = (Contact) stored.elementAt(i);
                if (address.startsWith(contact.getAccountId())) {
                    return contact;
                }
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    private static String displayNameFor(String address) {
        Vector source = contacts;
        if (address.indexOf("@fb.") != -1) {
            source = facebookContacts;
        }
        int q = source.size();
        for (int i = 0; i < q; i++) {
            Contact contact = (Contact) source.elementAt(i);
            if (address.startsWith(contact.getAccountId())) {
                return stripDomain(contact.getDisplayName());
            }
        }
        return stripDomain(address);
    }

    /**
     * Replaces underscores with spaces, then cuts the text at the first occurrence of each of two
     * characters given by char code, in turn: "ann_b" becomes "ann b".
     */
    public static String stripDomain(String value) {
        String name = value.replace('_', ' ');
        int at = name.indexOf(64);
        if (at != -1) {
            name = name.substring(0, at);
        }
        int backslash = name.indexOf(92);
        if (backslash != -1) {
            return name.substring(0, backslash);
        }
        return name;
    }

    public static void removeIncomingMessage(IMMessage msg) {
        incomingMessages.removeElement(msg);
    }

    public static void removeChatMessage(IMMessage msg) {
        chatMessages.removeElement(msg);
    }

    public static boolean hasErrors() {
        return errors.size() > 0;
    }

    /**
     * Precondition: hasErrors() is true, otherwise elementAt(0) throws. Errors are returned oldest
     * first.
     */
    public static synchronized Throwable popError() {
        Throwable error;
        error = (Throwable) errors.elementAt(0);
        errors.removeElementAt(0);
        return error;
    }

    public static Vector getContactsForDomain(String domain) {
        if (domain == null) {
            return contacts;
        }
        Vector voipSubContacts = new Vector();
        int q = contacts.size();
        for (int i = 0; i < q; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getAccountId().indexOf(new StringBuffer("@").append(domain).toString()) != -1) {
                voipSubContacts.addElement(contact);
            }
        }
        return voipSubContacts;
    }

    public static int countContactsForDomain(String domain) {
        return getContactsForDomain(domain).size();
    }

    /**
     * Read-and-clear, so only the first caller after a facebookContacts update sees true.
     */
    public static boolean consumeRosterChanged() {
        boolean changed = rosterChanged;
        rosterChanged = false;
        return changed;
    }

    /**
     * With includeOffline the live Vector is returned; otherwise only entries whose first address
     * exists and is not the text "0" are copied into a new Vector.
     */
    public static Vector getFacebookContacts(boolean includeOffline) {
        if (includeOffline) {
            return facebookContacts;
        }
        Vector online = new Vector();
        int q = facebookContacts.size();
        for (int i = 0; i < q; i++) {
            Contact contact = (Contact) facebookContacts.elementAt(i);
            String[] ids = contact.getAddresses();
            if (ids != null && (ids.length > 0) && !ids[0].equals("0")) {
                online.addElement(contact);
            }
        }
        return online;
    }

    /**
     * Uses the same test as getFacebookContacts(false) but counts without building a Vector.
     */
    public static int countFacebookContacts() {
        int count = 0;
        int q = facebookContacts.size();
        for (int i = 0; i < q; i++) {
            Contact contact = (Contact) facebookContacts.elementAt(i);
            String[] ids = contact.getAddresses();
            if (ids != null && (ids.length > 0) && !ids[0].equals("0")) {
                count++;
            }
        }
        return count;
    }

    public static void addChatMessage(IMMessage message) {
        // Unlike messages received in run, this one is not subject to the 100-message cap when it
        // is added.
        chatMessages.addElement(message);
    }

    /**
     * Matches a first address containing "roomName@roomType."; a null roomName becomes the text
     * "null".
     */
    public static Vector getChatMessagesForRoom(String roomName) {
        // Example: roomName "lobby" with roomType "r" looks for "lobby@r.".
        String needle = String.valueOf(roomName) + "@" + Jalratro.roomType + ".";
        Vector matching = new Vector();
        int q = chatMessages.size();
        for (int i = 0; i < q; i++) {
            IMMessage message = (IMMessage) chatMessages.elementAt(i);
            String[] ids = message.getAddresses();
            if (ids != null && ids.length > 0 && ids[0].indexOf(needle) != -1) {
                matching.addElement(message);
            }
        }
        return matching;
    }

    public static Vector getChatMessagesForDomain(String domain) {
        if (domain == null) {
            // A null domain returns the live Vector, so callers see later additions and removals.
            return chatMessages;
        }
        String suffix = new StringBuffer("@").append(domain).toString();
        Vector domainMessages = new Vector();
        int q = chatMessages.size();
        for (int i = 0; i < q; i++) {
            IMMessage message = (IMMessage) chatMessages.elementAt(i);
            String[] addresses = message.getAddresses();
            if (addresses != null && addresses.length > 0 && addresses[0].indexOf(suffix) != -1) {
                domainMessages.addElement(message);
            }
        }
        return domainMessages;
    }

    public static Vector getConversations() {
        return conversations == null ? new Vector() : conversations;
    }

    /**
     * Only sets flags: the thread finishes its current sleep or poll, sees the flag at the next
     * loop check, and then clears the roster.
     */
    public static void dispose() {
        disposed = true;
        instance = null;
        System.out.println("GlobalEventQueue.dispose()");
    }

    /**
     * The setting is in minutes, with a floor of 10. Example: a setting of 5 gives 10 minutes, or
     * 600000 ms, so once more than 600000 ms pass after the last activity, task 23 starts and this
     * returns true.
     */
    private static boolean checkSessionTimeout() {
        int suspendTimeout = AppStore.getIntSetting(AppStore.suspendTimeoutKey);
        if (suspendTimeout < 10) {
            suspendTimeout = 10;
        }
        long lastActivity = AppUtil.getLastActivity();
        if (lastActivity + (suspendTimeout * 1000 * 60) >= System.currentTimeMillis()) {
            return false;
        }
        AppUtil.startTask(23, MainMenu.getDisplayable(), null);
        return true;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int errorCount = 0;
        // Starts at 0, so an inbox count of 0 on the first pass triggers no fetch and
        // conversations stays null.
        byte oldInboxCount = 0;
        // Clears errors left from a previous run.
        errors.removeAllElements();
        System.out.println("GlobalEventQueue Start-up");
        while (!disposed) {
            try {
                // A timeout ends this poller for good; a new start is needed to poll again.
                if (checkSessionTimeout()) {
                    disposed = true;
                    MainMenu.getInstance().updateStatus(0);
                    instance = null;
                    break;
                } else if (AppUtil.isBusy()) {
                    // Skips the poll and does not reset errorCount.
                    Thread.sleep(500L);
                } else {
                    // Short-circuit: syncEmailSettings is called only on the first full pass.
                    if (this.firstRun && AppUtil.syncEmailSettings()) {
                        MainMenu.getInstance();
                        Jalratro.showMessage("You need to upgrade your version of Quorbit. Use the Quorbit menu and select 'Check for updates", MainMenu.getMenuList());
                    }
                    Thread.sleep(250L);
                    JalratroEvents p = service.getEvents(userId, mode, voiceChatArgs);
                    // Indexes 0 to 2 are read, so the status array must have at least three bytes.
                    byte[] b = p.getStatus();
                    // The inbox is refetched only when status byte 0 changes; the result replaces
                    // conversations.
                    if (b[0] != oldInboxCount) {
                        oldInboxCount = b[0];
                        System.out.println(new StringBuffer("Inbox count changed = ").append((int) b[0]).toString());
                        UserInbox inbox = service.getInbox(userId);
                        Vector items = inbox.getMessages();
                        Vector ct = processIncoming(items);
                        conversations = ct;
                        MainMenu.getInstance().handleMessages(ct);
                    }
                    oldInboxCount = b[0];
                    // Mode 0 hands waiting voice chat to the menu only after the first pass and
                    // with media support. Mode 1 queues a message only if its id is above
                    // lastVoiceId, so repeats of the same id are ignored.
                    if (b[1] == 1) {
                        if (mode == 0 && !this.firstRun && Jalratro.mediaSupported) {
                            System.out.println("Voice Chat waiting");
                            MainMenu.getInstance().handleUpdate(p.getVoiceMessages(), true);
                        } else if (mode == 1) {
                            System.out.println("Voice chat mode==1");
                            Vector voiceMessages = p.getVoiceMessages();
                            // Only the first voice message is read; an empty Vector here throws
                            // and is counted by the general failure handler.
                            Message newMessage = (Message) voiceMessages.elementAt(0);
                            int id = newMessage.getId();
                            if (id > lastVoiceId) {
                                lastVoiceId = id;
                                // Keeps the args in step, so the next getEvents call sends the new
                                // id.
                                voiceChatArgs[0] = new StringBuffer().append(lastVoiceId).toString();
                                pendingVoiceMessages.addElement(voiceMessages.elementAt(0));
                                System.out.println("Private Voice Chat");
                            } else {
                                System.out.println("Ignoring private voice chat duplicate");
                            }
                        }
                    }
                    Vector roster = p.getRoster();
                    // Byte 2 equal to 1 replaces the roster Vector wholesale with this event's
                    // roster.
                    boolean rosterChanged2 = b[2] == 1;
                    if (rosterChanged2) {
                        System.out.println(new StringBuffer("Roster changed =").append(rosterChanged2).append(" size=").append(roster.size()).toString());
                        // The menu status gets the new roster size, and the list is refreshed
                        // after the swap.
                        MainMenu.getInstance().updateStatus(roster.size());
                        contacts = roster;
                        MainMenu.getInstance().refreshList();
                    }
                    // Every message is kept in chatMessages, capped at 100 with the oldest dropped
                    // first. Those whose first address lacks "@" + roomType are also queued for
                    // drainIncomingMessages.
                    Vector msgs = p.getMessages();
                    if (msgs.size() > 0) {
                        int q = msgs.size();
                        for (int i = 0; i < q; i++) {
                            IMMessage msg = (IMMessage) msgs.elementAt(i);
                            chatMessages.addElement(msg);
                            if (chatMessages.size() > 100) {
                                chatMessages.removeElementAt(0);
                            }
                            String[] addresses = msg.getAddresses();
                            // Assumes every message has at least one address; a message whose
                            // first address does contain the room marker stays only in
                            // chatMessages.
                            if (addresses[0].indexOf(new StringBuffer("@").append(Jalratro.roomType).toString()) == -1) {
                                incomingMessages.addElement(msg);
                            }
                        }
                    }
                    Vector fb = p.getFacebookContacts();
                    if (fb.size() > 0) {
                        // Replaced only when non-empty, so an empty result keeps the previous
                        // list.
                        facebookContacts = fb;
                        rosterChanged = true;
                        int q2 = facebookContacts.size();
                        for (int i2 = 0; i2 < q2; i2++) {
                            facebookContacts.elementAt(i2);
                        }
                    }
                    if (this.firstRun) {
                        this.firstRun = false;
                        AppUtil.loadSettings();
                    }
                    // Only a full poll resets the count, so the limit counts consecutive failures.
                    errorCount = 0;
                }
            } catch (ConnectionNotFoundException e) {
                // Network failures are not counted; the loop tries to log in again and polls on
                // its next pass.
                reconnect();
            } catch (IOException e2) {
                reconnect();
            } catch (Throwable th) {
                th.printStackTrace();
                errorCount++;
                // After six consecutive other failures the thread goes offline, updates the menu
                // and shows a disconnect notice; the next start starts a new poller.
                if (errorCount > 5) {
                    disposed = true;
                    instance = null;
                    String message = th.getMessage();
                    // Example: a Throwable with no message gives "Unknown device error: - Sorry,
                    // but you have been disconnected!".
                    if (message == null) {
                        message = "Unknown device error:";
                    }
                    if (th instanceof IOException) {
                        message = "Network Error:";
                    }
                    String notice = String.valueOf(message) + " - Sorry, but you have been disconnected!";
                    errors.removeAllElements();
                    AppUtil.goOffline();
                    MainMenu.getInstance().updateStatus(0);
                    MainMenu.getInstance();
                    MainMenu.setOnline(false);
                    MainMenu.getInstance();
                    Jalratro.showMessage(notice, MainMenu.getMenuList());
                }
                // Added after the list was cleared, so after a disconnect popError returns the
                // error that caused it.
                errors.addElement(th);
            }
        }
        // Runs on every exit path, so hasContact and getContactsForDomain see an empty roster
        // after the poller stops.
        contacts.removeAllElements();
    }

    private static void reconnect() {
        try {
            System.out.println("Reconnecting to service");
            AppUtil.goOffline();
            // Uses the stored user name and password; any failure is swallowed, and the next
            // failed poll tries again.
            service.login(AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey));
            MainMenu.getInstance();
            MainMenu.setOnline(true);
        } catch (Throwable th) {
        }
    }

    /**
     * Non-Message items are always kept, and Messages of kind 500 or more are dropped.
     * Kind 1 raises lastVoiceId; without media support it becomes a kind 2 text notice.
     * Kind 999 carries a contact update.
     */
    private static Vector processIncoming(Vector items) {
        Vector cleaned = new Vector();
        int q = items.size();
        for (int i = 0; i < q; i++) {
            boolean addMessage = true;
            Object obj = items.elementAt(i);
            if (obj instanceof Message) {
                Message message = (Message) obj;
                // The id is raised even when the message later becomes a text notice.
                if (message.getKind() == 1 && message.getId() > lastVoiceId) {
                    lastVoiceId = message.getId();
                }
                // Kind 999 is at least 500, so contact updates are processed but not returned.
                addMessage = message.getKind() < 500;
                if (message.getKind() != 999) {
                    if (message.getKind() == 1 && !Jalratro.mediaSupported) {
                        message.setKind(2);
                        message.setSubject("Voice Chat");
                        message.setText("You have recieved a Voice Chat message, but your phone is not compatible to play this message");
                    }
                } else {
                    // Contact update: id, nickname, mobile and account id, one per line
                    try {
                        int id = 0;
                        String displayName = "";
                        String phoneNumber = "";
                        String accountId = "";
                        String text = message.getText();
                        int cursor = 0;
                        int pos = text.indexOf("\n");
                        int count = 0;
                        // Fields end at newlines, and text after the last newline is ignored.
                        // Example: "42\nAnn\n-\nann@x\n" gives id 42, name "Ann", mobile "" and
                        // account "ann@x"; "-" means empty.
                        while (pos != -1) {
                            switch (count) {
                                case 0:
                                    id = Integer.parseInt(text.substring(0, pos));
                                    break;
                                case 1:
                                    displayName = text.substring(cursor, pos);
                                    if (displayName.equals("-")) {
                                        displayName = "";
                                        break;
                                    } else {
                                        break;
                                    }
                                case 2:
                                    phoneNumber = text.substring(cursor, pos);
                                    if (phoneNumber.equals("-")) {
                                        phoneNumber = "";
                                        break;
                                    } else {
                                        break;
                                    }
                                case 3:
                                    accountId = text.substring(cursor, pos);
                                    break;
                            }
                            cursor = pos + 1;
                            pos = text.indexOf("\n", cursor);
                            count++;
                        }
                        // An id of 0 means nothing is updated or saved. A stored contact with a
                        // positive matching id gets new nickname and mobile. An unknown id with an
                        // account id is added to the stored contacts.
                        if (id != 0) {
                            Vector stored = AppStore.getSortedContacts();
                            int q2 = stored.size();
                            boolean isContact = false;
                            int i2 = 0;
                            while (true) {
                                if (i2 < q2) {
                                    Contact contact = (Contact) stored.elementAt(i2);
                                    // Stored contacts with an id of 0 or below never match.
                                    if (contact.getId() > 0 && contact.getId() == id) {
                                        contact.setNickname(displayName);
                                        contact.setMobile(phoneNumber);
                                        isContact = true;
                                        break;
                                    }
                                    i2++;
                                } else {
                                    break;
                                }
                            }
                            // A new contact gets only its id and account id; the parsed nickname
                            // and mobile are not stored on it.
                            if (!isContact && accountId.length() > 0) {
                                System.out.println(new StringBuffer("Added contact: ").append(id).toString());
                                Contact newContact = new Contact();
                                newContact.setId(id);
                                newContact.setAccountId(accountId);
                                AppStore.saveContact(newContact);
                                System.out.println("GlobalEventQueue: code disabled ContactsFactory.getInstance().dirty()");
                            }
                            AppStore.saveAll();
                        }
                        System.out.println("GlobalEventQueue: code disabled - SMSFactory.getInstance().dirty()");
                        // Marks the message with state 2 on the service after processing,
                        // including when the id is 0. A parse failure, for example a non-numeric
                        // first line, skips this call through the catch.
                        service.setMessageState(message.getId(), 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (addMessage) {
                cleaned.addElement(obj);
            }
        }
        return cleaned;
    }
}
