package com.teltania.android.app_core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.teltania.android.app_core.AppContext;

/**
 * This class provides information regarding phone orientation. A registered
 * OrientationListener gets updated when the orientation changes.
 */
public class OrientationSensor implements SensorEventListener {

    // Define a listener that responds to orientation change.
    public interface OrientationListener {
        void onOrientation(float azimuth, float pitch, float roll);
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    // Record the accelerometer data and magnetometer data,
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];

    // orientationAngles holds [0] = Azimuth, [1] = Pitch, [2] = Roll (radians).
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    /**
     * These start values lie outside the degree ranges getOrientation yields, so the first reading
     * always differs by more than 5 and is reported.
     */
    float lastAzimuth = -888;
    float lastPitch = -999;

    OrientationListener listener = null;

    public OrientationSensor() {
        sensorManager = (SensorManager) AppContext.getInstance().getApp().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    /**
     * Orientation needs both sensors; either one missing makes the class unusable.
     */
    public boolean isSupported() {
        return (sensorManager != null && accelerometer != null && magnetometer != null);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    /**
     * Registers nothing unless both sensors exist, since one alone cannot give a rotation matrix.
     */
    public void start() {
        if (sensorManager != null && accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Unregisters this listener from every sensor at once.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    // Get readings from accelerometer and magnetometer; report changes of more than 5 degrees.
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's copy. The other array keeps its last reading,
        // or zeros before its first event.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues,
                    0, accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues,
                    0, magnetometerValues.length);

        }

        // Rotation matrix based on current readings from accelerometer and magnetometer.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerValues, magnetometerValues)) {
            return;
        }

        // Express the updated rotation matrix as three orientation angles.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // "orientationAngles" now has up-to-date information.
        float azimuth = (float) Math.toDegrees(orientationAngles[0]);
        float pitch = (float) Math.toDegrees(orientationAngles[1]);
        float roll = (float) Math.toDegrees(orientationAngles[2]);

        // Only azimuth and pitch are compared. Last values change only when a report is sent, so
        // slow drift builds up until it passes 5 degrees. From 10 to 16 is reported; from 10 to 14
        // is not. Azimuth wrapping from 179 to -179 counts as a 358 degree change.
        if (Math.abs(lastAzimuth - azimuth) > 5 || Math.abs(lastPitch-pitch)>5) {
            if (listener != null) {
                // Roll is computed but always reported as 0.
                listener.onOrientation(azimuth, pitch, 0.0f);
            }
            lastAzimuth = azimuth;
            lastPitch = pitch;
        }

    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
