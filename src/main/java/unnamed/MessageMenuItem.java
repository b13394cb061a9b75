/*
 * Soft key showing label 55; activating it sets the controller's message to label 94, marks the
 * menu open and calls request with 1.
 */
package unnamed;

import com.sonyericsson.o2calendar.Language;

final class MessageMenuItem extends SoftKey {

    private final GameMenu menu;

    public MessageMenuItem(GameMenu menu) {
        super(menu);
        this.menu = menu;
        label = Language.getInstance().labels[55];
    }

    public final void activate() {
        GameMenu.getController(menu).setMessage(GameMenu.getLanguage(menu).labels[94]);
        GameMenu.setOpen(menu, true);
        GameMenu.request(menu, 1);
    }
}
