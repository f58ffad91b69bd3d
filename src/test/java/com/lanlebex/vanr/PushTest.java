/*
 * Feeds push messages and token refreshes straight into the app's messaging service. It then
 * checks which screen the notification router opens, which notification is posted, which session
 * flags change, and what reaches the backend. setUp builds a fresh service and session and resets
 * WorkManager for each test. message shapes a data payload, and notifications and nextStarted read
 * back what the service produced. Routing is checked in two steps: the service starts the router,
 * and building the router from that same intent shows where the user lands.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlebex.vanr.fierbase.MyFirebaseMessagingService;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages as the push service delivers them to the registered messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private Application app;
    private SessionStorage session;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new SessionStorage(app);
        // The service controller runs onCreate before any message is delivered.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Const.Review_Dialog is static and would otherwise carry over between tests.
        Const.Review_Dialog = 0;
        // on a device WorkManager's start-up provider does this once per start of the app; Robolectric starts no
        // providers and keeps statics between its fresh apps, so each test's app gets its own
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        // WorkManager.initialize throws if an instance is already set, so the two resets above
        // must come first.
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /**
     * loggedOutUserGetsNothing is the one test that never calls this.
     */
    private void logIn(String id, String type) {
        session.setLoggedIn(true);
        session.setUserId(id);
        session.setUserTypeId(type);
    }

    /** A data message as the app server sends it: the fields, and the same fields as "pushdata". */
    private static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws on the last key. For example,
        // ("usertype","2","booking_id","7") gives {usertype=2, booking_id=7}.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // The JSON is built before "pushdata" is added, so it holds only the plain fields:
        // {"usertype":"2","booking_id":"7"} for the example above.
        data.put("pushdata", new JSONObject(data).toString());
        return new RemoteMessage("server", data, null);
    }

    private List<Notification> notifications() {
        // The shadow keeps every notification posted through this manager, so tests can count them
        // or read the first.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns. A later call therefore sees the
        // next intent, or null, which the delivered-message test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newRequestOpensTheRequestScreenAndNotifies() {
        logIn("2", "2");
        service.onMessageReceived(message("usertype", "2", "booking_id", "7", "title", "New booking", "message", "A customer near you"));
        // The booking id from the payload ends up in the session.
        assertEquals("7", session.getBookingId());
        Intent redirect = nextStarted();
        assertEquals(NotiRedirectActivity.class.getName(), redirect.getComponent().getClassName());
        // Building the router with the service's own intent replays the tap on the notification.
        NotiRedirectActivity router = Robolectric.buildActivity(NotiRedirectActivity.class, redirect).setup().get();
        assertEquals(DriverConfirmBookingActivity.class.getName(),
                shadowOf(router).getNextStartedActivity().getComponent().getClassName());
        Notification posted = notifications().get(0);
        assertEquals("New booking", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("VANR", posted.getChannelId());
        // The shadow unwraps the notification's PendingIntent, showing that a tap also goes to the
        // router.
        assertEquals(NotiRedirectActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelledBookingOpensTheCancelledNotice() {
        logIn("2", "2");
        // Set beforehand, so the assertion below shows that the cancel message cleared it.
        session.setDriverAssigned(true);
        service.onMessageReceived(message("usertype", "2", "booking_id", "7", "alertType", "cancel_booking",
                "title", "Booking cancelled", "message", "The customer cancelled"));
        assertFalse(session.getDriverAssigned());
        NotiRedirectActivity router = Robolectric.buildActivity(NotiRedirectActivity.class, nextStarted()).setup().get();
        assertEquals(BookingCancelledActivity.class.getName(),
                shadowOf(router).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deliveredSetsThePendingReviewAndOpensItOnce() {
        logIn("1", "3");
        service.onMessageReceived(message("usertype", "3", "type", "delivered", "booking_id", "7", "driver_id", "2",
                "title", "Delivered", "message", "Your goods have been delivered"));
        assertTrue(session.showCustomerRatingDialog());
        assertEquals(CustomerReviewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second delivered message for another booking, while a review is pending, must start
        // nothing. The notification count stays at one.
        service.onMessageReceived(message("usertype", "3", "type", "delivered", "booking_id", "8", "driver_id", "2",
                "title", "Delivered", "message", "Your goods have been delivered"));
        assertNull(nextStarted());
        assertEquals(1, notifications().size());
    }

    @Test
    public void loggedOutUserGetsNothing() {
        // No logIn here, so the session is left in its default state.
        service.onMessageReceived(message("usertype", "2", "booking_id", "7", "title", "New booking", "message", "m"));
        assertNull(nextStarted());
        assertTrue(notifications().isEmpty());
        assertFalse(session.getAcceptBooking());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        logIn("2", "2");
        service.onNewToken("token-for-driver");
        // Registration runs in the background, so the test polls the test server until it holds
        // this token for user 2.
        waitFor(() -> "token-for-driver".equals(server.deviceToken("2")));
    }

    @Test
    public void newTokenThatCannotReachTheServerIsNotMarkedSent() throws Exception {
        logIn("2", "2");
        try (ServerSocket nobody = new ServerSocket(0)) {
            // The socket only reserves a free port and is closed at the end of the try. BASE_URL
            // then points at a local port where nothing listens, so the connection is refused.
            Const.BASE_URL = "http://127.0.0.1:" + nobody.getLocalPort() + "/";
        }
        service.onNewToken("token-unsent");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With a default of true, the poll passes only after false has actually been written.
        waitFor(() -> !prefs.getBoolean("sentTokenToServer", true));
    }

    @Test
    public void dataMessageRunsTheQueuedWorker() throws Exception {
        logIn("2", "2");
        service.onMessageReceived(message("usertype", "2", "booking_id", "7", "title", "t", "message", "m"));
        WorkQuery done = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.SUCCEEDED)).build();
        // The query matches any work in the SUCCEEDED state, so the poll passes once the queued
        // worker has finished. get blocks on the future.
        waitFor(() -> !WorkManager.getInstance(app).getWorkInfos(done).get().isEmpty());
    }
}
