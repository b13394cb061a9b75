/*
 * Edits one calendar event on screen. setEvent copies the event's times, repeat rule, reminder and
 * attendee lists into editor fields. paint draws those fields as a scrollable list of typed rows.
 * The key and command handlers change the fields until saveEvent writes them back to the event and
 * starts a SaveThread. update runs once per tick: it eases the scroll, drives the child panel that
 * the selected row uses, and rebuilds the row layout. isDone reports whether anything visible
 * changed since its last call. selectedRow, editing, editField and digitCount hold the shared
 * selection state, and rowTypes[selectedRow] decides which branch of each handler runs. paint, and
 * update outside edit mode, read the event and the arrays that setEvent fills, so setEvent has to
 * run first.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.CalendarEvent;
import com.sonyericsson.o2calendar.CalendarInfo;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Log;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventEditor extends Screen
{
    /**
     * One list panel serves both the attendee row (type 4) and the reminder-attendee row (type 5).
     * A priority-3 command on either row refills it with that row's candidates and selection
     * flags.
     */
    private ListScreen attendeePanel;
    /**
     * saveEvent sets this. While it is true, getCommands offers no commands, and paint and update
     * keep driving optionPanel.
     */
    private boolean saving;
    /**
     * Time of the last nameField.tick. update spaces ticks more than 250 ms apart.
     */
    private long lastTick;
    private boolean allDay;
    /**
     * Number of digits typed so far into the current numeric sub-field. At 0 the next digit starts
     * a new value, and paint uses it to shade the slots still to be filled.
     */
    private int digitCount;
    /**
     * Attendees as CalendarInfo entries. saveEvent stores only their group strings back into the
     * event.
     */
    private CalendarInfo[] attendees;
    private boolean multiDay;
    /**
     * Largest allowed scroll offset, equal to rowCount * rowHeight minus the visible list height.
     * It can be negative when every row fits, and paint then clamps the target to 0 first.
     */
    private int maxScroll;
    /**
     * Scroll offset that paint computes from the selected row. update moves scrollY toward it.
     */
    private int targetScroll;
    /**
     * Sub-field inside the selected row. In the time row, 0 is the hour, 1 the minute, 2 AM/PM and
     * 3 the all-day checkbox. In the repeat row, 0 is the repeat type and 1 the repeat count.
     */
    private int editField;
    private MessageScreen optionPanel;
    private boolean inputUpperCase;
    /**
     * Index into rowTypes. update and advanceRow keep it below rowCount.
     */
    private int selectedRow;
    /**
     * Current scroll offset in pixels. It is a float so the easing in update can move by
     * fractions.
     */
    private float scrollY;
    /**
     * The last* fields are a snapshot taken by isDone. A difference between a live field and its
     * snapshot marks the screen for a repaint.
     */
    private float lastScroll;
    private boolean lastEditing;
    /**
     * Starts true so the first isDone call reports a change. paint clears it, and text input and
     * name ticks set it again.
     */
    private boolean dirty = true;
    private int lastRow;
    private int lastField;
    private int lastDigit;
    /**
     * Format code passed to Utils.formatDate for both date rows. setEvent picks it according to
     * edit mode.
     */
    private int timeFormat = 768;
    private boolean is24Hour;
    private boolean confirmExit;
    /**
     * Set once the user confirms leaving the name empty. Later exits from the name row then skip
     * the empty-name prompt.
     */
    private boolean nameCancelled;
    private boolean editing;
    /**
     * True while a yes/dismiss/no prompt is on screen. getCommands offers those three commands
     * while editing is false.
     */
    private boolean confirming;
    private boolean lastConfirming;
    private boolean isNewEvent;
    /**
     * Date picker for the start-date row (type 2) and the end-date row (type 3). Its result comes
     * back through SetStartDateTask or SetEndDateTask.
     */
    private MonthScreen datePicker;
    /**
     * Six frame images. Indices 0–2 are the plain left cap, middle tile and right cap; indices 3–5
     * are the highlighted set, as read by drawHighlightBar.
     */
    private Image[] frameImages;
    private int lastHour;
    private int lastMinute;
    private boolean lastAm;
    private int lastRepeatCount;
    private int lastRepeatIndex;
    private int lastReminder;
    private FramedItem nameField;
    /**
     * Maps each visible row index to a row type from 0 to 7, matching the cases in paint. update
     * rebuilds it on every call, and entries at or beyond rowCount are ignored.
     */
    private int[] rowTypes;
    private CalendarEvent event;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;
    /**
     * Meaningful only in 12-hour mode. It is true for hours from midnight up to noon, as set in
     * setEvent.
     */
    private boolean startAm;
    private int endYear;
    private int endMonth;
    private int endDay;
    private int endHour;
    private int endMinute;
    private boolean endAm;
    private int repeatCount;
    /**
     * Index into event.recurrenceTypes. 0 means no repeat: the count is then hidden, and saveEvent
     * stores a count of 1.
     */
    private int repeatIndex;
    /**
     * Width of the widest repeat-type string. The highlight bar keeps one width whichever option
     * is shown.
     */
    private int repeatWidth;
    /**
     * Index into event.reminderValues. saveEvent treats 0 as no reminder.
     */
    private int reminderIndex;
    private int reminderWidth;
    private CalendarInfo[] reminders;
    /**
     * Number of rows in use: 4 in edit mode, otherwise 6, 7 or 8 depending on the attendee and
     * reminder lists (see update).
     */
    private int rowCount;

    /**
     * The initial layout values equal the non-edit-mode set that setEvent assigns. setEvent
     * overwrites them all in either mode.
     */
    private int textColor = 0x5a9f, accentColor = 0x595959;
    private int topY = 42, viewBottom = 290;
    private int rowHeight = 48, rowPadding = 15;
    private int valueX = 75, iconX = 196, labelX = 180;
    
    private int iconOffset = 6, textOffset = 15;

    /**
     * Creates the child panels once. rowTypes is filled with type 1 only until the first update
     * replaces it with the real layout.
     */
    public EventEditor(ApplicationData applicationData)
    {
        super(applicationData);
        frameImages = images.textfields;
        nameField = new FramedItem(Fonts.fontMedium, frameImages);
        // The hint also becomes the event summary in saveEvent when the name is left empty.
        nameField.setHint(metrics.labels[53]);
        nameField.setMaxLength(100);
        attendeePanel = new ListScreen(applicationData);
        optionPanel = new MessageScreen(applicationData);
        datePicker = new MonthScreen(applicationData);
        lastTick = System.currentTimeMillis();
        selectedRow = 0;
        rowTypes = new int[8];
        for(int r = 0; r < 8; r++)
            rowTypes[r] = 1;
    }

    public final void paint(Graphics graphics)
    {
        boolean editMode = controller.isEditMode();
        // While a date row is open in edit mode, only the date picker is drawn. The list and
        // background are skipped entirely.
        boolean editingDate = editing && (rowTypes[selectedRow] == 2 || rowTypes[selectedRow] == 3);
        Utils.getInstance().saveClip(graphics);
        if(!editingDate || !editMode)
        {
            graphics.drawImage(editMode ? images.widgetActiveBackground : images.editBackground, 0, 0, 20);
            if(editMode)
            {
                graphics.setFont(Fonts.fontMedium);
                graphics.setColor(accentColor);
                graphics.drawString(isNewEvent ? "New Event" : "Edit Event", getScreenWidth() >> 1, 6, 17);
            }
            // Clips row drawing to the band from topY to viewBottom, so scrolled rows cannot draw
            // over the title or below the list.
            graphics.setClip(0, topY, getScreenWidth(), viewBottom - topY);
            // i is the top y of row 0 after scrolling. The selection bar and separator lines are
            // positioned from it.
            int i = topY - (int)scrollY;
            if(!editMode)
            {
                for(int j = 1; j < rowCount; j++)
                    graphics.drawImage(images.editLine, 0, i + j * rowHeight, 20);

            }
            // In edit mode the selection bar is drawn only while the widget is expanded.
            if(!editMode || controller.isWidgetExpanded())
            {
                int k = selectedRow * rowHeight;
                if(!editMode)
                {
                    // Outside edit mode the target centres the selected row. With selectedRow 5: k
                    // = 5*48 − 4 = 236, and target = 42 + 236 − 145 = 133, which is within the 136
                    // maximum for 8 rows. With selectedRow 2 the result is −11, clamped to 0.
                    k -= 4;
                    targetScroll = (topY + k) - (viewBottom >> 1);
                    if(targetScroll < 0)
                        targetScroll = 0;
                    else
                    if(targetScroll > maxScroll)
                        targetScroll = maxScroll;
                }
                graphics.drawImage(editMode ? images.activeSelectionBlueFat : images.editSelected, 0, i + k, 20);
            }
            // l is the text y of the current row: the row top plus rowPadding. Each row adds
            // rowHeight to it.
            int l = i + rowPadding;
            String s = "";
            // Any exception while drawing rows is caught. s names the row being drawn, for the
            // console line, and the remaining rows are skipped.
            try
            {
                for(int row = 0; row < rowCount; row++)
                {
                    switch(rowTypes[row])
                    {
                        case 0: // Event Name/Summary
                            s = "SUMMARY";
                            graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[88], 5, l + 3, 20);
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            // While the name is being edited, the clip is widened to the full
                            // width from the top of the screen down to viewBottom. The field may
                            // then draw beyond its row, and restoreClip puts the list clip back.
                            Utils.getInstance().saveClip(graphics);
                            if(editing && rowTypes[selectedRow] == 0)
                                graphics.setClip(0, 0, getScreenWidth(), viewBottom);
                            nameField.layout(valueX, l, (getScreenWidth() - 5) - valueX);
                            nameField.paint(graphics, valueX, l);
                            Utils.getInstance().restoreClip(graphics);
                            break;

                        case 1: // Start time and all-day toggle
						    s = "START";
                            graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[37], 5, l + 3, 20);
                            // A dotted outline marks the checkbox as the focused sub-field when
                            // editField is 3.
                            if(editing && rowTypes[selectedRow] == 1 && editField == 3)
                            {
                                graphics.setStrokeStyle(Graphics.DOTTED);
                                graphics.drawRoundRect(iconX - 1, (l - iconOffset) - 1, images.checkboxEmpty.getWidth() + 1, images.checkboxEmpty.getHeight() + 1, 2, 2);
                                graphics.setStrokeStyle(Graphics.SOLID);
                            }
                            // The empty checkbox is drawn in every case. In all-day mode the check
                            // mark image is drawn over it further down.
                            graphics.drawImage(images.checkboxEmpty, iconX, l - iconOffset, 20);
                            graphics.drawString(metrics.labels[45], labelX, l + textOffset, 20);
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            if(!allDay)
                            {
                                String s1 = "";
                                // Zero-pads to two digits, so hour 7 shows as "07" and minute 5 as
                                // "05".
                                if(startHour < 10)
                                    s1 = s1 + "0";
                                String s2 = s1 + startHour;
                                s1 = "";
                                if(startMinute < 10)
                                    s1 = s1 + "0";
                                String s3 = s1 + startMinute;
                                // Label index 0 is shown when startAm is true, otherwise label 18.
                                s1 = metrics.labels[18];
                                if(startAm)
                                    s1 = metrics.labels[0];
                                // While editing, the sub-fields sit 36 px apart from valueX (hour,
                                // minute, then AM/PM in 12-hour mode). Each text is centred 13 px
                                // into its 30 px bar.
                                int k1 = valueX;
                                if(editing && rowTypes[selectedRow] == 1)
                                {
                                    drawHighlightBar(k1 - 2, l - 2, 30, editField == 0, graphics);
                                    if(editField == 0)
                                    {
                                        // Shades the digit slots not yet typed. With digitCount 0
                                        // the full 26 px is shaded; after one digit only the right
                                        // 13 px is.
                                        graphics.setColor(textColor + 2236962);
                                        graphics.fillRect((k1 + digitCount * 13), l, 26 - digitCount * 13, Fonts.fontMedium.getHeight() - 2);
                                        graphics.setColor(accentColor);
                                    }
                                    graphics.drawString(s2, k1 + 13, l, 17);
                                    k1 += 36;
                                    graphics.drawString(":", (k1 + 13) - 18, l, 17);
                                    drawHighlightBar(k1 - 2, l - 2, 30, editField == 1, graphics);
                                    if(editField == 1)
                                    {
                                        graphics.setColor(textColor + 2236962);
                                        graphics.fillRect((k1 + digitCount * 13), l, 26 - digitCount * 13, Fonts.fontMedium.getHeight() - 2);
                                        graphics.setColor(accentColor);
                                    }
                                    graphics.drawString(s3, k1 + 13, l, 17);
                                    if(!is24Hour)
                                    {
                                        k1 += 36;
                                        drawHighlightBar(k1 - 2, l - 2, 30, editField == 2, graphics);
                                        graphics.drawString(s1, k1 + 13, l, 17);
                                    }
                                    // Up/down arrows appear over hour, minute or AM/PM only. For
                                    // editField 1 they sit at valueX + 9 + 36.
                                    if(editField < 3)
                                        drawArrowPair(((valueX + 13) - 4) + editField * 36, l - 1, graphics);
                                } else
                                {
                                    // Read-only form on one line, e.g. "07:05" followed by the
                                    // AM/PM label in 12-hour mode.
                                    graphics.drawString(s2 + ":" + s3 + (is24Hour ? "" : " " + s1), valueX, l, 20);
                                }
                            } else
                            {
                                graphics.drawString(metrics.labels[45], valueX, l, 20);
                                graphics.drawImage(images.iconCheckfill, iconX + 3, l + 3 - iconOffset, 20);
                            }
                            break;

                        case 2: // Event date
							s = "ON";
                            graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[38], 5, l + 3, 20);
                            // getInstance starts at the current time and only year, month and day
                            // are replaced. The date format decides what of the rest is shown.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(1, startYear);
                            calendar.set(2, startMonth);
                            calendar.set(5, startDay);
                            String dateText = Utils.getInstance().formatDate(calendar.getTime().getTime(), timeFormat);
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            graphics.drawString(dateText, valueX, l, 20);
                        break;
						
						case 3: // End date
						s = "ENDDATE";
							graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[91], 5, l + 3, 20);
                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.set(1, endYear);
                            calendar1.set(2, endMonth);
                            calendar1.set(5, endDay);
                            String endDateText = Utils.getInstance().formatDate(calendar1.getTime().getTime(), timeFormat);
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            graphics.drawString(endDateText, valueX, l, 20);
                        break;
						
						case 4: // Guests/attendees
							s = "ATTENDEES";
							drawAttendeeRow(l, graphics); 						
                        break;
						
						case 5: // Attendees for reminders ONLY
							s = "REMINDEES";
                            drawReminderRow(l, graphics);
						break;
						case 6: // Reminder time
						s = "REMINDER";
							graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[39], 5, l + 3, 20);
                            // reminderValues holds label indices, so reminderIndex selects a label
                            // whose first character is capitalised.
                            String reminderText = Utils.capitalizeFirstChar(metrics.labels[event.reminderValues[reminderIndex]]);
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            if(editing && rowTypes[selectedRow] == 6)
                            {
                                // The bar and arrows are sized from reminderWidth and the text is
                                // centred in it, so the bar does not resize as options cycle.
                                drawHighlightBar(valueX - 2, l - 2, reminderWidth + 4, true, graphics);
                                drawArrowPair(valueX + (reminderWidth >> 1), l, graphics);
                                graphics.drawString(reminderText, valueX + (reminderWidth >> 1), l, 17);
                            } else
                            {
                                graphics.drawString(reminderText, valueX, l, 20);
                            }
                        break;
						case 7: // Repeat rule and repeat count
							s = "REPEAT";
                            graphics.setFont(Fonts.fontSmallBold);
                            graphics.setColor(textColor);
                            graphics.drawString(metrics.labels[89], 5, l + 3, 20);
                            // The count label and unit appear only when a repeat type other than 0
                            // is selected.
                            if(repeatIndex != 0)
                            {
                                graphics.drawString(metrics.labels[90], 157, l + 3, 20);
                                graphics.drawString(event.recurrenceUnits[repeatIndex], 208, l + textOffset, 17);
                            }
                            String repeatText = Utils.capitalizeFirstChar(event.recurrenceTypes[repeatIndex]);
                            if(editing && rowTypes[selectedRow] == 7)
                            {
                                // The type bar is highlighted when editField is 0, and the count
                                // bar at x 193 when editField is 1. The count bar is drawn only
                                // when a repeat is set.
                                drawHighlightBar(valueX - 2, l - 2, repeatWidth + 4, editField == 0, graphics);
                                if(repeatIndex != 0)
                                    drawHighlightBar(193, l - 9, 30, editField == 1, graphics);
                                if(editField == 0)
                                    drawArrowPair(valueX + (repeatWidth >> 1), l, graphics);
                            }
                            graphics.setFont(Fonts.fontMedium);
                            graphics.setColor(accentColor);
                            if(editing && rowTypes[selectedRow] == 7)
                            {
                                graphics.drawString(repeatText, valueX + (repeatWidth >> 1), l, 17);
                            } else
                            {
                                graphics.drawString(repeatText, valueX, l, 20);
                            }
                            if(repeatIndex != 0)
                            {
                                // Same undone-digit shading as the time row, but over the full 26
                                // px count slot.
                                if(editField == 1 && editing && rowTypes[selectedRow] == 7)
                                {
                                    graphics.setColor(textColor + 2236962);
                                    graphics.fillRect(195, l - 9 + 2, 26, Fonts.fontMedium.getHeight() - 2);
                                    graphics.setColor(accentColor);
                                }
                                graphics.drawString("" + repeatCount, 208, (l - 9) + 2, 17);
                            }
                        break;
                    }
                    l += rowHeight;
                }

            }
            catch(java.lang.Exception exception)
            {
                System.out.println("NULL IN " + s);
            }
            Utils.getInstance().restoreClip(graphics);
        }
        // Child overlays are painted last, over the list. At most one is drawn, chosen by the
        // attendee rows first, then the date rows, then any prompt.
        if(editing && (rowTypes[selectedRow] == 4 || rowTypes[selectedRow] == 5))
            attendeePanel.paint(graphics);
        else
        if(editingDate)
            datePicker.paint(graphics);
        else
        if(confirming || saving || confirmExit)
            optionPanel.paint(graphics);
        // Clears the dirty flag. isDone still compares the other fields against its snapshot.
        dirty = false;
    }

    /**
     * Draws the up arrow 4 px above the text line and the down arrow 4 px below the medium font
     * height. Edit mode uses the white variants.
     */
    private void drawArrowPair(int x, int y, Graphics graphics)
    {
        Image upArrow = controller.isEditMode() ? images.iconUpWhite : images.iconUp;
        Image downArrow = controller.isEditMode() ? images.iconDownWhite : images.iconDown;
        graphics.drawImage(upArrow, x, (y - 4) - upArrow.getHeight(), 20);
        graphics.drawImage(downArrow, x, y + Fonts.fontMedium.getHeight() + 4, 20);
    }

    /**
     * Draws a bar from a left cap, a tiled middle and a right cap. highlighted switches to frame
     * images 3–5. The middle tiles are clipped to the gap between the caps, so the last tile
     * cannot run under the right cap. The right cap's left edge is x + width minus its own width.
     */
    private void drawHighlightBar(int x, int y, int width, boolean highlighted, Graphics gfx)
    {
        int startIdx = 0;
        if(highlighted)
            startIdx = 3;
        int bodyLeft = x + frameImages[startIdx].getWidth();
        int tileW = frameImages[startIdx + 1].getWidth();
        int tileH = frameImages[startIdx + 1].getHeight();
        int rightEdge = (x + width) - frameImages[startIdx + 2].getWidth();
        gfx.drawImage(frameImages[startIdx], x, y, 20);
        Utils.getInstance().saveClip(gfx);
        gfx.setClip(bodyLeft, y, rightEdge - bodyLeft, tileH);
        for(int sx = bodyLeft; sx <= rightEdge; sx += tileW)
            gfx.drawImage(frameImages[startIdx + 1], sx, y, 20);

        Utils.getInstance().restoreClip(gfx);
        gfx.drawImage(frameImages[startIdx + 2], rightEdge, y, 20);
    }

    private void drawPersonList(CalendarInfo[] persons, int ySlot, Graphics painter)
    {
        // With one to three entries the oval style is used, with more than three the round style,
        // and with none nothing is drawn.
        CalendarInfo[] dropList = persons;
        // When hasAllMembers is true, only the default member is shown in place of the list.
        if(controller.hasAllMembers(persons))
            dropList = new CalendarInfo[] { controller.getDefaultMember() };
        int gap = 0;
		// Outside edit mode the names start 38 px further right, leaving room for the wrapped row
		// label.
		if(!controller.isEditMode())
		gap=38;
        int rightX = valueX + gap;
        int count = dropList.length;
        if(count > 0 && count <= 3)
            Utils.getInstance().drawOvalAttendees(dropList, rightX, ySlot, painter);
        else
        if(count > 3)
            Utils.getInstance().drawRoundAttendees(dropList, rightX, ySlot, painter);
    }

    /**
     * In edit mode the row shows only an icon. Otherwise the attendee label is wrapped to a column
     * (38 + valueX) − 5 px wide, 108 px with the default layout.
     */
    private void drawAttendeeRow(int rowY, Graphics g)
    {
        if(controller.isEditMode())
        {
            g.drawImage(images.iconManWhite, 5, rowY - 1, 20);
        } else
        {
            g.setFont(Fonts.fontSmallBold);
            g.setColor(textColor);
            String[] lines = Utils.breakString(metrics.labels[41], (38 + valueX) - 5, Fonts.fontSmallBold);
            int lineH = Fonts.fontSmallBold.getHeight() - 2;
            // Centres the wrapped lines on the row. For two lines of height h the first starts h/2
            // above rowY + 3; for one line it starts at rowY + 3.
            int startY = (rowY + 3) - (lineH * (lines.length - 1)) / 2;
            // Lines are centred horizontally on the middle of the label column, x 54 with valueX
            // 75.
            int textX = ((38 + valueX) - 5) >> 1;
            for(int li = 0; li < lines.length; li++)
                g.drawString(lines[li].trim(), textX, startY + li * lineH, 17);

        }
        drawPersonList(attendees, rowY, g);
    }

    /**
     * Same wrapped, centred label layout as the attendee row, with a different label and the
     * reminder list. This row is drawn whatever the mode.
     */
    private void drawReminderRow(int rowY, Graphics g)
    {
        g.setFont(Fonts.fontSmallBold);
        g.setColor(textColor);
        String[] lines = Utils.breakString(metrics.labels[42], (38 + valueX) - 5, Fonts.fontSmallBold);
        int lineH = Fonts.fontSmallBold.getHeight() - 2;
        int startY = (rowY + 3) - (lineH * (lines.length - 1)) / 2;
        int textX = ((38 + valueX) - 5) >> 1;
        for(int li = 0; li < lines.length; li++)
            g.drawString(lines[li].trim(), textX, startY + li * lineH, 17);

        drawPersonList(reminders, rowY, g);
    }

    /**
     * Loads an event into the editor and resets scroll, selection and prompt state. createNew
     * controls the title and whether cancelling removes the event again. The editor opens with the
     * name row already in edit mode.
     */
    public final void setEvent(CalendarEvent ev, boolean createNew)
    {
        targetScroll = 0;
        scrollY = 0.0F;
        editField = 0;
        selectedRow = 0;
        editing = false;
        confirming = false;
        confirmExit = false;
        nameCancelled = false;

        // Edit mode uses a white, tighter layout that reaches the bottom of the screen. The else
        // branch restores the defaults from the field declarations.
        if (controller.isEditMode())
        {
            textColor = 0xffffff;
            accentColor = 0xffffff;
            topY = 31;
            viewBottom = getScreenHeight();
            rowHeight = 40;
            rowPadding = 8;
            valueX = 51;
            iconX = 170;
            labelX = 154;
            iconOffset = 5;
            textOffset = 10;
        }
        else
        {
            textColor = 0x5a9f;
            accentColor = 0x595959;
            topY = 42;
            viewBottom = 290;
            rowHeight = 48;
            rowPadding = 15;
            valueX = 75;
            iconX = 196;
            labelX = 180;
            iconOffset = 6;
            textOffset = 15;
        }
        // Uses rowCount from the previous layout. update at the end of this method recomputes both
        // rowCount and maxScroll.
        maxScroll = (rowCount * rowHeight) - (viewBottom - topY);
        isNewEvent = createNew;
        event = ev;
        is24Hour = Utils.getInstance().uses24HourClock();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new java.util.Date(ev.startTime));
        startYear = calendar.get(1);
        startMonth = calendar.get(2);
        startDay = calendar.get(5);
        startHour = calendar.get(11);
        // Converts 0–23 to 1–12 plus startAm. startAm is true for 00:00–11:59 and false for
        // 12:00–23:59, and saveEvent applies the exact inverse. Examples: 0 becomes 12 with the
        // flag true; 15 becomes 3 with the flag false. Any change here must change saveEvent and
        // the hour keys to match.
        if(!is24Hour)
        {
            if(startHour == 0)
            {
                startHour = 12;
                startAm = true;
            } else
            if(startHour < 12)
                startAm = true;
            else
			if(startHour == 12)
			startAm = false;
			else
            {
                startHour -= 12;
                startAm = false;
            }
        }
        startMinute = calendar.get(12);
        calendar.setTime(new java.util.Date(ev.endTime));
        endYear = calendar.get(1);
        endMonth = calendar.get(2);
        endDay = calendar.get(5);
        endHour = calendar.get(11);
        if(!is24Hour)
        {
            if(endHour == 0)
            {
                endHour = 12;
                endAm = true;
            } else
            if(endHour < 12)
                endAm = true;
            else
			if(endHour == 12)
				endAm = false;
			else
            {
                endHour -= 12;
                endAm = false;
            }
        }
        endMinute = calendar.get(12);
        // Both date rows and the date picker task depend on these date fields, but only the
        // display format changes between modes.
        timeFormat = 768;
		if(!controller.isEditMode())
            timeFormat = 3840;
        // A stored multi-day event opens as all-day, so its time row shows the all-day label
        // instead of a time.
        allDay = ev.allDay || ev.multiDay;
        // The end date never starts earlier than the start date, and multiDay is derived here
        // before any editing.
        clampEndDate();
        repeatCount = ev.recurrenceCount;
        repeatIndex = ev.recurrenceType;
        // Measures the widest repeat type and the widest reminder label once, so the highlight
        // bars in paint keep one width.
        int widest = 0;
        for (String str : ev.recurrenceTypes)
        {
            int w = Fonts.fontMedium.stringWidth(str);
            if(w > widest)
                widest = w;
        }

        repeatWidth = widest;
        widest = 0;
        for (int rv : ev.reminderValues)
        {
            int w = Fonts.fontMedium.stringWidth(metrics.labels[rv]);
            if(w > widest)
                widest = w;
        }

        reminderWidth = widest;
        // getAttendees turns the event's stored attendee data into CalendarInfo arrays. update
        // counts these arrays to build the row layout.
        attendees = controller.getAttendees(ev.getAttendees());
        reminders = controller.getAttendees(ev.getReminderAttendees());
        reminderIndex = ev.reminderIndex;
        nameField.setText(ev.summary);
        // The frame set follows the mode and is shared by the name field and drawHighlightBar.
        frameImages = controller.isEditMode() ? images.textfieldsBlack : images.textfields;
        nameField.setImages(frameImages);
        nameField.setTextColor(accentColor);
        nameField.gainFocus();
        // Together with selectedRow 0 above, this opens the name row in edit mode straight away.
        editing = true;
        update();
        request(1);
    }

    /**
     * One animation step. It eases the scroll, ticks or feeds the active child panel, then
     * rebuilds rowTypes and rowCount from the current mode and lists.
     */
    public final void update()
    {
        // Moves 20% of the remaining gap per step and snaps when closer than 2 px. From 0 toward
        // 100 it goes 20, 36, 48.8, … until it lands on 100.
        float delta = targetScroll - scrollY;
        if(Math.abs(delta) < 2.0F)
            scrollY = targetScroll;
        else
            scrollY += delta * 0.2F;
        if(editing)
        {
            if(rowTypes[selectedRow] == 0)
            {
                if(!controller.isEditMode() || controller.isWidgetExpanded())
                {
                    if(controller.isEditMode())
                        nameField.gainFocus();
                    // Ticks the name field at most every 250 ms. Math.abs also lets a backward
                    // clock jump trigger a tick and reset lastTick.
                    long elapsed = System.currentTimeMillis() - lastTick;
                    if(Math.abs(elapsed) > 250L)
                    {
                        nameField.tick(elapsed);
                        lastTick = System.currentTimeMillis();
                        dirty = true;
                    }
                } else
                {
                    // A collapsed widget in edit mode resets the name field instead of ticking it.
                    nameField.reset();
                }
            } else
            if(rowTypes[selectedRow] == 4 || rowTypes[selectedRow] == 5)
                attendeePanel.update();
            else
			if(rowTypes[selectedRow] == 2 || rowTypes[selectedRow] == 3)
				datePicker.update();
        }
        // Outside edit mode the rows are name, time, start, end, attendees, then optionally
        // reminder attendees (only with attendees) and reminder time (only with reminder attendees
        // too), then repeat. That gives 6, 7 or 8 rows. Empty attendees put repeat at row 5.
        int ri = 5;
		rowTypes[0] = 0;
        rowTypes[1] = 1;
		rowTypes[2] = 2;
        if(controller.isEditMode())
        {
			// Edit mode shows only name, time, date and attendees, so rowCount is 4.
			rowTypes[3] = 4;
            ri = 4;
        } else
        {
            rowTypes[3] = 3;
			rowTypes[4] = 4;
            if(attendees.length > 0)
            {
                rowTypes[5] = 5;
                ri++;
                if(reminders.length > 0)
                {
                    rowTypes[6] = 6;
                    ri++;
                }
            }
            rowTypes[ri] = 7;
            ri++;
        }
        rowCount = ri;
        maxScroll = (rowCount * rowHeight) - (viewBottom - topY);
        // Keeps the selection on a row that exists after the layout shrinks, e.g. when the
        // attendee list is emptied.
        if(selectedRow >= rowCount)
            selectedRow = rowCount - 1;
        if(confirming || saving || confirmExit)
            optionPanel.update();
    }

    /**
     * Returns true when a repaint is needed. It checks the dirty flag, the child panels, and a
     * snapshot of the fields paint depends on, then resnapshots on any change. The end time is not
     * in the snapshot.
     */
    public final boolean isDone()
    {
        boolean done = false;
        done |= dirty;
        done |= attendeePanel.isDone();
        done |= datePicker.isDone();
        done |= (confirming || saving) && optionPanel.isDone();
        // Scroll changes smaller than 0.1 px are ignored, so the eased scroll stops requesting
        // repaints once settled.
        done |= 0.10000000000000001D < Math.abs(scrollY - lastScroll);
        done |= editing != lastEditing;
        done |= confirming != lastConfirming;
        done |= selectedRow != lastRow;
        done |= editField != lastField;
        done |= digitCount != lastDigit;
        done |= startHour != lastHour;
        done |= startMinute != lastMinute;
        done |= startAm != lastAm;
        done |= repeatCount != lastRepeatCount;
        done |= repeatIndex != lastRepeatIndex;
        done |= reminderIndex != lastReminder;
        if(done)
        {
            done = true;
            lastScroll = scrollY;
            lastEditing = editing;
            lastConfirming = confirming;
            lastRow = selectedRow;
            lastField = editField;
            lastDigit = digitCount;
            lastHour = startHour;
            lastMinute = startMinute;
            lastAm = startAm;
            lastRepeatCount = repeatCount;
            lastRepeatIndex = repeatIndex;
            lastReminder = reminderIndex;
        }
        return done;
    }

    /**
     * The offered commands follow the state, in priority order: none while saving, then per row
     * while editing, then the prompt answers, and finally save/edit/cancel for the row list.
     */
    public final Command[] getCommands()
    {
        MenuCommands menucommands = MenuCommands.getInstance();
        Command acommand[];
        if(saving)
            acommand = new Command[0];
        else
        if(editing)
        {
            switch(rowTypes[selectedRow])
            {
            case 0:
                acommand = new Command[2];
                acommand[0] = menucommands.okCommand;
                // Offers the command for the other input mode: the alphabetic command while
                // inputUpperCase is true, the numeric one otherwise.
                if(inputUpperCase)
                    acommand[1] = menucommands.alphabeticCommand;
                else
                    acommand[1] = menucommands.numericCommand;
                break;

            case 1:
                acommand = new Command[1];
                // On the all-day checkbox the command reads select or deselect by the current
                // value. On the time sub-fields it is OK.
                if(editField == 3)
                    if(allDay)
                        acommand[0] = menucommands.deselectCommand;
                    else
                        acommand[0] = menucommands.selectCommand;
                else
                    acommand[0] = menucommands.okCommand;
                break;

            case 2:
            case 3:
                acommand = new Command[2];
                acommand[0] = menucommands.selectCommand;
                acommand[1] = menucommands.dismissCommand;
                break;

            case 4:
            case 5:
                acommand = attendeePanel.getCommands();
                break;

            default:
                acommand = new Command[1];
                acommand[0] = menucommands.okCommand;
                break;
            }
        } else
        if(confirming)
        {
            acommand = new Command[3];
            acommand[0] = menucommands.yesCommand;
            acommand[1] = menucommands.dismissCommand;
            acommand[2] = menucommands.noCommand;
        } else
        if(confirmExit)
        {
            acommand = new Command[2];
            acommand[0] = menucommands.yesCommand;
            acommand[1] = menucommands.noCommand;
        } else
        {
            acommand = new Command[3];
            acommand[0] = menucommands.saveCommand;
            acommand[1] = menucommands.editCommand;
            acommand[2] = menucommands.cancelCommand;
        }
        return acommand;
    }

    /**
     * Dispatches on the command's priority value, not its identity. Each case below handles one
     * priority, and several work on the selected row's type.
     */
    public final void onCommand(Command command)
    {
        switch(command.getPriority())
        {
        case 5:
        case 7:
            // Only the time row's checkbox and the date rows react here. On other rows these
            // priorities do nothing.
            if(editing)
                switch(rowTypes[selectedRow])
                {
                case 1:
                    if(editField == 3)
                    {
                        // Turning all-day on ends editing of the time row and moves to the next
                        // row. Turning it off leaves the row in edit mode at the hour field.
                        allDay = !allDay;
                        if(allDay)
                        {
                            editing = false;
                            advanceRow();
                        }
                        editField = 0;
                        request(1);
                    }
                    break;

                case 2:
                case 3:
                    datePicker.onCommand(command);
                    break;
                }
            break;

        case 6:
            // Answering yes to the empty-name prompt accepts the empty name, so saveEvent will use
            // the hint. nameCancelled stops the prompt from coming back.
            if(confirmExit)
            {
                confirmExit = false;
                nameCancelled = true;
                nameField.reset();
                editing = false;
                editField = 0;
                digitCount = 0;
                request(1);
                advanceRow();
            } else
            {
                try
                {
                    // NumberFormatException from saving is logged and the editor stays as it is.
                    saveEvent();
                }
                catch (NumberFormatException exception)
                {
                    Log.log("Format error while saving.", 10);
                }
            }
            break;

        case 3:
            // Enters edit mode on the selected row and prepares that row's sub-editor.
            editing = true;
            switch(rowTypes[selectedRow])
            {
            case 0:
                nameField.gainFocus();
                break;

            case 1:
                // An all-day time row opens on the checkbox, since the time fields are hidden.
                if(allDay)
                    editField = 3;
                break;

            case 2:
                Calendar calendar = Calendar.getInstance();
                calendar.set(1, startYear);
                calendar.set(2, startMonth);
                calendar.set(5, startDay);
                // The picker is seeded with the current start date. SetStartDateTask receives the
                // chosen date; the end-date case uses SetEndDateTask the same way.
                datePicker.setDate(calendar.getTime().getTime(), new SetStartDateTask(this));
                break;

            case 3:
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(1, endYear);
                calendar1.set(2, endMonth);
                calendar1.set(5, endDay);
                datePicker.setDate(calendar1.getTime().getTime(), new SetEndDateTask(this));
                break;

            case 4:
                CalendarInfo[] members = controller.getMembers();
                boolean[] attending = new boolean[members.length];
                // Marks each member matching an attendee by case-insensitive group. The inner loop
                // stops at the first match, so duplicate groups among members get only the first
                // flag.
                for(int i = 0; i < attendees.length; i++)
                    for(int j = 0; j < members.length; j++)
                    {
                        if(!attendees[i].group.equalsIgnoreCase(members[j].group))
                            continue;
                        attending[j] = true;
                        break;
                    }

                attendeePanel.setItems(members, attending, true, true, controller.isEditMode() ? 0 : 163, controller.isEditMode() ? images.iconManWhite : images.iconMan, metrics.labels[41]);
                break;

            case 5:
                Vector vector = new Vector();
                // Only attendees whose kind is 0 are offered as reminder recipients. Current
                // reminder recipients are then flagged by group as above.
                for(int k = 0; k < attendees.length; k++)
                    if(attendees[k].kind == 0)
                        vector.addElement(attendees[k]);

                CalendarInfo[] candidates = new CalendarInfo[vector.size()];
                vector.copyInto(candidates);
                boolean[] reminded = new boolean[candidates.length];
                for(int i = 0; i < reminders.length; i++)
                    for(int j = 0; j < candidates.length; j++)
                    {
                        if(!reminders[i].group.equalsIgnoreCase(candidates[j].group))
                            continue;
                        reminded[j] = true;
                        break;
                    }

                attendeePanel.setItems(candidates, reminded, true, false, 163, images.iconClock, metrics.labels[42]);
                break;

            case 7:
                validateRepeat();
                break;
            }
            request(1);
            break;

        case 4:
            // Finishes editing the current row. valid becomes false only when validateRepeat has
            // to raise the repeat count.
            boolean valid = true;
            switch(rowTypes[selectedRow])
            {
            case 1:
                clampTime();
                break;

            case 0:
                // Leaving the name empty for the first time opens the empty-name prompt instead of
                // moving on.
                if(nameField.getText().length() == 0 && !nameCancelled)
                {
                    editing = false;
                    controller.setMessage(metrics.labels[23]);
                    confirmExit = true;
                } else
                {
                    nameField.reset();
                }
                break;

            case 7:
                valid = validateRepeat();
                break;
            }
            // Prompt handling: an open prompt is closed, a pending empty-name prompt just
            // repaints, and an invalid repeat count shows a message and opens a prompt. Otherwise
            // the row is closed and the selection moves down one.
            if(!valid || confirming || confirmExit)
            {
                if(confirming)
                {
                    confirming = false;
                } else
                if(confirmExit)
                {
                    request(1);
                } else
                {
                    controller.setMessage(metrics.labels[27]);
                    confirming = true;
                }
            } else
            {
                editing = false;
                editField = 0;
                digitCount = 0;
                request(1);
                advanceRow();
            }
            break;

        case 768:
            if(rowTypes[selectedRow] == 4 || rowTypes[selectedRow] == 5)
            {
                // Changing the attendee list clears the reminder recipients, because those must be
                // chosen from the attendees.
                if(rowTypes[selectedRow] == 4)
                {
                    attendees = attendeePanel.getSelectedItems();
                    reminders = new CalendarInfo[0];
                } else
                {
                    reminders = attendeePanel.getSelectedItems();
                }
                editing = false;
                advanceRow();
                request(1);
            }
            break;

        case 2560: 
            // The two input-mode commands set inputUpperCase and the field's numeric mode to the
            // same value, keeping getCommands in step with the field.
            inputUpperCase = false;
            nameField.setNumericMode(false);
            request(1);
            break;

        case 2304: 
            inputUpperCase = true;
            nameField.setNumericMode(true);
            request(1);
            break;

        case 512:
            try
            {
                saveEvent();
            }
            catch (NumberFormatException exception)
            {
                Log.log("Format error while saving.", 10);
            }
            break;

        case 8:
        case 9:
            // These priorities belong to the attendee panel and are passed on unchanged.
            attendeePanel.onCommand(command);
            request(1);
            break;

        case 1280:
            // Backing out of the empty-name prompt returns to editing the name row.
            if(confirmExit)
            {
                editing = true;
                confirmExit = false;
                request(1);
            } else
            {
                // Cancelling a new event removes it from the selected day and from today's list
                // before the screen is left.
                if(isNewEvent)
                {
                    // A new event was already placed in the selected day's and today's lists, so
                    // cancelling takes it out of both.
                    controller.getSelectedDay().removeEvent(event);
                    controller.getToday().removeEvent(event);
                }
                request(0);
            }
            break;

        case 3145728:
            confirming = false;
            editing = false;
            request(1);
            break;

        case 1048576:
            // Closes an open attendee panel. On any other row this command opens a confirmation
            // prompt with label 86.
            if(editing && (rowTypes[selectedRow] == 4 || rowTypes[selectedRow] == 5))
            {
                editing = false;
                request(1);
            } else
            {
                confirming = true;
                controller.setMessage(metrics.labels[86]);
                request(1);
            }
            break;
        }
    }

    /**
     * Writes the editor fields back into the event, then starts the background save and moves the
     * controller to the event's day. It converts startHour and endHour in place to 0–23, so the
     * fields no longer hold the 12-hour values afterwards.
     */
    private void saveEvent()
    {
        Calendar calendar = Calendar.getInstance();
        // Starts from the current time, so seconds and milliseconds keep the current clock values;
        // only date, hour and minute are set.
        calendar.setTime(new java.util.Date());
        calendar.set(1, startYear);
        calendar.set(2, startMonth);
        calendar.set(5, startDay);
        // All-day events are stored as 9:00 to 17:00 on their dates.
        if(allDay)
        {
            startHour = 9;
            startMinute = 0;
        } else 
		if(!is24Hour)
        {
            // The inverse of the conversion in setEvent: 12 with the AM flag becomes 0, and a PM
            // hour other than 12 gets 12 added, e.g. 3 PM becomes 15.
            if(startAm)
            {
                if(startHour == 12)
                    startHour = 0;
            } else
            if(startHour != 12)
                startHour += 12;
        }
        calendar.set(11, startHour);
        calendar.set(12, startMinute);
        long startTime = calendar.getTime().getTime();
        event.startTime = startTime;
        calendar.set(1, endYear);
        calendar.set(2, endMonth);
        calendar.set(5, endDay);
        if(allDay)
        {
            endHour = 17;
            endMinute = 0;
        } else
		if(!is24Hour)
        {
            if(endAm)
            {
                if(endHour == 12)
                    endHour = 0;
            } else
            if(endHour != 12)
                endHour += 12;
        }
        calendar.set(11, endHour);
        calendar.set(12, endMinute);
        long endTime = calendar.getTime().getTime();
        event.endTime = endTime;
        // An end time before the start is raised to the start, so the stored event never has a
        // negative length.
        if(event.endTime < event.startTime)
            event.endTime = event.startTime;
        event.allDay = allDay;
        // The flag from clampEndDate is stored in multiDay. setEvent reads it back through
        // "ev.allDay || ev.multiDay".
        event.multiDay = multiDay;
        // With no repeat type the count is stored as 1, whatever was typed into the count field.
        if(repeatIndex != 0)
        {
            event.recurrenceCount = repeatCount;
            event.recurrenceType = repeatIndex;
        } else
        {
            event.recurrenceCount = 1;
            event.recurrenceType = 0;
        }
        String name = nameField.getText();
        if(name.length() <= 0)
            name = nameField.getHint();
        event.summary = name;
        // The event's attendee lists are replaced, not merged, by the group strings of the current
        // selections.
        event.clearAttendees();
        for(int k2 = 0; k2 < attendees.length; k2++)
            event.addAttendee(attendees[k2].group);

        event.clearReminderAttendees();
        for(int l2 = 0; l2 < reminders.length; l2++)
            event.addReminderAttendee(reminders[l2].group);

        event.reminderIndex = reminderIndex;
        // hasReminder follows reminderIndex: index 0 means no reminder.
        if(reminderIndex == 0)
            event.hasReminder = false;
        else
            event.hasReminder = true;
        Log.log("Saving...", 1);
        Log.log(event.toString(), 0);
        // saving hides all commands and keeps the prompt panel drawn until setSaving clears it.
        saving = true;
        request(1);
        SaveThread savethread = new SaveThread(this);
        savethread.start();
        controller.gotoDay(event.startTime, false);
        controller.setState(controller.isEditMode() ? 4 : 11);
    }

    public final void keyPressed(int keyCode)
    {
        // While editing, keys go to the selected row's sub-editor. Otherwise keys -1 and -2 only
        // move the selection up and down.
        if(editing)
        {
            switch(rowTypes[selectedRow])
            {
            case 0:
                // Key -2 leaves the name field. With a name, or after the empty name was accepted,
                // the selection moves down; an empty name opens the prompt instead.
                if(keyCode == -2)
                {
                    editing = false;
                    if(nameCancelled || nameField.getText().length() != 0)
                    {
                        editField = 0;
                        nameField.reset();
                        advanceRow();
                    } else
                    {
                        controller.setMessage(metrics.labels[23]);
                        confirmExit = true;
                    }
                    request(1);
                } else
                {
                    nameField.handleKeyPressed(keyCode);
                    // The mode-switch key differs by platform. After it, inputUpperCase is re-read
                    // from the field so the offered command matches.
                    if(keyCode == (KeymapLoader.isNewPlatform ? Canvas.KEY_POUND : Canvas.KEY_STAR))
                    {
                        inputUpperCase = nameField.isNumericMode();
                        request(1);
                    }
                    dirty = true;
                }
                break;

            case 1:
                switch(keyCode)
                {
                default:
                    break;

                case 48: // '0'
                    enterDigit(0);
                    break;

                case 49: // '1'
                    enterDigit(1);
                    break;

                case 50: // '2'
                    enterDigit(2);
                    break;

                case 51: // '3'
                    enterDigit(3);
                    break;

                case 52: // '4'
                    enterDigit(4);
                    break;

                case 53: // '5'
                    enterDigit(5);
                    break;

                case 54: // '6'
                    enterDigit(6);
                    break;

                case 55: // '7'
                    enterDigit(7);
                    break;

                case 56: // '8'
                    enterDigit(8);
                    break;

                case 57: // '9'
                    enterDigit(9);
                    break;

                // Key -8 is passed as digit −1, which enterDigit treats as deleting the last typed
                // digit.
                case -8: 
                    enterDigit(-1);
                    break;

                // In 12-hour mode, stepping from 12 down to 11 flips startAm, which crosses noon
                // or midnight: 12 with the flag clear (noon) becomes 11 with it set (11:00). Going
                // from 1 down to 0 wraps to 12 without a flip.
                case -2: 
                    if(editField == 0)
                    {
                        startHour--;
                        if(is24Hour)
                        {
                            if(startHour < 0)
                                startHour = 23;
                        } else
						if(startHour == 0)
                        {
                            startHour = 12;
                        } else
						if(startHour == 11)
							startAm = !startAm;
                    } else
					if(editField == 1)
					startMinute = (startMinute + 60 - 1) % 60;
					else
                    if(editField == 2)
                        startAm = !startAm;
                    break;

                // Stepping up from 11 to 12 flips startAm across noon or midnight, e.g. 11 with
                // the flag set becomes 12 with it clear (noon). Going from 12 up wraps to 1
                // without a flip.
                case -1: 
                    if(editField == 0)
                    {
                        startHour++;
                        if(is24Hour)
                        {
                            if(startHour > 23)
                                startHour = 0;
                        } else
						if(startHour == 13)
                        {
                            startHour = 1;
                        } else
						if(startHour == 12)
							startAm = !startAm;
                    } else
					if(editField == 1)
					startMinute = (startMinute + 1) % 60;
					else
                    if(editField == 2)
                        startAm = !startAm;
                    break;

                // Moving right clamps the time and advances the sub-field. In 24-hour mode the
                // AM/PM field 2 is skipped, and the checkbox (3) is the last stop. In 12-hour
                // mode, from 1 it stops at 2.
                case -4: 
                    if(!allDay)
                    {
                        digitCount = 0;
                        clampTime();
                        editField++;
                        if(editField < 3 && (!is24Hour || editField != 2))
                            break;
                        editField = 3;
                        request(1);
                    }
                    break;

                // Moving left stops at the hour field and skips AM/PM in 24-hour mode, e.g. 3 goes
                // to 1. In all-day mode the checkbox stays focused.
                case -3: 
                    if(allDay)
                        break;
                    digitCount = 0;
                    clampTime();
                    editField--;
                    if(editField < 0)
                    {
                        editField = 0;
                    } else
					if(editField == 2)
                    {
                        if(is24Hour)
                            editField = 1;
                        request(1);
                    }
                    break;
                }
                break;

            case 2:
            case 3:
                datePicker.keyPressed(keyCode);
                break;

            case 4:
            case 5:
                attendeePanel.keyPressed(keyCode);
                request(1);
                break;

            case 6:
                switch(keyCode)
                {
                default:
                    break;

                case -1: 
                    // Reminder choices wrap around at both ends, and adding the length before the
                    // step down keeps the modulo from going negative.
                    reminderIndex = (reminderIndex + 1) % event.reminderValues.length;
                    break;

                case -2: 
                    reminderIndex = (reminderIndex + event.reminderValues.length - 1) % event.reminderValues.length;
                    break;
                }
                break;

            case 7:
                switch(keyCode)
                {
                case -1: 
                    if(editField == 0)
                    {
                        // Field 0 cycles the repeat type with wrap-around. Field 1 steps the count
                        // within 2..99.
                        repeatIndex = (repeatIndex + 1) % event.recurrenceTypes.length;
                        break;
                    }
                    repeatCount++;
                    if(repeatCount > 99)
                        repeatCount = 99;
                    break;

                case -2: 
                    if(editField == 0)
                    {
                        repeatIndex = (repeatIndex + event.recurrenceTypes.length - 1) % event.recurrenceTypes.length;
                        break;
                    }
                    repeatCount--;
                    if(repeatCount < 2)
                        repeatCount = 2;
                    break;

                case -4:
                    digitCount = 0;
                    // The count field can only be reached when a repeat type is set.
                    if(repeatIndex != 0)
                    {
                        editField++;
                        if(editField > 0)
                            editField = 1;
                    }
                    break;

                case -3: 
                    digitCount = 0;
                    editField--;
                    if(editField < 0)
                        editField = 0;
                    break;

                case -8: 
                    enterDigit(-1);
                    break;

                case 48: // '0'
                    enterDigit(0);
                    break;

                case 49: // '1'
                    enterDigit(1);
                    break;

                case 50: // '2'
                    enterDigit(2);
                    break;

                case 51: // '3'
                    enterDigit(3);
                    break;

                case 52: // '4'
                    enterDigit(4);
                    break;

                case 53: // '5'
                    enterDigit(5);
                    break;

                case 54: // '6'
                    enterDigit(6);
                    break;

                case 55: // '7'
                    enterDigit(7);
                    break;

                case 56: // '8'
                    enterDigit(8);
                    break;

                case 57: // '9'
                    enterDigit(9);
                    break;
                }
                break;
            }
        } else
        {
            switch(keyCode)
            {
            case -1: 
                selectedRow--;
                if(selectedRow < 0)
                    selectedRow = 0;
                break;

            case -2: 
                advanceRow();
                break;
            }
        }
    }

    /**
     * Only marks the name field for repaint. Other rows react on press.
     */
    public final void keyReleased(int keyCode)
    {
        if(rowTypes[selectedRow] == 0 && editing)
            dirty = true;
    }

    /**
     * Held keys repeat inside the name field. On other rows they replay keyPressed, so a held
     * arrow keeps stepping values or rows.
     */
    public final void keyRepeated(int keyCode)
    {
        if(rowTypes[selectedRow] == 0 && editing)
        {
            nameField.handleKeyRepeated(keyCode);
            dirty = true;
        } else
        {
            keyPressed(keyCode);
        }
    }

    /**
     * Moves the selection down one row and stops at the last row instead of wrapping.
     */
    private void advanceRow()
    {
        selectedRow++;
        if(selectedRow >= rowCount)
            selectedRow = rowCount - 1;
    }

    /**
     * Types digits into the time row (hour and minute) or into the repeat count. Digit −1 deletes.
     * A complete value moves focus on, and invalid digits are ignored.
     */
    private void enterDigit(int digit)
    {
        switch(rowTypes[selectedRow])
        {
        case 1:
            // The AM/PM field and the checkbox take no digits.
            if(editField >= 2)
                break;
            if(digit == -1)
            {
                digitCount--;
                if(digitCount < 0)
                {
                    digitCount = 0;
                    return;
                }
                // Deleting back to one typed digit puts focus on the hour field.
                if(digitCount == 1)
                    editField = 0;
                break;
            }
            if(editField == 0)
            {
                // The first hour digit must be below 3 (24-hour) or 2 (12-hour). It becomes the
                // tens and keeps the old units, e.g. hour 7 then digit 1 gives 17 until the second
                // digit arrives.
                if(digitCount == 0 && digit < (is24Hour ? 3 : 2))
                {
                    startHour = (startHour % 10) + digit * 10;
                    digitCount = 1;
                    break;
                }
                if(digitCount != 1)
                    break;
                int hTen = startHour / 10;
                if(is24Hour)
                {
				// The second digit completes a 24-hour value of 23 or less: after tens 2 only 0–3
				// is accepted. A complete hour moves to the minutes.
				if(hTen < 2 || hTen == 2 && digit < 4)
				{
                startHour = hTen * 10 + digit;
                digitCount = 0;
                editField = 1;
				}
                }
                else
                if(hTen == 0 && digit > 0 || hTen == 1 && digit < 3)
                {
                    startHour = hTen * 10 + digit;
                    digitCount = 0;
                    editField = 1;
                }
				
                break;
            }
            if(editField == 1)
            {
                // The first minute digit must be 0–5 and sets the tens. The second sets the units
                // and moves to AM/PM, or straight to the checkbox in 24-hour mode.
                if(digitCount == 0 && digit < 6)
                {
                    startMinute = (startMinute % 10) + digit * 10;
                    digitCount = 1;
                    break;
                }
                if(digitCount == 1)
                {
                    startMinute = (startMinute / 10) * 10 + digit;
                    digitCount = 0;
                    if(is24Hour)
                    {
                        editField = 3;
                        request(1);
                        break;
                    }
                    editField = 2;
                }
            }
            break;

        case 7:
            // Repeat digits count only on the count field.
            if(editField != 1)
                break;
            if(digit == -1)
            {
                digitCount--;
                // Deleting drops the last digit, e.g. 47 becomes 4. Deleting with nothing typed
                // resets the count to 2.
                repeatCount /= 10;
                if(digitCount < 0)
                {
                    digitCount = 0;
                    repeatCount = 2;
                    return;
                }
                break;
            }
            // A leading 0 is ignored. The first non-zero digit replaces the count, e.g. typing 4
            // gives 4.
            if(digitCount == 0)
            {
                if(digit > 0)
                {
                    repeatCount = digit;
                    digitCount++;
                }
                break;
            }
            if(digitCount <= 0)
            {
                repeatCount = repeatCount * (10 * digitCount) + digit;
                digitCount++;
                break;
            }
            // The second digit appends, e.g. 4 then 7 gives 47. Two digits end editing of the row
            // and move down, since the count holds at most two digits.
            repeatCount = repeatCount * (10 * digitCount) + digit;
            editing = false;
            editField = 0;
            digitCount = 0;
            advanceRow();
            request(1);
            break;
        }
    }

    /**
     * If the end date is before the start date, it is moved onto the start date. multiDay
     * ends true only when the end date is strictly later than the start date. It is false when the
     * dates are equal or when the end date was moved.
     */
    private void clampEndDate()
    {
        // Example: start 10 March and end 8 March makes the end 10 March with multiDay false; an
        // end of 12 March stays unchanged with multiDay true.
        boolean endBeforeStart = false;
        multiDay = true;
        if(endYear < startYear)
            endBeforeStart = true;
        else
        if(endYear == startYear)
            if(endMonth < startMonth)
                endBeforeStart = true;
            else
            if(endMonth == startMonth)
                if(endDay < startDay)
                    endBeforeStart = true;
                else
                if(endDay == startDay)
                    multiDay = false;
        if(endBeforeStart)
        {
            multiDay = false;
            endYear = startYear;
            endMonth = startMonth;
            endDay = startDay;
        }
    }

    /**
     * Brings the start time into range after typing or moving between fields. Minutes outside
     * 0..59 become 0, 24-hour hours are clamped to 0..23, and 12-hour hours to 1..12.
     */
    private void clampTime()
    {
        if(startMinute > 59)
            startMinute = 0;
        else
        if(startMinute < 0)
            startMinute = 0;
        if(is24Hour)
        {
            if(startHour > 23)
                startHour = 23;
            else
            if(startHour < 0)
                startHour = 0;
        } else
        if(startHour > 12)
            startHour = 12;
        else
		if(startHour <= 0)
			startHour = 1;
    }

    /**
     * Raises a repeat count below 2 to 2 and clears the digit state. It returns false in that
     * case, so the caller can show a message and keep the row open.
     */
    private boolean validateRepeat()
    {
        boolean result = true;
        if(repeatCount < 2)
        {
            repeatCount = 2;
            digitCount = 0;
            result = false;
        }
        return result;
    }

    ////////// ACCESSORS FOR THE DATE AND SAVE TASKS //////////////

    static MonthScreen getDatePicker(EventEditor editor) { return editor.datePicker; }

    /**
     * These setters store raw values with no range check. clampEndDate(EventEditor) restores the
     * rule that the end date is not before the start date.
     */
    static void setStartYear(EventEditor editor, int value) { editor.startYear = value; }

    static void setStartMonth(EventEditor editor, int value) { editor.startMonth = value; }

    static void setStartDay(EventEditor editor, int value) { editor.startDay = value; }

    static void setEndYear(EventEditor editor, int value) { editor.endYear = value; }

    static void setEndMonth(EventEditor editor, int value) { editor.endMonth = value; }

    static void setEndDay(EventEditor editor, int value) { editor.endDay = value; }

    static void clampEndDate(EventEditor editor) { editor.clampEndDate(); }

    /**
     * Lets the date tasks close a date row. Setting it false hides the picker, since paint and
     * update only drive it while editing.
     */
    static void setEditing(EventEditor editor, boolean value) { editor.editing = value; }

    static void advanceRow(EventEditor editor) { editor.advanceRow(); }

    static void request(EventEditor editor, int result) { editor.request(result); }

    static boolean isNewEvent(EventEditor editor) { return editor.isNewEvent; }

    static CalendarEvent getEvent(EventEditor editor) { return editor.event; }

    static ApplicationData getController(EventEditor editor) { return editor.controller; }

    /**
     * Clearing this brings the command set back and stops the prompt panel from being drawn for
     * the save.
     */
    static void setSaving(EventEditor editor, boolean value) { editor.saving = value; }
}
