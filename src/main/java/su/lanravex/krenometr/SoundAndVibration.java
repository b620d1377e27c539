/*
 * Plays the warning, alarm and sonar samples and drives the vibrator for the instrument's
 * feedback. Sample names come from AppSettings, and their lengths from SoudUtils, so a repeating
 * warning or alarm can be restarted only after it has finished. onGreenZone, onWarning and onAlarm
 * form a small state machine with isInWarning and isInAlarm: entering one state stops the other's
 * stream, and the green zone stops both. Volume is read from AppSettings on every play.
 */
package su.lanravex.krenometr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import java.io.IOException;

import su.lanravex.krenometr.settings.AppSettings;
import su.lanravex.krenometr.utils.SoudUtils;

/**
 * Owns one SoundPool for the warning, alarm and sonar sounds, plus vibration feedback.
 * freeResources releases the pool and reInit recreates it.
 */
@SuppressWarnings("deprecation")
public class SoundAndVibration {

	private SoundPool mSoundPool;
	/**
	 * Stream IDs returned by play, kept so the sound can be stopped; 0 means nothing to stop.
	 */
	private int stWarning, stAlarm;
	private AssetManager mAssetManager;
	/**
	 * Sample IDs from load; -1 marks an asset that could not be opened, and playSound and
	 * stopSound skip non-positive IDs.
	 */
	private int mWarning;
	private int mAlarm;
	private int mSonar;

	
	private String alarm;
	private String warning;
	
	private long warningDuration;
	private long alarmDuration;
	
	Vibrator vibrator;
	private boolean isInWarning = false;
	private boolean isInAlarm = false;

	private long playStartTime;
	
	private Context context;

	public SoundAndVibration(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		this.context = context;
		
		createSoundPool();
		
	}
	@SuppressWarnings("deprecation")
	private void createSoundPool() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			createOldSoundPool();
		} else {
			createNewSoundPool();
		}
		
		mAssetManager = context.getAssets();
		
		// The sonar sample is loaded once per pool, and the warning and alarm samples follow from
		// the settings.
		mSonar = loadSound("sonar.mp3");

		loadSoundsFromPrefs();
	}
	
	private void loadSoundsFromPrefs() {
				
		warning = AppSettings.getWarningSound();
		alarm = AppSettings.getAlarmSound();

		
		
		mWarning = loadSound(warning);
		mAlarm = loadSound(alarm);
		
		warningDuration = SoudUtils.getDuration(context, warning);
		alarmDuration = SoudUtils.getDuration(context, alarm);
	}
	
	@SuppressWarnings("deprecation")
	private int playSound(int s) {
		if (s > 0)
			try {
				// Volume 0–100 maps to 0.0–1.0 on both channels; for example, 50 gives 0.5.
				// Priority 1, no loop, normal rate. Returns the stream ID, or 0 on failure.
				return mSoundPool.play(s, AppSettings.soundVolume/100.0f, AppSettings.soundVolume/100.0f, 1, 0, 1.0f);
			} catch (NullPointerException e) {
				// The pool may already have been released
				return 0;
			}
		
		return 0;
	}

	@SuppressWarnings("deprecation")
	private void stopSound(int s) {
		if (s > 0) {
			
			mSoundPool.stop(s);
			
		}
	}

	@SuppressWarnings("deprecation")
	private int loadSound(String fileName) {
		AssetFileDescriptor afd = null;
		try {
		    afd = mAssetManager.openFd(fileName);
		} catch (IOException e) {
		    return -1;
		}

		// The pool reads the file through its own copy of the descriptor, so this one is closed.
		int sound = mSoundPool.load(afd, 1);
		try {
			afd.close();
		} catch (IOException e) {
		}
		return sound;
	}

	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	private void createNewSoundPool() {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		mSoundPool = new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.build();
	}
   
	@SuppressWarnings("deprecation")
	private void createOldSoundPool(){
		// Up to 3 simultaneous streams on the music stream; the last argument is the sample-rate
		// quality, passed as 0.
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	}

	public void reloadSounds() {
		// Reloads only when either file name differs from the current settings; warningDuration
		// and alarmDuration are recomputed with the samples.
		if(!alarm.equals(AppSettings.getAlarmSound())||!warning.equals(AppSettings.getWarningSound())) {
			// The old samples leave the pool before the new ones are loaded.
			mSoundPool.unload(mWarning);
			mSoundPool.unload(mAlarm);
			loadSoundsFromPrefs();
		}
		
	}

	public void playSoundExampleTest() {
		
		// Plays the warning after 200 ms and the alarm 20 ms after the warning's length ends. For
		// example, warningDuration 1000 starts the alarm at 1220 ms. Each runs on its own thread
		// so the caller is not blocked.
		new Thread(new PlayAfter(200, mWarning)).start();
		new Thread(new PlayAfter(warningDuration+220, mAlarm)).start();
	}

	public void playVolumeTest() {
		playSound( mSonar);
	}

	public void freeResources() {
		// mSoundPool stays null until reInit; playSound tolerates this by returning 0.
		mSoundPool.release();
		mSoundPool = null;
	}

	public void reInit() {
		if(mSoundPool==null){
			createSoundPool();
		}
	}

	public void onGreenZone() {
		// Acts only when a warning or alarm state is active, so repeated green-zone calls do
		// nothing.
		if( isInAlarm||isInWarning) { 
			if (stWarning != 0) {
				
				stopSound(stWarning);
				stWarning = 0;
			}
			if (stAlarm != 0) {
				stopSound( stAlarm);
				stAlarm = 0;
			}
			
			isInWarning = false;
			isInAlarm = false;
			
			
		}
	}

	public void onWarning() {
		if(AppSettings.noSound) {
			onGreenZone();
			return;
		}
		
		// While the warning is already sounding, calls within its length plus 20 ms are ignored.
		// With warningDuration 800, a call 500 ms after the start returns, and one at 830 ms
		// restarts the sound, so it repeats back to back.
		if ((isInWarning) && System.currentTimeMillis() < playStartTime + warningDuration + 20 )  {
			return;
		}
		if (stAlarm != 0) {
			stopSound(stAlarm);
			stAlarm = 0;
		}

		stWarning = playSound(mWarning);
		playStartTime = System.currentTimeMillis();
		
		isInWarning = true;
		isInAlarm = false;

	}

	public void onAlarm() {

		if(AppSettings.noSound) {
			onGreenZone();
			return;
		}
		
		// Same restart rule as onWarning, timed by the alarm's length; the stop below switches off
		// a warning that is still playing.
		if ((isInAlarm) && System.currentTimeMillis() < playStartTime + alarmDuration + 20 )  {
			return;
		}
		if (stWarning != 0) {
			stopSound(stWarning);
			stWarning = 0;
		}
		
		stAlarm = playSound(mAlarm);

		playStartTime = System.currentTimeMillis();
		
		isInAlarm = true;
		isInWarning=false;
	}

	/**
	 * Any exception from the vibrator is ignored so vibration never interrupts the caller; the
	 * sonar still plays. Durations here and below are in milliseconds.
	 */
	public void onZeroReset() {
		try {
			vibrator.vibrate(1000);
		} catch (Exception e) {
		}
		
		playSound(mSonar);

	}
	public void onMainActivityTouch() {
		try {
			vibrator.vibrate(50);
		} catch (Exception e) {
		}

	}
	public void onButtonTouch() {
		try {
			vibrator.vibrate(20);
		} catch (Exception e) {
		}

	}
	/**
	 * Waits at least time milliseconds, measured by the wall clock, then plays the sample on the
	 * thread that runs it; interrupts do not end the wait early.
	 */
	private class PlayAfter implements Runnable {

		private long time;
		private int sound;

		public PlayAfter(long time,  int sound) {
			this.time = time;
			this.sound = sound;
		}

		@Override
		public void run() {
			long s=System.currentTimeMillis();
			while (System.currentTimeMillis()<s+time){
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
				}				
			}
			playSound( sound);
		}
	}
}
