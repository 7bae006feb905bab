/*
 * Main-menu entry for online contacts. Its title and icon follow the public onlineCount field.
 * show lists the contacts returned by GlobalEventQueue.getContactsForDomain(null), or reports that
 * none are online.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class OnlineMenuItem implements TabScreen {
	public int onlineCount;
	
	public Image getImage() {
		return onlineCount == 0 ? Icons.iconOffline : Icons.iconOnlineStatus;
	}

	public String getTitle() {
		return onlineCount == 0 ? "Online" : "Online  (" + onlineCount + ")";
	}

	public void show(Displayable prevScreen) {
		Vector v;
		if((v = GlobalEventQueue.getContactsForDomain(null)).size() > 0) {
			ChatListScreen screen = new ChatListScreen(v, null, prevScreen);
			screen.markOnline();
		} else {
			Jalratro.showMessage("None of your contacts are online", prevScreen);
		}
	}

	public void setService(RemoteChatClient service) {
	}
}
