/*
 * These tests drive a simulated phone through its screens, typing into fields, pressing commands
 * and selecting rows by label, against the in-process gateway in Phone.GATEWAY. Each test then
 * checks the gateway's User record as well as the screen text. The gateway is shared by every
 * test, so each test uses its own user names. Changes to a user's collections are made while
 * holding the gateway's monitor. Persistence is checked by restarting a phone on the same home
 * directory, which reuses the phone's stored data.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

import org.junit.Test;

import com.jalratro.service.IMMessage;
import com.jalratro.service.Message;

import gateway.User;

public class AccountTest {

    /**
     * A fresh temporary directory gives each phone empty storage. Passing the same File to
     * Users.restart later brings back what that phone saved.
     */
    private static File home(String name) throws Exception {
        return Files.createTempDirectory(name).toFile();
    }

    /**
     * Returns the selected text of the form item whose label matches. It assumes that item is a
     * ChoiceGroup, and it fails the test if no item has the label.
     */
    private static String chosen(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ChoiceGroup c = (ChoiceGroup) form.get(i);
                return c.getString(c.getSelectedIndex());
            }
        }
        throw new AssertionError("no choice " + label);
    }

    @Test
    public void registerWithDetailsStoresThemAndSendsThePin() throws Exception {
        Phone phone = Users.registering(home("reg"), "Acct Alice");
        phone.type("First name", "Alice");
        phone.type("Surname", "Smith");
        phone.type("Email", "alice@mail.example");
        phone.press("OK");
        phone.await("PIN");
        // Both the lookup name and the full name are lower case, while the typed values were mixed
        // case, so the stored names are lower-cased. For example, "Acct Alice" is found as "acct
        // alice".
        User alice = Phone.GATEWAY.byName("acct alice");
        assertTrue(alice.uid > 1);
        assertEquals("alice smith", alice.fullName());
        assertEquals("alice@mail.example", alice.personalEmail);
        // The PIN SMS is checked as a gateway log entry carrying the user's stored PIN.
        assertTrue(Phone.GATEWAY.log.contains("SMS to acct alice: your Jalratro PIN is " + alice.pin));
    }

    @Test
    public void aShortNameIsRefusedAndATakenNameReRegistersOnlyWithItsPassword() throws Exception {
        // The account is created directly through the API with a password, so the phone meets a
        // name that is already taken.
        Users.api().registerUser("", "", "", "acct taken", "secret", "", 0);
        User taken = Phone.GATEWAY.byName("acct taken");
        Phone phone = Phone.start(home("taken"));
        phone.await("User name");
        // A two-letter name is refused before any password check.
        phone.type("Jalratro User name", "bo");
        phone.press("OK");
        phone.await("User name too short");
        phone.press("OK");
        phone.type("Jalratro User name", "acct taken");
        phone.type("Jalratro Password", "guess");
        phone.press("OK");
        phone.await("Invalid user name or password");
        phone.press("OK");
        // The log size is noted here so the check below looks only at entries added after the
        // correct password. A PIN sent on an earlier attempt cannot satisfy it.
        int sent = Phone.GATEWAY.log.size();
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("activate");
        assertTrue(Phone.GATEWAY.log.subList(sent, Phone.GATEWAY.log.size())
                .contains("SMS to acct taken: your Jalratro PIN is " + taken.pin));
        phone.type("PIN", taken.pin);
        phone.press("OK");
        phone.await("More...");
        assertTrue(taken.activated);
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneActivates() throws Exception {
        // The friend is added to the new user's contacts before activation. After the PIN is
        // accepted, the Contacts screen must therefore list the friend.
        int friend = Users.api().registerUser("Pin", "Friend", "", "acct friend", "secret", "", 0);
        Phone phone = Users.registering(home("pin"), "acct pin");
        phone.press("OK");
        phone.await("PIN");
        User u = Phone.GATEWAY.byName("acct pin");
        synchronized (Phone.GATEWAY) {
            u.contacts.add(friend);
        }
        // Putting "1" in front yields a string that differs from the real PIN.
        phone.type("PIN", "1" + u.pin);
        phone.press("OK");
        phone.await("Invalid PIN");
        assertFalse(u.activated);
        phone.press("OK");
        phone.await("activate");
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        // The Disconnect command only appears once the phone is connected, so waiting for it
        // confirms the session is up before online() is checked.
        phone.awaitCommand("Disconnect");
        assertTrue(u.activated && u.online());
        phone.select("Contacts");
        phone.await("Pin Friend");
    }

    @Test
    public void disconnectConnectExitAndTheRestartConnectsByItself() throws Exception {
        File home = home("session");
        Phone phone = Users.phone(home, "acct session", "");
        User u = Phone.GATEWAY.byName("acct session");
        phone.press("Disconnect");
        phone.await("Offline: ");
        assertFalse(u.loggedOn);
        // Some session traffic must have been counted for the user by the time of the disconnect.
        assertTrue(u.dataBytes > 0);
        phone.press("Connect");
        phone.awaitCommand("Disconnect");
        assertEquals("Jalratro", phone.current().getTitle());
        assertTrue(u.loggedOn);
        phone.press("Exit");
        phone.await("Are you sure you want to exit Jalratro?");
        phone.press("Yes");
        // The midlet's private destroyed field is read by reflection, and the test waits for it to
        // be true before checking that the exit also logged the user off.
        java.lang.reflect.Field ended = phone.midlet.getClass().getDeclaredField("destroyed");
        ended.setAccessible(true);
        Users.waitFor(() -> ended.getBoolean(phone.midlet));
        assertFalse(u.loggedOn);
        // Nothing is pressed after the restart, so the user being online shows the phone
        // reconnected from its stored login on its own.
        Users.restart(home);
        assertTrue(u.online());
    }

    @Test
    public void accountShowsTheDetailsAndZeroCreditAndSavesANewName() throws Exception {
        Phone phone = Users.phone("acct account", "");
        User u = Phone.GATEWAY.byName("acct account");
        phone.press("Settings");
        phone.await("Share my details");
        phone.press("Account");
        String account = Phone.text(phone.await("Zephyr ID acct account"));
        assertTrue(account.contains("Zephyr Email acct_account@chatline-mail.example"));
        assertTrue(account.contains("SMS Credit 0") && account.contains("Voice Chat Expiry Date None"));
        phone.type("First Name", "Ann");
        phone.type("Surname", "Lee");
        phone.type("Email Address", "nadine@lakemail.example");
        phone.press("Back");
        // The edited details reach the gateway some time after Back, so the test polls rather than
        // asserting at once.
        Users.waitFor(() -> "Ann Lee".equals(u.fullName()) && "nadine@lakemail.example".equals(u.personalEmail));
        phone.await("More...");
        phone.press("Settings");
        phone.await("Share my details");
        phone.press("Account");
        phone.await("Email Address nadine@lakemail.example\nZephyr Email acct_account@chatline-mail.example");
        phone.press("Back");
        phone.await("Share my details");
        phone.press("Data usage");
        String data = Phone.text(phone.await("Monthly data transfer"));
        assertTrue(data.contains("Monthly file transfers 0.0 MB"));
        // (?s) lets . cross line breaks, and [1-9][0-9]* rules out a total of zero.
        assertTrue(data.matches("(?s).*Total session data [1-9][0-9]* (bytes|KB).*"));
    }

    @Test
    public void settingsReachTheGatewayAndSurviveARestart() throws Exception {
        File home = home("settings");
        Phone phone = Users.phone(home, "acct settings", "");
        User u = Phone.GATEWAY.byName("acct settings");
        phone.press("Settings");
        phone.await("Share my details");
        phone.choose("Share my details", "Yes");
        phone.choose("Incoming messages", "Silent");
        phone.choose("Accept Nudges", "No");
        phone.press("System");
        phone.await("Server time 20");
        phone.type("Suspend timeout", "45");
        phone.press("Back");
        phone.await("Share my details");
        phone.press("Back");
        // Only sharing and nudges are kept on the gateway User. The ringing choice and the timeout
        // are checked after the restart, from the phone's own storage.
        Users.waitFor(() -> u.shareDetails && u.acceptNudges == 1);
        // The restarted phone is a new instance reading the same home, so the choices shown come
        // from what the phone saved.
        phone = Users.restart(home);
        phone.press("Settings");
        Form settings = (Form) phone.await("Share my details");
        assertEquals("Yes", chosen(settings, "Share my details"));
        assertEquals("Silent", chosen(settings, "Incoming messages"));
        assertEquals("No", chosen(settings, "Accept Nudges"));
        phone.press("System");
        phone.await("Suspend timeout (min) 45");
    }

    @Test
    public void helpShowsTheGatewaysTopicAndAboutNamesTheMidlet() throws Exception {
        Phone phone = Users.phone("acct help", "");
        phone.press("Help");
        phone.await("Pick a row to open it");
        phone.press("Back");
        phone.await("More...");
        phone.press("Settings");
        phone.await("Share my details");
        phone.press("Help");
        phone.await("Settings: sharing your details");
        phone.press("Back");
        phone.await("Share my details");
        phone.press("Back");
        phone.await("More...");
        phone.press("About");
        String about = Phone.text(phone.await("Application: Jalratro"));
        assertTrue(about.contains("Version: 1.0.0"));
    }

    @Test
    public void smsAsksForTheMobileNumberOnceAndTheLoginKeepsIt() throws Exception {
        File home = home("msisdn");
        Phone phone = Users.phone(home, "acct mobile", "");
        phone.select("More...");
        phone.await("Status Updates");
        phone.select("SMS");
        phone.await("Confirm Mobile number");
        phone.type("Mobile number", "+27821234567");
        // The same number in a different form is still reported as a mismatch, so the two fields
        // are compared as typed.
        phone.type("Confirm", "0821234567");
        phone.press("OK");
        phone.await("Mobile numbers do not match");
        phone.press("OK");
        phone.type("Confirm", "+27821234567");
        phone.press("OK");
        phone.await("Jalratro SMS");
        // The gateway stores the number without the leading "+".
        assertEquals("27821234567", Phone.GATEWAY.byName("acct mobile").msisdn);
        phone.press("Check balance");
        phone.await("Jalratro - Credit\nVoice Chat Expiry Date None");
        phone.press("Back");
        phone.await("Jalratro SMS");
        // After the restart, SMS opens straight on the compose screen, so the confirmed number was
        // kept with the login and not asked for again.
        phone = Users.restart(home);
        phone.select("More...");
        phone.await("Status Updates");
        phone.select("SMS");
        phone.await("SMS To");
    }

    @Test
    public void aCustomizedMenuKeepsItsRowsAndOrderAfterARestart() throws Exception {
        File home = home("menu");
        Phone phone = Users.phone(home, "acct menu", "");
        phone.press("Customize Menu");
        phone.await("Inbox [locked]");
        // SMS is moved to the top. Then SMS is ticked to show on the main menu and Twitter is
        // unticked, which moves it under More....
        phone.press("Order");
        phone.select("SMS");
        phone.press("Top");
        phone.press("Back");
        phone.await("Inbox [locked]");
        phone.tick("SMS", true);
        phone.tick("Twitter", false);
        phone.press("Back");
        String menu = Phone.text(phone.await("Jalratro\nSMS\nInbox"));
        assertFalse(menu.contains("Twitter"));
        phone.awaitCommand("Disconnect");
        phone.select("More...");
        phone.await("Twitter");
        phone.select("Status Updates");
        phone.await("To use Status Updates you need to be registered");
        // The stored rows also name one that this version has no screen for, as an earlier one left it.
        Class<?> store = phone.midlet.getClass().getClassLoader().loadClass("unnamed.AppStore");
        String rows = (String) store.getMethod("getSetting", String.class).invoke(null, "mMenu1");
        store.getMethod("putSetting", String.class, String.class).invoke(null, "mMenu1", rows + "com.jalratro.midp.RadioFactory,");
        store.getMethod("saveAll").invoke(null);
        phone = Users.restart(home);
        menu = Phone.text(phone.await("Jalratro\nSMS\nInbox"));
        assertFalse(menu.contains("Twitter"));
        phone.select("More...");
        phone.await("Twitter");
        phone.press("Back");
        phone.press("Customize Menu");
        phone.await("Jalratro\nSMS\nInbox [locked]");
        phone.press("Back");
        phone.await("Jalratro\nSMS\nInbox");
    }

    @Test
    public void thePollBringsTheTickerAndTheInboxCountAndSuspendsWhenIdle() throws Exception {
        Phone phone = Users.phone("acct poll", "");
        User u = Phone.GATEWAY.byName("acct poll");
        // The IM goes to the user's pending events, which the poll shows in the ticker. The
        // Message is delivered to the inbox, which the menu shows as a count.
        IMMessage im = new IMMessage();
        im.setAddresses(new String[] {"bob_two@jalratro.example"});
        im.setSenderId(7);
        im.setBody("hi there");
        Message m = new Message();
        m.setId(9001);
        m.setKind(3);
        m.setSender("bob two");
        m.setSubject("Hello");
        m.setText("a text");
        synchronized (Phone.GATEWAY) {
            u.pending.add(im);
            u.deliver(m);
        }
        phone.await("Inbox (1/1)");
        Users.waitFor(() -> {
            Ticker t = phone.current().getTicker();
            return t != null && t.getString().contains("[bob two says hi there]");
        });
        // Six polls in a row refused (a contact's account is gone) disconnect; Connect polls again.
        synchronized (Phone.GATEWAY) {
            // No user has uid -1, so every poll that includes the contacts is refused until the
            // entry is removed. The entry is removed before Connect so the next polls succeed.
            u.contacts.add(-1);
        }
        phone.await("Sorry, but you have been disconnected!");
        synchronized (Phone.GATEWAY) {
            u.contacts.remove(-1);
        }
        phone.dismiss();
        phone.press("Connect");
        phone.awaitCommand("Disconnect");
        Class<?> util = phone.midlet.getClass().getClassLoader().loadClass("unnamed.AppUtil");
        java.lang.reflect.Field idle = util.getDeclaredField("lastActivity");
        idle.setAccessible(true);
        // Setting the last activity to 31 minutes ago makes the phone treat the session as idle on
        // its next check. It then goes offline and logs the user off the gateway.
        idle.setLong(null, System.currentTimeMillis() - 31 * 60000L);
        phone.await("Offline: ");
        Users.waitFor(() -> !u.loggedOn);
    }
}
