/*
 * Turns accelerometer readings into shake callbacks. The constructor registers for sensor events,
 * and onSensorChanged takes a sample at most every 50 ms. From the change since the last sample it
 * derives a speed, and it calls the ShakeListener when that speed reaches 5000. lastUpdateTime and
 * lastX, lastY and lastZ carry state between events. unregister stops delivery.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 
 * 摇一摇检测
 *
 */
public class ShakeDetector implements SensorEventListener {

	// 摇晃速度阈值
	private static final int SHAKE_THRESHOLD = 5000;

	// 两次检测的最小间隔(毫秒)
	private static final int MIN_INTERVAL_MS = 50;

	// 加速传感器
	private Sensor sensor;

	// 系统传感器管理器
	private SensorManager sensorManager;

	// 手机摇晃回调接口
	private ShakeListener listener;

	// 上次检测时间
	private long lastUpdateTime;

	// 上次的坐标值
	private float lastX;
	private float lastY;
	private float lastZ;

	private Context context;

	public ShakeDetector(Context context) {
		this.context = context;
		// Registration happens at construction, so events can arrive before setShakeListener is
		// called.
		register();
	}

	public void register() {

		// 获取系统传感器
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

		// 获取加速传感器
		if (sensorManager != null) {
			// 加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		// 注册监听
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void unregister() {
		sensorManager.unregisterListener(this);
	}

	public void setShakeListener(ShakeListener listener) {
		this.listener = listener;
	}

	// 摇晃回调接口
	public interface ShakeListener {

		// 摇晃回调
		public abstract void onShake();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		long currentUpdateTime = System.currentTimeMillis();
		
		// 距上次检测的时间间隔
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// The first event sees lastUpdateTime as 0, so its interval is the full clock value and
		// its speed is near zero. That sample only seeds lastX, lastY and lastZ.
		if (timeInterval < MIN_INTERVAL_MS) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		// 坐标值
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 坐标值差值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		// 存储
		lastX = x;
		lastY = y;
		lastZ = z;

		// 摇晃速度
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) 
				/ timeInterval * 10000;

		// 超过阈值, 回调
		if (speed >= SHAKE_THRESHOLD) {
			// For example, a change of 3, 4 and 0 over 50 ms gives a length of 5, and 5 / 50 *
			// 10000 = 1000, so there is no shake. A length of 25 over 50 ms gives 5000 and fires
			// the callback.
			listener.onShake();
		}
	}
}
