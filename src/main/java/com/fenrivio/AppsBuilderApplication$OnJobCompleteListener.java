package com.fenrivio;

public interface AppsBuilderApplication$OnJobCompleteListener {
	public void callback(AppsBuilderApplication$ABResult result);
}
