package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick a directory: level 0 lists the file system roots, level 1 lists the directory
 * in path. Listing runs on its own thread because file access can block or raise a permission
 * prompt.
 */
public final class DirectoryPicker implements CommandListener, Runnable
{
	private Displayable screen;
	
    private EmailController emailController;

    private List fileList;
    private Enumeration entries;
    private Vector names;
    private int level = 0;
    private String path = "";
 
    private Vector history = new Vector();

    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command openCommand = new Command("Open", Command.ITEM, 1);
    private Command selectCommand = new Command("Select", Command.ITEM, 2);
    private Command cancelCommand = new Command("Cancel", Command.ITEM, 3);

    public DirectoryPicker(EmailController emailController, Displayable displayable)
    {
        this.emailController = emailController;
        screen = displayable;

        // The roots are listed straight away, and fileList stays unset until buildList finishes.
        new Thread(this).start();
    }

    public final void show(Displayable displayable)
    {
    	screen = displayable;
        Jalratro.setScreen(fileList);
    }

    public final void commandAction(Command cmd, Displayable d)
    {
    	if (cmd == cancelCommand)
    	{
    		Jalratro.setScreen(screen);
    	}
    	else if (cmd == openCommand)
		{
		    int index;
			if ((index = fileList.getSelectedIndex()) == -1)
			{
				return;
			}

			// Roots and directory entries from the file API end in "/", so appending the selected
			// name builds the next directory path.
			path += fileList.getString(index);

			// List the opened path on a new thread
			history.addElement(path);
			level = 1;

			new Thread(this).start();
		}
		else if (cmd == backCommand)
		{
		    int len;

		    // An empty history means the roots are showing, so Back leaves the browser.
		    if ((len = history.size()) == 0)
		    {
		    	Jalratro.setScreen(screen);
		        return;
		    }

		    history.removeElementAt(len - 1);

		    // The remaining top entry becomes the path to list, and stays in the history. With none
		    // left, the browser falls back to listing the roots.
		    if ((len = history.size()) > 0)
		    {
		        path = (String)(history.elementAt(len - 1));
		    }
		    else
		    {
		        path = "";
		        level = 0;
		    }

		    new Thread(this).start();
		}
        else if (cmd == selectCommand)
        {
            int index;
            if ((index = fileList.getSelectedIndex()) == -1)
            {
                return;
            }
            // The selected entry, appended to path, is handed to the controller; path stays at the
            // listed folder for the next save. The list screen stays up.

        	if (emailController != null)
            {
        		emailController.setSaveDirectory(path + fileList.getString(index));
        	}
		}
		
	}
	
	// Obtain files and directories listing from the file system
    public final void run()
    {
    	try
    	{
	    	if (level == 0)
	    	{
		        // List file system roots on separate thread
		        entries = FileSystemRegistry.listRoots();
		        buildList();
	    	}
	    	else if (level == 1)
	        {
		    	// Open the selected folder
		        FileConnection fc = (FileConnection)Connector.open("file:///" + path, Connector.READ);
	
		        // Make sure it is a directory
		        if (!fc.isDirectory())
		    	{
		    		// Not a directory so exit, with the list as it was: the entry leaves the path
		    		// and the history
		    		fc.close();
		    		history.removeElement(path);
		    		path = path.substring(0, path.lastIndexOf('/') + 1);
		    		return;
		    	}
	
		        // Get the contents of the selected directory
		        entries = fc.list("*", false);		        
		        fc.close();
	
		        buildList();
	        }
		}
		catch(SecurityException se)
		{
			// The user refused the file access prompt, so control returns to the calling screen.
			String s = "Requested operation denied, please select Yes when granting permissions";
			Jalratro.showMessage(s, screen);
			return;
		}
	    catch(Throwable t)
	    {
	    	String s = "Sorry, unable to access the selected file or directory";
	    	// Other failures keep the current list on screen under the message.
	    	Jalratro.showMessage(s, fileList);
	    	return;
	    }
    }
	
	// Build the file list screen from the listed entries
    private void buildList()
    {
        // Walk through contents list to create file list
        names = new Vector();
        while(entries.hasMoreElements())
        {
            names.addElement(entries.nextElement());
        }

        int count;
        String[] labels = new String[count = names.size()];
        Image[] images = new Image[count];
        for (int i=0; i<count; i++)
        {
            labels[i] = (String)names.elementAt(i);
            images[i] = Icons.iconFileShare;
        }

        // Create list
        fileList = new List("Files", List.IMPLICIT, labels, images);
        fileList.setCommandListener(this);
        fileList.setFitPolicy(Choice.TEXT_WRAP_ON);
        fileList.addCommand(backCommand);
        fileList.addCommand(selectCommand);
        fileList.addCommand(cancelCommand);
        fileList.addCommand(openCommand);
        // The list is IMPLICIT, so pressing select on an entry fires Open.
        fileList.setSelectCommand(openCommand);
      
        Jalratro.setScreen(fileList);
    }
}
