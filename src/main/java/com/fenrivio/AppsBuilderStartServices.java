/*
 * A receiver that schedules repeating wake-ups of the services action and, when asked, push
 * registration. The optional "hb" extra sets the alarm interval in milliseconds, and 0 only
 * cancels it. A true "gcm" extra registers with the external push service and schedules
 * PushService 30 seconds later with the same extras.
 */
package com.fenrivio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderStartServices extends BroadcastReceiver {
	
	/**
	 * List handed to PushService as the "sendersIds" extra.
	 */
	private List sendersIds = new ArrayList();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Default interval: 1000 * 60 * 5 = 300000 ms, five minutes.
		long interval = 1000 * 60 * 5;
		
		Bundle extra =  intent.getExtras();
		
		if(extra != null){
		
			if(extra.containsKey("hb")){
				interval = extra.getLong("hb");
			}
		}
		
		Intent i = new Intent("com.fenrivio.intent.action.services").setPackage(context.getPackageName());
		// Request code -1 with FLAG_UPDATE_CURRENT matches the PendingIntent of earlier
		// broadcasts, so cancel removes their alarm before a new one is set.
		PendingIntent sender = PendingIntent.getService(context, -1 , i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// Otherwise the alarm first fires now and then roughly every interval, waking the device.
		if(interval != 0){
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, sender);
		}
		
		if(extra != null){
		
			boolean scanLocation = extra.getBoolean("location", false);
			
			if(scanLocation){
				
			}
			
			boolean registerGcm = extra.getBoolean("gcm", false);
			
			if(registerGcm){
				
				if(Utilities.hasFroyo()){
				
					JSONObject oApp = AppsBuilderApplication.getJsonApp(context);
					JSONArray push = oApp.optJSONArray("push");
					
					if(push != null){
						
						for(int i1 = 0 ; i1 < push.length(); i1++){
							JSONObject oProv = push.optJSONObject(i1);
							
							if(oProv.optString("provider").equalsIgnoreCase("appsbuilder")){
								
							}
						}
					}	
				}
								
				((AppsBuilderApplication)context.getApplicationContext()).registerToExternalPushService(context.getApplicationContext());
			
				Intent intentPush = new Intent(context, PushService.class);

				// The received extras are reused, so PushService also gets "hb", "gcm" and any
				// other keys.
				extra.putStringArrayList("sendersIds", (ArrayList) sendersIds);
				
				intentPush.putExtras(extra);
				
				// Request code -2 keeps this PendingIntent apart from the services alarm, and
				// cancelling first leaves one pending push start.
				PendingIntent spush = PendingIntent.getService(context, -2 , intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(spush);
				// ELAPSED_REALTIME_WAKEUP counts from boot, so the push start fires 30000 ms after
				// this call regardless of wall-clock changes.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, spush);
				
			}
		}
	}

}
