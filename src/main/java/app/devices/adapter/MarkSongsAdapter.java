/*
 * Backs a checkable song list with a MediaStore audio cursor and turns the checked rows into
 * playlist edits. selectedPositions maps each checked row's media id to its list position. The
 * touch handlers (c and handleItemClick), selectAll and bindView read or write it, and swapCursor
 * checks it against a new cursor through checkSelectedIds and findPositionOfId. bindTrackInfo
 * fills rows from column indices set only by updateColumnIndices. addSelectedToPlaylist and
 * removeSelectedFromPlaylist read the selected rows back from the cursor, edit PlaylistManager,
 * and commit it on a new thread.
 */
package app.devices.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coloros.musiclink.ui.widget.MusicSpectraView;
import com.coui.appcompat.list.COUIListView;

import java.util.ArrayList;

import app.permission.FontLoader;
import app.permission.Logger;
import app.player.PlaylistManager;

/**
 * 选歌列表适配类
 */
public class MarkSongsAdapter extends ResourceCursorAdapter  implements COUIListView.b_2 {

    private final static String TAG = "MarkSongsAdapter";
    // 当前选择模式
    public int selectionMode = -1;
    /**
     * 选择接口
     */
    public interface SelectionListener {
        /**
         * Called after each touch in c or handleItemClick changes one row; selectAll and
         * clearSelection do not call it.
         */
        void onSelectionChanged();
    }
    /**
     * Application context, used for resources while binding rows and for
     * PlaylistManager.getInstance.
     */
    public Context appContext;
    // 选择监听
    public SelectionListener selectionListener;
    // 已选择的索引值存储类
    public SparseIntArray selectedPositions;
    public int markOffset;
    /**
     * Captured once in the constructor from the application configuration, so it keeps that value
     * if the layout direction changes later.
     */
    public boolean isRtl;
    // 歌曲名称索引
    public int displayNameIndex;
    // 专辑索引
    public int albumIndex;
    // 艺术家索引
    public int artistIndex;
    //Cursor的Id索引值
    public int idIndex;

    /** track item view holder */
    public static class ViewHolder {
        public TextView artistAlbumView;
        public TextView titleView;
        public MusicSpectraView spectraView;

        /**
         * Made visible in newView; its checked state mirrors whether mediaId is a key in
         * selectedPositions.
         */
        public CheckBox checkBox;
        /**
         * Its background is selected_item_bg while the row is selected, and is cleared with
         * resource 0 otherwise.
         */
        public RelativeLayout trackLayout;
        /**
         * The key into selectedPositions, or -1 when there is no id column.
         */
        public int mediaId;
    }

    /**
     * Passing false for autoRequery means new data arrives only through swapCursor; the column
     * index fields stay 0 until updateColumnIndices runs.
     */
    public MarkSongsAdapter(Context context, Cursor cursor) {
        super(context, R.layout.track_list_item, cursor, false);
        selectedPositions = new SparseIntArray();
        appContext = context.getApplicationContext();
        Resources res = context.getResources();
        markOffset = res.getDimensionPixelOffset(R.dimen.mark_animal_offset);

        isRtl = (appContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Sets the selection changed listener.
     *
     * @param selectionListener the selection changed listener to set
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Returns the count of selected items.
     *
     * @return count of selected items
     */
    public int getSelectedCount() {
        // Counts distinct media ids, so two rows sharing an id count once.
        return selectedPositions.size();
    }

    /**
     * Clear all selected items.
     */
    public void clearSelection() {
        // Only empties the map; row views keep their checked look until rebound, and the listener
        // is not told.
        selectedPositions.clear();
    }

    /**
     * Returns the current selection mode.
     *
     * @return selection mode
     */
    public final int getSelectionMode() {
        // -1 means undecided; c sets 1 (selecting) or 0 (deselecting) on the first touch and keeps
        // applying that mode until setSelectionMode changes it.
        return selectionMode;
    }

    /**
     * Select all items
     */
    public void selectAll() {

        // Starting from empty drops ids whose rows have left the cursor; neither the listener nor
        // the row views are updated here.
        selectedPositions.clear();

        int count = getCount();
        int pos;
        for (pos = 0; pos < count; ++pos) {
            // getItemId returns the row's _id, matching holder.mediaId, so entries from selectAll
            // and from touches share keys. Duplicate ids collapse, and the last position wins.
            selectedPositions.put((int) getItemId(pos), pos);
        }
    }

    /**
     * Remove selected items from the current playlist
     */
    public void removeSelectedFromPlaylist() {
        final PlaylistManager playlistManager = PlaylistManager.getInstance(appContext);
        Cursor cursor = getCursor();
        try {
            // A missing _ID column gives -1, and the guard below then skips every removal.
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            ArrayList<MusicInfo> musics = playlistManager.copyPlaylist();
            if (musics != null && !musics.isEmpty() && (idIndex >= 0)) {
                int num = selectedPositions.size();
                for (int i = 0; i < num; i++) {
                    // Map values are positions, so each selected row is reread from the cursor and
                    // its id taken from there, not from the map key.
                    if (cursor.moveToPosition(selectedPositions.valueAt(i))) {
                        int id = cursor.getInt(idIndex);
                        for (MusicInfo music : musics) {
                            // Only the first playlist entry with that id is removed; a second
                            // entry for the same track stays.
                            if (music.getMediaId() == id) {
                                playlistManager.remove(music);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null cursor at getColumnIndex, ends the loop
            // early; removals already made stay and are still committed below.
            Logger.i(TAG, "removeFormPlaylist, e =" + e.getMessage());
        } finally {
            if (cursor != null) {
                // The adapter's own cursor is closed on every path, so a fresh cursor has to come
                // through swapCursor before rows bind again.
                cursor.close();
            }
        }
        // commit runs on a new thread so the caller does not wait; nothing here waits for it or
        // reports its result.
        new Thread() {
            @Override
            public void run() {
                playlistManager.commit();
            }
        }.start();

    }

    /**
     * 将选择歌曲添加到当前播放列表
     */
    public void addSelectedToPlaylist() {
        // Unlike the remove path, a null or closed cursor returns here before any playlist change
        // or commit.
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            Logger.i(TAG, "addToPlaylist, cursor is null or closed");
            return;
        }
        PlaylistManager playlistManager = PlaylistManager.getInstance(appContext);
        try {
            int mediaIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            // Only the _ID column is checked; the other indices are used as returned, even if -1.
            if (mediaIdIndex >= 0) {
                int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);

                int num = selectedPositions.size();
                // SparseIntArray iterates in ascending key order, so songs are added in media-id
                // order, not list order; ids 42 at position 0 and 7 at position 5 add position 5
                // first.
                for (int i = 0; i < num; i++) {
                    if (cursor.moveToPosition(selectedPositions.valueAt(i))) {
                        MusicInfo music = new MusicInfo();
                        music.setMediaId(cursor.getInt(mediaIdIndex));
                        music.setTitle(cursor.getString(titleIndex));
                        music.setAlbum(cursor.getString(albumIndex));
                        music.setPath(cursor.getString(pathIndex));
                        music.setArtist(cursor.getString(artistIndex));
                        music.setDuration(cursor.getLong(durationIndex));
                        music.setSize(cursor.getLong(sizeIndex));
                        playlistManager.add(music);
                    }
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "addToPlaylist, e =" + e.getMessage());
        } finally {
            // Closes the adapter's cursor on every path past the early return.
            cursor.close();
        }
        new Thread() {
            @Override
            public void run() {
                playlistManager.commit();
            }
        }.start();

    }

    /**
     * Inflate views and attach view holder to the root view.
     *
     * @param context context
     * @param cursor  item cursor
     * @param parent  root view group
     * @return the created view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // super inflates track_list_item; the holder is built once per inflated row and found
        // again through the view tag in each bindView.
        View rootView = super.newView(context, cursor, parent);

        // get views
        ViewHolder holder = new ViewHolder();
        holder.checkBox = rootView.findViewById(R.id.oppo_listview_scrollchoice_checkbox);
        holder.trackLayout = rootView.findViewById(R.id.track_layout);
        holder.titleView = rootView.findViewById(R.id.tv_track_name);
        // Both text views get the same typeface from FontLoader.
        holder.titleView.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
        holder.artistAlbumView = rootView.findViewById(R.id.tv_track_artist_album);
        holder.artistAlbumView.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
        holder.spectraView = rootView.findViewById(R.id.play_mark);

        // attach view holder to root view
        rootView.setTag(holder);

        // The checkbox is shown for every row, whatever its selection state.
        holder.checkBox.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Bind cursor data to views.
     *
     * @param view    root view
     * @param context context
     * @param cursor  item cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get view holder from root view
        ViewHolder holder = (ViewHolder) view.getTag();

        // set select state
        boolean checked = (selectedPositions.get((int) getItemId(cursor.getPosition()),
                -1) != -1);
        // The lookup's missing default is -1, which no stored position equals, so a row at
        // position 0 still reads as selected; recycled views are reset here to match the map.
        if (checked) {
            holder.checkBox.setChecked(true);
            holder.trackLayout.setBackgroundColor(appContext.getResources()
                    .getColor(R.color.selected_item_bg));
        } else {
            holder.checkBox.setChecked(false);
            holder.trackLayout.setBackgroundResource(0);
        }
        bindTrackInfo(holder, cursor);
    }

    /**
     * set cursor.
     *
     * @param cursor item cursor
     */
    public void swapCursor(Cursor cursor, boolean isRemoveMode) {
        // changeCursor closes the old cursor; the indices and the selection check then run against
        // the new one, and checkSelectedIds depends on the new cursor's getItemId, so this order
        // matters.
        super.changeCursor(cursor);
        updateColumnIndices(cursor, isRemoveMode);
        checkSelectedIds();
    }

    /** check selected items */
    public final void checkSelectedIds() {

        // check if selected id found, if not, remove selection
        if ((selectedPositions == null) || (selectedPositions.size() <= 0)) {
            return;
        }
        int num = selectedPositions.size() -1;
        // Walks from the end so removeAt only shifts entries already visited.
        for (int i = num; i >= 0; --i) {
            int position = selectedPositions.valueAt(i);
            int id = selectedPositions.keyAt(i);
            // The stored position is only a starting hint, so a row that did not move is found at
            // once.
            int realPosition = findPositionOfId(id, position);

            if (realPosition == -1) {
                Logger.debug(TAG, "checkSelectIds remove: mediaId=" +id +"position" + position);
                selectedPositions.removeAt(i);
            } else if (realPosition != position) {
                // A moved row keeps its selection under the same id with its new position: id 42
                // stored at 5 and found at 3 becomes 42 mapped to 3.
                selectedPositions.setValueAt(i, realPosition);
            }
        }
    }

    /**
     * A null cursor leaves the previous indices. getColumnIndex gives -1 for a missing column,
     * which getStringOrEmpty turns into empty text and bindTrackInfo turns into mediaId -1.
     */
    public final void updateColumnIndices(Cursor cursor, boolean isRemoveMode) {
        if (cursor == null) {
            return;
        }

        if (isRemoveMode) {
            displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        } else {
            displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        }

    }

    // 查找对应id的索引值：先向前查找，再向后查找
    public final int findPositionOfId(int id, int position) {
        // Clamps the start to the last row, scans back to 0, then forward past the start. With 10
        // rows, hint 12 scans 9 down to 0 with no forward pass, and hint 3 scans 3 to 0 then 4 to
        // 9. An empty cursor returns -1, so checkSelectedIds drops every entry.
        int lastIndex = getCount() -1 ;
        int validRange = ((lastIndex < position) ? lastIndex :position);
        for (int backwardIndex = validRange; backwardIndex >= 0; --backwardIndex) {
            if (id == getItemId(backwardIndex)) {
                return backwardIndex;
            }
        }
        for (int forwardIndex = validRange + 1; forwardIndex <= lastIndex; ++forwardIndex) {
            if (id == getItemId(forwardIndex)) {
                return forwardIndex;
            }
        }
        return -1;
    }

    /**
     * Returns empty text for a -1 index or on any exception, but still returns null when the cell
     * itself is null, which bindTrackInfo handles.
     */
    public final String getStringOrEmpty(Cursor cursor, int columnIndex) {
        String text = "";
        try {
            if (columnIndex != -1) {
                text = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Logger.i(TAG, "getString, columnIndex is " + columnIndex + ", Exception = " + e);
        }
        return text;
    }

    // bind item data to views
    public final void bindTrackInfo(ViewHolder holder, Cursor cursor) {
        String title = getStringOrEmpty(cursor, displayNameIndex);
        holder.titleView.setText(title);

        String album = getStringOrEmpty(cursor, albumIndex);
        // Empty text is kept as is; only null, the text "null" in any letter case, or "<unknown>"
        // is replaced.
        if (album == null || album.equalsIgnoreCase("null") || album.equals("<unknown>")) {
            album = appContext.getString(R.string.unknown_album_name);
        }
        String artist = getStringOrEmpty(cursor, artistIndex);
        if (artist == null || artist.equalsIgnoreCase("null") || artist.equals("<unknown>")) {
            artist = appContext.getString(R.string.unknown_artist_name);
        }
        // Example: a null artist and album "Live" give the unknown-artist string, a hyphen, then
        // Live.
        String artistAlbum = artist + "-" + album;
        holder.artistAlbumView.setText(artistAlbum);
        // mediaId is the key the touch handlers use, so every row without an _ID column shares the
        // key -1.
        if(idIndex >= 0){
            holder.mediaId = cursor.getInt(idIndex);
        }else{
            holder.mediaId = -1;
        }
    }

    /**
     * The first touch picks the mode from the tapped row's state, and every later call applies
     * that mode instead of toggling. A first touch on an unchecked row sets mode 1, so touching a
     * checked row afterwards leaves it checked, until setSelectionMode resets the mode.
     */
    @Override
    public void c(int position, View view) {
        if (view == null) {
            Logger.i(TAG, "onItemTouch, view == null, return");
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        CheckBox checkBox = holder.checkBox;
        if (checkBox == null) {
            return;
        }

        boolean addSelected = !checkBox.isChecked();
        if (getSelectionMode() == -1) {
            if (addSelected) {
                setSelectionMode(1);
            } else {
                setSelectionMode(0);
            }
        }
        // invert select state
        if (getSelectionMode() == 1) {
            checkBox.setChecked(true);
            holder.trackLayout.setBackgroundColor(appContext.getResources()
                    .getColor(R.color.selected_item_bg));
            // put overwrites any earlier position stored under the same id.
            selectedPositions.put(holder.mediaId, position);
        } else { // deselect
            checkBox.setChecked(false);
            holder.trackLayout.setBackgroundResource(0);
            // remove from set
            selectedPositions.delete(holder.mediaId);
        }
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged();
        }
    }

    /**
     * A plain toggle on each click, independent of selectionMode; unlike c, it does not check
     * checkBox for null.
     */
    public void handleItemClick(int position, View view) {
        if (view == null) {
            Logger.i(TAG, "onItemClick, view == null, return");
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        CheckBox checkBox = holder.checkBox;
        boolean checked = checkBox.isChecked();
        // invert select state
        if (checked) { // deselect
            checkBox.setChecked(false);
            selectedPositions.delete(holder.mediaId);
            holder.trackLayout.setBackgroundResource(0);
        } else {
            checkBox.setChecked(true);
            selectedPositions.put(holder.mediaId, position);
            holder.trackLayout.setBackgroundColor(appContext.getResources()
                    .getColor(R.color.selected_item_bg));
        }
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged();
        }
    }

    /**
     * Set the selection mode.
     *
     * @param mode mode to set
     */
    public void setSelectionMode(int mode) {
        // Setting -1 lets the next touch in c choose a fresh mode.
        selectionMode = mode;
    }

}
