/*
 * Builds a form for typing a status of up to 140 characters and choosing which linked services
 * receive it, then starts a background task with the chosen services and the text. show picks the
 * services from stored settings and keeps their ids in serviceNames in the same order as the
 * choice entries, so a selected flag at index i refers to element i of serviceNames. The GPS
 * command fills the text field with the current position when location support is present and a
 * fix exists.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Allows the user to send a status update to Facebook and Twitter
 */
public final class StatusUpdates extends AbstractFeature implements CommandListener {
	private TextField statusField;
	private ChoiceGroup servicesGroup;
	private Form form;
	/**
	 * Protocol ids, fb or twitter, kept parallel to the choice group entries and rebuilt on each
	 * show.
	 */
	private Vector serviceNames;
	private Command sendCommand = new Command("Send", Command.ITEM, 1);
	private Command favouritesCommand = new Command("Favourites", Command.ITEM, 3);
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command gpsCommand = new Command("Insert GPS", Command.ITEM, 2);
	private Command helpCommand = new Command("Help", Command.ITEM, 3);

	public final Image getImage() {
		return Icons.iconFacebookStatus;
	}

	public final String getTitle() {
		return "Status Updates";
	}

	public final void show(Displayable displayable) {
		super.show(displayable);

		Vector serviceLabels = new Vector();
		serviceNames = new Vector();
		if (AppStore.getSetting(AppStore.facebookSuffix) != null) {
			serviceLabels.addElement("Facebook");
			serviceNames.addElement("fb");
		}
		if (AppStore.getSetting(AppStore.twitterSuffix) != null) {
			serviceLabels.addElement("Twitter");
			serviceNames.addElement("twitter");
		}
		// With no stored Facebook or Twitter setting there is nothing to post to, so no form is
		// built and the message returns to the calling screen.
		if (serviceLabels.size() == 0) {
			Jalratro.showMessage("To use Status Updates you need to be registered with Twitter or Facebook", displayable);
			return;
		}
		form = new Form(Jalratro.appTitle);
		statusField = new TextField("Status", "", 140, TextField.ANY);
		form.append(statusField);
		String[] labels = new String[serviceLabels.size()];
		boolean[] selected = new boolean[serviceLabels.size()];
		for (int i = 0; i < serviceLabels.size(); i++) {
			labels[i] = (String) serviceLabels.elementAt(i);
			// Every service starts selected, so sending without touching the group posts to all of
			// them.
			selected[i] = true;
		}
		servicesGroup = new ChoiceGroup("Service", ChoiceGroup.MULTIPLE, labels, null);
		servicesGroup.setSelectedFlags(selected);
		form.append(servicesGroup);
		form.setCommandListener(this);
		form.addCommand(backCommand);
		form.addCommand(sendCommand);
		form.addCommand(favouritesCommand);
		form.addCommand(gpsCommand);
		form.addCommand(helpCommand);
		Jalratro.setScreen(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			Jalratro.setScreen(screen);
			return;
		}
		if (command == favouritesCommand) {
			new StatusHistoryScreen(statusField, form);
			return;
		}
		if (command == sendCommand) {
			if (statusField.getString().length() == 0) {
				return;
			}
			// The text goes into history before the service check below, so it is kept even if the
			// user is sent back to choose a service.
			StatusHistoryScreen.recordStatus(statusField.getString());
			boolean[] selected = new boolean[serviceNames.size()];
			// getSelectedFlags fills the array and returns the number of selected entries; zero
			// means there is nothing to send to.
			if (servicesGroup.getSelectedFlags(selected) == 0) {
				Jalratro.showMessage("You need to select at one of the services to update.", form);
				return;
			}
			// Task 1000 gets the flags, the id vector and the text in one array, along with the
			// inherited screen field.
			AppUtil.startTask(1000, screen, new Object[] { selected, serviceNames, statusField.getString() });
			return;
		}
		if (command == gpsCommand) {
			if (!isGpsAvailable()) {
				Jalratro.showMessage("GPS is either disabled or not configured on your phone", form);
				return;
			}
			if (!GpsScreen.hasFix()) {
				Jalratro.showMessage("A GPS fix has not been established yet", form);
				return;
			}
			GpsScreen.getInstance();
			// latitude, longitude, speed and altitude
			String[] gpsData = GpsScreen.getGpsData();
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("I am at Latitude: ");
			stringBuffer.append(GpsScreen.truncateCoordinate(gpsData[0], 4));
			stringBuffer.append(" ");
			stringBuffer.append("Longitude: ");
			stringBuffer.append(GpsScreen.truncateCoordinate(gpsData[1], 4));
			stringBuffer.append(" ");
			stringBuffer.append("Speed: ");
			stringBuffer.append(GpsScreen.truncateCoordinate(gpsData[2], 4));
			stringBuffer.append(" ");
			stringBuffer.append("Altitude: ");
			stringBuffer.append(GpsScreen.truncateCoordinate(gpsData[3], 4));
			stringBuffer.append(" " + "Sent by Jalratro GPS");
			statusField.setString(stringBuffer.toString());
		}
		if (command == helpCommand) {
			HelpScreen.show(28, form);
			return;
		}
	}

	/**
	 * Determines if the GPS is available on the phone and configured in the
	 * application
	 * 
	 * @return the availability of the GPS
	 */
	private static boolean isGpsAvailable() {
		// Returns true only when the stored gpsEnabledKey value is 0 and the platform reports a
		// Location API version through this system property.
		String property = System.getProperty("microedition.location.version");
		if (AppStore.getIntSetting(AppStore.gpsEnabledKey) == 0 && property != null) {
			return true;
		} else {
			return false;
		}
	}
}
