/*
 * Holds the client's shared session state in static fields (remote API handle, session id, user
 * details, online and busy flags, and lists parsed from the server's settings reply) and runs
 * network actions off the UI thread. startTask packs an action code, a return screen and arguments
 * into a fresh instance and runs it on a new thread. execute shows a progress form, connects first
 * when offline, then branches on the action code, and either returns to a screen or shows an error
 * alert. Its finally block stops the gauge animator, saves the store and clears busy. Static
 * helpers cover chunked media transfer, plain HTTP downloads, attachment saving, URL encoding,
 * splitting, settings parsing and the update check.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;
import com.jalratro.service.UserDetails;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * Instances carry one queued action each and are used once; everything shared between actions
 * lives in the static fields.
 */
public final class AppUtil implements Runnable {
	public static RemoteChatClient api;
	/**
	 * Starts at -1, which case 25 treats as not online and the logoff branch treats as no session
	 * to close; configure, login and registration replace it with a server user id.
	 */
	public static int sessionId=-1;
	public static UserDetails userDetails;
	/**
	 * Set by configure, execute and setBusy, and read through getLastActivity.
	 */
	private static long lastActivity;
	/**
	 * Set at the start of execute and cleared in its finally block, so it is true while any task
	 * is running.
	 */
	private static boolean busy;
	private static boolean online;
	/**
	 * Filled by loadSettings from the first section of the settings reply, one record per entry.
	 */
	public static PipeRecord[] categories;
	/**
	 * transportNames and transportIds are parallel arrays from the second settings section, so the
	 * same index gives a name and its id.
	 */
	public static String[] transportNames;
	public static String[] transportIds;
	/**
	 * Taken from the first entry of the fifth settings section; stays 0 until loadSettings runs.
	 */
	public static int pageSize=0;
	public static int privateRoomCount;
	public static String[] featureFlags;
	public static String[] menuItems;
	public static String versionTag, buildTag;
	public static String serverHost;
	/**
	 * connect tries serverPort first and fallbackPort second, unless an earlier connect already
	 * succeeded on the fallback.
	 */
	private static String serverPort, fallbackPort;
	/**
	 * Replaced by the server reply in the credit actions 18, 500 and 28, and read through
	 * getCreditInfo.
	 */
	private static String[] creditInfo;
	/**
	 * Each entry is read as a name before the first '|' and a value running from after that '|' to
	 * the next space; for example "Airtime|10 units" gives name "Airtime" and value "10".
	 */
	public static String[] rechargeData;
	/**
	 * actionCode, actionArgs and screen are set once by startTask, and execute reads them on the
	 * worker thread.
	 */
	private int actionCode;
	private Object[] actionArgs;
	private Displayable screen;
	/**
	 * Created by showConnecting for each task; every branch of execute relabels it to show the
	 * current step.
	 */
	private Gauge progressGauge;
	private GaugeAnimator progressUpdater;
	/**
	 * Counts bytes from the HTTP attachment and file downloads, which the socket layer in Facade
	 * does not see; logoff adds them to Facade's counts.
	 */
	private static long bytesSentTotal, bytesReceivedTotal;
	/**
	 * Hold the totals sent in the last logoff report; the next report subtracts them.
	 */
	private static long baselineSent, baselineReceived;
	/**
	 * Starts as two "0" entries so the data usage screen has values before action 42 replaces the
	 * array with the server reply.
	 */
	public static String[] dataUsage={"0", "0"};

	/**
	 * True when the stored MSISDN begins with "27"; userDetails must already be set by a login.
	 */
	public static boolean isRegion27(){
		return userDetails.getMsisdn().startsWith("27");
	}

	/**
	 * Content control (the ID-number age check of ParentalControlForm.validateId) applies to
	 * region 27 users.
	 */
	public static boolean isContentControlEnabled(){
		return isRegion27();
	}

	public static String[] getCreditInfo() {
		return creditInfo;
	}

	public static String getServerHost() {
		return serverHost;
	}

	/**
	 * Returns null when no recharge data has been loaded and "" for an index past the end;
	 * otherwise it returns the text before the first '|'.
	 */
	public static String getRechargeName(int index){
		if(rechargeData == null){
			return null;
		}

		if(index >= rechargeData.length){
			return "";
		}

		String rechargeValue = rechargeData[index];
		int idx = rechargeValue.indexOf('|');
		return rechargeValue.substring(0, idx);
	}

	/**
	 * Cuts past the first '|' and then keeps everything up to the first space; both an absent list
	 * and an index past the end give "".
	 */
	public static String getRechargeValue(int index){
		if(rechargeData == null || index >= rechargeData.length){
			return "";
		}
		String rechargeValue = rechargeData[index];
		int idx = rechargeValue.indexOf('|') + 1;
		rechargeValue = rechargeValue.substring(idx);
		idx = rechargeValue.indexOf(" ");
		return rechargeValue.substring(0, idx);
	}

	/**
	 * Must run before startTask, because connect needs the host and ports; a userId above 0 makes
	 * an offline execute sign in with stored credentials instead of only pinging.
	 */
	public static void configure(int userId, String host, String port, String secondPort){
		sessionId = userId;
		serverHost = host;
		serverPort = port;
		fallbackPort = secondPort;
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Each call builds a new instance and a new thread. busy is set inside execute, not checked
	 * here, so two tasks started together run side by side and share the static state.
	 */
	public static void startTask(int action, Displayable screen, Object[] params){
		AppUtil util = new AppUtil();
		util.actionCode = action;
		util.screen = screen;
		util.actionArgs = params;
		Thread thread = new Thread(util);
		thread.start();
	}

	/**
	 * Anything that escapes execute is only printed, so the worker thread ends quietly.
	 */
	public final void run(){
		try{
			execute();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Cases that break fall through to the final setScreen(screen); cases that return have already
	 * picked their own screen or message.
	 */
	private void execute() {
		try{
			lastActivity = System.currentTimeMillis();
			// Has to come before anything else, because every later branch relabels progressGauge
			// and the finally block stops progressUpdater.
			showConnecting();
			busy = true;
			// While offline a connection comes first: action 9 exits without connecting, action 3
			// only pings because it logs in itself after activating, and a known session id
			// otherwise signs in with the stored credentials.
			if(!isOnline()){
				if(actionCode == 9){
					Jalratro.exitApp();
					return;
				}
				if(sessionId > 0 && actionCode != 3) {
					progressGauge.setLabel("Authenticating");
					connect(true);
					// The login reply replaces the configured id, and the same id is handed to the
					// chat room manager and the event queue.
					sessionId = userDetails.getUserId();
					ChatRoomManager.setOwnerId(sessionId);
					GlobalEventQueue.start(sessionId, api);
				}else{
					progressGauge.setLabel("Testing network");
					connect(false);
				}
				setOnline(true);
				MainMenu.getInstance().setOnline(true);
				MainMenu.getInstance().setService(api);
				// Action 0 only brings the client online and then returns to the caller's screen.
				if(actionCode == 0){
					Jalratro.setScreen(screen);
					return;
				}
			}

			switch(actionCode){
				// Actions 9 and 23 both dispose the event queue and send logoff; 9 then exits the
				// app, while 23 marks the client offline and returns to the main menu.
				case 9:
				case 23:{
					progressGauge.setLabel("Disconnecting");
					GlobalEventQueue.dispose();
					if(sessionId != -1){
						try{
							// Example with both baselines at 0: Facade counts of 1000 sent and 800
							// received, plus 200 and 0 locally, give 1200 sent and 800 received.
							// These become the new baselines, and the local totals go back to 0.
							long sent = Facade.getBytesSent() + (bytesSentTotal - baselineSent);
							long received = Facade.getBytesReceived() + (bytesReceivedTotal - baselineReceived);
							if(actionCode == 9){
								progressUpdater.enableExitTimeout();
							}
							// The logoff command takes the received count before the sent count.
							api.runCommand(sessionId, new String[]{"logoff", ""+received, ""+sent});
							bytesSentTotal = 0;
							bytesReceivedTotal = 0;
							baselineSent = sent;
							baselineReceived = received;
						}catch(Throwable t){}
					}
					if(actionCode == 9){
						Jalratro.exitApp();
						return;
					}
					MainMenu.getInstance().setOnline(false);
					setOnline(false);
					MainMenu.getInstance().show();
					return;
				}
				// A selected contact with a positive id is sent by id with the session id negated;
				// otherwise the contact's mobile number is used, or the typed number when no
				// contact is selected.
				case 19: {
					progressGauge.setLabel("Sending SMS");
					SmsFeature sms = SmsFeature.getInstance();
					Contact c;
					if((c = sms.selectedContact) != null){
						if(c.getId() > 0){
							api.sendSms(-1*sessionId, "" + c.getId(), sms.getMessageBody());
						}else{
							api.sendSms(sessionId, c.getMobile(), sms.getMessageBody());
						}
					}else{
						api.sendSms(sessionId, sms.getRecipientNumber(), sms.getMessageBody());
					}
					Jalratro.setScreen(screen);
					break;
				}
				// Action 72 takes the login from actionArgs[0], turns underscores into spaces,
				// reports success or failure in a message and stops there; action 4 uses the name
				// typed on the contact list screen.
				case 72:
				case 4: {
					String query = (String) actionArgs[0];
					progressGauge.setLabel("Adding contact");
					ContactListScreen lf = ContactListScreen.getInstance();
					if(actionCode == 72){
						boolean success = false;
						query = query.replace('_', ' ');
						try{
							Contact contact = api.addContact(sessionId, query, -1);
							if(contact != null){
								success = true;
								lf.addContact(contact);
							}
						}catch(Throwable t){
							t.printStackTrace();
						}
						Jalratro.showMessage(success ? "Contact added OK" : "Failed to add contact", screen);
						return;
					}else{
						query = lf.getName();
						String text = lf.getMessage();
						if(text.length() > 0){
							// "||" joins the login and an optional invite message into one
							// argument; cases 26 and 24 use the same form.
							query += "||" + text;
						}
					}
					Contact newContact;
					// A null reply is treated as "not a registered user".
					if((newContact = api.addContact(sessionId, query, -1)) == null){
						query = "Sorry, " + lf.getName() + " is not a registered user";
						Jalratro.showMessage(query, lf.contactList);
						return;
					}
					lf.addContact(newContact);
					lf.refreshWithInvite(true, newContact.getAccountId());
					return;
				}
				case 5: {
					progressGauge.setLabel("Backing up contacts");
					// The sorted local contacts are encoded to bytes and stored on the server as
					// one blob.
					byte [] data = ContactCodec.encodeContacts(AppStore.getSortedContacts());
					api.backupContacts(sessionId, data);
					ContactListScreen lf = ContactListScreen.getInstance();
					lf.refresh(false);
					break;
				}
				// Action 1000 posts text to every service whose flag is set. Each service's
				// credentials setting is read as "user,password", with twitter using its own
				// setting and every other service using the Facebook one. A failure is added to
				// the report and does not stop the remaining services.
				case 1000: {
					progressGauge.setLabel("Updating status");
					boolean[] flags = (boolean[]) actionArgs[0];
					Vector services = (Vector) actionArgs[1];
					String text = (String) actionArgs[2];
					String str = "";
					for(int i=0 ; i<flags.length ; i++){
						if(flags[i]){
							String service = (String) services.elementAt(i);
							String credentials = AppStore.getSetting(AppStore.facebookSuffix);
							if(service.equals("twitter")){
								credentials = AppStore.getSetting(AppStore.twitterSuffix);
							}
							// params[1] exists only when the stored credentials contain a comma.
							String[] params = split(credentials, ",");
							String username = params[0];
							String pwd = params[1];
							String[] args = new String[]{"status", username, pwd, service, text};
							try{
								api.runCommand(sessionId, args);
								str += service + " updated OK \n";
							}catch(Exception e){
								str += e.getMessage() + "\n";
							}
						}
					}
					Jalratro.showMessage(str, screen);
					return;
				}
				// A non-empty backup replaces the local contact list, and each contact with a
				// positive id is then re-added on the server with an empty login. The refresh flag
				// is true whenever the server returned an array, including an empty one.
				case 6: {
					progressGauge.setLabel("Restoring contacts");
					ContactListScreen lf = ContactListScreen.getInstance();
					byte[] array = api.getContactsBackup(sessionId);
					if(array != null && array.length > 0){
						Vector contacts = ContactCodec.decodeContacts(array);
						AppStore.setContacts(contacts);
						lf.reload();
						int n = contacts.size();
						for(int i=0 ; i<n ; i++){
							Contact c = (Contact) contacts.elementAt(i);
							if(c.getId() > 0){
								api.addContact(sessionId, "", c.getId());
							}
						}
					}
					lf.refresh(array != null);
					return;
				}
				// Activation sends the stored password as the activation value and then logs in,
				// because the offline connect above skipped sign-in for this action.
				case 3: {
					progressGauge.setLabel("Activating");
					RegistrationController registration = RegistrationController.getInstance();
					api.activate(sessionId, registration.getPassword());
					AppStore.putSetting(AppStore.ackKey, "1");
					userDetails = api.login(AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey));
					AppStore.setContacts(api.getContacts(sessionId));
					MainMenu.getInstance().show();
					AppStore.saveAll();
					ChatRoomManager.setOwnerId(sessionId);
					GlobalEventQueue.start(sessionId, api);
					return;
				}
				// Logs in with the registration form values, activates with the form's reference
				// and then stores the id and credentials so later starts can sign in without the
				// form.
				case 2:
					progressGauge.setLabel("Authenticating");
					RegistrationController registration = RegistrationController.getInstance();
					userDetails = api.login(registration.getUserName(), registration.getPassword());
					api.activate(userDetails.getUserId(), registration.getReference());
					sessionId = userDetails.getUserId();
					AppStore.putSetting(AppStore.userIdKey, "" + sessionId);
					AppStore.putSetting(AppStore.userNameKey, registration.getUserName());
					AppStore.putSetting(AppStore.passwordKey, registration.getPassword());
					AppStore.putSetting(AppStore.ackKey, "1");
					MainMenu.getInstance().show();
					GlobalEventQueue.start(sessionId, api);
					return;
				// In conference mode with an empty mobile number, a successful geoip command
				// registers with flag 1 and logs straight in. If it fails, the mobile fields are
				// added to the form and the error is shown.
				case 1:
					progressGauge.setLabel("Registering");
					registration = RegistrationController.getInstance();
					int loginStatus = 1;
					boolean b = false;
					if(Jalratro.conferenceMode && registration.getMobileNumber().length() == 0){
						try{
							api.runCommand(0, new String[]{"geoip", registration.getMobileNumber()});
							b = true;
							loginStatus = 0;
						}catch(Throwable t){
							registration.addMobileFields();
							String error = t.getMessage();
							Jalratro.showMessage(error, screen);
							return;
						}
					}
					int id = api.registerUser(registration.getFirstName(), registration.getSurname(), registration.getEmailAddress(),
							registration.getUserName(), registration.getPassword(), registration.getMobileNumber(), b ? 1 : 0);
					// A reply of -2 takes a separate path: a command with id -2 is run, the id
					// comes from a fresh login, and the activation form follows; any other reply
					// is used directly as the session id and leads to the optional info form.
					if(id == -2){
						api.runCommand(-2, new String[]{"0", registration.getUserName(), registration.getPassword()});
						sessionId = api.login(registration.getUserName(), registration.getPassword()).getUserId();
					}else{
						sessionId = id;
					}
					AppStore.putSetting(AppStore.userIdKey, "" + sessionId);
					AppStore.putSetting(AppStore.userNameKey, registration.getUserName());
					AppStore.putSetting(AppStore.passwordKey, registration.getPassword());
					// loginStatus is 0 only after the geoip command has succeeded.
					if(loginStatus == 0){
						userDetails = api.login(registration.getUserName(), registration.getPassword());
						GlobalEventQueue.start(sessionId, api);
						MainMenu.getInstance().show();
						AppStore.putSetting(AppStore.ackKey, "1");
					}else{
						if(id == -2){
							registration.showActivationForm();
						}else{
							registration.showOptionalInfoForm();
						}
					}
					AppStore.saveAll();
					return;
				// Adds the selected search result using its account id, an optional "||" message
				// and its numeric id.
				case 26: {
					progressGauge.setLabel("Adding contact");
					ContactSearchScreen csc = ContactSearchScreen.getInstance();
					Contact sel = csc.getSelectedContact();
					String login = sel.getAccountId();
					String msg = csc.getMessage();
					if(msg.length() > 0){
						login += "||" + msg;
					}
					Contact newContact = api.addContact(sessionId, login, sel.getId());
					if(newContact == null){
						login = "Sorry, unable to add contact";
						Jalratro.showMessage(login, screen);
						return;
					}
					ContactListScreen lf = ContactListScreen.getInstance();
					lf.addContact(newContact);
					lf.showList();
					return;
				}
				// When invite returns false, the user is taken to be already registered: the
				// contact is added with id -10 and the user is told so.
				case 24: {
					progressGauge.setLabel("Sending invitation");
					String str = (String) actionArgs[0];
					String msg = (String) actionArgs[1];
					boolean smsInvite = ((Boolean) actionArgs[2]).booleanValue();
					if(msg.length() > 0){
						str += "||" + msg;
					}
					if(api.invite(sessionId, str, smsInvite)){
						str = "Your invite has been sent to " + actionArgs[0];
						Jalratro.showMessage(str, screen);
					}else{
						Contact c = api.addContact(sessionId, str, -10);
						ContactListScreen.getInstance().addContact(c);
						str = "User already registered with Chatline and has been "
							+ "added to your contacts";
						Jalratro.showMessage(str, screen);
					}
					return;
				}
				// Searching needs a session, so with id -1 it fails at once with the not-online
				// message.
				case 25: {
					if(sessionId == -1){
						throw new Exception("Sorry, You are not online");
					}
					progressGauge.setLabel("Searching");
					ContactSearchScreen c = ContactSearchScreen.getInstance();
					Vector searchResult = api.searchUsers(c.getUserId(), c.getFirstName(),
						c.getSurname(), c.getMobileNumber());
					c.showResults(searchResult);
					return;
				}
				// Sets the MSISDN on the server first and only then locally, then returns to the
				// screen passed in actionArgs[1] rather than the task's screen.
				case 1001:
					progressGauge.setLabel("Updating details");
					String msisdn = (String) actionArgs[0];
					api.runNamedCommand(sessionId, "setMsisdn", new String[]{msisdn});
					userDetails.setMsisdn(msisdn);
					Jalratro.setScreen((Displayable)actionArgs[1]);
					return;
				// Splits the full name at its first space; for example "Ann Lee Smith" gives "Ann"
				// and "Lee Smith", a name without a space becomes the first name with an empty
				// surname, and a null name sends two empty strings.
				case 37:
					progressGauge.setLabel("Updating details");
					String email = userDetails.getEmail();
					String fullName = userDetails.getFullName();
					String firstName = "", surName = "";
					if(fullName != null){
						int i = fullName.indexOf(" ");
						if(i != -1){
							firstName = fullName.substring(0, i);
							surName = fullName.substring(i+1);
						}else{
							firstName = fullName;
						}
					}
					api.updateDetails(sessionId, firstName, surName, email);
					Jalratro.setScreen(screen);
					return;
				case 32:
					progressGauge.setLabel("Updating registration details");
					registration = RegistrationController.getInstance();
					api.updateDetails(sessionId, registration.getFirstName(),
						registration.getSurname(), registration.getEmailAddress());
					registration.showActivationForm();
					return;
				// Sends the share-details choice and then the stored nudge setting, as two
				// separate calls.
				case 29:
					progressGauge.setLabel("Updating settings");
					SettingsScreen sscreen = SettingsScreen.getInstance();
					boolean shareInfoWithContacts = sscreen.isShareDetails();
					api.setShareDetails(sessionId, shareInfoWithContacts);
					int nudge = AppStore.getIntSetting(AppStore.acceptNudgesKey);
					api.runCommand(sessionId, new String[]{"80", "" + nudge});
					Jalratro.setScreen(screen);
					break;
				// All three codes refresh creditInfo; 28 opens the account view, and the others
				// open the credit view with the task's screen to go back to.
				case 18:
				case 500:
				case 28: {
					progressGauge.setLabel("Checking credit");
					creditInfo = api.getFriendIds(sessionId);
					if(actionCode == 28){
						SettingsScreen.getInstance().showAccount();
					}else{
						SettingsScreen.getInstance().showCredit(screen);
					}
					return;
				}
				case 42:
					progressGauge.setLabel("Checking data usage");
					dataUsage = api.runCommand(sessionId, new String[]{"1"});
					SettingsScreen.getInstance().showDataUsage();
					return;
				// When no update is found it waits five seconds before showing the message; when
				// one is found, checkForUpdates has already requested the download and may have
				// exited the app.
				case 30:
					progressGauge.setLabel("Checking for updates");
					if(!checkForUpdates()){
						Thread.sleep(5000);
						Jalratro.showMessage("No updates available", screen);
						return;
					}
					break;
				case 800: {
					progressGauge.setLabel("Posting to Facebook");
					postToFacebook((String)actionArgs[0], ((Boolean)actionArgs[1]).booleanValue());
					Jalratro.setScreen(screen);
					break;
				}
				case 40:
					progressGauge.setLabel("Retrieving server time");
					String time = api.getText(sessionId, 8, "");
					SettingsScreen ss = SettingsScreen.getInstance();
					SettingsScreen.serverTime = time;
					ss.showTimezone();
					return;
				// Conference mode asks for the help text with user id 0. A null reply goes back to
				// the task's screen, and any other reply is cached under its topic id before it is
				// shown.
				case 70: {
					progressGauge.setLabel("Loading help");
					int topicId = HelpScreen.topicId;
					String topic;
					int uid = Jalratro.conferenceMode ? 0 : sessionId;
					if((topic = api.getText(uid, 10, topicId + "")) == null){
						Jalratro.setScreen(screen);
						return;
					}
					HelpScreen.helpTopics.put(new Integer(topicId), topic);
					HelpScreen.create().showText(topic);
					return;
				}
				case 22: {
					ContactListScreen lf = ContactListScreen.getInstance();
					Contact c = lf.selectedContact;
					if(c != null){
						api.removeContact(sessionId, c.getId());
					}
					break;
				}
				// Only contacts with a positive id are removed on the server; the others are left
				// to the refresh of the local list.
				case 35: {
					ContactListScreen lf = ContactListScreen.getInstance();
					for(int i=0 ; i<lf.selectedContacts.size() ; i++){
						Contact c = (Contact) lf.selectedContacts.elementAt(i);
						if(c.getId() > 0){
							api.removeContact(sessionId, c.getId());
						}
					}
					lf.refresh(true);
					return;
				}
				// Errors from closing the session are ignored, so the screen change always
				// follows.
				case 751:
					progressGauge.setLabel("Disconnecting from server");
					try{
						api.closeSession(sessionId);
					}catch(Throwable t){}
					Jalratro.setScreen(screen);
					break;
				case 45:
					progressGauge.setLabel("Loading recharge data");
					if(sessionId < 1){
						AppStore.getIntSetting(AppStore.userIdKey);
					}
					rechargeData = api.runCommand(sessionId, new String[]{"4"});
					Jalratro.setScreen(screen);
					break;
			}
			// Reached only by the cases that break, and by action codes with no case of their own.
			Jalratro.setScreen(screen);
		}catch(SecurityException ex){
			setOnline(false);
			showError("Requested operation denied, please select Yes when granting permissions");
			MainMenu.getInstance().setOnline(false);
		}catch(ConnectionNotFoundException ex){
			setOnline(false);
			showError("Service unavailable: check network connection is active");
			MainMenu.getInstance().setOnline(false);
		}catch(IOException ioe){
			String s = ioe.getMessage();
			String error = "Sorry, an error occured whilst transfering data, please try again";
			if(s != null && s.length() > 0){
				error = "Error: cause=" + s;
			}
			showError(error);
		}catch(Throwable ex){
			ex.printStackTrace();
			String errorMsg = ex.getMessage();
			if(!isOnline()){
				errorMsg = "Unable to connect to service";
			}
			if(errorMsg == null || errorMsg.length() == 0){
				errorMsg = ex.getClass().getName();
			}
			showError(errorMsg);
		}finally{
			if(progressUpdater != null){
				progressUpdater.requestStop();
			}
			AppStore.saveAll();
			busy = false;
		}
	}

	/**
	 * Shows a form holding the progress icon and a 0–100 gauge, starts it at 5 and hands it to a
	 * GaugeAnimator, which finally in execute later stops.
	 */
	private void showConnecting(){
		progressGauge = new Gauge("Connecting", false, 100, 0);
		progressGauge.setLayout(Gauge.LAYOUT_2 | Gauge.LAYOUT_EXPAND | Gauge.LAYOUT_NEWLINE_BEFORE);
		Form g = new Form(Jalratro.appTitle);
		g.append(Icons.iconProgress);
		g.append(progressGauge);
		Jalratro.setScreen(g);
		progressUpdater = new GaugeAnimator(progressGauge);
		progressGauge.setValue(5);
		progressUpdater.start();
	}

	/**
	 * The upkKey setting records that the fallback port worked. While it is unset, the primary
	 * port is tried first and any failure there moves on to the fallback. Success on the fallback
	 * sets the flag so later calls go straight there; failure clears it and rethrows, so the next
	 * call tries the primary again.
	 */
	private void connect(boolean signIn) throws Throwable {
		if(AppStore.getSetting(AppStore.upkKey) == null){
			// second path not confirmed yet, try the first one
			try{
				api = Facade.openSession(serverHost, serverPort);
				if(signIn){
					setUserDetails(api.login(AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey)));
				}else{
					progressGauge.setLabel("Testing network phase 1");
					api.ping();
				}
				return;
			}catch(Throwable t){
				// didnt work, try the second path
			}
		}

		// didn work or we've already used this path
		try{
			api = Facade.openSession(serverHost, fallbackPort);
			if(signIn){
				setUserDetails(api.login(AppStore.getSetting(AppStore.userNameKey), AppStore.getSetting(AppStore.passwordKey)));
			}else{
				progressGauge.setLabel("Testing network phase 2");
				api.ping();
			}
			AppStore.putSetting(AppStore.upkKey, "1");
		}catch(Throwable t){
			AppStore.removeSetting(AppStore.upkKey);
			throw t;
		}
	}

	/**
	 * The alert stays until the user dismisses it and then leads to the task's screen; for action
	 * 0, or once offline, the menu is also shown as offline.
	 */
	private void showError(String str){
		Alert alert = new Alert(Jalratro.appTitle);
		alert.setString(str);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);

		if(actionCode == 0 || !isOnline()){
			MainMenu.getInstance().setOnline(false);
		}
		Jalratro.showAlert(alert, screen);
	}

	/**
	 * The mediaSizeKey setting gives the chunk size in thousands of bytes, with 25000 bytes by
	 * default. Smaller data goes in one upload. Otherwise, for example with 60000 bytes,
	 * uploadFile sends bytes 0–25000 and returns a handle, and uploadChunk sends 25000–50000 and
	 * then 50000–60000. deliverFile then receives the handle and the full length.
	 */
	public static int uploadChunked(int userId, int fileId, byte[] buf, int mediaType, String fileName) throws Exception {
		int dataLen, offset, chunkSize = 25000;
		String tmp = AppStore.getSetting(AppStore.mediaSizeKey);
		if(tmp != null){
			chunkSize = Integer.parseInt(tmp) * 1000;
		}

		if(buf.length < chunkSize){
			// normal send
			dataLen = api.uploadFile(userId, mediaType, buf, fileName);
		}else{
			// chunked send
			int index = 0, nextChunk = chunkSize;
			byte[] chunk = new byte[nextChunk];
			System.arraycopy(buf, index, chunk, 0, nextChunk);
			offset = api.uploadFile(userId, mediaType, chunk, fileName);
			boolean done = false;
			while(done == false){
				int chunkStart = nextChunk;
				if((nextChunk += chunkSize) >= buf.length){
					nextChunk = buf.length;
				}
				chunk = new byte[nextChunk - chunkStart];
				System.arraycopy(buf, chunkStart, chunk, 0, nextChunk - chunkStart);
				api.uploadChunk(userId, offset, chunk);
				if(nextChunk == buf.length){
					done = true;
				}
			}
			dataLen = offset;
		}
		api.deliverFile(dataLen, fileId, buf.length, mediaType);
		return dataLen;
	}

	/**
	 * Requests ranges whose bounds grow by the chunk size each round, until the byte count
	 * received reaches len; for example a len of 60000 asks for (0, 25000), (25000, 50000) and
	 * (50000, 75000).
	 */
	public static byte[] downloadChunked(int userId, int offset, int len) throws Exception {
		int chunkSize = 25000;
		String tmp = AppStore.getSetting(AppStore.mediaSizeKey);
		if(tmp != null){
			chunkSize = Integer.parseInt(tmp) * 1000;
		}
		// Keeps a single request from asking for more than len when the data is smaller than one
		// chunk.
		if(chunkSize > len){
			chunkSize = len;
		}

		int total = 0;
		int nextChunk = chunkSize, index = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while(total < len){
			byte[] bb = api.downloadChunk(userId, offset, index, nextChunk, 1);
			out.write(bb, 0, bb.length);
			total += bb.length;
			index = nextChunk;
			nextChunk += chunkSize;
		}
		out.close();
		return out.toByteArray();
	}

	/**
	 * mapParams[0] and [1] are the coordinates and [2] is the un value; only the user name is
	 * URL-encoded.
	 */
	public static byte[] fetchCellfindMap(String[] mapParams, String user, int wdh, int height) throws Exception {
		String url = "http://www.chatline.example/chatline_fs/CellfindMap?lat="
			+ mapParams[0] + "&lon=" + mapParams[1] + "&w=" + wdh + "&h=" + height
			+ "&un=" + mapParams[2] + "&u=" + urlEncode(user);
		System.out.println(url);
		return httpGet(url);
	}

	public static byte[] fetchStaticMap(String[] mapParams, int zoom, int w, int h) throws Exception {
		String url = buildStaticMapUrl(mapParams, zoom, w, h);
		return httpGet(url);
	}

	/**
	 * Centres the map on params[0],params[1] and places three differently coloured markers at that
	 * same point.
	 */
	private static String buildStaticMapUrl(String[] params, int zoom, int w, int h){
		StringBuffer sb = new StringBuffer();
		sb.append("http://maps.google.com/staticmap?center=");
		sb.append(params[0] + "," + params[1]);
		sb.append("&zoom=" + zoom + "&size=" + w + "x" + h);
		sb.append("&maptype=mobile&markers=");
		sb.append(params[0] + "," + params[1]);
		sb.append(",blues%7C");
		sb.append(params[0] + "," + params[1]);
		sb.append(",green%7C");
		sb.append(params[0] + "," + params[1]);
		sb.append(",red%7C");
		String key = "YOUR_GOOGLE_MAPS_KEY";
		sb.append("&key=" + key + "&sensor=false");
		return sb.toString();
	}

	/**
	 * Any status other than 200 closes the connection and throws with the code; otherwise the
	 * whole body is read in 1024-byte blocks until end of stream.
	 */
	private static byte[] httpGet(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamConnection sc = (StreamConnection) Connector.open(url);
		int code = ((HttpConnection)sc).getResponseCode();
		if(code != HttpConnection.HTTP_OK){
			sc.close();
			throw new Exception("Mapping server returned an error code: " + code);
		}
		InputStream is = sc.openInputStream();
		byte[] buf = new byte[1024];
		int read = is.read(buf);
		while(read != -1){
			out.write(buf, 0, read);
			read = is.read(buf);
		}
		sc.close();
		byte[] response = out.toByteArray();
		out.close();
		return response;
	}

	/**
	 * Creates the file at name, refusing one that already exists. The message payload text serves
	 * as the attachment id, and a non-null mobile switches the request to the pop form. The
	 * downloaded bytes are added to bytesSentTotal.
	 */
	public static void downloadAttachment(String mobile, Message m,
		String fileName, String name) throws Exception {

		FileConnection fc = (FileConnection) Connector.open(name, Connector.READ_WRITE);
		if(fc.exists()){
			fc.close();
			throw new Exception("File already exists");
		}
		fc.create();
		OutputStream out = fc.openDataOutputStream();
		byte[] b = m.getPayload();
		String id = new String(b, 0, b.length);
		String url = "http://" + serverHost + "/chatline_fs/GetEmailAttachment?uid=" + sessionId
			+ "&fn=" + urlEncode(fileName) + "&id=" + urlEncode(id);

		if(mobile != null){
			url = "http://" + serverHost + "/chatline_fs/GetEmailAttachment?pop=" + mobile
				+ "&fn=" + urlEncode(fileName) + "&id=" + urlEncode(id);
		}

		StreamConnection conn = null;
		try{
			conn = (StreamConnection) Connector.open(url);
			int code = ((HttpConnection)conn).getResponseCode();
			if(code != HttpConnection.HTTP_OK){
				throw new Exception("Failed to download attachment: " + fileName);
			}
			InputStream is = conn.openInputStream();
			byte[] buf = new byte[1024];
			int total = 0;
			int read = is.read(buf);
			while(read != -1){
				out.write(buf, 0, read);
				total += read;
				read = is.read(buf);
			}
			bytesSentTotal += total;
		}finally{
			// The file is written out and closed, and both connections closed, on an error too.
			out.close();
			if(conn != null){
				conn.close();
			}
			fc.close();
		}
	}

	/**
	 * Builds the uid form of the attachment request from the payload text and returns the body in
	 * memory.
	 */
	public static byte[] fetchEmailAttachment(Message m, String fileName) throws Exception {
		byte[] b = m.getPayload();
		String id = new String(b, 0, b.length);
		String url = "http://" + serverHost + "/chatline_fs/GetEmailAttachment?uid=" + sessionId
			+ "&fn=" + urlEncode(fileName) + "&id=" + urlEncode(id);
		return downloadFile(url);
	}

	/**
	 * Builds the pop form of the attachment request, keyed by the mobile number instead of the
	 * session id.
	 */
	public static byte[] fetchPopAttachment(String mobile, Message m, String fileName) throws Exception {
		byte[] b = m.getPayload();
		String id = new String(b, 0, b.length);
		String url = "http://" + serverHost + "/chatline_fs/GetEmailAttachment?pop=" + mobile
			+ "&fn=" + urlEncode(fileName) + "&id=" + urlEncode(id);
		System.out.println(url);
		return downloadFile(url);
	}

	/**
	 * Returns the whole body and adds its length to bytesSentTotal; any status other than 200
	 * throws.
	 */
	public static byte[] downloadFile(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamConnection conn = (StreamConnection) Connector.open(url);
		int code = ((HttpConnection)conn).getResponseCode();
		if(code != HttpConnection.HTTP_OK){
			throw new Exception("Failed to download file");
		}
		InputStream is = conn.openInputStream();
		byte[] buf = new byte[1024];
		int read = is.read(buf);
		while(read != -1){
			out.write(buf, 0, read);
			read = is.read(buf);
		}
		conn.close();
		byte[] response = out.toByteArray();
		out.close();
		bytesSentTotal += response.length;
		return response;
	}

	/**
	 * Same upload with an empty suffix, so only the uid is sent.
	 */
	public static String uploadFacebookPhoto(InputStream in, long len) throws Exception {
		return uploadFacebookPhotoWithId(in, len, "");
	}

	/**
	 * photoId is appended right after the uid value, so the caller supplies its own separator.
	 * Only the bytes from the first read of the response are turned into the returned string.
	 */
	public static String uploadFacebookPhotoWithId(InputStream in, long len, String photoId) throws Exception {
		String url = "http://www.chatline.example/chatline_fs/FacebookPhotoUpload?uid=" + sessionId;
		url += photoId;
		StreamConnection conn = (StreamConnection) Connector.open(url);

		HttpConnection hc = (HttpConnection) conn;
		hc.setRequestMethod("POST");
		hc.setRequestProperty("content-type", "image/jpg");
		hc.setRequestProperty("content-length", "" + len);

		OutputStream out = conn.openDataOutputStream();
		byte[] buf = new byte[2048];
		int read = in.read(buf);
		while(read != -1){
			out.write(buf, 0, read);
			read = in.read(buf);
		}
		in.close();

		InputStream is = conn.openInputStream();
		read = is.read(buf);
		out.close();
		is.close();
		conn.close();

		return new String(buf, 0, read);
	}

	/**
	 * Broadcasting sends command "202" with the text. Otherwise the Facebook setting is split at
	 * its first comma into two values and sent with the stored user name and password as command
	 * "201". Errors are only printed.
	 */
	public static void postToFacebook(String text, boolean broadcastViaFacebook){
		try{
			if(broadcastViaFacebook){
				api.runCommand(sessionId, new String[]{"202", text});
			}else{
				String tmp = AppStore.getSetting(AppStore.facebookSuffix);
				int i = tmp.indexOf(",");
				String key = tmp.substring(0, i);
				String crypt = tmp.substring(i+1);
				String from = AppStore.getSetting(AppStore.userNameKey);
				String password = AppStore.getSetting(AppStore.passwordKey);
				api.runCommand(sessionId, new String[]{"201", from, password, key, crypt, "fb", text});
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Collects entries from start up to the first empty one or the end of the list; for example
	 * ["a","b","","c"] from 0 gives ["a","b"].
	 */
	private static String[] collectNonEmpty(String[] list, int start){
		Vector v = new Vector();
		while(start < list.length && list[start].length() > 0){
			v.addElement(list[start]);
			start++;
		}
		String[] array = new String[v.size()];
		for(int i=0 ; i<v.size() ; i++){
			array[i] = (String)v.elementAt(i);
		}
		return array;
	}

	/**
	 * Sections arrive in a fixed order: categories, "id,name" transports, menu items, feature
	 * flags and page size. index skips each section plus its empty terminator; for example a
	 * 3-entry first section moves index to 4. The last two entries of the whole reply are the
	 * version and build tags.
	 */
	public static void loadSettings() throws Exception {
		// the reply holds several sections, each ended by an empty entry
		String[] tmp = api.getSettings(sessionId, System.getProperty("audio.encodings"));
		int i, index, idx;
		String[] t;
		t = collectNonEmpty(tmp, (index = 0));
		categories = new PipeRecord[t.length];
		int n = t.length;
		for(i=0 ; i<categories.length ; i++){
			categories[i] = new PipeRecord(t[i]);
		}
		index += n + 1;

		t = collectNonEmpty(tmp, index);
		n = t.length;
		transportNames = new String[n];
		transportIds = new String[n];
		for(i=0 ; i<n ; i++){
			idx = t[i].indexOf(',');
			String id = t[i].substring(0, idx);
			String name = t[i].substring(idx+1, t[i].length());
			transportNames[i] = name;
			transportIds[i] = id;
		}
		index += n + 1;

		t = collectNonEmpty(tmp, index);
		index += t.length + 1;
		menuItems = t;

		t = collectNonEmpty(tmp, index);
		n = t.length;
		index += n + 1;
		featureFlags = t;

		t = collectNonEmpty(tmp, index);
		pageSize = Integer.parseInt(t[0]);
		versionTag = tmp[tmp.length - 2];
		buildTag = tmp[tmp.length - 1];
	}

	/**
	 * Refreshes contacts and, when the email address (the part before any ';') lacks the service's
	 * own mail domain, stores a comma-joined email entry and the transport setting. Errors in this
	 * part are only printed. The result is true only when the final command fails.
	 */
	public static boolean syncEmailSettings() throws Exception {
		try{
			AppStore.updateContacts(api.getContacts(sessionId));
			String str = userDetails.getEmail();
			if(str != null){
				int i = str.indexOf(";");
				if(i != -1){
					str = str.substring(0, i);
				}
				if(str.indexOf("@chatline-mail.example") == -1){
					MainMenu.refreshMenuItems();
					Vector config = api.runNamedCommand(sessionId, "getEmailSetup", new String[]{str});
					Vector credentials = api.runNamedCommand(sessionId, "getEmailLogin", (String[]) null);
					if(config.size() > 0){
						StringBuffer sb = new StringBuffer();
						sb.append(str);
						sb.append(",");
						sb.append(credentials.elementAt(0));
						sb.append(",");
						sb.append(credentials.elementAt(1));
						sb.append(",");
						sb.append(config.elementAt(1));
						sb.append(",");
						sb.append(config.elementAt(3));
						// The entry is address, login entries 0 and 1, then setup entries 1, 3 and
						// 6; entry 2 of the login reply is stored separately as the transport.
						sb.append("," + config.elementAt(6));
						AppStore.putSetting(AppStore.emailEntryKey, sb.toString());
					}

					System.out.println("Chatline Transport=" + credentials.elementAt(2).toString());
					AppStore.putSetting(AppStore.transportKey, credentials.elementAt(2).toString());
					AppStore.saveAll();
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
		try{
			api.runCommand(sessionId, new String[]{"0", "5", "J"});
			return false;
		}catch(Throwable t){
			return true;
		}
	}

	/**
	 * Escapes only the characters listed and passes every other character through as it is; for
	 * example "a b&c" becomes "a%20b%26c".
	 */
	public static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<s.length() ; i++){
			char ch = s.charAt(i);
			switch(ch){
				case ' ': sb.append("%20"); break;
				case '+': sb.append("%2b"); break;
				case '&': sb.append("%26"); break;
				case '#': sb.append("%23"); break;
				case '<': sb.append("%3c"); break;
				case '>': sb.append("%3e"); break;
				case '%': sb.append("%25"); break;
				case '{': sb.append("%7b"); break;
				case '}': sb.append("%7d"); break;
				case '\\': sb.append("%5c"); break;
				case '^': sb.append("%5e"); break;
				case '~': sb.append("%7e"); break;
				case '[': sb.append("%5b"); break;
				case ']': sb.append("%5d"); break;
				case '\'': sb.append("%27"); break;
				default: sb.append(s.charAt(i)); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the later of this class's own timestamp and the start time recorded by
	 * ProgressScreen.
	 */
	public static long getLastActivity(){
		return Math.max(lastActivity, ProgressScreen.startTime);
	}

	/**
	 * Also counts as activity, so setting or clearing busy moves lastActivity forward.
	 */
	public static void setBusy(boolean busy){
		AppUtil.busy = busy;
		lastActivity = System.currentTimeMillis();
	}

	public static boolean isBusy(){
		return busy;
	}

	public static void goOffline(){
		setOnline(false);
	}

	private static void setOnline(boolean online){
		AppUtil.online = online;
	}

	public static boolean isOnline(){
		return online;
	}

	private static void setUserDetails(UserDetails ud){
		AppUtil.userDetails = ud;
	}

	public static UserDetails getUserDetails(){
		return userDetails;
	}

	public AppUtil(){
		new Command("Back", Command.BACK, 0);
	}

	/**
	 * The scan resumes one character after each match, which suits the one-character delimiters
	 * used here. "a,b,,c" gives ["a","b","","c"], and a trailing delimiter adds no empty last
	 * entry, so "a," gives ["a"].
	 */
	public static String[] split(String s, String delim){
		Vector v = new Vector();
		int i = 0;
		i = s.indexOf(delim);
		int from = 0;
		while(i != -1){
			v.addElement(s.substring(from, i));
			i++;
			from = i;
			i = s.indexOf(delim, i);
		}
		if(from < s.length()){
			v.addElement(s.substring(from, s.length()));
		}
		String[] array = new String[v.size()];
		for(i=0 ; i<array.length ; i++){
			array[i] = (String)v.elementAt(i);
		}
		return array;
	}

	public static void sendToContact(String login, String msg) throws Exception {
		if(login.indexOf("@fb.") != -1){
			// facebook login
			api.sendFacebookMessage(sessionId, login, msg);
		}else{
			api.sendChatMessage(sessionId, login, msg);
		}
	}

	/**
	 * Keeps only ASCII letters, digits and spaces; for example "Hi! 5%" becomes "Hi 5".
	 */
	public static String filterAlphanumeric(String msg){
		String filter = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ ";
		StringBuffer buf = new StringBuffer();
		char[] chars = msg.toCharArray();
		for(int i=0 ; i<chars.length ; i++){
			if(filter.indexOf(chars[i]) != -1){
				buf.append(chars[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * Swapping the last character of the jar URL for 'd' gives the descriptor URL, and in
	 * conference mode a fixed URL is used instead. The descriptor is read by its declared length
	 * to find its MIDlet-Version line. A newer version triggers platformRequest, exits the app if
	 * that returns true, and the method returns true. Every error gives false.
	 */
	private static boolean checkForUpdates(){
		HttpConnection hc = null;
		DataInputStream dis = null;
		MIDlet midlet = Jalratro.getMidlet();
		try{
			String key = "MIDlet-Version";
			String value = midlet.getAppProperty(key);
			String tmp = midlet.getAppProperty("MIDlet-Jar-URL");
			if(tmp == null){
				return false;
			}else{
				String url = tmp.substring(0, tmp.length()-1) + "d";
				if(Jalratro.conferenceMode){
					url = "http://www.chatline.example/getjar/chatline.jad";
				}else if(!url.startsWith("http:")){
					return false;
				}
				hc = (HttpConnection) Connector.open(url + "?type=live-update");
				int resp = hc.getResponseCode();
				if(resp == HttpConnection.HTTP_OK){
					dis = hc.openDataInputStream();
					int len = (int) hc.getLength();
					byte[] jadBytes = new byte[len];
					dis.readFully(jadBytes);
					String s = new String(jadBytes);
					int i = s.indexOf(key);
					if(i != -1){
						int j = s.indexOf("\n", i);
						if(j != -1){
							String remoteVersion = s.substring(i+key.length()+1, j).trim();
							// A shorter remote version is padded with a single "0" so its digit
							// count is closer to the local one before the comparison.
							if(remoteVersion.length() < value.length()){
								remoteVersion += "0"; // ensure it matches
							}
							// Compares the first character as a major version and then both
							// strings as integers with dots turned to zeros; for example a local
							// "1.2.3" is 10203 and a remote "1.3.0" is 10300, which counts as an
							// update.
							int remoteMajor = Integer.parseInt(remoteVersion.replace('.', '0').charAt(0)+"");
							int localMajor = Integer.parseInt(value.replace('.', '0').charAt(0)+"");
							if(remoteMajor > localMajor || Integer.parseInt(remoteVersion.replace('.', '0'))
									> Integer.parseInt(value.replace('.', '0'))){
								if(midlet.platformRequest(url)){
									Jalratro.exitApp();
								}
								return true;
							}
						}
					}
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
		}finally{
			// These closes are wrapped because either stream may still be null after an early
			// return or failure.
			try{dis.close();}catch(Throwable t){}
			try{hc.close();}catch(Throwable t){}
		}
		return false;
	}
}
