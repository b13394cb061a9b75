package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.CalendarInfo;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;
import com.sonyericsson.o2calendar.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents screen for selecting items from a list. Main usage is
 * for selecting visible calendars.
 */
public final class ListScreen extends Screen {

    /**
     * Drawing color for the title text.
     */
    private int mTextColor = 0x595959;

    /**
     * X position of the icon that is drawn to title.
     */
    private int mIconX = 10;

    /**
     * X position of the title text.
     */
    private int mTextX = 45;

    /**
     * X position where list item content is drawn.
     */
    private int mItemX = 67;

    /**
     * X position of the check box.
     */
    private int mCheckBoxX = 210;

    /**
     * Top of the drawing area.
     */
    private int mFirstRowY = 42;

    /**
     * Bottom of the list area.
     */
    private int mListBottom = 290;

    /**
     * Vertical offset of the header text from the screen top.
     */
    private int mTopBarHeight = 320;

    /**
     * Extra amount of pixels to add to current item cursor.
     */
    private int mCursorIndent = -2;

    /**
     * Extra amount of pixels to add to checkboxes (empty or checked).
     */
    private int mExtraY = 12;

    /**
     * Vertical height of the header.
     */
    private int mHeaderHeight = 32;

    /**
     * Item height. Also affects to scrolling.
     */
    private int mItemHeight = 32;

    /**
     * Selected index in list.
     */
    private int mIdx;

    /**
     * Scroll position.
     */
    private float mPos;

    /**
     * Target scroll position pixel wise.
     */
    private int mTarget;

    /**
     * Text for title.
     */
    private String mTitle;

    /**
     * Calendars to display.
     */
    private CalendarInfo[] mCalendars;

    /**
     * Auxiliary array for single calendar.
     */
    private CalendarInfo[] mOneCalendar;

    /**
     * Selected item states.
     */
    private boolean[] mSelected;

    /**
     * Number of items that fit in the visible view.
     */
    private int mVisible;

    /**
     * Selection states at the last change check.
     */
    private boolean[] mLastSelected;

    /**
     * Change counter to detect changes from outside.
     */
    private int mChangeCounter;

    /**
     * Last change counter.
     */
    private int mLastChangeCounter;

    /**
     * Scroll position at the last change check.
     */
    private float mLastPos;

    /**
     * Screen top.
     */
    private int mScreenTop;

    /**
     * Is screen active.
     */
    private boolean mActive;

    /**
     * Additional header icon.
     */
    private Image mIcon;

    /**
     * Is "All item" used.
     */
    private boolean mAll;

    /**
     * Last selected index.
     */
    private int mLastIdx;

    /**
     * Constructor.
     *
     * @param app parent
     */
    public ListScreen(final ApplicationData app) {
        super(app);
        mOneCalendar = new CalendarInfo[1];
        mCalendars = new CalendarInfo[0];
        mSelected = new boolean[0];
        mLastSelected = new boolean[0];
        mTitle = "";
    }

    /**
     * Handles command event.
     *
     * @param cmd command
     */
    public void onCommand(final Command cmd) {
        // Commands are told apart by priority. Both 8 and 9 change the selection, and the rest are
        // ignored.
        switch (cmd.getPriority()) {
        case 8:
        case 9:
            if (mActive) {
                // This needs at least one item, because mIdx indexes mSelected directly.
                mSelected[mIdx] = !mSelected[mIdx];

                // With the "All" item at index 0, toggling it copies its state to every item.
                // Toggling any other item resets "All" to the AND of items 1..n.
                if (mAll) {
                    if (mIdx == 0) {
                        final boolean value = mSelected[0];
                        for (int i = 1; i < mSelected.length; i++) {
                            mSelected[i] = value;
                        }
                    } else {
                        boolean all = true;
                        for (int i = 1; i < mSelected.length; i++) {
                            all = all & mSelected[i];
                        }
                        if (all) {
                            mSelected[0] = true;
                        } else {
                            mSelected[0] = false;
                        }
                    }
                }
            } else {
                // When not active, the list acts as single choice and only the current item stays
                // selected.
                for (int i = 0; i < mSelected.length; i++) {
                    if (i == mIdx) {
                        mSelected[i] = true;
                    } else {
                        mSelected[i] = false;
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Get the menu commands.
     *
     * @return the menu commands
     */
    public Command[] getCommands() {
        Command[] ret = new Command[1];
        ret[0] = MenuCommands.getInstance().cancelCommand;
        // With no items only cancel is offered. Otherwise the second command follows the current
        // item: unmark when it is selected, mark when not.
        if (mSelected != null && mSelected.length > 0) {
            ret = new Command[3];
            ret[0] = MenuCommands.getInstance().doneCommand;
            if (mSelected[mIdx]) {
                ret[1] = MenuCommands.getInstance().unmarkCommand;
            } else {
                ret[1] = MenuCommands.getInstance().markCommand;
            }
            ret[2] = MenuCommands.getInstance().cancelCommand;
        }
        return ret;
    }

    /**
     * Paint the screen.
     *
     * @param g graphics to use for drawing
     */
    public void paint(final Graphics g) {
        Utils.getInstance().saveClip(g);

        final boolean editMode = controller.isEditMode();
        // On the old platform the clip starts one pixel higher.
        final int sub = editMode ? 0 : -1;

        g.setClip(0, mFirstRowY + sub,
                getScreenWidth(), mListBottom - mFirstRowY);

        // Header.
        final int header = mScreenTop;
        g.drawImage(editMode ? images.widgetActiveBackground
                                 : images.selectBackground,
                0, header, Graphics.TOP | Graphics.LEFT);
        if (mIcon != null) {
            g.drawImage(mIcon, mIconX, header + mTopBarHeight + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Fonts.fontMedium);
        g.setColor(mTextColor);
        // The title sits 9 px below the top bar and the icon 5 px below it.
        g.drawString(mTitle, mTextX,
                header + mTopBarHeight + 9,
                Graphics.TOP | Graphics.LEFT);

        // Apply scrolling and selection.
        final int pos = header + mTopBarHeight + mHeaderHeight;
        // The list clip starts below the header. On the new platform with headerY 0 that is 0 + 29
        // + 32 = 61.
        g.setClip(0, pos, getScreenWidth(), mListBottom - pos);
        // mPos is the animated scroll offset, so the rows move up as it grows.
        int top = (int) (pos - mPos);

        if (mCalendars.length > 0) {
            // The cursor is drawn before the rows so that the row content appears on top of it.
            g.drawImage(editMode ? images.activeSelectionBlue
                                     : images.selectSelection,
                    0, top + mCursorIndent + mItemHeight * mIdx,
                    Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < mCalendars.length; i++) {
            // drawOvalAttendees takes an array, so one reused one-element array avoids an
            // allocation for every row on every frame.
            mOneCalendar[0] = mCalendars[i];
            Utils.getInstance().drawOvalAttendees(mOneCalendar, mItemX, top + 7, g);
            if (editMode) {
                g.drawImage(images.checkboxEmpty,
                        mCheckBoxX, top + mExtraY,
                        Graphics.TOP | Graphics.LEFT);
                // mSelected must be at least as long as mCalendars.
                if (mSelected[i]) {
                    g.drawImage(images.iconCheckfill,
                            mCheckBoxX + 3,
                            top + mExtraY + 3,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (mSelected[i]) {
                    g.drawImage(images.iconDotSelected,
                            mCheckBoxX,
                            top + mExtraY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images.iconDotUnselected,
                            mCheckBoxX,
                            top + mExtraY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            top = top + mItemHeight;
        }
        // The clip is restored before drawing the arrows so they can fall outside the list area.
        Utils.getInstance().restoreClip(g);

        // Draw arrows if more items than what fits on background
        if (mCalendars.length > mVisible) {
            // Only put the down-arrow if you can actually move down
            if (mIdx < mCalendars.length
                    - (mVisible - (mVisible >> 1))) {
                // Example with 10 items and 5 visible: shown while mIdx < 7. From index 7 on,
                // updateScroll already targets the last scroll position.
                g.drawImage(editMode ? images.iconDownWhite
                                    : images.iconDown,
                        getScreenWidth(), mListBottom,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Only put the up-arrow if you can actually move up
            if (mIdx > mVisible >> 1) {
                // Example with 5 visible: shown from mIdx 3. For indexes 0 to 2 updateScroll
                // targets 0.
                g.drawImage(editMode ? images.iconUpWhite
                                    : images.iconUp,
                        getScreenWidth(), header + mTopBarHeight
                                          + mHeaderHeight,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Handles key press.
     *
     * @param key the key code
     */
    public void keyPressed(final int key) {
        switch (key) {
        case -2:
            mIdx++;
            if (mIdx >= mCalendars.length) {
                // The index is clamped to the last item.
                mIdx = mCalendars.length - 1;
            }
            updateScroll();
            break;
        case -1:
            mIdx--;
            if (mIdx < 0) {
                mIdx = 0;
            }
            updateScroll();
            break;
        default:
            break;
        }
    }

    /**
     * Update scroll after selection change.
     */
    private void updateScroll() {
        // Keeps the cursor mVisible/2 rows from the top except near either end. Example with 32 px
        // rows, 5 visible and 10 items: mIdx 4 gives 64, and mIdx 9 gives (10 - 5) * 32 = 160.
        if (mIdx < mVisible >> 1) {
            mTarget = 0;
        } else if (mIdx < mCalendars.length - (mVisible >> 1)) {
            mTarget = (mIdx - (mVisible >> 1)) * mItemHeight;
        } else {
            mTarget = (mCalendars.length - mVisible) * mItemHeight;
        }
    }

    /**
     * Update scroll position.
     */
    public void update() {
        final float diff = mTarget - mPos;
        // Each call moves 20% of the remaining distance and snaps once within 2 px, so the
        // animation ends. Example going from 0 to 64: 12.8, then 23.04.
        if (Math.abs(diff) < 2.0f) {
            mPos = mTarget;
        } else {
            mPos = mPos + (diff * 0.2f);
        }
    }

    /**
     * Checks whether anything changed since the last call.
     *
     * @return true if update is needed
     */
    public boolean isDone() {
        // Returns true when anything drawn has changed. The snapshot is then refreshed, so the
        // next call returns false until something changes again.
        boolean done = Math.abs(mPos - mLastPos) > 0.1;
        done = done | (mChangeCounter != mLastChangeCounter);

        for (int i = 0; i < mSelected.length; i++) {
            // mLastSelected must stay the same length as mSelected. setItems sizes them
            // together.
            done = done | (mSelected[i] != mLastSelected[i]);
        }

        done = done | (mIdx != mLastIdx);

        if (done) {
            mLastPos = mPos;
            mLastChangeCounter = mChangeCounter;
            for (int i = 0; i < mSelected.length; i++) {
                mLastSelected[i] = mSelected[i];
            }
            mLastIdx = mIdx;
        }

        return done;
    }

    /**
     * Set list items.
     *
     * @param items     calendar data
     * @param selected  selected state
     * @param openAll   unused
     * @param all       add an "All" item in front of the items
     * @param headerY    header y
     * @param icon      icon
     * @param title     title
     */
    protected void setItems(final CalendarInfo[] items,
            final boolean[] selected, final boolean openAll,
            final boolean all, final int headerY, final Image icon,
            final String title) {
        // Layout values are set again on every call, so the field initializers only apply before
        // the first setItems.
        if (controller.isEditMode()) {
            mTextColor = 0xffffff;
            mTextX = 55;
            mIconX = 10;
            mItemX = 55;
            mCheckBoxX = 11;
            mFirstRowY = 32;
            mListBottom = getScreenHeight();
            mTopBarHeight = 29;
            mCursorIndent = 2;
            mExtraY = 8;
            mHeaderHeight = 32;
            mItemHeight = 33;
        } else {
            mTextColor = 0x595959;
            mTextX = 45;
            mIconX = 10;
            mItemX = 67;
            mCheckBoxX = 210;
            mFirstRowY = 42;
            mListBottom = 290;
            mTopBarHeight = 320;
            mCursorIndent = -2;
            mExtraY = 12;
            mHeaderHeight = 32;
            mItemHeight = 32;
        }
        mTarget = 0;
        mPos = 0;
        mIdx = 0;
        if (all) {
            mAll = all;

            // With "All", the items are copied shifted by one. selected must have the same length
            // as items, because both arrays are indexed by the same positions.
            mCalendars = new CalendarInfo[items.length + 1];

            mCalendars[0] = controller.getDefaultMember();

            mSelected = new boolean[selected.length + 1];

            // Starts true, so "All" is checked only if every item is selected, including when
            // there are no items.
            boolean allSelected = true;
            for (int i = 0; i < items.length; i++) {
                mCalendars[i + 1] = items[i];
                allSelected = allSelected & selected[i];
                mSelected[i + 1] = selected[i];
            }

            if (allSelected) {
                mSelected[0] = true;
            } else {
                mSelected[0] = false;
            }
        } else {
            mAll = false;

            // Without "All", the caller's arrays are used as they are, so toggling writes into the
            // caller's selected array.
            mCalendars = items;

            mSelected = selected;
        }
        mLastSelected = new boolean[mSelected.length];

        mActive = true;
        mScreenTop = -headerY;
        mIcon = icon;
        mTitle = title;

        // Counts how many rows fit below the header. Old platform with headerY 320: (290 - (320 -
        // 320 + 32)) / 32 = 8. The result is then clamped to 0..item count.
        mVisible = (mListBottom
                - (mTopBarHeight - headerY + mHeaderHeight)) / mItemHeight;

        if (mVisible < 0) {
            mVisible = 0;
        } else if (mVisible > mCalendars.length) {
            mVisible = mCalendars.length;
        }
        // Forces the next isDone() to report a change even if nothing else differs.
        mChangeCounter++;

        request(1);
    }

    /**
     * Get selected items, excluding the "All" item.
     *
     * @return selected items
     */
    public CalendarInfo[] getSelectedItems() {
        final Vector v = new Vector();
        if (mSelected != null && mCalendars != null) {
            int start = 0;
            if (mAll) {
                // Skips the "All" entry so that only real items are returned.
                start = 1;
            }
            for (int i = start; i < mSelected.length; i++) {
                if (mSelected[i]) {
                    v.addElement(mCalendars[i]);
                }
            }
        }

        final CalendarInfo[] tmp = new CalendarInfo[v.size()];
        v.copyInto(tmp);
        return tmp;
    }

}
