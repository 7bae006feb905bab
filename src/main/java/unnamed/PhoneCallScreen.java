/*
 * Offers two ways to place a call from a menu: an 087 Direct form that dials through the phone,
 * and a Callsava form that asks the service for a callback. Each selection builds a new form
 * prefilled with the last number stored in AppStore. The call commands store the number, set mode
 * and start run on a new thread, which uses mode to pick the path and calls the service given
 * through setService. The menu and both forms share one commandAction, which tells commands apart
 * by reference.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PhoneCallScreen implements CommandListener, TabScreen,
		Runnable {

	private javax.microedition.lcdui.Form callForm; // form for Callsava

	private TextField numberField;

	private int inputMode = TextField.PHONENUMBER;

	private javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command(
			"Back", Command.BACK, 0), selectCommand = new javax.microedition.lcdui.Command(
			"OK", Command.ITEM, 1),
			helpCommand = new javax.microedition.lcdui.Command("Help",
					Command.ITEM, 1),

			// commands for Callsava
			formBackCommand = new javax.microedition.lcdui.Command("Back",
					Command.BACK, 0), callsavaCommand = new javax.microedition.lcdui.Command(
					"Call-Sava", Command.ITEM, 1),
			newNumberCommand = new javax.microedition.lcdui.Command(
					"New Number", Command.ITEM, 2),
			creditCommand = new javax.microedition.lcdui.Command(
					"Credit balance", Command.ITEM, 3),
			rechargeCommand = new javax.microedition.lcdui.Command("Recharge",
					Command.ITEM, 4);

	private javax.microedition.lcdui.Form directCallForm;

	private TextField directNumberField;

	private javax.microedition.lcdui.Command directBackCommand = new javax.microedition.lcdui.Command(
			"Back", Command.BACK, 0), directCallCommand = new javax.microedition.lcdui.Command(
			"Call 087 Direct", Command.ITEM, 1);

	private List menuList;

	private Displayable returnScreen;

	private RemoteChatClient service;

	/**
	 * run reads this on the worker thread, so commandAction sets it before starting the thread.
	 */
	private int mode; // 0 = phone (087); 1= callsava

	public final Image getImage() {
		return Icons.iconMyCallback;
	}

	public final String getTitle() {
		return "Phone Calls";
	}

	public final void setService(RemoteChatClient service) {
		this.service = service;
	}

	public final void show(Displayable callerScreen) {
		this.returnScreen = callerScreen;

		// Without a region 27 account in the distributor build, only an alert is shown and no
		// menu is built.
		if (Jalratro.distributorBuild) {
			if (!AppUtil.isRegion27()) {
				Jalratro.showDefaultAlert(returnScreen);
				return;
			}
		}

		String title = Jalratro.appTitle;

		// The menu is built only once, so later calls and the Back commands of both forms return
		// to the same list.
		if (menuList == null) {
			String[] items = new String[] { "087 Direct", "Callsava" };

			Image[] icons = { Icons.iconMyCallback, Icons.iconMyCallback };

			javax.microedition.lcdui.List menu = new javax.microedition.lcdui.List(
					title, Choice.IMPLICIT, items, icons);

			menu.addCommand(backCommand);
			menu.addCommand(selectCommand);
			menu.addCommand(helpCommand);
			menu.setSelectCommand(selectCommand);
			menu.setCommandListener(this);

			menuList = menu;
		}

		Jalratro.setScreen(menuList);
	}

	public PhoneCallScreen() {
		// these commands are created but never used
		new javax.microedition.lcdui.Command("Add", Command.ITEM, 1);
		new javax.microedition.lcdui.Command("Back", Command.BACK, 0);
		new javax.microedition.lcdui.Command("Back", Command.BACK, 0);
		new javax.microedition.lcdui.Command("OK", Command.ITEM, 1);
	}

	private void showCallsavaForm() {
		String savedNumber;
		if ((savedNumber = AppStore.getSetting(AppStore.mcLnKey)) == null) {
			savedNumber = "";
		}

		String title = Jalratro.appTitle + " - Callsava";
		callForm = new javax.microedition.lcdui.Form(title);
		numberField = new TextField("Number to call", savedNumber, 20, inputMode);
		callForm.append(numberField);
		callForm
				.append("Enter the number to call and select the Call-Sava menu item");
		callForm.addCommand(formBackCommand);
		callForm.addCommand(callsavaCommand);
		callForm.addCommand(creditCommand);
		callForm.addCommand(rechargeCommand);
		callForm.addCommand(newNumberCommand);
		callForm.addCommand(HelpScreen.helpCommand);

		callForm.setCommandListener(this);

		Jalratro.setScreen(callForm);
	}

	/**
	 * HelpScreen.helpCommand is shared by both forms, so the displayable decides which help page
	 * is shown.
	 */
	public final void commandAction(javax.microedition.lcdui.Command cmd,
			Displayable dis) {
		if (cmd == HelpScreen.helpCommand) {
			if (dis == callForm)
				HelpScreen.show(8, callForm);
			else
				HelpScreen.show(12, directCallForm);

			return;
		}

		if (cmd == formBackCommand || cmd == directBackCommand)
			Jalratro.setScreen(menuList);

		if (cmd == backCommand) {
			Jalratro.setScreen(returnScreen);
			return;
		}

		if (cmd == selectCommand) {
			if (Jalratro.distributorBuild) {
				if (!AppUtil.isRegion27()) {
					Jalratro.showDefaultAlert(dis);
					return;
				}
			}

			int selIndex = menuList.getSelectedIndex();

			if (selIndex == -1) {
				return;
			}

			// Index 0 opens the 087 Direct form and any other index opens the Callsava form.
			if (selIndex == 0) {
				showDirectCallForm();
			} else {
				showCallsavaForm();
			}

			return;
		}

		if (cmd == helpCommand) {
			HelpScreen.show(15, dis);
			return;
		}

		if (cmd == callsavaCommand) {
			String msg = "Please complete the form";

			String number = readNumberField();
			// Only digits are counted, so "082 555 12" gives 8 digits and passes, while "(021)
			// 555" gives 6 and is rejected.
			if (number.length() < 8) {
				Jalratro.showMessage(msg, callForm);
				return;
			}

			saveCallsavaNumber();
			mode = 1;

			new Thread(this).start();
			return;
		}

		if (cmd == creditCommand) {
			AppUtil.startTask(18, callForm, null);
			return;
		}

		if (cmd == rechargeCommand) {
			String msg = "Top up available from main menu";

			Jalratro.showMessage(msg, returnScreen);
			return;
		}

		if (cmd == newNumberCommand) {
			numberField.setString("");
		}

		// 087 direct call
		if (cmd == directCallCommand) {
			// The normalised number is written back into the field so the user sees what will be
			// dialled. Later rebuilds from the field give the same value, because it already
			// starts with 00. The length check applies to this normalised form, including its 00.
			String number = buildDialNumber();

			directNumberField.setString(number);

			if (number.length() < 9) {
				String msg = "Number too short";
				Jalratro.showMessage(msg, directCallForm);
				return;
			}

			AppStore.putSetting(AppStore.phoneLnKey, buildDialNumber());
			mode = 0;
			new Thread(this).start();
			AppStore.saveAll();
			return;
		}
	}

	private String readNumberField() {
		return digitsOnly(numberField.getString());
	}

	/**
	 * Normalises a typed number to international form by removing non-digits. A leading 0 is
	 * replaced by 00 plus the user's country code, a number already starting with 00 is kept, and
	 * any other number just gets 00 in front. For example, "082 555 1234" becomes "00" + code +
	 * "825551234", and "441234" becomes "00441234".
	 */
	private String buildDialNumber() {
		String num = directNumberField.getString();
		num = digitsOnly(num);

		if (num.startsWith("+")) {
			num = "00" + num.substring(1);
		}

		if (!num.startsWith("00")) {
			if (num.startsWith("0")) {
				// country code
				String cc;
				cc = AppUtil.getUserDetails().getCountryCode();

				num = "00" + cc + num.substring(1);
			} else {
				num = "00" + num;
			}

		}

		return num;
	}

	private void saveCallsavaNumber() {
		AppStore.putSetting(AppStore.mcLnKey, readNumberField());
	}

	private void showDirectCallForm() {
		String savedNumber;
		if ((savedNumber = AppStore.getSetting(AppStore.phoneLnKey)) == null) {
			savedNumber = "";
		}

		String title = Jalratro.appTitle + " - 087";
		directCallForm = new javax.microedition.lcdui.Form(title);
		directNumberField = new TextField("Number to call", savedNumber, 20, inputMode);
		directCallForm.append(directNumberField);
		directCallForm
				.append("Enter your number then press Call 087 Direct. Cellular call charges apply. For more information please refer to the help menu.");
		directCallForm.addCommand(directBackCommand);
		directCallForm.addCommand(directCallCommand);
		directCallForm.addCommand(HelpScreen.helpCommand);

		directCallForm.setCommandListener(this);

		Jalratro.setScreen(directCallForm);
	}

	/**
	 * Keeps only characters that Character.isDigit accepts, so input made only of symbols or
	 * spaces gives "".
	 */
	private static String digitsOnly(String num) {
		StringBuffer sb = new StringBuffer();
		char[] all = num.toCharArray();
		for (int i = 0; i < all.length; i++) {
			if (Character.isDigit(all[i])) {
				sb.append(all[i]);
			}
		}

		return sb.toString();
	}

	public final void run() {
		Displayable parent = Jalratro.getCurrentScreen();
		ProgressScreen progress = new ProgressScreen();

		progress.showProgress("Connecting", parent);

		try {

			String dialNumber;
			int sid, pauseCount;
			String mobile;

			switch (mode) {
			case 0: // 087 direct
				progress.setProgressText("Checking destination");
				dialNumber = buildDialNumber();

				String[] groupData = service.runCommand(
						AppUtil.sessionId, new String[] { "61", dialNumber });

				// The destination is allowed only when the first element of the service reply is
				// "1". Otherwise no call is made and the user is pointed to Callsava.
				if (!groupData[0].equals("1")) {
					String msg = "Sorry, Number may not be dialed using this service, please try Callsava";
					Jalratro.showMessage(msg, returnScreen);
					break;
				}

				// The dial string is "tel:+", then menuItems[0], then one comma per unit of the
				// count in menuItems[1], then the number and "#". With a count of 2 and the number
				// 00123, the tail is ",,00123#". A non-numeric count throws NumberFormatException,
				// which reaches the outer catch.
				String scheme = "tel:+";
				scheme += AppUtil.menuItems[0];
				pauseCount = Integer.parseInt(AppUtil.menuItems[1]);
				String pause = "";
				for (int i = 0; i < pauseCount; i++) {
					pause += ",";
				}

				String num = scheme + pause + dialNumber + "#";

				// A failed platformRequest is reported with the full dial string over the parent
				// screen. A true result makes the application exit so the platform can dial.
				try {
					Jalratro.setScreen(menuList);
					if (Jalratro.getMidlet().platformRequest(num)) {
						Jalratro.exitApp();
					}

				} catch (Throwable thr) {

					String msg = "Failed to call: " + num;
					Jalratro.showMessage(msg, parent);
				}

				break;

			case 1: // callsava
				progress.setProgressText("Initiating callback");
				num = readNumberField();
				sid = 0;
				mobile = "";

				// The callback request passes session 0, an empty mobile and the typed digits, and
				// the menu is shown again once it returns.
				service.createSession(AppUtil.sessionId, sid, mobile, "", num);

				Jalratro.setScreen(menuList);

				break;
			}

			progress.stopProgress();
		} catch (Throwable thr) {
			progress.stopProgress();
			Jalratro.showError(thr, parent);
		}
	}

}
