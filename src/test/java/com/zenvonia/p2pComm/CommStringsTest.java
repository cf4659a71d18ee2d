/*
 * Checks that CommStrings turns status, alarm and connection-type codes into texts: first with the
 * context Robolectric supplies, where resource texts are used, then with appContext cleared, where
 * built-in fallbacks are used.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommStringsTest {
	@Test
	public void appSetsTheContextForResourceTexts() {
		String[] status = {"Not configured", "Logging in", "Requesting server", "Connecting", "Online"};
		for (int i = 0; i < status.length; i++) assertEquals(status[i], CommStrings.getStatusText(i));
		// -1 lies outside the five known states, so the lookup gives its generic text.
		assertEquals("Unknown status", CommStrings.getStatusText(-1));
		String[] alarms = {"", "Invalid UID", "Password error", "Server error", "Device offline",
				"Too many connections", "Talk channel busy", "Talk error"};
		for (int i = 0; i < alarms.length; i++) assertEquals(alarms[i], CommStrings.getAlarmText(i));
		// Codes past the alarm table come back with their number in the text.
		assertEquals("Unknown error: 42", CommStrings.getAlarmText(42));
	}

	@Test
	public void withoutContextFallbacksAreUsed() {
		// appContext is static. Clearing it makes each lookup skip resources, so the known codes
		// give empty texts and only the number-based and connection-type fallbacks have content.
		CommStrings.appContext = null;
		assertEquals("", CommStrings.getStatusText(4));
		assertEquals("", CommStrings.getAlarmText(2));
		assertEquals("Error 42", CommStrings.getAlarmText(42));
		assertEquals("P2P", CommStrings.getConnTypeText(2));
		assertEquals("Unknow 7", CommStrings.getConnTypeText(7));
	}
}
