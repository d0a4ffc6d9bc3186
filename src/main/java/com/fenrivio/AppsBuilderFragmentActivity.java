/*
 * Hosts one support fragment per activity: its class comes from the "fragmentClass" extra and all
 * the intent extras become its arguments. The "isSecondaryActivity" extra decides whether the up
 * button shows, which logout rule the menu follows, and what up does. The activity lazily creates
 * a single pull-to-refresh attacher and hands it out, and it keeps a web chrome client until a
 * file chooser result comes back. Credits and profile open as new secondary instances of this same
 * activity.
 */
package com.fenrivio;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.Session;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class AppsBuilderFragmentActivity extends ActionBarActivity {

	private PullToRefreshAttacher pullToRefreshAttacher;
	private AppsBuilderWebChromeClient webChromeClient;
	private boolean isSecondaryActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// A missing extra means false, which is the home page.
		isSecondaryActivity = getIntent().getBooleanExtra("isSecondaryActivity", false);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(isSecondaryActivity);
		}

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			// the extras are the fragment's arguments
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("fragmentClass"), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment).commit();
		}
	}

	public PullToRefreshAttacher getPullToRefreshAttacher(JSONObject json) {
		// Created on the first call, then the same instance is returned every time.
		if (pullToRefreshAttacher == null) {
			pullToRefreshAttacher = new PullToRefreshAttacher(this);
		}
		return pullToRefreshAttacher;
	}

	/**
	 * The client must be set before the chooser returns; it is cleared after one result.
	 */
	public void setCallback(AppsBuilderWebChromeClient webChromeClient) {
		this.webChromeClient = webChromeClient;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AppsBuilderWebChromeClient.FILECHOOSER_REQUEST_CODE && webChromeClient != null) {
			// A cancelled pick or empty data yields a null uri, so the client still gets its
			// answer.
			Uri uri = (data == null || resultCode != RESULT_OK) ? null : data.getData();
			webChromeClient.activityResult(uri);
			// Cleared so a later result with the same code does not reach a finished chooser.
			webChromeClient = null;
		}
		// Every result is forwarded to an active Facebook session, chooser results included.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// added here, after the fragments have built (and cleared) the menu
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		// Secondary pages follow the logout button flag, the home page follows the home-menu flag.
		boolean logout = isSecondaryActivity ? app.getButtonLogoutEnabled(this) : app.isButtonMenuLogoutHome(this);
		// Removed first because this runs on each menu preparation; otherwise the items would be
		// added repeatedly.
		menu.removeItem(AppsBuilderApplication.MENU_LOGOUT);
		menu.removeItem(AppsBuilderApplication.MENU_PROFILE);
		if (app.enabledUserProfile(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		if (logout) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();

		if (id == R.id.menu_credits) {
			Fragment fragment = Utilities.prepareWebViewFragmentUrl(this, app.getServer() + getString(R.string.utils_module_url_credits));
			Intent intent = new Intent(this, AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			// Only the class name and arguments travel in the intent; the new activity
			// instantiates its own fragment.
			intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(this, intent, false, false);
			return true;
		} else if (id == R.id.menu_update_app) {
			// demo apps: load the app again from the start
			Intent intent = new Intent(this, AppsBuilderMain.class);
			// Clearing the task leaves the reloaded app as the only activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return true;
		} else if (id == AppsBuilderApplication.MENU_LOGOUT) {
			Utilities.confirmLogout(this);
			return true;
		} else if (id == AppsBuilderApplication.MENU_PROFILE) {
			Intent intent = new Intent(this, AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());
			Utilities.startActivity(this, intent, false, false);
			return true;
		} else if (id == android.R.id.home) {
			// Up just closes this page, returning to the one beneath it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
