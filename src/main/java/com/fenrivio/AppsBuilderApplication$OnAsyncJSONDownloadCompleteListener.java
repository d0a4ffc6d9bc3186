package com.fenrivio;

import org.json.JSONObject;

public interface AppsBuilderApplication$OnAsyncJSONDownloadCompleteListener {
	public void onAsyncDownloadComplete(JSONObject jobOutput);
}
