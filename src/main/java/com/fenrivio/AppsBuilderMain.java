/*
 * Launch activity that shows a splash layout, makes sure storage and location permissions are
 * held, then asks the application object for a run mode and acts on it. When permissions are in
 * place, start caches the application and its message bar, prepares one transaction that adds the
 * splash fragment, and passes a mode listener to app.init. In demo mode a dialog asks for a
 * numeric app ID, saves it to the activity's preferences and hands it to the application before
 * the transaction commits. Release mode commits after a delay, and push mode shows the launch
 * intent's push message in a dialog.
 */
package com.fenrivio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.DiskBasedCache;
import com.fenrivio.AppsBuilderApplication.ABMode;
import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.DownloadData;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;
import com.fenrivio.Other.MessageBar;
import com.facebook.Session;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMain extends FragmentActivity {
	
	/**
	 * Request code given to requestPermissions; onRequestPermissionsResult never compares it, so
	 * every permission result goes through the same check.
	 */
	private static final int PERMISSIONS_REQUESTS = 25; 
	
	/**
	 * Called once a demo app ID has been applied to the application, so the caller can commit the
	 * splash fragment.
	 */
	interface OnDemoListener {
		void callback();
	}

	/**
	 * Receives the mode chosen by AppsBuilderApplication.init; start switches on DEMO, RELEASE and
	 * PUSH.
	 */
	public static interface OnABModeListener {
		void callback(ABMode mode);
	}
	
	/**
	 * Assigned only in start, so it and mMessageBar stay null until permissions are granted and
	 * start has run; the dialog and list callbacks depend on that order.
	 */
	AppsBuilderApplication app;
	MessageBar mMessageBar;
		
	final void appsBuilderDemoStart(final OnDemoListener onDemoListener) {
		askForAppId(onDemoListener);
	}
	
	/**
	 * The yes runnable reads the ID through the activity's findViewById rather than from view, so
	 * it finds the field only while the login view is part of the activity's hierarchy.
	 */
	private void askForAppId(final OnDemoListener onDemoListener) {
		final Runnable yesRunnable = new Runnable() {
			@Override
			public void run() {
				String appId = ((EditText) getContext().findViewById(R.id.editTextUsername)).getText().toString();
				String server = getContext().getString(R.string.appbuilder_server_path);
				// Empty, non-numeric and non-positive input all end in the same prompt: "abc"
				// fails parseInt and leaves -1, and "0" parses to 0, so neither passes appIdInt >
				// 0.
				if (appId.length() > 0) {
					// Both values are saved before the number is checked, so a rejected entry such
					// as "0" is still prefilled the next time the dialog opens.
					getPreferences(MODE_PRIVATE).edit().putString("test_app_id", appId).commit();
					getPreferences(MODE_PRIVATE).edit().putString("test_server", server).commit();
					int appIdInt = -1;
					try {
						appIdInt = Integer.parseInt(appId);
					} catch(NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					if (appIdInt > 0) {
						app.setAppId(getContext(), appIdInt);
						app.setServer(getContext(), server);
						onDemoListener.callback();
					} else {
						mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() {	
							@Override
							public void onMessageClick() {}
						});
					}
				} else {
					mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() {	
						@Override
						public void onMessageClick() {}
					});
				}
			}
		};
		// Declining the dialog closes the launch activity.
		final Runnable noRunnable = new Runnable() {
			@Override
			public void run() {
				getContext().finish();
			}
		};

		final View view = Utilities.inflateLoginView(getContext());
		Utilities.prepareDialogPreview(getContext(), view, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				EditText editTextUsername = (EditText) view.findViewById(R.id.editTextUsername);
				EditText editTextServer = (EditText) view.findViewById(R.id.editTextServer);
				TextView textViewAppId = (TextView) view.findViewById(R.id.textViewAppId);
				
				String labelAppId = "Application ID:";
				textViewAppId.setText(labelAppId);
				editTextUsername.setHint("");
				
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
				editTextServer.setText(getContext().getString(R.string.appbuilder_server_path));
				editTextServer.setVisibility(View.GONE);
				
	    		// "-1" is the default that means nothing was stored, so a saved ID or server
	    		// prefills the fields only after an earlier accepted or rejected entry.
	    		SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
	    		String serverPath = pref.getString("test_server", "-1");
	    		String appId = pref.getString("test_app_id", "-1");
	    		if (!appId.equals("-1")) {
	    			editTextUsername.setText(appId);
	    		}
	    		if (!serverPath.equals("-1")) {
	    			editTextServer.setText(serverPath);
	    		}

	    		TextView textViewClearCache = (TextView) view.findViewById(R.id.textViewClearCache);
	    		textViewClearCache.setVisibility(View.VISIBLE);
	    		textViewClearCache.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the Volley disk cache in an "images" folder under the formatted
						// cache path inside the app's cache directory.
						new DiskBasedCache(new File(getContext().getCacheDir(), String.format(getContext().getString(R.string.paths_cache_images), getContext().getString(R.string.paths_cache_root)) + "/images")).clear();
						mMessageBar.show("Cache cleared.", "OK", -1, new MessageBar.OnMessageClickListener() {	
							@Override
							public void onMessageClick() {}
						});
					}
				});
				
				// The yes and no runnables are handed over with the view; nothing else in this
				// class runs them.
				Utilities.prepareRunnableAuth(getContext(), view, yesRunnable, noRunnable, true);
			}});
	}
	
	/**
	 * Posts username and password to the server path plus the demo path and expects a JSON array
	 * of apps; a reply that does not parse leaves json null and shows a retry message whose click
	 * shows the login layout again.
	 */
	private void askForCredentials(final String username, final String password, final OnDemoListener onDemoListener) {
		AppsBuilderApplication app = (AppsBuilderApplication) getContext().getApplication();
		HashMap<String, String> map = new HashMap<String, String>();
		String path = app.getServer() + getString(R.string.appbuilder_app_demo_fragment);
		map.put("username", username);
		map.put("password", password);
		Utilities.getRemoteFile(AppsBuilderMain.this, path, map, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData result) {
				String response = result._result;
				JSONArray json = null;
				try {
					json = new JSONArray(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (json == null) {
					MessageBar mb = ((AppsBuilderApplication) getContext().getApplication()).getAbMessageBar(getContext(), true);
	            	mb.show("Failed loading apps list\nplease retry.", "OK", -1, new MessageBar.OnMessageClickListener() {	
						@Override
						public void onMessageClick() {
							getContext().findViewById(R.id.linearLayoutLogin).setVisibility(View.VISIBLE);
						}
					});
				} else {
					prepareListAppDemo(json, onDemoListener);
				}
			}
		}, false);
	}
	
	/**
	 * Starts at once only when all four permissions are already granted; otherwise all four are
	 * requested together and start waits for onRequestPermissionsResult.
	 */
	private void checkPermission() {
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	           start();
		} else {
			ActivityCompat.requestPermissions(AppsBuilderMain.this, 
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
					}, PERMISSIONS_REQUESTS);
		}
	}
	
	/**
	 * Returns the activity itself so anonymous inner classes can reach it as an Activity.
	 */
	final Activity getContext() {
		return this;
	}

	final void prepareListAppDemo(final JSONArray array, final OnDemoListener onDemoListener) {
		// runOnUiThread runs the block at once on the UI thread and posts it from any other
		// thread, so download callbacks can call this method safely.
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup rootView = (ViewGroup) getContext().findViewById(android.R.id.content);

				LayoutInflater inflater = LayoutInflater.from(getContext());
				View vgLoadingView = inflater.inflate(R.layout.component_list, rootView, false);

				// The list layout is added on top of the current content instead of replacing it.
				rootView.addView(vgLoadingView);
				
				// The activity-wide lookup returns the first view with this ID, which is expected
				// to be the list that was just added.
				ListView listView = (ListView) findViewById(android.R.id.list); 

				AppsBuilderAdapter adapter = new AppsBuilderAdapter(getContext(), R.layout.item_card, true);
				adapter.setItems(array);
				adapter.setJSTitleKeys(getContext().getString(R.string.paths_app_demo_name), "titolo");
				adapter.setJSDescriptionKeys(null, null);
				adapter.setBlackFont(true);
				adapter.setJSImageKey("app_icon", true, 80, true);
				
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						Integer appId = null;
						try {
							// The position indexes the same array the adapter was given; if the
							// entry has no int "id", appId stays null.
							appId = array.getJSONObject(position).getInt("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Switches back to the splash layout, which drops the list, before the ID
						// is applied and the listener commits the fragment.
						setContentView(R.layout.layout_splash);
						app.setAppId(getContext(), appId);
						onDemoListener.callback();
					}
				});
			}
		});
	}

	private void start() {
		app = (AppsBuilderApplication) getApplication();
		mMessageBar = app.getAbMessageBar(this, false);
		
		// One transaction and one fragment are created up front and captured by the mode
		// callbacks; a FragmentTransaction can be committed only once, and each branch below
		// commits it at most once.
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		final Fragment fragment = Fragment.instantiate(AppsBuilderMain.this, AppsBuilderFragmentSplash.class.getName());
		
		app.init(AppsBuilderMain.this, new OnABModeListener() {
			@Override
			public void callback(ABMode result) {
				switch (result) {
					case DEMO:
						appsBuilderDemoStart(new OnDemoListener() {
							@Override
							public void callback() {
								// executePendingTransactions runs right after commit so the splash
								// fragment is attached before this callback returns.
								transaction.add(R.id.layoutMain, fragment, null);
								transaction.commit();
								((FragmentActivity) getContext()).getSupportFragmentManager().executePendingTransactions();
							}
						});
						break;
					case RELEASE:
						transaction.add(R.id.layoutMain, fragment, null);
						// keep the splash on screen for about 1.2 seconds, then commit it once
						new Thread() {
						    @Override
							public void run() {
								try {
									// Twelve 100 ms sleeps (i = 0, 100, … 1100) add up to 1200 ms.
									for (int i = 0; i < 1200 ; i += 100) {
										Thread.sleep(100);
									}
								} catch (InterruptedException e) {
									// interrupted: commit right away
								} finally {
									// Sits in finally so the commit is scheduled whether the wait
									// finishes or is interrupted.
									getContext().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// the user may have left meanwhile: a destroyed activity shows nothing, a stopped one has saved its state already
											if (getSupportFragmentManager().isDestroyed()) return;
											// A plain commit after the activity has saved its
											// state would throw IllegalStateException; this
											// variant goes ahead.
											transaction.commitAllowingStateLoss();
											((FragmentActivity) getContext()).getSupportFragmentManager().executePendingTransactions();
										}
									});
								}
							}
						}.start();
						break;
					case PUSH:
						String messageExtra = null;
						String notificationIdExtra = null;
						// With no extra, new JSONObject(null) throws, so both values stay null and
						// are passed on as null; optString returns "" for keys that are missing.
						String pushString = getIntent().getStringExtra("com.fenrivio.PUSH_INTENT");
			        	try {
			        		JSONObject push = new JSONObject(pushString);
			        		messageExtra = push.optString("message");
			        		notificationIdExtra = push.optString("id");
						} catch (Exception e) {
							// missing or malformed push payload
						}
			        	Utilities.setPushRead(getContext(), notificationIdExtra);
			        	Utilities.prepareDialogPush(getContext(), messageExtra);
						break;
				}
			}
		});
	}
	
	/**
	 * Passes activity results on to the active Facebook session so login flows it started can
	 * finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// The splash layout is set before the permission check, so it is what shows while the
		// request dialog is open.
		setContentView(R.layout.layout_splash);
		checkPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which for the order requested is
		// WRITE_EXTERNAL_STORAGE, so start runs even if the others were denied. An empty array, as
		// when the request is cancelled, starts nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			start();
		}
	}
}
