package com.fenrivio;

public interface AppsBuilderApplication$ABSwipeToRefreshListener {
	public abstract void onRefresh();
}
