/*
 * Runs the chat room screens of a MIDP client: a main menu with Public, Private, Favorites and
 * Over 18 rows (three rows in conference mode), category and room lists, the chat form, occupant
 * lists, and private text and voice prompts. commandAction first offers each command to
 * handleMenuCommand and then matches it by identity against its own Command fields. Network work
 * is not done on the UI thread: runAction stores a code in pendingAction and starts a Thread on
 * this same object, and run() picks its branch from that code. Codes of 100 and up go to
 * performAction, 1 sends a message, 2 drops a declined voice message, and 0 starts the loop that
 * polls GlobalEventQueue for currentRoom and rewrites the chat form's text. The UI thread and
 * these worker threads share currentRoom, rooms, roomUsers, privateMode, typing and stopRequested
 * without locks.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.ChatRoom;
import com.jalratro.service.IMMessage;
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
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A single object is the command listener, the item-state listener and the body of every worker
 * Thread, so all threads it starts read and write the same fields.
 */
public final class ChatRoomManager
implements CommandListener, Runnable, FormCallback, ItemStateListener, TabScreen
{
	/**
	 * Holds the object built last: the constructor assigns it, and getInstance builds one only
	 * when nothing has been built yet.
	 */
	private static ChatRoomManager instance;
	/**
	 * Set by the back commands and stop(). The polling loop checks it each pass and ends when it
	 * is true. loadRooms() and a room join clear it before starting a new loop.
	 */
	private boolean stopRequested;
	/**
	 * The polling thread started last. An earlier one ends its loop at its next pass and closes
	 * the room it polled, not the one joined since.
	 */
	private Thread poller;
	/**
	 * Static owner id given through setOwnerId. The edit and delete commands compare it with a
	 * room's getOwnerId() to decide whether the user may change that room.
	 */
	private static int ownerId;
	private List roomList;
    /**
     * Room objects in the same order as the rows of roomList. Selected list indexes are used
     * directly as indexes into this vector, so both must be rebuilt together (loadRooms followed
     * by showRoomList).
     */
    private Vector rooms;
    /**
     * Rebuilt by buildChatForm with the message field as item 0 and a string item as item 1. run()
     * casts item 1 to StringItem when it echoes a sent line and on every polling pass.
     */
    private Form chatForm;
    private TextField messageField;
    private TextField roomNameField;
    private ChatRoom currentRoom;
    /**
     * Text handed from the UI thread to the sending thread. Send and private send fill it before
     * starting a thread with pendingAction 1.
     */
    private String outgoingMessage;
    /**
     * Chooses findRooms or getPrivateRooms when loading, which commands the room list and chat
     * form offer, and where Back from a chat goes.
     */
    private boolean publicRooms;
    /**
     * Set only for the Over 18 menu row. Category ids sent with it on are negated, for example
     * category 4 becomes -4.
     */
    private boolean over18;
    /**
     * Id of the category opened last, taken from AppUtil.categories by handleMenuCommand and used
     * by actions 113 and 100.
     */
    private int categoryId;
    /**
     * User names returned by runCommand for the current room. contactList rows are built from this
     * array, so a row index is also an index into it.
     */
    private String[]  roomUsers;
    private Command backCommand;
    private Command backFromBookmarksCommand;
    private Command backFromChatCommand;
    private Command chatCommand;
    private Command editCommand;
    private Command bookmarkCommand;
    private Command createCommand;
    private Command deleteCommand;
    private Command deleteBookmarkCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command saveCommand;
    private Command cancelCommand;
    private Command sendCommand;
    private Command occupantsCommand;
    private Command ownerCommand;
    private Command voiceToggleCommand;
    private Command okCommand;
    private Command backToCategoriesCommand;
    private List contactList;
    private Command addContactCommand;
    private Command privateChatCommand;
    private Command privateVoiceChatCommand;
    private Command userProfileCommand;
    private Command reportAbuseCommand;
    private Command backToUsersCommand;
    private Command acceptVoiceCommand;
    private Command declineVoiceCommand;
    /**
     * While true the polling loop only sleeps, and sendMessage sends to privateReplyTo instead of
     * the room. The occupants, private message and voice prompts set it, and their commands clear
     * it.
     */
    private boolean privateMode;
    /**
     * Private messages the polling loop has taken out of the room stream, waiting to be shown one
     * at a time by showPrivateReply.
     */
    private Vector pendingPrivateMessages;
    private TextField privateMessageField;
    private String privateReplyTo;
    private Command privateSendCommand;
    private Command privateCancelCommand;
    /**
     * Incoming voice messages. The head is shown by showVoiceAlert and removed only by the accept
     * or decline command.
     */
    private Vector voiceMessageQueue;
    private String reportedUser;
    /**
     * Work code read by run() when a thread starts: 0 polls, 1 sends, 2 drops a voice message, and
     * 100 and above go to performAction's switch.
     */
    private int pendingAction;
    private RemoteChatClient imService;
    /**
     * Screen shown before the main menu, restored by Back from the main menu and used behind the
     * still-loading message.
     */
    private Displayable previousDisplayable;
    private Form searchForm;
    private TextField searchField;
    /**
     * Set by itemStateChanged while the chat message field holds text. The polling loop waits in
     * half-second steps as long as it is true.
     */
    private boolean typing;
    private List mainMenu;
    private List categoryList;
    private Command openCommand;
    private Command parentalControlCommand;
    private Command openCategoryCommand;
	private Command verifyAgeCommand;
	private Command backToMainCommand;
	/**
	 * Passed to PipeRecord.valueFor when the category list is labelled, so the Over 18 row can
	 * show different counts from the Public row.
	 */
	private boolean adultMode;
	private Command verifyCommand;
	private Command backFromVerifyCommand;
	/**
	 * Value that is written to the over18 setting after a successful ID check, and compared with
	 * that setting before the check is offered again.
	 */
	private int ageVerifiedMark;
	private TextField idNumberField;
	private Form verifyAgeForm;

    /**
     * Builds every command once, so commandAction can tell them apart by reference. Several
     * commands share a label such as Back or Yes but are distinct objects, one per screen.
     */
    public ChatRoomManager()
    {
        pendingPrivateMessages = new Vector();
        new Command("Search", Command.ITEM, 2);
        ageVerifiedMark = 6;
        verifyAgeCommand = new Command("Verify age", Command.ITEM, 3);
        backToMainCommand = new Command("Back", Command.BACK, 0);
        verifyCommand = new Command("Verify", Command.ITEM, 1);
        backFromVerifyCommand = new Command("Back", Command.BACK, 0);
        openCommand = new Command("Open", Command.ITEM, 1);
        parentalControlCommand = new Command("Parental Control", Command.ITEM, 2);
        openCategoryCommand = new Command("Open", Command.ITEM, 1);
        privateSendCommand = new Command("Send", Command.ITEM, 1);
        privateCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        voiceMessageQueue = new Vector();
        outgoingMessage = "";
        roomUsers = new String[0];
        // backCommand is put on both the main menu and the non-bookmark room list, and
        // commandAction tells the two apart by the displayable it receives.
        backCommand = new Command("Back", Command.BACK, 0);
        backFromBookmarksCommand = new Command("Back", Command.BACK, 0);
        backFromChatCommand = new Command("Back", Command.BACK, 0);
        chatCommand = new Command("Chat", Command.ITEM, 1);
        editCommand = new Command("Edit", Command.ITEM, 2);
        bookmarkCommand = new Command("Bookmark", Command.ITEM, 2);
        createCommand = new Command("Create new", Command.ITEM, 3);
        deleteCommand = new Command("Delete", Command.ITEM, 4);
        deleteBookmarkCommand = new Command("Delete", Command.ITEM, 4);
        yesCommand = new Command("Yes", Command.SCREEN, 0);
        noCommand = new Command("No", Command.SCREEN, 1);
        saveCommand = new Command("Save", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        sendCommand = new Command("Send", Command.ITEM, 1);
        occupantsCommand = new Command("Occupants", Command.ITEM, 2);
        ownerCommand = new Command("Owner", Command.ITEM, 3);
        okCommand = new Command("OK", Command.ITEM, 1);
        backToCategoriesCommand = new Command("Back", Command.BACK, 0);
        addContactCommand = new Command("Add to contacts", Command.ITEM, 0);
        privateChatCommand = new Command("Private chat", Command.ITEM, 1);
        privateVoiceChatCommand = new Command("Private VoiceChat", Command.ITEM, 2);
        userProfileCommand = new Command("User profile", Command.ITEM, 3);
        reportAbuseCommand = new Command("Report abuse", Command.ITEM, 4);
        backToUsersCommand = new Command("Back", Command.BACK, 0);
        acceptVoiceCommand = new Command("Yes", Command.SCREEN, 0);
        declineVoiceCommand = new Command("No", Command.CANCEL, 1);
        // Registers this object as the one getInstance returns, replacing any earlier one.
        instance = this;
    }

    public final Image getImage()
    {
        return Icons.iconChatRoom;
    }

    public final String getTitle()
    {
        // Conference mode only changes the tab title here; showMainMenu changes the rows for it
        // separately.
        return Jalratro.conferenceMode ? "Forums" : "Chatrooms";
    }

    public final void setService(RemoteChatClient remoteservice)
    {
        imService = remoteservice;
    }

    /**
     * Remembers the calling screen for the main menu's Back command before the menu is built.
     */
    public final void show(Displayable displayable)
    {
        previousDisplayable = displayable;
        showMainMenu();
    }

    public static ChatRoomManager getInstance()
    {
        // Builds a manager only when none exists, and the constructor itself stores the new object
        // in instance.
        if(instance == null)
        {
            System.out.println("IMFactory instance==null");
            instance = new ChatRoomManager();
        }
        return instance;
    }

    private String[] buildReportRequest()
    {
        // Three-string request for action 108: the number 90 as text, the current room's name and
        // the user picked in the occupant list.
        return (new String[] {
            String.valueOf(90), currentRoom.getName(), reportedUser
        });
    }

    public final void endPrivateMode()
    {
        privateMode = false;
    }

    public final String getPrivateReplyTo()
    {
        // Logs the value before returning it; callers use it as the target of private text, voice
        // chat and profile lookups.
        System.out.println((new StringBuffer()).append("privateReplyTo=").append(privateReplyTo).toString());
        return privateReplyTo;
    }

    /**
     * Rooms are matched on getRoomId(), the same value getCurrentRoomId() passes as the room
     * id. Action 112 then sends the RoomMembersForm selection to the server.
     */
    public final void updateRoom(ChatRoom chatroom)
    {
        int size = rooms.size();
        for(int i = 0; i < size; i++)
        {
            ChatRoom existing = (ChatRoom)rooms.elementAt(i);
            // There is no break, so every loaded room with a matching id gets the new member ids,
            // not just the first.
            if(existing.getRoomId() == chatroom.getRoomId())
                existing.setMemberIds(chatroom.getMemberIds());
        }

        // The server update runs on a worker thread, which then reads the selection back from
        // RoomMembersForm.
        runAction(112);
    }

    private void loadRooms(Vector vector, boolean noThread)
    {
        // Replaces the room vector that list indexes refer to; showRoomList must follow before a
        // row is picked.
        rooms = vector;
        stopRequested = false;
        // Resetting pendingAction to 0 before the start matters: the new thread reads it in run()
        // and takes the polling branch only when it is below 1.
        pendingAction = 0;
        // With noThread true the list is only stored, for lists that are shown without a joined
        // room, such as bookmarks.
        if(!noThread)
            (poller = new Thread(this)).start();
    }

    public static void setOwnerId(int id)
    {
        // Static, so the value outlives any single manager object.
        ownerId = id;
    }

    private int getCurrentRoomId()
    {
        // Used by action 101 to name the room to delete on the server.
        return currentRoom.getRoomId();
    }

    private String getCurrentRoomKey()
    {
        // Rooms are addressed on the server by name with spaces turned into underscores, for
        // example "Main Hall" becomes "Main_Hall". Join, leave, occupants, send and delete all use
        // this key.
        String s = currentRoom.getName();
        return s.replace(' ', '_');
    }

    private boolean isSingleRoomPublic()
    {
        // True when the loaded list has at most one room and is public, the case in which action
        // 113 joins a room directly.
        return rooms.size() <= 1 && publicRooms;
    }

    private void stop()
    {
        stopRequested = true;
    }

    private String getNewRoomName()
    {
        // Apostrophes become underscores before the name is filtered and sent, for example "Bob's
        // room" becomes "Bob_s room".
        return roomNameField.getString().replace('\'', '_');
    }

    private String takeOutgoingText()
    {
        // Returns the text to send and resets the matching input state.
        String s;
        if(privateMode)
        {
            // The private field is read and then cleared, and private mode ends so the polling
            // loop resumes.
            s = privateMessageField.getString();
            privateMode = false;
            privateMessageField.setString("");
            return s;
        } else
        {
            // Clearing typing lets the polling loop, if it is waiting on it, refresh the form
            // again.
            typing = false;
            return outgoingMessage;
        }
    }

    private void removeCurrentRoom()
    {
        // Removes by the currentRoom reference; this is a no-op if that object was already
        // removed.
        rooms.removeElement(currentRoom);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Main menu, category and age verification commands are handled there first; when it
        // returns true nothing below runs.
        if(handleMenuCommand(command, displayable))
            return;
        if(command == backCommand)
        {
            // Setting the flag ends the polling loop at its next pass, whichever screen the Back
            // came from.
            stopRequested = true;
            // On the room list Back returns to the main menu; on the main menu it returns to the
            // screen that opened this tab.
            if(displayable == roomList)
            {
                showMainMenu();
            } else
            {
                Jalratro.setScreen(previousDisplayable);
            }
            
        } else
        if(command == HelpScreen.helpCommand)
            HelpScreen.show(4, mainMenu);
        else
        if(command == backFromBookmarksCommand)
            Jalratro.setScreen(mainMenu);
        else
        if(command == backFromChatCommand)
        {
            // Stops polling. A public room returns to the categories, a private one or a bookmark
            // to the room list.
            stopRequested = true;
            if(publicRooms && mainMenu.getSelectedIndex() != 2)
                Jalratro.setScreen(categoryList);
            else
                Jalratro.setScreen(roomList);
        } else
        if(command == sendCommand)
        {
            // A missing field or empty text is ignored with no alert.
            if(messageField == null || messageField.getString().length() == 0)
                return;
            outgoingMessage = messageField.getString();
            messageField.setString("");
            // Code 1 makes the new thread echo and send the message instead of polling. The thread
            // is not stored in poller, so it never enters the loop.
            pendingAction = 1;
            (new Thread(this)).start();
        } else
        if(command == occupantsCommand)
        {
            // Private mode pauses the polling loop while the occupant list is fetched and shown.
            privateMode = true;
            runAction(102);
        } else
        if(command == ownerCommand)
        {
            // The room topic is shown as the creator, with a fixed name when the topic is null.
            String s = currentRoom.getTopic();
            if(s == null)
                s = "Chatwave";
            Jalratro.showMessage((new StringBuffer()).append("Chatroom created by ").append(s).toString(), chatForm);
        } else
        if(command == bookmarkCommand)
        {
            
        	// Row 0 of the main menu is Public, so the category branch below applies only when the
        	// category list came from that row.
        	int menuIndex = mainMenu.getSelectedIndex();
            ChatRoom chatroom = new ChatRoom();
            // The category list of menu row 0 (Public) bookmarks the selected category as
            // "<label>_chatroom". Over-18 rooms cannot be bookmarked. Room lists bookmark the
            // selected room object itself.
            if(menuIndex == 0 && displayable == categoryList)
            {
                int categoryIndex = categoryList.getSelectedIndex();
                if(categoryIndex == -1)
                    return;
                PipeRecord categories[] = AppUtil.categories;
                // For example a category labelled Sports becomes a bookmark named
                // "Sports_chatroom" that carries the category id.
                chatroom.setName((new StringBuffer()).append(categories[categoryIndex].label).append("_chatroom").toString());
                chatroom.setCategoryId(categories[categoryIndex].id);
            } else
            if(over18)
            {
                Jalratro.showMessage("You cannot bookmark this type of chatroom", categoryList);
                return;
            } else
            {
                // A room row is bookmarked as the same object held in rooms.
                int roomIndex = roomList.getSelectedIndex();
                if(roomIndex == -1)
                    return;
                chatroom = (ChatRoom)rooms.elementAt(roomIndex);
            }
            System.out.println((new StringBuffer()).append("Bookmarked: ").append(chatroom.getName()).toString());
            // A false return means the store already had this room, which is reported as an
            // existing bookmark.
            boolean added = AppStore.addChatRoom(chatroom);
            Jalratro.showMessage(added ? "Bookmark Added OK" : "Bookmark already exists", displayable);
        } else
        if(command == deleteBookmarkCommand)
        {
            // Without a selection the user only hears an error sound.
            int selectedIndex = roomList.getSelectedIndex();
            if(selectedIndex == -1)
            {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            ChatRoom bookmark = (ChatRoom)rooms.elementAt(selectedIndex);
            // The row leaves the list and the bookmark leaves AppStore.
            roomList.delete(selectedIndex);
            AppStore.removeChatRoom(bookmark);
        }
        if(command == okCommand)
        {
            // Search text must be at least three characters: "ab" only sounds an error, while
            // "abc" starts action 109.
            String searchText = searchField.getString();
            if(searchText.length() < 3)
            {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            } else
            {
                runAction(109);
                
                return;
            }
        } else
        if(command == backToCategoriesCommand)
        {
            Jalratro.setScreen(categoryList);
        } else
        if(command == chatCommand)
        {
            // Clearing currentRoom first makes a running poller sleep until the join sets a new
            // room.
            currentRoom = null;
            int selectedIndex = roomList.getSelectedIndex();
            if(selectedIndex == -1)
            {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            ChatRoom selectedRoom = (ChatRoom)rooms.elementAt(selectedIndex);
            // A bookmark (menu row 2) opens as public unless it is a private room, which has an
            // owner.
            if(mainMenu.getSelectedIndex() == 2)
                publicRooms = selectedRoom.getOwnerId() == 0;
            // The join key is the stored name lowercased with spaces as underscores, for example
            // "Main Hall" becomes "main_hall".
            String roomKey = selectedRoom.getName();
            roomKey = roomKey.toLowerCase();
            roomKey = roomKey.replace(' ', '_');
            // A new room object carrying only the key and the topic becomes currentRoom; the topic
            // is kept for the Owner command.
            ChatRoom joinRoom = new ChatRoom();
            joinRoom.setName(roomKey);
            joinRoom.setTopic(selectedRoom.getTopic());
            currentRoom = joinRoom;
            // Action 110 joins on a worker thread and starts a new poller when the join succeeds.
            runAction(110);
        } else
        if(command == editCommand)
        {
            int selectedIndex = roomList.getSelectedIndex();
            if(selectedIndex == -1)
            {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            currentRoom = (ChatRoom)rooms.elementAt(selectedIndex);
            // Only rooms whose owner id equals the id given to setOwnerId can be edited or deleted.
            if(currentRoom.getOwnerId() != ownerId)
            {
                Jalratro.showMessage("You are not the owner of this chat room", roomList);
                return;
            }
            // RoomMembersForm edits the room's members; its result comes back through updateRoom.
            RoomMembersForm.getInstance().show(currentRoom);
        } else
        if(command == createCommand)
            showNewRoomForm();
        else
        if(command == saveCommand)
        {
            String s = roomNameField.getString();
            // Names must have at least four characters: "abc" is rejected, "abcd" starts action
            // 100.
            if(s.length() < 4)
            {
                Jalratro.showMessage("Chat room name too short", displayable);
                return;
            } else
            {

                runAction(100);
                return;
            }
        } else
        if(command == cancelCommand)
            Jalratro.setScreen(roomList);
        else
        if(command == deleteCommand)
        {
            int selectedIndex = roomList.getSelectedIndex();
            if(selectedIndex == -1)
            {
                Jalratro.playAlertSound(AlertType.ERROR);
                return;
            }
            currentRoom = (ChatRoom)rooms.elementAt(selectedIndex);
            if(currentRoom.getOwnerId() != ownerId)
            {
                Jalratro.showMessage("You are not the owner of this chat room", roomList);
                return;
            }
            // Deleting first asks for confirmation; the Yes and No commands of this alert are
            // handled below.
            Alert alert = new Alert("Delete");
            alert.setString("Are you sure you want to delete this item");
            alert.setType(AlertType.CONFIRMATION);
            // The alert stays until a command is chosen.
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
            alert.setCommandListener(this);
            Jalratro.showAlert(alert, roomList);
        }
        if(command == yesCommand)
        {
            // The row is read again when Yes is chosen, and currentRoom is taken from it before
            // the row leaves rooms and the list, so action 101 can still use its id and key.
            int selectedIndex = roomList.getSelectedIndex();
            currentRoom = (ChatRoom)rooms.elementAt(selectedIndex);
            rooms.removeElementAt(selectedIndex);
            roomList.delete(selectedIndex);
            runAction(101);
        } else
        if(command == noCommand)
            Jalratro.setScreen(roomList);
        if(command == privateSendCommand)
        {

            // The chat form is shown again at once while the send runs in the background.
            showChatForm();
            // privateMode is still set here, so the sending thread skips the room echo and
            // sendMessage takes its private branch.
            if(privateMessageField.getString().length() > 0)
            {
                outgoingMessage = privateMessageField.getString();
                privateMessageField.setString("");
                pendingAction = 1;
                (new Thread(this)).start();
            }
            return;
        }
        if(command == privateCancelCommand || command == backToUsersCommand)
        {
            // Clearing private mode lets the polling loop refresh the chat form again.
            privateMode = false;
            showChatForm();
        } else
        if(command == privateChatCommand || command == privateVoiceChatCommand)
        {
            // contactList was built from roomUsers, so the selected row index is also an index
            // into it.
            int selectedIndex = contactList.getSelectedIndex();
            if(selectedIndex != -1)
            {
                // privateMode stays set from the Occupants command, so polling stays paused while
                // the private chat is opened.
                privateReplyTo = roomUsers[selectedIndex];
                if(command == privateVoiceChatCommand)
                {
                    System.out.println((new StringBuffer()).append("privateVoiceCmd: privateReplyTo=").append(privateReplyTo).toString());
                    VoiceChatController voicechatcontroller = VoiceChatController.getInstance();
                    voicechatcontroller.setPrivateChat(true);
                    voicechatcontroller.startChatWithId(chatForm, 0, false);
                } else
                {
                    showPrivateMessage();
                }
            }
        } else
        if(command == addContactCommand)
        {
            int selectedIndex = contactList.getSelectedIndex();
            if(selectedIndex != -1)
            {
                // Underscores become spaces before the name is added as a contact, for example
                // "john_doe" becomes "john doe".
                privateReplyTo = roomUsers[selectedIndex].replace('_', ' ');
                Object args[] = {
                    privateReplyTo
                };
                AppUtil.startTask(72, contactList, args);
            }
        } else
        if(command == userProfileCommand)
        {
            int selectedIndex = contactList.getSelectedIndex();
            if(selectedIndex != -1)
            {
                // The profile is fetched by action 104, which reads privateReplyTo through
                // getPrivateReplyTo.
                privateReplyTo = roomUsers[selectedIndex];
                runAction(104);
            }
        } else
        if(command == acceptVoiceCommand)
        {
            showChatForm();
            // Accepting takes the voice message at the head of the queue, which is the one
            // showVoiceAlert displayed.
            Message message = (Message)voiceMessageQueue.elementAt(0);
            voiceMessageQueue.removeElementAt(0);
            VoiceChatController.getInstance().setReplyMessage(message, true);
            VoiceChatController.getInstance().setPrivateChat(true);
            VoiceChatController.getInstance().reloadReply();
            // The sender becomes the reply target, and clearing private mode lets polling resume.
            privateReplyTo = message.getSender();
            privateMode = false;
        } else
        if(command == declineVoiceCommand)
        {
            showChatForm();
            // Code 2 makes the new thread remove the queue head and report it through
            // deleteMessage.
            pendingAction = 2;
            (new Thread(this)).start();
            privateMode = false;
            showChatForm();
        } else
        if(command == voiceToggleCommand)
        {
            // Flips the stored setting between "0" and "1". With 0 the form offers "Disable
            // VoiceChat", and the polling loop discards voice messages while it is 1.
            int voipSetting = AppStore.getIntSetting(AppStore.voipKey);
            AppStore.putSetting(AppStore.voipKey, voipSetting != 0 ? "0" : "1");
            // The form is rebuilt so the toggle's label matches the new setting.
            buildChatForm(true);
        } else
        if(command == reportAbuseCommand)
        {
            int selectedIndex = contactList.getSelectedIndex();
            if(selectedIndex != -1)
            {
                // The user is remembered for buildReportRequest; a confirmed dialog calls
                // onConfirm, which runs action 108.
                reportedUser = roomUsers[selectedIndex];
                ConfirmDialog.confirm("Are you sure you want to report this user?", this, contactList);
            }
        }
    }

    /**
     * Shows room occupants as an implicit list. Selecting a row starts a private chat.
     */
    private void showContacts()
    {
        // Every user row gets the same contact icon.
        Image images[] = new Image[roomUsers.length];
        for(int i = 0; i < roomUsers.length; i++)
            images[i] = Icons.iconPersonContact;

        // The list rows are roomUsers in order, which the private chat, contact, profile and
        // report commands rely on.
        contactList = new List(currentRoom.getName(), List.IMPLICIT, roomUsers, images);
        contactList.setCommandListener(this);
        contactList.addCommand(backToUsersCommand);
        contactList.addCommand(privateChatCommand);
        contactList.setSelectCommand(privateChatCommand);
        contactList.addCommand(privateVoiceChatCommand);
        contactList.addCommand(addContactCommand);
        contactList.addCommand(userProfileCommand);
        // Report abuse is offered only with content control on and outside the distributor build.
        if(!Jalratro.distributorBuild && AppUtil.isContentControlEnabled())
            contactList.addCommand(reportAbuseCommand);
        Jalratro.setScreen(contactList);
    }

    private void showNewRoomForm()
    {
        Form form = new Form((new StringBuffer()).append(Jalratro.appTitle).append(" - new room").toString());
        // Room names are limited to 25 characters by the field.
        roomNameField = new TextField("Room name", "", 25, TextField.ANY);
        form.append(roomNameField);
        StringItem stringitem = new StringItem("Help", "Enter the name you want to call your new chat room, then select Save");
        stringitem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        form.append(stringitem);
        form.addCommand(saveCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    public final void showChatForm()
    {
        Jalratro.setScreen(chatForm);
    }

    private void showChatRoom()
    {
        buildChatForm(false);
    }

    private void buildChatForm(boolean refresh)
    {
        // A new form has an empty message field, so the typing flag is reset with it.
        typing = false;
        String s = currentRoom.getName();
        // The title shows the room name with underscores as spaces, for example "main_hall"
        // becomes "main hall".
        chatForm = new Form(s.replace('_', ' '));
        chatForm.setItemStateListener(this);
        // The message field must stay item 0 so the text block appended next is item 1, which
        // run() reads and replaces.
        messageField = new TextField("Message", "", 500, TextField.ANY);
        messageField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        chatForm.append(messageField);
        // The text block first lists the users from roomUsers, one per line under a heading, and
        // the polling loop later replaces it with messages.
        StringBuffer stringbuffer = new StringBuffer();
        if(roomUsers.length > 0)
        {
            stringbuffer.append("[Users currently in room:]\n");
            for(int i = 0; i < roomUsers.length; i++)
            {
                stringbuffer.append(roomUsers[i]);
                stringbuffer.append("\n");
            }

        }
        chatForm.append(stringbuffer.toString());
        chatForm.setCommandListener(this);
        chatForm.addCommand(sendCommand);
        // Public rooms get Occupants and the voice toggle; private rooms get Owner instead.
        if(publicRooms)
        {
            chatForm.addCommand(occupantsCommand);
            int voipSetting = AppStore.getIntSetting(AppStore.voipKey);
            // The label names the action the toggle will perform, derived from the stored setting.
            if(voipSetting == 0)
                voiceToggleCommand = new Command("Disable VoiceChat", Command.ITEM, 3);
            else
                voiceToggleCommand = new Command("Enable VoiceChat", Command.ITEM, 3);
            chatForm.addCommand(voiceToggleCommand);
        } else
        {
            chatForm.addCommand(ownerCommand);
        }
        chatForm.addCommand(backFromChatCommand);
        Jalratro.setScreen(chatForm);
    }

    public final void showRoomList(boolean bookmarks)
    {
        // With no current room any running poller sleeps while the list is shown.
        currentRoom = null;
        int size = rooms.size();
        String names[] = new String[size];
        Image images[] = new Image[size];
        for(int i = 0; i < size; i++)
        {
            ChatRoom chatroom = (ChatRoom)rooms.elementAt(i);
            // Underscores in stored names are shown as spaces.
            names[i] = (new StringBuffer()).append(chatroom.getName().replace('_', ' ')).toString();
            int memberIds[];
            // In public non-bookmark lists a positive first member id value is appended, for
            // example "main_hall" with 5 shows as "main hall - (5)".
            if(publicRooms && !bookmarks && (memberIds = chatroom.getMemberIds()) != null && memberIds.length > 0 && memberIds[0] > 0)
                names[i] = (new StringBuffer()).append(names[i]).append(" - (").append(memberIds[0]).append(")").toString();
            images[i] = Icons.iconChatRoom;
        }

        roomList = new List((new StringBuffer()).append(Jalratro.appTitle).append(bookmarks ? " - Bookmarks" : "").toString(), List.IMPLICIT, names, images);
        if(bookmarks)
            roomList.addCommand(backFromBookmarksCommand);
        else
            roomList.addCommand(backCommand);
        // Commands that need a selected row are added only when the list has rows.
        if(size > 0)
        {
            roomList.addCommand(chatCommand);
            roomList.addCommand(bookmarkCommand);
            if(!publicRooms)
                roomList.addCommand(editCommand);
            if(bookmarks)
                roomList.addCommand(deleteBookmarkCommand);
            else
                roomList.addCommand(deleteCommand);
            roomList.setSelectCommand(chatCommand);
        }
        // Only private room lists offer creating a new room.
        if(!publicRooms)
            roomList.addCommand(createCommand);
        roomList.setCommandListener(this);
        Jalratro.setScreen(roomList);
        // A public list with exactly one room is joined at once by selecting row 0 and running the
        // Chat command directly.
        if(publicRooms && rooms.size() == 1 && !bookmarks)
        {
            roomList.setSelectedIndex(0, true);
            commandAction(chatCommand, roomList);
        }
    }

    private void runAction(int action)
    {
        // The new thread is not stored in poller; it reads this code when run() starts and does
        // that single job.
        pendingAction = action;
        (new Thread(this)).start();
    }

    private void performAction()
    {
        // The screen current at the start is used behind the progress screen, and for errors, the
        // profile message and the return after a report.
        Displayable displayable = Jalratro.getCurrentScreen();
        ProgressScreen progressdialog = new ProgressScreen();
        progressdialog.showProgress("Connecting", displayable);
        try
        {
            int session = AppUtil.sessionId;
            // A code that no case matches only closes the progress screen.
            switch(pendingAction)
            {
            case 113:
                progressdialog.setProgressText("Loading chatrooms");
                // Over 18 requests send the category negated, for example 3 becomes -3.
                int categoryFilter = categoryId;
                if(over18)
                    categoryFilter *= -1;
                Vector vector = publicRooms ? imService.findRooms(session, categoryFilter, "") : imService.getPrivateRooms(session);
                // The private room count is kept in AppUtil for the main menu label.
                if(!publicRooms)
                    AppUtil.privateRoomCount = vector.size();

                // a single public room is joined directly
                if(publicRooms && vector.size() == 1)
                {
                    ChatRoom chatroom = (ChatRoom)vector.elementAt(0);
                    currentRoom = chatroom;
                    imService.joinRoom(session, chatroom.getName());
                    roomUsers = imService.runCommand(session, (new String[] {
                        "7", chatroom.getName()
                    }));
                    showChatRoom();
                    loadRooms(vector, false);
                    return;
                } else
                {
                    loadRooms(vector, true);
                }
                // Several public rooms, or any private list, are shown for the user to choose
                // from, with no poller started.
                showRoomList(false);
                break;
               
            case 100:
                progressdialog.setProgressText("Creating chatroom");
                String roomName = getNewRoomName();
                // The name is filtered before it is sent to createRoom and stored on the new room
                // object.
                roomName = AppUtil.filterAlphanumeric(roomName);
                int category = categoryId;
                // The negation is applied only to a positive category id, so 0 or a negative id is
                // sent unchanged.
                if(category > 0 && over18)
                    category *= -1;
                // The id returned by the server is stored on the new room object below.
                int roomId = imService.createRoom(AppUtil.sessionId, roomName, category, false);
                Vector roomVector;
                if(!publicRooms)
                {
                    roomVector = imService.getPrivateRooms(session);
                    AppUtil.privateRoomCount = roomVector.size();
                } else
                {
                    roomVector = imService.findRooms(session, category, "");
                }
                // The list is reloaded and a new poller is started, ending any earlier loop.
                loadRooms(roomVector, false);
                ChatRoom newRoom = new ChatRoom();
                newRoom.setName(roomName);
                newRoom.setRoomId(roomId);
                // The session id is stored as the room's owner id. The edit and delete commands
                // compare it against ownerId.
                newRoom.setOwnerId(session);
                newRoom.setMemberIds(new int[0]);
                RoomMembersForm roommembersform = RoomMembersForm.getInstance();
                if(!publicRooms)
                {
                    roommembersform.show(newRoom);
                } else
                {
                    // New public rooms are also saved as bookmarks and the list is shown again;
                    // private rooms go to RoomMembersForm instead.
                    AppStore.getChatRooms().addElement(newRoom);
                    AppStore.saveAll();
                    showRoomList(false);
                }
                break;

            case 110:
                progressdialog.setProgressText("Connecting to room");
                String roomKey = getCurrentRoomKey();
                System.out.println((new StringBuffer()).append("Connecting to: ").append(roomKey).toString());
                try
                {
                    imService.joinRoom(AppUtil.sessionId, roomKey);
                    roomUsers = imService.runCommand(AppUtil.sessionId, (new String[] {
                        "7", roomKey
                    }));
                    showChatRoom();
                    // The polling thread starts only after the join and the chat form have
                    // succeeded, with the stop flag of the room left before cleared.
                    stopRequested = false;
                    pendingAction = 0;
                    (poller = new Thread(this)).start();
                }
                catch(Exception exception)
                {
                    // A failure whose message contains "(503" is replaced by a room-full message;
                    // other failures are rethrown unchanged to the outer catch, which shows them.
                    String errorMessage = exception.getMessage();
                    if(errorMessage != null && errorMessage.indexOf("(503") != -1)
                        throw new Exception("Chat Room is full, please try another room");
                    else
                        throw exception;
                }
                break;

            case 102:
                progressdialog.setProgressText("Checking for users");
                // The occupant list is fetched again so the list matches the room at this moment.
                String occupantsKey = getCurrentRoomKey();
                roomUsers = imService.runCommand(session, (new String[] {
                    "7", occupantsKey
                }));
                showContacts();
                break;

            case 104:
                progressdialog.setProgressText("Getting user profile");
                String user = getPrivateReplyTo();
                // Sends "8" with the user name; the first three returned strings are shown as
                // name, email and mobile.
                String profile[] = imService.runCommand(session, (new String[] {
                    "8", user
                }));
                StringBuffer stringbuffer = new StringBuffer();
                if(profile != null && profile.length > 0)
                {
                    stringbuffer.append((new StringBuffer()).append("Name: ").append(profile[0]).append("\n").toString());
                    stringbuffer.append((new StringBuffer()).append("Email: ").append(profile[1]).append("\n").toString());
                    stringbuffer.append((new StringBuffer()).append("Mobile: ").append(profile[2]).append("\n").toString());
                } else
                {
                    stringbuffer.append("Unable to retrieve user profile");
                }
                Jalratro.showMessage(stringbuffer.toString(), displayable);
                break;

            case 101:
                // The server delete is sent first, and the local room and private count are
                // updated only if it does not throw.
                imService.deleteRoom(session, getCurrentRoomId(), getCurrentRoomKey(), false);
                removeCurrentRoom();
                if(!publicRooms)
                    AppUtil.privateRoomCount--;
                Jalratro.setScreen(roomList);
                break;

            case 108:
                // The report result is not read; the screen current at the start is shown again.
                imService.runCommand(session, buildReportRequest());
                Jalratro.setScreen(displayable);
                break;

            case 109:
                progressdialog.setProgressText("Searching");
                // Search passes category 0 and the typed text.
                Vector results = imService.findRooms(session, 0, getSearchText());
                showSearchResults(results);
                break;

            case 111:
                progressdialog.setProgressText("Disconnecting from room");
                // Leaving a public room that was joined directly also stops the poller and closes
                // the session; otherwise the room list is shown.
                imService.leaveRoom(session, getCurrentRoomKey());
                if(isSingleRoomPublic())
                {
                    stop();
                    imService.closeSession(session);
                    Jalratro.setScreen(categoryList);
                } else
                {
                    showRoomList(false);
                }
                break;

            case 112:
                RoomMembersForm membersForm = RoomMembersForm.getInstance();
                // The room data and member selection are read from RoomMembersForm, and the name
                // is filtered before the update is sent.
                int memberIds[] = membersForm.getSelectedIds();
                String updatedName = membersForm.getRoomName();
                updatedName = AppUtil.filterAlphanumeric(updatedName);
                imService.updateRoom(session, updatedName, membersForm.getRoomId(), memberIds);
                showRoomList(false);
                break;

            case 114:
                progressdialog.setProgressText("Checking occupancy");
                // This request passes 0 instead of the session id; each returned string becomes
                // one PipeRecord.
                String occupancy[] = imService.runCommand(0, (new String[] {
                    "cr_occ"
                }));
                // The categories array is replaced in full, so showCategories and the category
                // index lookups use the fresh data.
                AppUtil.categories = new PipeRecord[occupancy.length];
                for(int j = 0; j < AppUtil.categories.length; j++)
                    AppUtil.categories[j] = new PipeRecord(occupancy[j]);

                showCategories();
                break;
            }
            // The progress screen is closed on success; the catch closes it on any failure as
            // well.
            progressdialog.stopProgress();
        }
        catch(Throwable throwable)
        {
            // Any Throwable, including a rethrown join error, ends up shown as an error over the
            // starting screen.
            progressdialog.stopProgress();
            Jalratro.showError(throwable, displayable);
        }
    }

    public final void run()
    {
        // Codes of 100 and up run one network action and end the thread.
        if(pendingAction >= 100)
        {
            performAction();
            return;
        }
        if(pendingAction == 1)
        {
            // The code is reset before sending so a thread started later reads 0 and polls.
            pendingAction = 0;
            try
            {
                if(!privateMode)
                {
                    // Outside private mode the user's own line is put at the top of the text block
                    // at once, for example user "ann" sending "hi" adds "ann> hi" above the old
                    // text.
                    StringItem stringitem = (StringItem)chatForm.get(1);
                    String userName = AppStore.getSetting(AppStore.userNameKey);
                    stringitem.setText((new StringBuffer()).append(userName).append("> ").append(outgoingMessage).append("\n").append(stringitem.getText()).toString());
                    IMMessage imessage = new IMMessage();
                    imessage.setBody(outgoingMessage);
                    imessage.setAddresses(new String[] {
                        (new StringBuffer()).append(currentRoom.getName()).append("@").append(Jalratro.roomType).append("./").append(userName).toString()
                    });
                }
                // Errors while sending are handled inside sendMessage; only the echo step can
                // reach this catch.
                sendMessage();
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
            return;
        }
        if(pendingAction == 2)
        {
            pendingAction = 0;
            // Removes the head of the queue, which is the message shown by the voice alert.
            Message message = (Message)voiceMessageQueue.elementAt(0);
            voiceMessageQueue.removeElementAt(0);
            System.out.println("Deleting cancelled voice message");
            deleteMessage(message);
            return;
        }
        int errorCount = 0;
        System.out.println("IMFactory run()");
        AppStore.getSetting(AppStore.userNameKey);
        Vector vector = null;
        // One queued error left from before is discarded so it is not shown for the new room.
        if(GlobalEventQueue.hasErrors())
            GlobalEventQueue.popError();
        boolean firstPass = true;
        ChatRoom polledRoom = null;
        do
        {
            // The loop ends once stop is requested or a newer poller has been started, so at most
            // the latest loop keeps running.
            if(stopRequested || poller != Thread.currentThread())
                break;
            try
            {
                // With no room, a private screen open or no chat form yet, the loop only waits
                // half a second.
                if(currentRoom == null || privateMode || chatForm == null)
                {
                    Thread.sleep(500L);
                } else
                {
                    // The room is remembered at each pass so the cleanup closes the room this loop
                    // polled.
                    polledRoom = currentRoom;
                    if(firstPass)
                    {
                        firstPass = false;
                        System.out.println(currentRoom.getName());
                    }
                    // An error from the event queue is shown over the chat form, then polling
                    // pauses five seconds.
                    if(GlobalEventQueue.hasErrors())
                    {
                        Throwable throwable = GlobalEventQueue.popError();
                        Jalratro.showMessage(throwable.getMessage(), chatForm);
                        Thread.sleep(5000L);
                    } else
                    {
                        // Voice chat is enabled for the polled room's name on each pass.
                        GlobalEventQueue.enableVoiceChat(currentRoom.getName());
                        boolean voicePending = GlobalEventQueue.hasPendingVoiceChat();
                        vector = GlobalEventQueue.getChatMessagesForRoom(currentRoom.getName());
                        // Waits in half-second steps while the message field has text, and leaves
                        // the loop only if stop is requested meanwhile.
                        for(; typing && !stopRequested; Thread.sleep(500L));
                        if(stopRequested)
                            break;
                        int size = vector.size();
                        StringBuffer stringbuffer = new StringBuffer();
                        int lines = 0;
                        // Walks from the last message back to the first and keeps at most ten
                        // lines; with 15 displayable messages, elements 14 down to 5 are shown.
                        for(int index = size - 1; index >= 0; index--)
                        {
                            IMMessage imessage = (IMMessage)vector.elementAt(index);
                            String body = imessage.getBody();
                            // messages starting with [*] are private messages
                            if(body.startsWith("[*]"))
                            {
                                pendingPrivateMessages.addElement(imessage);
                                GlobalEventQueue.removeChatMessage(imessage);
                                continue;
                            }
                            String addresses[] = imessage.getAddresses();
                            // The sender is the text after the first slash of the first address,
                            // for example "room@x./ann" gives "ann"; messages with no slash are
                            // skipped and not counted.
                            int slash = addresses[0].indexOf("/");
                            if(slash != -1)
                            {
                                stringbuffer.append(addresses[0].substring(slash + 1));
                                stringbuffer.append("> ");
                                stringbuffer.append(body);
                                stringbuffer.append("\n");
                                lines++;
                                if(lines == 10)
                                    break;
                            }
                        }

                        // At most one prompt is raised per pass, in this order: a queued private
                        // message, then a queued voice message, then a newly arrived voice
                        // message.
                        if(!stopRequested && !privateMode)
                            if(pendingPrivateMessages.size() > 0)
                            {
                                privateMode = true;
                                showPrivateReply();
                            } else
                            if(voiceMessageQueue.size() > 0)
                            {
                                privateMode = true;
                                showVoiceAlert();
                            } else
                            if(voicePending)
                            {
                                Message voiceMessage = GlobalEventQueue.pollVoiceMessage();
                                int voipSetting = AppStore.getIntSetting(AppStore.voipKey);
                                // A setting of 1 means voice chat is off, so the new message is
                                // reported through deleteMessage instead of queued.
                                if(voipSetting == 1)
                                {
                                    System.out.println("Voice disabled - deleting messsage");
                                    deleteMessage(voiceMessage);
                                } else
                                if(voiceMessage != null)
                                {
                                    System.out.println("Loading PVM");
                                    voiceMessageQueue.addElement(voiceMessage);
                                }
                            }
                        String text = stringbuffer.toString();
                        StringItem textItem = (StringItem)chatForm.get(1);
                        // The text is set only when it differs, so an unchanged room leaves the
                        // form item alone.
                        if(!textItem.getText().equals(text))
                            textItem.setText(text);
                        // Passes are spaced at least 250 ms apart.
                        Thread.sleep(250L);
                    }
                }
            }
            catch(Throwable throwable)
            {
                // Only the first five errors sound an alarm; the loop goes on after every error.
                if(++errorCount < 6)
                    Jalratro.playAlertSound(AlertType.ALARM);
                throwable.printStackTrace();
            }
        } while(true);
        // Cleanup once the loop ends: private mode and typing are cleared, voice chat is turned
        // off, and the room this loop polled is closed on the server. A failing close is only
        // printed.
        typing = false;
        privateMode = false;
        GlobalEventQueue.disableVoiceChat();
        try
        {
            imService.closeRoom(AppUtil.sessionId, polledRoom.getName());
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        System.out.println("IMFactory run() STOPPED");
    }

    private void deleteMessage(Message message)
    {
        try
        {
            // The message's id and kind are passed to setMessageState; a failure is only printed.
            imService.setMessageState(message.getId(), message.getKind());
        }
        catch(Throwable throwable)
        {
            System.out.println(throwable.getMessage());
        }
    }

    private void sendMessage()
    {
        try
        {
            int session = AppUtil.sessionId;
            // The private branch ends private mode first, so takeOutgoingText returns
            // outgoingMessage, which the private send command filled.
            if(privateMode)
            {
                endPrivateMode();
                String s = getPrivateReplyTo();
                imService.sendChatMessage(session,  s , takeOutgoingText());
            } else
            {
                // Room messages are sent to the underscore key of the current room.
                imService.sendRoomMessage(session, getCurrentRoomKey(), takeOutgoingText());
            }
        }
        catch(Throwable throwable)
        {
            // A failed send only gives a warning sound and a printed trace; the text is not kept.
            Jalratro.playAlertSound(AlertType.WARNING);
            System.err.println("SEND IM ERROR");
            throwable.printStackTrace();
        }
    }

    private void showVoiceAlert()
    {
            // The alert reads the head without removing it; the accept and decline commands remove
            // it.
            Message message = (Message)voiceMessageQueue.elementAt(0);
    Alert alert = new Alert("VoiceChat");
    alert.setString((new StringBuffer()).append("Accept voice message from ").append(message.getSender()).toString());
    alert.setCommandListener(this);
    alert.addCommand(acceptVoiceCommand);
    alert.addCommand(declineVoiceCommand);
    alert.setTimeout(Alert.FOREVER);
    Jalratro.showAlert(alert, chatForm);
    }

    private void showPrivateMessage()
    {
        Form form = new Form("Private Message");
        privateMessageField = new TextField("Message", "", 500, TextField.ANY);
        form.append(privateMessageField);
        StringItem stringitem = new StringItem("To", privateReplyTo);
        stringitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(stringitem);
        form.setCommandListener(this);
        form.addCommand(privateSendCommand);
        form.addCommand(privateCancelCommand);
        Jalratro.setScreen(form);
    }

    private void showPrivateReply()
    {
        // Takes the oldest queued private message off the queue.
        IMMessage imessage = (IMMessage)pendingPrivateMessages.elementAt(0);
        pendingPrivateMessages.removeElementAt(0);
        String addresses[] = imessage.getAddresses();
        int slash = addresses[0].indexOf("/");
        // The reply target is the text after the slash in the first address.
        privateReplyTo = addresses[0].substring(slash + 1);
        String s = imessage.getBody();
        // Drops the three-character prefix that marked the message as private, so "[*]hello" shows
        // as "hello".
        s = s.substring(3);
        Form form = new Form("Private Message");
        privateMessageField = new TextField("Message", "", 500, TextField.ANY);
        form.append(privateMessageField);
        StringItem stringitem = new StringItem((new StringBuffer()).append(privateReplyTo).append(" wrote: ").toString(), s);
        stringitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        form.append(stringitem);
        form.setCommandListener(this);
        form.addCommand(privateSendCommand);
        form.addCommand(privateCancelCommand);
        Jalratro.setScreen(form);
    }

    private String getSearchText()
    {
        return searchField.getString();
    }

    private void showSearchResults(Vector vector)
    {
        // An empty result shows a message over the search form and changes no state.
        if(vector.size() == 0)
        {
            Jalratro.showMessage("No matching results", searchForm);
            return;
        } else
        {
            // Results replace the room list and start a new poller before the list is shown.
            loadRooms(vector, false);
            showRoomList(false);
            return;
        }
    }

    public final void showScreen(Displayable displayable)
    {
        // Shows the occupant list whatever screen is passed in.
        Jalratro.setScreen(contactList);
    }

    public final void onConfirm()
    {
        // Runs the abuse report for reportedUser on a worker thread.
        runAction(108);
    }

    public final void itemStateChanged(Item item)
    {
        // Typing is true only while the chat message field holds text; any other item change
        // clears it.
        if(item == messageField && messageField.getString().length() > 0)
            typing = true;
        else
            typing = false;
    }

    private boolean handleMenuCommand(Command command, Displayable displayable)
    {
        // Returns true when the command was one of the menu, category or age verification
        // commands, so commandAction stops there.
        if(command == openCategoryCommand)
        {
            List list = (List)displayable;
            int selectedIndex = list.getSelectedIndex();
            if(selectedIndex == -1)
            {
                return true;
            } else
            {
                // The category id comes from AppUtil.categories at the selected row, the same
                // array the category list was built from.
                categoryId = AppUtil.categories[selectedIndex].id;
                runAction(113);
                return true;
            }
        }
        if(command == parentalControlCommand)
        {
            // Parental control opens from the main menu without changing this screen's state.
            ParentalControlForm.getInstance().show(true, false, displayable);
            return true;
        }
        // Verify age opens the Over 18 row.
        if(command == verifyAgeCommand)
            mainMenu.setSelectedIndex(3, true);
        if(command == openCommand || command == verifyAgeCommand)
        {
            // Open and Verify age both act on the main menu's selected row.
            int selectedIndex = mainMenu.getSelectedIndex();
            if(selectedIndex == -1)
                return true;
            // Rows 0 and 3 are public; row 1 is private, and row 2 sets it to false below.
            publicRooms = selectedIndex != 1;
            over18 = false;
            adultMode = false;
            // With the pcon1 setting at 1 the Public and Over 18 rows are blocked.
            if((selectedIndex == 0 || selectedIndex == 3) && AppStore.getIntSetting(AppStore.pcon1Key) == 1)
            {
                Jalratro.showMessage("Blocked by Parental Control", mainMenu);
                return true;
            }
            // Row 1 loads private rooms, row 0 loads occupancy and then categories, row 3 checks
            // age first, and row 2 shows bookmarks.
            switch(selectedIndex)
            {
            case 1:
                runAction(113);
                break;

            default:
                break;

            case 0:
                runAction(114);
                break;

            case 3:
                adultMode = true;
                over18 = true;
                int ageSetting = AppStore.getIntSetting(AppStore.over18Key);
                // Age check is skipped once the stored value equals ageVerifiedMark, or when content
                // control is off.
                if(ageSetting != ageVerifiedMark && AppUtil.isContentControlEnabled())
                    showVerifyAge();
                else
                    runAction(114);
                break;

            case 2:
                // Bookmarks are treated as private for commands until a bookmark is opened, when
                // its owner id decides.
                publicRooms = false;
                // Bookmarks are loaded without starting a poller and shown with the bookmark
                // commands.
                loadRooms(AppStore.getChatRooms(), true);
                showRoomList(true);
                break;
            }
            return true;
        }
        if(command == verifyCommand)
        {
            try
            {
                String s = idNumberField.getString();
                // validateId signals a rejected ID by throwing; its message is shown and nothing
                // is stored.
                ParentalControlForm.validateId(s);
            }
            catch(Throwable throwable)
            {
                Jalratro.showMessage(throwable.getMessage(), verifyAgeForm);
                return true;
            }
            // Storing ageVerifiedMark marks the age as verified for later visits.
            AppStore.putSetting(AppStore.over18Key, (new StringBuffer()).append(ageVerifiedMark).toString());
            showCategories();
            AppStore.saveAll();
            return true;
        }
        if(command == backFromVerifyCommand)
        {

            Jalratro.setScreen(mainMenu);
            return true;
        }
        if(command == backToMainCommand)
        {

            // The selection is kept across the rebuild so the same row stays highlighted.
            int selectedIndex = mainMenu.getSelectedIndex();
            showMainMenu();
            if(selectedIndex != -1)
                mainMenu.setSelectedIndex(selectedIndex, true);
            return true;
        }
        return false;
    }

    private void showMainMenu()
    {
        int bookmarkCount = AppStore.getChatRooms().size();

        PipeRecord categories[] = AppUtil.categories;
		// Without loaded categories the menu is not built; the message is shown over the screen
		// that opened this tab.
		if (categories == null)
		{
			Jalratro.showMessage("Chatroom data is still loading, please try again in 1 minute",previousDisplayable);
			return;
		}
       
        
        // Labels carry counts, for example two private rooms and three bookmarks give "Private -
        // (2)" and "Favorites - (3)".
        String labels[] = {
            "Public", (new StringBuffer()).append("Private - (").append(AppUtil.privateRoomCount).append(")").toString(), (new StringBuffer()).append("Favorites - (").append(bookmarkCount).append(")").toString(), "Over 18"
        };
        Image images[] = {
            Icons.iconChatRoom, Icons.iconChatRoom, Icons.iconChatRoom, Icons.iconChatRoom
        };

        // Conference mode shows three rows whose indexes still map to the same handlers in
        // handleMenuCommand.
        if(Jalratro.conferenceMode)
        {
            labels = (new String[] {
                "IQ", "Private", "Favorites"
            });
            images = (new Image[] {
                Icons.iconChatRoom, Icons.iconChatRoom, Icons.iconChatRoom
            });
        }
        mainMenu = new List(Jalratro.appTitle, List.IMPLICIT, labels, images);
        mainMenu.addCommand(backCommand);
        mainMenu.setSelectCommand(openCommand);
        // Parental control and age verification are offered only outside conference mode with
        // content control on.
        if(!Jalratro.conferenceMode && AppUtil.isContentControlEnabled())
        {
            mainMenu.addCommand(parentalControlCommand);
            mainMenu.addCommand(verifyAgeCommand);
        }
        mainMenu.addCommand(HelpScreen.helpCommand);
        mainMenu.setCommandListener(this);
        Jalratro.setScreen(mainMenu);
    }

    private void showCategories()
    {
        PipeRecord categories[] = AppUtil.categories;
        String labels[] = new String[categories.length];
        Image images[] = new Image[categories.length];
        for(int i = 0; i < categories.length; i++)
        {
            // The count is read for the current mode, Over 18 or not.
            int count = categories[i].valueFor(adultMode);
            // A count is shown only when above 1: 5 gives "Sports (5)", while 0 or 1 gives
            // "Sports".
            labels[i] = (new StringBuffer()).append(categories[i].label).append(count <= 1 ? "" : (new StringBuffer()).append(" (").append(count).append(")").toString()).toString();
            images[i] = Icons.iconChatRoom;
        }

        categoryList = new List(Jalratro.appTitle, List.IMPLICIT, labels, images);
        categoryList.setCommandListener(this);
        categoryList.setSelectCommand(openCategoryCommand);
        categoryList.addCommand(openCategoryCommand);
        categoryList.addCommand(bookmarkCommand);
        categoryList.addCommand(backToMainCommand);
        Jalratro.setScreen(categoryList);
    }

    private void showVerifyAge()
    {
        // The form is built once and reused, so a typed ID stays in the field on later visits.
        if(verifyAgeForm == null)
        {
            verifyAgeForm = new Form("Verify Age");
            idNumberField = new TextField("Enter ID Number", "", 20, TextField.ANY);
            StringItem stringitem = new StringItem("Help", "To enter these chat rooms you must be over 18 years of age. Chatwave can verify your age from your ID Number. Your ID number will be used for no other purpose by Chatwave. Validation is done locally on the phone and no record is kept of your ID Number. Enter your ID number to proceed or Back to cancel.");
            stringitem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            verifyAgeForm.append(idNumberField);
            verifyAgeForm.append(stringitem);
            verifyAgeForm.setCommandListener(this);
            verifyAgeForm.addCommand(verifyCommand);
            verifyAgeForm.addCommand(backFromVerifyCommand);
        }
        Jalratro.setScreen(verifyAgeForm);
    }
}
