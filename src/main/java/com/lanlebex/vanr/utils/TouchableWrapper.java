/*
 * A FrameLayout that reports down and up touches to its hosting context through GetTouchInfo, then
 * passes each event on to its children. The hosting context must implement that interface.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
    String typeval = "";
    Context mcContext;
    GetTouchInfo getTouchInfo;
    Handler handler = new Handler();


    public TouchableWrapper(Context context) {
        super(context);
        mcContext = context;
        // This throws ClassCastException at construction if the context does not implement
        // GetTouchInfo.
        getTouchInfo = (TouchableWrapper.GetTouchInfo) mcContext;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        System.out.println("event");
        switch (event.getAction()) {
            // Every other action, including move and cancel, sends nothing to the callback.
            case MotionEvent.ACTION_DOWN:
                typeval = "up";
                getTouchInfo.Type(typeval);
                break;

            case MotionEvent.ACTION_UP:
                typeval = "down";
                getTouchInfo.Type(typeval);
                break;
        }
        // Dispatch continues as normal, so children still receive the event after the callback.
        return super.dispatchTouchEvent(event);
    }



    public interface GetTouchInfo {
        void Type(String type);

    }
}
