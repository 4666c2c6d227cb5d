package amazon.fluid.widget;

import android.util.SparseArray;

/**
 * This class is designed as a convenience for managing state and presenter mappings for the {@link
 * StateContainer}.
 */
public final class StateIdMapping {

  // state ID -> IDs of the states related to it
  public final SparseArray<int[]> relatedStateIds = new SparseArray<int[]>();


}
