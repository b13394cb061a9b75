/*
 * Runs a two-field form with a toggle and a button, stepped through as steps 0 to 3 by key -2
 * (forward) and key -1 (back). Step 0 gives the first field focus and step 1 the second, which
 * masks its content. Steps 2 and 3 highlight the toggle and the button and leave no field focused.
 * paint draws one of two layouts by the controller's edit mode and clears dirty; the key, command
 * and update paths set it again, and isDone returns it. The priority-4 command passes both field
 * texts and the toggle state to controller.signin.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.Fonts;
import com.sonyericsson.o2calendar.MenuCommands;
import com.sonyericsson.o2calendar.Screen;

public final class WizardScreen extends Screen {
  /**
   * The focused text field, or null at steps 2 and 3, where keys other than -1 and -2 go nowhere.
   */
  private FramedItem currentView;
  private FramedItem mainView;
  private FramedItem secondaryView;
  private boolean toggled;
  /**
   * Time of the last tick sent to the focused field; reset on each focus change, so the new
   * field's first tick counts from then.
   */
  private long lastTick;
  private boolean dirty;
  /**
   * 0 and 1 select the fields, 2 the toggle and 3 the button; keyPressed keeps it within 0 to 3.
   */
  private int step;

  public WizardScreen(final ApplicationData ad) {
    super(ad);
    this.toggled = false;
    this.lastTick = System.currentTimeMillis();
    this.dirty = true;
    this.step = 0;
    this.mainView = new FramedItem(Fonts.fontMedium, super.images.textfields);
    this.secondaryView = new FramedItem(Fonts.fontMedium, super.images.textfields);
    this.secondaryView.maskContent(true);
    this.secondaryView.disableAutoCaps(false);
    this.currentView = this.mainView;
    this.currentView.gainFocus();
  }

  /**
   * Returns to the state the constructor builds: both fields empty, toggle off, and step 0 with
   * the first field focused.
   */
  public final void reset() {
    if (this.currentView != null) {
      this.currentView.reset();
    }
    this.mainView.setText("");
    this.secondaryView.setText("");
    this.toggled = false;
    this.lastTick = System.currentTimeMillis();
    this.dirty = true;
    this.step = 0;
    this.currentView = this.mainView;
    this.currentView.gainFocus();
  }

  public final void paint(final Graphics g) {
    int textColor = 3368601;
    int buttonTextColor = 6724044;
    int fieldTextColor = 3368601;
    int titleY = 46;
    int fieldWidth = 208;
    int usernameLabelY = 94;
    int usernameFieldY = 117;
    int passwordLabelY = 158;
    int passwordFieldY = 180;
    int focusX = 2;
    int focusY = 221;
    int focusPadding = 45;
    int focusHeight = 24;
    int savePasswordY = 223;
    int checkboxX = 6;
    int checkboxY = 225;
    int checkMarkX = 9;
    int checkMarkY = 228;
    int buttonX = 6;
    int buttonY = 249;
    int buttonLabelX = 120;
    int buttonLabelY = 256;
    Font titleFont = Fonts.fontLarge;
    Image wizardBackground = this.images.loginBackground;
    Image pressedButton = this.images.button2;
    Image button = this.images.button;
    Image indicatorImage = this.images.checkboxEmpty;
    Image toggle = this.images.iconCheckfill;
    // Edit mode swaps every coordinate, colour and image for the widget set. There button and
    // pressedButton are the same image, so step 3 shows only through the label colour.
    if (this.controller.isEditMode()) {
      textColor = 16777215;
      buttonTextColor = 0;
      fieldTextColor = 0;
      titleY = 6;
      fieldWidth = 200;
      usernameLabelY = 40;
      usernameFieldY = 57;
      passwordLabelY = 95;
      passwordFieldY = 113;
      focusX = 5;
      focusY = 145;
      focusPadding = 50;
      focusHeight = 18;
      savePasswordY = 146;
      checkboxX = 10;
      checkboxY = 148;
      checkMarkX = 12;
      checkMarkY = 150;
      buttonX = 10;
      buttonY = 175;
      buttonLabelX = 55;
      buttonLabelY = 175;
      titleFont = Fonts.fontMedium;
      wizardBackground = this.images.widgetActiveBackground;
      pressedButton = this.images.widgetButton1;
      button = this.images.widgetButton1;
      indicatorImage = this.images.widgetCheckbox;
      toggle = this.images.widgetCheckfill;
    }
    g.drawImage(wizardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(textColor);
    g.setFont(titleFont);
    g.drawString(this.metrics.labels[95], 5, titleY, Graphics.TOP | Graphics.LEFT);
    g.setFont(Fonts.fontSmallBold);
    g.drawString(this.metrics.labels[63], 5, usernameLabelY, Graphics.TOP | Graphics.LEFT);
    g.drawString(this.metrics.labels[64], 5, passwordLabelY, Graphics.TOP | Graphics.LEFT);
    if (this.step == 3) {
      g.drawImage(pressedButton, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
      g.setColor(3368601);
    } else {
      g.drawImage(button, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
      g.setColor(buttonTextColor);
    }
    // TOP|HCENTER centres the label on buttonLabelX.
    g.drawString(this.metrics.labels[61], buttonLabelX, buttonLabelY, Graphics.TOP | Graphics.HCENTER);
    // Text colour and layout are set before every paint, so each frame follows the current mode.
    this.mainView.setTextColor(fieldTextColor);
    this.mainView.layout(5, usernameFieldY, fieldWidth);
    this.mainView.paint(g, 5, usernameFieldY);
    this.secondaryView.setTextColor(fieldTextColor);
    this.secondaryView.layout(5, passwordFieldY, fieldWidth);
    this.secondaryView.paint(g, 5, passwordFieldY);
    g.setColor(textColor);
    // At step 2 a rectangle frames the toggle and its label, its width being the label's measured
    // width plus focusPadding.
    if (this.step == 2) {
      g.setStrokeStyle(1);
      g.drawRect(focusX, focusY, focusPadding + Fonts.fontSmallBold.stringWidth(this.metrics.labels[65]), focusHeight);
      g.setStrokeStyle(0);
    }
    g.drawString(this.metrics.labels[65], 32, savePasswordY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(indicatorImage, checkboxX, checkboxY, Graphics.TOP | Graphics.LEFT);
    if (this.toggled) {
      g.drawImage(toggle, checkMarkX, checkMarkY, Graphics.TOP | Graphics.LEFT);
    }
    // Cleared only here, so isDone stays true until the next paint.
    this.dirty = false;
  }

  public final void update() {
    if (this.currentView != null) {
      // In edit mode the field keeps focus only while isWidgetExpanded() is true; otherwise it loses focus
      // and gets no ticks.
      if (!this.controller.isEditMode() || this.controller.isWidgetExpanded()) {
        if (this.controller.isEditMode()) {
          this.currentView.gainFocus();
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Ticks only when more than 250 ms have passed either way, passing the elapsed time, which
        // is negative if the clock went back.
        if (Math.abs(currentTimeMillis - this.lastTick) > 250L) {
          this.currentView.tick(currentTimeMillis - this.lastTick);
          this.lastTick = System.currentTimeMillis();
          this.dirty = true;
        }
      } else {
        this.currentView.reset();
      }
    }
  }

  public final boolean isDone() {
    return this.dirty;
  }

  public final Command[] getCommands() {
    final MenuCommands instance = MenuCommands.getInstance();
    Command command;
    if (this.controller.isEditMode()) {
      // Edit mode offers widgetCommand where the normal screen offers exitCommand; it is always
      // the last command.
      command = instance.widgetCommand;
    } else {
      command = instance.exitCommand;
    }
    // The step-2 command follows the toggle state; step 3 adds okCommand.
    if (this.step < 2) {
      return new Command[] { command };
    }
    if (this.step == 2) {
      return new Command[] { this.toggled ? instance.deselectCommand : instance.selectCommand, command };
    }
    return new Command[] { instance.okCommand, command };
  }

  public final void onCommand(final Command command) {
    // Commands are told apart by priority alone; any command, even one with no matching case,
    // marks the screen dirty.
    switch (command.getPriority()) {
      case 4: {
        this.controller.signin(this.mainView.getText(), this.secondaryView.getText(), this.toggled);
        break;
      }
      case 5:
      case 7: {
        this.toggled = !this.toggled;
        this.request(1);
        break;
      }
      case 2097152: {
        this.controller.setState(1);
        break;
      }
    }
    this.dirty = true;
  }

  public final void keyPressed(final int keyCode) {
    switch (keyCode) {
      case -2: {
        // Forward stops at step 3. The field losing focus is reset, and only reaching step 1
        // focuses a field, since moving forward never lands on step 0.
        if (this.step < 3) {
          ++this.step;
        }
        if (this.currentView != null) {
          this.currentView.reset();
        }
        this.currentView = null;
        if (this.step == 1) {
          this.currentView = this.secondaryView;
          this.currentView.gainFocus();
          this.lastTick = System.currentTimeMillis();
        }
        this.request(1);
        break;
      }
      case -1: {
        if (this.step > 0) {
          --this.step;
        }
        if (this.currentView != null) {
          this.currentView.reset();
        }
        this.currentView = null;
        if (this.step == 0) {
          this.currentView = this.mainView;
          this.currentView.gainFocus();
          this.lastTick = System.currentTimeMillis();
        }
        if (this.step == 1) {
          this.currentView = this.secondaryView;
          this.currentView.gainFocus();
          this.lastTick = System.currentTimeMillis();
        }
        this.request(1);
        break;
      }
      // Other keys go to the focused field and are dropped at steps 2 and 3.
      default: {
        if (this.currentView != null) {
          this.currentView.handleKeyPressed(keyCode);
          break;
        }
        break;
      }
    }
    this.dirty = true;
  }

  public final void keyRepeated(final int keyCode) {
    switch (keyCode) {
      // Held step keys keep stepping; other repeats reach the field and mark the screen dirty only
      // when a field is focused.
      case -2:
      case -1: {
        this.keyPressed(keyCode);
        break;
      }
      default: {
        if (this.currentView != null) {
          this.currentView.handleKeyRepeated(keyCode);
          this.dirty = true;
        }
      }
    }
  }
}
