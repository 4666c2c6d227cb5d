// Stand-in for the device maker's platform base class amazon.provider.v25.SearchIndexablesProvider:
// a read-only provider whose three paths (see SearchIndexablesContract) are answered by the
// subclass's queryXmlResources, queryRawData and queryNonIndexableKeys.
package amazon.provider.v25;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public abstract class SearchIndexablesProvider extends ContentProvider {
    private static final int XML_RES = 1;
    private static final int RAW = 2;
    private static final int NON_INDEXABLE_KEYS = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        matcher.addURI(info.authority, SearchIndexablesContract.INDEXABLES_XML_RES_PATH, XML_RES);
        matcher.addURI(info.authority, SearchIndexablesContract.INDEXABLES_RAW_PATH, RAW);
        matcher.addURI(info.authority, SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH, NON_INDEXABLE_KEYS);
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case XML_RES:
                return queryXmlResources(projection);
            case RAW:
                return queryRawData(projection);
            case NON_INDEXABLE_KEYS:
                return queryNonIndexableKeys(projection);
            default:
                throw new UnsupportedOperationException("Unknown Uri " + uri);
        }
    }

    public abstract Cursor queryXmlResources(String[] projection);

    public abstract Cursor queryRawData(String[] projection);

    public abstract Cursor queryNonIndexableKeys(String[] projection);

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
