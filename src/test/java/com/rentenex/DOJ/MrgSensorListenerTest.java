/*
 * Feeds one accelerometer through Robolectric's SensorManager to MrgSensorListener_old, registered
 * with the legacy sensor-constant API. It checks the MrGame fields that listener fills for
 * orientations 1, 2 and 3.
 */
package com.rentenex.DOJ;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MrgSensorListenerTest {
	@Test
	public void accelerometerReadingsFollowTheOrientation() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		sm.registerListener(new MrgSensorListener_old(), SensorManager.SENSOR_ACCELEROMETER);
		// The legacy API hands the listener negated axes: raw x half a g, raw y minus one g, raw z 1 m/s^2.
		float[] reading = {-4.903325f, 9.80665f, -1f};

		MrGame.device_orientation = 1;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
		// The expected numbers scale one g to 32768. Half a g gives 16384, and 1 m/s² gives 32768
		// / 9.80665 ≈ 3341.4, kept as 3341.
		assertArrayEquals(new int[] {16384, -32768, 3341}, accelerations());

		MrGame.device_orientation = 2;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
		// With orientation 2, x is expected to be orientation 1's y negated, and y to be
		// orientation 1's x.
		assertArrayEquals(new int[] {32768, 16384, 3341}, accelerations());

		MrGame.device_orientation = 3;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());
		// Orientation 3 with a new reading must leave all three values as they were.
		assertArrayEquals(new int[] {32768, 16384, 3341}, accelerations());
	}

	private static int[] accelerations() {
		return new int[] {MrGame.p_acceleration_x, MrGame.p_acceleration_y, MrGame.p_acceleration_z};
	}
}
