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
        // As in the start command: the phone has the location API, and its GPS receiver (the
        // stand-in in stubs/javax/microedition/location) reports this position.
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("gps.position", "-26.1925,28.0310,1750");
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
        endPreviousRun();
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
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

    /** Presses the command with the given label once the screen on show offers it. */
    public void press(String label) throws Exception {
        Displayable d = awaitCommand(label);
        fire(command(d, label), d);
    }

    /** Selects the row that starts with the given words, once a list on show has it, as the select key does. */
    public void select(String row) throws Exception {
        List l = awaitRow(row);
        l.setSelectedIndex(indexOf(l, row), true);
        Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        Command c = (Command) f.get(l);
        fire(c == null ? List.SELECT_COMMAND : c, l);
    }

    /**
     * Waits until the screen on show is a list with a row that starts with the words (the app's
     * background tasks may show their progress over it for a moment).
     */
    private List awaitRow(String row) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Displayable d = current();
            if (d instanceof List && indexOf((List) d, row) >= 0) {
                return (List) d;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no row \"" + row + "\" in " + text(d));
            }
            Thread.sleep(100);
        }
    }

    private static int indexOf(List l, String row) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                return i;
            }
        }
        return -1;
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

    /** Waits (up to 10 s) until the app's task in hand is done. */
    static void awaitIdle(MIDlet midlet) throws Exception {
        Method busy = midlet.getClass().getClassLoader().loadClass("unnamed.AppUtil").getMethod("isBusy");
        for (int i = 0; i < 100 && (Boolean) busy.invoke(null); i++) {
            Thread.sleep(100);
        }
    }

    /** The flags the app's loops end on, as their screen's Back, sign-out or exit sets them. */
    private static final java.util.List<String> LOOP_FLAGS = java.util.Arrays.asList("closed", "stopped", "stopRequested", "cancelled");

    /** Sets the loop's own end flags; false when it has none. */
    private static boolean endLoop(Object loop) throws IllegalAccessException {
        boolean flagged = false;
        for (Class<?> c = loop == null ? Object.class : loop.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == boolean.class && LOOP_FLAGS.contains(f.getName())) {
                    f.setAccessible(true);
                    f.set(loop, true);
                    flagged = true;
                }
            }
        }
        return flagged;
    }

    /**
     * Ends the phone's previous run once its task in hand is done and while its home is still set
     * (the app saves its store then), and forgets that home, which MicroEmulator keeps in a static.
     */
    private static void endPreviousRun() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            awaitIdle(previous);
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
            previous.getClass().getClassLoader().loadClass("unnamed.GlobalEventQueue").getMethod("dispose").invoke(null);
        }
        // The old run's threads end with it, as they do when the phone's VM exits; one still
        // polling would write into the next run's record stores. Each loop ends on its own flag
        // and is waited for: a thread stopped inside an HTTP call keeps the client's lock for good.
        // A thread with no such flag (the GPS reader, the event poll, a task) is interrupted, as is
        // one whose flag isn't read within a few seconds; one that an ending thread starts is taken
        // in the next round.
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            java.util.List<Thread> threads = new java.util.ArrayList<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof org.microemu.app.util.MIDletThread && t.isAlive()) {
                    threads.add(t);
                    if (!endLoop(target.get(t))) {
                        t.interrupt();
                    }
                }
            }
            if (threads.isEmpty()) {
                break;
            }
            long round = System.currentTimeMillis() + 6000;
            for (Thread t : threads) {
                t.join(Math.max(1, round - System.currentTimeMillis()));
                if (t.isAlive() && System.currentTimeMillis() > end) {
                    throw new IllegalStateException(t.getName() + " of the previous run does not end: "
                            + java.util.Arrays.toString(t.getStackTrace()));
                }
            }
            for (Thread t : threads) {
                t.interrupt();
            }
        }
        Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The labels of the current screen's commands, one a line. */
    public String commands() throws Exception {
        Vector commands = (Vector) call(Displayable.class, current(), "getCommands");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            sb.append(((Command) commands.elementAt(i)).getLabel()).append('\n');
        }
        return sb.toString();
    }

    /** Dismisses the alert on show, as its Done key does. */
    public void dismiss() throws Exception {
        fire(Alert.DISMISS_COMMAND, current());
    }

    /** The phone has the stand-in microphone, speaker and camera (stubs/media), as in the README's start. */
    static {
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
    }

    /** A static field of the app's class, as this run's MIDlet class loader has it. */
    public Field appField(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until the app's static field is set (not null), e.g. by a background task. */
    public void awaitSet(String className, String name) throws Exception {
        Field f = appField(className, name);
        for (int i = 0; i < 150 && f.get(null) == null; i++) {
            Thread.sleep(100);
        }
        if (f.get(null) == null) {
            throw new AssertionError(className + "." + name + " is not set");
        }
    }

    /** The URLs the MIDlet handed to the browser or dialer (platformRequest), in order. */
    public static final java.util.List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        // MicroEmulator's headless device reports each platformRequest as an info message.
        final String prefix = "MIDlet requests that the device handle the following URL: ";
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith(prefix)) {
                REQUESTS.add(text.substring(prefix.length()));
            }
        });
    }

    /** Waits until the MIDlet has handed a URL starting with the given text to platformRequest. */
    public static String awaitRequest(String start) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String url : REQUESTS) {
                if (url.startsWith(start)) {
                    return url;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no platformRequest(\"" + start + "...\"); seen: " + REQUESTS);
    }

    /**
     * Ticks or unticks the row that starts with the words, once a list on show has it (in a
     * single-choice list, ticking moves the highlight there); answers the row's index.
     */
    public int tick(String row, boolean on) throws InterruptedException {
        List l = awaitRow(row);
        int i = indexOf(l, row);
        l.setSelectedIndex(i, on);
        return i;
    }

    /** Waits until the current screen offers the command with the given label. */
    public Displayable awaitCommand(String label) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Displayable d = current();
            if (command(d, label) != null) {
                return d;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command \"" + label + "\" on " + text(d));
            }
            Thread.sleep(100);
        }
    }

    private static Command command(Displayable d, String label) throws Exception {
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Waits until one of the app's threads sleeps in the loop of the class's run(): a screen whose
     * poller reads the screen's mode once when it starts, before Send sets it for the send thread
     * (a user takes longer than that thread to start; a test must wait for it).
     */
    public static void awaitPoller(String className) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (int k = 1; k < stack.length; k++) {
                    if (stack[0].getMethodName().startsWith("sleep") && stack[k].getClassName().equals(className)
                            && stack[k].getMethodName().equals("run")) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + className + " poller");
    }
}
