/*
 * Plays a feed of audio items through the media player held by the application object, showing the
 * current item's title, description, thumbnail, elapsed and total time and a seek bar. Choosing an
 * item goes through onItemClick, which pauses and resets the player and calls preparePlayer;
 * preparePlayer starts an asynchronous prepare, and onPrepared calls start. start sets up
 * once-per-second display updates, buffering and completion listeners, and an ongoing
 * notification. pause undoes the display updates and the notification, and the nested activity
 * opened from the notification stops the shared player outright.
 */
package com.fenrivio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

@SuppressLint("NewApi")
public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed implements
		MediaController.MediaPlayerControl, FFmpegMediaPlayer.OnPreparedListener {
	
	FFmpegMediaPlayer player;
	SeekBar trackBar;
	/**
	 * Index into items of the track that is loaded; set only by preparePlayer and read by the
	 * next, previous and completion handlers.
	 */
	int trackNumber = 0;

	TextView elapsedTime;
	private TextView title, desc, missingTime;
	private ImageView play, prev, next, thumb, imageSpeaker;

	private String itemPlaying, titleItemPlaying, descItemPlaying,
			thumbItemPlaying;

	private final static int ONE_SECOND = 1000;

	Handler mediaHandler = new Handler();
	/**
	 * Self-reposting display update created by start; it stays null until the first start, which
	 * is why pause checks it before removing it.
	 */
	private Runnable updateTimeMedia;

	private boolean running;

	/**
	 * Reads content, title, description and thumb from the item and shows the last three; a
	 * missing key throws, so the UI keeps the previous item's text.
	 */
	final void prepareItem(int index) {
		try {
			JSONObject item = items.getJSONObject(index);
			itemPlaying = item.getString("content");
			titleItemPlaying = item.getString("title");
			descItemPlaying = item.getString("description");
			thumbItemPlaying = item.getString("thumb");
			title.setText(titleItemPlaying);
			desc.setText(descItemPlaying);
			Utilities.setImageView(getActivity(), (NetworkImageView) thumb,
					thumbItemPlaying);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void preparePlayer(int position) {
		// Positions at or past the end are ignored, so asking for the track after the last one
		// leaves the player reset and silent.
		if (position < items.length()) {
			try {
				trackNumber = position;
				prepareItem(trackNumber);
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(getActivity(),
						Uri.parse(itemPlaying));
				// The listener must be set before prepareAsync, because onPrepared is what calls
				// start.
				player.setOnPreparedListener(this);
				player.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	public void createAudioNotification() {
		Intent notificationIntent;
		notificationIntent = new Intent(getActivity(),
				AppsBuilderAudioService.class);

		// A tap on the notification opens AppsBuilderAudioService, which stops the shared player.
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
				0, notificationIntent, 0);

		NotificationManager nm = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_notification_audio);
		
		builder.setContentTitle(titleItemPlaying).setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification_audio)
				.setLargeIcon(icon)
				.setProgress(100, 1, true);

		Notification n = builder.build();
		// Ongoing and no-clear keep the notification until pause or AppsBuilderAudioService
		// cancels id 0.
		n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		nm.notify(0, n);

	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The player lives in the application object, so it is reset here to drop whatever another
		// screen was playing.
		player = ((AppsBuilderApplication) getActivity().getApplication())
				.getMediaPlayer();
		if (player != null) {
			player.reset();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		feedType = "audio";
		view = super.onCreateView(inflater, container, savedInstanceState);

		thumb = (ImageView) view.findViewById(R.id.audioThumb);
		title = (TextView) view.findViewById(R.id.audioTitle);
		desc = (TextView) view.findViewById(R.id.audioDesc);
		play = (ImageView) view.findViewById(R.id.audioPlay);
		prev = (ImageView) view.findViewById(R.id.audioPrev);
		next = (ImageView) view.findViewById(R.id.audioNext);
		elapsedTime = (TextView) view.findViewById(R.id.audioElapsedTime);
		missingTime = (TextView) view.findViewById(R.id.audioMissingTime);

		trackBar = (SeekBar) view.findViewById(R.id.audioSeekBarProgress);

		// Previous and next buttons are made visible only on tablets.
		if (Utilities.isTablet(getActivity())) {
			prev.setVisibility(ImageView.VISIBLE);
			next.setVisibility(ImageView.VISIBLE);
		}

		trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					this.progress = progress;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (progress != 0) {
					// Divides before multiplying, e.g. duration 245000 ms gives 2450 per percent,
					// so progress 40 seeks to 98000 ms.
					int seek = getDuration() / 100 * progress;
					player.seekTo(seek);
				}
			}
		});

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					pause();
				} else {
					// Position equal to duration means the track has played out, so play starts
					// the list again from the first item.
					if (player.getDuration() != player.getCurrentPosition()) {
						start();
					} else {
						onItemClick(null, null, 0, 0);
					}
				}
			}

		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clamp never goes past items.length(), and preparePlayer ignores that index.
				int position = (trackNumber + 1) > items.length() ? items
						.length() : trackNumber + 1;
				onItemClick(null, null, position, 0);
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (trackNumber - 1) < 0 ? 0 : trackNumber - 1;
				onItemClick(null, null, position, 0);
			}

		});

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Pausing first clears the time updates and the notification of the track being left.
		pause();
		if (player != null) {
			player.reset();
		}
		preparePlayer(position);
	}

	@Override
	public void onPrepared(FFmpegMediaPlayer mp) {
		start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Apps whose playback is paused when the fragment stops
		List<Integer> noPlayOnStop = new ArrayList<Integer>();
		// The listed application ids come from the app_id string resource.
		noPlayOnStop.add(728095);
		noPlayOnStop.add(968271);
		noPlayOnStop.add(916641);
		noPlayOnStop.add(766086);
		
		// Parses app_id as an integer, so a non-numeric id throws here.
		if (noPlayOnStop.contains(Integer.valueOf(getActivity().getResources().getString(R.string.app_id))) && player.isPlaying()) {
			pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the page is gone: its time display stops updating (the player may play on)
		mediaHandler.removeCallbacks(updateTimeMedia);
	}

	@Override
	public void pause() {
		player.pause();
		try {
			running = false;
			play.setImageDrawable(getResources().getDrawable(
					android.R.drawable.ic_media_play));

			if (updateTimeMedia != null) {
				mediaHandler.removeCallbacks(updateTimeMedia);
			}
			NotificationManager nm = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void seekTo(int position) {
		player.seekTo(position);
	}
	
	@Override
	protected void setData() {
		super.setData();
		// Posted so it runs after the view is laid out and the parent has filled items.
		view.post(new Runnable() {			
			@Override
			public void run() {
				Utilities.showContentAnimation(getActivity(), view.findViewById(R.id.feedContainer), null);
				// Shows the first item's details without loading it into the player.
				prepareItem(0);
				
				// Apps that start playing the first track automatically
				List<Integer> playOnStart = new ArrayList<Integer>();
				playOnStart.add(728095);
				playOnStart.add(968271);
				playOnStart.add(916641);
				playOnStart.add(766086);
				
				if (playOnStart.contains(Integer.valueOf(getActivity().getResources().getString(R.string.app_id))) && items.length()>0) {
					onItemClick(null, null, 0, 0);
				}
				
			}
		});
	}

	@Override
	public void start() {
		player.start();
		running = true;
		// Captured once per start, so the update runnable uses the duration as it was when
		// playback began.
		final int duration = getDuration();

		missingTime
				.setText(DateUtils.formatElapsedTime(null, getDuration() / 1000));
		play.setImageDrawable(getResources().getDrawable(
				android.R.drawable.ic_media_pause));

		// Removes the previous runnable so repeated starts do not stack several update loops.
		mediaHandler.removeCallbacks(updateTimeMedia);
		updateTimeMedia = new Runnable() {

			@Override
			public void run() {
				elapsedTime.setText(DateUtils.formatElapsedTime(null,
						getCurrentPosition() / 1000));
				if (duration != 0) {
					// Percentage of the track played, e.g. 98000 ms of 245000 ms gives 40.
					trackBar.setProgress((getCurrentPosition() * 100) / duration);
				}
				mediaHandler.postDelayed(this, ONE_SECOND);
			}

		};

		mediaHandler.postDelayed(updateTimeMedia, ONE_SECOND);

		player.setOnBufferingUpdateListener(new FFmpegMediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
				trackBar.setSecondaryProgress(percent);

			}
		});

		player.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(FFmpegMediaPlayer mp) {
				int track = trackNumber + 1;
				// Always goes to the next index; after the last item preparePlayer does nothing,
				// so playback stops there.
				if (items.length() > trackNumber) {
					onItemClick(null, null, track, 0);
				}
			}
		});

		createAudioNotification();
	}

	/**
	 * An Activity, not a service: it stops the shared player, removes notification 0 and finishes
	 * at once, with no layout of its own.
	 */
	public static class AppsBuilderAudioService extends Activity {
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
}
