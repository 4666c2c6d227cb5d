/*
 * Holds one searchable preference screen: the class name of the activity that launches it and its
 * XML resource. Its other fields are fixed at rank 1, the app icon, the root locale, enabled, and
 * user id -1. describe prints null for fields this type does not keep.
 */
package app.accessibility6;

import com.amazon.logan.R;

import java.util.Locale;

public final class SearchIndexableEntry {
	public final int userId;
	public final Locale locale;
	public String className;

	public final boolean enabled;
	public int rank;
	public final int xmlResId;
	public int iconResId;

	public SearchIndexableEntry(String className, int xmlResId) {
		userId = -1;
		locale = Locale.ROOT;
		enabled = true;

		this.rank = 1;
		this.xmlResId = xmlResId;
		this.className = className;

		iconResId = R.drawable.icon;
	}

	public final String describe() {
		return "SearchIndexableData["
				+ "context: " + null
				+ ", locale: " + locale
				+ ", enabled: " + enabled
				+ ", rank: " + rank
				+ ", key: " + null
				+ ", userId: " + userId
				+ ", className: " + className
				+ ", packageName: " + null
				+ ", iconResId: " + iconResId
				+ ", intentAction: " + null
				+ ", intentTargetPackage: " + null
				+ ", intentTargetClass: " + null
				+ ']';
	}

	@Override
	public final String toString() {
		// Wraps the describe output and appends xmlResId, which describe leaves out.
		return "SearchIndexableResource" + '[' + describe() + ", xmlResId: " + xmlResId + ']';
	}
}
