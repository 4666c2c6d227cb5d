package app.accessibility6;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import java.util.Objects;

/**
 * A persistent store for a few specific pieces of information which need to be multi-user (Secondary Profile) aware.
 *
 * Values are read and written through a ContentResolver on this provider's Uri, so they are kept per calling profile.
 */
public final class MultiUserPrefs extends ContentProvider {
	/**
	 * Mirrors the global "BuildUtils.isDevBuild" flag.
	 */
	public final static boolean debug = BuildUtils.isDevBuild;

	private static final String TAG = "MultiUserA11yProvider";
	// Uri provider must be registered in AndroidManifest along with unique Uri paths
	private static final String URI = "content://com.amazon.logan.provider.MultiUserA11yProvider/multiUser";

	/** @return {@code null} if the value is not found. */
	@Nullable
	public static String getStringPref(@NonNull Context context, String which) {
		if (debug) Objects.toString(Process.myUserHandle());

		Uri uri = Uri.parse(URI);
		String[] projection = new String[]{"value"};
		String[] whichToFind = new String[]{which};
		// The key is passed as a bound selection argument, so its text is never spliced into the
		// selection string.
		Cursor cursor = context.getContentResolver().query(uri, projection, "key=?", whichToFind, null);

		String temp = null;
		if (cursor != null) {
			// Only exactly one matching row counts; no row and duplicate rows both return null,
			// same as a missing value.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// Column 0 is "value", the only column in the projection.
				temp = cursor.getString(0);
			}
			// The cursor is closed on every non-null path, including when the row count is not
			// one.
			cursor.close();
		} else Log.e(TAG, Process.myUserHandle() + " MultiUserA11yProvider.getStringPref - cursor was null!");

		return temp;
	}

	public static void setStringPref(@NonNull Context context, String which, String value) {
		if (debug) Objects.toString(Process.myUserHandle());

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse(URI);
		ContentValues insertValues = new ContentValues();
		insertValues.put("key", which);
		insertValues.put("value", value);
		// The result of insert is not checked, so a failed write goes unreported to the caller.
		contentResolver.insert(uri, insertValues);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
			@Nullable String[] selectionArgs, @Nullable String sortOrder) {
		return null;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
			@Nullable String[] selectionArgs) {
		return 0;
	}
}
