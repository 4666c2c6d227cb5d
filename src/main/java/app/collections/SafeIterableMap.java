/*
 * Defines an iterable map whose entries are visited through node iterators, with an entry count in
 * size and a WeakHashMap of handed-out iterators. iterator() builds a DescendingIterator with no
 * start or end node and records it in observers with the value false. equals and toString both
 * walk the map through iterator(), so each call to them also registers an iterator. Because
 * observers holds its keys weakly, an iterator that nothing else references can drop out of it.
 */
package app.collections;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/** An iterable map of entries that keeps weak track of its iterators.  */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /** An entry node in the map.  */
    public abstract static class Node<K, V> implements Map.Entry<K, V> {}

    @SuppressWarnings("unchecked")
    public static final class AscendingIterator<K, V> extends NodeIterator<K, V> {
        public AscendingIterator(@Nullable Node<K, V> start, @Nullable Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        public final Node<K, V> nextNode(@NonNull Node<K, V> node) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static final class DescendingIterator<K, V> extends NodeIterator<K, V> {
        public DescendingIterator(@Nullable Node<K, V> start, @Nullable Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        public final Node<K, V> nextNode(@NonNull Node<K, V> node) {
            return null;
        }
    }

    /** A basic iterator over the map's nodes. */
    public abstract static class NodeIterator<K, V> implements Iterator {
        /**
         * Subclasses decide the step from one node to the next; the ascending and descending
         * iterators both override it.
         */
        public abstract Node<K, V> nextNode(@NonNull Node<K, V> node);

        public NodeIterator(@Nullable Node<K, V> start, @Nullable Node<K, V> expectedEnd) {}

        @Override
        public final boolean hasNext() {
            return false;
        }

        @Override
        public final Object next() {
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public final class SupportIterator implements Iterator {
        /**
         * Stays true until the first call to next clears it, so hasNext and next can treat the
         * first step apart from the rest.
         */
        public boolean isFirst = true;

        @Override
        public final boolean hasNext() {
            if (isFirst) {
                return false;
            }

            return false;
        }

        @Override
        public final Object next() {
            if (isFirst) {
                isFirst = false;
                return null;
            }
            return null;
        }
    }

    /**
     * Keys are the iterators handed out by iterator(); weak keys let an iterator leave the map
     * once nothing else holds it.
     */
    public final WeakHashMap<Object, Boolean> observers = new WeakHashMap<>();

    /**
     * Compared first in equals, before either map is walked.
     */
    public int size = 0;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        // Different sizes settle inequality without iterating over either map.
        if (size != map.size) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator<Map.Entry<K, V>> iterator2 = map.iterator();
        // Walks both maps in step and compares entry by entry with this map's entry equals; a null
        // entry here only matches a null entry there.
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        // Equal only if both iterators run out together, so a map whose walk is a prefix of the
        // other's is not equal.
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    /**
     * Returns an iterator over the entries; the iterator is tracked weakly.
     */
    @Override
    @NonNull
    public final Iterator<Map.Entry<K, V>> iterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<K, V>(null, null);
        // Registering the new iterator is how the map keeps weak track of its iterators; false is
        // the value stored for it.
        observers.put(iterator, false);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            // Asks hasNext again after each element so the separator goes only between entries,
            // giving "[a, b]" rather than "[a, b, ]".
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
