/*
 * Lists the events of one calendar day as pre-rendered row images. It has two modes: a home-mode
 * list with selection, vertical scrolling and sideways sliding of long titles, and a compact list
 * of at most four upcoming events under a time and date header. The constructor and
 * setHomeScreenMode call fetchDays to choose the day, then loadEvents to render one image per
 * event into itemImages, filling itemWidths and itemOffsets in the same order. update is the
 * per-tick step: it eases scrollOffset toward scrollTarget, re-fetches the day every 3 s and
 * animates the offsets. isDone reports whether that state moved since its last snapshot, and paint
 * draws from it. Key presses move selectedIndex, and clampSelection turns that into a new
 * scrollTarget.
 */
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

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TodayEventScreen extends Screen
{
	/**
	 * Day whose events are shown; replaced by fetchDays and read by paint, the key handlers and
	 * the commands.
	 */
	private CalendarDay dayList = new CalendarDay();
	private int selectedIndex = 0;
	/**
	 * Vertical scroll wanted by clampSelection, always zero or a negative multiple of the row
	 * height.
	 */
	private int scrollTarget;
	/**
	 * Eased toward scrollTarget in update and added to the list top in paint.
	 */
	private float scrollOffset;
	private boolean homeMode;
	/**
	 * Time after which update calls fetchDays again; it is set 3000 ms ahead after each check.
	 */
	private long nextRefreshTime;
	/**
	 * Bumped on each reload so isDone sees a change even when every other value stays the same.
	 */
	private int refreshCount;
	private float lastScrollOffset;
	private int lastSelectedIndex;
	private int lastRefreshCount;
	/**
	 * Pixel width of each row image; getMinOffset uses it to know how far a row can slide.
	 */
	private int[] itemWidths;
	/**
	 * Horizontal draw offset of each row, kept between getMinOffset(i) and 0.
	 */
	private float[] itemOffsets;
	private int[] lastItemOffsets;
	private String dateText = "";
	private String titleText = "";
	private String lastDateText = "";
	private String lastTitleText = "";
	private long lastTickTime = System.currentTimeMillis();
	private Vector itemImages;
	/**
	 * Milliseconds left before the selected row may start sliding; update counts it down to 0.
	 */
	private long idleTimer;
	/**
	 * Room kept at the right edge for the ".." mark drawn on cut-off titles.
	 */
	private int ellipsisWidth;
	private int dateFlags;
	/**
	 * lastModified of the previously fetched day, compared by fetchDays to detect changes.
	 */
	private long lastDayStamp;
	/**
	 * Handed to the controller by the priority 1536 command together with keepEventAction.
	 */
	private Runnable deleteEventAction = new DispatchTask(this);
	private Runnable keepEventAction = new KeepEventTask(this);

	public TodayEventScreen(final ApplicationData model)
	{
		super(model);
		Log.log("TodayEventScreen()", 0);
		itemWidths = new int[0];
		itemOffsets = new float[0];
		lastItemOffsets = new int[0];
		// Measured once because the text and the font are fixed.
		ellipsisWidth = Fonts.fontMediumBold.stringWidth("..");
		// homeMode is still false here, so fetchDays loads the controller's today.
		fetchDays();
		loadEvents(dayList);
		nextRefreshTime = System.currentTimeMillis() + 3000L;
	}

	public final void paint(final Graphics g)
	{
		Log.log("TodayEventScreen.paint()", 0);
		
		Image background;
		int backY, listY;
		// In edit mode the list starts at y 30 over the full background; otherwise it starts at
		// 183 and the time and date sit above it.
		if (controller.isEditMode())
		{
			background = images.widgetActiveBackground;
			backY = 0;
			listY = 30;
		}
		else
		{
			background = images.inactiveBackground;
			backY = 183;
			listY = 183;
			// Clears above the list, so the clock drawn there does not smear over old frames.
			g.setColor(0);
			g.fillRect(0, 0, getScreenWidth(), backY);
		}
		
		g.drawImage(background, 0, backY, Graphics.LEFT | Graphics.TOP);
		
		CalendarDay cd = dayList;
		
		int topY = listY;
		boolean editMode = controller.isEditMode();
		Vector itemImages = this.itemImages;
		int width = getScreenWidth();
		// Outside edit mode the list band ends at 185 + 104 = 289.
		int bottomY = editMode ? getScreenHeight() : 185 + 104;
		int y = topY;
		int rowHeight = editMode ? 28 : 25;
		int drawnCount = 0;
		long t = System.currentTimeMillis();
		Enumeration evt = cd.getEvents();
		
		Utils.getInstance().saveClip(g);
		
		// scrollOffset is zero or negative, so with -50 and 25-px rows row 0 starts 50 px above
		// topY and the clip hides it.
		int startY = (int)(topY + scrollOffset);
		g.setClip(0, y, width, bottomY - y);
		
		for (int i=0; evt.hasMoreElements(); i++)
		{
			CalendarEvent event = (CalendarEvent) evt.nextElement();
			
			// All-day and multi-day events count as upcoming whatever their start time.
			boolean upcoming = event.startTime > t || event.allDay || event.multiDay;
			// outside home mode only the first few upcoming events are listed
			boolean shown = drawnCount < 4 && upcoming;
			
			if(homeMode || shown)
			{
				// Only home mode shows a selection highlight.
				boolean selected = i == selectedIndex && homeMode;
	
				if (selected)
				{
					g.drawImage(images.activeSelectionBlue, 0, startY, Graphics.LEFT | Graphics.TOP);
				}
				
				int rowY = startY;
				
				if (homeMode)
				{
					int clipY = g.getClipY();
					Utils.getInstance().saveClip(g);
					// The clip runs from x 5 to the ".." column and never starts above the list
					// clip, so a sliding title can't cover the mark or the header.
					g.setClip(5, rowY > clipY ? rowY : clipY, getScreenWidth() - (5 + ellipsisWidth), rowHeight);
				}
				
				int index = i;
				// The image and offset are looked up by the event's enumeration index, which
				// matches the order loadEvents built them in.
				g.drawImage((Image) itemImages.elementAt(index), (int)itemOffsets[index], rowY, Graphics.LEFT | Graphics.TOP );
				
				if (homeMode)
				{
					Utils.getInstance().restoreClip(g);
					// The mark appears only while the row is away from its leftmost stop, so a
					// title that fits (min offset 0) at rest never gets it.
					if ((int)itemOffsets[index] != getMinOffset(index))
					{
						g.setFont(Fonts.fontMediumBold);
						g.setColor(0xffffff);
						g.drawString("..", getScreenWidth(), rowY + 5, Graphics.RIGHT | Graphics.TOP);
					}
				}
				
				startY += rowHeight;
				drawnCount++;
			}
		}
		
	    // Shown when no row was drawn, for example when no upcoming event remains outside home
	    // mode.
	    if (drawnCount == 0)
	    {
	        g.setColor(0xffffff);
	        g.drawString(metrics.labels[93], width >> 1, 183 + rowHeight, Graphics.HCENTER | Graphics.TOP);
	    }
	
	    if (homeMode && drawnCount > 6)
	    {
	        // Equals the largest scroll clampSelection can set: with 10 events and 25-px rows it
	        // is (10 - 6) * 25 = 100.
	        int maxScroll = (dayList.getEventCount() - 6) * rowHeight;
	        int scrolled = (int)(-scrollOffset);
	
	        if (scrolled > 0)
	        {
	        	// The up arrow marks rows hidden above, and the down arrow marks rows hidden
	        	// below, until the end of the list is reached.
	        	g.drawImage(this.images.iconUpWhite, getScreenWidth(), y, Graphics.RIGHT | Graphics.TOP);
	        }
	
	        if (scrolled < maxScroll)
	        {
	        	g.drawImage(this.images.iconDownWhite, getScreenWidth(), bottomY, Graphics.RIGHT | Graphics.BOTTOM);
	        }
	    }
		
		Utils.getInstance().restoreClip(g);
		
		
		if (controller.isEditMode())
		{
			int centerX = getScreenWidth() >> 1;
			g.setFont(Fonts.fontMedium);
			g.setColor(0xffffff);
			g.drawString(titleText, centerX, 6, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			int screenWidth = getScreenWidth() - 5; // 5 px padding
			
			g.setFont(Fonts.fontMedium);
	
	        g.setColor(0xa1a1a1);
	        g.drawString(dateText, screenWidth + 1, 163, Graphics.RIGHT | Graphics.TOP); // +1 is for bottom-right drop-shadow
	
	        g.setColor(0xffffff);
	        g.drawString(dateText, screenWidth, 162, Graphics.RIGHT | Graphics.TOP);
	        g.setColor(0xa1a1a1);
	
	        g.drawString(titleText, 0 + 1, 163, Graphics.LEFT | Graphics.TOP); // + 1 is for bottom-right drop-shadow
	
	        g.setColor(0xffffff);
	        g.drawString(titleText, 0, 162, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws one row at the image origin: the time or all-day label, an optional reminder icon, the
	 * title, then the attendee markers at x 70. It uses only event and g.
	 */
	private void drawEvent(final CalendarEvent event, final float offset, final int pos, final boolean y, final Graphics g)
	{
		Log.log("TodayEventScreen.drawEvent()", 0);
		
		g.setColor(16777215);
		g.setFont(Fonts.fontSmallBold);
		final String allDayLabel = Language.getInstance().labels[45];
		g.drawString(
			event.allDay || event.multiDay
				? allDayLabel
				: Utils.getInstance().formatTime(event.startTime, false),
			5,
			7,
			Graphics.LEFT | Graphics.TOP);
		int titleX = 70;
		
		// The title starts at 70 px, or at 120 px when attendee markers take the space before it,
		// and after the reminder icon when there is one.
		if (event.getAttendees().length > 0)
		{
			titleX = 120;
		}
		if (event.hasReminder)
		{
			g.drawImage(images.iconClock, titleX, 3, Graphics.LEFT | Graphics.TOP);
			titleX += 5 + images.iconClock.getWidth();
		}
		
		g.setColor(16777215);
		g.setFont(Fonts.fontMediumBold);
		// In home mode the row slides sideways, so it shows the full summary; otherwise it shows
		// the shortened copy made by loadEvents.
		g.drawString(homeMode ? event.summary: event.groupId, titleX, 5, Graphics.LEFT | Graphics.TOP);
		CalendarInfo[] attendees = controller.getAttendees(event.getAttendees());
		// When controller.hasAllMembers() holds, the attendee list is replaced by the default member
		// alone.
		if (controller.hasAllMembers(attendees))
		{
			attendees = new CalendarInfo[1];
			attendees[0] = controller.getDefaultMember();
		}
		
		final int length = attendees.length;
		
		// One attendee gets an oval marker 45 px wide, several get round markers, and none draws
		// nothing.
		if (length == 1)
		{
			final Utils instance = Utils.getInstance();
			Log.log("Utils.drawOvalAttendeesShort()", 0);
			instance.drawOvalAttendees(attendees, 70, 5, 45, Fonts.fontSmallBold, null, g);
		}
		else if (length > 1)
		{
			Utils.getInstance().drawRoundAttendees(attendees, 70, 5, g);
		}
	}

	/**
	 * Returns true only when the fetched day's lastModified differs from the previous call's, so
	 * callers rebuild images only then.
	 */
	private boolean fetchDays()
	{
		Log.log("TodayEventScreen.fetchDays()", 0);
		boolean dayChange = false;
		
		if (homeMode) {
			dayList = controller.getSelectedDay();
		} else {
			dayList = controller.getToday();
		}
		// A freshly made day is the fallback when the controller returns null, and the reference
		// that today is compared with below.
		CalendarDay day = new CalendarDay();
		if (dayList == null)
		{
			Log.log("Got null day from getToday()", 10);
			dayList = day;
		}

		// Outside home mode, a today that differs from the reference day makes the controller go
		// to the reference day's timestamp before today is read again.
		if (!dayList.isSameDay(day) && !homeMode)
		{
			controller.gotoDay(day.timestamp, true);
			dayList = controller.getToday();
		}
		
		if (lastDayStamp != dayList.lastModified) dayChange = true;
		lastDayStamp = dayList.lastModified;
		
		return dayChange;
	}

	/**
	 * Builds each image wide enough for the full summary. For example, with no attendees, no
	 * reminder and a 200-px summary, the width is 70 + 5 + 200 = 275. The height is a fixed 25.
	 */
	private void loadEvents(final CalendarDay day)
	{
		if (day == null) return;

		Enumeration evt = day.getEvents();
		int screenWidth = getScreenWidth();
		Vector widths = new Vector();
		itemImages = new Vector();
		while (evt.hasMoreElements())
		{
			CalendarEvent event = (CalendarEvent) evt.nextElement();
			int imageWidth = 70;
			
			if(event.getAttendees().length > 0) imageWidth = 120;
			if(event.hasReminder) imageWidth += images.iconClock.getWidth();
			
			imageWidth += 5;
			
			// groupId holds the title shortened to fit the screen. summary keeps the full text
			// used for the image width.
			event.groupId = Utils.shortenString(event.summary, screenWidth - imageWidth, Fonts.fontMediumBold);
			imageWidth += Fonts.fontMediumBold.stringWidth(event.summary);
			
			widths.addElement(new Integer(imageWidth));
			
			// Each image starts filled with colour 0, then drawEvent paints into it.
			Image im = DirectUtils.createImage(imageWidth, 25, 0);
			drawEvent(event, 0, 0, true, im.getGraphics());
			itemImages.addElement(im);
		}
		
		itemWidths = new int[widths.size()];
		for (int i = 0; i < widths.size(); i++) itemWidths[i] = ((Integer)widths.elementAt(i)).intValue();
		// Resizing keeps the offsets of indices that still exist. Going from 3 to 5 events copies
		// three offsets and starts two at 0.
		if (itemOffsets.length != itemWidths.length)
		{
			final float[] newArray = new float[itemWidths.length];
			for (int i = 0; i < itemWidths.length && i < itemOffsets.length; i++) newArray[i] = itemOffsets[i];
			itemOffsets = newArray;
		}
	}

	public final void update()
	{
		Log.log("TodayEventScreen.update()", 0);
		
		// Each call covers 20% of the remaining distance and snaps once under 1 px. From 0 toward
		// -50 that gives -10, -18, -24.4 and so on.
		float diff = scrollTarget - scrollOffset;
		
		if(Math.abs(diff) < 1.0f)
		{
			scrollOffset = scrollTarget;
		}
		else
		{
			scrollOffset += (diff) * 0.2f;
		}
		
		final long timeDelta = System.currentTimeMillis() - lastTickTime;
		lastTickTime = System.currentTimeMillis();
		
		if (!controller.isEditMode())
		{
			// Outside edit mode the header shows the current time, formatted on every tick.
			dateText = Utils.getInstance().formatTime(lastTickTime, false);
		}
		
		if (lastTickTime > nextRefreshTime)
		{
			// Images are rebuilt only when the day changed; in home mode request(1) is also
			// raised.
			if (fetchDays())
			{
				if (homeMode)
					request(1);
				
				titleText = Utils.getInstance().formatDate(dayList.timestamp, dateFlags);
				loadEvents(dayList);
				refreshCount ++;
			}
			
			nextRefreshTime = lastTickTime + 3000L;
		}
		// The sideways sliding below runs only in home mode.
		if (!homeMode) return;

		idleTimer -= timeDelta;
		if (idleTimer < 0L)
		{
			idleTimer = 0L;
		}
		
		// Speed in px/ms grows with the distance from the nearer stop (0.08 per 26.67 px), clamped
		// to 0.01..0.08, so rows ease in and out. With a 100-px range and 10 px slid, v = 0.03, so
		// a 33-ms tick moves about 1 px.
		for (int i = 0; i < itemOffsets.length; i++) {

			float curV = -itemOffsets[i];
			float minV = -getMinOffset(i);
			boolean selected = i == selectedIndex && idleTimer == 0L;
			float v;
			if (curV < (minV / 2.0f))
			{
				v = 0.08f * curV / 26.666666f;
			}
			else
			{
				v = 0.08f * (minV - curV) / 26.666666f;
			}
			
			if (v < 0.01f)
			{
				v = 0.01f;
			} 
			else if (v > 0.08f)
			{
				v = 0.08f;
			}
			
			float delta = v * timeDelta;
			
			// Once its idle time is over, the selected row slides left toward its end; every other
			// row slides back to 0.
			if (selected)
			{
				itemOffsets[i] -= delta;
			}
			else
			{
				itemOffsets[i] += delta;
			}
			
			// Clamps to [min, 0] and snaps within 1 px of the stop the row is heading for.
			if ((itemOffsets[i] < getMinOffset(i))
					|| (Math.abs(getMinOffset(i) - itemOffsets[i]) < 1.0f && selected))
			{
				itemOffsets[i] = getMinOffset(i);
			} 
			else if((itemOffsets[i] > 0.0f)
					||(Math.abs(itemOffsets[i]) < 1.0f && !selected)) 
			{
				itemOffsets[i] = 0.0f;
			}
		}
	}

	/**
	 * For a 300-px image on a 240-px screen with a 10-px mark the result is -(300 - 230) = -70; a
	 * row that fits gets 0.
	 */
	private int getMinOffset(final int index)
	{
		int v = itemWidths[index] - (getScreenWidth() - ellipsisWidth);
		if (v < 0) v = 0;
		return -v;
	}

	/**
	 * Returns true when anything drawn has changed since the last true result, and only then takes
	 * a new snapshot.
	 */
	public final boolean isDone()
	{
		boolean changed = false;
		// Scroll must move more than 0.1 px and offsets are compared as ints, so sub-pixel drift
		// does not count as a change.
		changed |= 0.1 < Math.abs(scrollOffset - lastScrollOffset);
		changed |= selectedIndex != lastSelectedIndex;
		changed |= refreshCount != lastRefreshCount;
		changed |= !dateText.equalsIgnoreCase(lastDateText);
		changed |= !titleText.equalsIgnoreCase(lastTitleText);
		
		if(lastItemOffsets.length != itemOffsets.length)
		{
			changed = true;
		}
		else
		{
			for(int i=0;i<itemOffsets.length;i++)
			{
				changed |= (int)itemOffsets[i] != lastItemOffsets[i];
			}
		}
		
		if (changed)
		{
			lastScrollOffset = scrollOffset;
			lastSelectedIndex = selectedIndex;
			lastRefreshCount = refreshCount;
			lastDateText = dateText;
			lastTitleText = titleText;
			
			lastItemOffsets = new int[itemOffsets.length];
			for(int i=0;i<itemOffsets.length;i++)
			{
				lastItemOffsets[i] = (int)itemOffsets[i];
			}
		}
		
		return changed;
	}

	public final void setHomeScreenMode(final boolean b)
	{
		Log.log("setHomeScreenMode " + b, 0);
		scrollTarget = 0;
		scrollOffset = 0.0f;
		selectedIndex = 0;
		// The selected title waits 1 s before it starts sliding.
		idleTimer = 1000L;
		homeMode = b;
		if(controller.isEditMode())
		{
			dateFlags = 3842;
		}
		else
		{
			dateFlags = 160;
		}
		fetchDays();
		titleText = Utils.getInstance().formatDate(dayList.timestamp, dateFlags);
		loadEvents(dayList);
		// Every title starts left-aligned after a mode switch.
		for (int i = 0; i < itemOffsets.length; i++) itemOffsets[i] = 0.0f;
	}

    private void clampSelection()
    {
    	// Home mode keeps 6 rows in view with half = 3; the compact list keeps 4 with half = 2.
    	int halfNum = (homeMode ? 6 : 4) >> 1;
    	int visibleRows = halfNum << 1;
    	int rowHeight = controller.isEditMode() ? 28 : 25;
    	
		// If the clamped index falls on a row at rest, the idle timer restarts; a row already slid
		// keeps moving right away.
		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		else if (selectedIndex >= dayList.getEventCount())
		{
			selectedIndex = dayList.getEventCount() - 1;
		}
		else if(itemOffsets[selectedIndex] == 0.0f)
		{
			idleTimer = 1000L;
		}
		else
		{
			idleTimer = 0L;
		}
		
		// Keeps the selection half a page from the top. In home mode with 10 events and 25-px
		// rows, index 5 gives -(5 - 3) * 25 = -50, and index 8 or 9 stays at -(10 - 6) * 25 =
		// -100.
		if (dayList.getEventCount() > visibleRows && selectedIndex >= halfNum)
		{
			if (selectedIndex < dayList.getEventCount() - halfNum)
			{
				scrollTarget = -(selectedIndex - halfNum) * rowHeight;
			}
			else
			{
				scrollTarget = -(dayList.getEventCount() - visibleRows) * rowHeight;
			}
		}
		else
		{
			scrollTarget = 0;
		}

		controller.setSelectedEventIndex(selectedIndex);
	}

	public final void keyPressed(final int key)
	{
		Log.log("TodayEventScreen.keyPressed()", 0);
		switch (key)
		{
			// Key code -1 moves the selection back, -2 moves it forward, and other keys are
			// ignored.
			case -1:
			{
				selectedIndex--;
				clampSelection();
				break;
				
			}
			case -2:
			{
				selectedIndex++;
				clampSelection();
				break;
				
			}
		}
	}

	public final void keyRepeated(final int keyCode)
	{
		// A held key keeps stepping the selection, one move per repeat.
		this.keyPressed(keyCode);
	}

	public final void onCommand(final Command c)
	{
		Log.log("TodayEventScreen.commandAction()", 0);
		// Commands are told apart by their priority value.
		switch (c.getPriority())
		{
			case 2:
			{
				// With events, the selected index goes to the controller before state 5; an empty
				// day goes to state 11.
				if (dayList.getEventCount() > 0)
				{
					controller.setSelectedEventIndex(selectedIndex);
					controller.setState(5);
					return;
				}
				controller.setState(11);
				return;
			}
	        
			case 256:
			{
				controller.setEditEvent(new CalendarEvent(dayList.timestamp, 12, 0, controller.currentCalendar()));
				controller.setState(8);
				
				break;
			}
			
			case 1536:
	        {
	            // The message comes with two tasks, one as the refresh callback and one as the
	            // update callback.
	            controller.setMessage( metrics.labels[94], 14);
	            controller.setOnRefresh(deleteEventAction);
	            controller.setOnUpdate(keepEventAction);
	            controller.setState(16);
	        	break;
	        }
	        case 1792:
			{
				controller.setState(15);
				return;
			}
			case 2048:
			{
				controller.setState(11);
				return;
			}
		}
	}

	public final Command[] getCommands()
	{
		Log.log("TodayEventScreen.getCommands()", 0);
		
		Command[] array = new Command[0];
		MenuCommands mc = MenuCommands.getInstance();
		
		// Outside home mode no commands are offered. Without events the delete command is dropped,
		// the later commands move up one slot and the empty command replaces the open command.
		if (homeMode) {
			final boolean hasEvents = dayList.getEventCount() > 0 ? true : false;
			array = new Command[hasEvents ? 6 : 5];

			array[0] = hasEvents ? mc.openCommand : mc.emptyCommand;
			array[1] = mc.newCommand;
			if (hasEvents)
				array[2] = mc.deleteCommand;
			array[hasEvents ? 3 : 2] = mc.monthViewCommand;
			array[hasEvents ? 4 : 3] = mc.homeCommand;
			array[hasEvents ? 5 : 4] = mc.backCommand;
		}
		
		return array;
	}

	////////// ACCESSORS FOR THE HELPER TASKS //////////////

	// Every context the tasks ask for is the application controller.
	static ApplicationData getController(TodayEventScreen screen) { return screen.controller; }

	/**
	 * Lets the helper tasks raise a request on this screen.
	 */
	static void request(TodayEventScreen screen, int result) { screen.request(result); }
}
