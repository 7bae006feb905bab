/*
 * Lets the user walk the device file system, pick a ".jpg" file, and either upload it over HTTP or
 * hand its path to a PhotoListener. Each action runs on a fresh thread: commandAction updates
 * currentPath, pathHistory and state, then starts run(), which branches on state (0 lists roots, 1
 * opens currentPath, 5 handles a chosen file). listDirectory rebuilds the List from the roots
 * enumeration each time. showUploadGauge must run before uploadFile, which advances that gauge.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

public final class FileBrowser implements Runnable, CommandListener {

	private javax.microedition.lcdui.Displayable parentScreen;

	/**
	 * True only through the three-argument constructor, which uploads the file; the listener
	 * constructor leaves it false, so the chosen path goes to callback instead.
	 */
	private boolean uploadMode;

	private javax.microedition.lcdui.List fileList;

	/**
	 * Names to list next, either file system roots or a directory's children; listDirectory
	 * consumes it fully.
	 */
	private Enumeration roots;

	private Vector entries;

	/**
	 * Read by run() on each new thread: 0 lists roots, 1 opens currentPath, 5 handles the chosen
	 * file.
	 */
	private int state = 0;

	private String filePath;

	private Gauge progressGauge;

	private String currentPath = "";

	/**
	 * Every path selected, oldest first; Back removes the newest.
	 */
	private Vector pathHistory = new Vector();

	public PhotoListener callback;

	private javax.microedition.lcdui.Command backCommand = new Command("Back",
			Command.BACK, 0), selectCommand = new Command("Select",
			Command.ITEM, 0), cancelCommand = new Command("Cancel",
			Command.ITEM, 1), setHomeCommand = new Command(
			"Set as home directory", Command.ITEM, 2), homeCommand = new Command(
			"Home directory", Command.ITEM, 3);

	/**
	 * Appended as is to the upload URL, after the uid parameter.
	 */
	public String uploadQuery;

	/** Used for uploading
	 * Creates a new files screen
	 * @param parent
	 * @param upload upload mode, if true send the file to the server.
	 *          If not return the file protocol:\\ of the file
	 */
	public FileBrowser(String pathName, Displayable parent, boolean upload) {
		this.parentScreen = parent;
		this.uploadMode = upload;
		// state starts at 0, so this first run lists the roots.
		new Thread(this).start();
	}

	/** Used for user uploading
	 * Creates a new files screen
	 * @param listener
	 * @param parent
	 */
	public FileBrowser(PhotoListener listener, Displayable parent) {
		this.parentScreen = parent;
		this.callback = listener;
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (state == 0) {
				// list root directories
				roots = javax.microedition.io.file.FileSystemRegistry
						.listRoots();
				listDirectory();
			} else if (state == 1) {
				// Opened read-only to learn whether the selection is a file or a directory.
				FileConnection fileConnection = (FileConnection) Connector
						.open("file:///" + currentPath, Connector.READ);
				if (!fileConnection.isDirectory()) {
					fileConnection.close();
					filePath = "file:///" + currentPath;
					if (uploadMode && callback != null) {
						callback.onFileChosen(filePath);
						return;
					}
					// A plain file drops into the state-5 block below within this same run.
					state = 5;
				} else {
					// Directory names in this listing end in '/', so appending one to currentPath
					// still forms a valid path.
					roots = fileConnection.list("*", false);
					fileConnection.close();
					listDirectory();
				}
			}

			if (state == 5) {
				FileConnection fileConnection = (FileConnection) Connector.open(
						filePath, Connector.READ);
				// Only ".jpg" files are handled, in any letter case. Any other file returns with
				// the list still on screen, and the path back at its folder.
				if (!fileConnection.getName().toLowerCase().endsWith(".jpg")) {
					pathHistory.removeElement(currentPath);
					currentPath = currentPath.substring(0, currentPath.lastIndexOf('/') + 1);
					state = 1;
					fileConnection.close();
					return;
				}

				// The gauge maximum is the file size, so the gauge fills as the bytes go out.
				showUploadGauge(fileConnection.fileSize());

				if (uploadMode) {
					uploadFile(fileConnection);
					Jalratro.setScreen(parentScreen);
				} else {
					callback.onFileChosen(filePath);
				}
				fileConnection.close();
			}

		} catch (SecurityException ex) {
			// Raised when the user refuses the platform's permission prompt for file or network
			// access.
			String err = "Requested operation denied, "
					+ "please select Yes when granting permissions";
			Jalratro.showMessage(err, parentScreen);
			return;
		} catch (Throwable t) {
			// Any other failure is shown over the current file list.
			Jalratro.showMessage(
					"Sorry, unable to access the selected file or directory",
					fileList);
		}
	}

	public final void commandAction(Command cmd,
			javax.microedition.lcdui.Displayable scr) {
		if (cmd == this.cancelCommand) {
			Jalratro.setScreen(parentScreen);
		} else if (cmd == this.selectCommand) {
			int index = fileList.getSelectedIndex();
			if (index == -1) {
				return;
			}
			// Selecting "photos/" while in "root1/" makes currentPath "root1/photos/".
			currentPath = currentPath + fileList.getString(index);
			pathHistory.addElement(currentPath);
			state = 1;
			// File access runs off the command callback, because opening a connection can block on
			// a permission prompt.
			new Thread(this).start();
		} else if (cmd == this.backCommand) {
			// Back drops the current entry, then reopens the one before it, which stays in the
			// history. When nothing is left, it returns to the root list.
			int index = pathHistory.size();
			if (index == 0) {
				Jalratro.setScreen(parentScreen);
				return;
			}
			pathHistory.removeElementAt(index - 1);

			// With history ["root1/", "root1/photos/"], Back removes the second entry and reloads
			// "root1/"; with only ["root1/"], it clears the path and sets state 0 to relist the
			// roots.
			index = pathHistory.size();
			if (index > 0) {
				currentPath = (String) pathHistory.elementAt(index - 1);
			} else {
				currentPath = "";
				state = 0;
			}
			new Thread(this).start();
		} else if (cmd == this.setHomeCommand) {
			// Stores the directory now listed, as currentPath holds the last selected folder.
			AppStore.putSetting(AppStore.photoDirKey, currentPath);
			Jalratro.showMessage("Home directory set to " + currentPath, fileList);
		} else if (cmd == this.homeCommand) {
			// Jumps to the stored path without adding it to pathHistory, so Back then works on the
			// earlier history.
			currentPath = AppStore.getSetting(AppStore.photoDirKey);
			state = 1;
			new Thread(this).start();
		}
	}

	private void listDirectory() {
		entries = new Vector();
		// Drains the enumeration, so every later listing needs a fresh one from run().
		while (roots.hasMoreElements()) {
			entries.addElement(roots.nextElement());
		}
		int sz = entries.size();
		String[] labels = new String[sz];
		Image[] images = new Image[sz];
		for (int i = 0; i < sz; i++) {
			labels[i] = (String) entries.elementAt(i);
			images[i] = Icons.iconFileShare;
		}
		fileList = new javax.microedition.lcdui.List("Files", List.IMPLICIT,
				labels, images);
		fileList.setCommandListener(this);
		fileList.setFitPolicy(List.TEXT_WRAP_ON);
		fileList.addCommand(backCommand);
		fileList.addCommand(selectCommand);
		fileList.addCommand(cancelCommand);
		fileList.addCommand(setHomeCommand);
		// The Home command appears only once a home directory has been stored.
		String homeDir = AppStore.getSetting(AppStore.photoDirKey);
		if (homeDir != null) {
			fileList.addCommand(homeCommand);
		}

		// In an IMPLICIT list, pressing select on an entry fires selectCommand.
		fileList.setSelectCommand(selectCommand);
		Jalratro.setScreen(fileList);
	}

	private void uploadFile(FileConnection fileConnection) throws Exception {
		String userId = AppStore.getSetting(AppStore.userIdKey);
		// Builds the upload URL with the stored user id as the uid parameter.
		String url = "http://www.tiltbox.example/tiltbox_fs/FacebookPhotoUpload?uid="
				+ userId;
		if (uploadQuery != null) {
			url += uploadQuery;
		}

		StreamConnection streamConn = (StreamConnection) Connector.open(url);
		HttpConnection conn = (HttpConnection) streamConn;
		conn.setRequestMethod(HttpConnection.POST);
		// The POST body is the raw file, with its length declared up front.
		conn.setRequestProperty("content-type", "image/jpg");
		long len = fileConnection.fileSize();
		conn.setRequestProperty("content-length", "" + len);

		OutputStream os = ((OutputConnection) streamConn).openDataOutputStream();
		InputStream is = fileConnection.openInputStream();
		// Copies the file in 2048-byte chunks and advances the gauge after each one; a 5000-byte
		// file moves it to 2048, 4096, then 5000.
		byte[] imageData = new byte[2048];
		int bytes = is.read(imageData);
		while (bytes != -1) {
			progressGauge.setValue(progressGauge.getValue() + bytes);
			os.write(imageData, 0, bytes);
			bytes = is.read(imageData);
		}
		is.close();

		progressGauge.setLabel("Waiting for upload to complete");

		// Opening the response waits for the server. Only the first read, at most 2048 bytes,
		// becomes the response text.
		InputStream in = ((InputConnection) streamConn).openInputStream();
		bytes = in.read(imageData);
		String response = new String(imageData, 0, bytes);
		// In upload mode, the response is prefixed with "upload.photo " and handed to AppUtil to
		// post.
		if (uploadMode) {
			response = "upload.photo" + " " + response;
			AppUtil.postToFacebook(response, true);
		} else {
			callback.onFileChosen(response);
		}

		os.close();
		in.close();
		streamConn.close();
	}

	private void showUploadGauge(long bytes) {
		// Non-interactive gauge, starting at 0, whose maximum is the file size cast to int.
		progressGauge = new Gauge("Connecting", false, (int) bytes, 0);
		progressGauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
				| Item.LAYOUT_NEWLINE_BEFORE);
		Form f = new Form(Jalratro.appTitle);
		// A missing icon is ignored; the form still shows the gauge.
		try {
			f.append(Image.createImage("/icons/download.png"));
		} catch (Throwable t) {
		}
		f.append(progressGauge);
		Jalratro.setScreen(f);
	}

}
