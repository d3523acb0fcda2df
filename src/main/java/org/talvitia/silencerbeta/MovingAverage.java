package org.talvitia.silencerbeta;

/**
 * Implements moving average + standard deviation.
 *
 */
public class MovingAverage
{
  protected static final String TAG = MovingAverage.class.getSimpleName();
  private static final double DEFAULT_EXPONENT = 0.05;
  private double average;
  public double s1, s2, std;
  public double exponent = DEFAULT_EXPONENT;
  public long n = 0;
  
  public MovingAverage()
  {
  }
  
  /**
   * Exponential average that weights the newest value by exponent. While average is 0, the next
   * value seeds it. Example: average 100 and value 200 give 0.05·200 + 0.95·100 = 105. std is
   * sqrt(n·s2 − s1²)/n over all values since creation.
   */
  public double update (double value)
  {
    if (average == 0d)
    {
      average = value;
    }
    n++;
    s1 += value;
    s2 += value * value;
    std = Math.sqrt (n * s2 - (s1 * s1)) / n;
    average = exponent * value + average * (1 - exponent);
    return average;
  }

  public double getAverage()
  {
    return average;
  }
  
  
}
