/*
 * Runs one remote API operation, chosen by a numeric op code, on its own thread while a progress
 * screen is shown. start fills a new task and starts its thread; run shows progress over the
 * current screen, sends one or more commands through the shared AppUtil.api and AppUtil.sessionId,
 * and then shows the target screen or a result screen. Any Throwable stops the progress and shows
 * its message over the target screen. The static loggedIn flag records a sign-in, so that a later
 * sign-in first closes the session.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

final public class ServiceTask implements Runnable {
	/**
	 * Codes 799 to 810 are handled in run; any other code sends nothing and only stops the
	 * progress.
	 */
	private int opCode;
	private Displayable display;
	/**
	 * What each entry must hold depends on the op code; a wrong type or too few entries throws
	 * inside run, and that is shown as a message.
	 */
	private Object [] args;
	static boolean loggedIn;

	public static Thread start(int opCode, Displayable display, Object [] args) {
		ServiceTask task = new ServiceTask();
		task.opCode = opCode;
		task.display = display;
		task.args = args;
		Thread thread = new Thread(task);
		thread.start();
		return thread;
	}
	
	final public void run() {
		int s = AppUtil.sessionId;
		RemoteChatClient api = AppUtil.api;
		// Progress is shown over whatever screen is current when the thread runs, not over
		// display.
		Displayable background = Jalratro.getCurrentScreen();
		ProgressScreen ps = new ProgressScreen();
		ps.showProgress("Connecting", background);
		
		try {
			switch (opCode) {
			/**
			 * Op Code 799 -- Log into Facebook
			 */
			case 799:
				// command 200 is
				// 200 -- signIn to facebook
				if (loggedIn) {
					// The session from an earlier sign-in is closed before signing in again.
					logout();
				}
				ps.setProgressText("Connecting to Facebook");
				String fbSuffix = AppStore.getSetting(AppStore.facebookSuffix);
				// The facebookSuffix setting must hold at least two comma-separated parts, which
				// are sent as items 3 and 4 of command 200; fewer parts throws and is reported
				// through the catch.
				String [] parts = AppUtil.split(fbSuffix, ",");
				
				api.runCommand(s, new String [] {
					"200", 
					AppStore.getSetting(AppStore.userNameKey),
					AppStore.getSetting(AppStore.passwordKey),
					parts[0],
					parts[1],
					"fb"
				});
				loggedIn = true;
				Jalratro.setScreen(display);
				break;
				
			/**
			 * Op Code 800 -- Post to Facebook
			 */
			case 800:
				ps.setProgressText("Posting to Facebook");
				
				// args[1] true sends the text as a plain 202 call, while false sends it as command
				// 201 with the stored credentials.
				postUpdate((String)args[0], ((Boolean)args[1]).booleanValue());
				
				Jalratro.setScreen(display);
				break;

			/**
			 * Op Code 801 -- POST TO FacebookBUDDY
			 */
			case 801:
				// command 206 is
				//   206 -- Facebook message Sending: 1:accid 2:msg 3:session
				ps.setProgressText("Sending message");
				
			    String msg = (String)args[0];
			    Contact fbBuddy = (Contact)args[1];
			    String msgSession = (String)args[2];
				String accid = fbBuddy.getAccountId();
				
				api.runCommand(s, new String [] {
					"206",
					accid,
					msg,
					msgSession
				});
				
				Jalratro.setScreen(display);
				break;

			/**
			 * Op Code 802 -- Load Facebook Inbox
			 */
			case 802:
				ps.setProgressText("Loading Inbox");
				
				// getInbox and loadMessage show their own screens, so these cases do not switch
				// back to display.
				getInbox((String)args[0]);
				break;
				
			/**
			 * Op Code 803 load a message
			 */
			case 803:
				ps.setProgressText("Loading message");
				
				loadMessage((String)args[0], (Integer)args[1]);
				break;
									
			/**
			 * Op Code 804 -- Upload Photo to Facebook
			 */
			case 804:
				ps.setProgressText("Uploading photo");
				
				byte [] photo = (byte [])args[0];
				uploadPhoto(photo);
				
				Jalratro.setScreen(display);
				break;

			/**
			 * Op Code 805 -- RequestNotifications
			 */
			case 805:
				ps.setProgressText("Loading notifications");
				
				String [] notifyParams = (String [])args[0];
				// Entry 3 of the parameters holds the comma-separated list from which the 207
				// command is built.
				String fbSuffix2 = notifyParams[3];
				String [] parts2 = AppUtil.split(fbSuffix2, ",");
				String [] fbnames = new String[parts2.length];
				// Entry 0 of the list is replaced by the command. For example, "a,b,c" becomes
				// {"207","b","c"}.
				fbnames[0] = "207";
				for (int i = 1; i < parts2.length; i++) {
					fbnames[i] = parts2[i];
				}
				String result2[] = api.runCommand(s, fbnames);
				new InviteScreen(notifyParams, result2, display);
				break;
			/**
			 * Op Code 806 -- ConfirmRequest
			 */
			case 806:
				// command 208, 
				//   208 -- Confirm friend request: 1:accid 2:session
				ps.setProgressText("Sending request");
				
				String accid2 = (String)args[0];
				String session = (String)args[1];
				api.runCommand(s, new String [] {
					"208",
					accid2,
					session
				});
				Jalratro.setScreen(display);
				break;
				
			/**
			 * Op Code 807
			 */
			case 807:
				// command 209, 
				//   209 -- load events
				ps.setProgressText("Loading events");
				
				String [] session2 = (String [])args[0];
				Vector allResult = new Vector();
				// Entry 0 is skipped and each later entry gets its own 209 call; for example {x,
				// a, b} makes two calls and a Vector holding two result arrays.
				for (int i = 1; i < session2.length; i++) {
					allResult.addElement(api.runCommand(s, new String [] {
						"209",
						session2[i]
					}));
				}
				new FriendRequestScreen(allResult, display);
				break;
				
			/**
			 * Op Code 808
			 */
			case 808:
				// command 210, 
				//   210 -- declineRequest
				ps.setProgressText("Sending request");
				
				String accid3 = (String)args[0];
				String session3 = (String)args[1];
				api.runCommand(s, new String [] {
						"210",
						accid3,
						session3
				});
				Jalratro.setScreen(display);
				break;

			/**
			 * Op Code 809
			 */
			case 809:
				// command 211, 
				//   211 -- hideRequest
				ps.setProgressText("Sending request");
				
				String session4 = (String)args[0];
				api.runCommand(s, new String [] {
						"211",
						session4
				});
				
				Jalratro.setScreen(display);
				break;
				
			/**
			 * Op Code 810
			 */
			case 810:
				ps.setProgressText("Request refresh");
				
				// Requests refresh of
				//   get.friends, get.buddylist and xml.getNotifications
				refreshAll();
				
				Jalratro.setScreen(display);
				break;
			}
			// Normal paths stop the progress here, after the switch.
			ps.stopProgress();
		} catch (Throwable t) {
			ps.stopProgress();
			Jalratro.showMessage(t.getMessage(), display);
		}
	}


	private void getInbox(String v) throws Exception {
		int s = AppUtil.sessionId;
		RemoteChatClient api = AppUtil.api;
		// command 202
		//   202 -- show the whole inbox
		// First we need to set the current folder to inbox
		api.runCommand(s, new String [] {
			"202",
			"xml.get.inbox"
		});
		int count = 0;
		String [] result = api.runCommand(s, new String [] {
			"203",
			v
		});
		// After the first call, up to 19 retries follow at 500 ms intervals, so there are at most
		// 20 calls and 9.5 seconds of sleep before the timeout.
		while (result.length == 0 && ++count < 20) {
			Thread.sleep(500);
			result = api.runCommand(s, new String [] {
				"203",
				v
			});
		}

		if (result.length == 0) {
			throw new Exception("Timeout waiting for Inbox");
		}
		
		FacebookScreen.showInbox(result);
	}
	
	private void loadMessage(String messageId, Integer mesID) throws Exception {
		int s = AppUtil.sessionId;
		RemoteChatClient api = AppUtil.api;
		// command 205
		//   205 -- show a specific message
		String [] result = api.runCommand(s, new String [] {
			"205",
			messageId
		});
		// Only the first entry of the result is shown, under the message number passed in.
		FacebookScreen.showMessage(mesID.intValue(), result[0]);
	}

	


	public static String [] fetchBuddies() throws Exception {
		int s = AppUtil.sessionId;
		RemoteChatClient api = AppUtil.api;
		String [] buddies = api.runCommand(s, new String [] {
				"204"
		});
		
		return buddies;
	}
		
	
	/**
	 * The flag is cleared before closing, and any error from closeSession is ignored, so logout
	 * always returns normally.
	 */
	public static void logout() {
		final int s = AppUtil.sessionId;
		final RemoteChatClient api = AppUtil.api;
		loggedIn = false;
		try {
			api.closeSession(s);
		} catch (Throwable t) {
			
		}
	}
	

	private static void uploadPhoto(byte[] photo) throws Exception {
		// The id returned by the upload is posted as "upload.photo <id>" through command 202.
		String photoId = AppUtil.uploadFacebookPhoto(new ByteArrayInputStream(photo), photo.length);
		
		// post the id returned by the upload
		String reportCallback = new StringBuffer()
			.append("upload.photo")
			.append(" ")
			.append(photoId)
			.toString();
		// true selects the plain 202 path in postUpdate.
		postUpdate(reportCallback, true);
	}

	// This does the actual FB posting
	private static void postUpdate(String ops, boolean skip) {
		int s = AppUtil.sessionId;
		RemoteChatClient api = AppUtil.api;
		// Every failure is caught and only printed, so callers such as op code 800, uploadPhoto
		// and refreshAll carry on as if the post succeeded.
		try {
			if (skip) {
				// command 202,
				//    202 -- The api call
				api.runCommand(s, new String [] {
					"202",
					ops
				});
				return;
			}
			String fbSuffix = AppStore.getSetting(AppStore.facebookSuffix);
			// The setting is split at its first comma, so "a,b" gives sourceId "a" and remoteOp
			// "b"; with no comma, substring throws and the catch below only prints it.
			int commaIdx = fbSuffix.indexOf(",");
			String sourceId = fbSuffix.substring(0, commaIdx);
			String remoteOp = fbSuffix.substring(commaIdx+1);
			
			// command 201
			api.runCommand(s, new String [] {
				"201",
				AppStore.getSetting(AppStore.userNameKey),
				AppStore.getSetting(AppStore.passwordKey),
				sourceId,
				remoteOp,
				"fb",
				ops
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void refreshAll() throws Exception {
		String [] facebookOps = new String[]{
				"get.friends",
				"get.buddylist",
				"xml.getNotifications"	
		};
		
		// The three operations are sent in order as plain 202 calls, and a failed one does not
		// stop the rest.
		for (int i = 0; i < facebookOps.length; i++) {
			postUpdate(facebookOps[i], true);
		}
	}
}
