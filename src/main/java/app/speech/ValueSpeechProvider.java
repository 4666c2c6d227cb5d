/*
 * Speaks a range control's position as a whole-number percentage, formatted into the localized
 * slider string, under the rule name "value". It returns an empty list in these cases: a state
 * description is present on API 30+, range info is missing, bounds or value are not finite or out
 * of order, or formatting throws.
 */
package app.speech;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import accessibility.controls.AccessibilityControl;
import app.accessibility3.LoganCore;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

public final class ValueSpeechProvider extends Rule
{
    public ValueSpeechProvider(@NonNull LoganCore loganService)
    {
        super(loganService);
    }

    @NonNull
    @Override
    public final String getName()
    {
        return "value";
    }

    @NonNull
    @Override
    public final List<Utterance> buildUtterances(@NonNull AccessibilityControl component)
    {
        List<Utterance> result = new ArrayList<>();
        // getStateDescription exists only from API 30 (R), so older devices always fall through to
        // the range check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!TextUtils.isEmpty(component.getStateDescription()))
            {
                // Skip the value when a state description is present.
                return result;
            }
        }
        AccessibilityNodeInfo.RangeInfo range = component.getRangeInfo();
        float min, cur, max;
        if (range != null)
        {
            min = range.getMin();
            cur = range.getCurrent();
            max = range.getMax();
        }
        else
        {
            // NaN fails Float.isFinite, so a control without range info yields no utterance.
            min = cur = max = Float.NaN;
        }

        // Equal bounds pass this check; 0/0 is then NaN, and casting NaN to int gives 0, so such a
        // control is spoken as 0 percent.
        if (Float.isFinite(min) && Float.isFinite(cur) && Float.isFinite(max) && min <= cur && cur <= max)
        {
            float progress = cur - min; // value minus lower bound.
            // Example: min 10, cur 35, max 60 gives 25 / 50 * 100 = 50. The cast truncates toward
            // zero, so 33.9 becomes 33.
            int progressPercent = (int) (progress / (max - min) * 100f);


            try
            {
                String text = String.format(service.getString(R.string.slider_position_info), progressPercent);
                result.add(new Utterance(text));
            }
            catch (UnknownFormatConversionException e) {
                // The utterance is dropped and an empty list is returned instead of propagating
                // the exception.
                Log.e("ValueSpeechProvider", "Formatting localized string failed");
            }
        }
        return result;
    }
}
