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
        // The message is set to label 94 before the menu is opened and then closed.
        GameMenu.getCanvasContext(menu).setMessage(GameMenu.getCanvas(menu).labels[94]);
        GameMenu.openMenu(menu, true);
        GameMenu.closeMenu(menu, 1);
    }
}
