/*
 * Extends AccessibleSwitchPreference2 so that, each time its row is bound, the switch widget is
 * hidden from accessibility services. The title instead carries a spoken label that states the
 * title and whether the preference is on or off.
 */
package com.amazon.logan.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import preferences.AccessibleSwitchPreference2;

import com.amazon.logan.R;

/**
 * Preference with a switch, with added content describing switch state.
 */
public class AccessibleSwitchPreference extends AccessibleSwitchPreference2 {

    @SuppressWarnings("unused") //Needed by framework
    public AccessibleSwitchPreference(Context context) {
        super(context);
    }

    @SuppressWarnings("unused") //Needed by framework
    public AccessibleSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused") //Needed by framework
    public AccessibleSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onBindView(@NonNull View view) {
        // The parent binds the row first, so the title text read below is already set.
        super.onBindView(view);

        final View switchView = view.findViewById(R.id.f_preference_switch);
        if (switchView == null) {
            return;
        }
        // A row without a real switch widget keeps its default accessibility behaviour and gets no
        // label.
        if (!(switchView instanceof Checkable) || !(switchView instanceof CompoundButton)) {
            return;
        }

        //Hide the switch itself
        switchView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        //Set the accessibility label based on the switch's checked state.
        TextView titleView = view.findViewById(android.R.id.title);
        final String titleText = titleView.getText().toString();

        // The label follows the preference's own checked state, not the switch view's. For
        // example, a checked preference titled Mute uses toggle_state_on with Mute as its
        // argument.
        final boolean isChecked = this.isChecked();

        String contentDescription;
        if (isChecked) {
            contentDescription = getContext().getString(R.string.toggle_state_on, titleText);
        } else {
            contentDescription = getContext().getString(R.string.toggle_state_off, titleText);
        }
        titleView.setContentDescription(contentDescription);
    }
}
