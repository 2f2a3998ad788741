/*
 * Handles Firebase Cloud Messaging events. A new token is sent to the backend with the device UUID
 * and saved in preferences once the server accepts it. An incoming message refreshes the app's
 * badges and is shown as a notification that opens MainActivity_, and a contentId can make it open
 * a given message. registerId relies on mPrefs and mApi, which this class leaves unset;
 * MyFcmListenerService_ assigns them in onCreate.
 */
package com.dalmevik.pasnl.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.Prefs_;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.activities.MainActivity_;
import com.dalmevik.pasnl.api.ApiClient;
import com.dalmevik.pasnl.api.DeviceSetPushIdRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.springframework.web.client.ResourceAccessException;

public class MyFcmListenerService
        extends FirebaseMessagingService
{
    /**
     * Every notification uses this one id, so each new message replaces the previous one instead
     * of stacking.
     */
    public static int NOTIFICATION_ID = 1001;

    protected Prefs_ mPrefs;

    protected ApiClient mApi;

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // Each new token is reported to the server again, and the stored registration id changes
        // only after the server confirms it.
        registerId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map data = remoteMessage.getData();
        PasNL.getPasNL().updateBadges();
        sendNotification(data);
    }

    private void sendNotification(Map data)
    {
        Object message = data.get("message");
        // A missing or empty message key gives an empty title, and the method then returns without
        // posting anything, so the title decides whether a notification appears.
        String title = message == null ? "" : message.toString();

        if (TextUtils.isEmpty(title)) {
            return;
        }

        Intent myIntent = new Intent(getApplicationContext(), MainActivity_.class);
        if (data.get("contentId") != null && ! TextUtils.isEmpty(data.get("contentId").toString())) {
            // contentId must parse as a decimal long. For example, "42" stores 42 under
            // _messageidMessage and sets open_message_fragment to true. A non-numeric value throws
            // NumberFormatException out of onMessageReceived.
            long messageId = Long.valueOf(data.get("contentId").toString());
            myIntent.putExtra("open_message_fragment", true);
            myIntent.putExtra("_messageidMessage", messageId);
        }
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds any parent activities declared for MainActivity_ ahead of it, so that Back from the
        // opened screen moves through the app.
        stackBuilder.addNextIntentWithParentStack(myIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are overwritten by the latest message's. FLAG_IMMUTABLE stops the receiving
        // side from changing the intent.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );

        String body = data.get("body") == null ? "" : data.get("body").toString();


        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification myNotification = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_launcher6)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .build();

        // Auto-cancel removes the notification as soon as the user taps it.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        manager.notify(MyFcmListenerService.NOTIFICATION_ID, myNotification);
    }

    /**
     * Fetches and decodes an image synchronously and returns null on any exception, including a
     * malformed URL. On the main thread the network call throws, so this also yields null. The
     * connection is always disconnected in finally.
     */
    public Bitmap getBitmapfromUrl(String imageUrl){
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e("awesome", "Error in getting notification image: " + e.getLocalizedMessage());
            return  null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void registerId(String registrationId) {
        try {
            Log.i("pasnl", "Device registered, registration ID=" + registrationId);

            try {
                // The id is saved only when the server reports success. A ResourceAccessException
                // or a failed response leaves the stored id unchanged.
                if (mApi.deviceSetPushId(new DeviceSetPushIdRequest(getDeviceUuid(), registrationId)).success) {
                    mPrefs.registrationId().put(registrationId);
                }
            } catch (ResourceAccessException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDeviceUuid()
    {
        // The cast requires the application object to be PasNL.
        return (((PasNL)getApplication()).getDeviceUuid());
    }
}
