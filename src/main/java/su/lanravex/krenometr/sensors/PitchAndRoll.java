/*
 * Computes device pitch and roll in degrees and passes every processed sensor event on to a parent
 * listener. registerListeners prefers the geomagnetic rotation vector and otherwise uses the
 * accelerometer with the magnetic field sensor. onSensorChanged turns whichever data arrived into
 * a rotation matrix, remaps its axes and reads the orientation angles that the getters return.
 * registerListeners must run before events are expected, and unregisterListeners stops them and
 * detaches the parent.
 */
package su.lanravex.krenometr.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import su.lanravex.krenometr.utils.EmailUtil;

public class PitchAndRoll implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Sensor mAccSensor;
	private Sensor mMagSensor;
	private float pitch;
	private float roll;
	private SensorEventListener parent;
	private boolean isRegistred = false;
	private boolean sendBugReport = false;
	private int refreshSpeed;
	
	private Context context;
	
	public PitchAndRoll(Context context, boolean sendBugReport) {
		super();
		this.context = context;
		this.sendBugReport = sendBugReport;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}
	
	//для определения угла наклона при низком уровне android
	private float	rotationMatrix[] = null;
	private float	inclinationMatrix[] = null;
	private float   accelValues[] = new float[3];	
	private float   magValues[] = new float[3];	
	/**
	 * Low-pass filter state that carries over from one accelerometer event to the next.
	 */
	private float[] gravity = new float[3]; 
	private float[] rotationVector = null;
	private float[] orientation = new float[3];
	
	//фильтр нижних частот
	final private float alpha = 0.8f;
	
	/**
	 * The value 1 marks a fresh registration, and 0 means the start-up delay is over.
	 */
	private long startTime = 0;
	private int valueCount = 0;
	
	public  void registerListeners(SensorManager mSensorManager, SensorEventListener parent, int refreshSpeed){
		// Drops any earlier registration first. The call also clears parent and mSensorManager,
		// which is why both are assigned again afterwards.
		unregisterListeners();
		
		//обнуляем значения
		valueCount = 0;
		pitch = 0;
		roll = 0;
		startTime = 1;
		
		this.mSensorManager = mSensorManager;
		this.parent = parent;

		//сенсор возвращающий углы поворота
		try {
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
			// Falls back to the accelerometer, with the magnetic field sensor where there is one,
			// when the geomagnetic rotation vector sensor is missing or refuses registration.
			if(mSensor == null || !mSensorManager.registerListener(this, mSensor, refreshSpeed)) {
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mSensorManager.registerListener(this, mSensor, refreshSpeed);				
				mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				mSensorManager.registerListener(this, mMagSensor, refreshSpeed);
			}	
			
		} catch(Exception e){
			Log.e("PitchAndRoll", "Аппаратная несовместимость", e);
			if(sendBugReport)
				EmailUtil.sendErrEmail("Pitch and roll sensors error", e, context);
		}
		isRegistred = true;
		this.refreshSpeed = refreshSpeed;
	}
	
	public void unregisterListeners() {
		if(isRegistred) {
			mSensorManager.unregisterListener(this);	
			isRegistred = false;
		}
		parent = null;
		mSensorManager = null;		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first event after registration records the time against which the 100 ms start-up
		// delay is measured.
		if( startTime == 1 ) {
			startTime = System.currentTimeMillis();
		} 
		
		long deltaTime = System.currentTimeMillis() - startTime;
		
		if ( deltaTime <= 100 )
			return;
		
		// With startTime at 0, deltaTime becomes the full epoch time, so from here on the delay
		// check always passes.
		startTime = 0;
		
		switch ( event.sensor.getType() ) {		
		case Sensor.TYPE_ACCELEROMETER:
			accelValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magValues = event.values.clone();
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			rotationVector = event.values.clone();
			break;	
		case Sensor.TYPE_GAME_ROTATION_VECTOR:
			rotationVector = event.values.clone();
			break;		
		case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
			rotationVector = event.values.clone();
			break;	
		}
		
		// Rotation vector data takes priority. It is cleared after use, so each vector event is
		// processed only once.
		if(rotationVector != null) {
			rotationMatrix = new float[9];
			float[] tmp = new float[9];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
			
			// Swaps the reference axes so the angles are taken for a device held upright rather
			// than lying flat.
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, tmp);
			
			SensorManager.getOrientation(tmp, orientation);
			// orientation[1] and orientation[2] hold pitch and roll in radians.
			this.pitch = (float) Math.toDegrees(orientation[1]);
			this.roll = (float) Math.toDegrees(orientation[2]);			
			rotationVector = null;

		} else if (accelValues != null) {
			// альтернативное определение наклона
			gravity[0] = alpha * gravity[0] + (1 - alpha) * accelValues[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * accelValues[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * accelValues[2];

			rotationMatrix = new float[9];
			inclinationMatrix = new float[9];

			// Without a magnetic field sensor the filtered gravity stands in for the field: pitch and
			// roll come from the gravity row alone.
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
					mMagSensor != null ? gravity : accelValues, mMagSensor != null ? magValues : gravity);

			float[] tmp = new float[9];
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_X, SensorManager.AXIS_Z, tmp);
			SensorManager.getOrientation(tmp, orientation);
			
			// Capped at 100 so the counter stays bounded. Angles are published from the sixth
			// accelerometer sample on, once the filter has had time to settle.
			valueCount = (valueCount < 100 ? valueCount+1 : valueCount);
			if(valueCount > 5) {
				pitch = (float) Math.toDegrees(orientation[1]);
				roll = (float) Math.toDegrees(orientation[2]);
			}
			
			// Clearing it means that later magnetic-only events just store magValues and recompute
			// nothing.
			accelValues = null;
		}	
		
		// The parent is called after the angles are updated, so it reads fresh values. Events
		// dropped during the start-up delay are never forwarded.
		if(parent != null)
			parent.onSensorChanged(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if(parent != null)
			parent.onAccuracyChanged(sensor, accuracy);
	}

}
