/*
 * Drives the Twitter tab: a main List of eleven fixed entries opens the inbox, sent box,
 * timelines, friends, followers, trending topics, status posting and photo upload. commandAction
 * runs on the UI thread. It sets taskType, plus fields such as taskArgs, targetIndex or
 * selectedIndex, and then starts a new Thread on this object. run reads taskType and makes the
 * matching calls on the RemoteChatClient service. Server data arrives as flat String arrays: a
 * record count, then for each record a field count followed by that many fields. These arrays are
 * parsed into Contact objects or String[] rows, and addDataRow and removeDataRow edit them
 * locally. Block, unfollow and delete first record an actionType and ask ConfirmDialog; onConfirm
 * then turns that actionType into a worker task.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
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
import javax.microedition.lcdui.TextField;

/**
 * One object serves as command listener, worker Runnable, confirmation target and photo/file
 * receiver, so all state lives in fields that the UI thread and the worker threads both read and
 * write.
 */
public final class TwitterController implements CommandListener, TabScreen, Runnable, CaptureCallback, FormCallback, PhotoListener
{
    /**
     * Screen to return to when Back leaves the tab; also shown after a photo upload and when a
     * topics or timeline request returns nothing.
     */
    private Displayable parentDisplayable;
    /**
     * Roster of Contact objects from service.getRoster; an empty Vector means not loaded yet,
     * which is the condition the polling loop in run waits on.
     */
    private Vector friends;
    /**
     * Main list texts; their positions are fixed and used directly by the commandAction cases and
     * the setListLabel calls, for example 6 for friends and 7 for followers.
     */
    private String[] labels;
    /**
     * Icons parallel to labels at the same index; setListLabel reuses icons[index] when it
     * rewrites an entry.
     */
    private Image[] icons;
    private List mainList;
    private List friendsList;
    /**
     * Last list built by showContactList; its rows line up index for index with contacts.
     */
    private List contactList;
    private List inboxList;
    private List sentList;
    private List topicsList;
    /**
     * Text field of whichever reply or direct-message form was built last; tasks 2 and 3 read it
     * on the worker thread after that form has been left.
     */
    private TextField messageField;
    /**
     * Screen that opened the direct-message form, so Back and the send result both return there.
     */
    private Displayable lastDisplayable;
    private List searchList;
    /**
     * Contacts shown in searchList, row for row.
     */
    private Vector searchResults;
    private Command backCommand;
    private Command openCommand;
    private Command refreshCommand;
    private Command settingsCommand;
    private Command helpCommand;
    private Command backFromLists;
    private Command openLinkCommand;
    private Command directMessageCommand;
    private Command deleteStatusCommand;
    private Command timelineCommand;
    private Command unfollowCommand;
    private Command backFromSearch;
    private Command openSearchCommand;
    private Command backFromContacts;
    private Command backFromMessage;
    private Command sendMessageCommand;
    private Form statusForm;
    private TextField statusField;
    private Command okStatusCommand;
    private Command favoritesCommand;
    private Command insertGpsCommand;
    private Command openTopicCommand;
    private Command openInboxCommand;
    private Command openSentCommand;
    private Command deleteSentCommand;
    private Command deleteInboxCommand;
    private Command backFromInboxDetail;
    private Command backFromSentDetail;
    private Command replyCommand;
    private Command backFromReply;
    private Command sendReplyCommand;
    private Command backFromFollowers;
    private Command openFollowerCommand;
    private Command hideMeCommand;
    private Command blockCommand;
    private Command connectCommand;
    private TextField userNameField;
    private TextField passwordField;
    private Form loginForm;
    /**
     * Set by Back so that the polling loops in run stop and run returns between load steps;
     * cleared again before each connect.
     */
    private boolean cancelled;
    /**
     * Selects the job run performs: 1000 connects then loads, 1100 topics, 1101 a friend's
     * timeline, 1102 a photo upload, 1 to 3 and 5 to 9 single actions, 4 a refresh; any other
     * value runs only the load sequence.
     */
    private int taskType;
    /**
     * Server arrays for followers, timelines, inbox and sent box: element 0 is the record count,
     * and each record is a field count followed by that many fields; null means not loaded.
     */
    private String[] followersData;
    private String[] friendsTimelineData;
    private String[] myTimelineData;
    private String[] inboxData;
    private String[] sentData;
    private String[] publicTimelineData;
    /**
     * Topics use a simpler layout, a count followed by name and URL pairs with no per-record field
     * count.
     */
    private String[] topicsData;
    private String[] topicUrls;
    /**
     * Array most recently parsed by parseContacts, or set directly by tasks 8 and 9; removeDataRow
     * drops a record from it and stores the result in whichever field holds the same array
     * reference.
     */
    private String[] editData;
    /**
     * Contacts parsed for contactList, in the same order as its rows.
     */
    private Vector contacts;
    /**
     * Inbox rows as {userId, name, text, time, messageId}, filled when showInbox first builds the
     * list.
     */
    private Vector inboxMessages;
    private Vector sentMessages;
    /**
     * Row picked in inboxList or sentList; read by the detail forms, by the reply form and by
     * tasks 2, 8 and 9.
     */
    private int selectedIndex;
    /**
     * Once Hide me sets this, parseContacts drops friends-timeline entries whose name equals
     * userName; nothing in this class clears it again.
     */
    private boolean hideSelf;
    private String userName;
    private String password;
    /**
     * Recipient for the direct message sent by task 3.
     */
    private Contact selectedContact;
    /**
     * Row and contact that block, unfollow or delete-status acts on; targetIndex is also the
     * record position that removeDataRow skips.
     */
    private Contact targetContact;
    private int targetIndex;
    /**
     * Pending confirmation: 0 block, 1 unfollow, 2 delete status, 3 delete sent, 4 delete inbox;
     * onConfirm and showScreen both switch on it.
     */
    private int actionType;
    /**
     * First http: link found in the text of the detail form built last.
     */
    private String linkUrl;
    /**
     * Avatar loader for the current contactList; cancelled when a new list replaces it or when the
     * tab is left.
     */
    private AvatarLoader photoLoader;
    /**
     * True after a login command succeeds, so a second connect closes the old session first.
     */
    private boolean connected;
    /**
     * Last constructed controller; the static onSearchResult and onTopicsLoaded forward to it.
     */
    private static TwitterController instance;
    private RemoteChatClient service;
    /**
     * Arguments for tasks 1101 and 1102, written on the UI thread and read by run on the worker
     * thread.
     */
    private Object[] taskArgs;
    /**
     * Captured photo bytes from onImage, uploaded by the photo form's OK command.
     */
    private byte[] photoBytes;
    private Command uploadPhotoCommand;
    private Command uploadFileCommand;
    /**
     * File path from onFileChosen, uploaded by the file form's OK command.
     */
    private String photoPath;
    /**
     * Two-entry multiple choice of upload sites; its flags at index 0 and 1 become the two site
     * booleans passed to uploadPhoto.
     */
    private ChoiceGroup siteChoice;
    
    public final Image getImage() {
        return Icons.iconTwitter;
    }
    
    public final String getTitle() {
        return "Twitter";
    }
    
    public final void setService(final RemoteChatClient service) {
        this.service = service;
    }
    
    /**
     * Builds a fresh main list on each entry. Without saved credentials it shows the login form;
     * with them it starts the connect task on a worker thread.
     */
    public final void show(final Displayable parentDisplayable) {
        this.parentDisplayable = parentDisplayable;
        // A fresh, empty roster makes the load loop in run poll getRoster again instead of reusing
        // an old list.
        this.friends = new Vector();
        this.cancelled = false;
        (this.mainList = new List("Twitter", List.IMPLICIT, this.labels, this.icons)).setCommandListener(this);
        this.mainList.addCommand(this.backCommand);
        this.mainList.addCommand(this.openCommand);
        this.mainList.setSelectCommand(this.openCommand);
        this.mainList.addCommand(this.refreshCommand);
        this.mainList.addCommand(this.settingsCommand);
        this.mainList.addCommand(this.helpCommand);
        String userAndPassword;
        // Saved credentials are a single "user,password" string, in the form the Connect command
        // writes.
        if ((userAndPassword = AppStore.getSetting(AppStore.twitterSuffix)) == null) {
            // With nothing saved, showLoginForm clears both fields and displays the form.
            this.showLoginForm(userAndPassword, false);
            return;
        }
        final String[] split = AppUtil.split(userAndPassword, ",");
        this.userName = split[0];
        this.password = split[1];
        // Task 1000 logs in and then continues straight into the full data load.
        this.taskType = 1000;
        new Thread(this).start();
    }
    
    /**
     * Builds the login form once, then fills its fields from a "user,password" string split at the
     * first comma. When credentials are given and showForm is false, the form is only prepared and
     * not displayed. Adding connectCommand again is harmless, because LCDUI ignores a command that
     * is already on the screen.
     */
    private void showLoginForm(final String userAndPassword, final boolean showForm) {
        if (this.loginForm == null) {
            (this.loginForm = new Form(Jalratro.appTitle)).append(this.userNameField);
            this.loginForm.append(this.passwordField);
            this.loginForm.addCommand(this.backCommand);
            this.loginForm.setCommandListener(this);
        }
        if (userAndPassword != null) {
            // Only the first comma splits: "alice,pw,x" gives user "alice" and password "pw,x".
            final int index = userAndPassword.indexOf(",");
            this.userNameField.setString(userAndPassword.substring(0, index));
            this.passwordField.setString(userAndPassword.substring(index + 1));
            if (!showForm) {
                this.loginForm.addCommand(this.connectCommand);
                return;
            }
        }
        else {
            this.userNameField.setString("");
            this.passwordField.setString("");
        }
        this.loginForm.addCommand(this.connectCommand);
        Jalratro.setScreen(this.loginForm);
    }
    
    /**
     * Creates every command and both credential fields once. labels and icons must keep the same
     * length and order, because other methods refer to main list entries by fixed index.
     */
    public TwitterController() {
        this.labels = new String[] { "What you doing ", "Inbox", "Sent Box", "Friends Timeline", "Public Timeline", "Trending Topics", "Friends", "Followers", "My Timeline", "Upload Photo", "Take & Upload" };
        this.icons = new Image[] { Icons.statusIcon, Icons.iconInbox, Icons.iconSent, Icons.timelineIcon, Icons.iconTwitter, Icons.iconTwitter, Icons.friendsIcon, Icons.followersIcon, Icons.myTimelineIcon, Icons.uploadIcon, Icons.cameraIcon };
        this.backCommand = new Command("Back", Command.BACK, 0);
        this.openCommand = new Command("Open", Command.ITEM, 1);
        this.refreshCommand = new Command("Refresh", Command.ITEM, 2);
        this.settingsCommand = new Command("Settings", Command.ITEM, 3);
        this.helpCommand = new Command("Help", Command.ITEM, 4);
        this.backFromLists = new Command("Back", Command.BACK, 0);
        this.openLinkCommand = new Command("Open", Command.ITEM, 1);
        this.directMessageCommand = new Command("Direct Message", Command.ITEM, 1);
        this.deleteStatusCommand = new Command("Delete", Command.ITEM, 1);
        this.timelineCommand = new Command("Timeline", Command.ITEM, 2);
        this.unfollowCommand = new Command("Delete", Command.ITEM, 3);
        this.backFromSearch = new Command("Back", Command.BACK, 0);
        this.openSearchCommand = new Command("Open", Command.ITEM, 1);
        this.backFromContacts = new Command("Back", Command.BACK, 0);
        this.backFromMessage = new Command("Back", Command.BACK, 0);
        this.sendMessageCommand = new Command("Send", Command.ITEM, 1);
        this.okStatusCommand = new Command("OK", Command.ITEM, 1);
        this.favoritesCommand = new Command("Favorites", Command.ITEM, 2);
        this.insertGpsCommand = new Command("Insert GPS", Command.ITEM, 2);
        this.openTopicCommand = new Command("Open", Command.ITEM, 1);
        this.openInboxCommand = new Command("Open", Command.ITEM, 1);
        this.openSentCommand = new Command("Open", Command.ITEM, 1);
        this.deleteSentCommand = new Command("Delete", Command.ITEM, 2);
        this.deleteInboxCommand = new Command("Delete", Command.ITEM, 2);
        this.backFromInboxDetail = new Command("Back", Command.BACK, 0);
        this.backFromSentDetail = new Command("Back", Command.BACK, 0);
        this.replyCommand = new Command("Reply", Command.ITEM, 1);
        this.backFromReply = new Command("Back", Command.BACK, 0);
        this.sendReplyCommand = new Command("Send", Command.ITEM, 1);
        this.backFromFollowers = new Command("Back", Command.BACK, 0);
        this.openFollowerCommand = new Command("Open", Command.ITEM, 1);
        this.hideMeCommand = new Command("Hide me", Command.ITEM, 2);
        this.blockCommand = new Command("Block", Command.ITEM, 2);
        this.connectCommand = new Command("Connect", Command.ITEM, 1);
        // A constraint of 0 is TextField.ANY; both fields accept up to 40 characters.
        this.userNameField = new TextField("User name", "", 40, 0);
        this.passwordField = new TextField("password", "", 40, TextField.PASSWORD);
        this.uploadPhotoCommand = new Command("OK", Command.ITEM, 1);
        this.uploadFileCommand = new Command("OK", Command.ITEM, 1);
        // Registers this object as the target of the static forwarders.
        TwitterController.instance = this;
    }
    
    /**
     * Rewrites one main list entry only when its text changes, and keeps the entry's icon; for
     * example, setListLabel(7, "Followers (12)") does nothing if the entry already reads that.
     */
    private void setListLabel(final int index, final String label) {
        if (!this.mainList.getString(index).equals(label)) {
            this.mainList.set(index, label, this.icons[index]);
        }
    }
    
    /**
     * Dispatches on command identity. Some branches do not return, so later tests still run, but
     * each command object matches only one test. Calls to the service are made in run, not here:
     * this method sets taskType and the related fields, then starts a Thread on this object.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            // Stops any load thread's polling loops and any avatar loading before the tab is left.
            this.cancelled = true;
            if (this.photoLoader != null) {
                this.photoLoader.cancel();
            }
            this.connected = false;
            // Leaves the tab through AppUtil.startTask, passing the parent screen and the name
            // "twitter".
            AppUtil.startTask(751, this.parentDisplayable, new Object[] { "twitter" });
            return;
        }
        if (command == this.backFromLists) {
            Jalratro.setScreen(this.mainList);
            return;
        }
        if (command == this.connectCommand) {
            // User names or passwords shorter than three characters get an error sound, and the
            // form stays up.
            if (this.userNameField.getString().length() < 3 || this.passwordField.getString().length() < 3) {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            // Stored as "user,password"; show, the upload query and uploadPhoto all split it back
            // at the comma.
            AppStore.putSetting(AppStore.twitterSuffix, this.userNameField.getString() + "," + this.passwordField.getString());
            this.userName = this.userNameField.getString();
            this.password = this.passwordField.getString();
            this.taskType = 1000;
            new Thread(this).start();
        }
        else if (command == this.openCommand) {
            final int index;
            // getSelectedIndex returns -1 when nothing is selected, and the command is then
            // ignored.
            if ((index = this.mainList.getSelectedIndex()) == -1) {
                return;
            }
            switch (index) {
                case 0: {
                    this.showStatusForm();
                    return;
                }
                case 1: {
                    // The inbox opens only when its record count is not "0"; otherwise a message
                    // is shown on the current screen.
                    if (this.inboxData != null && this.inboxData.length > 0 && !this.inboxData[0].equals("0")) {
                        this.showInbox();
                        return;
                    }
                    Jalratro.showMessage("There are no messages in your inbox", displayable);
                    return;
                }
                case 2: {
                    if (this.sentData != null && this.sentData.length > 0 && !this.sentData[0].equals("0")) {
                        this.showSent();
                        return;
                    }
                    Jalratro.showMessage("There are no messages in your Sent Box", displayable);
                    return;
                }
                case 3: {
                    // A timeline opens only when it has more than two elements. Otherwise the
                    // switch is left and nothing happens, which is also the case while data is
                    // still loading.
                    if (this.friendsTimelineData != null && this.friendsTimelineData.length > 2) {
                        this.showContactList(this.friendsTimelineData);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (this.publicTimelineData != null && this.publicTimelineData.length > 2) {
                        this.showContactList(this.publicTimelineData);
                        return;
                    }
                    break;
                }
                case 5: {
                    // Topics are kept after the first load; until then, task 1100 fetches them and
                    // onTopicsLoaded displays them.
                    if (this.topicsData != null) {
                        this.showTopics();
                        return;
                    }
                    this.taskType = 1100;
                    new Thread(this).start();
                    return;
                }
                case 6: {
                    // The friends list is available once the roster holds at least one contact.
                    if (this.friends.size() > 0) {
                        this.showFriends();
                        return;
                    }
                    break;
                }
                case 7: {
                    if (this.followersData != null && this.followersData.length > 2) {
                        this.showContactList(this.followersData);
                        return;
                    }
                    break;
                }
                case 8: {
                    if (this.myTimelineData != null && this.myTimelineData.length > 0) {
                        this.showContactList(this.myTimelineData);
                        return;
                    }
                    break;
                }
                case 9: {
                    // File upload needs the file API, which Jalratro.fileSupported reports.
                    if (!Jalratro.fileSupported) {
                        Jalratro.showMessage("Sorry, this option is not available on your mobile", this.mainList);
                        return;
                    }
                    final FileBrowser browser;
                    (browser = new FileBrowser("", this.mainList, false)).callback = this;
                    final String[] split = AppUtil.split(AppStore.getSetting(AppStore.twitterSuffix), ",");
                    // Query of URL-encoded user, password and a fixed status text, in the same
                    // &tu/&tp/&ts layout that uploadPhoto builds.
                    browser.uploadQuery = "&tu=" + AppUtil.urlEncode(split[0]) + "&tp=" + AppUtil.urlEncode(split[1]) + "&ts=" + AppUtil.urlEncode("Uploaded from Tidewave Mobile");
                    return;
                }
                case 10: {
                    // supports.video.capture is the standard MMAPI system property; only the value
                    // "true" allows camera capture.
                    final String property = System.getProperty("supports.video.capture");
                    if (property == null || !property.equals("true")) {
                        Jalratro.showMessage("Sorry, this option is not available on your mobile", this.mainList);
                        return;
                    }
                    // onImage, below, builds the upload form from captured bytes.
                    new PhotoCapture(this, this.mainList);
                    break;
                }
            }
        }
        else if (command == this.okStatusCommand && this.statusField.getString().length() > 0) {
            this.taskType = 1;
            new Thread(this).start();
            Jalratro.setScreen(this.mainList);
            StatusHistoryScreen.recordStatus(this.statusField.getString());
        }
        // Favorites is offered only when a history exists (see showStatusForm);
        // StatusHistoryScreen gets the field to fill and the form to return to.
        if (command == this.favoritesCommand) {
            new StatusHistoryScreen(this.statusField, this.statusForm);
            return;
        }
        if (command == this.refreshCommand) {
            // Task 4 drops cached data and asks the server to refresh before the full reload.
            this.taskType = 4;
            new Thread(this).start();
            return;
        }
        if (command == this.settingsCommand) {
            // Settings shows the login form filled with the saved credentials; Connect then
            // reconnects.
            this.showLoginForm(AppStore.getSetting(AppStore.twitterSuffix), true);
            return;
        }
        if (command == this.hideMeCommand) {
            // Rebuilds the friends timeline without the user's own posts; once hideSelf is set,
            // showContactList no longer offers Hide me.
            this.hideSelf = true;
            this.showContactList(this.friendsTimelineData);
            return;
        }
        if (command == this.backFromMessage) {
            Jalratro.setScreen(this.lastDisplayable);
            return;
        }
        if (command == this.directMessageCommand) {
            // Recorded before the list check so that Back and the send result return to this
            // screen.
            this.lastDisplayable = displayable;
            if (displayable == this.contactList) {
                final int index;
                if ((index = this.contactList.getSelectedIndex()) == -1) {
                    return;
                }
                // Rows of contactList line up with contacts, so the same index picks the
                // recipient.
                this.selectedContact = (Contact)this.contacts.elementAt(index);
                this.showDirectMessageForm();
                return;
            }
        }
        else if (command == this.sendMessageCommand) {
            if (this.messageField.getString().length() == 0) {
                return;
            }
            // Task 3 sends on a worker thread while the UI returns at once; the worker reports
            // success or failure on lastDisplayable.
            this.taskType = 3;
            new Thread(this).start();
            Jalratro.setScreen(this.lastDisplayable);
            return;
        }
        else if (command == this.deleteStatusCommand) {
            // actionType is set before asking for confirmation, so onConfirm picks task 7.
            this.actionType = 2;
            final int index;
            if ((index = this.contactList.getSelectedIndex()) == -1) {
                return;
            }
            this.targetIndex = index;
            this.targetContact = (Contact)this.contacts.elementAt(index);
            // This controller is passed as the dialog's target; onConfirm starts the task that
            // actionType selects.
            ConfirmDialog.confirm("Are you sure you want to delete the selected message?", this, this.contactList);
            return;
        }
        else if (command == this.timelineCommand) {
            final int index;
            if ((index = this.friendsList.getSelectedIndex()) == -1) {
                return;
            }
            // The first address of the selected roster contact is task 1101's only argument.
            this.taskArgs = new Object[] { ((Contact)this.friends.elementAt(index)).getAddresses()[0] };
            this.taskType = 1101;
            new Thread(this).start();
            return;
        }
        else if (command == this.unfollowCommand) {
            // actionType 1 leads to task 6 once confirmed.
            this.actionType = 1;
            final int index;
            if ((index = this.friendsList.getSelectedIndex()) == -1) {
                return;
            }
            this.targetIndex = index;
            this.targetContact = (Contact)this.friends.elementAt(index);
            ConfirmDialog.confirm("Are you sure you want to delete " + this.targetContact.getDisplayName(), this, this.friendsList);
            return;
        }
        else if (command == this.backFromContacts) {
            Jalratro.setScreen(this.friendsList);
            return;
        }
        else if (command == this.openTopicCommand) {
            final int index;
            if ((index = this.topicsList.getSelectedIndex()) == -1) {
                return;
            }
            // topicUrls has the same order as the rows of topicsList.
            this.openUrl(this.topicUrls[index]);
            return;
        }
        else if (command == this.openSearchCommand) {
            final int index;
            if ((index = this.searchList.getSelectedIndex()) == -1) {
                return;
            }
            // Detail form for a friend-timeline entry, whose Back command returns to searchList.
            this.showContactDetail((Contact)this.searchResults.elementAt(index), this.backFromSearch);
            return;
        }
        else if (command == this.backFromSearch) {
            Jalratro.setScreen(this.searchList);
            return;
        }
        else if (command == this.insertGpsCommand) {
            // Checks the GPS setting first and the fix second; the built text replaces whatever is
            // in the status field.
            if (!isGpsAvailable()) {
                Jalratro.showMessage("GPS is either disabled or not configured on your phone", this.statusForm);
            }
            else {
                if (!GpsScreen.hasFix()) {
                    Jalratro.showMessage("A GPS fix has not been established yet", this.statusForm);
                    return;
                }
                GpsScreen.getInstance();
                // gpsData elements 0 to 3 go under the latitude, longitude, speed and altitude
                // labels, in that order, each passed through truncateCoordinate with 4.
                final String[] gpsData = GpsScreen.getGpsData();
                final StringBuffer sb = new StringBuffer();
                sb.append("I am at Latitude: ");
                sb.append(GpsScreen.truncateCoordinate(gpsData[0], 4));
                sb.append(" ");
                sb.append("Longitude: ");
                sb.append(GpsScreen.truncateCoordinate(gpsData[1], 4));
                sb.append(" ");
                sb.append("Speed: ");
                sb.append(GpsScreen.truncateCoordinate(gpsData[2], 4));
                sb.append(" ");
                sb.append("Altitude: ");
                sb.append(GpsScreen.truncateCoordinate(gpsData[3], 4));
                sb.append(" Sent by Tidewave GPS");
                this.statusField.setString(sb.toString());
            }
        }
        if (command == this.openInboxCommand) {
            final int index;
            if ((index = this.inboxList.getSelectedIndex()) == -1) {
                return;
            }
            // selectedIndex is kept for the detail form, for Reply and for task 9.
            this.selectedIndex = index;
            this.showInboxDetail();
            return;
        }
        else if (command == this.deleteInboxCommand) {
            final int index;
            if ((index = this.inboxList.getSelectedIndex()) == -1) {
                return;
            }
            this.selectedIndex = index;
            // actionType 4 leads to task 9 once confirmed.
            this.actionType = 4;
            ConfirmDialog.confirm("Are you sure you want to delete the selected message?", this, this.inboxList);
        }
        if (command == this.openSentCommand) {
            final int index;
            if ((index = this.sentList.getSelectedIndex()) == -1) {
                return;
            }
            this.selectedIndex = index;
            this.showSentDetail();
            return;
        }
        else if (command == this.deleteSentCommand) {
            final int index;
            if ((index = this.sentList.getSelectedIndex()) == -1) {
                return;
            }
            this.selectedIndex = index;
            // actionType 3 leads to task 8 once confirmed.
            this.actionType = 3;
            ConfirmDialog.confirm("Are you sure you want to delete the selected message?", this, this.sentList);
        }
        if (command == this.backFromSentDetail) {
            Jalratro.setScreen(this.sentList);
            return;
        }
        if (command == this.backFromInboxDetail) {
            Jalratro.setScreen(this.inboxList);
            return;
        }
        if (command == this.replyCommand) {
            this.showReplyForm();
            return;
        }
        if (command == this.backFromReply) {
            // Back from a reply rebuilds the detail form for selectedIndex, which still points at
            // the message being answered.
            this.showInboxDetail();
            return;
        }
        if (command == this.sendReplyCommand) {
            // An empty reply is ignored; task 2 sends it while the inbox list is shown again.
            if (this.messageField.getString().length() == 0) {
                return;
            }
            this.taskType = 2;
            new Thread(this).start();
            this.showInbox();
        }
        if (command == this.openFollowerCommand) {
            final int index;
            if ((index = this.contactList.getSelectedIndex()) == -1) {
                return;
            }
            // Detail form for a contactList row, whose Back command returns to contactList.
            this.showContactDetail((Contact)this.contacts.elementAt(index), this.backFromFollowers);
            return;
        }
        else if (command == this.blockCommand) {
            this.actionType = 0;
            final int index;
            if ((index = this.contactList.getSelectedIndex()) == -1) {
                return;
            }
            this.targetIndex = index;
            this.targetContact = (Contact)this.contacts.elementAt(index);
            // The confirmation returns to the list the command came from.
            ConfirmDialog.confirm("Are you sure you want to block " + this.targetContact.getDisplayName(), this, displayable);
        }
        if (command == this.backFromFollowers) {
            Jalratro.setScreen(this.contactList);
            return;
        }
        if (command == this.helpCommand) {
            HelpScreen.show(22, this.mainList);
            return;
        }
        if (command == this.uploadFileCommand || command == this.uploadPhotoCommand) {
            // getSelectedFlags fills sites and returns how many are selected; zero means no site
            // was chosen.
            final boolean[] sites = new boolean[this.siteChoice.size()];
            if (this.siteChoice.getSelectedFlags(sites) == 0) {
                Jalratro.showMessage("Please select one or more websites", displayable);
                return;
            }
            // taskArgs[0] is the file path for the file form and is replaced by the photo bytes
            // for the camera form; run tells them apart with instanceof String.
            this.taskArgs = new Object[] { this.photoPath, this.statusField.getString(), sites };
            if (command == this.uploadPhotoCommand) {
                this.taskArgs = new Object[] { this.photoBytes, this.statusField.getString(), sites };
            }
            this.taskType = 1102;
            new Thread(this).start();
            // Site choices are saved as 1 or 0 settings and read back when the next upload form is
            // built.
            AppStore.putIntSetting(AppStore.twitterPrefsKey, sites[0] ? 1 : 0);
            AppStore.putIntSetting(AppStore.moybKey, sites[1] ? 1 : 0);
            AppStore.saveAll();
            return;
        }
        if (command == this.openLinkCommand) {
            // linkUrl holds the link found by the last showContactDetail, the only form that adds
            // this command.
            this.openUrl(this.linkUrl);
        }
    }
    
    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, so the app exits in that case. If no handler exists, a message is shown on the main
     * list.
     */
    private void openUrl(final String url) {
        try {
            if (!Jalratro.getMidlet().platformRequest(url)) {
                return;
            }
            Jalratro.exitApp();
        }
        catch (ConnectionNotFoundException ex) {
            Jalratro.showMessage("Unable to open browser", this.mainList);
        }
    }
    
    /**
     * Shows the sender's name (row element 1) of the selected inbox message and a 140-character
     * field; messageField is replaced, so task 2 reads this form's text.
     */
    private void showReplyForm() {
        final String[] message = (String[])this.inboxMessages.elementAt(this.selectedIndex);
        final Form form = new Form("Twitter");
        final StringItem stringItem;
        (stringItem = new StringItem("to", message[1])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(stringItem);
        this.messageField = new TextField("Message", "", 140, 0);
        form.append(this.messageField);
        form.setCommandListener(this);
        form.addCommand(this.backFromReply);
        form.addCommand(this.sendReplyCommand);
        Jalratro.setScreen(form);
    }
    
    /**
     * Same form shape for a direct message to selectedContact's account id, with Back going to
     * lastDisplayable.
     */
    private void showDirectMessageForm() {
        final Form form = new Form("Twitter");
        final StringItem stringItem;
        (stringItem = new StringItem("to", this.selectedContact.getAccountId())).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(stringItem);
        this.messageField = new TextField("Message", "", 140, 0);
        form.append(this.messageField);
        form.setCommandListener(this);
        form.addCommand(this.backFromMessage);
        form.addCommand(this.sendMessageCommand);
        Jalratro.setScreen(form);
    }
    
    /**
     * Inbox detail from the row layout {userId, name, text, time, messageId}: name, "About" plus
     * time, then text. Reply opens showReplyForm for the same selectedIndex.
     */
    private void showInboxDetail() {
        final String[] message = (String[])this.inboxMessages.elementAt(this.selectedIndex);
        final Form form = new Form("Twitter");
        final StringItem fromItem;
        (fromItem = new StringItem("From", message[1])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(fromItem);
        final StringItem whenItem;
        (whenItem = new StringItem("When", "About " + message[3])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(whenItem);
        final StringItem messageItem;
        (messageItem = new StringItem("Message", message[2])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(messageItem);
        form.setCommandListener(this);
        form.addCommand(this.backFromInboxDetail);
        form.addCommand(this.replyCommand);
        Jalratro.setScreen(form);
    }
    
    /**
     * Sent-box detail in the same layout, with no Reply command.
     */
    private void showSentDetail() {
        final String[] message = (String[])this.sentMessages.elementAt(this.selectedIndex);
        final Form form = new Form("Twitter");
        final StringItem toItem;
        (toItem = new StringItem("To", message[1])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(toItem);
        final StringItem whenItem;
        (whenItem = new StringItem("When", "About " + message[3])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(whenItem);
        final StringItem messageItem;
        (messageItem = new StringItem("Message", message[2])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(messageItem);
        form.setCommandListener(this);
        form.addCommand(this.backFromSentDetail);
        Jalratro.setScreen(form);
    }
    
    /**
     * Builds inboxList from inboxData on first use and keeps it until resetLists clears it. For
     * example, {"1","5","42","bob","hi","2 mins","99"} gives the row {"42","bob","hi","2
     * mins","99"} and the entry "bob - hi (2 mins)".
     */
    private void showInbox() {
        if (this.inboxList == null) {
            this.inboxMessages = new Vector();
            final int count;
            final String[] items = new String[count = Integer.parseInt(this.inboxData[0])];
            final Image[] images = new Image[count];
            int n = 0;
            // Reads exactly five fields after each field count, so every inbox record must have
            // five fields; the count is not used to skip extra fields.
            for (int i = 0; i < count; ++i) {
                // field count of the record, parsed only as a format check
                Integer.parseInt(this.inboxData[++n]);
                final String userId = this.inboxData[++n];
                final String name = this.inboxData[++n];
                final String text = this.inboxData[++n];
                final String time = this.inboxData[++n];
                final String messageId = this.inboxData[++n];
                this.inboxMessages.addElement(new String[] { userId, name, text, time, messageId });
                items[i] = name + " - " + text + " (" + time + ")";
                images[i] = Icons.messageIcon;
            }
            (this.inboxList = new List("Twitter", List.IMPLICIT, items, images)).setCommandListener(this);
            this.inboxList.addCommand(this.backFromLists);
            this.inboxList.addCommand(this.openInboxCommand);
            this.inboxList.addCommand(this.deleteInboxCommand);
            this.inboxList.setSelectCommand(this.openInboxCommand);
        }
        Jalratro.setScreen(this.inboxList);
    }
    
    /**
     * Same parsing for sentData. Tasks 2 and 3 set sentList to null after sending, so the next
     * visit rebuilds it and shows the row added locally.
     */
    private void showSent() {
        if (this.sentList == null) {
            this.sentMessages = new Vector();
            final int count;
            final String[] items = new String[count = Integer.parseInt(this.sentData[0])];
            final Image[] images = new Image[count];
            int n = 0;
            for (int i = 0; i < count; ++i) {
                // field count of the record, parsed only as a format check
                Integer.parseInt(this.sentData[++n]);
                final String userId = this.sentData[++n];
                final String name = this.sentData[++n];
                final String text = this.sentData[++n];
                final String time = this.sentData[++n];
                final String messageId = this.sentData[++n];
                this.sentMessages.addElement(new String[] { userId, name, text, time, messageId });
                items[i] = name + " - " + text + " (" + time + ")";
                images[i] = Icons.messageIcon;
            }
            (this.sentList = new List("Twitter", List.IMPLICIT, items, images)).setCommandListener(this);
            this.sentList.addCommand(this.backFromLists);
            this.sentList.addCommand(this.openSentCommand);
            this.sentList.addCommand(this.deleteSentCommand);
            this.sentList.setSelectCommand(this.openSentCommand);
        }
        Jalratro.setScreen(this.sentList);
    }
    
    /**
     * Builds the friends list once from the roster's account ids; selecting a row runs the
     * Timeline command.
     */
    private void showFriends() {
        if (this.friendsList == null) {
            final int size;
            final String[] items = new String[size = this.friends.size()];
            final Image[] images = new Image[size];
            for (int i = 0; i < size; ++i) {
                items[i] = ((Contact)this.friends.elementAt(i)).getAccountId();
                images[i] = Icons.iconTwitter;
            }
            (this.friendsList = new List("Twitter", List.IMPLICIT, items, images)).setCommandListener(this);
            this.friendsList.addCommand(this.backFromLists);
            this.friendsList.setSelectCommand(this.timelineCommand);
            this.friendsList.addCommand(this.timelineCommand);
            this.friendsList.addCommand(this.unfollowCommand);
        }
        Jalratro.setScreen(this.friendsList);
    }
    
    /**
     * Static forwarder called from run on the worker thread to show a friend's timeline through
     * instance.
     */
    private static void onSearchResult(final String[] results) {
        TwitterController.instance.showSearchResults(results);
    }
    
    /**
     * Keeps the topics on instance, so later visits skip the network, then displays them.
     */
    private static void onTopicsLoaded(final String[] topicsData) {
        TwitterController.instance.topicsData = topicsData;
        TwitterController.instance.showTopics();
    }
    
    /**
     * Rebuilds the topics list on each call from a count followed by name and URL pairs:
     * {"2","a","u1","b","u2"} gives names a and b and URLs u1 and u2. Both arrays are sized by the
     * count, so the data must be exactly 1 + 2 × count long. Entry 5 of the main list shows the
     * count.
     */
    private void showTopics() {
        final int count = Integer.parseInt(this.topicsData[0]);
        this.setListLabel(5, this.labels[5] + " (" + count + ")");
        this.topicUrls = new String[count];
        final String[] names = new String[count];
        final Image[] images = new Image[count];
        int n = 0;
        for (int i = 2; i < this.topicsData.length; i += 2) {
            this.topicUrls[n++] = this.topicsData[i];
        }
        int n2 = 0;
        for (int j = 1; j < this.topicsData.length; j += 2) {
            names[n2] = this.topicsData[j];
            images[n2] = Icons.iconTwitter;
            ++n2;
        }
        (this.topicsList = new List("Twitter", List.IMPLICIT, names, images)).setCommandListener(this);
        this.topicsList.addCommand(this.backFromLists);
        this.topicsList.addCommand(this.openTopicCommand);
        Jalratro.setScreen(this.topicsList);
    }
    
    /**
     * Shows the timeline returned by task 1101. parseContacts also points editData at this array.
     * Rows read "id - text (time)", and Back returns to the friends list through backFromContacts.
     */
    private void showSearchResults(final String[] data) {
        final Vector contacts = this.parseContacts(data);
        this.searchResults = contacts;
        final int size;
        final String[] items = new String[size = contacts.size()];
        final Image[] images = new Image[size];
        for (int i = 0; i < size; ++i) {
            final Contact contact = (Contact)this.searchResults.elementAt(i);
            final String accountId = contact.getAccountId();
            final String[] addresses = contact.getAddresses();
            // Compared by reference: only the followers array itself gets bare account ids.
            if (data == this.followersData) {
                items[i] = accountId;
            }
            else {
                items[i] = accountId + " - " + addresses[2] + " (" + addresses[3] + ")";
            }
            images[i] = Icons.iconTwitter;
        }
        final List searchList;
        (searchList = new List("Twitter", List.IMPLICIT, items, images)).setCommandListener(this);
        searchList.addCommand(this.backFromContacts);
        searchList.addCommand(this.openSearchCommand);
        this.searchList = searchList;
        Jalratro.setScreen(searchList);
    }
    
    /**
     * Builds a fresh list for any contact-style array. Which array was passed is tested by
     * reference identity, so callers must pass the field itself; that choice sets the row text,
     * the wrapping and the extra commands.
     */
    private void showContactList(final String[] data) {
        this.contacts = this.parseContacts(data);
        final int size;
        final String[] items = new String[size = this.contacts.size()];
        final Image[] images = new Image[size];
        for (int i = 0; i < size; ++i) {
            final Contact contact;
            final String accountId = (contact = (Contact)this.contacts.elementAt(i)).getAccountId();
            final String[] addresses = contact.getAddresses();
            if (data == this.followersData) {
                items[i] = accountId;
            }
            else {
                items[i] = accountId + " - " + addresses[2] + " (" + addresses[3] + ")";
            }
            images[i] = Icons.iconTwitter;
        }
        final List contactList = new List("Twitter", List.IMPLICIT, items, images);
        // Status texts can be long, so every list except followers wraps its rows.
        if (data != this.followersData) {
            contactList.setFitPolicy(List.TEXT_WRAP_ON);
        }
        contactList.setCommandListener(this);
        contactList.addCommand(this.backFromLists);
        contactList.addCommand(this.openFollowerCommand);
        contactList.setSelectCommand(this.openFollowerCommand);
        // Friends timeline may offer Hide me; followers get Direct Message (also the select
        // action) and Block; my timeline gets Delete.
        if (data == this.friendsTimelineData) {
            if (!this.hideSelf) {
                contactList.addCommand(this.hideMeCommand);
            }
        }
        else if (data == this.followersData) {
            contactList.addCommand(this.directMessageCommand);
            contactList.addCommand(this.blockCommand);
            contactList.setSelectCommand(this.directMessageCommand);
        }
        else if (data == this.myTimelineData) {
            contactList.addCommand(this.deleteStatusCommand);
        }
        this.contactList = contactList;
        Jalratro.setScreen(contactList);
        // The previous loader is cancelled before a new one is made for these contacts and this
        // list.
        if (this.photoLoader != null) {
            this.photoLoader.cancel();
        }
        this.photoLoader = new AvatarLoader(this.contacts, this.contactList);
    }
    
    /**
     * Reads the address layout {userId, avatarUrl, text, time, statusId} that parseContacts
     * builds.
     */
    private void showContactDetail(final Contact contact, final Command command) {
        final String[] addresses;
        final String text = (addresses = contact.getAddresses())[2];
        final Form form = new Form("Twitter");
        final StringItem fromItem;
        (fromItem = new StringItem("From", contact.getAccountId())).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        // Cached avatar bytes, when present, replace the From line with an image titled with the
        // display name.
        final byte[] cachedAvatar = AvatarLoader.getCachedAvatar(contact.getAccountId());
        if (cachedAvatar != null) {
            form.append(new ImageItem(contact.getDisplayName(), Image.createImage(cachedAvatar, 0, cachedAvatar.length), Item.LAYOUT_NEWLINE_AFTER, contact.getDisplayName()));
        }
        else {
            form.append(fromItem);
        }
        final StringItem whenItem;
        (whenItem = new StringItem("When", "About " + addresses[3])).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(whenItem);
        final StringItem messageItem;
        (messageItem = new StringItem("Message", text)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        form.append(messageItem);
        form.setCommandListener(this);
        form.addCommand(command);
        final int start = text.indexOf("http:");
        if (start != -1) {
            int end;
            if ((end = text.indexOf(" ", start)) == -1) {
                end = text.length();
            }
            this.linkUrl = text.substring(start, end);
            form.addCommand(this.openLinkCommand);
        }
        Jalratro.setScreen(form);
    }
    
    /**
     * Makes a new array with the count plus one, the new record (its field count first) at the
     * front, then every old element after the count. It stores the result in whichever field holds
     * data by reference. Example: {"1","5",a,b,c,d,e} plus {"5",v,w,x,y,z} gives
     * {"2","5",v,w,x,y,z,"5",a,b,c,d,e}.
     */
    private void addDataRow(final String[] data, final String[] row) {
        final Vector vector = new Vector();
        vector.addElement(new StringBuffer().append(Integer.parseInt(data[0]) + 1).toString());
        for (int i = 0; i < row.length; ++i) {
            vector.addElement(row[i]);
        }
        for (int j = 1; j < data.length; ++j) {
            vector.addElement(data[j]);
        }
        final String[] updated = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            updated[k] = (String)vector.elementAt(k);
        }
        // Only the my-timeline, followers, friends-timeline and sent arrays can be replaced here.
        if (data == this.myTimelineData) {
            this.myTimelineData = updated;
            return;
        }
        if (data == this.followersData) {
            this.followersData = updated;
            return;
        }
        if (data == this.friendsTimelineData) {
            this.friendsTimelineData = updated;
            return;
        }
        if (data == this.sentData) {
            this.sentData = updated;
        }
    }
    
    /**
     * Rebuilds editData without the record at targetIndex, using each record's field count to step
     * over its fields, and lowers the count by one. Example: {"2","2",a,b,"2",c,d} with
     * targetIndex 0 gives {"1","2",c,d}.
     */
    private void removeDataRow() {
        final Vector vector = new Vector();
        final int count = Integer.parseInt(this.editData[0]);
        vector.addElement(new StringBuffer().append(count - 1).toString());
        int n = 0;
        for (int i = 0; i < count; ++i) {
            try {
                final int fieldCount = Integer.parseInt(this.editData[++n]);
                // The skipped record's field count is read but not copied, so the step still moves
                // past its fields.
                if (i != this.targetIndex) {
                    vector.addElement(new StringBuffer().append(fieldCount).toString());
                }
                final int start = n;
                while (n < start + fieldCount) {
                    final String field = this.editData[++n];
                    if (i != this.targetIndex) {
                        vector.addElement(field);
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        final String[] updated = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            updated[k] = (String)vector.elementAt(k);
        }
        // The result goes back into whichever field shares editData's reference.
        if (this.editData == this.myTimelineData) {
            this.myTimelineData = updated;
            return;
        }
        if (this.editData == this.followersData) {
            this.followersData = updated;
            return;
        }
        if (this.editData == this.friendsTimelineData) {
            this.friendsTimelineData = updated;
            return;
        }
        if (this.editData == this.sentData) {
            this.sentData = updated;
            return;
        }
        if (this.editData == this.inboxData) {
            this.inboxData = updated;
        }
    }
    
    /**
     * Turns a record array into Contacts and remembers it in editData, so a later removeDataRow
     * edits the same array. The first seven fields of each record are userId, screen name, name,
     * avatar URL, text, time and status id. The screen name becomes the account id and the name
     * the display name; the rest become the addresses {userId, avatarUrl, text, time, statusId}.
     */
    private Vector parseContacts(final String[] editData) {
        this.editData = editData;
        final Vector vector = new Vector();
        final int count = Integer.parseInt(editData[0]);
        int n = 0;
        for (int i = 0; i < count; ++i) {
            try {
                ++n;
                final int fieldCount = Integer.parseInt(editData[n]);
                final int start = n;
                final Contact contact = new Contact();
                final String userId = editData[++n];
                final String screenName = editData[++n];
                final String name = editData[++n];
                final String avatarUrl = editData[++n];
                final String text = editData[++n];
                final String time = editData[++n];
                final String statusId = editData[++n];
                contact.setAccountId(screenName);
                contact.setDisplayName(name);
                contact.setAddresses(new String[] { userId, avatarUrl, text, time, statusId });
                // With Hide me on, friends-timeline entries whose name equals userName are left
                // out.
                if (editData == this.friendsTimelineData && this.hideSelf) {
                    if (!name.equals(this.userName)) {
                        vector.addElement(contact);
                    }
                }
                else {
                    vector.addElement(contact);
                }
                // skip any further fields of this record
                while (start + fieldCount > n) {
                    ++n;
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return vector;
    }
    
    /**
     * Builds a new, empty status form on each visit; the text is limited to 140 characters.
     */
    private void showStatusForm() {
        this.statusField = new TextField("What are you doing?", "", 140, 0);
        (this.statusForm = new Form("Twitter")).append(this.statusField);
        this.statusForm.setCommandListener(this);
        this.statusForm.addCommand(this.backFromLists);
        this.statusForm.addCommand(this.okStatusCommand);
        if (AppStore.getSetting(AppStore.statusHistorySuffix) != null) {
            this.statusForm.addCommand(this.favoritesCommand);
        }
        this.statusForm.addCommand(this.insertGpsCommand);
        Jalratro.setScreen(this.statusForm);
    }
    
    /**
     * Worker entry point; every command that needs the service starts a new Thread on this object,
     * with taskType set just before. Values of 1100 and above run under a progress screen and
     * return. 1000 logs in, then continues as a full load. 1 to 3 and 5 to 9 perform one action
     * and return. Any other value, including 4, runs the load sequence.
     */
    public final void run() {
        if (this.taskType >= 1100) {
            final ProgressScreen progressScreen;
            (progressScreen = new ProgressScreen()).showProgress("Initializing", this.mainList);
            try {
                // The switch has no default, so any other value of 1100 or above only shows and
                // then stops the progress screen.
                switch (this.taskType) {
                    case 1100: {
                        progressScreen.setProgressLabel("Loading topics");
                        final String[] topics;
                        // A null or empty result counts as nothing found.
                        if ((topics = this.service.runCommand(AppUtil.sessionId, new String[] { "508", "" })) == null || topics.length == 0) {
                            Jalratro.showMessage("No results returned for your search", this.parentDisplayable);
                            break;
                        }
                        onTopicsLoaded(topics);
                        break;
                    }
                    case 1101: {
                        progressScreen.setProgressLabel("Sending request");
                        final String[] results;
                        if ((results = this.service.runCommand(AppUtil.sessionId, new String[] { "509", (String)this.taskArgs[0] })) == null || results.length == 0) {
                            Jalratro.showMessage("No results returned", this.parentDisplayable);
                            break;
                        }
                        onSearchResult(results);
                        break;
                    }
                    case 1102: {
                        progressScreen.setProgressLabel("Uploading photo");
                        final String status = (String)this.taskArgs[1];
                        final boolean[] sites;
                        final boolean twitPic = (sites = (boolean[])this.taskArgs[2])[0];
                        final boolean mobyPicture = sites[1];
                        FileConnection fileConnection = null;
                        InputStream inputStream;
                        long fileSize;
                        // A String argument is a file path from the file form; anything else is
                        // captured photo bytes.
                        if (this.taskArgs[0] instanceof String) {
                            // The file is opened read-only through FileConnection, and its size
                            // comes from fileSize.
                            inputStream = (fileConnection = (FileConnection)Connector.open((String)this.taskArgs[0], Connector.READ)).openInputStream();
                            fileSize = fileConnection.fileSize();
                        }
                        else {
                            final byte[] photo = (byte[])this.taskArgs[0];
                            inputStream = new ByteArrayInputStream(photo);
                            fileSize = photo.length;
                        }
                        this.uploadPhoto(inputStream, fileSize, status, mobyPicture, twitPic);
                        inputStream.close();
                        if (fileConnection != null) {
                            fileConnection.close();
                        }
                        // After the upload the tab's parent screen is shown.
                        Jalratro.setScreen(this.parentDisplayable);
                        break;
                    }
                }
            }
            catch (Throwable t) {
                // Any failure in these tasks is shown on the main list, and the progress screen is
                // stopped after the try in either case.
                Jalratro.showMessage(t.getMessage(), this.mainList);
            }
            progressScreen.stopProgress();
            return;
        }
        if (this.taskType == 1000) {
            final ProgressScreen progressScreen;
            (progressScreen = new ProgressScreen()).showProgress("Connecting", this.mainList);
            try {
                // On a reconnect the old session is closed and cached data dropped; cancelled is
                // set meanwhile so an older load thread stops polling, then cleared for this load.
                if (this.connected) {
                    this.connected = false;
                    this.cancelled = true;
                    this.service.closeSession(AppUtil.sessionId);
                    this.resetLists();
                }
                this.cancelled = false;
                // Login request carrying the app's own account settings, the Twitter user and
                // password, and the tag "twitter".
                this.service.runCommand(AppUtil.sessionId, new String[] { "200", AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey), this.userName, this.password, "twitter" });
                this.connected = true;
                progressScreen.stopProgress();
                Jalratro.setScreen(this.mainList);
            }
            catch (Throwable t) {
                progressScreen.stopProgress();
                Jalratro.showMessage(t.getMessage(), this.mainList);
                return;
            }
            // Setting 0 makes the single-action checks below skip, so control reaches the load
            // sequence.
            this.taskType = 0;
        }
        if (this.taskType == 1) {
            try {
                final String status = this.statusField.getString();
                this.sendUpdate("update.status " + status);
                // The local row has field count 7, id "0", the user's name twice, an empty avatar
                // URL, "0 mins ago" and status id "0". The "0" id makes task 7 refuse to delete it
                // until a refresh.
                this.addDataRow(this.myTimelineData, new String[] { "7", "0", this.userName, this.userName, "", status, "0 mins ago", "0" });
                this.refreshLabels();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.statusForm);
            }
            return;
        }
        if (this.taskType == 2) {
            try {
                final String[] message = (String[])this.inboxMessages.elementAt(this.selectedIndex);
                // The reply goes to message[0], the sender's user id.
                this.sendUpdate("new.message " + message[0] + " " + this.messageField.getString());
                // sentList is set to null so showSent rebuilds it with this row.
                this.addDataRow(this.sentData, new String[] { "5", message[0], message[1], this.messageField.getString(), "0 mins ago", "0" });
                this.sentList = null;
                this.refreshLabels();
                Jalratro.showMessage("Message sent OK", this.inboxList);
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.inboxList);
            }
            return;
        }
        if (this.taskType == 3) {
            try {
                final String[] addresses = this.selectedContact.getAddresses();
                // addresses[0] holds the user id that parseContacts stored first.
                this.sendUpdate("new.message " + addresses[0] + " " + this.messageField.getString());
                this.addDataRow(this.sentData, new String[] { "5", addresses[0], this.selectedContact.getDisplayName(), this.messageField.getString(), "0 mins ago", "0" });
                this.refreshLabels();
                this.sentList = null;
                Jalratro.showMessage("Message sent OK", this.lastDisplayable);
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.lastDisplayable);
            }
            return;
        }
        if (this.taskType == 5) {
            try {
                this.sendUpdate("do.block " + this.targetContact.getAddresses()[0]);
                // List row, contact and data record are removed at the same index, so all three
                // stay aligned.
                this.contactList.delete(this.targetIndex);
                this.contacts.removeElementAt(this.targetIndex);
                // removeDataRow edits editData, which the last parseContacts pointed at the array
                // behind contactList.
                this.removeDataRow();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.contactList);
            }
            return;
        }
        if (this.taskType == 6) {
            try {
                this.sendUpdate("do.unfollow " + this.targetContact.getAddresses()[0]);
                this.friendsList.delete(this.targetIndex);
                this.friends.removeElementAt(this.targetIndex);
                // Only the roster and its list change; the follower data is left as loaded.
                this.refreshLabels();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.friendsList);
            }
            return;
        }
        if (this.taskType == 7) {
            try {
                final String[] addresses;
                // Status id "0" marks a row added locally by task 1, which has no server id yet.
                if ((addresses = this.targetContact.getAddresses())[4].equals("0")) {
                    Jalratro.showMessage("You need to do a refresh before you can delete this message", this.contactList);
                    return;
                }
                this.sendUpdate("del.status " + addresses[4]);
                this.contactList.delete(this.targetIndex);
                this.contacts.removeElementAt(this.targetIndex);
                this.removeDataRow();
                this.refreshLabels();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.contactList);
            }
            return;
        }
        if (this.taskType == 8) {
            try {
                final String[] message;
                // Rows added by tasks 2 and 3 also carry id "0".
                if ((message = (String[])this.sentMessages.elementAt(this.selectedIndex))[4].equals("0")) {
                    Jalratro.showMessage("You need to do a refresh before you can delete this message", this.sentList);
                    return;
                }
                this.sendUpdate("del.message " + message[4]);
                this.sentList.delete(this.selectedIndex);
                this.sentMessages.removeElementAt(this.selectedIndex);
                // targetIndex and editData point removeDataRow at the sent array, since these rows
                // are not held as Contacts.
                this.targetIndex = this.selectedIndex;
                this.editData = this.sentData;
                this.removeDataRow();
                this.refreshLabels();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.sentList);
            }
            return;
        }
        if (this.taskType == 9) {
            try {
                final String[] message = (String[])this.inboxMessages.elementAt(this.selectedIndex);
                this.sendUpdate("del.message " + message[4]);
                this.inboxList.delete(this.selectedIndex);
                this.inboxMessages.removeElementAt(this.selectedIndex);
                this.targetIndex = this.selectedIndex;
                // Inbox deletion does not check for id "0"; inbox rows are added only by showInbox
                // from server data.
                this.editData = this.inboxData;
                this.removeDataRow();
                this.refreshLabels();
            }
            catch (Throwable t) {
                Jalratro.showMessage(t.getMessage(), this.inboxList);
            }
            return;
        }
        try {
            // Task 4 clears cached data and labels and asks the server to refresh before loading.
            if (this.taskType == 4) {
                this.resetLists();
                this.refreshServer();
            }
            AppUtil.setBusy(true);
            // Polls every 500 ms until the roster is non-empty or Back is pressed.
            while (!this.cancelled && this.friends.size() == 0) {
                Thread.sleep(500L);
                this.friends = this.service.getRoster(AppUtil.sessionId);
                // Errors queued in GlobalEventQueue are thrown here, ending the load through the
                // catch below.
                if (GlobalEventQueue.hasErrors()) {
                    throw GlobalEventQueue.popError();
                }
            }
            // A one-element roster holding a String marks an empty roster; it is removed so the
            // count reads 0.
            if (this.friends.size() == 1 && this.friends.elementAt(0) instanceof String) {
                System.out.println("Empty Roster");
                this.friends.removeElementAt(0);
            }
            if (this.cancelled) {
                return;
            }
            this.setListLabel(6, this.labels[6] + " (" + this.friends.size() + ")");
            // Each kind of data is fetched, re-polled every 500 ms while the result is null, then
            // counted into its label; the cancelled checks between steps end the sequence after
            // Back.
            this.followersData = this.fetchFollowers();
            while (!this.cancelled && this.followersData == null) {
                Thread.sleep(500L);
                this.followersData = this.fetchFollowers();
            }
            if (this.cancelled) {
                return;
            }
            this.setListLabel(7, this.labels[7] + " (" + getCount(this.followersData) + ")");
            this.inboxData = this.fetchInbox();
            while (!this.cancelled && this.inboxData == null) {
                Thread.sleep(500L);
                this.inboxData = this.fetchInbox();
            }
            this.setListLabel(1, this.labels[1] + " (" + getCount(this.inboxData) + ")");
            if (this.cancelled) {
                return;
            }
            this.sentData = this.fetchSent();
            while (!this.cancelled && this.sentData == null) {
                Thread.sleep(500L);
                this.sentData = this.fetchSent();
            }
            this.setListLabel(2, this.labels[2] + " (" + getCount(this.sentData) + ")");
            this.friendsTimelineData = this.fetchFriendsTimeline();
            while (!this.cancelled && this.friendsTimelineData == null) {
                Thread.sleep(500L);
                this.friendsTimelineData = this.fetchFriendsTimeline();
            }
            this.setListLabel(3, this.labels[3] + " (" + getCount(this.friendsTimelineData) + ")");
            if (this.cancelled) {
                return;
            }
            int n = 0;
            this.myTimelineData = this.fetchMyTimeline();
            // My timeline gets at most five retries; if it is still null its label reads "(N/A)".
            while (!this.cancelled && this.myTimelineData == null && n++ < 5) {
                Thread.sleep(500L);
                this.myTimelineData = this.fetchMyTimeline();
            }
            if (this.myTimelineData == null) {
                this.setListLabel(8, this.labels[8] + " (N/A)");
            }
            else {
                this.setListLabel(8, this.labels[8] + " (" + getCount(this.myTimelineData) + ")");
            }
            if (this.cancelled) {
                return;
            }
            this.publicTimelineData = this.fetchPublicTimeline();
            while (!this.cancelled && this.publicTimelineData == null) {
                Thread.sleep(500L);
                this.publicTimelineData = this.fetchPublicTimeline();
            }
            // Stays null if the loop ended because of Back, so the label is only updated when data
            // arrived.
            if (this.publicTimelineData != null) {
                this.setListLabel(4, this.labels[4] + " (" + getCount(this.publicTimelineData) + ")");
            }
        }
        catch (Throwable t) {
            // Failures after Back are ignored. Otherwise the login form is shown with the message
            // and the session is closed, and any error from closing is ignored.
            if (!this.cancelled) {
                this.showLoginForm(AppStore.getSetting(AppStore.twitterSuffix), true);
                Jalratro.showMessage(t.getMessage(), this.loginForm);
                t.printStackTrace();
                try {
                    this.connected = false;
                    this.service.closeSession(AppUtil.sessionId);
                }
                catch (Exception ex) {}
            }
        }
        finally {
            // Busy is cleared on every exit from the try, including the early returns after Back.
            AppUtil.setBusy(false);
        }
        System.out.println("twitter thread exit");
    }
    
    /**
     * Drops loaded data and cached lists, so the next load and the next visit rebuild them, and
     * removes the counts from entries 6, 7, 1, 3 and 8.
     */
    private void resetLists() {
        this.setListLabel(6, this.labels[6]);
        this.setListLabel(7, this.labels[7]);
        this.setListLabel(1, this.labels[1]);
        this.setListLabel(3, this.labels[3]);
        this.setListLabel(8, this.labels[8]);
        this.friends = new Vector();
        this.followersData = null;
        this.myTimelineData = null;
        this.friendsTimelineData = null;
        this.inboxData = null;
        this.sentData = null;
        this.friendsList = null;
        this.inboxList = null;
        this.sentList = null;
    }
    
    /**
     * Recomputes the counts after local edits; the public timeline entry changes only when loaded,
     * and the topics entry (5) is left alone.
     */
    private void refreshLabels() {
        this.setListLabel(6, this.labels[6] + " (" + this.friends.size() + ")");
        this.setListLabel(7, this.labels[7] + " (" + getCount(this.followersData) + ")");
        this.setListLabel(1, this.labels[1] + " (" + getCount(this.inboxData) + ")");
        this.setListLabel(2, this.labels[2] + " (" + getCount(this.sentData) + ")");
        this.setListLabel(3, this.labels[3] + " (" + getCount(this.friendsTimelineData) + ")");
        this.setListLabel(8, this.labels[8] + " (" + getCount(this.myTimelineData) + ")");
        if (this.publicTimelineData != null) {
            this.setListLabel(4, this.labels[4] + " (" + getCount(this.publicTimelineData) + ")");
        }
    }
    
    /**
     * Returns 0 for null or for arrays shorter than two elements, otherwise the parsed count:
     * {"0"} gives 0 and {"3", ...} gives 3.
     */
    private static int getCount(final String[] data) {
        if (data == null || data.length < 2) {
            return 0;
        }
        return Integer.parseInt(data[0]);
    }
    
    /**
     * True only when the gpsEnabledKey setting is 0 and the platform reports a
     * microedition.location.version property.
     */
    private static boolean isGpsAvailable() {
        final String property = System.getProperty("microedition.location.version");
        if (AppStore.getIntSetting(AppStore.gpsEnabledKey) == 0 && property != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Shows the failure's message on the main list.
     */
    public final void onError(final Throwable t) {
        Jalratro.showMessage(t.getMessage(), this.mainList);
    }
    
    /**
     * Keeps the bytes for the upload and shows them in the upload form through the given Image.
     */
    public final void onImage(final byte[] photoBytes, final Image image, final String name) {
        this.photoBytes = photoBytes;
        this.showPhotoForm(image);
    }
    
    /**
     * Upload form for a captured photo: a status field, the two-site choice, and a preview. The
     * first site is always preselected and the second when its saved setting is 1. statusField is
     * replaced, so the upload reads this form's text.
     */
    private void showPhotoForm(final Image image) {
        final Form form = new Form("Twitter");
        form.append(this.statusField = new TextField("Status", "", 140, 0));
        this.siteChoice = new ChoiceGroup("Sites", ChoiceGroup.MULTIPLE, new String[] { "TwitPic", "MobyPicture" }, null);
        this.siteChoice.setSelectedIndex(0, true);
        if (AppStore.getIntSetting(AppStore.twitterPrefsKey) == 1) {
            this.siteChoice.setSelectedIndex(0, true);
        }
        if (AppStore.getIntSetting(AppStore.moybKey) == 1) {
            this.siteChoice.setSelectedIndex(1, true);
        }
        form.append(this.siteChoice);
        form.append(new ImageItem("Photo", image, Item.LAYOUT_NEWLINE_BEFORE, "Photo"));
        form.setCommandListener(this);
        form.addCommand(this.uploadPhotoCommand);
        form.addCommand(this.backFromLists);
        Jalratro.setScreen(form);
    }
    
    /**
     * Upload form for a chosen file, built like showPhotoForm but without a preview; the path is
     * kept for the OK command.
     */
    public final void onFileChosen(final String photoPath) {
        this.photoPath = photoPath;
        final Form form = new Form("Twitter");
        form.append(this.statusField = new TextField("Status", "", 140, 0));
        form.append("Your photo is now ready to upload, please enter your status message");
        this.siteChoice = new ChoiceGroup("Sites", ChoiceGroup.MULTIPLE, new String[] { "TwitPic", "MobyPicture" }, null);
        this.siteChoice.setSelectedIndex(0, true);
        if (AppStore.getIntSetting(AppStore.twitterPrefsKey) == 1) {
            this.siteChoice.setSelectedIndex(0, true);
        }
        if (AppStore.getIntSetting(AppStore.moybKey) == 1) {
            this.siteChoice.setSelectedIndex(1, true);
        }
        form.append(this.siteChoice);
        form.setCommandListener(this);
        form.addCommand(this.uploadFileCommand);
        form.addCommand(this.backFromLists);
        Jalratro.setScreen(form);
    }
    
    /**
     * Returns to the list tied to actionType, with the same mapping as onConfirm, but starts no
     * task.
     */
    public final void showScreen(final Displayable displayable) {
        switch (this.actionType) {
            case 0:
            case 2: {
                Jalratro.setScreen(this.contactList);
                return;
            }
            case 1: {
                Jalratro.setScreen(this.friendsList);
                return;
            }
            case 3: {
                Jalratro.setScreen(this.sentList);
                return;
            }
            case 4: {
                Jalratro.setScreen(this.inboxList);
                break;
            }
        }
    }
    
    /**
     * Maps actionType to a worker task: 0 to 5 (block), 1 to 6 (unfollow), 2 to 7 (delete status),
     * 3 to 8 (delete sent), 4 to 9 (delete inbox). The list is shown at once, and the worker edits
     * it afterwards.
     */
    public final void onConfirm() {
        switch (this.actionType) {
            case 0: {
                this.taskType = 5;
                new Thread(this).start();
                Jalratro.setScreen(this.contactList);
                return;
            }
            case 1: {
                this.taskType = 6;
                new Thread(this).start();
                Jalratro.setScreen(this.friendsList);
                return;
            }
            case 2: {
                this.taskType = 7;
                new Thread(this).start();
                Jalratro.setScreen(this.contactList);
                return;
            }
            case 3: {
                this.taskType = 8;
                new Thread(this).start();
                Jalratro.setScreen(this.sentList);
                return;
            }
            case 4: {
                this.taskType = 9;
                new Thread(this).start();
                Jalratro.setScreen(this.inboxList);
                break;
            }
        }
    }
    
    /**
     * Each fetch helper sends one command code and returns the raw array; run treats null as not
     * ready yet and asks again.
     */
    private String[] fetchFollowers() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "501" });
    }
    
    private String[] fetchPublicTimeline() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "502" });
    }
    
    private String[] fetchFriendsTimeline() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "500" });
    }
    
    private String[] fetchMyTimeline() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "504" });
    }
    
    private String[] fetchInbox() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "505" });
    }
    
    private String[] fetchSent() throws Exception {
        return this.service.runCommand(AppUtil.sessionId, new String[] { "506" });
    }
    
    /**
     * Sends an action text such as "del.status <id>" as the second element and ignores the reply;
     * failures are thrown to the caller's catch.
     */
    private void sendUpdate(final String s) throws Exception {
        this.service.runCommand(AppUtil.sessionId, new String[] { "503", s });
    }
    
    /**
     * Sent by the refresh task before the reload; its reply is ignored.
     */
    private void refreshServer() throws Exception {
        this.service.runCommand(AppUtil.sessionId, new String[] { "507" });
    }
    
    /**
     * Uploads the stream to the chosen sites and may post the result as a status.
     */
    private void uploadPhoto(final InputStream inputStream, final long size, final String status, final boolean mobyPicture, final boolean twitPic) throws Exception {
        final String[] split = AppUtil.split(AppStore.getSetting(AppStore.twitterSuffix), ",");
        // Query in the same &tu/&tp/&ts layout as the file-browser upload, carrying the user's own
        // status text.
        final String query = "&tu=" + AppUtil.urlEncode(split[0]) + "&tp=" + AppUtil.urlEncode(split[1]) + "&ts=" + AppUtil.urlEncode(status);
        // With the second site chosen, the upload sends the query and posts the returned id only
        // if the first site is also chosen. Because OK requires at least one site, the else branch
        // means the first site alone: that upload has no query, and its id is always posted.
        if (mobyPicture) {
            final String uploadId = AppUtil.uploadFacebookPhotoWithId(inputStream, size, query);
            if (twitPic) {
                this.sendUpdate("upload.picture" + " " + uploadId.trim() + " 1 " + status.trim());
            }
        }
        else {
            final String uploadId = AppUtil.uploadFacebookPhoto(inputStream, size);
            this.sendUpdate("upload.picture" + " " + uploadId.trim() + " 1 " + status.trim());
        }
    }
}
