package com.zenvonia.p2pComm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The app's Application: it makes its context known to the P2P layer and starts the P2P service.
 */
public class AppHolder extends Application {
	public static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both contexts are set before the service starts; RecordTask reads appContext.
		appContext = this;
		CommStrings.appContext = this;
		startService(new Intent(this, P2PCommSev.class));
	}
}
