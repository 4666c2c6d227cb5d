package search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One settings-search result: its key, title and summary, and the action that opens it. */
public final class SearchItem {
    @NonNull
    public final String key;
    @NonNull
    public final String title;
    @Nullable
    public final String summary;
    @NonNull
    public final String action;

    public SearchItem(@NonNull String key, @NonNull String title, @Nullable String summary, @NonNull String action) {
        this.key = key;
        this.title = title;
        this.summary = summary;
        this.action = action;
    }
}
