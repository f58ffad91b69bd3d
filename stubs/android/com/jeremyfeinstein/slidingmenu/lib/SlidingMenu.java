// Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no registry serves:
// the content slides left to uncover a secondary (right) menu lying behind it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind, above;
    private final int offset, margin, slop;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean showing, dragging;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        // The uncovered strip is fixed at 60 dp; the library sets it through setBehindOffset,
        // which this stub does not offer.
        offset = (int) (60 * dp);
        margin = (int) (24 * dp);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END);
        lp.leftMargin = offset;
        addView(behind, lp);
        above = new FrameLayout(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        above.setBackground(a.getDrawable(0));
        a.recycle();
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    public void setSecondaryMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    /**
     * Any mode but TOUCHMODE_NONE acts as the margin mode here; the library's full-screen mode,
     * where a drag may start anywhere, has no counterpart.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showSecondaryMenu() {
        slide(true, 250);
    }

    public void showContent() {
        slide(false, 250);
    }

    public void toggle(boolean animate) {
        slide(!showing, animate ? 250 : 0);
    }

    private void slide(boolean open, int duration) {
        showing = open;
        if (open) behind.setVisibility(VISIBLE);
        above.animate().translationX(open ? offset - getWidth() : 0).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                behind.setVisibility(showing ? VISIBLE : INVISIBLE);
            }
        });
    }

    // Open: a touch on the strip of content left uncovered closes the menu.
    // Closed: unless TOUCHMODE_NONE, a leftward drag starting at the right edge opens it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = !showing && touchModeAbove != TOUCHMODE_NONE && downX > getWidth() - margin;
                return showing && downX < offset;
            case MotionEvent.ACTION_MOVE:
                return dragging && downX - ev.getX() > slop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (showing) showContent(); else if (dragging) showSecondaryMenu();
            dragging = false;
        }
        return true;
    }
}
