/*
 * Checks BluetoothParse, which builds and reads the "Key:Value;" messages exchanged with the PC.
 * Each message starts with "SCP:1.0;" and a Status code. The builders add Device with the phone's
 * Build.MODEL to pairing and connection requests but not to hotspot requests. The readers pick out
 * the status, a whitelist of fields, hotspot notices, the occupier and the model name.
 */
package com.galdador.android.smartcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BluetoothParseTest {
	@Test
	public void buildersWriteEveryFieldEndedBySemicolon() {
		String device = "Device:" + Build.MODEL + ";";
		assertEquals("SCP:1.0;Status:1101;" + device, BluetoothParse.getPinReqInfo());
		assertEquals("SCP:1.0;Status:1102;Pin:1234;" + device, BluetoothParse.getPairReqInfo("1234"));
		assertEquals("SCP:1.0;Status:2101;Auth:k;" + device, BluetoothParse.getReconnectInfo("k"));
		assertEquals("SCP:1.0;Status:9110;" + device, BluetoothParse.getVNCSuccessfullyReqInfo());
		assertEquals("SCP:1.0;Status:3100;", BluetoothParse.getHotspotOpenReqInfo());
		assertEquals("SCP:1.0;Status:3101;", BluetoothParse.getHotspotCloseReqInfo());
	}

	@Test
	public void responseTypeIsTheFirstStatusOfTheFirstMessageThatIsNoHotspotNotice() {
		// A 3200 hotspot notice is skipped in favour of the next message's 2200, yet a lone 3202
		// is still returned.
		assertEquals(2200, BluetoothParse.getResponseType("SCP:1.0;Status:3200;SCP:1.0;Status:2200;"));
		assertEquals(3202, BluetoothParse.getResponseType("SCP:1.0;Status:3202;"));
		// A status that is not a number gives -1 without falling through to the later Status 1200.
		// A message with no status also gives -1.
		assertEquals(-1, BluetoothParse.getResponseType("SCP:1.0;Status:abc;Status:1200;"));
		assertEquals(-1, BluetoothParse.getResponseType("SCP:1.0;"));
	}

	@Test
	public void parsersKeepOnlyTheirWhitelistAndSplitAtTheFirstColon() {
		// Values are split at the first colon only, so "VNCPW:p:q" keeps "p:q" and LANMAC keeps
		// "00:11".
		String response = "SCP:1.0;Status:1200;Key:k;VNCPW:p:q;PW:a:b;LANIP:10.0.0.2;LANMAC:00:11;Theme:1;Other:x;";
		HashMap<String, String> pair = BluetoothParse.getPairResponseData(response);
		assertEquals("k", pair.get("Key"));
		assertEquals("1", pair.get("Theme"));
		// The pairing reader drops the Status header and any field not on its list, such as Other.
		assertFalse("header", pair.containsKey("Status"));
		assertFalse("not listed", pair.containsKey("Other"));
		assertEquals("00:11", pair.get("LANMAC"));
		assertEquals("p:q", pair.get("VNCPW"));

		// The reconnect reader accepts surrounding spaces and a newline. It keeps Status, LANIP
		// and PW, but not the pairing fields Key and Theme.
		HashMap<String, String> reconnect = BluetoothParse.getReconnectResponseData(" " + response + "\n");
		assertEquals("1200", reconnect.get("Status"));
		assertEquals("10.0.0.2", reconnect.get("LANIP"));
		assertEquals("a:b", reconnect.get("PW"));
		assertFalse(reconnect.containsKey("Key"));
		assertFalse(reconnect.containsKey("Theme"));
	}

	@Test
	public void hotspotNoticesAreSplitFromOtherMessages() {
		String data = "SCP:1.0;Status:2200;SCP:1.0;Status:3201;HotSpotName:A;HotSpotName:B;";
		// The notice is cut from its SCP header to the end of the data; with several HotSpotName
		// fields the last one is used.
		assertEquals("SCP:1.0;Status:3201;HotSpotName:A;HotSpotName:B;", BluetoothParse.checkDataForWifiHotspot(data));
		assertEquals(3201, BluetoothParse.getWifiHotspotType(data));
		assertEquals("the last name wins", "B", BluetoothParse.getHotspotName(data));
		// With no hotspot notice, or a notice without a name, the result is the empty string.
		assertEquals("", BluetoothParse.checkDataForWifiHotspot("SCP:1.0;Status:2200;"));
		assertEquals("", BluetoothParse.getHotspotName("SCP:1.0;Status:3200;"));
	}

	@Test
	public void occupierAndModelNameAreFoundOrDefaulted() {
		// A missing occupier gives an empty map, and a missing model name falls back to "PC".
		assertEquals("Bob", BluetoothParse.getOccupiedDeviceData("SCP:1.0;Status:9202;occupier:Bob;").get("occupier"));
		assertTrue(BluetoothParse.getOccupiedDeviceData("SCP:1.0;Status:9202;").isEmpty());
		assertEquals("M1-601", BluetoothParse.getModelName("SCP:1.0;Status:9200;ModelName:M1-601;"));
		assertEquals("PC", BluetoothParse.getModelName("SCP:1.0;Status:9200;"));
	}
}
