package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Displays a list of different services to users. If the user selects a service
 * the account details required sign-in are displayed. This class handles the
 * transports to other Messengers.
 */
public final class MessengerAccounts implements CommandListener, FormCallback, Runnable, TabScreen {
	/**
	 * The last object constructed. show() works on this one, which is not necessarily the
	 * receiver.
	 */
	private static MessengerAccounts instance;
	private List accountList;

	/**
	 * accountNames, protocolIds and protocolIcons are parallel arrays indexed by list row. Row 0
	 * cannot be edited or deleted.
	 */
	private String[] accountNames = { "Jalratro", "MSN", "GTalk", "Yahoo", "AIM", "ICQ" };
	/**
	 * Public, static and changed in show(). Once a transport setting exists, entry 0 becomes that
	 * transport for every reader.
	 */
	public static String[] protocolIds = { "jalratro", "msn", "gtalk", "yahoo", "aim", "icq" };
	public static Image[] protocolIcons = { Icons.iconJalratro, Icons.iconMsnContact, Icons.iconGtalkContact, Icons.iconYahooContact, Icons.iconAimContact, Icons.iconIcqContact };

	// screen commands
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command connectCommand = new Command("Connect", Command.ITEM, 1);
	private Command editCommand = new Command("Edit", Command.ITEM, 2);
	private Command deleteCommand = new Command("Delete registration", Command.ITEM, 4);
	private Command registerCommand = new Command("Register", Command.ITEM, 1);
	private Command formBackCommand = new Command("Back", Command.BACK, 0);
	private Command formConnectCommand = new Command("Connect", Command.ITEM, 1);

	// fields for the active form
	private TextField usernameField = new TextField("User name", "", 40, TextField.ANY);
	private TextField passwordField = new TextField("password", "", 40, TextField.PASSWORD);
	private Form form;
	private String serviceKey;
	private String protocol;
	/**
	 * Task code read by run(): 54 registers and 55 deletes. The layout of taskArgs depends on it.
	 */
	private int pendingTask;
	private Object[] taskArgs;
	private Displayable previousScreen;
	private RemoteChatClient service;

	/**
	 * Creates a new instance of the class
	 */
	public MessengerAccounts() {
		instance = this;
		// Built from the static icon array, so the icons must be loaded before this class
		// initializes.
		accountList = new List(Jalratro.appTitle, List.IMPLICIT, accountNames, protocolIcons);
		accountList.addCommand(backCommand);
		accountList.addCommand(editCommand);
		accountList.addCommand(deleteCommand);
		accountList.addCommand(HelpScreen.helpCommand);
		accountList.setSelectCommand(connectCommand);
		accountList.setCommandListener(this);
		refreshCounts();
	}

	/**
	 * Returns the image used for the platform
	 */
	public final Image getImage() {
		return Icons.iconOnline;
	}

	/**
	 * Gets the title of message service
	 */
	public final String getTitle() {
		return "Messenger";
	}

	/**
	 * Binds a RemoteChatClient into the class. This allows the application to
	 * perform remote calls.
	 * 
	 * @param service
	 *            - a webservice reference
	 */
	public final void setService(RemoteChatClient service) {
		this.service = service;
	}

	/**
	 * Displays the screen
	 */
	public final void show(Displayable previousScreen) {
		this.previousScreen = previousScreen;

		String transport;
		// Entry 0 becomes "Work" with the transport id. With no transport in conference mode, the
		// screen is refused.
		if ((transport = AppStore.getSetting(AppStore.transportKey)) != null) {
			protocolIds[0] = transport;
			protocolIcons[0] = Icons.iconPersonContact2;
			accountNames[0] = "Work";
		} else if (Jalratro.conferenceMode) {
			Jalratro.showMessage("Server configuration not loaded, please try again", previousScreen);
			return;
		}

		Jalratro.setScreen(instance.accountList);
		instance.refreshCounts();
		// Only one queued error is shown per call.
		if (GlobalEventQueue.hasErrors()) {
			Jalratro.showMessage(GlobalEventQueue.popError().getMessage(), instance.accountList);
		}
	}

	/**
	 * Displays the number of contacts online with each protocol
	 */
	private void refreshCounts() {
		// Rewrites every row, so a suffix such as "MSN (3)" disappears when the count drops to 0.
		for (int i = 0; i < protocolIds.length; i++) {
			int count = GlobalEventQueue.countContactsForDomain(protocolIds[i]);
			String accountName = accountNames[i]; // just the plain name
			if (count > 0) {
				accountName = accountNames[i] + " (" + count + ")";
			}
			accountList.set(i, accountName, protocolIcons[i]);
		}
	}

	/**
	 * Responds to user commands.
	 * 
	 * @param command
	 *            - the command used
	 * @param displayable
	 *            - the screen from which the command was called
	 */
	public final void commandAction(Command command, Displayable displayable) {

		// responds to help commands
		if (command == HelpScreen.helpCommand) {
			HelpScreen.show(3, accountList);
			return;
		}

		// goes back to the main menu
		if (command == backCommand) {
			MainMenu.getInstance().show();
			return;
		}

		// if the user opted to connect or edit a current registration
		if (command == connectCommand || command == editCommand) {
			int i;
			if ((i = accountList.getSelectedIndex()) == -1) {
				return;
			}

			// Row 0 has no stored credentials, so Edit only plays an error sound.
			if (i == 0 && command == editCommand) {
				Jalratro.playAlertSound(AlertType.ERROR);
				return;
			}

			// Stored in a field because fillForm, onConfirm and run read it later.
			protocol = protocolIds[i];

			switch (i) {
			case 0: // Jalratro
				// Row 0 resolves its protocol from the transport setting, defaulting to "jalratro".
				protocol = AppStore.getSetting(AppStore.transportKey);
				if (protocol == null) {
					protocol = "jalratro";
				}

				Vector contacts = GlobalEventQueue.getContactsForDomain(protocol);
				new ChatListScreen(contacts, protocol, accountList);
				return;

			case 1: // MSN
				serviceKey = AppStore.msnSuffix;
				break;

			case 2: // Google
				serviceKey = AppStore.gtalkSuffix;
				break;

			case 3: // Yahoo
				serviceKey = AppStore.yahooSuffix;
				break;

			case 4: // AIM (AOL)
				serviceKey = AppStore.aimSuffix;
				break;

			case 5: // ICQ
				serviceKey = AppStore.icqSuffix;
				break;
			}
			// With stored credentials, Connect signs in straight away. Edit always shows the form.
			fillForm(AppStore.getSetting(serviceKey), command == editCommand);
			return;
		}

		// asks the user to confirm deleting the registration with a service
		if (command == deleteCommand) {
			int i;

			if ((i = accountList.getSelectedIndex()) == -1) {
				return;
			}

			if (i == 0) {
				Jalratro.playAlertSound(AlertType.ERROR);
				return;
			}

			protocol = protocolIds[i];
			// Deletion runs in onConfirm after confirmation, using the protocol stored above.
			ConfirmDialog.confirm("Are you sure you want to delete your registration with " + accountNames[i], this, accountList);
			return;
		}

		// goes back to the account list
		if (command == formBackCommand) {
			Jalratro.setScreen(accountList);
			refreshCounts();
			return;
		}

		// attempts to connect to a specified messaging service
		if (command == formConnectCommand) {
			// Both fields need at least 3 characters.
			if (usernameField.getString().length() < 3 || passwordField.getString().length() < 3) {
				Jalratro.playAlertSound(AlertType.ERROR);
				return;
			}
			// Stored as "user,pass". fillForm splits at the first comma, so a user name must not
			// contain one.
			AppStore.putSetting(serviceKey, usernameField.getString() + "," + passwordField.getString());
			Vector contacts;
			// Only lists contacts already known. With none online, the setting stays in memory but
			// saveAll is never reached.
			if ((contacts = GlobalEventQueue.getContactsForDomain(protocol)).size() == 0) {
				Jalratro.showMessage("None of your contacts are online", accountList);
				return;
			}
			new ChatListScreen(contacts, protocol, accountList);
			AppStore.saveAll();
		}

		// attempts to register the user with a transport
		if (command == registerCommand) {
			if (usernameField.getString().length() < 3 || passwordField.getString().length() < 3) {
				Jalratro.playAlertSound(AlertType.ERROR);
				return;
			}
			// The worker thread reads taskArgs and pendingTask, so both are set before start().
			taskArgs = new Object[] { protocol, usernameField.getString(), passwordField.getString(), accountList };
			pendingTask = 54;
			new Thread(this).start();
			// The credentials are saved before the registration result is known.
			AppStore.putSetting(serviceKey, usernameField.getString() + "," + passwordField.getString());
			AppStore.saveAll();
		}
	}

	/**
	 * Displays the form which lets the user enter their user name and password
	 * for a service
	 * 
	 * @param accountDetails
	 *            - Account details of the service if available
	 * @param doNoskip
	 *            - true if the sign in should not be skipped.
	 */
	private void fillForm(String accountDetails, boolean doNoskip) {
		// The form is built once and reused. Only the Connect or Register command is swapped.
		if (form == null) {
			form = new Form(Jalratro.appTitle);
			form.append(usernameField);
			form.append(passwordField);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
		}

		if (accountDetails != null) { // if there was already an account
			int i = accountDetails.indexOf(",");
			String username = accountDetails.substring(0, i);
			String password = accountDetails.substring(i + 1);
			usernameField.setString(username);
			passwordField.setString(password);
			if (!doNoskip) {
				// Re-enters commandAction as if the user had pressed Connect.
				commandAction(formConnectCommand, form);
				return;
			}

		} else {
			usernameField.setString("");
			passwordField.setString("");
		}

		try {
			form.removeCommand(formConnectCommand);
			form.removeCommand(registerCommand);
		} catch (Throwable throwable) {
		}

		// fb and twitter get Connect. Every other protocol gets Register.
		if (!protocol.equals("fb") && !protocol.equals("twitter")) {
			form.addCommand(registerCommand);
		} else {
			form.addCommand(formConnectCommand);
		}

		Jalratro.setScreen(form);
	}

	/**
	 * Displays the parent screen
	 */
	public final void showScreen(Displayable displayable) {
		Jalratro.setScreen(accountList);
	}

	/**
	 * Invoked when a confirmation dialog is answered in the affirmative.
	 */
	public final void onConfirm() {
		pendingTask = 55;
		taskArgs = new Object[] { protocol };
		new Thread(this).start();
	}

	/**
	 * Runs a task in the background. Allows resource intensive operations to be
	 * performed in the background
	 */
	public final void run() {
		ProgressScreen progressScreen; // displays the progress screen used when
		// performing lengthy remote operations
		(progressScreen = new ProgressScreen()).showProgress("Initializing", accountList);

		try {
			Displayable parentScreen;
			Vector contacts;
			switch (pendingTask) {
			case 54: // register with a transport
				progressScreen.setProgressLabel("Registering");
				String transport = (String) taskArgs[0];
				String username = (String) taskArgs[1];
				String password = (String) taskArgs[2];
				parentScreen = (Displayable) taskArgs[3];
				service.addMessengerAccount(AppUtil.sessionId, username, password, transport);
				contacts = GlobalEventQueue.getContactsForDomain(transport);
				new ChatListScreen(contacts, transport, parentScreen);
				break;

			case 55: // delete the registration with a transport
				progressScreen.setProgressLabel("Deleting registation");
				String removedTransport = (String) taskArgs[0];
				// The removal request travels through runCommand with the pair {"rmtrans",
				// transport}.
				service.runCommand(AppUtil.sessionId, new String[] { "rmtrans", removedTransport });
				Jalratro.setScreen(previousScreen);
				break;
			}
			progressScreen.stopProgress();
			return;
		} catch (Throwable throwable) {
			progressScreen.stopProgress();
			Jalratro.showError(throwable, accountList);
			return;
		}
	}
}
