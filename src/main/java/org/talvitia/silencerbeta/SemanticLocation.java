package org.talvitia.silencerbeta;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import org.talvitia.log.LogUtil;

/**
 * Forwards network-provider fixes to the service. Fixes within MIN_TRAVEL_DISTANCE of the last
 * forwarded one are suppressed.
 */
public class SemanticLocation implements LocationListener
{
  private static final String TAG = SemanticLocation.class.getSimpleName();

  /**
   * Meters, compared with Location.distanceTo.
   */
  private static final int MIN_TRAVEL_DISTANCE = 25;
  
  private SilencerService service;

  private LocationManager locationManager;

  private Location lastLocation;

  public SemanticLocation (SilencerService service)
  {
    this.service = service;
    
    this.locationManager = (LocationManager) service.getSystemService (Context.LOCATION_SERVICE);
  }
  
  public void onStart()
  {
    // switch on location listening
    try
    {
      // Requests updates at most every 1000 ms and 10 m. Any exception, such as a missing
      // permission or provider, is only logged, and no fixes arrive.
      locationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 1000, 10, this);
    }
    catch (Exception e)
    {
      Log.w (TAG, "Cannot request location updates due to " + e.toString());
    }
  }

  public void onStop()
  {
    try
    {
      // Errors are logged, so onStop can run even if onStart failed.
      locationManager.removeUpdates (this);
    }
    catch (Exception e)
    {
      Log.w (TAG, e + " close()");
    }
  }

  public Location getLastLocation()
  {
    return lastLocation;
  }

  private void onLocationUpdate (Location location, boolean firstLocation)
  {
    this.service.onLocationUpdate (location, firstLocation);
  }

  @Override
  public void onLocationChanged (Location location)
  {
    Log.i (TAG, "onLocationChanged (" + LogUtil.format (location) + " )");
    
    // The first fix is always forwarded with firstLocation true and becomes the reference.
    if (this.lastLocation == null)
    {
      this.lastLocation = location;
      onLocationUpdate (location, true);
    }
    else
    {
      // only notify the user, if the user actually moved (and not only the network position)
      if (location.distanceTo (this.lastLocation) > MIN_TRAVEL_DISTANCE)
      {
        // The service is called before lastLocation moves, so getLastLocation inside that callback
        // still returns the previous fix. Distance is measured from the last forwarded fix, so
        // small steps add up until they pass the limit.
        onLocationUpdate (location, false);
        this.lastLocation = location;
      }
    }
  }

  @Override
  public void onProviderDisabled (String provider)
  {
    Log.i (TAG, provider + " disabled");
  }

  @Override
  public void onProviderEnabled (String provider)
  {
    Log.i (TAG, provider + " enabled");
  }

  @Override
  public void onStatusChanged (String provider, int status, Bundle extras)
  {
    Log.i (TAG, provider + " changed status to " + status);
  }


}
