package unnamed;

import com.sonyericsson.o2calendar.Language;

/**
 * Menu item.
 */
final class MenuItem extends SoftKey {

    /**
     * Menu this item belongs to.
     */
    private final GameMenu menu;

    /**
     * Creates menu item.
     *
     * @param menu the menu instance to use
     */
    public MenuItem(final GameMenu menu) {
        super(menu);

        this.menu = menu;
        label = Language.getInstance().labels[51];
    }

    /**
     * Executes commands.
     */
    public void activate() {
        // Activating the item sends key code 15 to the menu, as if that key were pressed.
        menu.keyPressed(15);
    }
}
