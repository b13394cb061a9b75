/*
 * Soft key showing language label 56; activating it switches the menu's controller to state 14
 * (0xe).
 */
package unnamed;

import com.sonyericsson.o2calendar.Language;

final class SettingsMenuItem extends SoftKey {

    private final GameMenu menu;

    public SettingsMenuItem(GameMenu menu) {
        super(menu);
        this.menu = menu;
        label = Language.getInstance().labels[56];
    }

    public final void activate() {
        GameMenu.getController(menu).setState(0xe);
    }
}
