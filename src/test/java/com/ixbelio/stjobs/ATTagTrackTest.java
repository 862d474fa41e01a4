/*
 * Drives the ATTagTrack plug-in as the loaded page would, through StartApp.exec, and checks both
 * the callback message and the hits a local Collector receives.
 */
package com.ixbelio.stjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Collector;

@RunWith(AppTestRunner.class)
public class ATTagTrackTest {

	private Collector collector;

	@Before
	public void startCollector() throws Exception {
		collector = new Collector(0);
		// Set before the activity starts so that the plug-in's hits reach this collector.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(collector.server.getAddress().getPort()));
	}

	@After
	public void stopCollector() {
		collector.server.stop(0);
	}

	@Test
	public void trackFromOnlinePageSendsOneHitWithTheValues() throws Exception {
		String said = StartApp.exec(StartApp.launch(false, false), "track", "{\"xtpage\":\"offers\",\"xtn2\":\"3\","
				+ "\"xt_click\":true,\"xtc_type\":\"download\",\"xtc_name\":\"brochure\",\"xt_an\":\"42\",\"xt_ac\":\"staff\","
				+ "\"xt_multc\":[\"paris\",\"it\"],\"xt_form\":[\"cv\"],\"xt_mtcl\":\"java developer\",\"xt_npg\":\"2\"}");
		// The success message names the callback id that exec passes.
		assertTrue(said, said.contains("S01 ATTagTrack1 "));
		Map<String, String> hit = collector.hits.poll(10, TimeUnit.SECONDS);
		// Each JSON key maps to one hit pair: xtpage to page, xtn2 to s2, and xtc_type and
		// xtc_name to ctype and cname.
		assertEquals("offers", hit.get("page"));
		assertEquals("3", hit.get("s2"));
		assertEquals("download", hit.get("ctype"));
		assertEquals("brochure", hit.get("cname"));
		assertEquals("42", hit.get("an"));
		assertEquals("staff", hit.get("ac"));
		// Array items become numbered pairs starting at 1, so xt_multc ["paris","it"] gives multc1
		// and multc2.
		assertEquals("paris", hit.get("multc1"));
		assertEquals("it", hit.get("multc2"));
		assertEquals("cv", hit.get("form1"));
		assertEquals("java developer", hit.get("mtcl"));
		assertEquals("2", hit.get("npg"));
		// A second hit within one second would mean the call sent more than one.
		assertNull(collector.hits.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void rejectedCallsSendNothingAndGetTheErrorCallback() throws Exception {
		MainActivity activity = StartApp.launch(false, false);
		String said = StartApp.exec(activity, "track", "{\"xtpage\":\"offers\",\"xt_click\":true,\"xtc_type\":\"action\",\"xtn2\":\"3\"}");
		// A click without xtc_name is rejected, and the failure message carries the JSON error
		// text.
		assertTrue(said, said.contains("F09 ATTagTrack1 sNo value for xtc_name"));
		said = StartApp.exec(activity, "send", "{\"xtpage\":\"offers\"}");
		assertTrue(said, said.contains("F07 ATTagTrack1 "));
		// Neither rejected call may send a hit.
		assertNull(collector.hits.poll(2, TimeUnit.SECONDS));
	}
}
