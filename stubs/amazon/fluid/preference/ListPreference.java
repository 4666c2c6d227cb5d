// Stands in for the device maker's amazon.fluid.preference.ListPreference, the platform's styled
// list preference; the platform list preference does the work.
package amazon.fluid.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference {
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
