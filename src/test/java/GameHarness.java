import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless launcher, stops the canvas's own loop and
 * lets the tests step frames by hand, as GameCanvas.run does.
 */
public final class GameHarness {
    static Main midlet;
    static GameCanvas canvas;
    static Image screen;
    static Graphics g;

    static synchronized GameCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        System.setProperty("java.awt.headless", "true");
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 60000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof Main) {
                midlet = (Main) MIDletBridge.getCurrentMIDlet();
                Object current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof GameCanvas && GameCanvas.currentState == -10) {
                    canvas = (GameCanvas) current;
                }
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not reach the sound prompt");
        }
        canvas.stopLoop();
        Thread.sleep(400);
        screen = Image.createImage(128, 160);
        g = screen.getGraphics();
        return canvas;
    }

    /** One frame of GameCanvas.run: input, state switch, update and paint. */
    static void frame() {
        canvas.processInput();
        canvas.exitState();
        canvas.enterState();
        canvas.updateFrame();
        canvas.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a raw key code, then runs one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Runs frames until the canvas is in the given state, at most n frames. */
    static boolean until(int state, int n) {
        for (int i = 0; i < n && GameCanvas.currentState != state; i++) {
            frame();
        }
        return GameCanvas.currentState == state;
    }

    /** Title, then the settled main menu (page 0, cursor on item 1), outside the game. */
    static void mainMenu() {
        canvas.dialogShown = false;
        GameCanvas.inGame = false;
        canvas.selectedSlot = -1;
        canvas.menuPage = 0;
        canvas.menuAction = 0;
        go(0);
        press(-6);
        settle();
        assertEquals(-4, GameCanvas.currentState);
        assertEquals(0, canvas.menuTimer);
        assertEquals(1, canvas.menuIndex);
    }

    /** Moves a settled menu's cursor with Down to item and confirms it. */
    static void pick(int item) {
        settle();
        for (int i = 0; i < 8 && canvas.menuIndex != item; i++) {
            press(-2);
        }
        assertEquals(item, canvas.menuIndex);
        press(-6);
    }

    /** Runs frames until the menu's open or close animation (menuTimer) has ended. */
    static void settle() {
        for (int i = 0; i < 20 && canvas.menuTimer != 0; i++) {
            frame();
        }
    }

    /** Requests a canvas state and runs one frame, which enters it. */
    static void go(int state) {
        GameCanvas.nextState = state;
        frame();
    }
}
