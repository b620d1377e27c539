/*
 * Settings screen that loads the preference hierarchy from R.xml.preferences and connects change
 * listeners that copy each new value into static AppSettings fields and refresh the matching
 * summary. On API 11 and up the hierarchy lives in a MyPreferenceFragment, and on older versions
 * it lives on the activity itself; getPreference hides the difference, so onCreate must load the
 * hierarchy before any lookup. The four angle sliders share one listener that keeps each alarm
 * threshold at least 5 above its warning. Sound choices are previewed through a SoundAndVibration
 * instance, which is released in onStop and rebuilt in onResume. Brightness control may send the
 * user to the system write-settings screen and is unchecked on return if access is still denied.
 */
package su.lanravex.krenometr;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import su.lanravex.krenometr.components.CheckBoxPreferenceClass;
import su.lanravex.krenometr.components.SeekBarValuePreference;
import su.lanravex.krenometr.settings.AppSettings;

public class Prefs extends PreferenceActivity {


	private SoundAndVibration soundAndVibration;
	private PreferenceScreen appSelector, carSelector;
	private SeekBarValuePreference pitchAlarm, rollAlarm;
	private SeekBarValuePreference pitchWarning, rollWarning;
	private SeekBarValuePreference soundVolume;
	private Preference autoswitchMode, soundType, manualScreenOrientation, widgetOrientation;
	
	private Preference showWidget;

	private Handler mHandler;

	private Preference.OnPreferenceChangeListener angleSettingListener;

	/**
	 * Request code that onActivityResult matches to recognise the return from the write-settings
	 * screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 221;

	private CheckBoxPreferenceClass brightnessControl;

	private MediaPlayer mediaPlayer;
	

	public Prefs() {

		mHandler = new Handler();
	}

	// Закрываем и перезагружаем активити !
	private void simulateRefresh() {

		// Relaunches with the same intent that started this activity. The zero transitions around
		// finish and start, together with FLAG_ACTIVITY_NO_ANIMATION, suppress both the exit and
		// the enter animation.
		final Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	
	private Preference getPreference(String key) {
		// On API 11+ the preferences are inflated into myFragment, so lookups must go there.
		// findPreference returns null for an unknown key, and the casts in onCreate pass that null
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return myFragment.findPreference(key);
		else
			return getPreferenceScreen().findPreference(key);

	}

	private MyPreferenceFragment myFragment;

	/**
	 * Raises an alarm threshold whenever it is less than 5 above its warning, and saves it at
	 * once. Example: pitch warning 20 and alarm 22 gives 25 > 22, so pitch alarm becomes 25; with
	 * alarm 30 nothing changes. Roll is handled the same way, independently of pitch.
	 */
	private void calcZones() {
		if (pitchWarning.getValue() + 5 > pitchAlarm.getValue()) {
			pitchAlarm.setValue(pitchWarning.getValue() + 5);
			pitchAlarm.save();
		}
		if (rollWarning.getValue() + 5 > rollAlarm.getValue()) {
			rollAlarm.setValue(rollWarning.getValue() + 5);
			rollAlarm.save();
		}
	}

	/**
	 * soundType is 1-based, so type 1 shows the first array entry. A value outside the array's
	 * range throws.
	 */
	private void setSoundTypeSummary(){
		String[] varArray = getResources().getStringArray(R.array.arr_sound_types);
		soundType.setSummary(varArray[AppSettings.soundType-1]);
	}
	private void setWidgetOrientationSummary(){
		String[] varArray = getResources().getStringArray(R.array.arr_orientation);
		widgetOrientation.setSummary(varArray[AppSettings.widgetOrientation-1]);
	}
	/**
	 * autoswitchMode is used directly as a 0-based index.
	 */
	private void setAutoswitchModeSummary(){
		String[] varArray = getResources().getStringArray(R.array.arr_switch);
		autoswitchMode.setSummary(varArray[AppSettings.autoswitchMode]);
	}
	/**
	 * The +1 shifts the stored value, so manualScreenOrientation -1 shows entry 0 and 0 shows
	 * entry 1.
	 */
	private void setManualScreenOrientationSummary(){
		String[] varArray = getResources().getStringArray(R.array.arr_main_orientation);
		manualScreenOrientation.setSummary(varArray[AppSettings.manualScreenOrientation+1]);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the system screen, the check is posted to run after this callback returns; the
		// box is cleared only when API 23+ still denies writing system settings.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
						brightnessControl.setChecked(false);
					}
				}
			});
		}
	}
	private void requestPermission() {
		// Writing system settings is a special access that a runtime request never grants; the
		// user turns it on in the system's screen for this app.
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		soundAndVibration = new SoundAndVibration(this);
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myFragment = new MyPreferenceFragment();
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, myFragment).commit();
			// Runs the commit immediately so the fragment's onCreate has inflated the XML before
			// the getPreference calls below, which would otherwise find nothing.
			getFragmentManager().executePendingTransactions();
		} else {
			addPreferencesFromResource(R.xml.preferences);
		}

		// The casts rely on the XML declaring these keys with these preference classes; a mismatch
		// fails here at startup.
		appSelector = (PreferenceScreen) getPreference("setting_screen_select_app_to_run");
		carSelector = (PreferenceScreen) getPreference("carImage");
		showWidget = getPreference("showWidget");
		
		
		pitchWarning = (SeekBarValuePreference) getPreference("pitchWarning");
		pitchAlarm = (SeekBarValuePreference) getPreference("pitchAlarm");
		rollWarning = (SeekBarValuePreference) getPreference("rollWarning");
		rollAlarm = (SeekBarValuePreference) getPreference("rollAlarm");

		// One listener serves all four sliders. Any of them changing marks the display for redraw
		// and re-checks both warning/alarm pairs.
		angleSettingListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				AppSettings.setRedrawFlag(true,getApplicationContext());
				calcZones();

				// Returning true lets the preference store the new value; false would reject it.
				return true;
			}
		};

		pitchWarning.setOnPreferenceChangeListener(angleSettingListener);
		pitchAlarm.setOnPreferenceChangeListener(angleSettingListener);
		rollWarning.setOnPreferenceChangeListener(angleSettingListener);
		rollAlarm.setOnPreferenceChangeListener(angleSettingListener);
		
		soundVolume = (SeekBarValuePreference) getPreference("soundVolume");
		soundVolume
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The slider delivers an Integer. It is stored before the sonar preview so
						// the test plays at the new volume.
						AppSettings.soundVolume = (Integer)newValue;
						soundAndVibration.playVolumeTest();
						return true;
					}
				});
		
		soundType = getPreference("soundType");
		setSoundTypeSummary();
		
		soundType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// List preferences deliver string values, so each is parsed; non-numeric text
				// would throw NumberFormatException.
				AppSettings.soundType = Integer.valueOf(newValue.toString());
				setSoundTypeSummary();
				
				// The samples are reloaded before the preview so it plays the newly chosen warning
				// and alarm.
				soundAndVibration.reloadSounds();
				
				soundAndVibration.playSoundExampleTest();
				return true;
			}
		});
		
		widgetOrientation = getPreference("widgetOrientation");
		setWidgetOrientationSummary();
		widgetOrientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				AppSettings.widgetOrientation = Integer.valueOf(newValue.toString());
				setWidgetOrientationSummary();
				return true;
			}
		});
		
		autoswitchMode = getPreference("autoswitchMode");
		setAutoswitchModeSummary();
		
		autoswitchMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.autoswitchMode = Integer.valueOf(newValue.toString());
				setAutoswitchModeSummary();
				return true;
			}
		});
		
		manualScreenOrientation = getPreference("manualScreenOrientation");
		setManualScreenOrientationSummary();
		manualScreenOrientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.manualScreenOrientation = Integer.valueOf(newValue.toString());
				setManualScreenOrientationSummary();
				return true;
			}
		});
		brightnessControl = (CheckBoxPreferenceClass)getPreference("brightnessControl");
		brightnessControl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.brightnessControl = Boolean.valueOf(newValue.toString());
				// The access is requested only when the box is being turned on under API 23+
				// without write access. Returning true keeps it checked, and onActivityResult
				// unchecks it if access is still missing.
				if(AppSettings.brightnessControl&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
					requestPermission();
					
				}
				
				return true;
			}
		});
		
		
		
	}

	


	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Settings are applied before runInCar and the car image are read below. reInit rebuilds
		// the sound pool that onStop released.
		AppSettings.applySettings(this);
		soundAndVibration.reInit();
		
		// An empty package name means no autorun app is set. A package that is no longer installed
		// raises NameNotFoundException, and both cases show the placeholder.
		if (AppSettings.runInCar.length()>0) {
			PackageManager pkManager = getPackageManager();
			try {
				ApplicationInfo ai = pkManager.getApplicationInfo(AppSettings.runInCar, 0);

				appSelector.setTitle(pkManager.getApplicationLabel(ai));
				
				// Preference icons are only set on API 11+.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					
					appSelector.setIcon(pkManager.getApplicationIcon(ai));
				} 
			} catch (PackageManager.NameNotFoundException e) {
				setEmptyAutorunApp();
			}
		} else {
			setEmptyAutorunApp();
		}

		// The car entry shows the chosen image's name, with its getPitch drawable as the icon.
		AppSettings.CarImage carImage = AppSettings.getCarImage();
		carSelector.setTitle(carImage.getName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			carSelector.setIcon(carImage.getPitch());
		}

	}

	@SuppressWarnings("deprecation")
	private void setEmptyAutorunApp() {
		appSelector.setTitle(getString(R.string.prefs_autorun_empty));
		// Context.getDrawable exists from API 21; before that the Resources variant is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			appSelector.setIcon(getDrawable(R.drawable.ic_bg_proc));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			appSelector.setIcon(getResources().getDrawable(R.drawable.ic_bg_proc));
		}
	}

	/**
	 * Releases the sound pool; onResume recreates it through reInit.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		soundAndVibration.freeResources();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

		}
	}

}
