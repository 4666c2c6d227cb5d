package accessibility.controls;

import android.graphics.Canvas;
import android.util.Log;

import app.accessibility3.LoganCore;
import app.magnifier.FullscreenOverlay;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Unary Consumer that can be used as a functional method reference for object method calls when one
 * or more of the call data are known ahead of time
 */
public final class ActionConsumer implements Consumer {
  public final int kind;
  public final Object target;

  public ActionConsumer(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void accept(Object param) {
    // kind picks the meaning of target and param: 0 queues an utterance on a SpeechManager, 1
    // registers a factory on a LoganCore, and any other value draws onto a Canvas. Mismatched
    // types throw ClassCastException.
    switch (kind) {
      case 0:
        {
          final Utterance utterance = (Utterance) param;
          ((SpeechManager) target).addUtterance(utterance);
          break;
        }
      case 1:
        {
          final LoganCore self = (LoganCore) target;
          @SuppressWarnings("unchecked")
          final Supplier<NodeControlFactory> supplier =
            (Supplier<NodeControlFactory>) param;
          final NodeControlFactory factory = supplier.get();
          // Register the factory for every class name it supports
          for (String className : factory.getSupportedClassNames()) {
            // A later factory for the same class name replaces the earlier one; the replacement is
            // logged only when debugging is enabled.
            final NodeControlFactory previous =
              (NodeControlFactory) self.controlFactoryMap.put(className, factory);
            if (LoganCore.DEBUG_ENABLED && previous != null) {
              Log.w("LoganCore",
                "Overriding existing control factory for " + className + " " + previous
                  + " --> " + factory);
            }
          }
          break;
        }
      default:
        {
          final Canvas canvas = (Canvas) target;
          final FullscreenOverlay.DrawObject drawObject = (FullscreenOverlay.DrawObject) param;
          drawObject.draw(canvas);
          break;
        }
    }
  }
}
