/*
 * Builds a multipart POST of file and text fields, sends it to a server URL on the calling thread,
 * and hands the response text to a listener. One constructor takes ready-made params and a URL.
 * The other derives the URL from the application's server plus a form or feed-submission path. It
 * then merges the text fields with page and feed details and turns everything into params through
 * prepareSend. executeSend posts whatever params the constructor left in place, so it is called
 * after construction.
 */
package com.fenrivio;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest {
	private final String LOG_TAG = "HttpMultipartRequest";
	private Activity activity = null;
	private String sUrl = null;
	private RequestParams fileParams = null;
	
	public HttpMultipartRequest(Activity a, RequestParams data, String url) {
		activity = a;
		fileParams = data;
		sUrl = url;
	}

	public HttpMultipartRequest(Activity a, JSONObject formDatas, HashMap fileData, HashMap textData, JSONObject pageInfos, boolean isFeedMode, String formCode) {
		activity = a;
		AppsBuilderApplication aba = (AppsBuilderApplication) a.getApplication();
		if (isFeedMode) {
			sUrl = ((AppsBuilderApplication) a.getApplication()).getServer()+a.getString(R.string.utils_module_url_feedsubmission_data);
		} else {
			sUrl = ((AppsBuilderApplication) a.getApplication()).getServer()+a.getString(R.string.utils_module_url_formular_data)+formCode;
		}
	
		// The text map is copied, so the caller's map is not changed when pid, id, url and
		// formdatas are added.
		HashMap params = new HashMap(textData);
		
		if(isFeedMode)
		{
			JSONObject option = pageInfos.optJSONObject("option");
			String pageId = "";
			// page_id on the page info wins over option.pid. An empty id from either source adds
			// no pid field.
			if (pageInfos.has("page_id"))
			{
				pageId = pageInfos.optString("page_id");
			}
			else
			{
				pageId = option.optString("pid","");
			}
			
			if (!TextUtils.isEmpty(pageId)) {
				params.put("pid",pageId);
			}
			if (TextUtils.isEmpty(option.optString("url"))) {
				return;
			}
			else
			{
				params.put("id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
				try {
					String url = option.getString("url");
					// A relative link gets the server prefix, so "/feed/1" becomes server +
					// "/feed/1". Uri.encode then escapes ":" and "/" as well, so the whole link
					// travels as one field value.
					if (url.startsWith("/")) {
						url=(aba.getServer()+url);
					}
					url = Uri.encode(url);
					params.put("url",url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		// The form values go as a single text field holding their JSON text.
		params.put("formdatas", formDatas.toString());
		prepareSend(fileData, params);
	}
	
	
	/**
	 * File entries are added as file parts and text entries as plain fields. A path whose file
	 * cannot be found is left out of the request with no error. Every value in both maps must be a
	 * String, or the cast throws ClassCastException.
	 */
	private void prepareSend(HashMap fileData, HashMap textData) {
		fileParams = new RequestParams();
		
		Iterator<String> it = fileData.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String path = (String) fileData.get(key);
			
			File f = new File(path);
			try {
				fileParams.put(key, f);
			} catch (FileNotFoundException e) { 
			}
		}
		
		it = textData.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = (String) textData.get(key);
			fileParams.put(key, value);
		}
	}

	public InputStream executeSend(final OnAsyncDownloadCompleteListener listener) {
		SyncHttpClient client =  new SyncHttpClient();
		// The client retries up to 3 times, and 30000 ms is the timeout for each attempt.
		client.setMaxRetriesAndTimeout(3,30000);
		client.setEnableRedirects(true);
		Map<String, String> abHeaders = Utilities.getGenericAppsBuilderHeaders(activity, false);
		for (Map.Entry<String, String> header : abHeaders.entrySet()) {
			// A header with an empty name or an empty value is not sent.
			if (!(TextUtils.isEmpty(header.getKey()) || TextUtils.isEmpty(header.getValue()))) {
				client.addHeader(header.getKey(), header.getValue());
			}
		}
		client.setUserAgent(System.getProperty("http.agent"));
		client.post(sUrl, fileParams, new AsyncHttpResponseHandler() {
			// One DownloadData per request is shared by both callbacks.
			AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				result._result = new String(responseBody);
				listener.onAsyncDownloadComplete(result);
			}
			
			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBody,
					Throwable error) {
				// On failure the listener gets a fixed JSON error body instead of the server's
				// reply, so it always receives parseable text.
				result._result = "{\"error\":true}";
				listener.onAsyncDownloadComplete(result);
				
			}
		});
		// The response reaches the caller only through the listener, and this method always
		// returns null.
		return null;
	}

}
