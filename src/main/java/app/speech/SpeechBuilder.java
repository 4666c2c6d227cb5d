/*
 * Runs an ordered rule list over one control and concatenates each rule's utterances in rule
 * order, then prunes repeats. Rules receive the same list so that one, such as LabelRule, can
 * recurse into related nodes. A null or invalid control gives an empty list without running any
 * rule.
 */
package app.speech;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility3.DebugUtils;
import app.accessibility3.SystemPropertyConfig;
import app.dialogs.BuildUtils;

import accessibility.controls.AccessibilityControl;

import amazon.fluid.widget.IntEnums;

import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class SpeechBuilder {
    /**
     * Limits the debug logging and the removal messages to dev builds.
     */
    public static final boolean debug = BuildUtils.isDevBuild;

    @NonNull
    public static List<Utterance> collectUtterances(@Nullable AccessibilityControl element, @NonNull List<Rule> rules) {
        if (element == null || !element.checkValid())
            return Collections.emptyList();

        ArrayList<Utterance> out = new ArrayList<>();
        for (Rule rule : rules) {
            List<Utterance> utterances = rule.getUtterances(element, rules);
            out.addAll(utterances);
            if (debug
                    && (SystemPropertyConfig.getSpeechLogLevel() & 1) != 0 &&
                    !utterances.isEmpty()) {
                DebugUtils.describe(element);
                rule.getName();
                Utterance.join(utterances);
            }
        }

        // Keep only the first selected utterance and one index utterance per text
        boolean seenSelected = false;
        HashSet<String> seenIndices = new HashSet<>();
        Iterator<Utterance> iterator = out.iterator();
        while (iterator.hasNext()) {
            Utterance utterance = iterator.next();
            // Null entries are skipped but left in the list.
            if (utterance == null)
                continue;

            // The checks below compare the value mapped by IntEnums.ordinal, not the raw type.
            int type = IntEnums.ordinal(utterance.getType());
            // Only the first utterance mapping to 4 survives; later ones are removed even if their
            // texts differ.
            if (type == 4) {
                if (!seenSelected) {
                    seenSelected = true;
                    continue;
                }
                iterator.remove();
                if (debug)
                    Log.i("LoganSpeechBuilder", "removed duplicate selected utterance");
            } else if (type == 5) {
                CharSequence text = utterance.getText();
                // Utterances mapping to 5 are deduplicated by text, so of two reading "2 of 5"
                // only the first is kept. An utterance with null text is always kept.
                if (text == null || seenIndices.add(text.toString()))
                    continue;

                iterator.remove();
                if (debug)
                    Log.i("LoganSpeechBuilder", "removed duplicate indexed utterance");
            }
        }

        return out;
    }
}
