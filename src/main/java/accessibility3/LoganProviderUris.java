package accessibility3;

import android.net.Uri;

/** Holds URIs for querying data from LoganProvider */
public final class LoganProviderUris {

  /**
   * The authority must match the provider's declared authority for queries to resolve.
   */
  public static final Uri prefsUri =
      Uri.parse("content://com.amazon.logan.provider.LoganProvider/prefs");
}
