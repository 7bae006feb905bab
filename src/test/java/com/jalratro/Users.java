package com.jalratro;

import java.io.File;

import gateway.User;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/** The two users of a test: one on a phone, the other acting through the gateway's ops. */
final class Users {

    private Users() {
    }

    /** This test JVM's own client of the stand-in gateway, as a second user's phone would be. */
    static RemoteChatClient api() {
        return Facade.openSession("127.0.0.1", String.valueOf(Phone.GATEWAY.port()));
    }

    /** A user registered and activated through the gateway's ops (password "pw"), not logged in. */
    static User other(String name, String msisdn) throws Exception {
        int uid = api().registerUser("", "", "", name, "pw", msisdn, 0);
        api().setUserStatus(uid, Phone.GATEWAY.user(uid).pin);
        return Phone.GATEWAY.user(uid);
    }

    /**
     * A phone whose user registered on its screens and has this mobile number, at the main menu;
     * the given users were added to its contacts before activation.
     */
    static Phone phone(File home, String name, String msisdn, User... contacts) throws Exception {
        Phone phone = Phone.start(home);
        phone.await("User name");
        phone.type("Jalratro User name", name);
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        phone.press("OK");
        phone.await("PIN");
        User u = Phone.GATEWAY.byName(name);
        u.msisdn = msisdn;
        for (User c : contacts) {
            api().getContact(u.uid, c.name, -1);
        }
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        // The first poll merges the gateway's contact list into the phone's; wait for it.
        long login = u.lastPoll;
        waitFor(() -> u.lastPoll > login);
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
        return new String(read(c.getInputStream()), "UTF-8");
    }

    static byte[] read(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Waits up to 10 s for the gateway's state to come true. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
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
