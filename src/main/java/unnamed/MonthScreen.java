/*
 * Draws a month as 42 day cells in Monday-first columns: the tail of the previous month, the month
 * itself and the start of the next. A cursor image sits on the selected day, and a dot marks today
 * when the month is the current one. setDate picks one of two layouts by edit mode, stores the
 * date and runs recalculate, which wraps a selection that left the month into the neighbouring one
 * and derives the title and grid values. Key presses move selectedOffset by a day or a week,
 * updateCursor turns it into pixels, and isDone reports each change once.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.Log;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.Screen;

public final class MonthScreen extends Screen {
	private int weekdayColor;
	private int otherMonthColor;
	private int thisMonthColor;
	private int headerColor;
	private int selectedColor;
	private int cursorOffsetX;
	private int cursorOffsetY;
	private int cellWidth;
	private int rowHeight;
	private int gridTop;
	private int gridLeft;
	private int headerGap;
	private int markerOffsetX;
	private int markerOffsetY;
	private int titleX;
	private int titleY;
	private int weekdayY;

	private boolean isCurrentMonth;
	/**
	 * Zero-based selected day; key presses may push it out of range until recalculate wraps it.
	 */
	private int selectedOffset;
	private int daysInMonth;
	private int firstVisibleDay;
	/**
	 * Cells before day 1, always 4 to 10, so the month needs at most 10 + 31 = 41 cells and 42
	 * always suffice.
	 */
	private int leadingDays;

	private int markerX;
	private int markerY;

	private long date;
	private int cursorY;
	private int cursorX;
	private String title;
	private String[] weekdayLabels;
	private Runnable selectAction;

	/**
	 * Bumped by setDate so isDone reports a new date even when the cursor cell is unchanged.
	 */
	private int changeCount;
	private int lastChangeCount;
	private int lastSelectedOffset;
	private int lastCursorRow;
	private int lastCursorCol;

	/**
	 * setDate runs here with no select action, so the select command only logs until a caller
	 * supplies one.
	 */
	public MonthScreen(final ApplicationData ad) {
		super(ad);
		this.weekdayColor = 16777215;
		this.otherMonthColor = 12237498;
		this.thisMonthColor = 4013373;
		this.headerColor = 3368601;
		this.selectedColor = this.thisMonthColor;
		this.cursorOffsetX = -2;
		this.cursorOffsetY = -2;
		this.cellWidth = 34;
		this.rowHeight = 31;
		this.gridTop = 103;
		this.gridLeft = this.cellWidth / 2 + 1;
		this.headerGap = 10;
		this.markerOffsetX = 24;
		this.markerOffsetY = -3;
		this.titleX = 9;
		this.titleY = 53;
		this.weekdayY = 85;

		Log.log("MonthScreen()", 0);

		this.weekdayLabels = new String[7];

		this.setDate(System.currentTimeMillis(), null);
		this.updateCursor();
	}

	@Override
	public void paint(final Graphics g) {
		Log.log("MonthScreen.paint()", 0);

		final boolean editMode = this.controller.isEditMode();
		final Image background = editMode ? this.images.widgetMonthBackground : this.images.monthBackground;

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setFont(Fonts.fontMediumBold);
		g.setColor(this.headerColor);
		g.drawString(this.title, this.titleX, this.titleY, Graphics.TOP | Graphics.LEFT);

		g.setFont(Fonts.fontSmallBold);
		g.setColor(this.weekdayColor);

		for (int i = 0; i < this.weekdayLabels.length; ++i) {
			// Text is centred on gridLeft plus whole columns, with gridLeft being half a cell plus
			// one.
			g.drawString(this.weekdayLabels[i], this.gridLeft + i * this.cellWidth, this.weekdayY, Graphics.TOP | Graphics.HCENTER);
		}

		// The cursor uses the cell's left edge from updateCursor, shifted by the layout's cursor
		// offsets.
		g.drawImage(editMode ? this.images.widgetMonthSelectionWhite : this.images.monthSelection, this.cursorX + this.cursorOffsetX, this.cursorY + this.cursorOffsetY, Graphics.TOP | Graphics.LEFT);

		g.setColor(this.otherMonthColor);

		// One index i runs through all 42 cells across three loops; a new row starts whenever i /
		// 7 passes row, e.g. at i = 7.
		int i = 0;
		int row = 0;
		int x = this.gridLeft;
		int y = this.gridTop + this.headerGap;

		while (i < this.leadingDays) {
			if (i / 7 > row) {
				++row;
				x = this.gridLeft;
				y += this.rowHeight;
			}

			g.drawString("" + (this.firstVisibleDay + i), x, y, Graphics.TOP | Graphics.HCENTER);
			x += this.cellWidth;
			++i;
		}

		g.setColor(this.thisMonthColor);
		int endThisMonth = this.daysInMonth + this.leadingDays;
		final int startThisMonth = this.leadingDays - 1;

		while (i < endThisMonth) {
			if (i / 7 > row) {
				++row;
				x = this.gridLeft;
				y += this.rowHeight;
			}

			// i - leadingDays is the zero-based day. In the normal layout selectedColor equals
			// thisMonthColor, so there only the cursor marks the day.
			if (i - startThisMonth - 1 == this.selectedOffset) {
				g.setColor(this.selectedColor);
			}

			g.drawString("" + (i - startThisMonth), x, y, Graphics.TOP | Graphics.HCENTER);

			if (i - startThisMonth - 1 == this.selectedOffset) {
				g.setColor(this.thisMonthColor);
			}

			x += this.cellWidth;
			++i;
		}

		g.setColor(this.otherMonthColor);
		// The first trailing cell has i = daysInMonth + leadingDays, so numbering restarts at 1.
		endThisMonth = this.daysInMonth + this.leadingDays - 1;

		while (i < 42) {
			if (i / 7 > row) {
				++row;
				x = this.gridLeft;
				y += this.rowHeight;
			}

			g.drawString("" + (i - endThisMonth), x, y, Graphics.TOP | Graphics.HCENTER);
			x += this.cellWidth;
			++i;
		}

		if (this.isCurrentMonth) {
			g.drawImage(this.images.iconTodayDot2, this.markerX, this.markerY, Graphics.TOP | Graphics.LEFT);
		}
	}

	@Override
	public void update() {
		Log.log("MonthScreen.update()", 0);
	}

	@Override
	public boolean isDone() {
		final boolean rowChanged = this.cursorY != this.lastCursorRow;
		final boolean colChanged = this.cursorX != this.lastCursorCol;
		final boolean countChanged = this.changeCount != this.lastChangeCount;
		final boolean selectionChanged = this.selectedOffset != this.lastSelectedOffset;
		boolean isDirty = false;

		// Non-short-circuit ORs test every field. Any change stores the new snapshot, so a second
		// call without changes returns false.
		if (rowChanged | colChanged | countChanged | (isDirty |= selectionChanged)) {
			this.lastCursorRow = this.cursorY;
			this.lastCursorCol = this.cursorX;
			this.lastChangeCount = this.changeCount;
			this.lastSelectedOffset = this.selectedOffset;
			isDirty = true;
		}

		return isDirty;
	}

	/**
	 * Both layouts are reapplied here, so a switch of edit mode shows after the next setDate.
	 */
	public void setDate(final long date, final Runnable select) {
		if (this.controller.isEditMode()) {
			this.weekdayColor = 16777215;
			this.otherMonthColor = 7829367;
			this.thisMonthColor = 16777215;
			this.headerColor = 16777215;
			this.selectedColor = 0;
			this.cursorOffsetX = 3;
			this.cursorOffsetY = 0;
			this.cellWidth = 29;
			this.rowHeight = 25;
			this.gridTop = 49;
			this.gridLeft = this.cellWidth / 2 + 4;
			this.headerGap = 6;
			this.markerOffsetX = 21;
			this.markerOffsetY = -3;
			this.titleX = 9;
			this.titleY = 6;
			this.weekdayY = 32;
		} else {
			this.weekdayColor = 16777215;
			this.otherMonthColor = 12237498;
			this.thisMonthColor = 4013373;
			this.headerColor = 3368601;
			this.selectedColor = this.thisMonthColor;
			this.cursorOffsetX = -2;
			this.cursorOffsetY = -2;
			this.cellWidth = 34;
			this.rowHeight = 31;
			this.gridTop = 103;
			this.gridLeft = this.cellWidth / 2 + 1;
			this.headerGap = 10;
			this.markerOffsetX = 24;
			this.markerOffsetY = -3;
			this.titleX = 9;
			this.titleY = 53;
			this.weekdayY = 85;
		}

		this.date = date;
		this.selectAction = select;
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date(date));
		this.selectedOffset = c.get(Calendar.DAY_OF_MONTH) - 1;
		// The date's own day is in its month, so no month may roll: 31 holds any day until
		// recalculate counts the days of this month.
		this.daysInMonth = 31;
		this.recalculate();
		this.updateCursor();
		++this.changeCount;
	}

	/**
	 * Recalculates first, so the date follows moves that stayed inside the month and changed only
	 * selectedOffset.
	 */
	public long getDate() {
		this.recalculate();
		return this.date;
	}

	/**
	 * Wraps the offset using firstVisibleDay, leadingDays and daysInMonth from the previous run,
	 * then recomputes them for the resulting month.
	 */
	private void recalculate() {
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));
		final int currentYear = c.get(Calendar.YEAR);
		final int currentMonth = c.get(Calendar.MONTH);
		final int currentDay = c.get(Calendar.DAY_OF_MONTH);
		c.setTime(new Date(this.date));
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);

		if (this.selectedOffset < 0) {
			// firstVisibleDay + leadingDays - 1 is the previous month's last day. Offset 2 minus a
			// week is -5, and with a 30-day previous month it becomes 25, the 26th.
			this.selectedOffset = this.firstVisibleDay + this.leadingDays + this.selectedOffset - 1;
			--m;

			if (m < 0) {
				m = 11;
				--y;
			}
		} else if (this.selectedOffset >= this.daysInMonth) {
			// Example: offset 31 in a 31-day month becomes 0, the 1st of the next month.
			this.selectedOffset -= this.daysInMonth;
			++m;

			if (m > 11) {
				m = 0;
				++y;
			}
		}

		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		c.set(Calendar.DAY_OF_MONTH, this.selectedOffset + 1);
		this.date = c.getTime().getTime();

		this.isCurrentMonth = (currentYear == y && currentMonth == m);
		this.title = this.metrics.monthNames[m] + " " + y;
		c.set(Calendar.DAY_OF_MONTH, 1);

		// Gives a Monday-based column, Monday 0 to Sunday 6. Columns below 4 gain a week, so a
		// month starting on Thursday (3) gets 10 leading cells.
		int firstDayStartsOn = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		if (firstDayStartsOn < 4) {
			firstDayStartsOn += 7;
		}

		this.leadingDays = firstDayStartsOn;
		c.setTime(new Date(c.getTime().getTime() - 86400000L));
		// Example: a 30-day previous month with 10 leading cells starts the grid at 21.
		this.firstVisibleDay = c.get(Calendar.DAY_OF_MONTH) - this.leadingDays + 1;
		// 32 days after the previous month's last day always falls in the month after this one;
		// its 1st minus a day is this month's last day.
		c.setTime(new Date(c.getTime().getTime() + 2764800000L));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.setTime(new Date(c.getTime().getTime() - 86400000L));
		this.daysInMonth = c.get(Calendar.DAY_OF_MONTH);

		if (this.isCurrentMonth) {
			// Places the marker in today's cell, offset by markerOffsetX across and markerOffsetY
			// down.
			this.markerX = (this.leadingDays + currentDay - 1) % 7 * this.cellWidth + this.markerOffsetX;
			this.markerY = this.gridTop + (this.leadingDays + currentDay - 1) / 7 * this.rowHeight + this.markerOffsetY;
		}

		// Switch to one-letter days of the week.
		for (int i = 2; i < this.weekdayLabels.length + 2; ++i) {
			this.weekdayLabels[i - 2] = String.valueOf(this.metrics.dayNames[i % 7].charAt(0));
		}
	}

	@Override
	public void keyPressed(final int keyCode) {
		Log.log("MonthScreen.keyPressed()", 0);

		switch (keyCode) {
		case -1: {
			this.selectedOffset -= 7;

			if (this.selectedOffset < 0) {
				this.recalculate();
			}

			this.updateCursor();
			break;
		}
		case -2: {
			this.selectedOffset += 7;

			// The test also fires on the last day itself, where recalculate leaves the offset
			// alone and only rebuilds the month data.
			if (this.selectedOffset >= this.daysInMonth - 1) {
				this.recalculate();
			}

			this.updateCursor();
			break;
		}
		case -3: {
			--this.selectedOffset;

			if (this.selectedOffset < 0) {
				this.recalculate();
			}

			this.updateCursor();
			break;
		}
		case -4: {
			++this.selectedOffset;

			if (this.selectedOffset >= this.daysInMonth - 1) {
				this.recalculate();
			}

			this.updateCursor();
			break;
		}
		}
	}

	private void updateCursor() {
		// Example: 10 leading cells with the 1st selected give cell 10, column 3, row 1, so
		// cursorX is 102 and cursorY 134 in the normal layout.
		final int cell = this.leadingDays + this.selectedOffset;

		this.cursorX = cell % 7 * this.cellWidth;
		this.cursorY = this.gridTop + cell / 7 * this.rowHeight;
	}

	@Override
	public void keyRepeated(final int keyCode) {
		Log.log("MonthScreen.keyRepeated()", 0);
		this.keyPressed(keyCode);
	}

	@Override
	public void onCommand(final Command command) {
		Log.log("MonthScreen.commandAction()", 0);

		switch (command.getPriority()) {
		case 7: {
			if (this.selectAction != null) {
				this.selectAction.run();
			} else {
				Log.log("Month Screen select action is null.", 10);
			}

			break;
		}
		}
	}

	@Override
	public Command[] getCommands() {
		Log.log("MonthScreen.getCommands()", 0);
		return new Command[] { MenuCommands.getInstance().selectCommand, MenuCommands.getInstance().backCommand };
	}
}
