/*
 * Shows help text and an About screen as forms, then returns to a remembered screen when a command
 * is chosen. Help texts live in the shared helpTopics table, keyed by Integer topic ids. show
 * looks one up and either displays it or, when it is absent, passes the return screen to
 * AppUtil.startTask. The static returnTo is shared by every instance, so whichever of show or
 * showAbout ran last decides where Back goes. midlet must be set before showAbout reads the
 * application properties.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class HelpScreen implements CommandListener {
	public static MIDlet midlet;
	/**
	 * Set by show and showAbout. commandAction switches back to it for every command except
	 * onlineHelpCommand.
	 */
	private static Displayable returnTo;
	public static int topicId = 0;
	public static Hashtable helpTopics = new Hashtable();
	
	private StringItem helpItem = new StringItem("Help", "");
	private Command backCommand 		= new Command("Back", Command.BACK, 0);
	private Command onlineHelpCommand	= new Command("Online help", Command.ITEM, 1);
	
	public static Command helpCommand = new Command("Help", Command.ITEM, 10);
	
	public static HelpScreen create() {
		return new HelpScreen();
	}
	
	public static void show(int topicId, Displayable returnTo) {
		HelpScreen viewer = create();
		HelpScreen.topicId = topicId;
		HelpScreen.returnTo = returnTo;
		// Keys are boxed Integer ids, so entries in helpTopics must use Integer keys of the same
		// value to be found.
		String text = (String)helpTopics.get(new Integer(HelpScreen.topicId));
		if(text != null) {
			viewer.showText(text);
		} else {
			AppUtil.startTask(70, HelpScreen.returnTo, null);
		}
	}
	
	public void showText(String text) {
		// Replaces helpItem with a new item holding text, so each call builds a fresh Form.
		helpItem = new StringItem("Help", text);
		Form f = new Form(Jalratro.appTitle);
		f.append(helpItem);
		
		f.addCommand(backCommand);
		f.setCommandListener(this);
		Jalratro.setScreen(f);
	}
	
	public void showAbout(Displayable from) {
		returnTo = from;
		// These three values are appended whatever they are. Only the website row below is skipped
		// when its property is absent.
		String vendor = midlet.getAppProperty("MIDlet-Vendor");
		String appName = midlet.getAppProperty("MIDlet-Name");
		String version = midlet.getAppProperty("MIDlet-Version");
		Form f = new Form("About");
		StringItem platform = new StringItem("Platform:", "Java MIDP-2.0");
		// LAYOUT_NEWLINE_AFTER puts each label and value pair on its own row.
		platform.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		f.append(platform);
		StringItem vend = new StringItem("Vendor:", vendor);
		vend.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		f.append(vend);
		StringItem app = new StringItem("Application:", appName);
		app.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		f.append(app);
		StringItem vers = new StringItem("Version:", version);
		vers.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		f.append(vers);
		String infoUrl = midlet.getAppProperty("MIDlet-Info-URL");
		if(infoUrl != null) {
			StringItem aboutUrl = new StringItem("Website:", infoUrl);
			aboutUrl.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			f.append(aboutUrl);
		}
		
		if(Jalratro.distributorBuild) {
			StringItem distributor = new StringItem("Distributor:", "www.getjar.com");
			distributor.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			f.append(distributor);
		}
		f.setCommandListener(this);
		f.addCommand(backCommand);
		Jalratro.setScreen(f);
	}

	public void commandAction(Command cmd, Displayable d) {
		if(cmd == onlineHelpCommand) {
			try {
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, so exitApp runs only then. On false the request proceeds while the app
				// keeps running.
				if(!Jalratro.getMidlet().platformRequest("http://www.mobile-app.example/help.htm"))
					return;
				Jalratro.exitApp();
			} catch(Throwable t) {
				Jalratro.showMessage("Unable to open web browser", d);
			}
			return;
		}
		// Back and any command other than onlineHelpCommand land here.
		Jalratro.setScreen(returnTo);
	}
}
