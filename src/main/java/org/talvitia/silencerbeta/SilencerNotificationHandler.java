package org.talvitia.silencerbeta;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Logs posted and removed notifications, and hands each posted one to the service, so that a
 * shake silences it.
 */
public class SilencerNotificationHandler extends NotificationListenerService
{
  private static final String TAG = SilencerNotificationHandler.class.getSimpleName();
  
  /**
   * Set by SilencerService.onCreate.
   */
  static SilencerService silencer;
  
  /**
   * True while the system has this listener connected.
   */
  static boolean notificationAccessEnabled = false;
  
  @Override
  public void onListenerConnected()
  {
    notificationAccessEnabled = true;
  }
  
  @Override
  public void onListenerDisconnected()
  {
    notificationAccessEnabled = false;
  }
  
  @Override
  public void onNotificationPosted (StatusBarNotification sbn)
  {
    Log.i (TAG, "onNotificationPosted( " + sbn.getPackageName() + " )");
    // Logger's map and ringer mode exist only once the service has started the log.
    if (Logger.logger != null)
    {
      Logger.onNotificationPosted (String.valueOf (sbn.getNotification().icon), sbn.getPackageName(), pendingNotifications());
    }
    if (silencer != null)
    {
      silencer.onCallStarted (sbn.getPackageName(), false);
    }
  }
  
  @Override
  public void onNotificationRemoved (StatusBarNotification sbn)
  {
    if (Logger.logger != null)
    {
      Logger.onNotificationRemoved (String.valueOf (sbn.getNotification().icon), sbn.getPackageName(), pendingNotifications());
    }
  }
  
  private int pendingNotifications()
  {
    StatusBarNotification[] active = getActiveNotifications();
    return active == null ? 0 : active.length;
  }
}
