package com.lanlebex.vanr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.server.RealtimeDbServer;
import com.lanlebex.vanr.server.VanrServer;
import com.lanlebex.vanr.utils.Const;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the loopback replacements once per sandbox and points the app's address settings at them. */
public abstract class AppTestBase {

    /** A parcel photo as the app sends it with a booking: a 1x1 PNG. */
    protected static final String PARCEL = "image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Started by the first test in a sandbox, then reused and never stopped.
     */
    protected static VanrServer server;
    protected static RealtimeDbServer db;
    private static String base, dbUrl;

    @Before
    public void pointAtReplacements() throws Exception {
        // Robolectric keeps library singletons between its fresh apps: drop earlier screens' receivers and snackbars
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        // Only the first test starts the servers; later tests reuse their addresses.
        if (server == null) {
            server = new VanrServer();
            base = server.start();
            db = new RealtimeDbServer();
            dbUrl = db.start();
        }
        // Set before every test, because Const's static fields may hold the built-in addresses or
        // a previous test's values.
        Const.BASE_URL = base;
        // Directions requests go to the app server replacement as well.
        Const.DIRECTION_URL = base + VanrServer.DIRECTIONS;
        Const.FIREBASE_URL = dbUrl;
    }

    /** Runs the main looper until the condition holds (replies arrive on background threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the work posted to the main thread before each check, since reply callbacks
            // land there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Picasso instances alive (each has its own dispatcher thread, never stopped), the app's shared one included. */
    protected static long picassos() {
        Picasso.with(RuntimeEnvironment.getApplication());
        // Counts threads by name. The call above makes sure the shared instance exists before
        // counting.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Calls the app server as another device would: the form POSTed (a GET without one); the reply's "response". */
    protected static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form holds name and value pairs. post(p, "a", "1", "b", "x y") sends "a=1&b=x+y", and an
        // odd count throws at form[i + 1].
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // Absolute http(s) URLs pass through unchanged; other paths are resolved against BASE_URL.
        HttpURLConnection http = (HttpURLConnection) new URL((path.startsWith("http") ? "" : Const.BASE_URL) + path).openConnection();
        if (form.length > 0) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // An HTTP error status throws here, from getInputStream.
        JSONObject reply = new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
        // A reply without a "response" wrapper is returned whole.
        return reply.has("response") ? reply.getJSONObject("response") : reply;
    }

    /** Starts the activity the given one started, as the system would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Activities started from the application context are recorded on the application's shadow
        // instead.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The next screen is built from the intent and taken through create, start and resume.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views and buttons, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible and gone subtrees are skipped whole.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Empty text falls back to the hint, so an empty input still shows what it asks for.
            if (t.length() == 0) t = ((TextView) view).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
