// Stand-in for appcompat-v7's ActionBar: each call goes to the platform action bar of the
// activity (getActionBar()); without one (a theme with no action bar) the calls do nothing.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

	private final Activity activity;

	ActionBar(Activity activity) {
		this.activity = activity;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		android.app.ActionBar bar = activity.getActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(showTitle);
		}
	}

	public void setHomeAsUpIndicator(int resId) {
		android.app.ActionBar bar = activity.getActionBar();
		if (bar != null) {
			bar.setHomeAsUpIndicator(resId);
		}
	}

	public void setHomeAsUpIndicator(Drawable indicator) {
		android.app.ActionBar bar = activity.getActionBar();
		if (bar != null) {
			bar.setHomeAsUpIndicator(indicator);
		}
	}

	public boolean isShowing() {
		android.app.ActionBar bar = activity.getActionBar();
		return bar != null && bar.isShowing();
	}

	public int getHeight() {
		android.app.ActionBar bar = activity.getActionBar();
		return bar != null ? bar.getHeight() : 0;
	}
}
