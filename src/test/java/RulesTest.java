import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key mapping, the progress store and the paid/unpaid outcomes of the message screens. */
public class RulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.start();
    }

    /** Main menu outside the game: a state whose exit and entry are harmless and loads the map tiles. */
    static void toMenu() {
        c.dialogShown = false;
        GameCanvas.inGame = false;
        GameHarness.go(-4);
    }

    @After
    public void restoreProgress() {
        GameCanvas.smsSent = false;
        c.currentLevel = 1;
        c.lives = 2;
        c.remainingTries = 2;
        c.unlockedStages = 0;
        c.selectedSlot = -1;
        c.saveProgress();
    }

    @Test
    public void keysMapToDirectionsAndSoftKeys() {
        toMenu();
        int[][] map = { { -1, 2 }, { 50, 2 }, { -2, 8 }, { 56, 8 }, { -3, 4 }, { 52, 4 }, { -4, 6 }, { 54, 6 },
                { -6, 10 }, { -5, 10 }, { -7, 3 }, { 53, 5 }, { 42, 42 } };
        for (int i = 0; i < map.length; i++) {
            assertEquals("raw " + map[i][0], map[i][1], KeyMapper.mapKeyCode(map[i][0]));
        }
    }

    /** In the ranking (-9) digits reach the name entry as letters: '8' picks T (19), Down still moves by one. */
    @Test
    public void rankingTakesDigitsUnmapped() {
        toMenu();
        GameHarness.go(-9);
        GameHarness.frames(10);
        c.slotGroup = 0;
        c.selectedSlot = 0;
        c.names[0] = "";
        GameHarness.press(56);
        assertEquals(19, c.charIndex);
        GameHarness.press(-2);
        assertEquals(20, c.charIndex);
        c.names[0] = "COM";
    }

    @Test
    public void saveStoreCreatesReplacesAndReadsMissingAsNull() {
        SaveStore s = new SaveStore("RulesTestStore");
        assertNull("missing store", s.read(1));
        s.write(1, new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, s.read(1));
        assertNull("missing record", s.read(2));
        s.write(1, new byte[] { 9, 8 });
        assertArrayEquals(new byte[] { 9, 8 }, s.read(1));
    }

    /** A truncated "Game" record read back (map, back key) clears the unlock count and is rewritten whole. */
    @Test
    public void truncatedRecordIsClearedAndRewritten() throws Exception {
        toMenu();
        GameHarness.go(3);
        c.unlockedStages = 7;
        GameCanvas.recordStore.write(1, new byte[] { c.volume, 5, 1, 2, 2, 0, 0 });
        GameHarness.press(-7);
        assertEquals(0, c.unlockedStages);
        assertEquals(-4, GameCanvas.currentState);
        byte[] rec = new SaveStore("Game").read(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        in.skipBytes(1);
        assertEquals(0, in.readByte());
        in.skipBytes(3);
        for (int i = 0; i < 5; i++) {
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readUTF();
        }
        assertEquals(0, in.available());
    }

    /** Opens message k, answers yes and runs the send frame; returns with sending under way. */
    static void answerYes(int k) {
        toMenu();
        c.messageIndex = k;
        GameHarness.go(-11);
        GameHarness.press(-6);
        assertTrue(c.sending);
    }

    @Test
    public void paidMessagesRaiseExactlyTheirReward() {
        for (int k = 0; k < 3; k++) {
            c.currentLevel = 2;
            c.lives = 0;
            c.remainingTries = 0;
            answerYes(k);
            GameCanvas.smsSent = true;
            GameHarness.frames(80);
            GameHarness.frame();
            assertEquals("message " + k, k == 0 ? 3 : 2, c.currentLevel);
            assertEquals("message " + k, k == 1 ? -100 : 0, c.lives);
            assertEquals("message " + k, k == 2 ? -100 : 0, c.remainingTries);
            assertEquals(k == 0 ? 3 : -4, GameCanvas.currentState);
            byte[] rec = GameCanvas.recordStore.read(1);
            assertEquals(c.currentLevel, rec[2]);
            assertEquals(c.lives, rec[3]);
            assertEquals(c.remainingTries, rec[4]);
        }
    }
}
