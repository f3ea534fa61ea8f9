/*
 * Drives RSClient's public calls and asserts on the JSON that reaches a local collector. Before
 * each test the client is initialized again, set to default delivery and pointed at a fresh
 * collector. After each test, the disk cache is retried until nothing is pending and no late copy
 * turns up. awaitAction pulls events until one has the wanted action. awaitStatus polls the
 * client's debug status text until it contains the wanted lines, optionally retrying the cache
 * while it waits.
 */
package com.welvara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.os.Bundle;

import collector.CollectorStub;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the client as an app calls it. RSClient's state is static and outlives each
 * test, so every test initializes again, sends to its own collector and leaves nothing queued.
 */
@RunWith(RobolectricTestRunner.class)
public class RSClientTest {

	/**
	 * awaitStatus puts a newline before the status text, so this leading newline can match the
	 * very first line. The match succeeds only when all three counters read zero together.
	 */
	private static final String NOTHING_PENDING = "\n0 Open Calls\n0 Standby Calls\n0 Cached Calls\n";

	private CollectorStub collector;

	@Before
	public void initializeAgainstTheCollector() throws Exception {
		collector = new CollectorStub();
		RSClient.initializeWithSiteId("152", RuntimeEnvironment.getApplication());
		// Some tests force success, failure or cache-and-delete. Resetting here keeps one test's
		// mode out of the next.
		RSClient.DEBUG_enableAllDefault();
		RSClient.TARGET_SERVER = collector.url();
	}

	@After
	public void deliverWhatIsLeft() throws Exception {
		// A test may leave a forced mode or an unreachable server behind. Both are undone first,
		// so cached events can actually be delivered.
		RSClient.DEBUG_enableAllDefault();
		RSClient.TARGET_SERVER = collector.url();
		// The loop ends only once the status shows nothing pending and then 500 ms pass with no
		// event.
		do {
			awaitStatus(NOTHING_PENDING, true);
		} while (collector.nextEvent(500) != null); // a retried copy may still be on its way
		collector.stop();
	}

	@Test
	public void initializeWithSiteIdMakesTheClientReady() {
		assertTrue(RSClient.isInitialized());
	}

	@Test
	public void trackedEventCarriesBundleAndMasterKeys() throws Exception {
		RSClient.setUserId("user-7");
		Bundle data = new Bundle();
		data.putString("product", "Umbrella");
		data.putInt("quantity", 2);
		RSClient.track("purchase", data);

		// Events with other actions are skipped, so retried leftovers don't break the match.
		JSONObject event = awaitAction("purchase");
		assertEquals("Umbrella", event.getString("product"));
		assertEquals(2, event.getInt("quantity"));
		assertEquals("152", event.getString("site_id"));
		assertEquals("user-7", event.getString("user_id"));
		// These keys are only checked for being present and non-empty, since their values differ
		// per run.
		for (String key : new String[] {"rsci_vid", "session_key", "timestamp", "language"}) {
			assertFalse(key, event.getString(key).isEmpty());
		}
		assertEquals("35", event.getJSONObject("device_info").getString("api_version"));
	}

	@Test
	public void textOutsideLatin1ArrivesUnchanged() throws Exception {
		String greeting = "\u3053\u3093\u306b\u3061\u306f \u0645\u0631\u062d\u0628\u0627";
		Bundle data = new Bundle();
		data.putString("greeting", greeting);
		RSClient.track("greeted", data);

		// The collector decodes the form body as UTF-8, so equality holds only if the client sends
		// the text in a form that decodes back unchanged.
		assertEquals(greeting, awaitAction("greeted").getString("greeting"));
	}

	@Test
	public void callerDataMergesUnderTheMasterKeys() throws Exception {
		JSONObject json = new JSONObject();
		json.put("store", "Amsterdam");
		// awaitAction below returns this event only if its action is "json event". That also
		// proves the client's key overrides the caller's "action".
		json.put("action", "caller value");
		RSClient.track("json event", json);
		JSONObject event = awaitAction("json event");
		assertEquals("Amsterdam", event.getString("store"));
		assertEquals("152", event.getString("site_id"));

		Bundle data = new Bundle();
		// JSON can't hold NaN, so the test expects this key dropped while "kept" still arrives.
		data.putDouble("ratio", Double.NaN);
		data.putString("kept", "yes");
		RSClient.track("bundle with NaN", data);
		event = awaitAction("bundle with NaN");
		assertEquals("yes", event.getString("kept"));
		assertFalse(event.has("ratio"));
	}

	@Test
	public void everyLocationFormArrivesBesideItsData() throws Exception {
		Location location = new Location("test");
		location.setLatitude(52.37);
		location.setLongitude(4.89);
		location.setAccuracy(10f);
		location.setTime(System.currentTimeMillis() - 1000 * 1000L); // a fix 1000 s old
		Bundle bundle = new Bundle();
		bundle.putString("form", "bundle");
		JSONObject json = new JSONObject();
		json.put("form", "json");

		RSClient.track("located", location);
		RSClient.track("located bundle", bundle, location);
		RSClient.track("located json", json, location);

		// Each event is checked by its own action, not by position, so the order of arrival does
		// not matter.
		for (int i = 0; i < 3; i++) {
			JSONObject event = collector.nextEvent(20000);
			assertNotNull("located event " + (i + 1) + " did not arrive", event);
			String action = event.getString("action");
			JSONObject place = event.getJSONObject("location");
			assertEquals(action, "52.37", place.getString("latitude"));
			assertEquals(action, "4.89", place.getString("longitude"));
			// The accuracy is a float, so 10f arrives as "10.0".
			assertEquals(action, "10.0", place.getString("accuracy"));
			// The fix is 1000 s old, so age should be 1000. A delta of 2 allows for the time
			// between setTime and building the event.
			assertEquals(action, 1000, Long.parseLong(place.getString("age")), 2);
			// Only the plain-location track carries no caller data, so "form" must appear on
			// exactly the other two events.
			assertEquals(action, !action.equals("located"), event.has("form"));
		}
	}

	@Test
	public void sessionKeyLastsForTheSessionDuration() throws Exception {
		// With a two-second session, the first two quick tracks share a key. After 3.1 s of
		// silence, the third must get a new one.
		RSClient.setSessionDuration(2);
		RSClient.track("session first");
		String first = awaitAction("session first").getString("session_key");
		RSClient.track("session second");
		assertEquals(first, awaitAction("session second").getString("session_key"));

		Thread.sleep(3100);
		RSClient.track("session third");
		assertNotEquals(first, awaitAction("session third").getString("session_key"));
	}

	@Test
	public void deviceIdStaysAndIdentifiesTheEvents() throws Exception {
		String deviceId = RSClient.getUniqueDeviceId();
		// Asked twice, the id must not change, and the event must carry it as rsci_vid.
		assertEquals(deviceId, RSClient.getUniqueDeviceId());
		RSClient.setDeviceIdSource("advertising-id");
		RSClient.track("identified");

		JSONObject event = awaitAction("identified");
		assertEquals(deviceId, event.getString("rsci_vid"));
		assertEquals("advertising-id", event.getString("device_id_source"));
	}

	@Test
	public void failedOrRefusedEventIsSentOnceTheCollectorTakesIt() throws Exception {
		int closedPort;
		// Binding port 0 yields a free port, and closing the socket at once leaves nothing
		// listening there, so the track fails and is cached.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		RSClient.TARGET_SERVER = "http://127.0.0.1:" + closedPort + "/wave";
		RSClient.track("offline");
		// Without retryCache this waits for the failed try to be cached, not resent.
		awaitStatus("\n1 Cached Calls\n", false);

		RSClient.TARGET_SERVER = collector.url();
		// No retry is called before this wait, so the client must resend the cached event on its
		// own.
		awaitAction("offline");
		awaitStatus(NOTHING_PENDING, true);

		// A 503 must count as a failure too. The first try is dropped by the collector, so the
		// event arrives only on a resend.
		collector.refuseNext(1);
		RSClient.track("refused once");
		awaitAction("refused once");
	}

	@Test
	public void cachedEventsWaitForRetryUpToTheirCap() throws Exception {
		// With a cap of one, the second event, which fails under cache-and-delete, meets a full
		// cache. A second later the status still shows one cached call, and retrying delivers only
		// "cached first".
		RSClient.setMaxCachedEvents(1);
		try {
			RSClient.DEBUG_enableAllCacheAndDelete();
			RSClient.track("cached first");
			awaitStatus("\n1 Cached Calls\n", false);
			RSClient.track("cached second");
			Thread.sleep(1000);
			awaitStatus("\n0 Open Calls\n0 Standby Calls\n1 Cached Calls\n", false);

			RSClient.DEBUG_enableAllDefault();
			RSClient.retryEventsCachedOnDisk();
			assertEquals("cached first", collector.nextEvent(20000).getString("action"));
			awaitStatus(NOTHING_PENDING, false);
		} finally {
			// The cap is restored in finally because it lives in the client's static state and
			// would otherwise limit later tests.
			RSClient.setMaxCachedEvents(100);
		}
	}

	@Test
	public void debugOverridesDecideTheOutcome() throws Exception {
		// Forced success counts as delivered without posting. Nothing reaches the collector within
		// 2 s, and nothing stays pending.
		RSClient.DEBUG_enableAllSuccess();
		RSClient.track("forced success");
		assertNull(collector.nextEvent(2000));
		awaitStatus(NOTHING_PENDING, false);

		RSClient.DEBUG_enableAllFailure();
		RSClient.track("forced failure");
		awaitStatus("\n1 Cached Calls\n", false);

		// Back in default mode, the event cached by forced failure is delivered for real.
		RSClient.DEBUG_enableAllDefault();
		JSONObject event = collector.nextEvent(20000);
		assertNotNull(event);
		assertEquals("forced failure", event.getString("action"));
		awaitStatus(NOTHING_PENDING, true);
	}

	@Test
	public void selfTestHarnessSendsItsSixEvents() throws Exception {
		RSUnitTests.TEST_verifyInitializationSuccess(RuntimeEnvironment.getApplication());
		// The harness initializes the client itself, so the server is pointed at the collector
		// again afterwards.
		RSClient.TARGET_SERVER = collector.url();
		RSUnitTests.TEST_runBasicImplementationTest();

		int located = 0;
		for (int i = 0; i < 6; i++) {
			JSONObject event = collector.nextEvent(20000);
			assertNotNull("harness event " + (i + 1) + " did not arrive", event);
			assertTrue(event.getString("action").startsWith("test event Metadata"));
			located += event.has("location") ? 1 : 0;
		}
		// Half of the harness's six events carry a location.
		assertEquals(3, located);
	}

	/**
	 * Each wait lasts up to 20 s on its own, so skipping several events can stretch the total
	 * time.
	 */
	private JSONObject awaitAction(String action) throws InterruptedException {
		for (JSONObject event; (event = collector.nextEvent(20000)) != null; ) {
			if (action.equals(event.optString("action"))) {
				return event;
			}
		}
		fail(action + " did not reach the collector within 20 seconds");
		return null;
	}

	/**
	 * Waits until the status shows the given lines. With retryCache, what is cached is sent again
	 * meanwhile, as at the app's next start: the copy that an event's failed try caches on one
	 * worker can land after its next try succeeded on another, and then stays until a retry.
	 */
	private static void awaitStatus(String lines, boolean retryCache) throws InterruptedException {
		// The deadline is checked only after a failed match, so a status that already matches
		// returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!("\n" + RSClient.DEBUG_getStatusForDebugging()).contains(lines)) {
			if (System.currentTimeMillis() > end) {
				fail("status never showed" + lines + "but:\n" + RSClient.DEBUG_getStatusForDebugging());
			}
			if (retryCache) {
				RSClient.retryEventsCachedOnDisk();
			}
			// Retrying every 500 ms gives resent events time to land. Plain polling every 20 ms
			// catches short-lived states such as one cached call.
			Thread.sleep(retryCache ? 500 : 20);
		}
	}
}
