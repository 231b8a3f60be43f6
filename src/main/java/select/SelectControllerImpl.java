/*
 * Drives the song picker from the adapter's selection. The constructor registers itself as the
 * adapter's selection listener and wires the commit action of the mode, so every selection change
 * runs updateState. updateState sets the title, the select-all item's label and whether the commit
 * controls are enabled. toggleSelectAll flips the selection between all and none through the
 * adapter, and updatePadding lifts the active bottom bar clear of the system bar.
 */
package select;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.coloros.musiclink.R;
import com.coloros.musiclink.ui.NavigationController;
import com.coui.appcompat.button.COUIButton;

import app.devices.adapter.MarkSongsAdapter;

/**
 * The song picker's controller. In add mode the action button adds the selection to the playlist;
 * in remove mode the bottom bar's delete item removes it. Either closes the screen.
 */
public class SelectControllerImpl implements SelectController, MarkSongsAdapter.SelectionListener {
    private final Activity activity;
    private final SelectListener listener;
    private final MarkSongsAdapter adapter;
    private final boolean isRemoveMode;
    /**
     * Enabled and disabled in both modes, so it must be non-null even in remove mode.
     */
    private final COUIButton action;
    /**
     * Created only in remove mode and null otherwise, which updateState checks before using it.
     */
    private NavigationController navigationController;
    private MenuItem selectAllMenuItem;

    public SelectControllerImpl(Activity activity, SelectListener listener, MarkSongsAdapter adapter,
                                boolean isRemoveMode, COUIButton action) {
        this.activity = activity;
        this.listener = listener;
        this.adapter = adapter;
        this.isRemoveMode = isRemoveMode;
        this.action = action;
        adapter.setSelectionListener(this);
        if (isRemoveMode) {
            navigationController = new NavigationController(((LifecycleOwner) activity).getLifecycle(),
                    R.id.navigation_view);
            // Only the delete item acts: it removes the selected songs and closes the screen.
            navigationController.bindActivity(activity, item -> {
                if (item.getItemId() == R.id.navigation_delete) {
                    adapter.removeSelectedFromPlaylist();
                    activity.finish();
                }
                return false;
            });
        } else {
            action.setOnClickListener(v -> {
                adapter.addSelectedToPlaylist();
                activity.finish();
            });
        }
        // Sets the starting title and disables the commit controls while nothing is selected; the
        // select-all item is not known yet, so its label waits for a later update.
        updateState();
    }

    @Override
    public void onSelectionChanged() {
        updateState();
    }

    @Override
    public void updateState() {
        int count = adapter.getSelectedCount();
        // No selection gives the plain title; three selected songs give the counted title with 3
        // filled in.
        listener.updateTitle(count == 0 ? activity.getString(R.string.select_songs)
                : activity.getString(R.string.selected_songs_count, count));
        if (selectAllMenuItem != null) {
            selectAllMenuItem.setTitle(isAllSelected() ? R.string.deselect_all : R.string.select_all);
        }
        action.setEnabled(count > 0);
        if (navigationController != null) {
            navigationController.setNavigateItemEnabled(count > 0);
        }
    }

    @Override
    public void toggleSelectAll() {
        if (isAllSelected()) {
            adapter.clearSelection();
        } else {
            adapter.selectAll();
        }
        // Notifies the adapter so the rows redraw their marks, then refreshes the title and
        // buttons.
        adapter.notifyDataSetChanged();
        updateState();
    }

    @Override
    public void setSelectAllMenuItem(MenuItem item) {
        selectAllMenuItem = item;
    }

    /** Pads the bottom bar of the current mode clear of the system navigation bar. */
    public void updatePadding(int padding) {
        View bar = isRemoveMode ? activity.findViewById(R.id.navigation_view) : (View) action.getParent();
        // Only the bottom padding changes; the bar keeps its other three sides.
        bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop(), bar.getPaddingRight(), padding);
    }

    private boolean isAllSelected() {
        int count = adapter.getSelectedCount();
        // An empty list never counts as all selected, so toggleSelectAll then calls selectAll.
        return count > 0 && count == adapter.getCount();
    }
}
