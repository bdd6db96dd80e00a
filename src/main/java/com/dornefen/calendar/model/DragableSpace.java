/*
 * A horizontal pager: onMeasure makes every child exactly as wide as the space, onLayout places
 * child i at i times that width, and the scroll offset chooses the visible page. Touches pass
 * through onInterceptTouchEvent until a drag is detected; onTouchEvent then follows the finger,
 * held between the first and last pages, and on release chooses a page by fling speed or by
 * nearness. Snaps run on the Scroller and advance frame by frame in computeScroll, which commits
 * mNextScreen to mCurrentScreen only once the scroll ends and then calls the listener.
 */
package com.dornefen.calendar.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages lying side by side, each as wide as the space. A horizontal drag moves them with the
 * finger and, on release, snaps to the nearest page; a fling goes one page on. Taps and long
 * presses still reach the pages, as only a horizontal drag past the touch slop is taken.
 */
public class DragableSpace extends ViewGroup {
    /**
     * In pixels per second, as velocity is computed per 1000 ms.
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Marks that no snap is waiting to change the page.
     */
    private static final int INVALID_SCREEN = -1;

    private Scroller mScroller;
    /**
     * Obtained on the first touch event and recycled at release, so it is null between gestures.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * The touch slop, scaled to the screen's density.
     */
    private int mTouchSlop;
    /**
     * onTouchEvent updates it after each move, so each move scrolls only by the distance since the
     * previous one.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Shared by interception and touch handling: once true, the gesture belongs to the space.
     */
    private boolean mDragging;
    // The activity fills the center page of three first, so the space opens on it.
    private int mCurrentScreen = 1;
    private int mNextScreen = INVALID_SCREEN;
    private OnPageChangedListener mOnPageChanged;

    public interface OnPageChangedListener {
        void onPageChanged(int screen, int oldScreen);
    }

    public DragableSpace(Context context) {
        this(context, null);
    }

    public DragableSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageChanged(OnPageChangedListener listener) {
        mOnPageChanged = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /** Jumps to page n at once. */
    public void setToScreen(int n) {
        // Stops a running snap and drops its pending page, so computeScroll cannot change the page
        // afterwards; no listener call is made for this jump.
        mScroller.forceFinished(true);
        mNextScreen = INVALID_SCREEN;
        // Clamped to the pages that exist: n = 5 with 3 children gives 2, and n = −1 gives 0; with
        // no children the result is 0.
        mCurrentScreen = Math.max(0, Math.min(n, getChildCount() - 1));
        // Before the first layout the width is 0; onLayout then scrolls to the page once the size
        // is known.
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    /** Scrolls to page n; the page changes when the scroll ends. */
    public void snapToScreen(int n) {
        mNextScreen = Math.max(0, Math.min(n, getChildCount() - 1));
        // Example: width 480, scrolled to 600, snapping to page 2 gives 960 − 600 = 360 px to the
        // right.
        int delta = mNextScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0);
        // The redraw starts computeScroll, which drives the animation.
        invalidate();
    }

    private void snapToDestination() {
        int width = getWidth();
        // Adding half a width rounds to the nearest page: with width 480, scroll 700 gives 940 /
        // 480 = 1 and scroll 730 gives 970 / 480 = 2. A width of 0 would divide by zero, so the
        // current page is kept.
        snapToScreen(width == 0 ? mCurrentScreen : (getScrollX() + width / 2) / width);
    }

    @Override
    public void computeScroll() {
        // While the scroll runs, each frame moves to the Scroller's position and asks for another
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        // The page is committed only after the scroll ends, and the listener hears of it only when
        // the page really changed.
        if (mScroller.isFinished() && mNextScreen != INVALID_SCREEN) {
            int oldScreen = mCurrentScreen;
            mCurrentScreen = mNextScreen;
            mNextScreen = INVALID_SCREEN;
            if (mCurrentScreen != oldScreen && mOnPageChanged != null) {
                mOnPageChanged.onPageChanged(mCurrentScreen, oldScreen);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is forced to the space's width; its height is left to the parent's rule.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // As tall as the tallest page, within the parent's limits.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // After a resize, re-anchors on the current page, except during a snap, which would jump.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A touch during a snap takes the pages at once.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float xDiff = Math.abs(ev.getX() - mLastMotionX);
                // Only a move past the slop that is more horizontal than vertical is taken,
                // measured from the down point, as the last position is not updated here; vertical
                // moves stay with the children.
                if (xDiff > mTouchSlop && xDiff > Math.abs(ev.getY() - mLastMotionY)) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of the pages.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker starts with whichever event reaches this method first.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running snap where it is.
                mScroller.abortAnimation();
                mLastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int scrollX = getScrollX();
                int maxX = (getChildCount() - 1) * getWidth();
                // Moving the finger left raises the scroll. Example: 3 pages of 480 px give a
                // maximum of 960, so at 950 a 40 px move left is held at 960.
                int x = Math.max(0, Math.min(maxX, scrollX + (int) (mLastMotionX - ev.getX())));
                mLastMotionX = ev.getX();
                scrollBy(x - scrollX, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                // A cancel counts as no fling, so it snaps to the nearest page.
                float velocityX = ev.getAction() == MotionEvent.ACTION_UP ? mVelocityTracker.getXVelocity() : 0;
                // Positive velocity is a finger moving right, which goes back one page; a fling
                // moves one page from the current page however far the drag went.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    snapToDestination();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        // Consumes every event, so the gesture stays here until it ends.
        return true;
    }
}
