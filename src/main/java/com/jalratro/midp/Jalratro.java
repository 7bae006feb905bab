package com.jalratro.midp;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppUtil;
import unnamed.HelpScreen;
import unnamed.GlobalEventQueue;
import unnamed.MainMenu;
import unnamed.AppStore;
import unnamed.Icons;
import unnamed.SplashCanvas;

/**
 * MIDlet entry point. Its run loop pushes drained incoming messages into the shared status ticker
 * once a second.
 */
public class Jalratro extends MIDlet implements Runnable {
    
    private static Display display;
    private static Jalratro instance;
    
    private static boolean alertsEnabled = true;
    public static String appTitle       = "Jalratro";
    public static boolean audioCaptureSupported;
    public static boolean pimSupported;
    public static boolean mediaSupported;
    public static boolean fileSupported;
    public static boolean offlineMode   = false;
    public static boolean distributorBuild = true;
    public static boolean conferenceMode = false;
    public static boolean inviteDisabled = false;
    public static boolean inviteHidden = false;
    public static boolean useDeviceSms = false;
    public static String roomType = "chatrooms";
    
    private static Ticker statusTicker = new Ticker("");

    private boolean destroyed;
    private boolean paused;

    private MainMenu mainMenu;
    private int userId = -1;
    
    private SplashCanvas splashScreen;

    public Jalratro() {
        // exitApp and getMidlet read this static, so they need the constructor to have run first.
        instance = this;
        // Checked only at construction, so setting conferenceMode later leaves roomType as it is.
        if (conferenceMode) {
            roomType = "conference";
        }
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {

        // Preferences are saved before the destroyed flag stops the ticker loop and before the
        // platform is told.
        AppStore.saveAll();
        destroyed = true;
        notifyDestroyed();
    }

    public void pauseApp() {
        paused = true;
    }

    public void startApp()
        throws MIDletStateChangeException {

        // A resume after pauseApp only returns to the main menu, so the one-time setup below is
        // not repeated.
        if (paused) {
            paused = false;
            setScreen(MainMenu.getDisplayable());
            return;
        }

        // Every static screen helper dereferences display, so none may run before this line.
        display = Display.getDisplay(this);

        // make sure some settings are correctly defined
        // configure audio capture
        String capture = System.getProperty("supports.audio.capture");

        if (capture != null) {
            // The value is compared without case, so "TRUE" also counts. Any other value leaves
            // audio capture off.
            capture = capture.toLowerCase();
            if (capture.equals("true")) {
                Jalratro.audioCaptureSupported = true;
            }
        }

        // configure multimedia
        Jalratro.mediaSupported =
            (System.getProperty("microedition.media.version") != null);

        // configure PIM
        String pim = System.getProperty("microedition.pim.version");

        if (pim != null) {
            Jalratro.pimSupported = true;
        }

        // configure File
        String fileio = System.getProperty("microedition.io.file.FileConnection.version");

        if (fileio != null) {
            Jalratro.fileSupported = true;
        }
        
        
        AppStore.getInstance();
        // A default is written only when the key has no value, so a value already stored is kept
        // on restart.
        if (AppStore.getSetting(AppStore.mediaSizeKey) == null) {
            AppStore.putSetting(AppStore.mediaSizeKey, "25");
        }
        if (AppStore.getSetting(AppStore.readReceiptKey) == null) {
            AppStore.putSetting(AppStore.readReceiptKey, "15");
        }
        if (AppStore.getSetting(AppStore.itkKey) == null) {
            AppStore.putSetting(AppStore.itkKey, "20");
        }
        if (AppStore.getSetting(AppStore.suspendTimeoutKey) == null) {
            AppStore.putSetting(AppStore.suspendTimeoutKey, "30");
        }

        // configure transmission support
        String httphost = getAppProperty("gatewayHost");
        String httpport = getAppProperty("gatewayPort");
        String prefix   = "80/pm/";
        
        // Without a gatewayHost attribute both host and port fall back. A gatewayPort set on its
        // own is then ignored.
        if (httphost == null) {
            httphost = "www.gateway.example";
            httpport = "8205";
        }
        // Get config data
        userId          = AppStore.getIntSetting(AppStore.userIdKey);
        // Configure the gateway connection
        AppUtil.configure(userId, httphost, httpport, prefix);

        HelpScreen.midlet = this;
        Icons.loadIcons();
        // Prepare the main menu
        mainMenu = new MainMenu();
        // set splash screen
        splashScreen = new SplashCanvas();
        splashScreen.fullScreenPending = true;
        splashScreen.start(this, 3000L);

        setScreen(splashScreen);

        // Start the event loop
        new Thread(this).start();

    }

    /**
     * Going through destroyApp means preferences are saved. The checked exception is only logged.
     */
    public static void exitApp() {
        try {
            instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    public static void setScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static Displayable getCurrentScreen() {
        return display.getCurrent();
    }

    /**
     * A null backscreen means the alert returns to the main menu.
     */
    public static void showAlert(Alert alert, Displayable displayable) {
        if (displayable == null) {
            displayable = MainMenu.getDisplayable();
        }
        showLater(alert, displayable);
    }

    /**
     * Alerts go up through the display's queue: MicroEmulator carries out setCurrent of a screen
     * later, on its event thread, but setCurrent of an alert at once, so an alert raised just after
     * a screen change was covered by that screen. Queued, they keep the order the app asks for.
     */
    private static void showLater(final Alert alert, final Displayable next) {
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    public static MIDlet getMidlet() {
        return instance;
    }

    public static void showMessage(String text, Displayable backscreen) {
        if (backscreen == null) {
            backscreen = MainMenu.getDisplayable();
        }
        String message = text;

        // An alert never gets null or empty text. A generic message replaces it.
        if (message == null || message.length() == 0) {
            message = "An error has occured, but no error code is available";
        }

        Alert alert = new Alert(Jalratro.appTitle);
        alert.setString(message);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        showLater(alert, backscreen);
    }

    public static void showDefaultAlert(Displayable backscreen) {
        // versionTag holds the server's "not available" notice. Until the settings bring it, only a
        // warning sound plays.
        if (AppUtil.versionTag == null) {
            // no alert prepared yet, just play a warning sound
            Jalratro.playAlertSound(AlertType.WARNING);
            return;
        }
        Jalratro.showMessage(AppUtil.versionTag, backscreen);
    }

    public static void playAlertSound(AlertType alertType) {
        alertType.playSound(display);
    }

    public static void showTitledAlert(String title, String text,
                                       Displayable backscreen) {
        if (backscreen == null) {
            backscreen = MainMenu.getDisplayable();
        }
        // When alertsEnabled is false, this call does nothing.
        if (alertsEnabled) {
            Alert alert = new Alert(title);
            alert.setString(text);
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.INFO);
            showLater(alert, backscreen);
        }
    }

    public static void showError(Throwable t, Displayable backscreen) {
        if (backscreen == null) {
            backscreen = MainMenu.getDisplayable();
        }
        String message = null;
        // ConnectionNotFoundException extends IOException, so it has to be tested first. Otherwise
        // it would get the generic transfer message.
        if (t instanceof SecurityException) {
            message = "Requested operation denied, please select Yes when " +
                  "granting permissions";
        } else if (t instanceof ConnectionNotFoundException) {
            message = "Service unavailable: check network connection is " +
                  "active";
        } else if (t instanceof IOException) {
            message = "Sorry, an error occured whilst transfering data, " +
                  "please try again";
        } else {
            // getMessage may be null, and showMessage then substitutes generic text. Being offline
            // overrides any message.
            message = t.getMessage();
            if (!AppUtil.isOnline()) {
                message = "Unable to connect to service";
            }
        }
        Jalratro.showMessage(message, backscreen);
    }

   public void run() {
        // The loop ends only once destroyApp sets destroyed. Every Throwable, including those from
        // setTicker, is swallowed so polling continues.
        while (!destroyed) {
            try {
                Thread.sleep(1000);
                // Checked again after the sleep so that the display is not touched once destroy
                // has begun.
                if (!destroyed) {
                    setTicker(GlobalEventQueue.drainIncomingMessages());
                }
            } catch (Throwable t) {
                // dont care
            }
        }
    }

    // this creates the ticker which is actually used on every screen
    private static String lastTickerText = "";

    public static void setTicker(String text) {
        Displayable current = display.getCurrent();
        // Empty text removes the ticker from the current screen only. lastTickerText is kept, so
        // the next length comparison uses the older text.
        if (text.length() == 0) {
            current.setTicker(null);
            return;
        }
        
        // if the text gets longer, play a sound..
        if (text.length() > lastTickerText.length()) {
            AlertType.INFO.playSound(display);
        }
        lastTickerText = text;

        // only update the ticker text when it changed
        String currentTickerText = statusTicker.getString();
        if (!currentTickerText.equals(text)) {
            statusTicker.setString(text);
        }

        // A single Ticker instance is reattached to whichever screen is current at each call.
        current.setTicker(statusTicker);
    }

    public final void refreshMenu() {
        mainMenu.show();
    }
}
