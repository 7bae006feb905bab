/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (JSR-135), which it shadows: the
 * project's classes come before MicroEmulator's jars on the class path. MicroEmulator's answers
 * createPlayer("capture://...") with null and has no microphone, camera or recording; this one
 * hands out the phone's stand-in devices of stubs/media (Microphone for capture://audio, Camera
 * for capture://image and capture://video, Speaker for recorded audio data) and keeps the rest of
 * MicroEmulator's public API and behaviour: its MIDI player and its tones.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import media.Camera;
import media.Microphone;
import media.Speaker;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** As MicroEmulator's: nothing is advertised. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As MicroEmulator's: nothing is advertised. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /** The capture devices; other locators have no player, as in MicroEmulator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://audio")) {
            return register(new Microphone(locator));
        }
        if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
            return register(new Camera());
        }
        return null;
    }

    /** MIDI goes to MicroEmulator's player; recorded audio to the speaker. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            return register(player);
        }
        return register(new Speaker(stream, type));
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** MicroEmulator closes the players it knows of when the MIDlet ends. */
    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
