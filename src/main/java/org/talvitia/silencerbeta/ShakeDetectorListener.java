package org.talvitia.silencerbeta;

/**
 * Callbacks from ShakeDetector. displayCovered is 1 when covered and 0 when far. Exceptions thrown
 * here are caught and logged by the detector.
 */
interface ShakeDetectorListener
{
  /**
   * Is called when the accelerometer values exceed the threshold.
   * @param accelerationLevel
   */
  void onAccelerationThresholdExceeded (float accelerationLevel);

  /**
   * Is called when the proximity sensor value was determined at startup. In case covered, the ringtone should not be manipulated.
   * @param displayCovered
   */
  void onProximityDetermined (int displayCovered);

  /**
   * Is called when the pitch angle was determined.
   * @param pitch
   */
  void onPitchDetermined (int pitch);

  /**
   * Is called when the light value was updated.
   * @param averageLighting
   */
  void onLightUpdated (double averageLighting);
}
