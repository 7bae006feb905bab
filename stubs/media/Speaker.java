/*
 * Stand-in for the phone's speaker: the player Manager.createPlayer(InputStream, type) gives for
 * recorded audio, where MicroEmulator's needs a sound card. It takes the bytes, realizes only when
 * they are an audio file Java Sound can read (WAV, AU, AIFF) whatever type the app names, then
 * plays them silently for their length and sends END_OF_MEDIA. What it played is printed as a
 * "[speaker]" line and kept in played, for runs and tests.
 */
package media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.MediaException;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Speaker extends StandInPlayer {
    /** Every sound file played, in order. */
    public static final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());

    private final byte[] data;
    /** Microseconds, known once realized. */
    private long duration = TIME_UNKNOWN;
    private Thread playing;

    public Speaker(InputStream in, String type) throws IOException {
        super(type, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        data = out.toByteArray();
    }

    public synchronized void realize() throws MediaException {
        if (getState() == UNREALIZED) {
            try {
                AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
                duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
            } catch (UnsupportedAudioFileException | IOException e) {
                throw new MediaException("Cannot play " + getContentType() + ": " + e.getMessage());
            }
        }
        super.realize();
    }

    public long getDuration() {
        return duration;
    }

    protected void started() {
        played.add(data);
        System.out.println("[speaker] playing " + data.length + " bytes of " + getContentType() + ", "
                + duration / 1000 + " ms");
        playing = new Thread(() -> {
            try {
                Thread.sleep(duration / 1000);
                ended();
            } catch (InterruptedException e) {
                // stopped or closed
            }
        }, "speaker");
        playing.setDaemon(true);
        playing.start();
    }

    protected void stopped() {
        playing.interrupt();
    }
}
