package org.talvitia.silencerbeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * Restart Silencer after the application was replaced by a newer version (i.e., by automatic app update).
 *
 */
public class OnUpgradeReceiver extends BroadcastReceiver
{
  private static final String TAG = OnUpgradeReceiver.class.getSimpleName();
  
  @Override
  public void onReceive (Context context, Intent intent)
  {
    // Only ACTION_PACKAGE_REPLACED is handled.
    if (intent.getAction().equals (Intent.ACTION_PACKAGE_REPLACED))
    {
      SilencerSettings settings = new SilencerSettings (context);
  
      try
      {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo (context.getPackageName(), 0);
        // versionCode belongs to the newly installed package. The threshold migration runs on any
        // replace that lands on version 20, but it changes only a stored value of exactly 2.
        int version = pInfo.versionCode;
        
        // upgrading to version 20: update accThresh
        if (version == 20)
        {
          if (settings.getAccThresh() == 2)
          {
            Log.i (TAG, "upgrading to Version 20, and acc thresh = 2 --> setting to 3");
            settings.setAccThresh (3);
          }
        }
      }
      catch (Exception e)
      {
        // ignore
      }
      
      // Same restart rule as at boot: restart only if the service was running before.
      boolean isRunning = settings.isServiceRunning();
      
      if (isRunning)
      {
        Log.i (TAG, "Silencer was replaced -- triggering restart of service");
        Intent serviceIntent = new Intent (context, SilencerService.class);
        context.startService (serviceIntent);
  
        if (settings.isShowNotificationIcon())
        {
          Util.showNotification (context);
        }
      }
      else
      {
        Log.i (TAG, "Silencer was replaced, but was not running before --> ignore");
      }
    }
  }
}
