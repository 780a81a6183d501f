/*
 * Runs a single-thread front end for a 128 by 160 screen. Each loop pass drains queued key events
 * into the current screen's handler. When the static nextState differs from currentState, it runs
 * the old screen's unload and the new screen's enter, then updates, repaints, and waits until over
 * 100 ms have passed since the pass began. Screens are integer ids from -11 to 4, and enter,
 * update, paint, input and unload are each a switch over them, so a new screen needs a case in all
 * five. State -5 forwards these calls to the shared GameScreen. Progress and two five-entry score
 * tables are serialised into record 1 of a SaveStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the key-event sink (keyPressed and keyReleased on the event thread) and the
 * frame loop in run. Most fields are screen state written by the loop thread, though hideNotify
 * also writes nextState, menuIndex and the sound fields from the event thread.
 */
public class GameCanvas extends Canvas implements Runnable {
    private Main midlet;
    Display display;
    public static Random random;
    /**
     * Loop flag for run. The constructor sets it through resume, and exitApp clears it through
     * stopLoop, after which run returns at its next check.
     */
    public boolean running;
    // Set by hideNotify/showNotify on the event thread while run polls it, hence volatile.
    public volatile boolean paused;
    /**
     * Frame counter behind every blink, bob and wave. enterState resets it to 0 on each screen
     * change, and updateFrame leaves it unchanged while dialogShown is set.
     */
    public static int frameTick;
    /**
     * Frames since the logo screen began. updateLogo loads "Logo" + (logoIndex / 60 + 1) at each
     * multiple of 60, so index 0 loads Logo1 and index 60 loads Logo2.
     */
    public static int logoIndex;
    private Image titleImage;
    private Image pressImage;
    public Image swipeImage;
    public Image wordImage;
    public Image symbolImage;
    public Image numberImage;
    public Image chuanImage;
    private Image logoImage;
    public Image uiFrameImage;
    public Image uiImage;
    public Image bonusImage;
    public Image bgImage;
    public Image tileImage;
    public Image tileImage1;
    public Image tileImage2;
    public Image trophyImage;
    public Image avatarImage;
    /**
     * Screen requested for the next switch. Handlers only assign it; enterState copies it into
     * currentState after running the matching enter method.
     */
    public static int nextState;
    public static int currentState;
    /**
     * The currentState from before the last change; updatePause returns to it when the quit dialog
     * closes without quitting.
     */
    public int previousState;
    public static ImageLoader imageLoader;
    public static GameScreen gameEngine;
    public TextBox textBox;
    /**
     * 1-based menu cursor; it indexes GameConfig.MAP_POINTS as (menuIndex - 1) * 3.
     */
    public int menuIndex = 1;
    public static SoundPlayer sound;
    public static SaveStore recordStore;
    public Font font;
    public int phase;
    public int loadStep;
    public int waitCount;
    private int keyIndex;
    private int keyCount;
    // queued key events: [n][0] is 1 for pressed, 2 for released; [n][1] is the mapped key
    private int[][] keyBuffer;
    /**
     * Quit-dialog cursor: true highlights the upper row (y 78) and false the lower row (y 97).
     * enterPause starts it false, and when the dialog finishes closing, true ends the level
     * session.
     */
    public boolean quitSelected;
    /**
     * Tracks whether the menu track has been started. On the sound prompt it also doubles as the
     * cursor, with true on the upper row. Code that starts play sets it first and code that stops
     * play clears it, so the checks against it keep the track from being started or stopped twice.
     */
    public boolean soundChoice;
    public byte mode;
    /**
     * Volume 0 to 10 in steps of 2. The volume screen fills volume >> 1 of its five bars, and at 0
     * the menu track is not started.
     */
    public byte volume;
    /**
     * True while a level session is loaded. It switches the menu, story, about and volume screens
     * to their in-level variants and makes releaseGameAssets keep the level. updatePause clears it
     * when the player quits.
     */
    public static boolean inGame;
    /**
     * Start time of the current pass, read by the wait loop in run.
     */
    private static long frameStartMillis;
    public long timestamp;
    /**
     * Text paging handed to TextBox.paint: pageIndex is the page shown, nextPageIndex the page
     * after it (-1 for none), and stepIndex counts toward maxSteps between them. scrollOffset
     * stays 0 in this class.
     */
    public int pageIndex;
    public int nextPageIndex;
    public int stepIndex;
    public int maxSteps;
    public int scrollOffset;
    /**
     * Map cursor, a stage index used as COORD_PAIRS[selectedStage * 2] for x and the next entry
     * for y. handleMapKey keeps it at or below min(19, unlockedStages).
     */
    public byte selectedStage;
    public byte unlockedStages;
    /**
     * Highest stage the map lets the player start. Choosing a higher selectedStage, or mapped key
     * 42 while this is below 19, opens paid message 0, whose reward increments it.
     */
    public byte currentLevel;
    /**
     * Plays left for the menu modes that start the engine with mode -1 (lives) and mode -2
     * (remainingTries). Each start decrements a positive count, and at 0 the paid prompt opens
     * instead. The reward sets -100, which is never decremented and passes the check; it survives
     * writeByte and readByte because it fits a signed byte. From the default 2, the first start
     * goes 2 to 1 and plays, and the second goes 1 to 0 and prompts.
     */
    public byte lives;
    public byte remainingTries;
    /**
     * Map reveal step. Values 0 to 19 mean markers are still being uncovered one by one, 20 to 24
     * are a five-frame handover from the previous stage to the selected one, and 25 means settled
     * with the view locked on selectedStage.
     */
    public byte animStep;
    public int scrollX;
    /**
     * Row of GameText.groups and GameConfig.MAP_POINTS used for the front menu. Page 0 is the main
     * list; page 1 is drawn over the tiled map, with its first item hidden while unlockedStages is
     * 0.
     */
    public byte menuPage;
    /**
     * Action that updateMenu carries out when the closing slide ends. handleMenuKey picks a value
     * from 0 to 10 from the selected item and page.
     */
    public byte menuAction;
    /**
     * Menu slide timer. It counts 6 down to 1 while items slide in, sits at 0 while the menu takes
     * keys, runs -1 down to -6 while items slide out, and below -6 the action runs. Starting from
     * -1 that gives six frames of sliding, then the action on the seventh.
     */
    public byte menuTimer;
    /**
     * Drawn cursor position. drawMenuItem moves it 2 px per frame toward the selected item's
     * MAP_POINTS entry and snaps to it once within 2 px.
     */
    public short targetX;
    public short targetY;
    /**
     * Open and close counter whose range depends on the screen. It runs 1 to 10 for the story,
     * about, volume and ranking slides; 10 down to 0, then -1 to -10, for the level-intro bars;
     * and 1 to 13 for the quit dialog.
     */
    byte transition;
    static final byte keyBufferSize = 6;
    static final byte transitionFull = 10;
    /**
     * Level-intro variant 1 to 6. It picks GameText.storyPages[chapterType - 1], the layout, and
     * the screen the intro leads to when it closes.
     */
    byte chapterType;
    Sprite compassSprite;
    Sprite[] sprites;
    SpriteSet spriteSet;
    SpriteSet spriteSet2;
    /**
     * Two five-row score tables with matching name arrays. slotGroup picks which pair the ranking
     * shows, and saveProgress stores all twenty entries.
     */
    int[] scores;
    int[] altScores;
    String[] names;
    String[] altNames;
    /**
     * Ranking row under name entry, or -1 while the tables are only browsed. handleNameEntryKey
     * edits this row of the table slotGroup selects.
     */
    byte selectedSlot = -1;
    byte slotGroup = 0;
    boolean dialogShown = false;
    boolean pendingResume = false;
    boolean skipSleep = false;
    int wavePhase = 0;
    boolean waveDirection = false;
    short timer = 0;
    /**
     * 1-based position of the next character in the name being entered. Keys 4, 5 and 6 leave it
     * at the name length plus 1, and the cursor is drawn 7 px further right per step.
     */
    byte cursorLength = 0;
    /**
     * Name-entry confirmation: 0 hides the panel, 1 highlights the confirm row and 2 the back row.
     */
    byte confirmChoice = 0;
    /**
     * Index into GameText.letters of the character currently offered at the cursor.
     */
    int charIndex = 0;
    int copiedScore = 0;
    String inputText = "";
    /**
     * Frames of the send progress. It is 80 when sending starts and is counted down to 0, at which
     * point the reward is applied.
     */
    int sendTimer;
    boolean sending;
    /**
     * Prompt cursor on the message screen. True highlights the left box, where key 10 starts the
     * send.
     */
    public boolean selectYes;
    public static final String[] messages;
    /**
     * Frames left before message 3 closes by itself, with the same result as declining; -1 for
     * every other message. It only counts down while nothing is being sent.
     */
    public short countdown;
    public static boolean smsSent;
    /**
     * Selects which entry of messages the prompt shows and which reward updateMessage grants, 0 to
     * 4.
     */
    public int messageIndex = 0;
    public Image countdownImage;

    /**
     * Builds the shared engine, image loader and text box, and loads the four images every screen
     * draws from. None of the unload methods clear those four, so they last as long as the canvas.
     */
    public GameCanvas(Main midlet, Display display) {
        super();
        // Default tables. loadProgress overwrites them when record 1 exists; otherwise
        // saveProgress stores these values as the first record.
        this.scores = new int[] { 8000, 7000, 6000, 5000, 4000 };
        this.altScores = new int[] { 10000, 8000, 6000, 5000, 4000 };
        this.names = new String[] { "COM", "COM", "COM", "COM", "COM" };
        this.altNames = new String[] { "COM", "COM", "COM", "COM", "COM" };
        this.pageIndex = 0;
        this.nextPageIndex = -1;
        this.stepIndex = 0;
        this.maxSteps = 0;
        this.scrollOffset = 0;
        this.selectedStage = 0;
        this.unlockedStages = 0;
        this.currentLevel = 1;
        this.lives = 2;
        this.remainingTries = 2;
        this.animStep = 0;
        this.scrollX = 0;
        this.menuPage = 0;
        this.menuAction = 0;
        this.menuTimer = 0;
        this.targetX = 0;
        this.targetY = 50;
        this.transition = 0;
        this.chapterType = 0;
        this.selectedSlot = -1;
        this.slotGroup = 0;
        this.dialogShown = false;
        this.pendingResume = false;
        this.skipSleep = false;
        this.wavePhase = 0;
        this.waveDirection = false;
        this.timer = 0;
        this.cursorLength = 0;
        this.confirmChoice = 0;
        this.charIndex = 0;
        this.copiedScore = 0;
        this.inputText = "";
        this.messageIndex = 0;
        this.display = display;
        this.midlet = midlet;
        // currentState -1 matches no case, so the first exitState unloads nothing. nextState -2
        // makes the first enterState start the logo sequence.
        GameCanvas.currentState = -1;
        GameCanvas.nextState = -2;
        this.keyCount = 0;
        // Any events past keyBufferSize in one frame are dropped.
        this.keyBuffer = new int[keyBufferSize][2];
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.imageLoader = new ImageLoader();
        GameCanvas.inGame = false;
        this.textBox = new TextBox();
        this.setFullScreenMode(true);
        GameCanvas.random = new Random();
        GameCanvas.gameEngine = new GameScreen(this);
        this.mode = 0;
        this.wordImage = GameCanvas.imageLoader.load("word");
        this.symbolImage = GameCanvas.imageLoader.load("fuhao");
        this.numberImage = GameCanvas.imageLoader.load("number");
        this.swipeImage = GameCanvas.imageLoader.load("shuapin");
        this.resume();
    }

    public void resetState() {
    }

    public void resume() {
        this.running = true;
        this.paused = false;
    }

    public void stopLoop() {
        this.running = false;
    }

    /**
     * Called when the canvas is hidden. Setting paused stops run from doing frames. The rest stops
     * the music and, in a level, routes the player back to the in-level menu.
     */
    protected void hideNotify() {
        this.paused = true;
        if (GameCanvas.inGame) {
            // Reset so the in-level menu reopens on its first item.
            this.menuIndex = 1;
            // The message screen and engine next states 40 and 44 are left as they are. Any other
            // in-level screen is sent to -4, which shows the in-level menu because inGame is set.
            if (GameCanvas.currentState != -11 && (GameCanvas.currentState != -5 || (GameCanvas.gameEngine.nextState != 40 && GameCanvas.gameEngine.nextState != 44))) {
                GameCanvas.nextState = -4;
                // When the engine is heading to state 46, the score is rolled back to startScore
                // before the menu opens.
                if (GameCanvas.gameEngine.nextState == 46) {
                    GameCanvas.gameEngine.score = GameCanvas.gameEngine.startScore;
                }
                if (this.soundChoice) {
                    this.soundChoice = false;
                    GameCanvas.sound.stop();
                    GameCanvas.sound.reset();
                }
            } else if (GameCanvas.currentState == -5 && GameCanvas.gameEngine.nextState == 40) {
                // Here the game screen stays, and pendingResume records that the canvas was hidden
                // while the engine was heading to state 40.
                this.pendingResume = true;
            }
        } else if ((GameCanvas.currentState == 4 || GameCanvas.currentState == -4 || GameCanvas.currentState == 3 || GameCanvas.currentState == 0 || GameCanvas.currentState == 1 || GameCanvas.currentState == -8 || GameCanvas.currentState == -9 || GameCanvas.currentState == 2) && this.soundChoice) {
            this.dialogShown = true;
            this.soundChoice = false;
            GameCanvas.sound.stop();
            GameCanvas.sound.reset();
        }
    }

    /**
     * Each time the canvas is shown, the old player is closed and a new SoundPlayer(1, 2) is built
     * with the current volume. Music restarts only where a screen's enter step, the volume screen
     * or the key-10 prompt calls play.
     */
    protected void showNotify() {
        this.paused = false;
        if (GameCanvas.sound != null) {
            GameCanvas.sound.close();
        }
        GameCanvas.sound = null;
        GameCanvas.sound = new SoundPlayer(1, 2);
        GameCanvas.sound.setVolume(this.volume);
    }

    /**
     * Each pass runs input first, so key-driven changes of nextState take effect in the same pass.
     * exitState runs before enterState because enterState overwrites the currentState that
     * exitState switches on. Update and paint follow, and serviceRepaints waits for paint to
     * finish, so the frame is drawn before the wait starts.
     */
    public void run() {
        while (this.running) {
            // While paused the loop body does nothing; hideNotify and showNotify toggle this flag
            // from the event thread.
            if (!this.paused) {
                GameCanvas.frameStartMillis = System.currentTimeMillis();
                this.processInput();
                this.exitState();
                this.enterState();
                this.updateFrame();
                this.repaint();
                // A failure in serviceRepaints is swallowed and the loop carries on to the next
                // pass.
                try {
                    this.serviceRepaints();
                } catch (Exception ex) {
                }
                // The wait yields instead of sleeping, re-reading the clock until more than 100 ms
                // have passed since frameStartMillis. With skipSleep set, passes run back to back.
                if (!this.skipSleep) {
                    Thread.yield();
                    // hold each frame for at least 100 ms
                    while (System.currentTimeMillis() - GameCanvas.frameStartMillis <= 100L) {
                        Thread.yield();
                    }
                }
            }
        }
    }

    /**
     * Applies a pending screen change by calling the new screen's enter method. It then moves
     * currentState along, so the update and paint later in the same pass already use the new
     * screen.
     */
    public void enterState() {
        // While nextState is -5, the engine's own enterState runs on every pass, before the
        // equality check below, so engine-level state changes are handled while the canvas screen
        // stays at -5. On the pass that first switches to -5, it runs before enterGame.
        if (GameCanvas.nextState == -5 && GameCanvas.gameEngine != null) {
            GameCanvas.gameEngine.enterState();
        }
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        // Reset so every screen's blink and wave cycles start from frame 0.
        GameCanvas.frameTick = 0;
        switch (GameCanvas.nextState) {
            case -11:
                this.enterMessage();
                break;
            case -10:
                this.enterSoundPrompt();
                break;
            case -9:
                this.enterRanking();
                break;
            case -8:
                this.enterAbout();
                break;
            case -7:
                this.initNoop();
                break;
            case -6:
                this.enterPause();
                break;
            case -5:
                this.enterGame();
                break;
            case -4:
                this.loadMenu();
                break;
            case -3:
                this.initGameVars();
                break;
            case -2:
                this.enterLogo();
                break;
            case 0:
                this.enterTitle();
                break;
            case 1:
                this.enterStory();
                break;
            case 2:
                this.enterVolume();
                break;
            case 3:
                this.startMusic();
                break;
            case 4:
                this.enterLevelIntro();
                break;
        }
        // Set after the enter method runs, so enter methods still see the old currentState.
        this.previousState = GameCanvas.currentState;
        GameCanvas.currentState = GameCanvas.nextState;
    }

    /**
     * Runs the update of currentState, which may set nextState. That change is applied at the next
     * pass's switch step, after processInput has already handed that pass's keys to the old
     * screen. dialogShown skips both the update and the frame counter.
     */
    public void updateFrame() {
        if (!this.dialogShown) {
            // frameTick runs from 1 to 25200 and then restarts at 0. Because 25200 is a multiple
            // of 2, 4, 6, 8, 10 and 60, the modulo cycles used for blinks and waves keep their
            // phase across the restart, with one phase shown twice.
            if (GameCanvas.frameTick < 25200) {
                ++GameCanvas.frameTick;
            }
            else {
                GameCanvas.frameTick = 0;
            }
            switch (GameCanvas.currentState) {
                case -11: {
                    this.updateMessage();
                    break;
                }
                case -10: {
                    this.updateSoundPrompt();
                    break;
                }
                case -9: {
                    this.updateRankingIntro();
                    break;
                }
                case -8: {
                    this.updateAbout();
                    break;
                }
                case -7: {
                    this.exitApp();
                    break;
                }
                case -6: {
                    this.updatePause();
                    break;
                }
                case -5: {
                    this.updateGameEngine();
                    break;
                }
                case -4: {
                    this.updateMenu();
                    break;
                }
                case -3: {
                    this.startLoading();
                    break;
                }
                case -2: {
                    this.updateLogo();
                    break;
                }
                case 0: {
                    this.updateTitle();
                    break;
                }
                case 1: {
                    this.updateStory();
                    break;
                }
                case 2: {
                    this.updateVolumeIntro();
                    break;
                }
                case 3: {
                    this.updateScroll();
                    break;
                }
                case 4: {
                    this.updateLevelIntro();
                    break;
                }
            }
        }
    }

    /**
     * Everything is drawn for a fixed 128 by 160 area. The clip is reset here because draw methods
     * leave it set to their last strip or panel.
     */
    protected void paint(final Graphics a) {
        a.setClip(0, 0, 128, 160);
        // The resume prompt replaces the whole screen until keyPressed clears dialogShown.
        if (this.dialogShown) {
            a.setColor(744305);
            a.fillRect(0, 0, 128, 160);
            a.setColor(10079487);
            a.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 64, 72, 17);
        }
        else {
            switch (GameCanvas.currentState) {
                case -11: {
                    this.drawMessage(a);
                    break;
                }
                case -10: {
                    this.drawSoundPrompt(a);
                    break;
                }
                case -9: {
                    this.drawRanking(a);
                    break;
                }
                case -8: {
                    this.drawAbout(a);
                    break;
                }
                case -7: {
                    this.drawNoop(a);
                    break;
                }
                case -6: {
                    this.drawConfirmDialog(a);
                    break;
                }
                case -5: {
                    this.drawGameEngine(a);
                    break;
                }
                case -4: {
                    this.drawMenu(a);
                    break;
                }
                case -3: {
                    this.drawLoading(a);
                    break;
                }
                case -2: {
                    this.drawLogo(a);
                    break;
                }
                case 0: {
                    this.drawTitle(a);
                    break;
                }
                case 1: {
                    this.drawStory(a);
                    break;
                }
                case 2: {
                    this.drawVolume(a);
                    break;
                }
                case 3: {
                    this.drawLevelMap(a);
                    break;
                }
                case 4: {
                    this.drawLevelIntro(a);
                    break;
                }
            }
        }
    }

    /**
     * Unloads the screen being left. It runs only on a pass where a change is pending, and before
     * enterState, so an image the two screens share may be dropped and then reloaded.
     */
    public void exitState() {
        if (GameCanvas.nextState == GameCanvas.currentState) {
            return;
        }
        switch (GameCanvas.currentState) {
            case -11: {
                this.unloadMessage();
                break;
            }
            case -10: {
                this.unloadSoundPrompt();
                break;
            }
            case -9: {
                this.unloadRanking();
                break;
            }
            case -8: {
                this.unloadAbout();
                break;
            }
            case -7: {
                this.unloadNoop();
                break;
            }
            case -6: {
                this.unloadUiImage();
                break;
            }
            case -5: {
                this.releaseGameAssets();
                break;
            }
            case -4: {
                this.unloadImages();
                break;
            }
            case -3: {
                this.unloadLoading();
                break;
            }
            case -2: {
                this.unloadLogo();
                break;
            }
            case 0: {
                this.unloadTitle();
                break;
            }
            case 1: {
                this.unloadStory();
                break;
            }
            case 2: {
                this.unloadVolume();
                break;
            }
            case 3: {
                this.unloadLevelMap();
                break;
            }
            case 4: {
                this.unloadLevelIntro();
                break;
            }
        }
    }

    /**
     * Called on the event thread. Events are only queued here; processInput acts on them on the
     * game thread. All three hold the canvas lock, so the queue is never read half-written or
     * cleared over a new event.
     */
    public synchronized void keyPressed(final int a) {
        // While the resume prompt is up, presses are not queued. Only key 10 dismisses it,
        // restarting the menu track if volume is above 0.
        if (this.dialogShown) {
            if (KeyMapper.mapKeyCode(a) == 10) {
                if (this.volume > 0) {
                    this.soundChoice = true;
                    GameCanvas.sound.selectSound(0);
                    GameCanvas.sound.play(-1);
                }
                this.dialogShown = false;
            }
        }
        else if (this.keyCount < keyBufferSize) {
            // The key is mapped at queue time, so processInput and every handler see KeyMapper
            // values, not raw key codes.
            this.keyBuffer[this.keyCount][0] = 1;
            this.keyBuffer[this.keyCount++][1] = KeyMapper.mapKeyCode(a);
        }
    }

    /**
     * Releases are queued even while the resume prompt is up, unlike presses; processInput hands
     * them to the screen's release handler.
     */
    public synchronized void keyReleased(final int a) {
        if (this.keyCount < keyBufferSize) {
            this.keyBuffer[this.keyCount][0] = 2;
            this.keyBuffer[this.keyCount++][1] = KeyMapper.mapKeyCode(a);
        }
    }

    /**
     * Dispatch switches on currentState read once at the start. If a handler sets nextState, the
     * remaining events of the same pass still go to the same screen's handlers. States -3 and -7
     * have no case, so their events are discarded when keyCount is reset at the end.
     */
    public synchronized void processInput() {
        this.keyIndex = 0;
        switch (GameCanvas.currentState) {
            case -11: {
                // Each iteration consumes one event, with keyIndex post-incremented inside the
                // handler call's argument.
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleMessageKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleMessageKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -10: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleSoundPromptKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleSoundKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -9: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleNameEntryKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleNameKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -8: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleAboutKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleAboutKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -6: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleConfirmKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleConfirmKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            // In a level, presses and releases are forwarded to GameScreen.keyPressed and
            // GameScreen.keyReleased.
            case -5: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleGameEngineKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleGameEngineKeyRelease(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -4: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleMenuKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleEmptyKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case -2: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.skipLogo(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleEmptyKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case 0: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleTitleSelect(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        // The title has no release handler, so releases are only skipped.
                        ++this.keyIndex;
                    }
                }
                break;
            }
            case 1: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleStoryKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleStoryKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case 2: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleVolumeKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleVolumeKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case 3: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleMapKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleMapKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
            case 4: {
                while (this.keyIndex < this.keyCount) {
                    if (this.keyBuffer[this.keyIndex][0] == 1) {
                        this.handleIntroKey(this.keyBuffer[this.keyIndex++][1]);
                    }
                    else {
                        this.handleIntroKeyNoop(this.keyBuffer[this.keyIndex++][1]);
                    }
                }
                break;
            }
        }
        this.keyCount = 0;
    }

    /**
     * Clips to the given rectangle but never above row top. For example, y 40, height 50 and top
     * 60 give a clip starting at 60 with height 30. With top 100, the remaining height would be
     * -10, so the clip is empty.
     */
    private void clipBelow(final Graphics a, final int x, final int y, final int width, final int height, final int top) {
        if (top > y) {
            if (height - (top - y) > -1) {
                a.setClip(x, top, width, height - (top - y));
            }
            else {
                a.setClip(x, top, width, 0);
            }
        }
        else {
            a.setClip(x, y, width, height);
        }
    }

    /**
     * Draws frameImage through BorderText.drawClipped over a rectangle that grows with offset, and
     * barsImage's upper half along the top edge and lower half along the bottom. offset pushes
     * everything outward, 1 px per unit sideways and 6 px per unit vertically, so the bars leave
     * the screen as it grows. Negative offsets are treated as 0.
     */
    private void drawBorder(final Graphics a, final Image barsImage, final Image frameImage, int offset, final int y) {
        if (offset < 0) {
            offset = 0;
        }
        BorderText.drawClipped(a, frameImage, 0 - offset, 0 - offset * 6, 128 + offset * 2, 160 + offset * 12, 16, 16);
        a.setClip(0, -offset * 6, 128, barsImage.getHeight() / 2);
        a.drawImage(barsImage, 64, -offset * 6, 17);
        // The bottom clip covers the last half-image-height of the screen, shifted down by 6 *
        // offset. The image is drawn a full image height above the screen bottom, so its lower
        // half lands in that clip. For example, with bars 40 px high and offset 0, the clip covers
        // rows 140 to 159 and the image top is at 120.
        a.setClip(0, 160 - barsImage.getHeight() / 2 + offset * 6, 128, barsImage.getHeight() / 2);
        a.drawImage(barsImage, 64, 160 - barsImage.getHeight() / 2 + offset * 6 - barsImage.getHeight() / 2, 17);
    }

    // draws the image in vertical strips, each shifted up and down to form a wave
    public void drawWaveH(final Graphics a, final Image image, int x, int y, final int clipY, final int clipHeight, final int stripWidth, final int amplitude, final int speed) {
        // A negative speed multiplies frameTick, a positive value divides it,
        // and 0 gives one step per frame. amplitude must be above 0 because the phase is taken
        // modulo amplitude * 2.
        if (speed < 0) {
            this.wavePhase = GameCanvas.frameTick * -speed % (amplitude * 2);
        }
        else if (speed > 0) {
            this.wavePhase = GameCanvas.frameTick / speed % (amplitude * 2);
        }
        else {
            this.wavePhase = GameCanvas.frameTick % (amplitude * 2);
        }
        // Folds the phase into a triangle wave from 0 to amplitude. Example amplitude 4, speed 2,
        // frameTick 13: 13 / 2 % 8 = 6, which folds to 8 - 6 = 2 and rises on the next strip.
        if (this.wavePhase > amplitude - 1) {
            this.wavePhase = amplitude * 2 - this.wavePhase;
            this.waveDirection = true;
        }
        else {
            this.waveDirection = false;
        }
        // width / stripWidth + 1 strips cover the leftover pixels. The phase moves by one per strip, which
        // produces the ripple. The clip runs from clipY downward for clipHeight pixels.
        for (int i = 0; i < image.getWidth() / stripWidth + 1; ++i) {
            // The clip and the image move up together by the current phase, so each strip shows
            // the same slice of the image displaced vertically. clipY and clipHeight bound the
            // band that ripples.
            a.setClip(x + i * stripWidth, clipY - this.wavePhase, stripWidth, clipHeight);
            a.drawImage(image, x, y - this.wavePhase, 0);
            // Rising: once past amplitude, the phase reflects, so amplitude + 1 becomes amplitude
            // - 1 and the phase starts falling.
            if (this.waveDirection) {
                ++this.wavePhase;
                if (this.wavePhase > amplitude) {
                    this.wavePhase = amplitude * 2 - this.wavePhase;
                    this.waveDirection = false;
                }
            }
            else {
                // Falling: the phase reflects off 0, so -1 becomes 1 and 0 is drawn once per turn.
                --this.wavePhase;
                if (this.wavePhase < 0) {
                    this.wavePhase = 1;
                    this.waveDirection = true;
                }
            }
        }
    }

    // draws the image in horizontal strips, each shifted left and right to form a wave
    public void drawWaveV(final Graphics a, final Image image, int x, int y, final int clipX, final int clipWidth, final int stripHeight, final int amplitude, final int speed) {
        // Same phase rules as drawWaveH. Here clipX is the clip's left edge, clipWidth its width and
        // stripHeight the strip height.
        if (speed < 0) {
            this.wavePhase = GameCanvas.frameTick * -speed % (amplitude * 2);
        }
        else if (speed > 0) {
            this.wavePhase = GameCanvas.frameTick / speed % (amplitude * 2);
        }
        else {
            this.wavePhase = GameCanvas.frameTick % (amplitude * 2);
        }
        if (this.wavePhase > amplitude - 1) {
            this.wavePhase = amplitude * 2 - this.wavePhase;
            this.waveDirection = true;
        }
        else {
            this.waveDirection = false;
        }
        // One strip per band of stripHeight rows. With the logo's stripHeight of 1, every pixel
        // row gets its own horizontal offset.
        for (int i = 0; i < image.getHeight() / stripHeight + 1; ++i) {
            a.setClip(clipX - this.wavePhase, y + i * stripHeight, clipWidth, stripHeight);
            a.drawImage(image, x - this.wavePhase, y, 0);
            if (this.waveDirection) {
                ++this.wavePhase;
                if (this.wavePhase > amplitude) {
                    this.wavePhase = amplitude * 2 - this.wavePhase;
                    this.waveDirection = false;
                }
            }
            else {
                // Here the phase is clamped at 0 before it turns upward, so 0 is held for two
                // strips at the bottom of each turn.
                --this.wavePhase;
                if (this.wavePhase < 0) {
                    this.wavePhase = 0;
                    this.waveDirection = true;
                }
            }
        }
    }

    /**
     * Enter step of the menu (-4). In a level it only loads the in-level frame image and stops the
     * menu track. Outside a level it starts the track and loads the map tiles and ui images if
     * missing. It also reloads the background and cursor images that unloadImages drops, restarts
     * the slide-in with menuTimer 6, and re-randomises the four rising sprites.
     */
    private void loadMenu() {
        if (GameCanvas.inGame) {
            this.uiFrameImage = GameCanvas.imageLoader.load("ui_kuang2");
            if (this.soundChoice) {
                this.soundChoice = false;
                GameCanvas.sound.stop();
                GameCanvas.sound.reset();
            }
        }
        else {
            if (this.volume > 0 && !this.soundChoice) {
                this.soundChoice = true;
                GameCanvas.sound.selectSound(0);
                GameCanvas.sound.play(-1);
            }
            GameCanvas.gameEngine.aliveTicks = null;
            if (this.uiFrameImage == null) {
                this.uiFrameImage = GameCanvas.imageLoader.load("ui1");
            }
            if (this.uiImage == null) {
                this.uiImage = GameCanvas.imageLoader.load("ui");
            }
            if (this.tileImage == null) {
                this.tileImage = GameCanvas.imageLoader.load("ditu");
            }
            if (this.tileImage1 == null) {
                this.tileImage1 = GameCanvas.imageLoader.load("ditu1");
            }
            if (this.tileImage2 == null) {
                this.tileImage2 = GameCanvas.imageLoader.load("ditu2");
            }
            this.bgImage = GameCanvas.imageLoader.load("ui_bg");
            this.chuanImage = GameCanvas.imageLoader.load("chuan");
            this.menuTimer = 6;
            // The set is built here only if enterTitle has not already built it. Otherwise, the
            // existing sprites just get new random positions and speeds.
            if (this.spriteSet == null) {
                this.spriteSet = new SpriteSet(null);
                this.spriteSet.load(2, new short[] { 8, 9 });
                this.sprites = new Sprite[4];
                this.sprites[0] = new Sprite((short)8, GameCanvas.gameEngine);
                this.sprites[0].setSpriteSet(this.spriteSet);
                this.sprites[0].state = 1;
                this.sprites[0].x = BorderText.randomInt(128);
                // y starts a random distance below the 160-px screen, so the four sprites enter at
                // staggered times.
                this.sprites[0].y = 160 + BorderText.randomInt(150);
                this.sprites[0].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[0].setAnim(1);
                this.sprites[1] = new Sprite((short)8, GameCanvas.gameEngine);
                this.sprites[1].setSpriteSet(this.spriteSet);
                this.sprites[1].state = 1;
                this.sprites[1].x = BorderText.randomInt(128);
                this.sprites[1].y = 160 + BorderText.randomInt(150);
                this.sprites[1].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[1].setAnim(1);
                this.sprites[2] = new Sprite((short)9, GameCanvas.gameEngine);
                this.sprites[2].setSpriteSet(this.spriteSet);
                this.sprites[2].state = 1;
                this.sprites[2].x = BorderText.randomInt(128);
                this.sprites[2].y = 160 + BorderText.randomInt(150);
                this.sprites[2].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[2].setAnim(1);
                this.sprites[3] = new Sprite((short)9, GameCanvas.gameEngine);
                this.sprites[3].setSpriteSet(this.spriteSet);
                this.sprites[3].state = 1;
                this.sprites[3].x = BorderText.randomInt(128);
                this.sprites[3].y = 160 + BorderText.randomInt(150);
                this.sprites[3].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[3].setAnim(1);
            }
            else {
                this.sprites[0].state = 1;
                this.sprites[0].x = BorderText.randomInt(128);
                this.sprites[0].y = 160 + BorderText.randomInt(150);
                this.sprites[0].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[0].setAnim(1);
                this.sprites[1].state = 1;
                this.sprites[1].x = BorderText.randomInt(128);
                this.sprites[1].y = 160 + BorderText.randomInt(150);
                this.sprites[1].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[1].setAnim(1);
                this.sprites[2].state = 1;
                this.sprites[2].x = BorderText.randomInt(128);
                this.sprites[2].y = 160 + BorderText.randomInt(150);
                this.sprites[2].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[2].setAnim(1);
                this.sprites[3].state = 1;
                this.sprites[3].x = BorderText.randomInt(128);
                this.sprites[3].y = 160 + BorderText.randomInt(150);
                this.sprites[3].speed = (byte)(3 + BorderText.randomInt(2));
                this.sprites[3].setAnim(1);
            }
        }
    }

    /**
     * Outside a level, each frame moves the four sprites up by their speed, respawns any sprite
     * that passes y -20 back below the screen, and steps menuTimer. In a level the menu has no
     * animation and only reacts to keys.
     */
    private void updateMenu() {
        if (!GameCanvas.inGame) {
            this.sprites[0].tick();
            this.sprites[0].y -= this.sprites[0].speed;
            if (this.sprites[0].y < -20) {
                this.sprites[0].x = BorderText.randomInt(128);
                this.sprites[0].y = 160 + BorderText.randomInt(150);
                this.sprites[0].speed = (byte)(3 + BorderText.randomInt(2));
            }
            this.sprites[1].tick();
            this.sprites[1].y -= this.sprites[1].speed;
            if (this.sprites[1].y < -20) {
                this.sprites[1].x = BorderText.randomInt(128);
                this.sprites[1].y = 160 + BorderText.randomInt(150);
                this.sprites[1].speed = (byte)(3 + BorderText.randomInt(2));
            }
            this.sprites[2].tick();
            this.sprites[2].y -= this.sprites[2].speed;
            if (this.sprites[2].y < -20) {
                this.sprites[2].x = BorderText.randomInt(128);
                this.sprites[2].y = 160 + BorderText.randomInt(150);
                this.sprites[2].speed = (byte)(3 + BorderText.randomInt(2));
            }
            this.sprites[3].tick();
            this.sprites[3].y -= this.sprites[3].speed;
            if (this.sprites[3].y < -20) {
                this.sprites[3].x = BorderText.randomInt(128);
                this.sprites[3].y = 160 + BorderText.randomInt(150);
                this.sprites[3].speed = (byte)(3 + BorderText.randomInt(2));
            }
            // The opening slide counts down to 0. At 0 nothing changes until handleMenuKey sets
            // the timer to -1.
            if (this.menuTimer > 0) {
                --this.menuTimer;
            }
            else if (this.menuTimer < -6) {
                // the closing animation has finished: carry out the chosen action
                switch (this.menuAction) {
                    // Actions 0 and 1 reopen the menu on page 0 or 1 with a fresh slide-in. Page 1
                    // also reloads saved progress and, with nothing unlocked, puts the cursor on
                    // item 2 because item 1 is hidden.
                    case 0:
                    case 1: {
                        this.menuTimer = 6;
                        this.menuPage = this.menuAction;
                        if (this.menuPage == 1) {
                            this.loadProgress();
                            if (this.unlockedStages == 0) {
                                this.menuIndex = 2;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Continue on the map: the cursor starts at the furthest unlocked stage,
                        // capped at 19, and animStep 0 replays the marker reveal from scroll 0.
                        // The engine's score, lives and five reward flags are reset for a new run.
                        GameCanvas.nextState = 3;
                        this.animStep = 0;
                        this.selectedStage = (byte)Math.min(19, this.unlockedStages);
                        this.scrollX = 0;
                        for (int i = 0; i < 5; ++i) {
                            GameCanvas.gameEngine.rewardArmed[i] = true;
                        }
                        GameCanvas.gameEngine.score = 0;
                        GameCanvas.gameEngine.lives = 0;
                        break;
                    }
                    case 3: {
                        GameCanvas.nextState = 1;
                        break;
                    }
                    case 4: {
                        GameCanvas.nextState = -8;
                        break;
                    }
                    case 5: {
                        GameCanvas.nextState = 2;
                        break;
                    }
                    case 6: {
                        GameCanvas.nextState = -7;
                        break;
                    }
                    case 7: {
                        // Mode -1 start. The count is spent before the check, so the prompt
                        // appears on the start that would take it to 0, and -100 bypasses both
                        // steps.
                        if (this.lives > 0) {
                            --this.lives;
                        }
                        if (this.lives <= 0 && this.lives != -100) {
                            this.messageIndex = 1;
                            GameCanvas.nextState = -11;
                        }
                        else {
                            GameCanvas.gameEngine.mode = -1;
                            GameCanvas.nextState = -5;
                            GameCanvas.gameEngine.score = 0;
                        }
                        // Saved on both branches, so the spent count persists even if the player
                        // never finishes the prompt.
                        this.saveProgress();
                        break;
                    }
                    case 8: {
                        // The ranking always opens on table 0.
                        GameCanvas.nextState = -9;
                        this.slotGroup = 0;
                        break;
                    }
                    case 9: {
                        GameCanvas.nextState = 4;
                        // New game (page 1, item 2). handleMenuKey has already zeroed
                        // unlockedStages and selectedStage in memory without saving, and the
                        // chapter 1 intro ends on the map with a full reveal.
                        this.chapterType = 1;
                        GameCanvas.gameEngine.score = 0;
                        GameCanvas.gameEngine.lives = 0;
                        for (int i = 0; i < 5; ++i) {
                            GameCanvas.gameEngine.rewardArmed[i] = true;
                        }
                        break;
                    }
                    case 10: {
                        // Same rule as action 7, applied to remainingTries for engine mode -2,
                        // with message 2 as the prompt.
                        if (this.remainingTries > 0) {
                            --this.remainingTries;
                        }
                        if (this.remainingTries <= 0 && this.remainingTries != -100) {
                            this.messageIndex = 2;
                            GameCanvas.nextState = -11;
                        }
                        else {
                            GameCanvas.gameEngine.mode = -2;
                            GameCanvas.nextState = -5;
                            GameCanvas.gameEngine.score = 0;
                        }
                        this.saveProgress();
                        break;
                    }
                }
            }
            else if (this.menuTimer < 0) {
                // Closing slide, one step per frame until the timer passes -6.
                --this.menuTimer;
            }
        }
    }

    /**
     * Each row of GameConfig.MAP_POINTS[page] holds three values per item: label x, label y (also
     * the cursor y), and cursor x. timer is menuTimer and length the animation length (6).
     */
    private void drawMenuItem(final Graphics a, final int page, final int timer, final int length) {
        // The cursor eases toward the item's cursor x. For example, targetX 10 heading to 17 goes
        // 12, 14, 16, then snaps to 17 because 16 is within 2.
        if (this.targetX > GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 2] + 2) {
            this.targetX -= 2;
        }
        else if (this.targetX < GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 2] - 2) {
            this.targetX += 2;
        }
        else {
            this.targetX = GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 2];
        }
        if (this.targetY > GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 1] + 2) {
            this.targetY -= 2;
        }
        else if (this.targetY < GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 1] - 2) {
            this.targetY += 2;
        }
        else {
            this.targetY = GameConfig.MAP_POINTS[page][(this.menuIndex - 1) * 3 + 1];
        }
        // Gives 0, 0, 1, 1 over four frames, choosing one of two 14-px frames of chuanImage for
        // the cursor.
        final byte b = (byte)(GameCanvas.frameTick % 4 / 2);
        if (this.menuPage != 1) {
            a.setClip(this.targetX, this.targetY - 6, 14, 14);
            a.drawImage(this.chuanImage, this.targetX - b * 14, this.targetY - 6, 0);
        }
        for (int i = 0; i < GameText.groups[page].length; ++i) {
            // Item 0 of page 1 is skipped while nothing is unlocked. No item is drawn while timer
            // still equals length, which is the first frame of the slide-in.
            if ((i != 0 || this.unlockedStages != 0 || page != 1) && timer < length) {
                // Slide offset. Even items sit to the right while opening (timer above 0) and move
                // left while closing (timer below 0); odd items mirror that. The distance is
                // divided before multiplying, so it is truncated. For example, with label x 64, an
                // 80-px word image and length 6, (128 - 64 + 40) / 6 = 17, giving 85 px at timer 5
                // and 17 at timer 1.
                int slide;
                if (i % 2 == 0) {
                    slide = (128 - GameConfig.MAP_POINTS[page][i * 3] + this.wordImage.getWidth() / 2) / length * timer;
                }
                else {
                    slide = -((GameConfig.MAP_POINTS[page][i * 3] + this.wordImage.getWidth() / 2) / length * timer);
                }
                // Only a settled, highlighted item waves. wordImage is a column of 14-px text
                // rows, and groups[page][i] picks the row.
                if (timer == 0 && this.menuIndex == i + 1) {
                    this.drawWaveH(a, this.wordImage, GameConfig.MAP_POINTS[page][i * 3] - this.wordImage.getWidth() / 2, GameConfig.MAP_POINTS[page][i * 3 + 1] - GameText.groups[page][i] * 14, GameConfig.MAP_POINTS[page][i * 3 + 1], 14, 4, 4, 0);
                }
                else {
                    a.setClip(GameConfig.MAP_POINTS[page][i * 3] - this.wordImage.getWidth() / 2 + slide, GameConfig.MAP_POINTS[page][i * 3 + 1], this.wordImage.getWidth(), 14);
                    a.drawImage(this.wordImage, GameConfig.MAP_POINTS[page][i * 3] + slide, GameConfig.MAP_POINTS[page][i * 3 + 1] - GameText.groups[page][i] * 14, 17);
                }
            }
        }
    }

    private void drawMenu(final Graphics a) {
        // In a level, the menu is a list drawn over the frozen game frame: a frame panel, a
        // highlight bar, and one 14-px wordImage row per GameText.ids entry, 20 px apart.
        if (GameCanvas.inGame) {
            GameCanvas.gameEngine.paintFrame(a);
            final int n = 4;
            final int n2 = 6;
            BorderText.drawClipped(a, this.uiFrameImage, n, n2, 120, 147, 16, 16);
            a.setColor(9622015);
            // The bar's top is 11 + 20 * menuIndex, which equals the label top 31 + 20 *
            // (menuIndex - 1) of the highlighted row.
            a.fillRect(n + 7, n2 + 5 + this.menuIndex * 20, 106, 16);
            for (byte b = 0; b < GameText.ids.length; ++b) {
                // The highlighted row ripples only while nextState is -4, so it stays still while
                // drawConfirmDialog paints this menu under the quit dialog.
                if (this.menuIndex == b + 1 && GameCanvas.nextState == -4) {
                    this.drawWaveH(a, this.wordImage, n + 60 - this.wordImage.getWidth() / 2, n2 + 25 + b * 20 - 14 * GameText.ids[b], n2 + 25 + b * 20, 14, 4, 4, 0);
                }
                else {
                    a.setClip(n, n2 + 25 + b * 20, 120, 14);
                    a.drawImage(this.wordImage, n + 60, n2 + 25 + b * 20 - 14 * GameText.ids[b], 17);
                }
            }
        }
        else {
            if (this.menuPage == 1) {
                // Page 1 draws the map background without scrolling, with enough tiles to cover
                // 160 px in each direction plus two spare.
                for (int i = 0; i < 160 / this.tileImage.getWidth() + 2; ++i) {
                    for (int j = 0; j < 160 / this.tileImage.getHeight() + 2; ++j) {
                        a.drawImage(this.tileImage, i * this.tileImage.getWidth(), j * this.tileImage.getHeight(), 20);
                    }
                }
                for (int k = 0; k < GameConfig.TOP_TILES.length; k += 2) {
                    a.drawImage(this.tileImage1, GameConfig.TOP_TILES[k], GameConfig.TOP_TILES[k + 1], 0);
                }
                for (int l = 0; l < GameConfig.BOTTOM_TILES.length; l += 2) {
                    a.drawImage(this.tileImage2, GameConfig.BOTTOM_TILES[l], GameConfig.BOTTOM_TILES[l + 1], 0);
                }
            }
            else {
                // Page 0 draws the background's middle band (rows 46 to 100) still. Two drawWaveH
                // calls then redraw the band above (clip rows 0 to 50, 3-px strips, amplitude 3)
                // and the band below (from row 100, 5-px strips, amplitude 1) with ripples.
                a.setClip(0, 46, 128, 55);
                a.drawImage(this.bgImage, 0, 0, 0);
                this.drawWaveH(a, this.bgImage, 0, 0, 0, 50, 3, 3, 2);
                this.drawWaveH(a, this.bgImage, 0, 0, 100, 120, 5, 1, 3);
                for (int n4 = 0; n4 < 4; ++n4) {
                    this.sprites[n4].draw(a, 0, 0);
                }
            }
            this.drawMenuItem(a, this.menuPage, this.menuTimer, 6);
            // Only the continue action (2) pushes the border outward while closing, as -menuTimer
            // grows from 1 to 7. During the slide-in -menuTimer is negative, and drawBorder treats
            // that as 0.
            if (this.menuAction == 2) {
                this.drawBorder(a, this.uiFrameImage, this.uiImage, -this.menuTimer, 0);
            }
            else {
                this.drawBorder(a, this.uiFrameImage, this.uiImage, 0, 0);
            }
            a.setClip(0, 0, 128, 14);
            // Clipped to the top 14 px with the image drawn 140 px up, this shows the eleventh
            // 14-px row of wordImage as the screen title.
            a.drawImage(this.wordImage, 64, -140, 17);
        }
        // Arrow 1 shows whenever the menu takes keys. Arrow 2 shows only where key 3 does
        // something: in a level or on page 1.
        if (this.menuTimer == 0 || GameCanvas.inGame) {
            BorderText.drawArrow(a, this.symbolImage, 1);
            if (GameCanvas.inGame || this.menuPage == 1) {
                BorderText.drawArrow(a, this.symbolImage, 2);
            }
        }
    }

    private void unloadImages() {
        this.chuanImage = null;
        this.bgImage = null;
    }

    private void handleMenuKey(final int n) {
        switch (n) {
            // Up wraps from item 1 to the last item of the current list; down (key 8) wraps the
            // other way.
            case 2: {
                if (GameCanvas.inGame) {
                    if (this.menuIndex > 1) {
                        --this.menuIndex;
                    }
                    else {
                        this.menuIndex = GameText.ids.length;
                    }
                }
                else if (this.menuTimer == 0) {
                    if (this.menuIndex > 1) {
                        --this.menuIndex;
                    }
                    else {
                        this.menuIndex = GameText.groups[this.menuPage].length;
                    }
                    // With nothing unlocked, page 1 pins the cursor to item 2 after any move,
                    // since item 1 is hidden.
                    if (this.unlockedStages == 0 && this.menuPage == 1) {
                        this.menuIndex = 2;
                    }
                }
                break;
            }
            case 8: {
                if (GameCanvas.inGame) {
                    if (this.menuIndex < GameText.ids.length) {
                        ++this.menuIndex;
                    }
                    else {
                        this.menuIndex = 1;
                    }
                }
                else if (this.menuTimer == 0) {
                    if (this.menuIndex < GameText.groups[this.menuPage].length) {
                        ++this.menuIndex;
                    }
                    else {
                        this.menuIndex = 1;
                    }
                    if (this.unlockedStages == 0 && this.menuPage == 1) {
                        this.menuIndex = 2;
                    }
                }
                break;
            }
            // Key 3 resumes the level, or on page 1 slides back to page 0 with action 0 and the
            // cursor on item 1.
            case 3: {
                if (GameCanvas.inGame) {
                    GameCanvas.nextState = -5;
                }
                else if (this.menuPage == 1 && this.menuTimer == 0) {
                    this.menuTimer = -1;
                    this.menuAction = 0;
                    this.menuIndex = 1;
                }
                break;
            }
            case 10: {
                if (GameCanvas.inGame) {
                    // In-level list: item 1 resumes, 2 opens the story, 3 about, 4 volume, and 5
                    // the quit dialog.
                    switch (this.menuIndex) {
                        case 1: {
                            GameCanvas.nextState = -5;
                            break;
                        }
                        case 2: {
                            GameCanvas.nextState = 1;
                            break;
                        }
                        case 3: {
                            GameCanvas.nextState = -8;
                            break;
                        }
                        case 4: {
                            GameCanvas.nextState = 2;
                            break;
                        }
                        case 5: {
                            GameCanvas.nextState = -6;
                            break;
                        }
                    }
                }
                else if (this.menuTimer == 0) {
                    // On the front menu, each choice only starts the closing slide, and updateMenu
                    // runs menuAction once it ends. Page 0 items 1 to 8 map to actions 1, 7, 10,
                    // 8, 3, 4, 5 and 6; page 1 items 1 and 2 map to actions 2 and 9.
                    switch (this.menuIndex) {
                        case 1: {
                            if (this.menuPage == 1) {
                                this.menuTimer = -1;
                                this.menuAction = 2;
                                GameCanvas.gameEngine.levelDone = false;
                                // Progress is reloaded so the map shows the saved unlockedStages.
                                this.loadProgress();
                            }
                            else {
                                this.menuTimer = -1;
                                this.menuAction = 1;
                            }
                            break;
                        }
                        case 2: {
                            if (this.menuPage == 1) {
                                // Zeroed in memory only. No save happens here, and the map's back
                                // key reloads the saved values.
                                this.unlockedStages = 0;
                                this.selectedStage = 0;
                                this.menuTimer = -1;
                                this.menuAction = 9;
                            }
                            else {
                                this.menuTimer = -1;
                                this.menuAction = 7;
                            }
                            break;
                        }
                        case 3: {
                            this.menuTimer = -1;
                            this.menuAction = 10;
                            break;
                        }
                        case 4: {
                            this.menuTimer = -1;
                            this.menuAction = 8;
                            break;
                        }
                        case 5: {
                            this.menuTimer = -1;
                            this.menuAction = 3;
                            break;
                        }
                        case 6: {
                            this.menuTimer = -1;
                            this.menuAction = 4;
                            break;
                        }
                        case 7: {
                            this.menuTimer = -1;
                            this.menuAction = 5;
                            break;
                        }
                        case 8: {
                            this.menuTimer = -1;
                            this.menuAction = 6;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    private void handleEmptyKeyNoop(final int n) {
    }

    /**
     * Enter step of the map (3): starts the menu track when volume allows and it is not already
     * on.
     */
    private void startMusic() {
        if (this.volume > 0 && !this.soundChoice) {
            this.soundChoice = true;
            GameCanvas.sound.selectSound(0);
            GameCanvas.sound.play(-1);
        }
    }

    /**
     * Update of the map. While animStep is below 20, the view scrolls toward the marker being
     * revealed, and on arrival that marker is uncovered. Values 20 to 24 just count up, and at 25
     * the view stays locked on selectedStage.
     */
    private void updateScroll() {
        if (this.animStep < 20) {
            // The target scroll centres the marker's x in the 128-px view, clamped to 0 through
            // 112.
            int n = GameConfig.COORD_PAIRS[this.animStep * 2] - 64;
            if (n < 0) {
                n = 0;
            }
            else if (n > 112) {
                n = 112;
            }
            if (this.scrollX < n - 4) {
                this.scrollX += 4;
            }
            else if (this.scrollX > n + 4) {
                this.scrollX -= 4;
            }
            else {
                this.scrollX = n;
                ++this.animStep;
                // The reveal stops at the end of the group of four that contains selectedStage.
                // For example, selectedStage 5 gives a limit of (5 / 4 + 1) * 4 - 1 = 7, so
                // markers 0 to 7 appear and animStep then jumps to 25.
                if (this.animStep > (this.selectedStage / 4 + 1) * 4 - 1) {
                    this.animStep = 25;
                }
            }
        }
        else if (this.animStep < 25) {
            ++this.animStep;
        }
        else {
            this.scrollX = GameConfig.COORD_PAIRS[this.selectedStage * 2] - 64;
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
            else if (this.scrollX > 112) {
                this.scrollX = 112;
            }
        }
    }

    /**
     * Map screen: scrolled tile background and decorations, stage markers up to the reveal step, a
     * bobbing pointer over selectedStage, an optional banner, and both soft-key arrows.
     */
    private void drawLevelMap(final Graphics graphics) {
        final int scrollX = this.scrollX;
        for (int i = 0; i < 160 / this.tileImage.getWidth() + 2; ++i) {
            for (int j = 0; j < 160 / this.tileImage.getHeight() + 2; ++j) {
                // Tiles shift by scrollX modulo the tile width, so a fixed grid of tiles still
                // covers the view at any scroll.
                graphics.drawImage(this.tileImage, i * this.tileImage.getWidth() - scrollX % this.tileImage.getWidth(), j * this.tileImage.getHeight(), 20);
            }
        }
        for (int k = 0; k < GameConfig.TOP_TILES.length; k += 2) {
            graphics.drawImage(this.tileImage1, GameConfig.TOP_TILES[k] - scrollX, GameConfig.TOP_TILES[k + 1], 0);
        }
        for (int l = 0; l < GameConfig.BOTTOM_TILES.length; l += 2) {
            graphics.drawImage(this.tileImage2, GameConfig.BOTTOM_TILES[l] - scrollX, GameConfig.BOTTOM_TILES[l + 1], 0);
        }
        final int n = 0;
        byte b = 0;
        byte animStep;
        if (this.animStep < 20) {
            animStep = this.animStep;
        }
        else {
            animStep = 20;
        }
        // Markers come from 16-px columns of symbolImage: column 0 for stages below
        // unlockedStages, column 1 for the rest, and the column 32 px in for the pointer.
        for (int i2 = n; i2 < animStep; ++i2) {
            if (i2 == this.selectedStage) {
                // During the 20 to 24 handover, the pointer stays over the previous stage and the
                // selected marker uses column 1.
                if (this.animStep > 19 && this.animStep < 25) {
                    graphics.setClip(GameConfig.COORD_PAIRS[(i2 - 1) * 2] - b - 12 - scrollX, GameConfig.COORD_PAIRS[(i2 - 1) * 2 + 1] - b - 12, 16, 16);
                    graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[(i2 - 1) * 2] - b - 12 - 32 - scrollX, GameConfig.COORD_PAIRS[(i2 - 1) * 2 + 1] - b - 12, 0);
                    graphics.setClip(GameConfig.COORD_PAIRS[i2 * 2] - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 16, 16);
                    graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[i2 * 2] - scrollX - 16, GameConfig.COORD_PAIRS[i2 * 2 + 1], 0);
                }
                else {
                    if (animStep == 20) {
                        // Pointer bob over eight frames: frameTick % 8 / 2 gives 0, 0, 1, 1, 2, 2,
                        // 3, 3, and 3 becomes 1, so the pointer rises and falls by up to 2 px.
                        byte b2 = (byte)(GameCanvas.frameTick % 8 / 2);
                        if (b2 > 2) {
                            b2 = 1;
                        }
                        graphics.setClip(GameConfig.COORD_PAIRS[i2 * 2] - b2 - 12 - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1] - b2 - 12, 16, 16);
                        graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[i2 * 2] - b2 - 12 - 32 - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1] - b2 - 12, 0);
                        // The hint arrows and label appear only while the engine's levelDone is
                        // clear and at least one stage is unlocked.
                        if (!GameCanvas.gameEngine.levelDone && this.unlockedStages > 0) {
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(16777215);
                            // Each hint arrow is a fan of lines from its tip. With t = frameTick &
                            // 7, the lines run from |4 - t| to 8 - |4 - t|: t of 4 draws nine
                            // lines and t of 0 draws one, so the arrows pulse over eight frames.
                            for (int n2 = Math.abs(4 - (GameCanvas.frameTick & 0x7)); n2 < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++n2) {
                                graphics.drawLine(20, 150, 26, 146 + n2);
                                graphics.drawLine(108, 150, 102, 146 + n2);
                            }
                            graphics.setColor(16777215);
                            graphics.drawString("\u9009\u62e9\u5173\u5361", 64, 144, 17);
                        }
                        // Once settled, the selected marker alternates between columns 0 and 1
                        // every frame; while markers are still being revealed, it shows column 1.
                        b = (byte)(GameCanvas.frameTick % 2);
                    }
                    else {
                        b = 1;
                    }
                    graphics.setClip(GameConfig.COORD_PAIRS[i2 * 2] - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 16, 16);
                    graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[i2 * 2] - scrollX - 16 * b, GameConfig.COORD_PAIRS[i2 * 2 + 1], 0);
                }
            }
            else if (i2 < this.unlockedStages) {
                graphics.setClip(GameConfig.COORD_PAIRS[i2 * 2] - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 16, 16);
                graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[i2 * 2] - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 0);
            }
            else {
                graphics.setClip(GameConfig.COORD_PAIRS[i2 * 2] - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 16, 16);
                graphics.drawImage(this.symbolImage, GameConfig.COORD_PAIRS[i2 * 2] - 16 - scrollX, GameConfig.COORD_PAIRS[i2 * 2 + 1], 0);
            }
            // Drawing stops after a full group of four once past unlockedStages. For example, with
            // unlockedStages 5, index 3 gives 4 > 5, false, and index 7 gives 8 > 5, true, so
            // markers 0 to 7 are drawn. With 0 unlocked, only markers 0 to 3 are drawn.
            if ((i2 + 1) % 4 == 0 && i2 + 1 > this.unlockedStages) {
                break;
            }
        }
        // The banner shows while currentLevel is below 19; the same condition enables key 42 in
        // handleMapKey.
        if (this.currentLevel < 19) {
            graphics.setColor(0);
            graphics.setClip(0, 10, 128, 20);
            graphics.fillRect(0, 10, 128, 20);
            graphics.setColor(16777215);
            graphics.drawString("\u6309*\u952e\u77ed\u4fe1\u5f00\u901a\u5173\u5361", 64, 13, 17);
        }
        BorderText.drawArrow(graphics, this.symbolImage, 1);
        BorderText.drawArrow(graphics, this.symbolImage, 2);
    }

    private void unloadLevelMap() {
    }

    private void handleMapKey(final int n) {
        switch (n) {
            case 3: {
                // Back to the menu. Saved progress is reloaded, so an in-memory reset from the
                // new-game item is undone, and the cursor avoids the hidden item 1 when nothing is
                // unlocked.
                this.loadProgress();
                if (this.unlockedStages == 0) {
                    this.menuIndex = 2;
                }
                else {
                    this.menuIndex = 1;
                }
                GameCanvas.nextState = -4;
                break;
            }
            case 4: {
                // Stage changes are refused while the engine's levelDone is set.
                if (this.selectedStage > 0 && !GameCanvas.gameEngine.levelDone) {
                    --this.selectedStage;
                }
                break;
            }
            case 6: {
                if (this.selectedStage < Math.min(19, this.unlockedStages) && !GameCanvas.gameEngine.levelDone) {
                    ++this.selectedStage;
                }
                break;
            }
            case 10: {
                // The first confirm only skips the reveal to its settled state.
                if (this.animStep != 25) {
                    this.animStep = 25;
                    break;
                }
                // Stages up to currentLevel start directly, with the stage index as the engine
                // mode; higher stages open paid message 0.
                if (this.currentLevel >= this.selectedStage) {
                    GameCanvas.gameEngine.mode = this.selectedStage;
                    GameCanvas.nextState = -5;
                    break;
                }
                this.messageIndex = 0;
                GameCanvas.nextState = -11;
                break;
            }
            case 42: {
                if (this.currentLevel < 19) {
                    this.messageIndex = 0;
                    GameCanvas.nextState = -11;
                }
                break;
            }
        }
    }

    private void handleMapKeyNoop(final int n) {
    }

    /**
     * Enter step of the level intro (4). transition 10 makes the letterbox bars grow in before any
     * text moves. Chapters 1 and 6 scroll a tall text box, while chapters 2 to 5 show a short
     * paged dialog with a portrait or the compass sprite.
     */
    private void enterLevelIntro() {
        this.transition = 10;
        switch (this.chapterType) {
            case 1:
            case 6: {
                this.textBox.setSize(108, 100);
                this.maxSteps = 50;
                // Scrolling chapters start the timer at 50, which is 53 after the +3 below. The
                // text is drawn at y 30 + timer * 2, so it rises 2 px per frame from 136 to 30.
                this.timer = (short)this.maxSteps;
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.avatarImage = GameCanvas.imageLoader.load("touxiang2");
                this.textBox.setSize(89, 30);
                this.maxSteps = 5;
                // -5000 plus the 3 added below gives -4997, the value updateLevelIntro and
                // handleIntroKey test to recognise the paged layouts.
                this.timer = -5000;
                break;
            }
            case 5: {
                if (this.spriteSet2 == null) {
                    this.spriteSet2 = new SpriteSet(null);
                }
                // Reloaded on every entry, because unloadLevelIntro releases the set on exit.
                this.spriteSet2.load(1, new short[] { 50 });
                this.compassSprite = new Sprite((short)50, GameCanvas.gameEngine);
                this.compassSprite.setSpriteSet(this.spriteSet2);
                this.compassSprite.state = 1;
                this.compassSprite.x = 64;
                this.compassSprite.y = 80;
                this.compassSprite.setAnim(1);
                this.textBox.setSize(103, 30);
                this.maxSteps = 5;
                this.timer = -5000;
                break;
            }
        }
        this.textBox.setText(GameText.storyPages[this.chapterType - 1]);
        this.textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.pageIndex = 0;
        // nextPageIndex is the page after the current one, or -1 when there is only one page.
        this.nextPageIndex = 1;
        if (this.nextPageIndex > this.textBox.getPageCount() - 1) {
            this.nextPageIndex = -1;
        }
        this.stepIndex = 0;
        this.scrollOffset = 0;
        this.timer += 3;
        // The intro draws over the map background, and enterGame drops these tiles, so they may
        // need reloading here.
        if (this.tileImage == null) {
            this.tileImage = GameCanvas.imageLoader.load("ditu");
        }
        if (this.tileImage1 == null) {
            this.tileImage1 = GameCanvas.imageLoader.load("ditu1");
        }
        if (this.tileImage2 == null) {
            this.tileImage2 = GameCanvas.imageLoader.load("ditu2");
        }
        if (this.volume > 0 && !this.soundChoice) {
            this.soundChoice = true;
            GameCanvas.sound.selectSound(0);
            GameCanvas.sound.play(-1);
        }
    }

    /**
     * Update order: the bars grow in while transition falls from 10 to 0, then the scroll timer or
     * paged stepping runs. transition -1 starts the bars shrinking out, and at -10 the intro hands
     * over.
     */
    private void updateLevelIntro() {
        if (this.transition > 0) {
            --this.transition;
        }
        else if (this.transition < 0) {
            // Counting from -1 to -10 takes nine frames; the handover happens on the tenth.
            if (this.transition > -10) {
                --this.transition;
            }
            else {
                switch (this.chapterType) {
                    // Chapter 1 leads to a full map reveal from stage 0 and scroll 0, and chapters
                    // 2 to 5 to the handover at animStep 20. Chapter 6 goes straight into the
                    // level with engine state 44 and inGame set, so enterGame takes its in-level
                    // branch.
                    case 1: {
                        GameCanvas.nextState = 3;
                        this.animStep = 0;
                        this.scrollX = 0;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        GameCanvas.nextState = 3;
                        this.animStep = 20;
                        break;
                    }
                    case 6: {
                        GameCanvas.nextState = -5;
                        GameCanvas.gameEngine.currentState = 44;
                        GameCanvas.inGame = true;
                        break;
                    }
                }
            }
        }
        else if (this.timer > 0) {
            --this.timer;
        }
        else if (this.timer == -4997) {
            // Paged layouts: once a key sets stepIndex to 1, it counts to 4 one frame at a time,
            // then the page advances. After the last page, the bars close.
            if (this.chapterType == 5) {
                this.compassSprite.tick();
            }
            if (this.stepIndex != 0) {
                if (this.stepIndex < 4) {
                    ++this.stepIndex;
                }
                else {
                    this.stepIndex = 0;
                    ++this.pageIndex;
                    ++this.nextPageIndex;
                    if (this.nextPageIndex > this.textBox.getPageCount() - 1) {
                        this.nextPageIndex = -1;
                    }
                    if (this.pageIndex >= this.textBox.getPageCount()) {
                        this.transition = -1;
                    }
                }
            }
        }
        else if (this.stepIndex < this.maxSteps - 1 && this.nextPageIndex > 0) {
            // Scrolling layouts at timer 0: stepIndex counts up to maxSteps - 1 (49) while a next
            // page exists, and is passed with both page indexes to TextBox.paint. After that, the
            // page index advances.
            ++this.stepIndex;
        }
        else if (this.pageIndex < this.textBox.getPageCount() - 1) {
            ++this.pageIndex;
            if (this.nextPageIndex < this.textBox.getPageCount() - 1) {
                ++this.nextPageIndex;
                this.stepIndex = 0;
            }
            else {
                this.nextPageIndex = -1;
            }
        }
        else if (this.pageIndex == this.textBox.getPageCount() - 1) {
            // On the last page the timer goes negative, so the text keeps rising, and the bars
            // close once it drops below -(pageHeight / 2) - 1. For example, with a page height of
            // 100, closing starts at timer -52 with the text top at 30 - 104 = -74.
            --this.timer;
            if (this.timer < -(this.textBox.getPageHeight(this.pageIndex) / 2) - 1) {
                this.transition = -1;
            }
        }
    }

    /**
     * Letterbox bars at the top and bottom, up to 30 px each. Opening, the height is 30 * (10 -
     * transition) / 10: 0 at 10 and 30 at 0. Closing, it is 30 * (10 + transition) / 10: 27 at -1
     * and 0 at -10.
     */
    private void drawIntroBars(final Graphics graphics) {
        graphics.setColor(1330551);
        if (this.transition < 0) {
            graphics.fillRect(0, 0, 128, 30 * (10 + this.transition) / 10);
            graphics.fillRect(0, 160 - 30 * (10 + this.transition) / 10, 128, 30 * (10 + this.transition) / 10);
        }
        else {
            graphics.fillRect(0, 0, 128, 30 * (10 - this.transition) / 10);
            graphics.fillRect(0, 160 - 30 * (10 - this.transition) / 10, 128, 30 * (10 - this.transition) / 10);
        }
    }

    private void drawLevelIntro(final Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        final int scrollX = this.scrollX;
        for (int i = 0; i < 160 / this.tileImage.getWidth() + 2; ++i) {
            for (int j = 0; j < 160 / this.tileImage.getHeight() + 2; ++j) {
                graphics.drawImage(this.tileImage, i * this.tileImage.getWidth() - scrollX % this.tileImage.getWidth(), j * this.tileImage.getHeight(), 20);
            }
        }
        for (int k = 0; k < GameConfig.TOP_TILES.length; k += 2) {
            graphics.drawImage(this.tileImage1, GameConfig.TOP_TILES[k] - scrollX, GameConfig.TOP_TILES[k + 1], 0);
        }
        for (int l = 0; l < GameConfig.BOTTOM_TILES.length; l += 2) {
            graphics.drawImage(this.tileImage2, GameConfig.BOTTOM_TILES[l] - scrollX, GameConfig.BOTTOM_TILES[l + 1], 0);
        }
        if (this.transition == 0) {
            switch (this.chapterType) {
                case 1:
                case 6: {
                    this.textBox.paint(graphics, 10, 30 + this.timer * 2, 16777215, -1, this.pageIndex, this.nextPageIndex, this.stepIndex, this.maxSteps, this.scrollOffset, false, false);
                    this.drawIntroBars(graphics);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    graphics.setClip(0, 64, 64, 66);
                    // The portrait sheet has 64-px frames. -(frameTick % 4) / 2 * 64 gives 0, 0,
                    // -64, -64, because Java division truncates toward zero, so the portrait
                    // alternates between two frames every two frames.
                    graphics.drawImage(this.avatarImage, -(GameCanvas.frameTick % 4) / 2 * 64, 64, 0);
                    graphics.setClip(0, 0, 128, 160);
                    this.drawIntroBars(graphics);
                    this.textBox.paint(graphics, 20, 130, 16777215, -1, this.pageIndex, this.nextPageIndex, this.stepIndex, this.maxSteps, this.scrollOffset, true, true);
                    break;
                }
                case 5: {
                    this.drawIntroBars(graphics);
                    this.compassSprite.draw(graphics, 0, 0);
                    this.textBox.paint(graphics, 20, 130, 16777215, -1, this.pageIndex, this.nextPageIndex, this.stepIndex, this.maxSteps, this.scrollOffset, true, true);
                    break;
                }
            }
        }
        else {
            this.drawIntroBars(graphics);
        }
        BorderText.drawArrow(graphics, this.symbolImage, 1);
    }

    /**
     * The compass sprite set is rebuilt on every entry to type 5, so it is released here.
     */
    private void unloadLevelIntro() {
        if (this.spriteSet2 != null) {
            this.spriteSet2.release();
            this.spriteSet2 = null;
        }
        this.compassSprite = null;
        this.avatarImage = null;
    }

    /**
     * Key 10 starts the next page turn in the paged layouts when idle, and in the scrolling
     * layouts skips straight to closing. Any other key only turns the page in the paged layouts.
     * Keys do nothing while the bars are moving.
     */
    private void handleIntroKey(final int n) {
        switch (n) {
            case 10: {
                if (this.transition == 0) {
                    if (this.timer == -4997) {
                        if (this.stepIndex == 0 && this.transition == 0) {
                            this.stepIndex = 1;
                        }
                        break;
                    }
                    if (this.transition >= 0) {
                        this.transition = -1;
                    }
                }
                break;
            }
            default: {
                if (this.transition == 0 && this.timer == -4997 && this.stepIndex == 0 && this.transition == 0) {
                    this.stepIndex = 1;
                }
                break;
            }
        }
    }

    private void handleIntroKeyNoop(final int n) {
    }

    private void enterLogo() {
        GameCanvas.logoIndex = 0;
    }

    private void updateLogo() {
        // every 60 frames the next logo image is loaded; a missing one ends the sequence
        if (GameCanvas.logoIndex % 60 == 0) {
            this.logoImage = GameCanvas.imageLoader.load("Logo" + (GameCanvas.logoIndex / 60 + 1));
            if (this.logoImage == null) {
                GameCanvas.nextState = -3;
            }
        }
        ++GameCanvas.logoIndex;
    }

    private void drawLogo(final Graphics a) {
        if (this.logoImage == null) {
            return;
        }
        a.setColor(16777215);
        a.fillRect(0, 0, 128, 160);
        // For the first 20 frames of each logo, it ripples in while the clip widens from the
        // centre. With k = logoIndex % 60, the clip starts at 64 - k * 64 / 20 and is k * 128 / 20
        // wide; k of 10 gives x 32 and width 64. Frames 20 to 39 draw the logo still, and 40 to 59
        // run the same clip in reverse.
        if (GameCanvas.logoIndex % 60 < 20) {
            // Strips are one row high with amplitude 15, and speed -3 advances the phase by 3 per
            // frame modulo 30.
            this.drawWaveV(a, this.logoImage, (128 - this.logoImage.getWidth() >> 1) + 10, 160 - this.logoImage.getHeight() >> 1, 64 - GameCanvas.logoIndex % 60 * 128 / 2 / 20, GameCanvas.logoIndex % 60 * 128 / 20, 1, 15, -3);
        }
        else if (GameCanvas.logoIndex % 60 < 40) {
            a.drawImage(this.logoImage, 128 - this.logoImage.getWidth() >> 1, 160 - this.logoImage.getHeight() >> 1, 20);
        }
        else {
            this.drawWaveV(a, this.logoImage, (128 - this.logoImage.getWidth() >> 1) + 10, 160 - this.logoImage.getHeight() >> 1, 64 - (60 - GameCanvas.logoIndex % 60) * 128 / 2 / 20, (60 - GameCanvas.logoIndex % 60) * 128 / 20, 1, 15, -3);
        }
    }

    private void unloadLogo() {
    }

    /**
     * Any key whose mapping is not -1 jumps to loading.
     */
    private void skipLogo(final int n) {
        if (n != -1) {
            GameCanvas.nextState = -3;
        }
    }

    private void handleEmptyKey(final int n) {
    }

    /**
     * Starts the cursor on the upper row. soundChoice then holds the answer and, after confirm,
     * whether the menu track should play.
     */
    private void enterSoundPrompt() {
        this.soundChoice = true;
    }

    private void updateSoundPrompt() {
    }

    private void drawSoundPrompt(final Graphics a) {
        a.setColor(0);
        a.fillRect(0, 0, 128, 160);
        a.setColor(16777215);
        a.drawString("\u662f\u5426\u8981\u6253\u5f00\u58f0\u97f3\uff1f", 64, 50, 17);
        a.drawString("\u662f", 64, 80, 17);
        a.drawString("\u5426", 64, 100, 17);
        a.setColor(16777215);
        if (this.soundChoice) {
            for (int i = Math.abs(4 - (GameCanvas.frameTick & 0x7)); i < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++i) {
                a.drawLine(40, 84, 34, 80 + i);
            }
        }
        else {
            for (int j = Math.abs(4 - (GameCanvas.frameTick & 0x7)); j < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++j) {
                a.drawLine(40, 104, 34, 100 + j);
            }
        }
        BorderText.drawArrow(a, this.symbolImage, 1);
    }

    private void unloadSoundPrompt() {
    }

    /**
     * Keys 2 and 8 toggle the cursor. On confirm, a saved non-zero volume is kept when sound is
     * turned on, 6 is used when turning on from 0, and 0 is stored when turning it off; the
     * setting is then saved and the title opens.
     */
    private void handleSoundPromptKey(final int n) {
        switch (n) {
            case 2:
            case 8: {
                this.soundChoice = !this.soundChoice;
                break;
            }
            case 10: {
                GameCanvas.nextState = 0;
                if (this.soundChoice) {
                    if (this.volume == 0) {
                        this.volume = 6;
                    }
                }
                else {
                    this.volume = 0;
                }
                GameCanvas.sound.setVolume(this.volume);
                this.saveProgress();
                break;
            }
        }
    }

    private void handleSoundKeyNoop(final int n) {
    }

    private void initGameVars() {
        this.phase = 4;
        this.loadStep = 0;
        this.waitCount = 0;
    }

    /**
     * State -3's update. It loads storage and sound on its first frame, then moves to the sound
     * prompt, so the prompt appears on every pass through loading.
     */
    private void startLoading() {
        this.initGame();
        GameCanvas.nextState = -10;
    }

    private void drawLoading(final Graphics a) {
    }

    private void unloadLoading() {
    }

    /**
     * Opens the "Game" store and reads progress before replacing the player, so the saved volume
     * is in place for the prompt.
     */
    public void initGame() {
        GameCanvas.recordStore = new SaveStore("Game");
        this.loadProgress();
        // showNotify may have made a player already; it is closed before it is replaced.
        if (GameCanvas.sound != null) {
            GameCanvas.sound.close();
        }
        GameCanvas.sound = new SoundPlayer(1, 2);
    }

    /**
     * Record 1 layout: volume, unlockedStages, currentLevel, lives and remainingTries as single
     * bytes, then for each of the five ranks the score, alternate score, name and alternate name,
     * interleaved. loadProgress reads in the same order, so a change must be made in both, and old
     * records in the earlier layout will then fail to parse.
     */
    public void saveProgress() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(this.volume);
            dataOutputStream.writeByte(this.unlockedStages);
            dataOutputStream.writeByte(this.currentLevel);
            dataOutputStream.writeByte(this.lives);
            dataOutputStream.writeByte(this.remainingTries);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(this.scores[i]);
                dataOutputStream.writeInt(this.altScores[i]);
                dataOutputStream.writeUTF(this.names[i]);
                dataOutputStream.writeUTF(this.altNames[i]);
            }
            // Closing flushes the DataOutputStream into the byte array before toByteArray reads
            // it.
            dataOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        GameCanvas.recordStore.write(1, byteArray);
    }

    /**
     * A missing record, as on first run, is created from the current fields. A record that fails
     * to parse keeps whatever fields were read before the failure, resets unlockedStages to 0, and
     * is overwritten with that mix.
     */
    public void loadProgress() {
        final byte[] read = GameCanvas.recordStore.read(1);
        if (read != null) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(read));
            try {
                this.volume = dataInputStream.readByte();
                this.unlockedStages = dataInputStream.readByte();
                this.currentLevel = dataInputStream.readByte();
                this.lives = dataInputStream.readByte();
                this.remainingTries = dataInputStream.readByte();
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = dataInputStream.readInt();
                    this.altScores[i] = dataInputStream.readInt();
                    this.names[i] = dataInputStream.readUTF();
                    this.altNames[i] = dataInputStream.readUTF();
                }
            }
            catch (Exception ex) {
                this.unlockedStages = 0;
                this.saveProgress();
                ex.printStackTrace();
            }
        }
        else {
            this.saveProgress();
        }
    }

    /**
     * Enter step of the title (0). It loads its two images, reloads the shared sprite set, builds
     * four new rising sprites (two with id 8, two with id 9), and starts the menu track if the
     * sound prompt answer was on.
     */
    private void enterTitle() {
        this.titleImage = GameCanvas.imageLoader.load("title");
        this.pressImage = GameCanvas.imageLoader.load("press");
        if (this.spriteSet == null) {
            this.spriteSet = new SpriteSet(null);
        }
        this.spriteSet.load(2, new short[] { 8, 9 });
        this.sprites = new Sprite[4];
        this.sprites[0] = new Sprite((short)8, GameCanvas.gameEngine);
        this.sprites[0].setSpriteSet(this.spriteSet);
        this.sprites[0].state = 1;
        this.sprites[0].x = BorderText.randomInt(128);
        this.sprites[0].y = 160 + BorderText.randomInt(150);
        this.sprites[0].speed = (byte)(3 + BorderText.randomInt(2));
        this.sprites[0].setAnim(1);
        this.sprites[1] = new Sprite((short)8, GameCanvas.gameEngine);
        this.sprites[1].setSpriteSet(this.spriteSet);
        this.sprites[1].state = 1;
        this.sprites[1].x = BorderText.randomInt(128);
        this.sprites[1].y = 160 + BorderText.randomInt(150);
        this.sprites[1].speed = (byte)(3 + BorderText.randomInt(2));
        this.sprites[1].setAnim(1);
        this.sprites[2] = new Sprite((short)9, GameCanvas.gameEngine);
        this.sprites[2].setSpriteSet(this.spriteSet);
        this.sprites[2].state = 1;
        this.sprites[2].x = BorderText.randomInt(128);
        this.sprites[2].y = 160 + BorderText.randomInt(150);
        this.sprites[2].speed = (byte)(3 + BorderText.randomInt(2));
        this.sprites[2].setAnim(1);
        this.sprites[3] = new Sprite((short)9, GameCanvas.gameEngine);
        this.sprites[3].setSpriteSet(this.spriteSet);
        this.sprites[3].state = 1;
        this.sprites[3].x = BorderText.randomInt(128);
        this.sprites[3].y = 160 + BorderText.randomInt(150);
        this.sprites[3].speed = (byte)(3 + BorderText.randomInt(2));
        this.sprites[3].setAnim(1);
        if (this.soundChoice) {
            GameCanvas.sound.selectSound(0);
            GameCanvas.sound.play(-1);
        }
    }

    /**
     * Same rising motion as the menu: each sprite moves up by its speed and respawns below the
     * screen once above y -20.
     */
    private void updateTitle() {
        this.sprites[0].tick();
        this.sprites[0].y -= this.sprites[0].speed;
        if (this.sprites[0].y < -20) {
            this.sprites[0].x = BorderText.randomInt(128);
            this.sprites[0].y = 160 + BorderText.randomInt(150);
            this.sprites[0].speed = (byte)(3 + BorderText.randomInt(2));
        }
        this.sprites[1].tick();
        this.sprites[1].y -= this.sprites[1].speed;
        if (this.sprites[1].y < -20) {
            this.sprites[1].x = BorderText.randomInt(128);
            this.sprites[1].y = 160 + BorderText.randomInt(150);
            this.sprites[1].speed = (byte)(3 + BorderText.randomInt(2));
        }
        this.sprites[2].tick();
        this.sprites[2].y -= this.sprites[2].speed;
        if (this.sprites[2].y < -20) {
            this.sprites[2].x = BorderText.randomInt(128);
            this.sprites[2].y = 160 + BorderText.randomInt(150);
            this.sprites[2].speed = (byte)(3 + BorderText.randomInt(2));
        }
        this.sprites[3].tick();
        this.sprites[3].y -= this.sprites[3].speed;
        if (this.sprites[3].y < -20) {
            this.sprites[3].x = BorderText.randomInt(128);
            this.sprites[3].y = 160 + BorderText.randomInt(150);
            this.sprites[3].speed = (byte)(3 + BorderText.randomInt(2));
        }
    }

    private void drawTitle(final Graphics a) {
        // Fallback used when the title image did not load.
        if (this.titleImage == null) {
            a.setColor(0);
            a.fillRect(0, 0, 128, 160);
            a.setColor(16777215);
            a.drawString("Title", 64, 80, 33);
        }
        else {
            a.drawImage(this.titleImage, 128 - this.titleImage.getWidth() >> 1, 160 - this.titleImage.getHeight() >> 1, 20);
        }
        for (int i = 0; i < 4; ++i) {
            this.sprites[i].draw(a, 0, 0);
        }
        // The press prompt blinks five frames on, five frames off.
        if (GameCanvas.frameTick % 10 < 5) {
            a.setClip(0, 120, 128, 14);
            a.drawImage(this.pressImage, 64, 120, 17);
        }
    }

    private void unloadTitle() {
        this.titleImage = null;
        this.pressImage = null;
    }

    /**
     * Any key whose mapping is not -1 opens the front menu on item 1.
     */
    private void handleTitleSelect(final int n) {
        if (n != -1) {
            this.menuIndex = 1;
            GameCanvas.nextState = -4;
        }
    }

    /**
     * From the front menu the panel slides up starting from transition 1; in a level it appears
     * fully open at 10.
     */
    private void enterStory() {
        if (!GameCanvas.inGame) {
            this.transition = 1;
        }
        else {
            this.transition = 10;
        }
        this.uiFrameImage = GameCanvas.imageLoader.load("ui1");
        this.uiImage = GameCanvas.imageLoader.load("ui");
        this.textBox.setSize(104, 80);
        this.textBox.setText("[\u6545\u4e8b\u5185\u5bb9]/n\u4e3a\u4e86\u5bfb\u627e\u521b\u8bf4\u4e2d\u57cb\u846c\u5728\u7edd\u671b\u4e4b\u6d77\u7684\u5b9d\u85cf\uff0c\u5c0f\u732a\u4e54\u5df4\u5f00\u59cb\u4e86\u4ed6\u5728\u56db\u5927\u6d77\u57df\u4e2d\u7684\u5192\u9669\u5386\u7a0b\uff01/p[\u64cd\u4f5c\u8bf4\u660e]/n\u5de6\u8f6f\u952e - \u5f00\u542f\u83dc\u5355/\u786e\u5b9a/n\u53f3\u8f6f\u952e - \u53d6\u6d88/n/n\u5bfc\u822a\u952e\u4e0a/\u6570\u5b57\u952e2 - \u4e0a\u79fb/n\u5bfc\u822a\u952e\u4e0b/\u6570\u5b57\u952e8 - \u4e0b\u79fb/n\u5bfc\u822a\u952e\u5de6/\u6570\u5b57\u952e4 - \u5de6\u79fb/n\u5bfc\u822a\u952e\u53f3/\u6570\u5b57\u952e6 - \u53f3\u79fb/n");
        this.textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.pageIndex = 0;
    }

    private void updateStory() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawStory(final Graphics a) {
        // The clip top is 160 - 160 * transition / 10, giving 144 at 1, 80 at 5 and 0 at 10, so
        // the panel rises from the bottom edge.
        a.setClip(0, 160 - 160 * this.transition / 10, 128, 160 * this.transition / 10);
        a.setColor(744305);
        a.fillRect(0, 0, 128, 160);
        this.textBox.paint(a, 12, 45, 10079487, -1, this.pageIndex, -1, 0, 0, 0, false, false);
        this.drawBorder(a, this.uiFrameImage, this.uiImage, 0, 160 - 160 * this.transition / 10);
        a.setClip(0, 144, 128, 16);
        a.setColor(16777215);
        a.drawString(this.pageIndex + 1 + " / " + this.textBox.getPageCount(), 64, 144, 17);
        for (int i = Math.abs(4 - (GameCanvas.frameTick & 0x7)); i < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++i) {
            a.drawLine(28, 150, 34, 146 + i);
            a.drawLine(100, 150, 94, 146 + i);
        }
        if (this.transition == 10) {
            a.setClip(0, 0, 128, 14);
            a.drawImage(this.wordImage, 64, -70, 17);
        }
        else {
            // While the panel slides, swipeImage is tiled four times at 42-px steps along the
            // moving edge, starting 22 px above it.
            a.setClip(0, 160 - 160 * this.transition / 10 - 22, 128, 160 * this.transition / 10 + 22);
            for (int j = 0; j < 4; ++j) {
                a.drawImage(this.swipeImage, j * 42, 160 - 160 * this.transition / 10 - 22, 0);
            }
        }
        // Arrow 2 (back) shows only while no screen change is pending.
        if (GameCanvas.nextState == 1) {
            BorderText.drawArrow(a, this.symbolImage, 2);
        }
    }

    /**
     * Outside a level the ui images are kept for the front menu, which loads them only when null.
     * In a level they are dropped, since the in-level menu loads its own frame image.
     */
    private void unloadStory() {
        this.bgImage = null;
        if (GameCanvas.inGame) {
            this.uiFrameImage = null;
            this.uiImage = null;
        }
    }

    private void handleStoryKey(final int n) {
        // Keys work only once the slide has finished. Page keys wrap: with 3 pages, left from page
        // 0 gives (0 + 2) % 3 = 2.
        if (this.transition == 10) {
            switch (n) {
                case 3: {
                    GameCanvas.nextState = -4;
                    break;
                }
                case 4: {
                    this.pageIndex = (this.pageIndex + (this.textBox.getPageCount() - 1)) % this.textBox.getPageCount();
                    break;
                }
                case 6: {
                    this.pageIndex = (this.pageIndex + 1) % this.textBox.getPageCount();
                    break;
                }
            }
        }
    }

    private void handleStoryKeyNoop(final int n) {
    }

    private void enterVolume() {
        if (!GameCanvas.inGame) {
            this.transition = 1;
        }
        else {
            this.transition = 10;
        }
        this.uiFrameImage = GameCanvas.imageLoader.load("ui1");
        this.uiImage = GameCanvas.imageLoader.load("ui");
    }

    private void updateVolumeIntro() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawVolume(final Graphics a) {
        a.setClip(0, 160 - 160 * this.transition / 10, 128, 160 * this.transition / 10);
        a.setColor(744305);
        a.fillRect(0, 0, 128, 160);
        a.setColor(16768895);
        a.drawString("\u97f3\u91cf\u8bbe\u7f6e", 64, 32, 17);
        for (int i = 0; i < 5; ++i) {
            // volume >> 1 bars are filled, so volume 6 fills the first three. Bar i is (i + 1) *
            // 12 px tall, with bars 16 px apart from x 25.
            if (i < this.volume >> 1) {
                a.fillRect(24 + (i << 4) + 1, 121 - (i + 1) * 12, 13, (i + 1) * 12);
            }
            a.drawLine(24 + (i << 4) + 1, 122, 24 + (i << 4) + 15, 122);
            a.drawLine(24 + (i << 4) + 15, 122, 24 + (i << 4) + 15, 122 - (i + 1) * 12 + 2);
        }
        this.drawBorder(a, this.uiFrameImage, this.uiImage, 0, 160 - 160 * this.transition / 10);
        if (this.transition == 10) {
            a.setClip(0, 0, 128, 14);
            a.drawImage(this.wordImage, 64, -98, 17);
        }
        else {
            a.setClip(0, 160 - 160 * this.transition / 10 - 22, 128, 160 * this.transition / 10 + 22);
            for (int j = 0; j < 4; ++j) {
                a.drawImage(this.swipeImage, j * 42, 160 - 160 * this.transition / 10 - 22, 0);
            }
        }
        if (GameCanvas.nextState == 2) {
            BorderText.drawArrow(a, this.symbolImage, 1);
        }
    }

    private void unloadVolume() {
        this.bgImage = null;
        if (GameCanvas.inGame) {
            this.uiFrameImage = null;
            this.uiImage = null;
        }
    }

    private void handleVolumeKey(final int n) {
        if (this.transition == 10) {
            switch (n) {
                case 4: {
                    // Volume moves in steps of 2 within 0 to 10, and the player volume changes
                    // immediately.
                    if (this.volume > 0) {
                        this.volume -= 2;
                        GameCanvas.sound.setVolume(this.volume);
                    }
                    break;
                }
                case 6: {
                    if (this.volume < 10) {
                        this.volume += 2;
                        GameCanvas.sound.setVolume(this.volume);
                    }
                    break;
                }
                case 10: {
                    // On confirm, outside a level with volume above 0, the track starts if it is
                    // not playing; volume 0 stops it in or out of a level. The setting is saved
                    // either way.
                    if (this.volume > 0) {
                        if (!GameCanvas.inGame && !this.soundChoice) {
                            this.soundChoice = true;
                            GameCanvas.sound.selectSound(0);
                            GameCanvas.sound.play(-1);
                        }
                    }
                    else {
                        this.soundChoice = false;
                        GameCanvas.sound.stop();
                        GameCanvas.sound.reset();
                    }
                    this.saveProgress();
                    GameCanvas.nextState = -4;
                    break;
                }
            }
        }
    }

    private void handleVolumeKeyNoop(final int n) {
    }

    private void enterAbout() {
        if (!GameCanvas.inGame) {
            this.transition = 1;
        }
        else {
            this.transition = 10;
        }
        this.uiFrameImage = GameCanvas.imageLoader.load("ui1");
        this.uiImage = GameCanvas.imageLoader.load("ui");
        this.textBox.setSize(104, 94);
        this.textBox.setText("\u75af\u72c2\u6f5c\u6c34\u5458/n\u7248\u672c\u53f7 1.0/nCopyright:/nNORTHWIND STUDIO/n/n\u5185\u5bb9\u63d0\u4f9b:/n\u793a\u4f8b\u5de5\u4f5c\u5ba4/nwww.northwind.example/ninfo@northwind.example/n(c) 2007 NORTHWIND STUDIO");
        this.textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.pageIndex = 0;
    }

    private void updateAbout() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawAbout(final Graphics a) {
        a.setClip(0, 160 - 160 * this.transition / 10, 128, 160 * this.transition / 10);
        a.setColor(744305);
        a.fillRect(0, 0, 128, 160);
        this.textBox.paint(a, 12, 37, 10079487, -1, this.pageIndex, -1, 0, 0, 0, false, false);
        this.drawBorder(a, this.uiFrameImage, this.uiImage, 0, 160 - 160 * this.transition / 10);
        a.setClip(0, 144, 128, 16);
        a.setColor(16777215);
        a.drawString(this.pageIndex + 1 + " / " + this.textBox.getPageCount(), 64, 144, 17);
        for (int i = Math.abs(4 - (GameCanvas.frameTick & 0x7)); i < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++i) {
            a.drawLine(28, 150, 34, 146 + i);
            a.drawLine(100, 150, 94, 146 + i);
        }
        if (this.transition == 10) {
            a.setClip(0, 0, 128, 14);
            // Title row drawn 84 px up, the seventh 14-px row of wordImage; story uses 70 px and
            // volume 98 px.
            a.drawImage(this.wordImage, 64, -84, 17);
        }
        else {
            a.setClip(0, 160 - 160 * this.transition / 10 - 22, 128, 160 * this.transition / 10 + 22);
            for (int j = 0; j < 4; ++j) {
                a.drawImage(this.swipeImage, j * 42, 160 - 160 * this.transition / 10 - 22, 0);
            }
        }
        if (GameCanvas.nextState == -8) {
            BorderText.drawArrow(a, this.symbolImage, 2);
        }
    }

    private void unloadAbout() {
        this.bgImage = null;
        if (GameCanvas.inGame) {
            this.uiFrameImage = null;
            this.uiImage = null;
        }
    }

    private void handleAboutKey(final int n) {
        if (this.transition == 10) {
            switch (n) {
                case 3: {
                    GameCanvas.nextState = -4;
                    break;
                }
                case 4: {
                    this.pageIndex = (this.pageIndex + (this.textBox.getPageCount() - 1)) % this.textBox.getPageCount();
                    break;
                }
                case 6: {
                    this.pageIndex = (this.pageIndex + 1) % this.textBox.getPageCount();
                    break;
                }
            }
        }
    }

    private void handleAboutKeyNoop(final int n) {
    }

    /**
     * Enter step of the ranking (-9). It clears the confirm panel, puts the cursor on the first
     * character position, and loads the trophy and ui images. The panel slides in from transition
     * 1 whether or not a level is loaded.
     */
    private void enterRanking() {
        this.confirmChoice = 0;
        this.cursorLength = 1;
        this.charIndex = 0;
        this.transition = 1;
        this.uiFrameImage = GameCanvas.imageLoader.load("ui1");
        this.uiImage = GameCanvas.imageLoader.load("ui");
        this.trophyImage = GameCanvas.imageLoader.load("jiangbei");
    }

    private void updateRankingIntro() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawRanking(final Graphics graphics) {
        graphics.setClip(0, 160 - 160 * this.transition / 10, 128, 160 * this.transition / 10);
        graphics.setColor(744305);
        graphics.fillRect(0, 0, 128, 160);
        int[] array;
        String[] array2;
        // slotGroup 0 shows scores with names, and 1 shows the alternate pair.
        if (this.slotGroup == 0) {
            array = this.scores;
            array2 = this.names;
        }
        else {
            array = this.altScores;
            array2 = this.altNames;
        }
        final int n = -13;
        final int n2 = 55;
        graphics.setColor(16777215);
        // Rows are 17 px apart from y 55: rank at x 17, score right-aligned at x 66 (anchor 24 is
        // TOP | RIGHT), and name from x 81.
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(String.valueOf(i + 1), n + 30, i * 17 + n2, 20);
            graphics.drawString(String.valueOf(array[i]), n + 64 + 15, i * 17 + n2, 24);
            graphics.drawString(array2[i], n + 64 + 30, i * 17 + n2, 20);
        }
        if (this.selectedSlot > -1) {
            if (GameCanvas.frameTick % 2 == 0) {
                // The underline blinks every other frame, and the candidate letter is drawn at x
                // 75 + cursorLength * 7.
                graphics.drawLine(n + 64 + 24 + this.cursorLength * 7, this.selectedSlot * 17 + n2 + 14, n + 64 + 30 + this.cursorLength * 7, this.selectedSlot * 17 + n2 + 14);
            }
            graphics.drawString(String.valueOf(GameText.letters[this.charIndex]), n + 64 + 24 + this.cursorLength * 7, this.selectedSlot * 17 + n2, 0);
        }
        graphics.drawImage(this.trophyImage, 64, n2 - 35, 17);
        this.drawBorder(graphics, this.uiFrameImage, this.uiImage, 0, 160 - 160 * this.transition / 10);
        graphics.setClip(0, 0, 128, 160);
        if (this.selectedSlot < 0) {
            // The page indicator and arrows show only while browsing.
            graphics.drawString(this.slotGroup + 1 + " / 2", 64, 144, 17);
            for (int j = Math.abs(4 - (GameCanvas.frameTick & 0x7)); j < 9 - Math.abs(4 - (GameCanvas.frameTick & 0x7)); ++j) {
                graphics.drawLine(28, 150, 34, 146 + j);
                graphics.drawLine(100, 150, 94, 146 + j);
            }
        }
        if (this.transition == 10) {
            // Table titles: the image is drawn 14 px up for table 0 and 182 px up for table 1.
            if (this.slotGroup == 0) {
                graphics.setClip(36, 0, 120, 14);
                graphics.drawImage(this.wordImage, 36, -14, 0);
            }
            else {
                graphics.setClip(36, 0, 120, 14);
                graphics.drawImage(this.wordImage, 36, -182, 0);
            }
        }
        else {
            graphics.setClip(0, 160 - 160 * this.transition / 10 - 22, 128, 160 * this.transition / 10 + 22);
            for (int k = 0; k < 4; ++k) {
                graphics.drawImage(this.swipeImage, k * 42, 160 - 160 * this.transition / 10 - 22, 0);
            }
        }
        // Confirm panel drawn inside clipPanel, with the highlighted row at y 64 for confirm or 84
        // for back.
        if (this.confirmChoice != 0) {
            final int n3 = -6;
            this.clipPanel(graphics, n3, 55, 140, 50);
            graphics.setColor(11723519);
            if (this.confirmChoice == 1) {
                graphics.fillRect(n3 + 3, 64, 136, 15);
            }
            else {
                graphics.fillRect(n3 + 3, 84, 136, 15);
            }
            BorderText.drawText(graphics, "\u786e\u5b9a", 64, 66, 17, 16777215, 0);
            BorderText.drawText(graphics, "\u8fd4\u56de", 64, 86, 17, 16777215, 0);
            BorderText.drawArrow(graphics, this.symbolImage, 1);
            BorderText.drawArrow(graphics, this.symbolImage, 2);
        }
        if (GameCanvas.nextState == -9) {
            if (this.selectedSlot < 0) {
                BorderText.drawArrow(graphics, this.symbolImage, 2);
            }
            else {
                BorderText.drawArrow(graphics, this.symbolImage, 1);
            }
        }
    }

    private void unloadRanking() {
        this.bgImage = null;
        if (GameCanvas.inGame) {
            this.uiFrameImage = null;
            this.uiImage = null;
        }
        this.trophyImage = null;
    }

    /**
     * Name entry edits the selected row's name in the table slotGroup picks; in browse mode the
     * keys only switch tables or leave.
     */
    private void handleNameEntryKey(final int n) {
        if (this.transition != 10) {
            return;
        }
        if (this.selectedSlot > -1) {
            // With the confirm panel up, up and down toggle the choice. Key 3, or confirming back,
            // cuts the name to cursorLength - 1 characters, removing the letter key 10 added. For
            // example, "AB" with cursorLength 3 becomes "ABC" on key 10, and back returns "AB".
            if (this.confirmChoice != 0) {
                switch (n) {
                    case 2:
                    case 8:
                    case 50:
                    case 56: {
                        if (this.confirmChoice == 1) {
                            this.confirmChoice = 2;
                            break;
                        }
                        this.confirmChoice = 1;
                        break;
                    }
                    case 3: {
                        this.confirmChoice = 0;
                        if (this.slotGroup == 1) {
                            this.altNames[this.selectedSlot] = this.altNames[this.selectedSlot].substring(0, this.cursorLength - 1);
                            break;
                        }
                        this.names[this.selectedSlot] = this.names[this.selectedSlot].substring(0, this.cursorLength - 1);
                        break;
                    }
                    case 10: {
                        // Confirmed: all tables are saved, the row's score and name are copied
                        // into copiedScore and inputText, and the front menu reopens on item 4.
                        if (this.confirmChoice == 1) {
                            this.saveProgress();
                            if (this.slotGroup == 1) {
                                this.copiedScore = this.altScores[this.selectedSlot];
                                this.inputText = this.altNames[this.selectedSlot];
                            }
                            else {
                                this.copiedScore = this.scores[this.selectedSlot];
                                this.inputText = this.names[this.selectedSlot];
                            }
                            this.selectedSlot = -1;
                            this.menuPage = 0;
                            this.menuAction = 0;
                            this.menuTimer = 6;
                            this.menuIndex = 4;
                            GameCanvas.nextState = -4;
                            break;
                        }
                        this.confirmChoice = 0;
                        if (this.slotGroup == 1) {
                            this.altNames[this.selectedSlot] = this.altNames[this.selectedSlot].substring(0, this.cursorLength - 1);
                            break;
                        }
                        this.names[this.selectedSlot] = this.names[this.selectedSlot].substring(0, this.cursorLength - 1);
                        break;
                    }
                }
            }
            else {
                String[] array;
                if (this.slotGroup == 1) {
                    array = this.altNames;
                }
                else {
                    array = this.names;
                }
                switch (n) {
                    case 2: {
                        if (this.charIndex > 0) {
                            --this.charIndex;
                        }
                        break;
                    }
                    // Delete: cursorLength 3 becomes 2 and the name is cut to 1 character, so "AB"
                    // becomes "A". The candidate letter resets to index 0.
                    case 4: {
                        if (this.cursorLength > 1) {
                            --this.cursorLength;
                            array[this.selectedSlot] = array[this.selectedSlot].substring(0, this.cursorLength - 1);
                        }
                        this.charIndex = 0;
                        break;
                    }
                    case 5:
                    case 6: {
                        // Append: only while cursorLength is below 5, so this key builds at most
                        // four characters. cursorLength is then recomputed as the length plus 1.
                        if (this.cursorLength < 5) {
                            array[this.selectedSlot] = array[this.selectedSlot] + GameText.letters[this.charIndex];
                            this.cursorLength = (byte)(array[this.selectedSlot].length() + 1);
                            this.charIndex = 0;
                        }
                        break;
                    }
                    case 8: {
                        if (this.charIndex < GameText.letters.length - 1) {
                            ++this.charIndex;
                        }
                        break;
                    }
                    case 10: {
                        // Key 10 appends the candidate without the length check, so a name can
                        // reach five characters, and it opens the confirm panel.
                        array[this.selectedSlot] = array[this.selectedSlot] + GameText.letters[this.charIndex];
                        this.confirmChoice = 1;
                        break;
                    }
                    // number keys cycle through their letter groups, phone-keypad style
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54: {
                        // Keys 50 to 54 cycle a group of three starting at (n - 50) * 3. The ++
                        // changes charIndex before the assignment overwrites it. For example, key
                        // 51 from index 3 gives 4 % 3 = 1, so index 4, then 5, then 6 % 3 = 0,
                        // back to 3.
                        this.charIndex = (n - 50) * 3 + ++this.charIndex % 3;
                        break;
                    }
                    case 55: {
                        // Key 55 cycles four indexes, 15 to 18. Java's % keeps the sign, so
                        // starting from an index below the group can give a result under 15, which
                        // is then clamped. For example, from 0: 1 - 15 = -14, and -14 % 4 = -2,
                        // giving 13, clamped to 15.
                        this.charIndex = (n - 50) * 3 + (++this.charIndex - (n - 50) * 3) % 4;
                        if (this.charIndex < (n - 50) * 3) {
                            this.charIndex = (n - 50) * 3;
                        }
                        break;
                    }
                    case 56: {
                        // Keys 56 and 57 start one index later: 56 cycles 19 to 21 and 57 cycles
                        // 22 to 25, with the same clamp.
                        this.charIndex = (n - 50) * 3 + 1 + (++this.charIndex - ((n - 50) * 3 + 1)) % 3;
                        if (this.charIndex < (n - 50) * 3 + 1) {
                            this.charIndex = (n - 50) * 3 + 1;
                        }
                        break;
                    }
                    case 57: {
                        this.charIndex = (n - 50) * 3 + 1 + (++this.charIndex - ((n - 50) * 3 + 1)) % 4;
                        if (this.charIndex < (n - 50) * 3 + 1) {
                            this.charIndex = (n - 50) * 3 + 1;
                        }
                        break;
                    }
                }
            }
        }
        else {
            switch (n) {
                // Leaving the browse view returns to page 0 of the front menu with the cursor on
                // item 4 and a fresh slide-in.
                case 3: {
                    this.menuPage = 0;
                    this.menuAction = 0;
                    this.menuTimer = 6;
                    this.menuIndex = 4;
                    GameCanvas.nextState = -4;
                    break;
                }
                // Keys 4, 6, 52 and 54 all toggle between the two tables.
                case 4:
                case 6:
                case 52:
                case 54: {
                    if (this.slotGroup == 1) {
                        this.slotGroup = 0;
                        break;
                    }
                    this.slotGroup = 1;
                    break;
                }
            }
        }
    }

    private void handleNameKeyNoop(final int n) {
    }

    /**
     * The menu track stops here; the engine starts the level track (1) when play begins. Map and
     * ui images are dropped to free memory for the level.
     */
    private void enterGame() {
        this.soundChoice = false;
        GameCanvas.sound.stop();
        GameCanvas.sound.reset();
        this.tileImage = null;
        this.tileImage1 = null;
        this.tileImage2 = null;
        this.uiFrameImage = null;
        this.uiImage = null;
        // Coming back from the in-level menu keeps the loaded level; only the engine's nextState
        // is set, to -1.
        if (GameCanvas.inGame) {
            GameCanvas.gameEngine.nextState = -1;
            return;
        }
        // First entry: the engine loads its images and enters its first state, then inGame marks
        // the session as loaded.
        GameCanvas.gameEngine.loadImages();
        GameCanvas.gameEngine.enterState();
        GameCanvas.inGame = true;
    }

    private void updateGameEngine() {
        GameCanvas.gameEngine.updateState();
    }

    private void drawGameEngine(final Graphics a) {
        GameCanvas.gameEngine.paintState(a);
    }

    /**
     * Exit step of -5. While inGame is set, as when leaving for the in-level menu, nothing is
     * freed. updatePause clears inGame before calling this, so quitting releases the engine
     * resources and requests a collection.
     */
    private void releaseGameAssets() {
        if (GameCanvas.inGame) {
            return;
        }
        if (GameCanvas.gameEngine != null) {
            GameCanvas.gameEngine.releaseResources();
        }
        System.gc();
    }

    private void handleGameEngineKey(final int n) {
        GameCanvas.gameEngine.keyPressed(n);
    }

    private void handleGameEngineKeyRelease(final int n) {
        GameCanvas.gameEngine.keyReleased(n);
    }

    /**
     * Enter step of the quit dialog (-6): the panel grows from transition 1 and the cursor starts
     * on the lower row.
     */
    public void enterPause() {
        this.transition = 1;
        this.textBox.setSize(144, 90);
        this.textBox.setText("\u7ed3\u675f\u5f53\u524d\u6e38\u620f\uff1f");
        this.textBox.setFont(this.font);
        this.quitSelected = false;
    }

    /**
     * transition 1 to 6 opens the panel, 6 waits for keys, handleConfirmKey sets 7, and 7 to 12
     * close it; at 13 the choice is applied.
     */
    public void updatePause() {
        if (this.transition > 0 && this.transition < 6) {
            ++this.transition;
        }
        else if (this.transition > 6) {
            ++this.transition;
            if (this.transition >= 13) {
                this.transition = 0;
                // Quitting clears inGame first so releaseGameAssets frees the level, then reopens
                // the menu on page 0, item 1, with a slide-in.
                if (this.quitSelected) {
                    GameCanvas.inGame = false;
                    this.releaseGameAssets();
                    GameCanvas.nextState = -4;
                    this.menuPage = 0;
                    this.menuAction = 0;
                    this.menuTimer = 6;
                    this.menuIndex = 1;
                }
                else {
                    // Otherwise the dialog returns to the screen it was opened from.
                    GameCanvas.nextState = this.previousState;
                }
            }
        }
    }

    public void unloadUiImage() {
        this.uiFrameImage = null;
    }

    /**
     * Fills a panel and leaves the clip on its interior, 3 px in, so text drawn next stays inside.
     * Panels larger than 14 px in both directions get a triple border and smaller ones a single
     * border; at 5 px or less the interior clip is empty. For example, 140 by 80 at (x, y) leaves
     * the clip at (x + 3, y + 3, 135, 75).
     */
    public void clipPanel(final Graphics a, final int x, final int y, final int width, final int height) {
        if (width > 14 && height > 14) {
            a.setClip(x, y, width + 1, height + 1);
            a.setColor(31443);
            a.fillRect(x, y, width, height);
            a.setColor(9622015);
            a.drawRect(x, y, width, height);
            a.drawRect(x + 1, y + 1, width - 2, height - 2);
            a.drawRect(x + 2, y + 2, width - 4, height - 4);
        }
        else if (width > 0 && height > 0) {
            a.setClip(x, y, width + 1, height + 1);
            a.setColor(31443);
            a.fillRect(x, y, width, height);
            a.setColor(9622015);
            a.drawRect(x, y, width, height);
        }
        if (width - 5 >= 1 && height - 5 >= 1) {
            a.setClip(x + 3, y + 3, width - 5, height - 5);
        }
        else {
            a.setClip(x + 3, y + 3, 0, 0);
        }
    }

    public void drawConfirmDialog(final Graphics a) {
        final int n = -6;
        final int n2 = 44;
        // The menu is repainted underneath, so the dialog overlays it. After "yes" the game is
        // already released for the frame that closes the dialog, so that frame skips it.
        if (GameCanvas.inGame) {
            this.drawMenu(a);
        }
        // Panel height follows transition: 80 * t / 6 while opening and 80 * (12 - t) / 6 while
        // closing, centred in an 80-px box from y 44. For example, t 3 gives height 40 at y 44 +
        // 20 = 64.
        if (this.transition > 6) {
            this.clipPanel(a, n, n2 + (80 - 80 * (12 - this.transition) / 6) / 2, 140, 80 * (12 - this.transition) / 6);
        }
        else {
            this.clipPanel(a, n, n2 + (80 - 80 * this.transition / 6) / 2, 140, 80 * this.transition / 6);
        }
        this.textBox.paint(a, -8, n2 + 18, 9622015, -1, 0, -1, 0, 0, 0, false, false);
        a.setColor(11723519);
        // Highlight at y 78 for the upper row or y 97 for the lower.
        if (this.quitSelected) {
            a.fillRect(n + 3, 78, 136, 18);
        }
        else {
            a.fillRect(n + 3, 97, 136, 18);
        }
        BorderText.drawText(a, "\u662f", 64, 80, 17, 16777215, 3368601);
        BorderText.drawText(a, "\u5426", 64, 98, 17, 16777215, 3368601);
        BorderText.drawArrow(a, this.symbolImage, 1);
        BorderText.drawArrow(a, this.symbolImage, 2);
    }

    /**
     * Keys act only while the panel is fully open (transition 6). Up and down toggle the cursor,
     * key 3 selects the lower row and closes, and key 10 closes with the current choice.
     */
    public void handleConfirmKey(final int n) {
        switch (n) {
            case 2:
            case 8: {
                if (this.transition == 6) {
                    if (this.quitSelected) {
                        this.quitSelected = false;
                        return;
                    }
                    this.quitSelected = true;
                }
                return;
            }
            case 3: {
                if (this.transition == 6) {
                    this.quitSelected = false;
                    this.transition = 7;
                    return;
                }
                return;
            }
            case 10: {
                if (this.transition == 6) {
                    this.transition = 7;
                    return;
                }
                return;
            }
        }
    }

    public void handleConfirmKeyNoop(final int n) {
    }

    private void initNoop() {
    }

    /**
     * State -7's update: stops the sound, ends the loop after this pass, and calls the midlet's
     * destroyApp(true).
     */
    private void exitApp() {
        GameCanvas.sound.stop();
        GameCanvas.sound.reset();
        this.resetState();
        this.stopLoop();
        this.midlet.destroyApp(true);
    }

    private void drawNoop(final Graphics a) {
    }

    private void unloadNoop() {
    }

    /**
     * Enter step of the paid message screen (-11). It stops the menu track, drops the logo image
     * and requests a collection, and defaults the cursor to the left box. It also clears smsSent,
     * so an earlier result cannot count for this prompt, and loads the prompt text.
     */
    public void enterMessage() {
        if (this.soundChoice) {
            this.soundChoice = false;
            GameCanvas.sound.stop();
            GameCanvas.sound.reset();
        }
        this.logoImage = null;
        System.gc();
        this.selectYes = true;
        GameCanvas.smsSent = false;
        this.textBox.setSize(120, 160);
        this.textBox.setText(GameCanvas.messages[this.messageIndex]);
        if (this.messageIndex == 3) {
            // Message 3 runs a 100-frame countdown, at least ten seconds at the loop's minimum
            // frame time, drawn with digits from number1.
            this.countdown = 100;
            this.countdownImage = GameCanvas.imageLoader.load("number1");
        }
        else {
            this.countdown = -1;
        }
        // Ready for the first sending frame; sending stays false until key 10 is pressed on the
        // left box.
        this.sendTimer = 80;
        this.sending = false;
    }

    /**
     * The send starts on the first frame (sendTimer 80). smsSent is only cleared in this class. It
     * must read true on each following frame, or the prompt comes back. When sendTimer reaches 0,
     * the reward is applied and saved.
     */
    public void updateMessage() {
        if (this.sending) {
            if (this.sendTimer == 80) {
                switch (this.messageIndex) {
                    case 0: {
                        SmsSender.send("SMS_SERVICE_CODE", "00000000");
                        break;
                    }
                    case 1: {
                        SmsSender.send("SMS_SERVICE_CODE", "00000000");
                        break;
                    }
                    case 2: {
                        SmsSender.send("SMS_SERVICE_CODE", "00000000");
                        break;
                    }
                    case 3: {
                        SmsSender.send("SMS_SERVICE_CODE", "00000000");
                        break;
                    }
                    case 4: {
                        SmsSender.send("SMS_SERVICE_CODE", "00000000");
                        break;
                    }
                }
                --this.sendTimer;
            }
            else if (this.sendTimer > 0) {
                --this.sendTimer;
                // A send not reported as done stops sending and rearms sendTimer at 80, returning
                // to the prompt; message 3's countdown then resumes where it stopped.
                if (!GameCanvas.smsSent) {
                    this.sending = false;
                    this.sendTimer = 80;
                }
            }
            else if (this.sendTimer <= 0) {
                switch (this.messageIndex) {
                    // Message 0 raises currentLevel by one, extends unlockedStages if needed,
                    // selects the new stage, and returns to the map.
                    case 0: {
                        ++this.currentLevel;
                        if (this.unlockedStages < this.currentLevel) {
                            this.unlockedStages = this.currentLevel;
                        }
                        this.selectedStage = this.currentLevel;
                        GameCanvas.nextState = 3;
                        break;
                    }
                    case 1: {
                        // Messages 1 and 2 set the count to -100, which updateMenu treats as
                        // unlimited.
                        this.lives = -100;
                        GameCanvas.nextState = -4;
                        break;
                    }
                    case 2: {
                        this.remainingTries = -100;
                        GameCanvas.nextState = -4;
                        break;
                    }
                    case 3: {
                        // Revive: the hero's health is restored to full, engine timers are reset,
                        // and hostile (movePattern 1) sprites within the visible 160 px below
                        // cameraY are removed.
                        GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].hp = GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].maxHp;
                        GameCanvas.gameEngine.damageBarWidth = 0;
                        GameCanvas.gameEngine.hitCooldown = 40;
                        GameCanvas.gameEngine.reverseTimer = 0;
                        GameCanvas.gameEngine.stunTimer = 0;
                        for (int i = 0; i < GameCanvas.gameEngine.activeCount; ++i) {
                            if (GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.activeSprites[i]].state != 0 && GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.activeSprites[i]].movePattern == 1 && GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.activeSprites[i]].y < GameCanvas.gameEngine.cameraY + 160) {
                                GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.activeSprites[i]].state = 0;
                            }
                        }
                        GameCanvas.nextState = -5;
                        break;
                    }
                    case 4: {
                        GameCanvas.nextState = -4;
                        break;
                    }
                }
                // Saved after every reward, so the reward persists in record 1.
                this.saveProgress();
            }
        }
        else if (this.countdown > 0) {
            // The countdown runs only while nothing is being sent. At 0 the hero gets state 7 and
            // a floating text, and the level resumes, as when message 3 is declined.
            --this.countdown;
            if (this.countdown == 0) {
                GameCanvas.gameEngine.setSpriteState(GameCanvas.gameEngine.world.playerIndex, (byte)7);
                GameCanvas.gameEngine.spawnText("\u54c7~~~", GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].x, GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].y - 14, 0, false);
                GameCanvas.nextState = -5;
            }
        }
    }

    public void unloadMessage() {
        this.countdownImage = null;
    }

    public void drawMessage(final Graphics a) {
        // Prompt view: the text box and two answer boxes, with the selected box filled (left at x
        // 26, right at x 69). Message 3's countdown is shown in tens, so countdown / 10 gives 10
        // at 100 and 9 at 99.
        if (!this.sending) {
            a.setColor(5337734);
            a.fillRect(0, 0, 128, 160);
            a.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            a.setColor(11570518);
            if (this.selectYes) {
                a.fillRect(26, 136, 32, 20);
            }
            else {
                a.fillRect(69, 136, 32, 20);
            }
            a.setColor(15920323);
            this.textBox.paint(a, 4, 30, 16777215, -1, 0, -1, 0, 0, 0, false, false);
            a.drawString("\u662f", 42, 137, 17);
            a.drawString("\u5426", 85, 137, 17);
            if (this.countdown >= 0) {
                GameCanvas.gameEngine.drawDigits(a, this.countdownImage, 80, 95, this.countdown / 10, 32, 32);
            }
            BorderText.drawArrow(a, this.symbolImage, 1);
        }
        else {
            a.setClip(0, 0, 128, 160);
            a.setColor(5337734);
            a.fillRect(0, 0, 128, 160);
            a.setColor(393471);
            a.drawString("\u6b63\u5728\u53d1\u9001\uff01\u8bf7\u7b49\u5f85...", 64, 130, 17);
            // The bar grows as sendTimer falls: 79 gives 1 px and 0 gives the full 80 px inside
            // the 82-px frame.
            a.fillRect(24, 53, 80 - this.sendTimer, 10);
            a.setColor(16777215);
            a.drawRect(23, 52, 82, 12);
        }
    }

    /**
     * Keys are ignored while sending. Keys 4 and 6 toggle the answer. Key 10 on the left box
     * starts sending; on the right box it declines, returning to the map for message 0 and to the
     * menu for 1, 2 and 4, while message 3 gives the hero state 7 and resumes the level.
     */
    public void handleMessageKey(final int n) {
        switch (n) {
            case 4:
            case 6: {
                if (!this.sending) {
                    if (this.selectYes) {
                        this.selectYes = false;
                        return;
                    }
                    this.selectYes = true;
                    return;
                }
                else {
                    return;
                }
            }
            case 10: {
                if (!this.sending) {
                    if (this.selectYes) {
                        this.sending = true;
                        this.sendTimer = 80;
                        return;
                    }
                    switch (this.messageIndex) {
                        case 0: {
                            GameCanvas.nextState = 3;
                            break;
                        }
                        case 1: {
                            GameCanvas.nextState = -4;
                            break;
                        }
                        case 2: {
                            GameCanvas.nextState = -4;
                            break;
                        }
                        case 3: {
                            GameCanvas.gameEngine.setSpriteState(GameCanvas.gameEngine.world.playerIndex, (byte)7);
                            GameCanvas.gameEngine.spawnText("\u54c7~~~", GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].x, GameCanvas.gameEngine.world.sprites[GameCanvas.gameEngine.world.playerIndex].y - 14, 0, false);
                            GameCanvas.nextState = -5;
                            break;
                        }
                        case 4: {
                            GameCanvas.nextState = -4;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    public void handleMessageKeyNoop(final int n) {
    }

    static {
        // Prompt texts indexed by messageIndex 0 to 4; smsSent starts false before any canvas
        // exists.
        messages = new String[] { "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u7ee7\u7eed\u66f4\u7cbe\u5f69\u4e0b\u4e00\u5173\u6e38\u620f!\u8d44\u8d39:\u672c\u6761\u4e00\u5143.", "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u5f00\u901a\u4e00\u4e2a\u65b0\u6a21\u5f0f!\u8d44\u8d39:\u672c\u6761\u4e00\u5143.", "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u5f00\u901a\u4e00\u4e2a\u65b0\u6a21\u5f0f!\u8d44\u8d39:\u672c\u6761\u4e00\u5143.", "\u53d1\u672c\u6761\u77ed\u4fe1\u53ef\u6062\u590d\u751f\u547d\u503c\u4e00\u6b21\u7ee7\u7eed\u6e38\u620f\uff01\u8d44\u8d39:\u672c\u6761\u4e00\u5143.", "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u4e0a\u4f20\u79ef\u5206\u3002" };
        GameCanvas.smsSent = false;
    }
}
