package com.jalratro;

import java.io.File;

import gateway.User;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/** The two users of a test: one on a phone, the other acting through the gateway's ops. */
final class Users {

    private Users() {
    }

    /**
     * This test JVM's own client of the stand-in gateway, as a second user's phone would be. It
     * names a path, as the app's fallback does: through the JVM's proxy a URL without one is
     * refused.
     */
    static RemoteChatClient api() {
        return Facade.openSession("127.0.0.1", Phone.GATEWAY.port() + "/");
    }

    /** A user registered and activated through the gateway's ops (password "pw"), not logged in. */
    static User other(String name, String msisdn) throws Exception {
        int uid = api().registerUser("", "", "", name, "pw", msisdn, 0);
        api().setUserStatus(uid, Phone.GATEWAY.user(uid).pin);
        return Phone.GATEWAY.user(uid);
    }

    /**
     * A phone whose user registered on its screens and has this mobile number and these contacts
     * on the gateway, at the main menu.
     */
    static Phone phone(File home, String name, String msisdn, int... contacts) throws Exception {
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
        for (int c : contacts) {
            u.contacts.add(c);
        }
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        // The first poll merges the gateway's contact list into the phone's; wait for it.
        long login = u.lastPoll;
        waitFor(() -> u.lastPoll > login);
        return phone;
    }

    /** Waits up to 10 s for the gateway's state to come true. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /**
     * Closes a notice, if one is on show. The emulator shows an alert at once but a screen change
     * later, so a notice raised right after a screen change may or may not have been replaced.
     */
    static void dismiss(Phone phone) throws Exception {
        if (phone.current() instanceof javax.microedition.lcdui.Alert) {
            phone.press("OK");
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
