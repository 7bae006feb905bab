/*
 * Drives the phone's mail screens end to end against the gateway and checks the results on the
 * other side. Each test starts a phone through Users, then selects rows, types into fields and
 * presses commands, waiting on screen text with await. Server-side actions and checks go through
 * the shared RemoteChatClient: sending mail in, reading the other user's service mailbox with
 * lastMail, and fetching attachments over HTTP with attachment. Tests that pass a temporary home
 * directory call Users.restart on it, so a new phone starts over the same stored state and shows
 * whether folders, settings and sent mail were kept. The helpers compose, send and takePhotoFor
 * expect the folder list (or the recipient list) to be showing when they are called.
 */
package com.jalratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.jalratro.service.Message;

import gateway.Gateway;
import gateway.User;
import media.Camera;
import media.Speaker;
import unnamed.RemoteChatClient;

/** E-mail between a user on the phone and users acting through the gateway. */
public class MailTest {

    /**
     * Shared client used for everything done outside the phone. lastMail and mailWith read it, so
     * they are instance methods, while the helpers that only drive the phone are static.
     */
    private final RemoteChatClient gateway = Users.api();

    @Test
    public void sendAndReceiveServiceMailAndMyEmail() throws Exception {
        // bob is passed to Users.phone as a contact, so his name shows in the phone's recipient
        // list.
        User bob = Users.other("bob mail", "");
        Phone phone = Users.phone("ann mail", "", bob);
        // The service address used throughout is the login with its space turned into an
        // underscore, e.g. "ann mail" becomes ann_mail at the service's mail domain.
        gateway.sendMail(bob.uid, "ann_mail@chatline-mail.example", "Hello Ann", "How are you?");
        phone.select("Jalratro Email");
        // "(1/1)" reads as unread/total. After the mail is read, the same row shows "(0/1)".
        phone.await("Inbox (1/1)");
        send(phone, "bob mail", "Lunch", "At noon?");
        phone.await("Sent (1)");
        Message m = lastMail(bob);
        assertEquals("ann_mail@chatline-mail.example", m.getSender());
        assertEquals("Lunch", m.getSubject());
        // getText on a mailbox Message holds the mail's id; the gateway call turns it into the
        // body. startsWith is used because the body can carry more text after what was typed.
        assertTrue(gateway.getText(bob.uid, 7, m.getText()).startsWith("At noon?"));
        phone.press("Back");
        // Once My Email is set up, mail sent from the phone carries ann's own address as sender
        // rather than the service address, as checked further down.
        setUpMyEmail(phone, "ann@ann.example", "pw");
        gateway.sendMail(bob.uid, "ann@ann.example", "To your own address", "Hi Ann");
        // The mail's id on ann's account, as another mail program of hers sees it.
        String[] pop = {"ann@ann.example", "pw", "pop.ann.example", "110", "true", "false", "0", "15", "true", "50", "true"};
        // Lists ann's mailbox the way another mail program would; the newest entry's text is the
        // id later used to show the mail was deleted on the server.
        String id = ((Message) gateway.fetchMail(pop).lastElement()).getText();
        // Send/Receive pulls the new mail from ann's own server into the phone's Inbox.
        phone.press("Send/Receive");
        phone.await("Inbox (1/1)");
        phone.select("Inbox");
        // The row shows only the sender's login with the underscore, not the full address.
        phone.select("bob_mail");
        phone.await("Message Hi Ann");
        phone.press("Back");
        // Two Backs leave the mail and then the Inbox, returning to the folder list that send
        // expects.
        phone.press("Back");
        send(phone, "bob mail", "From my own address", "Hello Bob");
        phone.await("Sent (1)");
        assertEquals("ann@ann.example", lastMail(bob).getSender());
        phone.select("Inbox");
        // Deleting the chosen Inbox row, once confirmed, must also remove the mail from ann's
        // server, which the failing fetchMailBody below proves.
        phone.press("Delete");
        phone.press("Yes");
        // With the mail gone, the Inbox row has no count.
        phone.await("Inbox\nOutbox");
        try {
            gateway.fetchMailBody(pop, id);
            fail("still on the server");
        } catch (Exception e) {
            assertEquals("This email is no longer on the server", e.getMessage());
        }
    }

    @Test
    public void setUpMyEmailAndKeepItAfterARestart() throws Exception {
        // The home directory outlives the first phone so that Users.restart can reopen the same
        // stored settings.
        File home = Files.createTempDirectory("mail").toFile();
        Phone phone = Users.phone(home, "cat mail", "");
        // The comma in the password checks that the stored settings keep it intact: after the
        // restart the same "p,w" must show.
        setUpMyEmail(phone, "cat@cat.example", "p,w");
        // The gateway learnt the domain's servers, for the next user of that domain.
        assertEquals("smtp.cat.example", gateway.runNamedCommand(0, "getEmailSetup",
                new String[] {"x@cat.example"}).elementAt(3));
        // The restarted phone must still know the account without running the setup form again.
        phone = Users.restart(home);
        phone.select("My Email");
        // Wait for the sync to finish before pressing Settings, otherwise the screen may change
        // under the press.
        synced(phone);
        phone.press("Settings");
        phone.await("Email address cat@cat.example");
        phone.await("Password p,w");
    }

    /** Sets up the user's own account (its domain new to the gateway) on the phone's full form. */
    private static void setUpMyEmail(Phone phone, String address, String password) throws Exception {
        String domain = address.substring(address.indexOf('@') + 1);
        phone.select("My Email");
        phone.await("Email setup");
        phone.type("Email address", address);
        phone.type("Password", password);
        // The domain is unknown, so Next leads to the server form instead of finishing at once.
        phone.press("Next");
        phone.await("SMTP server");
        // Server names follow the pop./smtp. + domain pattern. The second test reads
        // smtp.cat.example back from the gateway to show it was recorded for the domain.
        phone.type("Email server", "pop." + domain);
        phone.type("SMTP server", "smtp." + domain);
        phone.press("OK");
        // Seeing Outbox means the folder list is up, which is where callers continue from.
        phone.await("Outbox");
    }

    @Test
    public void readReplyForwardAndDeleteWithTheStoresKeptAfterARestart() throws Exception {
        File home = Files.createTempDirectory("mail").toFile();
        User gil = Users.other("gil mail", "");
        // Keep the home directory so the restart later in the test can show the folders and counts
        // survive.
        Phone phone = Users.phone(home, "fay mail", "", gil);
        // The gateway's record for the phone's own user, needed to read and check fay's service
        // mailbox.
        User fay = Phone.GATEWAY.byName("fay mail");
        gateway.sendMail(gil.uid, "fay_mail@chatline-mail.example", "Plans", "Dinner at 8?");
        // Taken before the phone opens its mail, because lastMail only sees mail not yet handed to
        // a phone.
        String id = lastMail(fay).getText();
        phone.select("Jalratro Email");
        phone.await("Inbox (1/1)");
        phone.select("Inbox");
        phone.select("gil_mail");
        phone.await("Message Dinner at 8?");
        // Reply prefills the subject with "re: " and quotes the original, which is why the text
        // sent must contain "Dinner at 8?" after "Yes please".
        phone.press("Reply");
        phone.type("Body", "Yes please");
        phone.press("Send now");
        phone.await("Sent (1)");
        Message reply = lastMail(gil);
        assertEquals("re: Plans", reply.getSubject());
        String text = gateway.getText(gil.uid, 7, reply.getText());
        assertTrue(text, text.startsWith("Yes please") && text.contains("Dinner at 8?"));
        // After reading, the count drops to 0 unread of 1.
        phone.select("Inbox (0/1)");
        phone.select("gil_mail");
        phone.press("Forward");
        // Forward opens the recipient list itself, so no folder row is passed.
        compose(phone, null, "gil mail");
        phone.press("Send now");
        phone.await("Sent (2)");
        assertEquals("fwd: Plans", lastMail(gil).getSubject());
        phone = Users.restart(home);
        phone.select("Jalratro Email");
        synced(phone);
        // Read state and the sent count both survive the restart.
        phone.await("Inbox (0/1)\nOutbox\nSent (2)");
        phone.select("Sent (2)");
        ((List) phone.await("re: Plans")).setSelectedIndex(1, true);
        // Deletes the row at index 1; the single remaining row is the forward, so that row was the
        // reply.
        phone.press("Delete");
        phone.press("Yes");
        // The remaining row shows the recipient's address, "; - " and the subject under the list
        // title.
        assertEquals("Jalratro\ngil_mail@chatline-mail.example; - fwd: Plans", Phone.text(phone.await("fwd: Plans")));
        phone.press("Back");
        phone.select("Inbox");
        // Deleting the read mail from the Inbox also removes it from the service, so looking it up
        // by the saved id fails.
        phone.press("Delete");
        phone.press("Yes");
        phone.await("Inbox\nOutbox");
        try {
            gateway.getText(fay.uid, 7, id);
            fail("still on the server");
        } catch (Exception e) {
            assertEquals("This email is no longer on the server", e.getMessage());
        }
        // A long subject is cut to fit the reply's subject field.
        String subject = String.join("", java.util.Collections.nCopies(17, "Plans ahead"));
        gateway.sendMail(gil.uid, "fay_mail@chatline-mail.example", subject, "Later?");
        phone.press("Send/Receive");
        phone.select("Inbox (1/1)");
        phone.select("gil_mail");
        phone.press("Reply");
        // The reply's subject field holds "re: " plus only the first 155 characters. The trailing
        // newline checks that nothing more follows in that field.
        phone.await("Subject re: " + subject.substring(0, 155) + "\n");
    }

    @Test
    public void sendAPhotoAVoiceNoteAndAFile() throws Exception {
        // The files written below sit under the phone's emulated filesystem, which lives in this
        // home directory.
        File home = Files.createTempDirectory("mail").toFile();
        User ida = Users.other("ida mail", "");
        Phone phone = Users.phone(home, "hal mail", "", ida);
        byte[] file = "a file from the phone".getBytes("UTF-8");
        File photos = new File(home, ".microemulator/filesystem/c/photos");
        new File(photos, "trip").mkdirs();
        // Same bytes under three names: a .jpg the browser accepts, a .txt it refuses, and a .txt
        // inside a subfolder, used to test Back.
        Files.write(new File(photos, "trip-notes.jpg").toPath(), file);
        Files.write(new File(photos, "ledger.txt").toPath(), file);
        Files.write(new File(photos, "trip/old.txt").toPath(), file);
        phone.select("Jalratro Email");
        synced(phone);
        // takePhotoFor leaves the compose form open with the photo attached, so Send now sends it.
        takePhotoFor(phone, "ida mail");
        phone.press("Send now");
        phone.await("Sent (1)");
        byte[] jpeg = attachment(ida, lastMail(ida), "image.jpg");
        // 0xff 0xd8 is the JPEG start-of-image marker. The mask turns the signed byte into 0..255
        // before comparing.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        // Opens the recipient list through the Voice Message row; recording starts once a
        // recipient is chosen.
        compose(phone, "Voice Message", "ida mail");
        phone.await("Select Send to finish recording");
        Thread.sleep(1000); // a second of recording
        phone.press("Send");
        phone.await("Subject Voice Email");
        phone.press("Send now");
        phone.await("Sent (2)");
        // The attachment is checked only by its first four bytes, "RIFF".
        assertEquals("RIFF", new String(attachment(ida, lastMail(ida), "voice.amr"), 0, 4, "US-ASCII"));
        compose(phone, "Email File", "ida mail");
        // The file browser opens at the list of roots.
        phone.await("Files\nc/");
        phone.select("c/");
        phone.select("photos/");
        // Back goes up one folder, also from a folder opened again, and after a refused file.
        phone.select("trip/");
        phone.await("old.txt");
        phone.press("Back");
        phone.select("trip/");
        phone.await("old.txt");
        phone.press("Back");
        phone.await("ledger.txt");
        // A .txt is not accepted for sending. Nothing changes on screen, so a fixed sleep stands
        // in for a screen to wait on.
        phone.select("ledger.txt");
        Thread.sleep(1000); // the browser refuses it, the list staying on show
        // Back after the refused file must still go up one level, from photos to the roots.
        phone.press("Back");
        phone.select("photos/");
        phone.select("trip-notes.jpg");
        phone.await("Subject File attachment");
        phone.press("Send now");
        phone.await("Sent (3)");
        // The attachment keeps the file's own name and bytes.
        assertArrayEquals(file, attachment(ida, lastMail(ida), "trip-notes.jpg"));
        // Renamed in My Media, the file is sent under its new name.
        phone.select("My Media");
        // Tick the file in My Media before using Rename or Email on it.
        phone.tick("trip-notes.jpg", true);
        phone.press("Rename");
        phone.type("File Name", "beach.jpg");
        phone.press("OK");
        phone.tick("beach.jpg", true);
        // Email from My Media goes straight to the recipient list, hence no row for compose.
        phone.press("Email");
        compose(phone, null, "ida mail");
        phone.press("Send now");
        phone.await("Sent (4)");
        // The rename must reach the filesystem: the mail carries the new name with the same bytes.
        assertArrayEquals(file, attachment(ida, lastMail(ida), "beach.jpg"));
    }

    @Test
    public void viewPlayAndSaveTheAttachmentsOfAReceivedMail() throws Exception {
        File home = Files.createTempDirectory("mail").toFile();
        User kim = Users.other("kim mail", "");
        Phone phone = Users.phone(home, "jan mail", "", kim);
        // Two thousand units of silence from Users, sent as the voice attachment so that playback
        // can be matched byte for byte.
        byte[] wav = Users.silence(2000);
        byte[] notes = "the notes".getBytes("UTF-8");
        // Each mailWith adds one mail with one attachment to jan's service mailbox.
        mailWith(kim, "jan_mail@chatline-mail.example", "A photo", "photo.jpg", new Camera().getSnapshot(null));
        mailWith(kim, "jan_mail@chatline-mail.example", "A voice", "voice.amr", wav);
        mailWith(kim, "jan_mail@chatline-mail.example", "Notes", "my notes.txt", notes);
        phone.select("Jalratro Email");
        phone.await("Inbox (3/3)");
        phone.select("Inbox");
        // Rows of these mails show the full sender address and the subject.
        phone.select("kim_mail@chatline-mail.example - A photo");
        phone.await("Message See the attachment");
        // showImages answers the width of the shown photo, 176 here.
        assertEquals(176, showImages(phone));
        phone.press("Back");
        phone.select("kim_mail@chatline-mail.example - A voice");
        phone.await("Message See the attachment");
        // Remember how many sounds were played so far, so the wait below looks only at playback
        // after this press.
        int plays = Speaker.played.size();
        phone.press("Play");
        Users.waitFor(() -> Users.played(plays, wav));
        phone.press("Back");
        phone.select("kim_mail@chatline-mail.example - Notes");
        phone.await("Message See the attachment");
        phone.press("Attachments");
        phone.press("Open");
        // Open sends the phone's browser to a local link. awaitRequest answers the full URL, which
        // is read back to check its bytes.
        URL open = new URL(Phone.awaitRequest("http://127.0.0.1/jalratro_fs/GetEmailAttachment?uid="));
        assertArrayEquals(notes, Gateway.readAll(open.openStream()));
        // With no name given, the attachment is saved under its own name, "my notes.txt", at c/.
        saveAttachment(phone, null);
        assertArrayEquals(notes, Files.readAllBytes(new File(home, ".microemulator/filesystem/c/my notes.txt").toPath()));
        // The file browser is kept for the next save.
        phone.select("Inbox");
        phone.select("kim_mail@chatline-mail.example - Notes");
        phone.press("Attachments");
        // Open on a file keeps the list; Back goes up one folder at a time, to the roots.
        new File(home, ".microemulator/filesystem/c/docs/old").mkdirs();
        phone.press("Save as");
        phone.select("c/");
        // Picking a file while choosing a folder does nothing. The list stays, and the sleep gives
        // it time to react if it did.
        phone.select("my notes.txt");
        Thread.sleep(1000); // not a folder, the list staying on show
        phone.select("docs/");
        phone.await("Files\nold/");
        phone.press("Back");
        phone.await("my notes.txt");
        phone.press("Back");
        phone.await("Files\nc/");
        // Cancel leaves the browser so saveAttachment can start again from Save as.
        phone.press("Cancel");
        // This save types a new name, so the bytes land in copy.txt.
        saveAttachment(phone, "copy.txt");
        assertArrayEquals(notes, Files.readAllBytes(new File(home, ".microemulator/filesystem/c/copy.txt").toPath()));
    }

    /** Saves the open mail's chosen attachment to the root c/, under the name given, if any. */
    private static void saveAttachment(Phone phone, String name) throws Exception {
        phone.press("Save as");
        ((List) phone.await("Files\nc/")).setSelectedIndex(0, true);
        phone.press("Select");
        phone.await("Save As");
        if (name != null) {
            // With a null name the field keeps the name it is given, the attachment's own.
            phone.type("File name", name);
        }
        phone.press("Save");
        // The confirmation has to be dismissed before the mail screen is back.
        phone.await("Attachment saved OK");
        phone.press("OK");
    }

    @Test
    public void keepViewAndDeleteMyMedia() throws Exception {
        File home = Files.createTempDirectory("mail").toFile();
        Phone phone = Users.phone(home, "lea mail", "", Users.other("max mail", ""));
        phone.select("Jalratro Email");
        synced(phone);
        // The photo is taken but never sent, and it must still be in My Media after the restart.
        takePhotoFor(phone, "max mail");
        phone = Users.restart(home);
        phone.select("Jalratro Email");
        synced(phone);
        phone.select("My Media (1)");
        // Opens the kept photo. Its Form title and label both read "Photo 2".
        phone.select("Photo 2");
        Form photo = (Form) phone.await("photo\nPhoto 2");
        // The photo is shown at the phone's 176-pixel width.
        assertEquals(176, ((ImageItem) photo.get(0)).getImage().getWidth());
        phone.press("Back");
        // After Back, Delete acts on the chosen My Media row.
        phone.press("Delete");
        phone.press("Yes");
        phone.await("Email File\nMy Media");
        // With the photo deleted, the My Media row loses its count and ends the list.
        assertTrue(Phone.text(phone.current()).endsWith("My Media"));
    }

    @Test
    public void signAndPasswordProtectTheMail() throws Exception {
        User ora = Users.other("ora mail", "");
        Phone phone = Users.phone("ned mail", "", ora);
        phone.select("Jalratro Email");
        synced(phone);
        phone.press("Signature");
        ((TextBox) phone.current()).setString("Cheers, Ned");
        phone.press("Back");
        send(phone, "ora mail", "Hi", "Hello Ora");
        phone.await("Sent (1)");
        // The signature is added at the end of the body.
        assertTrue(gateway.getText(ora.uid, 7, lastMail(ora).getText()).endsWith("Cheers, Ned"));
        phone.press("Password Protect");
        phone.await("Password protection Enabled");
        phone.press("OK");
        // Leaving the mail and opening it again asks for the password once protection is on.
        phone.press("Back");
        phone.select("Jalratro Email");
        phone.await("Enter your Jalratro password");
        phone.type("Password", "wrong");
        phone.press("OK");
        // A wrong password gives this prompt, and the password box is shown again after OK.
        phone.await("Please enter you Jalratro password");
        phone.press("OK");
        phone.type("Password", "secret");
        phone.press("OK");
        // The right password opens the mail as usual.
        synced(phone);
    }

    @Test
    public void mailToAnAddressThatIsNoMailboxIsRefusedAndStaysInTheOutbox() throws Exception {
        Phone phone = Users.phone("pam mail", "", Users.other("quin mail", ""));
        phone.select("Jalratro Email");
        synced(phone);
        phone.select("New Message");
        phone.await("quin mail");
        phone.press("New recipient");
        // An address at the service's mail domain with no such user.
        phone.type("Email To", "nobody_here@chatline-mail.example");
        phone.type("Subject", "Anyone?");
        phone.press("Send now");
        phone.await("Unknown recipient: nobody_here@chatline-mail.example");
        phone.press("OK");
        // The refused mail is kept and counted in the Outbox.
        phone.await("Outbox (1)");
    }

    @Test
    public void aKnownDomainSetsUpFromTheAddressAndTheAccountPasswordCounts() throws Exception {
        // Another user of the domain saved its servers; rob's own mail program opened his account.
        gateway.runNamedCommand(0, "saveEmailSetup", new String[] {"x@rob.example", "imap.rob.example",
            "smtp.rob.example", "1"});
        // Opens rob's account on that server with the password "right", so the gateway can check a
        // password against it.
        gateway.fetchMail(new String[] {"rob@rob.example", "right", "imap.rob.example", "143", "false", "false", "0",
            "15", "true", "50", "true"});
        Phone phone = Users.phone("rob mail", "");
        phone.select("My Email");
        phone.await("Email setup");
        phone.type("Email address", "rob@rob.example");
        phone.type("Password", "wrong");
        phone.press("Next");
        // The domain is known, so Next signs in at once. The wrong password is refused with the
        // server's name.
        phone.await("Cannot sign in to imap.rob.example: wrong user name or password");
        phone.press("OK");
        // After the refusal the form shows the known servers already filled in, so only the
        // password needs typing.
        phone.await("Email server imap.rob.example\nSMTP server smtp.rob.example");
        phone.type("Password", "right");
        phone.press("OK");
        phone.await("Outbox");
        // With the mail protected, the account's own password opens it too.
        phone.press("Password Protect");
        phone.press("OK");
        phone.press("Back");
        phone.select("My Email");
        // The mail account's password is accepted in place of the service password.
        phone.type("Password", "right");
        phone.press("OK");
        synced(phone);
    }

    @Test
    public void myEmailShowsAReceivedPhotoAndSendsOneThroughItsServer() throws Exception {
        User vic = Users.other("vic mail", "");
        Phone phone = Users.phone("uma mail", "", vic);
        setUpMyEmail(phone, "uma@uma.example", "pw");
        byte[] photo = new Camera().getSnapshot(null);
        // The photo goes to uma's own address, so it comes in through Send/Receive.
        mailWith(vic, "uma@uma.example", "A photo", "photo.jpg", photo);
        phone.press("Send/Receive");
        phone.await("Inbox (1/1)");
        phone.select("Inbox");
        phone.select("vic_mail");
        phone.await("Message See the attachment");
        // The browser gets a link to the attachment without the account's password.
        phone.press("Attachments");
        phone.press("Open");
        // awaitRequest matches on this prefix and answers the whole URL the phone opened.
        String open = Phone.awaitRequest("http://127.0.0.1/jalratro_fs/GetEmailAttachment?fn=photo.jpg");
        // The link must not carry the account password between commas.
        assertFalse(open, open.contains(",pw,"));
        assertArrayEquals(photo, Gateway.readAll(new URL(open).openStream()));
        phone.press("Back");
        // showImages works from the open mail, so this runs after Back from the attachment list.
        assertEquals(176, showImages(phone));
        phone.press("Back");
        // Two Backs reach the folder list that takePhotoFor starts from.
        phone.press("Back");
        takePhotoFor(phone, "vic mail");
        phone.press("Send now");
        phone.await("Sent (1)");
        Message m = lastMail(vic);
        assertEquals("uma@uma.example", m.getSender());
        // Sent through her own server the photo still arrives whole; its second byte is the JPEG
        // marker's 0xd8.
        assertEquals(0xd8, attachment(vic, m, "image.jpg")[1] & 0xff);
    }

    @Test
    public void aWorkUsersDownloadOptionsTakeEffect() throws Exception {
        // sid's own address is at the company's domain, whose servers the gateway knows; his mailbox is open.
        System.setProperty("gateway.workDomain", "work.example");
        gateway.runNamedCommand(0, "saveEmailSetup", new String[] {"x@work.example", "pop.work.example",
            "smtp.work.example", "0"});
        String[] pop = {"sid@work.example", "pw", "pop.work.example", "110", "true", "false", "0", "15", "true", "50", "true"};
        // Opens sid's mailbox on the company server once, so it exists before the phone uses it.
        gateway.fetchMail(pop);
        User tia = Users.other("tia mail", "");
        File home = Files.createTempDirectory("mail").toFile();
        // Starts a phone at registration rather than an already signed-in user.
        Phone phone = Users.registering(home, "sid mail");
        phone.type("Email Address", "sid@work.example");
        phone.press("OK");
        phone.await("PIN");
        // The PIN comes from the gateway's record of the user the registration created.
        phone.type("PIN", Phone.GATEWAY.byName("sid mail").pin);
        phone.press("OK");
        phone.awaitSet("unnamed.AppUtil", "versionTag"); // the first poll's pass is over
        phone.select("Jalratro Email");
        synced(phone);
        // With a work address, the mail shows a Work Email row.
        phone.await("Work Email");
        phone.press("Settings");
        // At most two mails are downloaded per Send/Receive.
        phone.type("Download (max emails)", "2");
        // Deleting then removes mail from the phone only, not from the server.
        phone.choose("Delete", "From phone only");
        phone.press("Back");
        for (String subject : new String[] {"One", "Two", "Three"}) {
            gateway.sendMail(tia.uid, "sid@work.example", subject, "Hi Sid");
        }
        phone.press("Send/Receive");
        // Three mails were sent but only two were downloaded, the newest first: Three then Two.
        phone.await("Inbox (2/2)");
        phone.select("Inbox");
        phone.await("tia_mail@chatline-mail.example - Three\ntia_mail@chatline-mail.example - Two");
        phone.press("Delete");
        phone.press("Yes");
        phone.await("Inbox (1/1)");
        // The server still holds all three, as the delete was on the phone only.
        assertEquals(3, gateway.fetchMail(pop).size());
        // New mail stays on the phone, though sid's other mail program reads it and the server no longer sends it.
        gateway.sendMail(tia.uid, "sid@work.example", "Four", "Hi Sid");
        phone.press("Send/Receive");
        // Mail already on the phone stays after the next Send/Receive.
        phone.await("Inbox (3/3)");
        // Reads the first mail's body as another program would, before checking that Four is still
        // on the phone.
        gateway.fetchMailBody(pop, ((Message) gateway.fetchMail(pop).firstElement()).getText());
        phone = Users.restart(home);
        phone.select("Jalratro Email");
        synced(phone);
        phone.select("Inbox");
        // After the restart the inbox still lists Four.
        phone.await("tia_mail@chatline-mail.example - Four");
    }

    /** Takes a photo for a mail to the contact, from the folder list. */
    private static void takePhotoFor(Phone phone, String contact) throws Exception {
        compose(phone, "Photo Message", contact);
        // Users.takePhoto takes the picture on the camera screen compose leads to.
        Users.takePhoto(phone);
        // The photo is attached once the compose form shows this subject.
        phone.await("Subject Photo Attachment");
    }

    /** Shows the open mail's photo; answers its width. */
    private static int showImages(Phone phone) throws Exception {
        phone.press("Show images");
        // The photo (an item with no label) takes the place of the attachment's name.
        Form photo = (Form) phone.await("null\nMessage");
        // Item 3 of the mail's Form is the shown photo.
        return ((ImageItem) photo.get(3)).getImage().getWidth();
    }

    /** Waits for the folder list once the sync that opening it starts is over. */
    private static void synced(Phone phone) throws Exception {
        // await can match a folder list that the sync then replaces. So after each match the test
        // waits half a second, and loops until the current screen still holds "Outbox".
        do {
            phone.await("Outbox");
            Thread.sleep(500);
        } while (!Phone.text(phone.current()).contains("Outbox"));
    }

    /** Writes a new mail to the contact from the folder list and sends it. */
    private static void send(Phone phone, String contact, String subject, String body) throws Exception {
        // Leaves the mail sent and the folder list showing, which callers check with "Sent (n)".
        compose(phone, "New Message", contact);
        phone.type("Subject", subject);
        phone.type("Body", body);
        phone.press("Send now");
    }

    /** Opens a compose row of the folder list and picks the contact as the recipient. */
    private static void compose(Phone phone, String row, String contact) throws Exception {
        // A null row means the recipient list is already open, as after Forward or Email from My
        // Media.
        if (row != null) {
            phone.select(row);
        }
        // Wait for the recipient list that holds the contact; await answers that screen.
        List recipients = (List) phone.await(contact);
        for (int i = 0; i < recipients.size(); i++) {
            // Each row is set on or off, so only rows equal to the contact stay chosen, clearing
            // any earlier choice.
            recipients.setSelectedIndex(i, recipients.getString(i).equals(contact));
        }
        phone.press("Next");
    }

    /** The newest mail the user's service mailbox has not handed to a phone yet. */
    private Message lastMail(User u) throws Exception {
        // Lists the user's service mailbox through the gateway, asking with the uid negated.
        Vector mail = gateway.getInboxMessages(-u.uid);
        // Fails with the user's name when nothing has arrived.
        assertTrue("no mail for " + u.name, mail.size() > 0);
        // The last element is the newest mail.
        return (Message) mail.lastElement();
    }

    /** An attachment of the user's mail, as the phone downloads it. */
    private static byte[] attachment(User u, Message m, String name) throws Exception {
        // For these messages the recipients field holds the attachment names; the mail must carry
        // exactly the one named.
        assertArrayEquals(new String[] {name}, m.getRecipients());
        // Builds the download URL from the receiver's uid, the attachment name and the mail id
        // held in getText.
        URL url = new URL("http://www.chatline.example/chatline_fs/GetEmailAttachment?uid=" + u.uid + "&fn=" + name
                + "&id=" + m.getText());
        return Gateway.readAll(url.openStream());
    }

    /** The other user sends the phone's user a mail with one attachment, as their phone does. */
    private void mailWith(User from, String to, String subject, String name, byte[] data) throws Exception {
        // Uploads the attachment bytes first, so the send command can refer to them by id.
        HttpURLConnection post = (HttpURLConnection) new URL(
                "http://www.chatline.example/chatline_fs/FacebookPhotoUpload?uid=" + from.uid).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(data);
        // The first token of the upload's answer is the id of the stored bytes.
        String id = new Scanner(post.getInputStream()).next();
        // Sends from the other user's uid with the address, subject, fixed body "See the
        // attachment", attachment name and upload id.
        gateway.runCommand(from.uid, new String[] {"401", to, subject, "See the attachment", name, id});
    }
}
