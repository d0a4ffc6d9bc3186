package com.fenrivio;

public interface AppsBuilderApplication$OnAsyncDownloadQueueCompleteListener {
	public void onAsyncDownloadComplete(Utilities$FileRequestQueue downloadQueue);
}
