/*
 * Runs ATTag end to end under Robolectric. Each hit goes through the JVM proxy properties to a
 * local Collector, and the tests read its queue to check the decoded parameters. Offline behaviour
 * is tested by pointing the proxy at a closed port and by counting, dating and deleting the stored
 * hits.
 */
package com.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixbelio.stjobs.AppTestRunner;

import java.net.ServerSocket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Collector;

/**
 * ATTag is one instance for the whole run: each test sets what it relies on.
 */
@RunWith(AppTestRunner.class)
public class ATTagTest {

	private Collector collector;
	private ATTag tag;

	@Before
	public void setUp() throws Exception {
		collector = new Collector(0);
		proxyTo(collector.server.getAddress().getPort());
		// The level2 given to init, "jobs", becomes the s2 of any hit whose params set none, as
		// the first test checks.
		tag = ATTag.init(RuntimeEnvironment.getApplication(), "logsub", "123", "jobs");
		tag.setSubDomain("logsub");
		tag.setSiteId("123");
		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeNever);
		// Passing the current count deletes every stored hit, so each test starts with an empty
		// store.
		tag.deleteHitsOffline(tag.getNbHitsOffline());
	}

	@After
	public void stopCollector() {
		collector.server.stop(0);
	}

	@Test
	public void tagPageSendsHitAndSettersChangeTheNext() throws Exception {
		ATTag.tagPage(page("home"));
		Map<String, String> hit = nextHit();
		assertEquals("logsub.xiti.com", hit.get("host"));
		assertEquals("123", hit.get("s"));
		// vtag is fixed by the library; na must be two dot-separated numbers and hl three
		// two-digit groups joined by x.
		assertEquals("1.1.011", hit.get("vtag"));
		assertEquals("home", hit.get("page"));
		assertEquals("jobs", hit.get("s2"));
		assertEquals(tag.getUniqueId(), hit.get("uid"));
		assertEquals("robolectric", hit.get("model"));
		assertTrue(hit.get("na"), hit.get("na").matches("\\d+\\.\\d+"));
		assertTrue(hit.get("hl"), hit.get("hl").matches("\\d\\dx\\d\\dx\\d\\d"));

		ATParams params = page("offers");
		params.setLevel2("7");
		// Setters take effect on the next hit, and a level2 set on the params replaces the one
		// given to init.
		tag.setSiteId("456");
		tag.setSubDomain("logother");
		ATTag.tagPage(params);
		hit = nextHit();
		assertEquals("logother.xiti.com", hit.get("host"));
		assertEquals("456", hit.get("s"));
		assertEquals("7", hit.get("s2"));
	}

	@Test
	public void failedHitIsLostInNeverAndStoredThenSentFirstInRequired() throws Exception {
		ShadowLog.clear();
		// Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
		// so the next hit fails with an IOException that ATTag logs.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		ATTag.tagPage(page("lost"));
		waitFor(() -> ShadowLog.getLogsForTag(ATTag.LOG_TAG).stream().anyMatch(log -> log.msg.contains("IOException")));
		// In Never mode the failed hit is dropped, not stored.
		assertEquals(0, tag.getNbHitsOffline());

		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeRequired);
		ATTag.tagPage(page("stored"));
		waitFor(() -> tag.getNbHitsOffline() == 1);
		proxyTo(collector.server.getAddress().getPort());
		// Sending a new hit first sends the stored one, which arrives marked offline; the new one
		// carries mobile, the active network Robolectric reports by default.
		ATTag.tagPage(page("new"));
		Map<String, String> hit = nextHit();
		assertEquals("stored", hit.get("page"));
		assertEquals("offline", hit.get("net"));
		hit = nextHit();
		assertEquals("new", hit.get("page"));
		assertEquals("mobile", hit.get("net"));
		assertEquals(0, tag.getNbHitsOffline());
	}

	@Test
	public void alwaysStoresWithoutSendingUntilSendNow() throws Exception {
		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeAlways);
		ATTag.tagPage(page("kept"));
		// Checked at once, without waiting, because in Always mode the hit is stored before
		// tagPage returns.
		assertEquals(1, tag.getNbHitsOffline());
		ATTag.sendNow();
		Map<String, String> hit = nextHit();
		assertEquals("kept", hit.get("page"));
		assertEquals("offline", hit.get("net"));
		// The row goes only after the send, hence the wait rather than a direct check.
		waitFor(() -> tag.getNbHitsOffline() == 0);
	}

	@Test
	public void storedHitsAreCountedDatedAndDeletedOldestFirst() throws Exception {
		tag.setOfflineMode(ATTag.OfflineMode.OfflineModeAlways);
		long before = System.currentTimeMillis();
		for (String name : new String[] { "a", "b", "c" })
			ATTag.tagPage(page(name));
		long after = System.currentTimeMillis();
		assertEquals(3, tag.getNbHitsOffline());
		// Offset 2 is the third stored hit, "c", counting oldest first; offset 3 is past the end,
		// so it gives null.
		Date stored = tag.getDateFromHit(2);
		assertTrue(before <= stored.getTime() && stored.getTime() <= after);
		assertNull(tag.getDateFromHit(3));

		// Removes "a", the oldest, so sending yields b and then c.
		tag.deleteHitsOffline(1);
		assertEquals(2, tag.getNbHitsOffline());
		ATTag.sendNow();
		assertEquals("b", nextHit().get("page"));
		assertEquals("c", nextHit().get("page"));
	}

	@Test
	public void uniqueIdStaysTheSameAcrossCallsAndRestarts() {
		String id = tag.getUniqueId();
		assertEquals(36, id.length());
		assertEquals(id, tag.getUniqueId());
		// A restart reads the id that the first start kept.
		assertEquals(new ATPhoneInformation(RuntimeEnvironment.getApplication()).getUniqueId(),
				new ATPhoneInformation(RuntimeEnvironment.getApplication()).getUniqueId());
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private static ATParams page(String name) {
		ATParams params = new ATParams();
		params.setPage(name);
		return params;
	}

	private Map<String, String> nextHit() throws InterruptedException {
		Map<String, String> hit = collector.hits.poll(10, TimeUnit.SECONDS);
		assertNotNull("no hit reached the collector", hit);
		return hit;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 100 ms, ten seconds in all, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}
}
