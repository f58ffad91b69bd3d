/*
 * Handles Firebase push messages and token refreshes for a logged-in user. A data message enqueues
 * a one-off MyWorker job and becomes a notification. Its pushdata JSON may update booking flags in
 * SessionStorage and open NotiRedirectActivity or CustomerReviewActivity at once. A
 * notification-only message becomes a plain notification. A new token is posted with Volley along
 * with the stored user id, and a shared-preferences flag tracks whether that upload failed. All
 * notifications use channel "VANR" and id 0, so each one replaces the last.
 */
package com.lanlebex.vanr.fierbase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.CustomerReviewActivity;
import com.lanlebex.vanr.NotiRedirectActivity;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Recreated in onMessageReceived and onNewToken, then read later by sendNotification and by
     * the token request's params.
     */
    private SessionStorage sessionStorage;
private NotificationManager mNotificationManager;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        sessionStorage=new SessionStorage(getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // All messages are dropped while no user is logged in.
        if(!sessionStorage.getLoggedIn())
            return;
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


                // Each data message enqueues one MyWorker run before its notification is built.
                scheduleJob();


        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        if(!sessionStorage.getLoggedIn())
            return;

        // The data payload takes priority: when present, title, message and pushdata come from the
        // data map and the notification block is not used.
        if (remoteMessage.getData().size() > 0 ) {
            try {

                // Any exception raised while building the notification is printed and swallowed,
                // so the callback still returns normally.
                sendNotification(remoteMessage.getData().get("title"),remoteMessage.getData().get("message"), remoteMessage.getData().get("pushdata"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (remoteMessage.getNotification() != null) {
            // Used only when the message has no data map; title and body come from the
            // notification block.
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            String clickAction = "";
            if (remoteMessage.getNotification().getClickAction() != null) {
                clickAction = remoteMessage.getNotification().getClickAction();

            }

            sendNotification(title, body,"");

        }
    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");
        sessionStorage=new SessionStorage(this);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set before the upload is sent and cleared again if the request fails.
        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        // This context-free getInstance needs WorkManager to be initialized already, otherwise it
        // throws IllegalStateException.
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(final String token) {
        // Posts form fields id, token and type "0" to the registration path under Const.BASE_URL;
        // the server reply is only printed.
        String apiUrl=Const.BASE_URL + "api/users/registerDeviceToken.json";
        StringRequest jsonStr = new StringRequest(Request.Method.POST, apiUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        System.out.println("push response="+response);

                    }

                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error resets the flag, so sentTokenToServer reads false after a
                // failed upload.
                PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this).edit().putBoolean("sentTokenToServer", false).apply();
            }


        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so the user id is read
                // at send time rather than when the token arrived.
                params.put("id", sessionStorage.getUserId());
                params.put("token",token);
                params.put("type","0");
                return params;
            }
        };
        // Queued on the app-wide Volley queue under the tag "string_req".
        AppController.getInstance().addToRequestQueue(jsonStr, "string_req");
    }
    private void sendNotification(String title,String messageBody,String pushdata) {
        if (!sessionStorage.getLoggedIn())
            return;
        // Stays an empty intent only if pushdata fails to parse; once parsing succeeds it targets
        // NotiRedirectActivity, even if a later key lookup throws.
        Intent intent=new Intent();

        try {
            JSONObject pushJson = new JSONObject(pushdata);
            intent = new Intent(this, NotiRedirectActivity.class);
            // For usertype "2", booking_id is stored first. A cancel_booking alertType clears
            // driver-assigned and marks the booking cancelled, any other alertType changes
            // nothing, and no alertType at all marks it accepted. NotiRedirectActivity is then
            // launched straight away.
            if (pushJson.getString("usertype").equalsIgnoreCase("2")) {
                sessionStorage.setBookingId(pushJson.getString("booking_id"));
                if (pushJson.has("alertType")) {
                    if (pushJson.getString("alertType").equalsIgnoreCase("cancel_booking")) {
                        sessionStorage.setDriverAssigned(false);
                        sessionStorage.setBookCancelled(true);
                    }
                } else {
                    sessionStorage.setAcceptBooking(true);
                    sessionStorage.setBookCancelled(false);
                }
                Intent in = new Intent(getApplicationContext(), NotiRedirectActivity.class);
                // NEW_TASK is required because a service, not an activity, starts this screen.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(in);
            } else if (pushJson.getString("usertype").equalsIgnoreCase("3")) {
                if(pushJson.has("type")){
                    if(pushJson.getString("type").equalsIgnoreCase("delivered")){
                    sessionStorage.setReviewDriverid(pushJson.getString("driver_id"));
                    sessionStorage.setReviewBookingid(pushJson.getString("booking_id"));
                    sessionStorage.setshowCustomerRatingDialog(true);
                    if(new CommonFunc(getApplicationContext()).isAppOnForeground() && Const.Review_Dialog==0) {
                        Const.Review_Dialog = 1;
                        Intent in = new Intent(getApplicationContext(), CustomerReviewActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        String channelId = "VANR";
        // CLEAR_TOP removes activities above an existing instance of the target, so a tap brings
        // that instance forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, updated to the latest intent each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The second setStyle call replaces the first; both set BigTextStyle.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notifications)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle())
                     .setChannelId(channelId)
                .setStyle(new NotificationCompat.BigTextStyle())
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a duplicate, so this runs
            // on every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


    }

}
