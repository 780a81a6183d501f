import javax.microedition.lcdui.Graphics;

/**
 * An animated actor drawn from a SpriteSet, tracking its action, frame tick and hit box.
 */
public class Sprite {
    SpriteSet spriteSet;
    GameLevel game;
    private int spriteId;
    private int frameIndex;
    public int[] hitBox;
    public byte prevStateId = -1;
    public int baseX = -1;
    public int baseY = -1;
    public int lastFrame = -1;
    public int lastSpriteId = -1;
    public byte stateId;
    public byte speed;
    public byte layer;
    public short offsetX;
    public int frameCount;
    public short frameTick;
    public int actionIndex;
    public short spriteType;
    public byte savedLayer = 0;
    public boolean active = true;
    public int savedTargetId = -1;
    public int targetId = -1;
    public byte savedFlipState = 0;
    public short savedFrameDelay = 0;
    public boolean paused;
    public int savedBaseX = -1;
    public int savedBaseY = -1;
    public int targetAction = -1;
    public byte savedStateId = 0;
    public byte direction = 0;
    public byte savedDirection = 0;
    public byte flipState = 0;
    public byte savedFlip = 0;
    public short frameDelay = 0;
    public byte lastAction = -1;
    public short actionSpeed = 0;
    public int savedFrameIndex = -1;
    public byte maxFrames = 10;
    public short savedAlpha = 0;
    public short savedSpeed = 0;
    public byte savedStateFlag = 0;
    public byte savedTarget = 0;
    public byte savedPriority = 0;
    public short savedOffsetX = 0;
    public short savedOffsetY = 0;
    public byte savedPhase = 1;
    public byte lastSpriteIndex = -1;
    public short actionSpeedBase = 0;
    public byte maxFrameCount = 10;
    public byte busy = 0;

    public Sprite(short spriteType, GameLevel game) {
        this.game = game;
        this.spriteType = spriteType;
        this.offsetX = 0;
        this.frameTick = 0;
        this.stateId = 0;
        this.speed = 0;
        this.layer = 0;
        // getHitBox refills and returns this one array, so each call overwrites what earlier
        // callers hold.
        this.hitBox = new int[4];
    }

    public void release() {
        this.spriteSet = null;
        this.hitBox = null;
    }

    /**
     * Each lookup feeds the next: type index, then the frame index of actionIndex, then that
     * frame's count.
     */
    public void setSpriteSet(SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
        this.spriteId = spriteSet.getTypeIndex(this.spriteType);
        this.frameIndex = spriteSet.getFrameIndex(this.spriteId, this.actionIndex);
        this.frameCount = spriteSet.getFrameCount(this.spriteId, this.frameIndex);
    }

    /**
     * Without a sprite set only the type is stored, and its indices are resolved later by
     * setSpriteSet.
     */
    public void setSpriteType(short spriteType) {
        this.spriteType = spriteType;
        if (this.spriteSet != null) {
            this.spriteId = this.spriteSet.getTypeIndex(spriteType);
            this.frameIndex = this.spriteSet.getFrameIndex(this.spriteId, this.actionIndex);
            this.frameCount = this.spriteSet.getFrameCount(this.spriteId, this.frameIndex);
        }
    }

    /**
     * Copies one field group into the other and restarts targetAction. active is set first so
     * setFrame is not skipped. targetId is assigned before savedTargetId copies it, so both end up
     * equal to savedFrameIndex.
     */
    public void snapshot() {
        this.active = true;
        this.baseX = this.savedBaseX;
        this.baseY = this.savedBaseY;
        this.actionIndex = this.targetAction;
        this.savedLayer = this.savedStateId;
        this.stateId = this.direction;
        this.savedTarget = this.savedDirection;
        this.savedFlipState = this.flipState;
        this.savedStateFlag = this.savedFlip;
        this.savedFrameDelay = this.frameDelay;
        this.lastSpriteIndex = this.lastAction;
        this.actionSpeedBase = this.actionSpeed;
        this.targetId = this.savedFrameIndex;
        this.savedTargetId = this.targetId;
        this.maxFrameCount = this.maxFrames;
        this.savedOffsetX = this.savedAlpha;
        this.savedOffsetY = this.savedSpeed;
        this.savedPhase = 1;
        this.setFrame(this.targetAction);
        if (this.spriteType == 0) {
            this.hitBox[2] = 20;
            this.hitBox[3] = 22;
        }
    }

    /**
     * Does nothing while inactive. Otherwise the tick counters restart at the first frame of the
     * action.
     */
    public void setFrame(int action) {
        if (!this.active) {
            return;
        }
        this.actionIndex = action;
        this.offsetX = 0;
        this.frameTick = 0;
        this.frameIndex = this.spriteSet.getFrameIndex(this.spriteId, this.actionIndex);
        this.frameCount = this.spriteSet.getFrameCount(this.spriteId, this.frameIndex);
    }

    /**
     * Returns null when the current frame has no box of boxType.
     */
    public int[] getHitBox(int boxType) {
        // Type 0 with box type 50 gets a fixed box 10 pixels up and left of the base. Its size
        // comes from the 20 by 22 set in snapshot.
        if (this.spriteType == 0 && boxType == 50) {
            this.hitBox[0] = this.baseX - 10;
            this.hitBox[1] = this.baseY - 10;
            return this.hitBox;
        }
        int boxIndex = this.spriteSet.findHitBox(this.spriteId, this.frameIndex, this.frameTick, boxType);
        if (boxIndex == -1) {
            return null;
        }
        this.hitBox[0] = this.baseX + this.spriteSet.getHitOffsetX(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
        this.hitBox[1] = this.baseY + this.spriteSet.getHitOffsetY(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
        this.hitBox[2] = this.spriteSet.getHitWidth(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
        this.hitBox[3] = this.spriteSet.getHitHeight(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
        // When either size is 0, the origin moves back by half of each size. Example: width 0 and
        // height 8 move y up by 4 and leave x unchanged.
        if (this.hitBox[2] == 0 || this.hitBox[3] == 0) {
            int[] box = this.hitBox;
            box[0] = box[0] - (this.hitBox[2] >> 1);
            box = this.hitBox;
            box[1] = box[1] - (this.hitBox[3] >> 1);
        }
        return this.hitBox;
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        // A negative stateId hides the sprite and also stops animate.
        if (this.stateId < 0) {
            return;
        }
        this.spriteSet.drawFrame(graphics, this.baseX - cameraX, this.baseY - cameraY, this.spriteId, this.frameIndex, this.frameTick);
    }

    public void animate() {
        if (this.stateId < 0) {
            return;
        }
        ++this.offsetX;
        this.frameTick = this.spriteSet.getNextFrameTick(this.spriteId, this.frameIndex, this.offsetX);
        // On the last frame, type 50 holds that frame by undoing the tick, type 36 is handed to
        // setupUnit, and other types loop from tick 0.
        if (this.frameTick >= this.frameCount - 1) {
            this.active = true;
            if (this.spriteType == 50) {
                --this.offsetX;
            } else if (this.spriteType == 36) {
                this.game.world.setupUnit(this, this.game.world.ids[this.savedTargetId], this.baseX, this.baseY);
            } else {
                this.offsetX = 0;
                this.frameTick = 0;
            }
            // State 7 of type 0 requests game state 42. State 9 returns to action 0 for types 3,
            // 26 and 27, and to action 1 otherwise.
            if (this.stateId == 7 && this.spriteType == 0) {
                this.stateId = 0;
                this.game.nextState = 42;
            } else if (this.stateId == 9) {
                if (this.spriteType == 3 || this.spriteType == 26 || this.spriteType == 27) {
                    this.stateId = 0;
                    this.setFrame(0);
                } else {
                    this.stateId = 1;
                    this.setFrame(1);
                }
            }
        }
    }
}
