/*
 * Splits a string into lines and pages that fit a box of a given pixel size, then draws a chosen
 * page, optionally sliding it out while another page slides in. setText walks the text once,
 * measuring words and characters with the current font. It records each line's inclusive start and
 * end offsets in charOffsets and the first line of each page in pageStarts, with breakLine as the
 * shared step that ends a line and closes a full page. setSize and setFont go through relayout,
 * which recomputes the limits and re-runs setText on the stored text. paint only reads the arrays
 * that setText built.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
    private String text;
    /**
     * Length of the text last given to setText; paint draws nothing while it is 0.
     */
    private int length;
    int boxWidth;
    int boxHeight;
    /**
     * A proportional font, so widths have to be measured per string rather than counted.
     */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Lines that fit on one page, set by relayout; breakLine closes a page when lineCount reaches
     * it.
     */
    private int linesPerPage;
    private int lineWidthLimit;
    private int pageCount;
    /**
     * pageStarts[p] is the number of lines before page p, so page p holds pageStarts[p + 1] -
     * pageStarts[p] lines and pageStarts[pageCount] is the total.
     */
    private int[] pageStarts;
    /**
     * Two slots per line: charOffsets[2k] is the first character of line k and charOffsets[2k + 1]
     * its last, inclusive.
     */
    private int[] charOffsets;
    /**
     * From here on the fields are the cursor of one setText pass, shared with breakLine: the open
     * line's pixel width, the current word, the current character, the lines closed on the open
     * page, the lines on closed pages, and the last written slot of each array.
     */
    private int lineWidth;
    private int wordLength;
    private int wordWidth;
    private int pos;
    private int lineCount;
    private int cumulativeLines;
    private int offsetIndex;
    private int pageIndex;

    /**
     * The font initializer has already run when this body starts, and relayout needs the font to
     * measure the line pitch.
     */
    public TextBox() {
        this.setSize(128, 160);
    }

    /**
     * After this, paint returns at once and getPageCount still reports 1.
     */
    public void reset() {
        this.text = null;
        this.pageStarts = null;
        this.charOffsets = null;
        this.pageCount = 0;
    }

    private void relayout() {
        // Below 24 by 22 pixels only a message is printed, and the previous limits and layout
        // stay.
        if (this.boxWidth >= 24 && this.boxHeight >= 22) {
            this.lineWidthLimit = this.boxWidth - 4;
            // The line pitch is the font height plus 2 pixels; a height of 160 with a font height
            // of 16 gives (160 - 2) / 18 = 8 lines.
            this.linesPerPage = (this.boxHeight - 2) / (this.font.getHeight() + 2);
            if (this.text != null) {
                // Re-running the layout on the stored text keeps the arrays in step with the new
                // limits.
                this.setText(this.text);
            }
        } else {
            System.out.println("TextBox create failed: size too small.");
        }
    }

    // Ends the current line; skipMarker = 1 leaves the two-character "/n" marker out of the line.
    private void breakLine(int skipMarker) {
        ++this.lineCount;
        this.lineWidth = 0;
        // Callers step pos back to the closing line's last character before calling, so it becomes
        // the end slot and pos + 1 the next start. For "/n", pos is on the n, so pos - 2 is the
        // character before the slash.
        this.charOffsets[++this.offsetIndex] = this.pos - (skipMarker << 1);
        this.charOffsets[++this.offsetIndex] = this.pos + 1;
        // A full page stores the running line total as the next page's start and resets the page's
        // line count.
        if (this.lineCount == this.linesPerPage) {
            ++this.pageCount;
            this.pageStarts[++this.pageIndex] = this.cumulativeLines += this.lineCount;
            this.lineCount = 0;
        }
    }

    // Splits the text into lines and pages; "/n" forces a new line, "/p" a new page.
    public void setText(String text) {
        this.text = text;
        // Empty text clears the page count and returns before the arrays and counters are
        // rebuilt, and paint draws nothing because length is 0.
        if ((this.length = text.length()) == 0) {
            this.pageCount = 0;
            return;
        }
        this.pageStarts = new int[this.length + 1];
        this.charOffsets = new int[this.length << 1];
        this.pos = 0;
        this.wordLength = 0;
        this.wordWidth = 0;
        this.lineWidth = 0;
        this.lineCount = 0;
        this.cumulativeLines = 0;
        this.pageIndex = 0;
        this.offsetIndex = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.charOffsets[this.offsetIndex] = 0;
        this.pageCount = 0;
        while (this.pos < this.length) {
            String ch = text.substring(this.pos, this.pos + 1);
            // Single-character strings from A to z in character order count as word characters,
            // including the symbols between Z and a. A run of them is measured and placed as a
            // unit.
            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                this.wordLength = 1;
                while (this.pos + this.wordLength < this.length && text.substring(this.pos + this.wordLength, this.pos + this.wordLength + 1).compareTo("A") >= 0 && text.substring(this.pos + this.wordLength, this.pos + this.wordLength + 1).compareTo("z") <= 0) {
                    ++this.wordLength;
                }
                this.wordWidth = this.font.substringWidth(text, this.pos, this.wordLength);
                // If the word fits no line at all, its characters fill the rest of the open line
                // first and then wrap one at a time.
                if (this.wordWidth > this.lineWidthLimit) {
                    // word wider than a line: wrap it character by character
                    for (int i = 0; i < this.wordLength; ++i) {
                        ch = text.substring(this.pos, this.pos + 1);
                        this.wordWidth = this.font.stringWidth(ch);
                        // An overflowing character ends the line before it and opens the next.
                        if (this.lineWidth + this.wordWidth > this.lineWidthLimit) {
                            --this.pos;
                            this.breakLine(0);
                            ++this.pos;
                            this.lineWidth = this.wordWidth;
                        } else {
                            this.lineWidth += this.wordWidth;
                        }
                        ++this.pos;
                    }
                    continue;
                }
                if (this.lineWidth + this.wordWidth > this.lineWidthLimit) {
                    // Stepping back one character lets breakLine end the line on the character
                    // before the word and start the next line at the word; pos then moves past it.
                    --this.pos;
                    this.breakLine(0);
                    this.pos += this.wordLength + 1;
                    this.lineWidth = this.wordWidth;
                    continue;
                }
                // The word fits on the open line, so pos moves past all of it at once.
                this.pos += this.wordLength;
                this.lineWidth += this.wordWidth;
                continue;
            }
            // After a slash, "n" or "p" is consumed with it as a two-character marker; any other
            // character makes the slash count as an ordinary character.
            if (ch.equals("/")) {
                ++this.pos;
                // A slash that is the last character ends the loop without its width being added.
                if (this.pos >= this.length) continue;
                ch = text.substring(this.pos, this.pos + 1);
                if (ch.equals("n")) {
                    // A marker in the last two characters breaks nothing: pos returns to the slash
                    // and the loop ends, so the closing step ends the line just before it.
                    if (this.pos != this.length - 1) {
                        this.breakLine(1);
                    } else {
                        --this.pos;
                        break;
                    }
                } else if (ch.equals("p")) {
                    if (this.pos != this.length - 1) {
                        // These are the same offsets as breakLine(1), but the page is closed
                        // whatever its line count, so "/p" always starts a new page.
                        ++this.lineCount;
                        this.lineWidth = 0;
                        this.charOffsets[++this.offsetIndex] = this.pos - 2;
                        this.charOffsets[++this.offsetIndex] = this.pos + 1;
                        ++this.pageCount;
                        this.pageStarts[++this.pageIndex] = this.cumulativeLines += this.lineCount;
                        this.lineCount = 0;
                    } else {
                        --this.pos;
                        break;
                    }
                } else {
                    // pos returns to the slash, which is measured like a plain character. The
                    // shared increment after the branch then moves only past the slash, so the
                    // next character is read normally.
                    --this.pos;
                    this.lineWidth += this.font.stringWidth("/");
                    if (this.lineWidth >= this.lineWidthLimit) {
                        if (this.lineWidth > this.lineWidthLimit) {
                            --this.pos;
                        }
                        this.breakLine(0);
                    }
                }
                ++this.pos;
                continue;
            }
            this.lineWidth += this.font.stringWidth(ch);
            // An exact fit ends the line with this character included. An overflow steps pos back
            // so the line ends before the character, which is then measured again on the new line.
            // With a limit of 124, a width of 120 plus 6 gives 126, so the character moves down.
            if (this.lineWidth >= this.lineWidthLimit) {
                if (this.lineWidth > this.lineWidthLimit) {
                    --this.pos;
                }
                this.breakLine(0);
            }
            ++this.pos;
        }
        // Closes the unfinished line and the last page. The + 1 counts that line, which breakLine
        // never counted; a line that breakLine already ended on the last character is not counted
        // again. Its end is pos - 1, which is the last character, or the one before a trailing
        // marker.
        if (this.lineCount != 0 || this.lineWidth != 0) {
            ++this.pageCount;
            this.pageStarts[++this.pageIndex] = this.cumulativeLines += this.lineCount + (this.lineWidth != 0 ? 1 : 0);
            this.charOffsets[++this.offsetIndex] = this.pos - 1;
        }
    }

    public void setFont(Font font) {
        this.font = font;
        this.relayout();
    }

    /**
     * The box keeps its size even when relayout rejects it as too small.
     */
    public void setSize(int width, int height) {
        this.boxWidth = width;
        this.boxHeight = height;
        this.relayout();
    }

    public int getPageCount() {
        // Empty or cleared text still reports one page.
        return Math.max(1, this.pageCount);
    }

    public int getPageHeight(int page) {
        // Multiplies the lines on the page by the line pitch; without a laid-out page it is 0.
        return page < this.pageCount ? (this.font.getHeight() + 2) * (this.pageStarts[page + 1] - this.pageStarts[page]) : 0;
    }

    public int getSpare(int direction) {
        switch (direction) {
            case 0: 
            case 2: {
                // Only the vertical directions have spare pixels: the height left below whole
                // lines. With height 160 and a pitch of 18, that is 160 % 18 = 16.
                return this.boxHeight % (this.font.getHeight() + 2);
            }
        }
        return 0;
    }

    /**
     * Draws oldPage, and while newPage is a valid page also draws it, moved by turnIndex /
     * turnTotal. For direction, 3 moves the old page left, 1 right, 2 down and 0 up. A negative
     * borderColor draws plain text; otherwise BorderText draws the string. centered centres the
     * lines vertically instead of starting them at y.
     */
    public void paint(Graphics g, int x, int y, int color, int borderColor, int oldPage, int newPage, int turnIndex, int turnTotal, int direction, boolean doClip, boolean centered) {
        // These stay 0 when no valid new page is given, so the old page is drawn in place.
        int oldXoffset = 0;
        int oldYoffset = 0;
        int newXoffset = 0;
        int newYoffset = 0;
        if (this.text == null) {
            return;
        }
        if (this.length == 0) {
            return;
        }
        if (oldPage >= this.pageCount) {
            System.out.println("TextBox page over flow:" + (oldPage + 1) + "/" + this.pageCount);
            return;
        }
        g.setColor(color);
        g.setFont(this.font);
        if (doClip) {
            // The clip reaches one pixel beyond the box on each side, and paint does not restore
            // it.
            g.setClip(x - 1, y, this.boxWidth + 2, this.boxHeight);
        }
        // Each line is centred on x + boxWidth / 2 with anchor 17, which is Graphics.HCENTER |
        // Graphics.TOP. Because + binds tighter than <<, the index is (pageStarts[oldPage] + line)
        // * 2 for the start slot, and the next slot is the inclusive end, hence the + 1 on
        // substring.
        for (int line = 0; line < this.pageStarts[oldPage + 1] - this.pageStarts[oldPage]; ++line) {
            // The new page's offsets are computed here, inside the old page's loop, and the
            // new-page loop below reads them. An index or direction error returns before anything
            // more is drawn.
            if (newPage > -1 && newPage < this.pageCount) {
                if (turnIndex > turnTotal) {
                    System.out.println("TextBox index error:" + turnIndex + "/" + turnTotal);
                    return;
                }
                // offsets of the old and new page while turning
                switch (direction) {
                    case 3: {
                        // With width 128 at step 1 of 4, the old page moves to -32 and the new one
                        // to 96. At step 4 they reach -128 and 0, so the new page ends in place.
                        oldXoffset = -(this.boxWidth * turnIndex / turnTotal);
                        newXoffset = this.boxWidth + oldXoffset;
                        break;
                    }
                    case 1: {
                        oldXoffset = this.boxWidth * turnIndex / turnTotal;
                        newXoffset = -this.boxWidth + oldXoffset;
                        break;
                    }
                    case 2: {
                        if (centered) {
                            // Centred pages move by the full box height; at the last step the old
                            // page is at 160 and the new one at 0.
                            oldYoffset = this.boxHeight * turnIndex / turnTotal;
                            newYoffset = -this.boxHeight + oldYoffset;
                            break;
                        }
                        // Without centering the move uses the height minus the spare pixels, so the
                        // incoming page ends at y. Height 160 with spare 16 at the final step
                        // gives 144 and -160 + 144 + 16 = 0.
                        oldYoffset = (this.boxHeight - this.getSpare(direction)) * turnIndex / turnTotal;
                        newYoffset = -this.boxHeight + oldYoffset + this.getSpare(direction);
                        break;
                    }
                    case 0: {
                        if (centered) {
                            oldYoffset = -(this.boxHeight * turnIndex / turnTotal);
                            newYoffset = this.boxHeight + oldYoffset;
                            break;
                        }
                        // This mirrors the downward case: the old page rises and the new one comes
                        // up from below, reaching y at the last step as -144 + 160 - 16 = 0.
                        oldYoffset = -((this.boxHeight - this.getSpare(direction)) * turnIndex / turnTotal);
                        newYoffset = this.boxHeight + oldYoffset - this.getSpare(direction);
                        break;
                    }
                    default: {
                        System.out.println("TextBox direct error:" + direction);
                        return;
                    }
                }
                if (borderColor < 0) {
                    // Centered lines are centred vertically: their top is (boxHeight - lines
                    // * pitch) / 2 below y.
                    if (centered) {
                        g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1) + oldXoffset, y + (this.boxHeight - (this.pageStarts[oldPage + 1] - this.pageStarts[oldPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + oldYoffset, 17);
                        continue;
                    }
                    g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1) + oldXoffset, y + line * (this.font.getHeight() + 2) + oldYoffset, 17);
                    continue;
                }
                if (centered) {
                    BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1) + oldXoffset, y + (this.boxHeight - (this.pageStarts[oldPage + 1] - this.pageStarts[oldPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + oldYoffset, 17, color, borderColor);
                    continue;
                }
                BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1) + oldXoffset, y + line * (this.font.getHeight() + 2) + oldYoffset, 17, color, borderColor);
                continue;
            }
            // With no turn, the page is drawn at rest using the same four combinations of plain or
            // bordered and top-aligned or centred lines.
            if (borderColor < 0) {
                if (centered) {
                    g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1), y + (this.boxHeight - (this.pageStarts[oldPage + 1] - this.pageStarts[oldPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2), 17);
                    continue;
                }
                g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1), y + line * (this.font.getHeight() + 2), 17);
                continue;
            }
            if (centered) {
                BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1), y + (this.boxHeight - (this.pageStarts[oldPage + 1] - this.pageStarts[oldPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2), 17, color, borderColor);
                continue;
            }
            BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[oldPage] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage] << 1)] + 1), x + (this.boxWidth >> 1), y + line * (this.font.getHeight() + 2), 17, color, borderColor);
        }
        // The new page is drawn after the old one, so it paints over any overlap, using the
        // offsets set in the old page's loop.
        if (newPage > -1 && newPage < this.pageCount && turnIndex <= turnTotal) {
            for (int line = 0; line < this.pageStarts[newPage + 1] - this.pageStarts[newPage]; ++line) {
                if (borderColor < 0) {
                    if (centered) {
                        g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[newPage] << 1], this.charOffsets[1 + (line + this.pageStarts[newPage] << 1)] + 1), x + (this.boxWidth >> 1) + newXoffset, y + (this.boxHeight - (this.pageStarts[newPage + 1] - this.pageStarts[newPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + newYoffset, 17);
                        continue;
                    }
                    g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[newPage] << 1], this.charOffsets[1 + (line + this.pageStarts[newPage] << 1)] + 1), x + (this.boxWidth >> 1) + newXoffset, y + line * (this.font.getHeight() + 2) + newYoffset, 17);
                    continue;
                }
                if (centered) {
                    BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[newPage] << 1], this.charOffsets[1 + (line + this.pageStarts[newPage] << 1)] + 1), x + (this.boxWidth >> 1) + newXoffset, y + (this.boxHeight - (this.pageStarts[newPage + 1] - this.pageStarts[newPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + newYoffset, 17, color, borderColor);
                    continue;
                }
                BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[newPage] << 1], this.charOffsets[1 + (line + this.pageStarts[newPage] << 1)] + 1), x + (this.boxWidth >> 1) + newXoffset, y + line * (this.font.getHeight() + 2) + newYoffset, 17, color, borderColor);
            }
        }
        // At step 0, without centering and moving down, the page after oldPage is drawn right below
        // it, one box height less the spare pixels lower. The check oldPage + 1 < pageCount keeps
        // pageStarts[oldPage + 2] in range.
        if (turnIndex == 0 && !centered && direction == 2 && oldPage + 1 > -1 && oldPage + 1 < this.pageCount) {
            for (int line = 0; line < this.pageStarts[oldPage + 2] - this.pageStarts[oldPage + 1]; ++line) {
                if (borderColor < 0) {
                    // oldYoffset is 0 at step 0, so with height 160 and spare 16 the next page's
                    // first line sits 144 pixels below y, just under the old page's 8 lines of 18.
                    g.drawString(this.text.substring(this.charOffsets[line + this.pageStarts[oldPage + 1] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage + 1] << 1)] + 1), x + (this.boxWidth >> 1), y + line * (this.font.getHeight() + 2) + this.boxHeight + oldYoffset - this.getSpare(direction), 17);
                    continue;
                }
                BorderText.drawText(g, this.text.substring(this.charOffsets[line + this.pageStarts[oldPage + 1] << 1], this.charOffsets[1 + (line + this.pageStarts[oldPage + 1] << 1)] + 1), x + (this.boxWidth >> 1), y + line * (this.font.getHeight() + 2) + this.boxHeight + oldYoffset - this.getSpare(direction), 17, color, borderColor);
            }
        }
    }
}
