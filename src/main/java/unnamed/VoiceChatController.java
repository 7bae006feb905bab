/*
 * Drives the voice chat tab: it lists contacts, starts a VoiceMessageRecorder for one or several
 * chosen contacts, and sends, plays or answers voice messages on background threads. UI commands
 * and recorder callbacks (onPayload, onComplete, onError) set shared fields such as task,
 * recording, replyMessage and targetContact, then start a new Thread on this object so that run()
 * does the network work chosen by task. Incoming messages arrive through onMessagesLoaded, which
 * can queue a play; after playback a confirmation alert leads either to a new recording sent back
 * to the sender or to a text reply form. run() takes no arguments and reads these fields, so they
 * must be set before each thread is started.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;

import java.util.Vector;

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
import javax.microedition.media.MediaException;

public final class VoiceChatController implements CommandListener, CallbackListener, Runnable, TabScreen {

        /**
         * Codes stored in task to pick which branch of run() executes on the worker thread; they
         * only need to be distinct.
         */
        private static final int TASK_SEND = 7;
        private static final int TASK_PLAY = 12;
        private static final int TASK_SEND_REPLY = 31;
        private static final int TASK_MULTI_SEND = 100;

        private Command backCommand;
        private Command okCommand;
        private Command selectMultipleCommand;
        /**
         * Assigned by every constructor call, so the most recently built controller is the one
         * getInstance returns.
         */
        private static VoiceChatController instance;
        private Displayable screen;
        /**
         * Remote service used for id lookups, message state updates and text replies; set through
         * setService and needed before any task runs.
         */
        private RemoteChatClient client;
        private List contactList;
        /**
         * Backs the list rows by index: row i of contactList, selectedFlags[i] and
         * contacts.elementAt(i) all refer to the same contact.
         */
        private Vector contacts;
        private Command yesCommand;
        private Command noCommand;
        private Command textReplyCommand;
        private Command audioReplyCommand;
        private Command sendCommand;
        private TextField replyField;
        /**
         * Set when a recording starts and cleared when the recorder reports back or a reply alert
         * or form takes over; while it is true, onMessagesLoaded ignores incoming messages.
         */
        private boolean replyPending;
        /**
         * Message being played or answered; it decides the recipient (its sender) and the caption
         * of a recording, and a send clears it once consumed.
         */
        private Message replyMessage;
        // set when the chat was started for a specific contact;
        // after sending, the previous screen is shown again
        private Contact targetContact;
        /**
         * Audio bytes and MIME type from the last onPayload call, read by the send tasks.
         */
        private byte[] recording;
        /**
         * Declared as Object and cast at each use; stays null on devices without capture support
         * until playback or an audio reply creates it.
         */
        private Object recorder;
        private String contentType;
        /**
         * Fallback recipient id used when neither a reply nor a list selection supplies one.
         */
        private int selectedContactId;
        private boolean multiSelect;
        /**
         * Checkbox state copied from the multi-select list when OK is pressed; its indexes match
         * contacts.
         */
        private boolean[] selectedFlags;
        /**
         * run() reads this in its switch, so it must be set before the thread is started.
         */
        private int task;
        /**
         * Routes TASK_SEND to the private-chat id lookup; cleared by showContacts and after a
         * private send.
         */
        private boolean privateChat;
        /**
         * When true, TASK_PLAY also calls setMessageState once the download has succeeded.
         */
        private boolean playOnLoad;

        /**
         * Builds every command once so that handleCommand can compare them by identity; the
         * recorder is created up front only on devices reporting audio capture support.
         */
        public VoiceChatController() {
                backCommand = new Command("Back", Command.BACK, 0);
                okCommand = new Command("OK", Command.ITEM, 1);
                selectMultipleCommand = new Command("Select multiple", Command.ITEM, 2);
                yesCommand = new Command("Yes", Command.SCREEN, 0);
                noCommand = new Command("No", Command.CANCEL, 1);
                textReplyCommand = new Command("Text reply", Command.ITEM, 1);
                audioReplyCommand = new Command("Audio reply", Command.ITEM, 2);
                sendCommand = new Command("Send", Command.ITEM, 1);
                instance = this;
                if (Jalratro.audioCaptureSupported) {
                        instance.recorder = new VoiceMessageRecorder(instance);
                }
        }

        public Image getImage() {
                return Icons.iconJalratro;
        }

        public String getTitle() {
                return "VoiceChat";
        }

        public void setService(RemoteChatClient client) {
                this.client = client;
        }

        /**
         * Entry point from the tab container; remembers where Back should return to, then shows
         * the contact list.
         */
        public void show(Displayable screen) {
                this.screen = screen;
                showContacts(screen);
        }

        /**
         * playOnLoad is cleared so that playing on request never triggers the setMessageState call.
         */
        public void playMessage(Message msg) {
                this.replyMessage = msg;
                this.playOnLoad = false;
                this.task = TASK_PLAY;
                new Thread(this).start();
        }

        /**
         * Worker-thread body for all four tasks. A progress screen goes over the current screen
         * first; any Throwable from a task stops it and reports the error over the contact list,
         * or over the saved screen when no list exists.
         */
        public void run() {
                Displayable next = Jalratro.getCurrentScreen();
                ProgressScreen progress = new ProgressScreen();
                progress.showProgress("Connecting", next);
                try {
                        switch (task) {
                                case TASK_SEND:
                                        progress.setProgressText("Sending voice message");
                                        byte[] voice = recording;
                                        // Must run before getContentType: resolveContactId clears
                                        // replyMessage, so the caption then falls back to
                                        // contentType, the MIME type recorded in onPayload.
                                        int id = resolveContactId();
                                        int serverId = id;
                                        if (!privateChat) {
                                                // For a normal send the returned text is not used;
                                                // only the call itself is made before uploading.
                                                client.getText(AppUtil.sessionId, 2, String.valueOf(id));
                                        } else {
                                                String uid = ChatRoomManager.getInstance().getPrivateReplyTo();
                                                // In private mode the recipient is the number the
                                                // server returns for the private reply-to uid, not
                                                // the resolved id; a non-numeric answer throws
                                                // NumberFormatException and lands in the outer
                                                // catch.
                                                serverId = Integer.parseInt(client.getText(AppUtil.sessionId, 200, uid));
                                        }
                                        String caption = getContentType();
                                        AppUtil.uploadChunked(AppUtil.sessionId, serverId, voice, 1, caption);
                                        // After the upload the first matching case decides the
                                        // next screen: a target contact returns to the saved
                                        // screen, a private chat ends private mode and reopens the
                                        // chat form, a pending reply opens the main menu, a
                                        // standalone chat refreshes the inbox, otherwise the
                                        // contact list comes back.
                                        if (hasTargetContact()) {
                                                Jalratro.setScreen(screen);
                                        } else if (privateChat) {
                                                setPrivateChat(false);
                                                ChatRoomManager.getInstance().endPrivateMode();
                                                ChatRoomManager.getInstance().showChatForm();
                                        } else if (hasReply()) {
                                                MainMenu.getInstance().show();
                                        } else if (isStandalone()) {
                                                InboxScreen.getInstance().refresh(false);
                                        } else {
                                                Jalratro.setScreen(contactList);
                                        }
                                        break;
                                case TASK_PLAY:
                                        progress.setProgressLabel("Loading voice message");
                                        Message message = replyMessage;
                                        // For voice messages the text field carries the MIME type,
                                        // which is handed to the player.
                                        String mime = message.getText();
                                        byte[] data = AppUtil.downloadChunked(AppUtil.sessionId, message.getId(), message.getSize());
                                        // Only messages handed over with playOnLoad set get the
                                        // setMessageState call, and only after the download has
                                        // succeeded.
                                        if (playOnLoad) {
                                                client.setMessageState(message.getId(), 1);
                                        }
                                        try {
                                                // A failure here shows an apology over the screen
                                                // that was current when the thread started and
                                                // returns without offering a reply.
                                                playAudio(data, mime, next);
                                        } catch (Throwable e) {
                                                Jalratro.showMessage("Sorry, Unable to play voice message", next);
                                                return;
                                        }
                                        // Also reached when media is unsupported, since playAudio
                                        // then does nothing; replyMessage is still set here, so
                                        // the alert can name the sender.
                                        showReplyAlert(next);
                                        break;
                                case TASK_SEND_REPLY:
                                        progress.setProgressLabel("Sending message");
                                        // buildReplyMessage reads the text form's field and clears
                                        // replyMessage.
                                        Message reply = buildReplyMessage();
                                        client.sendMessage(AppUtil.sessionId, reply);
                                        Jalratro.setScreen(screen);
                                        break;
                                case TASK_MULTI_SEND:
                                        progress.setProgressText("Sending voice messages");
                                        byte[] audio = recording;
                                        String audioCaption = getContentType();
                                        // Unselected rows come back as 0 and are skipped by the
                                        // ids[i] > 0 test.
                                        int[] ids = getSelectedContactIds();
                                        int index = 1;
                                        for (int i = 0; i < ids.length; i++) {
                                                if (ids[i] > 0) {
                                                        // index counts only contacts actually attempted:
                                                        // with flags {true,false,true} and ids {5,0,9} the
                                                        // texts are "Sending voice message 1" then "Sending
                                                        // voice message 2"; if the second upload throws,
                                                        // "Failed to send 2" is shown and the loop goes on.
                                                        progress.setProgressText("Sending voice message " + index++);
                                                        try {
                                                                client.getText(AppUtil.sessionId, 2, String.valueOf(ids[i]));
                                                                AppUtil.uploadChunked(AppUtil.sessionId, ids[i], audio, 1, audioCaption);
                                                        } catch (Throwable e) {
                                                                progress.setProgressText("Failed to send " + (index - 1));
                                                        }
                                                }
                                        }
                                        Jalratro.setScreen(contactList);
                                        break;
                        }
                        progress.stopProgress();
                } catch (Throwable e) {
                        progress.stopProgress();
                        if (contactList != null) {
                                Jalratro.showError(e, contactList);
                        } else {
                                Jalratro.showError(e, this.screen);
                        }
                }
        }

        /**
         * Creates the controller lazily; because the constructor also assigns instance, a
         * controller built directly with new becomes the shared one too.
         */
        public static VoiceChatController getInstance() {
                if (instance == null) {
                        instance = new VoiceChatController();
                }
                return instance;
        }

        /**
         * Returns an array as long as selectedFlags holding each checked row's contact id and 0
         * elsewhere; it relies on contacts being unchanged since the flags were read.
         */
        private int[] getSelectedContactIds() {
                int[] results = new int[selectedFlags.length];
                for (int i = 0; i < selectedFlags.length; i++) {
                        if (selectedFlags[i]) {
                                results[i] = ((Contact) contacts.elementAt(i)).getId();
                        }
                }
                return results;
        }

        /**
         * Updates status icons in place and keeps the labels. Only contacts with a positive id are
         * counted, so the list rows are expected to be exactly those contacts in AppStore's sorted
         * order; imageIndex advances only for them.
         */
        public void refreshContactIcons() {
                if (contactList == null) {
                        return;
                }
                int selectedIndex = contactList.getSelectedIndex();
                Vector sorted = AppStore.getSortedContacts();
                int count = sorted.size();
                int imageIndex = 0;
                for (int i = 0; i < count; i++) {
                        Contact contact = (Contact) sorted.elementAt(i);
                        if (contact.getId() > 0) {
                                boolean online = GlobalEventQueue.hasContact(contact.getId());
                                if (!online) {
                                        // Fallback test: a contact also counts as online when its
                                        // first address is its own id as text, e.g. id 42 with
                                        // addresses {"42"}.
                                        String[] addrs = contact.getAddresses();
                                        if (addrs != null && addrs.length > 0) {
                                                if (addrs[0].equals(String.valueOf(contact.getId()))) {
                                                        online = true;
                                                }
                                        }
                                }
                                // handleCommand later compares a row's image with
                                // Icons.iconOffline by identity, so these same icon objects must
                                // be used here.
                                contactList.set(imageIndex, contactList.getString(imageIndex),
                                                online
                                                ? Icons.iconOnlineStatus : Icons.iconOffline);
                                imageIndex++;
                        }
                }
                // The earlier selection is reapplied only when it is still within the list.
                if (selectedIndex != -1 && selectedIndex < contactList.size()) {
                        contactList.setSelectedIndex(selectedIndex, true);
                }
        }

        /**
         * Each opening resets private, auto-play and reply state, so a send started from the list
         * is not routed as a private chat or as a reply.
         */
        private void showContacts(Displayable next) {
                this.screen = next;
                this.privateChat = false;
                this.playOnLoad = false;
                this.replyMessage = null;
                if (contactList == null) {
                        createContactList();
                }
                // contacts is read after the list is built; with no entries the user gets a
                // message, and the list is neither shown nor refreshed.
                int count = contacts.size();
                if (count == 0) {
                        Jalratro.showMessage("Sorry, you have no Jalratro contacts in your address book", next);
                        return;
                } else if (GlobalEventQueue.hasErrors()) {
                        Throwable t = GlobalEventQueue.popError();
                        Jalratro.showMessage(t.getMessage(), contactList);
                } else {
                        Jalratro.setScreen(contactList);
                }
                refreshContactIcons();
        }

        /**
         * Starts a recording for a contact chosen elsewhere; with targetContact set, the send uses
         * the stored id instead of the list selection and returns to next afterwards.
         */
        public void startChat(Displayable next, Contact target) {
                this.targetContact = target;
                startChatWithId(next, target.getId(), true);
        }

        /**
         * With clear false the list is dropped, so resolveContactId falls through to id and, with
         * no target contact, the send ends in an inbox refresh. Recording starts at once, and none
         * starts on devices without capture support.
         */
        public void startChatWithId(Displayable next, int id, boolean clear) {
                this.screen = next;
                this.selectedContactId = id;
                if (!clear) {
                        contactList = null;
                }
                if (Jalratro.audioCaptureSupported) {
                        ((VoiceMessageRecorder) recorder).stopRecording();
                        ((VoiceMessageRecorder) recorder).startRecording();
                }
        }

        /**
         * Rebuilt from scratch with a new contacts vector; in multi-select mode the "Select
         * multiple" command is left out.
         */
        private void createContactList() {
                contacts = new Vector();
                contactList = ContactListScreen.createList(contacts, "Voice Chat", multiSelect);
                contactList.addCommand(backCommand);
                contactList.addCommand(okCommand);
                // OK is also the select command, so choosing a row acts like pressing OK.
                contactList.setSelectCommand(okCommand);
                if (!multiSelect) {
                        contactList.addCommand(selectMultipleCommand);
                }
                contactList.addCommand(HelpScreen.helpCommand);
                contactList.setCommandListener(this);
        }

        /**
         * Any failure while handling a command ends in one generic message over the main menu
         * list.
         */
        public void commandAction(Command cmd, Displayable d) {
                try {
                        handleCommand(cmd);
                } catch (Throwable t) {
                        String msg = "Sorry, an error occured. Unable to process request";
                        Jalratro.showMessage(msg, MainMenu.getInstance().getMenuList());
                }
        }

        private void handleCommand(Command cmd) {
                // Cleared before every command; the offline branch below sets it again for the
                // nudge menu.
                targetContact = null;
                if (cmd == HelpScreen.helpCommand) {
                        HelpScreen.show(2, contactList);
                } else if (cmd == backCommand || cmd == noCommand) {
                        replyPending = false;
                        replyMessage = null;
                        // Going back from the list itself would show the list again, so Back goes
                        // to the main menu instead, as it does when no screen was saved.
                        if (screen == null || screen == contactList) {
                                screen = MainMenu.getInstance().getMenuList();
                        }
                        Jalratro.setScreen(screen);
                } else if (cmd == selectMultipleCommand) {
                        // Nothing in this class sets multiSelect back to false, so later list
                        // rebuilds stay in multi-select mode.
                        multiSelect = true;
                        createContactList();
                        Jalratro.setScreen(contactList);
                } else if (cmd == okCommand) {
                        replyMessage = null;
                        if (multiSelect) {
                                selectedFlags = new boolean[contacts.size()];
                                contactList.getSelectedFlags(selectedFlags);
                                boolean selected = false;
                                int index = 0;
                                // Stops at the first checked row; if none is checked the user
                                // hears an error tone and no recording starts.
                                while (!selected && index < selectedFlags.length) {
                                        selected = selectedFlags[index];
                                        index++;
                                }
                                if (!selected) {
                                        Jalratro.playAlertSound(AlertType.ERROR);
                                        return;
                                }
                        } else {
                                int index = contactList.getSelectedIndex();
                                Contact selectedContact = (Contact) contacts.elementAt(index);
                                int id = selectedContact.getId();
                                // Id 1551 is rejected with the message shown and no recording.
                                if (id == 1551) {
                                        Jalratro.showMessage("Sorry, Jalratro Support does not accept voice messages", contactList);
                                        return;
                                }
                                Image selectedImage = contactList.getImage(index);
                                // Offline status is read from the icon identity set in
                                // refreshContactIcons. An offline contact gets the nudge menu
                                // instead of a recording, or just a message in the distributor build
                                // outside region 27.
                                if (selectedImage == Icons.iconOffline) {
                                        targetContact = (Contact) contacts.elementAt(index);
                                        if (Jalratro.distributorBuild && !AppUtil.isRegion27()) {
                                                Jalratro.showMessage("The selected contact is not online", contactList);
                                                return;
                                        }
                                        NudgeMenu menu = new NudgeMenu(contactList, 1, targetContact);
                                        menu.showMenu();
                                        return;
                                }
                        }
                        // Recording starts only after these checks; its result comes back through
                        // onPayload, which picks a single or a multi send.
                        replyPending = true;
                        if (Jalratro.audioCaptureSupported) {
                                ((VoiceMessageRecorder) recorder).stopRecording();
                                ((VoiceMessageRecorder) recorder).startRecording();
                        }
                } else if (cmd == yesCommand || cmd == audioReplyCommand) {
                        // With the plain Yes command a non-zero voice chat setting means a text
                        // reply, while Audio reply always records.
                        int replyType = AppStore.getIntSetting(AppStore.voiceChatKey);
                        if (cmd != audioReplyCommand && replyType != 0) {
                                showReplyForm();
                                return;
                        }
                        replyPending = true;
                        if (Jalratro.audioCaptureSupported) {
                                if (recorder == null) {
                                        recorder = new VoiceMessageRecorder(this);
                                }
                                ((VoiceMessageRecorder) recorder).stopRecording();
                                ((VoiceMessageRecorder) recorder).startRecording();
                        } else {
                                String message = "Sorry, your phone does not support reply by voice";
                                Jalratro.showMessage(message, MainMenu.getInstance().getMenuList());
                        }
                } else if (cmd == textReplyCommand) {
                        showReplyForm();
                } else if (cmd == sendCommand) {
                        // The reply is sent on a worker thread; task is set first because run()
                        // reads it.
                        task = TASK_SEND_REPLY;
                        new Thread(this).start();
                }
        }

        /**
         * Needs replyMessage to be set, since its sender is shown; replyPending is cleared because
         * no recording follows. The field takes up to 500 characters.
         */
        private void showReplyForm() {
                replyPending = false;
                Form form = new Form(Jalratro.appTitle);
                StringItem item = new StringItem("Reply to", replyMessage.getSender());
                item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(item);
                replyField = new TextField("Message", "", 500, TextField.ANY);
                form.append(replyField);
                form.addCommand(sendCommand);
                form.addCommand(noCommand);
                form.setCommandListener(this);
                Jalratro.setScreen(form);
        }

        /**
         * The id comes from the reply's sender type, then from the selected list row unless the
         * chat was started for a target contact, then from the stored id. A reply is consumed here
         * and replyMessage is set to null.
         */
        private int resolveContactId() {
                if (replyMessage != null) {
                        selectedContactId = replyMessage.getSenderId();
                        replyMessage = null;
                } else if (contactList != null && !hasTargetContact()) {
                        // The list branch returns the row's id directly and leaves
                        // selectedContactId unchanged.
                        int index = contactList.getSelectedIndex();
                        Contact contact = (Contact) contacts.elementAt(index);
                        return contact.getId();
                }
                return selectedContactId;
        }

        private boolean hasReply() {
                return replyMessage != null;
        }

        /**
         * True only after startChatWithId with clear false and no target contact.
         */
        private boolean isStandalone() {
                return contactList == null && targetContact == null;
        }

        private boolean hasTargetContact() {
                return targetContact != null;
        }

        /**
         * The sender of the message being answered becomes the recipient, so replyMessage must
         * still be set when TASK_SEND_REPLY runs.
         */
        private Message buildReplyMessage() {
                Message reply = new Message();
                reply.setRecipientId(replyMessage.getSenderId());
                reply.setSubject("Re: Voice Chat message");
                reply.setText(replyField.getString());
                replyMessage = null;
                return reply;
        }

        /**
         * Only loads into the recorder when media is supported, stopping any recording first;
         * exceptions reach the catch in TASK_PLAY.
         */
        private void playAudio(byte[] data, String mime, Displayable next) throws Exception {
                if (Jalratro.mediaSupported) {
                        if (recorder == null) {
                                recorder = new VoiceMessageRecorder(this);
                        }
                        ((VoiceMessageRecorder) recorder).stopRecording();
                        ((VoiceMessageRecorder) recorder).loadRecording(data, mime);
                }
        }

        /**
         * Does nothing while a reply is being recorded or a message is already in play. Each
         * kind-1 message is marked in settings under "v.<id>" the first time it is seen,
         * so it is acted on only once; an auto-played one also gets the Inbox's read key
         * "1.<id>". With auto-play only the first new message is played and the
         * method returns, leaving the rest of the batch unmarked. Setting value 2 only plays a
         * sound.
         */
        public void onMessagesLoaded(Vector messages, boolean background) {
                int action = AppStore.getIntSetting(AppStore.incomingMessagesKey);
                if (replyPending) {
                        return;
                }
                if (replyMessage != null) {
                        return;
                }
                // Setting value 0 means auto-play; playOnLoad is cleared, so an auto-played
                // message never triggers setMessageState.
                boolean autoPlay = action == 0;
                playOnLoad = false;
                int count = messages.size();
                for (int i = 0; i < count; i++) {
                        Message message = (Message) messages.elementAt(i);
                        if (message.getKind() == 1) {
                                int id = message.getId();
                                String seenMark = AppStore.getSetting("v." + id);
                                if (seenMark == null) {
                                        AppStore.putSetting("v." + id, "1");
                                        if (autoPlay) {
                                                AppStore.putSetting(1 + "." + id, "1");
                                                replyMessage = message;
                                                Displayable next = Jalratro.getCurrentScreen();
                                                if (!(next instanceof List)) {
                                                        MainMenu.getInstance();
                                                }
                                                task = TASK_PLAY;
                                                new Thread(this).start();
                                                return;
                                        } else if (action == 2) {
                                                Jalratro.playAlertSound(AlertType.INFO);
                                        }
                                }
                        }
                }
        }

        /**
         * With playOnLoad true, the next play of this message also makes the setMessageState call after
         * download.
         */
        public void setReplyMessage(Message reply, boolean playOnLoad) {
                this.replyMessage = reply;
                this.playOnLoad = playOnLoad;
        }

        /**
         * Setting value 2 offers separate audio and text reply commands; any other value shows a
         * single Yes, whose meaning handleCommand takes from the same setting. The alert stays up
         * until the user picks a command.
         */
        private void showReplyAlert(Displayable next) {
                replyPending = false;
                screen = next;
                int action = AppStore.getIntSetting(AppStore.voiceChatKey);
                Alert alert = new Alert("Reply");
                alert.setString("Do you want to reply to " + replyMessage.getSender() + " now");
                alert.setType(AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                if (action != 2) {
                        alert.addCommand(yesCommand);
                } else {
                        alert.addCommand(audioReplyCommand);
                        alert.addCommand(textReplyCommand);
                }
                alert.addCommand(noCommand);
                alert.setCommandListener(this);
                // Falls back to the main menu list when no screen was current.
                if (screen == null) {
                        screen = MainMenu.getInstance().getMenuList();
                }
                Jalratro.showAlert(alert, screen);
        }

        /**
         * While a reply is pending, the reply's text (its MIME type) is used; otherwise the MIME
         * type reported by onPayload.
         */
        private String getContentType() {
                if (replyMessage != null) {
                        return replyMessage.getText();
                }
                return this.contentType;
        }

        /**
         * Recorder callback; returns to the contact list if one exists, else to the main menu.
         */
        public void onComplete() {
                replyPending = false;
                if (contactList == null) {
                        MainMenu.getInstance().show();
                } else {
                        Jalratro.setScreen(contactList);
                }
        }

        /**
         * A null or empty recording only produces a message. Otherwise the send runs as a
         * multi-send when it was recorded from a multi-select list (no reply, no target contact, a
         * list), else as a single send.
         */
        public void onPayload(byte[] data, String mime) {
                // Example: a multi-select list with two rows checked and no reply runs
                // TASK_MULTI_SEND; the same list with a reply pending runs TASK_SEND to the
                // reply's sender.
                replyPending = false;
                recording = data;
                contentType = mime;
                if (data == null || data.length == 0) {
                        // The message appears over the list when there is one, otherwise over the
                        // saved screen.
                        Displayable next = contactList != null ? contactList : this.screen;
                        String message = "No data recorded, your phone may not be compatible";
                        Jalratro.showMessage(message, next);
                } else {
                        task = multiSelect && replyMessage == null && contactList != null && !hasTargetContact() ? TASK_MULTI_SEND : TASK_SEND;
                        new Thread(this).start();
                }
        }

        /**
         * Messages are rewritten only on devices that support recording. A MediaException in
         * state 2 gets the audio-format text, and any other state gets the capture text with the
         * raw message.
         */
        public void onError(Throwable t, int state) {
                // Any recording is stopped before the message is built.
                replyPending = false;
                String message = t.getMessage();
                if (Jalratro.audioCaptureSupported) {
                        if (recorder != null) {
                                ((VoiceMessageRecorder) recorder).stopRecording();
                        }
                        if (t instanceof MediaException) {
                                // State 2 here is a playback failure, which is why it gets the
                                // audio-format text instead of the capture text.
                                if (state == 2) {
                                        message = "Sorry, your phone may not be compitible with the audio format of this message";
                                } else {
                                        message = "Voice capture failed: debug=" + message;
                                }
                        } else if (t instanceof SecurityException) {
                                // Permission denials get their own text instead of the raw
                                // exception message.
                                message = "Requested operation denied, please select Yes when granting permissions";
                        }
                }
                Jalratro.showMessage(message, this.screen);
        }

        /**
         * Logs each change to standard output before storing the flag.
         */
        public void setPrivateChat(boolean enabled) {
                System.out.println("setPrivateChat=" + enabled);
                this.privateChat = enabled;
        }

        /**
         * Replays whatever replyMessage holds, with playOnLoad as last set; replyMessage must not
         * be null, or run() fails and shows an error.
         */
        public void reloadReply() {
                task = TASK_PLAY;
                new Thread(this).start();
        }
}
