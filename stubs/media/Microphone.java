/*
 * Stand-in for the phone's microphone behind the JSR-135 locator capture://audio, which
 * MicroEmulator lacks: a player with a RecordControl. It records for as long as the player is
 * started and recording is on; commit writes a WAV file of that length (8 kHz, 16-bit mono) to the
 * stream the app handed it. What it hears is a steady 440 Hz tone.
 */
package media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Microphone extends StandInPlayer implements RecordControl {
    private static final float RATE = 8000;

    private OutputStream stream;
    private boolean recording;
    /** Milliseconds recorded, and when the current stretch began (0 while not recording). */
    private long recorded;
    private long since;

    /** Only WAV is recorded: a locator asking for another encoding is refused. */
    public Microphone(String locator) throws MediaException {
        super("audio/x-wav", "RecordControl");
        if (locator.indexOf('?') != -1 && !locator.endsWith("encoding=audio/x-wav")) {
            throw new MediaException("Unsupported capture: " + locator);
        }
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public synchronized void startRecord() {
        recording = true;
        clock(getState() == STARTED);
    }

    public synchronized void stopRecord() {
        recording = false;
        clock(false);
    }

    protected void started() {
        clock(recording);
    }

    protected void stopped() {
        clock(false);
    }

    private synchronized void clock(boolean run) {
        long now = System.currentTimeMillis();
        if (since != 0) {
            recorded += now - since;
        }
        since = run ? now : 0;
    }

    /** Ends the recording and writes it out as one WAV file. */
    public synchronized void commit() throws IOException {
        stopRecord();
        int frames = (int) (recorded * RATE / 1000);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, stream);
        recorded = 0;
    }
}
