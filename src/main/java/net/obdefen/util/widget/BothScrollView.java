/*
 * Scrolls one child freely in both directions. The child is measured without size limits. Drags
 * longer than the system touch slop are taken from the children and turned into scrollBy calls,
 * and scrollTo clamps every position to the child's measured size.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that scrolls its one child both horizontally and vertically, for content larger than
 * the screen (the village map). A drag scrolls; a tap goes on to the child.
 */
public class BothScrollView extends FrameLayout {
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public BothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED on both axes lets the child grow larger than this view. Its margins are
        // ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // FrameLayout measures through this method, so it is routed to the unlimited measure
        // above.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > touchSlop) {
            // A move farther than the slop from the down point counts as a drag, e.g. a 20 px move
            // with a 16 px slop. Events after that go to onTouchEvent.
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving 30 px left scrolls 30 px right. On the first move, lastX still
                // holds the down point, so the distance covered within the slop is scrolled too.
                scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    /** Keeps the position inside the child, as the framework's scroll views do. */
    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Drags end here as well. For example, a 2000 px child in an 800 px view keeps x
            // between 0 and 1200.
            x = Math.max(0, Math.min(x, child.getMeasuredWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getMeasuredHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }
}
