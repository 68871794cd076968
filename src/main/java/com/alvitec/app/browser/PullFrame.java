/*
 * Pull-to-refresh frame around a PageView child. Every touch event is inspected and then always
 * passed on unchanged, so the page keeps scrolling as usual. Once the page reports a top
 * over-scroll, downward movement becomes progress (distance over reach), reported through onPull.
 * Releasing at progress 1 or more with the page at the top resets progress and then calls
 * onRefresh. The frame also tracks whether the gesture passed the slop, the last move direction,
 * and when a drag ended.
 */
package com.alvitec.app.browser;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class PullFrame extends FrameLayout {
    public float downAt;
    public boolean dragged;
    public float fingerAt;
    /**
     * Local Y where the current pull started; NaN whenever no pull is in progress.
     */
    public float from;
    public int last;
    /**
     * Uptime of the last release that ended a drag; reset to 0 at each new down.
     */
    public long moved;
    /**
     * Invoked without a null check, so it must be set before a pull can start.
     */
    public Function1<Float, Unit> onPull;
    public Function0<Unit> onRefresh;
    /** Told the page's new top offset, the step since the last one and the push, as the scroll tracker reports them. */
    public Function3<Integer, Integer, Integer, Unit> onScroll;
    /** The scroll tracker the page reports each vertical scroll to, set by the frame's maker. */
    public Function2 scrolled;
    public float pulled;
    /**
     * 1 when the finger last moved up, -1 when it moved down, 0 until it moves.
     */
    public int push;
    public float reach;
    public int slop;
    public int source;
    public boolean touching;

    public PullFrame(Context context) {
        super(context);
    }

    // Tracks pull-to-refresh progress on the child page before passing the event on.
    @Override // android.view.ViewGroup
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean refresh;
        // Only the first child is checked; if it is not a PageView, pull tracking is skipped but
        // drag tracking still runs.
        View childAt = getChildAt(0);
        PageView page = childAt instanceof PageView ? (PageView) childAt : null;
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.touching = true;
            this.dragged = false;
            this.moved = 0L;
            this.downAt = motionEvent.getRawY();
            this.fingerAt = motionEvent.getRawY();
            this.push = 0;
            if (page != null) {
                page.setPulledTop(false);
            }
            this.from = Float.NaN;
            // onPull fires only on a change, so repeated resets don't notify it again.
            if (0.0f != this.pulled) {
                this.pulled = 0.0f;
                this.onPull.invoke(Float.valueOf(0.0f));
            }
        } else if (actionMasked != MotionEvent.ACTION_UP) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                // For example, with slop 8 and a down at raw Y 100, a move to 109 marks the
                // gesture as dragged.
                if (this.touching && !this.dragged && Math.abs(motionEvent.getRawY() - this.downAt) > this.slop) {
                    this.dragged = true;
                }
                if (motionEvent.getRawY() != this.fingerAt) {
                    this.push = motionEvent.getRawY() < this.fingerAt ? 1 : -1;
                }
                this.fingerAt = motionEvent.getRawY();
                // A pull starts only after the page has flagged a top over-scroll, and only with a
                // single finger.
                if (page != null && page.getPulledTop() && motionEvent.getPointerCount() == 1) {
                    if (Float.isNaN(this.from)) {
                        this.from = motionEvent.getY();
                    }
                    float y = motionEvent.getY() - this.from;
                    // Example: with from 200 and reach 240, a finger at 320 gives 0.5 and at 440
                    // gives 1.0; moving above the anchor or scrolling the page ends the pull until
                    // another over-scroll.
                    if (!(y < 0.0f) && page.getScrollY() <= 0) {
                        float f = y / this.reach;
                        if (f != this.pulled) {
                            this.pulled = f;
                            this.onPull.invoke(Float.valueOf(f));
                        }
                    } else {
                        page.setPulledTop(false);
                        this.from = Float.NaN;
                        if (0.0f != this.pulled) {
                            this.pulled = 0.0f;
                            this.onPull.invoke(Float.valueOf(0.0f));
                        }
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                this.touching = false;
                this.dragged = false;
                this.moved = 0L;
                if (page != null) {
                    page.setPulledTop(false);
                }
                this.from = Float.NaN;
                if (0.0f != this.pulled) {
                    this.pulled = 0.0f;
                    this.onPull.invoke(Float.valueOf(0.0f));
                }
            }
        } else {
            this.touching = false;
            if (this.dragged) {
                this.moved = SystemClock.uptimeMillis();
            }
            // Refresh is decided before the reset below zeroes pulled; onPull(0) is sent before
            // onRefresh.
            if (this.pulled >= 1.0f && (page == null || page.getScrollY() == 0)) {
                refresh = true;
            } else {
                refresh = false;
            }
            this.from = Float.NaN;
            if (0.0f != this.pulled) {
                this.pulled = 0.0f;
                this.onPull.invoke(Float.valueOf(0.0f));
            }
            if (refresh) {
                this.onRefresh.invoke();
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override // android.view.ViewGroup
    public final void onViewAdded(View view) {
        super.onViewAdded(view);
        if (!(view instanceof PageView)) {
            return;
        }
        this.source = -1;
        PageView page = (PageView) view;
        // The page's scroll callback is the frame's scroll tracker, which tells onScroll.
        page.setScrolled(scrolled);
    }

    @Override // android.view.ViewGroup
    public final void onViewRemoved(View view) {
        PageView pageView;
        super.onViewRemoved(view);
        PageView page = null;
        if (view instanceof PageView) {
            pageView = (PageView) view;
        } else {
            pageView = null;
        }
        if (pageView != null) {
            page = (PageView) view;
        }
        // Detaches the callback so a removed page no longer calls into this frame.
        if (page != null) {
            page.setScrolled(null);
        }
    }
}
