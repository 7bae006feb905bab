/*
 * Stand-in for the phone's camera behind the JSR-135 locators capture://image and capture://video,
 * which MicroEmulator lacks: a player with a VideoControl. There is no live preview on the canvas;
 * getSnapshot takes a picture of what the camera sees (a sky, a sun, a hill and the time of day),
 * of the display size set, as a JPEG, or as a PNG when "encoding=png" is asked for.
 */
package media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class Camera extends StandInPlayer implements VideoControl {
    private int width = 176;
    private int height = 144;

    public Camera() {
        super("image/jpeg", "VideoControl");
    }

    /** The preview would be drawn straight onto the canvas given; this stand-in draws none. */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x3070C0), 0, height, new Color(0xC0E0FF)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xFFD030));
        g.fillOval(width * 2 / 3, height / 8, height / 4, height / 4);
        g.setColor(new Color(0x308040));
        g.fillOval(-width / 2, height * 2 / 3, width * 2, height);
        g.setColor(Color.WHITE);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, height - 6);
        g.dispose();
        String format = imageType != null && imageType.indexOf("png") != -1 ? "png" : "jpeg";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, format, out);
        } catch (IOException e) {
            throw new MediaException("Snapshot failed: " + e.getMessage());
        }
        return out.toByteArray();
    }
}
