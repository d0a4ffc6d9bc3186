package com.fenrivio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.DownloadData;
import com.fenrivio.AppsBuilderApplication.OnABAuthListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnSuccessListener;
import com.fenrivio.Other.HtmlVideoParser;
import com.fenrivio.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers: the request loader queue and downloads, navigation, the login box, forms,
 * devices, styles and layout.
 */
public class Utilities {

	/** the app's JSON inside cache.zip (or the obb) */
	private static final String CACHE_JSON_FILE = "app.json";
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Request code the fragment's onActivityResult receives for showFileChooser.
	 */
	private static final int PICTURE_REQUEST = 1;

	/** the jobs the request loader thread runs one after another */
	static final LinkedBlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * A single thread runs queued jobs in order, one at a time, so a slow job holds up every later
	 * one; queueRequest starts it on first use.
	 */
	static Thread requestLoaderThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (true) {
				try {
					// take() blocks while the queue is empty.
					requestQueue.take().run();
				} catch (InterruptedException e) {
					// An interrupt ends the thread for good: a Thread can't be started twice, and
					// the NEW check no longer passes.
					return;
				} catch (RuntimeException e) {
					// a failed job must not stop the loader for the next ones
					e.printStackTrace();
				}
			}
		}
	});

	static {
		// As a daemon the thread does not keep the process's JVM alive.
		requestLoaderThread.setDaemon(true);
	}

	/** the results of getData: url -> QueueData */
	public static class FileRequestQueue {
		/**
		 * Keyed by url, so a url given twice to getData keeps only its last result.
		 */
		private final HashMap queue = new HashMap();

		public HashMap getQueue() {
			return queue;
		}
	}

	public static class QueueData {
		private final String content;

		QueueData(String content) {
			this.content = content;
		}

		/** the body downloaded, null on failure */
		public String getContent() {
			return content;
		}
	}

	/* ********************************
	 * DATA AND NETWORK
	 * *******************************/

	private static void queueRequest(Runnable job) {
		// Checking and starting under one lock: start() on an already started thread throws
		// IllegalThreadStateException.
		synchronized (requestQueue) {
			new RequestLoaderStartRunnable().run();
		}
		// The queue is unbounded, so add never fails; a job queued before the thread starts is
		// taken once it runs.
		requestQueue.add(job);
	}

	/** GET the url, or POST the params as form fields when there are some; the body, null on failure */
	private static String download(String url, HashMap params, Map<String, String> headers) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// headers must not be null.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// null params means a GET; an empty map still makes a POST, with an empty body.
			if (params != null) {
				StringBuilder body = new StringBuilder();
				// Keys and values are URL-encoded as UTF-8 and a null value becomes an empty
				// field, e.g. {username: "a b", code: null} gives "username=a+b&code=" in HashMap
				// order.
				for (Object key : params.keySet()) {
					Object value = params.get(key);
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
				}
				// Output and method must be set before getOutputStream, which opens the
				// connection.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any 4xx or 5xx answer counts as failure and its body is dropped.
			if (connection.getResponseCode() >= 400) {
				return null;
			}
			return readStream(connection.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Disconnecting in finally releases the connection on every path, the early returns
			// included.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the whole stream into memory and always closes it.
	 */
	private static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Decoded once at the end, so a multi-byte UTF-8 character split across two buffers still
		// comes out whole.
		return out.toString("UTF-8");
	}

	private static String getServer(Context context) {
		// The application must be an AppsBuilderApplication, else this cast throws.
		return ((AppsBuilderApplication) context.getApplicationContext()).getServer();
	}

	/** a page of the app's server: the only pages the signed-in user's headers and the "abInterface" are for */
	static boolean isAppPage(Context context, String url) {
		return url.startsWith(getServer(context) + "/");
	}

	/**
	 * Downloads every url on the request loader thread (through proxyUrl when given: the params plus "url" and
	 * "type" posted to it) and hands all the results at once to the listener on the main thread.
	 */
	public static void getData(final Activity activity, final String proxyUrl, final String[] urls, final HashMap params,
			final String type, final OnAsyncDownloadQueueCompleteListener listener) {
		// Both header sets are built on the calling thread: with the user for the proxy and the
		// app's pages, without for any other site.
		final Map<String, String> headers = getGenericAppsBuilderHeaders(activity, true);
		final Map<String, String> appHeaders = getGenericAppsBuilderHeaders(activity, false);
		queueRequest(new Runnable() {
			@Override
			public void run() {
				final FileRequestQueue frq = new FileRequestQueue();
				for (String url : urls) {
					String content;
					if (proxyUrl != null) {
						// A copy, so one url's "url" and "type" never land in the caller's map or
						// in the next request.
						HashMap proxyParams = params == null ? new HashMap() : new HashMap(params);
						proxyParams.put("url", url);
						proxyParams.put("type", type);
						content = download(proxyUrl, proxyParams, headers);
					} else {
						content = download(url, params, isAppPage(activity, url) ? headers : appHeaders);
					}
					// A failed download still gets an entry, with null content.
					frq.getQueue().put(url, new QueueData(content));
				}
				// One callback after every url has been tried, so the slowest url delays all
				// results.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onAsyncDownloadComplete(frq);
					}
				});
			}
		});
	}

	/**
	 * Posts the params to the url (GET when there are none) and hands the body ("" on failure) to the listener,
	 * on the request loader thread, or on the calling thread when sync.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap params,
			final OnAsyncDownloadCompleteListener listener, boolean sync) {
		// Headers are read when the job is queued; a login between queuing and running is not
		// seen.
		final Map<String, String> headers = getGenericAppsBuilderHeaders(context, true);
		Runnable job = new Runnable() {
			@Override
			public void run() {
				String result = download(url, params, headers);
				if (listener != null) {
					DownloadData data = new DownloadData();
					// A failed download is passed as "", never null.
					data._result = result == null ? "" : result;
					// Runs on the request loader thread, or the caller's when sync; UI work has to
					// be posted from here.
					listener.onAsyncDownloadComplete(data);
				}
			}
		};
		// sync makes the network call on the calling thread; on the main thread Android throws
		// NetworkOnMainThreadException.
		if (sync) {
			job.run();
		} else {
			queueRequest(job);
		}
	}

	/** app id, device id and, when withUser, the signed-in user of the stored profile */
	public static Map<String, String> getGenericAppsBuilderHeaders(Context context, boolean withUser) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-AB-App-Id", String.valueOf(AppsBuilderApplication.getAppId(context)));
		headers.put("X-AB-Device-Id", AppsBuilderApplication.getAppsBuilderId(context));
		if (withUser) {
			String profile = ((AppsBuilderApplication) context.getApplicationContext()).getUserProfile(context);
			try {
				// A profile that is not a JSON object (nobody signed in) adds no user headers.
				JSONObject user = new JSONObject(profile);
				// A profile without "username" sends an empty user header.
				headers.put("X-AB-User", user.optString("username"));
				if (user.has("token")) {
					headers.put("X-AB-Token", user.optString("token"));
				}
			} catch (JSONException e) {
				// nobody signed in
			}
		}
		return headers;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network at all.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** the app's JSON unpacked from cache.zip or the obb, "" when there is none */
	public static String getCacheJsonFile(Context context) {
		// Where unzipAssetFile and unzipObbFile unpack the archive.
		File file = new File(context.getCacheDir(), CACHE_JSON_FILE);
		if (!file.exists()) {
			return "";
		}
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Unpacks every entry under dir, overwriting existing files; the zip stream is closed even on
	 * failure.
	 */
	private static void unzip(InputStream in, File dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		try {
			while ((entry = zip.getNextEntry()) != null) {
				// Canonical paths resolve "..", so "../x" lands outside dir; the added separator
				// stops "cache2/x" passing for a child of "cache".
				File file = new File(dir, entry.getName());
				if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					// an entry outside the folder is not unpacked
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are made here as the archive may list a file before its folder, or not
				// list the folder at all.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int n;
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/** unpacks the asset zip into the app's cache; false when the app has no such asset */
	public static boolean unzipAssetFile(Activity activity, String name) {
		try {
			unzip(activity.getAssets().open(name), activity.getCacheDir());
			return true;
		} catch (IOException e) {
			// Any IOException, a corrupt archive included, reads as "no asset"; files unpacked
			// before the error stay.
			return false;
		}
	}

	/** unpacks the expansion file (obb dir) into the app's cache */
	public static void unzipObbFile(Activity activity, String name) {
		File obb = new File(activity.getObbDir(), name);
		// No expansion file: nothing is unpacked and nothing is reported.
		if (obb.exists()) {
			try {
				unzip(new FileInputStream(obb), activity.getCacheDir());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** MD5 (hex) of the app's JSON, null when there is none */
	public static String getHashJson(Context context) {
		JSONObject json = AppsBuilderApplication.getJsonApp(context);
		if (json == null) {
			return null;
		}
		try {
			// The digest is of json.toString(), not of the file's bytes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(json.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255, so every byte is exactly two hex digits: 16 bytes, 32
				// characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** makes the device id once and posts it to the backend */
	public static void registerDevice(Activity activity) {
		String id = AppsBuilderApplication.getAppsBuilderId(activity);
		// The id is made only when none is stored, so it stays the same across launches.
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			AppsBuilderApplication.setAppsBuilderId(activity, id);
		}
		HashMap params = new HashMap();
		params.put("appsbuilderid", id);
		params.put("platform", "android");
		String url = getServer(activity) + String.format(activity.getString(R.string.utils_module_url_device_register),
				AppsBuilderApplication.getAppId(activity));
		// No listener: the answer is ignored and the device is posted again on every call.
		getRemoteFile(activity, url, params, null, false);
	}

	/** queues the event and sends the pending ones; the backend's "1" marks them received */
	public static void setServiceEvent(Context context, String event, String value) {
		HashMap eventData = new HashMap();
		eventData.put("event", event);
		eventData.put("value", value);
		final DBEventsAdapter db = new DBEventsAdapter(context);
		// Stored before sending, so an event survives a failed send and goes with the next batch.
		db.addEvent(eventData);
		// batch[1] is what gets posted, batch[0] what cleanupEvents needs to drop those same
		// events; null means nothing to send.
		final String[] batch = db.generateDataEventsString();
		if (batch == null) {
			db.close();
			return;
		}
		HashMap params = new HashMap();
		params.put("events", batch[1]);
		getRemoteFile(context, getServer(context) + context.getString(R.string.utils_module_url_events), params,
				new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData data) {
						// Only the exact answer "1" deletes them; any other answer, failure ("")
						// included, keeps them for the next call.
						if ("1".equals(data._result)) {
							db.cleanupEvents(batch[0]);
						}
						// Closed on every path; here only after the answer, on the request loader
						// thread.
						db.close();
					}
				}, false);
	}

	public static void setPushReceived(Context context, String pushId) {
		HashMap params = new HashMap();
		params.put("pushid", pushId);
		getRemoteFile(context, getServer(context) + context.getString(R.string.utils_module_url_push_received), params, null, false);
	}

	public static void setPushRead(Context context, String pushId) {
		HashMap params = new HashMap();
		params.put("pushid", pushId);
		getRemoteFile(context, getServer(context) + context.getString(R.string.utils_module_url_push_read), params, null, false);
	}

	/** opens the app on the push: AppsBuilderMain reads {id, message} */
	public static Intent getPushIntent(Context context, String pushId, String message) {
		JSONObject push = new JSONObject();
		try {
			push.put("id", pushId);
			push.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(context, AppsBuilderMain.class);
		// The push travels as a JSON string extra.
		intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, push.toString());
		// NEW_TASK since the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** the app's "mailing_list" options: enable, message, message_thx */
	public static JSONObject getMailingListOptions(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json != null ? json.optJSONObject("mailing_list") : null;
	}

	/* ********************************
	 * NAVIGATION
	 * *******************************/

	/** the home page: the root category */
	public static Intent getFirstIntentApp(Activity activity) {
		Intent intent = new Intent(activity, AppsBuilderFragmentActivity.class);
		intent.putExtra("isSecondaryActivity", false);
		intent.putExtra("fragmentClass", AppsBuilderFragmentCategory.class.getCanonicalName());
		// An empty tree is the root category.
		intent.putIntegerArrayListExtra("treeCategory", new ArrayList<Integer>());
		intent.putExtra("home", true);
		return intent;
	}

	/**
	 * The page of the item, by its "type": category (or "dbobjecttype" category, or children), feed, audio, map,
	 * form, action, app, profile; anything else is a web page.
	 */
	public static Fragment getFragment(Activity activity, JSONObject item, ArrayList<Integer> tree) {
		JSONObject option = item.optJSONObject("option");
		if (option == null) {
			option = new JSONObject();
		}
		String type = item.optString("type");
		Bundle args = new Bundle();
		args.putIntegerArrayList("treeCategory", tree);
		args.putBoolean("home", false);
		Fragment fragment;
		// Checked first, so an item with children opens as a category whatever its type.
		if (item.has("child") || type.equalsIgnoreCase("category") || item.optString("dbobjecttype").equalsIgnoreCase("category")) {
			fragment = new AppsBuilderFragmentCategory();
		} else if (type.equalsIgnoreCase("feed")) {
			fragment = new AppsBuilderFragmentFeed();
			// "web" when the option names no feed type.
			args.putString("feedType", option.optString("feedtype", "web"));
		} else if (type.equalsIgnoreCase("audio")) {
			fragment = new AppsBuilderFragmentAudio();
			args.putString("feedType", "audio");
		} else if (type.equalsIgnoreCase("map")) {
			fragment = new AppsBuilderSupportMapFragment();
		} else if (type.equalsIgnoreCase("form")) {
			fragment = new AppsBuilderFragmentContact();
		} else if (type.equalsIgnoreCase("action")) {
			fragment = new AppsBuilderFragmentActionView();
			args.putString("uri", option.optString("uri"));
			args.putString("itype", option.optString("itype"));
			args.putString("sms_body", option.optString("sms_body"));
		} else if (type.equalsIgnoreCase("app")) {
			fragment = new AppsBuilderNoUIFragment();
			args.putString("uri", option.optString("uri"));
			args.putString("market-url", option.optString("market_url"));
		} else if (type.equalsIgnoreCase("profile")) {
			fragment = new UserProfileFragment();
			args.putBoolean("user_profile_edit", false);
		} else {
			fragment = new AppsBuilderFragmentWebView();
			args.putBoolean("webview", true);
		}
		// in the tab layout only categories open in place
		args.putBoolean("tabletContent", !(fragment instanceof AppsBuilderFragmentCategory));
		fragment.setArguments(args);
		return fragment;
	}

	public static void startActivity(Activity activity, Intent intent, boolean finish, boolean animate) {
		startActivity(activity, intent, finish, animate, R.anim.enter, R.anim.exit, 0);
	}

	/** starts the intent (with the flags), animated when asked, finishing the current activity when asked */
	public static void startActivity(final Activity activity, final Intent intent, final boolean finish, final boolean animate,
			final int enterAnim, final int exitAnim, final int flags) {
		// runOnUiThread runs at once on the UI thread and posts from any other, so callers on the
		// request loader thread may use this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flags are added to the caller's intent object itself.
				intent.addFlags(flags);
				activity.startActivity(intent);
				if (animate) {
					// overridePendingTransition must follow startActivity to apply to this
					// transition.
					activity.overridePendingTransition(enterAnim, exitAnim);
				}
				if (finish) {
					activity.finish();
				}
			}
		});
	}

	/** a web page of the url */
	public static Fragment prepareWebViewFragmentUrl(Context context, String url) {
		JSONObject json = new JSONObject();
		try {
			// A "site" option with the url, the shape the web view page reads.
			json.put("option", new JSONObject().put("type", "site").put("url", url));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return prepareWebViewFragment(json);
	}

	/** a web page of the html */
	public static Fragment prepareWebViewFragmentContent(Activity activity, String html) {
		JSONObject json = new JSONObject();
		try {
			// Base64 of the platform charset's bytes; NO_WRAP keeps it on one line.
			json.put("option", new JSONObject().put("txt", Base64.encodeToString(html.getBytes(), Base64.NO_WRAP)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return prepareWebViewFragment(json);
	}

	private static Fragment prepareWebViewFragment(JSONObject json) {
		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		args.putBoolean("home", false);
		args.putString("json", json.toString());
		Fragment fragment = new AppsBuilderFragmentWebView();
		fragment.setArguments(args);
		return fragment;
	}

	/** takes the page out of the history: a secondary page (any page when all) closes */
	public static void clearHistory(Activity activity, boolean all) {
		if (all || isPopupActivity(activity)) {
			activity.finish();
		}
	}

	/** a page opened over the home one */
	public static boolean isPopupActivity(Activity activity) {
		// No extra means not secondary.
		return activity.getIntent().getBooleanExtra("isSecondaryActivity", false);
	}

	public static void share(Activity activity, String title, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/** the video of the html's <video> sources: mp4 first, then 3gp, then the others */
	public static String getVideoUrl(String html) {
		// The first non-null candidate in the parser's order wins; null when there is none.
		for (String url : new HtmlVideoParser(html).getVideoUrls()) {
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/** lets the user pick a picture, or take one saved as fileName; the fragment gets the result */
	public static void showFileChooser(Activity activity, Fragment fragment, String fileName) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the photo straight to this file in the app's
		// external pictures folder.
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)));
		Intent chooser = Intent.createChooser(pick, "Choose a picture");
		// The camera is offered next to the picture pickers in the same chooser.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		// Started from the fragment so the result reaches its onActivityResult.
		fragment.startActivityForResult(chooser, PICTURE_REQUEST);
	}

	/* ********************************
	 * AUTH
	 * *******************************/

	/**
	 * Asks the backend whether the user may see the app (auth options: the app's pageoption.auth) and, when not,
	 * shows the login box; the listener gets SUCCESS, FAILED or null (cancelled).
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, boolean checkAuth) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// getJsonApp must not be null here; only pageoption and auth may be missing.
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption != null ? pageoption.optJSONObject("auth") : null;
		if (auth == null) {
			auth = new JSONObject();
		}
		// No auth options: username and password login.
		String type = auth.optString("type", "userpwd");

		// The box is taken from the given view, then the activity, and only then inflated and
		// styled anew.
		View loginView = view != null ? view.findViewById(R.id.login) : null;
		if (loginView == null) {
			loginView = activity.findViewById(R.id.login);
		}
		if (loginView == null) {
			loginView = inflateLoginView(activity);
			prepareDialogStyle(activity, loginView);
		}
		final View login = loginView;
		final OnABAuthListener authResult = new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// a failed login leaves the box for another try
				if (result != ABResult.FAILED) {
					removeBox(login);
				}
				listener.onAuthListener(result);
			}
		};
		// the app's own check (splash) puts logout in the home menu too; a page's check does not take it out
		app.setButtonLogout(activity, true, checkAuth || app.isButtonMenuLogoutHome(activity));

		// One map goes to both the auth check request and the login job, which adds the fields to
		// it.
		HashMap data = new HashMap();
		Runnable loginRunnable = new LoginRunnable(login, type, app, activity, data, authResult);
		Runnable cancelRunnable = new LoginCancelRunnable(authResult);

		final String facebook = auth.optString("facebook", "");
		// The Facebook button is shown only when the auth options name a Facebook login.
		if (!TextUtils.isEmpty(facebook)) {
			View facebookButton = login.findViewById(R.id.login_facebook);
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(activity, facebook, null, authResult);
				}
			});
		}

		String url = app.getServer() + String.format(activity.getString(R.string.utils_module_url_auth_check),
				AppsBuilderApplication.getAppId(activity));
		// timeout is -1 and registerurl "" when the auth options lack them.
		getRemoteFile(activity, url, data, new AuthCheckListener(activity, auth.optInt("timeout", -1), app, authResult, login,
				type, auth.optString("registerurl", ""), loginRunnable, cancelRunnable), false);
	}

	public static View inflateLoginView(Activity activity) {
		// Inflated without a parent; prepareRunnableAuth adds it full screen.
		return activity.getLayoutInflater().inflate(R.layout.login_view, null);
	}

	/**
	 * Shows the box over the activity's content: OK runs ok (then takes the box away when hideOnOk, else the ok job
	 * hides it), Cancel takes it away and runs cancel.
	 */
	public static void prepareRunnableAuth(final Activity activity, View view, final Runnable ok, final Runnable cancel,
			final boolean hideOnOk) {
		final View login = view.findViewById(R.id.login);
		// A box already on screen is not added again: addView on a view with a parent throws.
		if (login.getParent() == null) {
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(login,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		login.setVisibility(View.VISIBLE);
		// Brought to front so it covers content added after it.
		login.bringToFront();
		login.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftwareKeyboard(activity);
				// Runs before the box is hidden; with hideOnOk false the job hides it, as the
				// login job does through authResult.
				ok.run();
				if (hideOnOk) {
					removeBox(login);
				}
			}
		});
		login.findViewById(R.id.login_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftwareKeyboard(activity);
				// The box goes before cancel runs.
				removeBox(login);
				cancel.run();
			}
		});
	}

	/** a box that is done leaves the screen: the jobs look their fields up in the activity, so the next box must be the only one */
	private static void removeBox(View login) {
		// A box already removed is left alone, so this may be called more than once.
		if (login.getParent() != null) {
			((ViewGroup) login.getParent()).removeView(login);
		}
	}

	/** the box in the app's header colours */
	public static void prepareDialogStyle(Activity activity, View view) {
		// null json: the app's style colours.
		styleDialog(activity, view, null);
	}

	/** the box in the colours of the preview app (its styles from the backend), then the listener */
	public static void prepareDialogPreview(final Activity activity, final View view, final OnJobCompleteListener listener) {
		JSONManager.getStyleAppPreviewJSON(activity, new OnAsyncJSONDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(JSONObject styles) {
				styleDialog(activity, view, styles);
				// FAILED when the styles didn't load; the box is still styled, with the app's
				// colours.
				listener.callback(styles != null ? ABResult.SUCCESS : ABResult.FAILED);
			}
		});
	}

	private static void styleDialog(Activity activity, View view, JSONObject json) {
		int header = getGenericColor(activity, json, "header");
		int title = getGenericColor(activity, json, "header_title");
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setBackgroundColor(header);
		message.setTextColor(title);
		// Both buttons share the header and title colours.
		for (int id : new int[] { R.id.loginButton, R.id.login_cancel }) {
			Button button = (Button) view.findViewById(id);
			button.setBackgroundColor(header);
			button.setTextColor(title);
		}
	}

	/** the push's message; then the app starts as usual */
	public static void prepareDialogPush(final Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the message by OK or by back starts AppsBuilderMain and closes this
					// activity.
					activity.startActivity(new Intent(activity, AppsBuilderMain.class));
					activity.finish();
				}
			})
			.show();
	}

	/** tells the backend and forgets the signed-in user */
	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The Facebook session is closed only when the app signed in through Facebook.
		if (app.getFacebookAuthenticate() && Session.getActiveSession() != null) {
			app.onClickLogout(activity);
		}
		String url = app.getServer() + String.format(activity.getString(R.string.utils_module_url_logout),
				AppsBuilderApplication.getAppId(activity));
		// An empty map, not null, so the logout is a POST with an empty body.
		getRemoteFile(activity, url, new HashMap(), new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData data) {
				// The user is forgotten whatever the backend answers, failure included.
				app.setUserProfile(activity, "");
				// commit writes synchronously; this callback is on the request loader thread.
				activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
					.edit().remove("auth_timeout").commit();
				if (listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		}, false);
	}

	/** asks, logs out and starts the app again */
	public static void confirmLogout(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage("Do you want to log out?")
			.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout(activity, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData data) {
							Intent intent = new Intent(activity, AppsBuilderMain.class);
							// NEW_TASK with CLEAR_TASK drops the whole stack, so back can't return
							// to signed-in pages.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							// Called from the request loader thread; the helper moves it to the UI
							// thread.
							startActivity(activity, intent, true, false);
						}
					});
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/* ********************************
	 * FORMS
	 * *******************************/

	/**
	 * The form of the item (option.formid): one FormItem per field of the backend's form, filled with the user's
	 * data when asked, and a button that checks the required fields and posts them (to the item's feed when it has one).
	 */
	public static View loadSubmitForm(final Activity activity, final JSONObject item, final boolean withUserData) {
		ScrollView scrollView = new ScrollView(activity);
		final TableLayout table = new TableLayout(activity);
		table.setStretchAllColumns(true);
		scrollView.addView(table);
		JSONObject option = item.optJSONObject("option");
		// No option: formid "" is still asked for.
		final String formId = option != null ? option.optString("formid") : "";
		// Feed mode when the option has a url.
		final boolean isFeedMode = option != null && !TextUtils.isEmpty(option.optString("url"));

		JSONManager.getForm(activity, formId, null, new OnAsyncJSONDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(JSONObject result) {
				final JSONObject form = result != null ? result.optJSONObject("form") : null;
				if (form == null) {
					TextView error = new TextView(activity);
					error.setText("The form could not be loaded.");
					table.addView(error);
					return;
				}
				// Stored user data only when asked for.
				JSONObject userdata = withUserData ? result.optJSONObject("userdata") : null;
				JSONArray fields = form.optJSONArray("fields");
				// The activity must be a FragmentActivity; the fields get whatever fragment is in
				// mainContainer, null included.
				Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.mainContainer);
				final ArrayList<FormItem> formItems = new ArrayList<FormItem>();
				// No "fields" array: the form is just its submit button.
				for (int i = 0; fields != null && i < fields.length(); i++) {
					JSONObject field = fields.optJSONObject(i);
					String name = field.optString("name");
					// Stored user data wins over the field's default value.
					String value = userdata != null && userdata.has(name) ? userdata.optString(name) : field.optString("value", "");
					FormItem formItem = new FormItem(activity, field.optString("type"), field.optString("title"), name, value,
							field.optJSONArray("values"), field.optJSONObject("values"), field.optBoolean("required", false),
							item.optJSONObject("style"), i, field.optString("key"));
					formItem.setFragment(fragment);
					table.addView(formItem);
					formItems.add(formItem);
				}

				Button submit = new Button(activity);
				submit.setText(form.optString("submit", "Send"));
				submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSoftwareKeyboard(activity);
						final MessageBar bar = ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true);
						final MessageBar.OnMessageClickListener nothing = new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						};
						JSONObject formDatas = new JSONObject();
						HashMap fileData = new HashMap();
						// Stops at the first invalid field and sends nothing.
						for (FormItem formItem : formItems) {
							if (!formItem.formItemValidate()) {
								bar.show("Please fill in the required fields (*).", "OK", -1, nothing);
								return;
							}
							JSONObject value = formItem.getFormItemJson();
							try {
								if (value != null) {
									// The item's JSON holds the value under its own name; a null
									// JSON adds nothing for that field.
									formDatas.put(formItem.getFormItemName(), value.opt(formItem.getFormItemName()));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (formItem.getFormItemFilePath() != null) {
								// File fields are also sent as files, by their local path.
								fileData.put(formItem.getFormItemName(), formItem.getFormItemFilePath());
							}
						}
						final HttpMultipartRequest request = new HttpMultipartRequest(activity, formDatas, fileData, new HashMap(),
								item, isFeedMode, formId);
						// Its own thread, so the upload does not wait behind the request loader
						// queue.
						new Thread(new Runnable() {
							@Override
							public void run() {
								request.executeSend(new OnAsyncDownloadCompleteListener() {
									@Override
									public void onAsyncDownloadComplete(final DownloadData data) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												boolean failed = false;
												try {
													// Only a JSON answer with "error": true counts as
													// failure.
													failed = new JSONObject(data._result).optBoolean("error", false);
												} catch (JSONException e) {
													// not JSON: the backend took it
												}
												bar.show(failed ? "Sending failed. Please try again."
														: form.optString("message", "Thank you, the form was sent."), "OK", -1, nothing);
											}
										});
									}
								});
							}
						}).start();
					}
				});
				table.addView(submit);
			}
		});
		return scrollView;
	}

	/* ********************************
	 * DEVICES
	 * *******************************/

	/** Google Play services installed */
	public static boolean servicesConnected(Context context) {
		try {
			// Only checks the package is installed, not its version or whether it is enabled.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Bluetooth LE on: listener true; else tells the user and gets false once the message is closed */
	public static void verifyBluetooth(final Activity activity, final OnSuccessListener listener) {
		if (isBluetoothAvailable(activity)) {
			listener.callback(true);
			return;
		}
		// Posted to the UI thread, so this may be called from a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
					.setTitle("Bluetooth not enabled")
					.setMessage("Please enable Bluetooth to receive the messages of the beacons.")
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// false on every dismissal, by OK or by back.
							listener.callback(false);
						}
					})
					.show();
			}
		});
	}

	public static boolean isBluetoothAvailable(Context context) {
		// null on devices without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled()
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** the last known location is within radius (km) of the point */
	public static boolean inArea(Context context, double lat, double lon, double radius) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		try {
			// Enabled providers only; the newest fix among them wins.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
		} catch (SecurityException e) {
			// no location permission
			return false;
		}
		if (last == null) {
			return false;
		}
		float[] distance = new float[1];
		Location.distanceBetween(last.getLatitude(), last.getLongitude(), lat, lon, distance);
		// distanceBetween gives meters, radius is km: radius 0.5 allows up to 500 m.
		return distance[0] <= radius * 1000;
	}

	/** the iBeacon's distance (m) from its calibrated power and the signal */
	public static double calculateDistance(int txPower, double rssi) {
		// 0 means no reading; -1 marks an unknown distance.
		if (rssi == 0) {
			return -1.0;
		}
		// Both are negative dBm, so the ratio is positive: txPower -59, rssi -65 gives about 1.10.
		double ratio = rssi / txPower;
		if (ratio < 1.0) {
			// A signal stronger than calibrated: ratio 0.9 gives 0.9^10, about 0.35 m.
			return Math.pow(ratio, 10);
		}
		// Ratio 1.10 gives 0.89976 × 1.10^7.7095 + 0.111, about 2.0 m.
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	/** the beacon's message; tapping it opens BeaconsDisplay */
	public static void generateIbeaconsNotification(Context context, String message, int beaconId) {
		Intent intent = new Intent(context, BeaconsDisplay.class);
		intent.putExtra("ibeacon", beaconId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The beacon id is the notification id, so a new message for a beacon replaces its last
		// one.
		notify(context, "ibeacon", beaconId, message, intent);
	}

	/** near a beacon with Bluetooth off: tapping opens the Bluetooth settings */
	public static void generateIbeaconsAreaNotification(Context context) {
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Fixed tag and id: one such notice at most, updated in place.
		notify(context, "ibeacon_area", 0, "You are near a beacon: turn Bluetooth on to receive its messages.", intent);
	}

	private static void notify(Context context, String tag, int id, String message, Intent intent) {
		// Request code = id, so each beacon keeps its own PendingIntent, since extras alone don't
		// tell intents apart; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_stat_gcm)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, id, notification);
	}


	// Screen and version

	public static boolean isTablet(Activity activity) {
		// 600 dp smallest width and up counts as a tablet.
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getPixelsFromDips(Activity activity, float dips) {
		// The +0.5 rounds to nearest: 32 dp at density 1.33 is 42.56, so 43 px.
		return (int) (dips * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCream() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static int generateViewId() {
		// View.generateViewId exists from API 17 only.
		return View.generateViewId();
	}

	public static int getScreenOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue value = new TypedValue();
		// 0 when the theme defines no action bar size.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With nothing focused the decor view's token is used.
		View focus = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	// Images

	/** scales the bitmap to the given width, keeping its proportions */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		// Integer math: a 400×300 bitmap scaled to width 200 gets height 150; a width-0 bitmap
		// throws ArithmeticException.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		// null in, null out.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static void setImageView(Activity activity, NetworkImageView imageView, String url) {
		// Server-relative paths get the server prefix.
		if (url.startsWith("/")) {
			url = ((AppsBuilderApplication) activity.getApplication()).getServer() + url;
		}
		imageView.setImageUrl(url, AppsBuilderApplication.getImageLoader(activity));
	}

	// Colours and fonts of the app's style: "<key>_color", "<key>_alpha", "<key>_size", "<key>_font"

	/** "#RRGGBB" with an alpha from 0 to 1; no colour ("#" or null) is transparent */
	public static int getFlatColor(String color, double alpha) {
		// Strings of fewer than 2 characters ("#" from the style) are transparent; other text goes
		// to Color.parseColor, which throws on bad input.
		if (color == null || color.length() < 2) {
			return Color.TRANSPARENT;
		}
		int rgb = Color.parseColor(color);
		// Alpha is scaled and truncated: 0.5 gives 127.
		return Color.argb((int) (alpha * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	/** the style of the page (json) when it has the key, else the app's style */
	private static JSONObject getStyle(Activity activity, JSONObject json, String key) {
		JSONObject style = json != null ? json.optJSONObject("style") : null;
		// The page's style is used only when it has this key's colour; otherwise the app's, for
		// size and font too.
		if (style == null || !style.has(key + "_color")) {
			JSONObject app = AppsBuilderApplication.getJsonApp(activity);
			style = app != null ? app.optJSONObject("style") : null;
		}
		// Never null: an app without a style gives an empty one.
		return style != null ? style : new JSONObject();
	}

	public static int getGenericColor(Activity activity, JSONObject json, String key) {
		JSONObject style = getStyle(activity, json, key);
		if (style.has(key + "_color")) {
			return getFlatColor(style.optString(key + "_color"), style.optDouble(key + "_alpha", 1));
		}
		// Defaults by suffix, checked in this order; any other key gets the header colour.
		if (key.endsWith("title")) {
			return activity.getResources().getColor(R.color.screen_header_title);
		}
		if (key.endsWith("background")) {
			return activity.getResources().getColor(R.color.screen_background);
		}
		return activity.getResources().getColor(R.color.screen_header);
	}

	public static void setFont(Activity activity, TextView textView, JSONObject style, String key) {
		// A given style is used as is, with no fallback to the app's style.
		applyFont(textView, style != null ? style : getStyle(activity, null, key), key, false, false);
	}

	public static void setFont(Activity activity, JSONObject json, TextView textView, String key, boolean bold, boolean forceBlackFont) {
		applyFont(textView, getStyle(activity, json, key), key, bold, forceBlackFont);
	}

	private static void applyFont(TextView textView, JSONObject style, String key, boolean bold, boolean forceBlackFont) {
		if (forceBlackFont) {
			textView.setTextColor(Color.BLACK);
		} else if (style.has(key + "_color")) {
			textView.setTextColor(getFlatColor(style.optString(key + "_color"), style.optDouble(key + "_alpha", 1)));
		}
		if (style.has(key + "_size")) {
			// In sp.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.optInt(key + "_size"));
		}
		if (style.has(key + "_font")) {
			// Typeface by family name; a name the system doesn't know gives the default family.
			textView.setTypeface(Typeface.create(style.optString(key + "_font"), bold ? Typeface.BOLD : Typeface.NORMAL));
		} else if (bold) {
			// No font named: the current face is kept and made bold.
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		}
	}

	/** text size (sp) of the style key, 14 when the style has none */
	public static int getFontSize(Activity activity, String key) {
		return getStyle(activity, null, key).optInt(key + "_size", 14);
	}

	/** distance in km: meters below 1 km */
	public static String getDistanceString(double distance) {
		if (distance < 1) {
			// Locale.US keeps "." as decimal point; the cast truncates, 0.9996 km is "999 m" and
			// 1.24 km is "1.2 km".
			return String.format(Locale.US, "%d m", (int) (distance * 1000));
		}
		return String.format(Locale.US, "%.1f km", distance);
	}

	/** list selector: the header colour when pressed or focused */
	public static Drawable getDrawableSelector(Activity activity, JSONObject json) {
		int color = setOrGetLayoutHeaderColor(activity, null, false, json);
		StateListDrawable selector = new StateListDrawable();
		// States match first to last; the empty state matches everything, so it must stay last.
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));
		selector.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(color));
		selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return selector;
	}

	// Tablet: cell colours from the cell option ("bg_bgcolor", "title_color"), else from the app's style

	public static Drawable getTabletCellBackground(Activity activity, boolean home, JSONObject cell) {
		// "#" stands for no colour set; a real colour is longer than one character.
		if (cell != null && cell.optString("bg_bgcolor", "#").length() > 1) {
			return new ColorDrawable(getFlatColor(cell.optString("bg_bgcolor"), cell.optDouble("bg_bgalpha", 1)));
		}
		return new ColorDrawable(getGenericColor(activity, null, home ? "tablet_home_cell" : "tablet_cell"));
	}

	public static int getTabletTitleColor(Activity activity, boolean home, JSONObject cell) {
		if (cell != null && cell.optString("title_color", "#").length() > 1) {
			return getFlatColor(cell.optString("title_color"), cell.optDouble("title_alpha", 1));
		}
		return getGenericColor(activity, null, home ? "tablet_home_cell_title" : "tablet_cell_title");
	}

	public static int getTabletFeedBackground(Activity activity) {
		return getGenericColor(activity, null, "tablet_feed");
	}

	/** the tablet style of the categories (standard, creative1, creative2, creative_alt, creative_rect, list_sx, list_dx) */
	public static String getTabletLayout(Activity activity, boolean home) {
		JSONObject app = AppsBuilderApplication.getJsonApp(activity);
		JSONObject tablet = app != null ? app.optJSONObject("tablet") : null;
		if (tablet == null) {
			return "standard";
		}
		return tablet.optString(home ? "home_layout" : "layout", "standard");
	}

	/** "horizontal" only when the layout option asks for it and gives the rows the horizontal grid pages by */
	public static String getScrollWithSanityCheck(Activity activity, JSONObject layoutOption) {
		String vertical = activity.getString(R.string.valex_vertical);
		if (layoutOption == null) {
			return vertical;
		}
		String scroll = layoutOption.optString(activity.getString(R.string.layoutmoving), vertical);
		// Horizontal needs a positive row count; 0 or missing rows fall back to vertical.
		if (scroll.equalsIgnoreCase("horizontal") && layoutOption.optInt(activity.getString(R.string.layoutrows), 0) > 0) {
			return "horizontal";
		}
		return vertical;
	}

	// Action bar: the activity's custom view holds the title (title_action_bar)

	public static void setLayoutActionBar(ActionBarActivity activity, boolean home, JSONObject json) {
		ActionBar actionBar = activity.getActionBar();
		// No action bar in the theme: only the title is set.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			// The up arrow only off the home page.
			actionBar.setDisplayHomeAsUpEnabled(!home);
			actionBar.setBackgroundDrawable(new ColorDrawable(setOrGetLayoutHeaderColor(activity, null, home, json)));
		}
		setTitleActionBar(activity, json, home);
	}

	public static void setTitleActionBar(Activity activity, JSONObject json, boolean home) {
		setTitleActionBar(activity, json, null, home);
	}

	/** the title given, else the page's name; neither: the title is cleared */
	public static void setTitleActionBar(Activity activity, JSONObject json, String title, boolean home) {
		if (title == null && json == null) {
			// Both cases are posted to the UI thread.
			activity.runOnUiThread(new ClearActionBarTitleRunnable(activity));
		} else {
			activity.runOnUiThread(new ActionBarTitleRunnable(activity, title, json));
		}
	}

	/** the page's image as the home-as-up icon, then its title */
	public static void setIconTitleActionBar(final Activity activity, final boolean home, final JSONObject json) {
		String image = json != null ? json.optString(activity.getString(R.string.jskey_image_key1), "") : "";
		// The home page never gets an icon.
		if (home || TextUtils.isEmpty(image)) {
			setTitleActionBar(activity, json, home);
			return;
		}
		if (image.startsWith("/")) {
			image = ((AppsBuilderApplication) activity.getApplication()).getServer() + image;
		}
		// Max width and height 0 let Volley keep the image's own size.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(image, new ActionBarIconListener(activity, json, home), 0, 0, null,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed icon still sets the title.
						setTitleActionBar(activity, json, home);
					}
				}));
	}

	/** the bitmap scaled to the action bar's icon size (32dp high) */
	public static BitmapDrawable getMenuIconDrawableForActionBar(Activity activity, Bitmap bitmap) {
		int height = getPixelsFromDips(activity, 32);
		// Width by proportion: a 64×128 bitmap at density 2 gets 64 px height and 32 px width.
		int width = bitmap.getWidth() * height / bitmap.getHeight();
		return new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/** the menu item's icon by name, in the header title colour; no name: the item is hidden */
	public static void setIconMenu(Activity activity, String name, MenuItem item) {
		if (name == null) {
			// Hidden and disabled, so it can't be triggered either.
			item.setVisible(false).setEnabled(false);
			return;
		}
		int icon;
		if (name.equals("credits")) {
			icon = android.R.drawable.ic_menu_info_details;
		} else if (name.equals("update")) {
			icon = android.R.drawable.ic_menu_rotate;
		} else {
			// Any other name gets the share icon.
			icon = android.R.drawable.ic_menu_share;
		}
		// mutate so the tint doesn't reach other users of the same system drawable.
		Drawable drawable = activity.getResources().getDrawable(icon).mutate();
		drawable.setColorFilter(getGenericColor(activity, null, "header2_title"), PorterDuff.Mode.SRC_ATOP);
		item.setIcon(drawable);
	}

	// Loading and content

	/** the loading layout gets the page's background colour, its progress bar the header colour */
	public static void setLayoutLoading(Activity activity, View view, int loadingId, int progressId, JSONObject json) {
		View loading = view.findViewById(loadingId);
		if (loading != null) {
			loading.setBackgroundColor(getGenericColor(activity, json, "background"));
		}
		setProgressHeaderColor(activity, view, progressId, json);
	}

	/** shows one view (fade in) and hides the other (fade out); either may be null */
	public static void showContentAnimation(final Activity activity, final View show, final View hide) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				if (show != null) {
					show.setVisibility(View.VISIBLE);
					show.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
				}
				if (hide != null) {
					hide.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
					hide.setVisibility(View.GONE);
				}
			}
		});
	}

	public static void showFragmentContentAnimation(View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
	}

	/** shows the loading layout (app_loading_content) inside the view */
	public static void showFragmentLoadingAnimation(View view) {
		View loading = view.findViewById(R.id.app_loading_content);
		if (loading != null) {
			showFragmentContentAnimation(loading);
		}
	}

	public static void setProgressHeaderColor(Activity activity, View view, int progressId, JSONObject json) {
		View progress = view.findViewById(progressId);
		if (progress instanceof ProgressBar) {
			int color = setOrGetLayoutHeaderColor(activity, null, false, json);
			ProgressBar bar = (ProgressBar) progress;
			// Either drawable may be missing, depending on the bar's style.
			if (bar.getProgressDrawable() != null) {
				bar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			if (bar.getIndeterminateDrawable() != null) {
				bar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/** the header colour (home: "header", pages: their own "header" else the app's "header2"); sets it on the view when given */
	public static int setOrGetLayoutHeaderColor(Activity activity, View view, boolean home, JSONObject json) {
		JSONObject style = json != null ? json.optJSONObject("style") : null;
		// Home always uses "header"; a page uses "header" only when its own style has it, else
		// "header2", from the app when the page lacks it.
		String key = home || (style != null && style.has("header_color")) ? "header" : "header2";
		int color = getGenericColor(activity, json, key);
		if (view != null) {
			view.setBackgroundColor(color);
		}
		return color;
	}

	/** network error on the message bar; its button runs the job again */
	public static void showMessageNetworkError(final Activity activity, final OnJobCompleteListener retry, String layout) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show(
						activity.getString(R.string.screen_network_error), activity.getString(R.string.screen_retry), -1,
						new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								// SUCCESS is the signal for the caller to run its job again.
								retry.callback(ABResult.SUCCESS);
							}
						});
			}
		});
	}

	public static void showMessageNoContent(final Activity activity) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show(
						activity.getString(R.string.screen_no_content), activity.getString(R.string.screen_ok), -1,
						null);
			}
		});
	}

	// Fragment layout

	/**
	 * The page's background ("background" of its style, "home_background" on the home page: _color and _image,
	 * the image tiled when asked), on the view. Runs on the main thread after the caller returns; once the
	 * background is set (its image loaded or failed) the listener gets SUCCESS. Without a view (a page that makes
	 * its view from its content, the form) the listener gets SUCCESS at once and no background is set.
	 */
	public static void prepareBackgroundLayout(final View view, final Activity activity, final JSONObject json, final boolean home,
			final OnJobCompleteListener listener, final boolean tile, final Fragment fragment) {
		if (view == null) {
			// a page without a layout of its own (the form) builds its view from its content now
			listener.callback(ABResult.SUCCESS);
			return;
		}
		// Posted even from the main thread, so it always runs after the caller returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final View target = view;
				String key = home ? "home_background" : "background";
				JSONObject style = getStyle(activity, json, key);
				String image = style.optString(key + "_image", "");
				if (target != null) {
					// The colour goes on first, so it shows while the image loads and stays if it
					// fails.
					target.setBackgroundColor(getGenericColor(activity, json, key));
				}
				if (target == null || TextUtils.isEmpty(image)) {
					listener.callback(ABResult.SUCCESS);
					return;
				}
				if (image.startsWith("/")) {
					image = ((AppsBuilderApplication) activity.getApplication()).getServer() + image;
				}
				AppsBuilderApplication.getImageLoader(activity).get(image, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
						if (container.getBitmap() == null) {
							// not in the cache: the download answers later
							return;
						}
						// Reached once, when the bitmap is there; the listener is called only then
						// or on error.
						BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), container.getBitmap());
						if (tile) {
							drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						}
						target.setBackground(drawable);
						listener.callback(ABResult.SUCCESS);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed image still reports SUCCESS; the colour stays.
						listener.callback(ABResult.SUCCESS);
					}
				});
			}
		});
	}

	/** the AppsBuilderFragment whose view this is (its clicks and flags) */
	private static AppsBuilderFragment findFragment(Activity activity, View view) {
		// A copy, because the loop appends child fragments to it; they are searched after the
		// top-level ones.
		List<Fragment> fragments = new ArrayList<Fragment>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			// Matched by identity of the fragment's view field.
			if (fragment instanceof AppsBuilderFragment && ((AppsBuilderFragment) fragment).view == view) {
				return (AppsBuilderFragment) fragment;
			}
			// a tab slide page holds its pages in its own manager
			if (fragment != null && fragment.getChildFragmentManager().getFragments() != null) {
				fragments.addAll(fragment.getChildFragmentManager().getFragments());
			}
		}
		// null when no page owns the view; its clicks then have no listener.
		return null;
	}

	/**
	 * Hands the adapter to the page's list or grid (with the option's "header"/"footer" images on a list), or lays
	 * the items out in the horizontal container (tablet style or grid pages). Runs on the main thread after the
	 * caller returns (the adapter has its items by then); the listener gets the result.
	 */
	public static void prepareHeaderFooterAdapter(final Activity activity, final View view, final JSONObject option,
			final AppsBuilderAdapter adapter, final OnJobCompleteListener listener, final String layout) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					// slider and tab slide pages have no items to lay out
					listener.callback(ABResult.SUCCESS);
					return;
				}
				AppsBuilderFragment fragment = findFragment(activity, view);
				adapter.setOptions(option);
				if (option != null) {
					adapter.setCellOptions(option.optJSONObject("cell"));
				}
				// The list id first, then the grid's.
				AbsListView list = (AbsListView) view.findViewById(android.R.id.list);
				if (list == null) {
					list = (AbsListView) view.findViewById(R.id.fragment_grid_content_list);
				}
				// the loading view of the page stays only while there are no items
				View loading = view.findViewById(R.id.fragment_pullToRefresh_container);
				if (list != null) {
					list.setEmptyView(loading);
					if (list instanceof ListView && option != null) {
						// Headers and footers go in before setAdapter, which older ListView
						// versions require.
						addListImage(activity, (ListView) list, option.optString("header", ""), true);
						addListImage(activity, (ListView) list, option.optString("footer", ""), false);
					}
					list.setAdapter(adapter);
					// With no owning fragment the list takes no item clicks.
					list.setOnItemClickListener(fragment);
					listener.callback(ABResult.SUCCESS);
				} else if (isTablet(activity)) {
					// These layouts must have the loading container, else this throws.
					loading.setVisibility(View.GONE);
					adapter.setTabletLayout(activity, view, layout, fragment, listener,
							fragment != null && fragment.isFeeds, fragment != null && fragment.home);
				} else {
					loading.setVisibility(View.GONE);
					adapter.setGridLayout(activity, view, layout, fragment, listener);
				}
			}
		});
	}

	private static void addListImage(Activity activity, ListView list, String url, boolean header) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		NetworkImageView image = new NetworkImageView(activity);
		image.setAdjustViewBounds(true);
		image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		setImageView(activity, image, url);
		if (header) {
			// Not selectable, so taps on the image don't count as item clicks.
			list.addHeaderView(image, null, false);
		} else {
			list.addFooterView(image, null, false);
		}
	}

	/** the tab strip of the tab slide pager in the header colours */
	public static void setBackgroundsTabSlide(Activity activity, View view, JSONObject json) {
		// The pager is the first child of the tab slide container.
		ViewGroup pager = (ViewGroup) ((ViewGroup) view.findViewById(R.id.fragment_layout_tab_slide_content)).getChildAt(0);
		int color = setOrGetLayoutHeaderColor(activity, null, false, json);
		int titleColor = getGenericColor(activity, null, "header2_title");
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only title strips are coloured; the pager's pages are left alone.
			if (pager.getChildAt(i) instanceof PagerTitleStrip) {
				PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(i);
				strip.setBackgroundColor(color);
				strip.setTextColor(titleColor);
				if (strip instanceof PagerTabStrip) {
					((PagerTabStrip) strip).setTabIndicatorColor(titleColor);
				}
			}
		}
	}

	/** the "banners" of the layout option (portrait/landscape lists) in the view's banner containers */
	public static void setBanners(Activity activity, View view, JSONObject layoutOption, Fragment fragment) {
		JSONObject banners = layoutOption != null ? layoutOption.optJSONObject("banners") : null;
		// posted on the view: it runs on the main thread once the view is laid out (web banners use its size)
		view.post(new BannersRunnable(banners, activity, layoutOption, view, fragment));
	}

	/** the app's "adv" ({url, height in dp}) in a web view at the bottom of the page */
	public static void setAdv(Activity activity, View view) {
		JSONObject app = AppsBuilderApplication.getJsonApp(activity);
		JSONObject adv = app != null ? app.optJSONObject("adv") : null;
		// No "adv" or no url: nothing is added.
		if (adv == null || TextUtils.isEmpty(adv.optString("url"))) {
			return;
		}
		String url = adv.optString("url");
		if (url.startsWith("/")) {
			url = ((AppsBuilderApplication) activity.getApplication()).getServer() + url;
		}
		WebView webView = new WebView(activity);
		// No fragment and no option: default cache mode and no chrome client.
		setWebViewOptions(activity, activity, webView, null, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getPixelsFromDips(activity, adv.optInt("height", 50)));
		// view must be a RelativeLayout for this rule to apply.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((ViewGroup) view).addView(webView, params);
		if (!isAppPage(activity, url)) {
			// setWebViewOptions always adds "abInterface"; an ad outside the app's server loses it
			// before loading.
			webView.removeJavascriptInterface("abInterface");
		}
		webView.loadUrl(url);
	}

	/**
	 * JavaScript and DOM storage on, the page's cache option, links in the web view (other schemes to the apps
	 * that open them), the loading view of the fragment cancelled when a page is done, the fragment's chrome client
	 * (progress, file chooser, full screen video) and the "abInterface" JavaScript interface (for the app's own pages).
	 */
	public static void setWebViewOptions(Activity activity, final Activity parentActivity, WebView webView, final Fragment fragment,
			JSONObject option) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		// Cache option on: the cached copy first, the network only when none is cached.
		settings.setCacheMode(option != null && option.optBoolean("cache", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK
				: WebSettings.LOAD_DEFAULT);
		// The interface works on the fragment's view or, without a fragment, the web view itself.
		final ABJavascriptInterface javascriptInterface = new ABJavascriptInterface(activity, fragment != null ? fragment.getView() : webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The "http" prefix also covers https.
				if (url.startsWith("http")) {
					// the "abInterface" only on the app's own pages: another site's script does not reach the app
					if (isAppPage(parentActivity, url)) {
						view.addJavascriptInterface(javascriptInterface, "abInterface");
					} else {
						view.removeJavascriptInterface("abInterface");
					}
					// false lets the web view load the link itself.
					return false;
				}
				try {
					// Other schemes (tel:, mailto:, market:) go to an app that handles them; when
					// none does, the link is only logged.
					parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// true: the web view does not try to load it.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (fragment instanceof AppsBuilderFragmentWebView) {
					((AppsBuilderFragmentWebView) fragment).cancelLoadingView();
				}
			}
		});
		if (fragment != null) {
			webView.setWebChromeClient(new AppsBuilderWebChromeClient(activity, fragment));
		}
		// Added for the first page; each later http link adds or removes it again by host.
		webView.addJavascriptInterface(javascriptInterface, "abInterface");
	}
}
