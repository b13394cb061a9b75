/*
 * Shows one day as a 24-row hour grid with a column per selected member, drawing each member's
 * events as rounded bars, with three day tabs above and a row of member ovals below.
 * layoutEvents() turns the selected day's events into one RangeList per member in timeSlots, and
 * drawEvents() paints those lists. loadDays() rebuilds the tab and month labels when the selected
 * day changes. update() loads the members once, eases the scroll toward its target and rechecks
 * the day every 3 seconds. Keys move the selected hour or day, and commands open a ListScreen for
 * choosing members or start a new event. isDone() compares counters and snapshots to decide when a
 * repaint is due, and static accessors let a PageLoaderThread reach the private state.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.CalendarDay;
import com.sonyericsson.o2calendar.CalendarEvent;
import com.sonyericsson.o2calendar.CalendarInfo;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Language;
import com.sonyericsson.o2calendar.Log;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class TimeSlotScreen extends Screen {
    private CalendarDay currentDay;
    /**
     * Row of the highlight, kept in 0..23 by keyPressed and reset to 12 when the day changes.
     */
    private int selectedHour = 12;
    /**
     * Target vertical offset in pixels set by updateScroll(); scrollPos is the drawn offset that
     * update() moves toward it.
     */
    private int scrollOffset;
    private float scrollPos;
    /**
     * Time in milliseconds after which update() calls loadDays(false) again.
     */
    private long nextRefresh;
    private String dayLabelLeft = "";
    private String dayLabelCenter = "";
    private String dayLabelRight = "";
    private String monthLabel = "";
    /**
     * 1 to 3 when the left, center or right tab shows today, otherwise -1; drawTabs uses it for
     * the x of the today dot.
     */
    private int selectedTab = -1;
    /**
     * Members shown, one column each; eventColumns and the index stored in each of its TimeSlots
     * refer to positions in this array.
     */
    private CalendarInfo[] timeSlots;
    private RangeList allSlots;
    private RangeList[] eventColumns;
    /**
     * Half the horizontal pitch between member columns; bars are one pixel wider than this and
     * columns are twice this apart.
     */
    private float columnWidth;
    private boolean inSelection;
    private ListScreen selectionScreen;
    private boolean needsLoad = true;
    /**
     * fetchCount and layoutCount only grow; isDone() notices a change by comparing them to their
     * last* copies.
     */
    private int fetchCount;
    private int layoutCount;
    private float lastScroll;
    private int lastSelectedHour;
    private int lastFetchCount;
    private int lastLayoutCount;
    private int lastSelectedTab;
    private boolean lastInSelection;
    /**
     * Stays true from the start of a PageLoaderThread until setFetching clears it, so repeated
     * keys do not start another thread meanwhile.
     */
    private boolean fetching;

    public TimeSlotScreen(ApplicationData model) {
        super(model);

        Log.log("TimeSlotScreen()", 0);

        timeSlots = new CalendarInfo[0];
        nextRefresh = System.currentTimeMillis() + 3000L;
        selectionScreen = new ListScreen(model);
        loadDays(true);
        layoutEvents();
        updateScroll();
        scrollPos = scrollOffset;
    }

    public final void paint(Graphics g) {
        Log.log("TimeSlotScreen.paint()", 0);

        g.drawImage(images.browseBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTabs(g);
        // Restrict drawing to the hour list area
        Utils.getInstance().saveClip(g);
        // This clip, 166 px tall from y 85, lies between the two edit lines drawn at y 83 and 251.
        g.setClip(0, 85, 240, 166);
        drawCurrentTab(g);
        Utils.getInstance().restoreClip(g);
        g.drawImage(images.editLine, 0, 83, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images.editLine, 0, 251, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.setFont(Fonts.fontMediumBold);
        g.drawString(monthLabel, 5, 24, Graphics.TOP | Graphics.LEFT);

        if (inSelection) {
            selectionScreen.paint(g);
        } else {
            drawAttendees(g);
        }
    }

    private void drawTabs(Graphics g) {
        Log.log("TimeSlotScreen.drawTabs()", 0);
        g.drawImage(images.browseTabs, 0, 45, Graphics.TOP | Graphics.LEFT);
        g.setFont(Fonts.fontMediumBold);
        g.setColor(0x084975);
        g.drawString(dayLabelLeft, 40, 53, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(dayLabelCenter, 120, 53, Graphics.TOP | Graphics.HCENTER);
        g.drawString(dayLabelRight, 200, 53, Graphics.TOP | Graphics.HCENTER);
        // The dot's x is 80 * selectedTab - 12: 68, 148 or 228 for tabs 1 to 3, and -92 when no
        // tab is today.
        g.drawImage(images.iconTodayDot1, 80 * selectedTab - 12, 41, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCurrentTab(Graphics g) {
        Log.log("TimeSlotScreen.drawCurrentTab()", 0);
        // Each hour row is 14 px, so 24 rows span 336 px; scrollPos is zero or negative, shifting
        // the grid up.
        final int start = 83 + ((int) (scrollPos));
        int currentY = start;

        g.setFont(Fonts.fontSmallBold);
        g.setColor(0x6A6A6A);
        for (int hour = 0; hour < 24; ++hour) {
            if (hour == selectedHour) {
                g.setColor(0x084975);
                g.fillRect(0, currentY + 1, 70, 14);
                g.setColor(0xFFFFFF);
            } else if (hour == (selectedHour + 1)) {
                g.setColor(0x6A6A6A);
            }
            g.drawImage(images.editLine, 70, currentY, Graphics.TOP | Graphics.LEFT);

            // Only even hours are labelled, in 12-hour form; 14 shows "2:00" plus labels[18],
            // while 0 and 12 keep their value with labels[0].
            if (hour % 2 == 0) {
                String st = null;
                if (hour > 12) {
                    st = "" + (hour - 12) + ":00 " + metrics.labels[18];
                } else {
                    st = "" + hour + ":00 " + metrics.labels[0];
                }
                g.drawString(st, 65, currentY + 1, Graphics.TOP | Graphics.RIGHT);
            }

            currentY += 14;
        }
        drawEvents(83 + ((int) (scrollPos)), g);
        // updateScroll stops scrolling outside hours 6 to 17, so each arrow shows only when rows
        // remain hidden in that direction.
        if (selectedHour < 18) {
            g.drawImage(images.iconDown, 228, 245, Graphics.LEFT | Graphics.TOP);
        }
        if (selectedHour > 6) {
            g.drawImage(images.iconUp, 228, 85, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(images.lineVertical, 70, 83, Graphics.TOP | Graphics.LEFT);
    }

    private void drawEvents(int offset, Graphics g) {
        final int timeWidth = 70;
        // Columns start half a column past the 70 px time area: with 2 members columnWidth is
        // 42.5, so x is 70 + (42 >> 1) = 91, then 176 after adding 85.
        float x = timeWidth + ((int) (columnWidth) >> 1);
        int w = ((int) (columnWidth)) + 1;
        TimeSlot block;

        for (int row = 0; row < eventColumns.length; ++row) {
            for (final Enumeration e = eventColumns[row].elements(); e.hasMoreElements(); ) {
                block = (TimeSlot) e.nextElement();
                if (block.index < timeSlots.length) {
                    g.setColor(timeSlots[block.index].color);

                    int y1 = offset + block.startSlot;
                    int y2 = offset + block.endSlot;

                    // An event with equal start and end gets a fixed 15 px bar; otherwise the bar
                    // spans from startSlot to endSlot inclusive.
                    boolean same = (block.startTime == block.endTime);
                    if (same) {
                        g.fillRoundRect((int) x, y1, w, 15, 10, 10);
                    } else {
                        g.fillRoundRect((int) x, y1, w, (y2 - y1) + 1, 10, 10);
                    }
                }
            }
            x += columnWidth + columnWidth;
        }
    }

    private void drawAttendees(Graphics g) {
        g.drawImage(images.iconMan, 10, 256, Graphics.LEFT | Graphics.TOP);

        Utils.getInstance().drawOvalAttendees(timeSlots, 70, 261, 169, Fonts.fontSmallBold, null, g);
    }

    private int indexOfSlot(String group) {
        int index = -1;

        if (timeSlots != null) {
            for (int i = 0; i < timeSlots.length; ++i) {
                if (timeSlots[i].group.equalsIgnoreCase(group)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Rebuilds the labels only when force is set or the selected day's toString() differs from the
     * previous day's; when there is no previous day, lastId keeps its initial string.
     */
    private void loadDays(final boolean force) {
        Log.log("BrowseDaysScreen.fetchDays()", 0);
        String lastId = "ID";
        final CalendarDay oldDay = currentDay;
        currentDay = controller.getSelectedDay();

        if (oldDay != null) {
            lastId = oldDay.toString();
        }

        if ((force == true) || (lastId.equalsIgnoreCase(currentDay.toString()) == false)) {
            final CalendarDay today = new CalendarDay();
            selectedTab = -1;
            final Calendar cal = Calendar.getInstance();
            long start = currentDay.timestamp;
            cal.setTime(new Date(start));
            monthLabel = metrics.monthNames[cal.get(Calendar.MONTH)];
            // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so % 7 maps Saturday to 0
            // and Sunday to 1 as the dayNames index.
            dayLabelLeft = metrics.dayNames[cal.get(Calendar.DAY_OF_WEEK) % 7] + " " + cal.get(Calendar.DAY_OF_MONTH);
            CalendarDay curDay = new CalendarDay(start);
            if (curDay.isSameDay(today)) {
                selectedTab = 1;
                dayLabelLeft = Language.getInstance().labels[24];
            }
            // The three tabs are the selected day and the next two, stepped by 86400000 ms, one
            // day.
            start += 86400000L;
            cal.setTime(new Date(start));
            dayLabelCenter = metrics.dayNames[cal.get(Calendar.DAY_OF_WEEK) % 7] + " " + cal.get(Calendar.DAY_OF_MONTH);
            curDay = new CalendarDay(start);
            if (curDay.isSameDay(today)) {
                selectedTab = 2;
                dayLabelCenter = Language.getInstance().labels[24];
            }
            start += 86400000L;
            cal.setTime(new Date(start));
            dayLabelRight = metrics.dayNames[cal.get(Calendar.DAY_OF_WEEK) % 7] + " " + cal.get(Calendar.DAY_OF_MONTH);
            curDay = new CalendarDay(start);
            if (curDay.isSameDay(today)) {
                selectedTab = 3;
                dayLabelRight = Language.getInstance().labels[24];
            }

            layoutEvents();

            ++fetchCount;
        }
    }

    private void layoutEvents() {
        final int totalColumns = timeSlots.length;
        // Each member gets a bar plus an equal gap in the 170 px event area: 2 members give 170 /
        // 4 = 42.5 px; with no members the float division gives infinity and no columns are drawn.
        columnWidth = 170.0F / ((float) (totalColumns << 1));
        eventColumns = new RangeList[totalColumns];
        for (int row = 0; row < eventColumns.length; ++row) {
            eventColumns[row] = new RangeList();
        }
        allSlots = new RangeList();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(currentDay.timestamp));
        final Enumeration events = currentDay.getEvents();

        CalendarEvent curEvent = null;
        // eventIndex counts every event, including those with no shown member, so the allSlots
        // tags keep the event's position in getEvents().
        for (int eventIndex = 0; events.hasMoreElements(); ++eventIndex) {
            boolean hasTimeSlot = false;
            curEvent = (CalendarEvent) events.nextElement();
            final String[] participants = curEvent.getAttendees();
            if (participants != null) {
                for (int i = 0; i < participants.length; ++i) {
                    final int index = indexOfSlot(participants[i]);
                    // An event is added to the column of each shown attendee; attendees not in
                    // timeSlots are ignored.
                    if ((index >= 0) && (index < eventColumns.length)) {
                        hasTimeSlot = true;
                        // All-day and multi-day events fill the member's whole day, so their times
                        // are not shown.
                        if ((curEvent.allDay) || (curEvent.multiDay == true)) {
                            eventColumns[index].addRange(new TimeSlot(Utils.toStartOfDay(currentDay.timestamp), Utils.toEndOfDay(currentDay.timestamp), index));
                        } else {
                            eventColumns[index].addRange(new TimeSlot(curEvent.startTime, curEvent.endTime, index));
                        }
                    }
                }
            }
            // allSlots gets each event at most once, with its own start and end even when it is
            // all-day.
            if (hasTimeSlot) {
                allSlots.addRange(new TimeSlot(curEvent.startTime, curEvent.endTime, eventIndex));
            }
        }
        ++layoutCount;
    }

    public final void update() {
        Log.log("TimeSlotScreen.update()", 0);
        if (needsLoad) {
            // Members are read on the first update, so the constructor lays out with none and
            // the events are laid out again here.
            timeSlots = controller.getMembers();
            needsLoad = false;
            layoutEvents();
        }
        // Each update moves the drawn offset 20% of the remaining distance and snaps when under 1
        // px: from 0 toward -28 it goes -5.6, -10.08, and so on.
        float delta = scrollOffset - scrollPos;
        if (Math.abs(delta) < 1.0F) {
            scrollPos = scrollOffset;
        } else {
            scrollPos += delta * 0.2F;
        }
        if (inSelection) {
            selectionScreen.update();
        } else {
            // The day check pauses while the member list is open; loadDays(false) does work only
            // when the selected day has changed.
            final long curTime = System.currentTimeMillis();
            if (curTime > nextRefresh) {
                loadDays(false);
                nextRefresh = (System.currentTimeMillis() + 3000L);
            }
        }
    }

    public final boolean isDone() {
        // Any difference from the last snapshot, or a scroll move above 0.1 px, counts as a
        // change; the snapshot is then updated so the same state is not reported twice.
        boolean changed = selectionScreen.isDone();
        changed |= 0.1 < Math.abs((scrollPos - lastScroll));
        changed |= selectedHour != lastSelectedHour;
        changed |= fetchCount != lastFetchCount;
        changed |= layoutCount != lastLayoutCount;
        changed |= selectedTab != lastSelectedTab;
        changed |= inSelection != lastInSelection;
        if (changed) {
            lastScroll = scrollPos;
            lastSelectedHour = selectedHour;
            lastFetchCount = fetchCount;
            lastLayoutCount = layoutCount;
            lastSelectedTab = selectedTab;
            lastInSelection = inSelection;
        }
        return changed;
    }

    public final void keyPressed(int keyCode) {
        Log.log("TimeSlotScreen.keyPressed()", 0);
        if (inSelection) {
            selectionScreen.keyPressed(keyCode);
            request(1);
        } else {
            switch (keyCode) {
                case -3: {
                    controller.gotoPreviousDay();
                    selectedHour = 12;
                    updateScroll();
                    loadDays(false);
                    // loadDays(false) lays out only when the day changed, so this call redoes the
                    // layout every time.
                    layoutEvents();
                    break;
                }
                case -4: {

                    controller.gotoNextDay();
                    selectedHour = 12;
                    updateScroll();
                    loadDays(false);
                    layoutEvents();
                    break;
                }
                // Keys -1 and -2 move the highlight up or down one hour, clamped to 0 and 23, and
                // recompute the scroll target.
                case -1: {
                    --selectedHour;
                    if (selectedHour < 0) {
                        selectedHour = 0;
                    }
                    updateScroll();
                    break;
                }
                case -2: {

                    ++selectedHour;
                    if (selectedHour > 23) {
                        selectedHour = 23;
                    }
                    updateScroll();
                    break;
                }
            }
        }
    }

    /**
     * Keeps the highlight inside the 166 px view: hours below 6 keep offset 0, hours 6 to 17
     * scroll 14 px per hour past 6 (hour 12 gives -84), and 18 onward stay at -168.
     */
    private void updateScroll() {
        if (selectedHour < 6) {
            scrollOffset = 0;
        } else if (selectedHour < 18) {
            scrollOffset = -((selectedHour - 6) * 14);
        } else {
            scrollOffset = -168;
        }
    }

    public final void keyRepeated(int keyCode) {
        if ((keyCode == -3) || (keyCode == -4)) {
            // On today a held day key does nothing; elsewhere it starts a PageLoaderThread only
            // when the key moves toward today, -4 from an earlier day and -3 from a later one.
            if (currentDay.isSameDay(controller.getToday())) {
                return;
            }
            final long today = controller.getToday().timestamp;
            if (((currentDay.timestamp < today) && (keyCode == -4)) || ((currentDay.timestamp > today) && (keyCode == -3))) {
                if (fetching == false) {
                    fetching = true;
                    new PageLoaderThread(this, keyCode, today).start();
                }
            }
        } else {
            // Any other held key repeats as a single press.
            keyPressed(keyCode);
        }
    }

    public final void onCommand(Command command) {
        Log.log("TimeSlotScreen.commandAction()", 0);

        switch (command.getPriority()) {
            case 8:
            case 9:
                selectionScreen.onCommand(command);
                request(1);
                break;
            case 7:
                // Opens the member list with every member, marking those already shown by matching
                // group ignoring case.
                CalendarInfo[] list = controller.getMembers();
                boolean[] selected = new boolean[list.length];
                for (int i = 0; i < timeSlots.length; ++i) {
                    for (int j = 0; j < list.length; ++j) {
                        if (timeSlots[i].group.equalsIgnoreCase(list[j].group)) {
                            selected[j] = true;
                            break;
                        }
                    }
                }
                selectionScreen.setItems(list, selected, true, true, 255, images.iconMan, metrics.labels[66]);
                inSelection = true;
                request(1);
                break;
            case 1024:
                // Builds a zero-length event at the highlighted hour of the selected day, inviting
                // every shown member, and hands it to the controller before setState(6).
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(controller.getSelectedDay().timestamp));
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                final CalendarEvent event = new CalendarEvent();
                event.calendarId = controller.currentCalendar();
                event.startTime = calendar.getTime().getTime();
                event.endTime = event.startTime;

                for (int i = 0; i < timeSlots.length; ++i) {
                    event.addAttendee(timeSlots[i].group);
                }
                controller.setEditEvent(event);
                controller.setState(6);
                break;
            case 768:
                inSelection = false;
                request(1);
                // Applying the list replaces the shown members and rebuilds the columns, since
                // eventColumns is indexed by timeSlots.
                timeSlots = selectionScreen.getSelectedItems();
                layoutEvents();
                break;
            case 1048576:
                inSelection = false;
                request(1);
                break;
            case 4:
                final Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());

                // set hour
                cal.set(Calendar.HOUR_OF_DAY, selectedHour + 1);

                // get start time
                cal.getTime().getTime();

                break;
            default:
                break;
        }
    }

    public final Command[] getCommands() {
        Log.log("TimeSlotScreen.getCommands()", 0);
        Command[] list;
        // The member list supplies its own commands while open; otherwise options, select and back
        // are offered.
        if (inSelection) {
            list = selectionScreen.getCommands();
        } else {
            list = new Command[3];
            list[0] = MenuCommands.getInstance().optionsCommand;
            list[1] = MenuCommands.getInstance().selectCommand;
            list[2] = MenuCommands.getInstance().backCommand;
        }
        return list;
    }

    ////////// ACCESSORS FOR THE PAGE LOADER //////////////

    static ApplicationData getController(TimeSlotScreen screen) {
        return screen.controller;
    }

    static void loadDays(TimeSlotScreen screen, boolean now) {
        screen.loadDays(now);
    }

    /**
     * fetching is cleared only here, so until this is called with false keyRepeated starts no
     * other loader thread.
     */
    static void setFetching(TimeSlotScreen screen, boolean value) {
        screen.fetching = value;
    }
}
