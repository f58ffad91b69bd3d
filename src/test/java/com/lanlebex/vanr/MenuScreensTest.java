/*
 * Checks screens reached from the side menu, plus the behaviour every BaseActivity shares. The
 * help screen must load a CMS page into its WebView and record itself in Const.CURRENTCLASS. The
 * full-view screen must show a picture given either as a URL or as a local path. The test screen's
 * search field is checked by capturing System.out. A history-details screen is used as a
 * BaseActivity to test the slide-in menu and the permission helpers together with their listener
 * callbacks.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTestBase {

    @Test
    public void helpShowsCmsPage17() throws Exception {
        new SessionStorage(RuntimeEnvironment.getApplication()).setUserTypeId("3");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView wv = help.findViewById(R.id.wv);
        // The page is loaded from the server asynchronously, so the test polls until the WebView
        // has been handed data.
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        // Only the start of the HTML is compared.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.startsWith("<h2>Help</h2><p>Choose your pick up"));
        assertEquals("help", Const.CURRENTCLASS);
    }

    @Test
    public void fullViewShowsPictureFromUrlOrLocalPath() throws Exception {
        String url = Const.BASE_URL + "img/parcel.gif";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "parcel.gif");
        // Saves the same picture into the app cache, so the second pass sends a plain file path
        // through the same extra.
        try (InputStream in = new URL(url).openStream()) { Files.write(file.toPath(), in.readAllBytes()); }
        // Each form builds a fresh screen, and the loop waits until that screen's image view holds
        // a bitmap.
        for (String path : new String[]{url, file.getAbsolutePath()}) {
            Activity full = Robolectric.buildActivity(ImageFullViewScreenActivity.class,
                    new Intent().putExtra("extra_path", path)).setup().get();
            ImageView image = full.findViewById(R.id.fullimg);
            waitFor(() -> SideMenuTest.shown(image));
        }
    }

    @Test
    public void testActivityShowsToolbarSearchAndButtonAndRunsOnceAfterEachEdit() throws Exception {
        AppCompatActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("Vanr", test.getSupportActionBar().getTitle());
        assertTrue(texts(test.getWindow().getDecorView()).contains("Search a place"));
        test.findViewById(R.id.fab).performClick();
        EditText search = test.findViewById(R.id.search);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once. The finally block restores
        // System.out even if the wait fails.
        System.setOut(new PrintStream(log, true));
        try {
            search.append("a");
            search.append("b");
            waitFor(() -> true);
        } finally {
            System.setOut(out);
        }
        // A limit of -1 keeps trailing empty pieces, so the count is one more than the number of
        // "runnable" occurrences. Two edits printing it twice give 3, and a third print would give
        // 4.
        assertEquals(3, log.toString().split("runnable", -1).length);
        // This text is what the earlier fab click added to the window.
        assertTrue(texts(test.getWindow().getDecorView()).contains("Replace with your own action"));
    }

    @Test
    public void baseGivesMenuToEveryScreenAndAnswersPermissionsWithTheTag() throws Exception {
        new SessionStorage(RuntimeEnvironment.getApplication()).setUserTypeId("2");
        HashMap<String, String> values = new HashMap<>();
        // Only a created value and two empty lists go into the model.
        values.put("created", "1700000000");
        BaseActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class, new Intent()
                .putExtra("historyObj", new HistoryModel(values, new ArrayList<>(), new ArrayList<>()))).setup().get();
        details.findViewById(R.id.menu).performClick();
        assertTrue(details.getSlidingMenu().isMenuShowing());

        // Only CAMERA is granted, so the single check passes while the check over both permissions
        // fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(details.isPermissionGranted(details, both[0]));
        assertFalse(details.isPermissionsGranted(details, both));
        List<String> heard = new ArrayList<>();
        details.askForPermissions(both, new PermissionListener() {
            public void permissionGranted(String p, String from) { heard.add("granted " + p + " " + from); }
            public void permissionDenied(String p) { heard.add("denied " + p); }
            public void permissionForeverDenied(String p) { heard.add("forever " + p); }
        }, "photo");
        // Robolectric records the request instead of showing a system prompt. Its request code is
        // passed back below.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        assertArrayEquals(both, asked.requestedPermissions);
        // The results follow the order of the permissions: camera granted, storage denied.
        details.onRequestPermissionsResult(asked.requestCode, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The denied permission reaches permissionForeverDenied rather than permissionDenied. The
        // granted one carries the "photo" tag that was passed to askForPermissions.
        assertEquals(Arrays.asList("granted " + both[0] + " photo", "forever " + both[1]), heard);
    }
}
