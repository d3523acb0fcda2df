package org.talvitia.silencerbeta;

import org.talvitia.log.LogUtil;

/**
 * Everything that is known about an incoming or outgoing phone call.
 *
 */
public class PhoneCall
{
  /**
   * Fields are filled in by the caller. Any String left unset is logged with its default, "" or
   * "unknown".
   */
  String phoneNumber;
  boolean phoneCall;
  boolean isOutgoing = false;
  long startTime;
  String startDate;
  float minAccThresh, accThresh, maxAcc, avgAcc;
  String silencedAfterSec = "";
  String pickedUpAfterSec = "";
  String endedAfterSec = "";
  public String startLocation = "";
  public String endLocation = "";
  public String light = "";
  public String proximity = "";
  public String pitch = "";
  public boolean charging = false;
  public String battery = "";
  public String ringerMode = "unknown";  
  
  /**
   * Describes an outgoing call with an empty number, which is logged as "".
   */
  PhoneCall()
  {
    this.phoneNumber = "";
    this.phoneCall = true;
    this.minAccThresh = 0;
    this.isOutgoing = true; // outgoing phone calls are always outgoing
    this.startTime = System.currentTimeMillis();
    this.startDate = LogUtil.getTimeStringEn (startTime);
  }
  
  /**
   * isOutgoing stays false. If phoneCall is false, toString labels the event a notification.
   */
  PhoneCall (String phoneNumber, boolean phoneCall, float minAccThresh)
  {
    this.phoneNumber = phoneNumber;
    this.phoneCall = phoneCall;
    this.minAccThresh = minAccThresh;
    this.startTime = System.currentTimeMillis();
    this.startDate = LogUtil.getTimeStringEn (startTime);
  }
  
  /**
   * Seconds since construction as a decimal string; 1500 ms gives "1.5". Calling again overwrites
   * the value.
   */
  void phoneSilenced()
  {
    long after = System.currentTimeMillis();
    this.silencedAfterSec = String.valueOf ((after - startTime) / 1000d);
  }
  
  void onCallPickedUp()
  {
    long after = System.currentTimeMillis();
    this.pickedUpAfterSec = String.valueOf ((after - startTime) / 1000d);
  }
  
  void onCallEnded()
  {
    long after = System.currentTimeMillis();
    this.endedAfterSec = String.valueOf ((after - startTime) / 1000d);
  }
  
  public String toString()
  {
    return (this.isOutgoing ? "Outgoing" : "Incoming") + " call at " + startDate + " from " + phoneNumber + " " + (phoneCall ? "(call)" : "(notification)") + 
        ". Battery:" + this.battery + ". Light:" + this.light + ", Proximity:" + this.proximity + ", Pitch:" + this.pitch + ", Charging:" + this.charging + ", Ringer Mode:" + this.ringerMode + ", Threshold min:" + minAccThresh + ", actual:" + accThresh + 
        ", Max Acceleration:" + maxAcc + ", Silenced: " + silencedAfterSec + ", PickedUp: " + pickedUpAfterSec + ", Ended: " + endedAfterSec + ", StartLoc: " + this.startLocation + ", EndLoc: " + this.endLocation;
  }

  /**
   * Exactly 0.5 maps to "0"; only values above 0.5 give "1".
   */
  public static String binStr (MovingAverage average)
  {
    return (average.getAverage() > 0.5) ? "1" : "0";
  }

}
