/*
 * Lays a string out into lines and pages, then draws one page, or two pages during a slide.
 * setText scans the text once, counting every character as 7 pixels, keeping letter runs together
 * as words and obeying "/n" line markers and "/p" page markers. It stores each line as a start and
 * end character index and each page as the count of lines before it. setSize and setFont rerun
 * that layout through updateLayout. paint cuts each line from the text and draws it with the
 * bitmap font or as outlined text, shifted during a slide.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
    private String text;
    private int textLength;
    int width;
    int height;
    /**
     * Only the outlined drawing path reads this font's height.
     */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int linesPerPage;
    private int maxLineWidth;
    private int pageCount;
    /**
     * pageStarts[k] is the number of lines before page k, so page k has pageStarts[k + 1] -
     * pageStarts[k] lines. After layout, the array is filled up to index pageCount. Example: 17
     * lines per page and 20 lines give 0, 17, 20.
     */
    private int[] pageStarts;
    // start and end character index of every line, stored as pairs
    private int[] lineOffsets;
    private int lineWidth;
    private int wordLength;
    private int wordWidth;
    private int position;
    private int lineCount;
    private int cumulativeLines;
    /**
     * The last slot written in lineOffsets. Even slots hold line starts and odd slots hold line
     * ends.
     */
    private int offsetIndex;
    private int pageIndex;

    public TextPager() {
        this.setSize(176, 208);
    }

    public void release() {
        this.text = null;
        this.pageStarts = null;
        this.lineOffsets = null;
        this.pageCount = 0;
    }

    private void updateLayout() {
        // Below 24 by 22 the call only prints a message. Line width, lines per page and the
        // laid-out text stay as they were, although width and height already hold the new values.
        if (this.width < 24 || this.height < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        this.maxLineWidth = this.width - 4;
        // Each line takes BitmapFont.leading plus 2 pixels. With a leading of 10, a height of 208
        // gives 206 / 12 = 17 lines per page.
        this.linesPerPage = (this.height - 2) / (BitmapFont.leading + 2);
        if (this.text != null) {
            this.setText(this.text);
        }
    }

    /**
     * Closes the current line at position, or two characters earlier when amount is 1, and starts
     * the next line at position + 1. With amount 1, position sits on the 'n' of "/n", so the
     * marker is left out. Ends are inclusive, which is why paint adds 1 when it cuts substrings.
     */
    private void flushLine(int amount) {
        ++this.lineCount;
        this.lineWidth = 0;
        this.lineOffsets[++this.offsetIndex] = this.position - (amount << 1);
        this.lineOffsets[++this.offsetIndex] = this.position + 1;
        // A full page is closed here. With 17 lines per page, the 17th line writes 17 into
        // pageStarts[1].
        if (this.lineCount == this.linesPerPage) {
            ++this.pageCount;
            this.cumulativeLines += this.lineCount;
            this.pageStarts[++this.pageIndex] = this.cumulativeLines;
            this.lineCount = 0;
        }
    }

    /**
     * A null string throws NullPointerException. An empty string only records the text and clears
     * the page count, and paint then draws nothing because textLength is 0.
     */
    public void setText(String text) {
        this.text = text;
        this.textLength = text.length();
        if (this.textLength == 0) {
            this.pageCount = 0;
            return;
        }
        this.pageStarts = new int[this.textLength + 1];
        this.lineOffsets = new int[this.textLength << 1];
        this.position = 0;
        this.wordLength = 0;
        this.wordWidth = 0;
        this.lineWidth = 0;
        this.lineCount = 0;
        this.cumulativeLines = 0;
        this.pageIndex = 0;
        this.offsetIndex = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.lineOffsets[this.offsetIndex] = 0;
        this.pageCount = 0;
        while (this.position < this.textLength) {
            String ch = text.substring(this.position, this.position + 1);
            // Comparing one-character strings compares their char values, so 'A' to 'z' also takes
            // the six symbols between 'Z' and 'a', such as '[' and '_'. Digits, spaces, other
            // punctuation and non-ASCII characters are handled one at a time below.
            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                this.wordLength = 1;
                while (this.position + this.wordLength < this.textLength && text.substring(this.position + this.wordLength, this.position + this.wordLength + 1).compareTo("A") >= 0 && text.substring(this.position + this.wordLength, this.position + this.wordLength + 1).compareTo("z") <= 0) {
                    ++this.wordLength;
                }
                // Every letter counts as 7 pixels whatever its glyph, so "Diver" is 35 pixels.
                this.wordWidth = this.wordLength * 7;
                // A word wider than a whole line is split character by character. With a 172-pixel
                // line, a 24-letter word (168 pixels) fits, but a 25-letter word (175 pixels) is
                // split.
                if (this.wordWidth > this.maxLineWidth) {
                    for (int i = 0; i < this.wordLength; ++i) {
                        this.wordWidth = 7;
                        // An overflowing character ends the line before it and opens the next.
                        if (this.lineWidth + this.wordWidth > this.maxLineWidth) {
                            --this.position;
                            this.flushLine(0);
                            ++this.position;
                            this.lineWidth = this.wordWidth;
                        } else {
                            this.lineWidth += this.wordWidth;
                        }
                        ++this.position;
                    }
                    continue;
                }
                // Step back one character so the closed line ends just before the word. The word
                // then opens the next line and sets its width, and position moves past it.
                if (this.lineWidth + this.wordWidth > this.maxLineWidth) {
                    --this.position;
                    this.flushLine(0);
                    this.position += this.wordLength + 1;
                    this.lineWidth = this.wordWidth;
                    continue;
                }
                this.position += this.wordLength;
                this.lineWidth += this.wordWidth;
                continue;
            }
            // "/n" breaks the line, "/p" breaks the page
            if (ch.equals("/")) {
                this.position++;
                if (this.position < this.textLength) {
                    ch = text.substring(this.position, this.position + 1);
                    if (ch.equals("n")) {
                        // A trailing "/n" or "/p" is dropped rather than opening an empty line.
                        // For "Hi/n", position steps back to the '/', the loop stops, and the
                        // closing block ends the line at index 1, giving "Hi".
                        if (this.position == this.textLength - 1) {
                            --this.position;
                            break;
                        }
                        this.flushLine(1);
                    } else if (ch.equals("p")) {
                        if (this.position == this.textLength - 1) {
                            --this.position;
                            break;
                        }
                        ++this.lineCount;
                        this.lineWidth = 0;
                        this.lineOffsets[++this.offsetIndex] = this.position - 2;
                        this.lineOffsets[++this.offsetIndex] = this.position + 1;
                        ++this.pageCount;
                        this.cumulativeLines += this.lineCount;
                        this.pageStarts[++this.pageIndex] = this.cumulativeLines;
                        this.lineCount = 0;
                    } else {
                        // Any other character after '/' makes the '/' an ordinary 7-pixel
                        // character. position steps back so the following character is scanned on
                        // the next pass.
                        --this.position;
                        this.lineWidth += 7;
                        if (this.lineWidth >= this.maxLineWidth) {
                            if (this.lineWidth > this.maxLineWidth) {
                                --this.position;
                            }
                            this.flushLine(0);
                        }
                    }
                    this.position++;
                }
                continue;
            }
            // Non-letters go one at a time. Example at 172 pixels: after 24 characters the line is
            // 168 wide, and a 25th takes it to 175. position steps back, the line ends before that
            // character, and the character is scanned again as the first of the next line. A
            // character that lands exactly on the limit stays and ends the line.
            this.lineWidth += 7;
            if (this.lineWidth >= this.maxLineWidth) {
                if (this.lineWidth > this.maxLineWidth) {
                    --this.position;
                }
                this.flushLine(0);
            }
            ++this.position;
        }
        // Closes an unfinished last line. Only its end offset is written, because its start came
        // from the previous break. When text ends right after a full page, no empty page is added,
        // and a line that flushLine already ended on the last character is not counted again.
        if (this.lineCount != 0 || this.lineWidth != 0) {
            ++this.pageCount;
            this.cumulativeLines += this.lineCount + (this.lineWidth != 0 ? 1 : 0);
            this.lineOffsets[++this.offsetIndex] = this.position - 1;
            this.pageStarts[++this.pageIndex] = this.cumulativeLines;
        }
    }

    /**
     * Layout measures with fixed 7-pixel widths and BitmapFont.leading, so a new font changes only
     * the line spacing of outlined drawing.
     */
    public void setFont(Font font) {
        this.font = font;
        this.updateLayout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.updateLayout();
    }

    /**
     * Never below 1, even for empty text, although paint draws nothing while pageCount is 0.
     */
    public int getPageCount() {
        return Math.max(1, this.pageCount);
    }

    /**
     * Example with a leading of 10: three lines give 3 * 12 = 36 pixels. Without a laid-out page
     * it is 0.
     */
    public int getPageHeight(int page) {
        return page < this.pageCount ? (BitmapFont.leading + 2) * (this.pageStarts[page + 1] - this.pageStarts[page]) : 0;
    }

    /**
     * Pixels left under the last whole line for directions 0 and 2; other directions give 0. With
     * a leading of 10 and a height of 208 this is 206 % 12 = 2.
     */
    public int getVerticalPadding(int direction) {
        switch (direction) {
            case 0: 
            case 2: {
                return (this.height - 2) % (BitmapFont.leading + 2);
            }
        }
        return 0;
    }

    /**
     * Lines are cut from the text by inclusive start and end offsets and drawn at anchor 17
     * (Graphics.HCENTER | Graphics.TOP) at x + width / 2, so every line is centred horizontally. A
     * nextPage in range starts a slide: the current page moves by step / steps of the box, and
     * nextPage follows it in. Direction 0 slides up, 1 right, 2 down and 3 left.
     */
    public void paint(Graphics graphics, int x, int y, int color, int outlineColor, int page, int nextPage, int step, int steps, int direction, boolean clip, boolean centered) {
        if (this.text == null) {
            return;
        }
        if (this.textLength == 0) {
            return;
        }
        if (page >= this.pageCount) {
            System.out.println("TextBox page over flow:" + (page + 1) + "/" + this.pageCount);
            return;
        }
        graphics.setColor(color);
        graphics.setFont(this.font);
        // The clip is not restored, so it still applies to the caller's drawing after paint
        // returns.
        if (clip) {
            graphics.setClip(x - 1, y, this.width + 2, this.height);
        }
        int posX = 0;
        int posY = 0;
        int nextPosX = 0;
        int nextPosY = 0;
        int i = 0;
        while (i < this.pageStarts[page + 1] - this.pageStarts[page]) {
            if (nextPage > -1 && nextPage < this.pageCount) {
                if (step > steps) {
                    System.out.println("TextBox index error:" + step + "/" + steps);
                    return;
                }
                switch (direction) {
                    case 0: {
                        // Centred pages slide a full height: height 208 at step 1 of 4 gives posY
                        // = -52 and nextPosY = 156.
                        if (centered) {
                            posY = -(this.height * step / steps);
                            nextPosY = this.height + posY;
                            break;
                        }
                        // Without centring, the slide distance is the height less the padding, a
                        // whole number of lines. Height 208, padding 2 and step 1 of 4 give posY =
                        // -(206 * 1 / 4) = -51 and nextPosY = 208 - 51 - 2 = 155, keeping the
                        // pages 206 apart. At step 4 the next page reaches 0.
                        posY = -((this.height - this.getVerticalPadding(direction)) * step / steps);
                        nextPosY = this.height + posY - this.getVerticalPadding(direction);
                        break;
                    }
                    // The outgoing page moves right by width * step / steps, while the incoming
                    // page trails a full width to its left.
                    case 1: {
                        posX = this.width * step / steps;
                        nextPosX = -this.width + posX;
                        break;
                    }
                    case 2: {
                        if (centered) {
                            posY = this.height * step / steps;
                            nextPosY = -this.height + posY;
                            break;
                        }
                        posY = (this.height - this.getVerticalPadding(direction)) * step / steps;
                        nextPosY = -this.height + posY + this.getVerticalPadding(direction);
                        break;
                    }
                    case 3: {
                        posX = -(this.width * step / steps);
                        nextPosX = this.width + posX;
                        break;
                    }
                    default: {
                        System.out.println("TextBox direct error:" + direction);
                        return;
                    }
                }
                // A negative outlineColor selects the bitmap font, with lines BitmapFont.leading +
                // 2 apart. Otherwise TextPainter draws outlined text, with lines spaced by
                // this.font's height plus 2.
                if (outlineColor < 0) {
                    if (centered) {
                        GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + posX, y + (this.height - (this.pageStarts[page + 1] - this.pageStarts[page]) * (BitmapFont.leading + 2) >> 1) + i * (BitmapFont.leading + 2) + posY, 17);
                    } else {
                        GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + posX, y + i * (BitmapFont.leading + 2) + posY, 17);
                    }
                } else if (centered) {
                    TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + posX, y + (this.height - (this.pageStarts[page + 1] - this.pageStarts[page]) * (this.font.getHeight() + 2) >> 1) + i * (this.font.getHeight() + 2) + posY, 17, color, outlineColor);
                } else {
                    TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + posX, y + i * (this.font.getHeight() + 2) + posY, 17, color, outlineColor);
                }
            } else if (outlineColor < 0) {
                if (centered) {
                    GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.pageStarts[page + 1] - this.pageStarts[page]) * (BitmapFont.leading + 2) >> 1) + i * (BitmapFont.leading + 2), 17);
                } else {
                    GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + i * (BitmapFont.leading + 2), 17);
                }
            } else if (centered) {
                TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.pageStarts[page + 1] - this.pageStarts[page]) * (this.font.getHeight() + 2) >> 1) + i * (this.font.getHeight() + 2), 17, color, outlineColor);
            } else {
                TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page] << 1], this.lineOffsets[(i + this.pageStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + i * (this.font.getHeight() + 2), 17, color, outlineColor);
            }
            ++i;
        }
        if (nextPage > -1 && nextPage < this.pageCount && step <= steps) {
            i = 0;
            while (i < this.pageStarts[nextPage + 1] - this.pageStarts[nextPage]) {
                if (outlineColor < 0) {
                    if (centered) {
                        GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[nextPage] << 1], this.lineOffsets[(i + this.pageStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextPosX, y + (this.height - (this.pageStarts[nextPage + 1] - this.pageStarts[nextPage]) * (BitmapFont.leading + 2) >> 1) + i * (BitmapFont.leading + 2) + nextPosY, 17);
                    } else {
                        GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[nextPage] << 1], this.lineOffsets[(i + this.pageStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextPosX, y + i * (BitmapFont.leading + 2) + nextPosY, 17);
                    }
                } else if (centered) {
                    TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[nextPage] << 1], this.lineOffsets[(i + this.pageStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextPosX, y + (this.height - (this.pageStarts[nextPage + 1] - this.pageStarts[nextPage]) * (this.font.getHeight() + 2) >> 1) + i * (this.font.getHeight() + 2) + nextPosY, 17, color, outlineColor);
                } else {
                    TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[nextPage] << 1], this.lineOffsets[(i + this.pageStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextPosX, y + i * (this.font.getHeight() + 2) + nextPosY, 17, color, outlineColor);
                }
                ++i;
            }
        }
        // With step 0, direction 2 and no centring, the page after this one is also drawn just
        // below the box, at y + height - padding, for example y + 206. This happens whether or not
        // nextPage is set.
        if (step == 0 && !centered && direction == 2 && page + 1 > -1 && page + 1 < this.pageCount) {
            i = 0;
            // page + 1 < pageCount means page + 2 is at most pageCount, the last filled pageStarts
            // slot, so this read stays in range.
            while (i < this.pageStarts[page + 2] - this.pageStarts[page + 1]) {
                if (outlineColor < 0) {
                    GameCanvas.fontRenderer.drawString(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page + 1] << 1], this.lineOffsets[(i + this.pageStarts[page + 1] << 1) + 1] + 1), x + (this.width >> 1), y + i * (BitmapFont.leading + 2) + this.height + posY - this.getVerticalPadding(direction), 17);
                } else {
                    TextPainter.drawOutlined(graphics, this.text.substring(this.lineOffsets[i + this.pageStarts[page + 1] << 1], this.lineOffsets[(i + this.pageStarts[page + 1] << 1) + 1] + 1), x + (this.width >> 1), y + i * (this.font.getHeight() + 2) + this.height + posY - this.getVerticalPadding(direction), 17, color, outlineColor);
                }
                ++i;
            }
        }
    }
}
