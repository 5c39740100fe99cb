/*
 * Turns accelerometer and magnetic-field readings into azimuth, pitch and roll in degrees. Each
 * event's values are copied and queued on the activity's executor. There, updateOrientation stores
 * them in this listener's shared arrays and derives a rotation matrix and the angles. It then
 * launches a main-thread coroutine that hands the angles to OrientationUpdateCoroutine.
 */
package com.teltania.android.app_core.site.activity

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrientationSensorListener(private val activity: SceneActivity) : SensorEventListener {
    private val accelerometerValues: FloatArray = FloatArray(3)
    private val magneticValues: FloatArray = FloatArray(3)

    /**
     * 旋转矩阵，用于传感器参数变化矩阵
     */
    private val rotationMatrix = FloatArray(9)


    /**
     * 临时的数组，用于存放 Azimuth Pitch Roll
     */
    private val orientationAngles = FloatArray(3)


    companion object {
        private fun updateOrientation(sensorType: Int, values: FloatArray, listener: OrientationSensorListener, activity: SceneActivity) {
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Only the first three components are kept. Each sensor's latest reading stays
                // until that sensor reports again.
                System.arraycopy(values, 0, listener.accelerometerValues, 0, listener.accelerometerValues.size)
            } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(values, 0, listener.magneticValues, 0, listener.magneticValues.size)
            }
            // Orientation is recomputed from the latest pair whenever a rotation matrix can be
            // derived. Until both sensors have reported, one array is still zeros.
            if (!SensorManager.getRotationMatrix(listener.rotationMatrix, null, listener.accelerometerValues, listener.magneticValues)) return
            SensorManager.getOrientation(listener.rotationMatrix, listener.orientationAngles)
            // 这里求的角度是弧度值，我们习惯用的角度值
            val azimuth = Math.toDegrees(listener.orientationAngles[0].toDouble()).toFloat()

            // Same conversion as for azimuth, so an angle of π/2 radians becomes 90f.
            val pitch = Math.toDegrees(listener.orientationAngles[1].toDouble()).toFloat()
            val roll = Math.toDegrees(listener.orientationAngles[2].toDouble()).toFloat()

            // The LiveData update runs on the main dispatcher because this method runs on the
            // executor thread.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                OrientationUpdateCoroutine(activity, azimuth, pitch, roll).invokeCoroutine()
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            val sensorType = event.sensor.type
            // The copy keeps this event's readings fixed while the task waits in the queue.
            val values = event.values.clone()
            // If the activity has no executor, the reading is dropped.
            activity.executor?.execute{ updateOrientation(sensorType, values, this, activity) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
