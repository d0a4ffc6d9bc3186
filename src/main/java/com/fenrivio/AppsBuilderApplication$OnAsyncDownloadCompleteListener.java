package com.fenrivio;

public interface AppsBuilderApplication$OnAsyncDownloadCompleteListener {
	public void onAsyncDownloadComplete(AppsBuilderApplication$DownloadData data);
}
