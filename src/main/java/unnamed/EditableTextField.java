package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text field is a GUI component that allows the user the edit and enter
 * strings.
 *
 */
public abstract class EditableTextField extends TextEditor {

    /**
     * Caret x position, relative to the inset left edge of the text.
     */
    private int cursorX; /*current x position*/
    private int lineBottom; /*the bottom y position of the one visible line of text */
    private String hint; /* string to be displayed when text field is empty */
    private boolean passwordMode;
    private int textColor; /* the color of text in the text field */

    /**
     * Constructs a new text field.
     *
     * @param screen the container this TextEditor belongs to
     * @param id the kind of this TextEditor
     * @param paddingX the horizontal padding of this TextEditor
     * @param paddingY the vertical padding of this TextEditor
     * @param font the font to use
     * @param predictive true if this TextEditor uses predictive input
     */
    public EditableTextField(FieldContainer screen, int id, int paddingX, int paddingY, Font font,
    boolean predictive) {
        super(screen, id, paddingX, paddingY, font, predictive);
        cursorX = 0;
        hint = null;
        lineBottom = 0;
        passwordMode = false;
        textColor = 0;
        height = font.getHeight();
        currentLine = 0;
    }

    /**
     * {@inheritDoc}
     */
    public final void maskContent(boolean masked) {
        // selectable doubles as the mask flag that drawText reads.
        selectable = masked;
    }

    /**
     * Sets the color of the text
     *
     * @param textColor
     */
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Sets the hint text to display when the text field is empty
     *
     * @param text the text to display
     */
    public final void setHint(String text) {
        this.hint = text;
    }
    
    /** 
     * Returns the hint.
     */
    public final String getHint() {
        return hint;
    }

    /**
     * Draws the visible line of text, or the hint when the field is empty
     *
     * @param g the Graphics to use for drawing
     * @param rightAlign true if the text is drawn right aligned
     */
    private void drawText(Graphics g, boolean rightAlign) {
        String s;
        int endValue;
        int clipWidth, clipX;

        clipWidth = g.getClipWidth();
        clipX = g.getClipX();
        // Clips to the field, then insets the text by 5 px on the left. paint subtracts the inset
        // again after drawing the caret.
        g.setClip(left, g.getClipY(), width, g.getClipHeight());
        left = left + 5;
        width = width - 5;

        // The hint shows only when both the committed and the pending text are empty.
        if (text.length() == 0 && pendingText.length() == 0 && hint != null) {
            g.setColor(0xbbbbbb);
            g.drawString(hint, left, top, 0);
            g.setClip(clipX, g.getClipY(), clipWidth, g.getClipHeight());
            return;
        } else {
            s = lines[0];
            // Masking draws one asterisk per character of text, e.g. "abc" becomes "***".
            if (selectable) {
                StringBuffer buffer = new StringBuffer(32);

                for (int i = 0; i < text.length(); i++) {
                    buffer.append("*");
                }
                s = buffer.toString();
            }
            // The caret is at the end of the text. Overlong text is shifted left so its end meets
            // the right edge. For example, with width 100 and text width 130, drawing starts at
            // left - 30 and cursorX becomes 100.
            if (displayCaret == -1) {
                int textWidth;

                if ((textWidth = font.stringWidth(s)) > width) {
                    if (rightAlign) {
                        g.drawString(s, left + textWidth, top, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.drawString(s, left - textWidth + width, top, 0);
                    }
                    cursorX = font.stringWidth(s) - textWidth + width;
                } else {
                    if (rightAlign) {
                        g.drawString(s, left + width, top, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.drawString(s, left, top, 0);
                    }
                    cursorX = font.stringWidth(s);
                    lastLineLength = s.length();
                }
            } else if (displayCaret == 0) {
                if (rightAlign) {
                    g.drawString(s, left + width, top, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawString(s, left, top, 0);
                }
                if (pendingText.equals("")) {
                    cursorX = 0;
                } else {
                    cursorX = font.stringWidth(pendingText);
                }
            } else {
                int textWidth = font.stringWidth(s);
                int caretWidth = font.stringWidth(s.substring(0, displayCaret));

                if (textWidth > width) {

                    // When the caret lies beyond the visible width, the text is shifted left so
                    // the caret lands at the right edge.
                    if (caretWidth > width) {
                        if (rightAlign) {
                            g.drawString(s, left + caretWidth, top, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            g.drawString(s, left + width - caretWidth, top, 0);
                        }
                        cursorX = width - caretWidth + font.stringWidth(s.substring(0, displayCaret) + pendingText);
                        lastLineLength = s.substring(0, displayCaret).length() + width - caretWidth;
                    } else {
                        if (rightAlign) {
                            g.drawString(s, left + width, top, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            g.drawString(s, left, top, 0);
                        }
                        cursorX = font.stringWidth(s.substring(0, displayCaret) + pendingText);

                    }
                } else {
                    if (displayCaret > 0 && 0 + s.length() >= displayCaret) {
                        endValue = displayCaret;
                        if (rightAlign) {
                            g.drawString(s, left + width, top, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            g.drawString(s, left, top, 0);
                        }
                        cursorX = font.stringWidth(s.substring(0, endValue) +
                                pendingText);
                    } else {
                        if (rightAlign) {
                            g.drawString(s, left + width, top, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            g.drawString(s, left, top, 0);
                        }
                    }
                    endValue = 0 + s.length();
                }
            }
        }
        // Restores only the saved clip x and width.
        g.setClip(clipX, g.getClipY(), clipWidth, g.getClipHeight());
    }

    /*  Paints this TextEditor
     *
     * @param g the Graphics to use for drawing
     * @param x the x position to use
     * @param y the y position to use
     */

    public final void paint(Graphics g, int x, int y) {

        // Left-to-right layout is used unless the keymap is right-to-left without predictive
        // input. In right-to-left layout the text is right-aligned and the caret is measured from
        // the right edge.
        if (!KeymapLoader.rightToLeft || predictive) {
            displayCaret = cursor;
            // Height is the number of lines times the font height.
            height = lines.length * font.getHeight();
            if (height < 0) {
                height = 0;
            }
            drawBackground(g, left, top);
            g.setFont(font);
            g.setColor(textColor);
            // The input-mode indicator is shown only while focused and the idle timer is running.
            if (focused && idleTimer > 0 && (KeymapLoader.hasUnicodeKeymaps() || predictive)) {
                drawModeIndicator(g, left, top);
            }
            lineBottom = top + font.getHeight();
            cursorX = 0;
            g.setColor(textColor);
            if (lines[0].length() > 0 || hint != null) {
                drawText(g, false);
            }
            g.setColor(textColor);
            if (multitapTimer > 0) {
                drawSuggestions(g, 0, top);
            }
            if (blinkTimer > 0 && focused) {
                // The caret is a vertical line one font height tall, ending just above lineBottom.
                g.drawLine(left + cursorX, lineBottom - 1, left + cursorX, lineBottom - 1 - font.getHeight());
            }
        } else {
            displayCaret = cursor;
            height = lines.length * font.getHeight();
            if (height < 0) {
                height = 0;
            }
            drawBackground(g, left, top);
            g.setFont(font);
            g.setColor(textColor);
            if (focused && idleTimer > 0 && (KeymapLoader.hasUnicodeKeymaps() || predictive)) {
                drawModeIndicator(g, left, top);
            }
            lineBottom = top + font.getHeight();
            cursorX = 0;
            if (lines[0].length() > 0 || hint != null) {
                drawText(g, true);
            }
            g.setColor(0);
            // The clip is reset to the full screen before suggestions are drawn.
            g.setClip(0, 0, KeymapLoader.screenWidth,
                    KeymapLoader.screenHeight);
            if (multitapTimer > 0) {
                drawSuggestions(g, 0, top);
            }
            if (blinkTimer > 0 && focused) {
                g.drawLine(left + width - cursorX, lineBottom - 1, left + width - cursorX,
                        lineBottom - 1 - font.getHeight());
            }
        }
        // Subtracts the 5 px inset that drawText, when it ran, added to left and width.
        if (lines[0].length() > 0 || hint != null) {
            left = left - 5;
            width = width + 5;
        }
    }

    /**
     * {@inheritDoc}
     */

    public final String[] wrapText(String s, int width, Font font) {

        // Single-line field: the whole string goes into lines[0] without wrapping, and the width
        // and font arguments are not used.
        lines[0] = s;
        return lines;
    }
}
