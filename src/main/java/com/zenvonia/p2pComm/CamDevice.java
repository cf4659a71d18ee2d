/*
 * Wraps one camera, identified by a BeanCam record, and drives it through the native nvcP2PComm
 * layer using an integer device handle that registerDevice obtains. Most device settings follow
 * the same three steps: a request method asks the device for data and returns true on a zero code,
 * a read method copies what the native layer holds into a public field or list, and a save or set
 * method sends the field back. Almost every call first checks isDeviceOnline, so reset,
 * registerDevice and refreshStatus, which change the handle and status, decide what the other
 * methods can do. Lists filled from the device are cleared and refilled under their own monitor,
 * and recordTasks tracks the RecordTask objects for this camera.
 */
package com.zenvonia.p2pComm;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenvonia.ShirestarCam.R;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DbManager;
import com.zenvonia.p2pComm.tools.ImagePathStore;
import com.zenvonia.p2pComm.tools.ImageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CamDevice {

	/**
	 * Static, so it is shared by all instances; when true, getStatusText appends the online user
	 * count and the link type to the status of an online camera.
	 */
	public static boolean showOnlineUsers = false;
	
	//base data
	public BeanCam cam = null;
	/**
	 * Set by startRecording to the path passed on a successful start.
	 */
	public String recordPath;
	private Bitmap thumbnail = null;
	
	/**
	 * Set to true only when updateThumbnail manages to load a bitmap, and never cleared in this
	 * class.
	 */
	public boolean thumbnailReady = false;
	/**
	 * Set by markAlarmTriggered and cleared by clearAlarm; getStatusText shows it only for cameras
	 * of type 2.
	 */
	private boolean alarmTriggered;
	private int pendingCount;
	
	byte[] bufferA = new byte[5];
	int bufferALength=0;
	byte[] talkHeader = new byte[] {1,2};
	int talkHeaderLength=0;

	byte[] talkTrailer = new byte[] {1,2};
	int talkTrailerLength=0;

	byte[] mediaHeader = new byte[]  {1,2};
	
	/**
	 * Keeps checkRelayConnect from asking for relay data more than once; registerDevice clears it,
	 * and so does refreshStatus whenever the status is not 4.
	 */
	boolean relayRequested;

	//dev ref
	int deviceHandle = 0;
	/**
	 * Cached result of getP2PDeviceStatus, refreshed by refreshStatus; isDeviceOnline treats only
	 * the value 4 as online, and reset sets it back to 0.
	 */
	public int deviceStatus = 0;
	public boolean recording = false;
	int liveMode = 0;             // bit 1 video, bit 2 audio, bit 4 talk
	/**
	 * While true, the next getStatusText call that finds the device online sends the push setting
	 * and then clears the flag; an offline or error status sets it again.
	 */
	boolean statusPending = true;
		
	//base core data
	public P2PDevMediaType mediaType = new P2PDevMediaType();
	public P2PDataAlarmConfig alarmConfig = new P2PDataAlarmConfig();
	public P2PDataWifiInfor wifiInfo = new P2PDataWifiInfor();
	public List wifiApList = new ArrayList();
	
	public P2PDataSDCardRecCfg sdCardRecCfg = new P2PDataSDCardRecCfg();
	public P2PDataRecPlayMediaInfor recPlayMediaInfo = new P2PDataRecPlayMediaInfor();
	public P2PDataRecFileInfor recFileInfo = new P2PDataRecFileInfor();
	public List recFileItems = new ArrayList();
	
	public P2PData433MInfor sensor433Info = new P2PData433MInfor();
	public List sensors433 = new ArrayList();
	
	//record handle
	public List recordTasks = new ArrayList();  //RecordTask item
	
	public P2PDataIRLedConfig irLedConfig = new P2PDataIRLedConfig();
	/**
	 * Set by a successful validateManagePwd; registerDevice and refreshStatus clear it.
	 */
	public boolean managePwdValid = false;

	public BeanAlamRec lastAlarmRec = null;
	
	public boolean relayActive;
	
	public P2PDataNTPCfg ntpCfg = new P2PDataNTPCfg();
	public P2PDataEMailCfg emailCfg = new P2PDataEMailCfg();
	public P2PDataEMailTestRes emailTestRes = new P2PDataEMailTestRes();
	public P2PDataFtpCfg ftpCfg = new P2PDataFtpCfg();
	public P2PDataFTPTestRes ftpTestRes = new P2PDataFTPTestRes();

	public P2PDataDDNSCfg ddnsCfg = new P2PDataDDNSCfg();
	public P2PDataUserInfor userInfo = new P2PDataUserInfor();
	public P2PDataSchInfor timerSchInfo = new P2PDataSchInfor();

	public List timerItems = new ArrayList();

	public P2PDataSchInfor schInfoType2 = new P2PDataSchInfor();
	public List schItemsType2 = new ArrayList();

	public P2PDataSchInfor schInfoType1 = new P2PDataSchInfor();
	public List schItemsType1 = new ArrayList();

	//for device add or mod
	public P2PDataDevIPInfor devIPInfo = new P2PDataDevIPInfor();

	/**
	 * Set by readDevIPInfo and cleared by registerDevice; renameCam and syncCamName do nothing
	 * until it is true, so a rename never writes over IP data that was not read.
	 */
	public boolean devInfoReady = false;
	public int pm25Value = 0;
	public P2PDataAlarmValue alarmValue = new P2PDataAlarmValue();	
	public P2PDataMusicInfor musicInfo = new P2PDataMusicInfor();
	public List musicFiles = new ArrayList();
	public FrameBuffer userData = new FrameBuffer();
	/**
	 * Set by readUserInfo, readEmailConfig and readFtpConfig, and by readDdnsConfig only when the
	 * port it reads is non-zero.
	 */
	public boolean dataLoaded = false;

	/**
	 * Both tests fall back to false when the device is offline, whatever bits liveMode still
	 * holds.
	 */
	public boolean isAudioStreaming() { return isDeviceOnline() && (liveMode&2)>0; }
	public boolean isTalking() { return isDeviceOnline() && (liveMode&4)>0; }

	/**
	 * Returns 0 when offline instead of asking the native layer.
	 */
	public int getOnlineUserCount() {
		if( !isDeviceOnline() )
			return 0;
		return nvcP2PComm.getP2PDeviceOnlineUserCnt(deviceHandle);
	}
	
	/**
	 * Gives a default of 2 when offline, otherwise the speed last read into mediaType or set by
	 * setPtzSpeed.
	 */
	public int getPTZSpeed() {
		if( !isDeviceOnline() )
			return 2;
		return mediaType.vdFrame_PTZSpeed;
	}
	
	/**
	 * Clears the flag and stops native recording only when a handle exists; the device does not
	 * have to be online.
	 */
	public void stopRecording() {
		if( deviceHandle!=0 ) {
			recording = false;
			nvcP2PComm.recordP2PDeviceStop(deviceHandle);
		}
	}

	/**
	 * Asks the native layer rather than trusting the recording field, so a recording that ended
	 * elsewhere is seen here; a status of 1 is the only value taken as recording.
	 */
	public boolean isRecording() {
		if( deviceHandle==0 ) return false;
		return nvcP2PComm.getRecordStatus(deviceHandle)==1;
	}
	
	CamDevice(BeanCam c) { cam = c; }
	
	/**
	 * Returns true only when the device is online and the native reconnect returns 0.
	 */
	public boolean reconnectDevice() { 
		if(!isDeviceOnline()) return false; 
		if( 0!=nvcP2PComm.reConnectDevice(deviceHandle) )return false;
		return true;
	}
	
	public int getP2PVersion() { 
		if(deviceHandle==0)return 0 ; 
		return nvcP2PComm.getDevP2PVersion(deviceHandle);
	}
	
	public boolean requestAlarmConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevAlarmConfig(deviceHandle);
		return nRet==0;
	}
	
	/**
	 * Copies the alarm configuration that the native layer holds into alarmConfig; call it after
	 * requestAlarmConfig has been answered, since it does not wait for the device.
	 */
	public boolean readAlarmConfig() {
		if(!isDeviceOnline()) return false; 
		alarmConfig = nvcP2PComm.readP2PDevAlarmConfigData(deviceHandle, alarmConfig);
		return true;
	}
	
	public boolean isPirAlarmEnabled() {
		return alarmConfig.isPIRAlarmEnabled();
	}
	
	
	/**
	 * Sends the whole alarmConfig object, so any field changed locally beforehand goes to the
	 * device with it.
	 */
	public boolean writeAlarmConfig() {
		if(!isDeviceOnline()) return false; 
		return 0 == nvcP2PComm.setP2PDevAlarmConfig(deviceHandle, alarmConfig);
	}
	
	public boolean readAlarmValue() {
		if( !isDeviceOnline() ) {
			return false; 
		}
		
		// Only alarm type 10 updates pm25Value; values of other types stay in alarmValue alone.
		alarmValue = nvcP2PComm.readP2PDevAlarmValue(deviceHandle, alarmValue);
		if( alarmValue.ALMTYPE==10 ) {
			pm25Value = alarmValue.ALMValue;
			Log.e("P2PCam", String.format("PM2.5 : %d", pm25Value));
		}
		return true;
	}
	
	public boolean requestDev433MInfo() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqP2PDev433MInfor(deviceHandle);
		return nRet==0;
	}
	
	/**
	 * Rebuilds sensors433 from the count in sensor433Info and stops at the first index the native
	 * layer returns null for, so the list can be shorter than RecCount.
	 */
	public boolean read433MSensors() {
		if(!isDeviceOnline()) {
			return false;
		}
		sensor433Info = nvcP2PComm.readP2PDev433MInfor(deviceHandle, sensor433Info);
		synchronized(sensors433)
		{
			sensors433.clear();
			for (int i=0; i<sensor433Info.RecCount; i++)
			{
				P2PData433MSensor m = new P2PData433MSensor();
				m = nvcP2PComm.readP2PDev433MSensor(deviceHandle, i, m);
				if( m==null )
					break;
				sensors433.add(m);
			}
		}
		return true;
	}
	
	
	public boolean startWifiScan() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.startP2PDevWifiScan(deviceHandle)==0;
	}
	
	/**
	 * Same pattern as read433MSensors: wifiInfo.number gives the count, and a null item ends the
	 * list early.
	 */
	public boolean readWifiApList( ) {
		if(!isDeviceOnline()) return false;
		wifiInfo = nvcP2PComm.readP2PDevWifiInforData(deviceHandle, wifiInfo);
		synchronized(wifiApList) {
			wifiApList.clear();
			for( int i=0; i<wifiInfo.number; i++ ) {
				P2PDataWifiApItem item = new P2PDataWifiApItem();
				item = nvcP2PComm.readP2PDevWifiApItem(deviceHandle, i, item);
				if( item==null ) break;
				wifiApList.add(item);
			}
		}
		return true;
	}
	
	/**
	 * Returns the first access point in the cached list that reports itself connected, or null
	 * when none does or the list is empty; it does not query the device.
	 */
	public P2PDataWifiApItem getConnectedWifiAp() {
		synchronized(wifiApList) {
			Iterator it = wifiApList.iterator();
			while(it.hasNext()) {
				P2PDataWifiApItem item = (P2PDataWifiApItem)it.next();
				if(item.isConnectAp())
					return item;
			}
			return null;
		}
	}
	
	public boolean requestSdCardRecConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqP2PDevSDCardRecConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readSdCardRecConfig() {
		if(!isDeviceOnline()) return false;
		sdCardRecCfg = nvcP2PComm.readP2PDevSDCardRecCfg(deviceHandle, sdCardRecCfg);
		return true;
	}
	
	public boolean formatSdCard() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.setP2PDevSDCardFormat(deviceHandle);
		return nRet==0;
	}
	
	/**
	 * On success it waits 200 ms before closing the connection, so the reboot command is sent
	 * before the link is torn down; a non-zero result leaves the connection open.
	 */
	public boolean reboot() {
		if(!isDeviceOnline()) return false; 
		
		int nRet = nvcP2PComm.doDevReboot(deviceHandle);
		if( nRet==0 ) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			closeDeviceConnection();
			return true;
		}
		return false;
	}
	
	public boolean requestSdCardAllFiles() {
		if(!isDeviceOnline()) return false; 
		
		int nRet = nvcP2PComm.reqP2PSDCardAllFiles(deviceHandle);
		return nRet==0;
	}
	
	/**
	 * Walks the device indices from FileCnt-1 down to 0, so list position 0 holds the device's
	 * last item; with FileCnt 3 the list holds items 2, 1, 0, and a null item at index 1 would
	 * leave only item 2.
	 */
	public boolean readRecFileList( ) {
		if(!isDeviceOnline()) return false;
		recFileInfo = nvcP2PComm.readP2PDevRecFileData(deviceHandle, recFileInfo);
		synchronized(recFileItems) {
			recFileItems.clear();
			for( int i=recFileInfo.FileCnt-1; i>=0; i-- ) {
				P2PDataRecFileItem item = new P2PDataRecFileItem();
				item = nvcP2PComm.readP2PDevRecFileItem(deviceHandle, i, item);
				if( item==null ) break;
				recFileItems.add(item);
			}
		}
		return true;
	}
	
	/**
	 * The stop request goes out twice, 100 ms apart, and only the second result counts: the method
	 * returns true when that call returns non-zero.
	 */
	public boolean stopRecFilePlay( ) {
		if( !isDeviceOnline() ) return false; 

		nvcP2PComm.stopDevSDCardRecFilePlay(deviceHandle);
		try 
		{
			Thread.sleep(100); 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int nRet = nvcP2PComm.stopDevSDCardRecFilePlay(deviceHandle);
		return nRet!=0;
		
	}
	
	public boolean readRecPlayMediaInfo( ) {
		if(!isDeviceOnline()) return false;
		recPlayMediaInfo = nvcP2PComm.readP2PDevRecPlayMediaInfor(deviceHandle, recPlayMediaInfo);
		return true;
	}
	
	public int getVideoTag() { return recPlayMediaInfo.VideoTag; }
	
	/**
	 * Returns the raw native code, or -1 when offline. On 0 the new password is stored in the
	 * bean, written to the database, and given to the native device entry so later reconnects use
	 * it.
	 */
	public int setDevicePassword(String pwdOld, String pwdNew) {
		if( !isDeviceOnline() ) return -1;
		
		String sUser = cam.getUser();	
		int nRet = nvcP2PComm.setDevAccessPwd(deviceHandle, pwdNew, pwdOld, sUser);
		if( nRet==0 )
		{
			cam.setPwd(pwdNew);
			DbManager.getInstance(AppHolder.appContext).updateCam(cam);
			
			nvcP2PComm.UpdateP2PDevice(deviceHandle, cam.getUID(), pwdNew, cam.getUser());
		}
		return nRet;
	}
	
	
	/**
	 * Clears the handle, so isDeviceOnline and every call guarded by it fail until registerDevice
	 * creates a new handle.
	 */
	public void reset() {
		deviceHandle = 0;
		deviceStatus = 0;
		liveMode = 0;
	}
	
	/**
	 * Sends a native record event to the first task whose path matches. An error code of 2 removes
	 * that task; the break right after the removal keeps the iterator from being advanced over the
	 * changed list.
	 */
	public void onRecordEvent(int nHandle, int nError, String sFilePath, int tag1, int tag2) {
		synchronized( recordTasks ) {
			if( recordTasks.size()<=0 )
				return;
			Iterator it = recordTasks.iterator();
			while( it.hasNext() ) {
				RecordTask task = (RecordTask)it.next();
				if( task.matchesPath(sFilePath) ) {  
					task.onRecordEvent(sFilePath, nError, tag1, tag2);
					if( nError==2 )  // end
						recordTasks.remove(task);
					break;
				}
			}
		}
	}

	/**
	 * Replacing the bean always registers again, so a changed UID, user or password reaches the
	 * native layer at once.
	 */
	public void setCam(BeanCam bc) { 
		cam = bc; 
		registerDevice();
	}
	
	/**
	 * The image path is stored in the bean even when the file cannot be decoded; the bitmap is
	 * loaded scaled to 160 by 120, and a failed load keeps the previous thumbnail.
	 */
	public void updateThumbnail( String sFileImage ) {
		cam.setImagePath(sFileImage);

		Bitmap bm = ImageUtil.loadScaledBitmap(sFileImage, 160, 120);
		if( bm!=null ) {
			thumbnail = bm;
			thumbnailReady = true;
		}
	}
	
	public boolean matchesId(int id) { return cam.getID() == id; }

	public boolean setLiveResolution(int w, int h) {
		if(!isDeviceOnline()) return false; 
		Log.d("CamLiveActivity", String.format("--->SetVideoResultionS %d x %d", w, h));
		// Width and height are packed into one int, width in the high 16 bits: 640 by 480 gives
		// (640<<16)|480 = 0x028001E0.
		return nvcP2PComm.sendP2PDeviceMediaCmd(deviceHandle, 4, (w<<16)|h )==0;
	}

	public boolean setAlarmOptions(int motionDetLevel, int alarmInterval, byte pirLevel, int ioSet,
			boolean bIOAlarm, int voicelevel, boolean isAlarmPlay, boolean emailAlarm, boolean isFTPAlarm,
			int alarmPTZCall, boolean bAlarmOSD, boolean bOpen433, boolean bGasAlmOpen, boolean bSch) {
		// Every field is written into alarmConfig before it is sent, so if writeAlarmConfig fails
		// the local copy still holds the new values while the device keeps the old ones.
		if(!isDeviceOnline()) return false; 
		
		alarmConfig.MoveDetLevel = motionDetLevel;
		alarmConfig.AlarmInterval = alarmInterval;
		alarmConfig.AlarmSCH = 0;
		
		alarmConfig.PIRAlmLevel = pirLevel;
		alarmConfig.setAlarmIOSet(ioSet, bIOAlarm );
		alarmConfig.SetVoicelevelValue(isAlarmPlay, voicelevel);
		
		alarmConfig.EmailAlarm = emailAlarm?1:0;
		alarmConfig.FTPAlarm = isFTPAlarm?1:0;
		alarmConfig.AlarmPTZCall = alarmPTZCall;
		alarmConfig.setOSDISChecked(bAlarmOSD);
		
		alarmConfig.Set433MAlmOpened(bOpen433);
		alarmConfig.SetGasAlmOpened(bGasAlmOpen);
		// AlarmSCH is given its final value here, from bSch.
		alarmConfig.AlarmSCH = bSch?1:0;

		return writeAlarmConfig();
		
	}

	public boolean setVideoEncodeResolution(int w, int h, int reso) {
		if(!isDeviceOnline()) return false; 
		
		Log.d("CamLiveActivity", String.format("--->SetVideoResultion %d x %d", w, h));
		
		// Uses the same width<<16|height packing as setLiveResolution.
		return nvcP2PComm.setVideoEncodeInfor(deviceHandle, 0, 0, reso, (w<<16)|h, 0)==0;
	}
	
	/**
	 * The fields are stored in sdCardRecCfg before sending, so they stay set locally even when the
	 * device rejects them.
	 */
	public boolean setSdRecConfig(int nRecMode, int nRecFrameW, int nRecFrameH, int nRecLong, int bRecVoice, int bRecLoop) {
		if(!isDeviceOnline()) return false; 
		sdCardRecCfg.nRecMode = nRecMode;
		sdCardRecCfg.nRecFrameW = nRecFrameW;
		sdCardRecCfg.nRecFrameH = nRecFrameH;
		sdCardRecCfg.nRecLong = nRecLong;
		sdCardRecCfg.bRecVoice = bRecVoice;
		sdCardRecCfg.bRecLoop = bRecLoop;
		return nvcP2PComm.setP2PDevSDCardRecCfg(deviceHandle, sdCardRecCfg)==0;
	}
	
	/**
	 * The sensor leaves the local list only after the device accepts the removal (operation 2,
	 * keyed by name and StoreIndex); a failure leaves both sides unchanged.
	 */
	public boolean remove433Sensor(P2PData433MSensor item) {
		boolean bRet = false;
		if( !isDeviceOnline() ) return bRet;
		
		//key = StoreIndex SensorID
		int nError = nvcP2PComm.doP2PDev433MOper(deviceHandle, 2, item.Name, item.StoreIndex);
		
		if( nError == 0 )
		{ 
			synchronized( sensors433 ) { 
				sensors433.remove(item); 
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Stops any playback that is running before starting a new RecordTask for the chosen file; it
	 * returns true whether or not the device is online, because the task is started in every case.
	 */
	public boolean startPlaybackTask(P2PDataRecFileItem item) {
		BeanMediaRec rec = RecordTask.createMediaRec(this, item);
		
		stopRecFilePlay();
		
		synchronized( recordTasks ) {
			RecordTask task = new RecordTask(this, rec);
			recordTasks.add(task);
			task.start();
			return true;
		}
	}
	
	/**
	 * The item enters the local list only when the device accepts it, so timerItems follows the
	 * device.
	 */
	public boolean addTimerItem(P2PDataSchItem item) {
		if( !isDeviceOnline() ) { return false; }
		
		if( 0==nvcP2PComm.addP2PDevSchTimerItem(deviceHandle, item) ) {
			synchronized(timerItems) {
				timerItems.add(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Changes only the local list picked by type: 1 and 2 select their own lists, any other value
	 * selects timerItems. Nothing is sent to the device, and the result is true whenever the
	 * device is online.
	 */
	public boolean removeSchItem(P2PDataSchItem item, int type) {

		if( !isDeviceOnline() ) return false;
		
		if( type==1 ) {
			synchronized(schItemsType1) { schItemsType1.remove(item); }
		}
		else if( type==2 ) {
			synchronized(schItemsType2) { schItemsType2.remove(item); }
		}
		else {
			synchronized(timerItems) { timerItems.remove(item); }
		}
		return true;
	}
	
	public boolean update433Sensor(String strName, int nIndex) {
		if( !isDeviceOnline() ) return false;
		
		int nError = nvcP2PComm.doP2PDev433MOper(deviceHandle, 3, strName, nIndex);
		return (nError == 0);
	}
	
	public boolean connectWifi(String strName, String strPwd, int flagPwd, int nBusy ) {
		if( !isDeviceOnline() ) return false;
		
		int nRet = nvcP2PComm.setP2PDevWifiConnect(deviceHandle, strName, strPwd, flagPwd, nBusy, 0);
		return (nRet == 0);
	}
	
	/**
	 * Counts only timer items; eight or more make it return true, so seven is the most allowed
	 * before it reports full.
	 */
	public boolean hasTooManyTimers(List items) {
		synchronized(items) {
			int nCount = 0;
			Iterator it = items.iterator();
			while( it.hasNext() ) {
				P2PDataSchItem item = (P2PDataSchItem)it.next();
				if(item.isTimerSchItem()) nCount++;
			}
			return nCount>7;
		}
	}
	
	/**
	 * Ticks every timer item in the list once. Returns true if any timer item was present, ended
	 * or not.
	 */
	public boolean tickTimerItems(List items, int type) {
		// The list's monitor is held throughout, and endSchItem reaches removeSchItem, which locks
		// the same list again; Java monitors are reentrant, so this does not block.
		synchronized(items) {
			boolean counting = false;
			int idx = 0;
			while( idx<items.size() ) {
				P2PDataSchItem item = (P2PDataSchItem)items.get(idx);
				// The index moves forward before the item is handled, so a removal must step it
				// back. With [A mask 0, B mask 3], A is ended and removed, idx returns to 0, and
				// B, now first, is ticked to 2.
				idx++;
				if( item.isTimerSchItem() ) {
					if( item.SchMask>0 ) {
						--item.SchMask;
					}
					else {
						// an ended item has been removed from the list
						if( endSchItem(item, type) )
							idx--;
					}
					counting = true;
					Log.d("SCHITM", "Timer Item " + item.SchMask);
				}
			}
			return counting;
		}
	}
	
	public boolean setPirAlarmEnabled(boolean bEnable) {
		if(!isDeviceOnline()) return false; 
		alarmConfig.SetPIRAlarmEnabled(bEnable);
		return writeAlarmConfig();
	}
	
	/**
	 * Holding this object's monitor keeps two callers from changing liveMode at once.
	 */
	public boolean requestLiveMedia(boolean startVideo, boolean startAudio) {
		if( !isDeviceOnline() ) return false;
		
		synchronized(this) {
			int videoFlag = startVideo? 1 : 0;
			if ( startAudio )
				videoFlag |= 2;
			
			int nError = nvcP2PComm.reqP2PDeviceAVMedia(deviceHandle, videoFlag);
			if( nError==0 ) {
				// Only the video and audio bits are replaced and the talk bit is kept: liveMode 5
				// with an audio-only request (flag 2) becomes (5&~3)|2 = 6.
				liveMode = (liveMode&~3)|videoFlag;
				
				P2PCommSev sev = P2PCommSev.getInstance();
				// The local audio player follows the audio flag, but only when the device accepted
				// the request and the service instance exists.
				if( sev!=null ) {
					if( startAudio )
						sev.audioPlayer.start(deviceHandle);
					else
						sev.audioPlayer.stop(deviceHandle);
				}
			}
			else
				Log.d("P2PCam", String.format("RequLiveData(%d) : Mode 0x%x,  Error %d", deviceHandle, videoFlag, nError));
			return nError==0;
		}
	}
	
	/**
	 * Sends nothing unless setTalking has put the talk bit into liveMode.
	 */
	public boolean sendTalkAudio(byte[] talkBuffer, int talkLength) {
		if( !isDeviceOnline() || !isTalking() ) return false;
		nvcP2PComm.sendP2PDeviceTalkAudioData(deviceHandle, talkBuffer, talkLength);
		return true;
	}
	
	public boolean requestUserInfo() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevUserInfor(deviceHandle);
		return nRet==0;
	}
	/**
	 * The user array only ever grows. When the device reports fewer users than there are slots,
	 * the spare slots are set to null: with 4 slots and 2 users, slots 2 and 3 become null, and
	 * UserCount is changed only when the array grows.
	 */
	public boolean readUserInfo() {
		if( !isDeviceOnline() ) return false;
		
		dataLoaded = true;
		int nUsers = nvcP2PComm.readP2PDevUserItemCount(deviceHandle);
		synchronized(userInfo) {
			if( nUsers>userInfo.Users.length ) { 
				userInfo.Users = new P2PDataUserItem[nUsers]; 
				userInfo.UserCount = nUsers;
			}
			for( int i=0; i<userInfo.Users.length; i++ ) {
				if( i>=nUsers ) userInfo.Users[i] = null;
				else
					userInfo.Users[i] = nvcP2PComm.readP2PDevUserItem(deviceHandle, i, new P2PDataUserItem());
			}
		}
		return true;
	}

	/**
	 * Clears the device's user table first, then writes each non-null slot at its own array index,
	 * and saves only if every write returned 0; a failed write returns false at once without
	 * saving.
	 */
	public boolean saveUserInfo() {
		if( !isDeviceOnline() ) return false;
		
		nvcP2PComm.resetP2PDevUserInfor(deviceHandle);
		synchronized(userInfo) {
			for( int i=0; i<userInfo.Users.length; i++ ) {
				if( userInfo.Users[i]==null ) continue;
				if( 0!=nvcP2PComm.setP2PDevUserItem(deviceHandle, i, userInfo.Users[i]) )
					return false;
			}
		}
		return nvcP2PComm.saveP2PDevUserInfor(deviceHandle)==0;
	}

	/**
	 * Native codes -2 and 1 both count as success; every other code, and being offline, returns
	 * false.
	 */
	public boolean checkAccount() {
		if( !isDeviceOnline() ) return false;
				
		int nCheck = nvcP2PComm.getP2PDevAccoInfor(deviceHandle);
		switch( nCheck ) { 
			case -2 : return true;
			case 1: return true;
		}	
		return false;
	}
	
	
	/**
	 * Runs only while recordTasks is empty, so calling registerDevice again does not start tasks
	 * twice. Each stored media record becomes a RecordTask that is started at once, and the cursor
	 * is closed before the lock is released.
	 */
	void loadRecordTasksFromDb() {
		synchronized( recordTasks ) {
			if( recordTasks.size()>0 )
				return;
			
			DbManager dm = DbManager.getInstance(AppHolder.appContext);
			Cursor cur = dm.queryMediaRecs(2, getCamId(), 0);
			cur.moveToFirst();
			while( !cur.isAfterLast() ) {
				BeanMediaRec rec = BeanMediaRec.ReadMediaRecFromDB(cur);
				RecordTask task = new RecordTask(this, rec);
				recordTasks.add(task);
				task.start();
				cur.moveToNext();
			}
			cur.close();
		}
	}
	
	public boolean requestSchInfo() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevSchInfor(deviceHandle);
		return nRet==0;
	}
	public boolean readSchInfo( ) {
		if(!isDeviceOnline()) return false;
		
		// SchCount sets how many items are read, and the first null item stops the loop.
		timerSchInfo = nvcP2PComm.readP2PDevSchInfor(deviceHandle, timerSchInfo);
		synchronized(timerItems) {
			timerItems.clear();
			for( int i=0; i<timerSchInfo.SchCount; i++ ) {
				P2PDataSchItem item = new P2PDataSchItem();
				item = nvcP2PComm.readP2PDevSchItem(deviceHandle, i, item);
				if( item==null ) break;
				timerItems.add(item);
			}
		}
		return true;
	}
	
	
	/**
	 * Only non-timer items in timerItems are sent; timer items and the two other schedule lists
	 * are skipped. The count is taken first because resetDevSchInfor needs it before any item is
	 * written.
	 */
	public boolean saveSchInfo() {
		if( !isDeviceOnline() ) return false;
		
		int nCount = 0;
		synchronized(timerItems) {
			Iterator it=timerItems.iterator();
			while( it.hasNext() ) {
				P2PDataSchItem item = (P2PDataSchItem)it.next();
				if( item.isTimerSchItem() ) 
					continue;
				nCount++;
			}
		}
		
		int nRet = nvcP2PComm.resetDevSchInfor(deviceHandle, nCount);
		
		if( nRet<0 ) {
			return false;
		}
		
		synchronized(timerItems) {
			int idx = 0;
			Iterator it=timerItems.iterator();
			while( it.hasNext() ) {
				P2PDataSchItem item = (P2PDataSchItem)it.next();
				if( item.isTimerSchItem() ) 
					continue;
				
				// Items are written at consecutive device indices from 0, whatever their position
				// in the list; the idx check stops the writes at the count given to the reset even
				// if the list grew between the two locked blocks.
				if( nvcP2PComm.setDevSchItem(deviceHandle, idx, item)<0 ) {
					return false;
				}
				
				idx++;
				if( idx>=nCount )
					break;
			}
		}
		return nvcP2PComm.saveDevSchInfor(deviceHandle, nCount)==0;
	}
	

	/**
	 * All three lists are ticked every time. Joining them with a short-circuit or would skip the
	 * later lists once an earlier one returned true, so their counters would not move.
	 */
	public boolean hasActiveSchedule() {
		boolean counting = tickTimerItems(timerItems, 0);
		if( tickTimerItems(schItemsType2, 2) )
			counting = true;
		if( tickTimerItems(schItemsType1, 1) )
			counting = true;
		return counting;		
	}
	
	/**
	 * Eight or more timer items fill the timer slots; isManualSlotsFull reports full at 22 or more
	 * non-timer items.
	 */
	public boolean isTimerSlotsFull() { return hasTooManyTimers(timerItems); }
	public boolean isManualSlotsFull() { return hasTooManyManualItems(timerItems); }
	public boolean requestDevIPInfo() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevIPInfor(deviceHandle);
		return nRet==0;
	}
	/**
	 * Marking devInfoReady here lets renameCam write a name into devIPInfo, which now holds the
	 * device's real address data.
	 */
	public boolean readDevIPInfo() {
		if(!isDeviceOnline()) return false; 
		devIPInfo = nvcP2PComm.readP2PDevIPInfor(deviceHandle, devIPInfo);
		devInfoReady = true;
		return true;
	}
	
	public boolean saveDevIPInfo() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setP2PDevIPInfor(deviceHandle, devIPInfo)==0;
	}
	
	/**
	 * Sends the stored name only once the device is online, its IP data has been read, and the
	 * bean still flags the name as not yet sent.
	 */
	public void syncCamName() {
		if( !isDeviceOnline() ) return;
		if( !devInfoReady ) return;
		
		if( cam.isNeedUpdateCamName() ) {
			renameCam(cam.getName());
		}
	}
	
	public boolean readMusicInfo() {
		boolean bRet = false;
		if( !isDeviceOnline() ) return bRet;
		
		// One entry is added for each index below FileCount, with no check for null, so
		// musicFiles.size() always equals FileCount after a read.
		musicInfo = nvcP2PComm.readP2PDevMuiscInfor(deviceHandle, musicInfo);
		synchronized(musicFiles) {
			musicFiles.clear();
			
			for( int i=0; i<musicInfo.FileCount; i++ ) {
				musicFiles.add(nvcP2PComm.readP2PDevMuiscFile(deviceHandle, i));
			}
		}
		
		Log.d("nvcP2PComm", String.format("readDevMusicInfor  %d", musicFiles.size()));
		bRet = true;
		return bRet;
	}
	
	public boolean isH264VgaDevice() {
		return mediaType.H264VGADevice();
	}
	
	public boolean isNotH264VgaDevice() {
		return !isH264VgaDevice();
	}
	
	/**
	 * The email, FTP and DDNS support checks all return false for an H264 VGA device, whatever its
	 * config reports.
	 */
	public boolean supportsEmail() { 
		return !isH264VgaDevice() && alarmConfig.isSupportEmail(); 
	}
	
	public boolean supportsFtp() {
		return !isH264VgaDevice() && alarmConfig.isSupportFTP(); 
	}
	
	public boolean supportsDdns() {
		return !isH264VgaDevice() && 
				ddnsCfg.isSupportDDNS() 
				;
	}
	
	public boolean isNotH264VgaFlag() {
		return !isH264VgaDevice();
	}
	
	public boolean readUserData() {
		boolean bRet = false;
		if( !isDeviceOnline() ) return bRet;

		userData = nvcP2PComm.readP2PDevUserData(deviceHandle, userData);
		// Logs the first byte only when there is one; an empty read logs 0.
		Log.d("nvcP2PComm", String.format("ReadUserDataBufLast len: %d Dat: %02x", userData.data.length, userData.data.length > 0 ? userData.data[0] : 0));
		bRet = true;
		return bRet;
	}

	/**
	 * Needs only a handle, not an online status, and returns true when the native close returns 0.
	 */
	public boolean closeDeviceConnection() {
		boolean bRet = false;
		if( deviceHandle == 0 ) return bRet;
		
		int nRet = nvcP2PComm.closeDeviceConnection(deviceHandle);
		bRet = nRet == 0;		
		return bRet;
	}
	public boolean requestIrLedConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevIRLedConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readIrLedConfig() {
		if(!isDeviceOnline()) return false; 
		irLedConfig = nvcP2PComm.readP2PDevIRLedConfigData(deviceHandle, irLedConfig);
		return true;
	}
	
	public boolean saveIrLedConfig() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setP2PDevIRLedConfig(deviceHandle, irLedConfig)==0;
	}

	public boolean hasManagePwd() {
		if(!isDeviceOnline()) return false;
		int nRet = nvcP2PComm.haveDevManagePwd(deviceHandle);
		return nRet==0;
	}
	
	public boolean isManagePwdValid() { return managePwdValid; }
	
	/**
	 * Acts only when the link mode is 2: relay data is requested with 0x78 (120, the value
	 * checkRelayConnect uses) before the link mode is set to 1, and relayActive is cleared only
	 * when that set succeeds.
	 */
	public boolean switchToDirectLink() {
		boolean bRet = false;
		if( !isDeviceOnline() )
			return bRet;
		
		if( 2==nvcP2PComm.getP2PDeviceLinkMode(deviceHandle) ) {
			nvcP2PComm.reqP2PDeviceRelayData(deviceHandle, 0x78);
			if( 0==nvcP2PComm.setDevP2PLinkMode(deviceHandle, 1) ) {
				relayActive = false;
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	public int getLinkMode() {
		if( !isDeviceOnline() ) return 0;
		return nvcP2PComm.getP2PDeviceLinkMode(deviceHandle);
	}
	
	public boolean requestNtpConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevNTPConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readNtpConfig() {
		if(!isDeviceOnline()) return false; 
		ntpCfg = nvcP2PComm.readP2PDevNTPConfigData(deviceHandle, ntpCfg);
		return true;
	}
	
	/**
	 * The result reflects only the NTP write. For cameras of type 4 a successful write is followed
	 * by two schedule saves, each followed by a 100 ms pause, and their results are not checked.
	 */
	public boolean saveNtpConfig() {
		boolean bRet = false;
		if( !isDeviceOnline() ) return bRet;
		
		bRet = nvcP2PComm.setP2PDevNTPConfig(deviceHandle, ntpCfg)==0;
		
		if( bRet && isCamTypeFour() ) {
			saveSchInfo();
			sleep(100);
			saveSchInfo();
			sleep(100);
		}
		return bRet;
	}
	
	public boolean syncNtpTime() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setDevNTPSyncTime(deviceHandle)==0;
	}
	
	public boolean requestEmailConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevEMailConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readEmailConfig() {
		if(!isDeviceOnline()) return false; 
		dataLoaded = true;
		emailCfg = nvcP2PComm.readP2PDevEMailConfigData(deviceHandle, emailCfg);
		return true;
	}
	
	public boolean saveEmailConfig() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setP2PDevEMailConfig(deviceHandle, emailCfg)==0;
	}
	
	public boolean requestEmailTest() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.reqDevEMailTestRes(deviceHandle)==0;
	}
	
	public boolean readEmailTestResult() {
		if(!isDeviceOnline()) return false; 
		emailTestRes = nvcP2PComm.readP2PDevEMailTestResData(deviceHandle, emailTestRes);
		return true;
	}
	
	public boolean requestFtpConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevFTPConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readFtpConfig() {
		if(!isDeviceOnline()) return false; 
		dataLoaded = true;
		ftpCfg = nvcP2PComm.readP2PDevFTPConfigData(deviceHandle, ftpCfg);
		return true;
	}
	
	public boolean saveFtpConfig() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setP2PDevFTPConfig(deviceHandle, ftpCfg)==0;
	}
	
	public boolean requestFtpTest() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.reqDevFTPTestRes(deviceHandle)==0;
	}
	
	public boolean readFtpTestResult() {
		if(!isDeviceOnline()) return false; 
		ftpTestRes = nvcP2PComm.readP2PDevFTPTestResData(deviceHandle, ftpTestRes);
		return true;
	}
	
	public boolean requestDdnsConfig() {
		if(!isDeviceOnline()) return false; 
		int nRet = nvcP2PComm.reqDevDDNSConfig(deviceHandle);
		return nRet==0;
	}
	
	public boolean readDdnsConfig() {
		if(!isDeviceOnline()) return false; 
		ddnsCfg = nvcP2PComm.readP2PDevDDNSConfigData(deviceHandle, ddnsCfg);
		// A zero port leaves dataLoaded as it was, so only a configuration with a port set counts
		// as loaded.
		if(ddnsCfg.Port!=0){
			dataLoaded = true;
		}
		return true;
	}
	
	public boolean saveDdnsConfig() {
		if(!isDeviceOnline()) return false; 
		return nvcP2PComm.setP2PDevDDNSConfig(deviceHandle, ddnsCfg)==0;
	}

	/**
	 * Does nothing for a bean whose ID is 0 or whose UID is shorter than 5 characters. Otherwise
	 * it clears the per-connection flags, creates a native device or updates the existing one and
	 * closes its connection so it reconnects with the new credentials, then sets the camera type
	 * and the last alarm message ID.
	 */
	public void registerDevice() {
		if( cam.getID()==0 )
			return;
		String sUID = cam.getUID();
		String sPwd = cam.getPwd();
		String sUser = cam.getUser();
		if( sUID.length()<5 )
			return;
		
		statusPending = true;
		managePwdValid = false;
		relayRequested = false;
		devInfoReady = false;
		
		if( deviceHandle==0 )
			deviceHandle = nvcP2PComm.AddNewP2PDevice(sUID, sPwd, sUser);
		else {
			nvcP2PComm.UpdateP2PDevice(deviceHandle, sUID, sPwd, sUser);
			nvcP2PComm.closeDeviceConnection(deviceHandle);
		}

		nvcP2PComm.setP2PDeviceType(deviceHandle, cam.getCamType());
		
		// Without a stored alarm record, or when its record ID is 0, the last message ID is set to
		// 0, 0.
		BeanAlamRec last = DbManager.getInstance(AppHolder.appContext).getLastAlarmRec(cam.getID());
		if( last!=null && last.getRECID()!=0 ) {
			nvcP2PComm.setP2PDevLastMsgID(deviceHandle, last.getRECID(), last.getSevID());
		} else {
			nvcP2PComm.setP2PDevLastMsgID(deviceHandle, 0, 0);
		}
		
		// The image folder for this UID is prepared, and a saved thumbnail, if its file exists, is
		// loaded before the record tasks restart.
		ImagePathStore is = new ImagePathStore(AppHolder.appContext);
		is.prepareFolder(sUID);
		String sImagePath = is.getImagePath(sUID);
		if( is.fileExists(sImagePath) ) {
			updateThumbnail(sImagePath);
		}
		
		loadRecordTasksFromDb();
	}
	
	/**
	 * Compares UIDs ignoring case, so "abc123" matches "ABC123".
	 */
	public boolean matchesUid(String uid) { return cam.getUID().compareToIgnoreCase(uid) == 0; }

	/**
	 * A handle of 0 never matches, so an unregistered camera is never picked by an event for
	 * handle 0.
	 */
	public boolean matchesDeviceHandle(int handle) { return handle!=0 && deviceHandle==handle; }
	
	public boolean sendPtzCommand(int ptzCmd, int ptzTMV) {
		if(!isDeviceOnline()) return false; 
		Log.d("P2PCam", String.format("PTZCMD Cmd %d, Tmv %d", ptzCmd, ptzTMV) );
		// Shifts bind tighter than & and |, so this is (cmd & 0xffff) | (tmv << 16);
		// setPtzSpeed(3) sends command 15 with 3 and gives 0x0003000F.
		return nvcP2PComm.sendP2PDeviceMediaCmd(deviceHandle, 9, ptzCmd&0xffff|ptzTMV<<16)==0;
	}
	public boolean deleteTimerItem(P2PDataSchItem item) {
		if( !isDeviceOnline() ) { return false; }
		
		if( 0==nvcP2PComm.delP2PDevSchTimerItem(deviceHandle, item) ) {
			synchronized(timerItems) {
				timerItems.remove(item);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * On success the item is also removed from the local list for its type through removeSchItem;
	 * a refusal leaves it in place.
	 */
	public boolean endSchItem(P2PDataSchItem item, int type) {

		if( !isDeviceOnline() ) return false;
		if( 0==nvcP2PComm.endP2PDevSchTimerItemType(deviceHandle, type, item) ) {
			removeSchItem(item, type);
			return true;
		}
		return false;	
	}
	
	/**
	 * Counts the non-timer items, the opposite of hasTooManyTimers, and reports full above 21.
	 */
	public boolean hasTooManyManualItems(List items) {
		synchronized(items) {
			int nCount = 0;
			Iterator it = items.iterator();
			while( it.hasNext() ) {
				P2PDataSchItem item = (P2PDataSchItem)it.next();
				if(!item.isTimerSchItem()) nCount++;
			}
			return nCount>21;
		}
	}
	
	public boolean setTalking(boolean talking) {
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		
		int nTalk = talking?1:0;
		
		// The result from this first request decides the outcome. When stopping, the same request
		// is repeated twice more, the third time after a 100 ms pause, and those results are not
		// checked.
		int nRet = nvcP2PComm.reqP2PDeviceTalk(deviceHandle, nTalk);
		if( !talking ) {
			nvcP2PComm.reqP2PDeviceTalk(deviceHandle, nTalk);
			
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			
			nvcP2PComm.reqP2PDeviceTalk(deviceHandle, nTalk);
		}
		
		if( nRet==0 ){
			if(talking) {
				// The last error is cleared first so that the polling below only reacts to errors
				// raised by this talk request.
				nvcP2PComm.resetP2PDeviceLastError(deviceHandle);			
				
				// wait until the device reports the talk mode, give up on error
				for(int i=0; i<60; i++) {
					int nLive = nvcP2PComm.getP2PDeviceCurrLiveMode(deviceHandle);
					if( (nLive&4)>0 ) {
						liveMode = (liveMode&~4)|(nLive&4);
						break;
					}
						
					if( nvcP2PComm.getP2PDeviceLastError(deviceHandle)!=0 )
						return false;

					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
				
				liveMode |= 4;
				P2PCommSev.getInstance().talkSender.start();
				return true;
			}
			else {
				// Stopping clears only the talk bit, leaving video and audio as they were.
				liveMode &= ~4;
				bRet = true;
			}
		}
		
		return bRet;
	}
	/**
	 * Uses the same video and audio bits as requestLiveMedia but with media command 8, and does
	 * not change liveMode or the audio player.
	 */
	public boolean sendMediaFlags(boolean vd, boolean ad) {
		if( !isDeviceOnline() ) return false;
		
		int vdFlag = (vd?1:0);
		
		if( ad )
			vdFlag |= 2;
		
		return nvcP2PComm.sendP2PDeviceMediaCmd(deviceHandle, 8, vdFlag)==0;
	}
	
	public void loadThumbnail() {
		String sImagePath = cam.getImagePath();
		// A path of length 0 or 1 is treated as having no image.
		if( sImagePath.length()>1 )
			updateThumbnail( sImagePath );
	}
	
	/**
	 * The error code is ignored; any call sets the flag.
	 */
	public void markAlarmTriggered( int nError ) {
		alarmTriggered = true;
	}
	
	public boolean setIrLedControl(int nIrLED_lightmode, int nIrLED_IS_AUTO) {
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		if(nvcP2PComm.setDevIRLedControl(deviceHandle, 0, nIrLED_lightmode, nIrLED_IS_AUTO) == 0) {
			irLedConfig.IRLED_Opened = nIrLED_lightmode;
			bRet = true;
		}
		
		return bRet;
		
	}
	
	/**
	 * Removes the item locally without telling the device, unlike deleteTimerItem.
	 */
	public boolean removeLocalTimerItem(P2PDataSchItem item) {
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		
		synchronized(timerItems) {
			timerItems.remove(item);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * On success it sets recording and recordPath; the value returned is the recording field
	 * rather than the native code.
	 */
	public boolean startRecording(String sImagePath) {
		if( !isDeviceOnline() ) 
			return false;
		
		if( 0==nvcP2PComm.recordP2PDeviceStart(deviceHandle, sImagePath) ) {
			recording = true;
			recordPath = sImagePath;
		}
		
		return recording;
	}
	public boolean setPushMsg(boolean bPush) {
		if( !isDeviceOnline() ) 
			return false;
		
		boolean bRet = nvcP2PComm.setupP2PDevicePushMsg(deviceHandle, bPush?1:0 )==0;
		return bRet;
	}
	public Bitmap getThumbnail() { return thumbnail; }
	
	public boolean delete433Sensor(String strName) {
		if( !isDeviceOnline() ) return false;
		
		int nError = nvcP2PComm.doP2PDev433MOper(deviceHandle, 1, strName, -1);
		return (nError == 0);
	}
	
	public boolean setPlayFps(int nFps) {
		if( !isDeviceOnline() )
			return false;
		return nvcP2PComm.setP2PDevicePlayFps(deviceHandle,  nFps)==0;
	}
	
	public boolean setIrLedExtended(int nLEDSwitchOpened, int nLEDCurrentCount) {
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		
		bRet = nvcP2PComm.setDevIRLedControl(deviceHandle, 1, nLEDSwitchOpened, nLEDCurrentCount) == 0;
		
		if(bRet) {
			// Byte 1 holds the low 8 bits of the count and bit 0 the switch: count 5 with the
			// switch on gives 0x0501, and count 300 keeps only 0x2C.
			irLedConfig.LED_EXTCNT =( ( nLEDCurrentCount << 8) & 0xFF00) | (nLEDSwitchOpened > 0? 1 :0);
		}
		
		return bRet;
		
	}
	
	
	public BeanCam getCam(){ return cam; }
	
	public boolean deleteSdFile(String sName) {
		if( !isDeviceOnline() ) 
			return false;
		// The matching entry leaves recFileItems only after the device deletes the file; breaking
		// right after the removal keeps the iterator from being used on the changed list. True is
		// returned even when no local entry matched.
		if(0==nvcP2PComm.delDevSDCardFile(deviceHandle, sName)) {
			synchronized(recFileItems) {
				Iterator it = recFileItems.iterator();
				while(it.hasNext()){
					P2PDataRecFileItem item = (P2PDataRecFileItem)it.next();
					if(item.NamePath.compareTo(sName)==0){
						recFileItems.remove(item);
						break;
					}
				}
				return true;
			}
		}
		return false;
	}
	public boolean setAudioLevel(int audioLevel) {
		if( !isDeviceOnline() )
			return false;
		// Levels outside 0..100 are refused without sending anything; setMediaLevel6 applies the
		// same range to media command 6.
		if( audioLevel>=0 && audioLevel<=100 ) {
			return nvcP2PComm.sendP2PDeviceMediaCmd(deviceHandle, 7, audioLevel)==0;
		} else
			return false;
	}
	public boolean setIrLedExtendedCount(int nLEDSwitchOpened, int nLEDBrightnessOrCount) {
		
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		
		bRet = nvcP2PComm.setDevIRLedControl(deviceHandle, 2, nLEDSwitchOpened, nLEDBrightnessOrCount) == 0;
		
		if(bRet) {
			// With the switch on, the low 24 bits of the value are kept; with it off the stored
			// value is 0.
			irLedConfig.LED_EXTCNT = nLEDSwitchOpened > 0 ? (nLEDBrightnessOrCount & 0xFFFFFF) : 0;
		}
		
		return bRet;
		
	}
	public boolean isCamTypeTwo() { return cam.getCamType() == 2; }
	public boolean playSdFile(String sFile) {
		if( !isDeviceOnline() ) 
			return false;
		// Returns true when the native call returns non-zero, the reverse of most calls here;
		// seekPlayback uses the same test.
		return nvcP2PComm.playDevSDCardRecFile(deviceHandle, sFile , 0)!=0;
	}
	public boolean setMediaLevel6(int mediaLevel) {
		if( !isDeviceOnline() )
			return false;
		if( mediaLevel>=0 && mediaLevel<=100 ) {
			return nvcP2PComm.sendP2PDeviceMediaCmd(deviceHandle, 6, mediaLevel)==0;
		} else
			return false;
	}
	public boolean isCamTypeFour() { return cam.getCamType() == 4; }
	public boolean validateManagePwd(String value) {
		boolean bRes = false;
		if( !isDeviceOnline() )
			return bRes;
		int nRt = nvcP2PComm.validDevManagePwd(deviceHandle, value);
		
		if(nRt == 0) {
			managePwdValid = true; 
			bRes = true;
		}
		return bRes;
	}
	/**
	 * Routes through PTZ command 15 with the speed in the high half, and updates the cached speed
	 * only when that command succeeds.
	 */
	public boolean setPtzSpeed(int nSpeed){
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		
		if(sendPtzCommand(15, nSpeed)){
			mediaType.vdFrame_PTZSpeed = nSpeed;
			bRet = true;
		}
		
		return bRet;
	}
	public P2PDataRecFileItem getRecFileItem(int nItem) {
		synchronized(recFileItems) {
			// Returns null for any index outside the list rather than throwing.
			return nItem>=0 && nItem<recFileItems.size()? (P2PDataRecFileItem)recFileItems.get(nItem) : null;
		}
	}
	
	/**
	 * Stops and removes the first task whose path matches; other matching tasks stay.
	 */
	public void stopRecordTask(String path) {
		synchronized( recordTasks ) {
			if( recordTasks.size()==0 )
				return;
			Iterator it = recordTasks.iterator();
			while( it.hasNext() ) {
				RecordTask task = (RecordTask)it.next();
				if( task.matchesPath(path) ) {
					task.stop();
					recordTasks.remove(task);
					break;
				}
			}
		}
	}
	public boolean isCamTypeZero() { return cam.getCamType() == 0; }
	
	public RecordTask findRecordTask(String path) {
		synchronized( recordTasks ) {
			if( recordTasks.size()==0 )
				return null;
			Iterator it = recordTasks.iterator();
			while( it.hasNext() ) {
				RecordTask task = (RecordTask)it.next();
				if( task.matchesPath(path) )
					return task;
			}
		}
		return null;
	}
	public boolean isCamTypeFive() { return cam.getCamType() == 5; }
	public boolean seekPlayback(int seekOfs) {
		if( !isDeviceOnline() ) 
			return false;
		return nvcP2PComm.playDevSDCardRecFileGoto(deviceHandle, seekOfs)!=0;
	}
	public String getCamName() { return cam.getName(); }
	/**
	 * Needs only a handle, so it runs even when the status is not online.
	 */
	public boolean takeSnapshot(String sImagePath) {
		boolean bRet = false;
		if( deviceHandle==0 ) 
			return bRet;
		
		bRet = nvcP2PComm.saveP2PDevSnapshot(deviceHandle, sImagePath, 1)==0;
		return bRet;
	}
	public boolean setIrLedOn(int nIrLED_lightmode) {
		boolean bRet = false;
		
		if( !isDeviceOnline() )
			return bRet;
		if(nvcP2PComm.setDevIRLedOn(deviceHandle, nIrLED_lightmode) == 0) {
			irLedConfig.IRLED_Opened = nIrLED_lightmode;
			bRet = true;
		}
		
		return bRet;
	}
	public int getCamId() { return cam.getID(); }
	/**
	 * Needs the device online and its IP data read. When checkAccount passes, the name is sent
	 * through devIPInfo with UpdateIP set to 0, and a failed save returns false; otherwise the
	 * device is left alone and the pending-name flag is cleared anyway.
	 */
	public boolean renameCam(String nickName) {
		boolean bRet = false;

		if( !isDeviceOnline() || !devInfoReady)
			return bRet;
		
		if( checkAccount() ) {
			devIPInfo.CamName = nickName;
			devIPInfo.UpdateIP = 0;
			if(!saveDevIPInfo())
				return bRet;
		}
				
		if( cam.isNeedUpdateCamName() ){
			cam.setNeedUpdateCamName(false);
			DbManager.getInstance(AppHolder.appContext).updateCam(cam);
		}
		
		bRet = true;
		return bRet;
	}
	
	public boolean setIrLedAllSwitch(int nOpen) {
		boolean bRet = false;		
		if( !isDeviceOnline() )
			return bRet;
		
		// Channel 255 with 0xFF addresses all LEDs at once; the local config records the switch
		// only when the device accepts it.
		if(nvcP2PComm.setDevIRLedControl(deviceHandle, 255, nOpen, 0xFF) == 0) {
			irLedConfig.LEDAllSwitchSetClosed(nOpen!=0);
			bRet = true;
		}
		
		return bRet;
		
	}
	public int getDeviceHandle() { return deviceHandle; }


	void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public String getUid() {	return cam.getUID();	}
	public int getCamType() {	return cam.getCamType();	}
	public boolean isDeviceOnline() { return deviceStatus==4 && deviceHandle!=0; }
	/**
	 * Refreshes the status first, then reports true only when the status is neither 0 nor 4 and
	 * the last error is exactly 4.
	 */
	public boolean hasDeviceError() { 
		refreshStatus();
		int nError = nvcP2PComm.getP2PDeviceLastError(deviceHandle);
		if( deviceStatus!=0 && deviceStatus!=4 && nError!=0) {
			return nError==4;
		}
		return false;
	}

	public void refreshMediaType() {
		if( isDeviceOnline() ) {
			// A null result keeps the previous mediaType, so width, height and PTZ speed stay
			// usable.
			P2PDevMediaType mt = nvcP2PComm.readP2PDeviceMediaParams(deviceHandle, mediaType);
			if( mt!=null ) {
				mediaType = mt;
				Log.d("P2PCam", String.format("DeviceMediaType(%d) : vdWidth %d,  vdHeight %d", deviceHandle, mediaType.vdFrame_Width, mediaType.vdFrame_Height ));
			}
		}
	}
	
	public void refreshStatus() {
		// Skipped for an unregistered handle or a bean with ID 0, so the cached status stays as it
		// was.
		if( deviceHandle==0 || cam.getID()==0 )
			return;
		
		deviceStatus = nvcP2PComm.getP2PDeviceStatus(deviceHandle);	
		if( deviceStatus!=4 ) {
			managePwdValid = false;
			relayRequested = false;
		}
	}
	
	public String getLastErrorText() {
		String sStatus = "";
		if( deviceHandle==0 )
			return sStatus;
		int nError = nvcP2PComm.getP2PDeviceLastError(deviceHandle);
		sStatus = CommStrings.getAlarmText(nError);
		return sStatus;
	}
	
	/**
	 * Returns an empty string for an unregistered device. The last error is read before any
	 * refresh, and a status of 0 is refreshed once in case the device has connected since.
	 */
	public String getStatusText() {
		String sStatus = "";
		if( deviceHandle==0 || cam.getID()==0 )
			return sStatus;
		int nError = nvcP2PComm.getP2PDeviceLastError(deviceHandle);
		
		if( deviceStatus==0 ) {
			refreshStatus();
		}

		// A status of 0 or 4, or no error, shows the plain status text; any other status that
		// comes with a non-zero error shows the error text instead.
		if( deviceStatus==0 || deviceStatus==4 || nError==0 ) {
			sStatus = CommStrings.getStatusText(deviceStatus);
			if( deviceStatus==4 ) {
				if( statusPending ) {
					setPushMsg(cam.isDeviceEnablePush());
					statusPending = false;
				}
				if( showOnlineUsers ) {
					String sUser = "User";
                    if (AppHolder.appContext != null) {
                        sUser = AppHolder.appContext.getResources().getString(R.string.str_OLUsers);
                    }
					sStatus += "," + getOnlineUserCount() + " " + sUser;
					sStatus += "("+CommStrings.getConnTypeText(nvcP2PComm.getP2PDeviceLinkMode(deviceHandle))+")";
					
				}
				
				// The alarm suffix is shown only for cameras of type 2, and only while
				// alarmTriggered is set.
				if( isCamTypeTwo() && isAlarmTriggered() )
					sStatus += ", "+AppHolder.appContext.getResources().getString(R.string.str_Alarm);
				
				syncCamName();
			} else statusPending = true;
		} else {
			statusPending = true;
			sStatus = CommStrings.getAlarmText(nError);
		}
		
		return sStatus;
	}
	public boolean isAlarmTriggered() { return alarmTriggered; }
	public void clearAlarm() { 
		alarmTriggered = false;
		if( isDeviceOnline() ) {
			nvcP2PComm.resetP2PDevAlarm(deviceHandle, 0, 0);
		}
	}

	public boolean isLiveActive() { return liveMode!=0; }
	
	/**
	 * Returns 1 at once if relay data was already requested, and also when the link mode is not 1.
	 * Otherwise it requests relay data, and only a positive result marks it requested, so a failed
	 * attempt is tried again on the next call.
	 */
	public int checkRelayConnect() {
		int nRet = 1;
		
		if( relayRequested )
			return nRet;
		
		synchronized(this) {
			if( 1 == nvcP2PComm.getP2PDeviceLinkMode(deviceHandle) ) {
				nRet = nvcP2PComm.reqP2PDeviceRelayData(deviceHandle, 120);
				if( nRet>0 ) 
					relayRequested = true;
				else
					Log.d("P2PCam", String.format("CheckAndRequRelayConnect(%d) : Error %d", deviceHandle, nRet));
			}
		}
		return nRet;
	}
	
	/**
	 * Stops local audio and clears liveMode first, so isLiveActive is false even when the device
	 * is offline and the stop requests to it are skipped.
	 */
	public void disconnect() {
		if( deviceHandle!=0 ) {
			P2PCommSev p2p = P2PCommSev.getInstance();
			if( p2p!=null )
				p2p.audioPlayer.stop(deviceHandle);
			liveMode = 0;
			stopRecording();
			if( isDeviceOnline() ) {
				nvcP2PComm.reqP2PDeviceAVMedia(deviceHandle, 0);
				nvcP2PComm.reqP2PDeviceTalk(deviceHandle, 0);
			}
		}
	}
	public void onStatusIdle() { }

	
}
