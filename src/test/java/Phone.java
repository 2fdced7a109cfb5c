import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet under MicroEmulator without a window and drives it with its keys. */
final class Phone {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, RIGHT = -62, FIRE = -26;

    static MIDlet midlet;
    static SplashCanvas canvas;

    /** Starts the MIDlet with the device descriptor of the README, its Server-URL set to the given one. */
    static SplashCanvas start(String serverUrl) throws Exception {
        // Stops the canvas of an earlier start in the same JVM before another MIDlet is launched.
        if (canvas != null) {
            canvas.stop();
        }
        File jad = File.createTempFile("duelo", ".jad");
        // The file stays until the JVM exits, not just until the MIDlet has started.
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // The MIDlet reads its server from this JAD property. MIDlet-1 names GameMIDlet as the
            // class to run.
            out.write("MIDlet-Name: Duelo\nMIDlet-Vendor: Duelo\nMIDlet-Version: 1.2.0\nMIDlet-1: Duelo,,GameMIDlet\n"
                    + "Server-URL: " + serverUrl + "\n");
        }
        // The MIDlet's classes come from the test's own class loader. That lets the cast to
        // SplashCanvas and the field access work, and it means their static fields carry over from
        // one start to the next.
        Headless.main(new String[] { "--usesystemclassloader", "--device", "siemens/device.xml", "--propertiesjad", jad.getPath(), "GameMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // A new run of the MIDlet starts with the session that a new class would hold.
        Field session = NetMessage.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, "");
        // Waits up to 30 seconds for the first screen. On timeout the returned canvas is null.
        long end = System.currentTimeMillis() + 30000;
        while ((canvas = (SplashCanvas) Display.getDisplay(midlet).getCurrent()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return canvas;
    }

    /** Starts the MIDlet and goes as a new user does through the sound question, the intro and the title. */
    static void startToMainMenu(String serverUrl) throws Exception {
        start(serverUrl);
        // States 0 to 3 are the sound question, intro, title and main menu, in this order.
        await("sound question", () -> screen().state == 0);
        press(FIRE);
        await("intro", () -> screen().state == 1);
        press(FIRE);
        await("title", () -> screen().state == 2);
        press(FIRE);
        await("main menu", () -> screen().state == 3);
    }

    /**
     * Press and release come with no pause between them, so the canvas sees a single tap.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /**
     * The key stays down for the given milliseconds, for input that reacts to a held key.
     */
    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    /** Moves the list's selection down by the given number of items and chooses the item there. */
    static void choose(int down) {
        // Counts from the current selection, so 0 chooses the item already selected.
        for (int i = 0; i < down; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types the text into the TextBox that shows and chooses its OK command. */
    static void type(String text) throws Exception {
        Display display = Display.getDisplay(midlet);
        await("text box", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // LCDUI offers no public getter for a Displayable's commands or listener. These are the
        // emulator's own methods, reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction((Command) ((Vector<?>) commands.invoke(box)).firstElement(), box);
        // Returns only once the canvas shows again, so the next key goes to it.
        await("canvas", () -> display.getCurrent() == canvas);
    }

    static String title() {
        // Null whenever the current widget is not an InfoPanel.
        return screen() instanceof InfoPanel ? ((InfoPanel) screen()).text : null;
    }

    static Widget screen() {
        // The field is declared in ScreenCanvas, and getDeclaredField does not search
        // superclasses, so the lookup uses that class rather than the canvas's own.
        return (Widget) get(canvas, ScreenCanvas.class, "screen");
    }

    static Object get(Object object, String field) {
        // Finds only fields declared by the object's own class. An inherited field needs the
        // three-argument form.
        return get(object, object.getClass(), field);
    }

    static Object get(Object object, Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test rather than forcing checked
            // exceptions on callers.
            throw new AssertionError(e);
        }
    }

    static void set(Object object, String field, Object value) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 milliseconds for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen is " + screen() + " in state " + screen().state);
            }
            Thread.sleep(20);
        }
    }
}
