/*
 * Tests of feed pages and the podcast audio player. Pages are opened with helpers shared from
 * WebPagesTest, and the feed requests are checked through AppDriver's backend, which records every
 * request body it gets per endpoint. The audio tests register each track's duration with
 * ShadowMediaPlayer and then step the main looper's clock, so playback, elapsed time and track
 * changes happen without real waiting. All audio tests use the one media player held by the
 * application.
 */
package com.fenrivio;

import static com.fenrivio.WebPagesTest.SERVER;
import static com.fenrivio.WebPagesTest.loadedData;
import static com.fenrivio.WebPagesTest.page;
import static com.fenrivio.WebPagesTest.tap;
import static com.fenrivio.WebPagesTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import wseemann.media.FFmpegMediaPlayer;

public class FeedsTest extends AppDriver {

	static String lastFeedRequest() {
		// The last body sent to the feed_data endpoint, or "" when there was none; callers parse
		// it as JSON.
		List<String> asked = backend.received("feed_data");
		return asked.isEmpty() ? "" : asked.get(asked.size() - 1);
	}

	static String imageUrl(View image) {
		// Reads the image view's private mUrl field by reflection to get the URL it loads.
		return ReflectionHelpers.getField(image, "mUrl");
	}

	static void touch(View view, int action, float y) {
		// One event at x = 10 whose event time and down time are both now; the callers send the
		// sequence down, move, up themselves.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void feedsFetchedDirectlyGetNoSignedInUser() throws Exception {
		// A signed-in user is set before the fetch.
		AuthTest.ab().setUserProfile(app(), "{\"username\":\"ada\",\"token\":\"t1\"}");
		final List<String> users = new ArrayList<String>();
		// Port 0 lets the system pick a free port. The handler records the user and token headers,
		// then answers 404 with no body.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			users.add(x.getRequestHeaders().getFirst("X-AB-User") + " " + x.getRequestHeaders().getFirst("X-AB-Token"));
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		other.start();
		try {
			final boolean[] done = {false};
			String[] urls = {"http://127.0.0.1:" + other.getAddress().getPort() + "/feed.xml"};
			Utilities.getData(start(Activity.class, null), null, urls, null, "json", frq -> done[0] = true);
			waitFor("the feed", () -> done[0]);
			// Both headers were absent, so a feed taken straight from another host carries no
			// user.
			assertEquals("[null null]", users.toString());
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void feedPageListsItsItemsAndRefreshesOnAPull() throws Exception {
		Activity news = page("News");
		waitForText(news, "Members evening");
		List<String> texts = texts(news);
		assertTrue(texts.toString(), texts.contains("Spring opening hours"));
		assertTrue(texts.toString(), texts.contains("From March we open one hour earlier, every day but Sunday."));
		// The feed request carries the page id, the pid and the feed's URL.
		JSONObject asked = new JSONObject(lastFeedRequest());
		assertEquals("1234", asked.getString("id"));
		assertEquals("301", asked.getString("pid"));
		assertEquals(SERVER + "/files/news.xml", asked.getString("url"));
		ListView list = (ListView) news.findViewById(android.R.id.list);
		// The first item row comes after any header views.
		View first = list.getChildAt(list.getHeaderViewsCount());
		assertEquals(SERVER + "/files/img/news-1.png", imageUrl(first.findViewById(R.id.image)));

		// a pull down from the top loads the feed again
		int loads = backend.received("feed_data").size();
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_MOVE, 5 + list.getHeight() * 0.8f);
		touch(list, MotionEvent.ACTION_UP, 5 + list.getHeight() * 0.8f);
		assertEquals(loads + 1, backend.received("feed_data").size());
	}

	@Test
	public void failedFeedShowsTheNoContentMessage() throws Exception {
		AppsBuilderFragmentActivity home = home();
		// With the backend stopped, the feed fails and the page falls back to its no-content
		// message.
		backend.stop();
		try {
			tap(home, "News");
			waitForText(next(home), "No content available");
		} finally {
			backend = null;
		}
	}

	@Test
	public void itemOpensInTheSliderThatSwipesAndSharesTheCurrentItem() throws Exception {
		Activity news = page("News");
		tap(news, "New tea & coffee corner");
		Activity slider = next(news);
		assertTrue(loadedData(web(slider)).data.contains("<h2>New tea &amp; coffee corner</h2>"));
		((ViewPager) WebPagesTest.find(slider.getWindow().getDecorView(), ViewPager.class)).setCurrentItem(2); // a swipe
		// The slider now shows the item at index 2.
		assertTrue(loadedData(web(slider)).data.contains("Members meet on the last Tuesday"));

		assertTrue(shadowOf(slider).getOptionsMenu().findItem(R.id.action_custom_0).isVisible());
		shadowOf(slider).clickMenuItem(R.id.action_custom_0);
		// The share action starts a chooser, which wraps the send intent in EXTRA_INTENT.
		Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Members evening", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SERVER + "/files/page.html#members", send.getStringExtra(Intent.EXTRA_TEXT));

		// a feed that forbids sharing
		Activity links = page("Links");
		tap(links, "Visit us");
		// This feed forbids sharing, so its slider hides the share item.
		assertFalse(shadowOf(next(links)).getOptionsMenu().findItem(R.id.action_custom_0).isVisible());
	}

	/**
	 * The names of the podcast's track files under /files/audio/.
	 */
	static final String[] TRACKS = {"dawn", "noon", "dusk"};

	/** the podcast page, its tracks known to the media player (three seconds each) */
	static Activity podcast() throws Exception {
		for (String track : TRACKS) {
			// MediaInfo(3000, 0) gives each track a duration of 3000 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(SERVER + "/files/audio/" + track + ".wav")), new MediaInfo(3000, 0));
		}
		Activity audio = page("Podcast");
		waitForText(audio, "Dusk");
		return audio;
	}

	static FFmpegMediaPlayer player() {
		return ((AppsBuilderApplication) app()).getMediaPlayer();
	}

	static String playing(final Activity audio) throws Exception {
		waitFor("a track playing", new Condition() {
			public boolean holds() {
				return player().isPlaying();
			}
		});
		// Once the player is playing, the title view names the current track.
		return ((TextView) audio.findViewById(R.id.audioTitle)).getText().toString();
	}

	static void seconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void audioPlayerPlaysChangesTracksAndStopsFromItsNotification() throws Exception {
		Activity audio = podcast();
		assertEquals("Dawn", ((TextView) audio.findViewById(R.id.audioTitle)).getText().toString());
		assertEquals("An A at 440 Hz to start the day.", ((TextView) audio.findViewById(R.id.audioDesc)).getText().toString());
		assertEquals(SERVER + "/files/img/podcast.png", imageUrl(audio.findViewById(R.id.audioThumb)));

		audio.findViewById(R.id.audioPlay).performClick();
		assertEquals("Dawn", playing(audio));
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(((android.widget.ImageView) audio.findViewById(R.id.audioPlay)).getDrawable()).getCreatedFromResId());
		// At the start, all 3 s of the track remain.
		assertEquals("00:03", ((TextView) audio.findViewById(R.id.audioMissingTime)).getText().toString());
		seconds(1);
		assertEquals("00:01", ((TextView) audio.findViewById(R.id.audioElapsedTime)).getText().toString());
		SeekBar bar = (SeekBar) audio.findViewById(R.id.audioSeekBarProgress);
		// After 1 of 3 seconds, the progress is 1000 / 3000 of 100, which is 33.
		assertEquals(33, bar.getProgress());
		// paused, a drag of the seek bar to its middle
		audio.findViewById(R.id.audioPlay).performClick();
		// Progress 50 out of 100 on a 3000 ms track seeks to 1500 ms, and the seek is applied when
		// tracking stops.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, player().getCurrentPosition());

		audio.findViewById(R.id.audioNext).performClick();
		assertEquals("Noon", playing(audio));
		audio.findViewById(R.id.audioPrev).performClick();
		assertEquals("Dawn", playing(audio));
		tap(audio, "Noon");
		assertEquals("Noon", playing(audio));
		// When the track ends, the next one in the feed starts on its own.
		seconds(3); // the end of the track
		assertEquals("Dusk", playing(audio));

		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// Opening the notification's content intent stops the player and removes the notification.
		open(shadowOf(shown.contentIntent).getSavedIntent());
		assertFalse(player().isPlaying());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void tracksStayWithinTheFeedAndFeedAnswersAreParsed() throws Exception {
		Activity audio = podcast();
		audio.findViewById(R.id.audioPrev).performClick(); // before the first: the first
		assertEquals("Dawn", playing(audio));
		tap(audio, "Dusk");
		assertEquals("Dusk", playing(audio));
		audio.findViewById(R.id.audioNext).performClick(); // after the last: the player stops
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player().isPlaying());
		assertEquals("Dusk", ((TextView) audio.findViewById(R.id.audioTitle)).getText().toString());
		audio.findViewById(R.id.audioPlay).performClick(); // play again: from the first
		assertEquals("Dawn", playing(audio));
		tap(audio, "Dusk");
		assertEquals("Dusk", playing(audio));
		seconds(3); // the end of the last track
		assertFalse(player().isPlaying());

		// JSONManager.getFeed: no url, an answer that is no feed, the page id before the option's pid
		final JSONObject[] answer = new JSONObject[1];
		String[][] cases = {
			{"{\"option\":{\"url\":\"\"}}", null},
			{"{\"option\":{\"url\":\"http://localhost:1/none.xml\"}}", "{\"infos\":{},\"items\":[]}"},
			{"{\"page_id\":\"77\",\"option\":{\"url\":\"" + SERVER + "/files/audio.xml\",\"pid\":\"3\"}}", "Noon"},
		};
		for (final String[] c : cases) {
			// The pending marker tells a listener that has not yet been called apart from one
			// called with null.
			answer[0] = new JSONObject("{\"pending\":true}");
			JSONManager.getFeed(audio, new JSONObject(c[0]), null, new AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener() {
				public void onAsyncDownloadComplete(JSONObject result) {
					answer[0] = result;
				}
			});
			waitFor("the feed of " + c[0], new Condition() {
				public boolean holds() {
					return answer[0] == null || !answer[0].has("pending");
				}
			});
			// An empty URL gives null, and an unreachable one gives an empty feed. When page_id is
			// present, the request's pid is 77 from page_id, not 3 from the option.
			if (c[1] == null) {
				assertNull(answer[0]);
			} else {
				assertTrue(answer[0].toString(), answer[0].toString().contains(c[1]));
			}
		}
		assertEquals("77", new JSONObject(lastFeedRequest()).getString("pid"));
	}
}
