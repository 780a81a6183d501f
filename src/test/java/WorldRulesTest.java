/*
 * Loads stages into the game engine (GameScreen) from the shared canvas and checks what stage
 * data, sprite sets, the movement clamp, the end-of-stage tally and the endless-mode high-score
 * tables produce. load returns the engine after its loading frames with play requested; each test
 * then sets hero position, counters or scores directly and drives frames and keys through
 * GameHarness. After each test the canvas leaves the game for the main menu (state -4) with no
 * ranking slot selected, so the next load starts from the menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage reading, sprite data lookups, movement limits, the result tally and the high-score tables. */
public class WorldRulesTest {
    /**
     * Shared by all tests, so tables and progress changed here stay on the canvas unless a test
     * resets them.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
    }

    @After
    public void leaveGame() {
        // inGame is cleared first so that state -4 is the menu outside the game; a selectedSlot of
        // -1 drops any ranking slot a high-score test chose.
        GameCanvas.inGame = false;
        c.selectedSlot = -1;
        GameHarness.go(-4);
    }

    /** Starts engine mode m from the menu and runs the loading steps; play (41) is requested, not yet entered. */
    static GameScreen load(int m) {
        // Clears the prompt and pending-resume flags so that neither is left in front of the new
        // start.
        c.dialogShown = false;
        c.pendingResume = false;
        GameCanvas.inGame = false;
        GameHarness.go(-4);
        GameScreen e = GameCanvas.gameEngine;
        // The mode is set before entering -5; 0 and 5 name stages, and -1 and -2 the endless
        // modes.
        e.mode = m;
        GameHarness.go(-5);
        // Runs at most 40 frames while the engine is still in loading state 40.
        for (int i = 0; i < 40 && e.currentState == 40; i++) {
            GameHarness.frame();
        }
        assertEquals(40, e.nextState);
        assertEquals(41, e.currentState);
        return e;
    }

    /**
     * Linear search over the first spriteCount sprites that returns the first whose contactType
     * matches, or null; the tests look for 11, the end unit.
     */
    static Sprite unitWithPickup(StageManager w, int pickup) {
        for (int i = 0; i < w.spriteCount; i++) {
            if (w.sprites[i].contactType == pickup) {
                return w.sprites[i];
            }
        }
        return null;
    }

    /** stage0.dat: hero, 12 units, end unit (35) at y 600, four hint lines, one current, one gate. */
    @Test
    public void stageRecordsReachTheEngine() {
        GameScreen e = load(0);
        StageManager w = e.world;
        // resultPaysBonusPerGoalMet sets cameraY from worldHeight * 16, so 40 here spans 640
        // pixels and the end unit at y 600 lies near the bottom.
        assertEquals(240, w.worldWidth);
        assertEquals(40, w.worldHeight);
        assertEquals(12, w.spriteCount);
        Sprite hero = w.sprites[w.playerIndex];
        assertEquals(0, hero.spriteType);
        assertEquals(120, hero.x);
        assertEquals(40, hero.y);
        assertEquals(1000, hero.hp);
        Sprite end = unitWithPickup(w, 11);
        assertNotNull("end unit", end);
        assertEquals(35, end.spriteType);
        assertEquals(600, end.y);
        assertEquals(5, e.goal10);
        assertEquals(3, e.goal11);
        assertEquals(0, e.goal16);
        assertEquals(4, e.hintCount);
        // copyOf limits the comparison to the first hintCount entries, since the arrays may be
        // longer.
        assertArrayEquals(new short[] { 56, 120, 240, 330 }, java.util.Arrays.copyOf(e.hintY, 4));
        assertArrayEquals(new byte[] { 6, 7, 14, 17 }, java.util.Arrays.copyOf(e.hintKind, 4));
        assertEquals(1, e.flowCount);
        assertEquals(270, e.flowY[0]);
        assertEquals(64, e.flowHeight[0]);
        assertEquals(1, e.flowDirection[0]);
        assertEquals(1, e.triggerCount);
        assertEquals(280, e.triggerPositions[0]);
        assertEquals(15, e.triggerValues[0]);
        assertEquals(0, e.backgroundVariant);
    }

    @Test
    public void spriteSetLookups() {
        GameScreen e = load(0);
        SpriteSet set = e.world.sprites[e.world.playerIndex].spriteSet;
        // Ids map to positions in the set's list: 30 to 29 and 36 to 35, then 50 to 36, while 29
        // is absent and gives -1, so the listed ids are not contiguous.
        assertEquals(29, set.getTypeIndex((short) 30));
        assertEquals(35, set.getTypeIndex((short) 36));
        assertEquals(36, set.getTypeIndex((short) 50));
        assertEquals(-1, set.getTypeIndex((short) 29));
        // the hero's swim animation: frames advance with the counter, then the last one holds
        int anim = set.getAnimation(0, 1);
        int last = set.getFrameCount(0, anim) - 1;
        assertTrue(last > 0);
        assertEquals(0, set.getFrame(0, anim, (short) 0));
        int prev = 0;
        // Across 200 ticks each frame equals or follows the one before, so the animation never
        // wraps; ending on the last frame shows that it holds there.
        for (short t = 0; t < 200; t++) {
            int f = set.getFrame(0, anim, t);
            assertTrue(f == prev || f == prev + 1);
            prev = f;
        }
        assertEquals(last, prev);
        // Box kind 52 is absent from the hero's first swim frame.
        assertEquals(-1, set.findHitBox(0, anim, (short) 0, 52));
        // every type a world places carries a body box (50) with a size in every frame of every action
        SpriteSet all = new SpriteSet(null);
        // The ids are copied element by element into a short array because load takes shorts.
        short[] ids = new short[GameConfig.SPRITE_IDS.length];
        for (int k = 0; k < ids.length; k++) {
            ids[k] = GameConfig.SPRITE_IDS[k];
        }
        all.load(ids.length, ids);
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == 12 || ids[k] == 13) {
                continue; // hit and pick-up effects only
            }
            // Actions 0 through 32 inclusive, each mapped to an animation by getAnimation.
            for (int a = 0; a <= 32; a++) {
                int an = all.getAnimation(k, a);
                for (short f = 0; f < all.getFrameCount(k, an); f++) {
                    int b = all.findHitBox(k, an, f, 50);
                    String where = "type " + ids[k] + " action " + a + " frame " + f;
                    assertTrue(where, b >= 0);
                    assertTrue(where, all.getHitWidth(k, an, f, b) > 0 && all.getHitHeight(k, an, f, b) > 0);
                }
            }
        }
    }

    /** Stage 0 (background 0): x stays in 20..220, y in cameraY+5..cameraY+148, no overshoot. */
    @Test
    public void moveSpriteTowardClamps() {
        GameScreen e = load(0);
        int p = e.world.playerIndex;
        Sprite s = e.world.sprites[p];
        // The vertical limits are relative to cameraY, so it is read once and every target is
        // built from it.
        int cam = e.cameraY;
        s.x = 25;
        s.y = cam + 50;
        // 25 minus 10 would be 15, so x is clamped to 20; the call still returns true.
        assertTrue(e.moveSpriteToward(p, 0, cam + 50, 10));
        assertEquals(20, s.x);
        s.x = 215;
        e.moveSpriteToward(p, 300, cam + 50, 10);
        assertEquals(220, s.x);
        s.x = 100;
        s.y = cam + 10;
        e.moveSpriteToward(p, 100, cam - 50, 10);
        // cam+10 minus 10 would reach cam+0, so y is clamped to cam+5; likewise cam+145 plus 10 is
        // clamped to cam+148 below.
        assertEquals(cam + 5, s.y);
        s.y = cam + 145;
        e.moveSpriteToward(p, 100, cam + 300, 10);
        assertEquals(cam + 148, s.y);
        s.y = cam + 50;
        assertTrue(e.moveSpriteToward(p, 130, cam + 60, 5));
        // The step is shared between the axes, not 5 on each: an offset of 30 by 10 moves x by 4
        // and y by 1.
        assertEquals(104, s.x);
        assertEquals(cam + 51, s.y);
        // From 104 a 5-pixel step would pass 106, so the sprite stops on the target and the call
        // returns false once it is reached.
        assertFalse(e.moveSpriteToward(p, 106, cam + 51, 5));
        assertEquals(106, s.x);
    }

    /**
     * Stage 5 (goals 4/2/1, bonus group SCORE_TABLE[4..7]): the hero reaches the end unit with 4/4, 1/2, 1/1
     * collected and no damage; the tally pays goals 10 and 16 and the no-damage bonus, then the next
     * stage opens and the paid cap stays.
     */
    @Test
    public void resultPaysBonusPerGoalMet() {
        GameScreen e = load(5);
        GameHarness.frame();
        // With stage 5 selected and 5 unlocked, advancing to stage 6 can be measured after the
        // tally.
        c.selectedStage = 5;
        c.unlockedStages = 5;
        c.currentLevel = 1;
        StageManager w = e.world;
        Sprite hero = w.sprites[w.playerIndex];
        Sprite end = unitWithPickup(w, 11);
        // Against goals 4/2/1 the counters meet goals 10 and 16 but miss goal 11 (1 of 2).
        e.collected10 = 4;
        e.collected11 = 1;
        e.collected16 = 1;
        e.score = 500;
        // Puts the camera one screen above the bottom of the world so the end unit is in view.
        e.cameraY = w.worldHeight * 16 - 160;
        hero.x = end.x;
        hero.y = end.y;
        for (int i = 0; i < 5 && e.nextState != 46; i++) {
            GameHarness.frame();
        }
        assertEquals(46, e.nextState);
        // SCORE_TABLE[5], the goal 11 bonus, is left out because that goal was missed.
        int bonus = GameConfig.SCORE_TABLE[4] + GameConfig.SCORE_TABLE[6] + GameConfig.SCORE_TABLE[7];
        // Bonus may be partly moved into score while the tally runs, so the sum of what remains
        // and what was added always equals the full bonus.
        assertEquals(bonus, e.bonusScore + e.score - 500);
        // Two confirms finish the tally and leave the whole bonus in score.
        GameHarness.press(-6);
        GameHarness.press(-6);
        assertEquals(500 + bonus, e.score);
        // A third confirm and one frame leave the result screen for the stage map (state 3).
        GameHarness.press(-6);
        GameHarness.frame();
        assertEquals(3, GameCanvas.currentState);
        assertEquals(6, c.selectedStage);
        assertEquals(6, c.unlockedStages);
        assertEquals(1, c.currentLevel);
        // Byte 1 of record 1 holds the unlock count, which is saved as 6.
        assertEquals(6, GameCanvas.recordStore.read(1)[1]);
    }

    /** Game over (43) in an endless mode, confirm: the score enters its own table, order kept, last dropped. */
    @Test
    public void highScoreEntersTheTableOfItsMode() {
        // Mode -1 writes to scores and names, mode -2 to altScores and altNames; each round starts
        // its own table at 900..100 and the other at 50..10.
        for (int m = -1; m >= -2; m--) {
            int[] own = { 900, 700, 500, 300, 100 };
            int[] other = { 50, 40, 30, 20, 10 };
            c.scores = m == -1 ? own.clone() : other.clone();
            c.altScores = m == -1 ? other.clone() : own.clone();
            String[] names = { "A", "B", "C", "D", "E" };
            c.names = names.clone();
            c.altNames = names.clone();
            GameScreen e = load(m);
            e.currentState = 43;
            GameHarness.frame();
            e.world.sprites[e.world.playerIndex].hp = 0;
            // The score is set after the game-over frame and before the confirm that enters it.
            e.score = 700;
            GameHarness.press(-6);
            GameHarness.frame();
            assertEquals(-9, GameCanvas.currentState);
            // 700 ties the existing 700 and goes below it, into slot 2; 100 falls off the end.
            assertEquals(2, c.selectedSlot);
            // slotGroup is 0 for mode -1 and 1 for mode -2.
            assertEquals(m == -1 ? 0 : 1, c.slotGroup);
            int[] table = m == -1 ? c.scores : c.altScores;
            String[] tableNames = m == -1 ? c.names : c.altNames;
            assertArrayEquals(new int[] { 900, 700, 700, 500, 300 }, table);
            // The new slot holds an empty name for the player to enter; later names shift down and
            // "E" is dropped.
            assertArrayEquals(new String[] { "A", "B", "", "C", "D" }, tableNames);
            assertArrayEquals(other, m == -1 ? c.altScores : c.scores);
            c.selectedSlot = -1;
        }
        // The default tables are restored so later tests on the shared canvas see the standard
        // rankings.
        c.scores = new int[] { 8000, 7000, 6000, 5000, 4000 };
        c.altScores = new int[] { 10000, 8000, 6000, 5000, 4000 };
        c.names = new String[] { "COM", "COM", "COM", "COM", "COM" };
        c.altNames = c.names.clone();
    }
}
