package com.zenvonia.p2pComm.tools;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Files the app keeps on the device: a folder per camera UID under the app's files, holding the
 * camera's thumbnail and downloaded recordings.
 */
public class ImagePathStore {
	private final File root;

	public ImagePathStore(Context context) {
		// App-internal storage, which needs no storage permission.
		root = context.getFilesDir();
	}

	public File getFolder(String uid) {
		// The folder is not created here; prepareFolder creates it.
		return new File(root, uid);
	}

	public boolean prepareFolder(String uid) {
		// mkdirs also gives false when the folder already exists.
		return getFolder(uid).mkdirs();
	}

	public String getImagePath(String uid) {
		return new File(getFolder(uid), "thumb.jpg").getPath();
	}

	public boolean fileExists(String path) {
		// False for a directory as well as for a missing path.
		return new File(path).isFile();
	}

	/**
	 * Appends text to the file at path, creating it when missing; failures are dropped so that
	 * logging never breaks the caller.
	 */
	public static void appendLog(String path, String text) {
		try {
			// Opened in append mode.
			FileWriter writer = new FileWriter(path, true);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
