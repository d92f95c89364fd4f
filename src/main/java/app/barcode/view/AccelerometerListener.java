/*
 * Handles accelerometer updates by dividing each axis by standard gravity and summing the squares,
 * which gives the squared acceleration magnitude in units of g; other sensor types are ignored.
 */
package app.barcode.view;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

public final class AccelerometerListener implements SensorListener  {
    @Override
    public final void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            float x = values[0];
            float y = values[1];
            float z = values[2];
            double sum = 0.0;

            // For a device lying still and flat, x and y are near 0 and z is near 9.81, so the sum
            // comes out near 1.0.
            sum += Math.pow(x / SensorManager.GRAVITY_EARTH, 2.0);
            sum += Math.pow(y / SensorManager.GRAVITY_EARTH, 2.0);
            sum += Math.pow(z / SensorManager.GRAVITY_EARTH, 2.0);
            Math.sqrt(sum);
        }
    }

    @Override
    public final void onAccuracyChanged(int sensor, int accuracy) {
    }
}
