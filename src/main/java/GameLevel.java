/*
 * Runs one play session as a state machine whose codes 40 to 47 cover loading, play, a game-over
 * caption and wait, an end picture, score-table saving, the stage result tally and a paged dialog.
 * enterPendingState runs the entry action for a changed nextState and then copies it into
 * currentState, on which the update, paint and key methods dispatch. A play frame runs through
 * updatePlayer: spawns, timers, steering via moveUnit, contacts and damage, then the camera and
 * the band that grows from the top. Units live in the StageManager held in world; dialog, sound,
 * menu and score tables live on the host.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    /**
     * Canvas that owns the shared dialog timer, text pager, sound flags, menu fields, digit and
     * icon images, stage progress and score tables that this class reads and writes.
     */
    GameCanvas host;
    private int pendingIndex;
    /**
     * State requested for the next enterPendingState call; only codes 40 to 47 are dispatched, and
     * an entry action may overwrite it before it is copied into currentState.
     */
    protected int nextState;
    /**
     * State whose update, paint and key handlers run; initDefaults sets it to -1, a code no switch
     * handles, so nothing runs until enterPendingState has processed the pending 40.
     */
    protected int currentState;

    /**
     * Values from 0 to 19 are a stage number indexing pageGroup and pageScrollSpeed and passed to
     * world.loadLevel; -1 selects the mode built by loadEndless, which scrolls without end, and -2
     * the mode built by loadSurvival, with a free camera and timed spawns.
     */
    public int levelType = 0;
    /**
     * Created on the first loading step only when still null, so one StageManager is reused by
     * every later load.
     */
    public StageManager world = null;
    /**
     * Side strip tiled down both 24-pixel edges of the level, which spans x 0 to 240; it is null
     * in mode -2, where paintWorld skips the strips.
     */
    public Image bgTopImage = null;
    /**
     * Tiled vertically and scrolled at a quarter of the camera speed, except in mode -2, where it
     * is drawn once at the camera offset; state 44 reuses this field for its full-screen picture.
     */
    public Image bgBaseImage = null;
    /**
     * Panel drawn at (32, 0) behind the health bar.
     */
    public Image hudPanelImage = null;
    /**
     * Three 24-pixel frames side by side, shown 30 pixels above the player while invulnTimer runs;
     * frameCounter % 3 picks the frame.
     */
    public Image cloudImage = null;
    /**
     * Strip of 36-pixel faces; paintHud picks frame 0 normally, 1 while hurt, 2 while invulnTimer
     * or shieldTimer runs, and 3 at low health or in unit state 7.
     */
    public Image avatarImage = null;
    /**
     * Two 16-pixel frames alternating every frame; drawn over the player while shieldTimer runs
     * and as the page prompt of the dialog in state 47.
     */
    public Image flashImage = null;
    /**
     * Caption dropped from above in state 42 and shown as a cut-out region in state 43.
     */
    public Image gameOverImage = null;
    /**
     * Current-band tiles drawn through 8-pixel clips in paintWorld; the anchor 20 used there is
     * Graphics.TOP | LEFT.
     */
    public Image waterImage = null;
    /**
     * coinImage and symbolImage are loaded by startLevelEnd for the result panel and dropped by
     * finishLevel; in symbolImage the frame 40 pixels in marks a goal met and the one 24 pixels in
     * a goal missed.
     */
    public Image coinImage = null;
    public Image symbolImage = null;
    /**
     * 32-pixel tiles of the band that grows down from the top of the screen; when playerIndex is 1
     * the strip holds two frames that alternate every two frames.
     */
    public Image platformImage = null;
    /**
     * Picture drawn across the last 30 pixels of a stage; updateLoading loads it only for some
     * changes of background group between this stage and the next.
     */
    public Image edgeImage = null;
    /**
     * 46-pixel ring drawn centred on the player while fireTimer runs and shieldTimer does not.
     */
    public Image ringImage = null;
    private Image spareImage;
    private Graphics graphics;
    /**
     * Running score; in mode -1 updateCamera overwrites it with cameraY every frame, so there it
     * measures scrolled distance.
     */
    public int score = 0;
    /**
     * One threshold per group of four stages, indexed by levelType / 4; integer division makes -1
     * / 4 and -2 / 4 both 0, so the special modes use the first. Passing it during the result
     * tally grants one extra life.
     */
    final public int[] scoreTargets = { 3000, 6000, 15000, 30000, 50000 };
    /**
     * Cleared when its threshold pays out, so each target grants at most one life until armTargets
     * re-arms all five on entering the game-over wait.
     */
    public boolean[] targetArmed;
    /**
     * True until a life is granted during a tally, which limits each result screen to one life;
     * startLevelEnd sets it again, and while it is false the panel shows tutorialTexts[21].
     */
    public boolean bonusPending;
    /**
     * Spare lives, drawn as icons and spent in applyDamage to revive at half health; the tally
     * grants one only while fewer than 3 are held.
     */
    public byte extraLives;
    /**
     * Each intro text in checkMessages shows once and then its flag is cleared; only the
     * constructor sets them, so each shows once per GameLevel.
     */
    public boolean warnedLevelOne;
    public boolean warnedLevelTwo;
    /**
     * Background group of each stage 0 to 19: it picks the bg files, the horizontal bounds in
     * moveUnit (group 3 uses 40 to 200) and, through the next stage's group, the edge picture.
     */
    public byte[] pageGroup;
    /**
     * Scroll speed of each stage in tenths of a pixel per frame, copied into scrollSpeed; 20 moves
     * exactly 2 pixels every frame.
     */
    public byte[] pageScrollSpeed;
    /**
     * Top-left of the view in level pixels; outside mode -2 cameraX stays within 0 to 64, so the
     * 176-pixel screen reaches at most x 240, the end of the right strip.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Tenths of a pixel per frame: updateCamera adds scrollSpeed / 10 every frame and one more
     * pixel on frames where frameCounter % (11 - scrollSpeed % 10) is 0.
     */
    public byte scrollSpeed;
    /**
     * Frame period of the main spawn burst; in mode -2 it also sets the odds of the every-50 and
     * every-200 frame spawns and the value boost of third-wave spawns, and updateCamera lowers it
     * over time.
     */
    public short spawnPeriod;
    /**
     * Frame period of the survival mode's third spawn wave, lowered by 1 down to 10 every 100
     * frames.
     */
    public short secondarySpawnPeriod;
    /**
     * Each spawn burst repeats while OutlineText.random(101) falls below this, so raising it
     * lengthens bursts; both special modes raise it by 1 every 100 frames up to 40.
     */
    public byte spawnChance;
    /**
     * Frames since spawn for each unit slot, used only in mode -2; units past 180 blink in
     * paintWorld and past 200 are removed once back on their home point.
     */
    public short[] enemyAge;
    // 1 = held, 2 = held but overridden by the opposite direction
    public byte[] keyStates;
    /**
     * Unit indices between 50 pixels above cameraY and 400 below it, rebuilt by updateSpawns and
     * ended by -1; sized unitCount + 6 to hold every unit, the five bonus slots and the end
     * marker.
     */
    public int[] visibleSprites;
    public int visibleCount;
    /**
     * Player speed in pixels per frame, changed by 1 per frame: velX stays within -5 to 5 and velY
     * within -4 to 8, or -4 to 6 in mode -2.
     */
    public int velX;
    public int velY;
    final public byte maxJumpHeight = 20;
    /**
     * Set to 20 after a hit; while non-zero the player ignores damage, is hidden on odd values so
     * it blinks, shows the hurt face, and updateControls counts it down.
     */
    public byte hurtTimer = 0;
    /**
     * Set to 70 by contact type 4; while it runs, up and down and left and right are swapped, a
     * cloud is drawn and the animation is 16, and updateSprites counts it down.
     */
    public byte invulnTimer = 0;
    /**
     * Set from a contact type 3 or 8 item's savedTargetId; while above 0 direction presses are
     * ignored, each key press lowers it by 2, stage score drains and every 41 frames the player
     * takes damage. Nothing else lowers it.
     */
    public byte shieldTimer = 0;
    /**
     * Frames during which the per-frame health drain is skipped and the bar turns yellow; set by
     * contact type 10 and cancelled by types 3 and 8.
     */
    public short fireTimer = 0;
    /**
     * Frames counted while shieldTimer runs; past 40 it resets to 0 and deals damage.
     */
    public byte shieldTicks = 0;
    /**
     * Width in pixels of the health just lost, drawn after the bar end and shrunk by 1 per frame.
     */
    public byte healthDrop = 0;
    /**
     * Speed and screen Y of the falling caption in state 42.
     */
    public byte fallSpeed = 0;
    public short fallY = 0;
    /**
     * Height in screen pixels of the hazard band that grows down from the top and eases toward
     * targetFloor by 2 pixels a frame; updateCamera pushes the player below it with damage, and
     * updatePlayer kills the player when baseY is less than floorHeight + 5 below the view top.
     */
    public short floorHeight = 0;
    public short targetFloor = 0;
    /**
     * Index into GameData.platformNames for the band tiles; at -1 no band image is loaded in stage
     * mode.
     */
    public byte playerIndex = -1;
    /**
     * When cameraY passes gateOpenY[i], targetFloor becomes gatePercent[i] percent of the
     * 208-pixel screen and the gate is set to -1 so it fires once; only the first gateCount
     * entries are read.
     */
    public byte gateCount = 0;
    public short[] gateOpenY = { 0, 0, 0, 0, 0 };
    public short[] gatePercent = { 0, 0, 0, 0, 0 };
    /**
     * Counter advanced once per paint in states 41 and 46 when GameCanvas.gameMode is -5, wrapping
     * to 0 after 4000; it drives the current animation.
     */
    public int animFrame = 0;
    /**
     * Horizontal current bands: level Y and height of each, and direction 1 pushing right 2 pixels
     * a frame, any other value left.
     */
    public byte flowCount = 0;
    public short[] flowY = { 0, 0, 0, 0, 0 };
    public short[] flowHeight = { 0, 0, 0, 0, 0 };
    public byte[] flowDirection = { 0, 0, 0, 0, 0 };
    /**
     * Number of hint entries that checkCollisions examines.
     */
    public byte hintCount = 0;
    /**
     * Level Y of each checkpoint, and -1 once shown. hintKind picks its tutorial text.
     */
    public short[] hintY = { 0, 0, 0, 0, 0 };
    public byte[] hintKind = { 0, 0, 0, 0, 0 };
    /**
     * Pickups of spriteType 10, 11 and 16 collected this stage and the goals for them; each goal
     * above 0 that is met adds a bonus, and a goal of 0 shows no mark.
     */
    byte countA = 0;
    byte countB = 0;
    byte countC = 0;
    byte goalA = 0;
    byte goalB = 0;
    byte goalC = 0;
    /**
     * Starts true on each load and is cleared by any damage whose source index is above 0.
     */
    boolean perfectRun = false;
    /**
     * Stops finishLevel from acting twice, since updateBonusTally keeps calling it once the timer
     * sits at 50.
     */
    boolean finished = false;
    /**
     * Loading step from 0 to 20, also the progress bar fraction.
     */
    byte enterStep = 0;
    /**
     * Bonus still to move into score during the tally.
     */
    int bonusPoints;
    /**
     * Score when the result tally began.
     */
    int startScore;
    /**
     * Set when a current or a type 5 pull has moved the player this frame, which blocks further
     * type 5 pulls until updatePlayer clears it.
     */
    boolean hitThisFrame;

    /**
     * Loads the resident images and lets initDefaults queue state 40, so the first
     * enterPendingState call starts loading.
     */
    public GameLevel(GameCanvas host) {
        bonusPoints = 0;
        targetArmed = new boolean[] { true, true,
                true, true, true };
        bonusPending = true;
        extraLives = 0;
        warnedLevelOne = true;
        warnedLevelTwo = true;
        pageGroup = new byte[] { 0, 0, 3, 0, 0, 1, 1, 1, 0, 2, 2, 0, 3, 3, 3,
                0, 4, 3, 4, 4 };
        pageScrollSpeed = new byte[] { 20, 20, 20, 20, 20, 20, 20, 20,
                21, 22, 23, 24, 26, 26, 28, 30, 30, 32, 32, 35 };
        cameraX = 0;
        cameraY = 0;
        scrollSpeed = 10;
        spawnPeriod = 40;
        secondarySpawnPeriod = 40;
        spawnChance = 10;
        keyStates = new byte[] { 0, 0, 0, 0 };
        visibleCount = 0;
        velX = 0;
        velY = 0;
        startScore = 0;
        hitThisFrame = false;

        this.host = host;
        // All of these except ringImage are dropped by releaseImages, and this constructor is the
        // only place shown that loads them.
        this.hudPanelImage = GameCanvas.resourceLoader.loadImage("qicao");
        this.cloudImage = GameCanvas.resourceLoader.loadImage("yun");
        this.flashImage = GameCanvas.resourceLoader.loadImage("anniu");
        this.gameOverImage = GameCanvas.resourceLoader.loadImage("gameover");
        this.waterImage = GameCanvas.resourceLoader.loadImage("shuiliu");
        this.avatarImage = GameCanvas.resourceLoader.loadImage("touxiang");
        this.ringImage = GameCanvas.resourceLoader.loadImage("1");
        this.initDefaults();
    }

    /**
     * Clears the player effect timers and queues state 40 with currentState at -1, so the next
     * enterPendingState always sees a change and runs beginLoad.
     */
    public void initDefaults() {
        this.currentState = -1;
        this.nextState = 40;
        this.hurtTimer = 0;
        this.invulnTimer = 0;
        this.shieldTimer = 0;
        this.fireTimer = 0;
        this.shieldTicks = 0;
        this.healthDrop = 0;
    }

    /**
     * Drops the resident images except ringImage; paintWorld, paintHud and the overlays draw them,
     * and only the constructor loads them.
     */
    public void releaseImages() {
        this.hudPanelImage = null;
        this.cloudImage = null;
        this.flashImage = null;
        this.gameOverImage = null;
        this.spareImage = null;
        this.waterImage = null;
        this.avatarImage = null;
    }

    /**
     * Entry actions run only on a change. currentState is copied from nextState after the action,
     * so an action that sets a new code, as checkMessages does with 47, lands straight in that
     * code and its entry action never runs; checkMessages therefore calls startRetry itself.
     */
    public void enterPendingState() {
        if (this.nextState == this.currentState) {
            return;
        }
        switch (this.nextState) {
        case 40: {
            this.beginLoad();
            break;
        }
        case 41: {
            this.checkMessages();
            break;
        }
        case 42: {
            this.startJump();
            break;
        }
        case 43: {
            this.armTargets();
            break;
        }
        case 44: {
            this.loadEndScreen();
            break;
        }
        case 45: {
            this.onExit();
            break;
        }
        case 46: {
            this.startLevelEnd();
            break;
        }
        case 47: {
            this.startRetry();
            break;
        }
        }
        this.currentState = this.nextState;
    }

    /**
     * States 41, 42, 43 and 46 all go through updatePlayer so the world keeps moving behind
     * captions; state 45 runs saveHighScore on each update while it stays current.
     */
    public void updateState() {
        switch (this.currentState) {
        case 40: {
            this.updateLoading();
            break;
        }
        case 41: {
            this.updatePlayer();
            break;
        }
        case 42: {
            this.updateJump();
            break;
        }
        case 43: {
            this.updatePlayerFrame();
            break;
        }
        case 44: {
            this.updateEmpty();
            break;
        }
        case 45: {
            this.saveHighScore();
            break;
        }
        case 46: {
            this.updateBonusTally();
            break;
        }
        case 47: {
            this.updateTransition();
            break;
        }
        }
    }

    /**
     * States 42, 43, 46 and 47 repaint the whole play view through paintFrame and draw their
     * overlay on top.
     */
    public void paintState(final Graphics graphics) {
        switch (this.currentState) {
        case 40: {
            this.paintLoading(graphics);
            break;
        }
        case 41: {
            this.paintFrame(graphics);
            break;
        }
        case 42: {
            this.paintJump(graphics);
            break;
        }
        case 43: {
            this.paintCutscene(graphics);
            break;
        }
        case 44: {
            this.paintEndScreen(graphics);
            break;
        }
        case 45: {
            this.paintEmpty(graphics);
            break;
        }
        case 46: {
            this.paintResultScreen(graphics);
            break;
        }
        case 47: {
            this.paintTransition(graphics);
            break;
        }
        }
    }

    /**
     * In play the direction codes 2, 4, 6 and 8 and code 10 matter; codes 10 and 5 confirm the
     * tally, and code 3 closes the dialog.
     */
    public void onKeyPressed(final int n) {
        switch (this.currentState) {
        case 40: {
            this.onSoftKey(n);
            break;
        }
        case 41: {
            this.setKeyDown(n);
            break;
        }
        case 42: {
            this.onKeyHeld(n);
            break;
        }
        case 43: {
            this.onMenuKey(n);
            break;
        }
        case 44: {
            this.onResultKey(n);
            break;
        }
        case 45: {
            this.onVoidKey(n);
            break;
        }
        case 46: {
            this.onResultConfirm(n);
            break;
        }
        case 47: {
            this.onTransitionKey(n);
            break;
        }
        }
    }

    /**
     * Only state 41 uses releases, to clear held directions.
     */
    public void onKeyReleased(final int n) {
        switch (this.currentState) {
        case 40: {
            this.onLevelKey(n);
            break;
        }
        case 41: {
            this.setKeyUp(n);
            break;
        }
        case 42: {
            this.onKeyAction(n);
            break;
        }
        case 43: {
            this.onRelease(n);
            break;
        }
        case 44: {
            this.onEmptyKey(n);
            break;
        }
        case 45: {
            this.onNullKey(n);
            break;
        }
        case 46: {
            this.onPointerHeld(n);
            break;
        }
        case 47: {
            this.onTransitionKeyAlt(n);
            break;
        }
        }
    }

    /**
     * Starts sound 1 from the start unless volume is 0 or it already plays; soundOn is the guard,
     * so the repeated calls from entry actions restart nothing.
     */
    void startLevelMusic() {
        if (this.host.soundVolume > 0 && !this.host.soundOn) {
            this.host.soundOn = true;
            GameCanvas.soundPlayer.selectSound(1);
            GameCanvas.soundPlayer.seek(0L);
            GameCanvas.soundPlayer.play(200);
        }
    }

    /**
     * Entry action of state 41, run on every return to play, including after each dialog. Clearing
     * keys stops a direction held during another state from moving the player.
     */
    public void checkMessages() {
        for (int i = 0; i < 4; ++i) {
            this.keyStates[i] = 0;
        }
        // An exit asked for during loading returns to the menu (host state -4) instead of starting
        // play.
        if (this.host.exitRequested) {
            this.host.exitRequested = false;
            this.host.menuIndex = 1;
            GameCanvas.nextState = -4;
            return;
        }
        this.startLevelMusic();
        // The intro text for modes -1 and -2 appears once. updateSpawns runs first so
        // visibleSprites is filled for the world drawn behind the dialog, since state 47 does not
        // update the world.
        if (this.levelType == -1 && this.warnedLevelOne) {
            this.updateSpawns();
            this.host.textPager.setSize(152, 60);
            this.host.textPager.setText(Strings.tutorialTexts[18]);
            this.host.textPager.setFont(this.host.font);
            this.nextState = 47;
            this.startRetry();
            this.warnedLevelOne = false;
        } else if (this.levelType == -2 && this.warnedLevelTwo) {
            this.updateSpawns();
            this.host.textPager.setSize(152, 60);
            this.host.textPager.setText(Strings.tutorialTexts[19]);
            this.host.textPager.setFont(this.host.font);
            this.nextState = 47;
            this.startRetry();
            this.warnedLevelTwo = false;
        }
    }

    /**
     * Per-frame world step for states 41, 42, 43 and 46; the current state decides whether the
     * player is steered, slides away or stands while the enemies move.
     */
    private void updatePlayer() {
        this.hitThisFrame = false;
        this.updateSpawns();
        this.updateSprites();
        // Only state 41 reaches this branch; currents, hints, enemies and contacts run before the
        // camera so it follows the final player position.
        if (this.currentState != 43 && this.currentState != 42
                && this.currentState != 46) {
            this.updateControls();
            this.checkCollisions();
            this.updateCamera();
            if (this.world.units[this.world.selectedUnit].stateId != 7) {
                this.resolveContacts(this.world.selectedUnit, false);
            }
        } else if (this.currentState == 46
                && this.world.units[this.world.selectedUnit].baseY < this.cameraY + 208 + 30) {
            this.world.units[this.world.selectedUnit].baseY += 6;
        } else {
            this.updateEnemies();
        }
        // Instant kill: with cameraY 1000 and floorHeight 40 the player dies once baseY is below
        // 1045; source -2 bypasses hurt protection and spare lives.
        if (this.cameraY + 5 + this.floorHeight > this.world.units[this.world.selectedUnit].baseY) {
            this.applyDamage(this.world.selectedUnit, -2, -10000);
        }
    }

    /**
     * Full play view; the soft-key hint only appears during play in game mode -5.
     */
    public void paintFrame(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16711680);
        this.paintWorld(graphics);
        if (this.currentState == 41
                && GameCanvas.gameMode == -5) {
            OutlineText.drawSoftKeys(graphics,
                    this.host.iconImage, 1);
        }
    }

    /**
     * Outlines a level-space rectangle given as x, y, width, height, shifted into screen space by
     * the camera.
     */
    public void drawDebugRect(final Graphics graphics, final int[] array) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16711680);
        graphics.drawRect(array[0] - this.cameraX,
                array[1] - this.cameraY, array[2], array[3]);
    }

    /**
     * Layers from back to front: background, a dead player, other units, the living player with
     * its status overlay, the top band, side strips, effects, currents, the stage-end picture and
     * the HUD; later layers cover earlier ones.
     */
    public void paintWorld(final Graphics graphics) {
        int i = 0;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (this.levelType == -2) {
            graphics.drawImage(this.bgBaseImage, 0 - this.cameraX, -this.cameraY,
                    0);
        } else {
            // 208 / height + 2 tiles cover the screen at any offset; cameraY % (4 * height) / 4
            // moves them at a quarter speed, so a 64-pixel tile shifts by 0 to 63.
            while (i < 208 / this.bgBaseImage.getHeight() + 2) {
                graphics.drawImage(this.bgBaseImage, 0 - this.cameraX, i
                        * this.bgBaseImage.getHeight()
                        - this.cameraY % (this.bgBaseImage.getHeight() * 4) / 4,
                        0);
                ++i;
            }
        }
        // A player in unit state 7 is drawn first so other units pass over it.
        if (this.world.units[this.world.selectedUnit].stateId == 7) {
            this.world.units[this.world.selectedUnit].draw(graphics,
                    this.cameraX, this.cameraY);
        }
        // Skips the player and free slots. In mode -2 units older than 180 frames are drawn only
        // on every third frame before removal.
        for (int j = 0; j < this.visibleCount; ++j) {
            if (this.visibleSprites[j] != this.world.selectedUnit
                    && this.world.units[this.visibleSprites[j]].stateId != 0) {
                if (this.levelType != -2) {
                    this.world.units[this.visibleSprites[j]].draw(graphics,
                            this.cameraX, this.cameraY);
                } else if (this.enemyAge[this.visibleSprites[j]] > 180) {
                    if (GameCanvas.frameCounter % 3 == 0) {
                        this.world.units[this.visibleSprites[j]].draw(graphics,
                                this.cameraX, this.cameraY);
                    }
                } else {
                    this.world.units[this.visibleSprites[j]].draw(graphics,
                            this.cameraX, this.cameraY);
                }
            }
        }
        if (this.world.units[this.world.selectedUnit].stateId != 7
                && this.world.units[this.world.selectedUnit].stateId != 0) {
            // hurtTimer counts down from 20, so drawing only on even values makes the player
            // blink.
            if (this.hurtTimer % 2 == 0) {
                this.world.units[this.world.selectedUnit].draw(graphics,
                        this.cameraX, this.cameraY);
            }
            // The cloud shows throughout while 8 or above and only on odd values from 7 down to 1,
            // so it flickers as the effect ends.
            if (this.invulnTimer > 0 && (this.invulnTimer >= 8 || this.invulnTimer % 2 != 0)) {
                // Clips to one 24x24 frame above the head and shifts the strip left by 24 per
                // frame index.
                graphics.setClip(this.world.units[this.world.selectedUnit].baseX
                        - this.cameraX - 12,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 30,
                        24, 24);
                graphics.drawImage(this.cloudImage,
                        this.world.units[this.world.selectedUnit].baseX
                                - this.cameraX - 12
                                - GameCanvas.frameCounter % 3 * 24,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 30,
                        0);
            }
            // The shield flash takes precedence; the ring only shows when shieldTimer is 0 or
            // below.
            if (this.shieldTimer > 0) {
                graphics.setClip(this.world.units[this.world.selectedUnit].baseX
                        - this.cameraX - 8,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 35,
                        16, 24);
                graphics.drawImage(this.flashImage,
                        this.world.units[this.world.selectedUnit].baseX
                                - this.cameraX - 8
                                - GameCanvas.frameCounter % 2 * 16,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 35,
                        0);
            } else if (this.fireTimer > 0) {
                graphics.setClip(this.world.units[this.world.selectedUnit].baseX
                        - this.cameraX - 23,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 23,
                        46, 46);
                graphics.drawImage(this.ringImage,
                        this.world.units[this.world.selectedUnit].baseX
                                - this.cameraX - 23,
                        this.world.units[this.world.selectedUnit].baseY
                                - this.cameraY - 23,
                        0);
            }
        }
        // The band's lowest tile row ends 4 pixels below floorHeight; when the band is taller than
        // 44 pixels, (floorHeight - 44) / 32 + 1 more rows stack above it, e.g. 100 gives 2. Seven
        // 32-pixel columns offset by -cameraX % 32 cover the screen.
        if (this.floorHeight > 0) {
            // 0 or 1, changing every two frames; only playerIndex 1 uses it.
            final int n = GameCanvas.frameCounter % 4 / 2;
            int n2 = n;
            if (this.playerIndex != 1) {
                n2 = 0;
            }
            if (this.floorHeight > 44) {
                for (int k = 0; k < (this.floorHeight - 44) / 32 + 1; ++k) {
                    for (int l = 0; l < 7; ++l) {
                        graphics.setClip(-this.cameraX % 32 + l * 32,
                                this.floorHeight - 44 - 32 * (k + 1), 32, 32);
                        graphics.drawImage(this.platformImage, -this.cameraX
                                % 32 + l * 32 - 32 * n2, this.floorHeight - 44
                                - 32 * (k + 1), 0);
                    }
                }
            }
            for (int n3 = 0; n3 < 7; ++n3) {
                graphics.setClip(-this.cameraX % 32 + n3 * 32,
                        this.floorHeight - 44, 32, 48);
                graphics.drawImage(this.platformImage, -this.cameraX % 32 + n3
                        * 32 - 32 * n2, this.floorHeight - 44, 0);
            }
        }
        // The left strip covers level x 0 to 23 and is seen while cameraX < 24; the right covers
        // 216 to 239 and is seen once cameraX > 40, since 40 + 176 = 216.
        if (this.bgTopImage != null) {
            if (this.cameraX < 24) {
                graphics.setClip(0 - this.cameraX, 0, 24, 208);
                for (int n4 = 0; n4 < 208 / this.bgTopImage.getHeight() + 2; ++n4) {
                    graphics.drawImage(this.bgTopImage, 0 - this.cameraX, n4
                            * this.bgTopImage.getHeight() - this.cameraY
                            % this.bgTopImage.getHeight(), 0);
                }
            }
            if (this.cameraX > 40) {
                graphics.setClip(216 - this.cameraX, 0, 24, 208);
                for (int n5 = 0; n5 < 208 / this.bgTopImage.getHeight() + 2; ++n5) {
                    graphics.drawImage(this.bgTopImage, 216 - this.cameraX
                            - 24, n5 * this.bgTopImage.getHeight() - this.cameraY
                            % this.bgTopImage.getHeight(), 0);
                }
            }
        }
        // Six effect slots; draw receives the camera offset.
        for (int n6 = 0; n6 < 6; ++n6) {
            if (this.world.effects[n6].active != 0) {
                this.world.effects[n6].draw(graphics, this.cameraX, this.cameraY);
            }
        }
        // animFrame is advanced here, in painting, so the current animation speed follows the
        // paint rate.
        if (GameCanvas.gameMode == -5
                && (this.currentState == 41 || this.currentState == 46)) {
            if (this.animFrame < 4000) {
                ++this.animFrame;
            } else {
                this.animFrame = 0;
            }
        }
        // Each 32-pixel row of a band has seven 8-pixel stripes 40 apart, shifted by animFrame %
        // 20 * 2 so they drift rightward for direction 1 and leftward otherwise; the last row is
        // clipped to flowHeight % 32. A band is skipped unless OutlineText.overlap returns 1 for
        // the view's and band's vertical spans.
        for (int n7 = 0; n7 < this.flowCount; ++n7) {
            if (OutlineText.overlap(new int[] { 0, this.cameraY, 20, 208 }, new int[] {
                    0, this.flowY[n7], 20, this.flowHeight[n7] }) == 1) {
                for (int n8 = 0; n8 < this.flowHeight[n7] / 32 + 1; ++n8) {
                    for (int n9 = 0; n9 < 7; ++n9) {
                        if (this.flowDirection[n7] == 1) {
                            if (n8 == this.flowHeight[n7] / 32) {
                                graphics.setClip(this.animFrame % 20 * 2 + n9 * 40
                                        - this.cameraX - 8, this.flowY[n7]
                                        - this.cameraY + n8 * 32, 8,
                                        this.flowHeight[n7] % 32);
                            } else {
                                graphics.setClip(this.animFrame % 20 * 2 + n9 * 40
                                        - this.cameraX - 8, this.flowY[n7]
                                        - this.cameraY + n8 * 32, 8, 32);
                            }
                            graphics.drawImage(this.waterImage,
                                    this.animFrame % 20 * 2 + n9 * 40
                                            - this.cameraX - 8 - 8
                                            * (this.animFrame % 4 / 2),
                                    this.flowY[n7] - this.cameraY + n8 * 32, 20);
                        } else {
                            if (n8 == this.flowHeight[n7] / 32) {
                                graphics.setClip(40 - this.animFrame % 20 * 2 + n9
                                        * 40 - this.cameraX - 8,
                                        this.flowY[n7] - this.cameraY + n8
                                                * 32, 8, this.flowHeight[n7]
                                                % 32);
                            } else {
                                graphics.setClip(40 - this.animFrame % 20 * 2 + n9
                                        * 40 - this.cameraX - 8,
                                        this.flowY[n7] - this.cameraY + n8
                                                * 32, 8, 32);
                            }
                            graphics.drawImage(this.waterImage, 40 - this.animFrame
                                    % 20 * 2 + n9 * 40 - this.cameraX - 8 - 8
                                    * (this.animFrame % 4 / 2), this.flowY[n7]
                                    - this.cameraY + n8 * 32, 20);
                        }
                    }
                }
            }
        }
        // Here world.screenHeight counts 16-pixel rows; the end picture appears once the view is
        // within 32 pixels of the stage bottom and sits over its last 30 pixels.
        if (this.cameraY > this.world.screenHeight * 16 - 208 - 32
                && this.edgeImage != null) {
            graphics.setClip(0, this.world.screenHeight * 16 - 30 - this.cameraY,
                    176, 32);
            graphics.drawImage(this.edgeImage, -this.cameraX,
                    this.world.screenHeight * 16 - 30 - this.cameraY, 0);
        }
        this.paintHud(graphics);
    }

    /**
     * Score is right-aligned at x 174 in 11x15 digits. Health here is savedTargetId against a
     * maximum of targetId, which must not be 0. Below 25 percent the bar blinks, health / 10 and
     * warning marks flash for 4 of every 8 frames, and the face shows frame 3.
     */
    public void paintHud(final Graphics graphics) {
        this.drawDigits(graphics, this.host.digitImage, 174, 2, this.score, 11, 15);
        int n = 0;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.hudPanelImage, 32, 0, 0);
        // E.g. 200 of 1000 health gives 20, under 25, so the warning branch runs unless the player
        // is in unit state 7.
        if (100 * this.world.units[this.world.selectedUnit].savedTargetId
                / this.world.units[this.world.selectedUnit].targetId < 25
                && this.world.units[this.world.selectedUnit].stateId != 7) {
            if (GameCanvas.frameCounter % 2 == 0) {
                this.paintHealthBar(graphics);
            }
            if (GameCanvas.frameCounter % 8 / 4 == 0
                    && this.world.units[this.world.selectedUnit].stateId > 0) {
                // Shows health / 10 above the player, e.g. 200 health shows 20.
                GameCanvas.fontRenderer.drawString(graphics,
                        "" + this.world.units[this.world.selectedUnit].savedTargetId
                                / 10, this.world.units[this.world.selectedUnit].baseX
                                - this.cameraX,
                        this.world.units[this.world.selectedUnit].baseY - 25
                                - this.cameraY, 17);
                graphics.setColor(16711680);
                graphics.fillRect(86, 1, 4, 6);
                graphics.fillRect(85, 2, 1, 4);
                graphics.fillRect(90, 2, 1, 4);
                graphics.fillRect(86, 12, 4, 6);
                graphics.fillRect(85, 13, 1, 4);
                graphics.fillRect(90, 13, 1, 4);
                graphics.setClip(
                        this.world.units[this.world.selectedUnit].baseX - this.cameraX - 8,
                        this.world.units[this.world.selectedUnit].baseY - this.cameraY - 12,
                        16, 16);
                graphics.drawImage(this.host.iconImage,
                        this.world.units[this.world.selectedUnit].baseX
                                - this.cameraX - 8 - 80,
                        this.world.units[this.world.selectedUnit].baseY - this.cameraY - 12,
                        0);
            }
            n = 3;
        } else {
            this.paintHealthBar(graphics);
            if (this.world.units[this.world.selectedUnit].stateId == 7) {
                n = 3;
            } else if (this.hurtTimer != 0) {
                n = 1;
            } else {
                n = 0;
                if (this.invulnTimer > 0 || this.shieldTimer > 0) {
                    n = 2;
                }
            }
        }
        // Face frame n is selected by shifting the 36-pixel strip left by n * 36.
        graphics.setClip(0, 0, 36, 32);
        graphics.drawImage(this.avatarImage, -n * 36, 0, 0);
        // One 16-pixel icon per spare life from x 40, taken 120 pixels into iconImage.
        for (int i = 0; i < this.extraLives; ++i) {
            graphics.setClip(40 + 16 * i, 17, 16, 16);
            graphics.drawImage(this.host.iconImage, 40 + 16 * i - 120, 17, 0);
        }
    }

    /**
     * The bar is 44 pixels at full health, e.g. 600 of 1000 gives 26 (44 * 600 / 1000 = 26.4); the
     * lost part, healthDrop wide, follows its end. Yellow tones are used while fireTimer runs.
     */
    public void paintHealthBar(final Graphics graphics) {
        if (this.fireTimer > 0) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(4258040);
        }
        graphics.fillRect(36, 8, 44
                * this.world.units[this.world.selectedUnit].savedTargetId
                / this.world.units[this.world.selectedUnit].targetId, 1);
        if (this.fireTimer > 0) {
            graphics.setColor(16777195);
        } else {
            graphics.setColor(4241656);
        }
        graphics.fillRect(36, 9, 44
                * this.world.units[this.world.selectedUnit].savedTargetId
                / this.world.units[this.world.selectedUnit].targetId, 2);
        graphics.setColor(9778492);
        graphics.fillRect(
                36 + 44 * this.world.units[this.world.selectedUnit].savedTargetId
                        / this.world.units[this.world.selectedUnit].targetId, 8,
                this.healthDrop, 3);
    }

    /**
     * Newest direction wins: pressing one marks a held opposite as 2, and setKeyUp turns it back
     * to 1 on release. While shieldTimer is at least 1 directions are ignored and every press, of
     * any key, takes 2 off; from 5 the presses leave 3, 1 and -1, and only the fourth press
     * steers.
     */
    private void setKeyDown(final int n) {
        if (this.shieldTimer < 1) {
            switch (n) {
            case 2: {
                this.keyStates[0] = 1;
                if (this.keyStates[2] != 0) {
                    this.keyStates[2] = 2;
                    break;
                }
                break;
            }
            case 6: {
                this.keyStates[1] = 1;
                if (this.keyStates[3] != 0) {
                    this.keyStates[3] = 2;
                    break;
                }
                break;
            }
            case 8: {
                this.keyStates[2] = 1;
                if (this.keyStates[0] != 0) {
                    this.keyStates[0] = 2;
                    break;
                }
                break;
            }
            case 4: {
                this.keyStates[3] = 1;
                if (this.keyStates[1] != 0) {
                    this.keyStates[1] = 2;
                    break;
                }
                break;
            }
            }
        }
        if (this.shieldTimer > 0) {
            this.shieldTimer -= 2;
        }
        // Key 10 leaves play for the menu with all directions released.
        if (n == 10) {
            for (int i = 0; i < 4; ++i) {
                this.keyStates[i] = 0;
            }
            this.host.menuIndex = 1;
            GameCanvas.nextState = -4;
        }
    }

    /**
     * Releasing a direction clears it and hands control back to its opposite if that was
     * overridden; releasing one not held leaves the opposite as it was.
     */
    private void setKeyUp(final int n) {
        switch (n) {
        case 2: {
            this.keyStates[0] = 0;
            if (this.keyStates[2] == 2) {
                this.keyStates[2] = 1;
                break;
            }
            break;
        }
        case 6: {
            this.keyStates[1] = 0;
            if (this.keyStates[3] == 2) {
                this.keyStates[3] = 1;
                break;
            }
            break;
        }
        case 8: {
            this.keyStates[2] = 0;
            if (this.keyStates[0] == 2) {
                this.keyStates[0] = 1;
                break;
            }
            break;
        }
        case 4: {
            this.keyStates[3] = 0;
            if (this.keyStates[1] == 2) {
                this.keyStates[1] = 1;
                break;
            }
            break;
        }
        }
    }

    /**
     * Entry of state 42: the caption starts 20 pixels above the screen at speed 6.
     */
    private void startJump() {
        this.fallY = -20;
        this.fallSpeed = 6;
        this.startLevelMusic();
    }

    /**
     * The caption speeds up by 2 a frame, is clamped at y 104, the screen centre, and bounces back
     * at half speed while landing faster than 6. From -20 at speed 6 it lands at speed 22, bounces
     * at -11, lands at 11, bounces at -5 and lands at 5, which moves to state 43.
     */
    private void updateJump() {
        this.updatePlayer();
        final short fallY = this.fallY;
        this.fallY = (short) (fallY + this.fallSpeed);
        if (this.fallY < 104) {
            this.fallSpeed += 2;
        } else {
            this.fallY = 104;
            if (this.fallSpeed > 6) {
                this.fallSpeed = (byte) (-1 * this.fallSpeed / 2);
            } else {
                this.nextState = 43;
            }
        }
    }

    private void paintJump(final Graphics graphics) {
        this.paintFrame(graphics);
        graphics.setClip(0, 0, 176, 208);
        // Anchor 3 is HCENTER | VCENTER, centring the caption at x 88.
        graphics.drawImage(this.gameOverImage, 88, this.fallY, 3);
    }

    private void onKeyHeld(final int n) {
    }

    private void onKeyAction(final int n) {
    }

    /**
     * Entry of state 40; host.loading stays true until step 20.
     */
    private void beginLoad() {
        this.enterStep = 0;
        this.host.loading = true;
    }

    // Loads the level over several frames so the progress bar can advance
    private void updateLoading() {
        // Step 0 resets everything that belongs to one stage; perfectRun starts true and is lost
        // on the first hit from a unit.
        if (this.enterStep == 0) {
            this.platformImage = null;
            this.edgeImage = null;
            this.playerIndex = 2;
            this.playerIndex = -1;
            this.floorHeight = 0;
            this.targetFloor = 0;
            this.gateCount = 0;
            this.flowCount = 0;
            for (int i = 0; i < 4; ++i) {
                this.keyStates[i] = 0;
            }
            this.velX = 0;
            this.velY = 0;
            this.hurtTimer = 0;
            this.invulnTimer = 0;
            this.shieldTimer = 0;
            this.fireTimer = 0;
            this.shieldTicks = 0;
            this.healthDrop = 0;
            this.hintCount = 0;
            this.countA = 0;
            this.countB = 0;
            this.countC = 0;
            this.goalA = 0;
            this.goalB = 0;
            this.goalC = 0;
            this.perfectRun = true;
            this.finished = false;
            if (this.world == null) {
                this.world = new StageManager(this);
            }
        } else if (this.enterStep < 18) {
            if (this.levelType > -1) {
                this.world.loadLevel(this.levelType);
            } else if (this.levelType == -1) {
                this.world.loadEndless();
            } else if (this.levelType == -2) {
                this.world.loadSurvival();
            }
        } else if (this.enterStep == 19) {
            this.cameraY = 0;
            if (this.playerIndex > -1) {
                this.platformImage = GameCanvas.resourceLoader.loadImage(GameData.platformNames[this.playerIndex]);
            }
            // Stage mode: background group pageGroup[levelType] picks files bg<group + 1>_1 and
            // _3.
            if (this.levelType > -1) {
                this.bgTopImage = GameCanvas.resourceLoader.loadImage("bg"
                        + (this.pageGroup[this.levelType] + 1) + "_1");
                this.bgBaseImage = GameCanvas.resourceLoader.loadImage("bg"
                        + (this.pageGroup[this.levelType] + 1) + "_3");
                this.scrollSpeed = this.pageScrollSpeed[this.levelType];
                // The edge picture is loaded only when the next stage is in group 1 or 3 and
                // differs from this one, and this stage is not the last of its four; its suffix is
                // group * 2 - 1, e.g. stage 4 followed by group 1 gives suffix 1.
                if (this.levelType < 19 && this.pageGroup[this.levelType + 1] > 0
                        && this.pageGroup[this.levelType + 1] < 4
                        && this.pageGroup[this.levelType + 1] != this.pageGroup[this.levelType]
                        && this.pageGroup[this.levelType + 1] * 2 - 1 != 3
                        && this.levelType % 4 != 3) {
                    this.edgeImage = GameCanvas.resourceLoader.loadImage("xianjie"
                            + (this.pageGroup[this.levelType + 1] * 2 - 1));
                }
                // unitCount units, five bonus slots and the -1 end marker.
                this.visibleSprites = new int[this.world.unitCount + 1 + 5];
            } else if (this.levelType == -1) {
                // Endless mode: background group OutlineText.random(4) + 1, tile set 2, and
                // scrollSpeed 26, which updateCamera turns into 2 pixels a frame plus 1 on every
                // fifth frame.
                final byte background = (byte) (OutlineText.random(4) + 1);
                this.bgTopImage = GameCanvas.resourceLoader.loadImage("bg" + background + "_1");
                this.bgBaseImage = GameCanvas.resourceLoader.loadImage("bg" + background + "_3");
                this.platformImage = GameCanvas.resourceLoader.loadImage(GameData.platformNames[2]);
                this.scrollSpeed = 26;
                this.spawnPeriod = 36;
                this.spawnChance = 10;
                this.extraLives = 0;
                this.visibleSprites = new int[this.world.unitCount + 1 + 5];
            } else if (this.levelType == -2) {
                this.bgTopImage = null;
                this.bgBaseImage = GameCanvas.resourceLoader.loadImage("bg1");
                this.visibleSprites = new int[this.world.unitCount + 1 + 5];
                this.enemyAge = new short[this.world.unitCount + 1 + 5];
                this.spawnPeriod = 60;
                this.spawnChance = 10;
                this.secondarySpawnPeriod = 20;
                this.extraLives = 0;
            }
        } else if (this.enterStep == 20) {
            this.nextState = 41;
            this.host.loading = false;
            this.cameraX = this.world.units[this.world.selectedUnit].baseX - 88;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > 64) {
                this.cameraX = 64;
            }
        }
        // enterStep stops at 20, so any further update repeats only the step-20 block.
        if (this.enterStep < 20) {
            ++this.enterStep;
        }
    }

    /**
     * The bar fills 118 * enterStep / 20 pixels, e.g. 59 at step 10; when an exit is pending the
     * screen is cleared first.
     */
    private void paintLoading(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (this.host.exitRequested) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(11206399);
            graphics.drawRect(27, 174, 122, 8);
            graphics.fillRect(29, 176, 118 * this.enterStep / 20, 5);
        } else {
            graphics.setColor(11206399);
            graphics.drawRect(27, 174, 122, 8);
            graphics.fillRect(29, 176, 118 * this.enterStep / 20, 5);
            if (this.levelType > -1) {
                graphics.setColor(282364);
                graphics.fillRect(0, 190, 18, 18);
                graphics.fillRect(158, 190, 18, 18);
            }
        }
        GameCanvas.fontRenderer.drawString(graphics, "Loading...", 98, 158, 17);
    }

    private void onSoftKey(final int n) {
    }

    private void onLevelKey(final int n) {
    }

    /**
     * Entry of state 43, the game-over wait: re-arms every score target so the next run can earn
     * lives from them again.
     */
    private void armTargets() {
        this.startLevelMusic();
        for (int i = 0; i < 5; ++i) {
            this.targetArmed[i] = true;
        }
    }

    private void updatePlayerFrame() {
        this.updatePlayer();
    }

    /**
     * Over the frozen world it draws a cut-out of the caption and the soft keys.
     */
    private void paintCutscene(final Graphics graphics) {
        this.paintFrame(graphics);
        this.host.drawImageRegion(graphics, this.gameOverImage, 16, 91, 91, 25, 8, 6, 0);
        OutlineText.drawSoftKeys(graphics, this.host.iconImage, 1);
    }

    /**
     * Key 10 stops the music; modes -1 and -2 go to state 45 to record the score, while stages
     * return to the map (host state 3) with score and lives reset.
     */
    private void onMenuKey(final int n) {
        switch (n) {
        case 10: {
            if (this.host.soundOn) {
                this.host.soundOn = false;
                GameCanvas.soundPlayer.stop();
                GameCanvas.soundPlayer.close();
            }
            if (this.levelType < 0) {
                this.nextState = 45;
                break;
            }
            GameCanvas.nextState = 3;
            this.host.mapImage = GameCanvas.resourceLoader.loadImage("ditu");
            GameCanvas.levelRunning = false;
            this.extraLives = 0;
            this.score = 0;
            break;
        }
        }
    }

    private void onRelease(final int n) {
    }

    /**
     * Entry of state 44: reuses bgBaseImage for the end picture, which onResultKey clears when
     * leaving.
     */
    private void loadEndScreen() {
        this.bgBaseImage = GameCanvas.resourceLoader.loadImage("end");
    }

    private void updateEmpty() {
    }

    private void paintEndScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.bgBaseImage, 0, 0, 0);
        OutlineText.drawSoftKeys(graphics, this.host.iconImage, 1);
    }

    /**
     * Key 10 leaves for the menu (host state -4) on page 6.
     */
    private void onResultKey(final int n) {
        switch (n) {
        case 10: {
            GameCanvas.nextState = -4;
            GameCanvas.levelRunning = false;
            this.host.menuCursor = 0;
            this.host.menuOffset = 0;
            this.host.menuPage = 6;
            this.host.menuIndex = 1;
            this.bgBaseImage = null;
            break;
        }
        }
    }

    private void onEmptyKey(final int n) {
    }

    private void onExit() {
    }

    /**
     * Inserts score into the five-entry table of its mode. The first rank it strictly beats wins,
     * lower ranks shift down and the last falls off: with 900, 700, 500, 300, 100 a score of 600
     * takes rank 2, giving 900, 700, 600, 500, 300. An equal score goes below. It expects
     * host.newRank to be -1 beforehand, as it only ever sets it to a rank.
     */
    private void saveHighScore() {
        GameCanvas.levelRunning = false;
        if (this.levelType == -1) {
            for (byte rank = 0; rank < 5; rank++) {
                if (this.score > this.host.endlessScores[rank]) {
                    this.host.newRank = rank;
                    break;
                }
            }
            if (this.host.newRank > -1) {
                for (byte rank = 4; rank > this.host.newRank; rank--) {
                    this.host.endlessScores[rank] = this.host.endlessScores[rank - 1];
                    this.host.endlessNames[rank] = this.host.endlessNames[rank - 1];
                }
                this.host.endlessScores[this.host.newRank] = this.score;
                // The new entry gets an empty name; rankTable 0 marks the endless table for host
                // state -9, and 1 below marks the survival table.
                this.host.endlessNames[this.host.newRank] = "";
                GameCanvas.nextState = -9;
                this.host.rankTable = 0;
                return;
            }
        } else if (this.levelType == -2) {
            for (byte rank = 0; rank < 5; rank++) {
                if (this.score > this.host.survivalScores[rank]) {
                    this.host.newRank = rank;
                    break;
                }
            }
            if (this.host.newRank > -1) {
                for (byte rank = 4; rank > this.host.newRank; rank--) {
                    this.host.survivalScores[rank] = this.host.survivalScores[rank - 1];
                    this.host.survivalNames[rank] = this.host.survivalNames[rank - 1];
                }
                this.host.survivalScores[this.host.newRank] = this.score;
                this.host.survivalNames[this.host.newRank] = "";
                GameCanvas.nextState = -9;
                this.host.rankTable = 1;
                return;
            }
        }
        // No rank beaten, or a stage mode: straight back to the menu on page 6.
        GameCanvas.nextState = -4;
        this.host.menuCursor = 0;
        this.host.menuOffset = 0;
        this.host.menuPage = 6;
        this.host.menuIndex = 1;
    }

    private void paintEmpty(final Graphics graphics) {
    }

    private void onVoidKey(final int n) {
    }

    private void onNullKey(final int n) {
    }

    /**
     * Entry of state 46. Each stage group has four bonus values from levelType / 4 * 4: the three
     * pickup goals and the perfect run, e.g. stage 6 reads entries 4 to 7. The special modes earn
     * none.
     */
    private void startLevelEnd() {
        this.bonusPending = true;
        this.host.frameImage = GameCanvas.resourceLoader.loadImage("ui_kuang2");
        this.coinImage = GameCanvas.resourceLoader.loadImage("jinbi");
        this.symbolImage = GameCanvas.resourceLoader.loadImage("fuhao2");
        this.host.dialogTimer = 0;
        this.startScore = this.score;
        this.bonusPoints = 0;
        if (this.levelType > -1) {
            // A goal of 0 never pays, even though any count meets it.
            if (this.goalA > 0 && this.countA >= this.goalA) {
                this.bonusPoints += GameData.bonusValues[this.levelType / 4 * 4];
            }
            if (this.goalB > 0 && this.countB >= this.goalB) {
                this.bonusPoints += GameData.bonusValues[this.levelType / 4 * 4 + 1];
            }
            if (this.goalC > 0 && this.countC >= this.goalC) {
                this.bonusPoints += GameData.bonusValues[this.levelType / 4 * 4 + 2];
            }
            if (this.perfectRun) {
                this.bonusPoints += GameData.bonusValues[this.levelType / 4 * 4 + 3];
            }
        }
        this.startLevelMusic();
    }

    /**
     * Leaves the stage for the map, host state 4 when a type 9 contact set bonusStage above 0 and
     * 3 otherwise; advances currentStage, raises bestStage to it and saves. finished makes every
     * later call do nothing.
     */
    void finishLevel() {
        if (!this.finished) {
            if (this.host.soundOn) {
                this.host.soundOn = false;
                GameCanvas.soundPlayer.stop();
                GameCanvas.soundPlayer.close();
            }
            this.host.mapImage = GameCanvas.resourceLoader.loadImage("ditu");
            this.host.frameImage = null;
            this.coinImage = null;
            this.symbolImage = null;
            GameCanvas.levelRunning = false;
            this.host.currentStage++;
            if (this.host.currentStage > this.host.bestStage) {
                this.host.bestStage = this.host.currentStage;
            }
            this.host.mapTimer = 20;
            if (this.host.bonusStage > 0) {
                GameCanvas.nextState = 4;
            } else {
                GameCanvas.nextState = 3;
            }
            this.finished = true;
            this.host.saveProgress();
        }
    }

    /**
     * Timer 0 to 37 opens the panel and reveals its rows; then the bonus moves into score, 321 a
     * frame above 1000, 31 a frame from 31 up, the rest at once: 1500 becomes 1179 and 858, then
     * 27 steps of 31 leave 21, which moves next. Then the timer climbs to 50 and finishLevel is
     * called, every frame after that too.
     */
    private void updateBonusTally() {
        if (this.host.dialogTimer < 37) {
            this.host.dialogTimer++;
        } else if (this.bonusPoints > 0) {
            if (this.bonusPoints > 1000) {
                this.score += 321;
                this.bonusPoints -= 321;
            } else if (this.bonusPoints >= 31) {
                this.score += 31;
                this.bonusPoints -= 31;
            } else {
                this.score += this.bonusPoints;
                this.bonusPoints = 0;
            }
        } else if (this.host.dialogTimer == 50) {
            this.finishLevel();
        } else {
            this.host.dialogTimer++;
        }
        // Checked every frame, so a life can come while the score passes the target mid-transfer;
        // levelType / 4 picks this stage group's target.
        if (this.bonusPending && this.score >= this.scoreTargets[this.levelType / 4]
                && this.targetArmed[this.levelType / 4] && this.extraLives < 3) {
            this.targetArmed[this.levelType / 4] = false;
            this.bonusPending = false;
            this.extraLives++;
        }
        // The player keeps sliding off screen while the panel shows.
        this.updatePlayer();
    }

    // The result panel reveals one row more as the dialog timer advances
    public void paintResultScreen(final Graphics graphics) {
        this.paintFrame(graphics);
        int left = 28;
        int top = 28;
        // For timer 0 to 6 the frame grows from the panel centre, drawn at its full 120 x 152 from
        // 7 on.
        if (this.host.dialogTimer < 7) {
            OutlineText.drawFrame(graphics, this.host.frameImage,
                    left + (120 - 120 * this.host.dialogTimer / 7) / 2,
                    top + (148 - 148 * this.host.dialogTimer / 7) / 2,
                    120 * this.host.dialogTimer / 7, 152 * this.host.dialogTimer / 7);
        } else {
            OutlineText.drawFrame(graphics, this.host.frameImage, left, top, 120, 152);
        }
        if (this.host.dialogTimer > 5) {
            graphics.setColor(9622015);
            graphics.fillRect(left + 8, top + 110, 104, 1);
            graphics.setColor(31443);
            graphics.fillRect(left + 8, top + 111, 104, 1);
        }
        // Rows appear at timer 10, 15, 20, 25 and 30; each early return hides the rows after it.
        if (this.host.dialogTimer < 10) {
            return;
        }
        graphics.setClip(left + 9, top + 12, 24, 24);
        graphics.drawImage(this.coinImage, left + 9 - 24, top + 12, 0);
        // Counts and goals show at least two digits by drawing a 0 before single digits; digit
        // frame 10 of the strip, 110 pixels in, is drawn between them.
        this.drawDigits(graphics, this.host.digitImage, left + 57, top + 16, this.countA, 11, 15);
        if (this.countA < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 57 - 12, top + 16, 0, 11, 15);
        }
        graphics.setClip(left + 58, top + 16, 11, 15);
        graphics.drawImage(this.host.digitImage, left + 58 - 110, top + 16, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 92, top + 16, this.goalA, 11, 15);
        if (this.goalA < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 92 - 12, top + 16, 0, 11, 15);
        }
        // The met or missed mark only appears for goals above 0.
        if (this.goalA > 0) {
            graphics.setClip(left + 93, top + 15, 16, 16);
            if (this.countA >= this.goalA) {
                graphics.drawImage(this.symbolImage, left + 93 - 40, top + 15, 0);
            } else {
                graphics.drawImage(this.symbolImage, left + 93 - 24, top + 15, 0);
            }
        }
        if (this.host.dialogTimer < 15) {
            return;
        }
        graphics.setClip(left + 9, top + 35, 24, 24);
        graphics.drawImage(this.coinImage, left + 9, top + 35, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 57, top + 40, this.countB, 11, 15);
        if (this.countB < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 57 - 12, top + 40, 0, 11, 15);
        }
        graphics.setClip(left + 58, top + 40, 11, 15);
        graphics.drawImage(this.host.digitImage, left + 58 - 110, top + 40, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 92, top + 40, this.goalB, 11, 15);
        if (this.goalB < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 92 - 12, top + 40, 0, 11, 15);
        }
        if (this.goalB > 0) {
            graphics.setClip(left + 93, top + 39, 16, 16);
            if (this.countB >= this.goalB) {
                graphics.drawImage(this.symbolImage, left + 93 - 40, top + 39, 0);
            } else {
                graphics.drawImage(this.symbolImage, left + 93 - 24, top + 39, 0);
            }
        }
        if (this.host.dialogTimer < 20) {
            return;
        }
        graphics.setClip(left + 10, top + 61, 24, 16);
        graphics.drawImage(this.symbolImage, left + 10, top + 61, 0);
        graphics.drawImage(this.coinImage, left + 9, top + 34, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 57, top + 64, this.countC, 11, 15);
        if (this.countC < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 57 - 12, top + 64, 0, 11, 15);
        }
        graphics.setClip(left + 58, top + 64, 11, 15);
        graphics.drawImage(this.host.digitImage, left + 58 - 110, top + 64, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 92, top + 64, this.goalC, 11, 15);
        if (this.goalC < 10) {
            this.drawDigits(graphics, this.host.digitImage, left + 92 - 12, top + 64, 0, 11, 15);
        }
        if (this.goalC > 0) {
            graphics.setClip(left + 93, top + 61, 16, 16);
            if (this.countC >= this.goalC) {
                graphics.drawImage(this.symbolImage, left + 93 - 40, top + 61, 0);
            } else {
                graphics.drawImage(this.symbolImage, left + 93 - 24, top + 61, 0);
            }
        }
        if (this.host.dialogTimer < 25) {
            return;
        }
        graphics.setClip(left + 2, top + 87, 100, 16);
        graphics.drawImage(this.host.labelImage, left + 2, top + 87 - 192, 0);
        graphics.setClip(left + 93, top + 87, 16, 16);
        if (this.perfectRun) {
            graphics.drawImage(this.symbolImage, left + 93 - 40, top + 87, 0);
        } else {
            graphics.drawImage(this.symbolImage, left + 93 - 24, top + 87, 0);
        }
        if (this.host.dialogTimer < 30) {
            return;
        }
        // Shows the bonus still to transfer, which counts down during the tally.
        graphics.setClip(left - 12, top + 118, 100, 16);
        graphics.drawImage(this.host.labelImage, left - 12, top + 118 - 176, 0);
        this.drawDigits(graphics, this.host.digitImage, left + 107, top + 118, this.bonusPoints, 11, 15);
        // Once a life was granted in this tally, tutorialTexts[21] is shown under the panel.
        if (!this.bonusPending) {
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.fontRenderer.drawString(graphics, Strings.tutorialTexts[21], 88, top + 134, 17);
        }
    }

    /**
     * Keys 10 and 5 step through the panel: first jump the timer to 30 to show every row, then
     * move all remaining bonus at once, then finish. A life that bonus earns is still granted on
     * the next update, since updateBonusTally checks every frame.
     */
    private void onResultConfirm(final int n) {
        if (n == 10 || n == 5) {
            if (this.host.dialogTimer < 30) {
                this.host.dialogTimer = 30;
            } else if (this.bonusPoints > 0) {
                this.score += this.bonusPoints;
                this.bonusPoints = 0;
            } else {
                this.finishLevel();
            }
        }
    }

    private void onPointerHeld(final int n) {
    }

    private void startRetry() {
        this.host.dialogTimer = 1;
        this.host.textLine = 0;
        this.host.textScroll = 0;
        this.host.textPageLines = 4;
        for (int i = 0; i < 4; ++i) {
            this.keyStates[i] = 0;
        }
        this.startLevelMusic();
    }

    // Dialog opens for timer 1..6, pages text at 6 and closes for 7..12
    private void updateTransition() {
        if (this.host.dialogTimer > 0 && this.host.dialogTimer < 6) {
            this.host.dialogTimer++;
        } else if (this.host.dialogTimer > 6) {
            this.host.dialogTimer++;
            // Closing ends at 12 and returns to state 41, whose entry action checkMessages runs
            // again.
            if (this.host.dialogTimer >= 12) {
                this.host.dialogTimer = 0;
                this.nextState = 41;
            }
        } else {
            // At timer 6 a key press sets textScroll to 1; it counts to 4 and then the next line
            // shows. Going past the last page starts the close with the last page kept: with 2
            // pages the second advance makes textLine 2, which sets timer 7 and textLine back to
            // 1.
            if (this.host.textScroll != 0) {
                if (this.host.textScroll < 4) {
                    this.host.textScroll++;
                } else {
                    this.host.textScroll = 0;
                    this.host.textLine++;
                }
            }
            if (this.host.textLine >= this.host.textPager.getPageCount()) {
                this.host.dialogTimer = 7;
                this.host.textLine = this.host.textPager.getPageCount() - 1;
            }
        }
    }

    /**
     * Opening grows a 176 x 64 panel at y 72 from its centre by timer / 6; closing keeps the width
     * growing past the screen while the height shrinks to 0 at 12, e.g. timer 9 gives 264 x 32.
     * The text clip sits 2 and 4 pixels inside the panel.
     */
    private void paintTransition(final Graphics graphics) {
        this.paintFrame(graphics);
        int left = 0;
        int top = 72;
        if (this.host.dialogTimer > 6) {
            this.host.drawPanel(graphics, left + (176 - 176 * this.host.dialogTimer / 6) / 2,
                    top + (64 - 64 * (12 - this.host.dialogTimer) / 6) / 2,
                    176 * this.host.dialogTimer / 6, 64 * (12 - this.host.dialogTimer) / 6);
            graphics.setClip(left + (176 - 176 * this.host.dialogTimer / 6) / 2 + 2,
                    top + (64 - 64 * (12 - this.host.dialogTimer) / 6) / 2 + 4,
                    176 * this.host.dialogTimer / 6 - 5, 64 * (12 - this.host.dialogTimer) / 6 - 9);
        } else {
            this.host.drawPanel(graphics, left + (176 - 176 * this.host.dialogTimer / 6) / 2,
                    top + (64 - 64 * this.host.dialogTimer / 6) / 2,
                    176 * this.host.dialogTimer / 6, 64 * this.host.dialogTimer / 6);
            graphics.setClip(left + (176 - 176 * this.host.dialogTimer / 6) / 2 + 2,
                    top + (64 - 64 * this.host.dialogTimer / 6) / 2 + 4,
                    176 * this.host.dialogTimer / 6 - 5, 64 * this.host.dialogTimer / 6 - 9);
        }
        // Paints only the current line range textLine to textLine + 1, offset by textScroll.
        this.host.textPager.paint(graphics, left + 10, top + 8, 1532052, -1, this.host.textLine,
                this.host.textLine + 1, this.host.textScroll, this.host.textPageLines, 0, false, false);
        // The blinking prompt shows only while the panel is fully open and waiting for a key.
        if (this.host.dialogTimer == 6) {
            graphics.setClip(156, 104, 16, 24);
            graphics.drawImage(this.flashImage, 156 - GameCanvas.frameCounter % 2 * 16, 104, 0);
        }
    }

    /**
     * Key 3 closes the dialog at once and returns to play; any other key turns the page, but only
     * while fully open and not already scrolling.
     */
    private void onTransitionKey(final int n) {
        switch (n) {
        case 3:
            this.host.dialogTimer = 0;
            this.nextState = 41;
            break;
        default:
            if (this.host.textScroll == 0 && this.host.dialogTimer == 6) {
                this.host.textScroll = 1;
            }
            break;
        }
    }

    private void onTransitionKeyAlt(final int n) {
    }

    /**
     * Frees all six effect slots.
     */
    void clearEffects() {
        for (int i = 0; i < 6; ++i) {
            if (this.world.effects[i].active != 0) {
                this.world.effects[i].active = 0;
            }
        }
    }

    /**
     * The three effect helpers take the first of six slots with active 0 and drop the request when
     * none is free. This one passes screen coordinates, whereas spawnEffect and showFloatingText
     * pass level positions unchanged.
     */
    public void spawnScreenEffect(short kind, int posX, int posY) {
        for (int i = 0; i < 6; ++i) {
            if (this.world.effects[i].active == 0) {
                this.world.effects[i].startAt(kind, posX - this.cameraX, posY - this.cameraY);
                break;
            }
        }
    }

    public void showFloatingText(String text, int posX, int posY, int color, boolean flag) {
        for (int i = 0; i < 6; ++i) {
            if (this.world.effects[i].active == 0) {
                this.world.effects[i].showText(text, posX, posY, color, flag);
                break;
            }
        }
    }

    public void spawnEffect(short kind, int count, int posX, int posY) {
        for (int i = 0; i < 6; ++i) {
            if (this.world.effects[i].active == 0) {
                this.world.effects[i].start(kind, count, posX, posY);
                break;
            }
        }
    }

    /**
     * Spawns units for the special modes, ages and removes survival units, then rebuilds
     * visibleSprites. Spawn searches start at slot 1, so slot 0 is never filled here, and a spawn
     * with no usable slot is skipped.
     */
    public void updateSpawns() {
        if (this.world != null && this.world.units != null) {
            // Endless mode reuses a slot that is free or whose unit is more than 50 pixels above
            // the view, recycling what the view has left behind; new units appear below the view,
            // where it scrolls next.
            if (this.levelType == -1) {
                // Every 50 frames, when a random test passes, template 5 or 6 appears 100 to 129
                // pixels below the view, usually at x 32 + OutlineText.random(172) and otherwise
                // at an edge position 32 + OutlineText.random(2) * 172.
                if (GameCanvas.frameCounter % 50 == 0 && OutlineText.random(100) > 50) {
                    if (OutlineText.random(100) > 35) {
                        for (int i = 1; i < this.world.unitCount; ++i) {
                            if (this.world.units[i].stateId == 0 || this.world.units[i].baseY + 50 < this.cameraY) {
                                this.world.spawnUnit(this.world.units[i],
                                        this.world.unitTemplates[5 + OutlineText.random(100) % 2],
                                        32 + OutlineText.random(172),
                                        this.cameraY + 208 + 100 + OutlineText.random(30));
                                break;
                            }
                        }
                    } else {
                        for (int i = 1; i < this.world.unitCount; ++i) {
                            if (this.world.units[i].stateId == 0 || this.world.units[i].baseY + 50 < this.cameraY) {
                                this.world.spawnUnit(this.world.units[i],
                                        this.world.unitTemplates[5 + OutlineText.random(100) % 2],
                                        32 + OutlineText.random(2) * 172,
                                        this.cameraY + 208 + 100 + OutlineText.random(30));
                                break;
                            }
                        }
                    }
                }
                // Every 150 frames, when a random test passes, a template from 10 upward appears
                // 40 to 69 pixels below the view.
                if (GameCanvas.frameCounter % 150 == 0 && OutlineText.random(100) > 50) {
                    for (int i = 1; i < this.world.unitCount; ++i) {
                        if (this.world.units[i].stateId == 0 || this.world.units[i].baseY + 50 < this.cameraY) {
                            this.world.spawnUnit(this.world.units[i],
                                    this.world.unitTemplates[10 + OutlineText.random(99) % 3],
                                    32 + OutlineText.random(172),
                                    this.cameraY + 208 + 40 + OutlineText.random(30));
                            break;
                        }
                    }
                }
                // Every spawnPeriod frames a burst of templates from 7 upward, repeated while the
                // spawnChance test passes; updateCamera shortens spawnPeriod, so bursts come more
                // often.
                if (GameCanvas.frameCounter % this.spawnPeriod == 0) {
                    do {
                        for (int i = 1; i < this.world.unitCount; ++i) {
                            if (this.world.units[i].stateId == 0 || this.world.units[i].baseY + 50 < this.cameraY) {
                                this.world.spawnUnit(this.world.units[i],
                                        this.world.unitTemplates[7 + OutlineText.random(99) % 3],
                                        32 + OutlineText.random(172),
                                        this.cameraY + 208 + 40 + OutlineText.random(30));
                                break;
                            }
                        }
                    } while (OutlineText.random(101) < this.spawnChance);
                }
            } else if (this.levelType == -2) {
                // Survival: ages each live unit and removes one that is back home after 200
                // frames, above y -15, or more than 15 pixels past the left or right edge unless
                // heading back in (direction 2 moves right and 4 left, as in updateEnemies).
                for (int i = 1; i < this.world.unitCount; ++i) {
                    if (this.world.units[i].stateId != 0) {
                        this.enemyAge[i]++;
                        if (this.enemyAge[i] > 200 && this.world.units[i].baseX == this.world.units[i].homeX
                                && this.world.units[i].baseY == this.world.units[i].homeY) {
                            this.world.units[i].stateId = 0;
                        } else if (this.world.units[i].baseY < -15) {
                            this.world.units[i].stateId = 0;
                        } else if (this.world.units[i].baseX < -15) {
                            if (this.world.units[i].direction != 2) {
                                this.world.units[i].stateId = 0;
                            }
                        } else if (this.world.units[i].baseX > this.world.mapWidth + 15
                                && this.world.units[i].direction != 4) {
                            this.world.units[i].stateId = 0;
                        }
                    }
                }
                // Every 50 frames template 5 worth 9 + OutlineText.random(2); its threshold
                // spawnPeriod * 2 falls from 120 to 28 as spawnPeriod drops from 60 to 14, so it
                // passes more often later.
                if (GameCanvas.frameCounter % 50 == 0 && OutlineText.random(100) > this.spawnPeriod * 2) {
                    for (int i = 1; i < this.world.unitCount; ++i) {
                        if (this.world.units[i].stateId == 0) {
                            this.world.spawnUnit(this.world.units[i], this.world.unitTemplates[5],
                                    OutlineText.random(this.world.mapWidth),
                                    OutlineText.random(this.world.screenHeight));
                            this.enemyAge[i] = 0;
                            this.world.units[i].savedTargetId = 9 + OutlineText.random(2);
                            break;
                        }
                    }
                }
                // Main survival burst: a kind from 6 upward, with 6 replaced by template 5 worth
                // 6, placed anywhere in the map; the slot search steps over occupied slots one by
                // one.
                if (GameCanvas.frameCounter % this.spawnPeriod == 0) {
                    do {
                        int kind = 6 + OutlineText.random(3);
                        int slot = 1;
                        while (slot < this.world.unitCount) {
                            if (this.world.units[slot].stateId != 0) {
                                slot++;
                                continue;
                            }
                            if (kind == 6) {
                                kind = 5;
                            }
                            this.world.spawnUnit(this.world.units[slot], this.world.unitTemplates[kind],
                                    OutlineText.random(this.world.mapWidth),
                                    OutlineText.random(this.world.screenHeight));
                            this.enemyAge[slot] = 0;
                            if (kind == 5) {
                                this.world.units[slot].savedTargetId = 6;
                            }
                            break;
                        }
                    } while (OutlineText.random(101) < this.spawnChance);
                }
                // Third wave: templates 12 and 13, never in the last 10 slots; their value grows
                // as spawnPeriod falls, e.g. 10 at spawnPeriod 40 becomes 10 + 20 * 10 / 10 = 30.
                if (GameCanvas.frameCounter % this.secondarySpawnPeriod == 0) {
                    do {
                        for (int i = 1; i < this.world.unitCount - 10; ++i) {
                            if (this.world.units[i].stateId == 0) {
                                this.world.spawnUnit(this.world.units[i],
                                        this.world.unitTemplates[12 + OutlineText.random(2)],
                                        OutlineText.random(this.world.mapWidth),
                                        OutlineText.random(this.world.screenHeight));
                                this.enemyAge[i] = 0;
                                this.world.units[i].savedTargetId = this.world.units[i].savedTargetId
                                        + (60 - this.spawnPeriod) * this.world.units[i].savedTargetId / 10;
                                break;
                            }
                        }
                    } while (OutlineText.random(101) < this.spawnChance);
                }
                // Every 200 frames template 11, with a test that passes less often as spawnPeriod
                // falls.
                if (GameCanvas.frameCounter % 200 == 0 && OutlineText.random(100) < this.spawnPeriod) {
                    for (int i = 1; i < this.world.unitCount; ++i) {
                        if (this.world.units[i].stateId == 0) {
                            this.world.spawnUnit(this.world.units[i], this.world.unitTemplates[11],
                                    OutlineText.random(this.world.mapWidth),
                                    OutlineText.random(this.world.screenHeight));
                            this.enemyAge[i] = 0;
                            break;
                        }
                    }
                }
            }
            // Visible list: live units from 50 pixels above cameraY to 400 below it.
            this.visibleCount = 0;
            for (int i = 0; i < this.world.unitCount; ++i) {
                if (this.world.units[i].stateId != 0 && this.world.units[i].baseY > this.cameraY - 50
                        && this.world.units[i].baseY < this.cameraY + 400) {
                    this.visibleSprites[this.visibleCount] = i;
                    this.visibleCount++;
                }
            }
            // The five bonus slots are appended after the main scan; one outside the window is
            // freed, so bonus items only live near the view.
            for (int slot = this.world.config.bonusSlotStart; slot < this.world.config.bonusSlotStart + 5; ++slot) {
                if (this.world.units[slot].stateId != 0 && this.world.units[slot].baseY > this.cameraY - 50
                        && this.world.units[slot].baseY < this.cameraY + 400) {
                    this.visibleSprites[this.visibleCount] = slot;
                    this.visibleCount++;
                } else {
                    this.world.units[slot].stateId = 0;
                }
            }
            // The -1 end marker takes the spare array slot.
            this.visibleSprites[this.visibleCount] = -1;
        }
    }

    /**
     * Maps a unit state to an animation; states 5, 6, 7, 9, 10 and 11 play once with loop false.
     * State 3 picks animations 4, 6, 5, 7 for directions 1 to 4; state 9 uses 30 + direction >> 1,
     * so directions 2 and 3 share 31. State 0 also marks the unit not alive; other states only
     * store the code.
     */
    public void setUnitState(int index, byte state) {
        this.world.units[index].stateId = state;
        if (state == 0) {
            this.world.units[index].setAnimation(0);
            this.world.units[index].alive = false;
        } else if (state == 1) {
            this.world.units[index].setAnimation(1);
        } else if (state == 2) {
            this.world.units[index].setAnimation(3);
        } else if (state == 3) {
            switch (this.world.units[index].direction) {
            case 1:
                this.world.units[index].setAnimation(4);
                break;
            case 2:
                this.world.units[index].setAnimation(6);
                break;
            case 3:
                this.world.units[index].setAnimation(5);
                break;
            case 4:
                this.world.units[index].setAnimation(7);
                break;
            default:
                break;
            }
        } else if (state == 5) {
            this.world.units[index].setAnimation(12);
            this.world.units[index].loop = false;
        } else if (state == 6) {
            this.world.units[index].setAnimation(13);
            this.world.units[index].loop = false;
        } else if (state == 7) {
            this.world.units[index].loop = true;
            this.world.units[index].setAnimation(2);
            this.world.units[index].loop = false;
        } else if (state == 9) {
            this.world.units[index].setAnimation(30 + (this.world.units[index].direction >> 1));
            this.world.units[index].loop = false;
        } else if (state == 10) {
            this.world.units[index].setAnimation(14);
            this.world.units[index].loop = false;
        } else if (state == 11) {
            this.world.units[index].setAnimation(15);
            this.world.units[index].loop = false;
        }
    }

    /**
     * Per-frame timers: each visible unit animates, healthDrop and invulnTimer fall by 1, and the
     * player loses 1 health a frame unless fireTimer runs or the tally shows; the drain passes
     * source -1, so it is not doubled and starts no hurt state.
     */
    public void updateSprites() {
        for (int i = 0; i < this.visibleCount; ++i) {
            this.world.units[this.visibleSprites[i]].update();
        }
        if (this.healthDrop > 0) {
            this.healthDrop--;
        }
        if (this.invulnTimer > 0) {
            this.invulnTimer--;
        }
        if (this.currentState != 46) {
            if (this.fireTimer > 0) {
                this.fireTimer--;
            } else {
                this.applyDamage(this.world.selectedUnit, -1, -1);
            }
        }
        // While shieldTimer runs in stage mode during play, score drops by levelType cubed / 100 +
        // 1 a frame, 11 at stage 10 and 1 at stage 0, never below 0.
        if (this.shieldTimer > 0) {
            if (this.levelType > -1 && this.currentState != 43 && this.currentState != 42
                    && this.currentState != 46) {
                this.score -= this.levelType * this.levelType * this.levelType / 100 + 1;
                if (this.score < 0) {
                    this.score = 0;
                }
            }
            this.world.units[this.world.selectedUnit].loop = false;
            this.shieldTicks++;
            // Every 41 frames it deals 100, doubled by applyDamage to 200, with source 1, which
            // also clears perfectRun.
            if (this.shieldTicks > 40) {
                this.shieldTicks = 0;
                this.applyDamage(this.world.selectedUnit, 1, -100);
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (this.world.effects[i].active != 0) {
                this.world.effects[i].update();
            }
        }
    }

    /**
     * Turns keyStates into velocity, picks the player's animation and moves one axis at a time,
     * vertical first, resolving contacts after each so a block on one axis keeps the other move.
     */
    public void updateControls() {
        if (this.world.units != null && this.world.selectedUnit != -1) {
            if (this.world.units[this.world.selectedUnit].stateId == 0) {
                return;
            }
            if (this.hurtTimer > 0) {
                this.hurtTimer--;
            }
            boolean[] pressed = new boolean[4];
            if (this.invulnTimer > 0) {
                // directions are swapped while this timer runs
                if (this.keyStates[0] == 1) {
                    pressed[2] = true;
                }
                if (this.keyStates[2] == 1) {
                    pressed[0] = true;
                }
                if (this.keyStates[1] == 1) {
                    pressed[3] = true;
                }
                if (this.keyStates[3] == 1) {
                    pressed[1] = true;
                }
            } else {
                if (this.keyStates[0] == 1) {
                    pressed[0] = true;
                }
                if (this.keyStates[2] == 1) {
                    pressed[2] = true;
                }
                if (this.keyStates[1] == 1) {
                    pressed[1] = true;
                }
                if (this.keyStates[3] == 1) {
                    pressed[3] = true;
                }
            }
            // Each axis speeds up by 1 while its key is held and decays by 1 toward 0 when neither
            // key of the pair is; keyStates never holds both of a pair at 1, so one key per axis
            // counts at most.
            if (pressed[0]) {
                if (this.velY > -4) {
                    this.velY--;
                }
            } else if (!pressed[2] && this.velY < 0) {
                this.velY++;
            }
            if (pressed[1]) {
                if (this.velX < 5) {
                    this.velX++;
                }
            } else if (!pressed[3] && this.velX > 0) {
                this.velX--;
            }
            if (pressed[2]) {
                if (this.levelType == -2) {
                    if (this.velY < 6) {
                        this.velY++;
                    }
                } else if (this.velY < 8) {
                    this.velY++;
                }
            } else if (!pressed[0] && this.velY > 0) {
                this.velY--;
            }
            if (pressed[3]) {
                if (this.velX > -5) {
                    this.velX--;
                }
            } else if (!pressed[1] && this.velX < 0) {
                this.velX++;
            }
            // Animation priority: swapped controls 16, rising 4, right 6, left 7, still 3, falling
            // 5; setAnimation is only called on a change so the running animation is not
            // restarted.
            if (this.invulnTimer > 0) {
                if (this.world.units[this.world.selectedUnit].animation != 16) {
                    this.world.units[this.world.selectedUnit].setAnimation(16);
                }
            } else if (this.velY < 0) {
                if (this.world.units[this.world.selectedUnit].animation != 4) {
                    this.world.units[this.world.selectedUnit].setAnimation(4);
                }
            } else if (this.velX > 0) {
                if (this.world.units[this.world.selectedUnit].animation != 6) {
                    this.world.units[this.world.selectedUnit].setAnimation(6);
                }
            } else if (this.velX < 0) {
                if (this.world.units[this.world.selectedUnit].animation != 7) {
                    this.world.units[this.world.selectedUnit].setAnimation(7);
                }
            } else if (this.velY == 0) {
                if (this.world.units[this.world.selectedUnit].animation != 3) {
                    this.world.units[this.world.selectedUnit].setAnimation(3);
                }
            } else if (this.world.units[this.world.selectedUnit].animation != 5) {
                this.world.units[this.world.selectedUnit].setAnimation(5);
            }
            // prevX and prevY hold the position before moving; resolveContacts steps back toward
            // them when blocked.
            if (this.world.units[this.world.selectedUnit].prevX != this.world.units[this.world.selectedUnit].baseX) {
                this.world.units[this.world.selectedUnit].prevX = this.world.units[this.world.selectedUnit].baseX;
            }
            if (this.world.units[this.world.selectedUnit].prevY != this.world.units[this.world.selectedUnit].baseY) {
                this.world.units[this.world.selectedUnit].prevY = this.world.units[this.world.selectedUnit].baseY;
            }
            if (this.velY != 0) {
                this.moveUnit(this.world.selectedUnit, this.world.units[this.world.selectedUnit].baseX,
                        this.world.units[this.world.selectedUnit].baseY + this.velY, Math.abs(this.velY));
            }
            this.resolveContacts(this.world.selectedUnit, false);
            // If the vertical move was fully undone and the speed was above 2, the speed is
            // dropped so the player stops pressing into the block.
            if (this.world.units[this.world.selectedUnit].prevY != this.world.units[this.world.selectedUnit].baseY) {
                this.world.units[this.world.selectedUnit].prevY = this.world.units[this.world.selectedUnit].baseY;
            } else if (Math.abs(this.velY) > 2) {
                this.velY = 0;
            }
            if (this.velX != 0) {
                this.moveUnit(this.world.selectedUnit, this.world.units[this.world.selectedUnit].baseX + this.velX,
                        this.world.units[this.world.selectedUnit].baseY, Math.abs(this.velX));
            }
            this.resolveContacts(this.world.selectedUnit, false);
            if (this.world.units[this.world.selectedUnit].prevX != this.world.units[this.world.selectedUnit].baseX) {
                this.world.units[this.world.selectedUnit].prevX = this.world.units[this.world.selectedUnit].baseX;
            } else if (Math.abs(this.velX) > 2) {
                this.velX = 0;
            }
        }
    }

    // Moves a unit up to step pixels towards the target, kept inside the play area; false once it is there
    public boolean moveUnit(int index, int targetX, int targetY, int step) {
        int offsetX = 0;
        int offsetY = 0;
        if (this.world.units[index].baseX == targetX && this.world.units[index].baseY == targetY) {
            return false;
        }
        int[] rect = this.world.units[index].getRect(50);
        // A unit whose collision rect has zero width or height does not move and reports arrival,
        // which also advances path followers.
        if (rect[2] != 0 && rect[3] != 0) {
            int dy;
            int dx;
            // Straight moves take the whole step up to the remaining distance; diagonal ones split
            // it in proportion, e.g. from (0, 0) to (30, 10) with step 4, dy = 10 * 4 / 40 = 1 and
            // dx = 3.
            if (this.world.units[index].baseX == targetX) {
                if (step < Math.abs(this.world.units[index].baseY - targetY)) {
                    dy = step;
                } else {
                    dy = Math.abs(this.world.units[index].baseY - targetY);
                }
                dx = 0;
            } else if (this.world.units[index].baseY == targetY) {
                if (step < Math.abs(this.world.units[index].baseX - targetX)) {
                    dx = step;
                } else {
                    dx = Math.abs(this.world.units[index].baseX - targetX);
                }
                dy = 0;
            } else {
                dy = Math.abs(targetY - this.world.units[index].baseY) * step
                        / (Math.abs(targetX - this.world.units[index].baseX)
                                + Math.abs(targetY - this.world.units[index].baseY));
                dx = step - dy;
                if (dx > Math.abs(this.world.units[index].baseX - targetX)) {
                    dx = Math.abs(this.world.units[index].baseX - targetX);
                }
                if (dy > Math.abs(this.world.units[index].baseY - targetY)) {
                    dy = Math.abs(this.world.units[index].baseY - targetY);
                }
            }
            int extraX = 0;
            int extraY = 0;
            int minX;
            short maxX;
            // Horizontal bounds: 40 to 200 in stage group 3, 10 to mapWidth - 10 in survival, 20
            // to 220 otherwise; in survival only the player is held by them.
            if (this.levelType > -1 && this.pageGroup[this.levelType] == 3) {
                minX = 40;
                maxX = 200;
            } else if (this.levelType == -2) {
                minX = 10;
                maxX = (short) (this.world.mapWidth - 10);
            } else {
                minX = 20;
                maxX = 220;
            }
            if (this.levelType == -2) {
                if (this.world.units[index].baseX > targetX) {
                    if (this.world.units[index].baseX > minX + dx) {
                        this.world.units[index].baseX -= dx;
                    } else if (index == this.world.selectedUnit) {
                        this.world.units[index].baseX = minX;
                    } else {
                        this.world.units[index].baseX -= dx;
                    }
                } else if (this.world.units[index].baseX < targetX) {
                    if (this.world.units[index].baseX < maxX - dx) {
                        this.world.units[index].baseX += dx;
                    } else if (index == this.world.selectedUnit) {
                        this.world.units[index].baseX = maxX;
                    } else {
                        this.world.units[index].baseX += dx;
                    }
                }
            } else if (this.world.units[index].baseX > targetX) {
                if (this.world.units[index].baseX > minX + dx) {
                    this.world.units[index].baseX -= dx;
                } else {
                    this.world.units[index].baseX = minX;
                }
            } else if (this.world.units[index].baseX < targetX) {
                if (this.world.units[index].baseX < maxX - dx) {
                    this.world.units[index].baseX += dx;
                } else {
                    this.world.units[index].baseX = maxX;
                }
            }
            // Vertical: survival holds the player within 10 pixels of the map edges; the other
            // modes hold the player from 5 below the view top to 12 above its bottom. Other units
            // are never held vertically.
            if (this.levelType == -2) {
                int minY = 10;
                short maxY = (short) (this.world.screenHeight - 10);
                if (this.world.units[index].baseY > targetY) {
                    if (this.world.units[index].baseY > minY + dy) {
                        this.world.units[index].baseY -= dy;
                    } else if (index == this.world.selectedUnit) {
                        this.world.units[index].baseY = minY;
                    } else {
                        this.world.units[index].baseY -= dy;
                    }
                } else if (this.world.units[index].baseY < targetY) {
                    if (this.world.units[index].baseY < maxY - dy) {
                        this.world.units[index].baseY += dy;
                    } else if (index == this.world.selectedUnit) {
                        this.world.units[index].baseY = maxY;
                    } else {
                        this.world.units[index].baseY += dy;
                    }
                }
            } else if (this.world.units[index].baseY > targetY) {
                if (this.world.units[index].baseY > this.cameraY + dy + 5) {
                    this.world.units[index].baseY -= dy;
                } else if (index == this.world.selectedUnit) {
                    this.world.units[index].baseY = this.cameraY + 5;
                } else {
                    this.world.units[index].baseY -= dy;
                }
            } else if (this.world.units[index].baseY < targetY) {
                if (this.world.units[index].baseY < this.cameraY - dy + 208 - 12) {
                    this.world.units[index].baseY += dy;
                } else if (index == this.world.selectedUnit) {
                    this.world.units[index].baseY = this.cameraY + 208 - 12;
                } else {
                    this.world.units[index].baseY += dy;
                }
            }
            // Returns true while short of the target, including when a bound holds it short, so a
            // path follower stuck at a bound keeps its step.
            if (this.world.units[index].baseX == targetX && this.world.units[index].baseY == targetY) {
                return false;
            }
            return true;
        }
        System.out.println("Sprite Type " + this.world.units[index].spriteType + " has no collision rect.");
        return false;
    }

    /**
     * Scrolls the view, applies the modes' difficulty ramps, moves the hazard band and pushes the
     * player below it.
     */
    public void updateCamera() {
        if (this.levelType == -2) {
            // Survival difficulty every 100 frames: spawnPeriod falls by 2 to 14, spawnChance
            // rises by 1 to 40 and secondarySpawnPeriod falls by 1 to 10.
            if (GameCanvas.frameCounter % 100 == 0) {
                if (this.spawnPeriod > 14) {
                    this.spawnPeriod -= 2;
                }
                if (this.spawnChance < 40) {
                    this.spawnChance++;
                }
                if (this.secondarySpawnPeriod > 10) {
                    this.secondarySpawnPeriod--;
                }
            }
            // The survival camera eases 3 pixels a frame toward putting the player 104 pixels
            // down, within the map, and is then forced to keep the player at least 10 pixels
            // inside the view.
            int targetY = this.world.units[this.world.selectedUnit].baseY - 104;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > this.world.screenHeight - 208) {
                targetY = this.world.screenHeight - 208;
            }
            int stepY = 3;
            if (this.cameraY < targetY - stepY) {
                this.cameraY += stepY;
            } else if (this.cameraY > targetY + stepY) {
                this.cameraY -= stepY;
            } else {
                this.cameraY = targetY;
            }
            if (this.cameraY > this.world.units[this.world.selectedUnit].baseY - 10) {
                this.cameraY = this.world.units[this.world.selectedUnit].baseY - 10;
            } else if (this.cameraY + 208 < this.world.units[this.world.selectedUnit].baseY + 10) {
                this.cameraY = this.world.units[this.world.selectedUnit].baseY + 10 - 208;
            }
        } else {
            // Stage modes stop scrolling at the stage bottom, endless never does. E.g. scrollSpeed
            // 26 moves 2 pixels each frame and 1 more on frames divisible by 11 - 6 = 5.
            if (this.cameraY < this.world.screenHeight * 16 - 208 || this.levelType == -1) {
                this.cameraY += this.scrollSpeed / 10;
                if (this.scrollSpeed % 10 != 0 && GameCanvas.frameCounter % (11 - this.scrollSpeed % 10) == 0) {
                    this.cameraY++;
                }
            }
            if (this.levelType == -1) {
                // Endless ramp every 100 frames: speed +2 up to 42, spawnPeriod -2 down to 10 and,
                // once there, a band target of 29 pixels.
                if (GameCanvas.frameCounter % 100 == 0) {
                    if (this.scrollSpeed < 42) {
                        this.scrollSpeed += 2;
                    }
                    if (this.spawnPeriod > 10) {
                        this.spawnPeriod -= 2;
                    } else {
                        this.targetFloor = 29;
                    }
                    if (this.spawnChance < 40) {
                        this.spawnChance++;
                    }
                }
                this.score = this.cameraY;
            }
        }
        // The horizontal camera eases toward the player minus 88 by 1 pixel a frame, 3 in
        // survival, and is forced to keep the player 10 pixels inside.
        int stepX = 1;
        int targetX = this.world.units[this.world.selectedUnit].baseX - 88;
        if (this.levelType == -2) {
            stepX = 3;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > this.world.mapWidth - 176) {
                targetX = this.world.mapWidth - 176;
            }
        } else if (targetX < 0) {
            targetX = 0;
        } else if (targetX > 64) {
            targetX = 64;
        }
        if (this.cameraX < targetX - stepX) {
            this.cameraX += stepX;
        } else if (this.cameraX > targetX + stepX) {
            this.cameraX -= stepX;
        } else {
            this.cameraX = targetX;
        }
        if (this.cameraX > this.world.units[this.world.selectedUnit].baseX - 10) {
            this.cameraX = this.world.units[this.world.selectedUnit].baseX - 10;
        } else if (this.cameraX + 176 < this.world.units[this.world.selectedUnit].baseX + 10) {
            this.cameraX = this.world.units[this.world.selectedUnit].baseX + 10 - 176;
        }
        // Gates open as the camera passes them, and the band eases 2 pixels a frame toward
        // targetFloor; endless runs this with gateCount 0 so its target of 29 takes effect.
        if (this.gateCount > 0 || this.levelType == -1) {
            for (int gate = 0; gate < this.gateCount; ++gate) {
                if (this.gateOpenY[gate] > 0 && this.cameraY > this.gateOpenY[gate]) {
                    this.targetFloor = (short) (208 * this.gatePercent[gate] / 100);
                    this.gateOpenY[gate] = -1;
                }
            }
            int floorStep = 2;
            if (this.floorHeight < this.targetFloor - floorStep) {
                this.floorHeight += floorStep;
            } else if (this.floorHeight > this.targetFloor + floorStep) {
                this.floorHeight -= floorStep;
            } else {
                this.floorHeight = this.targetFloor;
            }
        }
        // A player within 10 pixels of the band edge is put on that line and given the scroll
        // speed downward; with a band present, applyDamage is also called with 100, doubled to
        // 200.
        if (this.cameraY + 10 + this.floorHeight > this.world.units[this.world.selectedUnit].baseY) {
            if (this.floorHeight > 0) {
                this.applyDamage(this.world.selectedUnit, 1, -100);
            }
            this.velY = this.scrollSpeed / 10;
            this.world.units[this.world.selectedUnit].baseY = this.cameraY + 10 + this.floorHeight;
        }
    }

    /**
     * Play-state contact pass: currents, hints, enemy moves and actions, then contacts with
     * effects and a plain blocking pass, and every 150 frames a group of bonus items.
     */
    public void checkCollisions() {
        // A band catches the player when the 24-pixel span around baseY meets it; it pushes 2
        // pixels sideways and sets hitThisFrame.
        for (int i = 0; i < this.flowCount; ++i) {
            if (this.world.units[this.world.selectedUnit].baseY + 12 > this.flowY[i]
                    && this.world.units[this.world.selectedUnit].baseY - 12 < this.flowY[i] + this.flowHeight[i]) {
                if (this.flowDirection[i] == 1) {
                    this.moveUnit(this.world.selectedUnit, this.world.units[this.world.selectedUnit].baseX + 2,
                            this.world.units[this.world.selectedUnit].baseY, 2);
                } else {
                    this.moveUnit(this.world.selectedUnit, this.world.units[this.world.selectedUnit].baseX - 2,
                            this.world.units[this.world.selectedUnit].baseY, 2);
                }
                this.hitThisFrame = true;
                this.resolveContacts(this.world.selectedUnit, false);
            }
        }
        int i = 0;
        // Only the first hintCount entries are checked. A checkpoint fires once the living
        // player's baseY + 12 passes it, and is then set to -1 so it fires only once. It shows
        // tutorial text hintKind in state 47, at most one per frame.
        while (i < this.hintCount) {
            if (this.hintY[i] <= 0 || this.world.units[this.world.selectedUnit].baseY + 12 <= this.hintY[i]
                    || this.world.units[this.world.selectedUnit].stateId <= 0
                    || this.world.units[this.world.selectedUnit].stateId == 7) {
                i++;
                continue;
            }
            this.hintY[i] = -1;
            this.host.textPager.setSize(146, 60);
            this.host.textPager.setText(Strings.tutorialTexts[this.hintKind[i]]);
            this.host.textPager.setFont(this.host.font);
            this.nextState = 47;
            break;
        }
        this.updateEnemies();
        this.updateActions();
        // The first pass applies pickups and damage; the second repeats only the blocking after
        // the first may have moved the player.
        this.resolveContacts(this.world.selectedUnit, true);
        this.resolveContacts(this.world.selectedUnit, false);
        // 2 + OutlineText.random(3) items, or 2 + OutlineText.random(2) in survival.
        if (GameCanvas.frameCounter % 150 == 0) {
            byte count = (byte) OutlineText.random(3);
            if (this.levelType == -2) {
                count = (byte) OutlineText.random(2);
            }
            for (int j = 0; j < count + 2; ++j) {
                this.spawnBonusItem();
            }
        }
    }

    /**
     * Moves each visible live unit other than the player by its movePattern, slowed or reversed by
     * boost, then blocks it against solid units; pattern 4 and unknown patterns skip blocking.
     */
    public void updateEnemies() {
        for (int i = 0; i < this.visibleCount; ++i) {
            int collide = 1;
            if (this.world.units[this.visibleSprites[i]].stateId != 0 && this.visibleSprites[i] != this.world.selectedUnit) {
                this.world.units[this.visibleSprites[i]].prevX = this.world.units[this.visibleSprites[i]].baseX;
                this.world.units[this.visibleSprites[i]].prevY = this.world.units[this.visibleSprites[i]].baseY;
                int extra = 0;
                // A negative boost climbs by 1 a frame to 0 and changes the step: with speed 2 and
                // boost -12 the steps are -1 for two frames, moving back, 0 for six, 1 for two and
                // then 2 again.
                if (this.world.units[this.visibleSprites[i]].boost < 0) {
                    this.world.units[this.visibleSprites[i]].boost++;
                } else {
                    this.world.units[this.visibleSprites[i]].boost = 0;
                }
                int speedOffset;
                if (this.world.units[this.visibleSprites[i]].boost / 2 < -this.world.units[this.visibleSprites[i]].speed * 2) {
                    speedOffset = this.world.units[this.visibleSprites[i]].boost / 2 + this.world.units[this.visibleSprites[i]].speed;
                } else if (this.world.units[this.visibleSprites[i]].boost / 2 < -this.world.units[this.visibleSprites[i]].speed) {
                    speedOffset = -this.world.units[this.visibleSprites[i]].speed;
                } else {
                    speedOffset = this.world.units[this.visibleSprites[i]].boost / 2;
                }
                switch (this.world.units[this.visibleSprites[i]].movePattern) {
                // Pattern 1: straight line, direction 1 up, 2 right, 3 down, 4 left.
                case 1:
                    switch (this.world.units[this.visibleSprites[i]].direction) {
                    case 1: {
                        this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].baseX,
                                this.world.units[this.visibleSprites[i]].baseY - this.world.units[this.visibleSprites[i]].speed,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset);
                        break;
                    }
                    case 2: {
                        this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].baseX + this.world.units[this.visibleSprites[i]].speed,
                                this.world.units[this.visibleSprites[i]].baseY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset);
                        break;
                    }
                    case 3: {
                        this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].baseX,
                                this.world.units[this.visibleSprites[i]].baseY + this.world.units[this.visibleSprites[i]].speed,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset);
                        break;
                    }
                    case 4: {
                        this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].baseX - this.world.units[this.visibleSprites[i]].speed,
                                this.world.units[this.visibleSprites[i]].baseY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                case 2:
                    // zig-zag path through twelve waypoints
                    switch (this.world.units[this.visibleSprites[i]].pathStep) {
                    case 1:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 6,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 2;
                        }
                        break;
                    case 2:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 3,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 3;
                        }
                        break;
                    case 3:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 2,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 4;
                        }
                        break;
                    case 4:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth * 2 / 3,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 5;
                        }
                        break;
                    case 5:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth * 5 / 6,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 6;
                        }
                        break;
                    case 6:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 7;
                            if (this.world.units[this.visibleSprites[i]].animation != 7) {
                                this.world.units[this.visibleSprites[i]].setAnimation(7);
                            }
                        }
                        break;
                    case 7:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth * 5 / 6,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 8;
                        }
                        break;
                    case 8:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth * 2 / 3,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 9;
                        }
                        break;
                    case 9:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 2,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 10;
                        }
                        break;
                    case 10:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 3,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 11;
                        }
                        break;
                    case 11:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth / 6,
                                this.world.units[this.visibleSprites[i]].homeY - this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 12;
                        }
                        break;
                    case 12:
                        if (!this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].homeX,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 1;
                            if (this.world.units[this.visibleSprites[i]].animation != 6) {
                                this.world.units[this.visibleSprites[i]].setAnimation(6);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                    // back and forth with a recoil at each end
                    switch (this.world.units[this.visibleSprites[i]].pathStep) {
                    case 1:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth,
                                this.world.units[this.visibleSprites[i]].homeY + this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 2;
                        }
                        if (this.world.units[this.visibleSprites[i]].boost / 2 == -this.world.units[this.visibleSprites[i]].speed
                                && this.world.units[this.visibleSprites[i]].animation != 6) {
                            this.world.units[this.visibleSprites[i]].setAnimation(6);
                        }
                        break;
                    case 2:
                        if (!this.moveUnit(this.visibleSprites[i],
                                this.world.units[this.visibleSprites[i]].homeX + this.world.units[this.visibleSprites[i]].pathWidth,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.moveUnit(this.visibleSprites[i],
                                    this.world.units[this.visibleSprites[i]].prevX + this.world.units[this.visibleSprites[i]].speed,
                                    this.world.units[this.visibleSprites[i]].prevY,
                                    this.world.units[this.visibleSprites[i]].speed);
                            this.world.units[this.visibleSprites[i]].boost = (byte) -(this.world.units[this.visibleSprites[i]].speed * 6);
                            this.world.units[this.visibleSprites[i]].pathStep = 3;
                        }
                        break;
                    case 3:
                        if (!this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].homeX,
                                this.world.units[this.visibleSprites[i]].homeY + this.world.units[this.visibleSprites[i]].pathHeight,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.world.units[this.visibleSprites[i]].pathStep = 4;
                        }
                        if (this.world.units[this.visibleSprites[i]].boost / 2 == -this.world.units[this.visibleSprites[i]].speed
                                && this.world.units[this.visibleSprites[i]].animation != 7) {
                            this.world.units[this.visibleSprites[i]].setAnimation(7);
                        }
                        break;
                    case 4:
                        if (!this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].homeX,
                                this.world.units[this.visibleSprites[i]].homeY,
                                this.world.units[this.visibleSprites[i]].speed + speedOffset)) {
                            this.moveUnit(this.visibleSprites[i],
                                    this.world.units[this.visibleSprites[i]].prevX - this.world.units[this.visibleSprites[i]].speed,
                                    this.world.units[this.visibleSprites[i]].prevY,
                                    this.world.units[this.visibleSprites[i]].speed);
                            this.world.units[this.visibleSprites[i]].boost = (byte) -(this.world.units[this.visibleSprites[i]].speed * 6);
                            this.world.units[this.visibleSprites[i]].pathStep = 1;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Pattern 4, used by bonus items, rises by speed each frame without blocking.
                case 4: {
                    this.moveUnit(this.visibleSprites[i], this.world.units[this.visibleSprites[i]].baseX,
                            this.world.units[this.visibleSprites[i]].baseY - this.world.units[this.visibleSprites[i]].speed,
                            this.world.units[this.visibleSprites[i]].speed + speedOffset);
                    collide = 0;
                    break;
                }
                default:
                    collide = 0;
                    break;
                }
                if (collide != 0) {
                    this.resolveContacts(this.visibleSprites[i], true);
                }
            }
        }
    }

    /**
     * For unit index, checks each other visible live unit within 80 pixels on both axes whose rect
     * 50 overlaps; the effects switch and damage only run for the player with applyEffects set.
     * Units that are free or in state 7 are skipped entirely.
     */
    public void resolveContacts(int index, boolean applyEffects) {
        if (this.world.units[index].stateId != 0 && this.world.units[index].stateId != 7) {
            int blocked = 0;
            for (int j = 0; j < this.visibleCount; ++j) {
                if (this.world.units[this.visibleSprites[j]].stateId != 0 && this.visibleSprites[j] != index) {
                    if (Math.abs(this.world.units[this.visibleSprites[j]].baseX - this.world.units[index].baseX) < 80
                            && Math.abs(this.world.units[this.visibleSprites[j]].baseY - this.world.units[index].baseY) < 80
                            && OutlineText.overlap(this.world.units[this.visibleSprites[j]].getRect(50),
                                    this.world.units[index].getRect(50)) > 0) {
                        if (index == this.world.selectedUnit && applyEffects) {
                            switch (this.world.units[this.visibleSprites[j]].contactType) {
                            // Type 2 is a pickup: counts toward goal A, B or C by spriteType, is
                            // removed and adds its savedTargetId to score with a popup.
                            case 2:
                                if (this.world.units[this.visibleSprites[j]].spriteType == 10) {
                                    this.countA++;
                                } else if (this.world.units[this.visibleSprites[j]].spriteType == 11) {
                                    this.countB++;
                                } else if (this.world.units[this.visibleSprites[j]].spriteType == 16) {
                                    this.countC++;
                                }
                                this.setUnitState(this.visibleSprites[j], (byte) 0);
                                this.score += this.world.units[this.visibleSprites[j]].savedTargetId;
                                this.spawnEffect((short) 13, 1, this.world.units[this.visibleSprites[j]].baseX,
                                        this.world.units[this.visibleSprites[j]].baseY);
                                this.showFloatingText("+" + this.world.units[this.visibleSprites[j]].savedTargetId,
                                        this.world.units[this.visibleSprites[j]].baseX,
                                        this.world.units[this.visibleSprites[j]].baseY - 14, 0, false);
                                break;
                            // Types 3 and 8 lock the player: shieldTimer takes the item's value,
                            // held keys are dropped, fire is cancelled and the player plays state
                            // 10 or 11; ignored while hurt.
                            case 3:
                                if (this.hurtTimer == 0) {
                                    this.fireTimer = 0;
                                    this.shieldTimer = (byte) this.world.units[this.visibleSprites[j]].savedTargetId;
                                    this.shieldTicks = 0;
                                    for (int k = 0; k < 4; ++k) {
                                        this.keyStates[k] = 0;
                                    }
                                    this.setUnitState(this.visibleSprites[j], (byte) 0);
                                    if (this.world.units[index].stateId != 7 && this.world.units[index].stateId != 0) {
                                        this.setUnitState(index, (byte) 10);
                                    }
                                }
                                break;
                            case 4:
                                if (this.hurtTimer == 0 && this.invulnTimer < 1) {
                                    this.invulnTimer = 70;
                                }
                                break;
                            // Type 5 pulls the player 2 pixels toward it on each axis, within x 10
                            // to 230 and y from 16 (survival edges minus 10), at most once a frame
                            // and not in a frame a current moved it.
                            case 5:
                                if (!this.hitThisFrame) {
                                    int maxX = 230;
                                    int maxY = 500000;
                                    if (this.levelType == -2) {
                                        maxX = this.world.mapWidth - 10;
                                        maxY = this.world.screenHeight - 10;
                                    }
                                    if (this.world.units[this.visibleSprites[j]].baseX > this.world.units[index].baseX + 2
                                            && this.world.units[index].baseX + 2 <= maxX) {
                                        this.world.units[index].baseX += 2;
                                    } else if (this.world.units[this.visibleSprites[j]].baseX < this.world.units[index].baseX - 2
                                            && this.world.units[index].baseX - 2 >= 10) {
                                        this.world.units[index].baseX -= 2;
                                    }
                                    if (this.world.units[this.visibleSprites[j]].baseY > this.world.units[index].baseY + 2
                                            && this.world.units[index].baseY + 2 <= maxY) {
                                        this.world.units[index].baseY += 2;
                                    } else if (this.world.units[this.visibleSprites[j]].baseY < this.world.units[index].baseY - 2
                                            && this.world.units[index].baseY - 2 >= 16) {
                                        this.world.units[index].baseY -= 2;
                                    }
                                    this.hitThisFrame = true;
                                }
                                break;
                            case 6:
                                this.setUnitState(this.visibleSprites[j], (byte) 9);
                                break;
                            // Type 7, the bonus items, vanish on touch; their contactDamage is
                            // positive, so the damage step below heals, e.g. 130 heals 260 after
                            // doubling.
                            case 7:
                                this.setUnitState(this.visibleSprites[j], (byte) 0);
                                break;
                            case 8:
                                if (this.hurtTimer == 0) {
                                    this.fireTimer = 0;
                                    this.shieldTimer = (byte) this.world.units[this.visibleSprites[j]].savedTargetId;
                                    this.shieldTicks = 0;
                                    for (int k = 0; k < 4; ++k) {
                                        this.keyStates[k] = 0;
                                    }
                                    this.setUnitState(this.visibleSprites[j], (byte) 0);
                                    if (this.world.units[index].stateId != 7 && this.world.units[index].stateId != 0) {
                                        this.setUnitState(index, (byte) 11);
                                    }
                                }
                                break;
                            // Type 9 ends the stage with bonusStage set to the item's value; type
                            // 11 ends it with 0 and leaves the item in place.
                            case 9:
                                this.setUnitState(this.visibleSprites[j], (byte) 0);
                                this.nextState = 46;
                                this.host.bonusStage = (byte) this.world.units[this.visibleSprites[j]].savedTargetId;
                                break;
                            case 10:
                                this.setUnitState(this.visibleSprites[j], (byte) 0);
                                this.fireTimer = (short) this.world.units[this.visibleSprites[j]].savedTargetId;
                                this.spawnEffect((short) 13, 1, this.world.units[this.visibleSprites[j]].baseX,
                                        this.world.units[this.visibleSprites[j]].baseY);
                                break;
                            case 11:
                                this.nextState = 46;
                                this.host.bonusStage = 0;
                                break;
                            default:
                                break;
                            }
                        }
                        // Type 1 is solid: the unit steps back one pixel per axis toward prevX and
                        // prevY until the rects stop overlapping or it is back there.
                        if (this.world.units[this.visibleSprites[j]].contactType == 1) {
                            // step back towards the previous position until the overlap ends
                            int backX = this.world.units[index].baseX - this.world.units[index].prevX;
                            int backY = this.world.units[index].baseY - this.world.units[index].prevY;
                            while (backX != 0 || backY != 0) {
                                if (backX > 0) {
                                    this.world.units[index].baseX--;
                                    backX--;
                                } else if (backX < 0) {
                                    this.world.units[index].baseX++;
                                    backX++;
                                }
                                if (backY > 0) {
                                    this.world.units[index].baseY--;
                                    backY--;
                                } else if (backY < 0) {
                                    this.world.units[index].baseY++;
                                    backY++;
                                }
                                if (OutlineText.overlap(this.world.units[this.visibleSprites[j]].getRect(50),
                                        this.world.units[index].getRect(50)) == 0) {
                                    break;
                                }
                            }
                            // A blocked path follower turns round: pathStep goes back one,
                            // wrapping to 12 or 4, its facing flips, and it is removed if back
                            // home more than 20 pixels below the view.
                            if (index == this.world.selectedUnit) {
                                blocked = 1;
                            } else if (this.world.units[index].movePattern == 2) {
                                this.world.units[index].pathStep--;
                                if (this.world.units[index].pathStep < 1) {
                                    this.world.units[index].pathStep = 12;
                                }
                                if (this.world.units[index].animation == 6) {
                                    this.world.units[index].setAnimation(7);
                                } else if (this.world.units[index].animation == 7) {
                                    this.world.units[index].setAnimation(6);
                                }
                                if (Math.abs(this.world.units[index].baseX - this.world.units[index].homeX) < 5
                                        && Math.abs(this.world.units[index].baseY - this.world.units[index].homeY) < 5
                                        && this.world.units[index].baseY > this.cameraY + 208 + 20) {
                                    this.world.units[index].stateId = 0;
                                }
                            } else if (this.world.units[index].movePattern == 3) {
                                this.world.units[index].pathStep--;
                                if (this.world.units[index].pathStep < 1) {
                                    this.world.units[index].pathStep = 4;
                                }
                                if (this.world.units[index].animation == 6) {
                                    this.world.units[index].setAnimation(7);
                                } else if (this.world.units[index].animation == 7) {
                                    this.world.units[index].setAnimation(6);
                                }
                                if (Math.abs(this.world.units[index].baseX - this.world.units[index].homeX) < 5
                                        && Math.abs(this.world.units[index].baseY - this.world.units[index].homeY) < 5
                                        && this.world.units[index].baseY > this.cameraY + 208 + 20) {
                                    this.world.units[index].stateId = 0;
                                }
                            }
                        }
                        // Contact damage reaches only the player, and only while its targetId is
                        // not negative; the sign decides hurt or heal in applyDamage.
                        if (this.world.units[this.visibleSprites[j]].contactDamage != 0 && this.world.units[index].targetId > -1
                                && index == this.world.selectedUnit && applyEffects) {
                            this.applyDamage(index, this.visibleSprites[j], this.world.units[this.visibleSprites[j]].contactDamage);
                        }
                    }
                    // Attack rect 51 hurts the player whatever the 80-pixel check said; touching
                    // rect 52 turns the unit into a straight mover heading up.
                    if (index == this.world.selectedUnit && applyEffects) {
                        if (this.world.units[this.visibleSprites[j]].getRect(51) != null
                                && OutlineText.overlap(this.world.units[this.visibleSprites[j]].getRect(51),
                                        this.world.units[index].getRect(50)) > 0
                                && this.world.units[this.visibleSprites[j]].attackDamage != 0
                                && this.world.units[index].targetId > -1) {
                            this.applyDamage(index, this.visibleSprites[j], this.world.units[this.visibleSprites[j]].attackDamage);
                        }
                        if (this.world.units[this.visibleSprites[j]].getRect(52) != null
                                && OutlineText.overlap(this.world.units[this.visibleSprites[j]].getRect(52),
                                        this.world.units[index].getRect(50)) > 0) {
                            this.world.units[this.visibleSprites[j]].direction = 1;
                            this.world.units[this.visibleSprites[j]].movePattern = 1;
                        }
                    }
                }
            }
            if (!this.hitThisFrame && blocked != 0 && index == this.world.selectedUnit) {
            }
        }
    }

    // source -1 is the per-frame drain, -2 an instant kill, otherwise the index of the unit dealing it
    public void applyDamage(int index, int source, int amount) {
        // Every amount except the drain's is doubled, so contactDamage -50 costs 100.
        if (source != -1) {
            amount *= 2;
        }
        int previous = this.world.units[index].savedTargetId;
        // An instant kill clears hurtTimer so it cannot be blocked; a hit from a unit index above
        // 0 ends the perfect run.
        if (source == -2) {
            this.hurtTimer = 0;
        } else if (source > 0 && amount < 0) {
            this.perfectRun = false;
        }
        // Units at 0 health take no further change. The player ignores damage while hurtTimer runs
        // but still heals. Health is clamped to 0 to targetId.
        if (this.world.units[index].savedTargetId > 0
                && (index != this.world.selectedUnit || this.hurtTimer == 0 || amount > 0)) {
            this.world.units[index].savedTargetId = Math.max(0,
                    Math.min(this.world.units[index].targetId, this.world.units[index].savedTargetId + amount));
            if (amount < 0) {
                if (index == this.world.selectedUnit) {
                    int textColor = 0;
                    if (source != -1) {
                        // Lost health in bar pixels, e.g. 100 of 1000 gives 4; the drain does not
                        // show it.
                        this.healthDrop = (byte) (44 * (previous - this.world.units[index].savedTargetId)
                                / this.world.units[this.world.selectedUnit].targetId);
                    }
                    if (this.world.units[index].savedTargetId > 0) {
                        // A surviving player hit from a source of 0 or above gets 20 hurt frames,
                        // state 5 with effect 12, or state 6 for source spriteTypes 17, 23 and 24,
                        // and a popup.
                        if (source > -1) {
                            this.hurtTimer = 20;
                            if (this.world.units[source].spriteType != 17 && this.world.units[source].spriteType != 23
                                    && this.world.units[source].spriteType != 24) {
                                this.setUnitState(index, (byte) 5);
                                this.spawnEffect((short) 12, 1, this.world.units[index].baseX, this.world.units[index].baseY);
                            } else {
                                this.setUnitState(index, (byte) 6);
                            }
                            this.showFloatingText("Ah~~~", this.world.units[index].baseX,
                                    this.world.units[index].baseY - 14, textColor, false);
                        }
                    } else if (source != -2 && this.extraLives > 0) {
                        this.world.units[index].savedTargetId = this.world.units[index].targetId / 2;
                        this.healthDrop = 0;
                        this.extraLives--;
                        this.hurtTimer = 20;
                        this.host.textPager.setSize(152, 60);
                        this.host.textPager.setText(Strings.tutorialTexts[20]);
                        this.host.textPager.setFont(this.host.font);
                        this.nextState = 47;
                    } else {
                        this.setUnitState(index, (byte) 7);
                        this.showFloatingText("Wow~~~", this.world.units[index].baseX,
                                this.world.units[index].baseY - 14, textColor, false);
                    }
                }
            } else {
                // Healing shows a popup for any unit.
                this.showFloatingText("Good~~~", this.world.units[index].baseX,
                        this.world.units[index].baseY - 14, 0, false);
            }
        }
    }

    /**
     * Action type 1 sets state 9 every actionPeriod frames; adding the slot index to frameCounter
     * staggers units that share a period.
     */
    public void updateActions() {
        for (int i = 0; i < this.visibleCount; ++i) {
            if (this.world.units[this.visibleSprites[i]].stateId != 0 && this.visibleSprites[i] != this.world.selectedUnit) {
                switch (this.world.units[this.visibleSprites[i]].actionType) {
                case 1:
                    if ((GameCanvas.frameCounter + this.visibleSprites[i])
                            % this.world.units[this.visibleSprites[i]].actionPeriod == 0) {
                        this.setUnitState(this.visibleSprites[i], (byte) 9);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Returns the slot used, or -1 when every bonus slot is taken
    public int spawnBonusItem() {
        // Scans from bonusSlotStart for the first slot with stateId 0 or below; running past the
        // end of units throws and is caught as -1.
        int slot = this.world.config.bonusSlotStart;
        try {
            for (; this.world.units[slot].stateId > 0; slot++) {
            }
        } catch (Exception e) {
            return -1;
        }
        // Kind 0 uses template 8, moves faster and heals 130; kind 1 uses template 9 and heals 80;
        // survival speeds are 4 and 3 instead of 2 and 1.
        byte kind = (byte) OutlineText.random(2);
        this.world.units[slot].setType((short) (8 + kind));
        this.world.units[slot].baseX = 24 + OutlineText.random(192);
        // Placed below the view to rise into it with pattern 4; contact type 7 removes it on
        // touch.
        this.world.units[slot].baseY = this.cameraY + 208 + OutlineText.random(100);
        this.world.units[slot].homeX = this.world.units[slot].baseX;
        this.world.units[slot].homeY = this.world.units[slot].baseY;
        this.world.units[slot].movePattern = 4;
        this.world.units[slot].setAnimation(1);
        this.world.units[slot].stateId = 1;
        this.world.units[slot].contactType = 7;
        if (kind == 0) {
            if (this.levelType == -2) {
                this.world.units[slot].speed = 4;
            } else {
                this.world.units[slot].speed = 2;
            }
            this.world.units[slot].contactDamage = 130;
        } else {
            if (this.levelType == -2) {
                this.world.units[slot].speed = 3;
            } else {
                this.world.units[slot].speed = 1;
            }
            this.world.units[slot].contactDamage = 80;
        }
        // A random start frame keeps items out of step.
        byte frame = (byte) OutlineText.random(5);
        this.world.units[slot].frameIndex = (short) frame;
        this.world.units[slot].frameStart = (short) frame;
        return slot;
    }

    // Draws value right-aligned so that its last digit ends at x, taking digits from a horizontal strip
    public void drawDigits(Graphics graphics, Image image, int x, int y, int value, int digitWidth, int digitHeight) {
        int divisor = 1;
        // Zero is drawn as one digit, since the loop below would draw nothing; negative values
        // draw nothing.
        if (value == 0) {
            graphics.setClip(x - digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(image, x - digitWidth, y, 20);
            return;
        }
        int position = 0;
        // Digit d sits d * digitWidth into the strip, and each digit goes one width further left,
        // e.g. 305 with width 11 draws 5 at x - 11, 0 at x - 22 and 3 at x - 33.
        while (value / divisor > 0) {
            graphics.setClip(x - (position + 1) * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(image, x - (position + 1) * digitWidth - value / divisor % 10 * digitWidth, y, 20);
            divisor *= 10;
            position++;
        }
    }
}
