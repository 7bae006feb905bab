/*
 * Shows friend and event invite counts and opens either kind through a service task. The
 * constructor parses each count from the first field of dashboardData[3] and [4], then registers
 * itself as the static instance. The static remove methods then work on that instance: each lowers
 * a count, rewrites the matching dashboardData entry and list row, and clears the unread count.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Two-row menu of friend and event invites. dashboardData[3] and dashboardData[4] hold a count
 * followed by comma-separated ids, for example "2,a,b".
 */
public final class FriendsInviteMenu implements CommandListener {

	private List list;

	private Displayable parent;

	private String[] dashboardData;

	private Command backCommand = new Command(
			"Back", Command.BACK, 0);

	private Command openCommand = new Command(
			"Open", Command.ITEM, 1);

	/**
	 * The menu built most recently; the static remove methods act on this one.
	 */
	private static FriendsInviteMenu instance;

	private int friendInvites, eventInvites;

	/**
	 * Static, so a menu must already have been constructed. Rewrites dashboardData[4] with the
	 * lowered count and drops eventId.
	 */
	public static void removeEventInvite(String eventId) {
		// Example: with "2,a,b" and eventId "a", the count becomes 1 and the entry is rewritten as
		// "1,b".
		String[] evids = AppUtil.split(instance.dashboardData[4], ",");
		instance.eventInvites--;
		String value = instance.eventInvites + "";

		// Starts at 1 to skip the old count. The count above falls by one even when eventId is
		// absent.
		for (int i = 1; i < evids.length; i++) {
			String id = evids[i];
			if (!id.equals(eventId)) {
				value += "," + id;
			}
		}

		instance.dashboardData[4] = value;

		instance.list.set(1, "Event invites - " + instance.eventInvites,
				Icons.iconFacebookNotify);
		FacebookScreen.clearUnreadCount();
	}

	public static void removeFriendInvite(String friendId) {
		instance.friendInvites--;
		instance.list.set(0, "Friend invites - " + instance.friendInvites,
				Icons.iconFacebookPhoto2);

		// Rebuilt the same way as the event entry: "3,x,y,z" without "y" becomes "2,x,z".
		String[] invids = AppUtil.split(instance.dashboardData[3], ",");
		String value = instance.friendInvites + "";

		for (int i = 1; i < invids.length; i++) {
			String id = invids[i];
			if (!id.equals(friendId)) {
				value += "," + id;
			}
		}

		instance.dashboardData[3] = value;
		FacebookScreen.clearUnreadCount();
	}

	public FriendsInviteMenu(String[] dashboardData, Displayable parent) {
		this.dashboardData = dashboardData;
		this.parent = parent;
		instance = this;
		// A non-numeric first field makes parseInt throw NumberFormatException here.
		friendInvites = Integer.parseInt(AppUtil.split(dashboardData[3], ",")[0]);
		eventInvites = Integer.parseInt(AppUtil.split(dashboardData[4], ",")[0]);
		String[] labels = {"Friend invites - " + friendInvites,
				"Event invites - " + eventInvites};

		Image[] iconItems = {Icons.iconFacebookPhoto2,
				Icons.iconFacebookNotify};
		list = new List("Facebook", List.IMPLICIT,
				labels, iconItems);
		list.addCommand(backCommand);
		list.addCommand(openCommand);

		list.setCommandListener(this);
		list.setSelectCommand(openCommand);
		Jalratro.setScreen(list);
	}

	public final void commandAction(final Command command, Displayable displayable) {
		if (command == backCommand) {
			Jalratro.setScreen(parent);
		} else if (command == openCommand) {
			int index = list.getSelectedIndex();
			switch (index) {
				case 0 :
					// A row opens only when its count is positive; otherwise the selection does
					// nothing.
					if (friendInvites > 0) {
						ServiceTask.start(805, list, new Object[] {dashboardData});
					}
					break;
				case 1 :
					if (eventInvites > 0) {
						// Reuses the cached requests when present; otherwise task 807 gets the
						// split entry, count first and then the ids.
						if (FriendRequestScreen.requests != null) {
							new FriendRequestScreen(
									FriendRequestScreen.requests, list);
						} else {
							ServiceTask.start(807, list, new Object[] {AppUtil.split(
									dashboardData[4], ",")});
						}
					}
					break;
			}
		}
	}
}
