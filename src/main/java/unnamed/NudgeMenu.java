/*
 * Offers actions for a contact who is offline: a nudge, a text message and, when audio capture is
 * supported, a voice message. showMenu draws the choice list. commandAction then either starts
 * VoiceChatController, opens a message form, or sets action and starts a thread. That thread's run
 * sends the nudge or the message through AppUtil.api, then returns to the parent screen. The
 * latest constructed instance is kept in the static current. The static nudged table records the
 * accounts already nudged, so each is nudged once while the class stays loaded.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.Message;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class NudgeMenu implements CommandListener, Runnable {
	private List menuList;
	private Displayable parentScreen;
	private Contact contact;
	
	private Command cancelCommand		= new Command("Back", Command.BACK, 0);
	private Command sendCommand			= new Command("OK", Command.ITEM, 1);
	private Command helpCommand			= new Command("Help", Command.ITEM, 2);
	private Command cancelMessageCommand= new Command("Back", Command.BACK, 0);
	private Command sendMessageCommand  = new Command("OK", Command.ITEM, 1);
	private TextField messageField;
	
	private static NudgeMenu current;
	/**
	 * Maps account id to a placeholder value; only whether a key is present is checked.
	 */
	private static Hashtable nudged = new Hashtable();
	
	private static String currentMessage() { 
		return current.messageField.getString(); 
	}
	
	/**
	 * accountType is not stored.
	 */
	public NudgeMenu(Displayable parentScreen, int accountType, Contact contact) {
		this.parentScreen = parentScreen;
		this.contact = contact;
		current = this;
	}
	
	
	
	public void showMenu() {
		String []titles = new String[] {"Send Nudge", "Send text message", "Send voice message"};
		// Without audio capture the voice row is left out, so index 2 can only be chosen when that
		// row exists.
		if(!Jalratro.audioCaptureSupported)
			titles = new String[] {"Send Nudge", "Send text message"};
		this.menuList = new List("User offline", List.IMPLICIT, titles, null);
		this.menuList.addCommand(cancelCommand);
		this.menuList.addCommand(sendCommand);
		this.menuList.addCommand(helpCommand);
		this.menuList.setSelectCommand(sendCommand);
		this.menuList.setCommandListener(this);
		Jalratro.setScreen(menuList);
	}
	
	
	public void commandAction(Command cmd, Displayable d) {
		if(cmd == cancelCommand) {
			Jalratro.setScreen(parentScreen);
			return;
		} else if(cmd == helpCommand) {
			String text = "Nudge calls or sends an SMS to the person's phone";
			Jalratro.showMessage(text, this.menuList);
			return;
		} else if(cmd == sendCommand) {
			int idx = menuList.getSelectedIndex();
			if(idx == -1)
				return;
			switch(idx) {
				case 0:
					// In a distributor build, a nudge proceeds only when AppUtil.isRegion27
					// returns true; otherwise the default alert is shown.
					if(Jalratro.distributorBuild && !AppUtil.isRegion27()) {
						Jalratro.showDefaultAlert(parentScreen);
						break;
					}
					// The id is marked before the send thread starts, and it stays marked whether
					// or not the send succeeds.
					if(nudged.get(contact.getAccountId()) == null) {
						nudged.put(contact.getAccountId(), "1");
						this.action = 60; // send nudge
						new Thread(this).start();
					} else {
						Jalratro.showMessage("Jalratro user has already been nudged", this.menuList);
					}
					break;
				case 1:
					showMessageForm();
					break;
				case 2:
					VoiceChatController.getInstance().startChat(this.parentScreen, this.contact);
					break;
			}
			return;
		} else if(cmd == this.cancelMessageCommand) {
			Jalratro.setScreen(this.menuList);
			return;
		} else if(cmd == this.sendMessageCommand) {
			this.action = 61; // send text message
			new Thread(this).start();
			return;
		}
	}
	
	/**
	 * Read by run on the worker thread to choose which send to perform, and set just before each
	 * thread starts.
	 */
	private int action;
	
	private void showMessageForm() {
		Form mform = new Form(Jalratro.appTitle);
		this.messageField = new TextField("Message", "", 500, TextField.ANY);
		mform.append(this.messageField);
		mform.append("Enter your message, which will be sent to the recipeints Inbox");
		mform.addCommand(this.cancelMessageCommand);
		mform.addCommand(this.sendMessageCommand);
		mform.setCommandListener(this);
		Jalratro.setScreen(mform);
	}
	
	//--- Runnable
	public void run() {
		ProgressScreen dialog = new ProgressScreen();
		// Progress and any error message both appear over menuList.
		dialog.showProgress("Initializing", this.menuList);
		try {
			switch(this.action) {
				case 60:
					dialog.setProgressText("Sending nudge");
					String addr = contact.getAccountId();
					// Only the part before '@' is sent. For example, an id of name@host becomes
					// name.
					int at = addr.indexOf('@');
					if(at != -1)
						addr = addr.substring(0, at);
					AppUtil.api.runCommand(AppUtil.sessionId, new String [] {
						"2", addr, new Integer(0).toString()
					});
					
					Jalratro.setScreen(this.parentScreen);
					break;
				case 61:
					dialog.setProgressText("Sending text message");
					Message m = new Message();
					m.setSenderId(AppUtil.sessionId);
					m.setSubject("--Nudge--");
					m.setRecipientId(contact.getId());
					// currentMessage reads the text field of the instance held in current, which
					// the constructor sets to the latest NudgeMenu.
					m.setText(currentMessage());
					AppUtil.api.sendMessage(AppUtil.sessionId, m);
					Jalratro.setScreen(this.parentScreen);
					break;
			}
			// Both the success and failure paths close the progress dialog. On failure the
			// exception message is shown over menuList.
			dialog.stopProgress();
		} catch(Throwable t) {
			dialog.stopProgress();
			Jalratro.showMessage(t.getMessage(), this.menuList);
		}
	}
}
