/*
 * Shows a list of menu entries chosen by a bitmask, anchored to the bottom of the screen over a
 * background image, with a confirmation overlay that can open on top. rebuildItems fills the list
 * and resets the selection and the open flag; keyPressed moves the selection; paint draws the rows
 * and then the overlay. onCommand acts on the command's priority, and getCommands swaps the
 * soft-key set while the overlay is open. The entry classes reach back into the menu through the
 * static accessors at the end.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.CalendarEvent;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Language;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameMenu extends Screen {
    private int selected = 0;
    private Vector items = new Vector();
    private MessageScreen overlay;
    private int scrollY;
    private int startY;
    /**
     * Incremented by every rebuildItems, so isDone reports a change even when the selection and
     * open flag come out the same.
     */
    private int revision;
    /**
     * The three last* fields hold what isDone saw on its previous call.
     */
    private int lastSelected;
    private int lastRevision;
    private boolean open;
    private boolean lastOpen;

    public GameMenu(ApplicationData data) {
        super(data);
        this.overlay = new MessageScreen(data);
        this.open = false;
    }

    public final void onCommand(Command command) {
        CalendarEvent event;
        switch(command.getPriority()) {
        // Priority 4 activates the highlighted entry; on an empty list elementAt throws
        // ArrayIndexOutOfBoundsException.
        case 4:
            ((SoftKey)this.items.elementAt(this.selected)).activate();
            break;
        case 6:
            // Remove the selected event from both lists, then finish the job in the background
            if ((event = this.controller.getSelectedEvent()) != null) {
                this.controller.getSelectedDay().removeEvent(event);
                // Today keeps its own event list, so the event is removed there too only when the
                // selected day is today.
                if (this.controller.getSelectedDay().isSameDay(this.controller.getToday())) {
                    this.controller.getToday().removeEvent(event);
                }

                (new DeleteEventThread(this, event)).start();
            }

            // Every confirmation answer closes the overlay; delete and priority 1280 request 0,
            // priority 3145728 requests 1.
            this.open = false;
            this.request(0);
            break;
        case 1280:
            this.open = false;
            this.request(0);
            break;
        case 3145728:
            this.open = false;
            this.request(1);
        }

    }

    public final Command[] getCommands() {
        Command[] commands;
        if (this.open) {
            (commands = new Command[3])[0] = MenuCommands.getInstance().yesCommand;
            commands[1] = MenuCommands.getInstance().noCommand;
            commands[2] = MenuCommands.getInstance().dismissCommand;
        } else {
            (commands = new Command[2])[0] = MenuCommands.getInstance().okCommand;
            commands[1] = MenuCommands.getInstance().backCommand;
        }

        return commands;
    }

    public final void paint(Graphics graphics) {
        Utils.getInstance().saveClip(graphics);
        // The clip confines the list to a 240x291 area, and it is restored before the overlay
        // paints so the overlay is not held to that area.
        graphics.setClip(0, 0, 240, 291);
        graphics.drawImage(this.images.selectBackground, 0, this.scrollY, Graphics.TOP | Graphics.LEFT);
        int y = this.startY;
        graphics.setFont(Fonts.fontMedium);
        graphics.setColor(6974058);

        // Rows are 24 px apart starting at startY, so with 3 items the labels sit at y 220, 244
        // and 268.
        for(int index = 0; index < this.items.size(); ++index) {
            if (index == this.selected) {
                // The highlight starts 4 px above the text.
                graphics.drawImage(this.images.optionsSelection, 0, y - 4, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawString(((SoftKey)this.items.elementAt(index)).label, 5, y, Graphics.TOP | Graphics.LEFT);
            y += 24;
        }

        Utils.getInstance().restoreClip(graphics);
        if (this.open) {
            this.overlay.paint(graphics);
        }

    }

    public final void keyPressed(int keyCode) {
        switch(keyCode) {
        // Key -2 moves down and -1 moves up, each wrapping at the ends of the list.
        case -2:
            this.selected++;
            if (this.selected >= this.items.size()) {
                this.selected = 0;
            }
            break;
        case -1:
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.items.size() - 1;
            }
        }

    }

    public final void keyRepeated(int keyCode) {
        // Held keys repeat the press, so the selection keeps moving.
        this.keyPressed(keyCode);
    }

    public final void update() {
        if (this.open) {
            this.overlay.update();
        }

    }

    // Reports whether the visible state changed since the previous call
    public final boolean isDone() {
        // The non-short-circuit | evaluates all three comparisons.
        boolean changed = this.selected != this.lastSelected | this.revision != this.lastRevision | this.open != this.lastOpen;
        if (changed) {
            this.lastSelected = this.selected;
            this.lastRevision = this.revision;
            this.lastOpen = this.open;
        }

        return changed;
    }

    // Each bit of the mask enables one menu entry
    public final void rebuildItems(int mask) {
        this.items.removeAllElements();
        // Entries are added in a fixed order, so bit 256 comes before bit 128 in the list.
        if ((mask & 4) > 0) {
            this.items.addElement(new LeftSoftKey(this));
        }

        if ((mask & 1) > 0) {
            this.items.addElement(new MenuItem(this));
        }

        if ((mask & 2) > 0) {
            this.items.addElement(new DayViewMenuItem(this));
        }

        if ((mask & 8) > 0) {
            this.items.addElement(new MenuTabItem(this));
        }

        // The bit-16 entry appears only when an event is selected.
        if ((mask & 16) > 0 && this.controller.getSelectedEvent() != null) {
            this.items.addElement(new MessageMenuItem(this));
        }

        if ((mask & 32) > 0) {
            this.items.addElement(new SettingsMenuItem(this));
        }

        if ((mask & 64) > 0) {
            this.items.addElement(new ResourceItem(this));
        }

        if ((mask & 256) > 0) {
            this.items.addElement(new RightSoftKey(this));
        }

        if ((mask & 128) > 0) {
            this.items.addElement(new ToggleMenuItem(this));
        }

        // Both offsets grow with the item count: with 3 items, scrollY = -(72 + 30) = -102 and
        // startY = 290 - 72 + 2 = 220.
        this.scrollY = -(this.items.size() * 24 + 320 - 290);
        this.startY = 290 - this.items.size() * 24 + 2;
        this.selected = 0;
        this.open = false;
        ++this.revision;
    }

    ////////// ACCESSORS FOR THE MENU ITEMS //////////////

    static ApplicationData getController(GameMenu menu) { return menu.controller; }

    static Language getLanguage(GameMenu menu) { return menu.metrics; }

    /**
     * Entries set this to open the overlay, which changes the commands getCommands returns.
     */
    static void setOpen(GameMenu menu, boolean open) { menu.open = open; }

    static void request(GameMenu menu, int result) { menu.request(result); }
}
