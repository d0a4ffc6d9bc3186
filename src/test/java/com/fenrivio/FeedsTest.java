package com.fenrivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class FeedsTest extends AppDriver {

	@Test
	public void explore() throws Exception {
		final Activity news = WebPagesTest.page("News");
		try {
			waitForText(news, "Members evening");
		} finally {
			System.err.println("EXPLORE news " + texts(news));
		}
		WebPagesTest.tap(news, "New tea & coffee corner");
		final Activity item = next(news);
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.err.println("EXPLORE item " + texts(item));
		final WebView web = (WebView) item.findViewById(R.id.webMain);
		System.err.println("EXPLORE web " + web);
		if (web != null) {
			ShadowWebView s = shadowOf(web);
			System.err.println("EXPLORE url=" + s.getLastLoadedUrl());
			if (s.getLastLoadDataWithBaseURL() != null) System.err.println("EXPLORE data " + s.getLastLoadDataWithBaseURL().data);
		}
	}

	@Test
	public void exploreAudio() throws Exception {
		final Activity audio = WebPagesTest.page("Podcast");
		try {
			waitForText(audio, "Noon");
		} finally {
			System.err.println("EXPLORE audio " + texts(audio));
		}
	}
}
