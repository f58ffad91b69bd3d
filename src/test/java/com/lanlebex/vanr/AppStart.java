package com.lanlebex.vanr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this host (README): the replacement servers on loopback, the launcher, the screen it opens,
 * printed and drawn to target/start.png. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // NotiRedirectActivity is the launcher; follow then builds whatever screen it started.
        Activity launcher = Robolectric.buildActivity(NotiRedirectActivity.class).setup().get();
        Activity screen = follow(launcher);
        // Idle the looper, allow half a second for background replies, then idle again so their
        // posted callbacks run.
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(root)) System.out.println("  " + text);
        // The root must be laid out by now; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is resolved against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
