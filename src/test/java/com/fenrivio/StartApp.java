package com.fenrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stub backend, then AppsBuilderMain as a user starts it, following each
 * screen it opens, printing the texts on each screen and saving a screenshot of the last one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppDriver {

	@Test
	public void run() throws Exception {
		Activity screen = start(AppsBuilderMain.class, new Intent(app(), AppsBuilderMain.class));
		print(screen);
		while (true) {
			Intent intent = null;
			// Up to 100 rounds of idling plus 30 ms sleeps, so at least 3 s pass before the walk
			// decides no screen follows.
			for (int i = 0; i < 100 && intent == null; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				intent = shadowOf(app()).getNextStartedActivity();
				Thread.sleep(30);
			}
			// An intent without a component names no activity to open, so the walk ends there, as
			// it does on no intent.
			if (intent == null || intent.getComponent() == null) break;
			screen = open(intent);
			print(screen);
		}
		View root = screen.getWindow().getDecorView().getRootView();
		// A root of 0 × 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	static void print(Activity screen) throws Exception {
		// 60 rounds: 3 s of looper time (60 × 50 ms) and at least 1.8 s of real time.
		for (int i = 0; i < 60; i++) {
			// lets the screen's downloads and animations run their course
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen));
	}
}
