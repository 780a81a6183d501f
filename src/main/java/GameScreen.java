/*
 * Runs the in-game screen as a state machine over states 40 to 47: loading, play, a falling
 * banner, game over, an end image, score recording, the level result panel and a text hint panel.
 * The host calls enterState, then updateState and paintState once per frame, and forwards key
 * events. A step requests a new state by writing currentState; enterState then runs that state's
 * entry step once and copies the value into nextState, which every other dispatcher reads. During
 * play, updatePlay spawns and culls pooled sprites into activeSprites, ticks the timers, moves the
 * player from the four-entry keyState, resolves contacts through checkSpriteCollisions and
 * applySpriteHit, and scrolls the camera. All drawing is camera-relative on a 128 × 160 screen,
 * and the world is 240 px wide outside mode -2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Host canvas that this class shares state with: text box, sound, score tables, menu fields,
    * the shared image strips and the canvas-level nextState it writes to leave this screen.
    */
   GameCanvas canvas;
   private int pendingStep;
   /**
    * Requested state. Steps write it to switch state, and enterState acts on it only while it
    * differs from nextState.
    */
   protected int currentState;
   /**
    * Active state that updateState, paintState and the key handlers route on. loadImages sets it
    * to -1 so that the first enterState runs the loading entry step.
    */
   protected int nextState;
   /**
    * Values 0 and up select a stage and index bgIndexByMode and modeSpeed, which have 20 entries
    * each. Modes -1 and -2 build their level in code and use their own spawn, camera and scoring
    * rules.
    */
   public int mode = 0;
   /**
    * Holds the sprite pool, the six effect slots and the stage data. updateLoading creates it the
    * first time, and releaseResources drops it so that the next load builds a new one.
    */
   public StageManager world = null;
   public Image bgLayerFar = null;
   public Image bgLayerNear = null;
   public Image hudImage = null;
   public Image cloudImage = null;
   public Image avatarImage = null;
   public Image buttonImage = null;
   public Image gameOverImage = null;
   public Image waterImage = null;
   public Image coinImage = null;
   public Image symbolImage = null;
   public Image groundImage = null;
   public int score = 0;
   /**
    * Score needed for an extra life on the result screen, picked by mode / 5. Modes 0 to 4 need
    * 2000 and modes 15 to 19 need 50000.
    */
   public final int[] rewardThresholds = new int[]{2000, 6000, 15000, 30000, 50000};
   /**
    * Each flag must be true for its threshold to pay a life, and the grant sets it false again, so
    * each threshold pays at most once while it stays cleared.
    */
   public boolean[] rewardArmed = new boolean[]{false, false, false, false, false};
   /**
    * Set true by enterResult and cleared when a life is granted. While it is false, paintResult
    * adds story page 21 under the bonus line.
    */
   public boolean rewardPending = true;
   /**
    * Extra lives. The result screen only grants one while fewer than 3 are held, and
    * applySpriteHit spends one to revive the player at half hp.
    */
   public byte lives = 0;
   /**
    * The hint flags start true and are cleared the first time play starts in mode -1 or -2, so
    * each mode's intro page shows once per GameScreen.
    */
   public boolean showMode1Hint = true;
   public boolean showMode2Hint = true;
   /**
    * Background set per stage mode. The loader adds 1 to build image names, so mode 2 (value 3)
    * loads "bg4_1" and "bg4_3". A value of 3 also narrows the horizontal bounds in
    * moveSpriteToward to 40..200.
    */
   public byte[] bgIndexByMode = new byte[]{0, 0, 3, 0, 0, 1, 1, 1, 0, 2, 2, 0, 3, 3, 3, 0, 4, 3, 4, 4};
   /**
    * Auto-scroll speed in tenths of a pixel per tick, copied into scrollSpeed at load.
    * updateCamera shows how the tenths are turned into whole pixels.
    */
   public byte[] modeSpeed = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 21, 22, 23, 24, 26, 26, 28, 30, 30, 32, 32, 35};
   /**
    * World coordinates of the screen's top-left corner. Everything drawn subtracts them.
    */
   public int cameraX = 0;
   public int cameraY = 0;
   /**
    * Tenths of a pixel per tick. updateCamera adds scrollSpeed / 10 each tick, and scrollSpeed /
    * 10 is also the downward speed given to a player pushed out of the top band.
    */
   public byte scrollSpeed = 10;
   /**
    * Frames between regular spawn waves. In mode -2 it also sets the odds of the other spawns and
    * the hp bonus of the tougher units, and updateCamera lowers it over time.
    */
   public short spawnInterval = 40;
   /**
    * Frames between spawns of the two high-id unit types in mode -2.
    */
   public short bossSpawnInterval = 40;
   /**
    * Percent-style chance, compared with BorderText.random(101), that a spawn wave repeats in the
    * same frame. updateCamera raises it over time in modes -1 and -2.
    */
   public byte spawnChance = 10;
   /**
    * Ticks each pooled slot has been alive. It is only allocated and read in mode -2, where old
    * parked units blink and then get removed.
    */
   public short[] aliveTicks;
   /**
    * One entry per direction: 0 up (key 2), 1 right (key 6), 2 down (key 8) and 3 left (key 4). A
    * value of 1 means held and in effect. A value of 2 means held but overridden by the opposite
    * key pressed later, and it becomes 1 again when that key is released.
    */
   public byte[] keyState = new byte[]{0, 0, 0, 0};
   /**
    * Pool indices of the sprites near the view this tick, rebuilt by spawnEnemies and ended by -1.
    * It is sized at load to hold every candidate plus the end marker.
    */
   public int[] activeSprites;
   public int activeCount = 0;
   /**
    * Player velocity in pixels per tick. updatePlayerMotion keeps horizontal within -5..5 and
    * vertical within -4..8, or -4..6 in mode -2.
    */
   public int horizontalSpeed = 0;
   public int verticalSpeed = 0;
   public final byte initialTimer = 20;
   /**
    * Frames of invulnerability after a sprite hit, set to 20. While it runs, the player is drawn
    * only on even values and the avatar shows frame 1.
    */
   public byte hitCooldown = 0;
   /**
    * Frames of reversed controls, set to 70 by contact type 4. A cloud is drawn over the player's
    * head while it runs.
    */
   public byte reverseTimer = 0;
   /**
    * Stun length, taken from the stunning sprite's hp. Direction presses are ignored while it is
    * positive, and each key press takes 2 off it.
    */
   public byte stunTimer = 0;
   /**
    * While positive, the per-tick hp drain stops, the health bar turns yellow and a bonus icon is
    * drawn under the player.
    */
   public short bonusTimer = 0;
   /**
    * Counts stunned ticks. Every 41st tick it deals 100 damage and restarts.
    */
   public byte stunStep = 0;
   /**
    * Width in pixels of the strip that shows recent damage to the right of the health bar. It
    * shrinks by 1 each tick.
    */
   public byte damageBarWidth = 0;
   /**
    * Vertical speed and screen y of the falling banner in state 42.
    */
   public byte bounceSpeed = 0;
   public short bounceY = 0;
   /**
    * Height in screen pixels of the hazard band hanging from the top of the screen. The player is
    * kept below it and takes damage at its edge, and it moves 2 px per tick toward
    * targetWaterLevel.
    */
   public short waterLevel = 0;
   public short targetWaterLevel = 0;
   /**
    * Index into GameConfig.HAZARD_IMAGES for the band's tiles, or -1 for none. With value 1 the
    * tiles alternate between two frames.
    */
   public byte backgroundVariant = -1;
   /**
    * Up to five triggers. When cameraY passes triggerPositions[i], the band's target becomes
    * triggerValues[i] percent of the 160 px screen, and the position is set to -1 so the trigger
    * fires once.
    */
   public byte triggerCount = 0;
   public short[] triggerPositions = new short[]{0, 0, 0, 0, 0};
   public short[] triggerValues = new short[]{0, 0, 0, 0, 0};
   /**
    * Frame counter for the currents' drift. It wraps to 0 after 4000 and only advances while the
    * play field is shown in states 41 or 46.
    */
   public int animTick = 0;
   /**
    * Up to five horizontal currents, each a world-y band from flowY to flowY + flowHeight.
    * Direction 1 pushes the player right and any other value pushes left.
    */
   public byte flowCount = 0;
   public short[] flowY = new short[]{0, 0, 0, 0, 0};
   public short[] flowHeight = new short[]{0, 0, 0, 0, 0};
   public byte[] flowDirection = new byte[]{0, 0, 0, 0, 0};
   /**
    * Up to five world-y lines. Crossing one opens story page hintKind[i] in the hint state.
    */
   public byte hintCount = 0;
   public short[] hintY = new short[]{0, 0, 0, 0, 0};
   public byte[] hintKind = new byte[]{0, 0, 0, 0, 0};
   /**
    * Pickups collected for sprite types 10, 11 and 16, and the goal for each. The result screen
    * compares them and pays a bonus for each goal met.
    */
   byte collected10;
   byte collected11;
   byte collected16;
   byte goal10;
   byte goal11;
   byte goal16;
   /**
    * Set true at the start of each load and cleared by any damaging hit whose source index is
    * above 0. It pays the fourth result bonus.
    */
   boolean perfectRun;
   /**
    * Set by finishLevel so that the level-end work runs only once, and read by paintState to stop
    * drawing the freed result panel.
    */
   boolean levelDone;
   /**
    * Loading progress from 0 to 20. It also drives the progress bar.
    */
   byte loadStep;
   /**
    * Result bonus still to be moved into score. updateResult drains it in chunks.
    */
   int bonusScore;
   int startScore;
   /**
    * Reset at the start of each play tick. It is set by a current or a pulling contact so that a
    * pulling contact (type 5) moves the player at most once per tick.
    */
   boolean hitThisTick;

   /**
    * The constructor clears the collection counters and loads the shared images. loadImages also
    * sets the state so that the first enterState starts loading.
    */
   public GameScreen(GameCanvas cc) {
      this.collected10 = this.collected11 = this.collected16 = this.goal10 = this.goal11 = this.goal16 = 0;
      this.perfectRun = false;
      this.levelDone = false;
      this.loadStep = 0;
      this.bonusScore = 0;
      this.startScore = 0;
      this.hitThisTick = false;
      this.canvas = cc;
      this.loadImages();
   }

   /**
    * Forces a fresh pass through loading: nextState -1 differs from currentState 40, so the next
    * enterState runs enterLoading. Only the images used in every mode are loaded here; the
    * backgrounds, hazard tiles and result images are loaded per level.
    */
   public void loadImages() {
      this.nextState = -1;
      this.currentState = 40;
      this.hitCooldown = 0;
      this.reverseTimer = 0;
      this.stunTimer = 0;
      this.bonusTimer = 0;
      this.stunStep = 0;
      this.damageBarWidth = 0;
      this.hudImage = GameCanvas.imageLoader.load("qicao");
      this.cloudImage = GameCanvas.imageLoader.load("yun");
      this.buttonImage = GameCanvas.imageLoader.load("anniu");
      this.gameOverImage = GameCanvas.imageLoader.load("gameover");
      this.waterImage = GameCanvas.imageLoader.load("shuiliu");
      this.avatarImage = GameCanvas.imageLoader.load("touxiang");
   }

   /**
    * Drops every image reference and the world. A later load then has to rebuild the world with a
    * new StageManager.
    */
   public void releaseResources() {
      this.hudImage = null;
      this.cloudImage = null;
      this.buttonImage = null;
      this.gameOverImage = null;
      this.waterImage = null;
      this.avatarImage = null;
      this.bgLayerFar = null;
      this.bgLayerNear = null;
      this.coinImage = null;
      this.symbolImage = null;
      this.groundImage = null;
      if (this.world != null) {
         this.world.release();
      }

      this.world = null;
   }

   // Runs the entry step once whenever the requested state differs from the active one.
   public void enterState() {
      if (this.currentState != this.nextState) {
         switch (this.currentState) {
            case 40:
               this.enterLoading();
               break;
            case 41:
               this.enterPlay();
               break;
            case 42:
               this.initBounce();
               break;
            case 43:
               this.enterGameOver();
               break;
            case 44:
               this.enterEnd();
               break;
            case 45:
               this.enterScore();
               break;
            case 46:
               this.enterResult();
               break;
            case 47:
               this.enterHint();
         }

         // From here on, updateState, paintState and the key handlers route by this value until
         // some step writes a different currentState.
         this.nextState = this.currentState;
      }
   }

   /**
    * Per-frame update dispatch on the active state. In state 45 the update is recordScore, so the
    * score is filed on the first tick after entry.
    */
   public void updateState() {
      switch (this.nextState) {
         case 40:
            this.updateLoading();
            break;
         case 41:
            this.updatePlay();
            break;
         case 42:
            this.updateBounce();
            break;
         case 43:
            this.updateGameOver();
            break;
         case 44:
            this.updateEnd();
            break;
         case 45:
            this.recordScore();
            break;
         case 46:
            this.updateResult();
            break;
         case 47:
            this.updateHint();
      }

   }

   /**
    * Draws the active state. States 42, 43, 46 and 47 draw the play field under their own overlay
    * through paintFrame.
    */
   public void paintState(Graphics g) {
      switch (this.nextState) {
         case 40:
            this.paintLoading(g);
            break;
         case 41:
            this.paintFrame(g);
            break;
         case 42:
            this.paintBounce(g);
            break;
         case 43:
            this.paintGameOver(g);
            break;
         case 44:
            this.paintEnd(g);
            break;
         case 45:
            this.paintScore(g);
            break;
         case 46:
            // The frame in which the level finishes has already dropped the panel's images.
            if (!this.levelDone) {
               this.paintResult(g);
            }
            break;
         case 47:
            this.paintHint(g);
      }

   }

   /**
    * Key codes handled by the states: 2, 4, 6 and 8 steer, 10 opens the menu or confirms, 10 or 5
    * advance the result panel, and 3 closes a hint. Other codes are ignored.
    */
   public void keyPressed(int keyRaw) {
      switch (this.nextState) {
         case 40:
            this.onLoadingKey(keyRaw);
            break;
         case 41:
            this.applyDirectionPress(keyRaw);
            break;
         case 42:
            this.onBounceKey(keyRaw);
            break;
         case 43:
            this.onGameOverKey(keyRaw);
            break;
         case 44:
            this.onEndKey(keyRaw);
            break;
         case 45:
            this.onScoreKey(keyRaw);
            break;
         case 46:
            this.skipResultTally(keyRaw);
            break;
         case 47:
            this.onHintKey(keyRaw);
      }

   }

   public void keyReleased(int keyRaw) {
      switch (this.nextState) {
         case 40:
            this.onLoadingKeyUp(keyRaw);
            break;
         case 41:
            this.applyDirectionRelease(keyRaw);
            break;
         case 42:
            this.onBounceKeyUp(keyRaw);
            break;
         case 43:
            this.onGameOverKeyUp(keyRaw);
            break;
         case 44:
            this.onEndKeyUp(keyRaw);
            break;
         case 45:
            this.onScoreKeyUp(keyRaw);
            break;
         case 46:
            this.onResultKeyUp(keyRaw);
            break;
         case 47:
            this.onHintKeyUp(keyRaw);
      }

   }

   /**
    * Starts sound 1 only when volume is above 0 and soundChoice is not yet set. The flag keeps
    * repeated state entries from restarting the track, and the exits to the map clear it after
    * stopping the sound.
    */
   void startMusic() {
      if (this.canvas.volume > 0 && !this.canvas.soundChoice) {
         this.canvas.soundChoice = true;
         GameCanvas.sound.selectSound(1);
         GameCanvas.sound.play(-1);
      }

   }

   /**
    * Entry step for play. Held keys are cleared so that a direction held through the previous
    * state does not keep moving the player.
    */
   public void enterPlay() {
      for(int i = 0; i < 4; ++i) {
         this.keyState[i] = 0;
      }

      // A pending resume sends the canvas to its state -4 with menuIndex 1 instead of starting
      // play.
      if (this.canvas.pendingResume) {
         this.canvas.pendingResume = false;
         this.canvas.menuIndex = 1;
         GameCanvas.nextState = -4;
      } else {
         this.startMusic();
         if (this.mode == -1 && this.showMode1Hint) {
            // Fills activeSprites before the hint opens, so the play field drawn behind the hint
            // panel shows its sprites.
            this.spawnEnemies();
            this.canvas.textBox.setSize(104, 60);
            this.canvas.textBox.setText(GameText.storyPages[18]);
            this.canvas.textBox.setFont(this.canvas.font);
            // This runs inside enterState, so the copy into nextState that follows would skip the
            // entry step for 47. That is why enterHint is called by hand on the next line.
            this.currentState = 47;
            this.enterHint();
            this.showMode1Hint = false;
         } else if (this.mode == -2 && this.showMode2Hint) {
            this.spawnEnemies();
            this.canvas.textBox.setSize(104, 60);
            this.canvas.textBox.setText(GameText.storyPages[19]);
            this.canvas.textBox.setFont(this.canvas.font);
            this.currentState = 47;
            this.enterHint();
            this.showMode2Hint = false;
         }
      }
   }

   /**
    * One play tick, in this order: clear the pull flag, spawn and cull, run the timers, then move.
    * updateBounce, updateGameOver and updateResult also call this so that the world keeps moving
    * behind their overlays.
    */
   private void updatePlay() {
      this.hitThisTick = false;
      this.spawnEnemies();
      this.updateTimers();
      // Player motion, collisions and the camera run only in live play. The timer step can already
      // have moved the game to 42, 43 or 46 in this same tick, so this reads nextState rather than
      // currentState.
      if (this.nextState != 43 && this.nextState != 42 && this.nextState != 46) {
         this.updatePlayerMotion();
         this.updatePlayerCollisions();
         this.updateCamera();
         if (this.world.sprites[this.world.playerIndex].state != 7) {
            this.checkSpriteCollisions(this.world.playerIndex, false);
         }
      } else if (this.nextState == 46 && this.world.sprites[this.world.playerIndex].y < this.cameraY + 160 + 30) {
         this.world.sprites[this.world.playerIndex].y += 6;
      } else {
         this.updateSprites();
      }

      // A player above the band's edge is killed outright: source -2 clears the cooldown, and
      // 10000 damage empties hp unless it is larger. Source -2 also skips the revive with a spare
      // life.
      if (this.cameraY + 5 + (int)this.waterLevel > this.world.sprites[this.world.playerIndex].y) {
         this.applySpriteHit(this.world.playerIndex, -2, -10000);
      }

   }

   /**
    * Clears the screen and draws the world. In live play, while the canvas is in state -5, an
    * arrow from the canvas symbol strip is drawn on top.
    */
   public void paintFrame(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      g.setColor(16711680);
      this.paintWorld(g);
      if (this.nextState == 41 && GameCanvas.currentState == -5) {
         BorderText.drawArrow(g, this.canvas.symbolImage, 1);
      }

   }

   /**
    * Outlines a world-space rectangle [x, y, w, h] in red on screen, after subtracting the camera.
    */
   public void drawDebugRect(Graphics g, int[] rect) {
      g.setClip(0, 0, 128, 160);
      g.setColor(16711680);
      g.drawRect(rect[0] - this.cameraX, rect[1] - this.cameraY, rect[2], rect[3]);
   }

   /**
    * Draws in back-to-front order: background, a dead player, other sprites, the live player with
    * status icons, the hazard band, the side walls, effects, currents and finally the HUD.
    */
   public void paintWorld(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      int count;
      int i;
      if (this.mode != -2) {
         // The background repeats vertically at a quarter of the camera's speed. For a 40 px tile
         // at cameraY 500: 500 % 160 = 20 and 20 / 4 = 5, so the tiles shift up 5 px. 160 / 40 + 2
         // = 6 tiles cover the screen with spare.
         for(i = 0; i < 160 / this.bgLayerNear.getHeight() + 2; ++i) {
            g.drawImage(this.bgLayerNear, 0 - this.cameraX, i * this.bgLayerNear.getHeight() - this.cameraY % (this.bgLayerNear.getHeight() * 4) / 4, 0);
         }
      } else {
         // In mode -2 the background is a stack of colored bands from world y 0, with colors and
         // heights from GameText. bgLayerNear is then pinned to the world's bottom-right corner.
         count = 0;

         for(i = 0; i < GameText.sizes.length; ++i) {
            g.setColor(GameText.thresholds[i]);
            g.fillRect(0, count - this.cameraY, 128, GameText.sizes[i]);
            count += GameText.sizes[i];
         }

         g.drawImage(this.bgLayerNear, this.world.worldWidth - this.bgLayerNear.getWidth() - this.cameraX, this.world.worldHeight - this.bgLayerNear.getHeight() - this.cameraY, 0);
      }

      // A dead player is drawn first so that live sprites pass over the body.
      if (this.world.sprites[this.world.playerIndex].state == 7) {
         this.world.sprites[this.world.playerIndex].draw(g, this.cameraX, this.cameraY);
      }

      for(count = 0; count < this.activeCount; ++count) {
         if (this.activeSprites[count] != this.world.playerIndex && this.world.sprites[this.activeSprites[count]].state != 0) {
            if (this.mode != -2) {
               this.world.sprites[this.activeSprites[count]].draw(g, this.cameraX, this.cameraY);
            } else if (this.aliveTicks[this.activeSprites[count]] > 180) {
               if (GameCanvas.frameTick % 3 == 0) {
                  this.world.sprites[this.activeSprites[count]].draw(g, this.cameraX, this.cameraY);
               }
            } else {
               this.world.sprites[this.activeSprites[count]].draw(g, this.cameraX, this.cameraY);
            }
         }
      }

      if (this.world.sprites[this.world.playerIndex].state != 7 && this.world.sprites[this.world.playerIndex].state != 0) {
         if (this.hitCooldown % 2 == 0) {
            this.world.sprites[this.world.playerIndex].draw(g, this.cameraX, this.cameraY);
         }

         // The three-frame cloud strip is 24 px per frame. It shows steadily down to reverseTimer
         // 8, then only on odd values for the last seven ticks as a warning.
         if (this.reverseTimer > 0 && (this.reverseTimer >= 8 || this.reverseTimer % 2 != 0)) {
            g.setClip(this.world.sprites[this.world.playerIndex].x - this.cameraX - 12, this.world.sprites[this.world.playerIndex].y - this.cameraY - 30, 24, 24);
            g.drawImage(this.cloudImage, this.world.sprites[this.world.playerIndex].x - this.cameraX - 12 - GameCanvas.frameTick % 3 * 24, this.world.sprites[this.world.playerIndex].y - this.cameraY - 30, 0);
         }

         // The stun icon alternates two 16 px frames from buttonImage. Stun takes priority over
         // the bonus icon cut from the canvas symbol strip.
         if (this.stunTimer > 0) {
            g.setClip(this.world.sprites[this.world.playerIndex].x - this.cameraX - 8, this.world.sprites[this.world.playerIndex].y - this.cameraY - 35, 16, 24);
            g.drawImage(this.buttonImage, this.world.sprites[this.world.playerIndex].x - this.cameraX - 8 - GameCanvas.frameTick % 2 * 16, this.world.sprites[this.world.playerIndex].y - this.cameraY - 35, 0);
         } else if (this.bonusTimer > 0) {
            g.setClip(this.world.sprites[this.world.playerIndex].x - this.cameraX - 12, this.world.sprites[this.world.playerIndex].y - this.cameraY - 2, 22, 16);
            g.drawImage(this.canvas.symbolImage, this.world.sprites[this.world.playerIndex].x - this.cameraX - 12 - 96, this.world.sprites[this.world.playerIndex].y - this.cameraY - 2, 0);
         }
      }

      // In mode -2, units whose movement is done are parked at their target point.
      if (this.waterLevel > 0) {
         // The band is tiled 32 px wide, and six columns offset by -cameraX % 32 cover the 128 px
         // screen while it scrolls. count picks the animation frame, which alternates every two
         // ticks only for variant 1.
         count = GameCanvas.frameTick % 4 / 2;
         if (this.backgroundVariant != 1) {
            count = 0;
         }

         // The bottom row of tiles is 48 px tall with its top at waterLevel - 44, and rows above
         // it fill upward. For waterLevel 110 that gives (110 - 44) / 32 + 1 = 3 extra rows,
         // starting at y 34.
         if (this.waterLevel > 44) {
            for(i = 0; i < (this.waterLevel - 44) / 32 + 1; ++i) {
               for(int j = 0; j < 6; ++j) {
                  g.setClip(-this.cameraX % 32 + j * 32, this.waterLevel - 44 - 32 * (i + 1), 32, 32);
                  g.drawImage(this.groundImage, -this.cameraX % 32 + j * 32 - 32 * count, this.waterLevel - 44 - 32 * (i + 1), 0);
               }
            }
         }

         for(i = 0; i < 6; ++i) {
            g.setClip(-this.cameraX % 32 + i * 32, this.waterLevel - 44, 32, 48);
            g.drawImage(this.groundImage, -this.cameraX % 32 + i * 32 - 32 * count, this.waterLevel - 44, 0);
         }
      }

      // The side walls are 24 px strips at world x 0 and world x 216 in the 240 px wide world.
      // Each is drawn only when the camera is close enough for it to show: cameraX below 24, or
      // above 88, since 88 + 128 = 216.
      if (this.bgLayerFar != null) {
         if (this.cameraX < 24) {
            g.setClip(0 - this.cameraX, 0, 24, 160);

            for(i = 0; i < 160 / this.bgLayerFar.getHeight() + 2; ++i) {
               g.drawImage(this.bgLayerFar, 0 - this.cameraX, i * this.bgLayerFar.getHeight() - this.cameraY % this.bgLayerFar.getHeight(), 0);
            }
         }

         if (this.cameraX > 88) {
            g.setClip(216 - this.cameraX, 0, 24, 160);

            for(i = 0; i < 160 / this.bgLayerFar.getHeight() + 2; ++i) {
               g.drawImage(this.bgLayerFar, 216 - this.cameraX - 24, i * this.bgLayerFar.getHeight() - this.cameraY % this.bgLayerFar.getHeight(), 0);
            }
         }
      }

      for(i = 0; i < 6; ++i) {
         if (this.world.effects[i].active != 0) {
            this.world.effects[i].draw(g, this.cameraX, this.cameraY);
         }
      }

      // animTick advances during painting, so the drift speed of the currents follows the paint
      // rate.
      if (GameCanvas.currentState == -5 && (this.nextState == 41 || this.nextState == 46)) {
         if (this.animTick < 4000) {
            ++this.animTick;
         } else {
            this.animTick = 0;
         }
      }

      for(i = 0; i < this.flowCount; ++i) {
         // Only the vertical extent matters here. The fixed x range and width of 20 just make the
         // rectangle test a pure y-range test against the screen.
         if (BorderText.overlap(new int[]{0, this.cameraY, 20, 160}, new int[]{0, this.flowY[i], 20, this.flowHeight[i]}) == 1) {
            // Each current is drawn as 7 columns 40 px apart, sliding 2 px per tick. After 20
            // ticks it has moved one full spacing and the pattern repeats seamlessly. The last row
            // is clipped to flowHeight % 32.
            for(int j = 0; j < this.flowHeight[i] / 32 + 1; ++j) {
               for(int k = 0; k < 7; ++k) {
                  if (this.flowDirection[i] == 1) {
                     if (j == this.flowHeight[i] / 32) {
                        g.setClip(this.animTick % 20 * 2 + k * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + j * 32, 8, this.flowHeight[i] % 32);
                     } else {
                        g.setClip(this.animTick % 20 * 2 + k * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + j * 32, 8, 32);
                     }

                     g.drawImage(this.waterImage, this.animTick % 20 * 2 + k * 40 - this.cameraX - 8 - 8 * (this.animTick % 4 / 2), this.flowY[i] - this.cameraY + j * 32, 20);
                  } else {
                     if (j == this.flowHeight[i] / 32) {
                        g.setClip(40 - this.animTick % 20 * 2 + k * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + j * 32, 8, this.flowHeight[i] % 32);
                     } else {
                        g.setClip(40 - this.animTick % 20 * 2 + k * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + j * 32, 8, 32);
                     }

                     g.drawImage(this.waterImage, 40 - this.animTick % 20 * 2 + k * 40 - this.cameraX - 8 - 8 * (this.animTick % 4 / 2), this.flowY[i] - this.cameraY + j * 32, 20);
                  }
               }
            }
         }
      }

      // The HUD is drawn last so that nothing in the world covers it.
      this.paintHud(g);
   }

   /**
    * The score is drawn right-aligned at x 126, and then the frame image. Below 25 percent hp the
    * bar blinks and hp / 10 with a warning icon flashes over the player. For example, 20 of 100 hp
    * gives 2000 / 100 = 20, which counts as low.
    */
   public void paintHud(Graphics g) {
      this.drawDigits(g, this.canvas.numberImage, 126, 2, this.score, 11, 15);
      int frameSel = 0;
      g.setClip(0, 0, 128, 160);
      g.drawImage(this.hudImage, 26, 0, 0);
      if (100 * this.world.sprites[this.world.playerIndex].hp / this.world.sprites[this.world.playerIndex].maxHp < 25 && this.world.sprites[this.world.playerIndex].state != 7) {
         if (GameCanvas.frameTick % 2 == 0) {
            this.paintHealthBar(g);
         }

         if (GameCanvas.frameTick % 8 / 4 == 0 && this.world.sprites[this.world.playerIndex].state > 0) {
            BorderText.drawText(g, "" + this.world.sprites[this.world.playerIndex].hp / 10, this.world.sprites[this.world.playerIndex].x - this.cameraX, this.world.sprites[this.world.playerIndex].y - 25 - this.cameraY, 17, 16777215, 0);
            g.setClip(this.world.sprites[this.world.playerIndex].x - this.cameraX - 8, this.world.sprites[this.world.playerIndex].y - this.cameraY - 12, 16, 16);
            g.drawImage(this.canvas.symbolImage, this.world.sprites[this.world.playerIndex].x - this.cameraX - 8 - 80, this.world.sprites[this.world.playerIndex].y - this.cameraY - 12, 0);
         }

         // Avatar frames are 28 px wide. The priority is 3 for low hp or death, 1 during hit
         // cooldown, 2 while reversed or stunned, and 0 otherwise.
         frameSel = 3;
      } else {
         this.paintHealthBar(g);
         if (this.world.sprites[this.world.playerIndex].state == 7) {
            frameSel = 3;
         } else if (this.hitCooldown != 0) {
            frameSel = 1;
         } else if (this.reverseTimer > 0 || this.stunTimer > 0) {
            frameSel = 2;
         }
      }

      g.setClip(0, 0, 28, 32);
      g.drawImage(this.avatarImage, -frameSel * 28, 0, 0);

      // Each spare life is a 16 px icon from offset 120 of the canvas symbol strip, laid out from
      // x 40 and 16 px apart.
      for(int i = 0; i < this.lives; ++i) {
         g.setClip(40 + 16 * i, 17, 16, 16);
         g.drawImage(this.canvas.symbolImage, 40 + 16 * i - 120, 17, 0);
      }

   }

   /**
    * The bar is 34 px for full hp at x 30: a 1 px highlight row over a 2 px body. At 60 of 100 hp
    * the fill is 34 * 60 / 100 = 20 px, and damageBarWidth continues from x 50.
    */
   public void paintHealthBar(Graphics g) {
      if (this.bonusTimer > 0) {
         g.setColor(16776960);
      } else {
         g.setColor(4258040);
      }

      g.fillRect(30, 8, 34 * this.world.sprites[this.world.playerIndex].hp / this.world.sprites[this.world.playerIndex].maxHp, 1);
      if (this.bonusTimer > 0) {
         g.setColor(16777195);
      } else {
         g.setColor(4241656);
      }

      g.fillRect(30, 9, 34 * this.world.sprites[this.world.playerIndex].hp / this.world.sprites[this.world.playerIndex].maxHp, 2);
      g.setColor(9778492);
      g.fillRect(30 + 34 * this.world.sprites[this.world.playerIndex].hp / this.world.sprites[this.world.playerIndex].maxHp, 8, this.damageBarWidth, 3);
   }

   /**
    * Newer presses win over an older press of the opposite key. For example, holding 6 and then
    * pressing 4 sets left to 1 and right to 2; releasing 4 restores right to 1.
    */
   private void applyDirectionPress(int keyRaw) {
      if (this.stunTimer < 1) {
         switch (keyRaw) {
            case 2:
               this.keyState[0] = 1;
               if (this.keyState[2] != 0) {
                  this.keyState[2] = 2;
               }
               break;
            case 4:
               this.keyState[3] = 1;
               if (this.keyState[1] != 0) {
                  this.keyState[1] = 2;
               }
               break;
            case 6:
               this.keyState[1] = 1;
               if (this.keyState[3] != 0) {
                  this.keyState[3] = 2;
               }
               break;
            case 8:
               this.keyState[2] = 1;
               if (this.keyState[0] != 0) {
                  this.keyState[0] = 2;
               }
         }
      }

      // Every key press, direction or not, shortens the stun by 2, so pressing keys ends a stun
      // sooner. The byte may go negative, which still counts as not stunned.
      if (this.stunTimer > 0) {
         this.stunTimer = (byte)(this.stunTimer - 2);
      }

      // Key 10 clears the held directions and opens the canvas state -4 with menuIndex 1.
      // enterPlay clears the keys again when play resumes.
      if (keyRaw == 10) {
         for(int i = 0; i < 4; ++i) {
            this.keyState[i] = 0;
         }

         this.canvas.menuIndex = 1;
         GameCanvas.nextState = -4;
      }

   }

   /**
    * Releasing a key only hands control back to the opposite key if that key was overridden (2)
    * and so is still held.
    */
   private void applyDirectionRelease(int keyRaw) {
      switch (keyRaw) {
         case 2:
            this.keyState[0] = 0;
            if (this.keyState[2] == 2) {
               this.keyState[2] = 1;
            }
            break;
         case 4:
            this.keyState[3] = 0;
            if (this.keyState[1] == 2) {
               this.keyState[1] = 1;
            }
            break;
         case 6:
            this.keyState[1] = 0;
            if (this.keyState[3] == 2) {
               this.keyState[3] = 1;
            }
            break;
         case 8:
            this.keyState[2] = 0;
            if (this.keyState[0] == 2) {
               this.keyState[0] = 1;
            }
      }

   }

   /**
    * The banner starts 20 px above the top of the screen, falling at 6 px per tick.
    */
   private void initBounce() {
      this.bounceY = -20;
      this.bounceSpeed = 6;
      this.startMusic();
   }

   /**
    * Gravity adds 2 per tick until y 80, where a fast impact rebounds at half speed. From -20 at
    * speed 6 it hits at 20 and rebounds at -10, hits again at 10 and rebounds at -5, then lands at
    * 5 and moves on to game over.
    */
   private void updateBounce() {
      this.updatePlay();
      this.bounceY = (short)(this.bounceY + this.bounceSpeed);
      if (this.bounceY < 80) {
         this.bounceSpeed = (byte)(this.bounceSpeed + 2);
      } else {
         this.bounceY = 80;
         if (this.bounceSpeed > 6) {
            this.bounceSpeed = (byte)(-1 * this.bounceSpeed / 2);
         } else {
            this.currentState = 43;
         }
      }

   }

   /**
    * The banner is centered at x 64, y bounceY: anchor 3 is HCENTER | VCENTER.
    */
   private void paintBounce(Graphics g) {
      this.paintFrame(g);
      g.setClip(0, 0, 128, 160);
      g.drawImage(this.gameOverImage, 64, this.bounceY, 3);
   }

   private void onBounceKey(int keyRaw) {
   }

   private void onBounceKeyUp(int keyRaw) {
   }

   /**
    * Restarts the progress count and sets canvas.skipSleep, which step 20 of loading clears again.
    */
   private void enterLoading() {
      this.loadStep = 0;
      this.canvas.skipSleep = true;
   }

   // Loading runs over 20 frames: reset, level build, image load, then start.
   private void updateLoading() {
      // Step 0 resets everything a level can change and makes sure a world exists for the
      // following steps.
      if (this.loadStep == 0) {
         this.groundImage = null;
         this.backgroundVariant = 2;
         this.backgroundVariant = -1;
         this.waterLevel = 0;
         this.targetWaterLevel = 0;
         this.triggerCount = 0;
         this.flowCount = 0;

         for(int i = 0; i < 4; ++i) {
            this.keyState[i] = 0;
         }

         this.horizontalSpeed = 0;
         this.verticalSpeed = 0;
         this.hitCooldown = 0;
         this.reverseTimer = 0;
         this.stunTimer = 0;
         this.bonusTimer = 0;
         this.stunStep = 0;
         this.damageBarWidth = 0;
         this.hintCount = 0;
         this.collected10 = 0;
         this.collected11 = 0;
         this.collected16 = 0;
         this.goal10 = 0;
         this.goal11 = 0;
         this.goal16 = 0;
         this.perfectRun = true;
         this.levelDone = false;
         if (this.world == null) {
            this.world = new StageManager(this);
         }
      } else {
         // Steps 1 to 17 each call the world build method for the mode, step 18 does nothing, step
         // 19 loads images and sets per-mode tuning, and step 20 starts play.
         if (this.loadStep < 18) {
            if (this.mode > -1) {
               this.world.loadStage(this.mode);
            } else if (this.mode == -1) {
               this.world.initDefaults();
            } else if (this.mode == -2) {
               this.world.initExtended();
            }
         } else if (this.loadStep == 19) {
            this.cameraY = 0;
            if (this.backgroundVariant > -1) {
               // The band tiles load only when the stage build set backgroundVariant. Mode -1 then
               // always loads variant 2 below.
               this.groundImage = GameCanvas.imageLoader.load(GameConfig.HAZARD_IMAGES[this.backgroundVariant]);
            }

            if (this.mode > -1) {
               this.bgLayerFar = GameCanvas.imageLoader.load("bg" + (this.bgIndexByMode[this.mode] + 1) + "_1");
               this.bgLayerNear = GameCanvas.imageLoader.load("bg" + (this.bgIndexByMode[this.mode] + 1) + "_3");
               this.scrollSpeed = this.modeSpeed[this.mode];
               // Room for every pooled sprite, the five extra slots spawnEnemies scans after them,
               // and the -1 end marker.
               this.activeSprites = new int[this.world.spriteCount + 1 + 5];
            } else if (this.mode == -1) {
               byte bgVar = (byte)(BorderText.random(4) + 1);
               this.bgLayerFar = GameCanvas.imageLoader.load("bg" + bgVar + "_1");
               this.bgLayerNear = GameCanvas.imageLoader.load("bg" + bgVar + "_3");
               this.groundImage = GameCanvas.imageLoader.load(GameConfig.HAZARD_IMAGES[2]);
               this.scrollSpeed = 26;
               this.spawnInterval = 36;
               this.spawnChance = 10;
               this.lives = 0;
               this.activeSprites = new int[this.world.spriteCount + 1 + 5];
            } else if (this.mode == -2) {
               this.bgLayerFar = null;
               this.bgLayerNear = GameCanvas.imageLoader.load("bg1");
               this.activeSprites = new int[this.world.spriteCount + 1 + 5];
               // Only mode -2 tracks unit ages, so aliveTicks exists only after a mode -2 load.
               this.aliveTicks = new short[this.world.spriteCount + 1 + 5];
               this.spawnInterval = 60;
               this.spawnChance = 10;
               this.bossSpawnInterval = 20;
               this.lives = 0;
            }
         } else if (this.loadStep == 20) {
            // The camera starts centered on the player's x and clamped to 0..112, so the first
            // tick does not slide across from an old position.
            this.currentState = 41;
            this.canvas.skipSleep = false;
            this.cameraX = this.world.sprites[this.world.playerIndex].x - 64;
            if (this.cameraX < 0) {
               this.cameraX = 0;
            } else if (this.cameraX > 112) {
               this.cameraX = 112;
            }
         }
      }

      // The count stops at 20, so the bar stays full while state 41 takes over.
      if (this.loadStep < 20) {
         ++this.loadStep;
      }

   }

   private void paintLoading(Graphics g) {
      g.setClip(0, 0, 128, 160);
      // When resuming, the screen is cleared black first. Otherwise the bar is drawn over whatever
      // the frame holds. Stage modes add two 18 px squares in the bottom corners.
      if (this.canvas.pendingResume) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
         g.setColor(11206399);
         g.drawRect(15, 126, 102, 8);
         // The progress bar is 94 px at loadStep 20; step 10 draws 47 px.
         g.fillRect(17, 128, 94 * this.loadStep / 20, 5);
      } else {
         g.setColor(11206399);
         g.drawRect(15, 126, 102, 8);
         g.fillRect(17, 128, 94 * this.loadStep / 20, 5);
         if (this.mode > -1) {
            g.setColor(282364);
            g.fillRect(0, 142, 18, 18);
            g.fillRect(110, 142, 18, 18);
         }
      }

      // The caption is centered at x 64 with its top at y 110: anchor 17 is HCENTER | TOP.
      BorderText.drawText(g, "正在加载", 64, 110, 17, 14151165, 20619);
   }

   private void onLoadingKey(int keyRaw) {
   }

   private void onLoadingKeyUp(int keyRaw) {
   }

   private void enterGameOver() {
      this.startMusic();
   }

   private void updateGameOver() {
      this.updatePlay();
   }

   private void paintGameOver(Graphics g) {
      this.paintFrame(g);
      this.canvas.drawWaveH(g, this.gameOverImage, 20, 72, 72, 16, 8, 6, 0);
      BorderText.drawArrow(g, this.canvas.symbolImage, 1);
   }

   /**
    * Key 10 stops the music if it was started. Modes -1 and -2 move on to score recording. Stage
    * modes return to the canvas state 3 with the map strips reloaded, and lives and score are
    * reset.
    */
   private void onGameOverKey(int keyRaw) {
      switch (keyRaw) {
         case 10:
            if (this.canvas.soundChoice) {
               this.canvas.soundChoice = false;
               GameCanvas.sound.stop();
               GameCanvas.sound.reset();
            }

            if (this.mode < 0) {
               this.currentState = 45;
            } else {
               GameCanvas.nextState = 3;
               this.canvas.tileImage = GameCanvas.imageLoader.load("ditu");
               this.canvas.tileImage1 = GameCanvas.imageLoader.load("ditu1");
               this.canvas.tileImage2 = GameCanvas.imageLoader.load("ditu2");
               GameCanvas.inGame = false;
               this.lives = 0;
               this.score = 0;
            }
         default:
      }
   }

   private void onGameOverKeyUp(int keyRaw) {
   }

   /**
    * Reuses bgLayerNear for the full-screen end image. onEndKey drops it again.
    */
   private void enterEnd() {
      this.bgLayerNear = GameCanvas.imageLoader.load("end");
   }

   private void updateEnd() {
   }

   private void paintEnd(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.drawImage(this.bgLayerNear, 0, 0, 0);
      BorderText.drawArrow(g, this.canvas.symbolImage, 1);
   }

   /**
    * Key 10 leaves for the canvas state -4 with the menu reset to page 0 and index 1.
    */
   private void onEndKey(int keyRaw) {
      switch (keyRaw) {
         case 10:
            GameCanvas.nextState = -4;
            GameCanvas.inGame = false;
            this.canvas.menuPage = 0;
            this.canvas.menuAction = 0;
            this.canvas.menuTimer = 6;
            this.canvas.menuIndex = 1;
            this.bgLayerNear = null;
         default:
      }
   }

   private void onEndKeyUp(int keyRaw) {
   }

   private void enterScore() {
   }

   /**
    * Finds the first table slot whose score is strictly lower, so a tie ranks below the older
    * entry. For the table 500, 400, 300, 200, 100 a score of 350 takes slot 2, 300 and 200 move
    * down, and 100 drops out.
    */
   private void recordScore() {
      GameCanvas.inGame = false;
      byte i;
      if (this.mode == -1) {
         for(i = 0; i < 5; ++i) {
            // canvas.selectedSlot is only written when a slot is beaten, so it must be -1 before
            // this state runs for an unplaced score to fall through to the menu.
            if (this.score > this.canvas.scores[i]) {
               this.canvas.selectedSlot = i;
               break;
            }
         }

         if (this.canvas.selectedSlot > -1) {
            for(i = 4; i > this.canvas.selectedSlot; --i) {
               this.canvas.scores[i] = this.canvas.scores[i - 1];
               this.canvas.names[i] = this.canvas.names[i - 1];
            }

            // The new entry starts with an empty name, and canvas state -9 with slotGroup 0 (mode
            // -1 table) or 1 (mode -2 table) takes the name input.
            this.canvas.scores[this.canvas.selectedSlot] = this.score;
            this.canvas.names[this.canvas.selectedSlot] = "";
            GameCanvas.nextState = -9;
            this.canvas.slotGroup = 0;
            return;
         }
      } else if (this.mode == -2) {
         for(i = 0; i < 5; ++i) {
            if (this.score > this.canvas.altScores[i]) {
               this.canvas.selectedSlot = i;
               break;
            }
         }

         if (this.canvas.selectedSlot > -1) {
            for(i = 4; i > this.canvas.selectedSlot; --i) {
               this.canvas.altScores[i] = this.canvas.altScores[i - 1];
               this.canvas.altNames[i] = this.canvas.altNames[i - 1];
            }

            this.canvas.altScores[this.canvas.selectedSlot] = this.score;
            this.canvas.altNames[this.canvas.selectedSlot] = "";
            GameCanvas.nextState = -9;
            this.canvas.slotGroup = 1;
            return;
         }
      }

      // No place in the table, or a stage mode: return straight to the menu.
      GameCanvas.nextState = -4;
      this.canvas.menuPage = 0;
      this.canvas.menuAction = 0;
      this.canvas.menuTimer = 6;
      this.canvas.menuIndex = 1;
   }

   private void paintScore(Graphics g) {
   }

   private void onScoreKey(int keyRaw) {
   }

   private void onScoreKeyUp(int keyRaw) {
   }

   /**
    * Loads the panel images, restarts the panel animation at 0 and works out the bonus. Modes -1
    * and -2 earn no bonus here.
    */
   private void enterResult() {
      this.rewardPending = true;
      this.canvas.bonusImage = GameCanvas.imageLoader.load("ui_kuang2");
      this.coinImage = GameCanvas.imageLoader.load("jinbi");
      this.symbolImage = GameCanvas.imageLoader.load("fuhao2");
      this.canvas.transition = 0;
      this.startScore = this.score;
      this.bonusScore = 0;
      if (this.mode > -1) {
         if (this.goal10 > 0 && this.collected10 >= this.goal10) {
            // GameConfig.SCORE_TABLE holds four entries per group of four modes: goals 10, 11 and
            // 16, then the no-damage bonus. Mode 6 uses entries 4 to 7. A goal of 0 never pays.
            this.bonusScore += GameConfig.SCORE_TABLE[this.mode / 4 * 4];
         }

         if (this.goal11 > 0 && this.collected11 >= this.goal11) {
            this.bonusScore += GameConfig.SCORE_TABLE[this.mode / 4 * 4 + 1];
         }

         if (this.goal16 > 0 && this.collected16 >= this.goal16) {
            this.bonusScore += GameConfig.SCORE_TABLE[this.mode / 4 * 4 + 2];
         }

         if (this.perfectRun) {
            this.bonusScore += GameConfig.SCORE_TABLE[this.mode / 4 * 4 + 3];
         }
      }

      this.startMusic();
   }

   /**
    * The level-end work runs once: it stops the music, reloads the map strips, frees the result
    * panel images, advances selectedStage, raises unlockedStages if needed and saves. The canvas
    * goes to state 4 when chapterType is positive, otherwise to state 3.
    */
   void finishLevel() {
      if (!this.levelDone) {
         if (this.canvas.soundChoice) {
            this.canvas.soundChoice = false;
            GameCanvas.sound.stop();
            GameCanvas.sound.reset();
         }

         this.canvas.tileImage = GameCanvas.imageLoader.load("ditu");
         this.canvas.tileImage1 = GameCanvas.imageLoader.load("ditu1");
         this.canvas.tileImage2 = GameCanvas.imageLoader.load("ditu2");
         this.canvas.bonusImage = null;
         this.coinImage = null;
         this.symbolImage = null;
         GameCanvas.inGame = false;
         ++this.canvas.selectedStage;
         if (this.canvas.selectedStage > this.canvas.unlockedStages) {
            this.canvas.unlockedStages = this.canvas.selectedStage;
         }

         this.canvas.animStep = 20;
         if (this.canvas.chapterType > 0) {
            GameCanvas.nextState = 4;
         } else {
            GameCanvas.nextState = 3;
         }

         this.levelDone = true;
         this.canvas.saveProgress();
      }

   }

   /**
    * transition counts the panel's opening to 37, then the bonus drains into the score, then
    * counting resumes and finishLevel runs at 50. A bonus of 1500 drains as 321, 321, then 27
    * chunks of 31, then the last 21.
    */
   private void updateResult() {
      if (this.canvas.transition < 37) {
         ++this.canvas.transition;
      } else if (this.bonusScore > 0) {
         if (this.bonusScore > 1000) {
            this.score += 321;
            this.bonusScore -= 321;
         } else if (this.bonusScore >= 31) {
            this.score += 31;
            this.bonusScore -= 31;
         } else {
            this.score += this.bonusScore;
            this.bonusScore = 0;
         }
      } else if (this.canvas.transition == 50) {
         this.finishLevel();
      } else {
         ++this.canvas.transition;
      }

      // mode/5 picks one of the five thresholds; -1/5 and -2/5 truncate to 0. A life is granted
      // only while rewardArmed[k] is true and lives < 3. The grant sets that flag false and
      // clears rewardPending, so it happens at most once per result screen.
      if (this.rewardPending && this.score >= this.rewardThresholds[this.mode / 5] && this.rewardArmed[this.mode / 5] && this.lives < 3) {
         this.rewardArmed[this.mode / 5] = false;
         this.rewardPending = false;
         ++this.lives;
      }

      // The world keeps running under the panel, so the player sinks and sprites move during the
      // tally.
      this.updatePlay();
   }

   /**
    * The panel grows from the center over the first seven steps. At transition 3 it is 51 × 68 px
    * at (38, 42). Rows appear at transition 10, 15, 20, 25 and 30.
    */
   private void paintResult(Graphics g) {
      this.paintFrame(g);
      int ox = 4;
      int oy = 0;
      if (this.canvas.transition < 7) {
         BorderText.drawClipped(g, this.canvas.bonusImage, ox + (120 - 120 * this.canvas.transition / 7) / 2, oy + (148 - 148 * this.canvas.transition / 7) / 2, 120 * this.canvas.transition / 7, 160 * this.canvas.transition / 7, 16, 16);
      } else {
         BorderText.drawClipped(g, this.canvas.bonusImage, ox, oy, 120, 160, 16, 16);
      }

      if (this.canvas.transition > 5) {
         g.setColor(9622015);
         g.fillRect(ox + 8, oy + 110, 104, 1);
         g.setColor(31443);
         g.fillRect(ox + 8, oy + 111, 104, 1);
      }

      if (this.canvas.transition >= 10) {
         g.setClip(ox + 9, oy + 12, 24, 24);
         g.drawImage(this.coinImage, ox + 9 - 24, oy + 12, 0);
         // Counts and goals are drawn right-aligned with a leading zero under 10, so 7 shows as
         // 07. The 11 px glyph at offset 110 of the digit strip (index 10) goes between them.
         this.drawDigits(g, this.canvas.numberImage, ox + 57, oy + 16, this.collected10, 11, 15);
         if (this.collected10 < 10) {
            this.drawDigits(g, this.canvas.numberImage, ox + 57 - 12, oy + 16, 0, 11, 15);
         }

         g.setClip(ox + 58, oy + 16, 11, 15);
         g.drawImage(this.canvas.numberImage, ox + 58 - 110, oy + 16, 0);
         this.drawDigits(g, this.canvas.numberImage, ox + 92, oy + 16, this.goal10, 11, 15);
         if (this.goal10 < 10) {
            this.drawDigits(g, this.canvas.numberImage, ox + 92 - 12, oy + 16, 0, 11, 15);
         }

         // Goals of 0 get no mark. Met goals take the 16 px mark at offset 40 of symbolImage, and
         // unmet goals the one at 24.
         if (this.goal10 > 0) {
            g.setClip(ox + 93, oy + 15, 16, 16);
            if (this.collected10 >= this.goal10) {
               g.drawImage(this.symbolImage, ox + 93 - 40, oy + 15, 0);
            } else {
               g.drawImage(this.symbolImage, ox + 93 - 24, oy + 15, 0);
            }
         }

         if (this.canvas.transition >= 15) {
            g.setClip(ox + 9, oy + 35, 24, 24);
            g.drawImage(this.coinImage, ox + 9, oy + 35, 0);
            this.drawDigits(g, this.canvas.numberImage, ox + 57, oy + 40, this.collected11, 11, 15);
            if (this.collected11 < 10) {
               this.drawDigits(g, this.canvas.numberImage, ox + 57 - 12, oy + 40, 0, 11, 15);
            }

            g.setClip(ox + 58, oy + 40, 11, 15);
            g.drawImage(this.canvas.numberImage, ox + 58 - 110, oy + 40, 0);
            this.drawDigits(g, this.canvas.numberImage, ox + 92, oy + 40, this.goal11, 11, 15);
            if (this.goal11 < 10) {
               this.drawDigits(g, this.canvas.numberImage, ox + 92 - 12, oy + 40, 0, 11, 15);
            }

            if (this.goal11 > 0) {
               g.setClip(ox + 93, oy + 39, 16, 16);
               if (this.collected11 >= this.goal11) {
                  g.drawImage(this.symbolImage, ox + 93 - 40, oy + 39, 0);
               } else {
                  g.drawImage(this.symbolImage, ox + 93 - 24, oy + 39, 0);
               }
            }

            if (this.canvas.transition >= 20) {
               g.setClip(ox + 10, oy + 61, 24, 16);
               g.drawImage(this.symbolImage, ox + 10, oy + 61, 0);
               g.drawImage(this.coinImage, ox + 9, oy + 34, 0);
               this.drawDigits(g, this.canvas.numberImage, ox + 57, oy + 64, this.collected16, 11, 15);
               if (this.collected16 < 10) {
                  this.drawDigits(g, this.canvas.numberImage, ox + 57 - 12, oy + 64, 0, 11, 15);
               }

               g.setClip(ox + 58, oy + 64, 11, 15);
               g.drawImage(this.canvas.numberImage, ox + 58 - 110, oy + 64, 0);
               this.drawDigits(g, this.canvas.numberImage, ox + 92, oy + 64, this.goal16, 11, 15);
               if (this.goal16 < 10) {
                  this.drawDigits(g, this.canvas.numberImage, ox + 92 - 12, oy + 64, 0, 11, 15);
               }

               if (this.goal16 > 0) {
                  g.setClip(ox + 93, oy + 61, 16, 16);
                  if (this.collected16 >= this.goal16) {
                     g.drawImage(this.symbolImage, ox + 93 - 40, oy + 61, 0);
                  } else {
                     g.drawImage(this.symbolImage, ox + 93 - 24, oy + 61, 0);
                  }
               }

               // The no-damage row shows its caption from offset 168 of the canvas word strip and
               // the same met or unmet mark for perfectRun.
               if (this.canvas.transition >= 25) {
                  g.setClip(ox + 2, oy + 87, 100, 14);
                  g.drawImage(this.canvas.wordImage, ox + 15, oy + 87 - 168, 0);
                  g.setClip(ox + 93, oy + 87, 16, 16);
                  if (this.perfectRun) {
                     g.drawImage(this.symbolImage, ox + 93 - 40, oy + 87, 0);
                  } else {
                     g.drawImage(this.symbolImage, ox + 93 - 24, oy + 87, 0);
                  }

                  // The bonus line counts down live while updateResult drains bonusScore.
                  if (this.canvas.transition >= 30) {
                     g.setClip(ox + 8, oy + 118, 100, 14);
                     g.drawImage(this.canvas.wordImage, ox + 8, oy + 118 - 154, 0);
                     this.drawDigits(g, this.canvas.numberImage, ox + 107, oy + 118, this.bonusScore, 11, 15);
                     if (!this.rewardPending) {
                        g.setClip(0, 0, 128, 160);
                        BorderText.drawText(g, GameText.storyPages[21], 64, oy + 134, 17, 14151165, 20619);
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Key 10 or 5 first jumps the panel to transition 30 with every row shown, then pays the rest
    * of the bonus at once, then finishes the level. The jump still leaves the wait up to 37 before
    * any tally.
    */
   private void skipResultTally(int keyRaw) {
      if (keyRaw == 10 || keyRaw == 5) {
         if (this.canvas.transition < 30) {
            this.canvas.transition = 30;
         } else if (this.bonusScore > 0) {
            this.score += this.bonusScore;
            this.bonusScore = 0;
         } else {
            this.finishLevel();
         }
      }

   }

   private void onResultKeyUp(int keyRaw) {
   }

   /**
    * transition 1 starts the panel opening. pageIndex and stepIndex track the page shown and the
    * page-turn step. Held keys are cleared so the player does not drift after the hint closes.
    */
   private void enterHint() {
      this.canvas.transition = 1;
      this.canvas.pageIndex = 0;
      this.canvas.stepIndex = 0;
      this.canvas.maxSteps = 4;

      for(int i = 0; i < 4; ++i) {
         this.keyState[i] = 0;
      }

      this.startMusic();
   }

   /**
    * Transition 1 to 6 opens the panel and 7 to 12 closes it, then play resumes. At 6 the panel
    * waits: a key press sets stepIndex 1, which runs to 4 and then turns the page. Passing the
    * last page starts the close with the last page still shown.
    */
   private void updateHint() {
      if (this.canvas.transition > 0 && this.canvas.transition < 6) {
         ++this.canvas.transition;
      } else if (this.canvas.transition > 6) {
         ++this.canvas.transition;
         if (this.canvas.transition >= 12) {
            this.canvas.transition = 0;
            this.currentState = 41;
         }

      } else {
         if (this.canvas.stepIndex != 0) {
            if (this.canvas.stepIndex < 4) {
               ++this.canvas.stepIndex;
            } else {
               this.canvas.stepIndex = 0;
               ++this.canvas.pageIndex;
            }
         }

         if (this.canvas.pageIndex >= this.canvas.textBox.getPageCount()) {
            this.canvas.transition = 7;
            this.canvas.pageIndex = this.canvas.textBox.getPageCount() - 1;
         }

      }
   }

   /**
    * The panel is 128 × 64 at y 48. Opening scales both sides by transition / 6. Closing scales
    * the height by (12 - transition) / 6, so transition 9 gives a height of 32.
    */
   private void paintHint(Graphics g) {
      this.paintFrame(g);
      int ox = 0;
      int oy = 48;
      if (this.canvas.transition > 6) {
         this.canvas.clipPanel(g, ox + (128 - 128 * this.canvas.transition / 6) / 2, oy + (64 - 64 * (12 - this.canvas.transition) / 6) / 2, 128 * this.canvas.transition / 6, 64 * (12 - this.canvas.transition) / 6);
         // The text clip sits 2 px right of and 4 px below the panel edge, and is 5 px narrower
         // and 9 px shorter. When that leaves no area, the clip is emptied so that nothing is
         // drawn.
         if (128 * this.canvas.transition / 6 - 5 >= 1 && 64 * (12 - this.canvas.transition) / 6 - 9 >= 1) {
            g.setClip(ox + (128 - 128 * this.canvas.transition / 6) / 2 + 2, oy + (64 - 64 * (12 - this.canvas.transition) / 6) / 2 + 4, 128 * this.canvas.transition / 6 - 5, 64 * (12 - this.canvas.transition) / 6 - 9);
         } else {
            g.setClip(0, 0, 0, 0);
         }
      } else {
         this.canvas.clipPanel(g, ox + (128 - 128 * this.canvas.transition / 6) / 2, oy + (64 - 64 * this.canvas.transition / 6) / 2, 128 * this.canvas.transition / 6, 64 * this.canvas.transition / 6);
         if (128 * this.canvas.transition / 6 - 5 >= 1 && 64 * this.canvas.transition / 6 - 9 >= 1) {
            g.setClip(ox + (128 - 128 * this.canvas.transition / 6) / 2 + 2, oy + (64 - 64 * this.canvas.transition / 6) / 2 + 4, 128 * this.canvas.transition / 6 - 5, 64 * this.canvas.transition / 6 - 9);
         } else {
            g.setClip(0, 0, 0, 0);
         }
      }

      this.canvas.textBox.paint(g, ox + 10, oy + 8, 9622015, -1, this.canvas.pageIndex, this.canvas.pageIndex + 1, this.canvas.stepIndex, this.canvas.maxSteps, 0, false, false);
      // Once fully open, a two-frame prompt from buttonImage blinks at (108, 80).
      if (this.canvas.transition == 6) {
         g.setClip(108, 80, 16, 24);
         g.drawImage(this.buttonImage, 108 - GameCanvas.frameTick % 2 * 16, 80, 0);
      }

   }

   /**
    * Key 3 closes the hint at once and returns to play. Any other key starts a page turn, but only
    * while the panel is fully open and idle.
    */
   private void onHintKey(int keyRaw) {
      switch (keyRaw) {
         case 3:
            this.canvas.transition = 0;
            this.currentState = 41;
            break;
         default:
            if (this.canvas.stepIndex == 0 && this.canvas.transition == 6) {
               this.canvas.stepIndex = 1;
            }
      }

   }

   private void onHintKeyUp(int keyRaw) {
   }

   /**
    * Frees all six effect slots at once.
    */
   void clearEffects() {
      for(int i = 0; i < 6; ++i) {
         if (this.world.effects[i].active != 0) {
            this.world.effects[i].active = 0;
         }
      }

   }

   /**
    * Each spawner takes the first of the six slots with active 0 and does nothing when all are
    * busy. This one converts world coordinates to screen coordinates first; spawnText and
    * spawnEffectAt pass them unchanged.
    */
   public void spawnEffect(short type, int x, int y) {
      for(int i = 0; i < 6; ++i) {
         if (this.world.effects[i].active == 0) {
            this.world.effects[i].spawn(type, x - this.cameraX, y - this.cameraY);
            return;
         }
      }

   }

   public void spawnText(String txt, int x, int y, int col, boolean coin) {
      for(int i = 0; i < 6; ++i) {
         if (this.world.effects[i].active == 0) {
            this.world.effects[i].spawnText(txt, x, y, col, coin);
            return;
         }
      }

   }

   public void spawnEffectAt(short type, int count, int x, int y) {
      for(int i = 0; i < 6; ++i) {
         if (this.world.effects[i].active == 0) {
            this.world.effects[i].spawn(type, count, x, y);
            return;
         }
      }

   }

   /**
    * Spawns units by mode, then rebuilds activeSprites. Outside modes -1 and -2 only the rebuild
    * runs. It does nothing until the world and its sprite pool exist.
    */
   public void spawnEnemies() {
      if (this.world != null && this.world.sprites != null) {
         int i;
         if (this.mode == -1) {
            // Mode -1: on every 50th frame, with a random check, one unit of id 5 or 6 is placed
            // 100 to 130 px below the screen. A further random check picks a random x or one of
            // the two positions 32 + k × 172.
            if (GameCanvas.frameTick % 50 == 0 && BorderText.random(100) > 50) {
               if (BorderText.random(100) > 35) {
                  for(i = 1; i < this.world.spriteCount; ++i) {
                     // Slot 0 is skipped. A slot is reused when it is free or its unit is 50 px
                     // above the top of the screen, so units the scroll has passed get recycled.
                     if (this.world.sprites[i].state == 0 || this.world.sprites[i].y + 50 < this.cameraY) {
                        this.world.setupUnit(this.world.sprites[i], this.world.ids[5 + BorderText.random(100) % 2], 32 + BorderText.random(172), this.cameraY + 160 + 100 + BorderText.random(30));
                        break;
                     }
                  }
               } else {
                  for(i = 1; i < this.world.spriteCount; ++i) {
                     if (this.world.sprites[i].state == 0 || this.world.sprites[i].y + 50 < this.cameraY) {
                        this.world.setupUnit(this.world.sprites[i], this.world.ids[5 + BorderText.random(100) % 2], 32 + BorderText.random(2) * 172, this.cameraY + 160 + 100 + BorderText.random(30));
                        break;
                     }
                  }
               }
            }

            if (GameCanvas.frameTick % 150 == 0 && BorderText.random(100) > 50) {
               for(i = 1; i < this.world.spriteCount; ++i) {
                  if (this.world.sprites[i].state == 0 || this.world.sprites[i].y + 50 < this.cameraY) {
                     this.world.setupUnit(this.world.sprites[i], this.world.ids[10 + BorderText.random(99) % 3], 32 + BorderText.random(172), this.cameraY + 160 + 40 + BorderText.random(30));
                     break;
                  }
               }
            }

            // The regular wave places id 7, 8 or 9 units and repeats in the same frame while the
            // random check stays under spawnChance.
            if (GameCanvas.frameTick % this.spawnInterval == 0) {
               do {
                  for(i = 1; i < this.world.spriteCount; ++i) {
                     if (this.world.sprites[i].state == 0 || this.world.sprites[i].y + 50 < this.cameraY) {
                        this.world.setupUnit(this.world.sprites[i], this.world.ids[7 + BorderText.random(99) % 3], 32 + BorderText.random(172), this.cameraY + 160 + 40 + BorderText.random(30));
                        break;
                     }
                  }
               } while(BorderText.random(101) < this.spawnChance);
            }
         } else if (this.mode == -2) {
            byte typeIndex;
            // Mode -2 ages every live unit. It removes units parked at their target after 200
            // ticks, units past the top edge, and units past the left or right edge unless they
            // are moving inward (direction 2 from the left, 4 from the right).
            for(i = 1; i < this.world.spriteCount; ++i) {
               if (this.world.sprites[i].state != 0) {
                  ++this.aliveTicks[i];
                  if (this.aliveTicks[i] <= 200 || this.world.sprites[i].x != this.world.sprites[i].targetX || this.world.sprites[i].y != this.world.sprites[i].targetY) {
                     if (this.world.sprites[i].y < -15) {
                        this.world.sprites[i].state = 0;
                     } else if (this.world.sprites[i].x < -15) {
                        if (this.world.sprites[i].direction != 2) {
                           this.world.sprites[i].state = 0;
                        }
                     } else if (this.world.sprites[i].x > this.world.worldWidth + 15 && this.world.sprites[i].direction != 4) {
                        this.world.sprites[i].state = 0;
                     }
                  } else {
                     this.world.sprites[i].state = 0;
                  }
               }
            }

            // Compares a random number with spawnInterval × 2, so this spawn becomes more likely
            // as updateCamera lowers spawnInterval.
            if (GameCanvas.frameTick % 50 == 0 && BorderText.random(100) > this.spawnInterval * 2) {
               for(i = 1; i < this.world.spriteCount; ++i) {
                  if (this.world.sprites[i].state == 0) {
                     this.world.setupUnit(this.world.sprites[i], this.world.ids[5], BorderText.random(this.world.worldWidth), BorderText.random(this.world.worldHeight));
                     this.aliveTicks[i] = 0;
                     this.world.sprites[i].hp = 9 + BorderText.random(2);
                     break;
                  }
               }
            }

            if (GameCanvas.frameTick % this.spawnInterval == 0) {
               do {
                  typeIndex = (byte)(6 + BorderText.random(3));

                  for(i = 1; i < this.world.spriteCount; ++i) {
                     if (this.world.sprites[i].state == 0) {
                        // A roll of 6 is remapped to type 5 with a fixed 6 hp, so these waves only
                        // produce types 5, 7 and 8.
                        if (typeIndex == 6) {
                           typeIndex = 5;
                        }

                        this.world.setupUnit(this.world.sprites[i], this.world.ids[typeIndex], BorderText.random(this.world.worldWidth), BorderText.random(this.world.worldHeight));
                        this.aliveTicks[i] = 0;
                        if (typeIndex == 5) {
                           this.world.sprites[i].hp = 6;
                        }
                        break;
                     }
                  }
               } while(BorderText.random(101) < this.spawnChance);
            }

            if (GameCanvas.frameTick % this.bossSpawnInterval == 0) {
               do {
                  // The tougher types 12 and 13 use only slots below spriteCount - 10, which keeps
                  // ten slots for the other spawns. Their hp grows as spawnInterval falls: 20 hp
                  // at spawnInterval 40 becomes 20 + 20 × 20 / 10 = 60.
                  for(i = 1; i < this.world.spriteCount - 10; ++i) {
                     if (this.world.sprites[i].state == 0) {
                        this.world.setupUnit(this.world.sprites[i], this.world.ids[12 + BorderText.random(2)], BorderText.random(this.world.worldWidth), BorderText.random(this.world.worldHeight));
                        this.aliveTicks[i] = 0;
                        this.world.sprites[i].hp = this.world.sprites[i].hp + (60 - this.spawnInterval) * this.world.sprites[i].hp / 10;
                        break;
                     }
                  }
               } while(BorderText.random(101) < this.spawnChance);
            }

            if (GameCanvas.frameTick % 200 == 0 && BorderText.random(100) < this.spawnInterval) {
               for(i = 1; i < this.world.spriteCount; ++i) {
                  if (this.world.sprites[i].state == 0) {
                     this.world.setupUnit(this.world.sprites[i], this.world.ids[11], BorderText.random(this.world.worldWidth), BorderText.random(this.world.worldHeight));
                     this.aliveTicks[i] = 0;
                     break;
                  }
               }
            }
         }

         // Collect sprites near the visible area; pooled slots outside it are freed.
         this.activeCount = 0;

         // A unit counts as active from its box height plus 10 px above the screen top down to 300
         // px below it, which is 140 px past the screen bottom.
         for(i = 0; i < this.world.spriteCount; ++i) {
            if (this.world.sprites[i].state != 0 && this.world.sprites[i].y > this.cameraY - this.world.sprites[i].hitBox(50)[3] - 10 && this.world.sprites[i].y < this.cameraY + 300) {
               this.activeSprites[this.activeCount] = i;
               ++this.activeCount;
            }
         }

         // The five slots from unitCount hold the random pickups from spawnRandomSprite. Here they
         // are also freed once they leave that range.
         for(i = this.world.stageData.unitCount; i < this.world.stageData.unitCount + 5; ++i) {
            if (this.world.sprites[i].state != 0 && this.world.sprites[i].y > this.cameraY - this.world.sprites[i].hitBox(50)[3] - 10 && this.world.sprites[i].y < this.cameraY + 300) {
               this.activeSprites[this.activeCount] = i;
               ++this.activeCount;
            } else {
               this.world.sprites[i].state = 0;
            }
         }

         // The -1 marks the end of the list.
         this.activeSprites[this.activeCount] = -1;
      }

   }

   /**
    * Sets the state and picks the matching animation. State 3 walks by direction: 1 uses 4, 2 uses
    * 6, 3 uses 5 and 4 uses 7, the same numbers the player uses for up, right, down and left.
    * States 5, 6, 7, 9, 10 and 11 play once.
    */
   public void setSpriteState(int idx, byte state) {
      this.world.sprites[idx].state = state;
      if (state == 0) {
         this.world.sprites[idx].setAnim(0);
         this.world.sprites[idx].alive = false;
      } else if (state == 1) {
         this.world.sprites[idx].setAnim(1);
      } else if (state == 2) {
         this.world.sprites[idx].setAnim(3);
      } else if (state == 3) {
         switch (this.world.sprites[idx].direction) {
            case 1:
               this.world.sprites[idx].setAnim(4);
               break;
            case 2:
               this.world.sprites[idx].setAnim(6);
               break;
            case 3:
               this.world.sprites[idx].setAnim(5);
               break;
            case 4:
               this.world.sprites[idx].setAnim(7);
         }
      } else if (state == 5) {
         this.world.sprites[idx].setAnim(12);
         this.world.sprites[idx].loop = false;
      } else if (state == 6) {
         this.world.sprites[idx].setAnim(13);
         this.world.sprites[idx].loop = false;
      } else if (state == 7) {
         this.world.sprites[idx].loop = true;
         this.world.sprites[idx].setAnim(2);
         this.world.sprites[idx].loop = false;
      } else if (state == 9) {
         // direction >> 1 maps 1 to 30, 2 and 3 to 31, and 4 to 32.
         this.world.sprites[idx].setAnim(30 + (this.world.sprites[idx].direction >> 1));
         this.world.sprites[idx].loop = false;
      } else if (state == 10) {
         this.world.sprites[idx].setAnim(14);
         this.world.sprites[idx].loop = false;
      } else if (state == 11) {
         this.world.sprites[idx].setAnim(15);
         this.world.sprites[idx].loop = false;
      }

   }

   /**
    * Timer step for one play tick, also used under the overlays. It advances the active sprites'
    * animations, shrinks the damage strip, runs down reversal, drains hp and applies the stun
    * penalties.
    */
   public void updateTimers() {
      for(int i = 0; i < this.activeCount; ++i) {
         this.world.sprites[this.activeSprites[i]].tick();
      }

      if (this.damageBarWidth > 0) {
         --this.damageBarWidth;
      }

      if (this.reverseTimer > 0) {
         --this.reverseTimer;
      }

      // Outside the result screen, hp drains by 1 per tick unless the bonus time is running. The
      // drain passes source -1, so it sets no cooldown and no damage strip, and hitCooldown still
      // blocks it.
      if (this.nextState != 46) {
         if (this.bonusTimer > 0) {
            --this.bonusTimer;
         } else {
            this.applySpriteHit(this.world.playerIndex, -1, -1);
         }
      }

      if (this.stunTimer > 0) {
         if (this.mode > -1 && this.nextState != 43 && this.nextState != 42 && this.nextState != 46) {
            // In stage modes each stunned tick costs mode³ / 100 + 1 points, so mode 10 loses 1000
            // / 100 + 1 = 11 per tick. The score does not go below 0.
            this.score -= this.mode * this.mode * this.mode / 100 + 1;
            if (this.score < 0) {
               this.score = 0;
            }
         }

         this.world.sprites[this.world.playerIndex].loop = false;
         ++this.stunStep;
         if (this.stunStep > 40) {
            this.stunStep = 0;
            // The periodic stun damage passes slot 1 as its source, so it counts as a sprite hit:
            // perfectRun is lost, the 20-tick cooldown starts and the hurt animation plays.
            this.applySpriteHit(this.world.playerIndex, 1, -100);
         }
      }

      for(int i = 0; i < 6; ++i) {
         if (this.world.effects[i].active != 0) {
            this.world.effects[i].update();
         }
      }

   }

   /**
    * Accelerates by 1 per tick toward the held direction and eases back toward 0 on release.
    * Holding right from rest gives speeds 1, 2, 3, 4, 5. Each axis is moved and collision-checked
    * separately.
    */
   public void updatePlayerMotion() {
      if (this.world.sprites != null && this.world.playerIndex != -1) {
         if (this.world.sprites[this.world.playerIndex].state == 0) {
            return;
         }

         if (this.hitCooldown > 0) {
            --this.hitCooldown;
         }

         // While reverseTimer runs the controls are reversed.
         boolean[] dirs = new boolean[4];
         if (this.reverseTimer > 0) {
            if (this.keyState[0] == 1) {
               dirs[2] = true;
            }

            if (this.keyState[2] == 1) {
               dirs[0] = true;
            }

            if (this.keyState[1] == 1) {
               dirs[3] = true;
            }

            if (this.keyState[3] == 1) {
               dirs[1] = true;
            }
         } else {
            if (this.keyState[0] == 1) {
               dirs[0] = true;
            }

            if (this.keyState[2] == 1) {
               dirs[2] = true;
            }

            if (this.keyState[1] == 1) {
               dirs[1] = true;
            }

            if (this.keyState[3] == 1) {
               dirs[3] = true;
            }
         }

         // A released direction only decays while the opposite one is not held, so switching
         // direction carries the current speed through 0.
         if (dirs[0]) {
            if (this.verticalSpeed > -4) {
               --this.verticalSpeed;
            }
         } else if (!dirs[2] && this.verticalSpeed < 0) {
            ++this.verticalSpeed;
         }

         if (dirs[1]) {
            if (this.horizontalSpeed < 5) {
               ++this.horizontalSpeed;
            }
         } else if (!dirs[3] && this.horizontalSpeed > 0) {
            --this.horizontalSpeed;
         }

         if (dirs[2]) {
            if (this.mode == -2) {
               if (this.verticalSpeed < 6) {
                  ++this.verticalSpeed;
               }
            } else if (this.verticalSpeed < 8) {
               ++this.verticalSpeed;
            }
         } else if (!dirs[0] && this.verticalSpeed > 0) {
            --this.verticalSpeed;
         }

         if (dirs[3]) {
            if (this.horizontalSpeed > -5) {
               --this.horizontalSpeed;
            }
         } else if (!dirs[1] && this.horizontalSpeed < 0) {
            ++this.horizontalSpeed;
         }

         // Animation choice in priority order: reversed 16, rising 4, right 6, left 7, still 3,
         // falling 5.
         if (this.reverseTimer > 0) {
            if (this.world.sprites[this.world.playerIndex].animState != 16) {
               this.world.sprites[this.world.playerIndex].setAnim(16);
            }
         } else if (this.verticalSpeed < 0) {
            if (this.world.sprites[this.world.playerIndex].animState != 4) {
               this.world.sprites[this.world.playerIndex].setAnim(4);
            }
         } else if (this.horizontalSpeed > 0) {
            if (this.world.sprites[this.world.playerIndex].animState != 6) {
               this.world.sprites[this.world.playerIndex].setAnim(6);
            }
         } else if (this.horizontalSpeed < 0) {
            if (this.world.sprites[this.world.playerIndex].animState != 7) {
               this.world.sprites[this.world.playerIndex].setAnim(7);
            }
         } else if (this.verticalSpeed == 0) {
            if (this.world.sprites[this.world.playerIndex].animState != 3) {
               this.world.sprites[this.world.playerIndex].setAnim(3);
            }
         } else if (this.world.sprites[this.world.playerIndex].animState != 5) {
            this.world.sprites[this.world.playerIndex].setAnim(5);
         }

         // prev is set to the current position before each axis move, so the solid push-back in
         // checkSpriteCollisions only undoes that one axis's step.
         if (this.world.sprites[this.world.playerIndex].prevX != this.world.sprites[this.world.playerIndex].x) {
            this.world.sprites[this.world.playerIndex].prevX = this.world.sprites[this.world.playerIndex].x;
         }

         if (this.world.sprites[this.world.playerIndex].prevY != this.world.sprites[this.world.playerIndex].y) {
            this.world.sprites[this.world.playerIndex].prevY = this.world.sprites[this.world.playerIndex].y;
         }

         if (this.verticalSpeed != 0) {
            this.moveSpriteToward(this.world.playerIndex, this.world.sprites[this.world.playerIndex].x, this.world.sprites[this.world.playerIndex].y + this.verticalSpeed, Math.abs(this.verticalSpeed));
         }

         this.checkSpriteCollisions(this.world.playerIndex, false);
         // If the vertical move was blocked and the speed is above 2, the speed drops to 0 so that
         // the player does not keep pressing into the obstacle.
         if (this.world.sprites[this.world.playerIndex].prevY != this.world.sprites[this.world.playerIndex].y) {
            this.world.sprites[this.world.playerIndex].prevY = this.world.sprites[this.world.playerIndex].y;
         } else if (Math.abs(this.verticalSpeed) > 2) {
            this.verticalSpeed = 0;
         }

         if (this.horizontalSpeed != 0) {
            this.moveSpriteToward(this.world.playerIndex, this.world.sprites[this.world.playerIndex].x + this.horizontalSpeed, this.world.sprites[this.world.playerIndex].y, Math.abs(this.horizontalSpeed));
         }

         this.checkSpriteCollisions(this.world.playerIndex, false);
         if (this.world.sprites[this.world.playerIndex].prevX != this.world.sprites[this.world.playerIndex].x) {
            this.world.sprites[this.world.playerIndex].prevX = this.world.sprites[this.world.playerIndex].x;
         } else if (Math.abs(this.horizontalSpeed) > 2) {
            this.horizontalSpeed = 0;
         }

      }
   }

   /**
    * Steps sprite idx up to speed pixels toward (tx, ty). It returns true while the target is
    * still not reached after the step, and false once it is reached or the sprite cannot move.
    * Negative speeds, from a knockback, step away from the target.
    */
   public boolean moveSpriteToward(int idx, int tx, int ty, int speed) {
      if (this.world.sprites[idx].x == tx && this.world.sprites[idx].y == ty) {
         return false;
      } else {
         int[] box = this.world.sprites[idx].hitBox(50);
         if (box[2] != 0 && box[3] != 0) {
            int dx;
            int dy;
            if (this.world.sprites[idx].x == tx) {
               dy = speed < Math.abs(this.world.sprites[idx].y - ty) ? speed : Math.abs(this.world.sprites[idx].y - ty);
               dx = 0;
            } else if (this.world.sprites[idx].y == ty) {
               dx = speed < Math.abs(this.world.sprites[idx].x - tx) ? speed : Math.abs(this.world.sprites[idx].x - tx);
               dy = 0;
            } else {
               // On a diagonal, the speed is split in proportion to the remaining distance on each
               // axis, and each share is capped at that distance. From (0, 0) to (30, 10) at speed
               // 4: dy = 4 × 10 / 40 = 1 and dx = 3.
               dy = speed * Math.abs(ty - this.world.sprites[idx].y) / (Math.abs(tx - this.world.sprites[idx].x) + Math.abs(ty - this.world.sprites[idx].y));
               dx = speed - dy;
               if (dx > Math.abs(this.world.sprites[idx].x - tx)) {
                  dx = Math.abs(this.world.sprites[idx].x - tx);
               }

               if (dy > Math.abs(this.world.sprites[idx].y - ty)) {
                  dy = Math.abs(this.world.sprites[idx].y - ty);
               }
            }

            int minX;
            short maxX;
            if (this.mode > -1 && this.bgIndexByMode[this.mode] == 3) {
               minX = 40;
               maxX = 200;
            } else if (this.mode == -2) {
               minX = 10;
               maxX = (short)(this.world.worldWidth - 10);
            } else {
               minX = 20;
               maxX = 220;
            }

            // Outside mode -2 every sprite is clamped to the x range. In mode -2 only the player
            // is clamped; other units may leave, and spawnEnemies culls them.
            if (this.world.sprites[idx].x > tx) {
               if (this.mode == -2) {
                  if (this.world.sprites[idx].x > minX + dx) {
                     this.world.sprites[idx].x -= dx;
                  } else if (idx == this.world.playerIndex) {
                     this.world.sprites[idx].x = minX;
                  } else {
                     this.world.sprites[idx].x -= dx;
                  }
               } else if (this.world.sprites[idx].x > minX + dx) {
                  this.world.sprites[idx].x -= dx;
               } else {
                  this.world.sprites[idx].x = minX;
               }
            } else if (this.world.sprites[idx].x < tx) {
               if (this.mode == -2) {
                  if (this.world.sprites[idx].x < maxX - dx) {
                     this.world.sprites[idx].x += dx;
                  } else if (idx == this.world.playerIndex) {
                     this.world.sprites[idx].x = maxX;
                  } else {
                     this.world.sprites[idx].x += dx;
                  }
               } else if (this.world.sprites[idx].x < maxX - dx) {
                  this.world.sprites[idx].x += dx;
               } else {
                  this.world.sprites[idx].x = maxX;
               }
            }

            if (this.mode == -2) {
               byte minY = 10;
               short maxY = (short)(this.world.worldHeight - 10);
               if (this.world.sprites[idx].y > ty) {
                  if (this.world.sprites[idx].y > minY + dy) {
                     this.world.sprites[idx].y -= dy;
                  } else if (idx == this.world.playerIndex) {
                     this.world.sprites[idx].y = minY;
                  } else {
                     this.world.sprites[idx].y -= dy;
                  }
               } else if (this.world.sprites[idx].y < ty) {
                  if (this.world.sprites[idx].y < maxY - dy) {
                     this.world.sprites[idx].y += dy;
                  } else if (idx == this.world.playerIndex) {
                     this.world.sprites[idx].y = maxY;
                  } else {
                     this.world.sprites[idx].y += dy;
                  }
               }
            } else if (this.world.sprites[idx].y > ty) {
               // Outside mode -2 only the player is kept on screen vertically, between cameraY + 5
               // and cameraY + 148.
               if (this.world.sprites[idx].y > this.cameraY + dy + 5) {
                  this.world.sprites[idx].y -= dy;
               } else if (idx == this.world.playerIndex) {
                  this.world.sprites[idx].y = this.cameraY + 5;
               } else {
                  this.world.sprites[idx].y -= dy;
               }
            } else if (this.world.sprites[idx].y < ty) {
               if (this.world.sprites[idx].y < this.cameraY - dy + 160 - 12) {
                  this.world.sprites[idx].y += dy;
               } else if (idx == this.world.playerIndex) {
                  this.world.sprites[idx].y = this.cameraY + 160 - 12;
               } else {
                  this.world.sprites[idx].y += dy;
               }
            }

            if (this.world.sprites[idx].x == tx && this.world.sprites[idx].y == ty) {
               return false;
            } else {
               return true;
            }
         } else {
            // A sprite whose hit box has zero width or height is never moved. The message names
            // its type and false is returned.
            System.out.println("Sprite Type " + this.world.sprites[idx].spriteType + " has no collision rect.");
            return false;
         }
      }
   }

   /**
    * Mode -2 follows the player freely inside the world. Other modes scroll on their own, and mode
    * -1 also ramps difficulty and scores by distance. Afterwards the camera follows the player in
    * x, fires the band triggers, moves the band and pushes the player out of it.
    */
   public void updateCamera() {
      if (this.mode == -2) {
         // Every 100 frames mode -2 gets harder: spawnInterval falls by 2 to a floor of 18, and
         // spawnChance rises to 30.
         if (GameCanvas.frameTick % 100 == 0) {
            if (this.spawnInterval > 18) {
               this.spawnInterval = (short)(this.spawnInterval - 2);
            }

            if (this.spawnChance < 30) {
               this.spawnChance = (byte)(this.spawnChance + 1);
            }

            if (this.bossSpawnInterval > 20) {
               this.bossSpawnInterval = (short)(this.bossSpawnInterval - 1);
            }
         }

         // The camera aims to put the player 80 px from the top, clamped to the world, and moves 3
         // px per tick. The player is always kept at least 10 px from the top and bottom edges.
         int targetY = this.world.sprites[this.world.playerIndex].y - 80;
         if (targetY < 0) {
            targetY = 0;
         } else if (targetY > this.world.worldHeight - 160) {
            targetY = this.world.worldHeight - 160;
         }

         int stepY = 3;
         if (this.cameraY < targetY - stepY) {
            this.cameraY += stepY;
         } else if (this.cameraY > targetY + stepY) {
            this.cameraY -= stepY;
         } else {
            this.cameraY = targetY;
         }

         if (this.cameraY > this.world.sprites[this.world.playerIndex].y - 10) {
            this.cameraY = this.world.sprites[this.world.playerIndex].y - 10;
         } else if (this.cameraY + 160 < this.world.sprites[this.world.playerIndex].y + 10) {
            this.cameraY = this.world.sprites[this.world.playerIndex].y + 10 - 160;
         }
      } else {
         // Stage modes stop scrolling at worldHeight × 16 - 160. Mode -1 never stops.
         if (this.cameraY < this.world.worldHeight * 16 - 160 || this.mode == -1) {
            // The tenths become whole pixels plus one extra pixel every (11 - tenths) frames.
            // Speed 20 gives 2 px per tick; speed 26 gives 2 px plus 1 px every 5th frame, an
            // average of 2.2 px.
            this.cameraY += this.scrollSpeed / 10;
            if (this.scrollSpeed % 10 != 0 && GameCanvas.frameTick % (11 - this.scrollSpeed % 10) == 0) {
               ++this.cameraY;
            }
         }

         if (this.mode == -1) {
            // Every 100 frames mode -1 speeds up by 2 tenths to 42 and shortens the wave interval
            // by 2. Once the interval reaches 10, the band's target becomes 22 px.
            if (GameCanvas.frameTick % 100 == 0) {
               if (this.scrollSpeed < 42) {
                  this.scrollSpeed += 2;
               }

               if (this.spawnInterval > 10) {
                  this.spawnInterval -= 2;
               } else {
                  this.targetWaterLevel = 22;
               }

               if (this.spawnChance < 40) {
                  ++this.spawnChance;
               }
            }

            // In mode -1 the score is simply the distance scrolled.
            this.score = this.cameraY;
         }
      }

      int stepX = 1;
      // The camera aims to center the player, clamped to 0..112 for the 240 px world or to
      // worldWidth - 128 in mode -2. It moves 1 px per tick, 3 in mode -2, and always keeps the
      // player 10 px inside the edges.
      int targetX = this.world.sprites[this.world.playerIndex].x - 64;
      if (this.mode == -2) {
         stepX = 3;
         if (targetX < 0) {
            targetX = 0;
         } else if (targetX > this.world.worldWidth - 128) {
            targetX = this.world.worldWidth - 128;
         }
      } else if (targetX < 0) {
         targetX = 0;
      } else if (targetX > 112) {
         targetX = 112;
      }

      if (this.cameraX < targetX - stepX) {
         this.cameraX += stepX;
      } else if (this.cameraX > targetX + stepX) {
         this.cameraX -= stepX;
      } else {
         this.cameraX = targetX;
      }

      if (this.cameraX > this.world.sprites[this.world.playerIndex].x - 10) {
         this.cameraX = this.world.sprites[this.world.playerIndex].x - 10;
      } else if (this.cameraX + 128 < this.world.sprites[this.world.playerIndex].x + 10) {
         this.cameraX = this.world.sprites[this.world.playerIndex].x + 10 - 128;
      }

      if (this.triggerCount > 0 || this.mode == -1) {
         for(int i = 0; i < this.triggerCount; ++i) {
            if (this.triggerPositions[i] > 0 && this.cameraY > this.triggerPositions[i]) {
               // The target is a percentage of the 160 px screen, so a value of 50 gives 80 px.
               this.targetWaterLevel = (short)(160 * this.triggerValues[i] / 100);
               this.triggerPositions[i] = -1;
            }
         }

         int stepWater = 2;
         if (this.waterLevel < this.targetWaterLevel - stepWater) {
            this.waterLevel = (short)(this.waterLevel + stepWater);
         } else if (this.waterLevel > this.targetWaterLevel + stepWater) {
            this.waterLevel = (short)(this.waterLevel - stepWater);
         } else {
            this.waterLevel = this.targetWaterLevel;
         }
      }

      // A player inside the band is pushed to just below it and carried down at the scroll speed.
      // It takes 100 damage only when the band has any height, and that damage respects
      // hitCooldown.
      if (this.cameraY + 10 + this.waterLevel > this.world.sprites[this.world.playerIndex].y) {
         if (this.waterLevel > 0) {
            this.applySpriteHit(this.world.playerIndex, 1, -100);
         }

         this.verticalSpeed = this.scrollSpeed / 10;
         this.world.sprites[this.world.playerIndex].y = this.cameraY + 10 + this.waterLevel;
      }

   }

   /**
    * Applies the currents, checks the hint lines, moves the sprites, runs timed actions and
    * resolves the player's contacts. Every 150 frames it also adds a few random healing pickups.
    */
   public void updatePlayerCollisions() {
      for(int i = 0; i < this.flowCount; ++i) {
         // A current acts when the player's 24 px tall band overlaps it. The 2 px push is
         // collision-checked like a normal move, and it sets hitThisTick so a pulling contact does
         // not also move the player this tick.
         if (this.world.sprites[this.world.playerIndex].y + 12 > this.flowY[i] && this.world.sprites[this.world.playerIndex].y - 12 < this.flowY[i] + this.flowHeight[i]) {
            if (this.flowDirection[i] == 1) {
               this.moveSpriteToward(this.world.playerIndex, this.world.sprites[this.world.playerIndex].x + 2, this.world.sprites[this.world.playerIndex].y, 2);
            } else {
               this.moveSpriteToward(this.world.playerIndex, this.world.sprites[this.world.playerIndex].x - 2, this.world.sprites[this.world.playerIndex].y, 2);
            }

            this.hitThisTick = true;
            this.checkSpriteCollisions(this.world.playerIndex, false);
         }
      }

      for(int i = 0; i < this.hintCount; ++i) {
         // The first hint line the player reaches opens its story page once; its y is set to -1
         // so it never fires again. Only one page opens per tick.
         if (this.hintY[i] > 0 && this.world.sprites[this.world.playerIndex].y + 12 > this.hintY[i] && this.world.sprites[this.world.playerIndex].state != 7) {
            this.hintY[i] = -1;
            this.canvas.textBox.setSize(98, 60);
            this.canvas.textBox.setText(GameText.storyPages[this.hintKind[i]]);
            this.canvas.textBox.setFont(this.canvas.font);
            this.currentState = 47;
            break;
         }
      }

      this.updateSprites();
      this.triggerSpriteActions();
      // The first pass, with damage, applies contact effects. The second pass, without damage,
      // only resolves solid push-back again after those effects.
      this.checkSpriteCollisions(this.world.playerIndex, true);
      this.checkSpriteCollisions(this.world.playerIndex, false);
      if (GameCanvas.frameTick % 150 == 0) {
         // Adds 2 plus a random extra pickups. Mode -2 uses a smaller random range.
         byte count = (byte)BorderText.random(3);
         if (this.mode == -2) {
            count = (byte)BorderText.random(2);
         }

         for(int i = 0; i < count + 2; ++i) {
            this.spawnRandomSprite();
         }
      }

   }

   /**
    * Moves every active non-player sprite one tick according to its movePattern. Pattern 1 moves
    * straight in its direction at moveSpeed px per tick. Pattern 2 follows the twelve-point wave.
    * Pattern 3 patrols between targetX and targetX + pathWidth. Pattern 4 rises without collision
    * checks. Other patterns stay put.
    */
   public void updateSprites() {
      for(int i = 0; i < this.activeCount; ++i) {
         boolean doCheck = true;
         if (this.world.sprites[this.activeSprites[i]].state != 0 && this.activeSprites[i] != this.world.playerIndex) {
            this.world.sprites[this.activeSprites[i]].prevX = this.world.sprites[this.activeSprites[i]].x;
            this.world.sprites[this.activeSprites[i]].prevY = this.world.sprites[this.activeSprites[i]].y;
            // Negative bounceStep counts up by 1 per tick toward 0, and any positive value is
            // reset to 0.
            if (this.world.sprites[this.activeSprites[i]].bounceStep < 0) {
               ++this.world.sprites[this.activeSprites[i]].bounceStep;
            } else {
               this.world.sprites[this.activeSprites[i]].bounceStep = 0;
            }

            // After a knockback, bounceStep is set to -6 × moveSpeed and climbs by 1 each tick,
            // and the move speed is moveSpeed + bounceOff. With r = moveSpeed: while bounceStep/2
            // < -2r the speed is negative, and moveSpriteToward steps away from the target. Next
            // the speed is 0 for a pause, and then it ramps back up to r. With r = 2 starting at
            // -12, and Java division truncating toward zero, the speed is -1 for two ticks, 0 for
            // six, 1 for two, then 2 again.
            int bounceOff;
            if (this.world.sprites[this.activeSprites[i]].bounceStep / 2 < -this.world.sprites[this.activeSprites[i]].moveSpeed * 2) {
               bounceOff = this.world.sprites[this.activeSprites[i]].bounceStep / 2 + this.world.sprites[this.activeSprites[i]].moveSpeed;
            } else if (this.world.sprites[this.activeSprites[i]].bounceStep / 2 < -this.world.sprites[this.activeSprites[i]].moveSpeed) {
               bounceOff = -this.world.sprites[this.activeSprites[i]].moveSpeed;
            } else {
               bounceOff = this.world.sprites[this.activeSprites[i]].bounceStep / 2;
            }

            switch (this.world.sprites[this.activeSprites[i]].movePattern) {
               case 1:
                  switch (this.world.sprites[this.activeSprites[i]].direction) {
                     case 1:
                        this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y - this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff);
                        break;
                     case 2:
                        this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].x + this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].y, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff);
                        break;
                     case 3:
                        this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y + this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff);
                        break;
                     case 4:
                        this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].x - this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].y, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff);
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  // Wave path: twelve waypoints out and back around the spawn point.
                  switch (this.world.sprites[this.activeSprites[i]].pathStep) {
                     case 1:
                        // With pathWidth 60 and pathHeight 12, the outward waypoints are x + 10,
                        // 20, 30, 40, 50, 60, with y alternating between targetY - 12 and targetY.
                        // The path then retraces back to the start.
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 6, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 2;
                        }
                        break;
                     case 2:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 3, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 3;
                        }
                        break;
                     case 3:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 2, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 4;
                        }
                        break;
                     case 4:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth * 2 / 3, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 5;
                        }
                        break;
                     case 5:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth * 5 / 6, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 6;
                        }
                        break;
                     case 6:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 7;
                           // At the far end the sprite faces left (7), and back at the start it
                           // faces right (6) again.
                           if (this.world.sprites[this.activeSprites[i]].animState != 7) {
                              this.world.sprites[this.activeSprites[i]].setAnim(7);
                           }
                        }
                        break;
                     case 7:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth * 5 / 6, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 8;
                        }
                        break;
                     case 8:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth * 2 / 3, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 9;
                        }
                        break;
                     case 9:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 2, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 10;
                        }
                        break;
                     case 10:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 3, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 11;
                        }
                        break;
                     case 11:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth / 6, this.world.sprites[this.activeSprites[i]].targetY - this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 12;
                        }
                        break;
                     case 12:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 1;
                           if (this.world.sprites[this.activeSprites[i]].animState != 6) {
                              this.world.sprites[this.activeSprites[i]].setAnim(6);
                           }
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 3:
                  // Patrol: steps 1 and 3 head to the two ends with a pathHeight dip, and steps 2
                  // and 4 reach the ends. At each end the sprite steps back by moveSpeed and starts
                  // a knockback of -6 × moveSpeed, so the pause before turning comes from
                  // bounceStep.
                  switch (this.world.sprites[this.activeSprites[i]].pathStep) {
                     case 1:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth, this.world.sprites[this.activeSprites[i]].targetY + this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 2;
                        }

                        // The facing is swapped at the moment the knockback reaches its pause
                        // (bounceStep/2 == -moveSpeed).
                        if (this.world.sprites[this.activeSprites[i]].bounceStep / 2 == -this.world.sprites[this.activeSprites[i]].moveSpeed && this.world.sprites[this.activeSprites[i]].animState != 6) {
                           this.world.sprites[this.activeSprites[i]].setAnim(6);
                        }
                        break;
                     case 2:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX + this.world.sprites[this.activeSprites[i]].pathWidth, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].prevX + this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].prevY, this.world.sprites[this.activeSprites[i]].moveSpeed);
                           // -6 × moveSpeed is stored in a byte, so it stays exact only for a
                           // moveSpeed of 21 or less.
                           this.world.sprites[this.activeSprites[i]].bounceStep = (byte)(-(this.world.sprites[this.activeSprites[i]].moveSpeed * 6));
                           this.world.sprites[this.activeSprites[i]].pathStep = 3;
                        }
                        break;
                     case 3:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX, this.world.sprites[this.activeSprites[i]].targetY + this.world.sprites[this.activeSprites[i]].pathHeight, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.world.sprites[this.activeSprites[i]].pathStep = 4;
                        }

                        if (this.world.sprites[this.activeSprites[i]].bounceStep / 2 == -this.world.sprites[this.activeSprites[i]].moveSpeed && this.world.sprites[this.activeSprites[i]].animState != 7) {
                           this.world.sprites[this.activeSprites[i]].setAnim(7);
                        }
                        break;
                     case 4:
                        if (!this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].targetX, this.world.sprites[this.activeSprites[i]].targetY, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff)) {
                           this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].prevX - this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].prevY, this.world.sprites[this.activeSprites[i]].moveSpeed);
                           this.world.sprites[this.activeSprites[i]].bounceStep = (byte)(-(this.world.sprites[this.activeSprites[i]].moveSpeed * 6));
                           this.world.sprites[this.activeSprites[i]].pathStep = 1;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
                  this.moveSpriteToward(this.activeSprites[i], this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y - this.world.sprites[this.activeSprites[i]].moveSpeed, this.world.sprites[this.activeSprites[i]].moveSpeed + bounceOff);
                  doCheck = false;
                  break;
               default:
                  doCheck = false;
                  break;
            }

            // Rising and stationary sprites skip the solid check against other sprites.
            if (doCheck) {
               this.checkSpriteCollisions(this.activeSprites[i], true);
            }
         }
      }

   }

   /**
    * Tests sprite idx against every other live active sprite. applyDamage selects the player-only
    * contact effects and damage; the solid push-back runs in both modes. Dead (7) and free (0)
    * sprites are skipped.
    */
   public void checkSpriteCollisions(int idx, boolean applyDamage) {
      if (this.world.sprites[idx].state != 0 && this.world.sprites[idx].state != 7) {
         boolean doHit = false;

         for(int i = 0; i < this.activeCount; ++i) {
            if (this.world.sprites[this.activeSprites[i]].state != 0 && this.activeSprites[i] != idx) {
               // Boxes are only compared for sprites within 60 px on both axes, which avoids the
               // box test for distant pairs.
               if (Math.abs(this.world.sprites[this.activeSprites[i]].x - this.world.sprites[idx].x) < 60 && Math.abs(this.world.sprites[this.activeSprites[i]].y - this.world.sprites[idx].y) < 60) {
                  int overlap = BorderText.overlap(this.world.sprites[this.activeSprites[i]].hitBox(50), this.world.sprites[idx].hitBox(50));
                  if (overlap > 0) {
                     if (idx == this.world.playerIndex && applyDamage) {
                        // contactType decides what touching the sprite does to the player. The
                        // sprite's hp doubles as its value: points for 2, stun length for 3 and 8,
                        // chapterType for 9, and bonus time for 10.
                        switch (this.world.sprites[this.activeSprites[i]].contactType) {
                           case 2:
                              if (this.world.sprites[this.activeSprites[i]].spriteType == 10) {
                                 ++this.collected10;
                              } else if (this.world.sprites[this.activeSprites[i]].spriteType == 11) {
                                 ++this.collected11;
                              } else if (this.world.sprites[this.activeSprites[i]].spriteType == 16) {
                                 ++this.collected16;
                              }

                              this.setSpriteState(this.activeSprites[i], (byte)0);
                              // A pickup adds its hp to the score, shows "+hp" 14 px above itself
                              // and frees its slot. Types 10, 11 and 16 also count toward the
                              // result goals.
                              this.score += this.world.sprites[this.activeSprites[i]].hp;
                              this.spawnEffectAt((short)13, 1, this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y);
                              this.spawnText("+" + this.world.sprites[this.activeSprites[i]].hp, this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y - 14, 0, false);
                              break;
                           case 3:
                              // A stun (type 3) is blocked by hitCooldown. It cancels the bonus
                              // time, clears the held keys and plays animation state 10 on the
                              // player. Type 8 works the same way but keeps the bonus and plays
                              // state 11.
                              if (this.hitCooldown == 0) {
                                 this.bonusTimer = 0;
                                 this.stunTimer = (byte)this.world.sprites[this.activeSprites[i]].hp;
                                 this.stunStep = 0;

                                 for(int k = 0; k < 4; ++k) {
                                    this.keyState[k] = 0;
                                 }

                                 this.setSpriteState(this.activeSprites[i], (byte)0);
                                 if (this.world.sprites[idx].state != 7 && this.world.sprites[idx].state != 0) {
                                    this.setSpriteState(idx, (byte)10);
                                 }
                              }
                              break;
                           case 4:
                              // reverseTimer (reversed controls) is not restarted while it is still
                              // running.
                              if (this.hitCooldown == 0 && this.reverseTimer < 1) {
                                 this.reverseTimer = 70;
                              }
                              break;
                           case 5:
                              // A pulling sprite moves the player 2 px toward itself on each axis,
                              // within x 10..230 and y 16 and up, or inside the world less 10 px
                              // in mode -2.
                              if (!this.hitThisTick) {
                                 int maxX = 230;
                                 int maxY = 500000;
                                 if (this.mode == -2) {
                                    maxX = this.world.worldWidth - 10;
                                    maxY = this.world.worldHeight - 10;
                                 }

                                 if (this.world.sprites[this.activeSprites[i]].x > this.world.sprites[idx].x + 2 && this.world.sprites[idx].x + 2 <= maxX) {
                                    this.world.sprites[idx].x += 2;
                                 } else if (this.world.sprites[this.activeSprites[i]].x < this.world.sprites[idx].x - 2 && this.world.sprites[idx].x - 2 >= 10) {
                                    this.world.sprites[idx].x -= 2;
                                 }

                                 if (this.world.sprites[this.activeSprites[i]].y > this.world.sprites[idx].y + 2 && this.world.sprites[idx].y + 2 <= maxY) {
                                    this.world.sprites[idx].y += 2;
                                 } else if (this.world.sprites[this.activeSprites[i]].y < this.world.sprites[idx].y - 2 && this.world.sprites[idx].y - 2 >= 16) {
                                    this.world.sprites[idx].y -= 2;
                                 }

                                 this.hitThisTick = true;
                              }
                              break;
                           case 6:
                              // Contact type 6 makes the sprite play its state-9 animation.
                              this.setSpriteState(this.activeSprites[i], (byte)9);
                              break;
                           // The sprite is cleared, but its contactDamage is still read below in
                           // the same pass. The random sprites from spawnRandomSprite therefore heal
                           // 130 or 80 hp on contact.
                           case 7:
                              this.setSpriteState(this.activeSprites[i], (byte)0);
                              break;
                           case 8:
                              if (this.hitCooldown == 0) {
                                 this.stunTimer = (byte)this.world.sprites[this.activeSprites[i]].hp;
                                 this.stunStep = 0;

                                 for(int k = 0; k < 4; ++k) {
                                    this.keyState[k] = 0;
                                 }

                                 this.setSpriteState(this.activeSprites[i], (byte)0);
                                 if (this.world.sprites[idx].state != 7 && this.world.sprites[idx].state != 0) {
                                    this.setSpriteState(idx, (byte)11);
                                 }
                              }
                              break;
                           case 9:
                              this.setSpriteState(this.activeSprites[i], (byte)0);
                              // Touching this sprite ends the level: the result state starts, and
                              // the sprite's hp becomes the chapterType that finishLevel reads.
                              this.currentState = 46;
                              this.canvas.chapterType = (byte)this.world.sprites[this.activeSprites[i]].hp;
                              break;
                           case 10:
                              this.setSpriteState(this.activeSprites[i], (byte)0);
                              // The sprite's hp sets the bonus time in ticks.
                              this.bonusTimer = (short)this.world.sprites[this.activeSprites[i]].hp;
                              this.spawnEffectAt((short)13, 1, this.world.sprites[this.activeSprites[i]].x, this.world.sprites[this.activeSprites[i]].y);
                              break;
                           case 11:
                              // Type 11 also ends the level, but with chapterType 0, so
                              // finishLevel returns to canvas state 3.
                              this.currentState = 46;
                              this.canvas.chapterType = 0;
                        }
                     }

                     // Solid sprites push the mover back step by step until they no longer overlap.
                     if (this.world.sprites[this.activeSprites[i]].contactType == 1) {
                        // Undoes the last move 1 px per axis per step until the boxes no longer
                        // overlap, never past the original offset. A move of 3 right and 1 down
                        // into a wall backs up x and y once, then x alone.
                        int offsetX = this.world.sprites[idx].x - this.world.sprites[idx].prevX;
                        int offsetY = this.world.sprites[idx].y - this.world.sprites[idx].prevY;

                        while(offsetX != 0 || offsetY != 0) {
                           if (offsetX > 0) {
                              --this.world.sprites[idx].x;
                              --offsetX;
                           } else if (offsetX < 0) {
                              ++this.world.sprites[idx].x;
                              ++offsetX;
                           }

                           if (offsetY > 0) {
                              --this.world.sprites[idx].y;
                              --offsetY;
                           } else if (offsetY < 0) {
                              ++this.world.sprites[idx].y;
                              ++offsetY;
                           }

                           if (BorderText.overlap(this.world.sprites[this.activeSprites[i]].hitBox(50), this.world.sprites[idx].hitBox(50)) == 0) {
                              break;
                           }
                        }

                        if (idx == this.world.playerIndex) {
                           doHit = true;
                        } else if (this.world.sprites[idx].movePattern == 2) {
                           --this.world.sprites[idx].pathStep;
                           if (this.world.sprites[idx].pathStep < 1) {
                              this.world.sprites[idx].pathStep = 12;
                           }

                           if (this.world.sprites[idx].animState == 6) {
                              this.world.sprites[idx].setAnim(7);
                           } else if (this.world.sprites[idx].animState == 7) {
                              this.world.sprites[idx].setAnim(6);
                           }

                           if (Math.abs(this.world.sprites[idx].x - this.world.sprites[idx].targetX) < 5 && Math.abs(this.world.sprites[idx].y - this.world.sprites[idx].targetY) < 5 && this.world.sprites[idx].y > this.cameraY + 160 + 20) {
                              this.world.sprites[idx].state = 0;
                           }
                        } else if (this.world.sprites[idx].movePattern == 3) {
                           --this.world.sprites[idx].pathStep;
                           if (this.world.sprites[idx].pathStep < 1) {
                              this.world.sprites[idx].pathStep = 4;
                           }

                           if (this.world.sprites[idx].animState == 6) {
                              this.world.sprites[idx].setAnim(7);
                           } else if (this.world.sprites[idx].animState == 7) {
                              this.world.sprites[idx].setAnim(6);
                           }

                           if (Math.abs(this.world.sprites[idx].x - this.world.sprites[idx].targetX) < 5 && Math.abs(this.world.sprites[idx].y - this.world.sprites[idx].targetY) < 5 && this.world.sprites[idx].y > this.cameraY + 160 + 20) {
                              this.world.sprites[idx].state = 0;
                           }
                        }
                     }

                     // contactDamage is added to the player's hp on overlap; negative damages and
                     // positive heals. maxHp of -1 or less makes the target immune.
                     if (this.world.sprites[this.activeSprites[i]].contactDamage != 0 && this.world.sprites[idx].maxHp > -1 && idx == this.world.playerIndex && applyDamage) {
                        this.applySpriteHit(idx, this.activeSprites[i], this.world.sprites[this.activeSprites[i]].contactDamage);
                     }
                  }
               }

               if (idx == this.world.playerIndex && applyDamage) {
                  // hitBox(51) and hitBox(52) are optional and may be null. An overlap with box 52
                  // turns the sprite into movePattern 1 moving in direction 1.
                  if (this.world.sprites[this.activeSprites[i]].hitBox(51) != null && BorderText.overlap(this.world.sprites[this.activeSprites[i]].hitBox(51), this.world.sprites[idx].hitBox(50)) > 0 && this.world.sprites[this.activeSprites[i]].attackDamage != 0 && this.world.sprites[idx].maxHp > -1) {
                     this.applySpriteHit(idx, this.activeSprites[i], this.world.sprites[this.activeSprites[i]].attackDamage);
                  }

                  if (this.world.sprites[this.activeSprites[i]].hitBox(52) != null && BorderText.overlap(this.world.sprites[this.activeSprites[i]].hitBox(52), this.world.sprites[idx].hitBox(50)) > 0) {
                     this.world.sprites[this.activeSprites[i]].direction = 1;
                     this.world.sprites[this.activeSprites[i]].movePattern = 1;
                  }
               }
            }
         }

         if (!this.hitThisTick && doHit && idx == this.world.playerIndex) {
         }

      }
   }

   /**
    * Changes sprite idx's hp by change. src -2 is a forced kill that clears the cooldown first, -1
    * is the per-tick drain, and 0 or more names the sprite that caused the hit.
    */
   public void applySpriteHit(int idx, int src, int change) {
      int prevHp = this.world.sprites[idx].hp;
      if (src == -2) {
         this.hitCooldown = 0;
      } else if (src > 0 && change < 0) {
         this.perfectRun = false;
      }

      // Dead targets are unaffected, and the player ignores damage during hitCooldown while heals
      // always apply. hp is clamped to 0..maxHp, so healing 130 at 950 of 1000 stops at 1000.
      if (this.world.sprites[idx].hp > 0 && (idx != this.world.playerIndex || this.hitCooldown == 0 || change > 0)) {
         this.world.sprites[idx].hp = Math.max(0, Math.min(this.world.sprites[idx].maxHp, this.world.sprites[idx].hp + change));
         // Any non-negative change shows a fixed text popup 14 px above the target.
         if (change >= 0) {
            this.spawnText("偶~耶!", this.world.sprites[idx].x, this.world.sprites[idx].y - 14, 0, false);
         } else if (idx == this.world.playerIndex) {
            int textColor = 0;
            if (src != -1) {
               // Sized on the bar's 34 px scale of maxHp. For example, losing 50 of 100 hp gives
               // 34*50/100 = 17 px, which updateTimers then shrinks by 1 px per tick.
               this.damageBarWidth = (byte)(34 * (prevHp - this.world.sprites[idx].hp) / this.world.sprites[this.world.playerIndex].maxHp);
            }

            if (this.world.sprites[idx].hp > 0) {
               // Only hits from a sprite start the 20-tick cooldown and the hurt reaction. Source
               // types 17, 23 and 24 use hurt state 6 without the hit effect; other sources use
               // state 5 with effect 12.
               if (src > -1) {
                  this.hitCooldown = 20;
                  if (this.world.sprites[src].spriteType != 17 && this.world.sprites[src].spriteType != 23 && this.world.sprites[src].spriteType != 24) {
                     this.setSpriteState(idx, (byte)5);
                     this.spawnEffectAt((short)12, 1, this.world.sprites[idx].x, this.world.sprites[idx].y);
                  } else {
                     this.setSpriteState(idx, (byte)6);
                  }

                  this.spawnText("啊~~~", this.world.sprites[idx].x, this.world.sprites[idx].y - 14, textColor, false);
               }
            } else if (src != -2 && this.lives > 0) {
               this.world.sprites[idx].hp = this.world.sprites[idx].maxHp / 2;
               this.damageBarWidth = 0;
               --this.lives;
               this.hitCooldown = 20;
               this.canvas.textBox.setSize(104, 60);
               this.canvas.textBox.setText(GameText.storyPages[20]);
               this.canvas.textBox.setFont(this.canvas.font);
               this.currentState = 47;
            } else if (this.mode < 0) {
               this.canvas.messageIndex = 3;
               GameCanvas.nextState = -11;
            } else {
               this.setSpriteState(idx, (byte)7);
               this.spawnText("哇~~~", this.world.sprites[idx].x, this.world.sprites[idx].y - 14, textColor, false);
            }
         }

      }
   }

   /**
    * Sprites with actionType 1 switch to state 9 every actionPeriod frames. With period 30, slots
    * 3 and 4 fire when frameTick % 30 is 27 and 26.
    */
   public void triggerSpriteActions() {
      for(int i = 0; i < this.activeCount; ++i) {
         if (this.world.sprites[this.activeSprites[i]].state != 0 && this.activeSprites[i] != this.world.playerIndex) {
            switch (this.world.sprites[this.activeSprites[i]].actionType) {
               case 1:
                  // Adding the slot index spreads sprites with the same actionPeriod across
                  // different frames. actionPeriod must be nonzero.
                  if ((GameCanvas.frameTick + this.activeSprites[i]) % this.world.sprites[this.activeSprites[i]].actionPeriod == 0) {
                     this.setSpriteState(this.activeSprites[i], (byte)9);
                  }
            }
         }
      }

   }

   /**
    * Places one random movePattern-4 sprite in the first pool slot with state 0 or less,
    * somewhere in the 100 px below the screen. Returns its index, or -1 when the pool is full. Type 0 heals 130,
    * type 1 heals 80, and mode -2 uses larger speeds.
    */
   public int spawnRandomSprite() {
      int i = this.world.stageData.unitCount;

      // Running past the end of the pool means no free slot.
      try {
         // Searching from unitCount, a slot whose state is 0 or below counts as free.
         while(this.world.sprites[i].state > 0) {
            ++i;
         }
      } catch (Exception e) {
         // Any exception here is treated as a search that ran off the end of the pool.
         return -1;
      }

      byte typeSel = (byte)BorderText.random(2);
      // Type 8 or 9 is placed at x 24 plus a random amount, below the screen, and rises on
      // movePattern 4. It has no separate target, so targetX and targetY are its own start.
      this.world.sprites[i].setSpriteType((short)(8 + typeSel));
      this.world.sprites[i].x = 24 + BorderText.random(192);
      this.world.sprites[i].y = this.cameraY + 160 + BorderText.random(100);
      this.world.sprites[i].targetX = this.world.sprites[i].x;
      this.world.sprites[i].targetY = this.world.sprites[i].y;
      this.world.sprites[i].movePattern = 4;
      this.world.sprites[i].setAnim(1);
      this.world.sprites[i].state = 1;
      this.world.sprites[i].contactType = 7;
      if (typeSel == 0) {
         if (this.mode == -2) {
            this.world.sprites[i].moveSpeed = 4;
         } else {
            this.world.sprites[i].moveSpeed = 2;
         }

         this.world.sprites[i].contactDamage = 130;
      } else {
         if (this.mode == -2) {
            this.world.sprites[i].moveSpeed = 3;
         } else {
            this.world.sprites[i].moveSpeed = 1;
         }

         this.world.sprites[i].contactDamage = 80;
      }

      // A random start frame keeps pickups spawned together from animating in lockstep.
      byte phaseStart = (byte)BorderText.random(5);
      this.world.sprites[i].frame = phaseStart;
      this.world.sprites[i].animTicks = phaseStart;
      return i;
   }

   // Draws a number right-aligned at x using a horizontal strip of digit glyphs.
   public void drawDigits(Graphics g, Image img, int x, int y, int val, int w, int h) {
      // The strip holds the glyphs 0 to 9, each w wide, with digit d at offset d × w. Digits are
      // placed from the lowest up, each one width further left. 305 at x 100 with w 11 puts 5 at
      // 89, 0 at 78 and 3 at 67.
      int div = 1;
      // Zero is drawn as a single glyph. A negative value draws nothing, because val / div is
      // never above 0.
      if (val == 0) {
         g.setClip(x - w, y, w, h);
         g.drawImage(img, x - w, y, 20);
      } else {
         for(int i = 0; val / div > 0; div *= 10) {
            g.setClip(x - (i + 1) * w, y, w, h);
            g.drawImage(img, x - (i + 1) * w - val / div % 10 * w, y, 20);
            ++i;
         }
      }

   }
}
