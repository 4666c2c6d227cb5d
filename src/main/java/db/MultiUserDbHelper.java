package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * Database behind MultiUserA11yProvider: one "multiUser" key/value table. The key is UNIQUE, so an
 * insert with CONFLICT_REPLACE overwrites the value stored under it.
 */
public final class MultiUserDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "multiUserDB";
    private static final int DATABASE_VERSION = 1;

    public MultiUserDbHelper(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(@NonNull final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS multiUser ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key TEXT NOT NULL UNIQUE,"
                + "value TEXT);");
    }

    @Override
    public final void onUpgrade(@NonNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
