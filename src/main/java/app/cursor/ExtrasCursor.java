/*
 * A matrix cursor that carries its own copy of an extras bundle and reports it through getExtras.
 */
package app.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class ExtrasCursor extends MatrixCursor {
    public static final String[] DEFAULT_COLUMNS = new String[]{"col"};
    public Bundle extras;

    public ExtrasCursor(String[] columnNames, Bundle extras) {
        super(columnNames);
        // Copying means later changes to the caller's bundle do not reach this cursor.
        this.extras = new Bundle(extras);
    }

    public static ExtrasCursor withExtras(Bundle extras) {
        return new ExtrasCursor(DEFAULT_COLUMNS, extras);
    }

    /**
     * A null cursor yields null rather than throwing.
     */
    public static Bundle extrasOf(Cursor cursor) {
        return cursor == null ? null : cursor.getExtras();
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
