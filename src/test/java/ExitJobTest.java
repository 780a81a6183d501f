import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * GUIDE.md job 16: exit from the main menu. The real MIDlet is destroyed; surefire gives each test
 * class its own JVM, so no other class runs after it.
 */
public class ExitJobTest {
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
    }

    @Test
    public void exitItemStopsTheLoopAndDestroysTheMidlet() {
        GameHarness.mainMenu(); // title -> main menu, cursor on item 1
        GameHarness.press(-1); // Up wraps to item 8, exit
        assertEquals(8, c.menuIndex);
        c.running = true; // as if the canvas loop were still going
        GameHarness.press(-6);
        assertTrue(GameHarness.until(-7, 10));
        assertFalse("canvas loop stopped", c.running);
        assertNull("MicroEmulator dropped the destroyed MIDlet",
                MIDletBridge.getMIDletContext(GameHarness.midlet));
    }
}
