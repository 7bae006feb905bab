/*
 * Base class for tab screens: subclasses supply a title and an image, setService stores the
 * RemoteChatClient in owner, and show records the Displayable it is given.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class AbstractFeature implements TabScreen {

	public Displayable screen;

	public RemoteChatClient owner;

	public AbstractFeature() {
	}

	public final void setService(RemoteChatClient service) {
		this.owner = service;
	}

	public void show(Displayable screen) {
		this.screen = screen;
	}

	public abstract String getTitle();

	public abstract Image getImage();

}
