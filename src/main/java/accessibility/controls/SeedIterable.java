package accessibility.controls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Iterable that starts from a seed and produces each following value by applying a step function
 * to the previous one. Iteration ends when the step function returns null; the seed itself is not
 * returned.
 *
 * <p>The first call to hasNext will trigger the stepper function.
 */
public final class SeedIterable implements Iterable<Object> {
  public final Object seed;
  public final Function stepper;

  public SeedIterable(Object seed, UnaryOperator stepper) {
    this.seed = seed;
    this.stepper = stepper;
  }

  @Override
  public @NonNull Iterator<Object> iterator() {
    return new Iterator<Object>() {
      @NonNull private final Function<Object, Object> step = stepper;
      @Nullable private Object current = seed;
      @Nullable private Object pending = null;

      /** figure out if the next value supplier function returns a value */
      @Override
      public boolean hasNext() {
        // The stepper runs only when nothing is cached, so repeated hasNext calls do not step
        // again. After exhaustion, each hasNext applies the stepper to current again.
        final boolean hasNext = pending != null;
        return hasNext || (pending = step.apply(current)) != null;
      }

      /** advances to the next value and returns it */
      @NonNull
      @Override
      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException("Iteration exhausted after " + current);
        }

        // current tracks the last returned value, so the next step starts from it rather than from
        // the seed.
        Object next = current = pending;
        // in case next() is called twice without more hasNext() calls
        pending = null;
        return next;
      }
    };
  }
}
