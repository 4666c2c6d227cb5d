package app.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for displaying a list of apps.
 */
public class AppListAdapter extends ArrayAdapter<ResolveInfo>
{

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * The {@link PackageManager} used for loading application and icon labels.
     */
    public final PackageManager packageManager;

    /**
     * The resource ID for the label {@link TextView}.
     */
    @IdRes
    public final int labelResId;

    /**
     * The size in pixels of the icon to draw next to the app's name.
     */
    public final int iconSize;

    /**
     * Create a new instance of this {@link ArrayAdapter}.
     *  @param context The {@link Context} from which resources are fetched.
     * @param resource The layout resource used for each entry.
     * @param labelResId The ID of the {@link TextView} in which the app name is placed.
     *
     */
    public AppListAdapter(@NonNull Context context, int resource, @IdRes int labelResId)
    {
        // ArrayAdapter binds each item's toString() into labelResId. getView then replaces that
        // with the loaded label and icon.
        super(context, resource, labelResId);
        this.packageManager = context.getPackageManager();
        this.labelResId = labelResId;

        // Retrieve the desired icon size from the context's resources.
        Resources res = context.getResources();
        // Every icon is scaled to the platform launcher icon size, so all rows match.
        iconSize = res.getDimensionPixelSize(android.R.dimen.app_icon_size);

        // We only want to see apps that are known to the launcher.
        Intent baseIntent = new Intent(Intent.ACTION_MAIN, null);
        // queryIntentActivities returns one entry per matching activity, so an app with several
        // launcher activities appears several times.
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Retrieve the set of known launcher apps in the background.
        (new LoadAppsTask()).execute(baseIntent);
    }

    /**
     * Set both the plain text label and icon for an entry.
     *
     * @param text The {@link TextView} that should display the label and icon.
     * @param label The string label for the app.
     * @param icon The {@link Drawable} app icon.
     */
    public void setLabelAndIcon(@NonNull TextView text, CharSequence label, Drawable icon)
    {
        text.setText(label);
        // The icon goes in the top slot, above the label. setCompoundDrawables uses the drawable's
        // existing bounds, which getView sets first.
        text.setCompoundDrawables(null, icon, null, null);
    }

    /**
     * AsyncTask for retrieving a list of apps in the background.
     */
    public final class LoadAppsTask extends AsyncTask<Intent, Void, List<ResolveInfo>>
    {

        /**
         * Runs off the UI thread. Matches for each intent are concatenated without removing
         * duplicates.
         */
        @Override
        public final List<ResolveInfo> doInBackground(Intent... baseIntent)
        {
            ArrayList<ResolveInfo> results = new ArrayList<ResolveInfo>();
            for (Intent intent : baseIntent)
            {
                List<ResolveInfo> matchedEntries = packageManager.queryIntentActivities(intent, 0);
                results.addAll(matchedEntries);
            }

            return results;
        }


        @UiThread
        @Override
        public final void onPostExecute(List<ResolveInfo> apps)
        {
            addAll(apps);
        }
    }

    @NonNull
    @Override
    public final View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        // super.getView reuses convertView when given and fills the label with toString(), which
        // is replaced below.
        View row = super.getView(position, convertView, parent);

        // Update the entry with its new label and icon.
        ResolveInfo app = getItem(position);
        CharSequence label = app.loadLabel(packageManager);
        Drawable icon = app.loadIcon(packageManager);

        TextView view = row.findViewById(labelResId);
        view.setTag(position);

        // Without explicit bounds, setCompoundDrawables would draw the icon with empty bounds.
        icon.setBounds(0, 0, iconSize, iconSize);
        setLabelAndIcon(view, label, icon);

        return row;
    }
}
