package com.zenvonia.p2pComm;

import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DbManager;
import com.zenvonia.p2pComm.tools.ImagePathStore;

import java.io.File;

/**
 * Downloads one SD-card recording: the camera plays the file and the SDK records it to the media
 * record's local path. The SDK's events give the progress and the end.
 */
public class RecordTask {
	final CamDevice device;
	final BeanMediaRec rec;
	public int progress = 0;
	public int total = 0;

	public RecordTask(CamDevice device, BeanMediaRec rec) {
		this.device = device;
		this.rec = rec;
	}

	/**
	 * Stores an unfinished download record (type 2) for the SD file, in the camera's folder. The
	 * local name keeps the SD folders ("/20240303/0800.h264" gives "20240303_0800.h264"), so each
	 * SD file has its own local file.
	 */
	public static BeanMediaRec createMediaRec(CamDevice device, P2PDataRecFileItem item) {
		// The record is stored unfinished and gets its row ID from addMediaRec; stop and
		// onRecordEvent need that ID.
		File folder = new ImagePathStore(AppHolder.appContext).getFolder(device.getUid());
		String path = new File(folder, item.NamePath.replaceAll("^/+", "").replace('/', '_')).getPath();
		BeanMediaRec rec = new BeanMediaRec(device.getCamId(), 2, item.NamePath, path, false);
		DbManager.getInstance(AppHolder.appContext).addMediaRec(rec);
		return rec;
	}

	public void start() {
		// Playback of the SD file starts at offset 0. Then that device's stream is recorded to the
		// local path.
		nvcP2PComm.playDevSDCardRecFile(device.getDeviceHandle(), rec.getName(), 0);
		nvcP2PComm.recordP2PDeviceStart(device.getDeviceHandle(), rec.getPath());
	}

	/** Ends the download and drops its unfinished record. */
	public void stop() {
		// Recording stops before playback does.
		nvcP2PComm.recordP2PDeviceStop(device.getDeviceHandle());
		nvcP2PComm.stopDevSDCardRecFilePlay(device.getDeviceHandle());
		// Only the database row goes; the partly written local file stays.
		DbManager.getInstance(AppHolder.appContext).deleteMediaRec(rec);
	}

	/**
	 * The paths must match exactly, as strings.
	 */
	public boolean matchesPath(String path) {
		return rec.getPath().equals(path);
	}

	/**
	 * Progress is stored on every event. Only nError 2 stops the recording and marks the record
	 * finished, and the task is not removed here.
	 */
	public void onRecordEvent(String filePath, int nError, int tag1, int tag2) {
		progress = tag1;
		total = tag2;
		if (nError == 2) {
			nvcP2PComm.recordP2PDeviceStop(device.getDeviceHandle());
			rec.setFinished(true);
			DbManager.getInstance(AppHolder.appContext).setMediaRecFinished(rec);
		}
	}
}
