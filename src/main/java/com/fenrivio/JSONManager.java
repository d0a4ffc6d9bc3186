/*
 * Fetches app info, feeds, forms, styles and external URL content from the app server through
 * Utilities.getData. Each queued download is turned into JSON or raw text for a listener. Every
 * method builds its URLs from the application's server address and string resources. In the queue
 * callback it looks up each result by the exact URL string it was queued under. When content is
 * missing or cannot be parsed, the listener gets null or a fallback object.
 */
package com.fenrivio;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.fenrivio.Utilities.FileRequestQueue;
import com.fenrivio.Utilities.QueueData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager
{
	public static void getAppJSON(Activity activity, final OnAsyncJSONDownloadCompleteListener listener)
	{
		AppsBuilderApplication aba = (AppsBuilderApplication) activity.getApplication();
		
		final String sStylesUrl;
		final String sInfosUrl;
		String sUrl;
		
		// Demo apps use a different resource path. Both paths are formatted with the app id and
		// share the /styles and /infos suffixes added below.
		if (AppsBuilderApplication.isDemoApp()) {
			sUrl = aba.getServer() + String.format(activity.getString(R.string.utils_module_url_app_demodata),AppsBuilderApplication.getAppId(activity));
		} else {
			sUrl = aba.getServer() + String.format(activity.getString(R.string.utils_module_url_app_infosdata),AppsBuilderApplication.getAppId(activity));
		}
		
		sStylesUrl = sUrl+"/styles";
		sInfosUrl = sUrl+"/infos";
		
		String url[] = {sStylesUrl,sInfosUrl};
		
		Utilities.getData(activity, null, url, null, "json", new OnAsyncDownloadQueueCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(FileRequestQueue frq) {
				HashMap queue = frq.getQueue();
				
				String infos = null;
				String styles = null;
				try
				{
					// A URL with no queue entry makes getContent throw. The catch below then
					// leaves that string null, which sends the flow to the offline branch.
					QueueData qdinfos = (QueueData) queue.get(sInfosUrl);
					infos = qdinfos.getContent();
					QueueData qdstyles = (QueueData) queue.get(sStylesUrl);
					styles = qdstyles.getContent();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				// The styles' images array and style object are copied into the infos object. If
				// either key is missing or either text is not JSON, infosObj is reset to null. The
				// finally block still calls the listener exactly once.
				if ((infos != null) && (styles != null)) {
					JSONObject infosObj = null;
					JSONObject stylesObj = null;
					try {
						infosObj = new JSONObject(infos);
						stylesObj = new JSONObject(styles);
						infosObj.putOpt("images", stylesObj.getJSONArray("images"));
						infosObj.putOpt("style", stylesObj.getJSONObject("style"));
					} catch (JSONException e) {						
						e.printStackTrace();
						infosObj = null;
					}
					finally {
						listener.onAsyncDownloadComplete(infosObj);
					}
				} else {
					// no answer (offline): the app JSON saved by the last start, or the one unpacked from the cache, if it is this app's
					JSONObject saved = AppsBuilderApplication.getJsonApp(activity);
					// optInt gives 0 for a missing id, so a saved JSON without a matching id is
					// never used and the listener gets null.
					listener.onAsyncDownloadComplete(saved != null && saved.optInt("id") == AppsBuilderApplication.getAppId(activity) ? saved : null);
				}
			}
		});
	}
	
	public static void getFeed(Activity activity, JSONObject item, HashMap params, final AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener listener) {
		try {
			final String url = ((AppsBuilderApplication) activity.getApplication()).getServer()+activity.getString(R.string.utils_module_url_feedsubmission_data);
			
			// A new map is made only when none is given. Otherwise the caller's map itself gets
			// the id and pid entries.
			if (params == null) {
				params = new HashMap();
			}
			
			params.put("id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
			
			JSONObject option = item.getJSONObject("option");
			String pageId;
			if (item.has("page_id")) {
				pageId = item.optString("page_id");
			}
			else {
				pageId = option.optString("pid","");
			}
			if (!TextUtils.isEmpty(pageId)) {
				params.put("pid",pageId);
			}
			// An empty option url ends the request at once with null, and nothing is downloaded.
			if (TextUtils.isEmpty(option.optString("url"))) {
				listener.onAsyncDownloadComplete(null);
			} else {
				final String[] dlList = {option.getString("url")};
				Utilities.getData(activity, url, dlList, params, "json", new AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(FileRequestQueue frq) {
						HashMap queue = frq.getQueue();
						QueueData qdItems = (QueueData) queue.get(dlList[0]);
						String itemsString = qdItems.getContent();
						JSONObject itemsObject = null;
						try {
							// Null content becomes "" so the parse fails and the empty feed
							// {"infos":{},"items":[]} is returned instead of null.
							if (itemsString == null) {
								itemsString = "";
							}
							itemsObject = new JSONObject(itemsString);
							
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								itemsObject = new JSONObject("{\"infos\":{},\"items\":[]}");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						finally {
							listener.onAsyncDownloadComplete(itemsObject);
						}
					}
				
				});
			}
			
		} catch (Exception e) {
			// Any earlier failure, such as an item without an "option" object, reports null to the
			// listener.
			e.printStackTrace();
			listener.onAsyncDownloadComplete(null);
		}
	}
	
	public static void getForm(Activity activity, String formId, HashMap params, final OnAsyncJSONDownloadCompleteListener listener) {
		// A null activity gets a null result right away, because the server and resources come
		// from it.
		if (activity == null) {
			listener.onAsyncDownloadComplete(null);
			return;
		}
		AppsBuilderApplication aba = (AppsBuilderApplication) activity.getApplication();
		String sFormUrl = aba.getServer() + String.format(activity.getString(R.string.utils_module_url_formular),formId);
		String sFormDataUrl = aba.getServer() + String.format(activity.getString(R.string.utils_module_url_formular_userdata),formId);

		if (params == null) {
			params = new HashMap();
		}
		params.put("id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
		try {

			// The form definition and the user's saved data are fetched together and matched by
			// these two URLs.
			final String url[] = {sFormUrl,sFormDataUrl};
			Utilities.getData(activity, null, url, params, "form", new OnAsyncDownloadQueueCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(FileRequestQueue frq) {
					HashMap queue = frq.getQueue();
					
					QueueData qdform = (QueueData) queue.get(url[0]);
					QueueData qdudata = (QueueData) queue.get(url[1]);

					String form = qdform.getContent();
					String udata = qdudata.getContent();

					// Each part is parsed on its own, and a part that fails stays null. putOpt
					// skips null values, so a fetched form with empty user data gives
					// {"form":{...}} with no "userdata" key.
					if (form == null) {
						form = "";
					}
					if (udata == null) {
						udata = "";
					}
					JSONObject result = new JSONObject();
					JSONObject oForm = null;
					JSONObject oUdata = null;

					try {
						oForm = new JSONObject(form);
					} catch (JSONException e) {						
						e.printStackTrace();
					}
					
					try
					{
						oUdata = new JSONObject(udata);
					}
					catch(JSONException e2 )
					{
						e2.printStackTrace();
					}

					try {						
						result.putOpt("form", oForm);
						result.putOpt("userdata",oUdata);
					} catch (Exception e1) {						
						e1.printStackTrace();
					}	
					// The listener always gets an object here, which may be empty when neither
					// part parsed.
					listener.onAsyncDownloadComplete(result);
				}
			});
		} catch (Exception e) {			
			e.printStackTrace();
		}

	}
	
	/**
	 * Uses the preview id resource instead of the app id and fetches only the styles.
	 */
	public static void getStyleAppPreviewJSON(Activity activity, final OnAsyncJSONDownloadCompleteListener listener)
	{
		AppsBuilderApplication aba = (AppsBuilderApplication) activity.getApplication();
		final String sStylesUrl;
		String sUrl;
		
		//Download style only for the preview mode
		sUrl = aba.getServer() + String.format(activity.getString(R.string.utils_module_url_app_infosdata),activity.getString(R.string.app_preview_id));
		
		sStylesUrl = sUrl+"/styles";
		
		String url[] = {sStylesUrl};
		
		Utilities.getData(activity, null, url, null, "json", new OnAsyncDownloadQueueCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(FileRequestQueue frq) {
				HashMap queue = frq.getQueue();
				
				String styles = null;
				try
				{
					QueueData qdstyles = (QueueData) queue.get(sStylesUrl);
					styles = qdstyles.getContent();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				// The styles object is passed on as it is. Text that is not JSON yields null
				// through the finally block.
				if (styles != null) {
					JSONObject stylesObj = null;
					try {
						stylesObj = new JSONObject(styles);
					} catch (JSONException e) {						
						e.printStackTrace();
					}
					finally {
						listener.onAsyncDownloadComplete(stylesObj);
					}
				} else {
					listener.onAsyncDownloadComplete(null);
				}
			}
		});
	}

	public static void getUrlMap(Activity activity, String sUrl, final OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication aba = (AppsBuilderApplication) activity.getApplication();
		final String url = aba.getServer()+activity.getString(R.string.utils_module_url_get_external);
		final String[] dlList = {sUrl};
		// The remote URL is queued with the external-content address and the "maps" type. The raw
		// text, which may be null, is wrapped in a DownloadData.
		Utilities.getData(activity, url, dlList, null, "maps", new OnAsyncDownloadQueueCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(FileRequestQueue frq) {
				HashMap queue = frq.getQueue();
				QueueData qdMap = (QueueData) queue.get(dlList[0]);
				String mapData = qdMap.getContent();
				AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
				result._result = mapData;
				listener.onAsyncDownloadComplete(result);
			}
		});
	}

	/**
	 * Same as getUrlMap but with the "content" type.
	 */
	public static void getUrlContent(Activity activity, String sUrl, final OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication aba = (AppsBuilderApplication) activity.getApplication();
		final String url = aba.getServer()+activity.getString(R.string.utils_module_url_get_external);
		final String[] dlList = {sUrl};
		Utilities.getData(activity, url, dlList, null, "content", new OnAsyncDownloadQueueCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(FileRequestQueue frq) {
				HashMap queue = frq.getQueue();
				QueueData qdContent = (QueueData) queue.get(dlList[0]);
				String content = qdContent.getContent();
				AppsBuilderApplication.DownloadData result = new AppsBuilderApplication.DownloadData();
				result._result = content;
				listener.onAsyncDownloadComplete(result);
			}
		});
	}
}
