package org.talvitia.silencerbeta;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Turns accelerometer samples into shake events above a threshold. It also reports proximity and
 * pitch once per start and averaged light continuously.
 */
public class ShakeDetector implements SensorEventListener
{
  private static final String TAG = "ShakeDetector";
  
  private ShakeDetectorListener listener;
  private SensorManager sensorManager;
  private Sensor linearAcceleration;
  private Sensor proximitySensor;
  private Sensor orientationSensor;
  private Sensor lightSensor;
  
  
  protected static final boolean debug = false;
  
  
  // for determining whether there is movement
  private float[] g = new float[3];
  private float[] la = new float[3];
  private float accelerationThreshold;
  private KalmanFilter filter;
  private long sampleNo;
  
  private static int SENSOR_RATE = SensorManager.SENSOR_DELAY_FASTEST;
  // how many samples should be ignored until the sensor gets stable
  private static final int SAMPLES_TO_IGNORE_INITIALLY = 12;
  /**
   * cut() truncates to two decimals: 1.2345 becomes 123, then 1.23.
   */
  private static final float CUT = 100;
  
  // proximity magic
  private int displayCovered;
  
  /**
   * -1000 is outside the pitch range and marks "not determined yet".
   */
  private int pitch = -1000;
  
  private MovingAverage averageLighting;
  private long proxStartTime;
  
  public ShakeDetector (Context context, ShakeDetectorListener listener)
  {
    this.listener = listener;
    this.sensorManager = (SensorManager) context.getSystemService (Context.SENSOR_SERVICE);
    this.linearAcceleration = this.sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
    this.orientationSensor = this.sensorManager.getDefaultSensor (Sensor.TYPE_ORIENTATION);
    this.proximitySensor = this.sensorManager.getDefaultSensor (Sensor.TYPE_PROXIMITY);
    this.lightSensor = this.sensorManager.getDefaultSensor (Sensor.TYPE_LIGHT);
    
    this.filter = new KalmanFilter();
  }
  
  public float getAccelerationThreshold()
  {
    return accelerationThreshold;
  }
  
  public void setAccelerationThreshold (float accelerationThreshold)
  {
    this.accelerationThreshold = accelerationThreshold;
  }

  /**
   * Resets per-run state, so each start reports proximity and pitch afresh and restarts the light
   * average. Proximity readings count only within 1 s of this call. g and the Kalman filter carry
   * over between runs.
   */
  public void start()
  {
    Log.i (TAG, "start()");
    sampleNo = 0;
    proxStartTime = System.currentTimeMillis();
    displayCovered = -1;
    pitch = -1000;
    averageLighting = new MovingAverage();
    this.sensorManager.registerListener (this, this.linearAcceleration, SENSOR_RATE);
    this.sensorManager.registerListener (this, this.orientationSensor, SensorManager.SENSOR_DELAY_UI);
    this.sensorManager.registerListener (this, this.proximitySensor, SensorManager.SENSOR_DELAY_UI);
    this.sensorManager.registerListener (this, this.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stop()
  {
    try
    {
      Log.i (TAG, "stop()");
      this.sensorManager.unregisterListener (this, this.linearAcceleration);
      this.sensorManager.unregisterListener (this, this.orientationSensor);
      this.sensorManager.unregisterListener (this, this.proximitySensor);
      this.sensorManager.unregisterListener (this, this.lightSensor);
    }
    catch (Exception e)
    {
      Log.w (TAG, e + " while stopping shake detector");
    }
  }
  
  @Override
  public void onAccuracyChanged (Sensor sensor, int accuracy)
  {
  }

  /**
   * Retrieve accelerometer data from the 3 axes, perform noise elimination, and take action.
   */
  @Override
  public void onSensorChanged (SensorEvent event)
  {
    try
    {
      Sensor sensor = event.sensor;
      if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        sampleNo++;
        
        // alpha is calculated as t / (t + dT)
        // with t, the low-pass filter's time-constant
        // and dT, the event delivery rate
        final float alpha = 0.5f;
        // With alpha 0.5, old gravity and the new sample weigh equally. Example: g 9.0 and sample
        // 10.0 give 9.5.
        g[0] = alpha * g[0] + (1 - alpha) * event.values[0];
        g[1] = alpha * g[1] + (1 - alpha) * event.values[1];
        g[2] = alpha * g[2] + (1 - alpha) * event.values[2];
          
        // Equals alpha times the sample's distance from the old g: 10.0 − 9.5 = 0.5.
        la[0] = event.values[0] - g[0];
        la[1] = event.values[1] - g[1];
        la[2] = event.values[2] - g[2];
        
        if (debug)
        {
          logDetails (event.values);
        }
        
        float mag = (float) Math.abs (Math.sqrt (la[0] * la[0] + la[1] * la[1] + la[2] * la[2]));
  
        // Runs for every sample, including the initially ignored ones, so the filter is fed from
        // the start.
        handle (mag);
        
      }
      else if (sensor.getType() == Sensor.TYPE_PROXIMITY)
      {
        final float val = event.values[0];
        
        // only log this, if it was handled within the last second
        // otherwise, it was probably a consequence of screen on/off and should be ignored
        if (System.currentTimeMillis() - proxStartTime < 1000)
        {
          Log.i (TAG, "proximity (using)    : " + val);
          // Counts as far only when the reading exactly equals the sensor's maximum range; any
          // smaller value counts as covered.
          boolean far = proximitySensor.getMaximumRange() == val;
          displayCovered = far ? 0 : 1;
          listener.onProximityDetermined (displayCovered);
          
        }
        else
        {
          Log.i (TAG, "proximity (ignoring) : " + val);
        }
      }
      else if (sensor.getType() == Sensor.TYPE_LIGHT)
      {
        float val = event.values[0]; // number of lux
        // The average is truncated to whole lux before the listener receives it.
        int average = (int) averageLighting.update (val);
        listener.onLightUpdated (average);
      }
      else if (sensor.getType() == Sensor.TYPE_ORIENTATION)
      {
        // orientation: values[0]: Azimuth, rotation around the Z axis (0<=azimuth<360). 0 = North, 90 = East, 180 = South, 270 = West
        // value[1]: Pitch, rotation around X axis (-180<=pitch<=180), with positive values when the z-axis moves toward the y-axis. 
        // value[2]: Roll, rotation around Y axis (-90<=roll<=90), with positive values when the z-axis moves toward the x-axis.
        
        if (pitch == -1000)
        {
          // Only the first orientation reading after start() is reported; later ones are ignored
          // until the next start().
          pitch = (int) event.values[1];
          listener.onPitchDetermined (pitch);
        }
      }
    
      
    }
    catch (Exception e)
    {
      // Any exception in a sensor callback is logged and the sample is dropped.
      Log.w (TAG, "Exception in onSensorChanged()", e);
    }
  }

  private void handle (float mag)
  {
    float filtered = (float) filter.update (mag);
    // The listener sees how far mag rises above the filter output, not mag itself.
    float accelerationLevel = mag - filtered;
    
    if (debug)
    {
      Log.v (TAG, cut (mag) + "\t" + cut (filtered) + "\t" + cut (0) + "\t" + cut (accelerationLevel));
    }
    
    // The level must be strictly greater than the threshold. The threshold is 0 until it is set,
    // so any positive level passes.
    if (listener != null && accelerationLevel > accelerationThreshold)
    {
      // ignore samples at the start
      if (sampleNo > SAMPLES_TO_IGNORE_INITIALLY)
      {
        listener.onAccelerationThresholdExceeded (accelerationLevel);
      }
    }

  }

  protected void logDetails (float[] values)
  {
    Log.v (TAG, cut (values[0]) + "\t" + cut (values[1]) + "\t" + cut (values[2]));    
  }

  private float cut (float value)
  {
    int v = ((int) (value * CUT));
    return v / CUT;
  }
  
}
