package com.fenrivio;

public interface AppsBuilderApplication$OnSuccessListener {
	public void callback(boolean success);
}
