/*
 * Holds the application's shared images as public static fields that stay null until loadIcons
 * reads each one from a PNG under /icons/ in the application's resources. Several fields are set
 * to an image that is already loaded rather than a new one, so two names can point to the same
 * Image object. Code that copies a field, such as a static array built from these fields, gets the
 * value at the moment of copying. It must therefore run after loadIcons to see a loaded image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Contains references to the icons used in the application
 */
public final class Icons {
	/**
	 * Each field is null until loadIcons assigns it, and nothing loads it lazily, so a read before
	 * loadIcons returns null.
	 */
	public static Image iconMyCallback;
	public static Image iconInbox;
	public static Image iconFileShare;
	public static Image iconContacts;
	public static Image iconPersonContact;
	public static Image iconInfo;
	public static Image iconMic;
	public static Image iconOnline;
	public static Image iconOffline;
	public static Image iconChatRoom;
	public static Image iconSms;
	public static Image iconMail;
	public static Image iconFile;
	public static Image iconFileShareAlias;
	public static Image iconJalratro;
	public static Image iconFacebookContact;
	public static Image iconMsnContact;
	public static Image iconYahooContact;
	public static Image iconIcqContact;
	public static Image iconGtalkContact;
	public static Image iconAimContact;
	public static Image iconOnlineStatus;
	public static Image iconAwayStatus;
	public static Image iconDndStatus;
	public static Image iconGps;
	public static Image iconFacebookOnline;
	public static Image iconFacebookFriends;
	public static Image iconFacebookNotify;
	public static Image iconFacebookStatus;
	public static Image iconFileShareAlt;
	public static Image iconFacebookPhoto1;
	public static Image iconFacebookPhoto2;
	public static Image iconClip;
	public static Image iconIn;
	public static Image iconOut;
	public static Image iconSent;
	public static Image iconWrite;
	public static Image iconFacebookPhotoAlt;
	public static Image iconMicAlt;
	public static Image iconFacebookPhotoAlt2;
	public static Image iconTwitter;
	public static Image iconCalendar;
	public static Image iconServices;
	public static Image iconDownload;
	public static Image iconPersonContact2;
	public static Image iconProgress;
	public static Image iconMore;
	public static Image statusIcon;
	public static Image timelineIcon;
	public static Image friendsIcon;
	public static Image followersIcon;
	public static Image myTimelineIcon;
	public static Image uploadIcon;
	public static Image cameraIcon;
	public static Image messageIcon;
	
	/**
	 * Loads every image in one try block, in the order written. Image.createImage throws when a
	 * resource is missing or cannot be decoded. The catch then prints the stack trace and returns,
	 * so that field and every field assigned after it stay null, or keep their value from an
	 * earlier call, while those before it are already loaded. Calling the method again reloads the
	 * files and replaces the objects.
	 */
	public static void loadIcons() {
		try {
			iconMyCallback = Image.createImage("/icons/mycb.png");
			iconInbox = Image.createImage("/icons/inbox.png");
			iconFileShare = Image.createImage("/icons/fshare.png");
			iconContacts = Image.createImage("/icons/contacts.png");
			iconPersonContact = Image.createImage("/icons/pcontact.png");
			iconInfo = Image.createImage("/icons/info.png");
			iconMic = Image.createImage("/icons/mic.png");
			iconOnline = Image.createImage("/icons/online.png");
			iconOffline = Image.createImage("/icons/offline.png");
			iconChatRoom = Image.createImage("/icons/croom.png");
			iconSms = Image.createImage("/icons/sms.png");
			iconMail = Image.createImage("/icons/mail.png");
			iconFile = Image.createImage("/icons/file.png");
			
			// Alias of iconFileShare: the same Image instance, not a copy, so it must be assigned
			// after iconFileShare is loaded. If fshare.png fails, the catch skips this line as
			// well.
			iconFileShareAlias = iconFileShare;
			
			iconServices = Image.createImage("/icons/services.png");
			iconJalratro = Image.createImage("/icons/p_con.png");
			iconFacebookContact = Image.createImage("/icons/fb_con.png");
			iconMsnContact = Image.createImage("/icons/msn_con.png");
			iconYahooContact = Image.createImage("/icons/yah_con.png");
			iconIcqContact = Image.createImage("/icons/icq_con.png");
			iconGtalkContact = Image.createImage("/icons/gtalk_con.png");
			iconAimContact = Image.createImage("/icons/aim_con.png");
			iconOnlineStatus = Image.createImage("/icons/i_on.png");
			iconAwayStatus = Image.createImage("/icons/i_away.png");
			iconDndStatus = Image.createImage("/icons/i_dnd.png");
			iconGps = Image.createImage("/icons/gps.png");
			iconFacebookOnline = Image.createImage("/icons/fb_online.png");
			iconFacebookFriends = Image.createImage("/icons/fb_friends.png");
			iconFacebookNotify = Image.createImage("/icons/fb_notify.png");
			iconFacebookStatus = Image.createImage("/icons/fb_status.png");
			iconFacebookPhoto1 = Image.createImage("/icons/fb_photo1.png");
			iconFacebookPhoto2 = Image.createImage("/icons/fb_photo2.png");
					
			iconFileShareAlt = iconFileShare;
			iconClip = Image.createImage("/icons/clip.png");
			iconIn = Image.createImage("/icons/in.png");
			iconOut = Image.createImage("/icons/out.png");
			iconSent = Image.createImage("/icons/sent.png");
			iconWrite = Image.createImage("/icons/write.png");

			// These three aliases reuse the photo and mic images loaded above, so they rely on
			// those loads having already succeeded; moving them ahead of the loads would leave
			// them null.
			iconFacebookPhotoAlt = iconFacebookPhoto2;
			iconMicAlt = iconMic;
			iconFacebookPhotoAlt2 = iconFacebookPhoto1;
			iconTwitter = Image.createImage("/icons/twitter.png");
			iconCalendar = Image.createImage("/icons/cal.png");
			iconPersonContact2 = Image.createImage("/icons/p_con2.png");
			iconDownload = Image.createImage("/icons/download.png");			
			iconProgress = Image.createImage("/icons/progress.png");
			iconMore = Image.createImage("/icons/more.png");
			statusIcon = Image.createImage("/icons/status.png");
			timelineIcon = Image.createImage("/icons/timeline.png");
			friendsIcon = Image.createImage("/icons/friends.png");
			followersIcon = Image.createImage("/icons/followers.png");
			myTimelineIcon = Image.createImage("/icons/mytimeline.png");
			uploadIcon = Image.createImage("/icons/upload.png");
			cameraIcon = Image.createImage("/icons/camera.png");
			messageIcon = Image.createImage("/icons/message.png");
			
		} catch (Throwable throwable) {
			// The failure is only logged and no exception reaches the caller, so a partial load
			// can be told from a full one only by checking the fields for null.
			throwable.printStackTrace();
		}
	}
}
