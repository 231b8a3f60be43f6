/*
 * Keeps an in-memory playlist of MusicInfo entries, read from the provider at
 * MusicQuery.PLAYLIST_URI when the object is built, plus a current position for stepping through
 * it. getMusicAt wraps out-of-range positions around the ends. getNext and getPrevious build on it
 * and skip entries whose file is missing or has changed size. add and remove edit the list right
 * away, but only queue insert or delete operations. Those reach the provider as one batch when
 * commit or applyPendingOperations runs. getInstance gives one shared instance, so currentIndex
 * and currentRemoved are state that all callers share.
 */
package app.player;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.coloros.musiclink.mediaplayer.MusicInfo;

import java.io.File;
import java.util.ArrayList;

import app.music.MusicQuery;
import app.permission.Logger;

public class PlaylistManager {
    /**
     * Set by remove when the entry at currentIndex is removed; only setCurrentRemoved clears it.
     */
    public boolean currentRemoved;
    /**
     * getMusicAt wraps this before storing it. After the last entry is removed while current, it
     * can be one past the end until getMusicAt wraps it to 0.
     */
    public volatile int currentIndex;
    public ArrayList<MusicInfo> musicList;
    public Context context;
    public static volatile PlaylistManager instance;
    /**
     * Operations queued by add and remove, in call order, until applyPendingOperations sends them.
     */
    public ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    public PlaylistManager(Context context) {
        // Only the application context is kept, since the instance ends up in a static field.
        this.context = context.getApplicationContext();
        musicList = loadLocalPlaylist();
    }

    /**
     * Double-checked locking on the volatile field: the context from the first call builds the
     * instance, and later contexts are ignored.
     */
    public static PlaylistManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PlaylistManager.class) {
                if (instance == null) {
                    instance = new PlaylistManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * True only for a non-empty path whose file exists with exactly the recorded size. A size
     * mismatch counts as a changed file, and null gives false.
     */
    public static boolean isFileValid(MusicInfo musicInfo) {
        if (musicInfo != null) {
            String path = musicInfo.getPath();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                long fileSize = musicInfo.getSize();
                return file.exists() && file.length() == fileSize;
            }
        }
        return false;
    }

    /**
     * Duplicates, judged by equals through indexOf, are rejected and return false without queuing
     * anything.
     */
    public synchronized boolean add(MusicInfo musicInfo) {
        boolean result = false;
        if (musicList != null && musicList.indexOf(musicInfo) < 0) {
            result = musicList.add(musicInfo);
            if (result) {
                ContentProviderOperation operation = ContentProviderOperation.newInsert(MusicQuery.PLAYLIST_URI).
                        withValues(musicInfo.toContentValues()).build();
                pendingOperations.add(operation);
            }
        }
        return result;
    }

    /**
     * Goes through getMusicAt, so a stale currentIndex, for example after a removal, is wrapped
     * and stored here.
     */
    public MusicInfo getCurrent() {
        return getMusicAt(currentIndex);
    }

    public MusicInfo getPrevious() {
        MusicInfo musicInfo = getMusicAt(--currentIndex);
        // Bounded to one pass over the list like getNext, so a list with no valid files ends in
        // null.
        int loopCount = musicList == null ? 0 : musicList.size();
        while (musicInfo != null && (!isFileValid(musicInfo))) {
            if (loopCount-- <= 0) {
                return null;
            }
            musicInfo = getMusicAt(--currentIndex);
        }
        return musicInfo;
    }

    /**
     * Clamps by wrapping: with 3 entries, index -1 (or -5) becomes 2 and index 3 becomes 0. The
     * wrapped value is stored in currentIndex before the entry is returned.
     */
    public final MusicInfo getMusicAt(int index) {
        if (musicList == null || musicList.isEmpty()) {
            return null;
        }
        if (index >= 0 && index < musicList.size()) {
            currentIndex = index;
        } else {
            if (index < 0) {
                currentIndex = musicList.size() - 1;
            } else if (index >= musicList.size()) {
                currentIndex = 0;
            }
        }
        return musicList.get(currentIndex);
    }

    /**
     * Tries at most size + 1 entries. With 3 entries and none valid, it does the first fetch,
     * three more in the loop, then the final check, which returns null. Each step moves
     * currentIndex forward with wrap-around.
     */
    public MusicInfo getNext() {
        MusicInfo musicInfo = getMusicAt(++currentIndex);
        int loopCount = 0;
        if (musicList != null) {
            loopCount = musicList.size();
        }
        while (musicInfo != null && loopCount-- > 0) {
            if (isFileValid(musicInfo)) {
                return musicInfo;
            }
            musicInfo = getMusicAt(++currentIndex);
        }
        if (isFileValid(musicInfo)) {
            return musicInfo;
        }
        return null;
    }

    /**
     * A shallow copy taken under the lock, so callers can iterate while add or remove change the
     * list; the MusicInfo objects themselves are shared.
     */
    public synchronized ArrayList<MusicInfo> copyPlaylist() {
        return (ArrayList<MusicInfo>) musicList.clone();
    }

    public boolean isCurrentRemoved() {
        return currentRemoved;
    }

    /**
     * Rows are read by column name. An exception on any row stops reading, and the rows read so
     * far are still returned.
     */
    public final ArrayList<MusicInfo> loadLocalPlaylist() {
        ArrayList<MusicInfo> data = new ArrayList<MusicInfo>();
        // remove() below works on musicList, so the rows are read into it.
        musicList = data;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MusicQuery.PLAYLIST_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int indexId = cursor.getColumnIndex("_id");
                // Without an _id column nothing is loaded and the list stays empty.
                if (indexId >= 0) {
                    int indexTitle = cursor.getColumnIndex("_display_name");
                    int indexAlbum = cursor.getColumnIndex("album");
                    int indexUrl = cursor.getColumnIndex("path");
                    int indexArtist = cursor.getColumnIndex("artist");
                    int durationIndex = cursor.getColumnIndex("duration");
                    int sizeIndex = cursor.getColumnIndex("size");
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(indexUrl);
                        MusicInfo info = new MusicInfo();
                        info.setMediaId(cursor.getInt(indexId));
                        info.setTitle(cursor.getString(indexTitle));
                        info.setAlbum(cursor.getString(indexAlbum));
                        info.setPath(path);
                        info.setArtist(cursor.getString(indexArtist));
                        info.setDuration(cursor.getLong(durationIndex));
                        info.setSize(cursor.getLong(sizeIndex));
                        data.add(info);
                        // An invalid row is appended and then passed to remove. That drops it from
                        // the list and queues a delete for its path, so the next commit removes it
                        // from the provider too.
                        if (!isFileValid(info)) {
                            Logger.warn("PlaylistManager", "loadLocalPlaylist music file changed ->" + path);
                            remove(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PlaylistManager", "loadLocalPlaylist error =" + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * The queue is dropped even when the batch fails. Failed operations are not retried. Runs under
     * the lock of add and remove, so nothing they queue meanwhile is cleared unwritten.
     */
    public final synchronized boolean applyPendingOperations() {
        if (pendingOperations != null && !pendingOperations.isEmpty()) {
            try {
                context.getContentResolver().applyBatch("com.coloros.musiclink.playlist.provider", pendingOperations);
            } catch (Exception e) {
                Logger.exception("PlaylistManager", "processProviderOperations exception ", e);
                return false;
            } finally {
                pendingOperations.clear();
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps currentIndex on the same entry when an earlier one goes. With [A,B,C] and current 2
     * (C), removing A makes currentIndex 1, still C.
     */
    public synchronized boolean remove(MusicInfo musicInfo) {
        boolean result = false;
        if (musicList != null) {
            int index = musicList.indexOf(musicInfo);
            result = musicList.remove(musicInfo);
            if (result) {
                if (index < currentIndex) {
                    currentIndex--;
                } else if (index == currentIndex) {
                    currentRemoved = true;
                }
                // Deletes by path, so every provider row with that path goes, not just the one
                // with this entry's id.
                ContentProviderOperation operation =
                        ContentProviderOperation.newDelete(MusicQuery.PLAYLIST_URI).
                                withSelection("path =? ",
                                        new String[]{musicInfo.getPath()}).build();
                pendingOperations.add(operation);
            }
        }

        return result;
    }

    public void setCurrentRemoved(boolean currentRemoved) {
        this.currentRemoved = currentRemoved;
    }

    /**
     * An entry not in the list, by equals, leaves currentIndex unchanged.
     */
    public void seekTo(MusicInfo musicinfo) {
        if (musicList != null) {
            int index = musicList.indexOf(musicinfo);
            if (index >= 0) {
                currentIndex = index;
            }
        }
    }

    /**
     * Nothing added or removed reaches the provider until this or applyPendingOperations runs.
     */
    public boolean commit() {
        return applyPendingOperations();
    }
}
