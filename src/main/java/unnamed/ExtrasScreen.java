/*
 * Builds the Extras menu and acts on its entries by opening a stored link, fetching a link from
 * the server, or creating a fax number. show puts up the main list, and commandAction handles both
 * that list and the content sub list built by showContentList. Network work goes to run on a new
 * thread, and pendingAction tells it which request to make. run stores each result through
 * AppStore and saves it, so later selections use the stored value without another request.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ExtrasScreen extends AbstractFeature implements
		CommandListener, Runnable {

	/**
	 * Main-list and sub-list commands are separate objects even where labels match, because
	 * commandAction compares references: Back on the main list returns to screen, while Back on
	 * the sub list returns to mainList.
	 */
	private javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command(
			"Go", Command.ITEM, 1), backCommand = new javax.microedition.lcdui.Command(
			"Back", Command.BACK, 0), helpCommand = new javax.microedition.lcdui.Command(
			"Help", Command.ITEM, 3), subBackCommand = new javax.microedition.lcdui.Command(
			"Back", Command.BACK, 0), subOkCommand = new javax.microedition.lcdui.Command(
			"Go", Command.ITEM, 1), subHelpCommand = new javax.microedition.lcdui.Command(
			"Help", Command.ITEM, 2);

	private List subList, mainList;

	private javax.microedition.lcdui.Command downloadCommand = new javax.microedition.lcdui.Command(
			"Download Jalratro Cam", Command.ITEM, 2);

	/**
	 * Request code for run: 600 fetches the Poooshtunes link, 601 the content link and 602 creates
	 * a fax number. It is assigned on the UI thread just before each new Thread(this).start(), so
	 * run reads the value chosen for that start.
	 */
	private int pendingAction;

	public final Image getImage() {
		return Icons.iconFileShareAlias;
	}

	public final String getTitle() {
		return "Extras";
	}

	/**
	 * The menu is rebuilt on every call. In conference mode the fourth entry and its icon are
	 * dropped together, so items and icons keep equal lengths and index 3 cannot be chosen from
	 * that list.
	 */
	public final void show(Displayable parent) {
		super.show(parent);
		String[] items = new String[] { "Multi Media", "Jalratro Cam", "Faxes",
				"Poooshtunes" };

		javax.microedition.lcdui.Image[] icons = {
				Icons.iconFileShareAlias,
				Icons.iconFileShareAlias, Icons.iconFileShare,
				Icons.iconJalratro, };

		if (Jalratro.conferenceMode) {
			items = new String[] { "Multi Media", "Jalratro Cam", "Faxes", };
			icons = new javax.microedition.lcdui.Image[] {
					Icons.iconFileShareAlias, Icons.iconFileShareAlias,
					Icons.iconFileShare, };
		}

		List menu = new List(Jalratro.appTitle, Choice.IMPLICIT, items, icons);
		menu.addCommand(backCommand);
		menu.addCommand(downloadCommand);
		menu.addCommand(helpCommand);
		menu.setSelectCommand(okCommand);
		menu.setCommandListener(this);

		mainList = menu;

		Jalratro.setScreen(menu);
	}

	/**
	 * Runs on a worker thread behind a progress screen shown over whatever screen was current.
	 * Both the normal path and the catch call stopProgress, and any Throwable is reported over
	 * that parent screen.
	 */
	public final void run() {
		Displayable parent = Jalratro.getCurrentScreen();
		ProgressScreen progress = new ProgressScreen();

		progress.showProgress("Connecting", parent);

		try {

			switch (pendingAction) {
			case 600: // Poooshtunes
			case 601: // content
				progress.setProgressText("Initializing account");
				// The region argument is empty for 600 and "1" for 601. The returned link is
				// stored under the matching key, so commandAction can open it directly next time.
				String region = pendingAction == 600 ? ""
						: "1";
				String url = owner.getText(AppUtil.sessionId,
						300, region);

				String urlKey = pendingAction == 600 ? AppStore.mzkUrlKey
						: AppStore.ctUrlKey;

				AppStore.putSetting(urlKey, url);
				AppStore.saveAll();

				// The parent is restored before platformRequest, and a true result makes the
				// application exit so the platform can serve the request.
				Jalratro.setScreen(parent);

				if (Jalratro.getMidlet().platformRequest(url)) {
					Jalratro.exitApp();
				}

				break;

			case 602: // fax account
				progress.setProgressText("Creating your fax account");
				String[] groupData = owner.runCommand(
						AppUtil.sessionId, new String[] { "fax" });

				// A null reply means the number will come by email. Nothing is stored, so
				// selecting Faxes again asks the server again.
				if (groupData == null) {
					Jalratro
							.showMessage(
									"A request to create your FAX # has been sent, please check your email",
									parent);
					break;
				}

				String fax = groupData[0];
				AppStore.putSetting(AppStore.faxNumberKey, fax);
				// The first character of the number is replaced by the prefix, so "0215550000" is
				// shown as "+27 (0) 215550000". An empty number makes substring throw, and the
				// catch below reports that through showError.
				String fmt = "+27 (0) " + fax.substring(1);
				Jalratro.showMessage("Your FAX number is " + fmt, parent);
				AppStore.saveAll();

				break;
			}

			progress.stopProgress();
		} catch (Throwable thr) {
			progress.stopProgress();
			Jalratro.showError(thr, parent);
		}
	}

	public final void commandAction(javax.microedition.lcdui.Command command,
			Displayable displayable) {
		if (command == backCommand) {
			Jalratro.setScreen(screen);
			return;
		}

		if (command == subBackCommand) {
			Jalratro.setScreen(mainList);
			return;
		}

		if (command == helpCommand || command == subHelpCommand) {
			HelpScreen.show(14, displayable);
			return;
		}

		if (command == okCommand) {
			List listBox = (List) displayable;

			int selIndex = listBox.getSelectedIndex();

			if (selIndex == -1) {
				return;
			}

			switch (selIndex) {
			case 0:
				showContentList();
				break;

			case 1:
				HelpScreen.show(14, displayable);
				break;

			// Distributor builds allow this only when AppUtil.isRegion27 is true. A saved number
			// is shown without a network call; otherwise run starts with code 602.
			case 2:
				if (Jalratro.distributorBuild) {
					if (!AppUtil.isRegion27()) {
						Jalratro.showDefaultAlert(displayable);
						return;
					}
				}

				String fax;

				if ((fax = AppStore.getSetting(AppStore.faxNumberKey)) != null) {
					String fmt = "+27 (0) " + fax.substring(1);
					Jalratro.showMessage("Your FAX to EMAIL number is " + fmt,
							displayable);
					return;
				}

				pendingAction = 602;
				new Thread(this).start();

				return;

			case 3: // Poooshtunes
				if (Jalratro.distributorBuild) {
					if (!AppUtil.isRegion27()) {
						Jalratro.showDefaultAlert(displayable);
						return;
					}
				}

				try {

					// A stored Poooshtunes link is opened directly. Only when none is stored does
					// run start with code 600 to fetch and store one.
					if ((fax = AppStore.getSetting(AppStore.mzkUrlKey)) != null) {

						if (Jalratro.getMidlet().platformRequest(fax)) {
							Jalratro.exitApp();
						}

						break;
					}

					pendingAction = 600;
					new Thread(this).start();

					break;

				} catch (Throwable thr) {
					Jalratro.showMessage(thr.getMessage(), displayable);
					return;
				}

			default:
				break;
			}
		}

		if (command == subOkCommand) {
			List listBox = (List) displayable;

			int selIndex = listBox.getSelectedIndex();

			if (selIndex == -1) {
				return;
			}

			// Sub-list index 0 is the fixed "Content" entry, and index i of 1 or more maps to
			// transportIds[i - 1], the same offset showContentList used for transportNames.
			// Selecting index 2 therefore opens transportIds[1].
			String[] urls = AppUtil.transportIds;

			try {

				String url = null;

				if (selIndex < 1) {
					String phoneNumber;
					// The content link needs a registered mobile number. If none is set, mobile
					// registration is shown with this list as both of its screens.
					if ((phoneNumber = AppUtil.userDetails.getMsisdn()) == null
							|| phoneNumber.length() == 0) {

						RegistrationController.getInstance()
								.showMobileRegistration(getTitle(), listBox,
										listBox);

						return;
					}

					String key = selIndex == 0 ? AppStore.ctUrlKey
							: AppStore.mzkUrlKey;

					int action = selIndex == 0 ? 601
							: 600;

					url = AppStore.getSetting(key);

					if (url == null) {
						pendingAction = action;
						new Thread(this).start();
						return;
					}

				} else {
					url = urls[selIndex - 1];
				}

				if (Jalratro.getMidlet().platformRequest(url)) {
					Jalratro.exitApp();
				}

				return;

			} catch (Throwable thr) {
				Jalratro.showMessage(thr.getMessage(), displayable);
				return;
			}
		}
	}

	/**
	 * Puts a fixed "Content" entry in front of the transport names, so three names become four
	 * entries. If no names are loaded, it only plays an info sound and stays on the main list.
	 */
	private void showContentList() {
		String[] names = AppUtil.transportNames;

		if (names == null) {
			Jalratro.playAlertSound(AlertType.INFO);
			return;
		}

		javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[names.length + 1];
		// names now points at the longer array, and the transport names are read back from
		// AppUtil below.
		names = new String[icons.length];

		names[0] = "Content";
		icons[0] = Icons.iconFileShare;

		for (int i = 1; i < names.length; i++) {
			icons[i] = Icons.iconFileShare;
			names[i] = AppUtil.transportNames[i - 1];
		}

		subList = new List(Jalratro.appTitle, Choice.IMPLICIT, names, icons);
		subList.addCommand(subBackCommand);
		subList.addCommand(subOkCommand);
		subList.addCommand(subHelpCommand);
		subList.setSelectCommand(subOkCommand);
		subList.setCommandListener(this);

		Jalratro.setScreen(subList);
	}
}
