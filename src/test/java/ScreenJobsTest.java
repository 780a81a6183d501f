/*
 * Drives the shared game canvas through the screens reached from the main menu by feeding raw key
 * codes and frames through GameHarness, then checks the state number, cursor, flags and saved
 * record each step leaves. The canvas is started once for the class, so each test begins at the
 * settled main menu after volume and soundChoice are reset. Helpers such as pick, pagedScreen,
 * startEndless and pauseItem chain keys and frames in the order the screens accept them. Progress
 * written by one test stays in the same "Game" store that later tests read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GUIDE.md jobs 9-15: story, about, volume, pause menu, message screens, saved progress, resume prompt. */
public class ScreenJobsTest {
    /**
     * Raw codes as the canvas receives them; KeyMapper turns -1, -2, -3 and -4 into 2, 8, 4 and 6,
     * and both -6 and -5 into 10.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;
    /**
     * One canvas for every test here, so its static fields such as currentState and inGame carry
     * over from test to test.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
    }

    /** Title, then the settled main menu (page 0, cursor on item 1), outside the game. */
    @Before
    public void mainMenu() {
        // The resume-prompt test relies on GameHarness.mainMenu turning soundChoice back on after
        // it is cleared here.
        c.volume = 6;
        c.soundChoice = false;
        GameHarness.mainMenu();
    }

    /** Picks a main menu item; the action runs after the closing animation. */
    static void pick(int item, int state) {
        GameHarness.pick(item);
        // Waits at most 10 frames for the closing animation to hand over to the state.
        assertTrue("menu item " + item + " opens state " + state, GameHarness.until(state, 10));
    }

    /** Story and about: keys wait for the 9-frame opening; Left/Right page with wrap; back returns. */
    static void pagedScreen(int item, int state) {
        pick(item, state);
        GameHarness.press(RIGHT);
        // This first Right arrives inside the opening frames, so the page stays at 0.
        assertEquals("keys are ignored while opening", 0, c.pageIndex);
        GameHarness.frames(9);
        int pages = c.textBox.getPageCount();
        GameHarness.press(RIGHT);
        // With three pages Right reaches page 1; with a single page it wraps straight back to 0.
        assertEquals(1 % pages, c.pageIndex);
        GameHarness.press(LEFT);
        GameHarness.press(LEFT);
        // Two Lefts from there wrap to the last page: with three pages 1 to 0 to 2, and with one
        // page 0 stays 0, which equals pages - 1.
        assertEquals(pages - 1, c.pageIndex);
        GameHarness.press(BACK);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void storyPagesAndGoesBack() {
        pagedScreen(5, 1);
        assertTrue("story has more than one page", c.textBox.getPageCount() > 1);
    }

    @Test
    public void aboutPagesAndGoesBack() {
        pagedScreen(6, -8);
    }

    /** A word moved to the next line is measured once there: "abcd" / "NORTHWIND1" take two lines. */
    @Test
    public void movedWordIsMeasuredOnceOnItsNewLine() {
        Font f = Font.getFont(64, 0, 8);
        TextBox box = new TextBox();
        box.setFont(f);
        // The width fits "NORTHWIND1" and 5 more pixels, so it cannot share a line with "abcd" and
        // moves to the second line.
        box.setSize(f.stringWidth("NORTHWIND1") + 5, 160);
        box.setText("abcd NORTHWIND1");
        // Each line counts as the font height plus 2, so a 14-pixel font gives 32 for the two
        // lines.
        assertEquals(2 * (f.getHeight() + 2), box.getPageHeight(0));
    }

    @Test
    public void volumeChangesWithKeysAndIsSaved() {
        c.volume = 4;
        // Saving 4 first means the final check on byte 0 can only pass if the volume screen wrote
        // the new value.
        c.saveProgress();
        pick(7, 2);
        GameHarness.frames(9);
        // With steps of 2 and a cap of 10 the volume goes 4, 6, 8, 10, 10, and the Left below
        // brings it to 8.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(RIGHT); // stops at 10
        }
        GameHarness.press(LEFT);
        assertEquals(8, c.volume);
        GameHarness.press(OK);
        assertEquals(-4, GameCanvas.currentState);
        // A fresh SaveStore on "Game" reads back what was persisted, and byte 0 of record 1 holds
        // the volume.
        assertEquals(8, new SaveStore("Game").read(1)[0]);
    }

    /** Starts endless mode from the main menu and runs it to play (engine state 41). */
    static void startEndless() {
        c.lives = 2;
        pick(2, -5);
        // Engine state 47 is a hint panel that is closed with Back rather than waited out; the
        // 60-step bound keeps the loop finite, and the assertion below catches a miss.
        for (int i = 0; i < 60 && GameCanvas.gameEngine.nextState != 41; i++) {
            if (GameCanvas.gameEngine.nextState == 47) {
                GameHarness.press(BACK); // closes the hint panel
            } else {
                GameHarness.frame();
            }
        }
        assertEquals(41, GameCanvas.gameEngine.nextState);
        assertTrue(GameCanvas.inGame);
    }

    /** Pause item n (1 resume, 2 story, 3 about, 4 volume, 5 quit) picked with Down and confirm. */
    static void pauseItem(int n, int state) {
        assertEquals(-4, GameCanvas.currentState);
        // Presses Down only until menuIndex equals n, so no key is sent when the cursor is already
        // there.
        for (int i = 0; i < 5 && c.menuIndex != n; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(OK);
        // Unlike pick, the state is checked at once, with no frames for a closing animation.
        assertEquals(state, GameCanvas.currentState);
    }

    @Test
    public void pauseMenuItemsInGame() {
        startEndless();
        GameHarness.press(OK); // the in-game menu key
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(GameCanvas.inGame);
        // Resume returns to state -5, and two frames bring the engine back to play.
        pauseItem(1, -5);
        GameHarness.frames(2);
        assertEquals("resumed play", 41, GameCanvas.gameEngine.nextState);

        // Hiding and showing the app with no key pressed sends the running game to the pause menu
        // after one frame.
        c.hideNotify();
        c.showNotify();
        GameHarness.frame();
        assertEquals("hiding the app pauses", -4, GameCanvas.currentState);
        // Each screen is left with the key it accepts (Back for story and about, OK for volume)
        // and returns to -4, which the next pauseItem requires.
        pauseItem(2, 1);
        GameHarness.press(BACK);
        pauseItem(3, -8);
        GameHarness.press(BACK);
        pauseItem(4, 2);
        GameHarness.press(OK);
        pauseItem(5, -6);
        // The quit dialog takes a few frames to open before its keys are handled.
        GameHarness.frames(5);
        GameHarness.press(OK); // "no" is highlighted first
        assertTrue(GameHarness.until(-4, 10));
        assertTrue("no keeps the game", GameCanvas.inGame);
    }

    @Test
    public void quitDialogYesLeavesToMainMenu() {
        startEndless();
        c.hideNotify();
        c.showNotify();
        GameHarness.frame();
        pauseItem(5, -6);
        GameHarness.frames(5);
        // Moves the highlight from "no" to "yes".
        GameHarness.press(DOWN);
        GameHarness.press(OK);
        assertTrue(GameHarness.until(-4, 10));
        assertFalse("yes quits to the main menu", GameCanvas.inGame);
        // Leaving the game sets the main menu back to its first page.
        assertEquals(0, c.menuPage);
    }

    @Test
    public void messageYesSendsAndComesBackUnpaidNoLeaves() {
        c.currentLevel = 1;
        c.animStep = 25;
        GameHarness.go(3); // stage map
        // These values are snapshotted so the unpaid outcome can be shown to change none of them.
        byte level = c.currentLevel, plays = c.lives, tries = c.remainingTries;
        // KeyMapper passes 42 through unchanged.
        GameHarness.press(42); // '*' opens the unlock offer
        assertEquals(-11, GameCanvas.currentState);
        GameHarness.press(OK);
        assertTrue("sending bar shown", c.sending);
        // The timer reads 79 right after the confirming press.
        assertEquals(79, c.sendTimer);
        // With smsSent false, one frame ends sending and returns to the offer without waiting for
        // the timer to run out.
        GameHarness.frame();
        assertFalse("unpaid: back to the offer", c.sending);
        assertEquals(-11, GameCanvas.currentState);
        assertEquals(level, c.currentLevel);
        GameHarness.frames(100);
        assertEquals(-11, GameCanvas.currentState);
        assertEquals("unpaid raises nothing", level, c.currentLevel);
        assertEquals(plays, c.lives);
        assertEquals(tries, c.remainingTries);
        // Right moves the highlight to "no".
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertEquals("no leaves to the map", 3, GameCanvas.currentState);
        assertEquals(level, c.currentLevel);
    }

    @Test
    public void progressIsSavedAndReadBackOnNextStart() {
        // Lives of -100 still fits the signed byte the record stores it in, so sign handling is
        // covered along with the tables.
        c.volume = 2;
        c.unlockedStages = 5;
        c.currentLevel = 4;
        c.lives = -100;
        c.remainingTries = 1;
        c.scores[0] = 12345;
        c.altScores[4] = 777;
        c.names[1] = "ABC";
        c.altNames[2] = "XYZ";
        c.saveProgress();
        // Default values are written over every field so that only the read-back can restore the
        // saved ones.
        c.volume = 0;
        c.unlockedStages = 0;
        c.currentLevel = 1;
        c.lives = 2;
        c.remainingTries = 2;
        c.scores[0] = 0;
        c.altScores[4] = 0;
        c.names[1] = "COM";
        c.altNames[2] = "COM";
        GameHarness.go(-3); // loading: initGame opens the store afresh and reads it back
        GameHarness.frame();
        assertEquals(-10, GameCanvas.currentState);
        assertEquals(2, c.volume);
        assertEquals(5, c.unlockedStages);
        assertEquals(4, c.currentLevel);
        assertEquals(-100, c.lives);
        assertEquals(1, c.remainingTries);
        assertEquals(12345, c.scores[0]);
        assertEquals(777, c.altScores[4]);
        assertEquals("ABC", c.names[1]);
        assertEquals("XYZ", c.altNames[2]);
    }

    @Test
    public void hideWhileMusicPlaysShowsResumePrompt() {
        // mainMenu turned the music on again even though the setup cleared soundChoice.
        assertTrue("menu music on", c.soundChoice);
        c.hideNotify();
        c.showNotify();
        assertTrue(c.dialogShown);
        assertFalse("music stopped", c.soundChoice);
        int tick = GameCanvas.frameTick;
        GameHarness.frames(3);
        GameHarness.press(DOWN);
        // An unchanged frameTick after three frames and a key shows the game stays frozen while
        // the prompt is up.
        assertEquals("frozen", tick, GameCanvas.frameTick);
        assertEquals("other keys are dropped", 1, c.menuIndex);
        GameHarness.press(OK);
        assertFalse(c.dialogShown);
        assertTrue("music resumes", c.soundChoice);
        // menuTimer still at 0 means OK did not also start a menu selection.
        assertEquals("the key only closes the prompt", 0, c.menuTimer);
        assertEquals(-4, GameCanvas.currentState);
        // A player whose tracks failed to load (this emulator plays no AMR) is closed on the next show.
        GameCanvas.sound = new SoundPlayer(0, 2);
        c.showNotify();
        // Only slot 0 is checked: showNotify must leave it non-null.
        assertNotNull(GameCanvas.sound.players[0]);
    }
}
