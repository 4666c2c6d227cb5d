/*
 * A single Function whose behavior is fixed by the int type given at construction. apply casts its
 * argument to the class that case expects and then does one of three things: reads a value from it
 * (heading labels, utterance text, joined strings), expands a component name, or builds new
 * objects around it. Passing an argument of the wrong class for the configured type throws
 * ClassCastException. AccessibilityServiceSettings.getEnabledServices builds a type 0 mapper to
 * expand each colon-separated entry of the enabled-services setting.
 */
package accessibility3;

import android.os.Looper;

import accessibility.BannerGestureHandler;
import accessibility.KeyboardDictationHandler;
import accessibility.FocusIndicatorHandler;
import accessibility.RemoteKeyHandler;
import accessibility.SpeechActionHandler;
import accessibility.NewsletterSubscriptionHandler;
import accessibility.TextBanner;
import accessibility.TextSelectionHandler;
import accessibility.VolumeKeyHandler;

import accessibility.controls.HeadingCell;

import app.accessibility2.NavigationEventHandler;

import app.accessibility3.LoganCore;

import app.dialogs.AnalyticsCounter;

import app.speech.AccessibilityTextCollector;
import app.speech.IndexRule;
import app.speech.LabelRule;
import app.speech.RoleRule;
import app.speech.StateRule;
import app.speech.ValueSpeechProvider;

import com.amazon.logan.speech.Utterance;

import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Function whose mapping is selected by {@code type}. */
public final class ResultMapper implements Function {

  @Override
  public Object apply(Object t) {
    // Cases 1 and 2 do the same thing. Any type outside 0 to 11, negatives included, falls to
    // default, which expects a String.
    switch (type) {
      case 0: return expandShortComponentName((String) t);
      case 1: return ((HeadingCell) t).getLabel();
      case 2: return ((HeadingCell) t).getLabel();
      case 3: return createScreenHandlers((NavigationEventHandler) t);
      case 4: return ((Utterance) t).getText();
      case 5: return ((StringJoiner) t).toString();
      case 6: return createTextCollector((LoganCore) t);
      case 7: return createLabelRule((LoganCore) t);
      case 8: return newRoleRule((LoganCore) t);
      case 9: return newValueRule((LoganCore) t);
      case 10: return newStateRule((LoganCore) t);
      case 11: return newIndexRule((LoganCore) t);
      default: return newCounter((String) t);
    }
  }


  /**
   * Expands the short "package/.Class" form by putting the package in front of the class. For
   * example, "pkg/.Svc" has '/' at index 3 and '.' at index 4, so it becomes "pkg/" + "pkg" +
   * ".Svc" = "pkg/pkg.Svc". A name with no '/' is returned unchanged, and so is one whose class
   * part does not start with '.'.
   */
  private static String expandShortComponentName(String componentName) {
    int index = componentName.indexOf('/');
    if (-1 == index) {
      return componentName;
    }

    // The length check keeps charAt in range when '/' is the last character.
    if ((index + 1 < componentName.length()) && ('.' == componentName.charAt(index + 1))) {
      return (componentName.substring(0, index + 1)
              + componentName.substring(0, index)
              + componentName.substring(index + 1));
    }

    return componentName;
  }


  /**
   * Builds a new list of nine handlers, each bound to the same navigation handler.
   */
  private static ArrayList createScreenHandlers(NavigationEventHandler ngh) {
    ArrayList sh = new ArrayList<>();
    // Uses the calling thread's looper, or the main looper if the thread has none. That looper
    // goes only to the last two handlers.
    Looper l = Looper.myLooper();
    if (l == null) {
      l = Looper.getMainLooper();
    }
    sh.add(new RemoteKeyHandler(ngh));
    sh.add(new VolumeKeyHandler(ngh));
    sh.add(new SpeechActionHandler(ngh));
    sh.add(new NewsletterSubscriptionHandler(ngh));
    sh.add(new BannerGestureHandler(ngh));
    sh.add(new TextSelectionHandler(ngh));
    sh.add(new KeyboardDictationHandler(ngh));
    sh.add(new FocusIndicatorHandler(ngh, l));
    sh.add(new TextBanner(ngh, l));
    return sh;
  }

  private static AccessibilityTextCollector createTextCollector(LoganCore logancore) {
    return new AccessibilityTextCollector(logancore);
  }

  private static LabelRule createLabelRule(LoganCore logancore) {return new LabelRule(logancore);}
  private static RoleRule newRoleRule(LoganCore logancore) {return new RoleRule(logancore);}
  private static ValueSpeechProvider newValueRule(LoganCore logancore) {return new ValueSpeechProvider(logancore);}
  private static StateRule newStateRule(LoganCore logancore) {return new StateRule(logancore);}
  private static IndexRule newIndexRule(LoganCore logancore) {return new IndexRule(logancore);}
  private static AtomicInteger newCounter(String s) {
    boolean enabled = AnalyticsCounter.DEBUG;
    return new AtomicInteger();
  }
  /**
   * Set once in the constructor; selects the branch of apply for the life of the instance.
   */
  public final int type;

  public ResultMapper(int type) {
    super();
    this.type = type;
  }
}
