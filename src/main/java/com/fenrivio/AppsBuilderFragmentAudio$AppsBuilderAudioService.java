package com.fenrivio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class AppsBuilderFragmentAudio$AppsBuilderAudioService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication application = (AppsBuilderApplication)getApplication();
		application.getMediaPlayer().stop();
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		finish ();
	}
}
