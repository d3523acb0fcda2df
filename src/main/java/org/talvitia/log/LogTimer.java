package org.talvitia.log;

import android.util.Log;

import java.util.Map;

/**
 * Logs a map repeatedly, pausing sleepTime ms between entries.
 * 
 */
public class LogTimer implements Runnable {

	private static final String TAG = LogTimer.class.getSimpleName();

	/**
	 * Static, so it applies to every LogTimer; in milliseconds.
	 */
	public static int sleepTime = 1000;
	
	private LogTransmitter logger;
	private Map<String,String> log;
	
	private volatile boolean running;
	private volatile Thread runner;
	
	public LogTimer(LogTransmitter logger, Map<String,String> log) {
		
		this.logger = logger;
		this.log = log;
	}
	
	public void onStart() {
		
		if (!running) {
			
			running = true;
			runner = new Thread(this);
			// Daemon, so this thread alone does not keep the process alive.
			runner.setDaemon(true);
			runner.start();
		}
	}
	
	public void onStop() {
		
		if (running) {
			
			running = false;
			// The interrupt cuts the sleep short so the loop sees running == false, or the new runner
			// of a quick onStart, and ends at once.
			runner.interrupt();
		}
	}
	
	@Override
	public void run() {
		
		while(running && runner == Thread.currentThread()) {
			
			try {
				
				// log adds fresh time stamps to this same map on every pass.
				logger.log(log);
				
				Thread.sleep(sleepTime);
				
			} catch (InterruptedException e) {
			}
		}
		Log.i(TAG, "run() left");
	}
}
