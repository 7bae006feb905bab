/*
 * Draws a splash image centred on a black background. start calls host.refreshMenu on a new thread
 * once the given delay has passed. The image is loaded once in a static block. When
 * fullScreenPending is set, the next paint switches to full-screen mode and requests a repaint
 * instead of drawing.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
	
	private Jalratro host;
	private long delay;
	public boolean fullScreenPending;
	public static Image splashImage;
	
	static {
		try {
			splashImage = Image.createImage("/icons/splash.png");
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void start(Jalratro host, long delay) {
		this.host = host;
		this.delay = delay;
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(delay);
		} catch(Throwable t) {};
		host.refreshMenu();
	}
	
	public static int canvasWidth;
	
	public void paint(Graphics g) {
		Font f = g.getFont();

		// The first clip width seen is kept in the shared static field for later paints.
		if (canvasWidth == 0) {
			canvasWidth = g.getClipWidth();
		}

		if(fullScreenPending) {
			fullScreenPending = false;
			try {
				setFullScreenMode(true);
				repaint();
				return;
			} catch(Throwable t) {}
		}
		
		int clientHeight = g.getClipHeight(), clientWidth = g.getClipWidth();
		int clientX = g.getClipX(), clientY = g.getClipY();

		g.setColor(0x0);
		g.fillRect(clientX, clientY, clientWidth, clientHeight);
		g.drawImage(splashImage, clientWidth / 2, clientHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

		f.charWidth('i');
	}
}
