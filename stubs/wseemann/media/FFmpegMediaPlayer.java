// Stand-in for FFmpegMediaPlayer: every call is handed on to the platform android.media.MediaPlayer.
package wseemann.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class FFmpegMediaPlayer {

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private Uri source;

	/**
	 * Plays only the formats and protocols the platform player supports, unlike FFmpegMediaPlayer,
	 * which decodes with its bundled FFmpeg libraries.
	 */
	public void setDataSource(Context context, Uri uri) throws IOException {
		mediaPlayer.setDataSource(context, uri);
		source = uri;
	}

	public void setAudioStreamType(int streamType) {
		mediaPlayer.setAudioStreamType(streamType);
	}

	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		mediaPlayer.stop();
	}

	public void reset() {
		mediaPlayer.reset();
		source = null;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	/** 0 while there is nothing to play (idle), as the native player answers */
	public int getDuration() {
		return source == null ? 0 : mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		mediaPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared(FFmpegMediaPlayer.this);
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		mediaPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(FFmpegMediaPlayer.this);
			}
		});
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		mediaPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(FFmpegMediaPlayer.this, percent);
			}
		});
	}

	public interface OnPreparedListener {
		void onPrepared(FFmpegMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(FFmpegMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
	}
}
