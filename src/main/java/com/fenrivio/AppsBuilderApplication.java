/*
 * Acts as the process-wide hub for the app. It lazily builds shared static state: the app
 * configuration JSON, the Volley image queue and loader, and the location client. Settings live in
 * one SharedPreferences file, and the class runs startup jobs (init, beacon sync, mailing-list
 * dialog, promo popup, Facebook login) that report back through the listener interfaces declared
 * at the bottom. init sets the demo flag, server URL and layout flags that the getters read later.
 * facebookLoginClicked stores the activity and auth listener, which the session callback and
 * FacebookProfileRunnable use afterward.
 */
package com.fenrivio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.fenrivio.Other.MessageBar;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Registered as the Facebook Session status callback, so every state change of a session opened
 * from facebookLoginClicked reaches call() and then facebookView.
 */
public class AppsBuilderApplication extends Application implements StatusCallback{
	
	private static final String TAG = "AppsBuilderApplication";
	
	public static final int AB_NOTIFICATION_AUDIO = 0x00;
	public static final int AB_NOTIFICATION_PUSH = 0x01;
	
	/**
	 * Set true in facebookLoginClicked once an open is requested; facebookView reports a failed
	 * login only while this is true, so a session that closes before any attempt sends nothing.
	 */
	public boolean facebookSessionStarted = false;
	
	/**
	 * facebookView calls this without a null check, so facebookLoginClicked must have set it
	 * before any session state change reaches call().
	 */
	private AppsBuilderApplication.OnABAuthListener authCallback;
	/**
	 * Cached base URL; in demo mode it is read from preferences only while null, otherwise
	 * getServer reloads it from resources on every call.
	 */
	private String server;
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304, passed as the size of the in-memory bitmap cache behind the
	 * shared ImageLoader.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;  //4MB
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.fenrivio.PUSH_INTENT";
	public static final int MENU_LOGOUT = 0xfffff1; 
	public static final int MENU_PROFILE = 0xfffff2;
	
	private boolean gpsEnabled;
	/**
	 * Zero means not loaded yet; getAppId parses R.string.app_id on first use, and init overwrites
	 * it from the same resource in release mode.
	 */
	private  static int APP_ID=0;
	private FFmpegMediaPlayer player;
	/**
	 * Set by facebookLoginClicked and read by FacebookProfileRunnable to reach the application and
	 * the app id.
	 */
	Activity activity;
	/**
	 * Static, so the bitmap cache and loader are shared by every activity for the life of the
	 * process.
	 */
	private static ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * Static and false until init reads R.string.app_demo; getServer branches on it.
	 */
	private static boolean demo;
	private boolean isLayoutTab;
	private boolean noLandscape;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private static WebView advWebView;
	private static RequestQueue requestImgQueue;
	/**
	 * In-memory copy of the app configuration, mirrored in preferences under the "json" key by
	 * setJsonApp.
	 */
	private static JSONObject jsonApp;
	public static final String AB_BROADCAST = "com.fenrivio.intent.action.broadcast",
								AB_SERVICES = "com.fenrivio.intent.action.services",
								AB_BEACONS_SERVICES = "com.fenrivio.intent.action.beacons_services",
								AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * Name of the single preferences file that every read and write in this class uses.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.fenrivio.AB_SHARED_PREFERENCES";

	/**
	 * Holds the last object parsed by getFeed.
	 */
	private JSONObject feeds;

	/**
	 * getGoogleServicesLocationClient relies on AppsBuilderExtra.setUserLocationRetrieve to assign
	 * this field when it is still null.
	 */
	public static LocationClient mLocationClient;
	
	/**
	 * Registers with the push service at process start, before any activity exists.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		registerToExternalPushService(getApplicationContext());
	}
	
	/**
	 * Goes through getRequestImgQueue so the first request also creates and starts the shared
	 * queue.
	 */
	public static void addImageRequest(Activity activity, ImageRequest request){
		getRequestImgQueue(activity).add(request);
	}
	
	/**
	 * An opened session saves the logged-in flag, starts the profile fetch on a new thread and
	 * reports SUCCESS at once, without waiting for the fetch. A closed session after a login
	 * attempt reports FAILED only for CLOSED_LOGIN_FAILED; a plain CLOSED reports nothing.
	 */
	private void facebookView(Session session){
        if (session.isOpened()) {
        	setFacebookPreferences(true);
        	
        	// The profile is saved later by the download listener, so "user_profile" may still be
        	// unset when authCallback receives SUCCESS.
        	Thread t = new Thread(new FacebookProfileRunnable(this, session));
    		t.start();
    		
    		authCallback.onAuthListener(ABResult.SUCCESS);

        } else if (facebookSessionStarted && session.isClosed()) {
        	// a failed or cancelled login; a logout closes the session as CLOSED
        	if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
        		authCallback.onAuthListener(ABResult.FAILED);
        }    	
    }
    
	/**
	 * tree is a path of indices. Each element except the last picks an entry whose "child" array
	 * is entered next, and the last picks the category returned; for example, [2,0] gives
	 * categories[2].child[0]. A null or empty tree returns the whole app JSON, and a missing key
	 * or out-of-range index returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> tree){
		JSONObject jsCategory = getJsonApp(activity);
		if(tree == null || tree.size()==0)
			return jsCategory;
		try {
			JSONArray jsCat = jsCategory.getJSONArray("categories");
			// Stops one short so the final index selects an object rather than another child
			// array.
			for (int i=0; i<tree.size()-1; i++){
				jsCat = jsCat.getJSONObject(tree.get(i)).getJSONArray("child");
			} 
			jsCategory = jsCat.getJSONObject(tree.get(tree.size()-1));
		} catch (JSONException e) {
			e.printStackTrace();
			jsCategory = null;
		} catch (NullPointerException e){ 
			e.printStackTrace();
			jsCategory = null;
		}
		return jsCategory;
	}
	
	/**
	 * Because zero marks "not loaded", an app id resource of "0" is parsed again on every call; a
	 * non-numeric resource throws NumberFormatException to the caller.
	 */
	public static int getAppId(Context context){
		if(APP_ID ==0)
			APP_ID = Integer.parseInt(context.getString(R.string.app_id)); 
		return APP_ID;
	}
	
	/**
	 * Returns "" when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.getString("appsbuilderid", "");
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context){
		if(null == mLocationClient)
			new AppsBuilderExtra().setUserLocationRetrieve(context);
		return mLocationClient;
	}
	
	/**
	 * The first call builds the cache and loader over the shared queue; later calls ignore the
	 * activity argument.
	 */
	public  static ImageLoader getImageLoader(Activity activity){
			if (mImageLoader == null){
				mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
				mImageLoader =  new ImageLoader(getRequestImgQueue(activity), mImageCache);
			}
		return  mImageLoader;
	}
	
	/**
	 * Tries memory first, then the "json" preference, then the cached JSON file from Utilities. A
	 * parse failure leaves jsonApp null, and setJsonApp ignores null, so the next call tries
	 * again. A successful parse is written back to preferences, so later starts read it from
	 * there.
	 */
	public static JSONObject getJsonApp(Context context){
		if(jsonApp == null){
			String json = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");			
			if(TextUtils.isEmpty(json)){
				json = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getAppId parses the resource, so this persists only when the configured id is
			// non-zero.
			if(getAppId(context) != 0){
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}
	
	/**
	 * The disk cache sits under the activity's cache directory, at the specific_path format filled
	 * with the app id plus "/images". The queue is started right away, and only the first caller's
	 * activity is used.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity){
		if(requestImgQueue == null)
		{
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.specific_path), activity.getString(R.string.app_id))+"/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}

	/**
	 * has() is checked first, so a missing key gives false; when present the key must hold an
	 * array, because optJSONArray returns null otherwise.
	 */
	public static boolean hasBeacons(Activity activity){
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		return jsonApp.has("beacons") && jsonApp.optJSONArray("beacons").length() > 0;
	}

	public static boolean isDemoApp(){
		return demo;
	}

	/**
	 * A null activity drops the runnable, so any listener it would call never fires.
	 */
	public static void prepareRunnableMainThread(Activity activity, Runnable callback){
		if(activity != null)
			activity.runOnUiThread(callback);
	}
	
	private void setAppDemo(boolean b){
		demo = b;
	}
	
	/**
	 * commit writes synchronously, so getAppsBuilderId sees the new value as soon as this returns.
	 */
	public static void setAppsBuilderId(Context context, String appsBuilderId) {
		context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
		.edit().putString("appsbuilderid", appsBuilderId).commit();
	}
	
	private void setGpsEnabled(Boolean b){
		this.gpsEnabled = b;
	}
	
	/**
	 * A null object is ignored, leaving both the memory and the stored copies unchanged.
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp){
		if(jsonApp != null){
			AppsBuilderApplication.jsonApp = jsonApp;
			context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putString("json", jsonApp.toString()).commit();
		}
	}
	
	/**
	 * Passing both values as null deletes the stored entry; otherwise they are saved as a JSON
	 * object with application_id and client_key, and a single null value leaves its key out, as
	 * JSONObject.put drops null mappings.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey){
		SharedPreferences.Editor pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit();
		if(applicationId == null && clientKey == null){
			pref.remove("parse").commit();
		} else {
			JSONObject parse = new JSONObject();
			try {
				parse.put("application_id", applicationId);
				parse.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pref.putString("parse", parse.toString()).commit();		
		}
	}	
	
	/**
	 * Values are saved as a JSON object under "urbanairship" with gcm_sender, app_key and
	 * app_secret; JSONObject.put leaves out any key whose value is null.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret){
		SharedPreferences.Editor pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit();
		if(gcmSender == null && appKey == null && appSecret == null) pref.remove("urbanairship").commit();
		JSONObject air = new JSONObject();
		try {
			air.put("gcm_sender", gcmSender);
			air.put("app_key", appKey);
			air.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pref.putString("urbanairship", air.toString()).commit();			
	}
	
	/**
	 * Walks the same index path as getABCategory and replaces the target category's "child" array
	 * with content. Only the in-memory jsonApp changes, because this method does not call
	 * setJsonApp; a null or empty tree does nothing.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> tree, JSONArray content){
		AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
		if(tree == null || (tree != null && tree.size() == 0)){
			return;
		}
		
		try {
			JSONArray jsCat = getJsonApp(activity).getJSONArray("categories");
			
			for (int i=0; i<tree.size()-1; i++){
				jsCat = jsCat.getJSONObject(tree.get(i)).getJSONArray("child");
			} 
			jsCat.getJSONObject(tree.get(tree.size()-1)).put("child", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Syncs the stored beacon table with the configuration. Every stored beacon is disabled, then
	 * each configured id is updated if present or inserted if new, so beacons missing from the
	 * configuration stay disabled. Without beacons the listener gets SUCCESS at once; otherwise it
	 * gets it after the Bluetooth check.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener listener){
		if(!hasBeacons(activity)){
			listener.callback(ABResult.SUCCESS);
			return;
		}
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(getApplicationContext());
		JSONArray beaconsContent = jsonApp.optJSONArray("beacons");
		if(beaconsContent != null && beaconsContent.length() > 0){
			// Ids are collected first so the cursor is closed before any update or insert runs.
			List<Integer> items = new ArrayList<Integer>();
			DBBeaconsAdapter beacons = new DBBeaconsAdapter(this);
			beacons.open();
			beacons.disableAllBeacons();
			Cursor cursor = beacons.getAllBeacons();
			while (cursor.moveToNext()) {
				items.add(cursor.getInt(cursor.getColumnIndex("_id")));
			}
			cursor.close();
			
			JSONObject content;
			for(int i=0; i<beaconsContent.length(); i++){
				content = beaconsContent.optJSONObject(i);
				// optInt returns 0 when "id" is absent, so such entries all map to id 0.
				if(items.contains(content.optInt("id"))){
					beacons.updateBeacon(content.optInt("id"), content.optBoolean("enabled"), content.optString("uuid"), content.optInt("major"),
						content.optInt("minor"), content.optDouble("longitude"), content.optDouble("latitude"), content.optString("message"), content.optString("redirect_url"), 
							content.optString("distance"), content.optInt("timeout"));
				} else {
					beacons.addBeacon(content.optInt("id"), content.optBoolean("enabled"), content.optString("uuid"), content.optInt("major"),
							content.optInt("minor"), content.optDouble("longitude"), content.optDouble("latitude"), content.optString("message"), content.optString("redirect_url"), 
								content.optString("distance"), content.optInt("timeout"));
				}
			}
			beacons.close();
			// BluetoothVerifiedListener ignores the check result, so this job always finishes with
			// SUCCESS.
			Utilities.verifyBluetooth(activity, new BluetoothVerifiedListener(this, listener));
		}
	}
	
	public boolean isAppLayoutFixedMenu(){
		return this.isLayoutFixedMenu;
	}
	
	public boolean isAppLayoutTab (){
		return this.isLayoutTab;
	}
	
	public boolean isAppLayoutTabSlide (){
		return this.isLayoutTabSlide;
	}
	
	/**
	 * SUCCESS only when data is non-null and holds a non-empty "categories" array; for example
	 * {"categories":[]} gives FAILED.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject data){
		if(null == data){
			return ABResult.FAILED;
		} 
		if(data.has("categories") && data.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		} 
		return ABResult.FAILED;
	}
	
	/**
	 * When the configuration has a pageoption object without an "auth" key, both logout-button
	 * flags are cleared. Without pageoption the flags are left as they are, and any exception is
	 * logged and ignored.
	 */
	public void checkForAuth(Activity activity){
		JSONObject jsData = getJsonApp(activity);
		try {
				JSONObject pageoption = null;
				if(jsData.has("pageoption"))
					pageoption = jsData.optJSONObject("pageoption");		
				if(pageoption != null && !pageoption.has("auth"))
					setButtonLogout(activity, false, false);	
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Authentication is needed only when the category has pageoption.auth and its "enable" is true
	 * or missing, since the default is true. {"pageoption":{"auth":{}}} runs the check on the UI
	 * thread, which gets the listener; {"auth":{"enable":false}} calls the listener with SUCCESS
	 * right away on the caller's thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject jsCategory,
			final OnABAuthListener listener, final boolean checkAuth){
		boolean auth = false;
		JSONObject authJson = null;
		try {
			if(jsCategory != null && jsCategory.has("pageoption")) 
				authJson = jsCategory.optJSONObject("pageoption").optJSONObject("auth");
			if(authJson != null)
				auth = authJson.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
			auth = false;
		}
		if(authJson != null && auth){
			prepareRunnableMainThread(activity, new Runnable() {
					@Override
					public void run() {
						Utilities.checkForAppAuth(activity, view, listener, checkAuth);
					}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	public boolean getButtonLogoutEnabled(Context context){
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean getFacebookAuthenticate(){
        return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
    }
	
	/**
	 * Forms a one-shot handoff with setNextFeed. The stored text is read and then removed, so a
	 * second read of the same key finds "" and fails to parse. The parsed object is also kept in
	 * the feeds field.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String feed = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().remove(key).commit();
		
		try {
			feeds = new JSONObject(feed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return feeds;
	}
	
	public boolean getGpsEnabled(){
		return this.gpsEnabled;
	}
	
	public boolean getMailingListRegistered(){
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}
	
	/**
	 * One player is created on first request and shared by every later caller.
	 */
	public FFmpegMediaPlayer getMediaPlayer(){
		if(player == null)
			player = new FFmpegMediaPlayer();
		return player;
	}
	
	/**
	 * Never returns null: a missing entry gives {} and unparseable text gives an empty object.
	 */
	public JSONObject getParseInfo(Context context){
		SharedPreferences pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject parse = null;
		try {
			parse = new JSONObject(pref.getString("parse", "{}"));
		} catch (JSONException e) {
			parse = new JSONObject();
			e.printStackTrace();
		}
		return parse;
	}
	
	/**
	 * In demo mode the stored "server" value, or the resource URL as default, is read only while
	 * the field is null, and the field is then reused. In release mode the resource URL is always
	 * returned, and any stored value is ignored.
	 */
	public String getServer(){
		if(isDemoApp()){
			if(server == null)
				server = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", getString(R.string.ab_url_server));
			return server;
		} else {
			server = getString(R.string.ab_url_server);
			return server;
		}
	}
	 
	/**
	 * Returns -1 when never set, otherwise the epoch milliseconds saved by
	 * setTimeoutAuthentication.
	 */
	public long getTimeoutAuthentication(Context context){
		long timeout = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.getLong("auth_timeout", -1);
		return timeout;
	}
    
    /**
     * Unlike getParseInfo, returns null when the stored text cannot be parsed.
     */
    public JSONObject getUrbanairshipInfo(Context context){
		SharedPreferences pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject air = null;
		try {
			air = new JSONObject(pref.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return air;
	}
    
    public String getUserProfile(Context context){
		SharedPreferences pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return pref.getString("user_profile", "");
	}
	
	/**
	 * A launch carrying the push extra reports PUSH at once and skips all setup. Otherwise it
	 * resets the layout flags, reads the demo flag ("1" means demo), resets the server, reads the
	 * GPS flag, starts location, registers the device and enables Bluetooth notifications. It then
	 * reports DEMO, or sets APP_ID and reports RELEASE.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener){
		Intent intent = activity.getIntent();
		String push = intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		
		if (push != null) {
			listener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			
			String demo = getString(R.string.app_demo);
			setAppDemo(demo.equals("1"));
			// Overwrites both the field and the stored "server" value with the resource URL on
			// each normal start, so a server saved earlier does not survive init.
			setServer(activity, null);
			
			String gpsEnabled = getString(R.string.google_services_requested);
			setGpsEnabled(gpsEnabled.equals("1"));			
			new AppsBuilderExtra().initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
			
			if(isDemoApp()){
				listener.callback(ABMode.DEMO);
			} else {
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	public boolean isButtonMenuLogoutHome(Context context){
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public boolean isEnabledBluetoothNotification(Context context){
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled_bluetooth_notification", false);
	}
	
	/**
	 * Returns true only on the first call for this preferences file and clears the flag at once:
	 * the first call gives true, every later one false.
	 */
	public boolean isFirstStart(Context context){
		SharedPreferences pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = pref.getBoolean("first_start", true);
		if(firstStart)
			pref.edit().putBoolean("first_start", false).commit();
		return firstStart;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
		Utilities.logout(activity, listener);
	}
	
	/**
	 * With missing or disabled options, or a user already registered, the listener gets SUCCESS at
	 * once. Otherwise the dialog is shown on the UI thread, and the listener completes through the
	 * OK or Cancel runnable.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener listener){
		JSONObject mailingListJson = Utilities.getMailingListOptions(activity);
		if(mailingListJson == null || !mailingListJson.optBoolean("enable", false) 
				|| getMailingListRegistered()){listener.callback(ABResult.SUCCESS); return; }
		
		// message_thx is shown after a valid submission, and message is the dialog prompt.
		final String messageOk = mailingListJson.optString("message_thx", ""),
				message = mailingListJson.optString("message", "");
		final MailingListOkRunnable successCallback = new MailingListOkRunnable(this, activity, messageOk, listener);
		
		final MailingListCancelRunnable cancelCallback = new MailingListCancelRunnable(this, listener);
		
		prepareRunnableMainThread(activity, new MailingListDialogRunnable(this, activity, message, successCallback, cancelCallback));

	}
	
	public boolean noLandscape(){
		return this.noLandscape;
	}
	
	/**
	 * Clears the token and the facebookAuth flag only when the active session is not already
	 * closed.
	 */
	public void onClickLogout(Activity activity){
		AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            application.setFacebookPreferences(false);
        }
	}
	
	/**
	 * Fetches the promo_popup path, formatted with the app id, from the current server;
	 * PromoPopupListener either shows the message or completes the job.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener){
		Utilities.hideSoftwareKeyboard(activity);
		Utilities.getRemoteFile(activity, 
				((AppsBuilderApplication)activity.getApplication()).getServer()+
					String.format(activity.getString(R.string.promo_popup), 
							getAppId(activity)), 
							null, new PromoPopupListener(this, listener, activity),false);
	}
	
	public void registerToExternalPushService(Context context){
		JSONObject parse = getParseInfo(context);
	}
	
	/**
	 * Writes the static APP_ID, so getAppId returns this value without reading the resource.
	 */
	public void setAppId(Activity activity ,int appId){
		this.APP_ID=appId;
	}
	
	public void setAppLayoutFixedMenu (Boolean layoutFixedMenu){
		this.isLayoutFixedMenu=layoutFixedMenu;
	}
	
	public void setAppLayoutTab (Boolean layoutTab){
		this.isLayoutTab=layoutTab;
	}
	
	public void setAppLayoutTabSlide (Boolean layoutTabSlide){
		this.isLayoutTabSlide=layoutTabSlide;
	}
	
	/**
	 * Both calls use one editor, so the second commit also writes the first flag again; both
	 * values are stored by the end.
	 */
	public void setButtonLogout(Context context, boolean buttonLogoutMenu, boolean buttonLogoutMenuHome){
		SharedPreferences.Editor pref = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		pref.putBoolean("auth_buttonMenuLogout", buttonLogoutMenu)
			.commit();
		pref.putBoolean("auth_buttonMenuLogoutHome", buttonLogoutMenuHome)
			.commit();
	}
	
	public void setFacebookPreferences(boolean loggedIn) {
    	getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    		.edit().putBoolean("facebookAuth", loggedIn).commit();
    }
	
	public void setMailingListRegistered(boolean registered){
		getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putBoolean("mailing_list", registered).commit();
	}
	
	/**
	 * The key is the current time in milliseconds, and the caller must pass it to getFeed. Two
	 * calls in the same millisecond get the same key, and the later feed replaces the earlier one.
	 */
	public String setNextFeed(Activity activity, JSONObject feed) {
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putString(key, feed.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	public void setNoLandscape(boolean noland){
		this.noLandscape=noland;
	}
	
	/**
	 * A null or empty value falls back to the resource URL; the result is stored under "server"
	 * for getServer's demo branch.
	 */
	public void setServer(Activity activity, String server){
		if(server == null || (server != null && TextUtils.isEmpty(server))){
			this.server = activity.getString(R.string.ab_url_server);
		} else {
			this.server = server;
		}
		
		getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("server", this.server).commit();
		
	}
	
	/**
	 * Stores the current epoch milliseconds for getTimeoutAuthentication.
	 */
	public void setTimeoutAuthentication(Context context){
		context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putLong("auth_timeout", (new Date()).getTime()).commit();
	}
	
	public void setUserProfile(Context context, String profiles){
		context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("user_profile", profiles).commit();
	}
	
	/**
	 * Every state change is passed on; the state and exception are not inspected here, and
	 * facebookView decides from the session alone.
	 */
	@Override
	public void call(
            final Session session,
            final SessionState state,
            final Exception exception) {
        facebookView(session);
    }
	
	/**
	 * Restores a session from saved state or builds a new one with the given app id, makes it
	 * active, and opens it silently when a cached token was loaded. A session that is CREATED is
	 * opened directly; a closed one is replaced through openActiveSession. Without network a
	 * message bar is shown instead, and facebookSessionStarted stays as it was.
	 */
	public void facebookLoginClicked(Activity activity, String facebookAppId, 
			Bundle savedInstanceState, OnABAuthListener listener){
		this.activity = activity;
		this.authCallback = listener;
		Session session = null;
		
		if (session == null) {
            // Restore the state for the Active Session
			if(savedInstanceState != null)
				session = Session.restoreSession(activity, null, this, savedInstanceState);
            if (session == null) {
                // First try to create new session
                session = new Session.Builder(activity).setApplicationId(facebookAppId)
                    .build();
            }
            Session.setActiveSession(session);

            // A session opened here from a cached token is no longer in any state tested below, so
            // it is not opened a second time.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
           }
        }
		
		if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)){
			if(Utilities.isNetworkAvailable(activity)){
				if(!session.isOpened() && !session.isClosed()){
					// Set in both branches so that a later CLOSED_LOGIN_FAILED is reported as
					// FAILED by facebookView.
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
		        }
			} else {
				AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();
				MessageBar messageBar = application.getAbMessageBar(activity, true);
				messageBar.show("Check your internet connection", "OK", -1, null);
			}
		}
	}
	
	/**
	 * MessageBar.getInstance may return one shared bar, so it is re-initialized for the given
	 * activity on every call.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean more){
		MessageBar messageBar = MessageBar.getInstance(activity);
		messageBar.init(activity, more);
		return messageBar;
	}
	
	/**
	 * init always passes true here.
	 */
	public void enableBluetoothNotification(Context context, boolean enabled){
		context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE)
			.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	/**
	 * A stored profile of three characters or fewer, such as "" or "{}", counts as no profile.
	 */
	public boolean enabledUserProfile(Context context){
		return getUserProfile(context).length() > 3;
	}

	/**
	 * Reported by init to say how the app was launched.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

	public enum ABResult {
		SUCCESS, FAILED
	}

	public interface ABSwipeToRefreshListener {
		public abstract void onRefresh();
	}

	/**
	 * _result holds the raw response text, which the listeners here parse as JSON.
	 */
	public static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData data);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue downloadQueue);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jobOutput);
	}

	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public interface OnSuccessListener {
		public void callback(boolean success);
	}

	/**
	 * Reads the email from the activity's R.id.email view, so the dialog field must be attached to
	 * the activity. An empty or invalid address shows a RETRY bar and leaves the listener
	 * uncalled. A valid one is saved as registered, posted to the mailing-list URL, and completes
	 * the job only when the thank-you bar's OK is tapped.
	 */
	static class MailingListOkRunnable implements Runnable {
	    final AppsBuilderApplication application;
	    final Activity activity;
	    final AppsBuilderApplication.OnJobCompleteListener callback;
	    final String mailingListMessageThanks;

	    MailingListOkRunnable(AppsBuilderApplication application, Activity activity, String mailingListMessageThanks, AppsBuilderApplication.OnJobCompleteListener callback) {
	        this.application = application;
	        this.activity = activity;
	        this.mailingListMessageThanks = mailingListMessageThanks;
	        this.callback = callback;
	    }

	    public void run() {
	        Utilities.hideSoftwareKeyboard(activity);
	        String email = ((EditText)activity.findViewById(R.id.email)).getText().toString();
	        EmailValidator emailValidator = EmailValidator.getInstance();
	        boolean error = true;
	        if (!TextUtils.isEmpty(email)) {
	            boolean valid = emailValidator.isValid(email);
	            error = !valid;
	        }
	        MessageBar bar = application.getAbMessageBar(activity, false);
	        if (error) {
	            // The click handler is empty, so the job stays pending until a valid address is
	            // sent.
	            bar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
	                public void onMessageClick() {
	                }
	            });
	        } else {
	            // Registration is saved before the request, so a failed request does not bring the
	            // dialog back later.
	            application.setMailingListRegistered(true);
	            activity.findViewById(R.id.login).setVisibility(View.GONE);
	            HashMap params = new HashMap();
	            String path = application.getServer() + activity.getString(R.string.utils_module_url_mailing_list);
	            params.put("email", email);
	            Utilities.getRemoteFile(activity, path, params, null, false);
	            bar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
	                public void onMessageClick() {
	                    callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
	                }
	            });
	        }
	    }

	}

	/**
	 * Declining also marks the user as registered, so mailingList will not show the dialog again.
	 */
	static class MailingListCancelRunnable implements Runnable {
	    final AppsBuilderApplication application;
	    final AppsBuilderApplication.OnJobCompleteListener callback;

	    MailingListCancelRunnable(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener callback) {
	        this.application = application;
	        this.callback = callback;
	    }

	    public void run() {
	        application.setMailingListRegistered(true);
	        callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
	    }

	}

	/**
	 * Builds the login-style dialog with the prompt text and a visible, empty email field;
	 * prepareRunnableAuth attaches yesClick and noClick to its buttons.
	 */
	static class MailingListDialogRunnable implements Runnable {
	    final AppsBuilderApplication application;
	    final Activity activity;
	    final Runnable noClick;
	    final String mailingListMessage;
	    final Runnable yesClick;

	    MailingListDialogRunnable(AppsBuilderApplication application, Activity activity, String mailingListMessage, Runnable yesClick, Runnable noClick) {
	        this.application = application;
	        this.activity = activity;
	        this.mailingListMessage = mailingListMessage;
	        this.yesClick = yesClick;
	        this.noClick = noClick;
	    }

	    public void run() {
	        View v = Utilities.inflateLoginView(activity);
	        Utilities.prepareDialogStyle(activity, v);
	        TextView messageView = (TextView)v.findViewById(R.id.message);
	        EditText emailField = (EditText)v.findViewById(R.id.email);
	        messageView.setText(mailingListMessage);
	        emailField.setHint("email@");
	        emailField.setText("");
	        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	        emailField.setVisibility(View.VISIBLE);
	        Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);
	    }

	}

	/**
	 * An empty or missing "message" completes the job at once. Otherwise the popup is inflated
	 * into the activity's content root, and the job completes only when its OK is tapped. Any
	 * exception, such as a null result or bad JSON, also reports SUCCESS so startup goes on.
	 */
	static class PromoPopupListener implements AppsBuilderApplication.OnAsyncDownloadCompleteListener {
	    final Activity activity;
	    final AppsBuilderApplication.OnJobCompleteListener listener;
	    PromoPopupListener(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener listener, Activity activity) {
	        this.application = application;
	        this.listener = listener;
	        this.activity = activity;
	    }
	    final AppsBuilderApplication application;

	    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
	        final String message;
	        try {
	            JSONObject jdata = new JSONObject(data._result);
	            message = jdata.optString("message");
	            if(TextUtils.isEmpty(message)) {
	                listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	            } else {
	                final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
	                // post runs the view work on the container's UI thread, whichever thread
	                // delivered the download.
	                container.post(new Runnable() {
	                    public void run() {
	                        AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
	                        // With a non-null root, inflate attaches the layout to container and
	                        // returns container itself, so the lookups below search the whole
	                        // content view.
	                        View layout = activity.getLayoutInflater().inflate(R.layout.promopopup, container);
	                        final View messageContainer = layout.findViewById(R.id.promopopupContainer);
	                        messageContainer.setVisibility(View.VISIBLE);
	                        WebView wv = (WebView)messageContainer.findViewById(R.id.content);
	                        TextView tv = (TextView)messageContainer.findViewById(R.id.mbButton);
	                        tv.setText("OK");
	                        tv.setOnClickListener(new View.OnClickListener() {
	                            public void onClick(View v) {
	                                messageContainer.setVisibility(View.INVISIBLE);
	                                listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	                            }
	                        });
	                        // The server URL is the base, so relative links and images in the
	                        // message resolve against it.
	                        wv.loadDataWithBaseURL(app.getServer(), message, "text/html", "utf-8", null);
	                    }
	                });
	            }
	        } catch(Exception ex) {
	            ex.printStackTrace();
	            listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
	        }
	    }
	}

	/**
	 * Posts the session's access token to the facebook-login URL, formatted with the app id, and
	 * stores the response's "user_profile". It relies on application.activity, which
	 * facebookLoginClicked sets.
	 */
	static class FacebookProfileRunnable implements Runnable {
	    final AppsBuilderApplication application;
	    final Session session;

	    FacebookProfileRunnable(AppsBuilderApplication application, Session session) {
	        this.application = application;
	        this.session = session;
	    }

	    @Override
	    public void run() {
	        final AppsBuilderApplication app = ((AppsBuilderApplication)application.activity.getApplication());
	        HashMap params = new HashMap();
	        String path = app.getServer() + String.format(application.getString(R.string.utils_module_url_facebook_login), AppsBuilderApplication.getAppId(application.activity));
	        params.put("token", session.getAccessToken());
	        Utilities.getRemoteFile(application.getApplicationContext(), path, params, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
	            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
	                String jsonResult = data._result;
	                try {
	                    JSONObject jResult = new JSONObject(jsonResult);
	                    // opt returns null when the key is missing, and toString then throws; the
	                    // empty catch leaves the stored profile unchanged.
	                    app.setUserProfile(application.getApplicationContext(), jResult.opt("user_profile").toString());
	                } catch (Exception ex) {}
	            }
	        }, false);
	    }

	}

	/**
	 * Turns the Bluetooth check into a job result, ignoring success, so the beacons job never
	 * reports FAILED.
	 */
	static class BluetoothVerifiedListener implements AppsBuilderApplication.OnSuccessListener {
	    final AppsBuilderApplication.OnJobCompleteListener callback;
	    final AppsBuilderApplication application;

	    BluetoothVerifiedListener(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener callback) {
	        this.application = application;
	        this.callback = callback;
	    }

	    public void callback(boolean success) {
	        callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
	    }
	}
}
