package app.barcode.view;

import android.hardware.SensorListener;

public final class AccelerometerListener implements SensorListener  {
    @Override
    public final void onSensorChanged(int sensor, float[] values) {
        if (sensor == 2) {
            float x = values[0];
            float y = values[1];
            float z = values[2];
            double sum = 0.0;

            sum += Math.pow(x / 9.80665F, 2.0);
            sum += Math.pow(y / 9.80665F, 2.0);
            sum += Math.pow(z / 9.80665F, 2.0);
            Math.sqrt(sum);
        }
    }

    @Override
    public final void onAccuracyChanged(int sensor, int accuracy) {
    }
}
