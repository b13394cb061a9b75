package unnamed;

import com.sonyericsson.o2calendar.Language;

/**
 * Resources menu item.
 */
final class ResourceItem extends SoftKey {

    /**
     * Creates resources menu item.
     *
     * @param menu the menu instance to use
     */
    public ResourceItem(final GameMenu menu) {
        super(menu);
        // The label is read once from the current language when the item is created.
        label = Language.getInstance().labels[57];
    }
}
