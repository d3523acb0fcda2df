/*
 * Static helpers: trimming floats to two decimals, checking whether SilencerService is running,
 * posting and cancelling one ongoing status notification, and turning strings into salted MD5 hex
 * digests. The notification methods share NOTIFICATION_ID, so removeNotificationIcon cancels what
 * showNotification posted, and posting again replaces the old notification rather than adding one.
 */
package org.talvitia.silencerbeta;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Helper class
 *
 */
public class Util {

	private static final int NOTIFICATION_ID = 66;

    private static final String TAG = Util.class.getSimpleName();

    private static final float CUT = 100f;
	
	public static float cut(float f)
	{
		// Truncates toward zero rather than rounding: 1.239 becomes 123 and then 1.23, and -1.239
		// becomes -1.23; the result is the nearest float, not an exact decimal.
		int i = (int) (f * CUT);
		return i / CUT;
	}
	
	protected static boolean isSilencerServiceRunning(Context context)
    {	
        String name = SilencerService.class.getName();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Compares each running service's class name with SilencerService's fully qualified name;
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (name.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

	/**
	 * Shows a notification icon indicating that this app is running.
	 * @param context
	 */
    public static void showNotification(Context context){
		Log.i(TAG, "showNotification( .. )");
		
		Resources res = context.getResources();
		String title    = res.getString(R.string.service_name);
		String ticker   = res.getString(R.string.service_descr);
		  
		Intent notificationIntent = new Intent(context, SilencerActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            notificationIntent, 0);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		b.setSmallIcon(R.drawable.notification_icon);
		b.setContentTitle(title);
		b.setContentText(ticker);
		b.setContentIntent(contentIntent);

		// Ongoing keeps the user from swiping it away, so it stays until removeNotificationIcon
		// cancels it.
		b.setOngoing(true);
		Notification notification = b.build();	  
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);		
	}

    public static void removeNotificationIcon(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
	
	/**
	 * Generate MD5 hash of a specified string
	 * @param s The String to hash
	 * @return the hash value
	 */
	public static String hash(String s)
	{
		// Empty input gives empty output; null input throws at length().
		if(s.length() == 0)
			return "";
		
		// If the input is a MD5 hash, preserve 
		if(!"PRIVATE NUMBER".equals(s) && s.length() != 32)
		{
          // Input equal to PRIVATE NUMBER, or any 32-character string, skips this block and comes
          // back unchanged, so hashing an earlier result returns it as is.
          try {
        	byte[] SALT = "SALT_PLACEHOLDER".getBytes();
        	MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();  
            // The salt bytes are fed in before the input, so the digest depends on both.
            md5.update(SALT);
            md5.update(s.getBytes());  
            byte[] result = md5.digest();  
            StringBuffer hexString = new StringBuffer();  
            for (int i=0; i<result.length; i++) {  
              // Masking with 0xFF stops sign extension, so each byte gives exactly two lowercase
              // hex digits; MD5's 16 bytes give 32.
              hexString.append(String.format("%02x", 0xFF & result[i]));  
            }
            // Throughout the program we assume the numbers have a fixed length. Two hex digits
    		// per byte give 32, so the fill with 0's at the end adds none.
    		while(hexString.length() < 32)
    			hexString.append('0');
            
            String hash = hexString.toString();  

            System.out.println("--> " + hash + ", length: " + hash.length());
            return hash;
          } 
          catch(Exception e) 
          {
              
          }			
		}
				
		// Reached for the pass-through cases and also when the digest throws, in which case the
		// input comes back unhashed.
		return s;
	}
	  

}
