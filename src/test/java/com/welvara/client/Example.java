/*
 * Runs the client the way an app would, against a local collector. It initializes the client with
 * a site id and points it at the collector. It then tracks a bare event, one with a Bundle, and
 * one with JSON plus a location. Finally it waits for three posts to arrive, printing each one and
 * then the client's status.
 */
package com.welvara.client;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import collector.CollectorStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, against the collector's stand-in:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void trackThreeEvents() throws Exception {
		CollectorStub collector = new CollectorStub();
		try {
			Application app = RuntimeEnvironment.getApplication();
			RSClient.initializeWithSiteId("152", app);
			RSClient.enableDebugLogs();
			RSClient.setUserId("example-user");
			// This is set after initializeWithSiteId, like the tests do, so the three tracks below
			// post to this collector's URL.
			RSClient.TARGET_SERVER = collector.url();

			RSClient.track("app opened");

			Bundle purchase = new Bundle();
			purchase.putString("product", "Umbrella");
			purchase.putDouble("price", 12.5);
			RSClient.track("purchase", purchase);

			Location here = new Location("example");
			here.setLatitude(52.37);
			here.setLongitude(4.89);
			here.setAccuracy(10f);
			here.setTime(System.currentTimeMillis() - 60 * 1000L); // a fix a minute old
			JSONObject visit = new JSONObject();
			visit.put("store", "Amsterdam");
			RSClient.track("store visit", visit, here);

			// The events are read in arrival order and not matched by action, so only the count of
			// three is checked, each with its own 20000 ms wait.
			for (int i = 0; i < 3; i++) {
				JSONObject event = collector.nextEvent(20000);
				assertNotNull("the collector received no event within 20 seconds", event);
				System.out.println(event);
			}
			System.out.print(RSClient.DEBUG_getStatusForDebugging());
		} finally {
			// This stops the server even when an assertion fails, so the port is freed.
			collector.stop();
		}
	}
}
