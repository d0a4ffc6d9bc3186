package com.fenrivio;

public enum AppsBuilderApplication$ABResult {
	SUCCESS, FAILED
}
