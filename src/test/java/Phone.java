import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the packaged game once in MicroEmulator's headless phone (in this JVM,
 * record stores in memory) and drives a menu screen frame by frame with its keys.
 */
final class Phone {
    /**
     * MIDP codes of the keys 2, 8, 4, 6 and 5; the soft keys are -6 and -7 on a full screen
     * canvas.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static CMIDlet midlet;
    final WormsFortsMenu menu;
    final Image screen = Image.createImage(176, 220);

    /**
     * There is one emulator per JVM, started once and shared by every test.
     */
    static synchronized CMIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/game.jad", "CMIDlet" });
            midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The menu the MIDlet started, with its thread stopped so that only the test paints. */
    static Phone started() {
        Display display = Display.getDisplay(midlet());
        // Waits up to 100 x 50 ms for the MIDlet to show its first screen.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return new Phone((WormsFortsMenu) display.getCurrent());
    }

    /** A menu made as CMIDlet makes it, on the language screen after the intro. */
    static Phone fresh() {
        Phone phone = new Phone(new WormsFortsMenu(midlet()));
        phone.frames(110);
        return phone;
    }

    private Phone(WormsFortsMenu menu) {
        this.menu = menu;
        // Stops the menu's own thread, then wakes it in case it waits on the menu, so paint runs
        // only from frames.
        menu.stopThread();
        synchronized (menu) {
            menu.notifyAll();
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint is one frame of game logic and drawing.
            menu.paint(screen.getGraphics());
        }
    }

    /** Presses and releases each key, one frame down and one frame up. */
    void press(int... keys) {
        for (int key : keys) {
            menu.keyPressed(key);
            frames(1);
            menu.keyReleased(key);
            frames(1);
        }
    }

    void hold(int key, int frames) {
        menu.keyPressed(key);
        frames(frames);
        menu.keyReleased(key);
        frames(1);
    }

    /** From the language screen: English, then the main menu row (0 to 6), confirmed. */
    Phone open(int row) {
        // On the language screen FIRE picks the first language, English.
        if (state() == 28) {
            press(FIRE);
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Two frames let the chosen screen finish opening.
        frames(2);
        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    int state() {
        return (Integer) get(menu, "screenState");
    }

    Game battle() {
        return (Game) get(menu, "battle");
    }

    /**
     * Reads a private field, looking through the superclasses; a name found nowhere ends in
     * NullPointerException once the chain runs out.
     */
    static Object get(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
