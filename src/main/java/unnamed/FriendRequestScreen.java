/*
 * Shows a list of pending requests and a detail form for the chosen one, then sends an accept or
 * reject choice to a service task. Each request is a String array: index 0 is the creator, 1 is
 * the identifier sent with the reply, 2 is the name, and 3 to 7 are the description, type,
 * location, start time and end time. The constructor builds the list and shows it. commandAction
 * moves between the list, the form and the previous screen, and selectedIndex carries the chosen
 * row from the open step to the accept or reject step.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class FriendRequestScreen implements CommandListener
{
	// state
	private Displayable previous;
	/**
	 * Static, so every instance shares it. The constructor replaces it with the Vector passed in,
	 * so removals in commandAction change the caller's Vector.
	 */
	public static Vector requests;
	private List requestList;
	private int selectedIndex;

	// ui	
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command openCommand = new Command("Open", Command.ITEM, 1);
	private Command formBackCommand = new Command("Back", Command.BACK, 0);
	private Command acceptCommand = new Command("Accept", Command.ITEM, 1);
	private Command rejectCommand = new Command("Reject", Command.ITEM, 2);

	public FriendRequestScreen(Vector requests, Displayable previous)
	{
		this.requests = requests;
		this.previous = previous;

		// draw screen
		String[] labels = new String[requests.size()];
		Image[] icons = new Image[labels.length];
		for (int i=0; i < labels.length; i++)
		{
			String[] req = (String[]) requests.elementAt(i);
			// Each row reads as the name followed by the creator, for example "Picnic (host1)",
			// and every row gets the same notification icon.
			labels[i] = req[2] + " (" + req[0] + ")";
			icons[i] = Icons.iconFacebookNotify;
		}
		requestList = new List("Facebook", List.IMPLICIT, labels, icons);
		requestList.setCommandListener(this);
		requestList.addCommand(backCommand);
		requestList.addCommand(openCommand);
		requestList.setSelectCommand(openCommand);
		Jalratro.setScreen(requestList);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == backCommand)
		{
			Jalratro.setScreen(previous);
		}
		else if (cmd == openCommand)
		{
			selectedIndex = requestList.getSelectedIndex();
			if (selectedIndex != -1)
				showDetails();
		}
		else if (cmd == formBackCommand)
		{
			Jalratro.setScreen(requestList);
		}
		else if (cmd == acceptCommand || cmd == rejectCommand)
		{
			// selectedIndex was set when the form was opened and still indexes both requests and
			// requestList, because both are removed from together below.
			String[] req = (String[]) requests.elementAt(selectedIndex);
			Object[] args = { "accept", req[1] };
			if (cmd == rejectCommand) args[0] = "reject";

			// pop request
			requests.removeElementAt(selectedIndex);
			requestList.delete(selectedIndex);
			FacebookScreen.decrementNotifications();

			FriendsInviteMenu.removeEventInvite(req[1]);

			Displayable next = requestList;
			// After the last request is handled, the task is given the previous screen instead of
			// the now empty list.
			if (requests.size() == 0)
				next = previous;
			ServiceTask.start(808, next, args);
		}
	}

	private void showDetails()
	{
		String[] req = (String[]) requests.elementAt(selectedIndex);

		Form form = new Form("Facebook");
		StringItem creator = new StringItem("Creator", req[0]);
		creator.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(creator);

		StringItem name = new StringItem("Name", req[2]);
		name.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(name);

		StringItem description = new StringItem("Description", req[3]);
		description.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(description);

		StringItem eventType = new StringItem("Type", req[4]);
		eventType.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(eventType);

		StringItem location = new StringItem("Location", req[5]);
		location.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(location);

		StringItem startTime = new StringItem("Start Time", req[6]);
		startTime.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(startTime);

		StringItem endTime = new StringItem("End Time", req[7]);
		endTime.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(endTime);

		form.setCommandListener(this);
		form.addCommand(formBackCommand);
		form.addCommand(acceptCommand);
		form.addCommand(rejectCommand);
		Jalratro.setScreen(form);
	}
	
}
