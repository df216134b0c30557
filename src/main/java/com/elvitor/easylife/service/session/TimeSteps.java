package com.elvitor.easylife.service.session;

/**
 * A class that divides time into fixed-length steps counted from a start time.
 */
public class TimeSteps {
	/** The step time in milliseconds */
	private final long timeStep;
	/** The starting time in milliseconds */
	private final long startTime;

	/**
	 * Creates a {@link TimeSteps} instance with the specified time step and an
	 * initial time of 0.
	 * 
	 * @param timeStep
	 *            The time step in milliseconds
	 */
	public TimeSteps(long timeStep) {
		this(timeStep, 0L);
	}

	/**
	 * Creates a {@link TimeSteps} instance with the specified time step and
	 * start time.
	 * 
	 * @param timeStep
	 *            The time step in milliseconds
	 * @param startTime
	 *            The start time in milliseconds
	 */
	public TimeSteps(long timeStep, long startTime) {
		// A zero step would divide by zero in getStepIndex, and a negative one would invert the
		// index order.
		if (timeStep < 1L)
			throw new IllegalArgumentException("Time step must be positive: "
					+ timeStep);
		// Only non-negative start times are accepted, matching the check on times passed to
		// getStepIndex.
		checkTime(startTime);
		this.timeStep = timeStep;
		this.startTime = startTime;
	}

	/**
	 * Returns the time step index for the specified time. e.g. A time of 129
	 * for a time step of 60 and a start time of 0 has the index 2.
	 *
	 * @param time
	 *            The time for which the time step index is required
	 * @return The index of the step from the starting time that contains the
	 *         specified time
	 */
	public long getStepIndex(long time) {
		checkTime(time);
        // A time before startTime gives a negative difference and therefore a negative index.
        long timeSinceStartTime = time - startTime;
        if(timeSinceStartTime>=0){
        	return timeSinceStartTime / timeStep;
        }
        else{
        	// Java division truncates toward zero, so this subtraction makes it round toward
        	// negative infinity. For a step of 60, -1 gives (-1 - 59) / 60 = -1 instead of 0.
        	return (timeSinceStartTime - (timeStep - 1L) ) / timeStep;
        }
	}

	/**
	 * Returns the start time for the identified time step.
	 * 
	 * @param stepIndex
	 *            The index for which the start time is required
	 * @return The start time for the identified time step
	 */
	public long getStepStart(long stepIndex) {
		// No overflow check is made; a very large index or step can wrap the long result.
		return startTime + (stepIndex * timeStep);
	}

	/**
	 * Verifies that the specified time is not negative.
	 * 
	 * @param time
	 *            The time to check.
	 */
	private static void checkTime(long time) {
		if (time < 0L)
			throw new IllegalArgumentException("Negative time: " + time);
	}
}
