/*
 * Drives the GPS and iSpy rows under More... on a phone whose position comes from the gps.position
 * system property, while the other user acts through gateway commands. Results are checked on
 * screen, in the gateway's log lines and in command replies, with map views identified by log
 * lines naming coordinates and zoom. awaitLog takes a starting line, usually the log size before
 * an action, so only lines written after that action count. The test that clears the property
 * restores it in a finally block, so the default position HERE holds for the other tests.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import gateway.User;


/**
 * The Location jobs: one user on the phone (whose GPS receiver stands where Phone puts it), the
 * other acting through the gateway as his phone would.
 */
public class LocationTest {

    /**
     * The phone's own position as latitude,longitude, the form the map log lines use.
     */
    private static final String HERE = "-26.1925,28.031";
    /**
     * A command that gives a user the position in its two middle values; those coordinates later
     * show in bob's map log lines.
     */
    private static final String[] SANDTON = {"21", "-26.1076", "28.0567", "0.0"};

    @Test
    public void seeMyPositionOnTheMapWithItsAddressAndShareIt() throws Exception {
        Phone phone = Users.phone("loc alice one", "27821110001");
        open(phone, "GPS");
        Users.awaitFix(phone, "-26.1925");
        // awaitLog searches only from this size on, so an earlier map of the same place cannot
        // satisfy it.
        int log = log().size();
        phone.press("Where am I");
        awaitLog(log, "of " + HERE + " at zoom 10");
        phone.press("Zoom in");
        // Zoom in raises the zoom from 10 to 12.
        awaitLog(log, "of " + HERE + " at zoom 12");
        phone.press("Address");
        // The address lookup of HERE fills these street, suburb and town rows.
        phone.await("Street Jorissen Street\nSuburb Braamfontein\nTown Johannesburg");
        phone.press("Back");
        phone.press("Back");
        phone.await("Jalratro - GPS");
    }

    @Test
    public void shareMyPositionBySmsEmailAndFacebook() throws Exception {
        User bob = Users.other("loc bob five", "27829990005");
        // bob is passed as a contact, so he shows as a row on the GPS screen and receives what is
        // shared.
        Phone phone = Users.phone("loc alice five", "27821110005", bob);
        int alice = Phone.GATEWAY.byName("loc alice five").uid;
        // Connecting Facebook first gives the later Send to Facebook a login.
        phone.select("Facebook");
        phone.await("User name");
        phone.type("User name", "alice.five");
        phone.type("password", "fbpw");
        phone.press("Connect");
        phone.await("Inbox - 0");
        phone.press("Back");
        phone.await("More...");
        open(phone, "GPS");
        Users.awaitFix(phone, "-26.1925");

        // The SMS carries the position as the gateway stored it, with its date.
        phone.press("SMS location");
        // The message is dated with the current day in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        phone.await("Message Date: " + today);
        phone.press("Send");
        phone.await("Jalratro - GPS\nloc bob five");
        java.util.List<com.jalratro.service.Message> inbox = bob.inbox;
        // The SMS is the last item in bob's inbox.
        String sms = inbox.get(inbox.size() - 1).getText();
        assertTrue(sms, sms.contains("Latitude: -26.1925 \nLontitude: 28.031 \nSent by loc alice five"));

        phone.press("Email location");
        phone.await("Subject My Location");
        phone.press("Send");
        phone.await("Jalratro - GPS\nloc bob five");
        // bob's mail is read with his uid negated, and its first item must carry the subject.
        java.util.Vector mail = Users.api().getInboxMessages(-bob.uid);
        assertEquals("My Location", ((com.jalratro.service.Message) mail.elementAt(0)).getSubject());
        phone.press("Send to Facebook");
        // facebookStatus reads the status back, and it must match this text exactly.
        Users.waitFor(() -> facebookStatus(alice).startsWith("at Latitude"));
        assertEquals("at Latitude: -26.1925 Longitude: 28.031 Sent by Jalratro GPS", facebookStatus(alice));
    }

    @Test
    public void withoutAFixOrWithGpsDisabledTheAppSaysSo() throws Exception {
        // An empty gps.position gives the phone no fix; the finally block puts the default back.
        System.setProperty("gps.position", "");
        try {
            File home = Files.createTempDirectory("phone").toFile();
            Phone phone = Users.phone(home, "loc alice two", "27821110002");
            open(phone, "GPS");
            phone.press("Where am I");
            phone.await("A GPS fix has not been established yet");
            phone.press("OK");
            phone.await("Jalratro - GPS");

            // The receiver keeps reading, so a fix that comes later reaches the screen.
            System.setProperty("gps.position", "-33.9249,18.4241,10");
            Users.awaitFix(phone, "-33.9249");

            phone.press("Disable GPS");
            phone.await("Jalratro - GPS");
            // Disabling GPS hides the position commands, and enabling it brings them back in this
            // order.
            assertFalse(phone.commands().contains("Where am I"));
            phone.press("Enable GPS");
            assertTrue(phone.commands().contains("Where am I\nSMS location\nEmail location"));

            // No contact: the typed number and address get the position uploaded after the toggle.
            phone.press("SMS location");
            phone.await("Mobile number");
            phone.type("Mobile number", "0825559876");
            phone.press("Send");
            // With no contact to pick, the phone asks for a number. The logged recipient has 27 in
            // place of the typed leading 0, and awaitLog from 0 searches the whole log.
            awaitLog(0, "SMS to 27825559876: Date: ");
            assertTrue(log().toString(), log().toString().contains("Latitude: -33.9249 \nLontitude: 18.4241"));
            phone.press("Email location");
            phone.await("Email to");
            phone.type("Email to", "carol@example.org");
            phone.press("Send");
            awaitLog(0, "to carol@example.org: My Location");

            // Disabled when the phone starts again: enabling it then brings a fix.
            phone.press("Disable GPS");
            // The phone restarts on the same home with GPS still disabled, so a fix comes only
            // after Enable GPS.
            phone = Users.restart(home);
            open(phone, "GPS");
            phone.press("Enable GPS");
            Users.awaitFix(phone, "-33.9249");
        } finally {
            System.setProperty("gps.position", HERE + ",1750");
        }
    }

    @Test
    public void locateAContactWhoAllowsItAndChooseWhoMayLocateMe() throws Exception {
        User bob = Users.other("loc bob three", "27829990003");
        // bob's stored position is set before the phone starts.
        Users.api().runCommand(bob.uid, SANDTON);
        Phone phone = Users.phone("loc alice three", "27821110003", bob);
        open(phone, "GPS");
        int alice = Phone.GATEWAY.byName("loc alice three").uid;
        Users.awaitFix(phone, "-26.1925");
        phone.select("loc bob three");
        // Without bob's permission, selecting him shows no location.
        phone.await("No location data available");
        phone.press("OK");

        // Once Bob allows it, Locate shows his map, also right after my own.
        Users.api().runCommand(bob.uid, new String[] {"20", "" + alice});
        int log = log().size();
        phone.press("Where am I");
        awaitLog(log, "of " + HERE + " at zoom");
        phone.press("Back");
        log = log().size();
        phone.select("loc bob three");
        // bob's map uses his stored coordinates, not the phone's own.
        awaitLog(log, "of -26.1076,28.0567 at zoom");
        phone.press("Back");

        // Bob sees where I am only after I allow him; back from my own mail, Locate shows his map again.
        phone.press("Email location");
        phone.await("Sent by loc alice three");
        // Before alice allows him, bob's command 22 for her returns no fields.
        assertEquals(0, Users.api().runCommand(bob.uid, new String[] {"22", "" + alice}).length);
        phone.press("Back");
        log = log().size();
        phone.select("loc bob three");
        awaitLog(log, "of -26.1076,28.0567 at zoom");
        phone.press("Back");
        // Selecting bob under Permissions allows him, after which field 1 of the same reply is
        // alice's latitude.
        phone.press("Permissions");
        phone.select("loc bob three");
        phone.press("Back");
        phone.await("Jalratro - GPS");
        assertEquals("-26.1925", Users.api().runCommand(bob.uid, new String[] {"22", "" + alice})[1]);
    }

    @Test
    public void iSpyRegisterAskAllowAndLocateAContactByCell() throws Exception {
        User bob = Users.other("loc bob four", "27829990004");
        Users.api().runCommand(bob.uid, SANDTON);
        // bob registers for iSpy by command before the phone starts.
        Users.api().runCommand(bob.uid, new String[] {"cf_reg"});
        // alice has no mobile number, so iSpy first asks for it twice.
        Phone phone = Users.phone("loc alice four", "", bob, Users.other("loc carol four", "27829990014"));
        open(phone, "iSpy");
        int alice = Phone.GATEWAY.byName("loc alice four").uid;
        phone.await("Mobile number");
        phone.type("Mobile number", "+27821110004");
        phone.type("Confirm Mobile number", "+27821110004");
        phone.press("OK");
        phone.await("Jalratro - iSpy");
        phone.press("Register");
        phone.press("Yes");
        phone.await("Registration OK");
        // Registering sends a confirmation SMS to the number just given, logged without its plus
        // sign.
        awaitLog(0, "SMS to 27821110004: You are now registered with iSpy");
        phone.press("OK");

        phone.select("loc bob four");
        // bob has not granted access, so locating him is refused until cf_access below.
        phone.await("Sorry, loc bob four has not given you permission to locate them");
        phone.press("OK");
        phone.press("Ask Permission");
        phone.press("Yes");
        phone.await("Your request has been sent");
        awaitLog(0, "SMS to 27829990004: loc alice four asks to locate you with iSpy");
        phone.press("OK");

        // cf_access, run as bob with alice's uid, lets her locate him; the screen then shows his
        // position, accuracy and cell details.
        Users.api().runCommand(bob.uid, new String[] {"cf_access", "" + alice});
        phone.select("loc bob four");
        phone.await("Latitude -26.1076\nLongitude 28.0567\nAccuracy 500\nTimeStamp");
        assertTrue(Phone.text(phone.current()).contains("CellName SANDTON-1\nStreet Rivonia Road\nSuburb Sandton"));
        int log = log().size();
        phone.press("Map");
        awaitLog(log, "iSpy map");
        // log holds the size before Map, so get(log) is the first line written after it; that line
        // must name bob's coordinates and accuracy.
        assertTrue(log().get(log).endsWith(" of -26.1076,28.0567 within 500 m for loc bob four"));
        phone.press("GMaps");
        awaitLog(log, "of -26.1076,28.0567 at zoom");
        phone.press("Back");
        phone.press("Back");
        phone.press("Back");

        // Allowing Bob and then cancelling: he is refused for another reason each time.
        phone.press("Permissions");
        phone.select("loc bob four");
        phone.press("Back");
        phone.await("Jalratro - iSpy");
        // Each refusal is about something different: after alice allows bob it is about locating
        // her, and after cancelling it is about registration.
        assertEquals("Sorry, loc alice four could not be located", refusal(bob.uid, alice));
        phone.press("Cancel");
        phone.press("Yes");
        phone.await("Your iSpy account has been cancelled");
        assertEquals("Sorry, loc alice four is not registered with iSpy", refusal(bob.uid, alice));

        // Back in iSpy, an access request answered No, then Register: it registers again.
        phone.press("OK");
        phone.press("Back");
        phone.select("iSpy");
        phone.press("No");
        phone.press("Ask Permission");
        phone.press("No");
        phone.press("Register");
        phone.press("Yes");
        phone.await("Registration OK");

        // Bob, located before, is then deleted from the contacts (Carol stays): his favourite says so.
        phone.press("OK");
        phone.press("Back");
        phone.press("Back");
        // openContacts answers the prompt that an empty list would show.
        ContactsTest.openContacts(phone);
        phone.select("loc bob four");
        phone.press("Cancel");
        phone.press("Delete");
        phone.press("Yes");
        // Waits for the delete to settle before going back.
        Phone.awaitIdle(phone.midlet);
        phone.press("Back");
        open(phone, "iSpy");
        phone.press("Favourites");
        phone.select("loc bob four");
        phone.await("Sorry, loc bob four is no longer in your contacts");
    }

    /** Opens the row of "More..." with this title. */
    private static void open(Phone phone, String row) throws Exception {
        phone.select("More...");
        phone.await("Jalratro - more");
        phone.select(row);
    }

    /**
     * The status is the third field of command 204's reply.
     */
    private static String facebookStatus(int uid) throws Exception {
        return Users.api().runCommand(uid, new String[] {"204"})[2];
    }

    /**
     * Runs cf_add as uid for contact and returns the exception's message, or null when the command
     * succeeds.
     */
    private static String refusal(int uid, int contact) {
        try {
            Users.api().runCommand(uid, new String[] {"cf_add", "" + contact, ""});
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static List<String> log() {
        // Copies the log under the gateway's lock, the same lock the tests take to read its lists,
        // so the caller works on a snapshot.
        synchronized (Phone.GATEWAY) {
            return new ArrayList<>(Phone.GATEWAY.log);
        }
    }

    /** Waits until the gateway logs a line with the text, from line number from on. */
    private static void awaitLog(int from, String text) throws Exception {
        // from must not exceed the log's size or subList throws; callers pass 0 or a size read
        // before the action.
        Users.waitFor(() -> {
            List<String> log = log();
            return log.subList(from, log.size()).stream().anyMatch(line -> line.contains(text));
        });
    }
}
