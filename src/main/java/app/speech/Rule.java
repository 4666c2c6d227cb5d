package app.speech;

import androidx.annotation.NonNull;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.speech.Utterance;

import accessibility.controls.AccessibilityControl;

import app.accessibility3.LoganCore;

import java.util.List;

/**
 * Base for one speech rule. SpeechBuilder runs the rules in list order and joins their output in
 * that order, so a rule's place in the list sets where its words fall.
 */
public abstract class Rule {
    @NonNull
    public final LoganCore host;
    @NonNull
    public final LoganAccessibilityService service;

    public Rule(@NonNull LoganCore core) {
        this.host = core;
        // Read once here; a later change to core.service is not seen by this rule.
        this.service = core.service;
    }

    /*
     * Build (or, when appropriate, override) the utterances for a given AccessibilityControl.
     */
    @NonNull
    public abstract List<Utterance> buildUtterances(@NonNull AccessibilityControl element);

    /*
     * Use the built utterances for an element. @param rules is present in case of need for
     * recursive utterances.
     */
    @NonNull
    public List<Utterance> getUtterances(@NonNull AccessibilityControl element, @NonNull List<Rule> rules) {
        // Default ignores rules. Overrides use them to recurse into related controls.
        return buildUtterances(element);
    }

    /*
     * Gets the name of the rule, for debugging.
     */
    public abstract String getName();
}
