/*
 * A ListView that measures itself tall enough to show every row instead of scrolling within a
 * fixed height.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

	public MyListView(final Context context) {
        super(context);
    }

    public MyListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the height spec is replaced and the parent's width passes through. MAX_VALUE >> 2 fits
     * in the 30 bits a MeasureSpec keeps for the size beside its two mode bits. AT_MOST lets the
     * list stop at the total height of its rows.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure with an unbounded height so the list expands to show all its rows
        final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
