package com.zenvonia.p2pComm.tools;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Files the app keeps on the device.
 */
public class ImagePathStore {

	/**
	 * Appends text to the file at path, creating it when missing; failures are dropped so that
	 * logging never breaks the caller.
	 */
	public static void appendLog(String path, String text) {
		try {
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
