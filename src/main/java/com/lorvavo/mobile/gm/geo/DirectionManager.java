package com.lorvavo.mobile.gm.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 指南针方向管理
 * Computes the compass heading from the accelerometer and the magnetic field sensor and reports it
 * to the DirectionListener: directX is the azimuth in degrees (0~360, north 0, clockwise),
 * directY the pitch in degrees. A change is reported only once the heading or pitch has moved by
 * at least MIN_CHANGE degrees since the last report. Without either sensor nothing is reported.
 */
public class DirectionManager implements SensorEventListener {
	/**
	 * 最小上报变化（度）
	 */
	private static final float MIN_CHANGE = 1.0f;
	/**
	 * 低通滤波系数
	 */
	private static final float ALPHA = 0.25f;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetic;
	private DirectionListener listener;
	private boolean registered = false;

	private float[] gravity;
	private float[] geomagnetic;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];
	/**
	 * NaN until the first report, so the first computed heading is always passed on.
	 */
	private float lastDirectX = Float.NaN;
	private float lastDirectY = Float.NaN;

	public DirectionManager(Context context, DirectionListener listener) {
		this.listener = listener;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	/**
	 * 开始监听传感器
	 */
	public void start() {
		register();
	}

	/**
	 * 暂停监听，可由 resume 恢复
	 */
	public void pause() {
		if (registered && sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		registered = false;
	}

	/**
	 * 恢复监听
	 */
	public void resume() {
		register();
	}

	private void register() {
		// Both sensors are required. Calling start or resume twice registers only once.
		if (registered || sensorManager == null || accelerometer == null || magnetic == null) {
			return;
		}
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
		registered = true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Each sensor updates only its own smoothed vector; a heading needs one of each.
			gravity = lowPass(event.values, gravity);
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = lowPass(event.values, geomagnetic);
		}
		if (gravity == null || geomagnetic == null) {
			return;
		}
		// False when the readings give no usable matrix (for example in free fall); that event is
		// skipped.
		if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			return;
		}
		SensorManager.getOrientation(rotation, orientation);
		// The azimuth comes in radians, -π~π, and is shifted into 0~360. For example, -90° becomes
		// 270°.
		float directX = (float) Math.toDegrees(orientation[0]);
		if (directX < 0) {
			directX += 360f;
		}
		// Pitch stays signed, -90~90.
		float directY = (float) Math.toDegrees(orientation[1]);
		// The heading difference wraps around, so 359° and 1° differ by 2°, not 358°.
		if (!Float.isNaN(lastDirectX) && angleDiff(directX, lastDirectX) < MIN_CHANGE
				&& Math.abs(directY - lastDirectY) < MIN_CHANGE) {
			return;
		}
		lastDirectX = directX;
		lastDirectY = directY;
		if (listener != null) {
			listener.onDirectionChange(directX, directY);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private static float[] lowPass(float[] input, float[] output) {
		if (output == null) {
			// The first sample seeds the filter and is cloned, so the event's array is not kept.
			return input.clone();
		}
		for (int i = 0; i < 3; i++) {
			// Each sample moves the value a quarter of the way toward the new reading; only x, y
			// and z are used.
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * 两个方位角之差（0~180）
	 */
	private static float angleDiff(float a, float b) {
		// For example, a=350 and b=10 give d=340, and 20 is returned.
		float d = Math.abs(a - b) % 360f;
		return d > 180f ? 360f - d : d;
	}
}
