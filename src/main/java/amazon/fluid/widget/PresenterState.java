package amazon.fluid.widget;

import android.os.Handler;

/**
 * A state attached to a {@link StatePresenter}.
 */
public class PresenterState {

  /**
   * The state's id, one of the R.id.f_state_* values: the key it is stored under in its container
   * and its presenter.
   */
  public int id;

  /**
   * StateContainer sets this to its TransactionHandler when the state is attached to a presenter.
   */
  public Handler handler;

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PresenterState that = (PresenterState) o;

    if (handler != null ? handler.equals(that.handler) : that.handler == null) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Every instance shares one hash code, so HashSet lookups always fall back to equals.
    return 0;
  }

  @Override
  public final String toString() {
    return getClass().getSimpleName() + "{handler=" + handler + "}";
  }
}
