package select;

import android.view.MenuItem;

/**
 * Keeps the song picker's title, select-all item and action in step with the selection.
 */
public interface SelectController {
    void updateState();

    void toggleSelectAll();

    void setSelectAllMenuItem(MenuItem item);
}
