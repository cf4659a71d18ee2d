/*
 * Plays live audio through one lazily created AudioTrack that streams 16-bit mono PCM at 8 kHz.
 * The track plays only for the handle last passed to start; writes and stops from any other handle
 * are ignored.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays one camera's live audio at a time: the PCM that the SDK hands over for the started handle.
 */
public class AudioPlayer {
	static final int SAMPLE_RATE = 8000;

	private AudioTrack track = null;
	private int handle = 0;

	public synchronized void start(int deviceHandle) {
		if (track == null) {
			// Twice the platform minimum is used as the track's buffer, which gives the stream
			// some slack.
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
			track.play();
		}
		// If start is called with another handle while the track exists, that handle takes over
		// the same track.
		handle = deviceHandle;
	}

	public synchronized void stop(int deviceHandle) {
		// A stop from a handle that is not the current one leaves playback running.
		if (track == null || handle != deviceHandle) return;
		track.stop();
		track.release();
		track = null;
		handle = 0;
	}

	public synchronized void write(int deviceHandle, byte[] pcm, int length) {
		if (track != null && handle == deviceHandle) track.write(pcm, 0, length);
	}
}
