/*
 * Turns numeric status, alarm and connection-type codes into display text. Status and alarm texts
 * come from the app's string resources through the static appContext, which must be assigned
 * before use. While it is null these lookups return an empty string, except an unrecognised alarm
 * code, which becomes "Error " plus the code. Connection types use fixed English labels.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.ShirestarCam.R;

public class CommStrings {
	/**
	 * Shared by all calls; it must be set from an Android Context so getResources() can resolve
	 * the localized strings.
	 */
	public static Context appContext = null;

	/**
	 * Codes 0 to 4 each pick a specific resource string; any other value, including negatives,
	 * falls to the unknown-status text.
	 */
	public static String getStatusText(int nStatus)
    {
		String str = "";
		switch(nStatus)
		{
			case 0:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_Unconfig);
				else str = "";
				break;
			case 1:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_Logging);
				else str = "";
				break;
			case 2:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_RequSev);
				else str = "";
				break;
			case 3:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_Cnnting);
				else str = "";
				break;
			case 4:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_Online);
				else str = "";
				break;
			default:
				if( appContext != null ) str = appContext.getResources().getString(R.string.str_Unknow);
				else str = "";
				break;
		}
		return str;
    }
	
	public static String getAlarmText(int nErr)
	{
		String strErr = "";
		// Code 0 means no alarm and yields an empty string even when appContext is set.
		switch(nErr){
			case 0:
				strErr = "";
				break;
			case 1:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_UIDInvalid);
				else strErr = "";
				break;
			case 2:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_PwdError);
				else strErr = "";
				break;
			case 3:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_SevError);
				else strErr = "";
				break;
			case 4:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_DevOffline);
				else strErr = "";
				break;
			case 5:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_CnntFull);
				else strErr = "";
				break;
			case 6:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_TalkBusy);
				else strErr = "";
				break;
			case 7:
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_TalkError);
				else strErr = "";
				break;
			default:
				// The code is appended to the localized text, so code 9 gives that text followed
				// by "9".
				if( appContext != null ) strErr = appContext.getResources().getString(R.string.stralm_UnknowErr) + nErr;
				else strErr = "Error " + nErr;
				break;
		}

		return strErr;
	}

	public static String getConnTypeText(int nConnType)
	{
		String strType = "";
		switch(nConnType){
			case 0:   strType = "OffLine"; break;
			case 1:   strType = "Relay";   break;
			case 2:   strType = "P2P";     break;
			case 3:   strType = "Lan";     break;
			// Unlisted codes keep their number, for example 7 gives "Unknow 7".
			default:    strType = "Unknow " + nConnType;   break;
		}

		return strType;
	}
}
