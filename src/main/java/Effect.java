import javax.microedition.lcdui.Graphics;

/**
 * One slot of the world's effect pool: action 0 of a sprite type played count times, or a floating
 * text that rises for 12 ticks. active is 0 while the slot is free.
 */
public class Effect {
    SpriteSet set;
    GameScreen game;
    public int active;
    private int typeIndex;
    private int anim;
    private int frameCount;
    private short counter;
    private short frame;
    private int count;
    private int x;
    private int y;
    // Set by the 3-argument spawn: the position is on the screen and the camera is ignored.
    private boolean onScreen;
    private String text;
    private int color;

    public Effect(SpriteSet set, GameScreen game) {
        this.set = set;
        this.game = game;
    }

    /**
     * Plays type once at the screen position (x, y).
     */
    public void spawn(short type, int x, int y) {
        this.spawn(type, 1, x, y);
        this.onScreen = true;
    }

    /**
     * Plays action 0 of type count times at the world position (x, y).
     */
    public void spawn(short type, int count, int x, int y) {
        this.typeIndex = this.set.getTypeIndex(type);
        this.anim = this.set.getAnimation(this.typeIndex, 0);
        this.frameCount = this.set.getFrameCount(this.typeIndex, this.anim);
        this.counter = 0;
        this.frame = 0;
        this.count = count;
        this.x = x;
        this.y = y;
        this.onScreen = false;
        this.text = null;
        this.active = 1;
    }

    /**
     * Shows text at the world position (x, y), white with a border of color; flag is unused.
     */
    public void spawnText(String text, int x, int y, int color, boolean flag) {
        this.text = text;
        this.color = color;
        this.counter = 0;
        this.x = x;
        this.y = y;
        this.onScreen = false;
        this.active = 1;
    }

    public void update() {
        ++this.counter;
        if (this.text != null) {
            this.y -= 2;
            if (this.counter >= 12) {
                this.active = 0;
            }
            return;
        }
        this.frame = this.set.getFrame(this.typeIndex, this.anim, this.counter);
        // The last frame ends one play; the slot is freed after count plays.
        if (this.frame >= this.frameCount - 1) {
            this.counter = 0;
            this.frame = 0;
            if (--this.count <= 0) {
                this.active = 0;
            }
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        if (this.onScreen) {
            cameraX = 0;
            cameraY = 0;
        }
        if (this.text != null) {
            g.setClip(0, 0, 128, 160);
            BorderText.drawText(g, this.text, this.x - cameraX, this.y - cameraY, 17, 0xFFFFFF, this.color);
        } else {
            this.set.drawFrame(g, this.x - cameraX, this.y - cameraY, this.typeIndex, this.anim, this.frame);
        }
    }
}
