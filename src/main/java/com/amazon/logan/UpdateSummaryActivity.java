/*
 * Shows a screen from the update_summary layout: a title, a list of update notes loaded from a
 * string array, a link that starts a help app through an implicit intent, and a close control that
 * finishes the activity.
 */
package com.amazon.logan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Activity for any special notices to user about update.
 */
public class UpdateSummaryActivity extends Activity {

    @Override
    public final void onCreate(final Bundle args) {
        super.onCreate(args);

        setContentView(R.layout.update_summary);

        TextView text = findViewById(R.id.update_summary_title);
        text.setText(R.string.update_summary_description);

        ListView listView = findViewById(R.id.update_summary_listview);
        String [] arrayStrings = getResources().getStringArray(R.array.update_summary_items);
        // Arrays.asList wraps the resource array as a fixed-size list, which the adapter shows one
        // item per row in the platform's simple list layout.
        List<String> itemsList = Arrays.asList(arrayStrings);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemsList);
        listView.setAdapter(adapter);

        View doc = findViewById(R.id.voiceview_documentation);
        doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start the help activity, such as no app handling the action, is
                // logged and swallowed, so the click does not crash the screen.
                try {
                    Intent launchCSHelp = new Intent("com.amazon.kindle.otter.csapp.ACTION_LAUNCH_CS_APP");
                    launchCSHelp.putExtra("ApplicationName", "VoiceView");
                    launchCSHelp.putExtra("ApplicationVersion", "1.0");
                    launchCSHelp.putExtra("ApplicationHelpContext", "AmazonVoiceView");
                    launchCSHelp.putExtra("Mode", "online");
                    startActivity(launchCSHelp);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot launch VoiceView guide", e);
                }
            }
        });

        View close = findViewById(R.id.update_summary_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Log tag used when the help link fails.
     */
    private static final String TAG = "UpdateSummaryActivity";
}
