import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and random helpers shared by GameCanvas, GameScreen, TextBox and StageManager.
 */
public final class BorderText {
    private static Random rnd;

    static {
        rnd = new Random();
    }

    /**
     * Returns a uniform int in 0..n-1. n must be at least 1.
     */
    public static int random(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    /**
     * Same as random.
     */
    public static int randomInt(int n) {
        return random(n);
    }

    /**
     * Rects are {x, y, w, h}. Returns 1 if they intersect, otherwise 0.
     */
    public static int overlap(int[] a, int[] b) {
        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws s in color with a 1-px outline in borderColor, in the current font. The clip is left
     * as it is.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int borderColor) {
        g.setColor(borderColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws a soft-key hint from the 16x16 cells of img: side 1 (left soft key, cell x 48) at the
     * bottom left, side 2 (right soft key, cell x 64) at the bottom right. The clip is left on the
     * icon.
     */
    public static void drawArrow(Graphics g, Image img, int side) {
        int x = side == 1 ? 1 : 111;
        int cell = side == 1 ? 48 : 64;
        g.setClip(x, 143, 16, 16);
        g.drawImage(img, x - cell, 143, 20);
    }

    /**
     * Draws a w x h frame at (x, y) from img cut into a 3x3 grid of tileW x tileH tiles: corners
     * in the corners, edges repeated along the sides, the centre tile repeated inside. Each tile
     * is clipped to its part of the box, so any size down to 0 works. The clip is left at the box.
     */
    public static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int tileW, int tileH) {
        int lw = Math.min(tileW, w / 2);
        int rw = Math.min(tileW, w - w / 2);
        int th = Math.min(tileH, h / 2);
        int bh = Math.min(tileH, h - h / 2);
        int[] cx = { x, x + lw, x + w - rw };
        int[] cw = { lw, w - lw - rw, rw };
        int[] ox = { x, x + lw, x + w - tileW };
        int[] cy = { y, y + th, y + h - bh };
        int[] ch = { th, h - th - bh, bh };
        int[] oy = { y, y + th, y + h - tileH };
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (cw[c] > 0 && ch[r] > 0) {
                    for (int i = ox[c]; i < cx[c] + cw[c]; i += tileW) {
                        for (int j = oy[r]; j < cy[r] + ch[r]; j += tileH) {
                            // Clip to this one tile so the neighbouring tiles of img stay out.
                            int left = Math.max(i, cx[c]);
                            int top = Math.max(j, cy[r]);
                            g.setClip(left, top, Math.min(i + tileW, cx[c] + cw[c]) - left, Math.min(j + tileH, cy[r] + ch[r]) - top);
                            g.drawImage(img, i - c * tileW, j - r * tileH, 20);
                        }
                    }
                }
            }
        }
        g.setClip(x, y, w, h);
    }
}
