/*
 * Records microphone audio to an .m4a file in an app-named folder on external storage, lets the
 * user play it back, and returns the file's Uri to the calling activity. One click handler tells
 * the three buttons apart: start toggles recording, and stopping prepares a MediaPlayer on the
 * same file so the play button can use it. The fields isRecording, recorder, player and audioFile
 * carry state between clicks. audioFile is created once per activity, so each new recording
 * overwrites the same file.
 */
package com.fenrivio.Other;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenrivio.AppsBuilderApplication;
import com.fenrivio.R;
import com.fenrivio.Utilities;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class AudioRecorder extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	private ImageButton startRecording, playRecording, finishButton;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private boolean isRecording;
	private File audioFile;
	private String LOG_TAG = "AudioRecorder";
	private ProgressBar progressBar;
	private String mediaStorageDir;

	@Override
	public void onClick(View v) {
		// Finishing during a recording first runs the start button's stop branch, so the file is
		// closed before its Uri is returned.
		if (v == finishButton) {
			if (isRecording) {
				onClick(startRecording);
			}
			Intent returnIntent = new Intent();
			// audioFile becomes non-null as soon as a start attempt reaches file creation, even if
			// prepare then fails; only when no start got that far does the caller get
			// RESULT_CANCELED.
			if (audioFile != null) {
				returnIntent.setData(Uri.fromFile(audioFile));
				setResult(RESULT_OK, returnIntent);
			} else {
				setResult(RESULT_CANCELED, returnIntent);
			}
			finish();
		} else if (v == startRecording) {
			if (!isRecording) {
				try {
					// The flag is set before setup, and both catch blocks clear it, so the next
					// tap tries to start again.
					isRecording = true;
					progressBar.setVisibility(View.VISIBLE);
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

					// MediaRecorder needs this order: source, then output format, then encoder,
					// then output file, then prepare and start.
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					File dir = new File(mediaStorageDir + "audio");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The name is fixed on the first recording, e.g. Captured_<millis>.m4a, and
					// later recordings reuse it.
					if (audioFile == null) {
						String captured = "Captured";

						audioFile = new File(dir, captured + "_" + System.currentTimeMillis() + ".m4a");
					}
					recorder.setOutputFile(audioFile.getAbsolutePath());

					recorder.prepare();
					recorder.start();
					playRecording.setEnabled(false);
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "IllegalStateException on MediaRecorder.prepare");
					isRecording = false;
					progressBar.setVisibility(View.GONE);
					recorder.release();
				} catch (IOException e1) {
					Log.e(LOG_TAG, "IOException on MediaRecorder.prepare");
					isRecording = false;
					progressBar.setVisibility(View.GONE);
					recorder.release();
				}
			} else {
				progressBar.setVisibility(View.GONE);
				isRecording = false;
				try {
					recorder.stop();
					recorder.release();
					if (player != null) {
						player.release();
					}
					// A new player is built for each finished recording and the old one is
					// released, so playback reads the newly written file; prepare runs
					// synchronously.
					player = new MediaPlayer();
					player.setOnCompletionListener(this);
					player.setDataSource(audioFile.getAbsolutePath());
					player.prepare();
					playRecording.setEnabled(true);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Illegal Argument to MediaPlayer.setDataSource");
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Illegal State in MediaPlayer.setDataSource");
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException in MediaPalyer.setDataSource");
				}
			}
		} else if (v == playRecording) {
			// Pausing and seeking to 0 acts as stop-and-rewind; recording is disabled while
			// playback runs.
			if (!player.isPlaying()) {
				playRecording.setImageResource(android.R.drawable.ic_media_pause);
				player.start();
				startRecording.setEnabled(false);
			} else {
				playRecording.setImageResource(android.R.drawable.ic_media_play);
				player.pause();
				player.seekTo(0);
				startRecording.setEnabled(true);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playRecording.setEnabled(true);
		startRecording.setEnabled(true);
		playRecording.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After a normal stop the recorder was already released in the toggle branch, so it is
		// released here only while a recording is still running.
		if (isRecording) {
			recorder.release();
		}
		if (player != null) {
			player.release();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_layout);

		setTitle(getResources().getString(R.string.app_name) + " " + "Audio Recorder");

		// The trailing slash lets "audio" be appended directly, giving <external storage>/<app
		// name>/audio.
		mediaStorageDir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/";

		startRecording = (ImageButton) findViewById(R.id.start_recording);
		playRecording = (ImageButton) findViewById(R.id.play);
		finishButton = (ImageButton) findViewById(R.id.ok_button);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);

		startRecording.setOnClickListener(this);
		playRecording.setOnClickListener(this);
		finishButton.setOnClickListener(this);

		// Play stays disabled until a recording has been stopped and its player prepared.
		playRecording.setEnabled(false);
		isRecording = false;
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(AudioRecorder.this);
		Utilities.setLayoutLoading(this, findViewById(android.R.id.content), R.id.layout_loading, 0, jsonApp);
	}
}
