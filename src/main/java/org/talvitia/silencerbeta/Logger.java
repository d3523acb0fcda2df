package org.talvitia.silencerbeta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talvitia.log.LogDevice;
import org.talvitia.log.LogTransmitter;
import org.talvitia.log.LogUtil;

/**
 * All state is static: one LogTransmitter and one shared event map per process, set up by
 * ensureInit and cleared by onDestroy.
 */
public class Logger implements SilencerKeys
{
  private static final String TAG = Logger.class.getSimpleName();
  private static final boolean verbose_logging = true;
  
  public static LogTransmitter logger;
  
  public static boolean plugged;
  public static boolean screenOn;
 
  /**
   * When true, the next ringer change is consumed without reading or logging the mode. The flag
   * resets itself after that one use.
   */
  public static boolean ignoreNextRingerModeChange = false;
  
  public static long lastScreenChanged = System.currentTimeMillis();
  /**
   * -1 means no mode has been read yet, so the first onRingerModeChanged always logs.
   */
  public static int ringerMode = -1;
  public static boolean lastPlugged = false;
  
  public static int batteryLevel = -1;
  
  private static ScreenReceiver screenReceiver;
  private static RingerModeReceiver ringerModeReceiver;
  private static PowerConnectionReceiver powerConnectionReceiver;
  private static BatteryReceiver batteryReceiver;
  
  private static AudioManager audioManager;
  
  /**
   * LinkedHashMap keeps insertion order, so every row lists its columns in the order
   * clearEventVariables first added them.
   */
  private static Map<String, String> map;
  
  /**
   * Does nothing while logger is non-null. The map must exist before the start-up events below,
   * because log() writes into it.
   */
  public static void ensureInit (Context context)
  {
    if (logger == null)
    {
      // construct logger
      logger = new LogTransmitter (context, Const.APP_NAME);

      logger.host = Const.LOG_SERVER_TALVITIA;
      logger.allowFlushVia3G = Const.LOG_USE_3G;
      logger.checkFlushFrequency = Const.LOG_FLUSH_FREQ;
      logger.includeEmptyValues = Const.LOG_EMPTY_VALUES;
      logger.deleteWhenBroken = Const.LOG_DELETE_WHEN_BROKEN;

      // log device details on first start
      LogDevice.logDeviceDetailsIfFirstStart (context, logger, "silencer-installs");

      // initialize values
      map = new LinkedHashMap<String, String>();
      logger.updateTimeStamps (map);
      // Seeds every column with "" so each later row carries the full key set.
      clearEventVariables();
      
      // log that the service was started
      logger.onStart();
      
      // These first events record the state at start-up, before any broadcast arrives.
      PowerManager powerManager = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
      // log screen status
      onScreenChanged (powerManager.isScreenOn());
      
      // Must be set before onRingerModeChanged and putRingerMode, which read it.
      audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
      
      // log ringer mode
      onRingerModeChanged();
      
      // log plugged in or not
      onPluggedChanged (LogUtil.isPlugged (context));
      
      onBatteryLevelChanged ((int) LogUtil.getBatteryLevel (context));
  
      // ScreenOn vs. Off
      screenReceiver = new ScreenReceiver();
      IntentFilter screenReceiverFilter = new IntentFilter (Intent.ACTION_SCREEN_ON);
      screenReceiverFilter.addAction (Intent.ACTION_SCREEN_OFF);

      // RINGER MODE
      ringerModeReceiver = new RingerModeReceiver();
      IntentFilter ringerModeReceiverFilter = new IntentFilter (AudioManager.RINGER_MODE_CHANGED_ACTION);

      // PLUGGED VS. UNPLUGGED
      powerConnectionReceiver = new PowerConnectionReceiver();
      IntentFilter powerConnectionReceiverFilter = new IntentFilter (Intent.ACTION_POWER_CONNECTED);
      powerConnectionReceiverFilter.addAction (Intent.ACTION_POWER_DISCONNECTED);

      // POWER LEVEL (receiver is created but not registered)
      batteryReceiver = new BatteryReceiver();
      IntentFilter batteryIntent = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
      
      // register them
      context.registerReceiver (screenReceiver, screenReceiverFilter);
      context.registerReceiver (ringerModeReceiver, ringerModeReceiverFilter);
      context.registerReceiver (powerConnectionReceiver, powerConnectionReceiverFilter);
    }
  }
  

  /**
   * Unregister failures, such as a receiver that is not registered, are logged and ignored. The
   * logger is still stopped and nulled, so a later ensureInit builds a new one.
   */
  public static void onDestroy (Context context)
  {
    Log.i (TAG, "onDestroy()");
    
    try
    {
      // unregister the receivers
      context.unregisterReceiver (screenReceiver);
      context.unregisterReceiver (ringerModeReceiver);
      context.unregisterReceiver (powerConnectionReceiver);
    }
    catch (Exception e)
    {
      Log.e (TAG, e + " in onDestroy", e);
    }
    logger.onStop();
    logger = null;
  }
  
  /**
   * Uploads without 3G. Any exception, including a null logger, is only logged as a warning.
   */
  public static void triggerFlush()
  {
    Log.i (TAG, "triggerFlush()");
    try
    {
      logger.startUploadFiles (false); // do not try 3G
    }
    catch (Exception e)
    {
      Log.w (TAG, "triggerFlush() --> " + e);
    }
  }
  
  /**
   * Returns seconds since last screen change.
   */
  public static double secSinceLastScreenChange()
  {
    long now = System.currentTimeMillis();
    // abs keeps the result non-negative even if the clock moved backwards. Example: a difference
    // of 2500 ms returns 2.5.
    long diff = Math.abs (now - lastScreenChanged);
    Log.i (TAG, now  + ", " + lastScreenChanged + ", " + diff);
    return diff / 1000d;
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //
  // General logging
  //
  ////////////////////////////////////////////////////////////////////////////////
  
  public static void onEnabled (boolean value)
  {
    if (verbose_logging)
    {
      logEvent (ENABLED, value);
    }
  }
  
  /**
   * The timestamp is refreshed on every call, even when the value is unchanged.
   */
  public static void onScreenChanged (boolean value)
  {
    screenOn = value;
    if (verbose_logging)
    {
      logEvent (SCREEN, screenOn);
    }
    lastScreenChanged = System.currentTimeMillis();
    Log.i (TAG, "screen changed at " + lastScreenChanged + " to " + value);
  }
  
  public static void onRingerModeChanged()
  {
    // The skipped change is never read, so ringerMode keeps its old value and the next change is
    // compared against that.
    if (ignoreNextRingerModeChange)
    {
      ignoreNextRingerModeChange = false;
      return;
    }
    
    int mode = audioManager.getRingerMode();
    
    // Only real changes produce a row. Repeated broadcasts with the same mode are dropped.
    if (ringerMode != mode)
    {
      ringerMode = mode;
      String ringerModeStr = LogUtil.getRingerModeString (ringerMode);
      if (verbose_logging)
      {
        log (RINGER, ringerModeStr);
      }
    }
  }
  
  /**
   * Is called when the device is plugged or unplugged.
   * @param value
   */
  private static void onPluggedChanged (boolean value)
  {
    lastPlugged = value;
    Log.i (TAG, "onPluggedChanged( " + value + " )");
    
    if (verbose_logging)
    {
      logEvent (CHARGE, value);
    }
  }

  private static void onBatteryLevelChanged (int value)
  {
    batteryLevel = value;
    Log.i (TAG, "onBatteryLevelChanged( " + batteryLevel + " )");
    
    if (verbose_logging)
    {
      log (BATTERY, "" + batteryLevel);
    }
  }

  /**
   * Booleans are written as "1"/"0", the same as str().
   */
  synchronized static void logEvent (String param, boolean value)
  {
    log (param, value ? "1" : "0");
  }
  
  /**
   * Clears all columns first, so the row holds only this one value and every other column is "".
   */
  synchronized static void log (String param, String value)
  {
    clearEventVariables();
    map.put (param, value);
    log (map);
  }

  /**
   * Adding a key here adds a column to every row. A key that is put elsewhere but not cleared here
   * would carry its last value into later rows.
   */
  synchronized static void clearEventVariables()
  {
    map.put (ENABLED, "");
    map.put (SCREEN, "");
    map.put (RINGER, "");
    map.put (CHARGE, "");
    map.put (BATTERY, "");
    
    map.put (LIGHT, "");
    map.put (PROXIMITY, "");
    map.put (PITCH, "");
    
    map.put (PC_IS_PHONE_CALL, "");
    map.put (PC_IS_OUTGOING, "");
    map.put (PC_NUMBER, "");
    map.put (PC_TIME, "");
    map.put (PC_MIN_ACC_THRESH, "");
    map.put (PC_ACTUAL_ACC_THRESH, "");
    map.put (PC_MAX_ACC, "");
    map.put (PC_SILENCED_AFTER_SEC, "");
    map.put (PC_PICKED_UP_AFTER_SEC, "");
    map.put (PC_ENDED_AFTER_SEC, "");
    map.put (PC_START_LOCATION, "");
    map.put (PC_END_LOCATION, "");

    map.put (NOTIFICATION_ID, "");
    map.put (NOTIFICATION_POSTED, "");
    map.put (NOTIFICATION_REMOVED, "");
    map.put (NOTIFICATION_CLEARABLE, "");
    map.put (PENDING_NOTIFICATION_COUNT, "");
  }

  /**
   * Builds one row per call or notification. An upload is triggered only when phoneCall is true.
   */
  public synchronized static void log (PhoneCall call)
  {
    Log.i (TAG, "log( " + call + " )");
    
    clearEventVariables();
    map.put (RINGER, call.ringerMode);
    map.put (CHARGE, call.charging ? "1" : "0");
    map.put (BATTERY, call.battery);
    map.put (LIGHT, call.light);
    map.put (PROXIMITY, call.proximity);
    map.put (PITCH, call.pitch);
    map.put (PC_IS_PHONE_CALL, str (call.phoneCall));
    map.put (PC_IS_OUTGOING, str (call.isOutgoing));
    // The number is never written in clear. Non-empty numbers are stored as Util.hash output; null
    // or empty ones become "".
    if (call.phoneNumber == null || call.phoneNumber.length() == 0)
    {
      map.put (PC_NUMBER, "");
    }
    else
    {
      map.put (PC_NUMBER, Util.hash (call.phoneNumber));
    }
    map.put (PC_TIME, call.startDate);
    map.put (PC_MIN_ACC_THRESH, "" + call.minAccThresh);
    map.put (PC_ACTUAL_ACC_THRESH, "" + call.accThresh);
    map.put (PC_MAX_ACC, "" + call.maxAcc);
    map.put (PC_SILENCED_AFTER_SEC, call.silencedAfterSec);
    map.put (PC_PICKED_UP_AFTER_SEC, call.pickedUpAfterSec);
    map.put (PC_ENDED_AFTER_SEC, call.endedAfterSec);
    map.put (PC_START_LOCATION, call.startLocation);
    map.put (PC_END_LOCATION, call.endLocation);
    
    Logger.log (map);

    // now trigger upload
    if (call.phoneCall)
    {
      triggerFlush();
    }
  }

  /**
   * Posted rows also record the current ringer mode and always set clearable to "1". Removal rows
   * do neither.
   */
  public synchronized static void onNotificationPosted (String icon, String title, int pendingNotifications)
  {
    clearEventVariables();
    
    putRingerMode();
    map.put (NOTIFICATION_ID, icon);
    map.put (NOTIFICATION_POSTED, title);
    map.put (NOTIFICATION_CLEARABLE, "1");
    map.put (PENDING_NOTIFICATION_COUNT, String.valueOf (pendingNotifications));
    
    Logger.log (map);
  }

  public synchronized static void onNotificationRemoved (String icon, String title, int pendingNotifications)
  {
    clearEventVariables();
    
    map.put (NOTIFICATION_ID, icon);
    map.put (NOTIFICATION_REMOVED, title);
    map.put (PENDING_NOTIFICATION_COUNT, String.valueOf (pendingNotifications));

    Logger.log (map);
  }

  /**
   * Lowest level logging: Forward everything to the LogTransmitter.
   * @param map
   */
  public static void log (Map<String, String> map)
  {
    if (logger != null)
    {
      logger.log (map);
    }
  }
  
  private static String str (boolean b)
  {
    return b ? "1" : "0";
  }
  
  /**
   * Reads audioManager, so it is valid only after ensureInit.
   */
  private static String putRingerMode()
  {
    String ringerModeStr = LogUtil.getRingerModeString (audioManager.getRingerMode());
    map.put (RINGER, ringerModeStr);
    return ringerModeStr;
  }
  
  
  ////////////////////////////////////////////////////////////////////////////////
  //
  //  Broadcast Receivers
  //
  ////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Handle screen on/off.
   */
  static class ScreenReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      // Any other action is ignored.
      if (intent.getAction().equals (Intent.ACTION_SCREEN_OFF))
      {
        // screen was turned off
        Logger.onScreenChanged (false);
      }
      else if (intent.getAction().equals (Intent.ACTION_SCREEN_ON))
      {
        // screen was turned on
        Logger.onScreenChanged (true);
      }
    }
  }
  
  /**
   * Handle ringer mode (normal, vibrate, silent).
   */
  static class RingerModeReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      Logger.onRingerModeChanged();
    }
  }
  
  /**
   * Handle plugged in/out.
   */
  static class PowerConnectionReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      // read the sticky battery status to find out the charging source
      IntentFilter ifilter = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
      // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent and
      // registers nothing.
      Intent batteryStatus = context.registerReceiver (null, ifilter);
      
      // A missing extra gives -1. Only USB and AC count as plugged; any other plug type is
      // reported as unplugged.
      int status = batteryStatus.getIntExtra (BatteryManager.EXTRA_PLUGGED, -1);
      boolean usbCharge = status == BatteryManager.BATTERY_PLUGGED_USB;
      boolean acCharge = status == BatteryManager.BATTERY_PLUGGED_AC;
      boolean plugged = (usbCharge || acCharge);
      Log.i (TAG, "usbCharge == " + usbCharge + ", acCharge == " + acCharge + ", status = " + status);

      Logger.onPluggedChanged (plugged);
    }
  }
  
  /**
   * Handle battery level changes.
   */
  static class BatteryReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      int newLevel = (int) LogUtil.getBatteryLevel (intent);
      // Logs only when the integer level differs from the last one.
      if (Logger.batteryLevel != newLevel)
      {
        Logger.onBatteryLevelChanged (newLevel);
      }
    }
  }

}
