package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.ChatRoom;
import com.jalratro.service.Contact;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Singleton, so its fields always belong to the last room shown.
 */
final public class RoomMembersForm implements CommandListener {

    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command saveCommand = new Command("Save", Command.ITEM, 1);

    private List memberList;
    private ChatRoom room;    
    private int[] selectedIds;
    private Vector members;
    
    private static RoomMembersForm instance;
    
    public static RoomMembersForm getInstance() {
        if (instance == null) {
            instance = new RoomMembersForm();
        }
        return instance;
    }
    
    public final void show(ChatRoom room) {
        
        this.room  = room;
        this.members = new Vector();
        
        // Only contacts whose id (getId) is above zero are offered as members.
        Vector contacts = AppStore.getSortedContacts();
        for (int i = 0, max = contacts.size(); i < max; i++) {
            Contact contact = (Contact)contacts.elementAt(i);
            if (contact.getId() > 0) {
                members.addElement(contact);
            }
        }
        
        // allocate as many slots as there are members
        String[] names  = new String[members.size()];
        Image [] images = new Image [members.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Contact)members.elementAt(i)).getAccountId();
            images[i] = Icons.iconContacts;
        }

        memberList = new List(room.getName() + " - Members", List.MULTIPLE, names, images);
        // mark selected items
        boolean[] selection = new boolean[names.length];
        for (int i = 0; i < selection.length; i++) {
            Contact currentContact = (Contact)members.elementAt(i);
            if (isMember(currentContact.getId())) {
                selection[i] = true;
            }
        }
        memberList.setSelectedFlags(selection);

        memberList.addCommand(backCommand);
        memberList.addCommand(saveCommand);
        memberList.setCommandListener(this);
        Jalratro.setScreen(memberList);
    }

    /**
     * Writes the last saved selection back to the room. selectedIds stays null until Save has been
     * pressed once.
     */
    public final int [] getSelectedIds() {
        room.setMemberIds(selectedIds);
        return selectedIds;
    }
    
    public final int getRoomId() {
        return room.getRoomId();
    }

    public final String getRoomName() {
        return room.getName();
    }
    
    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == backCommand) {
            ChatRoomManager.getInstance().showRoomList(false);
        } else if (cmd == saveCommand) {
            boolean selection[] = new boolean[members.size()];
            // The returned count sizes the array exactly. For example, 5 members with 2 ticked
            // give int[2].
            int count = memberList.getSelectedFlags(selection);
            selectedIds = new int[count];
            count = 0;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] == true) {
                    Contact member = (Contact)members.elementAt(i);
                    selectedIds[count++] = member.getId();
                }
            }
            room.setMemberIds(selectedIds);
            ChatRoomManager.getInstance().updateRoom(room);
        }
    }

    /**
     * Linear scan. An empty member array returns false.
     */
    private boolean isMember(int id) {
        int[] memberIds = room.getMemberIds();
        for (int i = 0; i < memberIds.length; i++) {
            if (id == memberIds[i]) {
                return true;
            }
        }
        return false;
    }
}
