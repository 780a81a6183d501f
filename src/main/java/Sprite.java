import javax.microedition.lcdui.Graphics;

/**
 * An animated actor drawn from a SpriteSet, tracking its action, frame and hit box.
 */
public class Sprite {
    SpriteSet spriteSet;
    GameScreen game;
    private int typeIndex;
    private int anim;
    public int[] hitBox;
    public byte prevStateId = -1;
    public int x = -1;
    public int y = -1;
    public int lastFrame = -1;
    public int lastSpriteId = -1;
    public byte state;
    public byte speed;
    public byte layer;
    public short animTicks;
    public int frameCount;
    public short frame;
    public int animState;
    public short spriteType;
    public byte direction = 0;
    public boolean loop = true;
    public int hp = -1;
    public int maxHp = -1;
    public byte contactType = 0;
    public short contactDamage = 0;
    public boolean paused;
    public int targetX = -1;
    public int targetY = -1;
    public int startAction = -1;
    public byte startDirection = 0;
    public byte startState = 0;
    public byte startSpeed = 0;
    public byte startContactType = 0;
    public byte startMovePattern = 0;
    public short startContactDamage = 0;
    public byte startActionType = -1;
    public short startAttackDamage = 0;
    public int startHp = -1;
    public byte startActionPeriod = 10;
    public short startPathWidth = 0;
    public short startPathHeight = 0;
    public byte movePattern = 0;
    public byte moveSpeed = 0;
    public byte savedPriority = 0;
    public short pathWidth = 0;
    public short pathHeight = 0;
    public byte pathStep = 1;
    public byte actionType = -1;
    public short attackDamage = 0;
    public byte actionPeriod = 10;
    public byte busy = 0;
    public int prevX, prevY;
    public byte bounceStep;
    public boolean alive;

    public Sprite(short spriteType, GameScreen game) {
        this.game = game;
        this.spriteType = spriteType;
        this.animTicks = 0;
        this.frame = 0;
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
        this.typeIndex = spriteSet.getTypeIndex(this.spriteType);
        this.anim = spriteSet.getAnimation(this.typeIndex, this.animState);
        this.frameCount = spriteSet.getFrameCount(this.typeIndex, this.anim);
    }

    /**
     * Without a sprite set only the type is stored, and its indices are resolved later by
     * setSpriteSet.
     */
    public void setSpriteType(short spriteType) {
        this.spriteType = spriteType;
        if (this.spriteSet != null) {
            this.typeIndex = this.spriteSet.getTypeIndex(spriteType);
            this.anim = this.spriteSet.getAnimation(this.typeIndex, this.animState);
            this.frameCount = this.spriteSet.getFrameCount(this.typeIndex, this.anim);
        }
    }

    /**
     * Copies the start values into the live fields and restarts startAction. loop is set first so
     * setAnim is not skipped. maxHp is assigned before hp copies it, so both end up
     * equal to startHp.
     */
    public void restart() {
        this.loop = true;
        this.x = this.targetX;
        this.y = this.targetY;
        this.animState = this.startAction;
        this.direction = this.startDirection;
        this.state = this.startState;
        this.moveSpeed = this.startSpeed;
        this.contactType = this.startContactType;
        this.movePattern = this.startMovePattern;
        this.contactDamage = this.startContactDamage;
        this.actionType = this.startActionType;
        this.attackDamage = this.startAttackDamage;
        this.maxHp = this.startHp;
        this.hp = this.maxHp;
        this.actionPeriod = this.startActionPeriod;
        this.pathWidth = this.startPathWidth;
        this.pathHeight = this.startPathHeight;
        this.pathStep = 1;
        this.setAnim(this.startAction);
        if (this.spriteType == 0) {
            this.hitBox[2] = 20;
            this.hitBox[3] = 22;
        }
    }

    /**
     * Does nothing while loop is false, so a play-once animation runs to its end. Otherwise the
     * tick counters restart at the first frame of the action.
     */
    public void setAnim(int action) {
        if (!this.loop) {
            return;
        }
        this.animState = action;
        this.animTicks = 0;
        this.frame = 0;
        this.anim = this.spriteSet.getAnimation(this.typeIndex, this.animState);
        this.frameCount = this.spriteSet.getFrameCount(this.typeIndex, this.anim);
    }

    /**
     * Returns null when the current frame has no box of boxType.
     */
    public int[] hitBox(int boxType) {
        // Type 0 with box type 50 gets a fixed box 10 pixels up and left of the base. Its size
        // comes from the 20 by 22 set in restart.
        if (this.spriteType == 0 && boxType == 50) {
            this.hitBox[0] = this.x - 10;
            this.hitBox[1] = this.y - 10;
            return this.hitBox;
        }
        int boxIndex = this.spriteSet.findHitBox(this.typeIndex, this.anim, this.frame, boxType);
        if (boxIndex == -1) {
            return null;
        }
        this.hitBox[0] = this.x + this.spriteSet.getHitOffsetX(this.typeIndex, this.anim, this.frame, boxIndex);
        this.hitBox[1] = this.y + this.spriteSet.getHitOffsetY(this.typeIndex, this.anim, this.frame, boxIndex);
        this.hitBox[2] = this.spriteSet.getHitWidth(this.typeIndex, this.anim, this.frame, boxIndex);
        this.hitBox[3] = this.spriteSet.getHitHeight(this.typeIndex, this.anim, this.frame, boxIndex);
        // When either size is 0, the origin moves back by half of each size. Example: width 0 and
        // height 8 move y up by 4 and leave x unchanged.
        if (this.hitBox[2] == 0 || this.hitBox[3] == 0) {
            this.hitBox[0] -= this.hitBox[2] >> 1;
            this.hitBox[1] -= this.hitBox[3] >> 1;
        }
        return this.hitBox;
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        // A negative state hides the sprite and also stops tick.
        if (this.state < 0) {
            return;
        }
        this.spriteSet.drawFrame(graphics, this.x - cameraX, this.y - cameraY, this.typeIndex, this.anim, this.frame);
    }

    public void tick() {
        if (this.state < 0) {
            return;
        }
        ++this.animTicks;
        this.frame = this.spriteSet.getFrame(this.typeIndex, this.anim, this.animTicks);
        // On the last frame, type 50 holds that frame by undoing the tick, type 36 is handed to
        // setupUnit, and other types loop from tick 0.
        if (this.frame >= this.frameCount - 1) {
            this.loop = true;
            if (this.spriteType == 50) {
                --this.animTicks;
            } else if (this.spriteType == 36) {
                this.game.world.setupUnit(this, this.game.world.ids[this.hp], this.x, this.y);
            } else {
                this.animTicks = 0;
                this.frame = 0;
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
