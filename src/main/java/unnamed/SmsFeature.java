/*
 * Provides the SMS tab: a contact list, a compose form, confirmation alerts, and a background
 * sender. show() filters contacts to reachable ones and opens the list, mobile registration, or a
 * blank compose form. commandAction checks the number and the length before handing off to task 19
 * through sendSms. The three-argument constructor instead starts run(), which sends one text
 * message over the wireless messaging API and reports the result on returnScreen. getInstance and
 * the no-argument constructor share the static instance; the sending constructor leaves it
 * unchanged.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.UserDetails;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsFeature implements CommandListener, Runnable,
		TabScreen {
	private javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command(
			"Back", javax.microedition.lcdui.Command.BACK, 0);

	private javax.microedition.lcdui.Command formBackCommand = new javax.microedition.lcdui.Command(
			"Back", javax.microedition.lcdui.Command.BACK, 0);

	private javax.microedition.lcdui.Command newSmsCommand = new javax.microedition.lcdui.Command(
			"New SMS", javax.microedition.lcdui.Command.ITEM, 2);

	private javax.microedition.lcdui.Command smsContactCommand = new javax.microedition.lcdui.Command(
			"SMS contact", javax.microedition.lcdui.Command.ITEM, 1);

	private javax.microedition.lcdui.Command balanceCommand = new javax.microedition.lcdui.Command(
			"Check balance", javax.microedition.lcdui.Command.ITEM, 3);

	private javax.microedition.lcdui.Command rechargeCommand = new javax.microedition.lcdui.Command(
			"Recharge", javax.microedition.lcdui.Command.ITEM, 4);

	private javax.microedition.lcdui.Command sendCommand = new javax.microedition.lcdui.Command(
			"Send", javax.microedition.lcdui.Command.ITEM, 1);

	private javax.microedition.lcdui.Command yesCommand = new javax.microedition.lcdui.Command(
			"Yes", javax.microedition.lcdui.Command.ITEM, 0);

	private javax.microedition.lcdui.Command noCommand = new javax.microedition.lcdui.Command(
			"No", javax.microedition.lcdui.Command.ITEM, 1);

	/**
	 * contacts holds every sorted contact; reachableContacts holds the subset shown in
	 * contactList, in the same order, so list indexes map straight onto it.
	 */
	private Vector contacts, reachableContacts;

	private javax.microedition.lcdui.List contactList;

	private javax.microedition.lcdui.TextField toField;

	private javax.microedition.lcdui.TextField messageField;

	private javax.microedition.lcdui.Form form;

	/**
	 * Screen shown by Back and used for result messages from run().
	 */
	private Displayable returnScreen;

	/**
	 * Null when the user types a number; otherwise the contact picked from the list, whose mobile
	 * is used on send.
	 */
	public Contact selectedContact;

	private static SmsFeature instance;

	/**
	 * Used only by the sending constructor and run().
	 */
	private String recipient, messageText;

	public SmsFeature() {
		instance = this;
	}

	public final Image getImage() {
		return Icons.iconSms;
	}

	public final String getTitle() {
		return "SMS";
	}

	public final void setService(RemoteChatClient service) {
	}

	public static SmsFeature getInstance() {
		// Creates an instance lazily when none has been built yet.
		if (instance == null) {
			instance = new SmsFeature();
		}
		return instance;
	}

	public final void show(Displayable parent) {
		returnScreen = parent;
		// The list is rebuilt on every show, so contact changes appear each time the tab opens.
		contacts = AppStore.getSortedContacts();
		reachableContacts = new Vector();
		int scount = contacts.size();
		for (int i = 0; i < scount; i++) {
			Contact contact = (Contact) contacts.elementAt(i);
			// A contact is reachable when it has an id or a non-empty mobile. The mobile
			// is used as its number when sending.
			if (contact.getId() > 0 || (contact.getMobile() != null && contact.getMobile().length() > 0)) {
				reachableContacts.addElement(contact);
			}
		}

		String mobileNumber = AppUtil.userDetails.getMsisdn();
		// The list is built when the user has no number of their own (so registration can lead to
		// it) or has at least one reachable contact. Only a registered user with no reachable
		// contacts goes straight to the compose form.
		if ((mobileNumber == null || mobileNumber.length() <= 0)
				|| reachableContacts.size() != 0) {
			int count = reachableContacts.size();
			String[] labels = new String[count];
			Image[] images = new Image[count];

			for (int i = 0; i < count; i++) {
				Contact contact = (Contact) reachableContacts.elementAt(i);
				// The account id is the fallback label when the display name is null or empty.
				labels[i] = contact.getAccountId();
				String name = contact.getDisplayName();
				if (name != null && name.length() > 0) {
					labels[i] = name;
				}
				images[i] = Icons.iconSms;
			}
			contactList = new javax.microedition.lcdui.List(Jalratro.appTitle
					+ " SMS", javax.microedition.lcdui.List.IMPLICIT,
					labels, images);
			contactList.addCommand(backCommand);
			contactList.addCommand(smsContactCommand);
			contactList.addCommand(newSmsCommand);
			contactList.addCommand(balanceCommand);
			contactList.addCommand(rechargeCommand);
			contactList.setSelectCommand(smsContactCommand);
			contactList.addCommand(HelpScreen.helpCommand);
			contactList.setCommandListener(this);
			// Registration is shown first, with contactList as the screen that follows it.
			if (mobileNumber == null || mobileNumber.length() == 0) {
				RegistrationController.getInstance().showMobileRegistration(
						getTitle(), contactList, parent);
				return;
			} else {
				Jalratro.setScreen(contactList);
				return;
			}
		}

		selectedContact = null;
		showComposeForm("");
	}

	public final String getMessageBody() {
		// Example: own number "0123456789" gives the 17-character prefix "From 0123456789  ", so
		// 144 typed characters make a 161-character body.
		return "From "
				+ AppUtil.getUserDetails().getMsisdn() + "  " + messageField.getString();
	}

	public final String getRecipientNumber() {
		String phoneNumber = toField.getString();
		// a local number gets the user's prefix in place of its leading zero
		if (phoneNumber != null && phoneNumber.startsWith("0")
				&& phoneNumber.length() > 5) {
			UserDetails details = AppUtil.getUserDetails();
			phoneNumber = details.getCountryCode() + phoneNumber.substring(1);
		}
		return phoneNumber;
	}

	public final void commandAction(Command command,
			javax.microedition.lcdui.Displayable displayable) {

		// Alerts and the send task return to the contact list when one exists, else to the screen
		// the tab was opened from.
		Displayable parent = contactList;
		if (parent == null) {
			parent = returnScreen;
		}

		if (command == HelpScreen.helpCommand) {
			HelpScreen.show(6, contactList);
		} else if (command == backCommand) {
			Jalratro.setScreen(returnScreen);
		} else if (command == formBackCommand) {
			if (contactList == null) {
				// Without a list, the compose form was opened directly, so Back goes to the main
				// menu.
				MainMenu.getInstance().show();
			} else {
				Jalratro.setScreen(contactList);
			}
		} else if (command == smsContactCommand) {
			// List indexes match reachableContacts because both were filled in the same loop in
			// show().
			int sindex = contactList.getSelectedIndex();
			if (sindex == -1) {
				return;
			}
			selectedContact = (Contact) reachableContacts.elementAt(sindex);
			String label = selectedContact.getMobile();
			if (label == null || label.length() == 0) {
				// Display text only; the send step still reads the contact's own mobile.
				label = "Number withheld";
			}
			showComposeForm(label);
		} else if (command == newSmsCommand) {
			selectedContact = null;
			showComposeForm("");
		} else if (command == sendCommand) {
			String recip = null;

			if (selectedContact == null) {
				recip = getRecipientNumber();
				// Checked after the local prefix is applied, so "12345678" is rejected while
				// "0123456789" passes.
				if (recip.length() < 9) {
					Jalratro.showMessage("Mobile number too short", form);
					return;
				}
			} else {
				recip = selectedContact.getMobile();
			}

			UserDetails details = AppUtil.getUserDetails();
			if (recip != null) {
				// The "+" is stripped before the prefix test, so "+44..." counts as a local
				// number.
				if (recip.startsWith("+")) {
					recip = recip.substring(1);
				}

				// numbers without a leading zero or the user's own prefix are international
				if (recip != null && recip.length() > 0
						&& !recip.startsWith("0")
						&& !recip.startsWith(details.getCountryCode())) {
					// With country code "44", "0123456789" and "44123456789" go straight on, while
					// "33123456789" brings up this alert. A contact with no mobile skips the
					// check, since recip is null.
					String message = "You are about to send an international SMS, do you want to proceed";
					showConfirmAlert(message, parent);
					return;
				}
			}
			String body = getMessageBody();
			// The limit applies to the full body, including the "From" prefix added by
			// getMessageBody.
			if (body.length() > 160) {
				String msg = "Your SMS is greater than 160 characters. You will be charged multiple credits, do you want to proceed";
				showConfirmAlert(msg, parent);
			} else {
				sendSms(parent);
			}
		} else if (command == yesCommand) {
			// Yes sends at once; the length check is not repeated after the international alert.
			sendSms(parent);
		} else if (command == noCommand) {
			// Back to the message being composed.
			Jalratro.setScreen(form);
		}

		// A separate chain, but each command matches only one branch overall.
		if (command == balanceCommand) {
			AppUtil.startTask(18, contactList, null);
		} else if (command == rechargeCommand) {
			Jalratro.showMessage(
					"Recharge is available from the main menu", returnScreen);
		}
	}

	private void showComposeForm(String label) {
		form = new Form(Jalratro.appTitle + " - SMS");
		if (selectedContact == null) {
			// Free entry of the number, up to 30 phone-number characters; the contact branch shows
			// a label instead and sets toField to null.
			toField = new TextField("SMS To", "", 30, TextField.PHONENUMBER);
			form.append(toField);
		} else {
			toField = null;
			StringItem toLabel = new StringItem("SMS to", label);
			toLabel.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
			form.append(toLabel);
		}

		// Allows up to 500 characters; anything over 160 after the prefix triggers the
		// multi-credit alert.
		messageField = new TextField("Message", "", 500, TextField.ANY);
		form.append(messageField);

		form.addCommand(formBackCommand);
		form.addCommand(sendCommand);
		form.setCommandListener(this);
		Jalratro.setScreen(form);
	}

	private void showConfirmAlert(String msg, Displayable parent) {
		// This listener gets the Yes and No commands, so the answer returns to commandAction.
		Alert alert = new Alert("Tiltbox");
		alert.setString(msg);
		alert.setTimeout(Alert.FOREVER);
		alert.setType(AlertType.CONFIRMATION);
		alert.setCommandListener(this);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		Jalratro.showAlert(alert, parent);
	}

	private static void sendSms(javax.microedition.lcdui.Displayable parent) {
		// Task 19 takes over the send; the parent argument is where it returns.
		AppUtil.startTask(19, parent, null);
	}

	public SmsFeature(String recipient, String messageText, Displayable parent) {
		this.returnScreen = parent;
		this.recipient = recipient;
		this.messageText = messageText;
		// Sends right away on a new thread, so the caller is not blocked by the connection.
		new Thread(this).start();
	}

	public final void run() {
		MessageConnection messageConnection = null;
		try {
			String addr = "sms://" + recipient;
			messageConnection = (MessageConnection) Connector
					.open(addr);
			TextMessage message = (TextMessage) messageConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(messageText);
			messageConnection.send(message);
			Jalratro.showMessage("Your SMS has been sent to " + recipient,
					returnScreen);
		} catch (Throwable t) {
			// Network failures show the platform's message when it has one; other errors go to
			// showError.
			if (t instanceof IOException) {
				String msg = t.getMessage();
				if (msg != null && msg.length() > 0) {
					Jalratro.showMessage(msg, returnScreen);
				} else {
					Jalratro.showMessage(
							"An unknown error occured, but your SMS may still have been sent",
							returnScreen);
				}
			} else {
				Jalratro.showError(t, returnScreen);
			}
		} finally {
			// The connection is closed whether or not the send went out.
			try {
				if (messageConnection != null) {
					messageConnection.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

}
