/*
 * Turns motion-sensor events into sound cues. At construction it picks one sensor: the gyroscope
 * if the device has one, otherwise the accelerometer. Only that sensor is ever registered, so only
 * one branch of onSensorChanged receives events. resume and pause register and unregister the
 * listener with SensorManager, and the active flag makes repeated calls do nothing. Both branches
 * end in sounds.play(1): the gyroscope branch fires after a swing on the x axis, and the
 * accelerometer branch fires on a rise in vertical acceleration once it has dropped low again.
 */
package com.elrinia.trombone

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

class Accel(context : Context, val beats: Beats, val sounds: Sounds ) : SensorEventListener {
    val TAG = "Accel"
    /**
     * True while this listener is registered; resume and pause test it so the listener is never
     * registered twice or unregistered when absent.
     */
    var active : Boolean = false
    var sensorManager: SensorManager
    var gsensor : Sensor? = null
    var asensor : Sensor? = null
    var hasgyro : Boolean = false
    var waveTime: Double = 0.0
    /**
     * The norm threshold is in m/s², the platform's accelerometer unit; waveWait is the minimum
     * number of seconds between waveTime updates.
     */
    val waveThresh = 19.0f
    val waveWait = 1.0f
    var waveOn : Boolean = true
    val lowPassAccel = DoubleArray(3)

    var timeAtPrevAccel : Double = 0.0
    var timeAtPrevStep : Double = 0.0
    var phoneup : Boolean = true
    var count : Int = 0
    var mc : Int = 0

    var rotate = 0

    init {
        // Only one of gsensor and asensor is assigned; the other stays null, so event.sensor can
        // only match the chosen one.
        hasgyro = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
        Log.w(TAG, String.format("Has gyro: %b", hasgyro));
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (hasgyro) {
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        } else {
            asensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    fun resume() {
        if (active) return
        if (hasgyro) {
            sensorManager.registerListener(this, gsensor,
                    SensorManager.SENSOR_DELAY_GAME)
        } else {
            sensorManager.registerListener(this, asensor,
                    SensorManager.SENSOR_DELAY_GAME)
        }
        active = true
    }

    fun pause() {
        if (!active) return
        sensorManager.unregisterListener(this)
        active = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each 'step' advance is twice through here, so mc%2 events.
        val now : Double = event.timestamp * 1e-9
        if (event.sensor == asensor) {
            timeAtPrevAccel = now
            for (i in 0..2) {
                this.lowPassAccel[i] = event.values[i].toDouble();
            }

            var z : Double = lowPassAccel[2]
            // A negative z is clamped to zero so downward acceleration adds nothing to the norm,
            // e.g. (3, 4, -12) gives norm 5, not 13.
            if (z < 0) z = 0.0
            val norm = Math.sqrt(lowPassAccel[0] * lowPassAccel[0] + lowPassAccel[1] * lowPassAccel[1] + z * z)
            if (now - waveTime > waveWait && norm > waveThresh) {
                waveTime = now
            }
            if (!waveOn) return
            val vgrav = lowPassAccel[2]
            mc++
            if (phoneup && vgrav > 8.4) {
                if (now - timeAtPrevStep > 0) {
                    sounds.play(1)
                    timeAtPrevStep = now
                    phoneup = !phoneup
                } else {
                    sounds.play(1)
                }
            } else if (!phoneup) {
                if (norm < 5 || vgrav < 5.3 && norm < 10) {
                    phoneup = !phoneup
                }
            }
        } else if (event.sensor == gsensor) {
            // Looking for a rotation thru vertical
            val x : Float = event.values[0]
            // Three-state swing detector on x (rad/s): 0→1 when x > 1.5, 1→2 when x < -1.0, then
            // 2→0 with a sound once x rises above -0.01. For example, readings 2.0, -1.5, 0.0
            // produce one sound.
            if (rotate == 0 && x > 1.5) {
                rotate = 1
            } else if (rotate == 1 && x < -1.0) {
                rotate = 2

            } else if (rotate == 2 && x > -0.01) {
                rotate = 0
                sounds.play(1)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }


}
