/*
 * A grid view that sets up its layout manager from XML attributes and forwards settings for header
 * offset, partial visibility and collapsing. The constructor sets the orientation, reads the
 * column width and column count, then stores the row header height. setHeaderPixelSize falls back
 * to that stored height. The visibility and collapse setters act only when the current layout
 * transform supports them, and otherwise do nothing.
 */
package com.amazon.tv.leanback.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.amazon.logan.R;

public class VerticalGridView extends BaseGridView implements PartiallyVisibleControl {
    /**
     * Pixel height read from the rowHeaderHeightPixels attribute, or 0 when the attribute is
     * absent.
     */
    public int rowHeaderHeight = 0;

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutManager.setOrientation(1);
        initBaseAttributes(context, attrs);
        TypedArray rgvs = context.obtainStyledAttributes(attrs, LeanbackStyleables.GridViewStyleable.verticalGridView);
        setColumnWidth(rgvs);
        // Column count defaults to 1 when the attribute is not set.
        setNumColumns(rgvs.getInt(1, 1));
        rgvs.recycle();
        rgvs = context.obtainStyledAttributes(attrs, new int[]{R.attr.rowHeaderHeightPixels});
        this.rowHeaderHeight = rgvs.getDimensionPixelSize(0, 0);
        rgvs.recycle();
    }

    // -1 falls back to the header height taken from the theme attribute.
    public void setHeaderPixelSize(@NonNull int header) {
        // The offset is the negated height. A header of 40 gives -40, and -1 with rowHeaderHeight
        // 24 gives -24.
        setItemAlignmentOffset(-(header == -1 ? this.rowHeaderHeight : header));
    }

    // The listener is never exposed by this view.
    @Override
    public BaseGridView.OnUnhandledKeyListener getOnUnhandledKeyListener() {
        super.getOnUnhandledKeyListener();
        return null;
    }

    @Override
    public final boolean isShowPartiallyVisibleItems() {
        LayoutTransform transform = getLayoutTransform();
        if (transform instanceof PartiallyVisibleControl) {
            return ((PartiallyVisibleControl) transform).isShowPartiallyVisibleItems();
        }
        // Reports false when the transform lacks partial-visibility control.
        return false;
    }

    public void setColumnWidth(int width) {
        this.layoutManager.setColumnWidth(width);
        requestLayout();
    }

    public void setColumnWidth(TypedArray rgvs) {
        // A null peek means the attribute is absent, so the layout manager keeps its current
        // width.
        if (rgvs.peekValue(0) != null) {
            setColumnWidth(rgvs.getLayoutDimension(0, 0));
        }
    }

    public void setNumColumns(int numColumns) {
        // Zero is accepted; only a negative count throws.
        if (numColumns < 0) {
            throw new IllegalArgumentException();
        }
        this.layoutManager.numColumns = numColumns;
        requestLayout();
    }

    @Override
    public void setShowPartiallyVisibleItems(boolean show) {
        LayoutTransform transform = getLayoutTransform();
        if (transform instanceof PartiallyVisibleControl) {
            ((PartiallyVisibleControl) transform).setShowPartiallyVisibleItems(show);
        }
    }

    public void setCollapsible(boolean collapsible) {
        LayoutTransform transform = getLayoutTransform();
        if (transform instanceof TransformWrapper) {
            ((Collapsible) ((TransformWrapper) transform).wrapped).collapsible = collapsible;
        }
    }

    public void setCollapsed(boolean isCollapsed) {
        if (getLayoutTransform() != null) {
            // The boolean picks which named transition the transform starts.
            getLayoutTransform().startTransition(isCollapsed ? "VerticalGridViewCollapse" : "VerticalGridViewExpand");
        }
    }
}
