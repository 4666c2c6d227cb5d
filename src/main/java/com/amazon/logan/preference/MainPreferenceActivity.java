/*
 * Base settings activity. onCreate sets the frame layout, installs the toolbar as the action bar
 * with an up arrow, and then calls showPreferenceFragment, which subclasses override to place
 * their own fragment in the preference frame.
 */
package com.amazon.logan.preference;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.amazon.logan.R;

import app.accessibility5.MainPrefsFragment;

public class MainPreferenceActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_frame);
        Toolbar toolbar = findViewById(R.id.header_action_bar);
        getDelegate().setSupportActionBar(toolbar);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Called last, after the layout exists, so the fragment has a container to go into.
        showPreferenceFragment();
    }

    public void showPreferenceFragment(){
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.preference_fragment, new MainPrefsFragment())
            .commit();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen rather than navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
