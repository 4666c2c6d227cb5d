/*
 * A ListView that reports each accessibility action it performs by posting a DispatchTask to its
 * handler, while still letting ListView carry out the action.
 */
package com.amazon.logan.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

import accessibility.tasks.DispatchTask;

public class InstrumentedListView extends ListView {
    public static final int NONE = 0;
    public final Handler handler;

    @FunctionalInterface
    public interface InstrumentationCallback {
        void onAccessibilityAction(int action);
    }

    public InstrumentationCallback instrumentation;

    public void setInstrumentation(InstrumentationCallback callback) {
        this.instrumentation = callback;
    }

    public InstrumentedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The no-argument Handler binds to the looper of the thread that constructs the view.
        this.handler = new Handler();
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle arguments) {
        // Because the task is posted, it runs after super has performed the action and this method
        // has returned.
        this.handler.post(new DispatchTask(action, 3, this));
        return super.performAccessibilityAction(action, arguments);
    }
}
