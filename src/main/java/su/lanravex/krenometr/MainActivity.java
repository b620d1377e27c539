/*
 * Main inclinometer screen: a KrenometerView is driven by a KrenometerController, touches are
 * routed to its volume area, its menu area or the main area, and a popup menu offers settings,
 * help, about, rate and exit. While the screen is visible, two broadcast receivers are registered:
 * one passes pitch and roll from the monitoring service into the controller and marks the screen
 * as service-opened, and the other closes the screen. onStop stops the controller, starts
 * MonitoringServise unless the startService flag was cleared, and unregisters both receivers. When
 * onSensorChanged is called, it launches the configured in-car app and closes a service-opened
 * screen after a quiet period.
 */
package su.lanravex.krenometr;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import su.lanravex.krenometr.graphics.KrenometerController;
import su.lanravex.krenometr.graphics.KrenometerView;
import su.lanravex.krenometr.settings.AppSettings;
import su.lanravex.krenometr.utils.ToastUtil;
import su.lanravex.krenometr.utils.VarUtil;

public class MainActivity extends AppCompatActivity implements SensorEventListener
{
	private static final int helpActivity = 1;

	public  void resizeBuffers()
	{
		krenometerController.resizeBuffers();
	}

	KrenometerView mainGraphics;
	PopupMenu popupMenu;

    /**
     * Ids of the popup menu items, matched in onMenuItem.
     */
    private static final int IDM_SETTINGS       = 101;
    private static final int IDM_HELP           = 102;
    private static final int IDM_RATE           = 103;
    private static final int IDM_ABOUT          = 104;
    private static final int IDM_TURN_OFF_ADS   = 105;
    private static final int IDM_EXIT           = 106;

    private PowerManager.WakeLock wake;
	private PowerManager powerManager;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // FLAG_HARDWARE_ACCELERATED exists only from API 11, so it is set only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.activity_main);
		mainGraphics = (KrenometerView) findViewById(R.id.main_view);
		// The controller is created before the touch listener and the menu, because both call into
		// it.
		krenometerController = new KrenometerController(this, mainGraphics);

		onTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any touch marks the screen as user-driven, which makes onSensorChanged reset its
				// auto-close timer until another service broadcast arrives.
				isFromServiceCalled = false;
				int action = event.getAction();
				// Raw coordinates are relative to the screen, not to the view.
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				if (action == MotionEvent.ACTION_DOWN)
				{
					if (mainGraphics.isVolumeButtonArea(x, y))
					{
						mainGraphics.setIsVolButton(true);
						krenometerController.getSoundAndVibration().onButtonTouch();
					}
					else if (mainGraphics.isMainMenuButtonArea(x, y))
					{
						krenometerController.getSoundAndVibration().onButtonTouch();
						popupMenu.show();
					}
					else
					{
						mainGraphics.setIsTouch(true);
						krenometerController.getSoundAndVibration().onMainActivityTouch();
					}
					// The press start is stored on the view so that ACTION_UP can measure how long
					// the press lasted.
					mainGraphics.setTouchTime(System.currentTimeMillis());
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					long time = System.currentTimeMillis() - mainGraphics.getTouchTime();

					if (mainGraphics.isVolumeButtonArea(x, y))
					{
						// Sound is toggled only for a press of at least 20 ms that is released
						// inside the volume area; a press from 1000 to 1015 gives 15 and leaves
						// the setting as it was, though the button sound still plays.
						if (time >= 20) {AppSettings.setNoSound(!AppSettings.noSound, MainActivity.this);}
						krenometerController.getSoundAndVibration().onButtonTouch();
					}

					// Every release clears all pressed states, wherever the finger lifts.
					mainGraphics.setIsTouch(false);
					mainGraphics.setIsSettingsButton(false);
					mainGraphics.setIsVolButton(false);
				}

				// Returning true consumes the gesture, so ACTION_UP is delivered to this listener
				// as well.
				return true;
			}
		};
		mainGraphics.setOnTouchListener(onTouchListener);

		Window window = getWindow();
		// Together these flags let the screen appear over the lock screen, turn the display on and
		// keep it on.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; onResume acquires it with a timeout.
		wake = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK + PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// The application context is kept for work that runs later from the handler and the
		// KillService thread.
		context = getApplicationContext();

		AppSettings.applySettings(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AppSettings.loadSettings(this);

        createPopupMenu();
	}

    /**
     * Rebuilds the popup menu from scratch and replaces the previous instance.
     */
    public void redrawDonateMenu()
    {
        createPopupMenu();
    }

	private void createPopupMenu()
	{
        popupMenu = new PopupMenu(this, findViewById(R.id.toolbar));
        createMenuItems(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                return onMenuItem(item);
            }
        });
    }

    @Override
    protected void onResume()
    {
		super.onResume();

        // The 10 second timeout releases the lock by itself, so no explicit release is needed.
        wake.acquire(10000);

		// isStoped starts true and is set by onStop, so receivers are registered and the
		// controller is started on the first resume and after each stop, but not again after a
		// mere pause.
		if (isStoped)
		{
			AppSettings.applySettings(this);
			invalidateOptionsMenu();

			registerReceiver(receiverService, new IntentFilter("su.lanravex.krenometer.fromService"));
			registerReceiver(receiverCharger, new IntentFilter("su.lanravex.krenometer.fromCharge"));
			krenometerController.start();

			// Zero means no in-car start is pending, so the monitoring service is stopped on a
			// background thread.
			if (AppSettings.timeStartedInCar == 0)
			{
				new Thread(new KillService()).start();
			}
		}

        isStoped = false;

		if (AppSettings.getFirstRun(this))
		{
			goToHelp();
		}

        // Marks the resume time; onSensorChanged waits 8 seconds from it before the rate or donate
        // check.
        timeFromLaunch = System.currentTimeMillis();
    }

	@Override
	protected void onStop()
	{
        // Set first so that the next onResume registers the receivers again.
        isStoped = true;
		krenometerController.stop();

		// The service starts only if both the AppSettings.startService option and this screen's
		// flag allow it; menu actions, exit and the charger broadcast clear the flag.
		if (startService && AppSettings.startService)
		{
			startService(new Intent(this, MonitoringServise.class));
		}

        // Reset so that the next stop starts the service again unless something clears the flag.
        startService = true;
        isFromServiceCalled = false;

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch lets onStop still reach super.onStop, though the second receiver
		// is skipped if the first call throws.
		try
		{
            unregisterReceiver(receiverService);
            unregisterReceiver(receiverCharger);
		}
		catch (Exception e)
		{
            Log.d("MainActivity_unregister", e.getMessage());
		}
		super.onStop();
	}

    public void goToAutoStartApp()
    {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Returns while input is blocked by the keyguard without clearing timeStartedInCar, so the
        // next sensor event tries again.
        if (myKM.inKeyguardRestrictedInputMode()) {return;}

		long timeNow = System.currentTimeMillis();
		long timeStartedInCar = AppSettings.timeStartedInCar;
		// Cleared before the checks, so each in-car start leads to at most one launch attempt.
		AppSettings.setTimeStartedInCar(0, this); //one time variable

		// Launches only if a package is set and the start was less than 10 seconds ago; a start at
		// 50000 with now at 58000 passes, and now at 61000 fails.
		if (AppSettings.runInCar.length() > 0 && timeStartedInCar + 10000 > timeNow && timeNow - timeStartedInCar > 0)
		{
            PackageManager packageManager = context.getPackageManager();
            try
            {
                String str_package = AppSettings.runInCar;
                // Throws NameNotFoundException if the package is not installed; the catch below
                // skips the launch.
                packageManager.getApplicationInfo(str_package, 0);
                Intent appStartIntent = packageManager.getLaunchIntentForPackage(str_package);
                if (null != appStartIntent)
                {
                    // CLEAR_TASK together with NEW_TASK starts the app in a fresh task.
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appStartIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }

		// Posted whether or not a launch happened.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {AppSettings.runRateOrDonateIfNeed(context);}
		}, 1000);
    }

    private void goToHelp()
	{
		Intent intent = new Intent();
		intent.setClass(this, HelpScreenActivity.class);
		startActivityForResult(intent, helpActivity);
	}

    private void createMenuItems(Menu menu)
	{
        menu.add(0, IDM_SETTINGS,       0,  R.string.main_menu_settings);
        menu.add(0, IDM_HELP,           0,  R.string.main_menu_help);
        menu.add(0, IDM_ABOUT,          0,  R.string.main_menu_about);
        menu.add(0, IDM_RATE,           0,  R.string.main_menu_rate);
        menu.add(0, IDM_EXIT,           0,  R.string.main_menu_exit);
	}

	/**
	 * Known ids return true; any other id falls through to onOptionsItemSelected.
	 */
	private boolean onMenuItem(MenuItem item)
	{
        switch (item.getItemId())
		{
            case IDM_SETTINGS:
                {
					// Cleared so that the stop caused by opening settings does not start the
					// monitoring service.
					startService = false;
                    Intent intent = new Intent();
                    intent.setClass(this, Prefs.class);
                    startActivity(intent);
                } return true;
            case IDM_HELP:
                {
                    goToHelp();
                } return true;
            case IDM_RATE:
                {
					startService = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
					// If nothing handles the market URI, startActivity throws
					// ActivityNotFoundException, which is caught and logged.
					intent.setData(Uri.parse("market://details?id=su.lanravex.krenometr"));
					try
					{
						startActivity(intent);
					}
					catch (Exception e) {Log.e("Main rate app", "Rate app", e);}
                } return true;
            case IDM_ABOUT:
				{
					startService = false;
					Intent intent = new Intent();
					intent.setClass(this, AboutActivity.class);
					startActivity(intent);
				} return true;
            case IDM_TURN_OFF_ADS: return true;
            case IDM_EXIT:
                {
                    exit();
                } return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key counts as user interaction and ends auto-close, as a touch does.
        if (keyCode == KeyEvent.KEYCODE_MENU) {isFromServiceCalled = false;}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            popupMenu.show();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed()
	{
		isFromServiceCalled = false;
		// A second press within 2 seconds exits; a press at 10000 shows the toast, and a press at
		// 11500 exits because 12000 > 11500.
		if (back_pressed + 2000 > System.currentTimeMillis()) {exit();}
		else {ToastUtil.showShortCenter(this, this.getString(R.string.main_exit));}
		back_pressed = System.currentTimeMillis();
	}

    private void exit()
	{
		startService = false;

        try
		{
			// Calls the base back handling directly, bypassing the double-press check above.
			super.onBackPressed();
		}
		catch (Exception e)
		{
            Log.d("MainActivity_exit", e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private BroadcastReceiver receiverService = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            // Marks the screen as service-driven, which enables auto-close; missing extras default
            // to 0.
            isFromServiceCalled = true;
			krenometerController.setPitchAndRoll(intent.getFloatExtra("su.lanravex.krenometer.fromService.pitch", 0),
												 intent.getFloatExtra("su.lanravex.krenometer.fromService.roll", 0));
		}
	};
	
	private BroadcastReceiver receiverCharger = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The charger broadcast closes the screen without starting the service.
			startService = false;
			exit();
		}
	};
    
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // In-car start: repeated until the keyguard lets the autorun app start.
        if (AppSettings.timeStartedInCar != 0) {goToAutoStartApp();}

        // The auto-close timer starts at the first event and restarts on every event in a warning
        // zone; with a delay of 5000, leaving the zone at 10000 closes the screen on the first
        // event after 15000.
        if (isFromServiceCalled)
        {
            long currentTime = System.currentTimeMillis();
            if (runTime == 0) {runTime = currentTime;}

            if (krenometerController.isInPitchWarningZone() || krenometerController.isInRollWarningZone())
            {
                runTime = currentTime;
            }
            else if (currentTime - runTime > AppSettings.autoCloseMainActivityDelay)
            {
                super.onBackPressed();
            }
        }
        else
        {
            // A user-driven screen resets the timer, so a later service broadcast starts counting
            // afresh.
            runTime = 0;
        }

        // Checked on each sensor event, so once 8 seconds have passed the check is posted on every
        // event that meets the condition.
        if (timeFromLaunch != 0 && !isFromServiceCalled && System.currentTimeMillis() - timeFromLaunch >= 8000)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AppSettings.runRateOrDonateIfNeed(context);
                }
            }, 100);
        }
    }

	public float getPitch()
	{
		return krenometerController.getPitch();
	}
    
    public float getRoll()
    {
    	return krenometerController.getRoll();
	}

    /**
     * volatile, so a read sees the latest write from any thread.
     */
    private volatile boolean isFromServiceCalled = false;
    /**
     * Zero means the auto-close timer has not started.
     */
    private long runTime = 0;
    /**
     * Time of the last back press, used for the 2 second exit window.
     */
    private long back_pressed = 0;
    private boolean startService = true;
    private boolean isStoped = true;
    private long timeFromLaunch = 0;
    private View.OnTouchListener onTouchListener;
    private Handler mHandler = new Handler();
	private KrenometerController krenometerController;

	/**
	 * Waits through VarUtil.sleep(5), then stops the monitoring service through the application
	 * context.
	 */
	public class KillService implements Runnable
	{
		public void run()
		{
			VarUtil.sleep(5);
			stopService(new Intent(context, MonitoringServise.class));
		}
	}
}
