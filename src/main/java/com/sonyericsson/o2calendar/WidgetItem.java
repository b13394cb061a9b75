/*
 * Idle-screen item that shows the calendar in a box 210 pixels wide and can switch the application
 * to a 240×320 fullscreen view. It keeps a local state number, whose log lines name 0 inactive, 1
 * displayed, 2 activated, 3 hidden and 4 fullscreen, plus an expanded flag mirrored into
 * ApplicationData. Platform callbacks (traversal, show, hide, commands) move that state and report
 * codes to ApplicationData through setState. stateChanged reacts to the codes ApplicationData
 * sends its listeners. Keys, painting and non-exit commands go to the ScreenHandler, which is also
 * a state listener and is handed the repaint runner.
 */
package com.sonyericsson.o2calendar;

import com.sonyericsson.lcdui.IdleItem;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class WidgetItem extends IdleItem
    implements CommandHolder, StateListener, ItemCommandListener
{

    /**
     * The item and its ScreenHandler both register as state listeners. The item begins inactive
     * and not expanded.
     */
    public WidgetItem(ApplicationData applicationdata)
    {
        super("O2 Calendar");
        repaintTask = new WidgetRepaintRunner(this);
        invalidateTask = new WidgetInvalidateRunner(this);
        calendar = applicationdata;
        Log.log("Widget: INACTIVE", 2);
        state = 0;
        widgetView = new ScreenHandler(applicationdata);
        setItemCommandListener(this);
        applicationdata.addStateListener(this);
        applicationdata.addStateListener(widgetView);
    }

    final void setDisplay(Display display)
    {
        widgetView.setDisplay(display);
    }

    /**
     * Static wrappers let classes outside the item reach the protected repaint and invalidate.
     */
    static void repaintWidget(WidgetItem widgetitem)
    {
        widgetitem.repaint();
    }

    static void invalidateWidget(WidgetItem widgetitem)
    {
        widgetitem.invalidate();
    }

    protected final int getMinContentHeight()
    {
        // 148 pixels when collapsed and 200 when expanded; the 200 matches the 210×200 screen size
        // set by enterWidgetMode.
        return !expanded ? 148 : 200;
    }

    protected final int getMinContentWidth()
    {
        return 210;
    }

    protected final int getPrefContentHeight(int i)
    {
        return !expanded ? 148 : 200;
    }

    protected final int getPrefContentWidth(int i)
    {
        return 210;
    }

    protected final void keyPressed(int keyCode)
    {
        widgetView.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        widgetView.keyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        widgetView.keyRepeated(keyCode);
    }

    protected final void hideNotify()
    {
        // Marks the item hidden and reports code 2; showNotify uses state 3 to recognise the
        // return.
        if(calendar.isEditMode())
        {
            Log.log("Widget: HIDDEN", 2);
            state = 3;
            calendar.setState(2);
        }
    }

    protected final void showNotify()
    {
        if(calendar.isEditMode())
        {
            // Returning from hidden restores activated or inactive according to expanded and
            // reports code 3. Returning while fullscreen re-enters fullscreen. Outside edit mode
            // it reports 0.
            if(state == 3)
            {
                if(expanded)
                {
                    Log.log("Widget: ACTIVATED", 2);
                    state = 2;
                } else
                {
                    Log.log("Widget: INACTIVE", 2);
                    state = 0;
                }
                calendar.setState(3);
            } else
            if(state == 4)
                enterFullscreenMode();
        } else
        {
            calendar.setState(0);
        }
    }

    protected final void addedToDisplay(Display display)
    {
        Log.log("O2 Widget: added to display", 2);
        // Starts the ScreenHandler off-screen with the repaint runner, then asks at once for a new
        // layout.
        widgetView.showOffScreen(repaintTask, this);
        widgetView.start();
        invalidateTask.run();
    }

    protected final void removedFromDisplay(Display display)
    {
        Log.log("O2 Widget: removed from display", 2);
    }

    /**
     * Each traversal into or within the item moves one step: 0 to 1 collapsed, then 1 to 2
     * expanded, reporting code 4 only when ApplicationData's current state is 0. In state 2, arrow
     * directions become key presses for the ScreenHandler. The return value is expanded, so
     * traversal stays inside the item only while it is expanded.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int visRect[])
    {
        // Outside edit mode the local state is left untouched.
        if(!calendar.isEditMode()) {
			return expanded;
		}
        switch(state)
        {
        case 0:
            Log.log("Widget: INACTIVE->DISPLAYED", 2);
            state = 1;
            setExpanded(false);
            break;

        case 1:
            Log.log("Widget: DISPLAYED->ACTIVATED", 2);
            state = 2;
            if(calendar.currentState() == 0)
                calendar.setState(4);
            setExpanded(true);
            break;

        case 2:
            if(dir != CustomItem.NONE)
            {
                // RIGHT sends -4, UP -1, DOWN -2 and LEFT -3; any other direction sends no key.
                int keyCode = 0;
                switch(dir)
                {
                case Canvas.RIGHT:
                    keyCode = -4;
                    break;

                case Canvas.UP:
                    keyCode = -1;
                    break;

                case Canvas.DOWN:
                    keyCode = -2;
                    break;

                case Canvas.LEFT:
                    keyCode = -3;
                    break;
                default:
                	break;
                }
                if(keyCode != 0)
                    keyPressed(keyCode);
            }
            break;

        // Hidden and fullscreen collapse the item without changing its state.
        case 3:
        case 4:
            setExpanded(false);
            break;

        // State 5 is only entered from stateChanged code 4, and a traversal turns it into code 0.
        case 5:
            calendar.setState(0);
            break;
        }
        return expanded;
    }

    protected final void traverseOut()
    {
        // In edit mode, a loaded calendar reports code 0. Otherwise the item drops back to
        // displayed and collapsed, and only a repaint is requested. Outside edit mode the item
        // returns to widget mode unless ApplicationData's current state is 2.
        if(calendar.isEditMode())
        {
            if(calendar.isLoaded())
            {
                calendar.setState(0);
            } else
            {
                Log.log("Widget: DISPLAYED", 2);
                state = 1;
                setExpanded(false);
                repaintTask.run();
            }
        } else
        if(calendar.currentState() != 2)
            enterWidgetMode();
    }

    protected final void sizeChanged(int w, int h)
    {
        // Zero or negative sizes are ignored, so ApplicationData's screen size never drops to 0.
        if(calendar.isEditMode() && w > 0 && h > 0)
            calendar.setScreenSize(w, h);
    }

    protected final void paint(Graphics graphics, int w, int h)
    {
        if(calendar.isEditMode())
            widgetView.paint(graphics);
    }

    public final void commandAction(Command command, Item item)
    {
        // Only EXIT-type commands are handled here: with a loaded calendar they report code 0, and
        // otherwise the item collapses to inactive and asks for a new layout. Every other command
        // goes to the ScreenHandler with a null item.
        if(command.getCommandType() == Command.EXIT) {
            if(calendar.isEditMode())
            {
                if(calendar.isLoaded())
                {
                    calendar.setState(0);
                } else
                {
                    Log.log("Widget: INACTIVE", 2);
                    state = 0;
                    setExpanded(false);
                    invalidateTask.run();
                }
            }
        } else
        {
            widgetView.commandAction(command, null);
        }
    }

    /**
     * newState is the event code. Codes 0 and 1 return to widget mode, and 1 also collapses the widget
     * and starts a WorkerThread. Code 4 goes from hidden or fullscreen back to activated, or from
     * 0 or 1 to state 5. Codes 3 and 16 repaint, code 2 is ignored, and unlisted codes go
     * fullscreen in edit mode.
     */
    public final void stateChanged(int oldState, int newState)
    {
        switch(newState)
        {
        default:
            if(calendar.isEditMode())
            {
                Log.log("Widget: FULLSCREEN", 2);
                state = 4;
                enterFullscreenMode();
            }
            break;

        case 0:
            enterWidgetMode();
            state = 0;
            invalidateTask.run();
            break;

        case 1:
            enterWidgetMode();
            Log.log("Widget: INACTIVE", 2);
            state = 0;
            setExpanded(false);
            invalidateTask.run();
            (new WorkerThread(this)).start();
            break;

        case 4:
            if(state == 4 || state == 3)
            {
                enterWidgetMode();
                state = 2;
                setExpanded(true);
                invalidateTask.run();
            } else
            if(state == 1 || state == 0)
            {
                state = 5;
                invalidateTask.run();
            }
            break;

        case 16:
        case 3:
            repaintTask.run();
            break;

        // These codes only ask for a new layout.
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 15:
            invalidateTask.run();
            break;

        case 2:
            break;
        }
    }

    private void setExpanded(boolean expand)
    {
        // Keeps ApplicationData's flag and the local one in step; the size and traversal methods
        // read the local one.
        calendar.setWidgetExpanded(expand);
        expanded = expand;
    }

    private void enterWidgetMode()
    {
        // Acts only when not in edit mode: sets view mode 101 and the 210×200 size, then puts the
        // ScreenHandler back off-screen.
        if(!calendar.isEditMode())
        {
            Log.log("Enter Widget Mode", 2);
            calendar.setViewMode(101);
            calendar.setScreenSize(210, 200);
            widgetView.showOffScreen(repaintTask, this);
        }
    }

    private void enterFullscreenMode()
    {
        // Acts only when isViewMode is false: sets view mode 100 and the 240×320 size, then shows
        // the ScreenHandler's screen.
        if(!calendar.isViewMode())
        {
            Log.log("Enter Fullscreen Mode", 2);
            calendar.setViewMode(100);
            calendar.setScreenSize(240, 320);
            widgetView.showScreen();
        }
    }

    private ApplicationData calendar;
    private ScreenHandler widgetView;
    private Runnable repaintTask;
    private Runnable invalidateTask;
    private boolean expanded;
    /**
     * Values 0 to 5, as named in the overview; 5 is reached only through stateChanged code 4 from
     * state 0 or 1.
     */
    private int state;
}
