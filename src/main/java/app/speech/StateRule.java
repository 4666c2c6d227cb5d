/*
 * Collects a control's state phrases in a fixed order. Disabled comes first, then its state
 * description or a type-based checked or toggled phrase. An editing notice, selected and the
 * expanded text follow.
 */
package app.speech;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazon.logan.R;
import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.CheckBoxControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.EditTextControl2;
import accessibility.controls.SwitchControl;
import accessibility.controls.ToggleButtonControl;

import app.accessibility3.LoganCore;

public final class StateRule extends Rule {
    public StateRule(@NonNull LoganCore core) {
        super(core);
    }

    @Override
    @NonNull
    public String getName() {
        return "state";
    }

    @Override
    @NonNull
    public List<Utterance> buildUtterances(@NonNull AccessibilityControl element) {
        ArrayList<Utterance> utterances = new ArrayList<>();
        if (!element.isEnabled()) utterances.add(new Utterance(this.service.getString(R.string.disabled)));

        String stateDescription = null;
        // getStateDescription exists only from API 30 (R). Before that, the type-based fallbacks
        // below are always used.
        // It may come with spans, as an app's styled text does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            stateDescription = Objects.toString(element.getStateDescription(), null);

        if (TextUtils.isEmpty(stateDescription)) {
            Context context = this.service;
            int message;
            if (element instanceof CheckBoxControl) {
                message = element.isChecked() ? R.string.checked : R.string.unchecked;
                stateDescription = context.getString(message);
            } else if (element instanceof SwitchControl) {

                // LabelRule reaches a control's text only when no earlier source labeled it. So a
                // switch with both text and a content description has its text segments added
                // here. A switch with text alone adds nothing here, and only a switch without text
                // speaks on or off.
                if (!TextUtils.isEmpty(element.getText())) {
                    if (!TextUtils.isEmpty(element.getContentDescription())) {
                        SpeechMarkup.addSpeechSegments(utterances, element.getText(), element);
                    }
                } else {
                    message = element.isChecked() ? R.string.toggled_on : R.string.toggled_off;
                    stateDescription = context.getString(message);
                }
            } else if (element instanceof ToggleButtonControl) {
                message = element.isChecked() ? R.string.toggled_on : R.string.toggled_off;
                stateDescription = context.getString(message);
            }
        }

        if (!TextUtils.isEmpty(stateDescription)) utterances.add(new Utterance(stateDescription));
        // The editing phrase needs a focused edit field while the host reports an input method
        // window.
        if (element instanceof EditTextControl2 && element.isFocused()) {
            if (this.host.hasInputMethodWindow) utterances.add(new Utterance(this.service.getString(R.string.is_editing)));
        }

        // Type 5: selected utterance
        if (ControlHelper.isSelectedItem(element, this.host))
            utterances.add(new Utterance(5, this.service.getString(R.string.selected)));

        // Any non-empty expanded text is appended last, after the selected utterance.
        if (!TextUtils.isEmpty(element.getExpanded()))
            utterances.add(new Utterance(element.getExpanded()));

        return utterances;
    }
}
