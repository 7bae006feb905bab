/*
 * Shows a Yes/No confirmation alert and passes the answer to a FormCallback. Each confirm() call
 * builds its own instance, so two dialogs never share commands, message or parent.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog implements CommandListener {

	private Command yesCommand = new Command("Yes", Command.OK, 0),
			noCommand = new Command("No", Command.CANCEL, 1);

	private Displayable parent;

	private String message;

	private FormCallback callback;

	/**
	 * Shows a Yes/No alert with no timeout. Yes calls onConfirm(), and anything else returns to
	 * parent through showScreen().
	 */
	public static void confirm(String message, FormCallback callback,
			Displayable parent) {
		ConfirmDialog confirmer = new ConfirmDialog();
		confirmer.message = message;
		confirmer.callback = callback;
		confirmer.parent = parent;
		confirmer.show();
	}

	private void show() {
		Alert alert = new Alert(Jalratro.appTitle);
		alert.setString(message);
		alert.setType(AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(this);
		Jalratro.showAlert(alert, parent);
	}

	/**
	 * The displayable argument is the alert itself, so the screen to return to is read from the
	 * field of the same name, not from this parameter. On Yes, the callback decides which screen
	 * comes next.
	 */
	public final void commandAction(Command c, Displayable parent) {
		if (c == yesCommand) {
			callback.onConfirm();
			return;
		}

		callback.showScreen(this.parent);

	}

}
