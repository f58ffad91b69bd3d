/*
 * A CardView that never intercepts touches, so each event reaches its child views even when the
 * card would otherwise claim the gesture.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.cardview.widget.CardView;

public class TouchIntercept extends CardView {

    public TouchIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
