/*
 * Drives the start-up screens, the main menu, the start page and the stage map through
 * GameHarness, one frame per key press. Before each test, the main menu is reset and settled with
 * the cursor on item 1. All tests share one canvas and one save store, so a test sets
 * unlockedStages or currentLevel and calls saveProgress before it opens a menu that reads them.
 * The state numbers checked here are -2 logo, -3 loading, -10 sound prompt, 0 title, -4 main menu,
 * 3 stage map, 4 chapter intro, -11 message and -5 game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GUIDE.md jobs 1-4: start, main menu and start page, new game, stage map. */
public class MenuJobsTest {
    /**
     * These are the raw key codes passed to keyPressed. The negative values are the arrow and soft
     * keys, and 42 is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, STAR = 42;
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
    }

    /** Title, then the settled main menu (page 0, cursor on item 1), outside the game. */
    @Before
    public void mainMenu() {
        GameHarness.mainMenu();
    }

    /**
     * Allows up to 10 frames for the chosen item's state to be entered after the confirm.
     */
    static void pick(int item, int state) {
        GameHarness.pick(item);
        assertTrue("item " + item + " opens state " + state, GameHarness.until(state, 10));
    }

    @Test
    public void startRunsLogoLoadingSoundPromptTitleMenu() {
        // After 30 frames the first logo is still showing. Loading then has to follow within 60
        // more frames.
        GameHarness.go(-2);
        GameHarness.frames(30);
        assertEquals("Logo1 is shown", -2, GameCanvas.currentState);
        assertTrue("loading follows the last logo", GameHarness.until(-3, 60));
        // One frame after loading, the sound prompt is up with yes chosen.
        GameHarness.frame();
        assertEquals(-10, GameCanvas.currentState);
        assertTrue("yes is the default", c.soundChoice);
        GameHarness.press(DOWN);
        assertFalse(c.soundChoice);
        GameHarness.press(OK);
        assertEquals("no: title", 0, GameCanvas.currentState);
        assertEquals(0, c.volume);
        // Byte 0 of record 1 holds the volume, so choosing no saves 0 there.
        assertEquals(0, new SaveStore("Game").read(1)[0]);
        GameHarness.press(OK);
        assertEquals("title: main menu", -4, GameCanvas.currentState);
        assertEquals(1, c.menuIndex);

        // Second pass: a key skips the logo and reaches the prompt within 2 frames. Up toggles the
        // choice each time, so two presses return it to yes.
        GameHarness.go(-2);
        GameHarness.press(OK);
        assertTrue("a key skips the logo", GameHarness.until(-10, 2));
        GameHarness.press(UP);
        assertFalse(c.soundChoice);
        GameHarness.press(UP);
        assertTrue(c.soundChoice);
        GameHarness.press(OK);
        assertEquals(0, GameCanvas.currentState);
        assertEquals("yes turns the sound on", 6, c.volume);
        assertEquals(6, new SaveStore("Game").read(1)[0]);
    }

    @Test
    public void mainMenuItemsAndStartPage() {
        GameHarness.press(UP);
        assertEquals("Up wraps to the last item", 8, c.menuIndex);
        GameHarness.press(DOWN);
        assertEquals(1, c.menuIndex);
        // items 2 and 3 (endless, survival) are driven in PlayJobsTest
        int[][] items = { { 4, -9 }, { 5, 1 }, { 6, -8 }, { 7, 2 } };
        // Each pair is an item and the state it opens. mainMenu() brings back a settled menu
        // before the next pick.
        for (int[] it : items) {
            pick(it[0], it[1]);
            mainMenu();
        }
        GameHarness.pick(8);
        // Exit only sets nextState to -7, which is why nextState is polled instead of using until.
        // Entering -7 would destroy the MIDlet that this class shares.
        for (int i = 0; i < 10 && GameCanvas.nextState != -7; i++) {
            GameHarness.frame();
        }
        assertEquals("exit is requested", -7, GameCanvas.nextState);
        mainMenu(); // -7 is not entered: it would end the MIDlet

        // With nothing unlocked, the start page puts the cursor on item 2, new game, and Up cannot
        // move it to continue.
        c.unlockedStages = 0;
        c.saveProgress();
        GameHarness.pick(1);
        GameHarness.settle();
        assertEquals("start page", 1, c.menuPage);
        assertEquals("nothing unlocked: only new game", 2, c.menuIndex);
        GameHarness.press(UP);
        assertEquals(2, c.menuIndex);
        GameHarness.press(BACK);
        GameHarness.settle();
        assertEquals("back: main page", 0, c.menuPage);

        // With two stages unlocked, the cursor starts on continue, and the map opens at stage 2.
        c.unlockedStages = 2;
        c.saveProgress();
        GameHarness.pick(1);
        GameHarness.settle();
        assertEquals(1, c.menuIndex);
        pick(1, 3);
        assertEquals("continue opens the map at the furthest stage", 2, c.selectedStage);
    }

    @Test
    public void newGameShowsChapterIntroThenMap() {
        // New game resets the progress even though 5 stages were saved.
        c.unlockedStages = 5;
        c.saveProgress();
        GameHarness.pick(1);
        pick(2, 4);
        assertEquals(1, c.chapterType);
        assertEquals(0, c.unlockedStages);
        assertEquals(0, c.selectedStage);
        // Ten frames let the intro run before OK closes it. The map then pans in, and OK jumps the
        // pan to step 25.
        GameHarness.frames(10);
        GameHarness.press(OK);
        assertTrue("the intro closes onto the map", GameHarness.until(3, 15));
        assertTrue("the map pans from the start", c.animStep < 20);
        GameHarness.press(OK);
        assertEquals("confirm skips the pan", 25, c.animStep);
        GameHarness.press(RIGHT);
        assertEquals("no further stage open", 0, c.selectedStage);
    }

    @Test
    public void stageMapMovesPlaysAndOffersUnlock() {
        // Stage 3 is unlocked but currentLevel is 1. Stage 3 can be selected, but confirming it
        // shows message 0 instead of playing.
        c.unlockedStages = 3;
        c.currentLevel = 1;
        c.saveProgress();
        GameHarness.pick(1);
        pick(1, 3);
        assertEquals(3, c.selectedStage);
        GameHarness.press(OK);
        assertEquals("confirm skips the pan", 25, c.animStep);
        GameHarness.press(RIGHT);
        assertEquals("capped at the unlock count", 3, c.selectedStage);
        GameHarness.press(LEFT);
        assertEquals(2, c.selectedStage);
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertEquals("stage 3 is above the paid cap", -11, GameCanvas.currentState);
        assertEquals(0, c.messageIndex);
        // Right moves the answer to no. Pressing '*' on the map opens the same offer again.
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertEquals("no: back to the map", 3, GameCanvas.currentState);
        GameHarness.press(STAR);
        assertEquals(-11, GameCanvas.currentState);
        assertEquals(0, c.messageIndex);
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertEquals(3, GameCanvas.currentState);
        assertEquals("nothing unlocked unpaid", 1, c.currentLevel);
        // Stage 1 is within the cap, so it starts the game with mode 1. The engine reaches play,
        // 41, within 21 frames.
        GameHarness.press(LEFT);
        GameHarness.press(LEFT);
        GameHarness.press(OK);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals("plays the selected stage", 1, GameCanvas.gameEngine.mode);
        GameHarness.frames(21);
        assertEquals(41, GameCanvas.gameEngine.nextState);
    }
}
