/*
 * Drives the RSClient tracking API from an Android app to check that it accepts events in each
 * shape it offers: name only, or name with a location, a Bundle, a JSON object, or a payload plus
 * a location. One method configures the client, and another checks that the setup worked. Six
 * event methods each pick a debug mode from an int modifier, build a payload and call one track
 * overload. Two runners call all six with the same modifier. A synchronized static counter makes
 * each event differ from the others in the same process. Errors along the way are rethrown as
 * AssertionError with a message naming the step, while RuntimeExceptions pass through unchanged.
 */
package com.welvara.client;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RSUnitTests {
	
	/**
	 * Modifier values for the TEST_call methods. Each one selects a single RSClient DEBUG_enable
	 * call, and any value outside 0..3 selects none.
	 */
	public final static int OVERRIDE_ALL_NULL = 0;
	public final static int OVERRIDE_ALL_SUCCESS = 1;
	public final static int OVERRIDE_ALL_FAILURE = 2;
	public final static int OVERRIDE_ALL_CACHE = 3;
	
	/**
	 * Counter behind fetchHashDifferencer. It is 0 until the first fetch, so the values handed out
	 * start at 1 and rise by one per fetch for the life of the process.
	 */
	private static long s_hashDifferencer = 0;
	
	/**
	 * Sends one event through each of the six track shapes, with DEBUG_enableAllDefault called
	 * before every event.
	 */
	public static void TEST_runBasicImplementationTest() {
		
		TEST_callEvent(OVERRIDE_ALL_NULL);
		TEST_callEventWithLocation(OVERRIDE_ALL_NULL);
		TEST_callEventWithBundle(OVERRIDE_ALL_NULL);
		TEST_callEventWithBundleAndLocation(OVERRIDE_ALL_NULL);
		TEST_callEventWithJSONObject(OVERRIDE_ALL_NULL);
		TEST_callEventWithJSONObjectAndLocation(OVERRIDE_ALL_NULL);
		
	}
	
	/**
	 * Sends the same six events, each preceded by DEBUG_enableAllFailure.
	 */
	public static void TEST_runBasicImplementationCallFailure() {
		
		TEST_callEvent(OVERRIDE_ALL_FAILURE);
		TEST_callEventWithLocation(OVERRIDE_ALL_FAILURE);
		TEST_callEventWithBundle(OVERRIDE_ALL_FAILURE);
		TEST_callEventWithBundleAndLocation(OVERRIDE_ALL_FAILURE);
		TEST_callEventWithJSONObject(OVERRIDE_ALL_FAILURE);
		TEST_callEventWithJSONObjectAndLocation(OVERRIDE_ALL_FAILURE);

	}
	
	/**
	 * Developer mode is switched on before initializeWithSiteId, and every later setting is
	 * applied after the client has been initialized with the given Application.
	 */
	public static void TEST_initializeWelvaRa(Application applicationReference) {

		RSClient.DEBUG_enableDeveloperMode();
		RSClient.initializeWithSiteId("152", applicationReference);
		
		RSClient.enableDebugLogs();
		RSClient.enableVerboseLogs();
		RSClient.setUserId("welvaRa");
		RSClient.setSessionDuration(120);
		RSClient.useGeneratedUUIDs(true);
		RSClient.setMaxCachedEvents(100);

		RSClient.setMaxQueueSize(100);
		RSClient.setSocketTimeout(7000);
		RSClient.setDeviceIdSource("067e6162-3b6f-4ae2-a171-2470b63dff00");
		RSClient.enableDuplicateEventChecking();

		RSClient.setLoopIntervalSpacing(150);
		RSClient.setCachedInQueueTreshold(2);
	}
	
	/**
	 * Only Errors from initialization are wrapped, and a RuntimeException escapes as it is. The
	 * isInitialized check then catches a setup that returned normally but left the client
	 * uninitialized.
	 */
	public static void TEST_verifyInitializationSuccess(Application applicationReference) {

		try {
			TEST_initializeWelvaRa(applicationReference);
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when initializing RC SDK - " + e.getMessage());
		}
		
		if (!RSClient.isInitialized()) {
			throw new AssertionError("Initialization not successful, something went wrong");
		}
		
	}
	
	public static void TEST_callEvent(int modifier) {
		
		try {
			// Picks the debug mode for this event: 1 calls AllSuccess, 2 AllFailure, 0 AllDefault
			// and 3 AllCacheAndDelete, and any other value skips the switch. The same chain opens
			// every TEST_call method.
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();
			
			// Appending the counter makes the event name itself unique, so a counter value of 3
			// gives the name "test event Metadata3".
			RSClient.track("test event Metadata" + fetchHashDifferencer());
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event - " + e.getMessage());
		}
		
	}
	
	public static void TEST_callEventWithLocation(int modifier) {
		
		try {
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();
			
			// Fixed coordinates with accuracy 3.0, stamped about 1000 seconds before now.
			Location test_location = new Location("unit_test");
			test_location.setLatitude(37.377166);
			test_location.setLongitude(-122.086966);
			// getSystemTime truncates to whole seconds before the scaling. If the clock reads
			// 5,000,750 ms, then 5000 − 1000 = 4000 s, which is stored as 4,000,000 ms.
			test_location.setTime((getSystemTime() - 1000) * 1000L); // in milliseconds
			test_location.setAccuracy(3.0f);
			
			RSClient.track("test event Metadata" + fetchHashDifferencer(), test_location);
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event with location - " + e.getMessage());
		}
		
	}
	
	public static void TEST_callEventWithBundle(int modifier) {
		
		try {
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();
			
			Bundle testObj = new Bundle();
		
			testObj.putString("name", "Retention Science Test 1");
			testObj.putLong("test_param_1", getRandomNumber(100000000, 999999999));
			// The integer division happens before the widening to double, so 123456789 / 1000 is
			// stored as 123456.0 with no fraction.
			testObj.putDouble("test_param_2", getRandomNumber(100000000, 999999999) / 1000);
			testObj.putString("test_param_3", "hello world");
			
			// This replaces the "name" set above, so the bundle keeps only this value.
			testObj.putString("name", "Retention Science Test UTF8");
			testObj.putString("Japanese", "\u201e\u00c5\u00ec\u201e\u00c7\u00ec\u201e\u00c5\u00b4\u201e\u00c5\u00b0\u201e\u00c5\u00d8\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
			testObj.putString("Chinese", "\u2030\u03a9\u2020\u00c2\u2022\u03a9\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
			testObj.putString("Korean", "\u00cf\u00ef\u00e0\u00ce\u00d6\u00ef\u00cc\u00ef\u00f2\u00cf\u00d1\u220f\u00cf\u00f6\u00ee");
			testObj.putString("Arabic", "\u0178\u00d6\u00ff\u00b1\u00ff\u2260\u00ff\u00ae\u00ff\u00df \u00ff\u00ae\u00ff\u00df\u0178\u00d1\u00ff\u03c0\u00ff\u00df\u0178\u00d1\u0178\u00d6");
			
			// This is a unique value that exists to differentiate all of our unit test events
			testObj.putLong("unique_batch_id", fetchHashDifferencer());
			
			// The event name stays fixed here, so the only thing that sets this event apart is
			// unique_batch_id inside the bundle.
			RSClient.track("test event Metadata", testObj);
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event with bundle - " + e.getMessage());
		}
		
	}
	
	public static void TEST_callEventWithBundleAndLocation(int modifier) {
		
		try {
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();

			// Builds the same location as TEST_callEventWithLocation, made fresh on each call.
			Location test_location = new Location("unit_test");
			test_location.setLatitude(37.377166);
			test_location.setLongitude(-122.086966);
			test_location.setTime((getSystemTime() - 1000) * 1000L); // in milliseconds
			test_location.setAccuracy(3.0f);
			
			Bundle testObj = new Bundle();
		
			testObj.putString("name", "Retention Science Test 1");
			testObj.putLong("test_param_1", getRandomNumber(100000000, 999999999));
			testObj.putDouble("test_param_2", getRandomNumber(100000000, 999999999) / 1000);
			testObj.putString("test_param_3", "hello world");
			
			testObj.putString("name", "Retention Science Test UTF8");
			testObj.putString("Japanese", "\u201e\u00c5\u00ec\u201e\u00c7\u00ec\u201e\u00c5\u00b4\u201e\u00c5\u00b0\u201e\u00c5\u00d8\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
			testObj.putString("Chinese", "\u2030\u03a9\u2020\u00c2\u2022\u03a9\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
			testObj.putString("Korean", "\u00cf\u00ef\u00e0\u00ce\u00d6\u00ef\u00cc\u00ef\u00f2\u00cf\u00d1\u220f\u00cf\u00f6\u00ee");
			testObj.putString("Arabic", "\u0178\u00d6\u00ff\u00b1\u00ff\u2260\u00ff\u00ae\u00ff\u00df \u00ff\u00ae\u00ff\u00df\u0178\u00d1\u00ff\u03c0\u00ff\u00df\u0178\u00d1\u0178\u00d6");
			
			testObj.putLong("unique_batch_id", fetchHashDifferencer());
			
			// Sends the payload and the location together in one track call.
			RSClient.track("test event Metadata", testObj, test_location);
			
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event with bundle & location - " + e.getMessage());
		}
		
	}
	
	public static void TEST_callEventWithJSONObject(int modifier) {
		
		try {
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();

			JSONObject testObj = new JSONObject();
		
			// JSONObject.put declares JSONException, so building the payload and the track call
			// sit inside an inner try.
			try {
				testObj.put("name", "Retention Science Test 1");
				testObj.put("test_param_1", getRandomNumber(100000000, 999999999));
				// Unlike the Bundle version, this stores an int, so the truncated quotient, such
				// as 123456, stays an integer in the JSON.
				testObj.put("test_param_2", getRandomNumber(100000000, 999999999) / 1000);
				testObj.put("test_param_3", "hello world");
				
				testObj.put("name", "Retention Science Test UTF8");
				testObj.put("Japanese", "\u201e\u00c5\u00ec\u201e\u00c7\u00ec\u201e\u00c5\u00b4\u201e\u00c5\u00b0\u201e\u00c5\u00d8\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
				testObj.put("Chinese", "\u2030\u03a9\u2020\u00c2\u2022\u03a9\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
				testObj.put("Korean", "\u00cf\u00ef\u00e0\u00ce\u00d6\u00ef\u00cc\u00ef\u00f2\u00cf\u00d1\u220f\u00cf\u00f6\u00ee");
				testObj.put("Arabic", "\u0178\u00d6\u00ff\u00b1\u00ff\u2260\u00ff\u00ae\u00ff\u00df \u00ff\u00ae\u00ff\u00df\u0178\u00d1\u00ff\u03c0\u00ff\u00df\u0178\u00d1\u0178\u00d6");
				
				testObj.put("unique_batch_id", fetchHashDifferencer());
				
				RSClient.track("test event Metadata", testObj);
						
			} catch (JSONException e1) {
			
				// The AssertionError thrown next is itself an Error, so the outer catch wraps it
				// again. The final message reads "Errors encountered when calling event with JSON
				// - Errors encountered when calling event with JSON - " followed by the
				// JSONException text.
				e1.printStackTrace();
				throw new AssertionError("Errors encountered when calling event with JSON - " + e1.getMessage());
			}
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event with JSON - " + e.getMessage());
		}
		
	}
	
	public static void TEST_callEventWithJSONObjectAndLocation(int modifier) {
		
		try {
			if (modifier == OVERRIDE_ALL_SUCCESS)
				RSClient.DEBUG_enableAllSuccess();
			else if (modifier == OVERRIDE_ALL_FAILURE)
				RSClient.DEBUG_enableAllFailure();
			else if (modifier == OVERRIDE_ALL_NULL)
				RSClient.DEBUG_enableAllDefault();
			else if (modifier == OVERRIDE_ALL_CACHE)
				RSClient.DEBUG_enableAllCacheAndDelete();
			
			Location test_location = new Location("unit_test");
			test_location.setLatitude(37.377166);
			test_location.setLongitude(-122.086966);
			test_location.setTime((getSystemTime() - 1000) * 1000L); // in milliseconds
			test_location.setAccuracy(3.0f);
			
			JSONObject testObj = new JSONObject();
		
			try {
				testObj.put("name", "Retention Science Test 1");
				testObj.put("test_param_1", getRandomNumber(100000000, 999999999));
				testObj.put("test_param_2", getRandomNumber(100000000, 999999999) / 1000);
				testObj.put("test_param_3", "hello world");
				
				testObj.put("name", "Retention Science Test UTF8");
				testObj.put("Japanese", "\u201e\u00c5\u00ec\u201e\u00c7\u00ec\u201e\u00c5\u00b4\u201e\u00c5\u00b0\u201e\u00c5\u00d8\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
				testObj.put("Chinese", "\u2030\u03a9\u2020\u00c2\u2022\u03a9\u2030\u220f\u00f1\u00c1\u00ef\u00e5");
				testObj.put("Korean", "\u00cf\u00ef\u00e0\u00ce\u00d6\u00ef\u00cc\u00ef\u00f2\u00cf\u00d1\u220f\u00cf\u00f6\u00ee");
				testObj.put("Arabic", "\u0178\u00d6\u00ff\u00b1\u00ff\u2260\u00ff\u00ae\u00ff\u00df \u00ff\u00ae\u00ff\u00df\u0178\u00d1\u00ff\u03c0\u00ff\u00df\u0178\u00d1\u0178\u00d6");
				
				testObj.put("unique_batch_id", fetchHashDifferencer());
								
				RSClient.track("test event Metadata", testObj, test_location);
						
			} catch (JSONException e) {
			
				// As in TEST_callEventWithJSONObject, the outer catch catches this AssertionError
				// again, so its message carries the prefix twice.
				e.printStackTrace();
				throw new AssertionError("Errors encountered when calling event with JSON & location - " + e.getMessage());
			}
		}
		catch (Error e) {
			throw new AssertionError("Errors encountered when calling event with JSON & location - " + e.getMessage());
		}
	}
	
	/**
	 * synchronized makes the increment and the read a single step, so callers on different threads
	 * never receive the same value.
	 */
	private static synchronized long fetchHashDifferencer() {
		s_hashDifferencer++;
		return s_hashDifferencer;
	}
	
	/**
	 * Returns a value from min to max − 1, so 100000000 and 999999999 give 100000000 to 999999998.
	 * max must be greater than min, or Random.nextInt throws IllegalArgumentException. A new
	 * Random is made on each call.
	 */
	private static int getRandomNumber(int min, int max) {
		
		Random r = new Random();
		return r.nextInt(max - min) + min;
	}
	
	/**
	 * Whole seconds since the epoch, truncated. Callers multiply by 1000 to get back to
	 * milliseconds.
	 */
	private static long getSystemTime() {
		// In seconds
		return System.currentTimeMillis() / 1000L;
	}
}
