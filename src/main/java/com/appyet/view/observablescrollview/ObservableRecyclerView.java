/*
 * Turns a RecyclerView's scrolls and touches into callback events. A scroll listener keeps a
 * running vertical offset and reports it with the current drag flag. ACTION_DOWN, caught in
 * onInterceptTouchEvent so it is seen even when a child takes the touch, records the start Y and
 * sets dragging. ACTION_UP or ACTION_CANCEL in onTouchEvent clears the flag and reports the
 * direction of the whole drag. No callbacks need to be set, so each report first checks for null.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks about scrolls and the direction of each drag. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean dragging;
    /**
     * The sum of every dy the listener has seen since construction, never reset or read back from
     * the view; firstScroll is always reported as false.
     */
    private int scrollY;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollY += dy;
                if (callbacks != null)
                    callbacks.onScrollChanged(scrollY, false, dragging);
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragging = true;
            if (callbacks != null)
                callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Positive when the finger ended above where it went down: down at 600 and up at 100
            // gives 500, so UP; a drag that ends where it began gives STOP.
            float dy = downY - e.getY();
            if (callbacks != null)
                callbacks.onUpOrCancelMotionEvent(dy > 0 ? ScrollState.UP : dy < 0 ? ScrollState.DOWN : ScrollState.STOP);
        }
        return super.onTouchEvent(e);
    }
}
