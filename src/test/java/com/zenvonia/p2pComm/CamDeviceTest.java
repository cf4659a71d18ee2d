/*
 * Runs each feature of CamDevice through a real P2PCommSev under Robolectric. Before each test a
 * camera is stored and the service is created, which registers the camera. The test then drives
 * the device and checks results both through its getters and through the nvcP2PComm.Camera state
 * behind its handle. startService can be called again mid-test to check what survives a restart.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DbManager;
import com.zenvonia.p2pComm.tools.ImagePathStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Each job run through the service, against the SDK stand-in's simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class CamDeviceTest {
	/**
	 * Static, so each new test instance gets its own UID, such as ABCDE-1 and then ABCDE-2.
	 */
	static int cams = 0;
	final String UID = "ABCDE-" + (++cams);
	P2PCommSev service;
	CamDevice dev;
	nvcP2PComm.Camera cam;
	DbManager db;

	@Before
	public void start() {
		db = DbManager.getInstance(AppHolder.appContext);
		// Stored before the service starts, because P2PCommSev.onCreate registers only the cameras
		// already in the database.
		db.addCam(new BeanCam(UID, "Door", "admin", "1234", 2));
		startService();
	}

	void startService() {
		service = Robolectric.buildService(P2PCommSev.class).create().get();
		// Looks the device up by the lower-cased UID; because the next line dereferences the
		// result, the test needs this lookup to succeed.
		dev = service.findDeviceByUid(UID.toLowerCase());
		cam = nvcP2PComm.camera(dev.getDeviceHandle());
		dev.refreshStatus();
	}

	/**
	 * Returns the item it adds, so a caller can set a field in the same expression.
	 */
	static <T> T add(List list, T item) { list.add(item); return item; }

	static P2PDataSchItem sch(int id, int timer, int mask) {
		P2PDataSchItem s = new P2PDataSchItem();
		s.SchID = id; s.SchTimer = timer; s.SchMask = mask;
		return s;
	}

	@Test
	public void camerasAndStatus() {
		assertSame(dev, service.findDeviceById(dev.getCamId()));
		assertEquals("Online", dev.getStatusText());
		assertEquals(1, cam.pushMsg);
		CamDevice.showOnlineUsers = true;
		// Adds a second camera with the same UID, after which the first device is expected to
		// report two users.
		CamDevice other = service.addCamera(new BeanCam(UID, "Door 2", "admin", "1234", 0));
		assertEquals("Online,2 Users(P2P)", dev.getStatusText());
		CamDevice.showOnlineUsers = false;
		assertSame(other, service.findDeviceByHandle(other.getDeviceHandle()));
		CamDevice shortUid = service.addCamera(new BeanCam("AB12", "x", "admin", "1", 0));
		// A four-character UID is expected to get no handle, an empty status, and a relay check
		// result of 1.
		assertEquals(0, shortUid.getDeviceHandle());
		assertEquals("", shortUid.getStatusText());
		assertFalse(shortUid.hasDeviceError());
		assertEquals(1, shortUid.checkRelayConnect());
		assertTrue(dev.reconnectDevice());
		// With status 3 and error 4, both the error text and the status are expected to read
		// "Device offline".
		cam.status = 3;
		cam.lastError = 4;
		assertTrue(dev.hasDeviceError());
		assertEquals("Device offline", dev.getLastErrorText());
		assertEquals("Device offline", dev.getStatusText());
		assertTrue(dev.closeDeviceConnection());
		dev.reset();
		assertEquals(0, dev.getDeviceHandle());
		assertFalse(dev.isDeviceOnline());
	}

	@Test
	public void liveViewAndTalk() throws Exception {
		final int[] played = new int[1];
		// Adds up the bytes every AudioTrack writes, so audio can be checked as played or not.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
		assertTrue(dev.requestLiveMedia(true, true));
		assertEquals(3, cam.liveMode);
		service.onAudioData(dev.getDeviceHandle(), new byte[320], 320);
		assertEquals(320, played[0]);
		assertTrue(dev.setTalking(true));
		// Polls for up to 2 s (200 × 10 ms) for the TalkSender thread to send something.
		for (int i = 0; i < 200 && cam.talkBytes == 0; i++) Thread.sleep(10);
		assertTrue(cam.talkBytes > 0);
		assertTrue(dev.requestLiveMedia(true, false));
		assertEquals(5, cam.liveMode);
		assertTrue(dev.isTalking());
		service.onAudioData(dev.getDeviceHandle(), new byte[320], 320);
		// With liveMode 5, the second 320 bytes must not be played, so the total stays at 320.
		assertEquals(320, played[0]);
		assertTrue(dev.setTalking(false));
		assertFalse(dev.isTalking());
		dev.disconnect();
		assertFalse(dev.isLiveActive());
		assertEquals(0, cam.liveMode);

		assertTrue(dev.setLiveResolution(640, 480));
		// 0x028001E0 is 640 << 16 | 480, the width in the high half and the height in the low
		// half.
		assertEquals(0x028001E0, cam.mediaCmds.get(4));
		dev.refreshMediaType();
		assertEquals(480, dev.mediaType.vdFrame_Height);
		assertFalse(dev.setAudioLevel(101));
		assertTrue(dev.setAudioLevel(100));
		assertFalse(dev.setMediaLevel6(-1));
		assertTrue(dev.sendMediaFlags(false, true));
		assertEquals(2, cam.mediaCmds.get(8));
		assertTrue(dev.setVideoEncodeResolution(1280, 720, 3));
		assertEquals((1280 << 16) | 720, cam.encodeSize);
		assertTrue(dev.switchToDirectLink());
		assertEquals(1, dev.getLinkMode());
		assertEquals(1, dev.checkRelayConnect());
	}

	@Test
	public void ptz() {
		assertTrue(dev.sendPtzCommand(3, 15));
		// 0x000F0003 packs the parameter 15 in the high half and the command 3 in the low half.
		assertEquals(0x000F0003, cam.mediaCmds.get(9));
		assertTrue(dev.setPtzSpeed(5));
		dev.refreshMediaType();
		assertEquals(5, dev.getPTZSpeed());
		cam.status = 0;
		dev.refreshStatus();
		// After status 0 is refreshed, the PTZ speed is expected to fall back to 2.
		assertEquals(2, dev.getPTZSpeed());
	}

	@Test
	public void recordingSnapshotAndThumbnail() {
		File rec = new File(AppHolder.appContext.getFilesDir(), "live.mp4");
		assertTrue(dev.startRecording(rec.getPath()));
		assertTrue(dev.isRecording() && rec.isFile());
		dev.stopRecording();
		assertFalse(dev.isRecording());
		String thumb = new ImagePathStore(AppHolder.appContext).getImagePath(UID);
		assertTrue(dev.takeSnapshot(thumb));
		// Restarting the service reloads the stored camera, so the new device reads the saved
		// snapshot as a 160×120 thumbnail.
		startService();
		assertEquals(160, dev.getThumbnail().getWidth());
		assertEquals(120, dev.getThumbnail().getHeight());
	}

	@Test
	public void alarms() {
		cam.alarmConfig.SupportEmail = 1;
		assertTrue(dev.requestAlarmConfig() && dev.readAlarmConfig());
		assertTrue(dev.supportsEmail());
		assertTrue(dev.setAlarmOptions(3, 30, (byte) 2, 1, true, 50, true, true, false, 4, true, false, true, true));
		assertEquals(3, cam.alarmConfig.MoveDetLevel);
		assertEquals(1, cam.alarmConfig.AlarmSCH);
		assertEquals(1, cam.alarmConfig.GasAlmOpened);
		assertTrue(dev.setPirAlarmEnabled(true));
		assertTrue(dev.readAlarmConfig() && dev.isPirAlarmEnabled());
		cam.alarmValue.ALMTYPE = 10;
		cam.alarmValue.ALMValue = 35;
		assertTrue(dev.readAlarmValue());
		cam.alarmValue.ALMTYPE = 3;
		cam.alarmValue.ALMValue = 99;
		// A reading of type 3 must leave pm25Value at the 35 taken from the type 10 reading.
		dev.readAlarmValue();
		assertEquals(35, dev.pm25Value);
		service.onAlarmEvent(dev.getDeviceHandle(), 1);
		assertEquals("Online, Alarm", dev.getStatusText());
		dev.clearAlarm();
		assertEquals("Online", dev.getStatusText());
		assertEquals(0, cam.alarmValue.ALMTYPE);
		// The row is inserted directly so that registerDevice has to pass the newest alarm IDs, 17
		// and 900, to the camera.
		db.getWritableDatabase().execSQL("INSERT INTO alarm_recs (cam_id, rec_id, sev_id) VALUES (" + dev.getCamId() + ", 17, 900)");
		dev.registerDevice();
		assertEquals(17, cam.lastRecId);
		assertEquals(900, cam.lastSevId);
	}

	@Test
	public void wifi() {
		for (String ssid : new String[] {"home", "office", "cafe"}) add(cam.wifiAps, new P2PDataWifiApItem()).SSID = ssid;
		assertTrue(dev.startWifiScan() && dev.readWifiApList());
		assertEquals(3, dev.wifiApList.size());
		assertNull(dev.getConnectedWifiAp());
		// An SSID that is not in the scanned list is rejected.
		assertFalse(dev.connectWifi("lab", "pw", 1, 0));
		assertTrue(dev.connectWifi("office", "pw", 1, 0));
		dev.readWifiApList();
		assertEquals("office", dev.getConnectedWifiAp().SSID);
	}

	@Test
	public void sdCardAndDownloads() {
		for (String f : new String[] {"/sd/a.h264", "/sd/b.h264", "/sd/c.h264", "/sd/d.h264"}) add(cam.sdFiles, new P2PDataRecFileItem()).NamePath = f;
		assertTrue(dev.requestSdCardAllFiles() && dev.readRecFileList());
		// The list is expected newest-first: index 0 is the last file added and index 3 the first.
		assertEquals("/sd/d.h264", dev.getRecFileItem(0).NamePath);
		assertEquals("/sd/a.h264", dev.getRecFileItem(3).NamePath);
		assertTrue(dev.deleteSdFile("/sd/d.h264"));
		assertEquals(3, dev.recFileItems.size());
		assertTrue(dev.playSdFile("/sd/a.h264") && dev.seekPlayback(40));
		assertEquals(40, cam.playOffset);
		assertTrue(dev.stopRecFilePlay());
		// Seeking is expected to fail once playback has stopped.
		assertFalse(dev.seekPlayback(50));
		assertTrue(dev.setSdRecConfig(1, 1280, 720, 60, 1, 1) && dev.readSdCardRecConfig());
		assertEquals(720, cam.sdCardRecCfg.nRecFrameH);

		// After /sd/d.h264 was deleted, index 0 is /sd/c.h264, which the camera is expected to
		// play while its download is recorded.
		dev.startPlaybackTask(dev.getRecFileItem(0));
		String path = cam.recordPath;
		assertEquals("/sd/c.h264", cam.playingFile);
		RecordTask task = dev.findRecordTask(path);
		service.onRecordEvent(dev.getDeviceHandle(), 0, path, 50, 100);
		assertEquals(50, task.progress);
		// nError 2 ends the task and marks its row finished, giving one finished record.
		service.onRecordEvent(dev.getDeviceHandle(), 2, path, 100, 100);
		assertNull(dev.findRecordTask(path));
		assertEquals(1, count(1));

		dev.startPlaybackTask(dev.getRecFileItem(1));
		// Stopping a download deletes its unfinished row, so none is left.
		dev.stopRecordTask(cam.recordPath);
		assertTrue(dev.recordTasks.isEmpty());
		assertEquals(0, count(0));
		dev.startPlaybackTask(dev.getRecFileItem(2));
		path = cam.recordPath;
		// After a restart, the one unfinished download is expected to resume with the same local
		// path.
		startService();
		assertEquals(1, dev.recordTasks.size());
		assertEquals(path, cam.recordPath);
		// Registering again must not add a second task for the same download.
		dev.registerDevice();
		assertEquals(1, dev.recordTasks.size());
		assertTrue(dev.formatSdCard());
		assertTrue(cam.sdFiles.isEmpty());

		// Both files are named 0800.h264 but sit in different folders; their local paths must
		// differ, so each download keeps its own task.
		for (String f : new String[] {"/20240303/0800.h264", "/20240304/0800.h264"}) add(cam.sdFiles, new P2PDataRecFileItem()).NamePath = f;
		dev.readRecFileList();
		dev.startPlaybackTask(dev.getRecFileItem(0));
		String first = cam.recordPath;
		dev.startPlaybackTask(dev.getRecFileItem(1));
		assertNotEquals(first, cam.recordPath);
		service.onRecordEvent(dev.getDeviceHandle(), 2, cam.recordPath, 100, 100);
		assertNull(dev.findRecordTask(cam.recordPath));
		assertNotNull(dev.findRecordTask(first));
	}

	/**
	 * Counts this camera's type-2 media rows with the given finished flag and closes the cursor.
	 */
	int count(int finished) {
		Cursor c = db.queryMediaRecs(2, dev.getCamId(), finished);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void schedules() {
		cam.schItems.add(sch(1, 1, 1));
		cam.schItems.add(sch(2, 0, 0x7f));
		cam.schItems.add(sch(3, 0, 0x01));
		assertTrue(dev.requestSchInfo() && dev.readSchInfo());
		assertEquals(3, dev.timerItems.size());
		dev.timerItems.remove(1);
		assertTrue(dev.saveSchInfo());
		assertEquals(2, cam.schItems.size());
		// Adding a timer item is expected to grow the camera's list from 2 to 3.
		assertTrue(dev.addTimerItem(sch(0, 0, 2)));
		assertEquals(3, cam.schItems.size());
		assertTrue(dev.hasActiveSchedule());
		assertTrue(dev.hasActiveSchedule());
		// After hasActiveSchedule, both the device's list and the camera's are expected to hold
		// two items.
		assertEquals(2, dev.timerItems.size());
		assertEquals(2, cam.schItems.size());
		assertTrue(dev.deleteTimerItem((P2PDataSchItem) dev.timerItems.get(1)));
		assertFalse(dev.hasActiveSchedule());
		List many = new ArrayList();
		// 29 items, of which the first 8 are timers (timer 1) and 21 are not.
		for (int i = 0; i < 29; i++) many.add(sch(i, i < 8 ? 1 : 0, 0));
		assertTrue(dev.hasTooManyTimers(many));
		assertFalse(dev.hasTooManyManualItems(many));
		many.add(sch(30, 0, 0));
		// A 30th untimed item makes the manual-item check fail.
		assertTrue(dev.hasTooManyManualItems(many));
		many.remove(0);
		// Removing one timer leaves 7, which is no longer too many.
		assertFalse(dev.hasTooManyTimers(many));
	}

	@Test
	public void usersAndPasswords() {
		cam.users.add(new P2PDataUserItem());
		cam.users.add(new P2PDataUserItem());
		assertTrue(dev.requestUserInfo() && dev.readUserInfo());
		assertEquals(2, dev.userInfo.Users.length);
		// A null slot is expected to drop that user when the list is saved.
		dev.userInfo.Users[0] = null;
		assertTrue(dev.saveUserInfo());
		assertEquals(1, cam.users.size());
		// A wrong old password returns non-zero and leaves the camera's password unchanged.
		assertNotEquals(0, dev.setDevicePassword("wrong", "5678"));
		assertEquals("1234", cam.pwd);
		assertEquals(0, dev.setDevicePassword("1234", "5678"));
		// A successful change is also written to the stored camera.
		assertEquals("5678", ((BeanCam) db.getCams().get(0)).getPwd());
		assertFalse(dev.hasManagePwd());
		cam.managePwd = "m1";
		assertTrue(dev.hasManagePwd());
		assertFalse(dev.validateManagePwd("m2"));
		assertTrue(dev.validateManagePwd("m1") && dev.isManagePwdValid());
		cam.accountInfo = -2;
		// accountInfo -2 makes checkAccount return true, and 0 makes it return false.
		assertTrue(dev.checkAccount());
		cam.accountInfo = 0;
		assertFalse(dev.checkAccount());
	}

	@Test
	public void settings() {
		CamDevice four = service.addCamera(new BeanCam("FGHIJ-" + cams, "Hall", "admin", "1", 4));
		four.refreshStatus();
		four.timerItems.add(sch(0, 0, 3));
		assertTrue(four.requestNtpConfig() && four.readNtpConfig() && four.saveNtpConfig());
		// Saving the NTP settings of the type-4 camera is expected to send its one timer item as
		// well.
		assertEquals(1, nvcP2PComm.camera(four.getDeviceHandle()).schItems.size());
		assertTrue(dev.syncNtpTime());
		assertEquals(1, cam.timeSyncs);
		assertTrue(dev.requestEmailConfig() && dev.readEmailConfig() && dev.saveEmailConfig());
		assertTrue(dev.requestEmailTest() && dev.readEmailTestResult());
		assertTrue(dev.requestFtpConfig() && dev.readFtpConfig() && dev.saveFtpConfig());
		assertTrue(dev.requestFtpTest() && dev.readFtpTestResult());
		cam.ddnsCfg.Port = 8080;
		assertTrue(dev.requestDdnsConfig() && dev.readDdnsConfig());
		assertEquals(8080, dev.ddnsCfg.Port);
		dev.ddnsCfg.Port = 81;
		assertTrue(dev.saveDdnsConfig());
		assertEquals(81, cam.ddnsCfg.Port);

		dev.cam.setNeedUpdateCamName(true);
		// While the name still needs syncing, a rename is refused, and syncCamName then pushes the
		// stored name "Door" and clears the flag.
		assertFalse(dev.renameCam("Gate"));
		assertTrue(dev.requestDevIPInfo() && dev.readDevIPInfo());
		dev.syncCamName();
		assertEquals("Door", cam.devIPInfo.CamName);
		assertFalse(((BeanCam) db.getCams().get(0)).isNeedUpdateCamName());
	}

	@Test
	public void irLed() {
		cam.irLedConfig.IRLED_Opened = 1;
		assertTrue(dev.requestIrLedConfig() && dev.readIrLedConfig());
		assertEquals(1, dev.irLedConfig.IRLED_Opened);
		assertTrue(dev.setIrLedOn(2));
		assertTrue(dev.setIrLedControl(3, 1) && dev.readIrLedConfig());
		assertEquals(3, dev.irLedConfig.IRLED_Opened);
		assertTrue(dev.setIrLedExtended(1, 0x105));
		// Setting the extended value 0x105 is expected to read back as 0x0501.
		assertEquals(0x0501, dev.irLedConfig.LED_EXTCNT);
		assertTrue(dev.setIrLedExtendedCount(1, 0x1234567));
		// Only the low 24 bits of 0x1234567 are expected to be kept, giving 0x234567; with mode 0
		// the count reads back as 0.
		assertEquals(0x234567, dev.irLedConfig.LED_EXTCNT);
		assertTrue(dev.setIrLedExtendedCount(0, 9));
		assertEquals(0, dev.irLedConfig.LED_EXTCNT);
		assertTrue(dev.setIrLedAllSwitch(1));
		assertTrue(dev.saveIrLedConfig());
		assertEquals(1, cam.irLedConfig.LEDAllSwitchClosed);
		assertEquals(3, cam.irLedConfig.IRLED_Opened);
	}

	@Test
	public void sensors433() {
		for (int i = 0; i < 3; i++) {
			P2PData433MSensor s = add(cam.sensors, new P2PData433MSensor());
			s.Name = "s" + i;
			s.StoreIndex = i;
		}
		assertTrue(dev.requestDev433MInfo() && dev.read433MSensors());
		assertEquals(3, dev.sensors433.size());
		// remove433Sensor takes an object from the list, while delete433Sensor takes a sensor
		// name.
		assertTrue(dev.remove433Sensor((P2PData433MSensor) dev.sensors433.get(0)));
		assertEquals(2, dev.sensors433.size());
		assertTrue(dev.update433Sensor("porch", 2));
		assertTrue(dev.delete433Sensor("s1"));
		dev.read433MSensors();
		assertEquals(1, dev.sensors433.size());
		assertEquals("porch", ((P2PData433MSensor) dev.sensors433.get(0)).Name);
	}

	@Test
	public void deviceInfoAndOfflineAnswers() {
		cam.musicFiles.add("rain.mp3");
		assertTrue(dev.readMusicInfo());
		assertEquals("rain.mp3", dev.musicFiles.get(0));
		// Reading user data is expected to succeed even before the camera holds any.
		assertTrue(dev.readUserData());
		cam.userData = new byte[] {7, 8};
		assertTrue(dev.readUserData());
		assertEquals(2, dev.userData.data.length);
		assertEquals(1, dev.getP2PVersion());
		assertEquals(1, dev.getOnlineUserCount());
		assertTrue(dev.setPushMsg(false));
		assertEquals(0, cam.pushMsg);
		cam.mediaType.H264VGA = 1;
		dev.refreshMediaType();
		assertTrue(dev.isH264VgaDevice());
		assertFalse(dev.supportsFtp() || dev.supportsDdns() || dev.supportsEmail());
		assertTrue(dev.reboot());
		assertEquals(1, cam.reboots);

		// Status 0 reads as "Not configured", and every request below is expected to fail:
		// setDevicePassword returns -1, and both counts are 0.
		cam.status = 0;
		dev.refreshStatus();
		assertEquals("Not configured", dev.getStatusText());
		assertFalse(dev.requestLiveMedia(true, true) || dev.setTalking(true) || dev.readUserData() || dev.reboot()
				|| dev.readWifiApList() || dev.readSchInfo() || dev.renameCam("x") || dev.setIrLedOn(1));
		assertEquals(-1, dev.setDevicePassword("1234", "x"));
		assertEquals(0, dev.getOnlineUserCount() + dev.getLinkMode());
	}
}
