/*
 * Wraps strings into lines that fit a pixel width and draws them in white with the small monospace
 * system font, using spacing and line height picked by the style passed to the constructor.
 * wrapText first builds one string with newlines inserted at break points, then splits it into an
 * array. drawLines places a range of those lines by anchor flags, measuring each with measureWidth
 * for right or centred alignment, and passes each to drawText, which turns the given y into the
 * top y the device draws from.
 */
package Game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    public int spaceWidth;
    public int charSpacing;
    public int lineHeight;
    public int baselineOffset;
    public int baselineGap;
    public int fontHeight;
    /**
     * A space directly followed by one of these is not used as a break point, so the punctuation
     * stays on the line of the word before it.
     */
    private final char[] noBreakChars = {':', '?', '!'};

    public TextLayout(int style) {
        // Only styles 70 and 71 set these values; any other style leaves lineHeight, charSpacing
        // and spaceWidth at zero.
        if (style == 70) {
            this.lineHeight = 12;
            this.charSpacing = 1;
            this.spaceWidth = 2;
        }
        if (style == 71) {
            this.lineHeight = 9;
            this.charSpacing = 0;
            this.spaceWidth = 3;
        }
        this.baselineGap = 1;
        this.fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        // drawText subtracts this from y, so the text's top row is y minus fontHeight plus one and
        // its bottom row is y itself.
        this.baselineOffset = this.fontHeight - this.baselineGap;
    }

    /**
     * Widths are summed per character as in measureWidth, but without dropping the final spacing.
     * On overflow the line ends at the last plain space, or just before the current character if
     * the line has no such space.
     */
    public final String[] wrapText(String text, int maxWidth) {
        int lineCount = 0;
        String wrappedText = "";
        int len = text.length();
        char[] chars = new char[len];
        text.getChars(0, len, chars, 0);
        int i = 0;
        int start = 0;
        int lastBreak = -1;
        int lineWidth = 0;
        while (i < len) {
            int charWidth;
            char c = chars[i++];
            if (c == ' ') {
                charWidth = this.spaceWidth + this.charSpacing;
            } else {
                charWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(c) + this.charSpacing;
            }
            lineWidth += charWidth;
            if (c == '\n') {
                lastBreak = -1;
                // The newline's own width was added above but is discarded here with the reset.
                wrappedText = new StringBuffer().append(wrappedText).append(text.substring(start, i - 1)).append('\n').toString();
                start = i;
                lineWidth = 0;
                lineCount++;
            } else if (c == ' ') {
                // A space before punctuation becomes a non-breaking space
                if (i < len) {
                    char nc = chars[i];
                    for (int j = 0; j < this.noBreakChars.length; j++) {
                        if (nc == this.noBreakChars[j]) {
                            // Only the char copy changes; output is cut from text, so the ordinary
                            // space is kept and just the break is skipped.
                            chars[i - 1] = (char) 160;
                            c = (char) 160;
                            break;
                        }
                    }
                }
                if (c != 160) {
                    lastBreak = i - 1;
                }
            }
            if (lineWidth > maxWidth) {
                if (lastBreak == -1) {
                    // Stepping back leaves the overflowing character to start the next line.
                    i--;
                    wrappedText = new StringBuffer().append(wrappedText).append(text.substring(start, i)).append('\n').toString();
                } else {
                    wrappedText = new StringBuffer().append(wrappedText).append(text.substring(start, lastBreak)).append('\n').toString();
                    // The line ends before the space and scanning resumes after it, so the space
                    // is dropped from both lines.
                    i = lastBreak + 1;
                }
                start = i;
                lineWidth = 0;
                lineCount++;
                lastBreak = -1;
            }
        }
        String finalString = new StringBuffer().append(wrappedText).append(text.substring(start)).toString();
        // Every newline in finalString, original or inserted, was counted, so lineCount plus one
        // entries hold all the pieces.
        String[] wrappedLines = new String[lineCount + 1];
        len = finalString.length();
        char[] chars2 = new char[len];
        finalString.getChars(0, len, chars2, 0);
        int line = 0;
        start = 0;
        i = 0;
        while (i < len) {
            char c2 = chars2[i];
            int next = i + 1;
            if (c2 == '\n') {
                wrappedLines[line] = finalString.substring(start, next - 1);
                start = next;
                line++;
            }
            i = next;
        }
        wrappedLines[line] = finalString.substring(start);
        return wrappedLines;
    }

    public final void drawLines(Graphics graphics, String[] lines, int firstLine, int endLine, int x0, int y0, int anchor) {
        int yOffset;
        int len;
        int x;
        if (lines == null) {
            return;
        } else {
            // With three lines, lineHeight 12, BOTTOM anchor and y0 100, totalHeight is 36 and the
            // baselines fall at 76, 88 and 100.
            int totalHeight = (endLine - firstLine) * this.lineHeight;
            if ((anchor & Graphics.BOTTOM) != 0) {
                yOffset = y0 - totalHeight + this.lineHeight;
            } else {
                if ((anchor & Graphics.VCENTER) != 0) {
                    yOffset = y0 - (totalHeight >> 1) + this.lineHeight;
                } else {
                    yOffset = y0 + this.lineHeight;
                }
            }
            len = lines.length;
            int index = firstLine;
            // endLine is exclusive and is capped by the array length.
            while (index < len && index < endLine) {
                if ((anchor & Graphics.RIGHT) != 0) {
                    x = x0 - this.measureWidth(lines[index]);
                } else {
                    if ((anchor & Graphics.HCENTER) != 0) {
                        x = x0 - (this.measureWidth(lines[index]) >> 1);
                    } else {
                        x = x0;
                    }
                }
                this.drawText(graphics, lines[index], x, yOffset);
                yOffset += this.lineHeight;
                index++;
            }
        }
    }

    public final int measureWidth(String text) {
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            char ch = text.charAt(index);
            if (ch != 32) {
                if (ch != 160) {
                    width += (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(ch) + this.charSpacing);
                } else {
                    width += (this.spaceWidth + this.charSpacing);
                }
            } else {
                // Plain and non-breaking spaces both use spaceWidth instead of a font width.
                width += (this.spaceWidth + this.charSpacing);
            }
            index++;
        }
        // The spacing after the last character is removed: two spaces in style 70 give 3 plus 3
        // minus 1, which is 5.
        return width - this.charSpacing;
    }

    public final void drawText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(255, 255, 255);
        // Anchor 0 places the string by its top-left corner.
        graphics.drawString(text, x, y - this.baselineOffset, 0);
    }
}
