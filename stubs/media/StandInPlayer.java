/*
 * Part of the phone's stand-in media devices (see javax.microedition.media.Manager in stubs/):
 * the JSR-135 player life cycle (realize, prefetch, start, stop, close) with the PlayerListener
 * events it sends, shared by the microphone, the speaker and the camera. Each device has at most
 * one control, which it implements itself.
 */
package media;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

public abstract class StandInPlayer implements Player {
    private final String contentType;
    /** The control's interface name, e.g. "RecordControl"; null for none. */
    private final String controlName;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;

    protected StandInPlayer(String contentType, String controlName) {
        this.contentType = contentType;
        this.controlName = controlName;
    }

    /** The device starts working: the microphone hears, the speaker sounds. */
    protected void started() throws MediaException {
    }

    /** The device stops working. */
    protected void stopped() {
    }

    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state != PREFETCHED) {
                return;
            }
            started();
            state = STARTED;
        }
        send(PlayerListener.STARTED, getMediaTime());
    }

    public void stop() {
        if (halt()) {
            send(PlayerListener.STOPPED, getMediaTime());
        }
    }

    /** The media ran out while playing. */
    protected void ended() {
        if (halt()) {
            send(PlayerListener.END_OF_MEDIA, getDuration());
        }
    }

    private synchronized boolean halt() {
        if (state != STARTED) {
            return false;
        }
        state = PREFETCHED;
        stopped();
        return true;
    }

    public void deallocate() {
        stop();
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                stopped();
            }
            state = CLOSED;
        }
        MIDletBridge.removeMediaPlayer(this);
        send(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("This device cannot change its position");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return controlName == null ? new Control[0] : new Control[] {(Control) this};
    }

    /** The device's own control, by its short or full interface name. */
    public Control getControl(String type) {
        boolean ours = controlName != null
                && (type.equals(controlName) || type.equals("javax.microedition.media.control." + controlName));
        return ours ? (Control) this : null;
    }

    /** Events go to the listeners on the thread that caused them, with no lock held. */
    private void send(String event, Object data) {
        PlayerListener[] all = listeners.toArray(new PlayerListener[0]);
        for (PlayerListener l : all) {
            l.playerUpdate(this, event, data);
        }
    }
}
