/*
 * Final tutorial step. It turns the navigation cursor on, shows the tv_tips string array in a
 * ListView added to the content frame, and gives that list collection info through
 * TipsCollectionDelegate. Up and down presses move the cursor to the previous or next control.
 * Holding select for two seconds exits the tutorial and turns the cursor off. Other keys go to the
 * base activity.
 */
package com.amazon.logan.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.accessibility2.NavigationEventHandler;

import com.amazon.logan.R;

import base.BaseTutorialActivity;

import java.util.concurrent.TimeUnit;

import accessibility.controls.NavigationCursor;

public class TVTutorialTipsActivity extends BaseTutorialActivity {
    public static final long HOLD_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    // Holding select ends the tutorial.
    @NonNull
    public final Handler keyHandler = new Handler() {
        @Override
        public final void handleMessage(@NonNull Message message) {
            if (message.what == 0) {
                exitTutorial();
                // Turns the cursor off after exiting, undoing the setCursorActive(true) call in
                // onCreate.
                setCursorActive(false);
            }
        }
    };
    /**
     * Stays null if setCursorActive returned no handler; up and down presses then only log an
     * error.
     */
    public NavigationCursor cursor;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NavigationEventHandler cursorProvider = setCursorActive(true);
        if (cursorProvider != null) {
            cursor = cursorProvider.getCursor();
        }
        // -1 is passed where the other steps pass an instruction string id.
        setStepText(R.string.tv_tutorial_tips_title, -1);
        FrameLayout contentView = findViewById(R.id.content);
        ListView listView = new ListView(getApplicationContext());
        String[] stringArray = getResources().getStringArray(R.array.tv_tips);
        // Each tip string becomes one row built from R.layout.list_item.
        listView.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.list_item, stringArray));
        listView.setAccessibilityDelegate(new TipsCollectionDelegate(stringArray));
        contentView.addView(listView);
    }

    @Override
    public final boolean onKeyEvent(@NonNull KeyEvent keyEvent) {
        int commands = keyEvent.getKeyCode();
        if (commands != KeyEvent.KEYCODE_DPAD_UP) {
            if (commands != KeyEvent.KEYCODE_DPAD_DOWN) {
                if (commands != KeyEvent.KEYCODE_DPAD_CENTER) {
                    return super.onKeyEvent(keyEvent);
                }
                // Cleared on every select event, so a release cancels the exit and a repeated
                // press restarts the two-second wait.
                keyHandler.removeMessages(0);
                if (keyEvent.getAction() == 0) {
                    keyHandler.sendEmptyMessageDelayed(0, HOLD_DELAY_MS);
                }
            } else if (keyEvent.getAction() == 0) {
                try {
                    // A null cursor throws NullPointerException here. It is caught and logged, and
                    // the key is still consumed.
                    cursor.nextControl();
                } catch (NullPointerException e) {
                    Log.e("TVTutorialTipsActivity", "Invalid cursor.", e);
                }
            }
        } else if (keyEvent.getAction() == 0) {
            try {
                cursor.previousControl();
            } catch (NullPointerException e2) {
                Log.e("TVTutorialTipsActivity", "Invalid cursor.", e2);
            }
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Drops a pending hold message, so the tutorial cannot exit while the activity is paused.
        keyHandler.removeMessages(0);
    }
}
