/*
 * Static fields shared across the app: the sensor test sets device_orientation and reads back the
 * three accelerations.
 */
package com.rentenex.DOJ;

/** The game state that MrgSensorListener_old writes. */
public class MrGame {
	public static int device_orientation;
	public static int p_acceleration_x;
	public static int p_acceleration_y;
	public static int p_acceleration_z;
}
