/*
 * Plays stages, endless mode and survival mode through the real engine. playStage saves the
 * progress, walks the menus to the map, confirms the stage and waits for engine state 41.
 * steerToEnd then drives the hero until state 46. Tests force outcomes by writing fields directly,
 * such as hp, collected10, score and cameraY. Engine states are 41 play, 43 game over, 46 stage
 * end and 47 hint panel. Canvas states are -11 message and -9 ranking.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GUIDE.md jobs 5-8: playing stages, endless (-1) and survival (-2) modes, ranking. */
public class PlayJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;
    static GameCanvas c;
    static GameScreen e;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
        e = GameCanvas.gameEngine;
    }

    /** Title, then the settled main menu, outside the game. */
    @Before
    public void mainMenu() {
        GameHarness.mainMenu();
    }

    static void pick(int item, int state) {
        GameHarness.pick(item);
        assertTrue("item " + item + " opens state " + state, GameHarness.until(state, 20));
    }

    /**
     * Reads playerIndex on every call, so the current hero sprite is returned.
     */
    static Sprite hero() {
        return e.world.sprites[e.world.playerIndex];
    }

    /** Runs frames until the engine plays (41); hint panels are closed with back. */
    static void untilPlay() {
        // Key code 0 is none of the constants here, so that press only runs a frame. BACK closes a
        // hint panel.
        for (int i = 0; i < 60 && e.nextState != 41; i++) {
            GameHarness.press(e.nextState == 47 ? BACK : 0);
        }
        assertEquals(41, e.nextState);
    }

    /** Map at stage `stage` (unlocked and paid), then confirm plays it. */
    static void playStage(int stage) {
        // currentLevel is at least 1 and never below the stage, so stage 0 and every chosen stage
        // are within the paid cap.
        c.unlockedStages = (byte) stage;
        c.currentLevel = (byte) Math.max(1, stage);
        c.saveProgress();
        pick(1, -4);
        GameHarness.settle();
        // With nothing unlocked, the start page offers only new game, item 2, which goes through
        // the chapter intro.
        if (stage == 0) {
            pick(2, 4); // new game: chapter intro, then the map
            GameHarness.frames(10);
            GameHarness.press(OK);
            assertTrue(GameHarness.until(3, 15));
        } else {
            pick(1, 3); // continue
        }
        // The first OK ends the pan and the second one plays the stage.
        GameHarness.press(OK); // ends the pan
        GameHarness.press(OK);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(stage, e.mode);
        untilPlay();
    }

    /** Holds Down and steers toward x 120 (where every stage's end unit sits) until the result. */
    static void steerToEnd() {
        // The loop holds Down each frame. For example, x 100 releases Left and presses Right, and
        // x 130 releases Right and presses Left. Inside 116..124 only Right is released. A hint
        // panel gets BACK pressed instead.
        for (int i = 0; i < 800 && e.nextState != 46; i++) {
            if (e.nextState == 47) {
                c.keyPressed(BACK);
            } else {
                int x = hero().x;
                c.keyPressed(DOWN);
                c.keyReleased(x < 116 ? LEFT : RIGHT);
                if (x < 116 || x > 124) {
                    c.keyPressed(x < 116 ? RIGHT : LEFT);
                }
            }
            GameHarness.frame();
        }
        // Releases Down so that it does not stay held into later frames.
        c.keyReleased(DOWN);
        assertEquals("the stage end is reached", 46, e.nextState);
    }

    @Test
    public void stageEndTalliesBonusesAndUnlocksNextStage() {
        playStage(0);
        // With collected10 equal to goal10, the stage-end bonus includes at least SCORE_TABLE[0].
        e.collected10 = e.goal10; // as if every coin were picked up
        steerToEnd();
        int score = e.score;
        int bonus = e.bonusScore;
        assertTrue("goal 10 pays its bonus", bonus >= GameConfig.SCORE_TABLE[0]);
        // 37 frames of tally move part of the bonus into the score. The first OK then adds the
        // remainder at once.
        GameHarness.frames(37);
        assertTrue("the tally moves the bonus into the score", e.score > score);
        GameHarness.press(OK);
        assertEquals("a key adds the rest", score + bonus, e.score);
        GameHarness.press(OK); // leaves; for waiting see waitingThroughTheTallyLeavesToTheMap
        assertEquals("stage 0 ends onto the map", 3, GameCanvas.currentState);
        assertEquals(1, c.selectedStage);
        assertEquals(1, c.unlockedStages);
        // Byte 1 of record 1 holds unlockedStages.
        assertEquals("saved", 1, new SaveStore("Game").read(1)[1]);
        assertEquals("play never raises the paid cap", 1, c.currentLevel);
        GameHarness.press(LEFT);
        assertEquals("selection fixed after a finished stage", 1, c.selectedStage);
    }

    @Test
    public void waitingThroughTheTallyLeavesToTheMap() {
        playStage(0);
        steerToEnd();
        // With no keys pressed, the tally ends on the map within 120 frames.
        assertTrue(GameHarness.until(3, 120));
        assertEquals(1, c.unlockedStages);
    }

    @Test
    public void chapterEndOpensItsIntro() {
        playStage(3);
        steerToEnd();
        for (int i = 0; i < 3; i++) {
            GameHarness.press(OK); // skips the tally, then leaves
        }
        assertEquals("stage 3's end carries chapter 2", 4, GameCanvas.currentState);
        assertEquals(2, c.chapterType);
        assertEquals(4, c.unlockedStages);
        // Each OK turns a page of the dialog intro until the map opens at stage 4.
        for (int i = 0; i < 200 && GameCanvas.currentState == 4; i++) {
            GameHarness.press(OK); // dialog intro: keys turn the pages
        }
        assertEquals(3, GameCanvas.currentState);
        assertEquals(4, c.selectedStage);
    }

    @Test
    public void stageGameOverReturnsToMap() {
        playStage(2);
        // With hp at 1, the next hit ends the run. The stage's progress stays unchanged
        // afterwards.
        hero().hp = 1;
        assertTrue("game over", until(43, 200));
        GameHarness.press(OK);
        assertEquals(3, GameCanvas.currentState);
        assertFalse(GameCanvas.inGame);
        assertEquals("nothing unlocked", 2, c.unlockedStages);
        assertEquals(2, c.selectedStage);
    }

    /**
     * Works like GameHarness.until, but waits on the engine's nextState instead of the canvas
     * state.
     */
    static boolean until(int engineState, int n) {
        for (int i = 0; i < n && e.nextState != engineState; i++) {
            GameHarness.frame();
        }
        return e.nextState == engineState;
    }

    /** After a death, declines the revive offer; the run ends in the ranking or the menu. */
    static void dieAndDecline() {
        // Message 3 is the revive offer. Right then OK declines it. OK on game over and two more
        // frames let the canvas reach the ranking or the menu.
        assertTrue("revive offer", GameHarness.until(-11, 80));
        assertEquals(3, c.messageIndex);
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertTrue(until(43, 200));
        GameHarness.press(OK);
        GameHarness.frames(2);
    }

    @Test
    public void endlessModeOneFreePlayReviveAndRanking() {
        // Picking endless mode uses one of the two plays. The yes to revive is paid, and smsSent
        // marks that payment as sent.
        c.lives = 2;
        int top = c.scores[0];
        pick(2, -5);
        assertEquals(-1, e.mode);
        assertEquals(1, c.lives);
        untilPlay();
        hero().hp = 1;
        assertTrue(GameHarness.until(-11, 80));
        GameHarness.press(OK); // yes: revive, paid here
        GameCanvas.smsSent = true;
        assertTrue(GameHarness.until(-5, 90));
        assertEquals("revived", hero().maxHp, hero().hp);
        // Endless mode scores the distance scrolled, so setting cameraY to the old top makes the
        // new score higher. It goes into slot 0 of table 0 with an empty name, and the old top
        // moves to slot 1.
        e.cameraY = top; // endless scores the distance scrolled
        hero().hp = 1;
        dieAndDecline();
        assertEquals("high score: name entry", -9, GameCanvas.currentState);
        assertEquals(0, c.slotGroup);
        assertEquals(0, c.selectedSlot);
        assertTrue(c.scores[0] > top);
        assertEquals(top, c.scores[1]);
        assertEquals("", c.names[0]);

        // With the last play used up, picking endless shows the unlock offer. Byte 3 of the record
        // saves the 0 plays. Declining returns to the menu.
        mainMenu();
        pick(2, -11);
        assertEquals("plays used up: unlock offer", 1, c.messageIndex);
        assertEquals(0, c.lives);
        assertEquals(0, new SaveStore("Game").read(1)[3]);
        GameHarness.press(RIGHT);
        GameHarness.press(OK);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void survivalModeOneFreePlayAndRanking() {
        // Survival uses remainingTries and altScores, table 1 and message 2.
        c.remainingTries = 2;
        int top = c.altScores[0];
        pick(3, -5);
        assertEquals(-2, e.mode);
        assertEquals(1, c.remainingTries);
        untilPlay();
        e.score = top + 1;
        hero().hp = 1;
        dieAndDecline();
        assertEquals(-9, GameCanvas.currentState);
        assertEquals(1, c.slotGroup);
        assertEquals(0, c.selectedSlot);
        assertEquals(top + 1, c.altScores[0]);
        assertEquals(top, c.altScores[1]);

        mainMenu();
        pick(3, -11);
        assertEquals(2, c.messageIndex);
        assertEquals(0, c.remainingTries);
    }

    @Test
    public void rankingTablesAndNameEntry() {
        // Right and Left switch between the two ranking tables. Back returns with the cursor on
        // item 4.
        pick(4, -9);
        GameHarness.frames(9);
        assertEquals(0, c.slotGroup);
        GameHarness.press(RIGHT);
        assertEquals("second table", 1, c.slotGroup);
        GameHarness.press(LEFT);
        assertEquals(0, c.slotGroup);
        GameHarness.press(BACK);
        assertEquals(-4, GameCanvas.currentState);
        assertEquals(4, c.menuIndex);

        // Down chooses B and Right appends it. Key 55, '7', chooses P, and OK appends it. BACK
        // removes the last letter. The final two OKs return to the menu with BP saved.
        c.selectedSlot = 2; // as recordScore leaves a new high score
        c.names[2] = "";
        GameHarness.go(-9);
        GameHarness.frames(9);
        GameHarness.press(DOWN); // B
        GameHarness.press(RIGHT); // appends it
        GameHarness.press(55); // '7': P
        GameHarness.press(OK); // appends it and asks to confirm
        assertEquals("BP", c.names[2]);
        GameHarness.press(BACK); // return: takes the letter back
        assertEquals("B", c.names[2]);
        GameHarness.press(OK);
        GameHarness.press(OK);
        assertEquals(-4, GameCanvas.currentState);
        assertEquals("BP", savedName(2));
    }

    /**
     * Reads record 1: it skips 5 bytes, then reads two ints and two UTF strings per slot, and
     * keeps the first string of the requested slot. A missing or short record becomes an
     * AssertionError.
     */
    static String savedName(int slot) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(new SaveStore("Game").read(1)));
            in.skipBytes(5);
            String name = null;
            for (int i = 0; i <= slot; i++) {
                in.readInt();
                in.readInt();
                name = in.readUTF();
                in.readUTF();
            }
            return name;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
