/*
 * Soft key showing language label 25; activating it logs the controller out, then switches to
 * state 1.
 */
package unnamed;

import com.sonyericsson.o2calendar.ApplicationData;
import com.sonyericsson.o2calendar.Language;

final class ToggleMenuItem extends SoftKey {

    private final GameMenu menu;

    public ToggleMenuItem(GameMenu menu) {
		super(menu);
		this.menu = menu;
		label = Language.getInstance().labels[25];
	}

    public final void activate() {
        ApplicationData root = GameMenu.getController(menu);
        boolean isFirstLaunch = GameMenu.getController(menu).isFirstLaunch();
        // logout gets false on the first launch and true otherwise.
        root.logout(!isFirstLaunch);
        GameMenu.getController(menu).setState(0x1);
    }
}
