package org.talvitia.silencerbeta;

/**
 * Shared settings, copied into the LogTransmitter once in Logger.ensureInit.
 */
public interface Const
{
  String APP_NAME = "Silencer1";
  String LOG_SERVER_TALVITIA = "https://log.example/index.php";
  /**
   * Used as the transmitter's checkFlushFrequency: an upload check on the first logged row, then
   * after every 1000 rows.
   */
  int LOG_FLUSH_FREQ = 1000; // how often are logs transmitted (in logged rows)
  boolean LOG_USE_3G = false; // is it allowed to transmit log data via 3G?
  boolean LOG_EMPTY_VALUES = false; // should empty event values be send (true) or not (false)?
  boolean LOG_DELETE_WHEN_BROKEN = true; // shall the logger delete the distinct log files when they are broken?
}
