package org.talvitia.log2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Starts an alarm that regularly uploads queued log messages.
 * This implementation requires the WAKE_LOCK permission.
 * It has the benefit that uploads still work when the user does not regularly
 * start new activities (e.g. called a person but never opens the phone app).
 * 
 */
public class LogUploadAlarm extends BroadcastReceiver {
	
	private static final String TAG = LogUploadAlarm.class.getSimpleName();
	public static final int REQUEST_CODE = 66166;
	private Context context;
	private AlarmManager alarmManager;
	
    /**
     * Period between alarm
     */
    public long alarmPeriodMs;

	private PendingIntent pendingIntent;
	
	/**
	 * Starts the alarm that uploads queued messages regularly.
	 * 
	 * @param context
	 * @param alarmPeriodMs
	 */
    public void start(Context context, long alarmPeriodMs) {
		Log.i(TAG, "start()");
    	this.context = context;
    	this.alarmPeriodMs = alarmPeriodMs;
    	
    	// check permissions
		int result = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK");
		if(result == PackageManager.PERMISSION_GRANTED) {
			
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, LogUploadAlarm.class);
			pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	
			Log.i(TAG, "alarm  period: " + Log2Util.format(alarmPeriodMs / (1000.0 * 60)) + " min");
			
	    	alarmManager.cancel(pendingIntent); // cancelling in case we already set it
	    	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, alarmPeriodMs,	pendingIntent);
    		
		} else {
			Log.e(TAG, "onCreate() - NO WAKE_LOCK PERMISSION to active alarm manager!");
		}
		
	}
	
	/**
	 * Cancels the alarm.
	 * Should be called upon destroying the service.
	 * Be sure to save state (e.g. with Logger.saveState()) before canceling the alarm.
	 */
	public void stop() {
		Log.i(TAG, "stop()");
		// null when start() found no WAKE_LOCK permission or was never called
		if (alarmManager != null) alarmManager.cancel(pendingIntent);
    }


	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i(TAG, "onReceive()");
			Logger.getLogger(context).spawnUploadThread(false);
        } catch(Exception e) {
        	Log.e(TAG, "Exception in onReceive(..)", e);
        }	
	}


}
