/*
 * Starts the game MIDlet once per JVM in MicroEmulator's headless mode, finds its canvas on the
 * display, and lets tests drive it. Key events go to the canvas directly from the test thread, and
 * waits are measured in game frames. GameCanvas fields are read and written by reflection. toMenu,
 * newGame, freeze and thaw bring the game to the screen a test needs.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (once per JVM) and
 * drives the canvas with the phone's key codes.
 */
final class Phone {
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The --rms memory option keeps record stores in memory, so a new JVM starts with none
            // stored.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "x.g.DevilsFatIncubation"});
            Field midlet = field("midlet");
            long end = System.currentTimeMillis() + 20000;
            // Polls every 20 ms, for up to 20 s, until the static midlet field is set and the
            // display shows the canvas. On timeout, canvas stays null and null is returned.
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                MIDlet m = (MIDlet) midlet.get(null);
                if (m != null) {
                    canvas = (GameCanvas) Display.getDisplay(m).getCurrent();
                }
            }
        }
        return canvas;
    }

    static Field field(String name) throws Exception {
        // getDeclaredField sees only fields declared in GameCanvas itself, so fields of BaseCanvas
        // need their own lookup, as PlayTest does for sounds.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Checks every 10 ms and fails with the waited-for name after 20 s. An exception from the
        // check ends the wait at once.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws Exception {
        // One frame is taken as settings[5] + 15 ms, read when called, e.g. 30 gives 45 ms a
        // frame.
        Thread.sleep(n * (GameCanvas.settings[5] + 15L));
    }

    static void press(int key) throws Exception {
        // The two-frame waits give the game loop time to see the key down and then up.
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Start, pick the first language, skip the code screen; later calls return to the menu. */
    static void toMenu() throws Exception {
        start();
        // languageConfirmed is false only until the first language is picked, so later calls skip
        // setup. paused is cleared in case a test froze the loop.
        if (!(Boolean) get("languageConfirmed")) {
            waitFor("language screen", () -> num("phase") == 3);
            frames(2);
            press(FIRE);
            waitFor("code screen", () -> num("phase") == 9);
            press(DOWN);
            press(FIRE);
        }
        set("paused", false);
        waitFor("menu or game", () -> num("screenState") == 2 || num("screenState") == 4);
        // Hiding and showing a running game sends it to the menu.
        if (num("screenState") == 4) {
            canvas.hideNotify();
            canvas.showNotify();
        }
        waitFor("menu", () -> num("screenState") == 2 && num("phase") == 5);
        GameCanvas.settings[5] = 30;
    }

    static String text(int index) {
        return ((String[]) staticField("texts"))[index];
    }

    static Object staticField(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the menu to the item showing text, then presses fire. */
    static void choose(int text) throws Exception {
        // Presses DOWN at most nine times, comparing the texts shown. If no item matches, it still
        // presses FIRE wherever the menu stopped.
        for (int i = 0; i < 9 && !text(menuItem()).equals(text(text)); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static int menuItem() {
        return (Integer) staticField("optionIndex");
    }

    /** New game from the menu, until the demo is in play. */
    static void newGame() throws Exception {
        waitFor("menu", () -> num("screenState") == 2 && num("phase") == 5);
        while (menuItem() > num("optionMin")) {
            press(UP);
        }
        choose(1);
        waitFor("play", () -> num("screenState") == 4 && canvas.playState == 2);
    }

    /** Stops the game loop between frames so a test can step the world itself. */
    static void freeze() throws Exception {
        set("paused", true);
        // Three frames let a frame already running finish before the test updates the world
        // itself.
        frames(3);
    }

    static void thaw() throws Exception {
        set("paused", false);
    }

    /** The screen as the phone would show it now. */
    static int pixel(int x, int y) {
        // Paints a fresh frame into a screen-sized image, so a changed field shows without the
        // loop running. The mask drops the alpha byte.
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
