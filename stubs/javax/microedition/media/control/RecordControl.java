/*
 * Stand-in for the JSR-135 (Mobile Media API) control of the same name, which MicroEmulator's
 * media package lacks. Only the members the app calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    String getContentType();

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
