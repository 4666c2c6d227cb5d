/*
 * Speaks a control's role. A role description extra is spoken verbatim and alone. Otherwise the
 * primary role's localized name is spoken when the role is known and the control allows it. This
 * is followed by the localized heading word for a heading control whose role is neither Heading
 * nor ColumnHeader.
 */
package app.speech;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazon.logan.speech.Utterance;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlRole;

import app.accessibility3.LoganCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the role description or the ControlRole of the control.
 */
public final class RoleRule extends Rule {
    public RoleRule(@NonNull LoganCore core) {
        super(core);
    }

    @NonNull
    @Override
    public String getName() {
        return "role";
    }

    @NonNull
    @Override
    public List<Utterance> buildUtterances(@NonNull AccessibilityControl element) {
        ArrayList<Utterance> utterances = new ArrayList<>();
        Utterance utterance;
        String role = element.getExtraString("AccessibilityNodeInfo.roleDescription");
        if (!TextUtils.isEmpty(role)) {
            utterance = new Utterance(role);
            utterances.add(utterance);
        } else {
            ControlRole aRole = element.getPrimaryRole();
            if (ControlRole.Unknown != aRole && element.shouldSpeakRole()) {
                utterance = new Utterance(aRole.getLocalizedName(this.service));
                utterances.add(utterance);
            }

            // For example, a Button that isHeading gives "button" then "heading". A ColumnHeader
            // never gets the extra word, whether or not its own name was spoken.
            if (aRole == ControlRole.Heading || aRole == ControlRole.ColumnHeader || !element.isHeading()) return utterances;

            ControlRole heading = ControlRole.Heading;
            utterance = new Utterance(heading.getLocalizedName(this.service));
            utterances.add(utterance);
        }

        return utterances;
    }
}
