/*
 * Runs a phone email client on MIDP screens. A folder menu leads to message lists, message views,
 * a recipient picker, compose forms, a local media list and a settings form. Every Command from
 * these screens comes back through commandAction into handleCommand, which tells the commands
 * apart by object identity. Messages are kept in MessageStore when autoSync or workAccount is set
 * and in MyEmailStore otherwise, and photos, voice clips and file references are kept in
 * MediaStore. Network work runs on a new thread through run(), which reads taskType and
 * taskMessage, so those two fields must be set before each thread is started.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements several callback interfaces so that the confirm dialog, capture screens, voice
 * recorder, picker and worker threads it starts can all report back to this one object. Which
 * callback arrives depends on state fields such as composeMode, draft and deleteScope, which are
 * set just before the screen or thread is started.
 */
public class EmailController
    implements CommandListener, FormCallback, CaptureCallback, CallbackListener, Runnable, PhotoListener, TabScreen
{
    /**
     * Row labels of the folder menu. Rows 0 to 2 are also the folder numbers passed to the message
     * stores, and row 7 is the local media list. setFolderTitle appends a count to these base
     * names, so this array must stay aligned with folderIcons by index.
     */
    private static String folderNames[] = {
        "Inbox", "Outbox", "Sent", "New Message","Photo Message","Voice Message","Email File","My Media"
    };
    private static Image folderIcons[] = {
        Icons.iconIn, Icons.iconOut, Icons.iconSent,Icons.iconWrite,Icons.iconFacebookPhotoAlt,Icons.iconMicAlt, Icons.iconClip , Icons.iconFacebookPhotoAlt2
    };
    /**
     * When true, mail goes through the signed-in server session. When false, the stored account
     * settings travel with each request. Together with workAccount it also picks the store:
     * MessageStore if either flag is set, MyEmailStore otherwise.
     */
    public boolean autoSync = true;
    public List folderList;
    public Displayable parentScreen;
    private List messageList;
    /**
     * Messages of the folder now listed. Its indexes are the rows of messageList, so a selected
     * row index is used on it directly.
     */
    private Vector messages;
    /**
     * Folder of the open list: 0 inbox, 1 outbox, 2 sent. Inbox rows and views show the sender and
     * offer Reply. The other folders show the To string kept in the payload.
     */
    private int currentFolder;
    private Form messageForm;
    private Message currentMessage;
    private List recipientList;
    private Vector contacts;
    /**
     * Contacts whose nickname contains '@', in the same order as the rows of recipientList, so a
     * checked row index picks its contact.
     */
    private Vector emailContacts;
    /**
     * Sets what the recipient picker leads to: 0 plain compose, 1 photo capture, 2 voice
     * recording, 3 file browser, 5 an existing media item. The forwarding flag is checked first
     * and overrides all of these.
     */
    private int composeMode = 0;
    /**
     * Message being built around an attachment. Its payload holds the To string and its recipients
     * hold the id of the attached media item. When it is set, Save and Send reuse it instead of a
     * fresh Message, so the attachment reference is kept.
     */
    private Message draft;
    /**
     * Media item shown on the attachment compose form. Its class picks the default subject and
     * whether the item is drawn as an image.
     */
    private IdentifiedItem pendingAttachment;
    private Command backFolderCommand;
    private Command openFolderCommand;
    private Command signatureCommand;
    private Command passwordCommand;
    private Command backMessagesCommand;
    private Command openMessageCommand;
    private Command syncCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;
    private Command backMessageCommand;
    private Command replyCommand;
    private Command forwardCommand;
    private Command showImagesCommand;
    private Command playCommand;
    private Command attachmentsCommand;
    private Command openAttachmentCommand;
    private Command saveAsCommand;
    private Command backAttachmentCommand;
    private Command saveCommand;
    private Command sendNowCommand;
    private Command addFileCommand;
    private Command addPhotoCommand;
    private Command addVoiceCommand;
    private Command backComposeCommand;
    private Command nextCommand;
    private Command newRecipientCommand;
    /**
     * Several Commands share a label such as "Back". handleCommand compares by reference, so each
     * of these instances must stay distinct and be the one attached to its screen.
     */
    private Command backSaveCommand = new Command("Back", Command.BACK, 0);
    private Command saveAttachmentCommand = new Command("Save", Command.ITEM, 2);
    private TextField recipientField;
    private TextField subjectField;
    private TextField bodyField;

    private Command settingsCommand = new Command("Settings", Command.ITEM, 3);

    private TextBox signatureBox;
    private boolean forwarding;
    private boolean replying;
    /**
     * Original message text quoted in replies and forwards. Save appends it to the body, and the
     * plain and attachment compose forms reset it to empty.
     */
    private String quotedText;
    private TextField renameField;
    /**
     * When set, show() starts one sync. fetchNewMessages clears it.
     */
    private boolean autoSyncPending;
    /**
     * Selects what onConfirm deletes: 0 one message, 1 one media item, 2 all media, 3 all messages
     * of the open folder.
     */
    private int deleteScope;
    /**
     * Selects the job run() does on its thread: 0 sync, 1 load a message body, 2 download image
     * and voice attachments, 3 save an attachment to a file, 4 delete on the server.
     */
    private int taskType;
    private String taskMessage;
    /**
     * Set on every show() so the next recipient picker is rebuilt from the current contacts
     * instead of the cached list.
     */
    private boolean contactsStale;
    private List attachmentList;
    private String pendingFileName;
    private String saveDirectory = "";
    private TextField saveFileNameField;
    private DirectoryPicker directoryPicker;
    private int selectedAttachmentIndex;
    /**
     * Messages whose server keys the delete task sends.
     */
    private Vector deleteList;
    /**
     * Email options used when none are stored. In order, the fields are: download timespan in
     * days, unread-headers-only flag, maximum emails, delete-from-server flag. This is the order
     * showSettings reads them in.
     */
    private String defaultSettings ;
    /**
     * Set when the password prompt turns protection off. run() shows a single warning after the
     * next successful sync and clears it.
     */
    private boolean passwordJustDisabled;
    public boolean workAccount;
    private RemoteChatClient mailServer;
    private List attachmentsList;
    private Command openAttachmentItemCommand;
    private Command emailAttachmentCommand;
    private Command renameCommand;
    private Command backAttachmentsCommand;
    private Command okRenameCommand;
    private int defaultLimit;
    private TextField passwordField;
    private ChoiceGroup protectionChoice;
    private Command cancelPasswordCommand;
    private Command okPasswordCommand;
    private TextField timespanField;
    private ChoiceGroup downloadChoice;
    private ChoiceGroup deleteChoice;
    private TextField maxEmailsField;
    private Command backSettingsCommand;

    /**
     * Builds every Command and the folder menu up front. Screens built later attach these same
     * instances, which is what lets handleCommand match them by reference.
     */
    public EmailController()
    {
        quotedText = "";
        autoSyncPending = true;
        defaultSettings = "15,true,50,true";
        openAttachmentItemCommand = new Command("Open", Command.ITEM, 1);
        emailAttachmentCommand = new Command("Email", Command.ITEM, 2);
        renameCommand = new Command("Rename", Command.ITEM, 3);
        backAttachmentsCommand = new Command("Back", Command.BACK, 0);
        okRenameCommand = new Command("OK", Command.ITEM, 1);
        defaultLimit = 10;
        cancelPasswordCommand = new Command("Cancel", Command.CANCEL, 0);
        okPasswordCommand = new Command("OK", Command.OK, 1);
        backSettingsCommand = new Command("Back", Command.BACK, 0);
        backFolderCommand = new Command("Back", Command.BACK, 0);
        openFolderCommand = new Command("Open", Command.ITEM, 1);
        syncCommand = new Command("Send/Receive", Command.ITEM, 2);
        signatureCommand = new Command("Signature", Command.ITEM, 3);
        passwordCommand = new Command("Password Protect", Command.ITEM, 4);
        folderList = new List(Jalratro.appTitle + " - Email", List.IMPLICIT, folderNames, folderIcons);
        folderList.addCommand(backFolderCommand);
        folderList.addCommand(openFolderCommand);
        folderList.addCommand(syncCommand);
        folderList.addCommand(signatureCommand);
        folderList.addCommand(HelpScreen.helpCommand);
        // Makes pressing select on a folder row act as Open.
        folderList.setSelectCommand(openFolderCommand);
        folderList.setCommandListener(this);
        String sig;
        // Stores a default signature when none exists, so signatureBox and the signature editor
        // start from a stored value.
        if ((sig = AppStore.getSetting(AppStore.emailSignatureKey)) == null)
            AppStore.putSetting(AppStore.emailSignatureKey, "Sent from my mobile by Jalratro");
        signatureBox = new TextBox(Jalratro.appTitle + " - sig", AppStore.getSetting(AppStore.emailSignatureKey), 500, TextField.ANY);
        backMessagesCommand = new Command("Back", Command.BACK, 0);
        openMessageCommand = new Command("Open", Command.ITEM, 1);
        deleteCommand = new Command("Delete", Command.ITEM, 3);
        deleteAllCommand = new Command("Delete All", Command.ITEM, 4);
        backMessageCommand = new Command("Back", Command.BACK, 0);
        replyCommand = new Command("Reply", Command.ITEM, 1);
        forwardCommand = new Command("Forward", Command.ITEM, 2);
        showImagesCommand = new Command("Show images", Command.ITEM, 3);
        playCommand = new Command("Play", Command.ITEM, 4);
        attachmentsCommand = new Command("Attachments", Command.ITEM, 5);
        openAttachmentCommand = new Command("Open", Command.ITEM, 1);
        saveAsCommand = new Command("Save as", Command.ITEM, 2);
        backAttachmentCommand = new Command("Back", Command.BACK, 0);
        saveCommand = new Command("Save", Command.ITEM, 2);
        sendNowCommand = new Command("Send now", Command.ITEM, 1);
        addFileCommand = new Command("Add file", Command.ITEM, 3);
        addPhotoCommand = new Command("Add Photo", Command.ITEM, 4);
        addVoiceCommand = new Command("Add Voice", Command.ITEM, 5);
        backComposeCommand = new Command("Back", Command.BACK, 0);
        nextCommand = new Command("Next", Command.ITEM, 1);
        newRecipientCommand = new Command("New recipient", Command.ITEM, 2);
    }

    /**
     * Tab icon: a contact icon in conference mode, the mail icon otherwise.
     */
    public Image getImage()
    {
        if (Jalratro.conferenceMode)
            return Icons.iconPersonContact2;
        else
        return Icons.iconMail;
    }

    public String getTitle()
    {
    	if (Jalratro.conferenceMode)
    		return "Work Email";
    	else
        return "Jalratro Email";
    }

    public final void setService(RemoteChatClient service)
    {
        mailServer = service;
    }

    /**
     * Entry point from the parent screen, which the folder menu's Back later returns to. The
     * password check comes before passwordCommand is added and before any pending sync. A
     * protected mailbox is therefore neither synced nor offered that command until
     * okPasswordCommand accepts the password.
     */
    public void show(Displayable displayable)
    {
        parentScreen = displayable;
        Jalratro.setScreen(folderList);
        if(workAccount)
        	folderList.setTitle("Work Email");
        // A work account without downloaded settings (and no session sync) stops here with a
        // notice. Counts are not refreshed and no sync is started.
        if(!autoSync && workAccount && AppStore.getSetting(AppStore.emailEntryKey)==null){
            Jalratro.showMessage("Your email setting have not been downloaded yet, please try again", displayable);
            return;
        }
        reloadFolderCounts();
        contactsStale = true;
        // A value of 1 under this key marks password protection as on; passwordCommand stores it
        // and the prompt's OK updates it.
        if(AppStore.getIntSetting(AppStore.emailProtocolKey) == 1)
        {
            showPasswordPrompt();
            return;
        }
        folderList.addCommand(passwordCommand);
        if(autoSyncPending)
        {
            autoSyncPending = false;
            // The sync is started through commandAction, so any exception it throws is shown as a
            // message instead of escaping show().
            commandAction(syncCommand, folderList);
        }
        // addCommand has no effect for a Command already on the screen, so calling show()
        // repeatedly does not duplicate the settings entry.
        if(workAccount)
        	folderList.addCommand(settingsCommand);
        
    }

    /**
     * Funnels every command into handleCommand and turns any Throwable into a message over the
     * current screen. When the exception has no text, "Debug: " plus the class name is shown, so
     * the dialog has content.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            handleCommand(command, displayable);
            return;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            String message;
            if((message = throwable.getMessage()) == null || message.length()==0)
                message = "Debug: " + throwable.getClass().getName();
            Jalratro.showMessage(message, displayable);
            return;
        }
    }
    public final void resetAutoSync()
    {
        autoSyncPending = true;
    }
    /**
     * Dispatches through a fixed sequence of reference checks. Most branches return. The sync,
     * image, delete, delete-all and add-media branches can fall through to later checks, but none
     * of those can match the same command.
     */
    public final void handleCommand(Command command, Displayable displayable)
        throws Exception
    {

        // Back from the folder menu returns to the parent screen and flushes all AppStore
        // settings.
        if(command == backFolderCommand)
        {
            Jalratro.setScreen(parentScreen);
            AppStore.saveAll();
            return;
        }

        if(command == signatureCommand)
        {
            showSignatureEditor();
            return;
        }
        // Rows 0 to 2 open a folder. Rows 3 to 6 start a compose flow through the recipient
        // picker, after checking that the device supports the medium. Row 7 lists local media.
        // forwarding and replying are cleared first so a new compose is not sent as a reply.
        if(command == openFolderCommand)
        {
            String unavailable = "Sorry, this option is not available on your mobile";
            forwarding = replying = false;
            int selectedIndex;
            if((selectedIndex = folderList.getSelectedIndex()) == -1)
                return;
            switch(selectedIndex)
            {
            default:
                break;

            case 0:
                currentFolder = 0;
                loadFolder(currentFolder, "Inbox");
                break;

            case 1:
                currentFolder = 1;
                loadFolder(currentFolder, "Outbox");
                break;

            case 2:
                currentFolder = 2;
                loadFolder(currentFolder, "Sent box");
                break;

            case 3:
                composeMode = 0;
                showContacts();
                break;

            case 4:
                if (!Jalratro.mediaSupported){
                	Jalratro.showMessage(unavailable, folderList);
                    return;
                }
                composeMode = 1;
                showContacts();
                break;

            case 5:
                composeMode = 2;
                if (!Jalratro.audioCaptureSupported){
                	Jalratro.showMessage(unavailable, folderList);
                    return;
                }

                showContacts();
                break;

            case 6:
                composeMode = 3;
                if (!Jalratro.fileSupported)
                {
                    Jalratro.showMessage(unavailable, folderList);
                    return;
                }
                showContacts();
                break;

            case 7:
                showAttachmentList();
                break;
            }
            return;
        }
        if(command == HelpScreen.helpCommand)
        {
            // Chooses between two help pages: one for an account using stored settings that is not
            // a work account, the other for every other case.
            int screenId = 21;
            if(!workAccount && !autoSync)
                screenId = 27;
            HelpScreen.show(screenId, folderList);
            return;
        }
        // This Back is shared by the message list, signature editor, recipient picker and media
        // list. Each use writes signatureBox back to the signature setting. Outside the editor the
        // box still holds the stored value, so that write changes nothing there. Leaving the inbox
        // refreshes the folder counts, since opened messages may have changed.
        if(command == backMessagesCommand)
        {
        	if(currentFolder == 0)
                reloadFolderCounts();
            String text = signatureBox.getString();
            AppStore.putSetting(AppStore.emailSignatureKey, text);
            Jalratro.setScreen(folderList);
            return;
        }
        // A null payload marks a message whose body has not been fetched. Task 1 loads the body on
        // a worker thread and then shows it; a loaded message is shown at once.
        if(command == openMessageCommand)
        {
            int selectedIndex;
            if((selectedIndex = messageList.getSelectedIndex()) == -1)
                return;
            currentMessage = (Message)messages.elementAt(selectedIndex);
            if(currentMessage.getPayload()==null)
            {
                taskType = 1;
                taskMessage = "Loading message";
                (new Thread(this)).start();
                return;
            } else
            {
                showMessage();
                return;
            }
        }
        // Icons are refreshed because opening a message may have loaded its body, which changes
        // its row icon from the inbox icon to the mail icon.
        if(command == backMessageCommand)
        {
            refreshMessageIcons();
            Jalratro.setScreen(messageList);
            return;
        }
        // Task 0 fetches new mail and sends the outbox on a worker thread. There is no return, but
        // no later check matches this command.
        if(command == syncCommand)
        {
            taskType = 0;
            taskMessage = "Synchronizing";
            (new Thread(this)).start();
        }
        // Task 2 downloads the .jpg and .amr attachments into MediaStore and then redraws the
        // message with them inline.
        if(command == showImagesCommand || command == playCommand)
        {
            taskType = 2;
            taskMessage = "Loading images";
            (new Thread(this)).start();
        }
        if(command == attachmentsCommand)
        {
            showAttachments();
            return;
        }
        // The message payload, once the body is loaded, holds the key the body was fetched with;
        // it names the message in the attachment URL. With autoSync the session id goes in the
        // URL. Otherwise the settings string from getSettingsString is sent instead.
        if(command == openAttachmentCommand || command == saveAsCommand)
        {
            List list;
            int selectedIndex;
            if((selectedIndex = (list = (List)displayable).getSelectedIndex()) == -1)
                return;
            // The list shows only the entries that are file names, so the name is the row's.
            String fileName = list.getString(selectedIndex);
            byte payload[] = currentMessage.getPayload();
            String midAttachmentId = new String(payload, 0, payload.length);
            String url = "http://" + AppUtil.serverHost + "/jalratro_fs/GetEmailAttachment?uid=" + AppUtil.sessionId + "&fn=" + AppUtil.urlEncode(fileName) + "&id=" + AppUtil.urlEncode(midAttachmentId);
            if(autoSync == false)
            {
            	url = "http://" + AppUtil.serverHost + "/jalratro_fs/GetEmailAttachment?fn=" + AppUtil.urlEncode(fileName) + "&id=" + AppUtil.urlEncode(midAttachmentId) + "&pop=" + getSettingsString();
            }
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, so the app exits in that case.
            if(command == openAttachmentCommand)
            {
                try
                {
                    if(Jalratro.getMidlet().platformRequest(url))
                        Jalratro.exitApp();
                }
                catch(Throwable throwable)
                {
                    Jalratro.showMessage("" + throwable.getMessage(), list);
                }
                return;
            } else
            {
                // The picker is created once, anchored on attachmentList, and reused after that.
                // setSaveDirectory then shows the Save As form for pendingFileName.
                pendingFileName = fileName;
                if(directoryPicker == null)
                    directoryPicker = new DirectoryPicker(this, attachmentList);
                else
                    directoryPicker.show(attachmentList);
                return;
            }
        }
        if(command == backSaveCommand)
        {
            Jalratro.setScreen(attachmentList);
            return;
        }
        // Task 3 downloads the attachment to the chosen file on a worker thread.
        if(command == saveAttachmentCommand)
        {
            taskType = 3;
            taskMessage = "Saving attachment";
            (new Thread(this)).start();
            return;
        }
        if(command == backAttachmentCommand)
        {
            Jalratro.setScreen(messageForm);
            return;
        }
        // Passing null to showReply makes it address the reply to the sender of currentMessage.
        if(command == replyCommand)
        {
            forwarding = false;
            replying = true;
            showReply(currentMessage, null);
            return;
        }
        // Forwarding goes through the recipient picker. nextCommand and newRecipientCommand see
        // the forwarding flag and call showReply with the chosen addresses.
        if(command == forwardCommand)
        {
            forwarding = true;
            showContacts();
            return;
        }
        // The only check on the To field is that it contains an '@'; a list such as "a@x;b@y;"
        // passes. The new id is the larger of the outbox's and sent folder's next ids, the two
        // folders the message passes through.
        if(command == saveCommand || command == sendNowCommand)
        {
            System.out.println("msgTo=" + recipientField.getString());
            if(recipientField.getString().indexOf("@") == -1)
            {
                Jalratro.showMessage("Please enter a valid email address", displayable);
                return;
            }
            String account;
            int semiColon;
            // The user's email setting can hold more after a ';', so only the part before it
            // becomes the sender. For example, "me@x;alt" gives "me@x".
            if((semiColon = (account = AppUtil.getUserDetails().getEmail()).indexOf(";")) != -1)
                account = account.substring(0, semiColon);
            Message message = new Message();
            if(draft != null)
                message = draft;
            message.setSender(account);
            if (autoSync || workAccount)
            	message.setId(Math.max(MessageStore.nextId(1), MessageStore.nextId(2)));
            else
            	message.setId(Math.max(MyEmailStore.nextId(1), MyEmailStore.nextId(2)));
            message.setSubject(subjectField.getString());
            String text = bodyField.getString();
            // The quoted original is appended for replies and forwards. The signature is added
            // only when not forwarding. For example, body "Hi" with signature "S" becomes
            // "Hi\r\n\r\n--------------\r\nS".
            if(forwarding || replying)
                text = text + quotedText;
            String sig;
            if((sig = AppStore.getSetting(AppStore.emailSignatureKey)) != null && sig.length() > 0 && !forwarding)
                text = text + "\r\n\r\n--------------\r\n" + sig;
            message.setText(text);
            message.setTimestamp(System.currentTimeMillis());
            // The payload carries the To string. Outbox and sent rows display it, and run() reads
            // it back when sending.
            message.setPayload(recipientField.getString().getBytes());
            // A forwarded message carries the original's attachment entries, so the sync sends
            // them again.
            if(forwarding)
                message.setRecipients(currentMessage.getRecipients());
            // The message is stored in folder 1 (outbox) and saved. "Send now" then runs a sync,
            // which sends everything in the outbox; Save just returns to the folder menu.
            if (autoSync || workAccount){
            	MessageStore.addMessage(message, 1);
            	MessageStore.saveRecords();
            }else{
            	MyEmailStore.addMessage(message, 1);
            	MyEmailStore.saveAll();
            }
            reloadFolderCounts();
            if(command == sendNowCommand)
            {
                taskType = 0;
                taskMessage = "Synchronizing email";
                (new Thread(this)).start();
            } else
            {
                Jalratro.setScreen(folderList);
            }
            // Only forwarding is cleared here. replying is cleared the next time a folder row is
            // opened.
            forwarding = false;
            return;
        }
        // On the media list this asks to delete one media item (scope 1). Otherwise it asks to
        // delete one message (scope 0), worded by the delete-from-server option. onConfirm later
        // acts on the deleteScope and currentMessage set here.
        if(command == deleteCommand)
        {
            String text;
            if(displayable == attachmentsList)
            {
                text = "Are you sure you want to delete this ";
                int selectedIndex;
                if((selectedIndex = attachmentsList.getSelectedIndex()) == -1)
                    return;
                deleteScope = 1;
                text = text + "media item?";
            } else
            {
                deleteScope = 0;
                text = "Are you sure you want to delete this ";
                int selectedIndex;
                if((selectedIndex = messageList.getSelectedIndex()) == -1)
                    return;
                currentMessage = (Message)messages.elementAt(selectedIndex);
                if(deletesFromServer())
                    text = text + "email from both your phone and your email server?";
                else
                    text = text + "email";
            }
            ConfirmDialog.confirm(text, this, displayable);
        }
        // Scope 2 clears all media and scope 3 clears the whole open folder. Both still require a
        // selected row and return silently without one.
        if(command == deleteAllCommand)
        {
            String text = "Are you sure you want to delete all ";
            if(displayable == attachmentsList)
            {
                text = text + "media?";
                int selectedIndex;
                if((selectedIndex = attachmentsList.getSelectedIndex()) == -1)
                    return;
                deleteScope = 2;
            } else
            {
                if(deletesFromServer())
                    text = text + "emails from both your phone and your email server?";
                else
                    text = text + "emails";
                deleteScope = 3;
                int selectedIndex;
                if((selectedIndex = messageList.getSelectedIndex()) == -1)
                    return;
                currentMessage = (Message)messages.elementAt(selectedIndex);
            }
            ConfirmDialog.confirm(text, this, displayable);
        }
        // Composes with no chosen contact. The To string is empty, which makes showCompose and
        // showAttachmentCompose show an editable To field and showReply a blank 140-character one.
        if(command == newRecipientCommand)
        {
            draft = null;
            if(forwarding)
            {
                showReply(currentMessage, "");
                return;
            }
            if(composeMode == 0)
            {
                showCompose("", true);
                return;
            }
            if(composeMode == 1)
            {
                draft = new Message();
                draft.setPayload("".getBytes());
                // Photo capture reports back through onImage, which attaches the new photo to this
                // draft.
                new PhotoCapture(this, folderList);
                return;
            }
            if(composeMode == 2)
            {
                draft = new Message();
                draft.setPayload("".getBytes());
                new VoiceMessageRecorder(this).startRecording();
                return;
            }
            if(composeMode == 3)
            {
                draft = new Message();
                draft.setPayload("".getBytes());
                new FileBrowser(this, folderList);
                return;
            }
            // In mode 5 the attachment is already stored, so its id goes straight into the draft's
            // recipients.
            if(composeMode == 5)
            {
                draft = new Message();
                draft.setPayload("".getBytes());
                draft.setRecipients(new String[] {
                    "" + pendingAttachment.getId()
                });
                showAttachmentCompose();
            }
            return;
        }
        if(command == backComposeCommand)
        {
            Jalratro.setScreen(recipientList);
            return;
        }
        // Builds the To string from the checked rows, cutting each nickname at its first ';'. For
        // example, checked nicknames "a@x" and "b@y;home" give "a@x;b@y;". Nothing happens if no
        // row is checked.
        if(command == nextCommand)
        {
            draft = null;
            boolean selected[] = new boolean[recipientList.size()];
            if(recipientList.getSelectedFlags(selected) < 1)
                return;
            StringBuffer to = new StringBuffer();
            for(int counter = 0; counter < selected.length; counter++)
                if(selected[counter])
                {
                    String address;
                    int semiColon;
                    if((semiColon = (address = ((Contact)emailContacts.elementAt(counter)).getNickname()).indexOf(";")) != -1)
                        address = address.substring(0, semiColon);
                    to.append(address);
                    to.append(";");
                }
            if(forwarding)
            {
                showReply(currentMessage, to.toString());
                return;
            }
            if(composeMode == 0)
            {
                showCompose(to.toString(), true);
                return;
            }
            if(composeMode == 1)
            {
                draft = new Message();
                draft.setPayload(to.toString().getBytes());
                new PhotoCapture(this, folderList);
                return;
            }
            if(composeMode == 2)
            {
                draft = new Message();
                draft.setPayload(to.toString().getBytes());
                new VoiceMessageRecorder(this).startRecording();
                return;
            }
            if(composeMode == 3)
            {
                draft = new Message();
                draft.setPayload(to.toString().getBytes());
                new FileBrowser(this, folderList);
                return;
            }
            if(composeMode == 5)
            {
                draft = new Message();
                draft.setPayload(to.toString().getBytes());
                draft.setRecipients(new String[] {
                    "" + pendingAttachment.getId()
                });
                showAttachmentCompose();
            }
            return;
        }
        // The row index is used on MediaStore's summary list, which showAttachmentList built the
        // rows from in the same order. The item is then looked up again by its id before mode 5
        // opens the picker.
        if(command == emailAttachmentCommand)
        {
            int selectedIndex;
            if((selectedIndex = attachmentsList.getSelectedIndex()) == -1)
                return;
            composeMode = 5;
            pendingAttachment = (IdentifiedItem)MediaStore.getSummaryItems().elementAt(selectedIndex);
            pendingAttachment = MediaStore.findItem(pendingAttachment.getId());
            showContacts();
            return;
        }
        if(command == openAttachmentItemCommand)
        {
            int selectedIndex;
            if((selectedIndex = attachmentsList.getSelectedIndex()) == -1)
                return;
            openAttachmentAt(selectedIndex);
            return;
        }
        if(command == backAttachmentsCommand)
        {
            Jalratro.setScreen(attachmentsList);
            return;
        }
        if(command == renameCommand)
        {
            int selectedIndex;
            if((selectedIndex = attachmentsList.getSelectedIndex()) == -1)
                return;
            // The row index is kept for okRenameCommand, which applies the new name to the same
            // summary entry.
            selectedAttachmentIndex = selectedIndex;
            showRenameForm();
            return;
        }
        if(command == okRenameCommand)
        {
            String name;
            // Names shorter than 3 characters are refused and the form stays open.
            if((name = renameField.getString()).length() < 3)
            {
                Jalratro.showMessage("Filename too short", displayable);
                return;
            }
            IdentifiedItem item = (IdentifiedItem)MediaStore.getSummaryItems().elementAt(selectedAttachmentIndex);
            String itemName = name;
            if(item instanceof IndexedItem)
            {
                // A file item's name is its file's URL, by which it is sent: the file takes the
                // new name in its folder.
                FileConnection file;
                (file = (FileConnection)Connector.open(item.getName())).rename(name);
                file.close();
                itemName = item.getName().substring(0, item.getName().lastIndexOf('/') + 1) + name;
            }
            item.setName(itemName);
            // The row shows the bare name while the item keeps its full URL, matching how
            // showAttachmentList labels file rows.
            attachmentsList.set(selectedAttachmentIndex, name, attachmentsList.getImage(selectedAttachmentIndex));
            Jalratro.setScreen(attachmentsList);
            MediaStore.save();
            return;
        }
        // The compose fields are copied into a new draft, so showAttachmentCompose can restore the
        // To, subject and body after the capture screen returns.
        if(command == addFileCommand || command == addPhotoCommand || command == addVoiceCommand)
        {
            draft = new Message();
            draft.setPayload(recipientField.getString().getBytes());
            draft.setSubject(subjectField.getString());
            draft.setText(bodyField.getString());
            if(command == addPhotoCommand)
            {
                composeMode = 1;
                new PhotoCapture(this, displayable);
                return;
            }
            if(command == addVoiceCommand)
            {
                composeMode = 2;
                new VoiceMessageRecorder(this).startRecording();
                return;
            }
            if(command == addFileCommand)
            {
                composeMode = 3;
                new FileBrowser(this, displayable);
                return;
            }
        }
        // Cancel returns to the parent screen without opening the mailbox.
        if(command == cancelPasswordCommand)
        {
            Jalratro.setScreen(parentScreen);
            return;
        }
        // Accepts either the password stored under passwordKey or, when autoSync is off, the
        // account password (index 1 of getAccountSettings). With autoSync the two-slot array stays
        // empty, so only the stored password matches.
        if(command == okPasswordCommand)
        {
            String password = passwordField.getString();
            String accountSettings[] = autoSync ? new String[2] : getAccountSettings();
            if(!password.equals(AppStore.getSetting(AppStore.passwordKey)) && !password.equals(accountSettings[1]))
                Jalratro.showMessage("Please enter you Jalratro password", displayable);
            else
            {
                int selectedIndex;
                // "Turn off" (index 1) stores 0 and "On" stores 1. passwordJustDisabled is raised
                // only when protection was on before, so the warning after the sync appears only
                // on an actual change.
                if((selectedIndex = protectionChoice.getSelectedIndex()) == 1 && AppStore.getIntSetting(AppStore.emailProtocolKey) == 1)
                    passwordJustDisabled = true;
                AppStore.putIntSetting(AppStore.emailProtocolKey, selectedIndex != 1 ? 1 : 0);
                commandAction(syncCommand, folderList);
                // The prompt path never added passwordCommand. Removing and re-adding it leaves
                // exactly one copy on the folder menu either way.
                folderList.removeCommand(passwordCommand);
                folderList.addCommand(passwordCommand);
            }
            return;
        }
        // Turns protection on for the next show() and hides the command until the password is
        // accepted again. autoSyncPending is raised, and the sync that follows an accepted
        // password clears it.
        if(command == passwordCommand)
        {
            AppStore.putIntSetting(AppStore.emailProtocolKey, 1);
            Jalratro.showMessage("Password protection Enabled. The next time you access your email you will need to enter your Jalratro password.", folderList);
            folderList.removeCommand(passwordCommand);
            autoSyncPending = true;
            return;
        }
        if(command == settingsCommand)
        {
        	showSettings();
        	return;
        }
        if(command == backSettingsCommand)
        {
            // Writes the options in the order defaultSettings uses, where choice index 0 means
            // "true". For example, 15 days, unread only, 50 emails and phone-only delete give
            // "15,true,50,false".
            String settingsString = timespanField.getString() + "," + (downloadChoice.getSelectedIndex() != 0?"false" : "true") + "," + maxEmailsField.getString() + "," + (deleteChoice.getSelectedIndex() != 0 ? "false" : "true");
            AppStore.putSetting(AppStore.emailOptionsKey, settingsString);
            Jalratro.setScreen(folderList);
            AppStore.saveAll();
            return;
        }
    }
    /**
     * Reads the fourth email option. A separate fallback string is used when no options are
     * stored.
     */
    private static boolean deletesFromServer()
    {
        String setting;
        if ((setting = AppStore.getSetting(AppStore.emailOptionsKey))==null)
        	setting = "1,true,10,true";
        String settings[] = AppUtil.split(setting, ",");
        return settings[3].equals("true");
    }
    /**
     * With a name given, an empty folder is refused with a message. onConfirm passes null, so a
     * folder it just emptied still shows its empty list.
     */
    private void loadFolder(int folder, String name)
    {
        if (autoSync || workAccount)
            messages = MessageStore.getFolder(folder);
        else
        	messages = MyEmailStore.getFolder(folder);
        if(messages.size() == 0 && name != null)
        {
            Jalratro.showMessage(new StringBuffer("You do not have any emails in your ").append(name).toString(), folderList);
            return;
        }
        String data[] = new String[messages.size()];
        Image icons[] = new Image[messages.size()];
        for(int counter = 0; counter < data.length; counter++)
        {
            Message message = (Message)messages.elementAt(counter);
            // Each row is the formatted sender for the inbox, or the To string for the other
            // folders, followed by " - " and the subject.
            data[counter] = folder != 0 ? new String(message.getPayload()) : formatAddresses(message.getSender());
            data[counter] = data[counter] + " - " + message.getSubject();
            // The inbox icon marks messages whose body has not been loaded yet.
            if(message.getPayload()==null)
                icons[counter] = Icons.iconIn;
            else
                icons[counter] = Icons.iconMail;
        }

        // A new List is built each time, which keeps its rows aligned with messages, the vector
        // just loaded.
        messageList = new List(Jalratro.appTitle, List.IMPLICIT, data, icons);
        messageList.setFitPolicy(List.TEXT_WRAP_ON);
        messageList.setCommandListener(this);
        messageList.addCommand(backMessagesCommand);
        messageList.addCommand(openMessageCommand);
        messageList.addCommand(deleteCommand);
        messageList.addCommand(deleteAllCommand);
        messageList.setSelectCommand(openMessageCommand);
        Jalratro.setScreen(messageList);
    }

    /**
     * Rebuilds the view from currentMessage: header rows first, then one item per recipients
     * entry, then the text. Entries with a '.' are server attachment names, shown as clip rows and
     * counted for the Attachments command. Entries without a '.' are ids of local MediaStore
     * items.
     */
    public final void showMessage()
    {
        messageForm = new Form(Jalratro.appTitle + " message");
        String lbl = currentFolder != 0 ? "To" : "From";
        String from = currentFolder != 0 ? new String(currentMessage.getPayload()) : ContactListScreen.displayNameFor(currentMessage.getSender());
        StringItem fromItem;
        (fromItem = new StringItem(lbl, from)).setLayout(Item.LAYOUT_NEWLINE_AFTER);
        messageForm.append(fromItem);
        StringItem subjectItem;
        (subjectItem = new StringItem("Subject", currentMessage.getSubject())).setLayout(Item.LAYOUT_NEWLINE_AFTER);
        messageForm.append(subjectItem);
        StringItem sentItem;
        (sentItem = new StringItem("Sent", formatDate(currentMessage))).setLayout(Item.LAYOUT_NEWLINE_AFTER);
        messageForm.append(sentItem);
        String recips[];
        if((recips = currentMessage.getRecipients()) != null)
        {
            int fileCount = 0;
            boolean hasImage = false;
            boolean hasAudio = false;
            boolean playedAudio = false;
            for(int counter = 0; counter < recips.length; counter++)
            {
                // The .jpg and .amr markers enable the commands that start task 2, which downloads
                // those entries and replaces each with a local id.
                if(recips[counter].indexOf(".jpg") != -1)
                    hasImage = true;
                else if(recips[counter].indexOf(".amr") != -1)
                    hasAudio = true;
                // entries without an extension are ids of locally stored media items
                if(recips[counter].indexOf(".") == -1)
                {
                	System.out.println("Att Media ID: "+recips[counter] + " MSG ID="+currentMessage.getId());
                    // A missing id shows a DELETED placeholder. A photo is drawn inline, the first
                    // voice clip is played, and a file is listed by the part of its URL after the
                    // last '/'. A non-numeric entry or an image that fails to decode is printed
                    // and skipped, so the rest of the form still builds.
                    try
                    {
                        IdentifiedItem item;
                        if((item = MediaStore.findItem(Integer.parseInt(recips[counter])))==null){
                            ImageItem ii = new ImageItem("DELETED", Icons.iconClip, Item.LAYOUT_2, "DELETED");
                            messageForm.append(ii);
                        }else if(item instanceof MediaBlob)
                        {
                            byte imageData[];
                            Image image = Image.createImage(imageData = item.getData(), 0, imageData.length);
                            messageForm.append(image);
                        }else if(item instanceof MediaItem && playedAudio == false)
                        {
                            // Only the first voice clip of the message is played automatically.
                            playedAudio = true;
                            new VoiceMessageRecorder(this).loadRecording(item.getData(), "audio/amr");
                        }else if(item instanceof IndexedItem){
                        	String fileName;
                            int slash;
                        	if((slash = (fileName = item.getName()).lastIndexOf('/')) != -1)
                        		fileName = fileName.substring(slash+1);	
                        	ImageItem ii = new ImageItem(fileName, Icons.iconClip, Item.LAYOUT_2, fileName);
                            messageForm.append(ii);
                        }
                    }
                    catch(Throwable throwable)
                    {
                        throwable.printStackTrace();
                    }
                } else
                {
                    ImageItem ii = new ImageItem(recips[counter], Icons.iconClip, Item.LAYOUT_2, recips[counter]);
                    messageForm.append(ii);
                    fileCount++;
                }
            }
            if(hasImage)
                messageForm.addCommand(showImagesCommand);
            if(hasAudio)
                messageForm.addCommand(playCommand);
            if(fileCount > 0)
                messageForm.addCommand(attachmentsCommand);
        }
        StringItem messageItem;
        (messageItem = new StringItem("Message", currentMessage.getText())).setLayout(Item.LAYOUT_NEWLINE_AFTER);
        messageForm.append(messageItem);
        // Reply is offered only on inbox messages. Forward and Back are added for every folder.
        if(currentFolder == 0)
            messageForm.addCommand(replyCommand);
        messageForm.addCommand(forwardCommand);
        messageForm.addCommand(backMessageCommand);
        messageForm.setCommandListener(this);
        Jalratro.setScreen(messageForm);
    }

    /**
     * Lists only the server attachment names, the entries containing a '.'. If there are none, the
     * message form is shown again.
     */
    private void showAttachments()
    {
        Vector fileLinks = new Vector();
        String recips[] = currentMessage.getRecipients();
        for(int counter = 0; counter < recips.length; counter++)
            if(recips[counter].indexOf(".") != -1)
                fileLinks.addElement(recips[counter]);

        if(fileLinks.size() == 0)
        {
            Jalratro.setScreen(messageForm);
            return;
        }
        String data[] = new String[fileLinks.size()];
        Image icons[] = new Image[fileLinks.size()];
        for(int counter = 0; counter < data.length; counter++)
        {
            data[counter] = (String)fileLinks.elementAt(counter);
            icons[counter] = Icons.iconClip;
        }

        List attachmentList;
        (attachmentList = new List(Jalratro.appTitle + " - email", List.IMPLICIT, data, icons)).setCommandListener(this);
        attachmentList.setSelectCommand(openAttachmentCommand);
        attachmentList.addCommand(openAttachmentCommand);
        if(Jalratro.fileSupported)
            attachmentList.addCommand(saveAsCommand);
        attachmentList.addCommand(backAttachmentCommand);
        // Stored in the field because backSaveCommand and the directory picker return to this
        // list.
        this.attachmentList = attachmentList;
        Jalratro.setScreen(attachmentList);
    }

    /**
     * An empty recipient gives an editable EMAILADDR field of 140 characters. A filled recipient
     * is shown read-only, while recipientField is built but not appended and still carries the
     * addresses to Save.
     */
    private void showCompose(String recipient, boolean attachments)
    {
        quotedText = "";
        Form form;
        (form = new Form(Jalratro.appTitle + " - Email")).addCommand(backComposeCommand);
        form.addCommand(sendNowCommand);
        form.addCommand(saveCommand);
        if(attachments)
        {
            if(Jalratro.fileSupported)
                form.addCommand(addFileCommand);
            if(Jalratro.mediaSupported)
                form.addCommand(addPhotoCommand);
            if(Jalratro.audioCaptureSupported)
                form.addCommand(addVoiceCommand);
        }
        int fieldSize;
        int fieldType;
        if((fieldType = recipient.length() <= 0 ? TextField.EMAILADDR : TextField.ANY) == TextField.ANY) fieldSize = 500; else fieldSize = 140;
        recipientField = new TextField("Email To", recipient, fieldSize, fieldType);
        if(recipient.length() == 0)
            form.append(recipientField);
        else
        {
            StringItem emailTo;
            (emailTo = new StringItem("Email to", recipient)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            form.append(emailTo);
        }
        subjectField = new TextField("Subject", "", 160, TextField.ANY);
        form.append(subjectField);
        // Asks for a 1000-character body and falls back to 400 if the TextField constructor throws
        // on the larger size.
        try
        {
            bodyField = new TextField("Body", "", 1000, TextField.ANY);
        }
        catch(Throwable throwable)
        {
            bodyField = new TextField("Body", "", 400, TextField.ANY);
        }
        form.append(bodyField);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    /**
     * Rebuilds the compose form around draft and pendingAttachment after a capture or a media
     * pick. The To string comes from the draft payload.
     */
    private void showAttachmentCompose()
    {
        quotedText = "";
        String recipient = new String(draft.getPayload());
        Form form;
        (form = new Form(Jalratro.appTitle + " - Email")).addCommand(backComposeCommand);
        form.addCommand(sendNowCommand);
        form.addCommand(saveCommand);
        recipientField = new TextField("Email To", recipient, 500, TextField.ANY);
        if(recipient.length() == 0)
            form.append(recipientField);
        else
        {
            StringItem emailTo;
            (emailTo = new StringItem("Email to", recipient)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            form.append(emailTo);
        }
        // The default subject follows the attachment's class. A subject already kept in the draft,
        // as from the compose form's add-media commands, replaces it.
        boolean isImage = true;
        String defaultSubjectText = "Photo Attachment";
        if(pendingAttachment instanceof MediaItem)
        {
            defaultSubjectText = "Voice Email";
            isImage = false;
        } else
        if(pendingAttachment instanceof IndexedItem)
        {
            defaultSubjectText = "File attachment";
            isImage = false;
        }
        if(draft.getSubject() != null)
            defaultSubjectText = draft.getSubject();
        subjectField = new TextField("Subject", defaultSubjectText, 160, TextField.ANY);
        form.append(subjectField);
        String bodyText;
        if((bodyText = draft.getText()) == null)
            bodyText = "";
        try
        {
            bodyField = new TextField("Body", bodyText, 1000, TextField.ANY);
        }
        catch(Throwable throwable)
        {
            bodyField = new TextField("Body", bodyText, 400, TextField.ANY);
        }
        form.append(bodyField);
        // A MediaBlob, or any item that is neither MediaItem nor IndexedItem, is drawn as an
        // image. If the image fails to decode, the form is abandoned with a message over the
        // folder menu.
        if(isImage)
        {
            byte imageData[] = pendingAttachment.getData();
            try
            {
                Image image = Image.createImage(imageData, 0, imageData.length);
                form.append(image);
            }
            catch(Throwable e)
            {
                Jalratro.showMessage("Sorry, an error occured attaching your photo", folderList);
                return;
            }
        } else
        {
        	// Voice clips show a fixed label. Files show the part of their URL after the last '/'.
        	String attachmentName = "Voice message";
        	if(pendingAttachment instanceof IndexedItem){
        		
                int slash;
                if((slash = (attachmentName = pendingAttachment.getName()).lastIndexOf('/')) != -1)
                	attachmentName = attachmentName.substring(slash+1);	
        	}
            ImageItem ii = new ImageItem(attachmentName, Icons.iconClip, Item.LAYOUT_2, attachmentName);
            form.append(ii);
        }
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    /**
     * With recip null this replies to the sender, whose address extractAddress picks out and which
     * is shown read-only. An empty recip forwards with an editable To field, and any other recip
     * forwards to the picked contacts, shown read-only. The quoted original is kept in quotedText,
     * shown below the body, and appended on Save.
     */
    public final void showReply(Message message, String recip)
    {
        quotedText = "\r\n\r\n-- " + message.getSender() + " wrote --\r\n\r\n" + message.getText();
        Form form;
        (form = new Form(Jalratro.appTitle + " - Email")).addCommand(backMessageCommand);
        form.addCommand(sendNowCommand);
        form.addCommand(saveCommand);
        StringItem emailTo;
        (emailTo = new StringItem("Email to", "")).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        if(recip == null)
        {
            String recipient = extractAddress(message.getSender());
            emailTo.setText(recipient);
            form.append(emailTo);
            try
            {
                // The field's maximum size is the address length. If EMAILADDR is refused for this
                // content, the field is built again as ANY.
                recipientField = new TextField("Email To", recipient, recipient.length(), TextField.EMAILADDR);
            }
            catch(Throwable throwable)
            {
                recipientField = new TextField("Email To", recipient, recipient.length(), TextField.ANY);
            }
        } else if(recip.length() == 0)
        {
            recipientField = new TextField("Email To", recip, 140, TextField.ANY);
            form.append(recipientField);
        } else
        {
            recipientField = new TextField("Email To", recip, recip.length(), TextField.ANY);
            emailTo.setText(recip);
            form.append(emailTo);
        }
        String subject;
        // Subjects are capped at 155 so that "fwd: " (5 characters) plus the subject fits the
        // 160-character field; "re: " leaves one character spare.
        if((subject = message.getSubject()).length() > 155)
            subject = subject.substring(0, 155);
        subjectField = new TextField("Subject", (forwarding ? "fwd: " : "re: ") + subject, 160, TextField.ANY);
        form.append(subjectField);
        String recips[] = message.getRecipients();
        // Only local media ids (entries without a '.') are listed, by their stored name.
        // "Attachment" is shown when the lookup or parse fails.
        if(forwarding && recips != null)
        {
            for(int counter = 0; counter < recips.length; counter++)
            {
                if(recips[counter].indexOf(".") != -1)
                    continue;
                String fileId = "Attachment";
                try
                {
                    fileId = MediaStore.findItem(Integer.parseInt(recips[counter])).getName();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                ImageItem ii = new ImageItem(fileId, Icons.iconClip, Item.LAYOUT_2, fileId);
                form.append(ii);
            }

        }
        try
        {
            bodyField = new TextField("Body", "", 1000, TextField.ANY);
        }
        catch(Throwable throwable)
        {
            bodyField = new TextField("Body", "", 400, TextField.ANY);
        }
        form.append(bodyField);
        form.append(quotedText);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    /**
     * Reuses the cached picker until show() marks contacts stale. Only contacts whose nickname
     * contains '@' are offered. Each row shows the display name, or the account id when that is
     * empty. With no such contacts a message appears over the parent screen and no list is built.
     */
    private void showContacts()
    {
        if(recipientList != null && contactsStale == false)
        {
            Jalratro.setScreen(recipientList);
            return;
        }
        contactsStale = false;
        contacts = AppStore.getSortedContacts();
        emailContacts = new Vector();
        int total = contacts.size();
        for(int counter = 0; counter < total; counter++)
        {
            Contact contact;
            if ((contact = (Contact)contacts.elementAt(counter)).getNickname()!=null)
                if(contact.getNickname().indexOf("@") != -1)
                    emailContacts.addElement(contact);
        }

        int emailCount;
        if((emailCount = emailContacts.size()) == 0)
        {
            Jalratro.showMessage("Sorry, you have no contacts with Email addresses", parentScreen);
            return;
        }
        String data[] = new String[emailCount];
        Image icons[] = new Image[emailCount];
        for(int counter = 0; counter < emailCount; counter++)
        {
            Contact tmpContact = (Contact)emailContacts.elementAt(counter);
        	data[counter] = tmpContact.getAccountId();
        	String friendlyName;
        	if((friendlyName = tmpContact.getDisplayName()) != null && friendlyName.length() > 0)
        		data[counter] = friendlyName;
            icons[counter] = Icons.iconMail;
        }
        recipientList = new List(Jalratro.appTitle + " Email to", List.MULTIPLE, data, icons);
        recipientList.addCommand(backMessagesCommand);
        recipientList.addCommand(nextCommand);
        recipientList.addCommand(newRecipientCommand);
        recipientList.setSelectCommand(nextCommand);
        recipientList.setCommandListener(this);
        Jalratro.setScreen(recipientList);
    }

    private static String extractAddress(String name)
    {
        String addressChars = "+@_.-0123456789abcdefghijklmnopqrstuvwxyz";
        String lowerCaseName = name.toLowerCase();
        try
        {
            int index;
            if((index = lowerCaseName.lastIndexOf(' ')) == -1)
                return lowerCaseName;
            int start = -1;
            int end = 0;
            char nameChars[];
            for(int counter = index + 1; counter < (nameChars = lowerCaseName.toCharArray()).length; counter++)
                if(addressChars.indexOf(nameChars[counter]) != -1)
                {
                    if(start == -1)
                        start = counter;
                } else
                if(start != -1)
                {
                    end = counter;
                    break;
                }

            return name.substring(start, end);
        }
        catch(Throwable throwable)
        {
            return lowerCaseName;
        }
    }

    /**
     * The editor is rebuilt from the stored signature each time. Its Back (backMessagesCommand)
     * writes the edited text back.
     */
    private void showSignatureEditor()
    {
        signatureBox = new TextBox(Jalratro.appTitle + " - sig", AppStore.getSetting(AppStore.emailSignatureKey), 500, TextField.ANY);
        signatureBox.setCommandListener(this);
        signatureBox.addCommand(backMessagesCommand);
        Jalratro.setScreen(signatureBox);
    }

    /**
     * Strips display names from a ';'-separated list. For example, "A <a@x>;b@y" gives "a@x;b@y".
     * A null input comes back as null, and any failure returns the input unchanged.
     */
    public static String formatAddresses(String addrs)
    {
        if(addrs == null)
            return addrs;
        try
        {
            int semiColon;
            // Only a ';' after the first character takes the list path; a string starting with ';'
            // is handled as a single address.
            if((semiColon = addrs.indexOf(";")) > 0)
            {
                int nextColon = 0;
                StringBuffer display = new StringBuffer();
                for(; semiColon != -1; semiColon = addrs.indexOf(";", nextColon))
                {
                    display.append(stripAngleBrackets(addrs.substring(nextColon, semiColon)));
                    display.append(";");
                    nextColon = semiColon + 1;
                }

                // Appends the part after the last ';'. A list ending in ';', such as "a@x;b@y;",
                // ends exactly at its length, so no empty entry is added.
                if(nextColon > 0 && nextColon < addrs.length())
                    display.append(stripAngleBrackets(addrs.substring(nextColon)));
                return display.toString();
            } else
            {
                return stripAngleBrackets(addrs);
            }
        }
        catch(Throwable e)
        {
            return addrs;
        }
    }

    /**
     * "Bob <b@y>" becomes "b@y". A '<' at position 0 is not treated as a bracket, and the result
     * is trimmed.
     */
    public static String stripAngleBrackets(String addr)
    {
        int leftBracket;
        if(addr != null && (leftBracket = addr.indexOf("<")) > 0)
        {
            int rightBracket;
            if((rightBracket = addr.indexOf(">")) != -1)
                addr = addr.substring(leftBracket + 1, rightBracket);
        }
        return addr.trim();
    }

    /**
     * Refreshes the labels of rows 0 to 2 from the active message store and row 7 from the media
     * summary.
     */
    public final void reloadFolderCounts()
    {
        if (autoSync || workAccount){
            setFolderTitle(0, MessageStore.folderLabel(0));
            setFolderTitle(1, MessageStore.folderLabel(1));
            setFolderTitle(2, MessageStore.folderLabel(2));
        }else{
        	setFolderTitle(0, MyEmailStore.folderTitle(0));
            setFolderTitle(1, MyEmailStore.folderTitle(1));
            setFolderTitle(2, MyEmailStore.folderTitle(2));
        }
        setFolderTitle(7, MediaStore.getSummary());
    }

    /**
     * Relies on messageList having been built from messages in the same order. Bodies loaded since
     * then switch their rows to the mail icon.
     */
    private void refreshMessageIcons()
    {
        for(int counter = 0; counter < messages.size(); counter++)
        {
            Message message = (Message)messages.elementAt(counter);
            Image icon = Icons.iconMail;
            if(message.getPayload()==null)
                icon = Icons.iconIn;
            String label = messageList.getString(counter);
            messageList.set(counter, label, icon);
        }

    }

    private void setFolderTitle(int folder, String count)
    {
        // The row becomes its base name plus the given count text. The icon stays the same.
        folderList.set(folder, folderNames[folder] + count, folderIcons[folder]);
    }

    /**
     * Formats day-month-year and 12-hour clock time without zero padding. For example, 14:07 on
     * the fifth day of the third month gives "5-3-<year> 2:7".
     */
    private static String formatDate(Message message)
    {
        Calendar cal;
        (cal = Calendar.getInstance()).setTime(new Date(message.getTimestamp()));
        StringBuffer buff;
        (buff = new StringBuffer()).append(cal.get(Calendar.DAY_OF_MONTH));
        buff.append("-");
        buff.append(cal.get(Calendar.MONTH) + 1);
        buff.append("-");
        buff.append(cal.get(Calendar.YEAR));
        buff.append(" ");
        buff.append(cal.get(Calendar.HOUR));
        buff.append(":");
        buff.append(cal.get(Calendar.MINUTE));
        return buff.toString();
    }

    public final void showScreen(Displayable screen)
    {
        Jalratro.setScreen(screen);
    }

    /**
     * Carries out the delete chosen by deleteScope, acting on currentMessage or the selected media
     * row.
     */
    public final void onConfirm()
    {
        if(deleteScope == 0)
        {
            // The message is removed locally first and the list redrawn. Inbox messages are then
            // also queued for the server delete task.
            if (autoSync || workAccount)
            	MessageStore.removeMessage(currentMessage, currentFolder, true);
            else
            	MyEmailStore.removeMessage(currentMessage, currentFolder, true);
            loadFolder(currentFolder, null);
            if(currentFolder == 0)
            {
                currentMessage.setKind(7);
                deleteList = new Vector();
                deleteList.addElement(currentMessage);
                taskType = 4;
                taskMessage = "Deleting message";
                (new Thread(this)).start();
            }
        } else
        if(deleteScope == 1)
        {
            // The selected row's id is deleted from MediaStore, and the list is rebuilt. If the
            // list is now empty, showAttachmentList goes back to the folder menu.
            int selectedIndex = attachmentsList.getSelectedIndex();
            IdentifiedItem item = (IdentifiedItem)MediaStore.getSummaryItems().elementAt(selectedIndex);
            MediaStore.deleteItem(item.getId());
            try
            {
                MediaStore.save();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            showAttachmentList();
        } else
        if(deleteScope == 2)
        {
            // Clears the summary vector in place and saves it. A failed save is only printed.
            MediaStore.getSummaryItems().removeAllElements();
            try
            {
                MediaStore.save();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            Jalratro.setScreen(folderList);
        } else if(deleteScope == 3)
        {
            if(currentFolder == 0)
            {
            	// The inbox messages are read before the folder is reset and handed to the server
            	// delete task. This branch returns early because the task refreshes the counts and
            	// screen itself.
            	if (autoSync || workAccount)
            		deleteList = MessageStore.getFolder(0);
            	else
                    deleteList = MyEmailStore.getFolder(0);
            	if (autoSync || workAccount)
            		MessageStore.resetFolder(currentFolder);
            	else
            		MyEmailStore.resetFolder(currentFolder);
                taskType = 4;
                taskMessage = "Deleting messages";
                (new Thread(this)).start();
                return;
            } else
            {
                // Outbox and sent messages are cleared only locally and saved.
                if (autoSync || workAccount){
                	MessageStore.resetFolder(currentFolder);
                }else{
                	MyEmailStore.resetFolder(currentFolder);
                }
                messages = new Vector();
                try
                {
                	if (autoSync || workAccount){
                		MessageStore.saveRecords();
                	}else{
                		MyEmailStore.saveAll();
                	}
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                Jalratro.setScreen(folderList);
            }
        }
        reloadFolderCounts();
    }

    public final void onError(Throwable throwable)
    {
        Jalratro.showMessage(throwable.getMessage(), folderList);
    }

    /**
     * The new photo gets the next media id and the name "Photo <id>", and it is flagged compressed
     * when the MIME type mentions jpeg. It is stored at the front of the media list and saved
     * before the draft refers to it. A failed save abandons the compose with a message.
     */
    public final void onImage(byte[] data, Image img, String mime)
    {
        MediaBlob blob;
        (blob = new MediaBlob()).id = MediaStore.nextId();
        blob.name = "Photo " + blob.id;
        blob.data = data;
        blob.length = data.length;
        blob.compressed = mime.indexOf("jpeg") != -1;

        MediaStore.getSummaryItems().insertElementAt(blob, 0);
        try
        {
            MediaStore.save();
        }
        catch(Exception e)
        {
            Jalratro.showMessage("Sorry, Unable to save photo, try deleting some other items", folderList);
            return;
        }
        draft.setRecipients(new String[] {
            "" + blob.id
        });
        pendingAttachment = blob;
        showAttachmentCompose();
    }

    /**
     * Shows the folder menu instead when there is no media. Rows follow the summary order, which
     * the delete, rename and email commands rely on. Files are labelled by the part after the last
     * '/', and each class gets its own icon.
     */
    private void showAttachmentList()
    {
        Vector items;
        if((items = MediaStore.getSummaryItems()).size() == 0)
        {
            Jalratro.setScreen(folderList);
            return;
        }
        String data[] = new String[items.size()];
        Image icons[] = new Image[items.size()];
        for(int counter = 0; counter < data.length; counter++)
        {
            IdentifiedItem item;
            data[counter] = (item = (IdentifiedItem)items.elementAt(counter)).getName();
            if(item instanceof MediaBlob)
            {
                icons[counter] = Icons.iconPersonContact;
            }
            else if(item instanceof IndexedItem)
            {
                icons[counter] = Icons.iconFile;
                int slash;
                if((slash = data[counter].lastIndexOf('/')) != -1)
                    data[counter] = data[counter].substring(slash + 1);
            }else if(item instanceof MediaItem)
            {
                icons[counter] = Icons.iconMic;
            }
        }

        attachmentsList = new List(Jalratro.appTitle, List.IMPLICIT, data, icons);
        attachmentsList.setCommandListener(this);
        attachmentsList.addCommand(backMessagesCommand);
        attachmentsList.addCommand(openAttachmentItemCommand);
        attachmentsList.addCommand(emailAttachmentCommand);
        attachmentsList.addCommand(renameCommand);
        attachmentsList.addCommand(deleteCommand);
        attachmentsList.addCommand(deleteAllCommand);
        attachmentsList.setSelectCommand(openAttachmentItemCommand);
        Jalratro.setScreen(attachmentsList);
    }

    private void showRenameForm()
    {
        // The rename field's maximum length is at least 30 characters, or the current name's
        // length if longer.
        IdentifiedItem item = (IdentifiedItem)MediaStore.getSummaryItems().elementAt(selectedAttachmentIndex);
        Form form;
        (form = new Form(Jalratro.appTitle)).setCommandListener(this);
        form.addCommand(backAttachmentsCommand);
        form.addCommand(okRenameCommand);
        // The name as the list shows it (a file's without its folder), however long.
        String name = attachmentsList.getString(selectedAttachmentIndex);
        renameField = new TextField("File Name", name, Math.max(30, name.length()), TextField.ANY);
        form.append(renameField);
        Jalratro.setScreen(form);
    }

    /**
     * Looks the row's item up again by its id. A photo opens on a form that can email it, and a
     * voice clip plays unless one is already playing. Files get only a notice.
     */
    private void openAttachmentAt(int index)
        throws Exception
    {
        IdentifiedItem item = (IdentifiedItem)MediaStore.getSummaryItems().elementAt(index);
        IdentifiedItem stored;
        if((stored = MediaStore.findItem(item.getId())) instanceof MediaBlob)
        {
            Form form;
            (form = new Form(Jalratro.appTitle + " - photo")).setCommandListener(this);
            form.addCommand(backAttachmentsCommand);
            form.addCommand(emailAttachmentCommand);
            Image image = Image.createImage(stored.getData(), 0, stored.getData().length);
            ImageItem imageItem = new ImageItem(stored.getName(), image, Item.LAYOUT_2, stored.getName());
            form.append(imageItem);
            Jalratro.setScreen(form);
        } else
        if(stored instanceof MediaItem)
        {
            if(VoiceMessageRecorder.isPlaying())
                return;
            new VoiceMessageRecorder(this).loadRecording(stored.getData(), "audio/amr");
        } else
        if(stored instanceof IndexedItem)
            Jalratro.showMessage("File items cannot be opened", attachmentsList);
    }

    /**
     * The file name is pre-filled from the attachment name and the chosen directory is shown; Save
     * starts task 3.
     */
    private void showSaveAsForm()
    {
        saveFileNameField = new TextField("File name", pendingFileName, 100, TextField.ANY);
        StringItem directory;
        (directory = new StringItem("Directory", saveDirectory)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        Form form;
        (form = new Form("Save As")).append(saveFileNameField);
        form.append(directory);
        form.setCommandListener(this);
        form.addCommand(backSaveCommand);
        form.addCommand(saveAttachmentCommand);
        Jalratro.setScreen(form);
    }

    public final void onComplete()
    {
        Jalratro.setScreen(folderList);
    }

    /**
     * Stores a recorded voice clip as a MediaItem named "Voice <id>" and attaches it to the draft.
     * The compose form is shown before the item is added to MediaStore, and a failed save is
     * ignored.
     */
    public final void onPayload(byte data[], String mime)
    {
        MediaItem item;
        (item = new MediaItem()).id = MediaStore.nextId();
        item.name = "Voice " + item.id;
        item.data = data;
        item.type = mime;
        draft.setRecipients(new String[] {
            "" + item.id
        });
        pendingAttachment = item;
        showAttachmentCompose();
        MediaStore.getSummaryItems().insertElementAt(item, 0);
        try
        {
            MediaStore.save();
        }
        catch(Exception e) { }
    }

    public final void onError(Throwable throwable, int rec)
    {
        throwable.printStackTrace();
        Jalratro.showMessage("Sorry, failed to capture voice message", folderList);
    }

    /**
     * Stores the chosen file's URL as an IndexedItem and attaches it. The draft's recipients get
     * record.index, the number taken from MediaStore.nextId.
     */
    public final void onFileChosen(String fileName)
    {
        IndexedItem record;
        (record = new IndexedItem()).name = fileName;
        record.index = MediaStore.nextId();
        record.data = new byte[] {
            1
        };
        record.id = 1;
        draft.setRecipients(new String[] {
            "" + record.index
        });
        pendingAttachment = record;
        showAttachmentCompose();
        MediaStore.getSummaryItems().insertElementAt(record, 0);
        try
        {
            MediaStore.save();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the chosen folder, which task 3 joins with the typed file name.
     */
    public final void setSaveDirectory(String directory)
    {
        saveDirectory = directory;
        showSaveAsForm();
    }

    /**
     * Shows progress over the folder menu and marks the app busy while the task runs; the finally
     * block clears the busy mark even on failure. Any Throwable stops the progress screen and
     * shows its message.
     */
    public void run()
    {
        ProgressScreen dialog;
        (dialog = new ProgressScreen()).showProgress(taskMessage, folderList);
        try
        {
        	AppUtil.setBusy(true);
            if(taskType == 0)
            {
                fetchNewMessages();
                Vector outbox;
                if ((autoSync || workAccount))
                	outbox = MessageStore.getFolder(1);
                else
                	outbox = MyEmailStore.getFolder(1);
                Exception exception = null;
                // The outbox is copied first because each sent message is removed from it, which
                // would shift the indexes of a loop over the live vector.
                Vector copy = new Vector();
                for(int counter = 0; counter < outbox.size(); counter++){
                    copy.addElement(outbox.elementAt(counter));
                }

                for(int counter = 0; counter < copy.size(); counter++)
                {
                    Message message = (Message)copy.elementAt(counter);
                    String recipients[] = message.getRecipients();
                    try
                    {
                        // A first recipients entry without a '.' is a local media id, so the
                        // message is sent with that upload. Otherwise it is sent as text, through
                        // the session or through SMTP settings.
                        if(recipients != null && recipients.length > 0 && recipients[0].indexOf(".") == -1)
                            sendMessageWithAttachment(message);
                        else if(autoSync)
                            mailServer.sendMail(AppUtil.sessionId, new String(message.getPayload()), message.getSubject(), message.getText());
                        else
                        {
                            Vector messages = new Vector();
                            String recip;
                            // The recipient list given to sendMails holds the To string cut at its
                            // first ';'.
                            int semiColon = (recip = new String(message.getPayload())).indexOf(";");
                            if(semiColon != -1)
                                recip = recip.substring(0, semiColon);
                            message.setRecipients(new String[] {
                                recip
                            });
                            messages.addElement(message);
                            String settings[] = getServerSettings();
                            mailServer.sendMails(settings, messages);
                        }
                        // A successful send moves the message to the sent folder. A failure leaves
                        // it in the outbox, keeps the exception and goes on to the next message.
                        if (autoSync || workAccount){
	                        MessageStore.addMessage(message, 2);
	                        MessageStore.removeMessage(message, 1, false);
                        }else{
                        	MyEmailStore.addMessage(message, 2);
	                        MyEmailStore.removeMessage(message, 1, false);
                        }
                    }
                    catch(Exception e)
                    {
                        exception = e;
                    }
                }

                // Only the last exception is shown. Counts and the password warning are updated
                // only when every send succeeded.
                if(exception != null)
                {
                    Jalratro.showError(exception, folderList);
                } else
                {
                    reloadFolderCounts();
                    Jalratro.setScreen(folderList);
                    if(passwordJustDisabled)
                    {
                        passwordJustDisabled = false;
                        Jalratro.showMessage("WARNING: Password protection disabled", folderList);
                    }
                }
            } else
            if(taskType == 1)
            {
                // The text of an unloaded message holds the key its body is fetched by. Afterwards
                // the key moves to the payload and the body into the text, so a non-null payload
                // marks a loaded message and still keeps the key for deletes and attachment URLs.
                String displayName;
                if (autoSync)
                	displayName = mailServer.getText(AppUtil.sessionId, 7, currentMessage.getText());
                else{
                	String []accountSettings = getAccountSettings();
                	displayName = mailServer.fetchMailBody(accountSettings, currentMessage.getText());
                }
                currentMessage.setPayload(currentMessage.getText().getBytes());
                currentMessage.setText(displayName);
                if (autoSync || workAccount)
                	MessageStore.saveRecords();
                else
                	MyEmailStore.saveAll();
                showMessage();
            } else
            if(taskType == 2)
            {
                Message message = currentMessage;
                String recipients[] = message.getRecipients();
                Vector items;
                items = MediaStore.getSummaryItems();
                // Each .jpg or .amr entry is downloaded, stored at the front of the media list,
                // and replaced by its new id. showMessage then draws or plays it and no longer
                // offers the download command.
                for(int counter = 0; counter < recipients.length; counter++)
                    if(recipients[counter].indexOf(".jpg") != -1)
                    {
                        byte data[];
                        if(autoSync)
                            data = AppUtil.fetchEmailAttachment(message, recipients[counter]);
                        else{
                            String pop = getSettingsString();
                            data = AppUtil.fetchPopAttachment(pop, message, recipients[counter]);
                        }
                        MediaBlob blob;
                        (blob = new MediaBlob()).id = MediaStore.nextId();
                        blob.data = data;
                        blob.compressed = true;
                        blob.length = data.length;
                        blob.name = recipients[counter];
                        items.insertElementAt(blob, 0);
                        recipients[counter] = "" + blob.id;
                    }else if(recipients[counter].indexOf(".amr") != -1){
                        byte data[];
                        if(!autoSync && !workAccount){
                            String pop = getSettingsString();
                            data = AppUtil.fetchPopAttachment(pop, message, recipients[counter]);
                        }else{
                        	data = AppUtil.fetchEmailAttachment(message, recipients[counter]);
                        }
                        MediaItem item;
                        (item = new MediaItem()).data = data;
                        item.id = MediaStore.nextId();
                        item.type = "audio/amr";  
                        item.name = message.getSender();
                        items.insertElementAt(item, 0);
                        recipients[counter] = "" + item.id;
                    }

                MediaStore.save();
                if (autoSync || workAccount)
                	MessageStore.saveRecords();
                else
                	MyEmailStore.saveAll();
                showMessage();
            } else
            if(taskType == 3)
            {
                Message message = currentMessage;
                String settings = null;
                // The settings string is left null only when autoSync is on and the account is not
                // a work account.
                if(!autoSync || workAccount)
                    settings = getSettingsString();
                AppUtil.downloadAttachment(settings, message, pendingFileName, "file:///" + saveDirectory + saveFileNameField.getString());
                Jalratro.showMessage("Attachment saved OK", folderList);
                reloadFolderCounts();
            } else
            if(taskType == 4)
            {
                // On the session path a fixed leading code precedes the keys. Otherwise the keys
                // go to deleteMail with the account settings. Each key is the payload once loaded,
                // or else the text.
                if(autoSync)
                {
                    String messages[] = new String[deleteList.size() + 1];
                    messages[0] = "402";
                    for(int counter = 0; counter < deleteList.size(); counter++)
                    {
                        Message message = (Message)deleteList.elementAt(counter);
                        String id = message.getText();
                        if(message.getPayload()!=null)
                            id = new String(message.getPayload());
                        messages[counter + 1] = id;
                    }

                    mailServer.runCommand(AppUtil.sessionId, messages);
                } else
                {
                    String messages[] = new String[deleteList.size()];
                    for(int counter = 0; counter < deleteList.size(); counter++)
                    {
                        Message message = (Message)deleteList.elementAt(counter);
                        String id = message.getText();
                        if(message.getPayload()!=null)
                            id = new String(message.getPayload());
                        messages[counter] = id;
                    }

                    mailServer.deleteMail(getAccountSettings(), messages);
                }
                reloadFolderCounts();
                Jalratro.setScreen(folderList);
            }
            dialog.stopProgress();
        }
        catch(Throwable throwable)
        {
            System.err.println(throwable.getMessage());
            throwable.printStackTrace();
            dialog.stopProgress();
            Jalratro.showMessage(throwable.getMessage(), folderList);
        }
        finally
        {
        	AppUtil.setBusy(false);
        }
    }

    /**
     * With autoSync, new inbox messages are fetched through the session, appended to the inbox and
     * saved, and then a fixed one-element command is sent. Failures of the save and that command
     * are swallowed. Otherwise mail is fetched with the account settings into the store chosen by
     * workAccount. The fetched vector is returned.
     */
    public final Vector fetchNewMessages()
    		throws Exception
    {
        autoSyncPending = false;
        Vector newMail;
        if(autoSync)
        {
            if((newMail = mailServer.getInboxMessages(AppUtil.sessionId * -1)).size() > 0)
            {
                for(int counter = 0; counter < newMail.size(); counter++)
                    MessageStore.addMessage((Message)newMail.elementAt(counter), 0);

                try
                {
                    MessageStore.saveRecords();
                    String params[] = {
                        "400"
                    };
                    mailServer.runCommand(AppUtil.sessionId, params);
                }
                catch(Throwable throwable) { }
                return newMail;
            }
        } else
        {
            String settings[] = getAccountSettings();
            newMail = mailServer.fetchMail(settings);
            for(int counter = 0; counter < newMail.size(); counter++)
            {
            	if (!workAccount)
            		MyEmailStore.addMessage((Message)newMail.elementAt(counter), 0);
            	else
            		MessageStore.addMessage((Message)newMail.elementAt(counter), 0);
            	
            }
            try
            {
                if (workAccount)
                    MessageStore.saveRecords();
                else
                    MyEmailStore.saveAll();
            }
            catch(Throwable throwable) { }
        }
        return newMail;
    }

    /**
     * Builds the fetch settings: 0 user, 1 password, 2 email server, 3 port, 4 TLS flag, 5 a fixed
     * "false", 6 session id, and 7 to 10 the email options in defaultSettings order.
     */
    private String[] getAccountSettings()
    {
        String accountSettings[];
        String mailServerKey = workAccount ? AppStore.emailEntryKey : AppStore.myEmailKey;
        String accountDetails = AppStore.getSetting(mailServerKey);
    	accountSettings = splitAccount(accountDetails);
        int port = 0;
        String tls = "";
        // A server type of "0" gives TLS "true" and port 110. Any other value gives "false" and
        // port 143.
        if(accountSettings[5].equals("0"))
            tls = "true";
        else
            tls = "false";
        if(tls.equals("true"))
            port = 110;
        else
            port = 143;
        String enableTLS = tls.equals("true") ? "true" : "false";
        String gmail = "false";
        String userAccountId = "" + AppUtil.sessionId;

        String settingsString = AppStore.getSetting(AppStore.emailOptionsKey);
        if(settingsString == null)
            settingsString = defaultSettings;
        String emailOptions[] = AppUtil.split(settingsString, ",");

        String settings[] = {
            accountSettings[1], accountSettings[2], accountSettings[3], "" + port, enableTLS, gmail, userAccountId, emailOptions[0], emailOptions[1], emailOptions[2], emailOptions[3]
        };
        return settings;
    }

    /**
     * Splits a stored account, "email,user,password,email server,SMTP server,server type". The
     * password may hold commas: the fields after it are counted from the end.
     */
    static String[] splitAccount(String setting)
    {
        // For example, "e,u,p,q,imap,smtp,0" splits into 7 parts, so end is 4 and parts[2] becomes
        // "p,q". The last three are then copied to indexes 3 to 5, giving e,u,"p,q",imap,smtp,0
        // with a stale copy of the last part left at index 6. Without commas in the password, end
        // is 3 and the copy changes nothing.
        String parts[] = AppUtil.split(setting, ",");
        int end = parts.length - 3;
        for(int counter = 3; counter < end; counter++)
            parts[2] += "," + parts[counter];
        System.arraycopy(parts, end, parts, 3, 3);
        return parts;
    }

    private String getSettingsString()
    {
        // These go in the attachment links (the browser's too), so the password stays out: the
        // gateway opens the mailbox that this session (index 6) signed in to.
        String settings[] = getAccountSettings();
        // Blanks index 1 and joins the rest with commas. For example,
        // "user,,mail.h,110,true,false,42,15,true,50,true".
        settings[1] = "";
        StringBuffer buff = new StringBuffer();
        for(int counter = 0; counter < settings.length; counter++)
        {
            buff.append(settings[counter]);
            if(counter < settings.length - 1)
                buff.append(",");
        }

        return buff.toString();
    }

    /**
     * Builds SMTP settings: user, password, SMTP server, port "25", and the account's email
     * address.
     */
    private String[] getServerSettings()
    {
        String serverKey = workAccount ? AppStore.emailEntryKey : AppStore.myEmailKey;
        String settings[] = splitAccount(AppStore.getSetting(serverKey));
        String mailSettings[] = {
            settings[1], settings[2], settings[4], "25", settings[0]
        };
        return mailSettings;
    }

    /**
     * The first recipients entry is the media id to upload. A missing item throws, which leaves
     * the message in the outbox. Photos are uploaded as "image.jpg" and voice clips as
     * "voice.amr", both from memory. Files are streamed from their URL, with the file's size as
     * the length and the URL's last part as the name.
     */
    private void sendMessageWithAttachment(Message message)
        throws Exception
    {
        String fileLinks[];
        fileLinks = message.getRecipients();
        IdentifiedItem attachment;
        if((attachment = MediaStore.findItem(Integer.parseInt(fileLinks[0]))) == null)
            throw new Exception("Attachment not found");
        InputStream is = null;
        long contentLength = attachment.getData().length;
        String fileName = "";
        if(attachment instanceof MediaBlob)
        {
            fileName = "image.jpg";
            is = new ByteArrayInputStream(attachment.getData());
        } else if (attachment instanceof MediaItem){
        	
            fileName = "voice.amr";
            is = new ByteArrayInputStream(attachment.getData());
        }else if (attachment instanceof IndexedItem){
        	int slash;
            if((slash = (fileName = attachment.getName()).lastIndexOf('/')) != -1)
                fileName = fileName.substring(slash + 1);	
        	FileConnection connection;
        	is = (connection = (FileConnection)Connector.open(attachment.getName(), Connector.READ)).openInputStream();
        	contentLength = connection.fileSize();
        }
        System.out.println("Content-len: "+contentLength);
        String attachmentId = AppUtil.uploadFacebookPhoto(is, contentLength);
        if(autoSync)
        {
        	// On the session path a six-element command carries a fixed code, the To string,
        	// subject, text, file name and upload id.
        	String params[] = new String[6];
        	params[0] = "401";
        	params[1] = new String(message.getPayload());
        	params[2] = message.getSubject();
        	params[3] = message.getText();
        	params[4] = fileName;
        	params[5] = attachmentId;
        	mailServer.runCommand(AppUtil.sessionId, params);
        } else
        {
        	String recip;
            int semiColon = (recip = new String(message.getPayload())).indexOf(";");
            if(semiColon != -1)
                recip = recip.substring(0, semiColon);
            // For SMTP the recipients temporarily hold the first address, the upload id and the
            // file name. The original entries are put back afterwards so the sent copy still
            // refers to the local media item.
            message.setRecipients(new String[] {
                recip, attachmentId, fileName
            });
            Vector messages;
            (messages = new Vector()).addElement(message);
            String settings[] = getServerSettings();
            mailServer.sendMails(settings, messages);
            message.setRecipients(fileLinks);
        }
    }

    /**
     * Builds the unlock form. Its OK checks the password and applies the On or "Turn off" choice,
     * and its Cancel returns to the parent screen.
     */
    public final void showPasswordPrompt()
    {
        Form form;
        (form = new Form(Jalratro.appTitle)).setCommandListener(this);
        form.addCommand(cancelPasswordCommand);
        form.addCommand(okPasswordCommand);
        passwordField = new TextField("Password", "", 60, TextField.PASSWORD);
        String choices[] = {
            "On", "Turn off"
        };
        protectionChoice = new ChoiceGroup("Protection", ChoiceGroup.EXCLUSIVE, choices, null);
        form.append(passwordField);
        form.append(protectionChoice);
        StringItem instructions;
        (instructions = new StringItem("Help", "Enter your Jalratro password and select OK to access your email.")).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(instructions);
        StringItem tip;
        (tip = new StringItem("Tip", "To disable password protection, enter your Jalratro password and select \"Turn off\" then select OK")).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(tip);
        Jalratro.setScreen(form);
    }
    /**
     * Fills the form from the stored options, or from defaultSettings when none are stored.
     * Numeric fields take at most 3 digits (up to 999), and choice index 0 stands for "true" in
     * both popups.
     */
    private void showSettings()
    {
        String settingsString = AppStore.getSetting(AppStore.emailOptionsKey);
        if(settingsString == null)
            settingsString = defaultSettings;
        String emailOptions[] = AppUtil.split(settingsString, ",");
        timespanField = new TextField("Download timespan (days)", "" + emailOptions[0], 3, TextField.NUMERIC);
        maxEmailsField = new TextField("Download (max emails)", "" + emailOptions[2], 3, TextField.NUMERIC);
        String downloadChoices[] = {
            "Unread email headers only", "All email headers"
        };
        downloadChoice = new ChoiceGroup("Download", ChoiceGroup.POPUP, downloadChoices, null);
        downloadChoice.setSelectedIndex(emailOptions[1].equals("true")?0 : 1, true);

        String deleteChoices[] = {
            "From phone and server", "From phone only"
        };
        deleteChoice = new ChoiceGroup("Delete", ChoiceGroup.POPUP, deleteChoices, null);
        deleteChoice.setSelectedIndex(emailOptions[3].equals("true") ? 0 : 1, true);
        Form form;
        (form = new Form(Jalratro.appTitle)).append(timespanField);
        form.append(downloadChoice);
        form.append(maxEmailsField);
        form.append(deleteChoice);
        StringItem instructions;
        (instructions = new StringItem("Help", "Use the setting above to control how you receive your emails")).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(instructions);
        StringItem tip;
        (tip = new StringItem("Tip", "For the best performance use the unread emails only setting")).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(tip);
        form.addCommand(backSettingsCommand);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }
}
