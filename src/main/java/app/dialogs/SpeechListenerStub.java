package app.dialogs;

import com.amazon.logan.speech.Utterance;

/** A speech listener that adds no behaviour of its own. */
public final class SpeechListenerStub implements Utterance.Listener {}
