package com.jalratro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import gateway.Gateway;
import gateway.User;
import media.Speaker;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/** The users of a test: one on a phone, the others acting through the gateway's ops. */
final class Users {

    private Users() {
    }

    /** This test JVM's own client of the stand-in gateway, as another user's phone would be. */
    static RemoteChatClient api() {
        return Facade.openSession("127.0.0.1", String.valueOf(Phone.GATEWAY.port()));
    }

    /** A user registered and activated through the gateway's ops (password "pw"), not logged in. */
    static User other(String name, String msisdn) throws Exception {
        int uid = api().registerUser("", "", "", name, "pw", msisdn, 0);
        api().activate(uid, Phone.GATEWAY.user(uid).pin);
        return Phone.GATEWAY.user(uid);
    }

    /** A fresh phone in a new folder whose user has registered and activated: see the other form. */
    static Phone phone(String name, String msisdn, User... contacts) throws Exception {
        return phone(Files.createTempDirectory("phone").toFile(), name, msisdn, contacts);
    }

    /**
     * A fresh phone in the folder whose user registered (password "secret") and activated on its
     * screens, the PIN read from the gateway as the SMS would bring it; the gateway has this mobile
     * number for the user, and the given users and the user as each other's contacts. Returns at the
     * main menu once the first poll has brought the contacts and the settings.
     */
    static Phone phone(File home, String name, String msisdn, User... contacts) throws Exception {
        Phone phone = registering(home, name);
        phone.press("OK");
        phone.await("PIN");
        User u = Phone.GATEWAY.byName(name);
        synchronized (Phone.GATEWAY) {
            u.msisdn = msisdn;
            for (User c : contacts) {
                u.contacts.add(c.uid);
                c.contacts.add(u.uid);
            }
        }
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        phone.awaitSet("unnamed.AppUtil", "versionTag");
        return phone;
    }

    /** A fresh phone in the folder whose user has sent the registration form: the optional details. */
    static Phone registering(File home, String name) throws Exception {
        Phone phone = Phone.start(home);
        phone.await("User name");
        phone.type("Jalratro User name", name);
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        return phone;
    }

    /** The phone started again in the folder: its stored user connects by itself, up to the first poll. */
    static Phone restart(File home) throws Exception {
        Phone phone = Phone.start(home);
        phone.await("More...");
        phone.awaitCommand("Disconnect");
        phone.awaitSet("unnamed.AppUtil", "versionTag");
        return phone;
    }

    /** Sends a file through the page the app opens for it (a multipart form post). */
    static String upload(String pageUrl, String fileName, byte[] data) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(pageUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--xyz--\r\n".getBytes("UTF-8"));
        }
        return new String(Gateway.readAll(c.getInputStream()), "UTF-8");
    }

    /** Silence of the given length as a WAV file (8 kHz, 16-bit mono), as a phone records it. */
    static byte[] silence(int millis) throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        int frames = millis * 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Waits up to 15 s for the condition (on the gateway's or the phone's state) to come true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue(condition.call());
    }

    /** Waits until GPS Data shows the receiver's fix at this latitude. */
    static void awaitFix(Phone phone, String latitude) throws Exception {
        phone.await("Jalratro - GPS");
        String data = "";
        for (int i = 0; i < 30 && !data.contains("Latitude " + latitude + "\n"); i++) {
            Thread.sleep(500);
            phone.press("GPS Data");
            data = Phone.text(phone.await("GPS Data"));
            phone.press("Back");
        }
        org.junit.Assert.assertTrue(data, data.contains("Status: OK - data set"));
    }

    /** Takes a photo on the camera screen the app opened, once its camera is ready. */
    static void takePhoto(Phone phone) throws Exception {
        phone.awaitSet("unnamed.PhotoCapture", "videoControl");
        phone.press("Take");
    }

    /** Whether the speaker has played the sound since it had played the given number of sounds. */
    static boolean played(int from, byte[] sound) {
        synchronized (Speaker.played) {
            return Speaker.played.subList(from, Speaker.played.size()).stream().anyMatch(p -> Arrays.equals(sound, p));
        }
    }

    /**
     * Closes the notice that ends a task, if it stays. The emulator shows an alert at once but a
     * screen change later, so a notice raised right after a screen change may be replaced by it;
     * this watches for a second.
     */
    static void dismiss(Phone phone) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (phone.current() instanceof javax.microedition.lcdui.Alert) {
                phone.press("OK");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Ends the phone's run as its Exit command does (log off, stop polling, close the MIDlet), so
     * it leaves the display to the next test's phone.
     */
    static void close(Phone phone) throws Exception {
        if (phone != null && org.microemu.MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.midlet.getClass().getClassLoader().loadClass("unnamed.AppUtil")
                    .getMethod("startTask", int.class, javax.microedition.lcdui.Displayable.class, Object[].class)
                    .invoke(null, 9, null, null);
            waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        }
    }

    /** Exits the app from its main menu, as the user does, and waits until the emulator has closed it. */
    static void exit(Phone phone) throws Exception {
        phone.press("Exit");
        phone.await("exit");
        phone.press("Yes");
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
