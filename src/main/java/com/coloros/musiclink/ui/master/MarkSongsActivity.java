/*
 * Shows a checkable song list for changing the playlist. In remove mode, set by the boolean
 * "is_remove" extra, it loads rows from MusicQuery.PLAYLIST_URI. Otherwise it loads external audio
 * whose ids are not in the current playlist, filtered through MusicQuery.buildSelection. A cursor
 * loader with id 1 is created on the first onResume and force-reloaded on later ones. Its result
 * goes to MarkSongsAdapter, refreshes the SelectControllerImpl that drives select-all and the
 * confirm button, and switches between the list and the empty view. Touch and scroll-multi-choice
 * callbacks feed the adapter, with lastPosition tracking the last touched row across a drag.
 */
package com.coloros.musiclink.ui.master;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.coloros.musiclink.R;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coloros.musiclink.ui.BaseActivity;
import com.coui.appcompat.button.COUIButton;
import com.coui.appcompat.list.COUIListView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import app.devices.adapter.MarkSongsAdapter;
import app.music.MusicQuery;
import app.player.PlaylistManager;
import select.SelectController;
import select.SelectControllerImpl;
import select.SelectListener;
import app.theme.ThemeColorUtils;
import app.permission.ActivityCleaner;
import app.permission.Logger;
import effect.ButtonEffect;

public class MarkSongsActivity extends com.coloros.musiclink.ui.BaseActivity implements SelectListener, COUIListView.ScrollMultiChoiceListener {
    public ViewGroup emptyView;
    public MarkSongsAdapter adapter;
    public COUIListView listView;
    public SelectController selectController;
    public ButtonEffect bottomButtonHelper;
    public AppBarLayout appBarLayout;
    /**
     * Read in onCreate before initViews and onCreateLoader, so it decides both the query and
     * whether the confirm button is shown.
     */
    public boolean isRemoveMode;
    /**
     * -1 means no row has been touched since the last ACTION_DOWN.
     */
    public int lastPosition = -1;

    /**
     * Null until the first startLoad, which is how a first init is told apart from a reload.
     */
    public Loader<Cursor> loader = null;

    public final void initToolbar() {
        mToolBar = findViewById(R.id.add_song_toolbar);
        mToolBar.setTitle(R.string.select_songs);
        mToolBar.setIsTitleCenterStyle(true);
        mToolBar.inflateMenu(R.menu.menu_edit_mode);
        setSupportActionBar(mToolBar);
    }

    public final void startLoad() {
        // The first call registers loader id 1, the same id onDestroy destroys. Each later call,
        // one per onResume, re-runs the existing loader with forceLoad.
        if (loader == null) {
            Logger.debug("MarkSongsActivity","startLoad");
            loader = this.getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    Loader<Cursor> loader;
                    // Remove mode queries the playlist URI with no selection, so every row it
                    // returns is listed.
                    if (isRemoveMode) {
                        loader = new CursorLoader(MarkSongsActivity.this, MusicQuery.PLAYLIST_URI, null, null, null, null);
                    } else {
                        // exclude the songs that are already in the playlist
                        StringBuilder where = new StringBuilder();
                        List<MusicInfo> playlist = PlaylistManager.getInstance(MarkSongsActivity.this).copyPlaylist();
                        // With a null or empty playlist no clause is added, and an empty string
                        // goes to buildSelection.
                        if (playlist != null && !playlist.isEmpty()) {
                            where.append(MediaStore.Audio.Media._ID + " NOT IN (");
                            for (MusicInfo musicInfo : playlist) {
                                where.append(musicInfo.getMediaId());
                                where.append(",");
                            }
                            // The loop leaves a trailing comma, which is cut here. For media ids 5
                            // and 9 the text becomes "_id NOT IN (5,9" and then "_id NOT IN (5,9)
                            // ".
                            int end = where.lastIndexOf(",");
                            if (end != -1) {
                                where.delete(end, where.length());
                            }
                            where.append(") ");
                        }
                        String selection = MusicQuery.buildSelection(MarkSongsActivity.this, where.toString());
                        loader = new CursorLoader(MarkSongsActivity.this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, null);
                    }
                    return loader;
                }

                @SuppressLint({"NewApi"})
                public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                    Logger.debug("MarkSongsActivity","onLoadFinished");
                    // The adapter receives the new cursor before the controller recounts its
                    // state.
                    if (adapter != null) {
                        adapter.swapCursor(cursor, isRemoveMode);
                    }
                    if (selectController != null) {
                        selectController.updateState();
                    }
                    // A null cursor or zero rows hides the list with INVISIBLE rather than GONE
                    // and shows the empty view.
                    if (cursor == null || cursor.getCount() == 0) {
                        listView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }

                public void onLoaderReset(Loader<Cursor> loader) {
                }
            });
        } else {
            Logger.debug("MarkSongsActivity","startLoad forceLoad");
            loader.forceLoad();
        }
    }

    @Override
    public void onItemTouch(int pos, View view) {
        // A jump of more than one row means the drag skipped rows. For lastPosition 3 and pos 7
        // the adapter is called for 4, 5, 6 and 7; for lastPosition 7 and pos 3, for 6, 5, 4 and
        // 3. Each row's view is found by subtracting the first visible position.
        if (lastPosition != -1 && Math.abs(pos - lastPosition) > 1) {
            Logger.i("MarkSongsActivity", "onItemTouch skip multi items " + (pos - lastPosition));
            if (pos > lastPosition) {
                for (int p = lastPosition + 1; p <= pos; p++) {
                    adapter.c(p, listView.getChildAt(p - listView.getFirstVisiblePosition()));
                }
            } else {
                for (int p = lastPosition - 1; p >= pos; p--) {
                    adapter.c(p, listView.getChildAt(p - listView.getFirstVisiblePosition()));
                }
            }
        } else {
            adapter.c(pos, view);
        }
        // Recorded for every touch so the next callback can detect a gap.
        lastPosition = pos;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.coui_zoom_fade_enter, R.anim.coui_push_down_exit);
    }
    @Override
    public void initViews() {
        super.initViews();
        emptyView = findViewById(R.id.track_empty);
        // confirm button
        COUIButton addButton = findViewById(R.id.btn_add_remove);
        // In remove mode the button is hidden but still handed to the effect helper and the
        // controller.
        if (isRemoveMode) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            addButton.setText(R.string.menu_finish_add);
        }
        (bottomButtonHelper = new ButtonEffect()).attach(addButton, 0);
        addButton.setText(addButton.getText());
        listView = findViewById(R.id.add_songs_list_view);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        adapter = new MarkSongsAdapter(this, null);
        appBarLayout = findViewById(R.id.abl_mark_songs);
        listView.setAdapter(adapter);
        listView.setCheckItemId(R.id.oppo_listview_scrollchoice_checkbox);
        listView.setScrollMultiChoiceListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Each new gesture resets the adapter's selection mode to -1 and clears
                // lastPosition, so gap filling never spans two drags. Returning false leaves
                // normal list touch handling intact.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (adapter != null) {
                        adapter.setSelectionMode(-1);
                        lastPosition = -1;
                    }
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (adapter != null) {
                    adapter.handleItemClick(pos, view);
                }
            }
        });
        // Created last because it needs the adapter, the mode and the confirm button already built
        // above.
        selectController = new SelectControllerImpl(this, this, adapter,isRemoveMode, addButton);
    }

    @Override
    public void updateTitle(String str) {
        if (mToolBar != null) {
            mToolBar.setTitle(str);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If reading the extra throws, the error is logged and the activity stays in add mode.
            isRemoveMode = getIntent().getBooleanExtra("is_remove", false);
        } catch (Exception e) {
            Logger.error("MarkSongsActivity","error, e="+e);
        }
        // The layout must be inflated before initToolbar and initViews look up their views.
        setContentView(R.layout.activity_mark_songs);
        initToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_mode, menu);
        MenuItem selectAllItem = menu.findItem(R.id.select_all);
        // Select-all is reachable both through this action view and through onOptionsItemSelected,
        // and both toggle through the controller.
        final TextView selectAllView = (TextView) selectAllItem.getActionView();
        if (selectAllView != null) {
            selectAllView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectController.toggleSelectAll();
                }
            });
        }
        // Hands the item to the controller so its state reflects the current selection once the
        // menu exists.
        if (selectController != null) {
            selectController.setSelectAllMenuItem(selectAllItem);
            selectController.updateState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        ActivityCleaner.clean(this);
        if (listView != null) {
            listView.setAdapter(null);
            listView.setScrollMultiChoiceListener(null);
        }
        // Destroys the loader under the same id 1 used by initLoader, then cancels any load still
        // running on the kept reference.
        getLoaderManager().destroyLoader(1);
        if (loader != null) {
            loader.cancelLoad();
        }
        if (bottomButtonHelper != null) {
            bottomButtonHelper.release();
        }
        super.onDestroy();
        Logger.debug("MarkSongsActivity","onDestroy");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                this.selectController.toggleSelectAll();
                break;
            case R.id.select_cancel:
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, including unmatched ones, so the superclass never handles
        // them.
        return true;
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list reflects playlist changes made while the activity was
        // in the background.
        startLoad();
    }

    public void setNavigationBarColor() {
        getWindow().setNavigationBarColor(ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackground));
    }

    public void setTitle(int titleId) {
        if (mToolBar != null) {
            mToolBar.setTitle(titleId);
        }
    }

    @Override
    public void updatePadding(int padding) {
        super.updatePadding(padding);
        ((SelectControllerImpl) selectController).updatePadding(padding);
    }

    /**
     * Static accessors that let other classes reach this activity's fields.
     */
    public static boolean isRemoveMode(MarkSongsActivity activity) {
        return activity.isRemoveMode;
    }

    public static COUIListView getListView(MarkSongsActivity activity) {
        return activity.listView;
    }

    public static SelectController getSelectController(MarkSongsActivity activity) {
        return activity.selectController;
    }

    public static void setLastPosition(MarkSongsActivity activity, int index) {
        activity.lastPosition = index;
    }

    public static MarkSongsAdapter getAdapter(MarkSongsActivity activity) {
        return activity.adapter;
    }

    public static ViewGroup getEmptyView(MarkSongsActivity activity) {
        return activity.emptyView;
    }
}
