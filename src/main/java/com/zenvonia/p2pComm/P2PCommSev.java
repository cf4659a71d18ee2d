package com.zenvonia.p2pComm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DbManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The P2P service: it holds a registered CamDevice for each stored camera, plays the audio the SDK
 * hands over and sends talk audio to the cameras that talk. The SDK calls onAudioData,
 * onRecordEvent and onAlarmEvent with a device handle.
 */
public class P2PCommSev extends Service {
	/**
	 * Set in onCreate and null again after onDestroy.
	 */
	private static P2PCommSev instance = null;

	public final AudioPlayer audioPlayer = new AudioPlayer();
	public final TalkSender talkSender = new TalkSender(this);
	/**
	 * Guarded by its own monitor. TalkSender walks this list under the same lock.
	 */
	public final List devices = new ArrayList();

	public static P2PCommSev getInstance() { return instance; }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// getCams returns rows in _id order, so cameras are registered in the order they were
		// stored.
		Iterator it = DbManager.getInstance(this).getCams().iterator();
		while (it.hasNext()) register((BeanCam) it.next());
	}

	@Override
	public void onDestroy() {
		instance = null;
		synchronized (devices) {
			Iterator it = devices.iterator();
			while (it.hasNext()) ((CamDevice) it.next()).disconnect();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	/**
	 * A device is registered before it joins the list, so lookups never see it unregistered.
	 */
	private CamDevice register(BeanCam cam) {
		CamDevice device = new CamDevice(cam);
		device.registerDevice();
		synchronized (devices) { devices.add(device); }
		return device;
	}

	/** Stores a new camera and returns its registered device. */
	public CamDevice addCamera(BeanCam cam) {
		// Stored first, so the camera has its row ID before its CamDevice is built.
		DbManager.getInstance(this).addCam(cam);
		return register(cam);
	}

	/**
	 * The first match wins, and the result is null when nothing matches.
	 */
	public CamDevice findDeviceById(int camId) {
		synchronized (devices) {
			for (Object o : devices) if (((CamDevice) o).matchesId(camId)) return (CamDevice) o;
		}
		return null;
	}

	public CamDevice findDeviceByUid(String uid) {
		synchronized (devices) {
			for (Object o : devices) if (((CamDevice) o).matchesUid(uid)) return (CamDevice) o;
		}
		return null;
	}

	/**
	 * SDK callbacks use this lookup. An event for an unknown handle is dropped.
	 */
	public CamDevice findDeviceByHandle(int handle) {
		synchronized (devices) {
			for (Object o : devices) if (((CamDevice) o).matchesDeviceHandle(handle)) return (CamDevice) o;
		}
		return null;
	}

	/** PCM audio (16 bit, 8 kHz, mono) from a camera. */
	public void onAudioData(int handle, byte[] pcm, int length) {
		// AudioPlayer drops data for any handle it was not started for.
		audioPlayer.write(handle, pcm, length);
	}

	/** Progress (tag1 of tag2) or end (nError 2) of the recording at filePath. */
	public void onRecordEvent(int handle, int nError, String filePath, int tag1, int tag2) {
		CamDevice device = findDeviceByHandle(handle);
		if (device != null) device.onRecordEvent(handle, nError, filePath, tag1, tag2);
	}

	/** An alarm raised by the camera of that handle. */
	public void onAlarmEvent(int handle, int nError) {
		CamDevice device = findDeviceByHandle(handle);
		if (device != null) device.markAlarmTriggered(nError);
	}
}
