package org.talvitia.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class LogTransmitter implements Runnable {

	/**
	 * 5 * 1024 * 1024 = 5242880 bytes. The size is checked before the append, so a file can exceed
	 * it by one message; after that, new messages are dropped.
	 */
	private static final int MAX_LOG_FILE_SIZE_B = 5 * 1024 * 1024;
	private static final String TAG = LogTransmitter.class.getSimpleName();
	/**
	 * Number of lines sent per upload request.
	 */
	private static final int LINES_TO_READ = 100;
	
	/**
	 * One lock for the writer thread and every upload thread. Reading a chunk, uploading it and
	 * rewriting the rest all happen under it, so no line is appended between the read and the
	 * rewrite.
	 */
	private static final Object ACCESS_LOG_FILE_MUTEX = new Object();
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {return true;}
	};
	
	/* PUBLIC SETTINGS */
	
	// indicates which amount of log messages will inspire the LogWriter
	// to check for flushing.
	public int checkFlushFrequency = 100;
	
	// the full url of the host, including the path portion.
	// The scheme can be either HTTP or HTTPS.
	public String host = Const.HOST;
	
	// indicates whether log files may be flushed when the phone has
	// a 3G connection 
	public boolean allowFlushVia3G = false;
	
	// indicates whether columns with empty values should be included
	// in the log
	public boolean includeEmptyValues = true;
	
	// determines whether files whose upload fails should be deleted automatically
	public boolean deleteWhenBroken = false;
	
	/* INTERNAL STUFF */

	// queued log messages for writing to flush
	private LogMessageQueue queue;
	private volatile boolean running;
	private volatile Thread runner;
	
	private File logDir;
	private String deviceUid;
	private String appName;
	private ConnectivityManager manager;
	
	private int versionCode = 0;
	
	public LogTransmitter (Context context, String appName) {

		this.appName = appName;
		
		deviceUid = UuidGen.getUniqueId(context);

		queue = new LogMessageQueue();
		
		// called once at start-up; the result is not needed here
		LogUtil.getUpTimeSec();

		File root = new File(context.getFilesDir(), "log");
		Log.i(TAG, "Data directory " + root);
		logDir = new File(root, appName);
		if (!logDir.exists()) {
			boolean success = logDir.mkdirs();
			if (!success) {
				Log.e(TAG, "Could not create data directory @ " + root);
			}
		}
		
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "Cannot obtain version code due to " + e, e);
		}
	}

	public void onStart () {
		
		if (!running) {

			running = true;

			runner = new Thread(this);
			runner.start();
		}
	}
	
	public void onStop () {
		
		if (running) {

			running = false;
			
			runner.interrupt();
			// A run loop blocked in peek gets null from the interrupt, sees that it is no longer the
			// runner and ends, even when onStart has already started a new one.
			runner = null;
		}
	}
	
	/**
	 * Indicates whether this client is running, that is whether it is writing log messages to the local storage
	 * and possibly trying to flush the files to the web server.
	 * 
	 * @return true, if this client is currently running; false otherwise
	 */
	public boolean isRunning () {
		return running;
	}

	/**
	 * Logs a map with key-value pairs.
	 * 
	 * The keys "uid", "t", "up", "vc", "date" are set in the map automatically before logging.
	 * 
	 * @param map the map with key/value pairs.
	 */
	public void log (Map<String,String> map) {
		// Adds the time stamps to the caller's map.
		updateTimeStamps(map);
		
		log(toString(map, includeEmptyValues));
	}

	/**
	 * Logs a map with key-value pairs to a specific file.
	 * 
	 * The keys "uid", "t", "up", "vc", "date" are set in the map automatically before logging.
	 * 
	 * @param map the map with key/value pairs.
	 * @param fileName the recipient of the message, which determines to what file the log message will be written.
	 */
	public void log (String fileName, Map<String,String> map) {
		updateTimeStamps(map);
		
		log(fileName, toString(map, includeEmptyValues));
	}
	
	/**
	 * Adds or updates the time stamps in the given map.
	 * This puts the device ID, time, uptime, version code and date in the record.
	 * 
	 * @param map the map that receives the time stamps
	 */
	public void updateTimeStamps(Map<String, String> map) {
		
		long now = System.currentTimeMillis();
		String nowStr = LogUtil.getTimeStringEn(now);
		long uptimeSec = LogUtil.getUpTimeSec();
		
		map.put("uid", deviceUid);
		map.put("t", String.valueOf(now));
		map.put("up", String.valueOf(uptimeSec));
		map.put("vc", String.valueOf(versionCode));
		map.put("date", nowStr);
	}
	
	/**
	 * Clears the map for upcoming logging actions, so that it can be re-used. Only the
	 * time stamp keys remain, with empty values.
	 * 
	 * @param map the map to be cleared
	 * @return the same map
	 */
	public static Map<String, String> clearTimeStamps(Map<String, String> map) {
		// Reinserting after clear makes these keys lead the line when the map keeps insertion
		// order.
		map.clear();
		
		// keep the time stamp keys in their usual order, with empty values
		map.put("uid", "");
		map.put("t", "");
		map.put("up", "");
		map.put("vc", "");
		map.put("date", "");
		
		return map;
	}
	
	/**
	 * Logs the specified String. The message is written into a file
	 * named after the device uid.
	 * 
	 * @param msg the message to be logged
	 */
	public void log(String msg) {
		log(deviceUid, msg);
	}

	/**
	 * Logs the specified String. The message is written into a file
	 * named after fileName.
	 * 
	 * @param msg the message to be logged
	 * @param fileName the recipient, which determines the filename
	 */
	public void log(String fileName, String msg) {
		// Only enqueues. The message is written by run, and only while started; messages queued
		// earlier wait in the queue.
		LogMessage message = new LogMessage(fileName, msg);
		queue.queue(message);
	}

	@Override
	public void run() {

		// consider remaining log files
		startUploadFiles(false);
		
		int i = 0;
		do {
			try {
				// The message is removed only after writeToFile. A null from peek (interrupted
				// wait) skips the body, so the loop can recheck running.
				LogMessage message = queue.peek();
				if (message != null) {
					writeToFile(message);
					// i starts at 0, so the first message triggers an upload check, then every
					// checkFlushFrequency messages. The value must be positive: zero throws here
					// before dequeue, and the same message is peeked again.
					if (i % checkFlushFrequency == 0) {
						startUploadFiles(false);
					}
					i++;

					queue.dequeue();
				}
			} catch (Exception e) {
				Log.e(TAG, "unexpected exception in run()", e);
			}
		} while (running && runner == Thread.currentThread());
		
		// One last upload attempt after the loop ends.
		startUploadFiles(false);

		Log.i(TAG, "run() left");
	}
	
	private void writeToFile(LogMessage msg) {
		
		try {
			File logFile = new File(logDir, msg.fileName);
			long logFileSize = logFile.length();

			if (logFileSize < MAX_LOG_FILE_SIZE_B) {

				synchronized (ACCESS_LOG_FILE_MUTEX) {

					if (!logFile.exists()) {
						boolean success = logFile.createNewFile();
						Log.i(TAG, "creating " + logFile + " == " + success);
					}

					// Append mode, opened and closed per message, so each line is on disk before
					// it is dequeued.
					BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true));
					
					out.append (msg.message);
					out.append (Const.CRLF);
					out.close();
				}
			} else {
				Log.w(TAG, "maximum log file size exceeded ( " + logFileSize + " b ), not storing log message");
			}
			
		} catch (Exception e) {
			Log.e(TAG, "could not write message to file", e);
		} 
	}
	
	public void startUploadFiles(boolean override3G) {

		boolean wlanAvailable = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		
		Log.d(TAG, "startFlushIfWlan() -  wlan == " + wlanAvailable + ", allow 3G == " + allowFlushVia3G + ", allow override == " + override3G);
		
		// Wi-Fi alone permits an upload. Otherwise allowFlushVia3G or the override is needed.
		if (wlanAvailable || allowFlushVia3G || override3G) {
			
			// Upload the files in an extra thread so that the
			// main thread is not blocked by upload data.
			Thread uploadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					uploadAllLogFiles();
				}
			});
			// Each call starts a new thread. Concurrent uploads take turns per chunk through
			// ACCESS_LOG_FILE_MUTEX.
			uploadThread.start();
		}
	}

	private void uploadAllLogFiles() {
		
		// upload each log file
		File files[] = logDir.listFiles();

		// listFiles returns null if logDir is missing or unreadable.
		if (files == null || files.length == 0) {
			Log.d(TAG, "Nothing to flush");
		} else {
			// Every file in logDir is uploaded, one per recipient, each sent with its file name as
			// uid.
			for (File file : files) {
				
				try {
					// upload the file until it is empty
					boolean notEmpty = file.exists() && file.length() > 0;
					while (notEmpty) notEmpty = readAndUpload(file);
					
				} catch (Exception e) {
					Log.e(TAG, e + " in flush() while uploading " + file.getName(), e);
				}
			}
		}
	}

	private boolean readAndUpload(File file) throws IOException {
		
		synchronized (ACCESS_LOG_FILE_MUTEX) {
			
			if(!file.exists()) return false;
			
			// Read up to LINES_TO_READ lines of the file.
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder b = new StringBuilder();
			int l = 0;
			String line;
			// readLine runs before the count test. When l reaches 100, line already holds the
			// 101st line, and it becomes the first line of the rewritten remainder below.
			while ( ( (line = reader.readLine()) != null) && l < LINES_TO_READ) {
				b.append(line);
				b.append(Const.CRLF);
				l++;
			}

			// remove the carriage return of the last line break
			int length = b.length();
			if (length == 0) {
				// can happen if log is empty
				reader.close();
				return false;
			}
			
			// For "a\r\nb\r\n" (length 6), delete(4, 5) drops the final '\r' and leaves
			// "a\r\nb\n".
			b.delete(length - 2, length - 1);
			
			// The upload runs inside the lock, so writing new messages waits for the HTTP request.
			boolean success = upload(file, b.toString());

			// The file is left as it was, unless deleteWhenBroken removed it, so the same chunk is
			// retried later. Returning false stops the loop for this file.
			if (!success) {
				reader.close();
				Log.i(TAG, "upload not successful, try again later");
				return false;
			}
			
			Log.d(TAG, "successfully uploaded " + l + " lines from " + file.getName());
			boolean hasMoreData = line != null;
			if (hasMoreData) {
				
				Log.d(TAG, "more data in log file, will write rest back for future upload");
				/*
				 * overwrite this file
				 */
				
				File tmp = new File(file.getAbsolutePath() + "tmp");
				// The temp file sits next to the log file, with "tmp" appended to the path.
				FileWriter writer = new FileWriter(tmp);
				
				int linesNotUploaded = 0;
				do {
					writer.write(line);
					writer.write(Const.CRLF);
					linesNotUploaded++;
				} while ( (line = reader.readLine()) !=  null);
				
				// close files and overwrite log file by tmp file
				writer.close();
				reader.close();
				// Delete then rename. If the rename fails, the remaining lines stay in the "tmp"
				// file, which is later uploaded under its own name.
				boolean deleted = file.delete();
				boolean renamed = tmp.renameTo(file);
				
				Log.i(TAG, "uploaded partially. Wrote remaining " + linesNotUploaded + " lines into " + tmp + " and renamed to original. " +
						"original deleted == " + deleted + ", tmp renamed == " + renamed);
				
				// true makes uploadAllLogFiles upload the next chunk of this file.
				return true;
				
			} else {
				
				reader.close();
				boolean deleted = file.delete();
				Log.i(TAG, "no more data in log, log file deleted == " + deleted);
				
				return false;
			}
		}
	}
	
	/**
	 * Tries to upload the given content. If the upload fails and
	 * deleteWhenBroken is set, the file is deleted.
	 * 
	 * @param file from that the content to be uploaded has originated
	 * @param msg the content to be uploaded
	 * @return true if the server reported success; false otherwise
	 */
	@SuppressLint("DefaultLocale")
	private boolean upload(File file, String msg) {
		
		String filename = file.getName();
		
		try {
			StringBuilder urlBuilder = new StringBuilder();
			// Each value is form-encoded, so the server reads back exactly what was sent.
			urlBuilder.append("aid="); urlBuilder.append(URLEncoder.encode(appName, "UTF-8"));
			// The file name is sent as uid, so each recipient file maps to its own id on the
			// server.
			urlBuilder.append("&uid="); urlBuilder.append(URLEncoder.encode(filename, "UTF-8"));
			urlBuilder.append("&data="); urlBuilder.append(URLEncoder.encode(msg, "UTF-8"));
			// cs is the last 8 hex digits of MD5(data + salt).
			urlBuilder.append("&cs="); urlBuilder.append(getHashSum(msg));
			
			URL url = new URL(host);
			HttpURLConnection conn;
			
			if (url.getProtocol().toLowerCase().equals("https")) { 
				
				HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
	            
				// change the conn reference
				conn = https;
				
			} else { 
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			
			// Send the POST data
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(urlBuilder.toString());
			wr.flush();
			wr.close();
			
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Line breaks become spaces, giving a one-line log entry and the value tested below.
			String result = readAllAndClose(rd).replaceAll("\\r\\n|\\r|\\n", " ");
			
			// Any response that contains "success" anywhere counts as success.
			boolean success = result.indexOf("success") >= 0;
			
			Log.i (TAG, filename + ", " + LogUtil.format(msg.length() / 1024.0) + 
							 "kb, response: '" + result + "' == " + (success ? "success" : "failed"));
			
			
			// clean the file if it seems to be broken
			if (!success && deleteWhenBroken) {
				
				boolean deleted = file.delete();
				Log.e(TAG, file.getAbsolutePath() + " containing " + msg.length() + " chars seems to be broken --> deleting it == " + deleted);
			}
			
			return success;
		} catch (Exception e) {
			Log.w(TAG, e + " while sending flushing part of " + filename, e);
		} 

		return false;
	}
	
	/**
	 * Joins key=value pairs with ',' in map iteration order: {a=1, b=, c=3} gives "a=1,b=,c=3", or
	 * "a=1,c=3" when empty values are excluded. When they are excluded, a null value throws.
	 */
	public static String toString(Map<String,String> map, boolean includeEmptyValues) {
		
		StringBuilder b = new StringBuilder();
		
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		boolean first = true;
		while (iter.hasNext()) {
			String key = iter.next();
			String value = map.get(key);
			
			if (!includeEmptyValues && value.length() <= 0) continue;

			if (first) first = false;
			else b.append(Const.SEPARATOR);
			
			b.append(key);
			b.append('=');
			b.append(value);
		}
		
		return b.toString();
	}
	
	private String readAllAndClose(BufferedReader r) throws IOException {

		StringBuilder b = new StringBuilder();
		String l, result = "";
		while ((l = r.readLine()) != null) {
			b.append(l);
			b.append(Const.CRLF);
		}
		
		// remove the carriage return of the last line break
		int length = b.length();
		// A response "ok" becomes "ok\r\n", and delete(2, 3) leaves "ok\n". An empty response
		// stays "".
		if (length > 1) {
			b.delete(length - 2, length - 1);
			result = b.toString();
		}
		
		r.close();
		return result;
	}
	
	private String getHashSum(String data) {

		String retVal = null;
		
		final String saltData = data + Const.HTTPGETSALT;
		
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the server must hash the same bytes.
			final byte[] digest = md.digest( saltData.getBytes() );
			
			String s = "";
			
			for ( int i = 0; i < digest.length; ++i ) {
				// Adding 0x100 and dropping the first digit pads each byte to two hex digits: 0x0a
				// becomes "10a", then "0a".
				s += Integer.toString( ( digest[ i ] & 0xFF ) + 0x100, 16 ).substring( 1 );
			}	
			
			// Keeps the last 8 of the 32 hex digits. If MD5 is unavailable this returns null, and
			// "null" is sent.
			retVal = s.substring( s.length() - 8, s.length() );
			
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}

		return retVal;
	}
}
