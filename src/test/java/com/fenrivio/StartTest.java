/*
 * Start tests: with the stub backend running, home shows its categories and welcome text. With it
 * stopped, AppsBuilderMain ends on the loading error, and backend is set to null even on failure.
 */
package com.fenrivio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppDriver {

	@Test
	public void startOpensHomeWithTheAppsCategories() throws Exception {
		AppsBuilderFragmentActivity home = home();
		waitForText(home, "Layouts");
		assertTrue(texts(home).contains("Welcome"));
	}

	@Test
	public void startWithoutBackendEndsOnTheErrorMessage() throws Exception {
		backend.stop();
		try {
			Activity main = start(AppsBuilderMain.class, new Intent(app(), AppsBuilderMain.class));
			waitForText(main, "Error Loading the App!!");
		} finally {
			backend = null;
		}
	}
}
