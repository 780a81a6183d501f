import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sheets, animations and hit boxes of the sprite types, indexed by the position of the type id in
 * GameConfig.SPRITE_IDS. Type k uses the sheet /SPRITE_IMAGES[k].png and the data file
 * /SPRITE_IMAGES[k].dat, read with DataInputStream (big-endian):
 * <pre>
 * byte animCount
 *   per animation: byte frameCount
 *     per frame: short x, y, w, h   rectangle in the sheet, drawn centred on the anchor
 *                short ticks        how long the frame shows
 *                byte boxCount
 *                  per box: short type (50 body, 51 attack, 52 trigger), x, y, w, h (relative to the anchor)
 * byte actionCount
 *   byte animation[actionCount]     action to animation
 * </pre>
 * The last frame of an animation marks its end: Sprite loops, holds or ends the action there.
 */
public class SpriteSet {
    StageManager owner;
    private Image[] images;
    // [type][animation] = x, y, w, h, ticks per frame
    private short[][][] frames;
    // [type][animation][frame] = type, x, y, w, h per box
    private short[][][][] boxes;
    // [type][action] = animation
    private byte[][] actions;

    public SpriteSet(StageManager owner) {
        this.owner = owner;
        this.images = new Image[GameConfig.SPRITE_IDS.length];
        this.frames = new short[GameConfig.SPRITE_IDS.length][][];
        this.boxes = new short[GameConfig.SPRITE_IDS.length][][][];
        this.actions = new byte[GameConfig.SPRITE_IDS.length][];
    }

    /**
     * Loads the types ids[0..count-1] at once; types already loaded are skipped.
     */
    public void load(int count, short[] ids) {
        this.loadTypes(count, ids, count);
    }

    /**
     * Called once per loading step (14 steps): loads the next count/14 (at least one) types of
     * ids[0..count-1] that are not loaded yet.
     */
    public void loadIds(int count, short[] ids) {
        this.loadTypes(count, ids, (count + 13) / 14);
    }

    // Loads at most `most` of the types ids[0..count-1] that are not loaded yet.
    private void loadTypes(int count, short[] ids, int most) {
        for (int i = 0; i < count && most > 0; i++) {
            int k = this.getTypeIndex(ids[i]);
            if (this.actions[k] == null) {
                this.loadType(k);
                most--;
            }
        }
    }

    private void loadType(int k) {
        String name = GameConfig.SPRITE_IMAGES[k];
        this.images[k] = GameCanvas.imageLoader.load(name);
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + name + ".dat"));
            int animCount = in.readByte();
            short[][] typeFrames = new short[animCount][];
            short[][][] typeBoxes = new short[animCount][][];
            for (int a = 0; a < animCount; a++) {
                int frameCount = in.readByte();
                typeFrames[a] = new short[frameCount * 5];
                typeBoxes[a] = new short[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    for (int i = 0; i < 5; i++) {
                        typeFrames[a][f * 5 + i] = in.readShort();
                    }
                    typeBoxes[a][f] = new short[in.readByte() * 5];
                    for (int i = 0; i < typeBoxes[a][f].length; i++) {
                        typeBoxes[a][f][i] = in.readShort();
                    }
                }
            }
            byte[] typeActions = new byte[in.readByte()];
            in.readFully(typeActions);
            in.close();
            this.frames[k] = typeFrames;
            this.boxes[k] = typeBoxes;
            this.actions[k] = typeActions;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        for (int k = 0; k < this.images.length; k++) {
            this.images[k] = null;
            this.frames[k] = null;
            this.boxes[k] = null;
            this.actions[k] = null;
        }
    }

    /**
     * Returns the position of typeId in GameConfig.SPRITE_IDS, or -1.
     */
    public int getTypeIndex(short typeId) {
        for (int k = 0; k < GameConfig.SPRITE_IDS.length; k++) {
            if (GameConfig.SPRITE_IDS[k] == typeId) {
                return k;
            }
        }
        return -1;
    }

    public int getAnimation(int typeIndex, int action) {
        return this.actions[typeIndex][action];
    }

    public int getFrameCount(int typeIndex, int anim) {
        return this.frames[typeIndex][anim].length / 5;
    }

    /**
     * Returns the frame shown counter ticks after the animation started: frame k while the ticks of
     * frames 0..k-1 add up to no more than counter, and the last frame from the end on.
     */
    public short getFrame(int typeIndex, int anim, short counter) {
        short[] f = this.frames[typeIndex][anim];
        int last = f.length / 5 - 1;
        int ticks = 0;
        for (short k = 0; k < last; k++) {
            ticks += f[k * 5 + 4];
            if (counter < ticks) {
                return k;
            }
        }
        return (short) last;
    }

    /**
     * Returns the index of the first box of boxType in the frame, or -1 when it has none.
     */
    public int findHitBox(int typeIndex, int anim, short frame, int boxType) {
        short[] b = this.boxes[typeIndex][anim][frame];
        for (int i = 0; i < b.length; i += 5) {
            if (b[i] == boxType) {
                return i / 5;
            }
        }
        return -1;
    }

    public int getHitOffsetX(int typeIndex, int anim, short frame, int boxIndex) {
        return this.boxes[typeIndex][anim][frame][boxIndex * 5 + 1];
    }

    public int getHitOffsetY(int typeIndex, int anim, short frame, int boxIndex) {
        return this.boxes[typeIndex][anim][frame][boxIndex * 5 + 2];
    }

    public int getHitWidth(int typeIndex, int anim, short frame, int boxIndex) {
        return this.boxes[typeIndex][anim][frame][boxIndex * 5 + 3];
    }

    public int getHitHeight(int typeIndex, int anim, short frame, int boxIndex) {
        return this.boxes[typeIndex][anim][frame][boxIndex * 5 + 4];
    }

    /**
     * Draws the frame centred on (x, y), clipped to the frame rectangle.
     */
    public void drawFrame(Graphics g, int x, int y, int typeIndex, int anim, short frame) {
        short[] f = this.frames[typeIndex][anim];
        int i = frame * 5;
        int left = x - (f[i + 2] >> 1);
        int top = y - (f[i + 3] >> 1);
        g.setClip(left, top, f[i + 2], f[i + 3]);
        g.drawImage(this.images[typeIndex], left - f[i], top - f[i + 1], 20);
    }
}
