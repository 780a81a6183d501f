import javax.microedition.lcdui.Graphics;

/**
 * An animated actor drawn from a SpriteSet, tracking its action, frame tick and hit box.
 */
public class Sprite {
    SpriteSet spriteSet;
    GameScreen game;
    private int spriteId;
    private int frameIndex;
    public int[] hitBox;
    public byte prevStateId = -1;
    public int x = -1;
    public int y = -1;
    public int lastFrame = -1;
    public int lastSpriteId = -1;
    public byte state;
    public byte speed;
    public byte layer;
    public short offsetX;
    public int frameCount;
    public short frameTick;
    public int animState;
    public short spriteType;
    public byte savedLayer = 0;
    public boolean fixedAnim = true;
    public int hp = -1;
    public int maxHp = -1;
    public byte pickupType = 0;
    public short touchAction = 0;
    public boolean paused;
    public int targetX = -1;
    public int targetY = -1;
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
    public byte kind = 0;
    public byte radius = 0;
    public byte savedPriority = 0;
    public short waveOffset = 0;
    public short waveAmp = 0;
    public byte phase = 1;
    public byte lastSpriteIndex = -1;
    public short contactAction = 0;
    public byte maxFrameCount = 10;
    public byte busy = 0;
    public int prevX, prevY;
    public byte bounceStep;
    public boolean alive;

    public Sprite(short spriteType, GameScreen game) {
        this.game = game;
        this.spriteType = spriteType;
        this.offsetX = 0;
        this.frameTick = 0;
        this.state = 0;
        this.speed = 0;
        this.layer = 0;
        // hitBox refills and returns this one array, so each call overwrites what earlier
        // callers hold.
        this.hitBox = new int[4];
    }

    public void release() {
        this.spriteSet = null;
        this.hitBox = null;
    }

    /**
     * Each lookup feeds the next: type index, then the frame index of animState, then that
     * frame's count.
     */
    public void setSpriteSet(SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
        this.spriteId = spriteSet.getTypeIndex(this.spriteType);
        this.frameIndex = spriteSet.getFrameIndex(this.spriteId, this.animState);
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
            this.frameIndex = this.spriteSet.getFrameIndex(this.spriteId, this.animState);
            this.frameCount = this.spriteSet.getFrameCount(this.spriteId, this.frameIndex);
        }
    }

    /**
     * Copies one field group into the other and restarts targetAction. fixedAnim is set first so
     * setAnim is not skipped. maxHp is assigned before hp copies it, so both end up
     * equal to savedFrameIndex.
     */
    public void snapshot() {
        this.fixedAnim = true;
        this.x = this.targetX;
        this.y = this.targetY;
        this.animState = this.targetAction;
        this.savedLayer = this.savedStateId;
        this.state = this.direction;
        this.radius = this.savedDirection;
        this.pickupType = this.flipState;
        this.kind = this.savedFlip;
        this.touchAction = this.frameDelay;
        this.lastSpriteIndex = this.lastAction;
        this.contactAction = this.actionSpeed;
        this.maxHp = this.savedFrameIndex;
        this.hp = this.maxHp;
        this.maxFrameCount = this.maxFrames;
        this.waveOffset = this.savedAlpha;
        this.waveAmp = this.savedSpeed;
        this.phase = 1;
        this.setAnim(this.targetAction);
        if (this.spriteType == 0) {
            this.hitBox[2] = 20;
            this.hitBox[3] = 22;
        }
    }

    /**
     * Does nothing while inactive. Otherwise the tick counters restart at the first frame of the
     * action.
     */
    public void setAnim(int action) {
        if (!this.fixedAnim) {
            return;
        }
        this.animState = action;
        this.offsetX = 0;
        this.frameTick = 0;
        this.frameIndex = this.spriteSet.getFrameIndex(this.spriteId, this.animState);
        this.frameCount = this.spriteSet.getFrameCount(this.spriteId, this.frameIndex);
    }

    /**
     * Returns null when the current frame has no box of boxType.
     */
    public int[] hitBox(int boxType) {
        // Type 0 with box type 50 gets a fixed box 10 pixels up and left of the base. Its size
        // comes from the 20 by 22 set in snapshot.
        if (this.spriteType == 0 && boxType == 50) {
            this.hitBox[0] = this.x - 10;
            this.hitBox[1] = this.y - 10;
            return this.hitBox;
        }
        int boxIndex = this.spriteSet.findHitBox(this.spriteId, this.frameIndex, this.frameTick, boxType);
        if (boxIndex == -1) {
            return null;
        }
        this.hitBox[0] = this.x + this.spriteSet.getHitOffsetX(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
        this.hitBox[1] = this.y + this.spriteSet.getHitOffsetY(this.spriteId, this.frameIndex, this.frameTick, boxIndex);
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
        // A negative state hides the sprite and also stops tick.
        if (this.state < 0) {
            return;
        }
        this.spriteSet.drawFrame(graphics, this.x - cameraX, this.y - cameraY, this.spriteId, this.frameIndex, this.frameTick);
    }

    public void tick() {
        if (this.state < 0) {
            return;
        }
        ++this.offsetX;
        this.frameTick = this.spriteSet.getNextFrameTick(this.spriteId, this.frameIndex, this.offsetX);
        // On the last frame, type 50 holds that frame by undoing the tick, type 36 is handed to
        // setupUnit, and other types loop from tick 0.
        if (this.frameTick >= this.frameCount - 1) {
            this.fixedAnim = true;
            if (this.spriteType == 50) {
                --this.offsetX;
            } else if (this.spriteType == 36) {
                this.game.world.setupUnit(this, this.game.world.ids[this.hp], this.x, this.y);
            } else {
                this.offsetX = 0;
                this.frameTick = 0;
            }
            // State 7 of type 0 requests game state 42. State 9 returns to action 0 for types 3,
            // 26 and 27, and to action 1 otherwise.
            if (this.state == 7 && this.spriteType == 0) {
                this.state = 0;
                this.game.currentState = 42;
            } else if (this.state == 9) {
                if (this.spriteType == 3 || this.spriteType == 26 || this.spriteType == 27) {
                    this.state = 0;
                    this.setAnim(0);
                } else {
                    this.state = 1;
                    this.setAnim(1);
                }
            }
        }
    }
}
