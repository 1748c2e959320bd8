/*
 * Tracks device tilt and hand movement from hardware sensors and reports both to
 * IOnImageParametersListener. The init block scans the sensor list, preferring the rotation vector
 * sensor and falling back to the accelerometer. It builds two listeners: one turns rotation-vector
 * or smoothed gravity readings into integer pitch and roll degrees, reported only on change; the
 * other samples the accelerometer at most every 100 ms and tracks peak acceleration on each screen
 * axis. The start and stop methods register and unregister these listeners with SensorManager in
 * matching pairs. deviceOrientation, set from outside, decides which raw axis counts as
 * horizontal. After onDestroy the start and stop methods throw, since they dereference the
 * activity with !!.
 */
package pl.zallatia.camera

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import pl.zallatia.camera.util.CameraDebug
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

class SensorDataReceiver(activity : Activity)
{
    /**
     * While null, pitch, roll and movement events are computed but dropped.
     */
    var onImageParametersListener : IOnImageParametersListener? = null

    private var _activity : Activity? = activity

    private var _sensorRotationVector : Sensor? = null
    private var _sensorAccelerometer : Sensor? = null

    /**
     * Values divisible by 180 keep the raw x and y axes for movement tracking; any other value
     * swaps them.
     */
    var deviceOrientation = 0

    /**
     * Stays SENSOR_TYPE_NONE when neither sensor exists, which makes rotation tracking a no-op.
     */
    private var _usedSensorType : Int = SENSOR_TYPE_NONE

    private var _pitch : Int = 0
    private var _roll : Int = 0

    /**
     * These buffers are reused for every sensor event.
     */
    private val _adjRotationMatrix = FloatArray(9)
    private val _rotationMatrix = FloatArray(9)
    private val _orientationArray = FloatArray(3)
    /**
     * Low-pass state for the orientation fallback; it starts at zero, so the first readings ramp
     * up toward real gravity.
     */
    private var _gravityArray = FloatArray(3)
    private var _movementGravityArray = FloatArray(3)
    /**
     * Seeding X at 0.1 and Y at 0 makes X > Y, which agrees with the initial horizontal direction,
     * so no onMovement fires before a real peak appears.
     */
    private var _maxAccelerationX = 0.1f
    private var _maxAccelerationY = 0f
    private var _accelerationDirectionHorizontal = true

    private var _lastUpdateTime: Long = 0
    /**
     * Counts throttled samples; at 20 it wraps to 0 and the peaks are reseeded, a cycle of 21
     * samples, or at least about 2.1 s.
     */
    private var _checkCount: Int = 0
    private var _hasAccelerometer = false

    private var _rotationSensorEventListener : SensorEventListener? = null
    private var _movementSensorEventListener : SensorEventListener? = null

    companion object {
        private const val TAG = "SensorDataReceiver"
        const val SENSOR_TYPE_NONE = -1
    }

    init {
        val sensorManager = _activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL)

        // The rotation vector wins whatever its position in the list, because it overwrites an
        // accelerometer choice made earlier.
        for(sensor in deviceSensors){
            if (sensor.type == Sensor.TYPE_ROTATION_VECTOR){
                _usedSensorType = Sensor.TYPE_ROTATION_VECTOR
            }
            else if (sensor.type == Sensor.TYPE_ACCELEROMETER){
                _hasAccelerometer = true

                if (_usedSensorType == SENSOR_TYPE_NONE){
                    _usedSensorType = Sensor.TYPE_ACCELEROMETER
                }
            }
            CameraDebug.logDebug(TAG, "sensor name=${sensor.name} type=${sensor.stringType} vendor=${sensor.vendor} version=${sensor.version}")
        }

        if (_usedSensorType == Sensor.TYPE_ROTATION_VECTOR) {
            _sensorRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        }

        if (_hasAccelerometer) {
            _sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }

        if (hasOrientationSensor()) {
            _rotationSensorEventListener = object : SensorEventListener {

                override fun onSensorChanged(event: SensorEvent) {
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> {
                            for (axis in 0..2) {
                                // Exponential smoothing keeps 80% of the old value and adds 20% of
                                // the new one. Example: from 0 with a steady 9.8 reading, the
                                // value goes 1.96, then 3.53, then 4.78, approaching 9.8.
                                _gravityArray[axis] =
                                    _gravityArray[axis] * 0.8f + event.values[axis] * 0.2f
                            }
                            determineOrientationByAccelerometer(_gravityArray)
                        }
                        Sensor.TYPE_ROTATION_VECTOR -> {
                            SensorManager.getRotationMatrixFromVector(_rotationMatrix, event.values)
                            determineOrientation(_rotationMatrix)
                        }
                        else -> {
                        }  // should not reach here
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
        }

        if (_hasAccelerometer) {
            _movementSensorEventListener = object : SensorEventListener {
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }

                override fun onSensorChanged(event: SensorEvent) {
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> {

                            val currentTime = System.currentTimeMillis()

                            // Events arriving within 100 ms of the last processed one are ignored
                            // entirely.
                            if (currentTime - _lastUpdateTime > 100) {
                                _lastUpdateTime = currentTime
                                var accX = 0f
                                var accY = 0f
                                if (_checkCount == 20) {
                                    _checkCount = 0
                                    clearAccelerometerValues()
                                }
                                else{
                                    _checkCount++
                                }

                                // Swapping keeps accX tied to the screen's horizontal axis when
                                // the device is turned sideways.
                                if (deviceOrientation % 180 == 0){
                                    accX = event.values[0]
                                    accY = event.values[1]
                                }
                                else{
                                    accX = event.values[1]
                                    accY = event.values[0]
                                }
                                // Low-pass filter isolating the gravity component

                                val alpha = 0.8f
                                _movementGravityArray[0] = alpha * _movementGravityArray[0] + (1 - alpha) * accX;
                                _movementGravityArray[1] = alpha * _movementGravityArray[1] + (1 - alpha) * accY;

                                // Subtracting the filtered gravity leaves only the quick,
                                // movement-caused part of each axis.
                                val abs_value_x = Math.abs(accX - _movementGravityArray[0])
                                val abs_value_y = Math.abs(accY - _movementGravityArray[1])

                                // The 0.3 threshold ignores sensor noise. _checkCount > 0 skips
                                // the sample on which the peaks were just reseeded.
                                if (_checkCount > 0 && (abs_value_x > 0.3f && abs_value_x > _maxAccelerationX)) {
                                    _maxAccelerationX = abs_value_x
                                }



                                if (_checkCount > 0 && (abs_value_y > 0.3f && abs_value_y > _maxAccelerationY)) {
                                    _maxAccelerationY = abs_value_y
                                }

                                // Example: with peaks X 0.5 and Y 0.8 the result is false; if the
                                // direction was horizontal, onMovement(0.5, 0.8) fires once and
                                // the direction flips. Nothing fires while the dominant axis stays
                                // the same.
                                val accelerationDirectionHorizontalNew =
                                    _maxAccelerationX > _maxAccelerationY
                                if (accelerationDirectionHorizontalNew != _accelerationDirectionHorizontal) {
                                    onImageParametersListener?.onMovement(
                                        _maxAccelerationX,
                                        _maxAccelerationY
                                    )
                                    _accelerationDirectionHorizontal =
                                        accelerationDirectionHorizontalNew
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Reseeds the peaks so the current direction still wins (0.1 against 0), so the reset itself
     * cannot trigger a direction change.
     */
    private fun clearAccelerometerValues(){
        if (_accelerationDirectionHorizontal) {
            _maxAccelerationX = 0.1f
            _maxAccelerationY = 0f
        }
        else{
            _maxAccelerationX = 0f
            _maxAccelerationY = 0.1f
        }
    }

    fun initAcceleromter(){
        _accelerationDirectionHorizontal = true
        clearAccelerometerValues()
    }

    /**
     * Reports the peaks on demand whatever the direction, then reseeds them for the current
     * direction.
     */
    fun getAccelerationValues(){
        onImageParametersListener?.onMovement(_maxAccelerationX, _maxAccelerationY)
        clearAccelerometerValues()
    }

    fun hasOrientationSensor() : Boolean {
        return _usedSensorType != SENSOR_TYPE_NONE
    }

    fun starRotationTracking() {
        if (!hasOrientationSensor())
            return;

        val sensorManager = _activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        if (_usedSensorType == Sensor.TYPE_ROTATION_VECTOR) {
            // Registers for whichever sensor init chose, at the SENSOR_DELAY_UI rate.
            sensorManager.registerListener(_rotationSensorEventListener, _sensorRotationVector!!, SensorManager.SENSOR_DELAY_UI)
        }
        else{
            sensorManager.registerListener(_rotationSensorEventListener, _sensorAccelerometer!!, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopRotationTracking() {
        if (!hasOrientationSensor())
            return

        val sensorManager = _activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        if (_usedSensorType == Sensor.TYPE_ROTATION_VECTOR) {
            sensorManager.unregisterListener(_rotationSensorEventListener, _sensorRotationVector!!)
        }
        else{
            sensorManager.unregisterListener(_rotationSensorEventListener, _sensorAccelerometer!!)
        }
    }

    fun starMovementTracking() {
        if (!_hasAccelerometer){
            return
        }

        val sensorManager = _activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // In accelerometer fallback mode both listeners can be registered on the same sensor; each
        // keeps its own filter state (_gravityArray and _movementGravityArray).
        sensorManager.registerListener(_movementSensorEventListener, _sensorAccelerometer!!, SensorManager.SENSOR_DELAY_UI)
    }

    fun stopMovementTracking() {
        if (!_hasAccelerometer){
            return
        }

        val sensorManager = _activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.unregisterListener(_movementSensorEventListener, _sensorAccelerometer!!)
    }

    fun onDestroy(){
        _activity = null
    }

    private fun determineOrientation(rotationMatrix: FloatArray) {
        // Remapping X to X and Y to Z gives angles for a device held upright, with its back facing
        // forward, rather than lying flat.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, _adjRotationMatrix)
        // Express the updated rotation matrix as three orientation angles.
        SensorManager.getOrientation(_adjRotationMatrix, _orientationArray)
        // getOrientation gives radians, with pitch at index 1 and roll at index 2 (roll spans -180
        // to 180 degrees). Converting with toInt truncates toward zero.
        updatePitchAndRoll(Math.toDegrees(_orientationArray[1].toDouble()).toInt(), Math.toDegrees(_orientationArray[2].toDouble()).toInt())
    }

    private fun determineOrientationByAccelerometer(gravityArray: FloatArray){
        val x = gravityArray[0].toDouble()
        val y = gravityArray[1].toDouble()
        val z = gravityArray[2].toDouble()
        // The guard against a near-zero magnitude avoids dividing by zero before the filter has
        // warmed up.
        val g = sqrt(x * x + y * y + z * z)
        if (g > 0.00000001) {
            // Example: upright (x=0, y=9.8, z=0) gives pitch 0 and roll 0; flat face up (z=9.8)
            // gives pitch 90; x=9.8, y=0 gives roll -90, shifted to 270. Here roll therefore spans
            // 0 to 360 rather than -180 to 180.
            val pitch = -(asin(-z / g) * 180.0 / PI)
            var roll = atan2(-x, y) * 180.0 / PI
            if (roll < 0.0) {
                roll += 360.0
            }
            updatePitchAndRoll(pitch.toInt(), roll.toInt())
        }
    }

    private fun updatePitchAndRoll(pitch: Int, roll: Int){
        // Integer degrees mean jitter smaller than one degree usually produces no callback.
        if (_pitch != pitch || _roll != roll){
            _pitch = pitch
            _roll = roll
            onImageParametersListener?.pitchRollChanged(_pitch, _roll)
        }
    }
}
