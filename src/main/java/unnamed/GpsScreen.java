/*
 * Shows the contact list of the GPS tab and runs location actions from it: granting contacts
 * access to one's location, fetching a contact's or one's own position, and sending one's fix by
 * SMS, email or a status post. commandAction only records a task code in taskType and starts a
 * thread running run, which switches on that code and talks to the RemoteChatClient given by
 * setService. SMS and email reuse the locate task: the pending flags send its reply through
 * handleFixResponse into a send form, whose Send command starts the real send task. The latest fix
 * lives in the static gpsData, filled through setGpsData and read by hasFix, the command checks
 * and the status post.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.UserDetails;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GpsScreen implements CommandListener, TabScreen, Runnable
{
	
	private List contactList;
	private Vector contacts;
	/**
	 * Every Back button here is its own Command object with the same label, and commandAction
	 * compares by identity, so the one on the permissions list applies the checked choices while
	 * the others navigate.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command applyPermissionsCommand = new Command("Back", Command.BACK, 0);
	private Command permissionsCommand = new Command("Permissions", Command.SCREEN, 1);
	private Command locateCommand = new Command("Locate", Command.SCREEN, 2);
	private Command whereAmICommand = new Command("Where am I", Command.SCREEN, 3);
	private Command smsLocationCommand = new Command("SMS location", Command.SCREEN, 4);
	private Command emailLocationCommand = new Command("Email location", Command.SCREEN, 5);
	private Command facebookCommand = new Command("Send to Facebook", Command.SCREEN, 6);
	private Command gpsDataCommand = new Command("GPS Data", Command.SCREEN, 7);
	/**
	 * Recreated by buildList on each build so its label matches the stored setting, and added only
	 * when the device reports the location API.
	 */
	private Command toggleGpsCommand; 
	private Command helpCommand = new Command("Help", Command.SCREEN, 8);
	private Command backFromDataCommand = new Command("Back", Command.BACK, 0);
	private Command backFromSendCommand = new Command("Back", Command.BACK, 0);
	private Command sendSmsCommand = new Command("Send", Command.SCREEN, 1);
	private Command sendEmailCommand = new Command("Send", Command.SCREEN, 1);
	private TextField mobileField ;
	private TextField subjectField ;
	private TextField messageField ;
	private Form sendForm;
    private ChoiceGroup  recipientChoice;
    /**
     * Set by the first constructed instance; later constructions leave it unchanged, and static
     * helpers such as uploadLocation reach the server through it.
     */
    private static  GpsScreen instance;
    
    /**
     * Latitude, longitude and a third value of the latest fix; a first element of "0" means no fix
     * yet, which hasFix and the location commands check.
     */
    private static String  [] gpsData = {"0", "0", "0"};
    public  String status = "OK";
	private boolean locationFormPending;
	/**
	 * smsPending and emailPending make the next locate task fetch the user's own position and open
	 * the matching send form with the reply.
	 */
	private boolean smsPending;
	private boolean emailPending;
	/**
	 * The last server reply to a locate task, stored by handleFixResponse and formatted by
	 * buildMessage.
	 */
	private String []fixData;
	public boolean active;
	private Runnable gpsWrapper ;
	private Displayable previousScreen;
	/**
	 * Task code read by run: 200 saves permissions, 201 locates, 202 sends SMS, 203 sends email.
	 */
	private int taskType;
	private String progressMessage;
	private static boolean firstShow = true;

	private RemoteChatClient server;
	
	public final Image getImage(){
		return Icons.iconGps;
	}
	
	public final String getTitle(){
		return "GPS";
	}

	public final void setService(RemoteChatClient server){
	    this.server = server;
	}
	
	public GpsScreen(){                            
		if(instance != null) return;
		instance = this;
	}
	
		
	/**
	 * A stored value of 0 means the user has GPS on (the toggle writes 1 to turn it off), and the
	 * device must also report the location API version property.
	 */
	private static boolean isGpsAvailable(){
		String locationApiVersion = System.getProperty("microedition.location.version");
		//take into account user preferences
		int gpsEnabled = AppStore.getIntSetting(AppStore.gpsEnabledKey);
		if ((gpsEnabled == 0) && (locationApiVersion != null)) {
			return true;
		}
		return false;
	}
	
	public static GpsScreen getInstance(){
		if(instance == null) {
		   instance = new GpsScreen();   
		}
		return instance;
	}
	
	public final void setGpsData(String [] s){
		gpsData = s;
		status = "OK - data set";
	}
	
	public static String [] getGpsData(){
		return gpsData;
	}
	
	public static boolean hasFix(){
		if (gpsData[0].equals("0")) {
			return false;
		}
		return true;
	}
	

	/**
	 * For email the popup's last entry is New recipient, so choosing it takes the typed address
	 * and any other entry is used as the address itself; for SMS the typed number is used.
	 */
	private String getRecipient(){
		if (emailPending){
			int i = recipientChoice.getSelectedIndex();
			if ( i == recipientChoice.size() - 1){
				return mobileField.getString();
			}
			return recipientChoice.getString(i);
		}
		String s =  mobileField.getString();
		// A national number such as "07123456" (leading 0, longer than 5) becomes the country code
		// followed by "7123456".
		if ((s != null) && (s.startsWith("0")) && (s.length() > 5)) {
			UserDetails userDetails = AppUtil.getUserDetails();
			s = userDetails.getCountryCode() + s.substring(1);
		}	
		return s;
	}
	
	/**
	 * Null when New recipient, the last popup entry, is chosen; otherwise the contact currently
	 * selected in contactList.
	 */
	private Contact getSelectedContact(){
		if (recipientChoice.getSelectedIndex() == recipientChoice.size() -1){
			return null;
		}

		int index = contactList.getSelectedIndex();
		Contact contact = (Contact)contacts.elementAt(index);
		return contact;
	}

	private String getMessageText(){
		return messageField.getString();
	}

	private String getSubject(){
		return subjectField.getString();
	}

	/**
	 * The GPS wrapper thread starts at most once per run, because firstShow is static; while GPS is
	 * disabled it waits for a later show, which the toggle gives when it enables GPS. The class
	 * is loaded by name, so devices without the location API still load this class. Any failure
	 * only changes status.
	 */
	public final void show(Displayable previousScreen){
		this.previousScreen = previousScreen;
		buildList();
		 Jalratro.setScreen(contactList);
		 
		 if (!firstShow) return;
		 firstShow =false;
		//activate it only if the user has not disabled it
		int gpsEnabled = AppStore.getIntSetting(AppStore.gpsEnabledKey);

		if (System.getProperty("microedition.location.version") != null){
			if (gpsEnabled == 0){
		    //take into account user preferences

				 try {
				gpsWrapper = (Runnable)Class.forName("com.jalratro.midp.GPSWrapper").newInstance();
				(new Thread(gpsWrapper)).start();
				} catch (Throwable t){
					t.printStackTrace();
					status = "Cannot access GPS";
				}
			} else {
				status = "Disabled";
				firstShow = true;
			}
		} else {
			// Without the location API firstShow stays false, so later shows never try to start
			// GPS.
			status = "Disabled";
		}

	}
	
	/**
	 * Creates a fresh contacts vector and icon list each time, so indexes from an earlier list do
	 * not carry over. Where am I, SMS, email and GPS Data appear only when isGpsAvailable holds;
	 * the status post also needs the stored facebook setting.
	 */
	private void buildList(){
		contacts = new Vector();
		contactList = ContactListScreen.createIconList(contacts, "GPS", false, Icons.iconGps);
		contactList.setCommandListener(this);
		contactList.addCommand(backCommand);
		if (System.getProperty("microedition.location.version") != null){
		    //take into account user preferences
		    contactList.addCommand(permissionsCommand);
			int gpsEnabled = AppStore.getIntSetting(AppStore.gpsEnabledKey);
		    toggleGpsCommand = new Command(gpsEnabled == 0 ? "Disable GPS" : "Enable GPS", Command.SCREEN, 3);
		    contactList.addCommand(toggleGpsCommand);   

		}
		contactList.addCommand(locateCommand);
		// Selecting an item runs Locate.
		contactList.setSelectCommand(locateCommand);
		if (GpsScreen.isGpsAvailable()){
		    contactList.addCommand(whereAmICommand);        
		    contactList.addCommand(smsLocationCommand);
		    contactList.addCommand(emailLocationCommand);                 
		    contactList.addCommand(gpsDataCommand);
			if (AppStore.getSetting(AppStore.facebookSuffix) != null){
				contactList.addCommand(this.facebookCommand);
			}		    

		}
		contactList.addCommand(helpCommand);
	}

	private String getSelectedContactName(){
		int index = contactList.getSelectedIndex();
		Contact contact = (Contact)contacts.elementAt(index);
		return ContactListScreen.userNameFor(contact.getId());
	}

	/**
	 * While a send is pending the locate task targets the user's own session, so run uploads the
	 * local fix first. Only locationFormPending is cleared here; handleFixResponse and resetState
	 * clear the other two.
	 */
	private int getSelectedContactId(){
		if (locationFormPending || emailPending || smsPending){
			locationFormPending = false;
			return AppUtil.sessionId;
		}

		int index = contactList.getSelectedIndex();
		Contact contact = (Contact)contacts.elementAt(index);
		return contact.getId();
	}

	
	
	/**
	 * Returns one slot per contact; unchecked slots stay 0 and run sends them as "0". Checked ids
	 * are also saved for restoreSelection as ids each followed by a comma, e.g. "12,34,".
	 */
	private int [] getCheckedContactIds(){
		StringBuffer alertBuffer = new StringBuffer();
		
		boolean [] selectedFlags = new boolean[contacts.size()];
		contactList.getSelectedFlags(selectedFlags);
		int selIds[] = new int[selectedFlags.length];
		for (int i = 0; i < selIds.length; i++) {
			if (selectedFlags[i]){
				Contact contact = (Contact) contacts.elementAt(i);
				selIds[i] = contact.getId();
				alertBuffer.append(String.valueOf(contact.getId()));
				alertBuffer.append(",");
			}
		}

			
		AppStore.putSetting(AppStore.gpsAlertKey, alertBuffer.toString());
		AppStore.saveAll();
		return selIds;
	}

	/**
	 * Clears each pending flag and rebuilds the list, which rereads the GPS setting; run calls it
	 * after each finished send or permission update.
	 */
	private void resetState(){
		locationFormPending = false;
		emailPending = false;
		smsPending = false;
		buildList();				
		Jalratro.setScreen(this.contactList);
	}
	
	private void showFix(String []response, Displayable previousScreen){
		locationFormPending = false;
		if ((response == null) || (response.length == 0)){
			Jalratro.showMessage("No location data available", contactList);
			return;
		}
		Jalratro.showMessage(buildMessage(false), previousScreen);
	}

	  /**
	   * Called from the UI, so network work is handed to a new thread running run; taskType is set
	   * before the thread starts because run reads it in its switch.
	   */
	  public final void commandAction(Command c, Displayable currentScreen) {
	    if (c == backCommand){
	    	Jalratro.setScreen(this.previousScreen);
	    } else  if  (c == permissionsCommand){
		    // Replaces contactList with the ACL list and rechecks the saved ids; its only command
		    // is the apply button labelled Back.
		    contacts = new Vector();
			this.contactList = ContactListScreen.createIconList(contacts, "ACL", true, Icons.iconGps);
			this.restoreSelection();
		    this.contactList.setCommandListener(this);
		    this.contactList.addCommand(this.applyPermissionsCommand);
		    Jalratro.setScreen(this.contactList);
	    } else if (c == applyPermissionsCommand){
		    taskType = 200;
		    (new Thread(this)).start();

	    } else if (c == locateCommand){
		    int index = contactList.getSelectedIndex();
		    // Nothing selected gives -1; returning here keeps run from indexing contacts with it.
		    if (index == -1) return;
		    taskType = 201;
	    	(new Thread(this)).start();
	    	
	    } else if (c == toggleGpsCommand){
	    	int gpsEnabled;
	    	// Stored value 0 means enabled, so the toggle writes the opposite value. resetState
	    	// then rebuilds the list, which recreates toggleGpsCommand with the matching label,
	    	// and if GPS never started, firstShow is still true and show starts the wrapper.
	    	if ((gpsEnabled = AppStore.getIntSetting(AppStore.gpsEnabledKey)) == 0){
	    		gpsEnabled = 1;
	    		toggleGpsCommand = new Command("Enable GPS", Command.SCREEN, 3);
	    		status = "Disabled";
	    	} else {
	    		gpsEnabled = 0;
	    		toggleGpsCommand = new Command("Disable GPS", Command.SCREEN, 3);
	    		status = "Enabled";
	    	}
	    	AppStore.putSetting(AppStore.gpsEnabledKey, String.valueOf(gpsEnabled));
		    AppStore.saveAll();
		    this.resetState();
		    if (firstShow) this.show(this.previousScreen);

	    } else if (c == helpCommand){
	    	HelpScreen.show(11, contactList);
	    } else if ((c == whereAmICommand) || (c == smsLocationCommand) || (c == emailLocationCommand) || (c == gpsDataCommand) || (c == facebookCommand)){
	    	// Every command in this group except GPS Data needs a fix.
	    	if (gpsData[0].equals("0") && (c != gpsDataCommand)){
				Jalratro.showMessage("A GPS fix has not been established yet", this.contactList);
				return;
	    	}
		   	if (c == gpsDataCommand){
		    	showGpsData();
			    return;
			}
		   	if (c == whereAmICommand){
				Jalratro.setScreen(new MapCanvas(currentScreen));
				return;
		    } else if (c == smsLocationCommand){
				this.smsPending = true;
		    } else if (c == emailLocationCommand){
				this.emailPending = true;
		    } else if (c == facebookCommand){
				// Posts one line such as "at Latitude: 51.1234 Longitude: -0.1234 Sent by Jalratro
				// GPS" through task 800, with coordinates cut to four decimals by
				// truncateCoordinate. The text contains "Latitude", which
				// StatusHistoryScreen.recordStatus skips.
				GpsScreen gpsScreen = 	GpsScreen.getInstance();
				String [] fixData = gpsScreen.getGpsData();
				StringBuffer  statusBuffer = new StringBuffer();
				statusBuffer.append("at Latitude: ");
				statusBuffer.append(truncateCoordinate(fixData[0], 4));
				statusBuffer.append(" ");
				statusBuffer.append("Longitude: ");
				statusBuffer.append(truncateCoordinate(fixData[1], 4));
				statusBuffer.append(" Sent by Jalratro GPS");
				
				String message = "set.status " + statusBuffer.toString();
				AppUtil.startTask(800, contactList, new Object[]{message, new Boolean(false)});
				return;
				

		    }

			// SMS and email reach here with their flag set: they run the locate task first, and
			// handleFixResponse then opens the form filled with the reply.
			taskType = 201;
			this.progressMessage ="Getting location";
			(new Thread(this)).start();
		    
	    } else if ((c == backFromSendCommand) || (c == backFromDataCommand)){
	    	// Leaving either form clears only emailPending; smsPending was already cleared when
	    	// the SMS form opened.
	    	emailPending = false;
	    	Jalratro.setScreen(this.contactList);
	    } else if (c == sendSmsCommand){
			taskType = 202;
			(new Thread(this)).start();
	    } else if (c == this.sendEmailCommand){
			taskType = 203;
			(new Thread(this)).start();
	    } 
	    
	  }
	  
	  /**
	   * Runs on its own thread per command. Task 201 either hands the reply to a pending send
	   * form, opens a map for a four-element reply, or shows it as text; any exception stops the
	   * progress screen and reports the error over the list.
	   */
	  public final void run(){
		  String [] response;
		  ProgressScreen progress  = new ProgressScreen();
		  progress.showProgress(this.progressMessage, contactList);
		  try {
		    switch (taskType){
		    case 200:
		    	progress.setProgressText("Updating permissions");
				int [] ids = getCheckedContactIds();
				// params[0] is the command code "20", followed by one id per contact slot.
				String   [] params = new String[ids.length + 1];
				params[0] = "20";
				for (int i = 0; i < ids.length; i++) {
					params[i + 1] = String.valueOf(ids[i]);
				}
				server.runCommand(AppUtil.sessionId, params);
				resetState();
		    	break;
		    case 201:
		    	progress.setProgressText("Getting location");
				int groupId = getSelectedContactId();
				// For the own session the local fix is uploaded before the location is requested.
				if (groupId == AppUtil.sessionId){
					GpsScreen gpsScreen = 	GpsScreen.getInstance();
					String [] fixData = gpsScreen.getGpsData();
					uploadLocation(fixData);
				}
				params = new String[2];
				params[0] = "22";
				params[1] = String.valueOf(groupId);
				response = server.runCommand(AppUtil.sessionId, params);
				
				if (handleFixResponse(response)) {
					break;
				}
				
				if (response == null || response.length == 0){
					Jalratro.showMessage("No location data available", contactList);
					return;
				} else {
					
					// A four-element reply is rearranged for MapCanvas as {response[1],
					// response[2], response[0], contact name}.
					if (response.length == 4) {
						String [] userLocationData = {response[1], response[2], response[0], getSelectedContactName()};
						Jalratro.setScreen(new MapCanvas(contactList, userLocationData));
					} else {
						showFix(response, contactList);
					}
				}
		    	break;
		    case 202:
				progress.setProgressText("Sending location SMS");

		    	String recipient = getRecipient();
				String messageText = getMessageText();
				Contact contact = this.getSelectedContact();
				if (contact != null){
					// A chosen contact is sent as its id with the session id negated; New
					// recipient sends the typed number from getRecipient with the plain session
					// id.
					server.sendSms(-1 * AppUtil.sessionId, String.valueOf(contact.getId()), messageText);				
				} else {
					server.sendSms(AppUtil.sessionId, recipient, messageText);				
				}
				
				resetState();
		    	break;
		    case 203:
				progress.setProgressText("Sending location Email");
		    	recipient = getRecipient();
				messageText = getMessageText();
				String subject = GpsScreen.getInstance().getSubject();
				contact = this.getSelectedContact();
				server.sendMail(AppUtil.sessionId, recipient, subject, messageText);				
				resetState();
		    	break;
		    	
		    }
		    progress.stopProgress();
		  } catch (Throwable t){
			  progress.stopProgress();
			  Jalratro.showError(t, contactList);
		  }


	  }
	  
	  /**
	   * Returns "Disabled" when the setting is 1, null after a successful call and "Upload failed"
	   * on any exception. Sends code "21" with the first three elements of locationData, so the
	   * array needs at least three, and reaches the server through the static instance, so
	   * setService must have run first.
	   */
	  public static String  uploadLocation(String [] locationData){
		    if (AppStore.getIntSetting(AppStore.gpsEnabledKey) == 1){
		    	return "Disabled";
		    }
	    	String error = null;
		    try {
				String   [] params = new String[4];
				params[0] = "21";
				params[1] = locationData[0];
				params[2] = locationData[1];
				params[3] = locationData[2];
				instance.server.runCommand(AppUtil.sessionId, params);

		    } catch (Throwable t){
		    	error = "Upload failed";
		    }
			return error;
	  }
	  
	  /**
	   * Rechecks ids saved by getCheckedContactIds: "12,34," yields 12 and 34, and any text after
	   * the last comma is ignored. An id not found in contacts is skipped; a non-numeric one
	   * throws from parseInt.
	   */
	  private void restoreSelection(){
		    String alertIds = AppStore.getSetting(AppStore.gpsAlertKey);
		    if ((alertIds == null) || (alertIds.length() == 0)) return;
		    Vector ids = new Vector();

		    int i = alertIds.indexOf(',');
		    int next = 0;
		    while (i != -1){
		    	ids.addElement(alertIds.substring(next, i));
		    	next = i + 1;
		    	i = alertIds.indexOf(',', next);
		    }

			boolean [] selectedFlags = new boolean[contacts.size()];
			int len = ids.size();
		    
		    for (i = 0; i < len; i++) {
		    	String id = (String)ids.elementAt(i);
		    	int index = Integer.parseInt(id);
		    	index = this.findContactIndex(index);
		    	if ( index != -1){
		    		selectedFlags[index] = true;
		    	}
		    }
			contactList.setSelectedFlags(selectedFlags);
		   
	  }
	  	  
	/**
	 * Linear search by contact id; -1 when absent.
	 */
	private int findContactIndex(int id){
	    int len = contacts.size();
	    
	    for (int i = 0; i < len; i++) {
	    	Contact contact = (Contact) contacts.elementAt(i);
	    	if (contact.getId() ==  id){
	    		return i;
	    	}
	    }
	    return -1;		
	}

	  
	/**
	 * The popup holds the selected contact's mobile and New recipient. Without a selection the
	 * popup is not shown but is set to New recipient, so getSelectedContact returns null and the
	 * typed number is used.
	 */
	private void showSmsForm(){
	    
	    sendForm = new Form(Jalratro.appTitle + " - GPS");
	    int index = contactList.getSelectedIndex();
	    String [] recipientNames = {"", "New recipient"};
	    if (index != -1){
			Contact contact = (Contact) contacts.elementAt(index);
			String mobile = contact.getMobile();
		    recipientNames[0] = mobile;
	    } 
	    
	    recipientChoice = new  ChoiceGroup("Send to", ChoiceGroup.POPUP, recipientNames, null);
	    
	    mobileField = new TextField("Mobile number", "", 30, TextField.PHONENUMBER);
	    if (index != -1){
			StringItem item = new StringItem("Tip",  "To send this message to a different person, select New recipient and then type in the mobile number");
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		    sendForm.append(item);
		    sendForm.append(recipientChoice);
	    } else recipientChoice.setSelectedIndex(1, true);
	    sendForm.append(mobileField);
	    messageField = new TextField("Message", this.buildMessage(true), 500, TextField.ANY);
	    sendForm.append(messageField);
	    sendForm.setCommandListener(this);
	    sendForm.addCommand(backFromSendCommand);
	    sendForm.addCommand(sendSmsCommand);
	    
	    Jalratro.setScreen(sendForm);
	    
	  }

	  
	/**
	 * The popup comes from the contact's nickname, split at ';' with the later part first:
	 * "a@x;b@y" gives b@y, a@x, New recipient. A ';' at the end keeps the whole string as one
	 * entry, and a null nickname leaves only New recipient.
	 */
	private void showEmailForm(){
	    
	    sendForm = new Form(Jalratro.appTitle + " - GPS");
	    int index = contactList.getSelectedIndex();
	    String [] recipientNames = {"", "New recipient"};
	    if (index != -1){
			Contact contact = (Contact) contacts.elementAt(index);
			String email = contact.getNickname();
			Vector emails = new Vector();
			if (email != null){
				int i = email.indexOf(";");
				if ((i != -1) && (i + 1  < email.length())){
					emails.addElement(email.substring(i + 1));
					emails.addElement(email.substring(0, i));
				} else {
					emails.addElement(email);
				}
			} 
			recipientNames = new String[emails.size() + 1];
			for (int i = 0; i < emails.size(); i++) {
				recipientNames[i] = emails.elementAt(i).toString();			
			}
			
			recipientNames[recipientNames.length - 1] = "New recipient";
	    } 
	    recipientChoice = new  ChoiceGroup("Send to", ChoiceGroup.POPUP, recipientNames, null);
	    
	    mobileField = new TextField("Email to", "", 30, TextField.EMAILADDR);
	    if (index != -1){
			StringItem item = new StringItem("Tip",  "To send this message to a different person, select New recipient and then type in the email address");
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		    sendForm.append(item);
		    sendForm.append(recipientChoice);
	    } else recipientChoice.setSelectedIndex(1, true);
	    sendForm.append(mobileField);
	    subjectField = new TextField("Subject", "My Location", 100, TextField.ANY);
	    sendForm.append(subjectField);
	    messageField = new TextField("Message", this.buildMessage(true), 500, TextField.ANY);
	    sendForm.append(messageField);
	    sendForm.setCommandListener(this);
	    sendForm.addCommand(backFromSendCommand);
	    sendForm.addCommand(sendEmailCommand);
	    
	    Jalratro.setScreen(sendForm);
	    
	  }
	/**
	 * With more than one element, the first element of fixData is cut to its first 16 characters
	 * in the array itself before formatting.
	 */
	private String buildMessage(boolean addLink){
		if (fixData.length > 1) {
			fixData[0] = fixData[0].substring(0,16);
		}
		
		StringBuffer messageBuffer = new StringBuffer();
		// A four-element reply is read as date, latitude, longitude; any other length lists each
		// element on its own line, skipping a second element of "0".
		if (fixData.length != 4){
			for (int i = 0; i < fixData.length; i++) {
				if ((i == 1) && (fixData[1].equals("0"))){
					continue;
				}
				messageBuffer.append(fixData[i]);
				messageBuffer.append(" \n");
			}
		} else {
			messageBuffer.append("Date: ");
			messageBuffer.append(fixData[0]);
			messageBuffer.append(" \n");

			messageBuffer.append("Latitude: ");
			messageBuffer.append(fixData[1]);
			messageBuffer.append(" \n");
			
			messageBuffer.append("Lontitude: ");
			messageBuffer.append(fixData[2]);
			messageBuffer.append(" \n");
		}

		UserDetails userDetails = 	AppUtil.getUserDetails();

		// Send forms get the sender's user name and full name appended; the plain display from
		// showFix gets a fixed notice instead.
		if (addLink){
			messageBuffer.append("Sent by ");
			
			messageBuffer.append(userDetails.getUserName());
			messageBuffer.append(" [");
			messageBuffer.append(userDetails.getFullName());
			messageBuffer.append("]");
			
		} else {
			messageBuffer.append("Street address location via Jalratro will be available soon");
		}
		
		return messageBuffer.toString();
	}
	

	/**
	 * Stores the response for buildMessage. The email flag stays set until resetState clears it
	 * after sending, or Back leaves the form.
	 */
	private boolean handleFixResponse(String []response){
		this.fixData = response;
		if (smsPending){
			smsPending = false;
			showSmsForm();
			return true;
		}

		if (emailPending){
			showEmailForm();
			return true;
		}
		return false;
		
	}

	/**
	 * Reads the static fix and status directly, so it opens even with no fix, showing "0" values.
	 */
	private void showGpsData(){
		StringItem lat = new StringItem("Latitude", getGpsData()[0]);
		StringItem lon = new StringItem("Longitude", getGpsData()[1]);
		Form form = new Form("GPS Data");
		lat.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
		form.append(lat);
		form.append(lon);
		form.append(new StringItem("Status:", status));
		form.addCommand(this.backFromDataCommand);
		form.setCommandListener(this);
		Jalratro.setScreen(form);    	
	}
	
	/**
	 * Keeps at most len digits after the point, e.g. "51.123456" with 4 gives "51.1234". A shorter
	 * fraction is kept whole, e.g. "51.12" stays "51.12". Input without '.' is returned unchanged.
	 */
	public static String truncateCoordinate (String latLong, int len){
		// Adds one for the point: for "51.123456", i = 2 and len becomes 5, so substring(0, 7)
		// keeps "51.1234"; the loop shrinks len until the end fits the string.
		len++;
		String res = latLong;
		int i = res.indexOf('.');
		if (i == -1 )  return res;
		while (i  + len > res.length()) {--len;};

		return res.substring(0, i + len);
		 
		
	}
	
	
}
