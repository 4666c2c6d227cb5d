/*
 * Handles a tap on one entry of a dialog list built from the keys of a description map. It
 * dismisses the dialog, turns the tapped position into an index into those keys and clicks the
 * matching target. The anchor view is routed to the wrapped listener of the delegate's owner,
 * other views get performClick and a ClickableSpan is clicked against the anchor.
 */
package accessibility2;

import android.content.DialogInterface;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    /**
     * The constructor passes in a LinkedHashMap, so key order is insertion order, and that order
     * maps each list position to an item.
     */
    public final HashMap<Object, CharSequence> descriptions;
    public final MultiTargetClickListener.ClickDelegate delegate;
    public final View anchor;

    public ChoiceClickListener(
            LinkedHashMap<Object, CharSequence> descriptions,
            View view,
            MultiTargetClickListener.ClickDelegate delegate) {
        this.descriptions = descriptions;
        this.anchor = view;
        this.delegate = delegate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        Object[] items = descriptions.keySet().toArray();
        // which counts from MultiTargetClickListener.FIRST_INDEX, so subtracting it gives a
        // zero-based index into the keys.
        int chosen = which - MultiTargetClickListener.FIRST_INDEX;
        if (chosen >= items.length) {
            Log.e("d.a", "Selected item that doesn't have a match in the set, which: " + which + ", descriptions: " + items.length);
        } else {
            Object item = items[chosen];
            // This is an identity check, so only the anchor object itself takes the delegate path.
            if (item == anchor) {
                ((MultiTargetClickListener.ClickDelegateImpl) delegate).owner.wrapped.onClick(anchor);
            } else if (item instanceof View) {
                ((View) item).performClick();
            } else if (item instanceof ClickableSpan) {
                ((ClickableSpan) item).onClick(anchor);
            } else {
                Log.e("d.a", "Did not know how to perform click for item: " + item);
            }
        }
    }
}
