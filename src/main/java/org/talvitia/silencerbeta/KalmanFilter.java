package org.talvitia.silencerbeta;

/**
 * One-dimensional Kalman filter over the acceleration magnitude. Steady readings are followed,
 * while a sudden shake rises above the estimate, since each reading moves it only by the gain.
 */
public class KalmanFilter
{
  private static final double PROCESS_NOISE = 0.01;
  private static final double MEASUREMENT_NOISE = 1.0;
  
  private double estimate;
  private double errorCovariance = 1.0;
  
  /**
   * Takes the next reading and returns the new estimate.
   */
  public double update (double measurement)
  {
    errorCovariance += PROCESS_NOISE;
    double gain = errorCovariance / (errorCovariance + MEASUREMENT_NOISE);
    estimate += gain * (measurement - estimate);
    errorCovariance *= 1 - gain;
    return estimate;
  }
}
