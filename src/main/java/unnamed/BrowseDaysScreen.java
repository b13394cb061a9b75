package unnamed;

import com.nokia.mid.ui.DirectUtils;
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
import javax.microedition.lcdui.Image;

/* Calendar screen for browsing the current day and two days ahead */
public final class BrowseDaysScreen extends Screen {

    /**
     * Scroll offset in pixels. It is zero or negative and moves the event rows upward.
     */
    private float scrollPos; /* position when scrolling */
    /**
     * Always zero or a negative multiple of the 54 px row height, as set by selectPrevious and
     * selectNext.
     */
    private int targetOffset; /* the position we want the scrolling to reach */
    private CalendarDay days; /* the events to present */
    private String firstLabel = ""; /* label indicating the day */
    private String secondLabel = ""; /* label indicating the day */
    private String thirdLabel = ""; /* label indicating the day */

    private String monthLabel = ""; /* label for the currently displayed month */
    private int highlightedTab = -1; /* highlighted tab, used for setting background image */
    private int refreshCount; /* used for detecting if the view needs repainting */
    private int selectedIndex; /* which event is selected */
    private float lastScrollPos;
    private int lastSelected;
    private int lastRefreshCount;
    private int lastTab;
    private long nextRefreshTime; /* time of the next fetch of calendar info */
    private boolean keyRepeatActive; /* true while a repeat thread moves between days */
    private boolean forceRefresh; /* forces a fetch on the next update */

    private Image eventStrip; /* image containing all the events */

    /* Creates a new calendar screen
     * param host the application data used by the controller */
    public BrowseDaysScreen(ApplicationData host) {
        super(host);
        Log.log("BrowseDaysScreen()", 0);
        selectedIndex = 0;
        // Forced, because days is still null here, so the labels and event strip must be built at
        // least once.
        fetchDays(true);
        // The first periodic refetch happens three seconds after construction.
        nextRefreshTime = System.currentTimeMillis() + 3000L;
    }

    /* Paints the view
     * param g the graphics to draw with*/
    public final void paint(Graphics g) {
        Log.log("BrowseDaysScreen.paint()", 0);
        g.drawImage(images.browseBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawTabs(g);
        drawCurrentTab(g, days);

        /* Draw the month label */
        g.setFont(Fonts.fontMediumBold);
        g.setColor(0xffffff);
        g.drawString(monthLabel, 5, 24, Graphics.LEFT | Graphics.TOP);
    }

    /* Draws the tabs with the labels of the three days */
    private void drawTabs(Graphics g) {
        Log.log("BrowseDaysScreen.drawTabs()", 0);
        g.drawImage(images.browseTabs, 0, 45, Graphics.LEFT | Graphics.TOP);
        g.setFont(Fonts.fontMediumBold);
        g.setColor(0x084975);
        g.drawString(firstLabel, 40, 53, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(secondLabel, 120, 53, Graphics.HCENTER | Graphics.TOP);
        g.drawString(thirdLabel, 200, 53, Graphics.HCENTER | Graphics.TOP);
        // Tab n (1 to 3) puts the highlight at x = 80*n - 12, e.g. 68 for tab 1.
        g.drawImage(images.iconTodayDot1, 80 * highlightedTab - 12, 41, Graphics.LEFT | Graphics.TOP);
    }

    /* Draws the events of the current day inside the list area */
    private void drawCurrentTab(Graphics g, CalendarDay days) {
        Log.log("BrowseDaysScreen.drawCurrentTab()", 0);
        // Rows start one pixel below y 73. A negative scrollPos shifts them up.
        int y = 73 + (int) scrollPos + 1;
        Utils.getInstance().saveClip(g);
        // Limits drawing to the list area from y 74 to 289, so scrolled rows cannot cover the tabs
        // or the arrows.
        g.setClip(0, 74, 240, 215);
        if (days.getEventCount() > 0) {
            // The bar is drawn before the strip. The strip was created with ARGB 0x000000, which
            // has zero alpha, so the bar shows through wherever no row content was drawn.
            g.drawImage(images.browseSelection, 0, y + selectedIndex * 54, Graphics.LEFT | Graphics.TOP);
            if (eventStrip != null) {
                g.drawImage(eventStrip, 0, y, Graphics.LEFT | Graphics.TOP);
            }
            Enumeration e = days.getEvents();
            int index = 0;
            while (e.hasMoreElements()) {
                CalendarEvent event = (CalendarEvent) e.nextElement();
                // Each 54 px row gets a separator along its bottom edge.
                g.drawImage(images.editLine, 0, y + 54, Graphics.LEFT | Graphics.TOP);
                if (index == selectedIndex) {
                    drawSelectedEvent(g, y, event);
                }
                y += 54;
                index++;
            }
        } else {
            g.setColor(0x084975);
            g.drawString(metrics.labels[92], 120, 108, Graphics.HCENTER | Graphics.TOP);
        }
        Utils.getInstance().restoreClip(g);
        // Four 54 px rows (216 px) fill the clip, so arrows appear only when there are more than
        // four events.
        if (days.getEventCount() > 4) {
            // The down arrow is hidden once the selection is in the last two rows, because the
            // view cannot scroll further.
            if (selectedIndex < days.getEventCount() - 2) {
                g.drawImage(images.iconDown, 223, 278, Graphics.LEFT | Graphics.TOP);
            }
            if (selectedIndex > 2) {
                g.drawImage(images.iconUp, 223, 81, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /* Draws the texts of the selected event on top of the selection bar */
    private void drawSelectedEvent(Graphics g, int y, CalendarEvent event) {
        g.setFont(Fonts.fontSmall);
        g.setColor(0xffffff);
        // The white texts sit one pixel left of and above the strip's gray copies of the same
        // event.
        g.drawString(event.contactEmail, 4, y + 11 - 1, Graphics.LEFT | Graphics.TOP);
        if (event.multiDay) {
            g.setColor(0x6a6a6a);
            g.setFont(Fonts.fontSmall);
            g.setColor(0xffffff);
            g.drawString(event.contactName, 144, y + 34 - 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Fonts.fontMedium);
        g.setColor(0xffffff);
        g.drawString(event.groupId, 4, y + 31 - 1, Graphics.LEFT | Graphics.TOP);
    }

    /* Fetch events for the current selected day
     * param forceCheck if events should be fetched even if the days have the same id */
    public final void fetchDays(boolean forceCheck) {
        Log.log("BrowseDaysScreen.fetchDays()", 0);
        CalendarDay oldDays = days;
        days = controller.getSelectedDay();
        // Placeholder identity used when no day was loaded before, so the comparison below still
        // has a string.
        String oldID = "ID";
        if (oldDays != null) {
            oldID = oldDays.toString();
        }
        // The rebuild runs only when forced or when the day's toString changes. Otherwise the
        // periodic refetch leaves everything as it is.
        if (forceCheck || !oldID.equalsIgnoreCase(days.toString())) {
            // Reset before the three checks below, and left at -1 when none of the three shown
            // days is today.
            highlightedTab = -1;
            Calendar calendar = Calendar.getInstance();
            long time = days.timestamp;
            CalendarEvent event;
            int width;
            Enumeration e = days.getEvents();
            while (e.hasMoreElements()) {
                event = (CalendarEvent) e.nextElement();
                // Multi-day events keep the right part of the row free for the end date drawn at x
                // 145.
                width = event.multiDay ? 135 : 230;
                // The groupId, contactEmail and contactName fields are overwritten with display
                // text: the shortened summary, the time label and the end date.
                event.groupId = Utils.shortenString(event.summary, width, Fonts.fontMedium);
                if (event.allDay || event.multiDay) {
                    event.contactEmail = metrics.labels[45];
                } else {
                    event.contactEmail = Utils.getInstance().formatTime(event.startTime, false);
                }
                if (event.multiDay) {
                    event.contactName = Utils.getInstance().formatDate(event.endTime, 160);
                }
            }
            // Pulls the selection back into range after the event count changes. With no events,
            // selectNext leaves it at -1.
            if (selectedIndex >= days.getEventCount()) {
                selectNext();
            } else if (selectedIndex < 0) {
                selectPrevious();
            }
            calendar.setTime(new Date(time));
            monthLabel = metrics.monthNames[calendar.get(Calendar.MONTH)];
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so % 7 maps Saturday to index 0 and
            // Sunday to 1.
            firstLabel = metrics.dayNames[calendar.get(Calendar.DAY_OF_WEEK)%7] + " "
                    + calendar.get(Calendar.DAY_OF_MONTH);
            CalendarDay today = new CalendarDay();
            if (days.isSameDay(today)) {
                highlightedTab = 1;
                firstLabel = Language.getInstance().labels[24];
            }
            // Adds 86,400,000 ms (24 hours), so the second and third tabs show the two following
            // days.
            time = time + 86400000L;
            calendar.setTime(new Date(time));
            secondLabel = metrics.dayNames[calendar.get(Calendar.DAY_OF_WEEK)%7] + " "
                    + calendar.get(Calendar.DAY_OF_MONTH);
            if ((new CalendarDay(time)).isSameDay(today)) {
                highlightedTab = 2;
                secondLabel = Language.getInstance().labels[24];
            }
            time = time + 86400000L;
            calendar.setTime(new Date(time));
            thirdLabel = metrics.dayNames[calendar.get(Calendar.DAY_OF_WEEK)%7] + " "
                    + calendar.get(Calendar.DAY_OF_MONTH);
            if ((new CalendarDay(time)).isSameDay(today)) {
                highlightedTab = 3;
                thirdLabel = Language.getInstance().labels[24];
            }
            // Rows are prerendered only when the day changes, not on every paint.
            buildEventStrip();
            // The bumped count makes isDone report a change, so the new labels and strip get
            // painted.
            ++refreshCount;
            request(1);
        }
    }
    
    /**
     * Renders every event row once into a single 240 x (count*54) image, e.g. 240 x 270 for five
     * events. The strip stays null when the day has no events.
     */
    private void buildEventStrip() {
        int eventHeight = 54;
        int eventCount = days.getEventCount();
        eventStrip = null;
        if (eventCount > 0) {
            eventStrip = DirectUtils.createImage(240,
                    eventCount * eventHeight, 0x000000);
            Graphics g = eventStrip.getGraphics();
            Enumeration e = days.getEvents();
            int index = 0;
            while (e.hasMoreElements()) {
                CalendarEvent event = (CalendarEvent) e.nextElement();
                drawEvent(g, index * eventHeight, event);
                index++;
            }
        }
    }

    /* Draws one event into the event strip at the given y position */
    private void drawEvent(Graphics g, int y, CalendarEvent event) {
        Log.log("BrowseDaysScreen.drawEvent()", 0);
        if (event.multiDay) {
            g.drawImage(images.browseMultiday, 0, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Fonts.fontSmall);
        g.setColor(0x6a6a6a);
        g.drawString(event.contactEmail, 5, y + 11, Graphics.LEFT | Graphics.TOP);
        CalendarInfo[] calendars = controller.getAttendees(event.getAttendees());
        // When every member attends, the default "All" member's icon is shown instead.
        if (controller.hasAllMembers(calendars)) {
            calendars = new CalendarInfo[1];
            calendars[0] = controller.getDefaultMember();
        }
        int length;
        if ((length = calendars.length) > 0 && length <= 3) {
            Utils.getInstance().drawOvalAttendees(calendars, 75, y + 9, g);
        } else if (length > 3) {
            Utils.getInstance().drawRoundAttendees(calendars, 75, y + 9, g);
        }
        if (event.hasReminder) {
            g.drawImage(images.iconClock, 230, y + 6, Graphics.RIGHT | Graphics.TOP);
        }
        if (event.multiDay) {
            g.setColor(0x6a6a6a);
            g.setFont(Fonts.fontSmall);
            g.drawString(event.contactName, 145, y + 34, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Fonts.fontMedium);
        g.setColor(0x6a6a6a);
        g.drawString(event.groupId, 5, y + 31, Graphics.LEFT | Graphics.TOP);
    }

    /* Updates the screen before next paint */
    public final void update() {
        Log.log("BrowseDaysScreen.update()", 0);
        /* handle scrolling */
        /* if offset is only slightly different from current position scroll directly to it
         * otherwise scroll by a factor for lag */
        float difference = targetOffset - scrollPos;
        // Within one pixel the position snaps to the target. Otherwise it moves 20% of the
        // remaining distance per update, e.g. 0 to -54 takes a first step of -10.8.
        if (Math.abs(difference) < 1) {
            scrollPos = targetOffset;
        } else {
            scrollPos += difference * 0.2f;
        }

        long currentTime = System.currentTimeMillis();
        // Refetches every three seconds, or on the next update after a key changed the day.
        if (currentTime > nextRefreshTime || forceRefresh) {
            fetchDays(false);
            forceRefresh = false;
            nextRefreshTime = System.currentTimeMillis() + 3000L;
        }
    }

    /* Checks if the view changed since the last check
     * returns true if the view needs repainting */
    public final boolean isDone() {
        // Reports true once per change and then records the state, so later calls return false
        // until something moves again. Scroll changes under 0.1 px are ignored.
        boolean changed = Math.abs(scrollPos - lastScrollPos) > 0.1;
        changed |= selectedIndex != lastSelected;
        changed |= refreshCount != lastRefreshCount;
        changed |= highlightedTab != lastTab;

        if (changed) {
            lastScrollPos = scrollPos;
            lastSelected = selectedIndex;
            lastRefreshCount = refreshCount;
            lastTab = highlightedTab;
        }
        return changed;
    }

    /* Handles key events
     * param keyCode the key pressed */
    public final void keyPressed(int keyCode) {
        Log.log("BrowseDaysScreen.keyPressed()", 0);
        switch (keyCode) {
            // Keys -1 and -2 move the selection. Keys -3 and -4 change the day.
            case -1:
                selectPrevious();
                break;
            case -2:
                selectNext();
                break;
            case -3:
                controller.gotoPreviousDay();
                // A day change resets the scroll and the selection to the top. forceRefresh makes
                // the next update fetch without waiting three seconds.
                targetOffset = 0;
                scrollPos = 0;
                selectedIndex = 0;
                forceRefresh = true;
                break;
            case -4:
                controller.gotoNextDay();
                targetOffset = 0;
                scrollPos = 0;
                selectedIndex = 0;
                forceRefresh = true;
                break;
        }
    }

    private void selectPrevious() {
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // With more than four events, the selection is kept in the third visible row. The offset
        // is capped at -(count-4)*54 so the last four rows fill the view. For example, with 7
        // events, index 4 gives -108 and index 5 or 6 gives -162.
        if (days.getEventCount() > 4 && selectedIndex >= 2) {
            if (selectedIndex < days.getEventCount()-2) {
                targetOffset = -(selectedIndex-2) * 54;
            } else {
                targetOffset = -(days.getEventCount()-4) * 54;
            }
        } else {
            targetOffset = 0;
        }
        controller.setSelectedEventIndex(selectedIndex);
    }

    private void selectNext() {
        selectedIndex++;
        // With no events this gives -1, and that value is also passed to the controller.
        if (selectedIndex >= days.getEventCount()) {
            selectedIndex = days.getEventCount() - 1;
        }
        if (days.getEventCount() > 4 && selectedIndex >= 2) {
            if (selectedIndex < days.getEventCount()-2) {
                targetOffset = -(selectedIndex-2) * 54;
            } else {
                targetOffset = -(days.getEventCount()-4) * 54;
            }
        } else {
            targetOffset = 0;
        }
        controller.setSelectedEventIndex(selectedIndex);
    }

    /* Handles repeated keys for moving up and down
     * param keyCode the key pressed */
    public final void keyRepeated(int keyCode) {
        Log.log("BrowseDaysScreen.keyRepeated()", 0);
        switch (keyCode) {
            // Held up and down keys repeat like single presses.
            case -2:
            case -1:
                keyPressed(keyCode);
                return;
        }
        // Day keys repeat only while moving toward today. The flag allows just one RefreshThread
        // at a time.
        if (!days.isSameDay(controller.getToday())) {
            long today = controller.getToday().timestamp;
            if (days.timestamp < today && keyCode == -4 ||
                days.timestamp > today && keyCode == -3) {
                if (!keyRepeatActive) {
                    keyRepeatActive = true;
                    new RefreshThread(this, keyCode, today).start();
                }
            }
        }
    }

    /* Gives the repeat thread access to the controller */
    static ApplicationData getController(BrowseDaysScreen screen) {
        return screen.controller;
    }

    /* Called by the repeat thread when it has finished */
    static boolean resetKeyRepeat(BrowseDaysScreen screen, boolean active) {
        // The flag is cleared whatever active is, and the method always returns false.
        screen.keyRepeatActive = false;
        return false;
    }

    /* Performs commands for the screen
     * param cmd the command to perform */
    public final void onCommand(Command cmd) {
        Log.log("BrowseDaysScreen.commandAction()", 0);
        // Command priority serves as the command identifier.
        switch (cmd.getPriority()) {
            case 2:
                // An existing event opens in state 5. An empty day goes to state 15.
                if (days.getEventCount() > 0) {
                    controller.setSelectedEventIndex(selectedIndex);
                    controller.setState(5);
                } else {
                    controller.setState(15);
                }
                break;
            case 1024:
                // A new event starts and ends at 12:00 on the selected day.
                CalendarEvent event = new CalendarEvent();
                event.calendarId = controller.currentCalendar();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(controller.getSelectedDay().toDate());
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 00);
                event.endTime = event.startTime = calendar.getTime().getTime();
                controller.setEditEvent(event);
                if (days.getEventCount() > 0) {
                    controller.setSelectedEventIndex(selectedIndex);
                } else {
                    controller.setSelectedEventIndex(-1);
                }
                controller.setState(6);
                break;
        }
    }

    /* Returns the commands to display for this screen */
    public final Command[] getCommands() {
        Log.log("BrowseDaysScreen.getCommands()", 0);
        // Always three entries. Only the middle one depends on whether the day has events.
        Command[] cmds = new Command[3];
        if (days.getEventCount() > 0) {
            cmds[0] = MenuCommands.getInstance().optionsCommand;
            cmds[1] = MenuCommands.getInstance().openCommand;
            cmds[2] = MenuCommands.getInstance().backCommand;
        } else {
            cmds[0] = MenuCommands.getInstance().optionsCommand;
            cmds[1] = MenuCommands.getInstance().emptyCommand;
            cmds[2] = MenuCommands.getInstance().backCommand;
        }
        return cmds;
    }
}
