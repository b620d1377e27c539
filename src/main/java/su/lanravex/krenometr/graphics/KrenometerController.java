/*
 * Feeds rotation readings into two smoothing buffers that the gauges read, and redraws the view on
 * a timer while started. At the end of each drawn frame it picks the alarm, warning or green sound
 * from zone flags that the view sets while drawing. start must come before any reading arrives,
 * and stop ends both the sensor feed and the redraw loop. resizeBuffers and setPitchAndRoll act on
 * the same two buffers that getPitch and getRoll return from.
 */
package su.lanravex.krenometr.graphics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import su.lanravex.krenometr.MainActivity;
import su.lanravex.krenometr.SoundAndVibration;
import su.lanravex.krenometr.sensors.FloatValueDomen;
import su.lanravex.krenometr.sensors.PitchAndRoll;
import su.lanravex.krenometr.settings.AppSettings;

/**
 * Joins the sensors, the gauge view and the sounds for the main screen and for the monitoring
 * service. The view is null in the service when the widget is off.
 */
public class KrenometerController {
    private Context context;
    private KrenometerView view;
    private SoundAndVibration soundAndVibration;
    private PitchAndRoll pitchAndRoll;
    private FloatValueDomen pitchBuffer = new FloatValueDomen(AppSettings.valCount);
    private FloatValueDomen rollBuffer = new FloatValueDomen(AppSettings.valCount);
    private Handler handler = new Handler();
    private boolean isStarted = false;
    private volatile boolean canDraw = true;

    private boolean isInPitchWarningZone = false;
    private boolean isInRollWarningZone = false;
    private boolean isInPitchAlarmZone = false;
    private boolean isInRollAlarmZone = false;

    public KrenometerController(Context context, KrenometerView view) {
        this.context = context;
        this.view = view;
        soundAndVibration = new SoundAndVibration(context);
        pitchAndRoll = new PitchAndRoll(context, false);
        if (view != null) {
            view.initKrenometerView(this);
        }
    }

    /**
     * Every reading goes into the buffers first, so the context's onSensorChanged sees the new
     * smoothed angles.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            pitchBuffer.add(pitchAndRoll.getPitch());
            rollBuffer.add(pitchAndRoll.getRoll());
            ((SensorEventListener) context).onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            ((SensorEventListener) context).onAccuracyChanged(sensor, accuracy);
        }
    };

    private Runnable redraw = new Runnable() {
        @Override
        public void run() {
            // A run already queued when stop is called would otherwise invalidate the view and
            // repost itself, which would restart the loop.
            if (!isStarted) return;
            // A frame still being drawn is not asked for again.
            if (canDraw) view.invalidate();
            // Reposting itself makes a loop of one frame per drawDelay ms that lasts until stop
            // removes it.
            handler.postDelayed(this, AppSettings.drawDelay);
        }
    };

    /**
     * The sounds follow the sound type that the settings loaded since this was created.
     */
    public void start() {
        soundAndVibration.reloadSounds();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        pitchAndRoll.registerListeners(sensorManager, sensorListener, SensorManager.SENSOR_DELAY_FASTEST);
        isStarted = true;
        // Without a view the loop is never posted, so the sound is chosen only when something
        // calls setCanDraw directly.
        if (view != null) {
            // Removing the callback first keeps a second start from running two loops at once.
            handler.removeCallbacks(redraw);
            handler.post(redraw);
        }
    }

    public void stop() {
        isStarted = false;
        handler.removeCallbacks(redraw);
        pitchAndRoll.unregisterListeners();
    }

    public SoundAndVibration getSoundAndVibration() {
        return soundAndVibration;
    }

    public float getPitch() {
        return pitchBuffer.get();
    }

    public float getRoll() {
        return rollBuffer.get();
    }

    /**
     * Applies a changed valCount; the buffers restart empty.
     */
    public void resizeBuffers() {
        // Both buffers are always resized together, so checking the pitch buffer alone is enough.
        if (pitchBuffer.getValCount() != AppSettings.valCount) {
            pitchBuffer.setValCount(AppSettings.valCount);
            rollBuffer.setValCount(AppSettings.valCount);
        }
    }

    public void setPitchAndRoll(float pitch, float roll) {
        pitchBuffer.set(pitch);
        rollBuffer.set(roll);
    }

    /**
     * The view clears this while it draws a frame and sets it at the frame's end, when the zone
     * flags of both gauges are fresh and choose the sound.
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        if (canDraw) {
            // An alarm on either axis outranks a warning on the other: pitch in warning with roll
            // in alarm plays the alarm.
            if (isInPitchAlarmZone || isInRollAlarmZone) {
                soundAndVibration.onAlarm();
            } else if (isInPitchWarningZone || isInRollWarningZone) {
                soundAndVibration.onWarning();
            } else {
                soundAndVibration.onGreenZone();
            }
        }
    }

    public void resetToZero() {
        // Only the main screen stores a new zero; from any other context the reset plays its sound
        // and changes nothing else.
        if (context instanceof MainActivity) {
            AppSettings.resetToZero((MainActivity) context);
        }
        soundAndVibration.onZeroReset();
    }

    public boolean isInPitchWarningZone() {
        return isInPitchWarningZone;
    }

    public boolean isInRollWarningZone() {
        return isInRollWarningZone;
    }

    public void setIsInPitchWarningZone(boolean value) {
        isInPitchWarningZone = value;
    }

    public void setIsInRollWarningZone(boolean value) {
        isInRollWarningZone = value;
    }

    public void setIsInPitchAlarmZone(boolean value) {
        isInPitchAlarmZone = value;
    }

    public void setIsInRollAlarmZone(boolean value) {
        isInRollAlarmZone = value;
    }
}
