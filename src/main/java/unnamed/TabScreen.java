/*
 * Screens implementing this take a service, show over a parent, and supply an icon and title.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public interface TabScreen {
	void setService(RemoteChatClient service);

	void show(Displayable parent);

	Image getImage();

	String getTitle();
}
