/*
 * Runs as an IntentService that, when started with a true gcm extra, registers the device with
 * Google Cloud Messaging on a background thread. It stores the resulting registration id in
 * private preferences. The stored id is tied to the hash from Utilities.getHashJson:
 * storeRegistrationId writes the id and hash together, and getRegistrationId returns the id only
 * while that hash still matches. After storing, the new id is also passed to
 * GCMIntentService.registerOnAppsBuilderServer.
 */
package com.fenrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenrivio.AppsBuilderApplication.OnSuccessListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

public class PushService extends IntentService {
	
    public PushService() {
        super("pushService");
    }    

	/**
	 * Returns the package's versionCode. A lookup failure for the app's own package becomes a
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public static SharedPreferences getGCMPreferences(Context context) {        
	    // Both getRegistrationId and storeRegistrationId read and write this one preferences file,
	    // named after AppsBuilderStartServices.
	    return context.getSharedPreferences(AppsBuilderStartServices.class.getSimpleName(),Context.MODE_PRIVATE);
	}
	
	public static String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString("registration_id", "");
		Log.i("XXX", "registration_id: #"+registrationId+"#");
	    if (registrationId.isEmpty()) {	        
	        return "";
	    }
	    // A stored ID is only kept while the app hash it was saved with is unchanged
	    String registeredVersion = prefs.getString("app_version", "");
	    String currentVersion = Utilities.getHashJson(context.getApplicationContext());
	    // A null current hash, or one differing from the stored "app_version", makes the stored id
	    // count as absent.
	    if (currentVersion == null || !registeredVersion.equals(currentVersion)) {	        
	        return "";
	    }
	    return registrationId;
	}
	
	private void registerGoogleCloud(final Context context, final List sendersIds)
	{
		// The sender id is appended to the caller's list, so the list must accept additions.
		sendersIds.add("YOUR_GCM_SENDER_ID");
		getRegistrationId(context);
		
	    new Thread(new Runnable() {
			@Override
			public void run() {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String regid = null;
				
                try {
                    // Every sender id in the list goes to a single register call. The call runs on
                    // the thread started above, not on the service's own thread.
                    regid = gcm.register(((String[]) sendersIds.toArray(new String[sendersIds.size()]))); 
                } catch (IOException e) {
                	e.printStackTrace();
                	// On IOException nothing is stored or sent to the server.
                	return;
                }
                Log.i("XXX", "now: "+regid);
                // The id is saved locally before the server call, so it stays stored whatever that
                // call reports.
                storeRegistrationId(context, regid);
                //Send registration to apps builder server
                GCMIntentService.registerOnAppsBuilderServer(context, regid, new OnSuccessListener()
                {
					@Override
					public void callback(boolean isSuccess) 
					{
						
					}
                });
			}
		}).start();
	}
	
	public static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);

	    String appVersion = Utilities.getHashJson(context.getApplicationContext());
	    Log.i("XXX","Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("registration_id", regId);
	    editor.putString("app_version", appVersion);
	    // commit writes the id and hash to storage before returning.
	    editor.commit();
	}
	
	@Override
	public IBinder onBind(Intent src) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	protected void onHandleIntent(Intent src) {
		Log.i("XXX", "new push Service");
		// A null intent is ignored. Otherwise the extras must hold a "sendersIds" list whenever
		// gcm is true.
		if (src != null) {
			Bundle extras = src.getExtras();
			
			if (extras.getBoolean("gcm", false)) {
				registerGoogleCloud(this, extras.getStringArrayList("sendersIds"));
			}
		}
	}

}
