/*
 * Stream predicate with two modes chosen by kind. Kinds 0 to 3 ignore the tested element and
 * report whether a shared AtomicReference has been filled. Any other kind compares the element
 * with a stored string. In RowSearch it ends anyMatch as soon as CollectionItemConsumer has stored
 * a cell or the marker.
 */
package accessibility.controls;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

public final class ReferencePredicate implements Predicate {
    public final int kind;
    public final Serializable value;

    public ReferencePredicate(Serializable value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        boolean matches = false;

        switch (kind) {
            case 0:
                if (((AtomicReference) this.value).get() == null) {
                    return matches;
                }
                return true;
            case 1:
                if (((AtomicReference) this.value).get() == null) {
                    return matches;
                }
                return true;
            case 2:
                if (((AtomicReference) this.value).get() == null) {
                    return matches;
                }
                return true;
            case 3:
                if (((AtomicReference) this.value).get() == null) {
                    return matches;
                }
                return true;
            default:
                // Uses String.equals on the stored value, so a null stored value throws
                // NullPointerException while a null element simply fails to match.
                return ((String) this.value).equals((String) obj);
        }
    }
}
