package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in (stubs/) for the swipe library's SwipeLayout, which no registry serves here: a
 * FrameLayout whose top child, the surface, slides aside when dragged sideways to show the child
 * under it. The drag is handed to the support library's ViewDragHelper; close(smooth) closes it.
 */
public class SwipeLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Only a leftward drag is possible here, limited to the first child's width; the
                // library's SwipeLayout also offers other drag edges and show modes, which this
                // stub lacks.
                return Math.max(-getDragDistance(), Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragDistance();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // Past half the width of the view under it, the surface opens fully; else it closes.
                int left = -child.getLeft() > getDragDistance() / 2 ? -getDragDistance() : 0;
                dragHelper.settleCapturedViewAt(left, child.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        });
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private int getDragDistance() {
        return getChildAt(0).getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Closes the layout: the surface goes back over the view under it.
     * @param smooth true to slide it back, false to move it at once
     */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (smooth) {
            if (dragHelper.smoothSlideViewTo(surface, 0, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            surface.offsetLeftAndRight(-surface.getLeft());
        }
    }
}
