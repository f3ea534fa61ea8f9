package com.welvara.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RSClient{
	
	//SDK Modifiable Parameters//
	/////////////////
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();//Cores we have to play with
	///// set via setMaxCachedEvents /////
	private static int MAX_CACHED_EVENTS = 25 * NUMBER_OF_CORES; 
	////// set via setMaxQueueSize //////
	private static int MAX_CALLS_IN_QUEUE = -1;
	////// set via setSocketTimeout //////
	private static int DEFAULT_SOCKET_TIMEOUT_MS = 5000; //5 seconds
	///// set via enableDebugLogs //////
	private static boolean SHOW_DEBUG_LOGS = false;
	///// set via enableVerboseLogs //////
	private static boolean SHOW_VERBOSE_LOGS = false;
	///// set via useGeneratedUUIDs //////
	private static boolean ONLY_USE_GENERATED_UUIDS = false;
	///// server used to capture calls /////
	protected final static String PRODUCTION_SERVER = "https://collector.acme-analytics.example/wave";//default
	protected final static String DEVELOPEMENT_SERVER = "http://devbox.example/wave/wave.php";//default
	protected static String TARGET_SERVER = PRODUCTION_SERVER; //target, defaulted to production
	///// If the queue exceeds this number, we will cache events /////
	private static int CACHED_IN_QUEUE_TRESHOLD = 10 * NUMBER_OF_CORES;
	///// A report to which source the retention id was taken from /////
	private static String DEVICE_ID_SOURCE = null;
	///// KEEP ALIVE TIMEOUT TIME /////
	private static int KEEP_SESSION_ALIVE = 300; //5 minutes
	/////////////////
	
	//Temperary Variables.
	private static String DEVICE_ID = "";
	private static final String RS_SDK_VERSION = "android-1.0.0";
	
	////////////////////////////////////////////////
	
	private static String s_siteId = null; //Will not be able to track without this
	private static String s_userId = null;
	protected static Application s_application = null; //Will not be able to track without this
	protected static boolean VERIFY_EVENT_IS_NOT_DUPLICATE = false; //slow for large queues.
	
	//Internal Variables used to allow greater throughput, do not modify//
	///////////////////////////////////////////////////////
	private static int LOOP_INTERVAL_SPACING = 100; //100ms
	@SuppressLint("TrulyRandom")
	private static SecureRandom s_random = new SecureRandom();
	private static final String RETENTION_SCIENCE_KEY = "YOUR_API_KEY";
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static SharedPreferences s_sharedPrefsRS;
	private static Bundle s_deviceInfoBundle = null; //cached
	private static ThreadPoolExecutor s_eventThreadPool;
	/**
	 * Unbounded itself; limits come only from MAX_CALLS_IN_QUEUE and CACHED_IN_QUEUE_TRESHOLD.
	 */
	private static LinkedBlockingQueue<RSLogObject> s_mainQueue= new LinkedBlockingQueue<RSLogObject>();
	private static LinkedBlockingQueue<Runnable> s_eventWorkQueue = new LinkedBlockingQueue<Runnable>();
	private final static int KEEP_ALIVE_TIME = 1;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	protected static HttpClient s_httpClient;
	//////////////////////////////////////////////////////
	
	//DEBUG MODE
	//Unit Tests Overrides calls generated here for preview and testing
	protected static int DEBUG_MODE = 0;//0 is defaulted to send actual calls 
	
	/**
	 * initializeWithSiteId(String, Application) MUST be called before tracking any calls as this allows us to track the session properly and to know what app we are recording on.
	 * Every call re-initializes the client with the given siteId and application.
	 * 
	 * @param siteId - A string containing the siteId belonging to the app being reported on
	 * @param application - The application for which we are getting a context for.
	 */
	public static void initializeWithSiteId(String siteId, Application application){
		s_siteId = siteId;//always allow to recreate with different siteId
		s_application = application;//always allow to recreate with different application
		
		log("TOTAL CORES: " + NUMBER_OF_CORES);
				
		//Start initialize threadpool to process requests, use half of the cores and keep idle threads alive for a second.
		//Only the first call creates it; later calls keep the pool and its main loop.
		boolean isFirstInitialization = s_eventThreadPool == null;
		if(isFirstInitialization) s_eventThreadPool = new ThreadPoolExecutor(
			getCoreUsage(),//minimum, half of all cores
			getCoreUsage(),//max, half of all cores
			KEEP_ALIVE_TIME, //how long should we keep a thread alive
			KEEP_ALIVE_TIME_UNIT, //keep alive time
			s_eventWorkQueue
		);
		//Create Thread Factory
		s_eventThreadPool.setThreadFactory(new RSThreadFactory());
				
		//Successfully Initialized Log
		log("Acme Analytics Log Initialization complete with sideId: " + s_siteId);
		
		//Customize from the default parameters for use in the system.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT_MS);
		
		//Schemes to access
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        SSLSocketFactory ssl_factory = SSLSocketFactory.getSocketFactory();
        ssl_factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", ssl_factory, 443));
        
        //Thread safe client connection manager based on local schemes
        ThreadSafeClientConnManager ts_ccm = new ThreadSafeClientConnManager(httpParameters, registry);
		
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT_MS);
		//Setup the client with the newly created safe client connection manager
		s_httpClient = new DefaultHttpClient(ts_ccm, httpParameters);
		
		//start an instance that will run in the background taking items from the main queue and processing it as new events come up.
		if(isFirstInitialization) mainProcessLoop(); //never stops
		
		//Retry events on disk
		retryEventsCachedOnDisk(); //initially try and retry events cached on disk
	}
	
	/*****************************************
	 * 
	 * Main Loop Processing - Processes new events that were added to the mainQueue immediately,
	 * in a separate thread to not waste resources on the main thread
	 * 
	 *****************************************/
	private static void mainProcessLoop(){
		Thread thread = new Thread(new Runnable() {
			 
            public void run() {
                while (true) {
                	// Free worker slots: for example, a max of 4 with 3 active gives 1. When none
                	// are free the loop sleeps instead of taking, so events stay in s_mainQueue
                	// rather than piling up in the pool's own work queue.
                	int free_worker_slots = s_eventThreadPool.getMaximumPoolSize() - s_eventThreadPool.getActiveCount();
                	if(free_worker_slots > 0){//we have opportunity to run more threads
                		try {
							// Blocks until an event arrives, so an idle loop costs nothing. The
							// event leaves s_mainQueue here, so the queue size used by the limits
							// counts only events not yet handed to a worker.
							RSLogObject logObject = s_mainQueue.take();
							transmitTrackingEvent(logObject);
						} catch (InterruptedException e) {
							log("unable to take from queue");
							e.printStackTrace();
						}
                		
                	}else{//sleep for LOOP_INTERVAL_SPACING ms
                		try {
							Thread.sleep(LOOP_INTERVAL_SPACING);
						} catch (InterruptedException e) {
							log("unable to sleep at the moment, should never happen in this case");//should basically never happen
							e.printStackTrace();
						}
                	}
                }
            }
 
         });
 
         // start thread //
         thread.start();
	}

	/*****************************************
	 * 
	 * Track Calls - Set for different types of parameters available.
	 * 
	 *****************************************/
	
	public static void track(final String action){
		// Payload building, prefs access and queueing all happen on the pool. Before
		// initialization the event is dropped with only a log line.
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersBundle(action, null, null);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}
	
	public static void track(final String action, final Bundle data){
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersBundle(action, data, null);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}

	public static void track(final String action, final JSONObject data){
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersJSON(action, data, null);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}
	
	public static void track(final String action, final Location location){
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersBundle(action, null, location);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}
	
	public static void track(final String action, final Bundle data, final Location location){
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersBundle(action, data, location);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}
	
	public static void track(final String action, final JSONObject data, final Location location){
		if(RSClient.isInitialized()){
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					attachTrackingParametersJSON(action, data, location);
				}
			};
			s_eventThreadPool.execute(runnable);
		}else{
			log("RSClient not initialized, so no events can be logged");
		}
	}
	
	
	/*****************************************
	 * 
	 * Public 
	 * 
	 *****************************************/
	// Set before initialized. Called if you do not want a false positive, UUID for Device
	public static void useGeneratedUUIDs(boolean doUse){
		// Has effect only before the first device ID is generated and stored.
		ONLY_USE_GENERATED_UUIDS = doUse;
	}
	
	//Set the max cached events permitted on the device
	/**
	 * Set a max number of event calls to store on the device if they are unsuccessful.
	 * @param maxEvents - The maximum number of events to store on device.
	 */
	public static void setMaxCachedEvents(int maxEvents){
		MAX_CACHED_EVENTS = maxEvents;
	}

	//Set the max amount of time a socket can be open before timing out blindly
	public static void setSocketTimeout(int socketTimeout){
		DEFAULT_SOCKET_TIMEOUT_MS = socketTimeout;
	}
	
	//On lift - SHOW LOGS if you are debugging and want to see what is going on
	public static void enableDebugLogs(){
		SHOW_DEBUG_LOGS = true;
	}
	//On lift - SHOW LOG OBJECTS FOR SUCCESSFUL CALLS (only printed when debug logs are enabled)
	public static void enableVerboseLogs(){
		SHOW_VERBOSE_LOGS = true;
	}
	//Set the userId for the system
	public static void setUserId(String userId){
		s_userId = userId;
	}

	//Set the keep alive session key before resetting
	public static void setSessionDuration(int maxDelay){
		KEEP_SESSION_ALIVE = maxDelay;
	}
	
	//Set the maximum amount of requests in the queue AT ANY TIME, new events are dropped once it is reached
	public static void setMaxQueueSize(int maxSize){
		// Checked on each new event. Events already in the queue are kept.
		MAX_CALLS_IN_QUEUE = maxSize;
	}
	
	//Set the DEVICE ID source to determine how the UUID was created for the system
	public static void setDeviceIdSource(String source){
		DEVICE_ID_SOURCE = source;
	}

	//Enable duplicate event checking
	public static void enableDuplicateEventChecking(){
		VERIFY_EVENT_IS_NOT_DUPLICATE = true;
	}
	//Set the interval spacing period between each loop scan, default is 100ms (be aware lower values increase cpu time)
	public static void setLoopIntervalSpacing(int ms){
		// Values of 100 or less become 100; for example, 50 gives 100 and 250 gives 250.
		LOOP_INTERVAL_SPACING = ms > 100 ? ms : 100;//can not be lower than 100ms
	}
	//Set the amount of events that need to be in the queue, after which we will begin to cache them
	public static void setCachedInQueueTreshold(int queueTreshold){
		CACHED_IN_QUEUE_TRESHOLD = queueTreshold;
	}
	
	/*****************************************
	 * 
	 * Private
	 * 
	 *****************************************/
	public static boolean isInitialized(){
		if(s_siteId != null && s_application != null){
			return true;
		}else return false;
	}
	
	private static void log(String print_log){
		// Output appears only after enableDebugLogs has been called.
		if(SHOW_DEBUG_LOGS) System.out.println("RSClient: " + print_log);
	}
	
	/**
	 * Cache calls locally on device if there are any problems with queue, or storing locally is preferred for any other reason.
	 * This number can be set via setMaxCachedEvents(int)
	 * 
	 * @param logObject
	 */
	private static void cacheTrackEvent(final RSLogObject logObject){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				// Checked on the worker thread at write time, so a new limit from
				// setMaxCachedEvents applies to later writes only.
				if(getCachedEventsCount() >= MAX_CACHED_EVENTS){
					log("Max cached events reached. No more will be cached . . . ");
					return; //we have met the total limit to store events locally
				}
				SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
				// Events with the same getHash() share one key, so a later write replaces the
				// earlier one instead of adding a second entry.
				editor.putString("event_"+logObject.getHash(), logObject.getTrackingString());
				editor.commit();
			}
		};
		s_eventThreadPool.execute(runnable);
	}
	
	/**
	 * Does nothing when the key has no stored entry.
	 */
	private static void removeCachedTrackEvent(final String eventId){
		String cachedLogObject = getSharedPreferencesRS().getString(eventId, "");
		if(cachedLogObject != ""){
			SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
			editor.remove(eventId);
			editor.commit();
		}
	}

	private static void removeCachedTrackEvent(final RSLogObject logObject){
		String cachedLogObject = getSharedPreferencesRS().getString("event_"+logObject.getHash(), "");
		if(cachedLogObject != ""){
			SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
			editor.remove("event_"+logObject.getHash());
			editor.commit();
		}
	}
	
	/**
	 * Retry all calls cached on disk if possible. This is generally done on init, so we do not interfere with the current queue.
	 * This should avoid our queue getting backed up. And be our first method of defense, pre-caching and retrying is better.
	 */
	public static void retryEventsCachedOnDisk(){
		log("Retry logging cached events");
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				int retryCount = 0;
				Map<String, ?> keys = getSharedPreferencesRS().getAll();
				 
				for(Map.Entry<String, ?> entry : keys.entrySet()) {
					// Among the keys this class writes, only entries written by cacheTrackEvent
					// carry this prefix.
					if(entry.getKey().contains("event_")){//will always have 'event_'
						retryCount++;
						String json = entry.getValue().toString();//json object
						try{
							JSONObject obj = new JSONObject(json); //create from json
							log("Total objects in queue: " + s_mainQueue.size());
							// The entry is removed from disk before it is requeued, so it is not
							// picked up twice. If the resend fails, trackingEventError writes it
							// back.
							SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
							//remove from cache before queueing it again
							editor.remove(entry.getKey());
							editor.commit();
							//resend via regular channels
							queueTrackingEvent(obj);
						}catch(Throwable t){
							// An entry that cannot be parsed as JSON is deleted, so it is not
							// retried on every start.
							removeCachedTrackEvent(entry.getKey());
							log(t.toString());
						}
					}
				}
 				
				log("Retrying " + retryCount + " events from cache");
			}
		};
		s_eventThreadPool.execute(runnable);
	}
	
	private static boolean isEventInQueue(long hash){
		for(RSLogObject logObject : s_mainQueue){
			if(logObject.getHash() == hash) return true;
		} 
		return false;
	}
	
	/**
	 * Queue event with thread pool and return
	 * @param tracking_data
	 */
	private static synchronized void queueTrackingEvent(JSONObject tracking_data){
			// synchronized so that the duplicate scan, the size check and the add happen as one
			// step across pool threads.
			RSLogObject logObject = new RSLogObject(tracking_data);
			//check for duplicate?
			if(VERIFY_EVENT_IS_NOT_DUPLICATE && isEventInQueue(logObject.getHash())){
				return; // do not add to queue, slow n O(n) for large queues!!!!
			}
			//queue for main queue
			if(MAX_CALLS_IN_QUEUE == -1 || s_mainQueue.size() < MAX_CALLS_IN_QUEUE){//max calls allowed in queue before stop
				s_mainQueue.add(logObject);
				//we are behind somehow, cache it
				if(s_mainQueue.size() > CACHED_IN_QUEUE_TRESHOLD){//we have a huge number of things we have to work on, just chill out and 'cache' it until we can process it
					cacheTrackEvent(logObject);
				}
			}else{
				log("Max defined calls in queue reached. No more events will be logged unless the queue clears itself out");
			}
	}
	
	private static int getCachedEventsCount(){
		Map<String, ?> keys = getSharedPreferencesRS().getAll();
		int sharedPrefsSize = keys.entrySet().size();
		// Besides event entries, this class writes three keys to the same file: last_updated,
		// session_key and device_id. Subtracting 3 leaves roughly the event count, clamped at 0
		// when fewer keys exist (for example, before the first session is stored). Adding another
		// non-event key to this file changes that count.
		return ((sharedPrefsSize - 3) > 0) ? sharedPrefsSize - 3 : 0;
	}
	
	//Get instance of SharedPref
	private static SharedPreferences getSharedPreferencesRS(){
		// Requires s_application, so initializeWithSiteId must run before the first call.
		if(null != s_sharedPrefsRS){
			return s_sharedPrefsRS;
		}else{
			s_sharedPrefsRS = getApplicationContext().getSharedPreferences(
				"WelvaRaPref",
				Context.MODE_PRIVATE
			);
			return s_sharedPrefsRS; 
		}
	}
	
	private static void attachTrackingParametersBundle(
		String action,
		Bundle data,
		 Location location
	){
		// This runs on a pool thread, so the exception ends only this task; the caller of track
		// never sees it.
		if(s_siteId == null){
			throw new RuntimeException("You have not properly initialized the Acme Analytics tracking object. Please call initializeWithSiteid");
		}
		Bundle master_params = getMasterParams(action, location); //MASTER BUNDLE
		//get device params
		log("Current build version: " + android.os.Build.VERSION.SDK_INT);
		Bundle deviceInfo = null;
		// Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices use the deprecated
		// width and height, and their bundle has no "hardware" key.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			deviceInfo = getDeviceParamsHoneycomb();
		}else{
			deviceInfo = getDeviceParamsBase();
		}
		//scape and merge data for each context - and trickle out the data for each part
		JSONObject dataProcessed =  mergePayloadForActionBundle(master_params, deviceInfo, data);
		//send data queued directly
		queueTrackingEvent(dataProcessed);
	}
	
	private static void attachTrackingParametersJSON(
		String action,
		JSONObject data,
		 Location location
	){
		if(s_siteId == null){
			throw new RuntimeException("You have not properly initialized the Acme Analytics tracking object. Please call initializeWithSiteid");
		}
		Bundle master_params = getMasterParams(action, location); //MASTER BUNDLE
		//get device params
		log("Current build version: " + android.os.Build.VERSION.SDK_INT);
		Bundle deviceInfo = null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			deviceInfo = getDeviceParamsHoneycomb();
		}else{
			deviceInfo = getDeviceParamsBase();
		}
		//scape and merge data for each context - and trickle out the data for each part
		JSONObject dataProcessed =  mergePayloadForActionJSON(master_params, deviceInfo, data);
		//send data queued directly
		queueTrackingEvent(dataProcessed);
	}
	

	private static Bundle getMasterParams(String action, Location location){
		Long now_time = getSystemTime();
		Bundle master_params = new Bundle();
		master_params.putString("rsci_vid", getUniqueDeviceId());
		master_params.putString("session_key", getSessionKey(now_time));
		master_params.putString("action", action);
		if(s_userId != null){
			master_params.putString("user_id",  s_userId);
		}
		master_params.putString("site_id", s_siteId);
		master_params.putString("language",  Locale.getDefault().toString());
		master_params.putLong("timestamp",  now_time);
		if(location != null){
			Bundle bundleLocation = new Bundle();
			bundleLocation.putString("latitude", String.valueOf(location.getLatitude()));
			bundleLocation.putString("longitude", String.valueOf(location.getLongitude()));
			long age = 0;
			//Location time is in milliseconds, our time in seconds
			if(getSystemTime() > location.getTime() / 1000L){
				age = getSystemTime() - location.getTime() / 1000L;
			}
			bundleLocation.putString("age", String.valueOf(age));
			bundleLocation.putString("accuracy", String.valueOf(location.getAccuracy()));
			master_params.putBundle("location", bundleLocation);
		}
		if(DEVICE_ID_SOURCE != null) master_params.putString("device_id_source", DEVICE_ID_SOURCE);//add if it is not null, determine how this was generated
		return master_params;
	}
	
	private static Bundle getDeviceParamsBase(){
		// The first result is kept for the process lifetime and shared by both variants. Screen
		// size and carrier are therefore fixed at the first event and do not follow later rotation
		// or network changes.
		if(s_deviceInfoBundle != null){
			return s_deviceInfoBundle;
		}else{
			Bundle deviceInfo = new Bundle();
			@SuppressWarnings("deprecation")
			Display display = ((WindowManager) s_application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			TelephonyManager manager = (TelephonyManager) s_application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			deviceInfo.putString("screen_width",  String.valueOf(display.getWidth()));
			deviceInfo.putString("screen_height",  String.valueOf(display.getHeight()));
			deviceInfo.putString("carrier", carrierName);
			deviceInfo.putString("api_version",  String.valueOf(android.os.Build.VERSION.SDK_INT));
			deviceInfo.putString("device",  android.os.Build.DEVICE);
			deviceInfo.putString("manufacturer",  android.os.Build.MANUFACTURER);
			deviceInfo.putString("model",  android.os.Build.MODEL);
			deviceInfo.putString("product",  android.os.Build.PRODUCT);
			deviceInfo.putString("sdk_version", RS_SDK_VERSION);
			deviceInfo.putString("os_version",  android.os.Build.VERSION.RELEASE);
			s_deviceInfoBundle = deviceInfo;
			return deviceInfo;
		}
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Bundle getDeviceParamsHoneycomb(){
		if(s_deviceInfoBundle != null){
			return s_deviceInfoBundle;
		}else{
			Bundle deviceInfo = new Bundle();
			Display display = ((WindowManager) s_application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			TelephonyManager manager = (TelephonyManager) s_application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			Point displaySize = new Point();
			display.getSize(displaySize);
			deviceInfo.putString("screen_width",  String.valueOf(displaySize.x));
			deviceInfo.putString("screen_height",  String.valueOf(displaySize.y));
			deviceInfo.putString("carrier", carrierName);
			deviceInfo.putString("api_version",  String.valueOf(android.os.Build.VERSION.SDK_INT));
			deviceInfo.putString("device",  android.os.Build.DEVICE);
			deviceInfo.putString("hardware", android.os.Build.HARDWARE);
			deviceInfo.putString("manufacturer",  android.os.Build.MANUFACTURER);
			deviceInfo.putString("model",  android.os.Build.MODEL);
			deviceInfo.putString("product",  android.os.Build.PRODUCT);
			deviceInfo.putString("sdk_version", RS_SDK_VERSION);
			deviceInfo.putString("os_version",  android.os.Build.VERSION.RELEASE);
			s_deviceInfoBundle = deviceInfo;
			return deviceInfo;
		}
	}
	
	/*****************************************************************
	 * 
	 * Format and merge event and data params, so it can be send in string values
	 * 
	 *****************************************************************/
	private static JSONObject mergePayloadForActionBundle(Bundle parameters, Bundle deviceParamaters, Bundle eventParameters){
		JSONObject jsonParameters = new JSONObject();
		// Caller data goes in first, so master parameters and device_info replace any caller key
		// with the same name.
		if(eventParameters != null){
			for(String key : eventParameters.keySet()){
				try {
					// A value JSONObject refuses (such as NaN) throws here. Only that key is
					// skipped; the rest of the event is still sent.
					jsonParameters.put(key,eventParameters.get(key));
				} catch (JSONException e) {
					log(e.toString());
				}
			}
		}
		
		for(String key: parameters.keySet()){
			try{
				// Only one level of nesting is converted, which covers the location Bundle built
				// in getMasterParams.
				if(parameters.get(key) instanceof Bundle){
					JSONObject bundle_parameters = new JSONObject();
					Bundle bundle = (Bundle)parameters.get(key);
					for(String bundle_key: bundle.keySet()){
						try {
							bundle_parameters.put(bundle_key, bundle.get(bundle_key));
						} catch (JSONException e) {
							log(e.toString());
						}
					}
					jsonParameters.put(key, bundle_parameters);
				}else{
					jsonParameters.put(key,parameters.get(key));
				}
			}catch(JSONException e){
				log(e.toString());
			}
		}
		
		//Merge Device
		JSONObject json_device_parameters = new JSONObject();
		for(String key: deviceParamaters.keySet()){
			try{
				json_device_parameters.put(key, deviceParamaters.get(key));
			}catch(JSONException e){
				log(e.toString());
			}
		}
		//Add Json device parameters merge with jsonParameters
		try {
			jsonParameters.put("device_info", json_device_parameters);
		} catch (JSONException e) {}
		
		return jsonParameters;
	}
	
	private static JSONObject mergePayloadForActionJSON(Bundle parameters, Bundle deviceParamaters, JSONObject eventParameters){
		// When the caller passes a JSONObject, that same object is filled in and sent; no copy is
		// made. Master keys and device_info overwrite caller keys with the same names.
		JSONObject jsonParameters = eventParameters == null ? new JSONObject() : eventParameters;

		for(String key: parameters.keySet()){
			try{
				if(parameters.get(key) instanceof Bundle){
					JSONObject bundle_parameters = new JSONObject();
					Bundle bundle = (Bundle)parameters.get(key);
					for(String bundle_key: bundle.keySet()){
						try {
							bundle_parameters.put(bundle_key, bundle.get(bundle_key));
						} catch (JSONException e) {
							log(e.toString());
						}
					}
					jsonParameters.put(key, bundle_parameters);
				}else{
					jsonParameters.put(key,parameters.get(key));
				}
			}catch(JSONException e){
				log(e.toString());
			}
		}
		//Merge Device
		JSONObject json_device_parameters = new JSONObject();
		for(String key: deviceParamaters.keySet()){
			try{
				json_device_parameters.put(key, deviceParamaters.get(key));
			}catch(JSONException e){
				log(e.toString());
			}
		}
		//Add Json device parameters merge with jsonParameters
		try {
			jsonParameters.put("device_info", json_device_parameters);
		} catch (JSONException e) {}
		
		return jsonParameters;
	}
	
	/*******************************************************************************
	 * 
	 * Get Session Key, update if not existing or old 
	 * 
	 *******************************************************************************/
	private static synchronized String getSessionKey(Long now_time){
		Long last_updated = getSharedPreferencesRS().getLong("last_updated", 0);
		String current_session = getSharedPreferencesRS().getString("session_key", "");
		SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
		// A session lasts while events keep arriving within KEEP_SESSION_ALIVE seconds of each
		// other. For example, with last_updated 1000 and a limit of 300, now 1300 keeps the
		// session and now 1301 starts a new one. The default of 0 means the first call always
		// starts a new session.
		if(last_updated + KEEP_SESSION_ALIVE < now_time){ //the last time was not within proper bounds of the current time
			log("Starting a new session");
			// 130 random bits written in base 32 give at most 26 characters (130 / 5).
			current_session = new BigInteger(130, s_random).toString(32); //about as safe as any random gen for JAVA it is
			editor.putString("session_key", current_session);
		}
		// last_updated is refreshed on every event, not only on a new session, so the window
		// slides forward with activity.
		editor.putLong("last_updated", now_time); //set to now_time as 'late'
		editor.commit();
		return current_session;
	}
	/*******************************************************************************
	 * 
	 * Generates a unique device ID via IMEI + Android Device ID, UUID is generated on top to ensure uniqueness is achieved
	 * 
	 *******************************************************************************/
	public static synchronized String getUniqueDeviceId(){
		// pull out cached ID
		
		if(DEVICE_ID != ""){//local memory variable
			return DEVICE_ID;
		}
		
		String cachedDeviceId = getSharedPreferencesRS().getString("device_id", "");
		if(cachedDeviceId == ""){ ///do we already have a cached ID
			//need to pull the unique id generated for this
			PackageManager packageManager = getApplicationContext().getPackageManager();
			// Devices without telephony, or with generated UUIDs requested, get a random UUID.
			if(packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !ONLY_USE_GENERATED_UUIDS){
				 //this is a phone, so we generate it off IMEI and system Id (Phone)
				TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice, tmSerial, androidId;
				// Concatenating with "" turns a null result into the string "null", so a missing
				// IMEI or SIM serial still hashes the same way each time.
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				UUID deviceUUID;
				// This one ANDROID_ID value gets a random UUID instead of a derived one. The
				// result is still stored below, so it stays fixed for the install.
				if("9774d56d682e549c".equals(androidId)){ //fall back to a random UUID for this ANDROID_ID value
					deviceUUID = UUID.randomUUID();
				}else{
					// The upper 64 bits come from the ANDROID_ID hash. The lower 64 bits are the
					// IMEI hash shifted into the top 32, OR'd with the SIM serial hash in the lower 32.
					deviceUUID = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
				}
				String deviceId = deviceUUID.toString();
				//set the device id to cache
				SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
				System.out.println("ID: " + deviceId);
				editor.putString("device_id", deviceId);
				editor.commit();
				DEVICE_ID = deviceId;
				return deviceId;
			}else{//we are not a phone, so really all we can do is give it a random UUID
				//set the device id to cache
				SharedPreferences.Editor editor = getSharedPreferencesRS().edit();
				String deviceId = UUID.randomUUID().toString();
				editor.putString("device_id", deviceId);
				editor.commit();
				DEVICE_ID = deviceId;
				return deviceId;
			}
		}else{
			DEVICE_ID =  cachedDeviceId;//update memory
			return cachedDeviceId;//cached already
		}
		
	}
	
	
	/*******************************************************************************
	 * 
	 * Quick Hash method for Strings, currently creates SHA1 hash
	 * @param toHash - The String that we are hashing
	 * @return - Return a hash String that will represent the output.
	 *******************************************************************************/
	private static String sha1Hash( String toHash ){
		  // Returns 40 uppercase hex characters for the 20-byte digest, or null if SHA-1 or UTF-8
		  // is unavailable.
		  String hash = null;
		  try
		  {
		    MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
		    byte[] bytes = toHash.getBytes("UTF-8");
		    digest.update(bytes, 0, bytes.length);
		    bytes = digest.digest();

		    hash = bytesToHex( bytes );
		  }
		  catch( NoSuchAlgorithmException e )
		  {
		    e.printStackTrace();
		  }
		  catch( UnsupportedEncodingException e )
		  {
		    e.printStackTrace();
		  }
		  return hash;
	}


	
	/*******************************************************************************
	 * 
	 * Transmit the tracking event to given service endpoint
	 *******************************************************************************/
	private static void transmitTrackingEvent(final RSLogObject logObject){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				log("attempting to log event: "	+ logObject.getHash());
				//Create a new HttpPOST Object 
				HttpPost httpPost = new HttpPost( TARGET_SERVER);
				BasicNameValuePair passedWaveData = new BasicNameValuePair("wave", logObject.getTrackingString());

				//And the BasicNameValuePair, we pass those into List of NameValuePairs. 
				List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
				nameValuePairList.add(passedWaveData);

				try{
				   //Creating an UrlEncodedFormEntity the posting the value encoded in URL.
				   //Generic Type : A collection of NameValuePairs
					UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList, "UTF-8");
				   //Giving the UrlEncodedFormEntity to httpPost
					httpPost.setEntity(urlEncodedFormEntity);
				   }
				   //In case of unsuccessful encoding.
				   catch(UnsupportedEncodingException uee){       
				   //Print the error in the standard toolchain output.
					   System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + uee);
					   uee.printStackTrace();
					   trackingEventInvalid(logObject);
					   log(uee.getMessage());
				   }
				
					// Modes 1 to 3 decide the outcome without any network call. Mode 2 goes
					// through the normal failure path, so the event is cached and requeued.
					if(DEBUG_MODE == 1){	//Override manual for success
						trackingEventSuccess(logObject, "UNIT TEST SUCCESS OVERRIDE");
					}else if(DEBUG_MODE == 2){	//Override manual for failure
						trackingEventError(logObject, true);
					}else if(DEBUG_MODE == 3){	//Cache & Remove
						DEBUG_trackingEventCacheAndRemove(logObject);
					}else{
						try{
							 //HttpClient with the values in HttpPost and Getting a response from it
							HttpResponse httpResponse = s_httpClient.execute(httpPost);
							String response = EntityUtils.toString(httpResponse.getEntity());
							//only a 2xx answer delivers the event; an error status is a failed try
							if(httpResponse.getStatusLine().getStatusCode() / 100 == 2){
								trackingEventSuccess(logObject, response);
							}else{
								trackingEventError(logObject, true);
							}
						   }
					   catch(ClientProtocolException cpe){
						   log("First Exception due to HttpResponese :" + cpe.getMessage());
						   trackingEventError(logObject, true);
						   }
					   catch(IOException ioe){
						   log("Second Exception due to HttpResponse :"  + ioe.getMessage());
						   trackingEventError(logObject, true);
					   }catch(Exception exception){
							log("Generic Exception due to HttpResponse :"  + exception.getMessage());
							trackingEventError(logObject, true);
					}
				}
			}
		};
		s_eventThreadPool.execute(runnable);
	}   
	
	/**
	 * POINT all errors generated to a single pipeline
	 */
	private static void trackingEventError(RSLogObject logObject, boolean isCached){
		if(isCached) cacheTrackEvent(logObject);
		s_mainQueue.add(logObject);
	}
	
	private static void trackingEventInvalid(RSLogObject logObject){
			removeCachedTrackEvent(logObject);
			log("Log Invalid for " + logObject.getHash());
	}
	
	/**
	 * Deletes the disk copy, if one exists, so the event is not resent on the next start.
	 */
	private static void trackingEventSuccess(RSLogObject logObject, String response){
			removeCachedTrackEvent(logObject);
			log("Log Success for " + logObject.getHash());
			if(SHOW_VERBOSE_LOGS){
				log(logObject.getTrackingString());
			}
	}
	
	/***********************************************
	 * Encoding Translators
	 ***********************************************/
	private static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking stops sign extension, so byte -1 becomes 255 and is written as "FF".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/*******************************************************************************
	 * 
	 * Helper HELPERS
	 * 
	 *******************************************************************************/

	private static long getSystemTime(){
		// Seconds since the epoch. Session timestamps and KEEP_SESSION_ALIVE are compared in these
		// units.
		return System.currentTimeMillis() / 1000L;
	}
	
	private static Context getApplicationContext(){
		return s_application.getApplicationContext();
	}
	
	//determine core usage - limit use of cores being used to allow runtime 
	private static int getCoreUsage(){
		// Example: 8 cores gives 4 threads. With 1 to 3 cores, halving gives 0 or 1, so 1 is used.
		int halfOfCores = NUMBER_OF_CORES / 2;
		if(halfOfCores > 1) return halfOfCores;
		return 1; // general
	}
	
	
	/*******************************************************************************
	 * 
	 * DEBUG & UNIT TEST Calls
	 * 
	 *******************************************************************************/
	
	public static void DEBUG_enableDeveloperMode(){
		// Switches later sends to the development server over plain http.
		TARGET_SERVER = DEVELOPEMENT_SERVER;
	}
	
	/*
	 * Unit Test Scenario
	 */
	private static void DEBUG_trackingEventCacheAndRemove(RSLogObject logObject){
		//cache it and remove it from active calls
		log("Object being cached and removed");
		cacheTrackEvent(logObject);
		DEBUG_removeObjectFromMainQueue(logObject);

	}

	/*
	 * Unit Test Scenario 
	 */
	private static void DEBUG_removeObjectFromMainQueue(RSLogObject logObject){
		s_mainQueue.remove(logObject);
		log("logObject removed from active queue. Remaining:  " + s_mainQueue.size());
	}

	/**
	 * Override calls so they always succeed (UNIT TEST USE ONLY)
	 */
	public static void DEBUG_enableAllSuccess(){
		DEBUG_MODE = 1;
	}
	/**
	 * Override calls so they always fail (UNIT TEST USE ONLY)
	 */
	public static void DEBUG_enableAllFailure(){
		DEBUG_MODE = 2;
	}
	/**
	 * Override calls so they are always cached and then removed (UNIT TEST USE ONLY)
	 */
	public static void DEBUG_enableAllCacheAndDelete(){
		DEBUG_MODE = 3;
	}

	
	/**
	 * Simply do what you would normally do, this just removes the override and allows the system to run normally (UNIT TEST USE ONLY)
	 */
	public static void DEBUG_enableAllDefault(){
		DEBUG_MODE = 0;
	}
	
	public static String DEBUG_getStatusForDebugging(){
		String line1 = s_mainQueue.size() + " Open Calls\n";
		// Always reports 0; no count is kept for standby calls.
		String line2 = "0 Standby Calls\n";
		String line3 = getCachedEventsCount()+" Cached Calls\n";
		String line4 = "\n";
		return line1 + line2 + line3 + line4;
	}
	
}
