package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives PhotoCapture's result: the raw bytes, the decoded image and their format, or else the
 * error.
 */
public interface CaptureCallback {
	void onImage(byte [] data, Image image, String format);
	void onError(Throwable error);
}
