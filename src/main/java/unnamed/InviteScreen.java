/*
 * Lists pending friend invites and handles Accept or Reject for the selected row. Handling an
 * invite deletes the row, lowers the notification count, drops the invite from FriendsInviteMenu
 * and starts service task 806 with the action name and friend id. Rows are numbered in the same
 * order as the comma-separated id list in dashboardData[3], because the selected index picks the
 * id.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class InviteScreen implements CommandListener {

    private Command backCommand = new Command("Back", Command.BACK, 0);

    private Command acceptCommand = new Command("Accept", Command.ITEM, 1);
    private Command rejectCommand = new Command("Reject", Command.ITEM, 2);

    private List inviteList;
    
    private String[] dashboardData;
    
    private Displayable previous;
    
    /**
     * names sets the rows; of dashboardData, only element 3 is read later.
     */
    public InviteScreen(String[] dashboardData, String[] names, Displayable previous) {
    
        this.dashboardData = dashboardData;
        this.previous = previous;
        
        // Show the contents of the Invites
        int count = names.length;

        String[] options = new String[count];
        Image[] icons = new Image[count];

        for (int i = 0; i < options.length; i++) {
            options[i] = names[i] + " - invite";
            // Every row gets the same icon; only the label varies, as the name followed by " -
            // invite".
            icons[i] = Icons.iconFacebookPhoto2;
        }
        
        inviteList = new List("Facebook", List.IMPLICIT, options, icons);
        
        inviteList.setCommandListener(this);
        
        inviteList.addCommand(backCommand);
        inviteList.addCommand(acceptCommand);               
        inviteList.addCommand(rejectCommand);               
        
        Jalratro.setScreen(inviteList);
        
    }
    
    public final void commandAction(Command c, Displayable screen) {
    
        if (c == backCommand) {

            Jalratro.setScreen(previous);
            
        } else if (c == acceptCommand || c == rejectCommand) {
            
            int selectedIndex = inviteList.getSelectedIndex();
            if (selectedIndex == -1) return;
            
            String actionType = "accept";
            // The action name defaults to "accept" and changes only for the Reject command.
            if (c == rejectCommand) actionType = "reject";
            
            // dashboardData[3] is comma-separated with the first element skipped. Row i maps to
            // element i+1, so "x,11,22" gives "11" for row 0.
            String[] parts = AppUtil.split(dashboardData[3], ",");
            
            String friendId = parts[selectedIndex + 1];

            Object[] friendDetails = new Object[] { actionType, friendId };
            
            inviteList.delete(selectedIndex);
            FacebookScreen.decrementNotifications();

            FriendsInviteMenu.removeFriendInvite(friendId);
            
            // Once the last invite has been handled, the task continues to the main screen from
            // getMainScreen instead of the emptied list.
            Displayable nextScreen = (inviteList.size() > 0) ? inviteList : FacebookScreen.getMainScreen();
            ServiceTask.start(806, nextScreen, friendDetails);
            
        }
        
    }
}
