package org.talvitia.silencerbeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Runs at boot and restarts the service only if the stored settings say it was running, so a
 * service the user had stopped stays stopped.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
  private static final String TAG = "BootCompletedReceiver";
  
  @Override
  public void onReceive (Context context, Intent intent)
  {
    SilencerSettings settings = new SilencerSettings (context);

    boolean isRunning = settings.isServiceRunning();
    if (isRunning)
    {
      Log.i (TAG, "Restarting Silencer Service after boot-up");
      Intent serviceIntent = new Intent (context, SilencerService.class);
      context.startService (serviceIntent);

      // The notification icon is shown again only together with a service restart.
      if (settings.isShowNotificationIcon())
      {
        Util.showNotification (context);
      }
    }
    else
    {
      Log.i (TAG, "Silencer was not started on shutdown -> do not start");
    }
  }
}
