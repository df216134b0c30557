package com.elvitor.easylife.service.session;

/**
 * A utility class representing time units.
 */
public class TimeUnits {

  public static final long MILLIS_PER_SECOND = 1000L;
  public static final long MILLIS_PER_MINUTE = 60000L;

  /**
   * Private constructor, so only the static helpers are used.
   */
  private TimeUnits() {}

  /**
   * Converts a time in milliseconds to number of whole seconds. Any fractional
   * seconds in the input are truncated.
   *
   * @param timeMillis Time in milliseconds to be converted
   * @return Converted value of the input time rounded down to whole seconds
   */
  public static final long millisToSeconds(long timeMillis) {
    // Division truncates toward zero, so negative inputs round up, e.g. -1500 gives -1, not -2.
    return (timeMillis / MILLIS_PER_SECOND);
  }

  /**
   * Converts a time in seconds to number of milliseconds.
   *
   * @param timeSeconds Time in seconds to be converted
   * @return Converted value of the input time in milliseconds
   */
  public static final long secondsToMillis(long timeSeconds) {
    // Large inputs overflow silently beyond Long.MAX_VALUE / 1000 seconds.
    return (MILLIS_PER_SECOND * timeSeconds);
  }
}
