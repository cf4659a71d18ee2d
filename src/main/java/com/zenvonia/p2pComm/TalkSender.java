/*
 * Streams the microphone to the cameras on one background thread. Each loop reads a buffer and
 * then scans the service's device list under its lock, sending the buffer to every device whose
 * isTalking is true. The thread ends after the first read that finds no talking device, so start
 * must be called again after talking resumes.
 */
package com.zenvonia.p2pComm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone on its own thread and sends each buffer to every device that talks; it
 * ends when none talks.
 */
public class TalkSender implements Runnable {
	private final P2PCommSev service;
	private Thread thread = null;

	TalkSender(P2PCommSev service) {
		this.service = service;
	}

	public synchronized void start() {
		// At most one recording thread runs; a start while it is alive does nothing.
		if (thread != null && thread.isAlive()) return;
		thread = new Thread(this, "TalkSender");
		thread.start();
	}

	public void run() {
		int size = AudioRecord.getMinBufferSize(AudioPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioPlayer.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buffer = new byte[size];
		try {
			record.startRecording();
			while (true) {
				int n = record.read(buffer, 0, buffer.length);
				boolean talking = false;
				synchronized (service.devices) {
					for (Object o : service.devices) {
						CamDevice device = (CamDevice) o;
						if (!device.isTalking()) continue;
						talking = true;
						// A read can return 0 or a negative error code, so only positive counts
						// are sent, but a talking device still keeps the loop alive.
						if (n > 0) device.sendTalkAudio(buffer, n);
					}
				}
				// Ends only after a full read, so one buffer is always recorded before the thread
				// stops.
				if (!talking) break;
			}
		} finally {
			// The recorder is released even if a send throws.
			record.stop();
			record.release();
		}
	}
}
