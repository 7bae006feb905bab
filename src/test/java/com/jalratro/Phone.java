package com.jalratro;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import gateway.Gateway;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device, in this JVM, and works its screens the
 * way a user does: read the current screen, type into a field, pick a row, press a command. The
 * MIDlet talks to the stand-in gateway started here, as the README's start command does.
 */
public final class Phone {

    /** One stand-in gateway for the whole test run; it is also the JVM's HTTP proxy. */
    public static final Gateway GATEWAY;

    static {
        try {
            GATEWAY = Gateway.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(GATEWAY.port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public final MIDlet midlet;
    private final Display display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Starts the MIDlet with the project's JAD pointed at the test gateway, user.home in the given
     * folder and the record stores in files there, so a second start in the same folder sees what
     * the first one saved.
     */
    public static Phone start(File home) throws Exception {
        home.mkdirs();
        // The running phone is switched off first, so what it saves goes to its own folder; and
        // MicroEmulator keeps the folder of its first run in the JVM: forget it, so this run uses home.
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null) {
            MIDletBridge.getMIDletAccess(running).destroyApp(true);
        }
        System.setProperty("user.home", home.getAbsolutePath());
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        File jad = new File(home, "test.jad");
        try (FileWriter w = new FileWriter(jad)) {
            for (String line : java.nio.file.Files.readAllLines(new File("jalratro.jad").toPath())) {
                if (line.startsWith("gatewayPort:")) {
                    line = "gatewayPort: " + GATEWAY.port();
                }
                w.write(line + "\n");
            }
        }
        // MicroEmulator's own MIDlet class loader gives every start fresh classes, as a new run
        // of the phone would; -Dphone.log=true shows what the MIDlet prints.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad.getAbsolutePath(), "com.jalratro.midp.Jalratro"));
        if (!Boolean.getBoolean("phone.log")) {
            args.add(0, "--quiet");
        }
        Headless.main(args.toArray(new String[0]));
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** The screen on show once the display's pending changes have run. */
    public Displayable current() {
        final Object done = new Object();
        final boolean[] ran = {false};
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return display.getCurrent();
    }

    /** Waits until the screen's text (see {@link #text}) contains the given words. */
    public Displayable await(String words, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String seen = "";
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            seen = text(d);
            if (seen.contains(words)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen with \"" + words + "\" in " + millis + " ms; on show: " + seen);
    }

    public Displayable await(String words) throws InterruptedException {
        return await(words, 15000);
    }

    /** Title, then each item's label and value, each list row, or an alert's text. */
    public static String text(Displayable d) {
        if (d == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert) {
            sb.append('\n').append(((Alert) d).getString());
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                sb.append('\n').append(item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(' ').append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append(' ').append(((TextField) item).getString());
                }
            }
        } else if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                sb.append('\n').append(l.getString(i));
            }
        }
        return sb.toString();
    }

    /** Types into the current form's text field whose label starts with the given words. */
    public void type(String label, String value) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof TextField && item.getLabel() != null && item.getLabel().startsWith(label)) {
                ((TextField) item).setString(value);
                return;
            }
        }
        throw new AssertionError("no field \"" + label + "\" in " + text(f));
    }

    /** Chooses the option of the current form's choice group whose label starts with the words. */
    public void choose(String label, String option) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof Choice && item.getLabel() != null && item.getLabel().startsWith(label)) {
                Choice c = (Choice) item;
                for (int j = 0; j < c.size(); j++) {
                    if (c.getString(j).startsWith(option)) {
                        c.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice \"" + label + "\"/\"" + option + "\" in " + text(f));
    }

    /** Presses the current screen's command with the given label. */
    public void press(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                fire(c, d);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + text(d));
    }

    /** Selects the current list's row that starts with the given words, as the select key does. */
    public void select(String row) throws Exception {
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true);
                Field f = List.class.getDeclaredField("selCommand");
                f.setAccessible(true);
                Command c = (Command) f.get(l);
                fire(c == null ? List.SELECT_COMMAND : c, l);
                return;
            }
        }
        throw new AssertionError("no row \"" + row + "\" in " + text(l));
    }

    private static void fire(Command c, Displayable d) throws Exception {
        CommandListener listener = (CommandListener) call(Displayable.class, d, "getCommandListener");
        listener.commandAction(c, d);
    }

    private static Object call(Class<?> type, Object target, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The phone has the stand-in microphone, speaker and camera (stubs/media), as in the README's start. */
    static {
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
    }

    /**
     * A fresh phone in the folder, registered and activated as the user, whose contacts are the
     * others, registered and activated through the gateway only.
     */
    public static Phone registered(File home, String name, String... others) throws Exception {
        Phone phone = start(home);
        phone.await("User name");
        phone.type("Jalratro User name", name);
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        phone.press("OK");
        phone.await("PIN");
        gateway.User me = GATEWAY.byName(name);
        unnamed.RemoteChatClient api = unnamed.Facade.openSession("127.0.0.1", GATEWAY.port() + "/");
        for (String other : others) {
            gateway.User c = GATEWAY.user(api.registerUser("", "", "", other, "secret", "", 0));
            api.setUserStatus(c.uid, c.pin);
            me.contacts.add(c.uid);
            c.contacts.add(me.uid);
        }
        phone.type("PIN", me.pin);
        phone.press("OK");
        phone.await("More...");
        return phone;
    }
}
