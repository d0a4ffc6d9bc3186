/*
 * Prepares the app during the splash screen, then hands off to its first screen. On first start it
 * unpacks a bundled cache, from an asset zip or else from an expansion obb file. After the
 * activity exists it fetches the app JSON, checks it, stores it and runs authentication. A
 * successful login sets the shared state field to BEACONS and starts a chain. Each step's listener
 * moves the state on and calls callback again, until DONE opens the first screen and sends a
 * broadcast.
 */
package com.fenrivio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.OnABAuthListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;
import com.fenrivio.Other.MessageBar.OnMessageClickListener;

import org.json.JSONObject;

public class AppsBuilderFragmentSplash extends Fragment implements OnJobCompleteListener{
	
	public enum State {
		NONE,PROMO_POPUP, MAILING_LIST, BEACONS,DONE;
	}
	
	private final String TAG = AppsBuilderFragmentSplash.class.getSimpleName();
	AppsBuilderApplication app;
	
	/**
	 * While the state is NONE, callback falls to the default branch and does nothing; only a
	 * successful login moves it past NONE.
	 */
	State state = State.NONE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (AppsBuilderApplication) getActivity().getApplication();
		if(app.isFirstStart(getActivity())){
			// The obb file is tried only when the asset zip could not be unpacked.
			if(!Utilities.unzipAssetFile(getActivity(),"cache.zip"))
			{
				String packageName = app.getPackageName();
				// If the package lookup fails, the code stays 0 and the name becomes
				// "main.0.<package>.obb"; with code 12 and package com.fenrivio it is
				// "main.12.com.fenrivio.obb".
				int versionCode = 0;
				try {
					versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				String obbName = "main"+"."+versionCode+"."+packageName+".obb";
				Utilities.unzipObbFile(getActivity(),obbName);
			}
		
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		JSONManager.getAppJSON(getActivity(), new OnAsyncJSONDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(JSONObject response) {
				
				if(app.checkForIntegrity(getActivity(),response) == ABResult.SUCCESS)
				{
					// Authentication reads the JSON back through getJsonApp, so it must be stored
					// first.
					app.setJsonApp(getActivity(), response);
					app.checkAuthApp(getActivity(), getView(),app.getJsonApp(getActivity()),
							new OnABAuthListener() {
						
						@Override
						public void onAuthListener(ABResult result) {
							
							// A null result closes the hosting activity without showing a message.
							if(result == null) {
								getActivity().finish();
								return;
							}
							
							if (result.equals(ABResult.SUCCESS)) {
								// The state is set before calling callback so that the chain
								// begins with the beacons step; results other than SUCCESS, FAILED
								// or null do nothing.
								AppsBuilderFragmentSplash.this.state = State.BEACONS;
								callback(ABResult.SUCCESS);
							} else if (result.equals(ABResult.FAILED)) {
								((AppsBuilderApplication) getActivity().getApplication()).getAbMessageBar(getActivity(), true)
								.show("Login Failed. Please check your credentials and try again",
								"OK",-1,
								new OnMessageClickListener() {
									@Override
									public void onMessageClick() {
										 // Dismissing the failure message shows the splash logo
										 // again, if it is in the layout.
										 if(getActivity().findViewById(R.id.splashlogo)!=null){
											 getActivity().findViewById(R.id.splashlogo).setVisibility(View.VISIBLE);
									        }
									}

								});

							}
						}
					},true);
				}else{
					((AppsBuilderApplication) getActivity().getApplication()).getAbMessageBar(getActivity(), true)
					.show("Error Loading the App!!\n\rCheck your internet connection!!","OK",-1,
							new OnMessageClickListener() {
						
						@Override
						public void onMessageClick() {
							// If the downloaded JSON fails the integrity check, tapping OK ends
							// the whole process.
							System.exit(-1);
						}
					});
				}
			}
		});
	}
	
	// Runs the startup steps one after another, moving state forward after each step completes.
	@Override
	public void callback(ABResult result) {
		// Each call runs on a new background thread, and every step listener calls back in, so
		// each step starts its own thread.
		new Thread(new Runnable() {
			public void run() {
				
				switch (state) {
				// The steps run as BEACONS, PROMO_POPUP, MAILING_LIST, DONE, and each listener
				// ignores its result, so a failed step still moves the chain on.
				case BEACONS : 
					app.beacons(getActivity(),
							new OnJobCompleteListener() {
								public void callback(ABResult result) {
									state = State.PROMO_POPUP;
									AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
								}
							});
					break;
				case PROMO_POPUP : 
					app.promoPopup(getActivity(),new OnJobCompleteListener() {
						@Override
						public void callback(ABResult result) {
							state = State.MAILING_LIST;
							AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
						}
					});
					break;
				case MAILING_LIST : 
					app.mailingList(getActivity(),new OnJobCompleteListener() {
						@Override
						public void callback(ABResult result) {
							state = State.DONE;
							AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
							
						}
					});
					break;
				case DONE :
					// Resetting to NONE makes any later call to callback do nothing.
					state = State.NONE;
					app.checkForAuth(getActivity());
					Intent i = Utilities.getFirstIntentApp(getActivity());
					Utilities.startActivity(getActivity(), i,true,true);
					
					Intent bi = new Intent("com.fenrivio.intent.action.broadcast");
					bi.putExtra("gcm",true);
					
					// The broadcast is skipped if the fragment is no longer attached to an
					// activity.
					if(getActivity() != null)
						getActivity().sendBroadcast(bi);
					break;
				default:
					break;
				}

			}
		}).start();
	}
	
}
