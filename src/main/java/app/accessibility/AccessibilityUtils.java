/*
 * Static helpers for accessibility views, plus arrays of attribute resource ids that mix framework
 * and app attributes. One helper finds a field by reflection and can climb the class hierarchy.
 * Another decides whether a color is light from a weighted brightness. A third builds a node's
 * content description by joining the labels of the non-clickable, visible children of the given
 * layouts. The helpers share no state and can be called in any order.
 */
package app.accessibility;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.amazon.logan.R;

import java.lang.reflect.Field;

/**
 * Shared utility methods
 */
public final class AccessibilityUtils {

    /**
     * Finds the accessible mCanRecycleLayout field of the class, optionally searching its superclasses
     *
     * @return The field, or null if it cannot be found or accessed
     */
    public static Field findRecycleLayoutField(Class<?> clazz, boolean allowDescend) {
        try {
            // getDeclaredField sees only fields declared on this exact class, not inherited ones,
            // which is why the NoSuchFieldException branch below walks up to the superclass.
            final Field field = clazz.getDeclaredField("mCanRecycleLayout");
            // Making the field accessible lets callers read and write it through the returned
            // Field even when it is private or protected.
            field.setAccessible(true);

            return field;
        } catch (SecurityException e) {
            // A SecurityException ends the search at once; superclasses are not tried.
            Log.e("a.a", "Not able to access field: mCanRecycleLayout, from class: " + clazz, e);
            return null;
        } catch (NoSuchFieldException e) {
            // Without allowDescend, a field missing from clazz itself gives null straight away.
            if (allowDescend) {
                final Class<?> superClazz = clazz.getSuperclass();
                // getSuperclass returns null above Object, which ends the recursion with a null
                // result when no class in the chain declares the field.
                if (superClazz != null) {
                    return findRecycleLayoutField(superClazz, true);
                }
            }

            return null;
        }
    }

    /**
     * The weights 0.3 + 0.59 + 0.11 add up to 1, so brightness stays within 0..255. Anything above
     * half of that counts as light. For example, pure blue 0x0000FF gives 0.11 * 255 = 28.05, which
     * is dark.
     */
    public static boolean isLightColor(int color) {
        final float brightness = (float)0.3 * Color.red(color) + (float)0.59 * Color.green(
                color) + (float)0.11 * Color.blue(color);

        // 255 / 2 is integer division, so the threshold is 127, and a brightness of exactly 127
        // counts as dark; white gives 255 and is light.
        return brightness > 255 / 2;
    }

    /**
     * Only direct children are read, not deeper descendants. Each label gets a leading ", ". For
     * example, an existing description "Song", a TextView "Artist" and a clickable button give
     * "Song, Artist". With no existing description the same children give ", Artist".
     */
    public static void appendChildDescriptions(AccessibilityNodeInfo node, ViewGroup... layouts) {
        CharSequence prevContent = node.getContentDescription();
        StringBuilder builder;
        // A null description starts an empty builder, so the first appended label still brings its
        // ", " separator.
        if (prevContent == null) builder = new StringBuilder();
        else builder = new StringBuilder(prevContent);

        for (ViewGroup layout : layouts) {
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                // Skip clickable children
                if (child.isClickable()) continue;

                CharSequence childLabel;

                if (child.getVisibility() == View.VISIBLE) {
                    childLabel = child.getContentDescription();
                    // Only a null description falls back to the TextView text; an empty
                    // description is kept, then skipped at the isEmpty check without trying the
                    // text.
                    if (childLabel == null) {
                        if (child instanceof TextView) {
                            childLabel = ((TextView) child).getText();
                        } else childLabel = null;
                    }
                } else childLabel = null;

                // isEmpty treats both null and zero-length labels as nothing to add.
                if (!TextUtils.isEmpty(childLabel)) {
                    builder.append(", ");
                    builder.append(childLabel);
                }
            }
        }

        // The description is set even when no label was added, so a node that had none ends with
        // "".
        node.setContentDescription(builder.toString());
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------- BELOW ARE CONSTANTS ------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static final int[] alertDialogAttrs = new int[] {
            R.attr.f_layout, R.attr.f_listItemLayout, R.attr.f_listLayout,
            R.attr.f_multiChoiceItemLayout, R.attr.f_singleChoiceItemLayout, R.attr.f_windowBackground
    };

    public static final int[] layoutParamsAttrs = new int[]{
            android.R.attr.layout_width, android.R.attr.layout_height,
            android.R.attr.layout_marginLeft, android.R.attr.layout_marginTop,
            android.R.attr.layout_marginRight, android.R.attr.layout_marginBottom,
            android.R.attr.layout_marginStart, android.R.attr.layout_marginEnd,
            R.attr.f_layout_horizontalAlignment, R.attr.f_layout_verticalAlignment
    };

    /**
     * The first six entries match layoutParamsAttrs; the start/end margins and the two alignment
     * attributes are replaced by a single anchor-region attribute.
     */
    public static final int[] anchorLayoutAttrs = new int[]{
            android.R.attr.layout_width, android.R.attr.layout_height,
            android.R.attr.layout_marginLeft, android.R.attr.layout_marginTop,
            android.R.attr.layout_marginRight, android.R.attr.layout_marginBottom,
            R.attr.f_layout_anchorRegion
    };

    public static final int[] dialogPreferenceAttrs = new int[]{
            android.R.attr.dialogTitle, android.R.attr.dialogMessage, android.R.attr.dialogIcon,
            android.R.attr.positiveButtonText, android.R.attr.negativeButtonText,
            android.R.attr.dialogLayout
    };

    public static final int[] toggleAttrs = new int[]{
            android.R.attr.enabled, R.attr.f_layoutAllToggleButton,
            R.attr.f_layoutDownloadedToggleButton
    };

    public static final int[] fabAttrs = new int[]{
            android.R.attr.icon, android.R.attr.enabled, R.attr.f_circleColor, R.attr.f_diameter,
            R.attr.f_fabElevation, R.attr.f_iconHeight, R.attr.f_iconWidth
    };

    public static final int[] listPreferenceAttrs = new int[]{
            android.R.attr.entries,
            android.R.attr.summary,
            android.R.attr.entryValues
    };

    public static final int[] radioGroupAttrs = new int[] {
            android.R.attr.orientation,
            android.R.attr.checkedButton
    };

    public static final int[] mediaDrawableAttrs = new int[] {
            android.R.attr.background,
            android.R.attr.height,
            android.R.attr.width,
            R.attr.f_highDrawable,
            R.attr.f_lowDrawable,
            R.attr.f_mediumDrawable,
            R.attr.f_muteDrawable,
            R.attr.f_popupBackground
    };
}
