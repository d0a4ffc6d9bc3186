/*
 * Base for the app's Robolectric tests. Before each test it starts the stub backend once on port
 * 18088, clears the application's static state, grants storage and location permissions and turns
 * Bluetooth LE on. Tests then drive screens with start, open, next and home. They poll for results
 * with waitFor, which idles the main looper so results posted by background work get delivered.
 * texts and waitForText read the visible text of a window's view tree.
 */
package com.fenrivio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsbuilder.backend.StubBackend;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as a user would: the stub backend on this machine, AppsBuilderMain, the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

	/**
	 * Kept across tests and started only when null, so a test that stops it must also set it to
	 * null for resetApp to start a new one.
	 */
	static StubBackend backend;

	/**
	 * A polled check for waitFor; it may throw while its state is not ready yet, and a throw
	 * counts as not holding.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void resetApp() throws Exception {
		// Started lazily so the port is bound once; the data directory is resolved against the
		// working directory.
		if (backend == null) {
			backend = StubBackend.start(18088, new File("stubs/backend-data"));
		}
		// the app keeps its JSON, mode and image queue in static fields: a new run starts without them
		for (String name : new String[] {"jsonApp", "mImageLoader", "mImageCache", "requestImgQueue"}) {
			setStatic(AppsBuilderApplication.class, name, null);
		}
		// APP_ID and demo go back to 0 and false too, so a value one test set does not reach the
		// next.
		setStatic(AppsBuilderApplication.class, "APP_ID", 0);
		setStatic(AppsBuilderApplication.class, "demo", false);
		grantPermissions();
		// the device has Bluetooth LE, switched on
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * Writes a static field by reflection, private ones included; the null target is only valid
	 * for static fields, and a primitive field such as APP_ID gets the boxed value unboxed.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the user taps Allow */
	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** idles the main looper until the condition holds (background work posts its results there) */
	static void waitFor(String what, Condition condition) throws Exception {
		// Waits up to 20 seconds of wall-clock time, sleeping 30 ms between tries; each try first
		// idles the main looper so runnables posted from other threads run before the check.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// An exception from the condition means only "not yet"; it is dropped, so the
				// timeout message names just what was awaited.
				if (condition.holds()) return;
			} catch (Exception e) {
				// not there yet
			}
			// The deadline is checked after a try, so a condition that holds right at the deadline
			// still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(30);
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup() runs create, start, postCreate, resume and visible, so the activity is returned
		// already on screen.
		return controller.setup().get();
	}

	/** the screen the activity starts next, built as Android would */
	static Activity next(final Activity from) throws Exception {
		// A one-element array lets the anonymous Condition pass the found intent back out.
		final Intent[] intent = new Intent[1];
		waitFor("a started activity", new Condition() {
			public boolean holds() {
				// getNextStartedActivity removes the intent from the application's queue, so each
				// started activity is taken once and a later call sees the one after it.
				intent[0] = shadowOf(from.getApplication()).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		return open(intent[0]);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		// The activity class comes from the intent's explicit component, so the intent must name
		// one.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** the home screen: AppsBuilderMain, the splash, then the first page */
	static AppsBuilderFragmentActivity home() throws Exception {
		AppsBuilderMain main = start(AppsBuilderMain.class, new Intent(app(), AppsBuilderMain.class));
		// The cast fails the test unless the splash goes on to AppsBuilderFragmentActivity.
		return (AppsBuilderFragmentActivity) next(main);
	}

	/**
	 * Texts are gathered depth-first in child order from the decor view; buttons count too, being
	 * TextViews.
	 */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so nothing under a GONE or INVISIBLE
		// group is read; empty texts are skipped.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	static void waitForText(final Activity activity, final String text) throws Exception {
		waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Condition() {
			public boolean holds() {
				// Matches by substring, so a longer message that contains the text also counts.
				for (String t : texts(activity)) if (t.contains(text)) return true;
				return false;
			}
		});
	}
}
