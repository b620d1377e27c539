/*
 * Reacts to charger and boot broadcasts to detect that the phone is mounted in a car. On plug-in,
 * or on boot while charging, it listens to the tilt sensors. If the phone is held within the
 * allowed angles for long enough, soon enough after plug-in and while still charging, it starts
 * the monitoring service or the main activity and turns on Bluetooth and auto-brightness. On
 * unplug it stops the service, broadcasts angles, reverses those changes if their auto-stop flags
 * are set, and can return to the home screen.
 */
package su.lanravex.krenometr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import su.lanravex.krenometr.sensors.PitchAndRoll;
import su.lanravex.krenometr.settings.AppSettings;
import su.lanravex.krenometr.utils.BattaryStatus;
import su.lanravex.krenometr.utils.BluetoothUtil;
import su.lanravex.krenometr.utils.BrightnessUtil;

public class PowerConnectionReceiver extends WakefulBroadcastReceiver implements SensorEventListener 
{
	/**
	 * Plug-in time while the detection window is open; it is zeroed once carDetectDelay has
	 * passed.
	 */
	private long startedFromCharagerTime;
	/**
	 * Time when the angles first fell within the car range; it is reset to 0 whenever they leave
	 * it.
	 */
	private long inCarPositionTime;
	private PitchAndRoll pitchAndRoll;
	private SensorManager sensorManager;
	private Context context;
	

	/**
	 * Acts only when a runInCar package is set, and records the start so that stopActivity later
	 * knows this app opened it.
	 */
	private void startActivity() 
	{
		if ((AppSettings.runInCar.length()>0))
		{
			AppSettings.setTimeStartedInCar(System.currentTimeMillis(), this.context);
			AppSettings.setRunnedFromCar(true, this.context);
      		Intent dialogIntent = new Intent();
      		dialogIntent.setClassName("su.lanravex.krenometr", "su.lanravex.krenometr.MainActivity");
      		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		this.context.startActivity(dialogIntent);
		}
	}

	private void stopActivity() 
	{
		if ((AppSettings.runInCar.length()>0) && AppSettings.isRunnedFromCar)
		{
			final PackageManager packageManager = this.context.getPackageManager();
			try 
			{
	    		// Checks that the runInCar package is installed; if it is not, the exception skips
	    		// going home and the flag stays set.
	    		packageManager.getApplicationInfo(AppSettings.runInCar, 0);
	    		final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	    		homeIntent.addCategory(Intent.CATEGORY_HOME);
	    		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		this.context.startActivity(homeIntent);
	    		AppSettings.setRunnedFromCar(false, this.context);
	    	} 
			catch (PackageManager.NameNotFoundException e) 
			{
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		AppSettings.loadSettings(context);
		// The fields are reset and a new PitchAndRoll is made on every broadcast.
		this.inCarPositionTime = 0;
		this.startedFromCharagerTime = 0;
		this.context = context;
		this.pitchAndRoll = new PitchAndRoll(context, false);
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_POWER_CONNECTED) 
				|| (action.equals(Intent.ACTION_BOOT_COMPLETED) && BattaryStatus.isCharging(context))
				)
		{
			this.startedFromCharagerTime = System.currentTimeMillis();
			this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			this.pitchAndRoll.registerListeners(this.sensorManager, this, SensorManager.SENSOR_DELAY_NORMAL);
		}
		else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
		{
			if (AppSettings.stopServiseOnChargeOff)
			{
				context.stopService(new Intent(context, MonitoringServise.class));
				Intent broadcastIntent = new Intent("su.lanravex.krenometer.fromCharge");
				broadcastIntent.putExtra("su.lanravex.krenometer.fromService.pitch", this.pitchAndRoll.getPitch());
				broadcastIntent.putExtra("su.lanravex.krenometer.fromService.roll", this.pitchAndRoll.getRoll());
				context.sendBroadcast(broadcastIntent);
			}
			if (AppSettings.bluetoothControl && AppSettings.bluetoothAutoStop)
			{
				 BluetoothUtil.setBluetooth(false);			
			}
			// The auto-stop flags are always cleared, so a later unplug does not reverse the
			// changes again.
			AppSettings.setBluetoothAutoStop(false, context);
			
			if (AppSettings.brightnessControl && AppSettings.brightnessAutoStop) BrightnessUtil.setAutoBright(false, context);
			AppSettings.setBrightnessAutoStop(false, context);
			if (AppSettings.startActivityOnCarCharge && AppSettings.stopActivityOnCarDisCharge) stopActivity();
		}
	}

	/**
	 * Starts the given activity after a 100 ms pause; the finally block makes the start happen
	 * even if the sleep is interrupted.
	 */
	private class RunApp implements Runnable 
	{
		private Intent intent;
		
		public RunApp(Intent intent)
		{
			this.intent = intent;
		}
		
		@Override
		public void run() {
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
			}
			finally
			{
				context.startActivity(intent);
				AppSettings.setRunnedFromCar(true, context);
			}
		}		
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		float absRoll = Math.abs(Math.round(this.pitchAndRoll.getRoll() - AppSettings.rollZero)%360);
		if (absRoll > 180) absRoll = 360 - absRoll;
		float absPitch = Math.abs(Math.round(this.pitchAndRoll.getPitch() - AppSettings.pitchZero)%360);
		long currentTime = System.currentTimeMillis();
		// With carDetectDelay 60000, an event more than 60 s after plug-in zeroes the start time,
		// and the else branch stops listening.
		this.startedFromCharagerTime = currentTime - this.startedFromCharagerTime > AppSettings.carDetectDelay ? 0 : this.startedFromCharagerTime;
		if (this.startedFromCharagerTime > 0)
		{
			// Each limit is the larger of carDetectArcDelta and the warning level; with an arc
			// delta of 10 and rollWarning 15, a roll of up to 15 is accepted.
			if ((absRoll <= Math.max(AppSettings.carDetectArcDelta, AppSettings.rollWarning)) && (absPitch <=  Math.max(AppSettings.carDetectArcDelta, AppSettings.pitchWarning)))
			{
				if (this.inCarPositionTime == 0) this.inCarPositionTime = currentTime; 
				if (currentTime - this.inCarPositionTime > AppSettings.carFixposDelay)
				{
					// If the charger was pulled during the wait, listening stops without starting
					// anything.
					if (!BattaryStatus.isCharging(this.context))
					{
						unregister();
						return;
					}
					this.unregister();
					// The service is started only when no runInCar package is configured;
					// otherwise startActivity handles the launch.
					if (AppSettings.startServiceOnCarCharge && AppSettings.startService && (AppSettings.runInCar.length()==0))
	      			{
		      			Intent mIntent = new Intent(context, MonitoringServise.class);
		      			context.startService(mIntent);
	      			}
					if (AppSettings.startActivityOnCarCharge) this.startActivity();
		      		// The result of turning Bluetooth on becomes the auto-stop flag that the
		      		// unplug branch checks.
		      		if (AppSettings.bluetoothControl) AppSettings.setBluetoothAutoStop(BluetoothUtil.setBluetooth(true), this.context);
		      		// Auto-brightness is switched on only if it was off, and the result is saved
		      		// for the unplug branch.
		      		if (AppSettings.brightnessControl && !BrightnessUtil.isAutoBrightness(this.context)) 
		      			AppSettings.setBrightnessAutoStop(BrightnessUtil.setAutoBright(true, this.context), context);
				}
			}
			else
			{
				this.inCarPositionTime = 0;
			}
		}
		else
		{
			unregister();
		}
	}
	
	/**
	 * Stops sensor updates and drops the sensor objects.
	 */
	private void unregister()
	{
		pitchAndRoll.unregisterListeners();
    	pitchAndRoll = null;
		sensorManager = null;
	}

}
