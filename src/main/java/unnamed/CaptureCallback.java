package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives a map result: the raw bytes, the decoded image and a name, or else the error.
 */
public interface CaptureCallback {
	void onImage(byte [] data, Image image, String name);
	void onError(Throwable error);
}
