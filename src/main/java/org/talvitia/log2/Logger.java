package org.talvitia.log2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Logger {
	private static final String TAG = Logger.class.getSimpleName();
	private static final String PREF_LOC_ID = TAG+"_loc_id";
	private static final String PREF_LOC_ID_POSTED = TAG+"_loc_id_posted";
	
	private static final String HTTPGETSALT = "HTTP_GET_SALT_PLACEHOLDER";
	public static boolean debug = false;
	private static final String LOG_MESSAGE_QUEUE_OBJ = "LogMessageQueue.obj";
	private static final String LOG_MESSAGE_QUEUE_TEMP_OBJ = "LogMessageQueueTemp.obj";

	private Logger(Context context) {
		this.context = context;
		versionCode = Log2Util.getVersionCode(context);
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.queue = new LogMessageQueue();
		File filesDir = context.getApplicationContext().getFilesDir();
		filesDir.mkdirs();
		queueFile = new File(filesDir, LOG_MESSAGE_QUEUE_OBJ);
		tmpFile = new File(filesDir, LOG_MESSAGE_QUEUE_TEMP_OBJ);
		poster = new ApacheHttpPoster(context,url);

		deserializeLogMessageQueue();
		
		serializeLogMessageQueue();
	}
	
	private static Logger instance;
	private File queueFile;
	private File tmpFile;

	/**
	 * Singleton constructor 
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized Logger getLogger(Context context)
	{
		if(instance == null) {
			instance = new Logger(context);
		}
		return instance;
	}
	
	/**
	 * URL of the server script the log messages are posted to
	 */
	private String url = "https://service.example/jsonlog/json_post.php";

	private static final String URL_SIMPLE_POST = "https://service.example/jsonlog/json_post.php";
	
	private static final String URL_SIMPLE_POST1 = "https://upload.example/borapp3/simple_post.php";
	
	/**
	 * number of log messages that are uploaded per POST request
	 * Use Integer.MAX_VALUE to post all queued messages.
	 * Use lower values for testing.
	 */
	public int num_messages_per_post = 100;
	
	/**
	 * Upload will be done only if there are at least these many queued messages
	 */
	public int min_queue_size = 50;

	/**
	 * Application's context (service or activity)
	 */
	private Context context;
	
	/**
	 * Thread that uploads cached messages
	 */
	private volatile Thread uploadThread;
	
	/**
	 * Used for synchronized counter of the queue ID 
	 */
	private final Object LOC_ID_MUTEX = new Object();
	
	/**
	 * Used as mutex for spawning upload thread
	 */
	private final Object UPLOAD_THREAD_MUTEX = new Object();
	
	/**
	 * SharedPreferences for storing the local lastPostedLocId of the posted queue ID
	 */
	private SharedPreferences prefs; 
	
	/**
	 * Build number of application
	 */
	private int versionCode;
	
	/**
	 * Used for checking WiFi status
	 */
	private ConnectivityManager manager;
	
	/**
	 * The queue with the persistent cache used for saving log messages
	 */
	private LogMessageQueue queue;
	
	/**
	 * Handles posting to the HTTP server
	 */
	private ApacheHttpPoster poster;

	/**
	 * Sets the URL the log messages are posted to.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.poster.urlString = url;
	}

	/**
	 * Log name-value-pair without screen-name or user UID
	 * @param event
	 * @param data
	 * @return the local ID of the queued message
	 */
	public long log(String event, String data)
	{
		long localId = nextLocalId();
		log(event, data, localId);
		return localId;
	}

	/**
	 * Queues a message with the Base64 encoded data under the given local ID.
	 * 
	 * @param event
	 * @param data
	 * @param localId
	 */
	public void log(String event, String data, long localId) {
							
		try {			
			String base64 = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
			LogMessage message = new LogMessage(localId, versionCode, event, base64);
			queue.queue(message);
			if(debug) Log.v(TAG, queue.size()+" messages queued");
		} catch(Exception e){
			Log.e(TAG, "Exception when logging '"+event+"': '"+data+"'", e);
		}

	}
	
	/**
	 * Starts the upload of queued messages if there are enough messages and if there is WiFi connection
	 * Can be called whenever the uploads should be performed.
	 */
	public void spawnUploadThread() { spawnUploadThread(false); }
	
	/**
	 * Starts the upload of queued messages spawning the thread. The thread will be stopped
	 * if there is no WiFi connection or if it has successfully uploaded all messages.
	 * Is called by LogUploadAlarm.
	 * 
	 * @param overrideMinMessages set to 'true' to upload even if fewer than min_queue_size messages are waiting
	 */
	public void spawnUploadThread(final boolean overrideMinMessages)
	{
		synchronized (UPLOAD_THREAD_MUTEX) {
			
			if(uploadThread == null){
				
				if(debug) Log.i(TAG, "spawing upload thread");
				uploadThread = new Thread(new Runnable(){@Override public void run() {

					upload(overrideMinMessages);
					
					uploadThread = null;
					if(debug) Log.i(TAG, "done. upload thread set to NULL");
					}});
				uploadThread.start();
			} else if (debug){
				Log.i(TAG, "upload thread was already existing");
			}
		}
	}
	
	/**
	 * Clear the log message queue
	 */
	public void clearMessageQueue()
	{
		if(debug) Log.i(TAG,"clearing message queue");
		queue.clear();
		serializeLogMessageQueue();
	}
	
	/**
	 * Serializes the current queue.
	 * This method should be called at a point in time where it's guaranteed that
	 * it can still save content to the persistent storage.
	 * onTerminate() is no reliable point in time.
	 */
	public void saveState() {

		serializeLogMessageQueue();
		
	}

	/**
	 * Uploads cached messages if WiFi is connected and min_queue_size is
	 * reached.
	 * 
	 * @param overrideMinMessages set to 'true' to upload even if fewer than min_queue_size messages are waiting
	 */
	private void upload(boolean overrideMinMessages)
	{
		try
		{
			if(debug) Log.i(TAG, "upload( "+overrideMinMessages+" ) "+queue.size() + " messages to "+url);
			
			serializeLogMessageQueue();

			boolean enoughMessages = queue.size()>0 && (queue.size() >= min_queue_size || overrideMinMessages || debug);
			if(!enoughMessages)
			{
				if(debug) Log.i(TAG, "too few messages waiting: "+queue.size());
			} else {

				int n = 0;
				boolean success = true;
				
				while(success && isWifiConnected() && queue.hasMoreMessages())
				{				
					List<LogMessage> messages = queue.peekFromBeginning(num_messages_per_post);
					success = postMessages(messages);
					
					if(success){ 
						LogMessage lastDeletedMessage = queue.deleteFromBeginning(messages.size());
						if(lastDeletedMessage==null)
							throw new RuntimeException("Log messages were not deleted - throwing Exception to avoid being stuck in endless uploading");
						
						// save last posted loc_id in SharedPreferences
						long loc_id = lastDeletedMessage.locId;
						SharedPreferences.Editor edit = prefs.edit();
						edit.putLong(PREF_LOC_ID_POSTED, loc_id);
						edit.commit();
					
						n += messages.size();
					}
				}
				Log.i(TAG, "uploaded "+n+" messages to "+url);
				if(!success) Log.i(TAG,"POST request not successful");
				if(!isWifiConnected()) Log.i(TAG, "no WiFi connection");
				if(queue.hasMoreMessages()) Log.i(TAG, "stopped, but still more messages in queue");

				
				serializeLogMessageQueue();
			}			
		} catch(Exception e) {
			Log.e(TAG, "Exception in upload()", e);
		}
	}
	
	/**
	 * Posts the specified list of messages to the HTTP server 
	 * 
	 * @param messages
	 * @return true if the messages where sent succesfully (false otherwise)
	 * @throws JSONException
	 */
	private boolean postMessages(List<LogMessage> messages) throws JSONException
	{
		boolean success = poster.postData(messages);
		
		if(success)
		{			
			// save last posted loc_id in SharedPreferences
			LogMessage lastMessage = messages.get(messages.size()-1);
			long loc_id = lastMessage.locId;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(PREF_LOC_ID_POSTED, loc_id);
			edit.commit();
		}
		return success;
	}
	
	static JSONObject createJsonObject(String uid, LogMessage message) throws JSONException {
		
		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("uid", uid);
		jsonMessage.put("v", message.version);
		jsonMessage.put("loc_id", message.locId);
		jsonMessage.put("t", message.time);
		jsonMessage.put("date", Log2Util.getTimeStringMySql(message.time));
		jsonMessage.put("event", message.event);
		jsonMessage.put("val", message.data);
		
		return jsonMessage;
	}

	private long nextLocalId()
	{
		synchronized(LOC_ID_MUTEX)
		{			
			long nextLocId = prefs.getLong(PREF_LOC_ID,100) + 1;
			
	    	SharedPreferences.Editor edit = prefs.edit();
	    	edit.putLong(PREF_LOC_ID, nextLocId);
	    	edit.commit();
	    	return nextLocId;
		}
	}
	
	private boolean isWifiConnected(){ return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected(); }
	
	/** 
	 * @return first 8 characters of the hash sum of data and HTTPGETSALT
	 */
	static String getCheckSum(String data)	{
		
		return Log2Util.getHashSum(data,HTTPGETSALT).substring(0, 8);
	}
	
	/**
	 * Writes the queue of messages to a temporary file and renames it to the queue file.
	 */
	private void serializeLogMessageQueue()
	{
		try
		{
			// the queue's lock keeps log() and the upload from changing the queue while it is written
			synchronized (queue) {
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmpFile));
				try {
					oos.writeObject(queue);
				} finally {
					oos.close();
				}
				boolean success = tmpFile.renameTo(queueFile);
				if(debug) Log.v(TAG, "serialized "+queue.size()+" events to SD card: "+queueFile+", success == "+success);
			}
		} catch(Exception e)
		{
			Log.e(TAG, "Exception in serializeLogMessageQueue()", e);
		}
	}
	
	/**
	 * Reads the queue of messages from the file to which it has been serialized.
	 */
	private void deserializeLogMessageQueue()
	{
		try
		{
			if(queueFile.exists()){
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(queueFile));
				LogMessageQueue queue;
				try {
					queue = (LogMessageQueue) ois.readObject();
				} finally {
					ois.close();
				}
				this.queue = queue;
				if(debug) Log.v(TAG, "deserialized "+queue.size()+" events from SD card: "+queueFile);
			}
			
		} catch(Exception e)
		{
			Log.e(TAG, "Exception in serializeLogMessageQueue()", e);
		}
	}
}
