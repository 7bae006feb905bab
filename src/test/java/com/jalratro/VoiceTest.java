package com.jalratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import com.jalratro.service.Message;

import gateway.User;
import media.Microphone;
import media.Speaker;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/** Voice messages between a user on the phone and one acting through the gateway. */
public class VoiceTest {

    private final RemoteChatClient gateway = Facade.openSession("127.0.0.1", Phone.GATEWAY.port() + "/");

    @Test
    public void recordAndSendAVoiceMessage() throws Exception {
        Phone phone = phoneOf("amy voice", "bob voice");
        User bob = Phone.GATEWAY.byName("bob voice");
        gateway.login("bob voice", "secret");
        phone.await("(1)");
        phone.select("VoiceChat");
        phone.select("bob voice");
        phone.await("Select Send to finish recording");
        Thread.sleep(2000);
        phone.press("Send");
        Message m = voiceFor(bob);
        assertEquals(Phone.GATEWAY.byName("amy voice").uid, m.getType());
        // Over 25000 bytes, so it went up in two chunks and comes down in two ranges.
        byte[] wav = gateway.getThumbnail(bob.uid, m.getStatus(), 0, m.getFlags(), 1);
        assertTrue(wav.length > 25000);
        assertEquals(m.getFlags(), wav.length);
        AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        float seconds = audio.getFrameLength() / audio.getFormat().getFrameRate();
        assertTrue("recorded " + seconds + " s", seconds >= 2 && seconds < 5);
        phone.await("Voice Chat");
    }

    @Test
    public void listenToAVoiceMessageAndReplyByVoice() throws Exception {
        Phone phone = phoneOf("hal voice", "gus voice");
        User gus = Phone.GATEWAY.byName("gus voice");
        byte[] wav = record(2000);
        int handle = gateway.uploadFile(gus.uid, 1, wav, "audio/x-wav");
        gateway.setDeviceInfo(handle, Phone.GATEWAY.byName("hal voice").uid, wav.length, 1);
        phone.await("Do you want to reply to gus voice now", 30000);
        assertArrayEquals(wav, Speaker.played.get(Speaker.played.size() - 1));
        phone.press("Yes");
        phone.await("Select Send to finish recording");
        Thread.sleep(1000);
        phone.press("Send");
        assertEquals(Phone.GATEWAY.byName("hal voice").uid, voiceFor(gus).getType());
    }

    @Test
    public void aVoiceMessageToSeveralSkipsARecipientTheGatewayDoesNotKnow() throws Exception {
        Phone phone = phoneOf("ivy voice", "cal voice", "fay voice");
        User cal = Phone.GATEWAY.byName("cal voice");
        User fay = Phone.GATEWAY.byName("fay voice");
        phone.select("VoiceChat");
        phone.await("cal voice");
        // cal's account is closed; the phone still lists him.
        Phone.GATEWAY.users.remove(cal.uid);
        Phone.GATEWAY.byName("ivy voice").contacts.remove(cal.uid);
        phone.press("Select multiple");
        ((List) phone.await("fay voice")).setSelectedFlags(new boolean[] {true, true});
        phone.press("OK");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        assertEquals(Phone.GATEWAY.byName("ivy voice").uid, voiceFor(fay).getType());
        phone.await("Voice Chat");
        assertTrue(cal.inbox.isEmpty());
    }

    private Phone phoneOf(String name, String... others) throws Exception {
        return Phone.registered(Files.createTempDirectory("voice").toFile(), name, others);
    }

    /** What the other user's phone records in the given time. */
    private static byte[] record(long millis) throws Exception {
        Microphone mic = new Microphone("capture://audio");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mic.setRecordStream(out);
        mic.startRecord();
        mic.start();
        Thread.sleep(millis);
        mic.commit();
        return out.toByteArray();
    }

    /** Waits for the first voice message in the user's Inbox. */
    private static Message voiceFor(User u) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            synchronized (Phone.GATEWAY) {
                for (Message m : u.inbox) {
                    if (m.getPriority() == 1) {
                        return m;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no voice message for " + u.name);
    }
}
