package com.sonyericsson.o2calendar;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.CalendarListParser;
import unnamed.ErrorResponseParser;
import unnamed.EventParser;
import unnamed.MemberParser;

/**
 * Model of the application containing all the data and
 * functionality except standard user interface
 */
public final class ApplicationData implements MessageListener {

	////////// MISC INSTANCE VARIABLES //////////////
	private PropertySource midlet;

	/* HTTP client */
	private HttpSession connector;

	/* General variables */
	private int homeState;
	/**
	 * Snapshot of the screen dimensions, replaced as a whole by setScreenSize and handed out as
	 * is.
	 */
	private Offset screenSize;
	private MultiMonitor requestTracker;
	private String message;
	private int messageType;
	private int viewMode;
	private long refreshInterval;
	private long nextRefreshTime;
	/**
	 * Response handlers keyed by Integer request id. Each is removed when its response arrives in
	 * onResponse.
	 */
	private Hashtable pendingResponses;
	/**
	 * Task to retry for a request id. On an error response it goes back to the head of queuedTasks
	 * if reconnecting starts.
	 */
	private Hashtable pendingRetries;
	/**
	 * Work deferred while disconnected; create, update and delete calls append here instead of
	 * sending.
	 */
	private Vector queuedTasks;
	private Vector stateListeners;
	private boolean reconnecting;
	private boolean firstLaunch;
	private boolean signingIn;
	private boolean refreshing;
	private ReconnectTask reconnectTask;
	private Runnable onRefresh;
	private Runnable onUpdate;
	private boolean loaded;
	private int state;

	/* Application private properties */
	private boolean widgetExpanded;

	/* Events page */
	private int selectedEventIndex;
	/**
	 * Slot in dayBuffer, 0..29, of the day shown on the events page.
	 */
	private int selectedDayIndex;
	private CalendarEvent editEvent;
	private CalendarEvent originalEvent;
	private CalendarDay today;
	private Vector dayBuffer;
	/**
	 * The day buffer is a ring of 30 slots. This is the slot of the earliest day, and all slot
	 * arithmetic is modulo 30.
	 */
	private int bufferStartIndex;

	/* Select page */
	private Vector calendars;

	/* Attendees page */
	private CalendarInfo defaultMember;
	private Vector matchedAttendees;

	/* Parsers */
	private CalendarListParser calendarListParser;
	private ErrorResponseParser errorResponseParser;
	private MemberParser memberParser;
	private EventParser eventParser;

	/* Thread locks */
	private ThreadLock originalEventLock;
	private ThreadLock todayLock;
	private ThreadLock membersLock;
	private ThreadLock calendarsLock;
	private ThreadLock dayBufferLock;

	/* Attendees */
	private Vector members;

	/**
	 * Class constructor
	 */
	public ApplicationData(PropertySource midlet) {
		Log.log("ApplicationData()", 0);

		/* Initialize connection */
		this.midlet = midlet;
		this.connector = new HttpSession();
		this.today = new CalendarDay();

		this.pendingResponses = new Hashtable();
		this.pendingRetries = new Hashtable();

		this.requestTracker = new MultiMonitor();

		this.defaultMember = new CalendarInfo();

		/* Initialize parsers */
		this.calendarListParser = new CalendarListParser();
		this.errorResponseParser = new ErrorResponseParser();
		this.memberParser = new MemberParser();
		this.eventParser = new EventParser();

		this.reconnectTask = new ReconnectTask(this);
		this.onRefresh = new DefaultOnRefresh(this);
		this.onUpdate = new DefaultOnUpdate(this);

		/* Initialize locks */
		this.dayBufferLock = new ThreadLock();
		this.calendarsLock = new ThreadLock();
		this.membersLock = new ThreadLock();
		this.todayLock = new ThreadLock();
		this.originalEventLock = new ThreadLock();

		this.queuedTasks = new Vector(10);
		this.matchedAttendees = new Vector(15);
		this.calendars = new Vector(10);
		this.dayBuffer = new Vector(30);
		this.members = new Vector(15);
		this.stateListeners = new Vector(3);

		/* Initialize variables */
		this.loaded = false;
		this.reconnecting = false;
		this.firstLaunch = true;
		this.signingIn = false;
		this.refreshing = false;

		/* Initial status message */
		this.message = Language.getInstance().labels[68];
		this.messageType = 0;

		/* View mode */
		this.viewMode = 100;

		this.homeState = 0;
		this.state = 16;

		/* Selected event index */
		this.selectedEventIndex = 0;

		// Default refresh interval of 12 hours (12 * 3600000 ms).
		this.refreshInterval = 43200000L;
		this.screenSize = new Offset(240, 320);

		this.defaultMember.name = "All";
		this.defaultMember.color = 0x336699;

		/* Initialize day buffer */
		this.dayBufferLock.lock();
		initDays(this.dayBuffer, System.currentTimeMillis(), true);
		this.dayBufferLock.unlock();

		/* Read configuration from jad */
		String refresh = midlet.getStoredAppProperty("UpdateInterval");
		if (refresh != null) {
			// A non-numeric value throws NumberFormatException out of the constructor. Zero or
			// negative hours keep the 12 hour default. The long literal keeps the product in long,
			// so 600 hours gives 2160000000 ms, which is too big for an int.
			int hours = Integer.parseInt(refresh);
			if (hours > 0)
				this.refreshInterval = hours * 3600000l;
		}
		HttpSession.setBaseUrl(this.connector, midlet.getStoredAppProperty("ServerUrl"));
		// Zero makes the first refresh() after loading run at once.
		this.nextRefreshTime = 0;
	}

	////////// LOGIC FUNCTIONALITY //////////////
	/**
	 * Initialize calendar days
	 * 
	 * @param dayBuffer
	 *            Vector to fill calendar days in
	 * @param time
	 *            Time of the day in the middle of the buffer
	 * @param setSelected
	 *            Set selected date to date specified in "time" argument
	 */
	private void initDays(Vector dayBuffer, long time, boolean setSelected) {
		Log.log("ApplicationData.initDays()", 0);

		/* Clean days */
		dayBuffer.removeAllElements();
		this.bufferStartIndex = 0;

		/* Set the initial date */
		Calendar calendar = Calendar.getInstance();
		// Starts 15 days before time, so the 30 days run from time - 15 days to time + 14 days.
		// current equals time exactly at index 15, so with setSelected the selection always ends
		// on slot 15.
		long current = time - 1000L * 60 * 60 * 24 * 15;
		int index = 0;
		if (setSelected)
			this.selectedDayIndex = 7;
		Date date = new Date(current);
		calendar.setTime(date);
		// Every day is created unflagged here. loadDays later rewrites the slots as flagged until
		// their events arrive.
		for (; index < 30; index++) {
			CalendarDay calendarDay = new CalendarDay(calendar
					.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.DATE),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
					false);
			if (time == current && setSelected)
				this.selectedDayIndex = index;
			dayBuffer.addElement(calendarDay);
			// One day is 86400000 ms, which still fits in an int.
			current += 1000 * 60 * 60 * 24;
			date.setTime(current);
			calendar.setTime(date);
		}
	}

	/**
	 * Begin an async operation to re-load all calendars data from the server
	 */
	public final void refresh() {
		Log.log("ApplicationData.refresh()", 0);

		long now = System.currentTimeMillis();
		if (this.loaded) {
			// Refreshes when the deadline has passed, or when the clock reads more than two
			// intervals before it (clock set back). The refreshing flag keeps a second load thread
			// from starting until resetRefreshing clears it.
			if ((now > this.nextRefreshTime
					|| now < this.nextRefreshTime - 2 * this.refreshInterval)
					&& !this.refreshing) {
				/* Load calendars data */
				Log.log("Refresh update @ " + now, 2);

				this.refreshing = true;

				Thread thread = new CalendarLoadThread(this);
				thread.start();

				// Pushed forward at start, so repeated calls during the load do nothing.
				this.nextRefreshTime = System.currentTimeMillis()
						+ this.refreshInterval;
			}
		}
	}

	/**
	 * Initialize data on the "Events" page for the selected day.
	 */
	public final void update() {
		Log.log("ApplicationData.update()", 0);

		/* Get calendar date */
		CalendarDay calendarDay = (CalendarDay) this.dayBuffer
				.elementAt(this.selectedDayIndex);
		// Only the date fields are replaced; the time of day stays that of the current moment.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, calendarDay.year);
		calendar.set(Calendar.MONTH, calendarDay.month);
		calendar.set(Calendar.DAY_OF_MONTH, calendarDay.day);
		long time = calendar.getTime().getTime();

		loadCalendars(time);
	}

	/**
	 * Initialize data on the "Events" page. Load the data on calendars and
	 * loads the 30 days starting a week before the given day (e.g. if the day
	 * is 24/02/1985, start=17/02/1985, end=18/03/1985)
	 * 
	 * @param time
	 *            Time of the selected day
	 */
	public final void loadCalendars(long time) {
		Log.log("ApplicationData.update(long)", 0);

		// Each stage checks the connection again. A drop stops the chain and leaves the previously
		// loaded data in place.
		if (this.connector.isConnected()) {
			Log.log("Loading calendars", 1);

			/* Load calendars */
			this.loadCalendars();

			if (this.connector.isConnected()) {
				/* Load members */
				Log.log("Loading members", 1);
				this.loadMembers();

				if (this.connector.isConnected()) {
					/* Initialize day buffer */
					Vector dayBuffer = new Vector();
					Log.log("Initializing day buffer", 1);
					// The new buffer is built off-lock. Readers keep using the old one until the
					// swap below.
					this.initDays(dayBuffer, time, false);

					/* Load days */
					Log.log("Loading days", 1);
					// Fills all 30 slots starting a week before time, so time lands in slot 7.
					// 1000*60*60*24*7 = 604800000 still fits in an int.
					this.loadDays(dayBuffer, 0, 29, time - 1000 * 60 * 60 * 24
							* 7);

					/* Update events */
					this.dayBufferLock.lock();
					// Start and selection are reset even if the swap below is skipped because the
					// connection dropped.
					this.bufferStartIndex = 0;
					this.selectedDayIndex = 7;
					if (this.connector.isConnected())
						this.dayBuffer = dayBuffer;
					this.dayBufferLock.unlock();

					if (this.connector.isConnected()) {
						/* Load today */
						Log.log("Loading today", 1);
						this.loadToday();
						this.nextRefreshTime = System.currentTimeMillis()
								+ this.refreshInterval;
					}
				}
			}
		}
	}

	/**
	 * Load the list of calendars from the server
	 */
	private void loadCalendars() {
		Log.log("ApplicationData.loadCalendars()", 0);
		// The lock is held across the blocking wait, so readers of calendars stall until the
		// response or a release.
		this.calendarsLock.lock();

		Vector newCalendars = new Vector();
		int requestID;
		synchronized (this) {
			requestID = this.connector.requestCalendars(this);
			this.pendingResponses.put(new Integer(requestID),
					new LoadCalendarsHandler(this, newCalendars));
		}
		// Blocks until onResponse calls finishLoading for this id, on success or error.
		this.requestTracker.waitToFinish(requestID);
		// The list is replaced only when still connected; a failed load keeps the old one.
		if (this.connector.isConnected())
			this.calendars = newCalendars;

		this.calendarsLock.unlock();
	}

	/**
	 * Sign in into the application.
	 * 
	 * @param name
	 *            User's name
	 * @param password
	 *            User's password
	 * @param approveDisclaimer
	 *            User approved disclaimer
	 */
	public final boolean signin(String name, String password,
			boolean approveDisclaimer) {
		Log.log("ApplicationData.signin(String, String, boolean)", 0);

		this.signingIn = true;
		this.message = Language.getInstance().labels[73];
		this.messageType = 0;
		this.setState(16);
		// onResponse reads firstLaunch together with signingIn to choose between reconnecting and
		// going back to the login page.
		this.firstLaunch = approveDisclaimer;

		synchronized (this) {
			int requestID = this.connector.signin(name,
					password, approveDisclaimer, this);
			this.pendingResponses.put(new Integer(requestID), new LoginHandler(this));
		}

		// Always true; the outcome arrives later through LoginHandler.
		return true;
	}

	/**
	 * Sign in into the application. On the first launch the disclaimer state
	 * is set; if no credentials are stored the login page is shown; otherwise
	 * signing in is performed with no credentials (this will re-use the cookie
	 * or re-login with old credentials)
	 */
	public final boolean signin() {
		Log.log("ApplicationData.signin()", 0);

		// Every path returns false. Only the states set here tell which page follows.
		if (this.isFirstTimeLaunch()) {
			/* Ask disclaimer approval */
			this.setState(7);
		} else if (!this.connector.hasCredentials()) {
			/* Go to login page */
			this.firstLaunch = false;
			this.setState(12);
			return false;
		} else {
			/* Sign in with old credentials */
			this.firstLaunch = true;
			this.signingIn = true;
			synchronized (this) {
				int requestID = this.connector.signin(null, null,
						false, this);
				this.pendingResponses.put(new Integer(requestID), new LoginHandler(this));
			}
		}

		return false;
	}

	/**
	 * Check if the disclaimer was approved
	 */
	public final boolean isFirstLaunch() {
		return this.firstLaunch;
	}

	/**
	 * Check if the application was launched the first time
	 */
	private static boolean isFirstTimeLaunch() {
		// The "disclaimer" record store is opened without creating it. If the store is missing, or
		// any other exception occurs, the launch counts as a first launch.
		boolean firstTime = false;
		try {
			/* Try open disclaimer record store */
			RecordStore recordStore = RecordStore
					.openRecordStore("disclaimer", false);

			/* Do not leave it open */
			recordStore.closeRecordStore();
		} catch (Exception e) {
			firstTime = true;
		}

		Log.log("First time launch " + firstTime, 1);

		/* Return result */
		return firstTime;
	}

	/**
	 * Make dummy request to server in order to refresh the session cookie so it
	 * does not expire
	 * 
	 * @param wait
	 *            Whether to wait for response
	 */
	public final boolean refreshConnection(boolean wait) {
		Log.log("ApplicationData.refreshConnection()", 0);

		boolean result = false;
		Log.log("Refresh server cookie", 1);
		// Null credentials make the session reuse its cookie or stored login.
		int requestID;
		DummyResponseHandler handler = new DummyResponseHandler();
		synchronized (this) {
			requestID = this.connector.signin(null, null, false,
					this);
			this.pendingResponses.put(new Integer(requestID), handler);
		}

		if (wait) {
			this.requestTracker.waitToFinish(requestID);
			// Without wait the result is always false, whatever the server answers.
			result = !handler.isFailed();
		}

		return result;
	}

	/**
	 * Check if there are threads still waiting for requests to finish
	 * 
	 * @return true if at least one thread is waiting
	 */
	public final boolean hasPendingRequests() {
		if (this.requestTracker.getWaitingThreadsCount() > 0)
			return true;

		return false;
	}

	/**
	 * Re-load event from the server (the event on the parameter may have been
	 * modified by the user)
	 * 
	 * @param event
	 *            Event provided to fetch the original
	 */
	public final CalendarEvent getOriginalEvent(CalendarEvent event) {
		Log.log("ApplicationData.getOriginalEvent()", 0);

		if (this.connector.isConnected()) {
			this.originalEventLock.lock();

			// Works on a copy, so the caller's edited event is untouched. If the response carries
			// nothing, the copy of the argument is returned. When not connected the argument
			// itself comes back.
			this.originalEvent = new CalendarEvent();
			this.originalEvent.copyFrom(event);

			int requestID;
			synchronized (this) {
				requestID = this.connector.requestEvent(event, this);
				this.pendingResponses.put(new Integer(requestID),
						new GetEventHandler(this, this.originalEvent));
			}

			this.requestTracker.waitToFinish(requestID);

			event = this.originalEvent;

			this.originalEventLock.unlock();
		}
		return event;
	}

	/**
	 * Delete an event from the server
	 * 
	 * @param event
	 *            Event to be deleted
	 */
	public final void deleteEvent(CalendarEvent event) {
		Log.log("ApplicationData.deleteEvent()", 0);

		Runnable task = new DeleteEventTask(this, event);

		if (this.connector.isConnected()) {
			int requestID;
			synchronized (this) {
				requestID = this.connector.deleteEvent(event, this);
				// The retry task is kept so a failed request is queued again when reconnecting
				// starts.
				this.pendingRetries.put(new Integer(requestID), task);
				this.pendingResponses.put(new Integer(requestID),
						new DummyResponseHandler());
			}
			this.requestTracker.waitToFinish(requestID);
		} else {
			// Sent later, when the queued tasks are run.
			this.queuedTasks.addElement(task);
		}
	}

	/**
	 * Create a new event on the server. This method should be used for events
	 * without id
	 * 
	 * @param event
	 *            Event to be created
	 */
	public final void createNewEvent(CalendarEvent event) {
		Log.log("ApplicationData.createNewEvent()", 0);

		Runnable task = new AddEventTask(this, event);

		if (this.connector.isConnected()) {
			int requestID;
			synchronized (this) {
				requestID = this.connector.createEvent(event, this);
				this.pendingRetries.put(new Integer(requestID), task);
				// The answer carries the stored event, whose id the local event takes.
				this.pendingResponses.put(new Integer(requestID),
						new GetEventHandler(this, event));
			}
			this.requestTracker.waitToFinish(requestID);
		} else {
			this.queuedTasks.addElement(task);
		}
	}

	/**
	 * Update an existing event on the server. This method should be used for
	 * events with id
	 * 
	 * @param event
	 *            Event to be updated
	 */
	public final void updateEvent(CalendarEvent event) {
		Log.log("ApplicationData.updateEvent()", 0);

		Runnable task = new UpdateEventTask(this, event);

		if (this.connector.isConnected()) {
			int requestID;
			synchronized (this) {
				requestID = this.connector.updateEvent(event, this);
				this.pendingRetries.put(new Integer(requestID), task);
				this.pendingResponses.put(new Integer(requestID),
						new DummyResponseHandler());
			}
			this.requestTracker.waitToFinish(requestID);
		} else {
			this.queuedTasks.addElement(task);
		}
	}

	/**
	 * Fetch "today" calendar from the server
	 */
	private void loadToday() {
		Log.log("ApplicationData.loadToday()", 0);

		this.todayLock.lock();

		long now = System.currentTimeMillis();
		int requestID;

		CalendarDay newToday = new CalendarDay();
		long start = Utils.toStartOfDay(now);
		long end = Utils.toEndOfDay(now);
		// One request per calendar, waited on in turn. All results merge into one fresh day, which
		// replaces today only if still connected.
		for (int idx = 0; idx < this.calendars.size(); idx++) {
			synchronized (this) {
				requestID = this.connector.requestEvents((CalendarOwnerInfo) this.calendars
						.elementAt(idx), start, end, this);
				this.pendingResponses.put(new Integer(requestID),
						new LoadTodayHandler(this, newToday));
			}
			this.requestTracker.waitToFinish(requestID);
		}
		if (this.connector.isConnected())
			this.today = newToday;

		this.todayLock.unlock();
	}

	/**
	 * Load all member from the server
	 */
	private void loadMembers() {
		Log.log("ApplicationData.loadMembers()", 0);
		this.membersLock.lock();

		Vector newMembers = new Vector();
		int requestID;
		// One blocking request per calendar, merged into a fresh list that replaces members only
		// if still connected.
		for (int idx = 0; idx < this.calendars.size(); idx++) {
			synchronized (this) {
				requestID = this.connector.requestMembers((CalendarOwnerInfo) this.calendars
						.elementAt(idx), this);
				this.pendingResponses.put(new Integer(requestID),
						new LoadMembersHandler(this, newMembers));
			}
			this.requestTracker.waitToFinish(requestID);
		}
		if (this.connector.isConnected())
			this.members = newMembers;

		this.membersLock.unlock();
	}

	/**
	 * Load and merge all events from the list of pre-loaded calendars to
	 * specified calendar days
	 * 
	 * @param dayBuffer
	 *            Day buffer to fill in
	 * @param from
	 *            Starting day index
	 * @param to
	 *            Ending day index (similar to array index, however the end
	 *            index is not excluded from the range)
	 * @param start
	 *            Time of the starting day
	 */
	private void loadDays(Vector dayBuffer, int from, int to, long start) {
		Log.log("ApplicationData.loadDays()", 0);

		Calendar calendar = Calendar.getInstance();
		Date date = new Date(start);
		long time = date.getTime();

		/* Reset days start */
		if (to < from) {
			to += 30;
		}
		for (int idx = from; idx <= to; idx++) {
			int position = idx % 30;
			date.setTime(time);
			calendar.setTime(date);
			// Each slot gets a new day marked flagged, meaning not loaded yet; navigation refuses
			// to enter such days.
			dayBuffer.setElementAt(new CalendarDay(calendar
					.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.DATE),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.YEAR), true), position);
			time += 1000 * 60 * 60 * 24;
		}

		/* Initialize other parameters */
		long end = Utils.toEndOfDay(calendar.getTime().getTime());
		start = Utils.toStartOfDay(start);
		int requestID;

		/* Load days */
		for (int idx = 0; idx < this.calendars.size(); idx++) {
			synchronized (this) {
				requestID = this.connector.requestEvents((CalendarOwnerInfo) this.calendars
						.elementAt(idx), start, end, this);
				this.pendingResponses.put(new Integer(requestID),
						new LoadDaysHandler(this, dayBuffer, from, to));
			}
			this.requestTracker.waitToFinish(requestID);
		}
	}

	/**
	 * Either delete the stored state and logout from the connector (if
	 * discard==true), or store the application state
	 * 
	 * @param discard
	 *            Whether to delete the stored state and logout
	 */
	public final void logout(boolean discard) {
		Log.log("ApplicationData.logout()", 0);

		if (discard) {
			// The stored state is named by user name, so discarding deletes only this user's
			// record.
			RecordDatabase.delete(this.connector.getUserName());
			this.connector.logout();
			return;
		}

		/* Prepare state record */
		RecordDatabase stateRecord = new RecordDatabase();
		String recordName = this.connector.getUserName();
		stateRecord.outBuffer = new ByteArrayOutputStream();
		stateRecord.out = new DataOutputStream(stateRecord.outBuffer);
		stateRecord.storeName = recordName;

		/* Save calendars list */
		stateRecord.saveInt(this.calendars.size());
		for (int idx = 0; idx < this.calendars.size(); idx++) {
			CalendarOwnerInfo info = (CalendarOwnerInfo) this.calendars.elementAt(idx);
			stateRecord.saveString(info.name);
			stateRecord.saveString(info.owner);
		}

		/* Save members list */
		stateRecord.saveInt(this.members.size());
		for (int idx = 0; idx < this.members.size(); idx++) {
			CalendarInfo info = (CalendarInfo) this.members.elementAt(idx);
			stateRecord.saveString(info.group);
			stateRecord.saveInt(info.color);
			stateRecord.saveString(info.name);
			stateRecord.saveString(info.tag);
			stateRecord.saveString(info.note);
			stateRecord.saveInt(info.kind);
		}

		/* Save days list */
		stateRecord.saveInt(this.dayBuffer.size());
		for (int idx = 0; idx < this.dayBuffer.size(); idx++) {
			CalendarDay data = (CalendarDay) this.dayBuffer.elementAt(idx);
			data.writeTo(stateRecord);
		}

		/* Save remaining fields */
		stateRecord.saveInt(this.bufferStartIndex);
		stateRecord.saveInt(this.selectedDayIndex);

		this.today.writeTo(stateRecord);

		/* Save the data */
		stateRecord.save();
	}

	/**
	 * Retrieve default calendar
	 */
	public final String currentCalendar() {
		Log.log("ApplicationData.currentCalendar()", 0);

		CalendarOwnerInfo info = null;
		// The first calendar in the list is the default. With none loaded the result is null.
		if (!this.calendars.isEmpty()) {
			this.calendarsLock.lock();
			info = (CalendarOwnerInfo) this.calendars.firstElement();
			this.calendarsLock.unlock();
		}

		String name = null;
		if (info != null) {
			name = info.name;
		}
		return name;
	}

	/**
	 * Get list of attendees in the members' list matching specified criteria
	 * 
	 * @param fullName
	 *            Full name
	 * @return List of attendees
	 */
	public final CalendarInfo[] getAttendees(String[] fullName) {
		Log.log("ApplicationData.getAttendees()", 0);

		this.membersLock.lock();

		/* Get matching attendees list */
		this.matchedAttendees.removeAllElements();
		// For each name, only the first member whose group equals it is taken. Null names and
		// names with no match add nothing, and a repeated name adds the same member twice.
		for (int nameIdx = 0; nameIdx < fullName.length; nameIdx++) {
			for (int memberIdx = 0; memberIdx < this.members.size(); memberIdx++) {
				CalendarInfo member = (CalendarInfo) this.members
						.elementAt(memberIdx);
				if (member.group != null && fullName[nameIdx] != null
						&& member.group.compareTo(fullName[nameIdx]) == 0) {
					this.matchedAttendees.addElement(member);
					break;
				}
			}
		}

		/* Copy to array */
		CalendarInfo[] resultSet = new CalendarInfo[this.matchedAttendees
				.size()];
		// matchedAttendees is reused between calls, so the caller gets an array copy rather than
		// the Vector.
		for (int i = 0; i < resultSet.length; i++)
			resultSet[i] = (CalendarInfo) this.matchedAttendees.elementAt(i);

		this.membersLock.unlock();

		return resultSet;
	}

	public final CalendarInfo[] getMembers() {
		Log.log("ApplicationData.getMembers()", 0);

		CalendarInfo[] members = null;

		if (this.members != null) {
			this.membersLock.lock();

			// Copied under the lock so the caller's array is not affected by a later reload.
			members = new CalendarInfo[this.members.size()];
			this.members.copyInto(members);

			this.membersLock.unlock();
		}

		return members;
	}

	public final boolean hasAllMembers(CalendarInfo[] attendees) {
		boolean result = true;

		/* Check if every member exists in the given list */
		if (this.members != null) {
			this.membersLock.lock();

			for (int i = 0; i < this.members.size(); i++) {
				boolean contains = false;

				for (int j = 0; j < attendees.length; j++) {
					if (((CalendarInfo) this.members.elementAt(i))
							.matches(attendees[j])) {
						contains = true;
						break;
					}
				}
				result &= contains;
			}

			this.membersLock.unlock();
		}

		return result;
	}

	/**
	 * Add new listener notified on state changes
	 * 
	 * @param listener
	 *            New listener
	 */
	public final void addStateListener(StateListener listener) {
		Log.log("ApplicationData.addStateListener()", 0);

		this.stateListeners.addElement(listener);
	}

	/**
	 * Set application's state and notify the state listeners
	 * 
	 * @param currentState
	 *            Current state
	 */
	public final void setState(int currentState) {
		Log.log("ApplicationData.setState()", 0);

		int previousState = this.state;
		this.state = currentState;
		// Listeners run on the calling thread, in registration order, before setState returns.
		for (int idx = 0; idx < this.stateListeners.size(); idx++) {
			StateListener listener = (StateListener) this.stateListeners
					.elementAt(idx);
			listener.stateChanged(previousState, currentState);
		}
	}

	/**
	 * Check if the data is loaded initially
	 * 
	 * @return value of 'loaded' field
	 */
	final boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Return current state of the application
	 * 
	 * @return current state
	 */
	final int currentState() {
		Log.log("ApplicationData.currentState()", 0);
		return this.state;
	}

	/**
	 * Set view mode (edit/non-edit)
	 * 
	 * @param newViewMode
	 *            New view mode
	 */
	final void setViewMode(int newViewMode) {
		this.viewMode = newViewMode;
	}

	final void setScreenSize(int width, int height) {
		this.screenSize = new Offset(width, height);
	}

	/**
	 * Return current screen size as an offset between (0,0) and (width,height)
	 * point
	 * 
	 * @return Snapshot of current screen size
	 */
	final Offset getScreenSize() {
		return this.screenSize;
	}

	/**
	 * Set home state; the argument is ignored and the home state is set to 4
	 * 
	 * @param newHomeState
	 *            New home state
	 */
	final void setHomeState(int newHomeState) {
		this.homeState = 4;
	}

	/**
	 * Return home state, the state that sign-in and pausing return to
	 * 
	 * @return value of homeState field
	 */
	public final int getHomeState() {
		return this.homeState;
	}
	
	final void setWidgetExpanded(boolean value) {
		this.widgetExpanded = value;
	}
	
	/**
	 * Get value of widgetExpanded field
	 */
	public final boolean isWidgetExpanded() {
		return this.widgetExpanded;
	}
	
	/**
	 * Check if application is now in edit mode, therefore allows
	 * the user to modify data on screen
	 * 
	 * @return value whether the application is in edit mode
	 */
	public final boolean isEditMode() {
		if(this.viewMode == 101)
			return true;
		else
			return false;
	}

	/**
	 * Check if application is now in view mode, therefore does not
	 * accept any user modifications
	 * 
	 * @return value whether the application is in view mode
	 */
	public final boolean isViewMode() {
		if(this.viewMode == 100)
			return true;
		else
			return false;
	}

	/**
	 * Returns the event to be edited, or a new empty event if none is set
	 * 
	 * @return Edited event
	 */
	public final CalendarEvent getEditEvent() {
		Log.log("ApplicationData.getEditEvent()", 0);

		CalendarEvent event = this.editEvent;
		if (event == null)
			event = new CalendarEvent();

		return event;
	}

	/**
	 * Set edit event (set to null to abort current operation)
	 * 
	 * @param event
	 *            Edit event to set
	 */
	public final void setEditEvent(CalendarEvent event) {
		Log.log("ApplicationData.setEditEvent()", 0);
		this.editEvent = event;
	}

	/**
	 * Set current status message
	 * 
	 * @param newMessage
	 *            String representation of the message displayed in the bottom
	 *            of the screen
	 */
	public final void setMessage(String newMessage) {
		Log.log("ApplicationData.setMessage(String)", 0);

		this.setMessage(newMessage, 1);
	}

	/**
	 * Set current status message
	 * 
	 * @param newMessage
	 *            String representation of the message displayed in the bottom
	 *            of the screen
	 * @param type
	 *            Message type
	 */
	public final void setMessage(String newMessage, int type) {
		Log.log("ApplicationData.setMessage(String, int)", 0);

		this.message = newMessage;
		this.messageType = type;
	}

	/**
	 * Get current status message
	 * 
	 * @return String representation of the message displayed in the bottom of
	 *         the screen
	 */
	public final String getMessage() {
		Log.log("ApplicationData.getMessage()", 0);

		return this.message;
	}

	/**
	 * Get current message type
	 * 
	 * @return value of 'messageType' field
	 */
	public final int getMessageType() {
		return this.messageType;
	}

	/**
	 * Set the task run on refresh
	 */
	public final void setOnRefresh(Runnable newOnRefresh) {
		this.onRefresh = newOnRefresh;
	}

	/**
	 * Set the task run on update
	 */
	public final void setOnUpdate(Runnable newOnUpdate) {
		this.onUpdate = newOnUpdate;
	}

	public final void runOnRefresh() {
		if (this.onRefresh != null) {
			this.onRefresh.run();
		}
	}

	public final void runOnUpdate() {
		if (this.onUpdate != null) {
			this.onUpdate.run();
		}
	}

	/**
	 * Get the MIDlet's version number
	 */
	public final String getMidletVersion() {
		return this.midlet.getStoredAppProperty("MIDlet-Version");
	}

	/**
	 * Get update path
	 */
	public final String getUpdatePath() {
		return this.midlet.getStoredAppProperty("UpdatePath");
	}

	/**
	 * Set the index of the selected event
	 * 
	 * @param index
	 *            New index
	 */
	public final void setSelectedEventIndex(int index) {
		Log.log("ApplicationData.setSelectedEvent()", 0);

		this.selectedEventIndex = index;
	}

	/**
	 * Get the selected event on the selected day on the event page
	 */
	public final CalendarEvent getSelectedEvent() {
		Log.log("ApplicationData.getSelectedEvent()", 0);

		this.dayBufferLock.lock();

		CalendarEvent event = null;

		/* Get current date */
		CalendarDay currentDay = (CalendarDay) this.dayBuffer
				.elementAt(this.selectedDayIndex);

		if (currentDay.getEventCount() > 0) {
			/* Get item enumeration: */
			Enumeration items = currentDay.getEvents();
			// Walks the day's events up to selectedEventIndex. The result stays null when the
			// index is past the last event or negative.
			int idx = 0;
			while (items.hasMoreElements()) {
				if (idx == this.selectedEventIndex) {
					/* Get item @ idx: */
					event = (CalendarEvent) items.nextElement();
					break;
				}

				/* Else skip item */
				items.nextElement();
				idx++;
			}
		}

		this.dayBufferLock.unlock();
		return event;
	}

	/**
	 * Get the selected day on the event page
	 */
	public final CalendarDay getSelectedDay() {
		Log.log("ApplicationData.selected()", 0);

		this.dayBufferLock.lock();

		/* Get current date */
		CalendarDay currentDay = (CalendarDay) this.dayBuffer
				.elementAt(this.selectedDayIndex);

		this.dayBufferLock.unlock();
		return currentDay;
	}

	public final CalendarDay getToday() {
		Log.log("ApplicationData.today()", 0);

		this.todayLock.lock();
		CalendarDay todaysDate = new CalendarDay();
		// The stored object itself is returned, not the fresh one created above.
		todaysDate = this.today;
		this.todayLock.unlock();

		return todaysDate;
	}

	/**
	 * Move to the specified date. If the date is within the range of the
	 * current buffer and no reload is requested, simply move to it; otherwise
	 * reload the calendars around that date
	 * 
	 * @param time
	 *            Date to move to
	 * @param reload
	 *            Whether to reload the data even if the day is buffered
	 */
	public final void gotoDay(long time, boolean reload) {
		Log.log("ApplicationData.gotoDay()", 0);

		this.dayBufferLock.lock();

		/* Detect day index */
		Log.log("Checking for day in day buffer", 1);
		CalendarDay currentDay = new CalendarDay(time);
		int index = -1;

		// Only window offsets 1..size-2 are searched, so a day in the first or last slot is
		// treated as not buffered and forces a reload. The last match wins.
		for (int idx = 1; idx < this.dayBuffer.size() - 1; idx++) {
			if (currentDay.equals(this.dayBuffer
					.elementAt((this.bufferStartIndex + idx) % 30))) {
				index = (this.bufferStartIndex + idx) % 30;
				Log.log("Day found in buffer", 1);
			}
		}

		this.dayBufferLock.unlock();
		if (reload || index == -1) {
			/* Update the day buffer before updating the day */
			Log.log("Updating day", 1);

			this.dayBufferLock.lock();
			if (index != -1)
				this.selectedDayIndex = index;
			else {
				// Unknown day: today's data stands in at slot 15. Every slot, including that one,
				// is flagged so navigation stays blocked until loadCalendars refills the buffer
				// and sets the selection to 7.
				this.selectedDayIndex = 15;
				this.dayBuffer.setElementAt(this.today, this.selectedDayIndex);
				this.bufferStartIndex = 0;

				for (int idx = 0; idx < this.dayBuffer.size(); idx++) {
					currentDay = (CalendarDay) this.dayBuffer.elementAt(idx);
					currentDay.flagged = true;
				}
			}

			this.dayBufferLock.unlock();
			this.loadCalendars(time);
		} else {
			/* Just move to the specified index */
			this.selectedDayIndex = index;
		}
	}

	/**
	 * Move to the next day, update day buffer when neccessary
	 */
	public final void gotoNextDay() {
		Log.log("ApplicationData.gotoNextDay()", 0);

		/* Go to next day */
		this.selectedDayIndex = (this.selectedDayIndex + 1) % 30;

		// A flagged day has not been loaded, so the step is undone.
		if (this.getSelectedDay().flagged) {
			/* Day not loaded yet, keep old view active */
			this.selectedDayIndex = (this.selectedDayIndex + 30 - 1) % 30;
		} else if (this.selectedDayIndex == (this.bufferStartIndex + 30 - 1)
				% 30) {
			/* Update day buffer to adjust to the specified day */
			Thread thread = new CalendarSyncThread(this);
			// The selection reached the last slot of the window ((start + 29) % 30), so the buffer
			// is extended forward in the background.
			thread.start();
		}
	}

	/**
	 * Move to the previous day, update day buffer when neccessary
	 */
	public final void gotoPreviousDay() {
		Log.log("ApplicationData.gotoPreviousDay()", 0);

		/* Go to the previous day */
		this.selectedDayIndex = (this.selectedDayIndex + 30 - 1) % 30;

		if (this.getSelectedDay().flagged) {
			// The selection is moved back to the unflagged day it came from.
			this.selectedDayIndex = (this.selectedDayIndex + 1) % 30;
		} else if (this.selectedDayIndex == this.bufferStartIndex) {
			/* Update day buffer to adjust to the specified day */
			Thread thread = new WindowRefreshThread(this);
			// The selection reached the first slot of the window, so the buffer is extended
			// backward in the background.
			thread.start();
		}
	}

	/**
	 * Callback for the responses of the HTTP session. A successful response is
	 * passed to its handler; on an error status the status message is set and
	 * either all pending requests are dropped or reconnecting is started
	 * 
	 * @param id
	 *            Request id
	 * @param response
	 *            Response body
	 * @param status
	 *            HTTP status code
	 */
	public final void onResponse(int id, String response, int status) {
		Log.log("ApplicationData.APIEvent()", 0);

		Log.log("[" + id + "] Response received", 1);

		/* Parse response */
		Vector errors = this.errorResponseParser.parseErrorResponse(response);

		/* Get request type */
		ResponseHandler handler;
		Object task;
		// Each request and its handler are registered under this lock, so an answer that comes
		// back at once still finds its handler.
		synchronized (this) {
			handler = (ResponseHandler) this.pendingResponses.remove(new Integer(id));
			// Both entries are removed for every id, so each request is handled at most once.
			task = this.pendingRetries.remove(new Integer(id));
		}

		if (status == 200) {
			// An unknown id returns, still waking any thread waiting on it.
			if (handler == null) {
				/* Invalid Id */
				Log.log("[" + id + "] Unknown response received", 10);
				this.requestTracker.finishLoading(id);
				return;
			}

			/* Parse response */
			if (errors == null) {
				/* No error occured */
				handler.handleSuccess(response);
			} else {
				/* Handle error */
				handler.handleFailure(errors);
			}

			/* Wake up any threads that are waiting for request to return */
			this.requestTracker.finishLoading(id);

			return;
		}

		/* Set error message by status class */
		status -= 300;
		// Status classes by subtraction: 404 becomes 104, then 4, giving the 4xx message. Anything
		// below 300 other than 200 also gets the response text appended.
		if (status < 0) {
			/* Below 300 */
			this.message = Language.getInstance().labels[74] + response;
		} else if (status < 100) {
			/* 3xx */
			this.message = Language.getInstance().labels[75];
		} else {
			status -= 100;
			if (status < 100) {
				/* 4xx */
				this.message = Language.getInstance().labels[76];
			} else {
				status -= 100;
				if (status < 100) {
					/* 5xx */
					this.message = Language.getInstance().labels[77];
				} else {
					/* Any other status */
					this.message = Language.getInstance().labels[78];
				}
			}
		}

		/* Handle error */
		Log.log("[" + id + "] " + this.message, 1);
		// Errors while signing in, or before the disclaimer is approved, go to the login page.
		// Otherwise the session reconnects.
		boolean noReconnect = !this.firstLaunch || this.signingIn;
		Log.log("noReconnect = " + noReconnect, 1);

		/* Wake up any threads that are waiting for request to return */
		this.requestTracker.finishLoading(id);

		// While a reconnect is running, further errors only update the message.
		if (!this.reconnecting) {
			if (!noReconnect) {
				/* Queue the failed task again and reconnect */
				if (task != null && task instanceof Runnable) {
					// At the head, so the failed task runs before the other deferred work.
					this.queuedTasks.insertElementAt((Runnable) task, 0);
				}
				// Cleared by resetReconnecting, which allows at most one reconnect thread at a
				// time.
				this.reconnecting = true;

				Thread thread = new Thread(this.reconnectTask);
				thread.start();

				this.message += Language.getInstance().labels[79];
			} else {
				/* Cancel signing in */

				this.queuedTasks.removeAllElements();
				// All deferred and pending work is dropped, so nothing runs after the user signs
				// in again.
				Enumeration keys = this.pendingRetries.keys();
				while (keys.hasMoreElements()) {
					this.pendingRetries.remove(keys.nextElement());
				}
				keys = this.pendingResponses.keys();
				while (keys.hasMoreElements()) {
					this.pendingResponses.remove(keys.nextElement());
				}

				this.setState(12);
			}
			this.messageType = 1;
			// Listeners in the cancel path see state 12 and then state 16.
			this.setState(16);
		}
	}

	/**
	 * Force all threads to die
	 */
	public final void killAllThreads() {
		Log.log("ApplicationData.killAllThreads()", 0);

		/* Stop all pending calendar requests */
		this.requestTracker.releaseAllThreads();

		this.originalEventLock.destroy();
		this.dayBufferLock.destroy();
		this.todayLock.destroy();
		this.calendarsLock.destroy();
		this.membersLock.destroy();

		// Listeners are not notified again when the state is already 1.
		if (this.state != 1)
			this.setState(1);
	}

	/**
	 * Read the state of the application from the persistent storage
	 * 
	 * @param stateRecord
	 *            Record to read from
	 */
	public final void readState(RecordDatabase stateRecord) {
		/* Recreate calendars list */
		int count = stateRecord.loadInt();
		// Read in the order logout wrote it. Entries are appended to the existing calendars and
		// members lists.
		for (int idx = 0; idx < count; idx++) {
			CalendarOwnerInfo info = new CalendarOwnerInfo();
			info.name = stateRecord.loadString();
			info.owner = stateRecord.loadString();
			this.calendars.addElement(info);
		}

		/* Recreate members list */
		count = stateRecord.loadInt();
		for (int idx = 0; idx < count; idx++) {
			CalendarInfo info = new CalendarInfo();
			info.group = stateRecord.loadString();
			info.color = stateRecord.loadInt();
			info.name = stateRecord.loadString();
			info.tag = stateRecord.loadString();
			info.note = stateRecord.loadString();
			info.kind = stateRecord.loadInt();
			this.members.addElement(info);
		}

		this.dayBufferLock.lock();

		/* Recreate day buffer */
		count = stateRecord.loadInt();
		Vector vector = new Vector();
		for (int idx = 0; idx < count; idx++) {
			CalendarDay data = new CalendarDay();
			data.readFrom(stateRecord);
			vector.insertElementAt(data, idx);
		}
		this.dayBuffer = vector;

		/* Restore remaining fields */
		this.bufferStartIndex = stateRecord.loadInt();
		this.selectedDayIndex = stateRecord.loadInt();

		/* Restore today */
		this.today = null;
		this.today = new CalendarDay();
		this.today.readFrom(stateRecord);

		/* Check if the today day is old */
		long now = System.currentTimeMillis();
		// If the stored today belongs to another date, the matching buffered day takes its place,
		// or else an empty day for now.
		if (Utils.toStartOfDay(now) != Utils.toStartOfDay(this.today.timestamp)) {
			/* Try to find today day in day buffer */
			boolean found = false;
			int index = -1;
			CalendarDay currentDay = new CalendarDay(now);
			for (int idx = 1; idx < this.dayBuffer.size() - 1; idx++) {
				if (currentDay.equals(this.dayBuffer
						.elementAt((this.bufferStartIndex + idx) % 30))) {
					index = (this.bufferStartIndex + idx) % 30;
					found = true;
				}
			}

			if (found) {
				this.today = (CalendarDay) this.dayBuffer.elementAt(index);
			} else {
				/* Create brand new default today */
				this.today = null;
				this.today = new CalendarDay(now);
			}
		}

		this.dayBufferLock.unlock();
	}

	/**
	 * Inner default placeholder for onRefresh
	 */
	private class DefaultOnRefresh implements Runnable {

		private ApplicationData data;

		public DefaultOnRefresh(ApplicationData data) {
			this.data = data;
		}

		/**
		 * This is what the "refreshed" thread will do, namely it will set
		 * initialized field and move the application to next state
		 */
		public final void run() {
			// Default onRefresh. It marks the data as loaded, which enables refresh(), and opens
			// the events page.
			this.data.loaded = true;
			this.data.setState(11);
		}
	}

	/**
	 * Inner default placeholder for onUpdate
	 */
	private class DefaultOnUpdate implements Runnable {

		private ApplicationData data;

		public DefaultOnUpdate(ApplicationData data) {
			this.data = data;
		}

		public final void run() {
			/* Normally, nothing should happen here */
		}
	}

	public final CalendarInfo getDefaultMember() {
		return this.defaultMember;
	}

	////////// ACCESSORS FOR THE HELPER CLASSES //////////////

	static boolean resetRefreshing(ApplicationData data, boolean value) {
		// The value argument is ignored here and in the other flag setters below; each stores a
		// fixed value and returns it.
		data.refreshing = false;
		return false;
	}

	static HttpSession connectorOf(ApplicationData data) {
		return data.connector;
	}

	static int bufferStartIndexOf(ApplicationData data) {
		return data.bufferStartIndex;
	}

	static ThreadLock dayBufferLockOf(ApplicationData data) {
		return data.dayBufferLock;
	}

	static Vector dayBufferOf(ApplicationData data) {
		return data.dayBuffer;
	}

	static void loadDaysOf(ApplicationData data, Vector dayBuffer, int from,
			int to, long start) {
		data.loadDays(dayBuffer, from, to, start);
	}

	static Vector replaceDayBuffer(ApplicationData data, Vector dayBuffer) {
		data.dayBuffer = dayBuffer;
		return dayBuffer;
	}

	static int changeBufferStartIndex(ApplicationData data, int index) {
		data.bufferStartIndex = index;
		return index;
	}

	static int homeStateOf(ApplicationData data) {
		return data.homeState;
	}

	static boolean resetSigningIn(ApplicationData data, boolean value) {
		data.signingIn = false;
		return false;
	}

	static boolean markLoaded(ApplicationData data, boolean value) {
		data.loaded = true;
		return true;
	}

	static CalendarListParser calendarListParserOf(ApplicationData data) {
		return data.calendarListParser;
	}

	static EventParser eventParserOf(ApplicationData data) {
		return data.eventParser;
	}

	static MemberParser memberParserOf(ApplicationData data) {
		return data.memberParser;
	}

	static String replaceMessage(ApplicationData data, String text) {
		data.message = text;
		return text;
	}

	static int markMessageImportant(ApplicationData data, int value) {
		data.messageType = 1;
		return 1;
	}

	static Vector queuedTasksOf(ApplicationData data) {
		return data.queuedTasks;
	}

	static boolean resetReconnecting(ApplicationData data, boolean value) {
		data.reconnecting = false;
		return false;
	}
}
