/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees from 0 up to
 * 360, with -1 meaning unknown. start registers both sensors and stop unregisters them.
 * onSensorChanged smooths each reading, builds a rotation matrix, remaps it for the display
 * rotation and converts it to an azimuth. checkSpeed is fed speeds from outside, counts
 * consecutive fast readings, posts message 46 or 45 to the handler and returns the latest azimuth.
 */
package hr.zalritro.arthur.common.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import hr.zalritro.arthur.common.Logger;

public final class CompassSensor
        implements SensorEventListener
{
    /**
     * Speed in m/s above which a reading counts as fast in checkSpeed.
     */
    private static final float SPEED_HIGH_THRESHOLD_MS = 2.777778f;
    // low pass filter parameter
    private static final float LOW_PASS_ALPHA = 0.4f;
    /**
     * Number of consecutive fast readings that must be exceeded before checkSpeed posts a message.
     */
    private static final int IGNORE_COUNT = 5;

    private final SensorManager sensorManager;
    private final Sensor magnetometer;
    private final Sensor accelerometer;
    private final Handler handler;
    private final Context context;

    private float[] accelValues = null;
    private float[] magValues = null;
    /**
     * 3x3 matrices as 9-element arrays, reused on every sensor event so no arrays are allocated
     * per event.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remapped = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];
    private double azimuth = -1;
    private int stableCount = 0;

    private boolean running = false;

    public CompassSensor(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Exponential smoothing: each element moves 0.4 of the way toward the new reading, e.g.
     * filtered 10 and reading 20 give 14. With no previous output the raw reading is returned and
     * becomes the seed.
     */
    private static float[] lowPass(float[] input, float[] output)
    {
        if (output != null)
        {
            for (int i = 0; i < input.length; i++)
            {
                output[i] = output[i] + LOW_PASS_ALPHA * (input[i] - output[i]);
            }
            return output;
        }
        return input;
    }

    /**
     * Checks the moving speed and notifies the handler when the compass should start or stop.
     *
     * @param speed speed in m/s
     * @return current azimuth in degrees, or -1 if unknown
     */
    public final double checkSpeed(float speed)
    {
        if (speed > SPEED_HIGH_THRESHOLD_MS)
        {
            // Counts consecutive fast readings; a slow reading resets it after the check below.
            stableCount++;
            // stop determining azimuth when moving fast
            if (running && stableCount > IGNORE_COUNT)
            {
                azimuth = -1;
                // Sent on every fast reading from the sixth on while running, since running
                // changes only in start and stop.
                handler.sendEmptyMessage(46);
            }
        }
        else
        {
            // device is not moving
            if (!running && stableCount > IGNORE_COUNT)
            {
                azimuth = -1;
                // Fires on a slow reading only if the streak that just ended had more than 5 fast
                // readings and the sensors are not running.
                handler.sendEmptyMessage(45);
            }
            stableCount = 0;
        }
        return azimuth;
    }

    public final void start()
    {
        Logger.debug("Sensor receiver onResume()");
        if (running)
        {
            Log.w("zalritro", "Already running");
            return;
        }
        // Dropping the filtered values makes the filter re-seed from fresh readings.
        accelValues = null;
        magValues = null;

        if (magnetometer == null || !sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI))
        {
            azimuth = -1;
            return;
        }

        if (accelerometer == null || !sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI))
        {
            // Undoes the magnetometer registration so a failed start leaves no listener behind and
            // running stays false.
            sensorManager.unregisterListener(this, magnetometer);
            azimuth = -1;
            return;
        }

        running = true;
    }

    public final void stop()
    {
        Logger.debug("Sensor receiver onPause()");
        if (!running)
        {
            Log.w("zalritro", "Already stopped");
            return;
        }
        running = false;
        accelValues = null;
        magValues = null;
        azimuth = -1;
        if (magnetometer != null)
            sensorManager.unregisterListener(this, magnetometer);
        if (accelerometer != null)
            sensorManager.unregisterListener(this, accelerometer);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                accelValues = lowPass(event.values.clone(), accelValues);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magValues = lowPass(event.values.clone(), magValues);
                break;
            default:
                break;
        }

        // Until both sensors have reported, the azimuth stays unknown.
        if (accelValues == null || magValues == null)
        {
            azimuth = -1;
            return;
        }

        // When getRotationMatrix fails, such as in free fall, the previous azimuth is kept.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues))
        {
            // compensate device orientation
            int rotation = ((WindowManager)context.getSystemService (Context.WINDOW_SERVICE)).
                    getDefaultDisplay().getRotation();
            // At 90 and 270 degrees of display rotation the axes are swapped into remapped and
            // copied back; other rotations use the matrix as is.
            if (rotation == Surface.ROTATION_90)
            {
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
                System.arraycopy(remapped, 0, rotationMatrix, 0, 9);
            }
            else if (rotation == Surface.ROTATION_270)
            {
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remapped);
                System.arraycopy(remapped, 0, rotationMatrix, 0, 9);
            }

            SensorManager.getOrientation(rotationMatrix, orientation);
            // orientation[0] is in radians from -pi to pi, so -90 degrees becomes 270 after the
            // wrap below.
            azimuth = Math.toDegrees(orientation[0]);
            if (azimuth < 0)
                azimuth += 360;
        }
    }
}
