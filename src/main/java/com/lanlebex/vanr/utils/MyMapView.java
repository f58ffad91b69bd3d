/*
 * A MapView that records touch-down, touch-up and move events in flags and still hands every event
 * to the map.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracks touch state for the map.
 */
public class MyMapView extends MapView {
    /**
     * This is false from the moment a finger goes down until it lifts again.
     */
    private boolean mIsTouchEnded = false;
    private boolean mIsScrolling  = true;
    private Barcode.GeoPoint mLastMapCenter;



    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        System.out.println("event="+ev.getAction());
        // The action is compared without masking, so secondary-pointer down and up events match
        // none of these branches.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouchEnded = false;

        } else if(ev.getAction() == MotionEvent.ACTION_UP) {
            mIsTouchEnded = true;

        }else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            mIsScrolling=true;
        }
        // The event still reaches the map, so panning and zooming work as before.
        return super.onTouchEvent(ev);
    }

}
