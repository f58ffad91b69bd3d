/*
 * Turns incoming Firebase messages into system notifications and keeps the device token registered
 * with the app server. onMessageReceived ignores every message while the user is logged out and
 * builds each notification through setNotification. setNotification also writes booking flags into
 * SessionStorage and may start NotiRedirectActivity or CustomerReviewActivity at once.
 * sessionStorage and channelId are set at the top of onMessageReceived, and setNotification and
 * setNotificationChannel depend on those values. onNewToken marks the token as sent and posts it,
 * and a failed post clears that mark.
 */
package com.lanlebex.vanr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    SessionStorage sessionStorage;
    private NotificationManager mNotificationManager;
    private Uri soundUri;
    /**
     * Empty until onMessageReceived sets it to the package name, which is also the channel id
     * given to the O and later builder.
     */
    private String channelId = "";
    private String channelName = "VANR";

    /**
     * Called when message is received.

     * @param message RemoteMessage
     */


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Rebuilt on every message; setNotification reads and writes the session flags through it.
        sessionStorage = new SessionStorage(getApplicationContext());
        channelId = getPackageName();
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.d(TAG, "Data Payload: " + message + "]");
        if (!sessionStorage.getLoggedIn()) {
            return;
        } else {
            // A data message uses the payload's own notificationId, so a later message with the
            // same id replaces the earlier notification. A missing or non-numeric id makes
            // Integer.valueOf throw, and the catch drops the message.
            if (message.getData().size() > 0) {
                try {
                    mNotificationManager.notify(Integer.valueOf(message.getData().get("notificationId")), setNotification(message.getData().get("title"), message.getData().get("message"), message.getData()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Notification notification = null;
                if (message.getNotification() != null) {
                    if (message.getNotification().getClickAction() != null) {
                        String action = message.getNotification().getClickAction();
                    }
                    // Passing an empty map makes the usertype lookup in setNotification throw, so
                    // no session flags change and a tap opens NotiRedirectActivity.
                    notification = setNotification(message.getNotification().getTitle(), message.getNotification().getBody(), new HashMap<String, String>());
                    if (notification != null) {
                        // nextInt(1000) picks an id from 0 to 999, and a repeated id replaces the
                        // earlier notification with that id.
                        mNotificationManager.notify(new Random().nextInt(1000), notification);
                    }
                }
            }

        }
    }

    /**
     * Called when the FCM registration token is created or refreshed.
     * @param token the new token
     */

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // Must be set here because sendRegistrationToServer reads the user id from it when the
        // request body is built.
        sessionStorage = new SessionStorage(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set before the upload is sent and cleared again if the upload fails.
        sharedPreferences.edit().putBoolean("sentTokenToServer", true)
                .apply();
        sendRegistrationToServer(token);

    }

    /**
     * Sends the token to the app server for the logged in user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/registerDeviceToken.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A successful reply is only printed, and the sent flag stays true.
                System.out.println("push response=" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PreferenceManager.getDefaultSharedPreferences(MyGcmListenerService.this).edit().putBoolean("sentTokenToServer", false).apply();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("id", sessionStorage.getUserId());
                params.put("token", token);
                params.put("type", "0");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");

    }

    private Notification setNotification(final String title, final String messageString, Map<String, String> msgmap) {
        Intent intent = new Intent();
        try {
            // intent is already NotiRedirectActivity before any key is read. A missing usertype or
            // booking_id throws JSONException, which is caught below, so the tap still opens the
            // redirect screen.
            JSONObject data = new JSONObject(msgmap);
            intent = new Intent(MyGcmListenerService.this, NotiRedirectActivity.class);
            // The flags set for usertype "2" are what NotiRedirectActivity reads later. A
            // "cancel_booking" alert clears driver-assigned and sets cancelled, no alertType sets
            // accepted and clears cancelled, and any other alertType leaves both as they were.
            if (data.getString("usertype").equalsIgnoreCase("2")) {
                // alertType "cancel_booking" means the booking was cancelled
                sessionStorage.setBookingId(data.getString("booking_id"));
                if (data.has("alertType")) {
                    if (data.getString("alertType").equalsIgnoreCase("cancel_booking")) {
                        sessionStorage.setDriverAssigned(false);
                        sessionStorage.setBookCancelled(true);
                    }
                } else {
                    sessionStorage.setAcceptBooking(true);
                    sessionStorage.setBookCancelled(false);

                }

                // The redirect screen is started at once as well as on tap, and
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                Intent dialogIntent = new Intent(getApplicationContext(), NotiRedirectActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(dialogIntent);


            } else if (data.getString("usertype").equalsIgnoreCase("3")) {
                // Only a "delivered" type stores the review ids and the dialog flag. The review
                // screen opens only when the app is in the foreground and the static Review_Dialog
                // guard is 0, and setting the guard to 1 stops a second message from opening
                // another.
                if (data.has("type") && data.getString("type").equalsIgnoreCase("delivered")) {
                    sessionStorage.setReviewDriverid(data.getString("driver_id"));
                    sessionStorage.setReviewBookingid(data.getString("booking_id"));
                    sessionStorage.setshowCustomerRatingDialog(true);
                    CommonFunc commonFunc = new CommonFunc(getApplicationContext());
                    if (commonFunc.isAppOnForeground() && (Const.Review_Dialog == 0)) {
                        Const.Review_Dialog = 1;
                        Intent dialogIntent = new Intent(getApplicationContext(), CustomerReviewActivity.class);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_app_icon);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated to the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder = null;
        NotificationCompat.Builder mBuilder = null;
        // Android O and later need a channel, which is created before the builder uses channelId;
        // older versions set sound and vibration on the builder itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel(notificationManager);
            mBuilder = new NotificationCompat.Builder(this, getPackageName())
                    .setSmallIcon(getNotificationIcon())
                    .setCategory("promo")
                    .setContentTitle(title)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setChannelId(channelId)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(contentIntent)
                    .setContentText(messageString);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Covers Lollipop up to N. In the vibration pattern the first value is a delay:
                // wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                notificationBuilder = new Notification.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCategory("promo")
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setLargeIcon(iconBitmap)
                        .setStyle(new Notification.BigTextStyle())
                        .setSound(soundUri)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(contentIntent)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setContentText(messageString);
            } else {
                // Below Lollipop the notification has the same content but no category.
                notificationBuilder = new Notification.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new Notification.BigTextStyle())
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLargeIcon(iconBitmap)
                        .setContentIntent(contentIntent)
                        .setContentText(messageString);

            }
        }
        // Below O, notificationBuilder is set and returned; on O and later it stays null and
        // mBuilder is built instead.
        if (notificationBuilder != null) {
            return notificationBuilder.build();
        }
        return mBuilder.build();
    }


    /**
     * Called for every notification on O and later. Creating a channel again with the same id does
     * not change the sound or vibration it was first created with.
     */
    private void setNotificationChannel(NotificationManager mNotificationManager) {
        AudioAttributes attributes = null;
        NotificationChannel mNotificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Marks the channel sound as a notification sound; these attributes exist from
            // Lollipop, while the channel itself needs O.
            attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationChannel.setShowBadge(true);

            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationChannel.setSound(soundUri, attributes);
            mNotificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    /**
     * Returns the app icon on every API level.
     */
    private static int getNotificationIcon() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return R.mipmap.ic_app_icon;
    }

}
