/*
 * Serves settings-search results as a content provider. Each query calls the subclass's
 * getSearchItems() and copies the items into a fresh MatrixCursor, one row per item. Subclasses
 * supply only the item list: query and the write methods are final. The insert, delete and update
 * methods throw, and getType returns null, so callers can only read.
 */
package search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A read-only provider that lists the items of getSearchItems() for settings search, one row per
 * item.
 */
public abstract class SettingsSearchProviderBase extends ContentProvider {
    /**
     * These names are both the default projection and the keys that query adds values under. A
     * caller's projection can only pick from them by name.
     */
    public static final String[] COLUMNS = {"key", "title", "summary", "action"};

    @NonNull
    public abstract List<SearchItem> getSearchItems();

    @NonNull
    public final Context getApplicationContext() {
        // This relies on the provider already being attached to a context, because getContext()
        // returns null before that.
        return getContext().getApplicationContext();
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, since the items are fetched anew on each query.
        return true;
    }

    @NonNull
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                              @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The rows hold the columns the caller asks for, in its order, or all of them.
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        // The items are read afresh on every query, so the rows show them as they are at query
        // time. An empty list gives a cursor with the columns but no rows.
        for (SearchItem item : getSearchItems()) {
            // RowBuilder.add by name fills only the columns the cursor has. A projection of
            // {"title", "key"} yields rows holding title then key, and a projected name that is
            // not one of the four stays null.
            cursor.newRow().add("key", item.key).add("title", item.title).add("summary", item.summary)
                    .add("action", item.action);
        }
        return cursor;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // The three write methods all throw, so a caller cannot change the results through this
        // provider.
        throw new UnsupportedOperationException("Settings search is read-only");
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Settings search is read-only");
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                            @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Settings search is read-only");
    }
}
