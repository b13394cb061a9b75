/*
 * Displays a centered popup whose text comes from the controller and whose commands come from the
 * controller's message type. update() rewraps the message to the popup width whenever its text
 * changes. paint() draws the popup image and the wrapped lines. The dirty flag is raised by
 * update() and getCommands(), lowered by paint(), and reported by isDone(). Commands are handled
 * by their priority: two values forward to the controller, and any other calls request(0).
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends Screen {
    private Font font;
    private String[] lines;
    /**
     * Starts true so the first isDone() call reports a pending repaint.
     */
    private boolean dirty = true;
    private String lastText = "";

    public MessageScreen(ApplicationData paramApplicationData) {
        super(paramApplicationData);
        font = Fonts.fontMediumBold;
        lines = new String[0];
    }

    public final void onCommand(Command cmd) {
        // The command is chosen by getPriority(), not by identity, so any command sharing a
        // priority takes the same branch.
        switch (cmd.getPriority()) {
            case 6:
                controller.runOnRefresh();
                break;
            case 1280:
                controller.runOnUpdate();
                break;
            default:
                request(0);
                break;
        }
    }

    public final Command[] getCommands() {
        final int flags = controller.getMessageType();

        final Vector commands = new Vector(4);
        // Bits 1, 2, 4 and 8 add ok, yes, no and dismiss, in that order.
        if ((flags & 1) > 0) {
            commands.addElement(MenuCommands.getInstance().okCommand);
        }
        if ((flags & 2) > 0) {
            commands.addElement(MenuCommands.getInstance().yesCommand);
        }
        if ((flags & 4) > 0) {
            commands.addElement(MenuCommands.getInstance().noCommand);
        }
        if ((flags & 8) > 0) {
            commands.addElement(MenuCommands.getInstance().dismissCommand);
        }

        // With no flag bits set the array is empty and copyInto is skipped.
        Command[] actualCommands = new Command[commands.size()];

        if (commands.size() > 0) {
            commands.copyInto(actualCommands);
        }

        // A new command set needs a repaint, so the next isDone() returns true.
        dirty = true;

        return actualCommands;
    }

    public final void paint(Graphics paramGraphics) {
        final int width = getScreenWidth();
        final int centerY = getScreenHeight() >> 1;

        Image img = null;
        if (controller.isEditMode()) {
            img = images.widgetPopup;
        } else {
            img = images.smallPopup;
        }
        // '-' binds tighter than '>>', so this is (width - imgWidth) / 2.
        paramGraphics.drawImage(img, width - img.getWidth() >> 1, centerY - (img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

        paramGraphics.setColor(3368601);
        paramGraphics.setFont(font);

        final int lineHeight = font.getHeight();

        // Centers the text block: with 3 lines of height 20, half the block is 30 px, so the first
        // line starts at centerY - 30.
        final float halfLineCount = ((float) lines.length) / 2.0f;
        final float halfBlockHeight = halfLineCount * lineHeight;
        int currentY = centerY - (int) halfBlockHeight;

        for (int i = 0; i < lines.length; ++i) {
            paramGraphics.drawString(lines[i], width >> 1, currentY, Graphics.TOP | Graphics.HCENTER);

            currentY += lineHeight;
        }

        if (dirty) {
            dirty = false;
        }
    }

    public final void update() {
        final String msg = controller.getMessage();
        // Any change of the text makes it wrap again.
        if (msg.equals(lastText) == false) {
            lastText = msg;

            // The wrap width is the popup width less 10 px, using the same edit-mode choice of
            // image as paint().
            lines = Utils.breakString(lastText, (controller.isEditMode() ? images.widgetPopup : images.smallPopup).getWidth() - 10, font);

            dirty = true;
        }
    }

    public final boolean isDone() {
        return dirty;
    }
}
