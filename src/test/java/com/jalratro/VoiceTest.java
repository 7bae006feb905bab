/*
 * Drives the phone's voice-message screens end to end. The other users act through their own
 * gateway client. Each test registers contacts with Users.other and starts the phone at its main
 * menu with Users.phone. It then either records on the phone and checks the gateway inboxes
 * through voiceFor, or uploads and delivers a WAV through the client so that a later poll brings
 * it to the phone. voiceFor reads the inboxes under the Phone.GATEWAY lock, the same lock
 * Users.phone holds when it edits users.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import com.jalratro.service.Message;

import gateway.User;
import media.Microphone;
import media.Speaker;
import unnamed.RemoteChatClient;

/** Voice messages between a user on the phone and one acting through the gateway. */
public class VoiceTest {

    /**
     * One client serves every test. It acts as whichever user it logs in as or whose uid it
     * passes, such as bob in the first test and gus in the second.
     */
    private final RemoteChatClient gateway = Users.api();

    @Test
    public void recordAndSendAVoiceMessage() throws Exception {
        User bob = Users.other("bob voice", "");
        User cal = Users.other("cal voice", "");
        Phone phone = Users.phone("amy voice", "", bob, cal);
        // bob logs in so that the phone's next poll lists him online. The wait for "(1)" holds the
        // test until the screen reflects that.
        gateway.login("bob voice", "pw");
        phone.await("(1)");
        phone.select("VoiceChat");
        phone.select("bob voice");
        phone.await("Select Send to finish recording");
        // Two seconds of recording. The check below allows 2 to under 5 seconds, to cover the time
        // between the prompt and Send.
        Thread.sleep(2000);
        phone.press("Send");
        Message m = voiceFor(bob);
        assertEquals(Phone.GATEWAY.byName("amy voice").uid, m.getSenderId());
        // Over 25000 bytes, so it went up in two chunks and comes down in two ranges.
        byte[] wav = gateway.downloadChunk(bob.uid, m.getId(), 0, m.getSize(), 1);
        assertTrue(wav.length > 25000);
        assertEquals(m.getSize(), wav.length);
        AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        // Length in seconds is frames over frame rate. For example, 20000 frames at 8000 frames
        // per second give 2.5 s.
        float seconds = audio.getFrameLength() / audio.getFormat().getFrameRate();
        assertTrue("recorded " + seconds + " s", seconds >= 2 && seconds < 5);
        phone.await("Voice Chat");

        // One to an offline contact from Messenger goes to that contact, not to the list's row.
        phone.press("Back");
        phone.select("Messenger");
        phone.select("Jalratro");
        phone.select("cal voice");
        phone.select("Send voice message");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        assertEquals(Phone.GATEWAY.byName("amy voice").uid, voiceFor(cal).getSenderId());
        // bob's inbox still holds only the earlier message.
        assertEquals(1, bob.inbox.size());
    }

    @Test
    public void listenToAVoiceMessageAndReplyByVoice() throws Exception {
        User gus = Users.other("gus voice", "");
        Phone phone = Users.phone("hal voice", "", gus);
        // Recorded with the same Microphone class the phone uses, so the bytes the Speaker plays
        // can be matched with Arrays.equals.
        byte[] wav = record(2000);
        // Counts the sounds already played, so Users.played ignores earlier tests' sounds.
        int plays = Speaker.played.size();
        int handle = gateway.uploadFile(gus.uid, 1, wav, "audio/x-wav");
        gateway.deliverFile(handle, Phone.GATEWAY.byName("hal voice").uid, wav.length, 1);
        // The phone learns of the delivery only on a poll, hence the longer wait.
        phone.await("Do you want to reply to gus voice now", 30000);
        // The phone plays the message on a thread of its own and asks at once.
        Users.waitFor(() -> Users.played(plays, wav));
        phone.press("Yes");
        phone.await("Select Send to finish recording");
        Thread.sleep(1000);
        phone.press("Send");
        assertEquals(Phone.GATEWAY.byName("hal voice").uid, voiceFor(gus).getSenderId());
    }

    @Test
    public void aVoiceMessageToSeveralSkipsARecipientTheGatewayDoesNotKnow() throws Exception {
        User cal = Users.other("cal voice", "");
        User fay = Users.other("fay voice", "");
        User gil = Users.other("gil voice", "");
        Phone phone = Users.phone("ivy voice", "", cal, fay, gil);
        phone.select("VoiceChat");
        phone.await("cal voice");
        // cal's account is closed; the phone still lists him.
        Phone.GATEWAY.users.remove(cal.uid);
        Phone.GATEWAY.byName("ivy voice").contacts.remove(cal.uid);
        phone.press("Select multiple");
        ((List) phone.await("fay voice")).setSelectedFlags(new boolean[] {true, true, false});
        phone.press("OK");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        assertEquals(Phone.GATEWAY.byName("ivy voice").uid, voiceFor(fay).getSenderId());
        phone.await("Voice Chat");
        // The send skipped cal and still reached fay.
        assertTrue(cal.inbox.isEmpty());

        // Later replies go to their sender alone: by Yes to "reply now", then by the Inbox's Reply.
        byte[] wav = Users.silence(500);
        int handle = gateway.uploadFile(gil.uid, 1, wav, "audio/x-wav");
        gateway.deliverFile(handle, Phone.GATEWAY.byName("ivy voice").uid, wav.length, 1);
        phone.await("Do you want to reply to gil voice now", 30000);
        phone.press("Yes");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        // Returns as soon as gil has any voice message, and this reply is his first.
        voiceFor(gil);
        phone.await("Voice Chat");
        phone.press("Back");
        phone.select("Inbox");
        phone.tick("gil voice", true);
        phone.press("Reply");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        // Two messages for gil: the reply-now one and the Inbox Reply. fay still has one, so
        // neither reply went to the earlier group.
        Users.waitFor(() -> gil.inbox.size() == 2);
        assertEquals(1, fay.inbox.size());
    }

    @Test
    public void aSilentVoiceMessageStaysUnreadAndIsAnsweredByText() throws Exception {
        User jon = Users.other("jon voice", "");
        Phone phone = Users.phone("kim voice", "", jon);
        phone.press("Settings");
        phone.await("Share my details");
        // With Silent incoming messages and a Text reply for Voice Chat, the delivered voice
        // message waits in the Inbox, and opening it leads to a text reply form.
        phone.choose("Incoming messages", "Silent");
        phone.choose("Voice Chat", "Text reply");
        phone.press("Back");
        byte[] wav = Users.silence(500);
        int handle = gateway.uploadFile(jon.uid, 1, wav, "audio/x-wav");
        gateway.deliverFile(handle, Phone.GATEWAY.byName("kim voice").uid, wav.length, 1);
        phone.await("Inbox (1/1)");
        // The voice handler sees the message on the same poll, right after the Inbox's count.
        Thread.sleep(1000);
        phone.select("Inbox");
        phone.select(">jon voice");
        phone.press("Yes");
        phone.await("Reply to jon voice");
        phone.type("Message", "heard you");
        phone.press("Send");
        // The reply ends on the Inbox list, with jon's row still shown.
        phone.await(" - Inbox\njon voice");
        Users.waitFor(() -> !jon.inbox.isEmpty());
        assertEquals("heard you", jon.inbox.get(0).getText());
    }

    /** What the other user's phone records in the given time. */
    private static byte[] record(long millis) throws Exception {
        Microphone mic = new Microphone("capture://audio");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mic.setRecordStream(out);
        // Bytes reach out only between startRecord and commit, so the sleep sets the recording's
        // length.
        mic.startRecord();
        mic.start();
        Thread.sleep(millis);
        mic.commit();
        return out.toByteArray();
    }

    /** Waits for the first voice message in the user's Inbox. */
    private static Message voiceFor(User u) throws Exception {
        // A one-element array lets the lambda hand the found message out, since a lambda may only
        // read effectively final locals.
        Message[] voice = new Message[1];
        Users.waitFor(() -> {
            synchronized (Phone.GATEWAY) {
                for (Message m : u.inbox) {
                    // Kind 1 is the kind the gateway's poll offers as a voice message.
                    if (m.getKind() == 1) {
                        voice[0] = m;
                        return true;
                    }
                }
            }
            return false;
        });
        // If nothing arrived within waitFor's 15 s, its assertTrue fails first, so null is never
        // returned.
        return voice[0];
    }
}
