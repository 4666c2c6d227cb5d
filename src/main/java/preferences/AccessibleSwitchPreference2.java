/*
 * Draws an on/off preference with the switch from the f_preference_switch widget layout. Each time
 * the row is bound, it copies the preference's checked state into that switch, so the drawn switch
 * matches the stored value even after the row is rebuilt.
 */
package preferences;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.amazon.logan.R;

/** An on/off preference drawn with the switch in R.layout.f_preference_switch. */
public class AccessibleSwitchPreference2 extends TwoStatePreference {

    public AccessibleSwitchPreference2(Context context) {
        this(context, null);
    }

    public AccessibleSwitchPreference2(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public AccessibleSwitchPreference2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The widget layout is set after the superclass constructor has run, so this layout
        // replaces any widget layout the style attribute gave.
        setWidgetLayoutResource(R.layout.f_preference_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final View switchView = view.findViewById(R.id.f_preference_switch);
        // Only a view that implements Checkable is updated. If the layout lacks the id, or the id
        // belongs to another kind of view, the switch is left as it was inflated.
        if (switchView instanceof Checkable) {
            ((Checkable) switchView).setChecked(isChecked());
        }
    }
}
