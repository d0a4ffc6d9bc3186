package com.fenrivio;

public enum AppsBuilderApplication$ABMode {
	DEMO, RELEASE, PUSH
}
