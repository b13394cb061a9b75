/*
 * Soft key showing language label 54, with no activate method of its own.
 */
package unnamed;

import com.sonyericsson.o2calendar.Language;

final class MenuTabItem extends SoftKey {

    public MenuTabItem(GameMenu menu) {
        super(menu);
        label = Language.getInstance().labels[54];
    }
}
