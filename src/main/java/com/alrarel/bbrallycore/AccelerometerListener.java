/*
 * Keeps a copy of the most recent accelerometer reading in accelerometerValues, which stays null
 * until the first accelerometer event arrives.
 */
package com.alrarel.bbrallycore;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public final class AccelerometerListener
	implements SensorEventListener
{
	
	/* state */
	float[] accelerometerValues = null;
	
	/* onSensorChanged */
	public final void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// Copied so the stored reading stays intact if the framework reuses the event's array.
			accelerometerValues = event.values.clone();
		}
		else
		{
			Log.w("BBRally", "Unknown sensor event");
		}
	}
	
	/* onAccuracyChanged */
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
