/*
 * Turns legacy accelerometer callbacks into fixed-point readings on MrGame's shared static fields,
 * with the axis mapping chosen by MrGame.device_orientation.
 */
package com.rentenex.DOJ;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

class MrgSensorListener_old implements SensorListener {

	/**
	 * Accuracy changes are ignored; only readings are used.
	 */
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}

	public void onSensorChanged(int sensor, float[] values) {
		
		switch (sensor) {
		
		case SensorManager.SENSOR_ACCELEROMETER:
			
			// Raw values are in m/s^2; scaled so that 1 g maps to 32768
			switch ( MrGame.device_orientation ) {
				
				case 1:
			
					// The raw, unremapped axes;
					// half a g, 4.903 m/s^2, gives 16384.
					MrGame.p_acceleration_x = (int) (32768 * values[SensorManager.RAW_DATA_X] / SensorManager.STANDARD_GRAVITY);
					MrGame.p_acceleration_y = (int) (32768 * values[SensorManager.RAW_DATA_Y] / SensorManager.STANDARD_GRAVITY);
					MrGame.p_acceleration_z = (int) (32768 * values[SensorManager.RAW_DATA_Z] / SensorManager.STANDARD_GRAVITY);
					
			        break;
			        
				case 2:
				
					// Axes are swapped for this orientation: a raw Y of 9.80665 gives x = -32768,
					// and raw X becomes y. The int cast truncates toward zero.
					MrGame.p_acceleration_x = (int) (32768 * -values[SensorManager.RAW_DATA_Y] / SensorManager.STANDARD_GRAVITY);
					MrGame.p_acceleration_y = (int) (32768 * values[SensorManager.RAW_DATA_X] / SensorManager.STANDARD_GRAVITY);
					MrGame.p_acceleration_z = (int) (32768 * values[SensorManager.RAW_DATA_Z] / SensorManager.STANDARD_GRAVITY);
					
					break;
					
				// Other orientations leave the previous acceleration values unchanged.
				default:
			        break;
				
			}

			break;
			
		// Other sensor types are ignored.
		default:
			break;
			
		}

	}

}
