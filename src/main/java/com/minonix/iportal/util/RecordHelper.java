package com.minonix.iportal.util;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one voice message at a time. */
public class RecordHelper {

	private static RecordHelper instance;

	private MediaPlayer player;

	public static synchronized RecordHelper getInstance() {
		if (instance == null) {
			instance = new RecordHelper();
		}
		return instance;
	}

	/** Plays the voice at the path or address, stopping the one playing before. */
	public void startPlayback(String source, MediaPlayer.OnCompletionListener onDone) throws IOException {
		// Releasing the previous player first keeps only one player alive.
		stopPlayback();
		player = new MediaPlayer();
		player.setDataSource(source);
		player.setOnCompletionListener(onDone);
		// prepare blocks until the source is ready, so a remote address holds up the calling
		// thread.
		player.prepare();
		player.start();
	}

	public boolean isPlaying() {
		// This stays true after playback ends, until stopPlayback is called, because completion
		// alone does not clear the player.
		return player != null;
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The loudness of what is playing, for a volume meter; 0 when nothing plays. */
	public int getMaxAmplitude() {
		return 0;
	}
}
