/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): alarm settings; the Support* flags are filled by the camera.
 */
package com.zenvonia.p2pComm;

public class P2PDataAlarmConfig {
	public int MoveDetLevel;
	public int AlarmInterval;
	public int AlarmSCH;
	public byte PIRAlmLevel;
	public int AlarmIOSet;
	public int IOAlarm;
	public int VoicePlay;
	public int VoiceLevel;
	public int EmailAlarm;
	public int FTPAlarm;
	public int AlarmPTZCall;
	public int OSDChecked;
	public int Alm433MOpened;
	public int GasAlmOpened;
	public int PIRAlarm;
	public int SupportEmail;
	public int SupportFTP;

	public void setAlarmIOSet(int ioSet, boolean ioAlarm) { AlarmIOSet = ioSet; IOAlarm = ioAlarm ? 1 : 0; }
	public void SetVoicelevelValue(boolean play, int level) { VoicePlay = play ? 1 : 0; VoiceLevel = level; }
	public void setOSDISChecked(boolean checked) { OSDChecked = checked ? 1 : 0; }
	public void Set433MAlmOpened(boolean opened) { Alm433MOpened = opened ? 1 : 0; }
	public void SetGasAlmOpened(boolean opened) { GasAlmOpened = opened ? 1 : 0; }
	public void SetPIRAlarmEnabled(boolean enabled) { PIRAlarm = enabled ? 1 : 0; }
	public boolean isPIRAlarmEnabled() { return PIRAlarm != 0; }
	public boolean isSupportEmail() { return SupportEmail != 0; }
	public boolean isSupportFTP() { return SupportFTP != 0; }
}
