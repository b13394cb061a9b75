/*
 * Soft key showing language label 52; activating it switches the menu's controller to state 15
 * (0xf).
 */
package unnamed;

import com.sonyericsson.o2calendar.Language;

final class DayViewMenuItem extends SoftKey {

    private final GameMenu menu;

    public DayViewMenuItem(GameMenu menu) {
        super(menu);
        this.menu = menu;
        label = Language.getInstance().labels[52];
    }

    public final void activate() {
        GameMenu.getController(menu).setState(0xf);
    }
}
