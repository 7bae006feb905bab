/*
 * Records a voice message from audio capture into memory, then sends it to the listener or plays
 * it. run uses state on its own thread: 0 starts capture, 1 stops and commits it and passes the
 * bytes to the listener, and 2 plays the buffered bytes. Any error in run closes the player and
 * goes to onError along with the state that failed.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class VoiceMessageRecorder implements Runnable, CommandListener,
		PlayerListener {

	/**
	 * A new thread reads this each time, so it is set before every start() call.
	 */
	private int state;

	private ByteArrayOutputStream buffer;

	private Player player;

	private RecordControl recordControl;

	private String encodingHint;

	private String contentType;

	private CallbackListener listener;

	private Form form;

	private Command sendCommand = new Command("Send", Command.OK, 0),
			backCommand = new Command("Back", Command.BACK, 0),
			okCommand = new Command("OK", Command.ITEM, 0);

	/**
	 * Static, so one flag covers every instance. Only startPlayback sets it, and playerUpdate and
	 * stopRecording clear it.
	 */
	private static boolean playing;

	public static boolean isPlaying() {
		return playing;
	}

	public VoiceMessageRecorder(CallbackListener listener) {
		this.state = 0;

		this.listener = listener;

		String encoding;

		// AMR is requested only when the platform's audio.encodings property lists it. Otherwise
		// encodingHint stays null and run uses the plain capture locator.
		if ((encoding = System.getProperty("audio.encodings")) != null
				&& encoding.indexOf("audio/amr") != -1) {
			this.encodingHint = "encoding=audio/amr";
		}

		Form form;

		this.form = form = new Form("Voice Chat");
		form.append("Select Send to finish recording your message");

		Gauge gauge = new Gauge("Recording", false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING);

		gauge.setLayout(Item.LAYOUT_2
				| Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE);

		form.append(gauge);
		form.setCommandListener(this);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
	}

	public final void startRecording() {
		state = 0;
		new Thread(this).start();
		Jalratro.setScreen(form);
	}

	private void startPlayback() {
		state = 2;
		playing = true;
		new Thread(this).start();
	}

	/**
	 * Copies the bytes into a fresh buffer and plays them with the given MIME type; unlike
	 * startPlayback, it does not set playing.
	 */
	public final void loadRecording(byte[] data, String mime) throws Exception {
		this.contentType = mime;
		buffer = new ByteArrayOutputStream();
		buffer.write(data);
		state = 2;
		new Thread(this).start();
	}

	/**
	 * Closes the player and the buffer and ignores any failure while closing. When no player
	 * exists, the buffer is kept.
	 */
	public final void stopRecording() {
		playing = false;

		if (player != null) {
			try {
				player.close();
				player = null;
				buffer.close();
				buffer = null;
			} catch (Throwable thr) {
			}
		}
	}

	public final void commandAction(javax.microedition.lcdui.Command command,
			Displayable dis) {
		if (command == backCommand) {
			this.listener.onComplete();
			return;
		}

		if (command == sendCommand) {
			this.state = 1;
			new Thread(this).start();
			return;
		}

		if (command == okCommand) {
			List listBox = (List) dis;
			int selIndex = listBox.getSelectedIndex();

			if (selIndex == -1) {
				return;
			}

			switch (selIndex) {
			case 0: // play
				startPlayback();
				break;

			case 1: // send
				sendRecording();
				break;
			}
		}
	}

	public final void run() {
		try {

			if (state == 0) {

				String locator = "capture://audio";

				// If creating the player with the AMR hint throws, player is set to null so the
				// plain locator is tried next.
				if (this.encodingHint != null) {

					try {
						player = Manager.createPlayer(locator + "?"
								+ this.encodingHint);
					} catch (Throwable e) {
						player = null;
					}
				}

				if (player == null)
					// fall back to the default capture locator
					player = Manager.createPlayer(locator);

				player.realize();

				recordControl = (RecordControl) player
						.getControl("RecordControl");

				contentType = recordControl.getContentType();

				// The recorded format is kept as contentType and is later passed with the bytes to
				// onPayload and to the playback player.
				if (contentType == null) {
					throw new Exception(
							"Sorry, your phone does not support the correct audio format");
				}

				this.buffer = new ByteArrayOutputStream();
				recordControl.setRecordStream(buffer);
				recordControl.startRecord();
				player.start();
			} else if (state == 1) {
				recordControl.stopRecord();
				recordControl.commit();
				player.close();
				sendRecording();
			} else if (state == 2) {
				player = Manager.createPlayer(new ByteArrayInputStream(buffer
						.toByteArray()), this.contentType);
				player.addPlayerListener(this);
				player.start();
			}

		} catch (Throwable thr) {
			thr.printStackTrace();

			if (player != null) {
				try {
					player.close();
					player = null;
				} catch (Throwable ignore) {
				}
			}

			this.listener.onError(thr, state);
		}
	}

	private void sendRecording() {
		this.listener.onPayload(buffer.toByteArray(), contentType);
	}

	/**
	 * END_OF_MEDIA and STOPPED close the player, and all three handled events clear playing.
	 */
	public final void playerUpdate(Player player, String event, Object ignore) {
		if (event.equals(PlayerListener.END_OF_MEDIA)
				|| event.equals(PlayerListener.STOPPED)) {
			player.close();
			VoiceMessageRecorder.playing = false;
		} else if (event.equals(PlayerListener.CLOSED)) {
			VoiceMessageRecorder.playing = false;
		}
	}
}
