/*
 * Wraps an IBinder in a cursor with no rows: the binder sits in the extras Bundle under the key
 * "IBinder", and getExtras returns that Bundle so whoever reads the cursor can retrieve it.
 */
package binder;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;

public class BinderCursor extends MatrixCursor {
    public static final String[] COLUMNS = {"col"};
    public static volatile BinderCursor INSTANCE = null;
    public Bundle extras;

    public BinderCursor(String[] columnNames, IBinder binder) {
        super(columnNames);
        extras = new Bundle();
        extras.putBinder("IBinder",binder);
    }

    /**
     * Double-checked lazy creation: only the binder from the call that builds the instance is
     * stored, and later calls ignore their argument and return that same cursor.
     */
    public static BinderCursor getInstance(IBinder binder) {
        if (INSTANCE == null){
            synchronized (BinderCursor.class){
                if (INSTANCE == null){
                    INSTANCE = new BinderCursor(COLUMNS,binder);
                }
            }

        }
        return INSTANCE;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
