package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a map image fetched for the given coordinates and falls back to MapCanvas if the fetch
 * fails.
 */
public final class IspyMapCanvas extends Canvas implements CommandListener, Runnable {
    private Displayable parent;
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command mapsCommand = new Command("GMaps", Command.ITEM, 1);
    private boolean needsLoad = true;
    private int width;
    private int height;
    private Image map;
    private boolean loading = true;
    private String[] coordinates;
    private String label;
    private boolean failed;

    public IspyMapCanvas(Displayable parent, String[] coordinates, String label) {
        this.coordinates = coordinates;
        this.parent = parent;
        this.label = label;
        setCommandListener(this);
        addCommand(this.backCommand);
        addCommand(this.mapsCommand);
        setTitle(new StringBuffer("iSpy ").append(label).toString());
        Jalratro.setScreen(this);
    }

    public final void paint(Graphics g) {
        this.width = g.getClipWidth();
        this.height = g.getClipHeight();
        int x = g.getClipX();
        int y = g.getClipY();
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        // Loading starts from the first paint so the clip size is known. needsLoad is cleared
        // first so later repaints start no further threads. Null coordinates never load, and
        // "Loading..." stays shown.
        if (this.needsLoad) {
            if (this.coordinates != null) {
                this.needsLoad = false;
                new Thread(this).start();
            }
        }
        if (this.map != null) {
            // The image is centred on the canvas.
            g.drawImage(this.map, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.loading) {
            Font f = g.getFont();
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.width, f.getHeight() + 5);
            g.setColor(0);
            String progress = this.failed ? "no map" : "Loading...";
            g.drawString(progress, x + 5 + (f.stringWidth(progress) / 2), y + f.getBaselinePosition(), Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.loading = true;
            repaint();
            // The requested map size is the clip size from the first paint.
            byte[] b = AppUtil.fetchCellfindMap(this.coordinates, this.label, this.width, this.height);
            this.map = Image.createImage(b, 0, b.length);
            this.loading = false;
            repaint();
        } catch (Throwable th) {
            th.printStackTrace();
            this.failed = true;
            // Any failure opens MapCanvas directly; failed makes its return screen the parent
            // instead of this canvas.
            commandAction(this.mapsCommand, this);
        }
    }

    @Override // javax.microedition.lcdui.CommandListener
    public final void commandAction(Command command, Displayable screen) {
        if (command == this.backCommand) {
            Jalratro.setScreen(this.parent);
        } else if (command == this.mapsCommand) {
            // coordinates must hold at least two entries.
            String[] data = {this.coordinates[0], this.coordinates[1], "", this.label};
            Jalratro.setScreen(new MapCanvas(this.failed ? this.parent : this, data));
        }
    }
}
