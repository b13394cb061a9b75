package com.sonyericsson.o2calendar;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.BrowseDaysScreen;
import unnamed.DisclaimerScreen;
import unnamed.EventDetailScreen;
import unnamed.EventEditor;
import unnamed.GameMenu;
import unnamed.MessageScreen;
import unnamed.MonthScreen;
import unnamed.TimeSlotScreen;
import unnamed.TodayEventScreen;
import unnamed.WizardScreen;

/**
 * the application widget layout manager
 * controls the active widget layout and sets required callbacks
 */

public final class ScreenHandler extends Canvas implements ProgressListener, ResultCallback, CommandHolder, StateListener, Runnable, CommandListener {
    
    /**
     * Canvas visibility, kept apart from the controller state. Only SHOWING to HIDDEN and HIDDEN
     * to SHOWING also change the controller state (to 2 and 3).
     */
    private static final int STATE_HIDDEN = 1;
    private static final int STATE_OFF_SCREEN = 0;
    private static final int STATE_SHOWING = 2;

    /**
     * Also the longest wait in waitWhilePaused, so a paused loop wakes at least every 30 minutes
     * to check the refresh time.
     */
    private static final int RECONNECT_INTERVAL = 1800000; // 30 minutes

    private final Runnable downloadUpdateAction = new DownloadUpdateRunnable(this);
    private final Runnable signInAction = new SignInRunnable(this);

    private final Runnable applyMonthDateAction = new ApplyMonthDateRunnable(this);
    private final Runnable defaultRepaintAction = new RepaintRunnable(this);

    private BrowseDaysScreen browseDaysScreen;
    private DisclaimerScreen disclaimerScreen;
    private EventEditor eventEditor;
    private WizardScreen wizardScreen;
    private MessageScreen messageScreen;
    private MonthScreen monthView;

    private GameMenu gameMenu;

    private TimeSlotScreen timeSlotScreen;
    private TodayEventScreen todayEventScreen;
    private EventDetailScreen eventDetailScreen;

    /** The previous screen */
    private Screen previousScreen;

    /** The current screen. */
    private Screen screen;

    /**
     * Integer state codes that back returns to. setBack pushes them and goBack pops them; RESUME
     * pops the entry that PAUSE pushed.
     */
    private Stack history;

    /** Array containing the language strings. */
    private String[] strings;

    /** Vector with all the display commands on the current screen */
    private Vector commands;

    private ApplicationData controller;

    /** The display of the midlet in order to show our Canvas. */
    private Display display;

    /** Helper to handle the downloading, if there is a new version. */
    private UpdateDownloader updateDownloader;

    private Thread thread;

    /** Action run to request a repaint. */
    private Runnable repaintAction;

    /**
     * Set by the run loop when screen.isDone() reports a change. Cleared only by a paint that got
     * past the paused/skip check.
     */
    private boolean needsRepaint;

    /** If quit has been called. */
    private boolean shutdown;

    private boolean downloadFinished;

    private boolean searchStarted;

    /** Whether the previous screen is painted underneath the current one. */
    private boolean optionsShown;

    private boolean paused;
    private int state;
    private int spinnerFrame;
    /**
     * Idle backoff in ms, from 50 up to about 3000. Input wakes the loop only once this exceeds
     * 100.
     */
    private long sleepBackoff;
    /**
     * Duration of the last paint, added to the next wait, so slow paints lengthen the pause
     * between loops.
     */
    private long lastPaintTime;
    private long nextRefreshTime;
    private long sleepTime;
    /**
     * Drops exactly one paint. paint clears it whether or not it painted.
     */
    private boolean skipPaint;

    /**
     * Receives addCommand/removeCommand. This is either this canvas or the relay given to
     * showOffScreen.
     */
    private CommandHolder currentCommandListener;

    /**
     * Creates the widget layout manager
     */
    public ScreenHandler(ApplicationData controller) {
        super();

        Log.log("ScreenHandler()", 0);

        this.controller = controller;

        strings = Language.getInstance().labels;

        // Every screen gets this handler before any state change can select it.
        todayEventScreen = new TodayEventScreen(controller);
        todayEventScreen.addRequestListener(this);
        browseDaysScreen = new BrowseDaysScreen(controller);
        browseDaysScreen.addRequestListener(this);
        eventDetailScreen = new EventDetailScreen(controller);
        eventDetailScreen.addRequestListener(this); 
        eventEditor = new EventEditor(controller);
        eventEditor.addRequestListener(this);
        timeSlotScreen = new TimeSlotScreen(controller);
        timeSlotScreen.addRequestListener(this);
        wizardScreen = new WizardScreen(controller);
        wizardScreen.addRequestListener(this);
        gameMenu = new GameMenu(controller);
        gameMenu.addRequestListener(this);
        monthView = new MonthScreen(controller);
        monthView.addRequestListener(this);
        messageScreen = new MessageScreen(controller);
        messageScreen.addRequestListener(this);
        disclaimerScreen = new DisclaimerScreen(controller);
        disclaimerScreen.addRequestListener(this);

        Log.log("Canvas: OFF_SCREEN", 2);

        state = STATE_OFF_SCREEN;
        // Gives paint and the key handlers a target before the first state change. No shown code
        // sets screen back to null.
        screen = messageScreen; // the default screen

        commands = new Vector();

        // Initial command listener.
        currentCommandListener = this;
        this.setCommandListener(this);

        this.repaintAction = defaultRepaintAction;

        updateDownloader = new UpdateDownloader();
        updateDownloader.setListener(this);

        nextRefreshTime = System.currentTimeMillis() + RECONNECT_INTERVAL;

        paused = false;
        needsRepaint = true;
        shutdown = false;
        optionsShown = false;
        searchStarted = false;
        downloadFinished = false;
        history = new Stack();
        // The message state (16) is the first back target.
        history.push(new Integer(16));
        // The message text is set before entering state 16, which shows it through messageScreen.
        this.controller.setMessage(strings[73], 0);
        this.controller.setState(16);
    }

    /**
     * Starts the paint thread. 
     */
    public final void start() {
        // If the thread is null start a new thread.
        if (thread == null) {
            // start() is idempotent. thread is never cleared, so a stopped loop is not restarted.
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    final void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Adds the commands for the current screen to the list
     */
    private void addCommands() {
        Log.log("ScreenHandler.addCommands()", 0);

        // Stale commands are removed before the new ones are recorded, because removeStaleCommands
        // empties the tracking vector. Commands kept from the previous screen are added again; in
        // MIDP that has no effect on a Displayable that already holds them.
        Command commandsToAdd[] = screen.getCommands();

        removeStaleCommands(commandsToAdd);

        int i;
        for (i = 0; i < commandsToAdd.length; ++i) {
            // Keep track of the new one..
            commands.addElement(commandsToAdd[i]);

            // Add the new one.
            currentCommandListener.addCommand(commandsToAdd[i]);
        }
    }

    /**
     * Removes from the current listener every tracked command missing from
     * currentlyVisibleCommands, compared by identity, then clears the tracking list. An empty
     * array removes all of them.
     */
    private void removeStaleCommands(Command currentlyVisibleCommands[]) {
        // Remove those commands that should not be there anymore.
        Command c;
        int i = 0;
        int j;

        for (i = 0; i < commands.size(); ++i) {
            c = (Command)commands.elementAt(i);

            for (j = 0; j < currentlyVisibleCommands.length; ++j) {
                // Is it in the list of the current set?
                if (c == currentlyVisibleCommands[j]) {
                    // It is. Don't remove.
                    break;
                }
            }

            // j reaches the length only when the inner loop found no match.
            if (j == currentlyVisibleCommands.length) {
                // It is not on the list. Remove it.
                currentCommandListener.removeCommand((Command)commands.elementAt(i));
            }
        }

        // Remove all the commands from the list.
        commands.removeAllElements();
    }    

    public final void showNotify() {
        Log.log("ScreenHandler.showNotify()", 2);

        // In edit mode the visibility state is left alone; a paused controller (2) is resumed (3)
        // here instead.
        if (controller.isEditMode()) {
            // In edit mode the following paint is skipped.
            skipPaint = true;

            if (controller.currentState() == 2) {
                controller.setState(3);
            }
        }

        /*
         * If from pause or from initiation.
         */
        if (state == STATE_OFF_SCREEN && !controller.isEditMode()) {
            // Initial.
            Log.log("Canvas: ACTIVE", 2);
            // The first show from OFF_SCREEN does not touch the controller state. Only a return
            // from HIDDEN sends RESUME.
            state = STATE_SHOWING;
        } else if (state == STATE_HIDDEN && !controller.isEditMode()) {
            Log.log("Canvas: ACTIVE", 2);
            state = STATE_SHOWING;
            controller.setState(3);
        }
    }

    public final void hideNotify() {
        Log.log("ScreenHandler.hideNotify()", 2);

        // Only a showing canvas outside edit mode pauses the controller. Repeated hides are
        // ignored.
        if (state == STATE_SHOWING && !controller.isEditMode()) {
            controller.setState(2);
            Log.log("Canvas: HIDDEN", 2);
            state = STATE_HIDDEN;
        }
    }

    /**
     * Method to draw the current screen.
     * @param graphics The Graphics to draw on
     */
    protected final void paint(Graphics graphics) {
        Log.log("ScreenHandler.paint()", 0);

        long currentTime;

        // Nothing is drawn while paused or on the one skipped paint. needsRepaint then stays set.
        if (!paused && !skipPaint) {
            currentTime = System.currentTimeMillis();
            Log.log("paint @ " + currentTime, 1);

            if (screen != null) {
                try {
                    if (!controller.isEditMode()) {
                        // Align the 240x320 layout to the canvas height.
                        int canvasHeight = getHeight();
                        // Screens draw a 240x320 layout. A shorter canvas moves it up by 24,
                        // pushing the top bar rows 0-23 off the top. A taller one aligns it to the
                        // bottom: height 352 translates by 32.
                        if (canvasHeight < 320) {
                            graphics.translate(0, -24);
                        } else if (canvasHeight > 320) {
                            graphics.translate(0, canvasHeight - 320);
                        }
                    }

                    // Paint the previous screen underneath if needed
                    if (optionsShown && previousScreen != null) {
                        // With options or a message shown, the previous screen is drawn first so
                        // the overlay lands on top of it.
                        previousScreen.paint(graphics);
                    }

                    // Call the current screen.
                    screen.paint(graphics);

                    if (!controller.isEditMode()) {
                        // Check if the foreground colour is dark.
                        int currentColor = display.getColor(Display.COLOR_FOREGROUND);
                        // Dark means every RGB component is below 0x7F; for example 0x404040 is
                        // dark and 0x804040 is not. Only then are the bars painted white.
                        boolean isCurrentColorDark =
                                (currentColor & 0xFF) < 0x7F &&
                                ((currentColor >> 8) & 0xFF) < 0x7F &&
                                ((currentColor >> 16) & 0xFF) < 0x7F;

                        // We now paint the infobars as we need.
                        if (isCurrentColorDark) {
                            // White info bars with black separator lines.
                            graphics.setColor(0x00FFFFFF);
                            // Bars cover layout rows 294-319 and 0-23, with separators at 293 and
                            // 24. The translation above applies to them too.
                            graphics.fillRect(0, 294, 240, 26);
                            graphics.fillRect(0, 0, 240, 24);

                            graphics.setColor(0x00000000);
                            graphics.drawLine(0, 24, 240, 24);
                            graphics.drawLine(0, 293, 240, 293);
                        }

                        if (controller.hasPendingRequests()) {
                            // Paint the spinner on top of the current screen.

                            int frame = (spinnerFrame++ % 12);

                            int sx, sy, sw, sh;

                            sw = sh = 20;
                            sx = frame * sw;
                            sy = 0;

                            // Place the spinner in the top right corner, below the info bar.
                            int tx = 220;
                            int ty = 25;

                            try {
                                graphics.drawRegion(ImageCache.getInstance().spinnerSmall, sx, sy, sw, sh, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {
                                Log.log("Caught exception during spinner drawing: " + e.toString(), 10);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.log("Caught exception during paint: " + e.toString(), 10);
                }
            }

            // Cleared even when a screen threw, since the exception is caught above.
            needsRepaint = false;
            lastPaintTime = System.currentTimeMillis() - currentTime;
        }

        // Cleared unconditionally, so one showNotify in edit mode skips exactly one paint.
        skipPaint = false;
    }

    /** 
     * Listener method to handle screen state changes.
     */
    public final void stateChanged(int currentState, int newState) {
        // Each case selects the screen for newState and records in history where back should go. A
        // currentState of 3 (RESUME) or 16 (MESSAGE) usually means returning to a screen that is
        // already prepared, so the setup is skipped.
        Log.log("ScreenHandler.onStateChanged()", 0);

        // Options are hidden on every state change.
        optionsShown = false;

        try {
            switch (newState) {
                case 4:
                    Log.log("ACTIVE", 2);

                    // Clear the history.
                    history.removeAllElements();
                    // STANDBY (0) becomes the only back target.
                    setBack(0);

                    todayEventScreen.setHomeScreenMode(true);
                    screen = todayEventScreen;
                    addCommands();
                    break;

                case 0:
                    Log.log("STANDBY", 2);

                    setBack(newState);
                    todayEventScreen.setHomeScreenMode(false);
                    screen = todayEventScreen;
                    addCommands();
                    // Refresh the list unless resuming or already in standby.
                    if (currentState != 3 && currentState != 0) {
                        GotoTodayThread refreshTodaysListHandler = new GotoTodayThread(this);
                        refreshTodaysListHandler.start();
                    }
                    break;

                case 2:
                    Log.log("PAUSE", 2);

                    // Stores the state being paused so RESUME can pop it. setBack ignores 2 and 3,
                    // so pausing from either pushes nothing.
                    setBack(currentState);
                    break;

                case 3:
                    Log.log("RESUME", 2);

                    // Remove the pause. Set new state.
                    controller.setState(((Integer)history.pop()).intValue());
                    break;

                case 1:
                    // Clean up.
                    Log.log("SHUTDOWN", 2);

                    // The run loop exits after its current iteration.
                    shutdown = true;
                    controller.killAllThreads();

                    // Once a download has finished, the launcher application is left running.
                    if (!downloadFinished) {
                        // Stop the launcher application.
                        Log.log("ApplicationData.killLauncher()", 0);
                        try {
                            // Any failure in the lookup or stop is only logged, and shutdown
                            // continues.
                            ApplicationManager applicationManager = ApplicationManager.getApplicationManager();
                            Application application = applicationManager.getApplication("O2 Calendar", "Sony Ericsson Mobile Communications AB");
                            if (application.isStarted()) {
                                application.stop();
                            }
                            Log.log("Launcher terminated", 1);
                        } catch (Exception e) {
                            Log.log("Failed to kill launcher.", 10);
                        }
                    }
                    break;

                case 12:
                    Log.log("LOGIN", 2);

                    // The login screen is always the final fallback. Clear the history
                    history.removeAllElements();
                    // LOGIN becomes the sole entry, so goBack from here lands on LOGIN again.
                    history.push(new Integer(12));

                    // The wizard keeps its progress when re-entered from itself, from a resume or
                    // from a message.
                    if (currentState != 12 &&
                        currentState != 3 &&
                        currentState != 16) {
                        wizardScreen.reset();
                    }

                    screen = wizardScreen;
                    addCommands();
                    break;

                case 5:
                    Log.log("VIEW_EVENT", 2);

                    // Only a fresh entry loads the selected event. A resume is not excluded here,
                    // so it reloads.
                    if (currentState != 5 && currentState != 16) {
                        setBack(currentState);
                        eventDetailScreen.setEvent(controller.getSelectedEvent());
                    }

                    screen = eventDetailScreen;
                    addCommands();
                    break;

                case 6:
                    Log.log("OPTIONS_MENU", 2);

                    // previousScreen is captured only on a fresh entry, so the menu keeps painting
                    // over the screen it was opened from.
                    if (currentState != 6 &&
                        currentState != 3 &&
                        currentState != 16) {
                        setBack(currentState);

                        // Remember the previous screen.
                        previousScreen = screen;

                        // Rebuild the menu items for the originating screen.
                        if (currentState == 11) {
                            // Menu items depend on the origin: 11 (FULLSCREEN) or 14 (TIME_SLOTS).
                            // Other origins keep the current items.
                            gameMenu.rebuildItems(438);
                        } else if (currentState == 14) {
                            gameMenu.rebuildItems(390);
                        }
                    }

                    optionsShown = true;

                    screen = gameMenu;
                    addCommands();
                    break;

                case 8:

                    Log.log("NEW_EVENT", 2);
                    if (currentState != 8) {
                        // Only HOME (4) is recorded as a back target here.
                        if (currentState == 4) {
                            setBack(4);
                        }
                        if (currentState != 3 &&
                            currentState != 16) {
                            // A new event is created only on a fresh entry, not when returning
                            // from a resume or message. It goes into the selected day's list, and
                            // also into today's list when the selected day is today.
                            CalendarEvent newEvent = controller.getEditEvent();
                            CalendarDay selectedDay = controller.getSelectedDay();

                            // If the selected day is today, also add the
                            // event to today's list.
                            if (selectedDay.isSameDay(new CalendarDay())) {
                                controller.getToday().addEvent(newEvent);
                            }

                            // Also add the event to the list of events for
                            // the selected day.
                            selectedDay.addEvent(newEvent);
                            controller.setEditEvent(newEvent);
                            eventEditor.setEvent(newEvent, true);
                        }
                    }

                    screen = eventEditor;
                    addCommands();
                    break;

                case 9:

                    Log.log("EDIT_EVENT", 2);
                    if (currentState != 9 &&
                        currentState != 3 &&
                        currentState != 16) {
                        eventEditor.setEvent(controller.getSelectedEvent(), false);
                    }

                    screen = eventEditor;
                    addCommands();
                    break;

                case 14:
                    Log.log("TIME_SLOTS", 2);

                    // Back from time slots always goes to FULLSCREEN (11), whatever the origin.
                    if (currentState != 14) {
                        setBack(11);
                    }

                    screen = timeSlotScreen;
                    addCommands();
                    break;

                case 11:
                    Log.log("FULLSCREEN", 2);

                    history.removeAllElements();
                    setBack(controller.getHomeState());

                    // Days are fetched on every entry, including returns from a resume or message.
                    browseDaysScreen.fetchDays(true);

                    screen = browseDaysScreen;
                    addCommands();
                    break;

                case 15:
                    Log.log("MONTH_VIEW", 2);

                    if (currentState != 15 &&
                        currentState != 16) {

                        if (currentState == 6) {
                            // Don't change the last in the history - since it is
                            // set in the previous instance by the options menu.
                        } else {
                            setBack(currentState);
                        }

                        // Returning from the editor (9) keeps the month view's date.
                        if (currentState != 9) {
                            monthView.setDate(controller.getSelectedDay().timestamp, applyMonthDateAction);
                        }
                    }

                    screen = monthView;
                    addCommands();
                    break;

                case 16:
                    Log.log("MESSAGE", 2);

                    if (currentState != 16) {
                        if (currentState == 2) {
                            // Coming from pause, remember the message screen itself.
                            setBack(16);
                        } else {
                            setBack(currentState);
                        }

                        // previousScreen becomes the screen being left, except when previousScreen
                        // already is the message screen, or when it is null and the message screen
                        // itself is current.
                        if (screen != null) {
                            if (previousScreen != null) {
                                if (!previousScreen.equals(messageScreen)) {
                                    previousScreen = screen;
                                }
                            } else {
                                if (!screen.equals(messageScreen)) {
                                    previousScreen = screen;
                                }
                            }
                        }
                    }

                    // The message is shown on top of the previous screen.
                    optionsShown = true;

                    messageScreen.update();
                    screen = messageScreen;
                    addCommands();
                    break;

                case 7:
                    Log.log("DISCLAIMER", 2);

                    // The disclaimer screen is always the final fallback. Clear the history
                    history.removeAllElements();
                    history.push(new Integer(7));

                    disclaimerScreen.layoutText();
                    screen = disclaimerScreen;
                    addCommands();
                    break;

                case 13:
                    Log.log("UPDATE", 2);

                    // Only the first UPDATE starts a search; searchStarted is never reset. UPDATE
                    // has no screen of its own and moves on to MESSAGE.
                    startUpdateSearch();

                    controller.setMessage(strings[68], 0);

                    controller.setState(16);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // After a failure, screen keeps its last assigned value. The pause/resume and repaint
            // below still run.
            Log.log("Error changing state: " + e.toString(), 10);
        }

        // Every state except PAUSE (2) wakes the run loop.
        if (newState != 2) {
            resume();
        } else {
            pause();
        }

        // No immediate repaint is requested when leaving PAUSE.
        if (currentState != 2) {
            repaintAction.run();
        }
    }

    private void startUpdateSearch() {
        Log.log("O2Homescreen.startUpdateSearch()", 0);

        if (!searchStarted) {
            searchStarted = true;
            new UpdateChecker(this).start();
        }
    }

    private void setBack(int backState) {
        Log.log("ScreenHandler.setBack()", 0);

        // PAUSE (2) and RESUME (3) are never stored. An entry equal to the top is not pushed
        // again, so A,A never occurs but A,B,A can.
        if (backState == 3 ||
            backState == 2) {
            return;
        } else if (!history.isEmpty()) {
            // Don't loop or add two of the same.
            if (((Integer)history.peek()).intValue() != backState) {
                history.push(new Integer(backState));
            }
        } else {
            history.push(new Integer(backState));
        }
    }

    protected final void keyPressed (int keyCode) {
        Log.log("ScreenHandler.keyPressed()", 0);

        if (screen != null) {
            screen.keyPressed(keyCode);
            // Wakes a long idle wait so the screen reacts without waiting out the backoff.
            notifyInput();
        }
    }

    protected final void keyReleased (int keyCode) {
        Log.log("ScreenHandler.keyReleased()", 0);

        if (screen != null) {
            screen.keyReleased(keyCode);
            notifyInput();
        }
    }

    protected final void keyRepeated (int keyCode) {
        Log.log("ScreenHandler.keyRepeated()", 0);

        if (screen != null) {
            screen.keyRepeated(keyCode);
            notifyInput();
        }
    }

    private void notifyInput() {
        // Wake the loop only if it is in a long sleep.
        if (sleepBackoff > 100) {
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public final void run() {
        Log.log("ScreenHandler.run()", 0);

        boolean yield;

        while (!shutdown) {
            // Wait if we have been backgrounded.
            this.waitWhilePaused();

            if (screen != null) {
                controller.refresh();

                try {
                    screen.update();
                } catch (Exception e) {
                    Log.log("Caught exception during screen update: " + e.toString(), 10);
                }

                try {
                    if (screen.isDone()) {
                        // Content changed, cause a repaint.
                        needsRepaint = true;
                    }
                } catch (Exception e) {
                    Log.log("Caught exception during visual change check: " + e.toString(), 10);
                }
            }

            // Pending requests keep the loop at the short interval so the spinner animates. Edit
            // mode turns that off.
            yield = needsRepaint || (!controller.isEditMode() && controller.hasPendingRequests());

            if (yield) {
                try {
                    repaintAction.run();
                } catch (Exception e) {
                    Log.log("Caught exception during repaint action: " + e.toString(), 10);
                }
            }

            // Go to sleep.
            this.sleep(yield);
        }
    }

    /**
     * Loops and waits for the system to be resumed.
     */
    private synchronized void waitWhilePaused() {
        Log.log("ScreenHandler.pausedLoop()", 0);

        while (this.paused) {
            try {
                // Ends on resume() or after the interval; paused is re-checked either way.
                this.wait(RECONNECT_INTERVAL);

                long now = 0;
                // Refresh the connection when the refresh time is outside the expected window.
                if (!(((now = System.currentTimeMillis()) <= nextRefreshTime) && (now >= (nextRefreshTime - (2 * RECONNECT_INTERVAL))))) {
                    Log.log("Refreshing connection to server", 1);

                    controller.refreshConnection(false);
                    controller.refresh();
                    // Set the new timeout.
                    nextRefreshTime = now + RECONNECT_INTERVAL;
                }
            } catch (InterruptedException e) {
                Log.log("Interrupted while paused", 10);
            }
        }
    }

    /**
     * Loop sleep. This method causes the painting thread to sleep, to
     * allow other thread to execute. It also performs sleep backoff
     * for idle periods.
     * @param runAgain Set to true to use the shortest sleep.
     */
    private void sleep(boolean runAgain) {
        Log.log("ScreenHandler.sleep()", 0);

        try {
            if (runAgain) {
                sleepTime = 50;
            }

            // Wait for the last paint time plus the current sleep time.
            long extraMilliseconds = lastPaintTime + sleepTime;
            if (extraMilliseconds > 0) {
                synchronized (this) {
                    this.wait(extraMilliseconds);
                }
            }

            if (runAgain) {
                sleepBackoff = 50;
            } else {
                if (sleepBackoff < 3000) {
                    // Idle growth by one eighth: 50, 56, 63, 70, 78, 87, 97, 109 and on. One step
                    // may overshoot 3000 before the next pass clamps it. From 0 it would not grow,
                    // so the first active pass sets 50.
                    sleepBackoff += (sleepBackoff >> 3);
                } else {
                    // Sane maximum.
                    sleepBackoff = 3000;
                }
            }

            sleepTime = sleepBackoff;

        } catch (InterruptedException e) {
            // Not fatal.
            Log.log("Interrupted while sleeping in synchronize loop.", 10);
        }
    }

    public final void onResult(int result) {
        Log.log("ScreenHandler.handleScreenRequest()", 0);

        // 0 means the screen could not act, so back is taken. 1 means its commands changed.
        switch (result) {
        case 0:
            // We couldn't perform the action.
            goBack();
            break;

        case 1:
            // Update commands.
            addCommands();
            break;

        default:
            break;
        }
    }

    /**
     * Listener method to handle command events.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Log.log("ScreenHandler.commandAction()", 0);

        // BACK is handled here for every screen. All other commands go to the current screen.
        switch (command.getCommandType()) {
            case (Command.BACK):
                // Go back if possible.
                goBack();
                break;
            default:
                screen.onCommand(command);
                notifyInput();
                break;
        }
    }

    private void goBack() {
        if (!history.isEmpty()) {
            // Skip entries equal to the current state.
            int previousState = ((Integer)history.pop()).intValue();

            // Entries equal to the current state are skipped so back leaves it. If only such
            // entries remain, the last popped value is used anyway.
            while (previousState == controller.currentState() && !history.empty()) {
                previousState = ((Integer)history.pop()).intValue();
            }
            controller.setState(previousState);
        } else {
            // With no history, back falls to LOGIN (12).
            controller.setState(12);
        }
    }

    // -- ProgressListener implementation --

    public final void onComplete() {
        Log.log("Downloading finished, installing...", 1);

        controller.setMessage("Download finished, installing", 0);

        // SHUTDOWN then skips stopping the launcher application.
        downloadFinished = true;
    }

    public final void onStart() {
        Log.log("Downloading...", 1);

        controller.setMessage("Downloading...", 0);
        addCommands();
    }

    public final void onProgress(int progress) {
        Log.log("" + progress + "kB done...", 1);

        controller.setMessage("Downloaded " + progress + "kB.", 0);
    }

    // -- ProgressListener implementation end --

    final void showScreen() {
        // Set the action and make sure we take note of any pending events.
        this.repaintAction = defaultRepaintAction;
        // Wakes a long idle wait so the default repaint action runs soon.
        notifyInput();

        // Make the call to activate the Canvas.
        display.setCurrent(this);

        // Transfer command listener for updates.
        // Step one: Remove all current commands.
        this.removeStaleCommands(new Command[0]);

        // Step two: Change the command listener to 'self'.
        currentCommandListener = this;

        // Step three: Fetch and add the commands of the current screen.
        addCommands();
    }

    final void showOffScreen(Runnable adapter, CommandHolder commandRelay) {
        Log.log("Canvas: OFF_SCREEN", 2);

        // Hands painting to adapter and commands to commandRelay, then releases the display.
        // Commands are removed from the old listener before the switch so none are left on it.
        state = STATE_OFF_SCREEN;

        // Set the appropriate adapter.
        this.repaintAction = adapter;

        // Transfer command listener for updates.
        // Step one: Remove all current commands.
        this.removeStaleCommands(new Command[0]);

        // Step two: Change the command listener to the given one.
        currentCommandListener = commandRelay;

        // Step three: Fetch and add the commands of the current screen.
        addCommands();

        // Release the display.
        display.setCurrent(null);
    }

    private void pause() {
        Log.log("ScreenHandler.pause()", 0);

        // Only sets the flag. The run loop blocks at its next waitWhilePaused.
        this.paused = true;
    }

    private void resume() {
        Log.log("ScreenHandler.resume()", 0);

        // Cleared before the notify so the woken loop sees it and leaves waitWhilePaused.
        this.paused = false;

        synchronized (this) {
            this.notifyAll();
        }
    }

    static String[] getStrings(ScreenHandler handler) {
        return handler.strings;
    }

    static ApplicationData getController(ScreenHandler handler) {
        return handler.controller;
    }

    static void updateCommands(ScreenHandler handler) {
        handler.addCommands();
    }

    static UpdateDownloader getUpdateDownloader(ScreenHandler handler) {
        return handler.updateDownloader;
    }

    static MonthScreen getMonthView(ScreenHandler handler) {
        return handler.monthView;
    }

    static Stack getHistory(ScreenHandler handler) {
        return handler.history;
    }

    static Runnable getDownloadUpdateAction(ScreenHandler handler) {
        return handler.downloadUpdateAction;
    }

    static Runnable getSignInAction(ScreenHandler handler) {
        return handler.signInAction;
    }
}
