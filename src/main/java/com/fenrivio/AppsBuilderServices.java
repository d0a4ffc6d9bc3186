/*
 * An IntentService that, on each start, reads the app JSON on a new thread and checks its enabled
 * beacon entries against Utilities.inArea. For the first beacon in range it binds ABServerService
 * and sends MSG_IS_CLIENT with the package name and a reply Messenger. A MSG_RESPONSE whose arg1
 * is not 1 either starts the beacons service action or, without Bluetooth, posts an area
 * notification and turns that setting off. serviceConnected and sConnection are shared by the
 * binding callbacks, the reply handler and onDestroy, so whichever runs first unbinds and the
 * others skip it. onHandleIntent separately fetches a remote file built from two string resources.
 */
package com.fenrivio;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderServices extends IntentService {
	
	/**
	 * Connection of the current binding to ABServerService, assigned at bindService and again in
	 * onServiceConnected, and passed to unbindService.
	 */
	ServiceConnection sConnection;
	
	/**
	 * True while a binding is held; each release path checks and clears it before calling
	 * unbindService so the others do not unbind again.
	 */
	boolean serviceConnected;

	public AppsBuilderServices() {
		super("AppsBuilderServices");
		serviceConnected = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null means clients cannot bind to this service.
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		// Releases a binding still held when the service is destroyed.
		if(serviceConnected){
			
			serviceConnected = false;
			
			unbindService(sConnection);
		}
		
		Log.i("XXX", "PD " + getPackageName());
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// The application context is captured for use on the worker thread.
		final Context context = getApplicationContext();
		
		// The download runs on its own thread, so onHandleIntent returns at once; the completion
		// listener ignores the result.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The url is the api_server_prox string directly followed by the slot string.
				String url = context.getString(R.string.api_server_prox) + context.getString(R.string.slot);
				
				Utilities.getRemoteFile(context, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
						
					}
				}, true);
			}
		}).start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// The beacon check runs on a new thread; the superclass call below also queues the intent
		// for onHandleIntent.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				JSONObject oApp = AppsBuilderApplication.getJsonApp(getApplicationContext());
								
				Log.i("XXX", "WakeUp " + getPackageName());
								
				// Nothing happens when there is no app JSON or its beacons array is empty.
				if(oApp != null){

					if(oApp.has("beacons")){
						
						JSONArray aBeacons = oApp.optJSONArray("beacons");
						if(aBeacons.length() > 0){
							
							Log.i("XXX", "WakeUp " + getPackageName()  + " successfully");
							
							boolean isInArea = false;
							
							// The loop stops after the first enabled beacon within range, so each
							// start makes at most one binding.
							for(int i = 0 ; (i < aBeacons.length())&&(!isInArea) ;i++){
								
								JSONObject beacon = aBeacons.optJSONObject(i);
								
								boolean enabled = beacon.optBoolean("enabled", false);
								// Missing coordinates default to 0.
								double latitude = beacon.optDouble("latitude", 0);
								double longitude = beacon.optDouble("longitude", 0);
								
								if(enabled && (Utilities.inArea(getApplicationContext(), latitude, longitude, 1))){
									
									Log.i("XXX", "inArea");
									
									Intent intent = new Intent(getApplicationContext(), ABServerService.class);
									
									// Set before binding, so onDestroy unbinds even if
									// onServiceConnected has not run yet.
									serviceConnected = true;
									
									// BIND_AUTO_CREATE creates ABServerService if it is not
									// already running.
									bindService(intent, sConnection = new ServiceConnection() {
										
										@Override
										public void onServiceConnected(ComponentName name, IBinder service) {
											
											Log.i("XXX", "connected");
											
											serviceConnected = true;
											
											sConnection = this;
											
											// Wraps the returned binder so messages can be sent to
											// ABServerService.
											Messenger msg = new Messenger(service);
											
											// ask whether beacons are being scanned
											Message m = Message.obtain (null, ABServerService.MSG_IS_CLIENT);
											
											// new Handler() uses the current thread's Looper,
											// which in onServiceConnected is the main thread, so
											// replies are handled there.
											Messenger replyTo = new Messenger(new Handler(){
												
												@Override
												public void handleMessage(Message msg) {
													
													switch (msg.what) {
													// reply to the scanning query
													case ABServerService.MSG_RESPONSE:{
														
														int status = msg.arg1;
														
														// Any status other than 1 is treated as beacons not
														// being scanned.
														if(status != 1){
															
															// With Bluetooth available, the beacons service is
															// started by its action, limited to this package.
															if(Utilities.isBluetoothAvailable(getApplicationContext())){
																Intent intentBlService = new Intent("com.fenrivio.intent.action.beacons_services").setPackage(getPackageName());
																startService(intentBlService);
															}else{
						                                        
						                                        AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
						                                        boolean enabled  = app.isEnabledBluetoothNotification(getApplicationContext());
						                                        
						                                        // The notification is shown only while the setting
						                                        // is on and then switched off, so later wake-ups do
						                                        // not repeat it.
						                                        if(enabled){
						                                        	Utilities.generateIbeaconsAreaNotification(AppsBuilderServices.this);
						                                        	app.enableBluetoothNotification(getApplicationContext(), false);
						                                        }
						                                        
															}
														}
													}	
														break;

													default:
														super.handleMessage(msg);
														break;
													}
													
													// After any reply the binding is released and the
													// service stops itself.
													if(serviceConnected){
														
														serviceConnected = false;
														
														try {
															unbindService(sConnection);
														} catch (Exception e) {
															e.printStackTrace();
														}
														
														stopSelf();
													}
													
												}
											});
											
											// The package name tells ABServerService which
											// application is asking.
											Bundle data = new Bundle();
								            data.putString("application" , getPackageName());
				                           
											m.setData(data);
											// replyTo is where ABServerService sends MSG_RESPONSE.
											m.replyTo = replyTo;
											
											try {
												// If sending fails no reply comes, and the binding
												// stays until onDestroy or onServiceDisconnected.
												msg.send(m);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
											
										}
										
										@Override
										public void onServiceDisconnected(ComponentName name) {
											
											// On disconnection the same release runs: unbind if
											// still held, then stop the service.
											if(serviceConnected){
												
												serviceConnected = false;
												
												try {
													unbindService(sConnection);
												} catch (Exception e) {
													e.printStackTrace();
												}
												
												stopSelf();
											}
										}
									}, BIND_AUTO_CREATE);
									
									isInArea = true;
								}
							}
						}
					}
				}
			}
		}).start();
		 
		return super.onStartCommand(intent, flags, startId);
	}
}
