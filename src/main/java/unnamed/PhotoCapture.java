/*
 * Shows a live camera viewfinder on this canvas and hands a still picture to a CaptureCallback.
 * The constructor makes the canvas current and starts a thread whose run opens the camera. The
 * Take command sets snapshotPending and starts run again, which this time grabs the snapshot,
 * closes the camera and calls onImage. The Player and VideoControl are static, so every instance
 * shares them and they belong to whichever instance opened the camera last. Errors go to the
 * callback's onError.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Canvas used to capture an image from the built-in camera
 */
public final class PhotoCapture extends Canvas implements Runnable, CommandListener {

	private static Player player = null;
	private static VideoControl videoControl;
	private int width;
	private int height;
	private Image snapshot;
	private Throwable error;
	private boolean snapshotPending;
	private CaptureCallback listener;
	private Displayable previousScreen;
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command takeCommand = new Command("Take", Command.ITEM, 1);

	/**
	 * Creates a new canvas
	 * 
	 * @param callback - a CaptureCallback object which receives the captured image
	 * @param displayable - the screen from which this screen was called from
	 */
	public PhotoCapture(CaptureCallback callback, Displayable displayable) {
		listener = callback;
		previousScreen = displayable;
		// The canvas size may read as zero before the canvas is shown, which is why run checks it
		// again.
		width = getWidth();
		height = getHeight();
		setCommandListener(this);
		addCommand(backCommand);
		addCommand(takeCommand);
		Jalratro.setScreen(this);
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (snapshotPending) {
				snapshotPending = false;
				String encodings = System.getProperty("video.snapshot.encodings");
				String snapshotParams = null;
				String format = "png";
				// JPEG is requested only when the platform lists it among its snapshot encodings.
				// Otherwise null asks for the default encoding, which is reported to the callback
				// as png.
				if (encodings != null && encodings.indexOf("jpeg") != -1) {
					format = "jpeg";
					snapshotParams = "encoding=jpeg";
				}

				byte[] data = videoControl.getSnapshot(snapshotParams);

				// The camera is released before the callback runs. A failure here is reported
				// through onError, but onImage is still called afterwards.
				try {
					videoControl.setVisible(false);
					player.close();
				} catch (Throwable t) {
					listener.onError(t);
				}

				if (data != null) {
					snapshot = Image.createImage(data, 0, data.length);
				}
				listener.onImage(data, snapshot, format);
				return;
			}
			// Reset so that the null test below can tell whether the image capture locator worked;
			// if it threw, the video locator is tried instead.
			player = null;
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Throwable e) {
			}
			if (player == null) {
				player = Manager.createPlayer("capture://video");
			}
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			if (width == 0) {
				width = getWidth();
				height = getHeight();
			}
			try {
				videoControl.setDisplaySize(width, height);
				videoControl.setDisplayLocation(0, 0);
			} catch (Throwable e) {
			}
			player.start();
			videoControl.setVisible(true);
			repaint();
		} catch (Throwable throwable) {
			error = throwable;
			try {
				player.close();
			} catch (Throwable e) {
			}
			if (listener != null) {
				listener.onError(error);
			}
		}
	}

	/**
	 * Paints the canvas white. Needed so that the component draws even
	 * when there is no data from the video control.
	 */
	public final void paint(Graphics g) {
		// Fills only the clip area, since that is all a repaint has to redraw.
		int h = g.getClipHeight();
		int w = g.getClipWidth();
		int x = g.getClipX();
		int y = g.getClipY();
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			try {
				videoControl.setVisible(false);
				player.close();
			} catch (Throwable throwable) {
			}
			Jalratro.setScreen(previousScreen);
			return;
		}
		if (command == takeCommand) {
			snapshotPending = true;
			new Thread(this).start();
			return;
		}
	}
}
