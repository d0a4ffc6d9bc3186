package com.fenrivio;

public interface AppsBuilderApplication$OnABAuthListener {
	public void onAuthListener(AppsBuilderApplication$ABResult result);
}
