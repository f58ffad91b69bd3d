// Stands in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app), built
// on androidx AppCompatActivity: the activity's content goes into the SlidingMenu, the behind view is its menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    /**
     * Only this layout-id form puts the content into the menu; setContentView(View) is not routed,
     * unlike the library.
     */
    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
        super.setContentView(slidingMenu);
    }

    public void setBehindContentView(View view) {
        slidingMenu.setSecondaryMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    // The app's theme has no window action bar (screens put their own bar in the content), so the whole
    // screen slides either way.
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }
}
