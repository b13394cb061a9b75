/*
 * Multi-tap text entry for a phone keypad: each digit press makes a one-character pendingText from
 * the KeymapLoader tables, and further presses of the same digit cycle through that key's
 * characters while multitapTimer runs. The character is merged into text when tick runs the timer
 * out, when another key is pressed, or when getText or reset is called. After each edit, wrapText
 * re-splits text plus the pending character into lines. paint then finds the caret line, scrolls
 * the scrollTop..visibleEnd window to it and draws the text, the mode box, the suggestion box and
 * the blinking caret. tick must be called repeatedly with the elapsed time to drive all three
 * timers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextEditor extends Component {
   /**
    * Committed text only; the cycling character stays in pendingText until commitPending inserts
    * it.
    */
   protected String text = "";
   protected Font font;
   /**
    * Index of the first drawn line; visibleEnd below is the exclusive end of the drawn range.
    */
   private int scrollTop = 0;
   private int visibleEnd = 0;
   /**
    * Whole lines that fit in height, recomputed by updateLinesPerPage on every paint.
    */
   private int linesPerPage = 0;
   /**
    * Position in the current digit key's character string; drawSuggestions highlights this entry.
    */
   private int cycleIndex = 0;
   /**
    * Wrapped rows of text plus any pending character; wrapText always yields at least one entry,
    * and the rows joined give back the wrapped string.
    */
   protected String[] lines;
   /**
    * Uncommitted character from multi-tap, or the digit typed in numeric mode; empty when nothing
    * is pending.
    */
   protected String pendingText;
   /**
    * Key code of the last handled key; commitPending resets it to 0, so a later press of the same
    * digit starts a new character instead of cycling.
    */
   protected int lastKey;
   /**
    * The caret is drawn while this is positive; tick counts it down to -500 and then jumps back to
    * 500, giving on and off phases.
    */
   protected int blinkTimer;
   /**
    * Set to 750 by each digit press; a repeat of the same digit cycles only while this is
    * positive, and tick commits when it reaches zero.
    */
   protected int multitapTimer;
   /**
    * The mode indicator is drawn while this is positive; every mode change restarts it at 750.
    */
   protected int idleTimer;
   /**
    * Line that holds the caret, recomputed by paint and used by the up and down moves.
    */
   protected int currentLine;
   /**
    * Caret column in characters within currentLine, turned back into a pixel x for vertical moves.
    */
   protected int lastLineLength;
   private int pressCount;
   /**
    * When false, paint grows height to fit every line, so no scrolling is needed.
    */
   private boolean autoHeight;
   protected int inputMode;
   /**
    * Copy of cursor taken at the start of paint; -1 puts the caret at the end of the last line, 0
    * at the start.
    */
   protected int displayCaret;
   /**
    * Character index in text that the caret sits before; -1 means after the last character.
    */
   protected int cursor;
   /**
    * Static, so every editor shares the same ten lists, one per digit key; drawSuggestions lists
    * them under the key's characters.
    */
   private static Vector[] wordLists;
   protected boolean predictive;
   private boolean autoCaps;
   protected boolean selectable;
   /**
    * setText and setMaxLength truncate to this, and handleKeyPressed refuses digits once text
    * reaches it.
    */
   private int maxLength;
   /**
    * Number of lines times the font height; paint scrolls only when this exceeds height.
    */
   private int textHeight;
   /**
    * Line count from the previous wrapText call, used to notice the text growing by exactly one
    * line.
    */
   private int previousLineCount;

   public TextEditor(Host host, int id, int paddingX, int paddingY, Font font, boolean predictive) {
      super(host, id);
      this.pendingText = "";
      this.lastKey = 0;
      this.pressCount = 0;
      this.autoHeight = true;
      this.inputMode = 0;
      this.displayCaret = -1;
      this.cursor = -1;
      this.predictive = false;
      this.autoCaps = true;
      this.selectable = false;
      this.maxLength = 1000;
      this.textHeight = 0;
      this.predictive = predictive;
      this.paddingX = paddingX;
      this.paddingY = paddingY;
      this.font = font;
      this.initWordLists();
      // The editor spans the screen less padding on both sides, e.g. screenWidth 176 and paddingX
      // 4 give width 168; height starts at one line.
      this.width = KeymapLoader.screenWidth - 2 * this.paddingX;
      this.height = this.font.getHeight();
      // Starts with one empty line so paint and the caret lookups always have a line to index.
      this.lines = new String[1];
      this.textHeight = this.lines.length * this.font.getHeight();
      this.lines[0] = "";
   }

   /**
    * Builds the ten shared lists only when none exist yet; later editors reuse them. The result is
    * always true.
    */
   private synchronized boolean initWordLists() {
      if(wordLists == null) {
         wordLists = new Vector[10];

         for(int i = 0; i < 10; ++i) {
            wordLists[i] = new Vector();
         }
      }

      return true;
   }

   public final void setText(String value) {
      // Input longer than the limit is cut, e.g. 1200 characters with maxLength 1000 keep the
      // first 1000.
      if(value.length() > this.maxLength) {
         System.out.println("Text too big");
         this.text = value.substring(0, this.maxLength);
      } else {
         this.text = value;
      }

      // Puts the caret at the end and sets visibleEnd to the line count, so the next paint scrolls
      // to show the last lines.
      this.cursor = -1;
      this.lines = this.wrapText(this.text, this.width, this.font);
      this.textHeight = this.lines.length * this.font.getHeight();
      this.visibleEnd = this.lines.length;
      this.updateCapitalization();
   }

   public final String getText() {
      // Commits first, so a character still cycling is part of the returned text.
      this.commitPending();
      return this.text;
   }

   public final boolean isNumericMode() {
      return this.inputMode == 3;
   }

   /**
    * Turns automatic capitals off and leaves mode 0 for mode 2 with the indicator shown; the
    * argument is not read.
    */
   public final void disableAutoCaps(boolean value) {
      this.autoCaps = false;
      if(!this.autoCaps && this.inputMode == 0) {
         this.inputMode = 2;
         this.idleTimer = 750;
      }

      this.updateCapitalization();
   }

   /**
    * true selects mode 3; false changes only mode 3, which drops to mode 2, and any other mode is
    * kept.
    */
   public final void setNumericMode(boolean numeric) {
      if(numeric) {
         this.inputMode = 3;
      } else if(this.inputMode == 3) {
         this.inputMode = 2;
      }

      this.idleTimer = 750;
      this.updateCapitalization();
   }

   /**
    * Fills the editor's whole bounds, then resets the colour to 0 for the text drawn on top.
    */
   protected void drawBackground(Graphics graphics, int x, int y) {
      graphics.setColor(16777215);
      graphics.fillRect(x, y, this.width, this.height);
      graphics.setColor(0);
   }

   public void drawSuggestions(Graphics graphics, int x, int y) {
      // Only digit keys have a suggestion box; lastKey - 48 turns the key code into the index 0 to
      // 9.
      if(this.lastKey >= Canvas.KEY_NUM0 && this.lastKey <= Canvas.KEY_NUM9) {
         // One row for the key's characters plus one row per word in that key's list.
         int rows = 1 + wordLists[this.lastKey - 48].size();
         // The first-argument table is used unless the mode is 2, matching the table
         // handleKeyPressed takes characters from.
         String keyChars = KeymapLoader.selectKeymap(this.inputMode != 2, this.predictive)[this.lastKey - 48];
         // Character widths plus 3 px of spacing per character, e.g. three 6 px characters give 18
         // + 9 = 27.
         int boxWidth = this.font.stringWidth(keyChars) + 3 * keyChars.length();
         int boxHeight = rows * this.font.getHeight();
         int boxX = x;
         // A box that would run past the right edge is shifted left so it ends 1 px inside the
         // screen.
         if(boxWidth + x > KeymapLoader.screenWidth) {
            boxX = KeymapLoader.screenWidth - boxWidth - 1;
         }

         // Widens the box to the widest word in the list.
         for(int i = 0; i < wordLists[this.lastKey - 48].size(); ++i) {
            if(this.font.stringWidth((String)wordLists[this.lastKey - 48].elementAt(i)) > boxWidth) {
               boxWidth = this.font.stringWidth((String)wordLists[this.lastKey - 48].elementAt(i));
            }
         }

         graphics.setFont(this.font);
         graphics.setColor(16777215);
         // The frame adds 4 px on each side horizontally and 2 px vertically around the content,
         // plus 1 px for the border.
         graphics.fillRect(boxX - 1 - 4, y - 1 - 2, boxWidth + 8, boxHeight + 2 + 4);
         graphics.setColor(0);
         graphics.drawRect(boxX - 1 - 4, y - 1 - 2, boxWidth + 8, boxHeight + 2 + 4);
         int charX = boxX;

         for(int i = 0; i < keyChars.length(); ++i) {
            int charWidth = this.font.charWidth(keyChars.charAt(i));
            // Marks the character that the current press cycle would commit.
            if(i == this.cycleIndex) {
               graphics.setColor(11184810);
               graphics.fillRect(charX - 1, y, charWidth + 3, this.font.getHeight());
               graphics.setColor(0);
            }

            graphics.drawChar(keyChars.charAt(i), charX, y, 0);
            charX += charWidth + 3;
         }

         int wordY = y + this.font.getHeight();

         // Words are drawn one per row below the key characters.
         for(int i = 0; i < wordLists[this.lastKey - 48].size(); ++i) {
            if(i == -1) {
               graphics.setColor(11184810);
               graphics.fillRect(boxX, wordY, boxWidth, this.font.getHeight());
               graphics.setColor(0);
               graphics.drawString((String)wordLists[this.lastKey - 48].elementAt(i), boxX, wordY, 0);
               graphics.setColor(0);
            } else {
               graphics.drawString((String)wordLists[this.lastKey - 48].elementAt(i), boxX, wordY, 0);
            }

            wordY += this.font.getHeight();
         }

      }
   }

   // right-aligned variant of the line drawing in paint
   private void drawLines(Graphics graphics) {
      int lineY = this.top;
      int caretOffset = 0;
      int caretBottom = 0;
      graphics.setColor(0);
      // With the caret at the end, every visible line is drawn and the caret goes after the last
      // line's text.
      if(this.displayCaret == -1) {
         for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
            graphics.drawString(this.lines[line], this.left + this.width, lineY, Graphics.TOP | Graphics.RIGHT);
            lineY += this.font.getHeight();
         }

         // Measured from the right edge, because these lines are right-aligned.
         caretOffset = this.font.stringWidth(this.lines[this.lines.length - 1]);
         this.lastLineLength = this.lines[this.lines.length - 1].length();
         caretBottom = lineY;
         this.currentLine = this.lines.length - 1;
      } else if(this.displayCaret == 0) {
         for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
            graphics.drawString(this.lines[line], this.left + this.width, lineY, Graphics.TOP | Graphics.RIGHT);
            lineY += this.font.getHeight();
         }

         // At cursor 0 the caret sits on the first row, after any pending character.
         caretOffset = this.font.stringWidth(this.pendingText);
         caretBottom = this.top + this.font.getHeight();
         this.currentLine = 0;
      } else {
         // Adds up the lengths of the lines above the window to get the text index where the first
         // visible line starts.
         int offset = 0;

         for(int line = 0; line < this.scrollTop; ++line) {
            offset += this.lines[line].length();
         }

         for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
            if(offset < this.displayCaret && offset + this.lines[line].length() >= this.displayCaret) {
               int column = this.displayCaret - offset;
               graphics.drawString(this.lines[line], this.left + this.width, lineY, Graphics.TOP | Graphics.RIGHT);
               caretBottom = lineY + this.font.getHeight();
               caretOffset = this.font.stringWidth(new StringBuffer().append(this.lines[line].substring(0, column)).append(this.pendingText).toString());
               this.lastLineLength = this.lines[line].substring(0, column).length();
               this.currentLine = line;
            } else {
               graphics.drawString(this.lines[line], this.left + this.width, lineY, Graphics.TOP | Graphics.RIGHT);
            }

            offset += this.lines[line].length();
            lineY += this.font.getHeight();
         }
      }

      if(this.multitapTimer > 0) {
         this.drawSuggestions(graphics, 0, this.top);
      }

      if(this.blinkTimer > 0) {
         // The caret x is mirrored: right edge minus the measured width.
         graphics.drawLine(this.left + this.width - caretOffset, caretBottom - 1, this.left + this.width - caretOffset, caretBottom - 1 - this.font.getHeight());
      }

   }

   /**
    * Draws a 24 px box centred on x with a label for inputMode: Aa, A, a or #.
    */
   public void drawModeIndicator(Graphics graphics, int x, int y) {
      graphics.setColor(16777215);
      graphics.fillRect(x - 12, y, 24, this.font.getHeight());
      graphics.setColor(0);
      graphics.drawRect(x - 12, y, 24, this.font.getHeight());
      switch(this.inputMode) {
      case 0:
         graphics.drawString("Aa", x, y + 1, Graphics.TOP | Graphics.HCENTER);
         break;
      case 1:
         graphics.drawString("A", x, y + 1, Graphics.TOP | Graphics.HCENTER);
         break;
      case 2:
         graphics.drawString("a", x, y + 1, Graphics.TOP | Graphics.HCENTER);
         break;
      case 3:
         graphics.drawString("#", x, y + 1, Graphics.TOP | Graphics.HCENTER);
      }

   }

   private void updateLinesPerPage() {
      // Integer division, e.g. height 50 with a 12 px font gives 4 lines.
      this.linesPerPage = this.height / this.font.getHeight();
   }

   public void paint(Graphics graphics, int x, int y) {
      // The caret index is read once, so the line lookup and the drawing below use the same value.
      this.displayCaret = this.cursor;
      System.out.println(new StringBuffer().append("Caret pos ").append(this.displayCaret).toString());
      if(!this.autoHeight) {
         this.height = this.lines.length * this.font.getHeight();
      }

      // A negative height is clamped to 0 before linesPerPage is recomputed.
      if(this.height < 0) {
         this.height = 0;
         this.updateLinesPerPage();
      }

      this.updateLinesPerPage();
      int lineY = this.top;
      int caretOffset = 0;
      int caretBottom = 0;
      // Finds the line that holds the caret index: the last line for -1, the first for 0,
      // otherwise the walk below.
      if(this.displayCaret < 0) {
         this.currentLine = this.lines.length - 1;
      } else if(this.displayCaret == 0) {
         this.currentLine = 0;
      } else {
         int remaining = this.displayCaret;
         int line = 0;
         this.currentLine = 0;

         for(; remaining > this.lines[line].length(); ++line) {
            ++this.currentLine;
            remaining -= this.lines[line].length();
         }
      }

      // keep the caret line inside the visible window
      if(this.height < this.textHeight) {
         // Clamps a window end that ran past the last line.
         if(this.visibleEnd >= this.lines.length) {
            this.visibleEnd = this.lines.length;
         }

         if(this.visibleEnd <= this.currentLine) {
            this.visibleEnd = this.currentLine + 1;
            this.scrollTop = this.visibleEnd - this.linesPerPage;
         } else if(this.scrollTop <= this.currentLine) {
            this.visibleEnd = this.scrollTop + this.linesPerPage;
            if(this.visibleEnd > this.lines.length) {
               this.visibleEnd = this.lines.length;
            }
         } else {
            this.scrollTop = this.currentLine;
            this.visibleEnd = Math.min(this.scrollTop + this.linesPerPage, this.lines.length);
         }
      } else {
         // All text fits, so every line is shown from the top.
         this.scrollTop = 0;
         this.visibleEnd = this.lines.length;
      }

      // Slides the window down one line at a time until the caret line falls inside it.
      while(this.currentLine >= this.visibleEnd) {
         ++this.scrollTop;
         ++this.visibleEnd;
      }

      graphics.setFont(this.font);
      this.drawBackground(graphics, this.left, this.top);
      System.out.println(new StringBuffer().append("Start ").append(this.scrollTop).append(" End ").append(this.visibleEnd).toString());
      // The mode box appears only while focused, while idleTimer runs, and when there is more than
      // one keymap choice or predictive mode is on.
      if(this.focused && this.idleTimer > 0 && (KeymapLoader.hasUnicodeKeymaps() || this.predictive)) {
         this.drawModeIndicator(graphics, this.left + this.width / 2, this.top);
      }

      // Right-to-left keymaps without predictive input use the right-aligned drawing in drawLines.
      if(KeymapLoader.rightToLeft && !this.predictive) {
         this.drawLines(graphics);
      } else {
         graphics.setColor(0);
         // The three caret cases below match drawLines but measure the caret x from the left edge.
         if(this.displayCaret == -1) {
            for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
               graphics.drawString(this.lines[line], this.left, lineY, 0);
               lineY += this.font.getHeight();
            }

            caretOffset = this.font.stringWidth(this.lines[this.lines.length - 1]);
            this.lastLineLength = this.lines[this.lines.length - 1].length();
            caretBottom = lineY;
            this.currentLine = this.lines.length - 1;
         } else if(this.displayCaret == 0) {
            for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
               System.out.println(new StringBuffer().append("String: ").append(this.lines[line]).toString());
               graphics.drawString(this.lines[line], this.left, lineY, 0);
               lineY += this.font.getHeight();
            }

            caretOffset = this.font.stringWidth(this.pendingText);
            caretBottom = this.top + this.font.getHeight();
            this.currentLine = 0;
         } else {
            int offset = 0;

            for(int line = 0; line < this.scrollTop; ++line) {
               offset += this.lines[line].length();
            }

            for(int line = this.scrollTop; line < this.visibleEnd; ++line) {
               System.out.println(new StringBuffer().append("String2: ").append(this.lines[line]).toString());
               // The same boundary rule as drawLines: a caret between two lines belongs to the end
               // of the earlier one.
               if(offset < this.displayCaret && offset + this.lines[line].length() >= this.displayCaret) {
                  int column = this.displayCaret - offset;
                  graphics.drawString(this.lines[line], this.left, lineY, 0);
                  caretBottom = lineY + this.font.getHeight();
                  caretOffset = this.font.stringWidth(new StringBuffer().append(this.lines[line].substring(0, column)).append(this.pendingText).toString());
                  this.lastLineLength = this.lines[line].substring(0, column).length();
                  this.currentLine = line;
               } else {
                  graphics.drawString(this.lines[line], this.left, lineY, 0);
               }

               offset += this.lines[line].length();
               lineY += this.font.getHeight();
            }
         }

         // The suggestion box is drawn only while a multi-tap character is still cycling.
         if(this.multitapTimer > 0) {
            this.drawSuggestions(graphics, 0, this.top);
         }

         // Draws the caret as a vertical line one font height tall, ending 1 px above the caret
         // row's bottom.
         if(this.blinkTimer > 0) {
            graphics.drawLine(this.left + caretOffset, caretBottom - 1, this.left + caretOffset, caretBottom - 1 - this.font.getHeight());
         }
      }

   }

   private void moveLineUp() {
      // Pulls a currentLine that is past the end back to the last line.
      if(this.currentLine >= this.lines.length) {
         --this.currentLine;
      }

      if(this.currentLine > 0) {
         // Pixel x of the caret on the current line, used to pick the nearest column on the line
         // above.
         int caretWidth = this.font.substringWidth(this.lines[this.currentLine], 0, this.lastLineLength);
         --this.currentLine;
         this.cursor = this.findCharIndex(caretWidth, this.currentLine);

         // Adds the lengths of all earlier lines to turn the column into an index in text.
         for(int i = 0; i < this.currentLine; ++i) {
            this.cursor += this.lines[i].length();
         }

      }
   }

   private void moveLineDown() {
      // Does nothing on the last line; otherwise it finds the nearest column one line down, as
      // moveLineUp does going up.
      if(this.currentLine < this.lines.length - 1) {
         if(this.currentLine < 0) {
            this.currentLine = 0;
         }

         int caretWidth = this.font.substringWidth(this.lines[this.currentLine], 0, this.lastLineLength);
         ++this.currentLine;
         this.cursor = this.findCharIndex(caretWidth, this.currentLine);

         for(int i = 0; i < this.currentLine; ++i) {
            // Adds the lengths of all earlier lines to turn the column into an index in text.
            this.cursor += this.lines[i].length();
         }

      }
   }

   // index in the given line whose x position is closest to targetWidth
   private int findCharIndex(int targetWidth, int line) {
      String lineText = this.lines[line];

      for(int i = 0; i < lineText.length(); ++i) {
         // Stops at the first prefix wider than the target, then picks the nearer of the two
         // neighbouring columns, e.g. 6 px characters and target 14 compare 12 and 18 and return
         // 2.
         if(this.font.substringWidth(lineText, 0, i) > targetWidth) {
            if(i > 0) {
               int previousWidth = this.font.substringWidth(lineText, 0, i - 1);
               int currentWidth = this.font.substringWidth(lineText, 0, i);
               return Math.abs(previousWidth - targetWidth) < Math.abs(currentWidth - targetWidth)?i - 1:i;
            }

            return i;
         }
      }

      // A target beyond the line's width puts the caret at the end of the line.
      return lineText.length();
   }

   private void commitPending() {
      // Inserts the pending character at the caret, or appends it when the caret is at the end,
      // then moves the caret past it.
      if(!this.pendingText.equals("")) {
         if(this.cursor == -1) {
            this.text = new StringBuffer().append(this.text).append(this.pendingText).toString();
         } else {
            this.text = new StringBuffer().append(this.text.substring(0, this.cursor)).append(this.pendingText).append(this.text.substring(this.cursor)).toString();
            this.cursor += this.pendingText.length();
         }

         this.pendingText = "";
         this.updateCapitalization();
      }

      // Runs even when nothing was pending, so a same-digit press after any commit starts a new
      // character.
      this.lastKey = 0;
   }

   private void updateCapitalization() {
      // Numeric mode is never changed by capitalisation.
      if(this.inputMode != 3) {
         // At the start of text, or at the end of empty text or after ". ", "? " or "! ", mode 0
         // is chosen; anywhere else mode 0 falls back to mode 2, and modes 1 and 2 are left alone.
         if(this.cursor == 0 && this.autoCaps) {
            this.inputMode = 0;
            this.idleTimer = 750;
         } else if(this.cursor == -1) {
            if((this.text.endsWith(". ") || this.text.endsWith("? ") || this.text.endsWith("! ") || this.text.length() == 0) && this.autoCaps) {
               this.inputMode = 0;
               this.idleTimer = 750;
            } else if(this.inputMode == 0) {
               this.inputMode = 2;
               this.idleTimer = 750;
            }
         } else {
            String beforeCursor = this.text.substring(0, this.cursor);
            if((beforeCursor.endsWith(". ") || beforeCursor.endsWith("? ") || beforeCursor.endsWith("! ")) && this.autoCaps) {
               this.inputMode = 0;
               this.idleTimer = 750;
            } else if(this.inputMode == 0) {
               this.inputMode = 2;
               this.idleTimer = 750;
            }
         }

      }
   }

   /**
    * Returns -1 when the whole string is no wider than maxWidth. Otherwise it returns the longest
    * prefix length that fits: with 6 px characters and maxWidth 20, it returns 3.
    */
   private int findBreakIndex(String value, int maxWidth) {
      int length = 0;
      if(this.font.stringWidth(value) <= maxWidth) {
         return -1;
      } else {
         // Grows the prefix one character at a time; the first width over maxWidth ends the loop,
         // so length - 1 is the last length that fit.
         do {
            length = length + 1;
         } while(this.font.stringWidth(value.substring(0, length)) <= maxWidth);

         return length - 1;
      }
   }

   public String[] wrapText(String value, int maxWidth, Font lineFont) {
      int breakIndex = 0;
      boolean done = false;
      String rest = value;
      Vector result = new Vector();
      // Empty input still gives one empty line, so lines is never empty.
      if(value.length() == 0) {
         result.addElement(value);
      } else {
         while(!done) {
            int spaceIndex;
            // breakIndex holds the end of the last word that fit, just after its space; this looks
            // for the next space from there.
            if((spaceIndex = rest.indexOf(32, breakIndex)) > 0) {
               // Text up to this space is too wide: break after the last word that fit, or, if the
               // first word alone is too wide, break it by width.
               if(lineFont.stringWidth(rest.substring(0, spaceIndex)) > maxWidth) {
                  if(breakIndex == 0) {
                     breakIndex = this.findBreakIndex(rest, maxWidth);
                  }

                  result.addElement(rest.substring(0, breakIndex));
                  rest = rest.substring(breakIndex);
                  breakIndex = 0;
                  continue;
               }

               // The word fits, so the candidate break moves past its space.
               breakIndex = spaceIndex + 1;
               continue;
            }

            // No further space: an overlong tail breaks at the last fitting word, otherwise it is
            // cut into full-width chunks. E.g. "aaa bbb ccc" with 6 px characters and maxWidth 30
            // gives "aaa ", "bbb " and "ccc".
            if(lineFont.stringWidth(rest) > maxWidth) {
               if(breakIndex > 0) {
                  result.addElement(rest.substring(0, breakIndex));
                  rest = rest.substring(breakIndex);
                  breakIndex = 0;
               } else {
                  // Emits chunks until findBreakIndex returns -1; the remainder that fits is added
                  // on the next pass of the outer loop.
                  for(; -1 != (breakIndex = this.findBreakIndex(rest, maxWidth)); rest = rest.substring(breakIndex)) {
                     result.addElement(rest.substring(0, breakIndex));
                  }
               }
            } else {
               result.addElement(rest);
               rest = "";
               breakIndex = 0;
            }

            if(rest.length() == 0) {
               done = true;
            }
         }
      }

      String[] wrapped = new String[result.size()];

      for(int i = 0; i < result.size(); ++i) {
         wrapped[i] = (String)result.elementAt(i);
      }

      result.removeAllElements();
      // Updates textHeight as a side effect, using this editor's font rather than lineFont.
      this.textHeight = wrapped.length * this.font.getHeight();
      int oldLineCount = this.previousLineCount;
      this.previousLineCount = wrapped.length;
      // When the text grows by exactly one line with the caret at the end, the caret line follows
      // it down.
      if(this.previousLineCount == oldLineCount + 1 && this.displayCaret == -1) {
         this.moveLineDown();
      }

      return wrapped;
   }

   public void gainFocus() {
      this.focused = true;
   }

   /**
    * Like gainFocus, only marks the editor focused; tick then starts blinking the caret.
    */
   public final void showCaret() {
      this.focused = true;
   }

   /**
    * Commits pending input and stops all timers; blinkTimer -1 hides the caret until the next key
    * or tick.
    */
   public final void reset() {
      this.commitPending();
      this.focused = false;
      this.blinkTimer = -1;
      this.multitapTimer = 0;
      this.idleTimer = 0;
   }

   /**
    * Returns true when the editor used the key and false so the caller can act on it.
    */
   public final boolean handleKeyPressed(int key) {
      // Key -5 is passed on when no character is cycling and the mode box is hidden.
      if(this.multitapTimer == 0 && this.idleTimer == 0 && key == -5) {
         return false;
      } else {
         this.blinkTimer = 1000;
         if(this.text.length() >= this.maxLength && key <= Canvas.KEY_NUM9 && key >= Canvas.KEY_NUM0) {
            return false;
         } else if(this.multitapTimer <= 0 || this.text.length() < this.maxLength - 1 || key == this.lastKey || key > Canvas.KEY_NUM9 || key < Canvas.KEY_NUM0) {
            if(key == this.lastKey && this.lastKey <= Canvas.KEY_NUM9 && this.lastKey >= Canvas.KEY_NUM0 && this.inputMode != 3) {
               // same digit pressed again: cycle through its characters
               if(KeymapLoader.rightToLeft && !this.predictive) {
                  // Right-to-left cycling runs backwards and wraps from the first character to the
                  // last.
                  --this.cycleIndex;
                  if(this.cycleIndex < 0) {
                     this.cycleIndex = KeymapLoader.selectKeymap(false, this.predictive)[key - 48].length() - 1;
                  }
               } else {
                  ++this.cycleIndex;
                  // Forward cycling wraps, e.g. index 3 of a four-character key goes back to 0.
                  this.cycleIndex %= KeymapLoader.selectKeymap(false, this.predictive)[key - 48].length();
               }

               // Modes other than 2 take the character from the first-argument table.
               if(this.inputMode != 2) {
                  this.pendingText = KeymapLoader.selectKeymap(true, this.predictive)[key - 48].substring(this.cycleIndex, this.cycleIndex + 1);
               } else {
                  this.pendingText = KeymapLoader.selectKeymap(false, this.predictive)[key - 48].substring(this.cycleIndex, this.cycleIndex + 1);
               }

               // Each cycle restarts the 750 window.
               this.multitapTimer = 750;
            } else {
               // Any other key first commits the cycling character, then ends the multi-tap window
               // so the switch below runs.
               this.commitPending();
               if(this.multitapTimer > 0) {
                  this.multitapTimer = 0;
               }

               if(this.multitapTimer == 0) {
                  // For right-to-left keymaps, -3 and -4 are swapped, which reverses which key
                  // advances the cursor.
                  if(KeymapLoader.rightToLeft && !this.predictive) {
                     if(key == -4) {
                        key = -3;
                     } else if(key == -3) {
                        key = -4;
                     }
                  }

                  switch(key) {
                  // Removes the character before the caret: the last one at the end, none at index
                  // 0; the text is re-wrapped in either case.
                  case -8:
                     this.lastKey = -8;
                     if(this.multitapTimer > 0) {
                        this.multitapTimer = 0;
                        this.pressCount = 0;
                     } else if(this.text.length() > 0) {
                        if(this.cursor == -1) {
                           this.text = this.text.substring(0, this.text.length() - 1);
                        } else if(this.cursor != 0) {
                           this.text = new StringBuffer().append(this.text.substring(0, this.cursor - 1)).append(this.text.substring(this.cursor)).toString();
                           --this.cursor;
                        }

                        this.updateCapitalization();
                     }

                     this.lines = this.wrapText(this.text, this.width, this.font);
                     break;
                  case -5:
                     // Key -5 is never used here and goes back to the caller.
                     return false;
                  // Advances the caret; reaching the text length turns it into the end marker -1,
                  // and at -1 it stays put.
                  case -4:
                     this.lastKey = key;
                     if(this.cursor >= 0) {
                        ++this.cursor;
                     }

                     if(this.cursor >= this.text.length()) {
                        this.cursor = -1;
                     }

                     this.multitapTimer = 0;
                     this.pressCount = 0;
                     this.updateCapitalization();
                     break;
                  // Steps the caret back; from the end marker it goes to the last index, e.g.
                  // "abc" with -1 gives 2, before "c".
                  case -3:
                     this.lastKey = key;
                     if(this.cursor == 0 || this.text.length() == 0 && this.cursor == -1) {
                        break;
                     }

                     if(this.text.length() == 0) {
                        this.cursor = -1;
                     } else if(this.cursor == -1) {
                        this.cursor = this.text.length() - 1;
                     } else if(this.cursor > 0) {
                        --this.cursor;
                     }

                     this.multitapTimer = 0;
                     this.pressCount = 0;
                     this.updateCapitalization();
                     break;
                  case -2:
                     this.lastKey = key;
                     // On the last line the key is returned to the caller unused.
                     if(this.currentLine == this.lines.length - 1) {
                        return false;
                     }

                     this.moveLineDown();
                     this.updateCapitalization();
                     break;
                  case -1:
                     this.lastKey = key;
                     this.moveLineUp();
                     this.updateCapitalization();
                     break;
                  case Canvas.KEY_POUND:
                     // On the new platform # cycles the modes 0, 1, 2, 3, 0; otherwise it inserts
                     // a space at once, within the limit.
                     if(KeymapLoader.isNewPlatform) {
                        ++this.inputMode;
                        this.inputMode %= 4;
                        this.idleTimer = 750;
                     } else if(this.text.length() < this.maxLength) {
                        this.lastKey = key;
                        this.pendingText = " ";
                        this.commitPending();
                        this.lines = this.wrapText(this.text, this.width, this.font);
                     }
                     break;
                  case Canvas.KEY_STAR:
                     // On the old platform * cycles the modes instead.
                     if(!KeymapLoader.isNewPlatform) {
                        ++this.inputMode;
                        this.inputMode %= 4;
                        this.idleTimer = 750;
                     }
                     break;
                  default:
                     this.commitPending();
                     // In numeric mode the digit becomes pending without starting a multi-tap
                     // window, so the next key, getText or reset commits it.
                     if(key <= Canvas.KEY_NUM9 && key >= Canvas.KEY_NUM0) {
                        this.lastKey = key;
                        key -= 48;
                        if(this.inputMode == 3) {
                           this.pendingText = new StringBuffer().append("").append(key).toString();
                        } else {
                           this.multitapTimer = 750;
                           this.pressCount = 0;
                           // A new cycle starts at the first character, or at the last one for
                           // right-to-left keymaps, matching the backward cycling.
                           if(KeymapLoader.rightToLeft && !this.predictive) {
                              this.cycleIndex = KeymapLoader.selectKeymap(false, this.predictive)[key].length() - 1;
                           } else {
                              this.cycleIndex = 0;
                           }

                           if(this.inputMode != 2) {
                              this.pendingText = KeymapLoader.selectKeymap(true, this.predictive)[key].substring(this.cycleIndex, this.cycleIndex + 1);
                           } else {
                              this.pendingText = KeymapLoader.selectKeymap(false, this.predictive)[key].substring(this.cycleIndex, this.cycleIndex + 1);
                           }
                        }
                     }
                  }
               }
            }

            // multitapTimer is exactly 750 only when this call restarted it; the text is then
            // re-wrapped with the pending character inserted at the caret so it shows at once.
            if(this.multitapTimer == 750 || this.inputMode == 3) {
               if(this.cursor == -1) {
                  this.lines = this.wrapText(new StringBuffer().append(this.text).append(this.pendingText).toString(), this.width, this.font);
               } else {
                  this.lines = this.wrapText(new StringBuffer().append(this.text.substring(0, this.cursor)).append(this.pendingText).append(this.text.substring(this.cursor)).toString(), this.width, this.font);
                  // When the caret is inside the text, the drawn caret moves past the pending
                  // character.
                  if(this.displayCaret >= 0) {
                     this.displayCaret = this.cursor + this.pendingText.length();
                  }
               }
            }

            return key != -5;
         } else {
            // The refused case from the check above: commit, end the window and pass the key on.
            this.commitPending();
            this.pressCount = 0;
            this.multitapTimer = 0;
            return false;
         }
      }
   }

   /**
    * In a non-numeric mode, holding a digit sets the pending character to the last entry of its
    * key and restarts the multi-tap window. Other keys act on the lastKey recorded by the press,
    * and only when no multi-tap is pending.
    */
   public final boolean handleKeyRepeated(int key) {
      // A held key keeps the caret visible with a shorter blink.
      this.blinkTimer = 500;
      if(key <= Canvas.KEY_NUM9 && key >= Canvas.KEY_NUM0 && this.inputMode != 3) {
         if(this.text.length() < this.maxLength) {
            this.multitapTimer = 750;
            this.lastKey = key;
            this.cycleIndex = KeymapLoader.selectKeymap(false, this.predictive)[key - 48].length() - 1;
            this.pendingText = KeymapLoader.selectKeymap(false, this.predictive)[key - 48].substring(this.cycleIndex, this.cycleIndex + 1);
            // Re-wraps at once so the held key's character shows at the caret.
            if(this.cursor == -1) {
               this.lines = this.wrapText(new StringBuffer().append(this.text).append(this.pendingText).toString(), this.width, this.font);
            } else {
               this.lines = this.wrapText(new StringBuffer().append(this.text.substring(0, this.cursor)).append(this.pendingText).append(this.text.substring(this.cursor)).toString(), this.width, this.font);
               this.displayCaret = this.cursor + this.pendingText.length();
            }
         }
      } else if(this.multitapTimer == 0) {
         switch(this.lastKey) {
         case -8:
            // delete the word before the cursor
            if(this.cursor == -1) {
               // At the end, a trailing space goes on its own; otherwise text is cut back to just
               // after the last space, e.g. "one two" becomes "one ", and no space at all clears
               // the text.
               if(this.text.endsWith(" ")) {
                  this.text = this.text.substring(0, this.text.length() - 1);
               } else {
                  int wordStart = this.text.lastIndexOf(32) + 1;
                  this.text = this.text.substring(0, wordStart);
               }
            } else {
               int spaceIndex;
               // A space right at the caret is skipped, so the word before it is the one removed.
               if((spaceIndex = this.text.lastIndexOf(32, this.cursor)) == this.cursor) {
                  spaceIndex = this.text.lastIndexOf(32, this.cursor - 1);
               }

               // With no earlier space, everything before the caret is dropped.
               if(spaceIndex < 0) {
                  this.text = this.text.substring(this.cursor);
               } else {
                  // Cuts from that space up to the caret, e.g. "one two three" with caret 7
                  // becomes "one three" with caret 3.
                  this.text = new StringBuffer().append(this.text.substring(0, spaceIndex)).append(this.text.substring(this.cursor)).toString();
               }

               if(spaceIndex > 0) {
                  this.cursor = spaceIndex;
               } else {
                  this.cursor = 0;
               }
            }

            this.lines = this.wrapText(this.text, this.width, this.font);
            this.updateCapitalization();
            break;
         case -4:
            if(this.cursor >= 0) {
               // Jumps to the next space after the caret; with none, indexOf gives -1 and the
               // caret goes to the end.
               this.cursor = this.text.indexOf(32, this.cursor + 1);
            }

            this.updateCapitalization();
            break;
         case -3:
            if(this.cursor == 0 || this.text.length() == 0 && this.cursor == -1) {
               break;
            }

            // Jumps back to the previous space; from the end it uses the last space, and none puts
            // the caret at 0.
            if(this.cursor == -1) {
               this.cursor = this.text.lastIndexOf(32);
            } else if(this.cursor > 0) {
               this.cursor = this.text.lastIndexOf(32, this.cursor - 1);
            }

            if(this.cursor < 0) {
               this.cursor = 0;
            }

            this.updateCapitalization();
            break;
         case -2:
            this.moveLineDown();
            this.updateCapitalization();
            break;
         case -1:
            this.moveLineUp();
            this.updateCapitalization();
            break;
         default:
            // Any other held key is not used.
            return false;
         }
      }

      return true;
   }

   public final void setMaxLength(int limit) {
      // Shortens existing text that is over the new limit and re-wraps it.
      this.maxLength = limit;
      if(this.text.length() > this.maxLength) {
         this.text = this.text.substring(0, this.maxLength);
         this.lines = this.wrapText(this.text, this.width, this.font);
      }

   }

   public final void tick(long elapsed) {
      // An unfocused editor hides the caret and ends the multi-tap window.
      if(!this.focused) {
         this.blinkTimer = -500;
         this.multitapTimer = 0;
      } else {
         // The caret shows while the value is positive and hides down to -500, then the cycle
         // restarts at 500.
         this.blinkTimer = (int)(this.blinkTimer - elapsed);
         if(this.blinkTimer <= -500) {
            this.blinkTimer = 500;
         }

         if(this.multitapTimer > 0) {
            this.multitapTimer = (int)(this.multitapTimer - elapsed);
            // Expiry commits the cycling character, just as a different key press would.
            if(this.multitapTimer <= 0) {
               this.commitPending();
               this.pressCount = 0;
               this.multitapTimer = 0;
            }
         }

         if(this.idleTimer > 0) {
            this.idleTimer = (int)(this.idleTimer - elapsed);
            // Clamped to exactly 0, because handleKeyPressed tests idleTimer for equality with 0.
            if(this.idleTimer <= 0) {
               this.idleTimer = 0;
            }
         }

      }
   }
}
