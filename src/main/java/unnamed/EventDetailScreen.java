/*
 * Fills an event detail page in two stages. setEvent picks a layout by edit mode, formats the
 * title, dates, reminder and recurrence text, resolves attendees and remindees, and computes how
 * far the page may scroll. keyPressed sets a scroll target at the top or bottom, and update eases
 * scrollPos toward it. isDone reports a repaint when scrollPos moved or a new event was set, and
 * paint draws the rows shifted up by scrollPos inside a clip window.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.CalendarEvent;
import com.sonyericsson.o2calendar.CalendarInfo;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Language;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one event's details as a vertically scrolling page, with two layouts chosen by the
 * controller's edit mode. setEvent must run before paint, because attendees and remindees stay
 * null until it does.
 */
public final class EventDetailScreen extends Screen {
    private int titleColor;
    private int textColor;
    /**
     * Also sets the text width: title lines get the screen width minus two margins, and recurrence
     * lines get the width right of this column minus one margin.
     */
    private int valueX; // x position of the value column
    private int startY;  // y position of event title
    private int marginX; // x-coordinates of left side of screen

    private String startText = "";
    private String dateText = "";
    private String endDateText = "";
    private String reminderText = "";
    private String[] titleLines; // text for title wrapped and split into lines
    private String[] repeatLines; // text for description breaked and split into lines
    private boolean isAllDay;
    private CalendarInfo[] attendees;
    private CalendarInfo[] remindees;

    /**
     * Current offset in pixels; it is a float so that update can ease toward the target in
     * fractions.
     */
    private float scrollPos;
    /**
     * keyPressed only ever sets 0 or maxScroll here.
     */
    private int scrollTarget;
    private int maxScroll; // pixel position to prevent scrolling beyond description
    /**
     * Incremented by every setEvent call so isDone reports new content even when scrollPos is
     * unchanged.
     */
    private int version;
    /**
     * The scroll position and version last reported by isDone; a repaint is reported only when the
     * current values differ from these.
     */
    private float lastScrollPos;
    private int lastVersion;

    public EventDetailScreen(ApplicationData controller) {
        super(controller);

        // View mode defaults; setEvent overwrites colours and positions for the current mode on
        // every call.
        titleColor = 0x5A9F;
        textColor = 0x595959;

        valueX = 75;
        startY = 56;
        marginX = 10;

        titleLines = new String[1];
        titleLines[0] = ""; // init to empty string

        repeatLines = new String[1];
        repeatLines[0] = ""; // init to empty string
    }

    public final void paint(Graphics g) {
        // Paired with restoreClip at the end of paint, so the clip set below does not leak into
        // later drawing.
        Utils.getInstance().saveClip(g);
        
        boolean isViewMode = !controller.isEditMode();

        // Rows scrolled outside this band are cut off: 42 to 290 in view mode, or 32 to the bottom
        // of the screen in edit mode.
        int clipTop =  isViewMode ? 42 : 32;
        int clipBottom = isViewMode ? 290 : getScreenHeight();
        Image topImage = isViewMode ? images.viewBackground : images.widgetActiveBackground;

        g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!isViewMode) {
            g.setFont(Fonts.fontMedium);
            g.setColor(textColor);
            g.drawString("View Event", getScreenWidth()>>1, 6, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, clipTop, getScreenWidth(), clipBottom - clipTop);

        // content moves up as the view scrolls down

        g.setColor(textColor);
        g.setFont(Fonts.fontMedium);

        // With startY 56 and a single title line of height h, the first label is drawn at 69+h,
        // its value at 66+h, and the next label at 109+h.
        int y = this.startY - (int) scrollPos;

        // draw event title
        for (int i=0; i< titleLines.length; i++) {
            g.drawString(titleLines[i],  marginX, y, Graphics.TOP | Graphics.LEFT);
            y+= Fonts.fontMedium.getHeight();
        }

        g.setFont(Fonts.fontSmallBold);
        g.setColor(titleColor);
        // Each label sits 13 pixels below the title, and each value 3 pixels above its label, so
        // later rows step a net 40 pixels.
        g.drawString(metrics.labels[37],  marginX, y +=13, Graphics.TOP | Graphics.LEFT);
        g.setFont(Fonts.fontMedium);
        g.setColor(textColor);

        // all-day and multi-day events show a fixed label instead of the start time
        String startValue = metrics.labels[45];
        if( !isAllDay) startValue = startText;

        g.drawString(startValue, valueX, y -=3, Graphics.TOP | Graphics.LEFT);

        g.setFont(Fonts.fontSmallBold);
        g.setColor(titleColor);
        g.drawString(metrics.labels[38], marginX, y+=43, Graphics.TOP | Graphics.LEFT);
        g.setFont(Fonts.fontMedium);
        g.setColor(textColor);

        g.drawString(dateText, valueX, y -=3, Graphics.TOP | Graphics.LEFT);

        // edit mode has no reminder row
        if( !controller.isEditMode() ) {
            g.setFont(Fonts.fontSmallBold);
            g.setColor(titleColor);
            g.drawString(metrics.labels[91],  marginX, y+=43, Graphics.TOP | Graphics.LEFT);

            g.setFont(Fonts.fontMedium);
            g.setColor(textColor);
            g.drawString(endDateText, valueX, y -=3, Graphics.TOP | Graphics.LEFT);
        }

        if( controller.isEditMode() ) {
            // draw members icon
            g.drawImage(images.iconManWhite, marginX, (y += 40) - 1, Graphics.TOP | Graphics.LEFT);
        } else {
            // draw title "Members"
            g.setFont(Fonts.fontSmallBold);
            g.setColor(titleColor);
            g.drawString("Members",  marginX, y += 40, Graphics.TOP | Graphics.LEFT);
        }

        // No attendees draws nothing; one to three use the oval style, and more than three use the
        // round style.
        int nbrAtt = attendees.length;
        if(nbrAtt > 0 && nbrAtt <= 3) {
            Utils.getInstance().drawOvalAttendees(attendees,valueX,y, g);
        }
        else if( nbrAtt > 3){
            Utils.getInstance().drawRoundAttendees(attendees,valueX,y, g);
        }

        if( !controller.isEditMode() ) {
            g.setFont(Fonts.fontSmallBold);
            g.setColor(titleColor);
            g.drawString(metrics.labels[39], marginX, y += 40, Graphics.TOP | Graphics.LEFT);

            int nbrOrg = remindees.length;
            if(nbrOrg > 0 && nbrOrg <= 3) {
                Utils.getInstance().drawOvalAttendees(remindees,valueX,y, g);
            }
            else if( nbrOrg > 3){
                Utils.getInstance().drawRoundAttendees(remindees,valueX,y, g);
            }

            g.setFont(Fonts.fontMedium);
            g.setColor(textColor);
            g.drawImage(images.iconClock, marginX, y += 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(reminderText, valueX, y, Graphics.TOP | Graphics.LEFT);;

            g.setFont(Fonts.fontSmallBold);
            g.setColor(titleColor);
            g.drawString(metrics.labels[89], marginX, y += 43, Graphics.TOP | Graphics.LEFT);

            g.setFont(Fonts.fontMedium);
            g.setColor(textColor);

            // draw description
            int fontHeight = Fonts.fontMedium.getHeight();
            // Recurrence lines start 3 pixels above their label, like the single-line values.
            y -= 3;
            for (int i=0; i<repeatLines.length; i++) {
                g.drawString(repeatLines[i], valueX, y, Graphics.TOP | Graphics.LEFT);
                y+= fontHeight;
            }
        }

        // draw scrollbar





        if( maxScroll > 0) {

            Image scrollUpImage = controller.isEditMode() ? images.iconUpWhite : images.iconUp;
            Image scrollDownImage = controller.isEditMode() ? images.iconDownWhite : images.iconDown;

            if (scrollPos > 0f) {
                g.drawImage(scrollUpImage, getScreenWidth(), 32, Graphics.TOP | Graphics.RIGHT);
            }
            if (scrollPos < maxScroll) {
                g.drawImage(scrollDownImage, getScreenWidth(), getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        Utils.getInstance().restoreClip(g);
    }

    public final void setEvent(CalendarEvent event) {
        scrollPos = 0;
        scrollTarget = 0;

        // Edit mode keeps this format code and view mode switches to another; both are passed
        // unchanged to formatDate.
        int dateFormat = 768;

        if (controller.isEditMode()) {
            this.titleColor = 0x00FFFFFF;
            this.textColor = 0x00FFFFFF;

            this.valueX = 51;
            this.startY = 47;
            this.marginX = 5;
        } else {
            this.titleColor = 0x5A9F;
            this.textColor = 0x595959;

            this.valueX = 75 + 10;
            this.startY = 56;
            this.marginX = 10;

            dateFormat = 3840;
        }

        // split and wrap title into lines (one entry of string-array for each line)


        titleLines = Utils.breakString(event.summary , getScreenWidth()-2*marginX, Fonts.fontMedium);

        isAllDay = (event.allDay || event.multiDay);

        startText = Utils.getInstance().formatTime(event.startTime, true);
        dateText = Utils.getInstance().formatDate(event.startTime, dateFormat);
        endDateText = Utils.getInstance().formatDate(event.endTime, dateFormat);

        attendees = controller.getAttendees(event.getAttendees());

        // When the event includes every member, a single default member is shown in their place.
        if( controller.hasAllMembers(attendees) ){
            attendees = new CalendarInfo[1];
            CalendarInfo member = controller.getDefaultMember();
            attendees[0] = member;
        }

        remindees = controller.getAttendees(event.getReminderAttendees());

        if (event.hasReminder) {
            // reminderIndex picks an entry of reminderValues, which in turn indexes the label
            // table; events without a reminder show entry 0.
            reminderText = Language.getInstance().labels[event.reminderValues[event.reminderIndex]];
        } else {
            reminderText = Language.getInstance().labels[event.reminderValues[0]];
        }
        version++;
        String repeatText = event.recurrenceTypes[event.recurrenceType];

        if( event.recurrenceType != 0 ){
            // For a recurring event this appends the count and unit, for example "<type> for 3
            // <unit>"; type 0 keeps the bare label.
            repeatText= repeatText + " for " + event.recurrenceCount + " " + event.recurrenceUnits[event.recurrenceType];
        }

        repeatLines = Utils.breakString(Utils.capitalizeFirstChar(repeatText), getScreenWidth()-(valueX+marginX), Fonts.fontMedium);


        int  fontHeight = Fonts.fontMedium.getHeight();
        // nbrPixels down to where we cannot scroll more in text
        if( controller.isEditMode() ) {

            // Edit mode adds a fixed 120 pixels below the title; with startY 47, two 20 pixel
            // lines and a 320 pixel screen, 207 - 320 is negative, so the value is clamped to 0.
            maxScroll = startY + titleLines.length * fontHeight + 120 - getScreenHeight();

        }
        else {
            // The 290 matches the view mode clip bottom; startY 56, one title line, two recurrence
            // lines (20 pixels each) and 250 give 56+20+250+40-290 = 76.
            maxScroll = startY + titleLines.length * fontHeight + 250 +
                (repeatLines.length * fontHeight) - 290;
        }

        if( maxScroll < 0 ){
            maxScroll = 0;
        }
    }

    public final void update() {
        // Each call moves 20% of the remaining gap: from 0 toward 76, scrollPos goes to 15.2, then
        // 27.36, and so on until within 1 pixel.
        float diff = scrollTarget - scrollPos;

        if (Math.abs(diff) < 1) {
            // close enough: snap to the target
            scrollPos = scrollTarget;
            return;
        }
        
        final float smoothFactor = 0.2f;
        scrollPos += diff * smoothFactor;
    }

    public final boolean isDone() {
        // The non-short-circuit | evaluates both tests; a change under 0.1 pixels alone is not
        // reported.
        boolean changed = (0.1 < Math.abs(scrollPos - lastScrollPos))
                | (version != lastVersion);

        // Recording the values makes a given change report true only once, on the first call that
        // sees it.
        if (changed) {
            lastScrollPos = scrollPos;
            lastVersion = version;
        }

        return changed;
    }

    public final Command[] getCommands() {
        Command[] commands = new Command[3];

        commands[0] = MenuCommands.getInstance().editCommand;
        commands[1] = MenuCommands.getInstance().emptyCommand;
        commands[2] = MenuCommands.getInstance().backCommand;

        return commands;
    }

    public final void onCommand(Command cmd) {
        // Dispatches on command priority rather than identity; only priority 3 leads anywhere, to
        // state 9.
        switch (cmd.getPriority()) {

            case 3:
                controller.setState(9);
                break;
            default:
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -2: // down
                // Scrolling jumps the target straight to an end of the page, and update animates
                // the move.
                scrollTarget = maxScroll;
                break;
            case -1: // up
                scrollTarget = 0;
                return;
            default:
        }
    }
}
