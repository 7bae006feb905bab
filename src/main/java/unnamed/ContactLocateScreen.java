/*
 * Runs a location-lookup screen. It lists contacts, sends locate, permission, registration and
 * access-request commands to a remote service, and shows the returned location fields in a form.
 * commandAction handles the menu commands, and confirm dialogs report back through onConfirm,
 * which uses pendingAction to tell them apart. Network work runs on a new Thread whose run method
 * switches on taskId and reads taskArgs, so both fields must be set before each start. Favourites,
 * permitted ids and the registration flag are kept in AppStore settings.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * The same object listens to every screen it builds, so commandAction tells screens apart only by
 * which Command instance fired.
 */
public final class ContactLocateScreen implements CommandListener, FormCallback, TabScreen, Runnable {
	private List contactList;
	private Vector contacts;

	/**
	 * The Back commands below are separate instances with the same label, because identity
	 * comparison in commandAction is what picks the return target for each screen.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 0);

	private Command permissionsBackCommand = new Command("Back", Command.BACK, 0);

	private Command locateCommand = new Command("Locate", Command.ITEM, 1);

	private Command favouritesCommand = new Command("Favourites", Command.ITEM, 2);
	private Command askPermissionCommand = new Command("Ask Permission", Command.ITEM, 3);
	
	
	private Command permissionsCommand = new Command("Permissions", Command.ITEM, 4);
	private Command cancelCommand = new Command("Cancel", Command.ITEM, 5);
	private Command registerCommand = new Command("Register", Command.ITEM, 5);
	private Command helpCommand = new Command("Help", Command.ITEM, 6);

	private Command addressBackCommand = new Command("Back", Command.BACK, 0);
	private Command mapCommand = new Command("Map", Command.ITEM, 1);

	private List favouritesList;
	private Command favouritesBackCommand = new Command("Back", Command.BACK, 0);

	private Command favouriteOkCommand = new Command("Ok", Command.ITEM, 1);

	/**
	 * Records which confirm dialog is open: 0 means register, 1 means cancel the account, 2 means
	 * send an access request.
	 */
	private int pendingAction;

	private Displayable parentScreen;
	// screen to return to from the address form: contactList or favouritesList
	private Displayable resultScreen;

	private String[] addressLines;
	private String selectedAddress;

	// number of previously saved favourites kept when a new one is added
	private static final int MAX_FAVS = 5;

	/**
	 * Selects the job that run performs: 1300 permissions, 1301 locate, 1302 register, 1303
	 * deregister, 1304 address lookup, 1305 access request.
	 */
	private int taskId = 0;
	private Object[] taskArgs;

	private static ContactLocateScreen instance;

	/**
	 * Lazily creates an instance if none exists; because the constructor overwrites the static
	 * field, this returns the most recently constructed screen.
	 */
	private static ContactLocateScreen getInstance() {
		if (instance == null)
			instance = (new ContactLocateScreen());
		return instance;
	}

	/**
	 * Each new instance replaces the shared one returned by getInstance.
	 */
	public ContactLocateScreen() {
		instance = this;
	}

	private RemoteChatClient service;

	public final void setService(RemoteChatClient service) {
		this.service = service;
	}

	public final String getTitle() {
		return "iSpy";
	}

	public final Image getImage() {
		return Icons.iconFacebookFriends;
	}

	/**
	 * Builds a fresh contact list on every call. With no stored mobile number it hands over to
	 * mobile registration instead of showing the list.
	 */
	public final void show(Displayable parent) {
		String mobile;

		parentScreen = parent;
		buildContactList();
		mobile = AppUtil.userDetails.getMsisdn();
		if ((mobile == null) || (mobile.length() == 0)) {
			// no mobile# - ask for it and then proceed
			RegistrationController.getInstance().showMobileRegistration(getTitle(), contactList, parent);
			return;
		}

		if (!AppUtil.isRegion27()) {
			contactList.removeCommand(cancelCommand); // disable de-registration
		}

		// The registration prompt appears once in region 27: the prompt flag is set to 1 before
		// the dialog, and pendingAction 0 makes a confirm start registration.
		if (AppStore.getIntSetting(AppStore.callForwardPromptKey) == 0 && AppUtil.isRegion27()) {
			pendingAction = 0;
			AppStore.putIntSetting(AppStore.callForwardPromptKey, 1);
			ConfirmDialog.confirm("Do you want to register with iSpy now?", this, parent);
			AppStore.saveAll();
			return;
		}

		Jalratro.setScreen(contactList);
	}

	private void refresh() {
		buildContactList();
		Jalratro.setScreen(contactList);
	}

	/**
	 * Replaces contactList and contacts with new objects. Later index lookups read contacts by the
	 * list's selected index, so the two must stay in the same order.
	 */
	private void buildContactList() {
		contacts = new Vector();
		contactList = ContactListScreen.createImageList(contacts, "iSpy", false, Icons.iconGps);
		contactList.setCommandListener(this);

		contactList.addCommand(backCommand);
		contactList.addCommand(locateCommand);
		contactList.addCommand(favouritesCommand);
		if (AppUtil.isRegion27()){
			contactList.addCommand(this.askPermissionCommand);
		}

		// A registration flag of 1 shows Permissions and Cancel; any other value shows only
		// Register.
		if (AppStore.getIntSetting(AppStore.callForwardRegKey) == 1) {
			contactList.addCommand(permissionsCommand);
			contactList.addCommand(cancelCommand);
		} else {
			contactList.addCommand(registerCommand);
		}

		contactList.setSelectCommand(locateCommand);
		contactList.addCommand(helpCommand);
	}

	private void showAddress(String[] details) {
		resultScreen = contactList;
		buildAddressForm(details);
	}

	private void showAddressFrom(String[] details, Displayable parent) {
		resultScreen = parent;
		buildAddressForm(details);
	}

	/**
	 * Keeps details in addressLines so the Map command can pass them on. Each entry is matched by
	 * position to the labels array.
	 */
	private void buildAddressForm(String[] details) {
		Form form;

		addressLines = details;
		form = new Form("iSpy");
		String[] labels = { "Latitude", "Longitude", "Accuracy", "TimeStamp", "CellName", "Street", "Suburb", "Town",
				"LocalMunic", "District", "Province" };
		StringItem item;

		// Empty fields are left off the form, so missing values produce no blank rows.
		for (int i = 0; i < details.length; i++) {
			if (details[i].length() > 0) {
				item = new StringItem(labels[i], details[i]);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				form.append(item);
			}
		}

		form.addCommand(addressBackCommand);
		// Map is only offered when the form returns to contactList; otherwise the form is retitled
		// GPS.
		if (resultScreen == contactList) {
			form.addCommand(mapCommand);
		} else {
			form.setTitle("GPS");
		}
		form.setCommandListener(this);

		Jalratro.setScreen(form);
	}

	/**
	 * Tests the commands in turn and returns after the first match. Network commands only set
	 * taskId and taskArgs and start a thread, so this handler never blocks.
	 */
	public final void commandAction(Command command, Displayable source) {

		if (command == backCommand) {
			Jalratro.setScreen(parentScreen);
			return;
		}

		if (command == registerCommand) {
			pendingAction = 0;
			ConfirmDialog.confirm("Do you want to register with iSpy now?", this, source);
			return;
		}

		if (command == helpCommand) {
			HelpScreen.show(26, source);
			return;
		}

		// Swaps contactList for a permissions list over a new contacts vector, then ticks the ids
		// stored earlier. The permissions Back command below therefore reads its selection flags
		// from this list.
		if (command == permissionsCommand) {
			contacts = new Vector();
			contactList = ContactListScreen.createIconList(contacts, "Permissions", true, Icons.iconGps);
			restoreSelection();
			contactList.setCommandListener(this);
			contactList.addCommand(permissionsBackCommand);
			Jalratro.setScreen(contactList);
			return;
		}

		// Saves the permissions on a worker thread; task 1300 rebuilds the main list afterwards.
		if (command == permissionsBackCommand) {
			taskId = 1300;
			(new Thread(this)).start();
			return;
		}

		if (command == locateCommand) {
			int selectedIndex;

			resultScreen = contactList;
			selectedIndex = contactList.getSelectedIndex();
			if (selectedIndex == -1)
				return;

			// Assumes the list index matches the contacts vector position.
			Contact contact = (Contact) contacts.elementAt(selectedIndex);

			// add this to favourites
			saveFavourite(contact.getAccountId());
			selectedAddress = contact.getAccountId();

			String login = contact.getMobile();
			if (login == null)
				login = "";
			// The getId value is the contact id sent with cf_add, as elsewhere in this
			// class.
			taskArgs = new Object[] { new Integer(contact.getId()), login };
			taskId = 1301;
			(new Thread(this)).start();
			return;
		}

		if (command == favouritesCommand) {
			String favs = AppStore.getSetting(AppStore.callForwardFavsKey);
			if (favs == null) {
				Jalratro.showMessage("You have no favourites saved", source);
				return;
			}

			showFavourites();
			return;
		}

		if (command == favouritesBackCommand) {
			Jalratro.setScreen(contactList);
			return;
		}

		if (command == favouriteOkCommand) {
			int selectedIndex;

			selectedIndex = favouritesList.getSelectedIndex();
			if (selectedIndex == -1)
				return;

			// Splits the same setting that showFavourites used, so the selected index lines up
			// with the displayed entry.
			String favourites = AppStore.getSetting(AppStore.callForwardFavsKey);
			String[] favs = AppUtil.split(favourites, "|");
			String accountId = favs[selectedIndex];

			Contact contact = findContactByName(accountId);
			if (contact == null) {
				Jalratro.showMessage("Sorry, " + accountId + " is no longer in your contacts", source);
				return;
			}

			selectedAddress = contact.getAccountId();
			resultScreen = favouritesList;
			String login = contact.getMobile();
			if (login == null)
				login = "";
			taskArgs = new Object[] { new Integer(contact.getId()), login };
			taskId = 1301;
			(new Thread(this)).start();
			return;
		}
		if (command == askPermissionCommand) {
			int selectedIndex;

			selectedIndex = contactList.getSelectedIndex();
			if (selectedIndex == -1)
				return;

			Contact contact = (Contact) contacts.elementAt(selectedIndex);
			
			// The request itself is sent from onConfirm once the dialog is confirmed.
			pendingAction = 2;
			// The selected contact is read again in onConfirm, so a selection change while the
			// dialog is open changes the recipient.
			String text = "Are you sure you want to send an access request via SMS to " + contact.getAccountId() + "? Offnet SMS charges apply";
			ConfirmDialog.confirm(text, this, contactList);
			return;
		}


		if (command == mapCommand) {
			new IspyMapCanvas(source, addressLines, favouriteLabel(selectedAddress));
			return;
		}

		if (command == cancelCommand) {
			pendingAction = 1;
			ConfirmDialog.confirm("Are you sure you want to cancel your iSpy account?", this, source);
			return;
		}

		if (command == addressBackCommand) {
			Jalratro.setScreen(resultScreen);
			return;
		}
	}

	/**
	 * Returns one slot per contact, holding the getId value if selected and 0 if not, and
	 * stores only the selected values, each followed by a comma. Ids 12, 7, 40 with the first and
	 * third selected give {12, 0, 40} and the stored string "12,40,".
	 */
	private int[] selectedContactIds() {
		StringBuffer idBuffer;
		boolean[] selected;
		Contact contact;
		int[] ret;

		idBuffer = new StringBuffer();
		selected = new boolean[contacts.size()];
		contactList.getSelectedFlags(selected);
		ret = new int[selected.length];
		for (int i = 0; i < ret.length; i++) {
			if (selected[i]) {
				contact = (Contact) contacts.elementAt(i);
				ret[i] = contact.getId();
				idBuffer.append(String.valueOf(contact.getId()));
				idBuffer.append(",");
			}

		}

		AppStore.putSetting(AppStore.callForwardAclKey, idBuffer.toString());
		AppStore.saveAll();

		return ret;
	}

	/**
	 * Ticks the contacts whose ids are in the stored comma-terminated list. For example "12,40,"
	 * yields ids 12 and 40; any text after the last comma is ignored, and ids with no matching
	 * contact are skipped.
	 */
	private void restoreSelection() {
		String contactsstr;
		Vector ids;
		int index;
		int start;
		boolean[] selection;
		int i;
		int size;

		contactsstr = AppStore.getSetting(AppStore.callForwardAclKey);
		if (contactsstr == null || contactsstr.length() == 0) {
			return;
		}

		ids = new Vector();
		index = contactsstr.indexOf(',');
		start = 0;
		// Each id is the text between the previous comma and the next one.
		while (index != -1) {
			ids.addElement(contactsstr.substring(start, index));
			start = index + 1;
			index = contactsstr.indexOf(',', start);
		}

		// One flag per contact, all false by default, so contacts that are not stored come out
		// unticked.
		selection = new boolean[contacts.size()];
		int pos;
		size = ids.size();
		for (i = 0; i < size; i++) {
			pos = findContactIndex(Integer.parseInt((String) ids.elementAt(i)));
			if (pos != -1) {
				selection[pos] = true;
			}
		}

		contactList.setSelectedFlags(selection);
	}

	private int findContactIndex(int id) {
		Contact contact;
		int size;

		size = contacts.size();
		for (int i = 0; i < size; i++) {
			contact = (Contact) contacts.elementAt(i);
			if (contact.getId() == id)
				return i;
		}

		return -1;
	}

	/**
	 * Shows contactList again. If the stored flag says the user is unregistered, Cancel is swapped
	 * for Register.
	 */
	public final void showScreen(Displayable screen) {
		Jalratro.setScreen(contactList);
		if (AppStore.getIntSetting(AppStore.callForwardRegKey) == 0) {
			contactList.removeCommand(cancelCommand);
			contactList.addCommand(registerCommand);
		}
	}

	/**
	 * Reads pendingAction to decide which confirmed action to start.
	 */
	public final void onConfirm() {
		if (pendingAction == 1) {
			taskId = 1303; // de-reg
			(new Thread(this)).start();
			return;
		}

		if (pendingAction == 0) {
			// Distributor builds outside region 27 show the default alert instead of registering.
			if (Jalratro.distributorBuild && !AppUtil.isRegion27())
				Jalratro.showDefaultAlert(contactList);
			else {
				taskId = 1302; // reg
				(new Thread(this)).start();
			}
			return;
		}

		if (pendingAction == 2) {
			int selectedIndex;
			
			// Uses whatever is selected now; with no selection nothing is sent.
			selectedIndex = contactList.getSelectedIndex();
			if (selectedIndex == -1)
				return;

			Contact contact = (Contact) contacts.elementAt(selectedIndex);
			
			taskArgs = new Object[] { contact.getMobile(), String.valueOf(contact.getId()) };
					taskId = 1305;
			(new Thread(this)).start();
			return;
		}
	}

	/**
	 * Puts the new account id first, then copies at most MAX_FAVS of the earlier entries, leaving
	 * out a copy of the new id. For example, a stored "a|b|c|d|e|f|" with new id c checks a, b, c,
	 * d and e and stores "c|a|b|d|e|". A null setting stores just the id followed by a bar.
	 */
	private static void saveFavourite(String accountId) {
		String favourites = AppStore.getSetting(AppStore.callForwardFavsKey);
		String newsetting;
		if (favourites != null) {
			StringBuffer favs = new StringBuffer();
			// the latest goes first
			favs.append(accountId);
			favs.append("|");
			String[] favitems = AppUtil.split(favourites, "|");
			// keep at most MAX_FAVS of the previous entries
			for (int i = 0; i < favitems.length && i < MAX_FAVS; i++) {
				// exclude the newest, if a dup
				if (favitems[i].equals(accountId))
					continue;
				favs.append(favitems[i]).append("|");
			}
			newsetting = favs.toString();
		} else {
			StringBuffer favs = new StringBuffer();
			favs.append(accountId);
			favs.append("|");

			newsetting = favs.toString();
		}

		AppStore.putSetting(AppStore.callForwardFavsKey, newsetting);
		AppStore.saveAll();
	}

	/**
	 * Shows one entry per stored favourite in stored order, labelled with the contact's display
	 * name when one is found.
	 */
	private void showFavourites() {
		String favourites = AppStore.getSetting(AppStore.callForwardFavsKey);
		String[] favs = AppUtil.split(favourites, "|");
		String[] favDetails = new String[favs.length];
		Image[] favImages = new Image[favs.length];
		for (int i = 0; i < favs.length; i++) {
			String label = favouriteLabel(favs[i]);
			favDetails[i] = label;

			favImages[i] = Icons.iconGps;
		}

		favouritesList = new List("Favourites", List.IMPLICIT, favDetails, favImages);
		favouritesList.addCommand(favouritesBackCommand);
		favouritesList.addCommand(favouriteOkCommand);
		favouritesList.setSelectCommand(favouriteOkCommand);
		favouritesList.setCommandListener(this);

		Jalratro.setScreen(favouritesList);
	}

	/**
	 * Falls back to the raw account id when the contact is not in the current list or its display
	 * name is null or empty.
	 */
	private String favouriteLabel(String accountId) {
		Contact contact = findContactByName(accountId);
		if (contact == null)
			return accountId;
		String displayName = contact.getDisplayName();
		if ((displayName == null) || (displayName.length() <= 0))
			return accountId;
		return displayName;
	}

	/**
	 * Returns the first contact whose account id equals the given string, or null when none
	 * matches.
	 */
	private Contact findContactByName(String accountName) {
		Contact contact;
		int size;

		size = contacts.size();
		for (int i = 0; i < size; i++) {
			contact = (Contact) contacts.elementAt(i);
			if (contact.getAccountId().equals(accountName))
				return contact;
		}

		return null;
	}

	/**
	 * Shows progress over contactList while the chosen task runs. Each case ends by stopping
	 * progress, and any Throwable also stops progress and shows the error over contactList.
	 */
	public final void run() {
		ProgressScreen progress;
		String[] details;

		progress = new ProgressScreen();
		progress.showProgress("Initializing", contactList);

		try {
			switch (taskId) {
			case 1300: // commit permissions
				progress.setProgressLabel("Updating your profile");
				String[] vals;
				int[] ids;
				int i;

				// The command carries cf_access and then one value per contact, with 0 for
				// contacts that are not selected. For example {12, 0, 40} sends cf_access, 12, 0,
				// 40.
				ids = selectedContactIds();
				vals = new String[ids.length + 1];
				vals[0] = "cf_access";
				for (i = 0; i < ids.length; i++)
					vals[i + 1] = String.valueOf(ids[i]);
				details = service.runCommand(AppUtil.sessionId, vals);
				// Rebuilds the main list through the shared instance and shows it again in place
				// of the permissions list.
				getInstance().refresh();
				break;
			case 1301: // locate
				progress.setProgressLabel("Requesting location");
				Integer id = (Integer) taskArgs[0];
				String login = (String) taskArgs[1];
				details = service.runCommand(AppUtil.sessionId, new String[] { "cf_add",
						String.valueOf(id.intValue()), login });
				showAddress(details);
				break;
			case 1302: // reg
				progress.setProgressLabel("Registering with iSpy");
				// The flag is set in memory before cf_reg is sent and saved only after the call
				// returns; the list then gains the commands for a registered user.
				AppStore.putIntSetting(AppStore.callForwardRegKey, 1);
				details = service.runCommand(AppUtil.sessionId, new String[] { "cf_reg" });
				Jalratro.showMessage("Registration OK - you will shorty receive an SMS to confirm your subsrciption",
						contactList);
				contactList.addCommand(permissionsCommand);
				contactList.removeCommand(registerCommand);
				contactList.addCommand(this.askPermissionCommand);
				contactList.addCommand(cancelCommand);
				AppStore.saveAll();
				break;
			case 1303: // de-reg
				progress.setProgressLabel("Deregistering from iSpy");
				// The flag is cleared and saved before cf_del is sent.
				AppStore.putIntSetting(AppStore.callForwardRegKey, 0);
				AppStore.saveAll();
				details = service.runCommand(AppUtil.sessionId, new String[] { "cf_del" });
				Jalratro.showMessage("Your iSpy account has been cancelled", contactList);
				break;

			case 1304: // address lookup for a latitude/longitude pair
				progress.setProgressLabel("Requesting Address");
				String[] coordinates = (String[]) taskArgs[0];
				details = service.runCommand(AppUtil.sessionId, new String[] { "cf_loc", coordinates[0],
						coordinates[1] });
				// Puts the two coordinates first and three blanks next, so the reply lines up with
				// the labels from Street onward; the form then drops the blank slots.
				Vector lines = new Vector();
				lines.addElement(coordinates[0]);
				lines.addElement(coordinates[1]);
				lines.addElement("");
				lines.addElement("");
				lines.addElement("");
				for (i = 0; i < details.length; i++)
					lines.addElement(details[i]);
				details = new String[lines.size()];
				for (i = 0; i < details.length; i++)
					details[i] = (String) lines.elementAt(i);
				showAddressFrom(details, contactList);
				break;
			case 1305: // send permission request
				progress.setProgressLabel("Sending request");
				String mobile = (String) taskArgs[0];
				if (mobile == null) mobile = "";
				String contactId = (String) taskArgs[1];
				details = service.runCommand(AppUtil.sessionId, new String[]{"cf_reqaccess", mobile, contactId});
				Jalratro.showMessage("Your request has been sent", contactList);
				break;
			}

			progress.stopProgress();
		} catch (Throwable e) {
			progress.stopProgress();
			Jalratro.showError(e, contactList);
		}
	}
}
