package com.elvitor.easylife.service.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Class that applies a correction to the time maintained by the system clock.
 * The correction is expressed as a signed integer in seconds and modifies the
 * local time by that number of seconds. Positive values will cause the local
 * time to appear to be after the current time; negative values will have the
 * opposite effect.
 * e.g. If the server time is 0023 GMT, and the local system clock shows
 * 0028 GMT, then subtract 5 minutes from the system's time;
 */
public class TimeCorrector implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_MINUTE = 60000L;

	/** The shared preferences key identifying the correction value in seconds */
	static final String TIME_CORRECTION_KEY = "timeCorrectionSeconds";

	/** The number of correction seconds (cached) */
	private Long correctionSeconds;
	/**
	 * The object used to synchronize access to the correctionSeconds field.
	 */
	private final Object lock = new Object();

	private final SharedPreferences prefs;

	public TimeCorrector(Context context) {
		// The preferences keep this listener registered for as long as they hold it.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// We need to refresh the cached correction value when a new one is
		// saved, so we register a listener on the prefs
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Gets the local time in milliseconds since the epoch, adjusted by the
	 * correction value currently stored in the preferences.
	 * 
	 * @return The adjusted local time.
	 */
	public long getCorrectedTimeMillis() {
		// Calendar.getInstance reads the current clock; the GMT zone does not change the epoch
		// millisecond value, only the calendar fields.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long currentTimeMillis = cal.getTimeInMillis();
		// The cached seconds are widened to milliseconds here, e.g. a correction of -300 subtracts
		// 300000 ms.
		return currentTimeMillis + getCorrectionSeconds() * MILLIS_PER_SECOND;
	}

	/**
	 * Gets the stored preference value.
	 * 
	 * @return The time correction in seconds
	 */
	public Long getCorrectionSeconds() {
		synchronized (lock) {
			// Use the cached value if available
			if (correctionSeconds == null) {
				// Try to get a long value. If the value is stored as a String,
				// this causes a ClassCastException.
				try {
					// The cache is filled once and reused until a save or a preference change
					// clears it; a missing key yields 0.
					correctionSeconds = prefs.getLong(TIME_CORRECTION_KEY, 0L);
				} catch (ClassCastException cce) {
					// The value is stored as a String, so we have to change
					// the value to a long.
					correctionSeconds = Long.valueOf(prefs.getString(
							TIME_CORRECTION_KEY, "0"));
				}
			}
			return correctionSeconds;
		}
	}

	/**
	 * Saves the specified number of seconds as a time correction amount to the
	 * shared preferences.
	 * 
	 * @param seconds
	 *            The number of seconds by which the local time is shifted
	 *            forward (positive) or backward (negative)
	 */
	public void setCorrectionSeconds(long seconds) {
		synchronized (lock) {
			// commit() writes synchronously, so the next read after this call sees the new value.
			prefs.edit().putLong(TIME_CORRECTION_KEY, seconds).commit();
			// Clearing the cache makes the next getCorrectionSeconds reload from the preferences.
			correctionSeconds = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// This listener clears the cache without taking the lock, so a concurrent read may still
		// return the old value once.
		if (key.equals(TIME_CORRECTION_KEY)) {
			correctionSeconds = null;
		}
	}
}
