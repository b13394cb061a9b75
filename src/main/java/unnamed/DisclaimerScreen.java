/*
 * Shows a disclaimer page that the user accepts with OK or declines with cancel. layoutText picks
 * colours, the header font, the background and a text box size from the controller's edit mode,
 * then wraps one label into lines. keyPressed moves firstLine one line at a time within the
 * wrapped text. paint draws the header, the visible slice of lines and scroll arrows, and clears
 * repaintPending. isDone reports that flag to the caller.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Language;
import com.sonyericsson.o2calendar.Log;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DisclaimerScreen extends Screen {
    /**
     * Null until layoutText runs; drawLines skips drawing while it is null.
     */
    private String[] lines;
    private int lineCount;
    private int visibleLines;
    private int firstLine;
    private Image background;
    private int textColor;
    private Font font;
    private int textY;
    private int textTop;

    /**
     * Starts true so the first paint happens; keyPressed sets it again only when the page actually
     * scrolls.
     */
    private boolean repaintPending = true;

    public DisclaimerScreen(ApplicationData controller) {
        super(controller);
    }

    /**
     * Any command other than cancel creates the "disclaimer" record store and closes it again
     * without writing records. A failure is only logged, and the state change still happens.
     */
    public final void onCommand(Command command) {
        if (command == MenuCommands.getInstance().cancelCommand) {
            controller.setState(1);
        } else {
            try {
                RecordStore store = RecordStore
                    .openRecordStore("disclaimer", true);
                store.closeRecordStore();
            } catch (Exception e) {
                Log.log("Failed to create disclaimer recordstore!", 10);
            }

            // Runs after the try block, so a store failure never blocks leaving the screen.
            controller.setState(12);
        }
    }

    /**
     * Builds a new array on each call, with OK first and cancel second.
     */
    public final Command[] getCommands() {
        Command[] commands = new Command[2];

        commands[0] = MenuCommands.getInstance().okCommand;
        commands[1] = MenuCommands.getInstance().cancelCommand;

        return commands;
    }

    public final void layoutText() {
        int width;
        int height;

        if (controller.isEditMode()) {
            textColor = 0x00FFFFFF;
            font = Fonts.fontMedium;
            background = images.widgetActiveBackground;
            textY = 6;
            textTop = 32;
            width = 190;
            height = 168;
        } else {
            textColor = 0x336699;
            font = Fonts.fontLarge;
            background = images.viewBackground;
            textY = 56;
            textTop = 85;
            width = 230;
            height = 200;
        }

        // This local shadows the font field, so wrapping and page height use the small font while
        // the field only styles the header.
        Font font = Fonts.fontSmall;

        lines = Utils.breakString(metrics.labels[72], width, font);
        lineCount = lines.length;
        // Integer division drops a partial last line; with a 200 pixel box and a 16 pixel font,
        // 200 / 16 gives 12 whole lines.
        visibleLines = height / font.getHeight();
    }

    public final boolean isDone() {
        // True only between a scroll or first display and the next paint.
        return repaintPending;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor( textColor );

        if (font != null) {
            g.setFont(font);
        }

        g.drawString(Language.getInstance().labels[71],
            5, textY, Graphics.TOP | Graphics.LEFT);
        drawLines(g, Fonts.fontSmall, textColor, 5, textTop);

        // Arrows appear only when the text is longer than one page; edit mode uses the white
        // variants.
        if( lineCount > visibleLines ) {

            Image scrollUpImage = controller.isEditMode() ? images.iconUpWhite : images.iconUp;
            Image scrollDownImage = controller.isEditMode() ? images.iconDownWhite : images.iconDown;

            if (firstLine > 0) {
                g.drawImage(scrollUpImage, getScreenWidth(), textTop, Graphics.TOP | Graphics.RIGHT);
            }

            if (firstLine + visibleLines < lineCount) {
                g.drawImage(scrollDownImage, getScreenWidth(), getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }


        repaintPending = false;
    }

    // draws the visible part of the wrapped text, starting at firstLine
    private void drawLines(Graphics g, Font textFont, int color, int x, int y) {
        // The range check keeps the lines[line] reads in bounds even if firstLine was left out of
        // range by a layout change.
        if (lines != null && textFont != null && g != null && lineCount > 0
                && firstLine < lineCount && firstLine >= 0) {
            g.setFont(textFont);
            g.setColor(color);
            for (int line = firstLine; line < firstLine + visibleLines && line < lineCount; line++) {
                g.drawString(lines[line], x, y, Graphics.TOP | Graphics.LEFT);
                y += textFont.getHeight();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
        case -2: // down
            firstLine++;
            // Stops at the last full page, or at the first line when the text fits on one. A
            // repaint is requested only when the first line actually moved.
            if (firstLine > lineCount - visibleLines) {
                // For example, 12 lines with 8 visible cap firstLine at 4, and 5 lines with 8
                // visible give max(0, -3) = 0.
                firstLine = Math.max(0, lineCount - visibleLines);
            } else {
                repaintPending = true;
            }
            break;
        case -1: // up
            firstLine--;
            // Going above the top resets to zero without asking for a repaint.
            if (firstLine < 0) {
                firstLine = 0;
            } else {
                repaintPending = true;
            }
            break;
        default:
        }

    }
}
