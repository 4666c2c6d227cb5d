package amazon.fluid.widget;

import android.content.Context;

/**
 * Provides a {@link StatePresenterFactory} and {@link android.content.Context} for
 * {@link StatePresenter}s to use to create and update views.
 */
public interface PresentationHost<STATEFACTORY extends StateFactory> {

  /**
   * StateContainer uses this factory's pool and stateIdMap to find or create presenters.
   */
  StatePresenterFactory getStatePresenterFactory();

  Context getPresentationContext();
}
