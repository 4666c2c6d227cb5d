package app.collections;

import android.support.annotation.RestrictTo;

import java.util.HashMap;

/** A {@link SafeIterableMap} that also keeps a hash table of its nodes.  */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class FastSafeIterableMap<K, V> extends SafeIterableMap<K, V> {
    /**
     * Lookup table from each key to its node.
     */
    public final HashMap<K, Node<K, V>> table = new HashMap<>();
}
