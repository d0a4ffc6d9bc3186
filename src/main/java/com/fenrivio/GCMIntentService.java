/*
 * Receives push messages and registers the device with the app server. Each incoming intent is
 * checked for its message type, and plain messages go to onMessage, which parses the JSON payload,
 * marks the push as received and builds a notification. The notification opens either a parsed
 * link or the intent from Utilities.getPushIntent. Registration is a separate static call that
 * sends the registration id to a URL built from string resources.
 */
package com.fenrivio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {
   public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
   public GCMIntentService() {
      super("YOUR_GCM_SENDER_ID");
   }

   /**
    * Taps open the URI with a view intent when one is given, otherwise the push intent built for
    * this id and message.
    */
   private void generateNotification(Context context, String pushId, String message, Uri uri) {
      // request code taken from the current time so each notification gets its own PendingIntent
      PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)(System.currentTimeMillis() & 0xfffffffL), uri == null ? Utilities.getPushIntent(context, pushId, message) : new Intent(Intent.ACTION_VIEW, uri), 0);
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
      compatBuilder.setContentTitle(getString(R.string.app_name)).setContentIntent(pendingIntent).setContentText(message).setSmallIcon(R.drawable.ic_stat_gcm).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_gcm));
      compatBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
      // Green light, on for 300 ms and off for 1000 ms.
      compatBuilder.setLights(Color.GREEN, 300, 1000);
      Notification note = compatBuilder.build();
      // Auto cancel removes it when tapped, and no-clear keeps it through a clear-all.
      note.flags = note.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
      // The fixed id 1 makes each new push replace the one still shown.
      notificationManager.notify(1, note);
   }


   /**
    * The message extra is itself JSON; its inner message replaces it as the notification text, and
    * uri is set only when open equals link, ignoring case (optString gives an empty string when a
    * key is missing).
    */
   private void onMessage(Context context, Bundle bundle) {
      String open;
      Uri uri;
      String message = bundle.getString("message");
      String pushId = bundle.getString("pushid");
      try {
         JSONObject jSON = new JSONObject(message);
         open = jSON.optString("open");
         message = jSON.optString("message");
         uri = null;
         if (!open.equalsIgnoreCase("url")) {
            if (open.equalsIgnoreCase("link")) {
               uri = Uri.parse(jSON.optString("url"));
            }
         }
         Utilities.setPushReceived(context, pushId);
         generateNotification(context, pushId, message, uri);
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Posts the id as the registrationid parameter to the apps URL plus the registration link
    * formatted with the app id; the outcome reaches listener through RegisterDownloadListener.
    */
   public static void registerOnAppsBuilderServer(Context context, String registrationId, AppsBuilderApplication.OnSuccessListener listener) {
      HashMap<String, String> hashMap = new HashMap<String, String>();
      String downloadURL = context.getString(R.string.apps_url) + String.format(context.getString(R.string.link_download_registration), context.getString(R.string.app_id));
      hashMap.put("registrationid", registrationId);
      Utilities.getRemoteFile(context, downloadURL, hashMap, new RegisterDownloadListener(listener), true);
   }

   protected void onHandleIntent(Intent intent) {
      Bundle extras = intent.getExtras();
      String msg = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
      // Only plain messages with extras are handled; send errors, deleted notices and other types
      // are dropped.
      if (!extras.isEmpty()) {
         if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(msg)) {
            if (!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(msg)) {
               if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(msg)) {
                  onMessage(this, extras);
               }
            }
         }
      }
      // Reached on every path, so the wakeful hand-off is completed once for each intent.
      GCMBroadcastReceiver.completeWakefulIntent(intent);
   }
}
