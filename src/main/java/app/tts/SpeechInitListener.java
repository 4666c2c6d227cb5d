/*
 * Completes setup of a LangPickSpeechManager once its TextToSpeech engine reports initialization.
 * On success it selects US English, attaches the utterance listener, sets a normal speech rate,
 * marks the manager ready and notifies its listeners. Work queued before readiness is then flushed
 * with processPending; if none was queued, listeners get onQueueDrained instead.
 */
package app.tts;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.amazon.logan.langpicker.LangPickSpeechManager;

import java.util.Iterator;
import java.util.Locale;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
  public final LangPickSpeechManager speechManager;
  
  public SpeechInitListener(LangPickSpeechManager paramLangPickSpeechManager) {
    this.speechManager = paramLangPickSpeechManager;
  }
  
  public final void onInit(int paramInt) {
    if (paramInt == 0) {
      LangPickSpeechManager langPickSpeechManager = this.speechManager;
      // paramInt is reused for setLanguage's result; -1 and -2 are LANG_MISSING_DATA and
      // LANG_NOT_SUPPORTED, and on either the manager stays not ready and no listener is told.
      paramInt = langPickSpeechManager.tts.setLanguage(Locale.US);
      if (paramInt == -1 || paramInt == -2) {
        Locale locale = Locale.US;
        Log.e("LoganLangPickSpeechManager", String.valueOf(locale.getDisplayLanguage()).concat(" is not supported"));
        return;
      } 
      langPickSpeechManager.tts.setOnUtteranceProgressListener(langPickSpeechManager.utteranceListener);
      langPickSpeechManager.tts.setSpeechRate(1.0F);
      langPickSpeechManager.ready = true;
      Iterator<LangPickSpeechManager.Listener> iterator = langPickSpeechManager.listeners.iterator();
      while (iterator.hasNext())
        ((LangPickSpeechManager.Listener)iterator.next()).onEngineReady(); 
      // This returns after processPending, so onQueueDrained is not called from here.
      if (!langPickSpeechManager.pendingQueue.isEmpty()) {
        langPickSpeechManager.processPending();
        return;
      } 
      iterator = langPickSpeechManager.listeners.iterator();
      while (iterator.hasNext()) {
        iterator.next().onQueueDrained();
      } 
    } else if (paramInt == -1) {
      Log.i("LoganLangPickSpeechManager", String.valueOf("Error creating TextToSpeech ").concat(String.valueOf(paramInt)));
    } 
  }
}
