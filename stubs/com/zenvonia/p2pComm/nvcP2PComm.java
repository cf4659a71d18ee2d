/*
 * Stand-in for the camera's native P2P SDK, which is a native library talking to a device and
 * cannot be had here. Each handle is a simulated camera (no network): it is online (status 4) while
 * registered, keeps what set* writes for read* to return, accepts req* calls, and holds public
 * lists (access points, SD files, sensors, music files, users, schedule items) and user data that a
 * test or a run fills as a real camera would hold them. Results follow the SDK: 0 is success,
 * except where CamDevice reads non-zero as success (SD playback calls, a relay request).
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class nvcP2PComm {

	/** One simulated camera. */
	public static class Camera {
		public String uid, pwd, user;
		public int camType;
		public int status = 4;
		public int lastError = 0;
		public int linkMode = 2;
		public int liveMode = 0;
		public int p2pVersion = 1;
		public int accountInfo = 1;
		public String managePwd = "";
		public int pushMsg, playFps, encodeResolution, encodeSize, recordStatus, reboots, timeSyncs;
		public int lastRecId, lastSevId, playOffset;
		public long talkBytes;
		public String recordPath, playingFile;
		public Map mediaCmds = new HashMap();

		public P2PDevMediaType mediaType = new P2PDevMediaType();
		public P2PDataAlarmConfig alarmConfig = new P2PDataAlarmConfig();
		public P2PDataAlarmValue alarmValue = new P2PDataAlarmValue();
		public P2PDataSDCardRecCfg sdCardRecCfg = new P2PDataSDCardRecCfg();
		public P2PDataRecPlayMediaInfor recPlayMediaInfo = new P2PDataRecPlayMediaInfor();
		public P2PDataIRLedConfig irLedConfig = new P2PDataIRLedConfig();
		public P2PDataNTPCfg ntpCfg = new P2PDataNTPCfg();
		public P2PDataEMailCfg emailCfg = new P2PDataEMailCfg();
		public P2PDataEMailTestRes emailTestRes = new P2PDataEMailTestRes();
		public P2PDataFtpCfg ftpCfg = new P2PDataFtpCfg();
		public P2PDataFTPTestRes ftpTestRes = new P2PDataFTPTestRes();
		public P2PDataDDNSCfg ddnsCfg = new P2PDataDDNSCfg();
		public P2PDataDevIPInfor devIPInfo = new P2PDataDevIPInfor();

		public List wifiAps = new ArrayList();      // P2PDataWifiApItem
		public List sdFiles = new ArrayList();      // P2PDataRecFileItem
		public List sensors = new ArrayList();      // P2PData433MSensor
		public List musicFiles = new ArrayList();   // String
		public List users = new ArrayList();        // P2PDataUserItem
		public List schItems = new ArrayList();     // P2PDataSchItem
		public byte[] userData = new byte[0];

		private List pendingUsers = new ArrayList();
		private P2PDataSchItem[] pendingSch = new P2PDataSchItem[0];
		private int nextSchId = 1;
	}

	private static final Map cameras = new HashMap();
	private static int nextHandle = 1;

	/** The camera of that handle; a handle the SDK never gave answers as an offline camera. */
	public static synchronized Camera camera(int handle) {
		Camera c = (Camera) cameras.get(handle);
		if (c == null) {
			c = new Camera();
			c.status = 0;
			c.linkMode = 0;
		}
		return c;
	}

	/** Copies the public fields of one SDK data object into another, as the SDK fills objects. */
	static Object copy(Object from, Object to) {
		try {
			for (Field f : from.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) f.set(to, f.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return to;
	}

	private static Object item(List list, int i, Object to) {
		synchronized (list) {
			return i >= 0 && i < list.size() ? copy(list.get(i), to) : null;
		}
	}

	private static int result(boolean ok) { return ok ? 0 : -1; }

	// connection

	public static synchronized int AddNewP2PDevice(String uid, String pwd, String user) {
		cameras.put(nextHandle, new Camera());
		UpdateP2PDevice(nextHandle, uid, pwd, user);
		return nextHandle++;
	}

	public static int UpdateP2PDevice(int h, String uid, String pwd, String user) {
		Camera c = camera(h);
		c.uid = uid;
		c.pwd = pwd;
		c.user = user;
		return 0;
	}

	public static int closeDeviceConnection(int h) { camera(h).liveMode = 0; return 0; }
	public static int reConnectDevice(int h) { return 0; }
	public static int setP2PDeviceType(int h, int type) { camera(h).camType = type; return 0; }
	public static int getP2PDeviceStatus(int h) { return camera(h).status; }
	public static int getP2PDeviceLastError(int h) { return camera(h).lastError; }
	public static int resetP2PDeviceLastError(int h) { camera(h).lastError = 0; return 0; }
	public static int getDevP2PVersion(int h) { return camera(h).p2pVersion; }
	public static int getP2PDeviceLinkMode(int h) { return camera(h).linkMode; }
	public static int setDevP2PLinkMode(int h, int mode) { camera(h).linkMode = mode; return 0; }
	public static int reqP2PDeviceRelayData(int h, int flag) { return 1; }
	public static int setP2PDevLastMsgID(int h, int recId, int sevId) { camera(h).lastRecId = recId; camera(h).lastSevId = sevId; return 0; }
	public static int setupP2PDevicePushMsg(int h, int on) { camera(h).pushMsg = on; return 0; }
	public static int doDevReboot(int h) { camera(h).reboots++; camera(h).liveMode = 0; return 0; }

	/** The number of handles logged in to the same camera. */
	public static synchronized int getP2PDeviceOnlineUserCnt(int h) {
		int count = 0;
		for (Iterator it = cameras.values().iterator(); it.hasNext(); ) {
			if (((Camera) it.next()).uid.equalsIgnoreCase(camera(h).uid)) count++;
		}
		return count;
	}

	// live media, talk and recording

	public static int reqP2PDeviceAVMedia(int h, int flags) { Camera c = camera(h); c.liveMode = (c.liveMode & 4) | (flags & 3); return 0; }
	public static int reqP2PDeviceTalk(int h, int on) { Camera c = camera(h); c.liveMode = on != 0 ? c.liveMode | 4 : c.liveMode & ~4; return 0; }
	public static int getP2PDeviceCurrLiveMode(int h) { return camera(h).liveMode; }
	public static synchronized int sendP2PDeviceTalkAudioData(int h, byte[] data, int len) { camera(h).talkBytes += len; return 0; }
	public static int setP2PDevicePlayFps(int h, int fps) { camera(h).playFps = fps; return 0; }
	public static int setVideoEncodeInfor(int h, int chn, int type, int reso, int size, int rate) { camera(h).encodeResolution = reso; camera(h).encodeSize = size; return 0; }
	public static P2PDevMediaType readP2PDeviceMediaParams(int h, P2PDevMediaType mt) { return (P2PDevMediaType) copy(camera(h).mediaType, mt); }

	/**
	 * Command 4 sets the live size (width in the high 16 bits), command 9 with PTZ command 15 the
	 * PTZ speed (in the high bits); every command's value is kept.
	 */
	public static int sendP2PDeviceMediaCmd(int h, int cmd, int value) {
		Camera c = camera(h);
		c.mediaCmds.put(cmd, value);
		if (cmd == 4) {
			c.mediaType.vdFrame_Width = value >>> 16;
			c.mediaType.vdFrame_Height = value & 0xffff;
		}
		if (cmd == 9 && (value & 0xffff) == 15) c.mediaType.vdFrame_PTZSpeed = value >>> 16;
		return 0;
	}

	public static int recordP2PDeviceStart(int h, String path) {
		try {
			new FileOutputStream(path).close();
		} catch (IOException e) {
			return -1;
		}
		camera(h).recordPath = path;
		camera(h).recordStatus = 1;
		return 0;
	}

	public static int recordP2PDeviceStop(int h) { camera(h).recordStatus = 0; return 0; }
	public static int getRecordStatus(int h) { return camera(h).recordStatus; }

	/** Writes a grey JPEG of the live size (640x480 before one is set) at path. */
	public static int saveP2PDevSnapshot(int h, String path, int type) {
		P2PDevMediaType mt = camera(h).mediaType;
		Bitmap bm = Bitmap.createBitmap(mt.vdFrame_Width > 0 ? mt.vdFrame_Width : 640, mt.vdFrame_Height > 0 ? mt.vdFrame_Height : 480, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.GRAY);
		try {
			FileOutputStream out = new FileOutputStream(new File(path));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	// alarms

	public static int reqDevAlarmConfig(int h) { return 0; }
	public static P2PDataAlarmConfig readP2PDevAlarmConfigData(int h, P2PDataAlarmConfig cfg) { return (P2PDataAlarmConfig) copy(camera(h).alarmConfig, cfg); }
	public static int setP2PDevAlarmConfig(int h, P2PDataAlarmConfig cfg) { copy(cfg, camera(h).alarmConfig); return 0; }
	public static P2PDataAlarmValue readP2PDevAlarmValue(int h, P2PDataAlarmValue v) { return (P2PDataAlarmValue) copy(camera(h).alarmValue, v); }
	public static int resetP2PDevAlarm(int h, int type, int value) { copy(new P2PDataAlarmValue(), camera(h).alarmValue); return 0; }

	// Wi-Fi

	public static int startP2PDevWifiScan(int h) { return 0; }

	public static P2PDataWifiInfor readP2PDevWifiInforData(int h, P2PDataWifiInfor info) {
		info.number = camera(h).wifiAps.size();
		return info;
	}

	public static P2PDataWifiApItem readP2PDevWifiApItem(int h, int i, P2PDataWifiApItem item) { return (P2PDataWifiApItem) item(camera(h).wifiAps, i, item); }

	/** Connects to the scanned access point of that name; -1 when there is none. */
	public static int setP2PDevWifiConnect(int h, String name, String pwd, int flagPwd, int busy, int reserved) {
		boolean found = false;
		for (Iterator it = camera(h).wifiAps.iterator(); it.hasNext(); ) {
			P2PDataWifiApItem ap = (P2PDataWifiApItem) it.next();
			ap.ConnectAp = ap.SSID.equals(name) ? 1 : 0;
			found |= ap.ConnectAp != 0;
		}
		return result(found);
	}

	// SD card

	public static int reqP2PDevSDCardRecConfig(int h) { return 0; }
	public static P2PDataSDCardRecCfg readP2PDevSDCardRecCfg(int h, P2PDataSDCardRecCfg cfg) { return (P2PDataSDCardRecCfg) copy(camera(h).sdCardRecCfg, cfg); }
	public static int setP2PDevSDCardRecCfg(int h, P2PDataSDCardRecCfg cfg) { copy(cfg, camera(h).sdCardRecCfg); return 0; }
	public static int setP2PDevSDCardFormat(int h) { camera(h).sdFiles.clear(); return 0; }
	public static int reqP2PSDCardAllFiles(int h) { return 0; }

	public static P2PDataRecFileInfor readP2PDevRecFileData(int h, P2PDataRecFileInfor info) {
		info.FileCnt = camera(h).sdFiles.size();
		return info;
	}

	public static P2PDataRecFileItem readP2PDevRecFileItem(int h, int i, P2PDataRecFileItem item) { return (P2PDataRecFileItem) item(camera(h).sdFiles, i, item); }

	private static P2PDataRecFileItem sdFile(int h, String name) {
		for (Iterator it = camera(h).sdFiles.iterator(); it.hasNext(); ) {
			P2PDataRecFileItem f = (P2PDataRecFileItem) it.next();
			if (f.NamePath.equals(name)) return f;
		}
		return null;
	}

	public static int delDevSDCardFile(int h, String name) { return result(camera(h).sdFiles.remove(sdFile(h, name))); }

	/** Non-zero when the file is on the card and now plays. */
	public static int playDevSDCardRecFile(int h, String name, int offset) {
		if (sdFile(h, name) == null) return 0;
		camera(h).playingFile = name;
		camera(h).playOffset = offset;
		return 1;
	}

	public static int playDevSDCardRecFileGoto(int h, int offset) {
		if (camera(h).playingFile == null) return 0;
		camera(h).playOffset = offset;
		return 1;
	}

	public static int stopDevSDCardRecFilePlay(int h) { camera(h).playingFile = null; return 1; }
	public static P2PDataRecPlayMediaInfor readP2PDevRecPlayMediaInfor(int h, P2PDataRecPlayMediaInfor info) { return (P2PDataRecPlayMediaInfor) copy(camera(h).recPlayMediaInfo, info); }

	// 433 MHz sensors

	public static int reqP2PDev433MInfor(int h) { return 0; }

	public static P2PData433MInfor readP2PDev433MInfor(int h, P2PData433MInfor info) {
		info.RecCount = camera(h).sensors.size();
		return info;
	}

	public static P2PData433MSensor readP2PDev433MSensor(int h, int i, P2PData433MSensor s) { return (P2PData433MSensor) item(camera(h).sensors, i, s); }

	/** Operation 1 deletes the sensor of that name, 2 removes the one at that store index, 3 renames it. */
	public static int doP2PDev433MOper(int h, int oper, String name, int index) {
		for (Iterator it = camera(h).sensors.iterator(); it.hasNext(); ) {
			P2PData433MSensor s = (P2PData433MSensor) it.next();
			if (oper == 1 ? s.Name.equals(name) : s.StoreIndex == index) {
				if (oper == 3) s.Name = name;
				else it.remove();
				return 0;
			}
		}
		return -1;
	}

	// IR LED

	public static int reqDevIRLedConfig(int h) { return 0; }
	public static P2PDataIRLedConfig readP2PDevIRLedConfigData(int h, P2PDataIRLedConfig cfg) { return (P2PDataIRLedConfig) copy(camera(h).irLedConfig, cfg); }
	public static int setP2PDevIRLedConfig(int h, P2PDataIRLedConfig cfg) { copy(cfg, camera(h).irLedConfig); return 0; }
	/** Kind 0 sets the light mode, 1 and 2 the extended LED switch and count, 255 the all-switch. */
	public static int setDevIRLedControl(int h, int kind, int value, int extra) {
		P2PDataIRLedConfig cfg = camera(h).irLedConfig;
		if (kind == 0) cfg.IRLED_Opened = value;
		else if (kind == 1) cfg.LED_EXTCNT = ((extra << 8) & 0xFF00) | (value > 0 ? 1 : 0);
		else if (kind == 2) cfg.LED_EXTCNT = value > 0 ? (extra & 0xFFFFFF) : 0;
		else if (kind == 255) cfg.LEDAllSwitchSetClosed(value != 0);
		return 0;
	}
	public static int setDevIRLedOn(int h, int mode) { camera(h).irLedConfig.IRLED_Opened = mode; return 0; }

	// settings

	public static int reqDevNTPConfig(int h) { return 0; }
	public static P2PDataNTPCfg readP2PDevNTPConfigData(int h, P2PDataNTPCfg cfg) { return (P2PDataNTPCfg) copy(camera(h).ntpCfg, cfg); }
	public static int setP2PDevNTPConfig(int h, P2PDataNTPCfg cfg) { copy(cfg, camera(h).ntpCfg); return 0; }
	public static int setDevNTPSyncTime(int h) { camera(h).timeSyncs++; return 0; }
	public static int reqDevEMailConfig(int h) { return 0; }
	public static P2PDataEMailCfg readP2PDevEMailConfigData(int h, P2PDataEMailCfg cfg) { return (P2PDataEMailCfg) copy(camera(h).emailCfg, cfg); }
	public static int setP2PDevEMailConfig(int h, P2PDataEMailCfg cfg) { copy(cfg, camera(h).emailCfg); return 0; }
	public static int reqDevEMailTestRes(int h) { return 0; }
	public static P2PDataEMailTestRes readP2PDevEMailTestResData(int h, P2PDataEMailTestRes res) { return (P2PDataEMailTestRes) copy(camera(h).emailTestRes, res); }
	public static int reqDevFTPConfig(int h) { return 0; }
	public static P2PDataFtpCfg readP2PDevFTPConfigData(int h, P2PDataFtpCfg cfg) { return (P2PDataFtpCfg) copy(camera(h).ftpCfg, cfg); }
	public static int setP2PDevFTPConfig(int h, P2PDataFtpCfg cfg) { copy(cfg, camera(h).ftpCfg); return 0; }
	public static int reqDevFTPTestRes(int h) { return 0; }
	public static P2PDataFTPTestRes readP2PDevFTPTestResData(int h, P2PDataFTPTestRes res) { return (P2PDataFTPTestRes) copy(camera(h).ftpTestRes, res); }
	public static int reqDevDDNSConfig(int h) { return 0; }
	public static P2PDataDDNSCfg readP2PDevDDNSConfigData(int h, P2PDataDDNSCfg cfg) { return (P2PDataDDNSCfg) copy(camera(h).ddnsCfg, cfg); }
	public static int setP2PDevDDNSConfig(int h, P2PDataDDNSCfg cfg) { copy(cfg, camera(h).ddnsCfg); return 0; }
	public static int reqDevIPInfor(int h) { return 0; }
	public static P2PDataDevIPInfor readP2PDevIPInfor(int h, P2PDataDevIPInfor info) { return (P2PDataDevIPInfor) copy(camera(h).devIPInfo, info); }
	public static int setP2PDevIPInfor(int h, P2PDataDevIPInfor info) { copy(info, camera(h).devIPInfo); return 0; }

	// users and passwords

	public static int reqDevUserInfor(int h) { return 0; }
	public static int readP2PDevUserItemCount(int h) { return camera(h).users.size(); }
	public static P2PDataUserItem readP2PDevUserItem(int h, int i, P2PDataUserItem item) { return (P2PDataUserItem) item(camera(h).users, i, item); }
	public static int resetP2PDevUserInfor(int h) { camera(h).pendingUsers = new ArrayList(); return 0; }

	public static int setP2PDevUserItem(int h, int i, P2PDataUserItem item) {
		List pending = camera(h).pendingUsers;
		while (pending.size() <= i) pending.add(null);
		pending.set(i, copy(item, new P2PDataUserItem()));
		return 0;
	}

	/** Replaces the user table with the items set since the reset, empty slots dropped. */
	public static int saveP2PDevUserInfor(int h) {
		Camera c = camera(h);
		c.pendingUsers.removeAll(Collections.singleton(null));
		c.users = c.pendingUsers;
		c.pendingUsers = new ArrayList();
		return 0;
	}

	public static int getP2PDevAccoInfor(int h) { return camera(h).accountInfo; }

	/** Takes the new password only when the old one is the camera's. */
	public static int setDevAccessPwd(int h, String pwdNew, String pwdOld, String user) {
		Camera c = camera(h);
		if (!c.pwd.equals(pwdOld)) return -1;
		c.pwd = pwdNew;
		return 0;
	}

	public static int haveDevManagePwd(int h) { return result(camera(h).managePwd.length() > 0); }
	public static int validDevManagePwd(int h, String pwd) { return result(camera(h).managePwd.length() > 0 && camera(h).managePwd.equals(pwd)); }

	// schedules

	public static int reqDevSchInfor(int h) { return 0; }

	public static P2PDataSchInfor readP2PDevSchInfor(int h, P2PDataSchInfor info) {
		info.SchCount = camera(h).schItems.size();
		return info;
	}

	public static P2PDataSchItem readP2PDevSchItem(int h, int i, P2PDataSchItem item) { return (P2PDataSchItem) item(camera(h).schItems, i, item); }

	public static int resetDevSchInfor(int h, int count) {
		if (count < 0) return -1;
		camera(h).pendingSch = new P2PDataSchItem[count];
		return 0;
	}

	public static int setDevSchItem(int h, int i, P2PDataSchItem item) {
		P2PDataSchItem[] pending = camera(h).pendingSch;
		if (i < 0 || i >= pending.length) return -1;
		pending[i] = (P2PDataSchItem) copy(item, new P2PDataSchItem());
		return 0;
	}

	/** Replaces the non-timer items with the count items set since the reset; timers stay. */
	public static int saveDevSchInfor(int h, int count) {
		Camera c = camera(h);
		if (count != c.pendingSch.length) return -1;
		for (Iterator it = c.schItems.iterator(); it.hasNext(); ) {
			if (!((P2PDataSchItem) it.next()).isTimerSchItem()) it.remove();
		}
		for (int i = 0; i < count; i++) {
			if (c.pendingSch[i] != null) c.schItems.add(c.pendingSch[i]);
		}
		return 0;
	}

	/** Adds a timer item; the camera gives it its ID. */
	public static int addP2PDevSchTimerItem(int h, P2PDataSchItem item) {
		Camera c = camera(h);
		item.SchID = c.nextSchId++;
		item.SchTimer = 1;
		c.schItems.add(copy(item, new P2PDataSchItem()));
		return 0;
	}

	public static int delP2PDevSchTimerItem(int h, P2PDataSchItem item) {
		for (Iterator it = camera(h).schItems.iterator(); it.hasNext(); ) {
			if (((P2PDataSchItem) it.next()).SchID == item.SchID) {
				it.remove();
				return 0;
			}
		}
		return -1;
	}

	public static int endP2PDevSchTimerItemType(int h, int type, P2PDataSchItem item) { return delP2PDevSchTimerItem(h, item); }

	// device information

	public static P2PDataMusicInfor readP2PDevMuiscInfor(int h, P2PDataMusicInfor info) {
		info.FileCount = camera(h).musicFiles.size();
		return info;
	}

	public static String readP2PDevMuiscFile(int h, int i) { return (String) camera(h).musicFiles.get(i); }

	public static FrameBuffer readP2PDevUserData(int h, FrameBuffer buffer) {
		buffer.data = camera(h).userData.clone();
		return buffer;
	}
}
