/*
 * Wraps blocking put and take on a Double queue, printing and swallowing any interruption.
 */
package com.elvitor.easylife.activity.voice;

import java.util.concurrent.BlockingQueue;

public class VolumeQueueUtil {

	public static void putVolume(BlockingQueue<Double> volumnDuQueue, Double volumnDU) {
		try {
			volumnDuQueue.put(volumnDU);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static Double takeVolume(BlockingQueue<Double> volumnDuQueue) {
		Double volumnDU = null;
		try {
			volumnDU = volumnDuQueue.take();
		} catch (InterruptedException e) {
			// If interrupted, null is returned instead of a reading.
			e.printStackTrace();
		}
		return volumnDU;
	}
}
