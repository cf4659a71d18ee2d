/*
 * Checks LogUtil's two outputs. With logFilePath set, each error and each enabled debug entry is
 * appended to that file as the tag, CRLF, a colon, a tab, an arrow, the message and a closing LF
 * and CRLF. Debug entries are dropped while debugEnabled is false.
 */
package com.zenvonia.p2pComm.tools;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
	@After
	public void clear() { LogUtil.logFilePath = ""; LogUtil.debugEnabled = false; }

	@Test
	public void entriesAreAppendedToTheLogFile() throws Exception {
		File f = File.createTempFile("log", ".txt");
		// Only the path is kept, so the content check also shows that logging creates the file.
		f.delete();
		LogUtil.logFilePath = f.getPath();
		LogUtil.logError("CAM", "lost");
		LogUtil.logDebug("CAM", "skipped");
		LogUtil.debugEnabled = true;
		LogUtil.logDebug("DBG", "kept");
		assertEquals("CAM\r\n:\t->lost\n\r\nDBG\r\n:\t->kept\n\r\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void emptyPathLogsOnlyToLogcat() {
		LogUtil.logError("CAM", "lost");
		// An empty path still sends the entry to logcat.
		assertEquals("lost", ShadowLog.getLogsForTag("CAM").get(0).msg);
	}
}
