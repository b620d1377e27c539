/*
 * Runs as a foreground service that can float a tilt gauge over other apps and hands control to
 * the main activity when the tilt stays too large. On each start it reloads settings, rebuilds the
 * overlay and its controller, and starts the controller. The overlay's window parameters, position
 * fractions and rotation fields are shared by showWidget, applyRotation and the drag handler. A
 * double tap on the gauge opens the main activity. When the service is later destroyed after such
 * a hand-over, it broadcasts the last pitch and roll.
 */
package su.lanravex.krenometr;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import su.lanravex.krenometr.graphics.KrenometerController;
import su.lanravex.krenometr.graphics.KrenometerView;
import su.lanravex.krenometr.sensors.FloatValueDomen;
import su.lanravex.krenometr.settings.AppSettings;
import su.lanravex.krenometr.utils.NotificationUtil;

public class MonitoringServise extends Service implements SensorEventListener 
{
	private WindowManager windowManager;
	/**
	 * Set when the service hands over to the main activity; onDestroy then broadcasts the
	 * controller's last pitch and roll.
	 */
	private boolean isFromService = false;
	private Context context;
	private long checkChargeTime;
	private KrenometerView floatingView;
	/**
	 * Each sensor event adds the controller's latest angle to these buffers, and get() supplies
	 * the value that the thresholds are checked against.
	 */
	FloatValueDomen pitchBuffer = new FloatValueDomen();
	FloatValueDomen rollBuffer = new FloatValueDomen();
	DisplayMetrics displaymetrics = new DisplayMetrics();
	/**
	 * Shared by showWidget, applyRotation and the drag handler; the margins are fractions of the
	 * screen size, not pixels.
	 */
	private WindowManager.LayoutParams myParams = new LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.WRAP_CONTENT,
			LayoutParams.TYPE_PHONE, 
			LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
	/**
	 * Last seen display rotation (0 to 3); calculatedRotation is that minus
	 * AppSettings.orientation, and its parity decides whether width and height swap.
	 */
	int currentRotation = 0;
	int calculatedRotation = 0;
	/**
	 * Saved widget position fractions; which one goes to the horizontal margin depends on the
	 * parity of calculatedRotation.
	 */
	float posx = 0.5F;
	float posy = 0.5F;
	int width = 200;
	int height = 400;
	private boolean isWidget = false;
	private KrenometerController krenometerController;
	/**
	 * Time at which the tilt first passed the active threshold; 0 means it is not currently
	 * passed.
	 */
	private long warningLevelsOwerdriveTime;

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returns null, so clients cannot bind; the service only runs through start commands.
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		context = getApplicationContext();
		sendBroadcast(new Intent("su.lanravex.krenometer.fromCharge"));
		isFromService = false;
		warningLevelsOwerdriveTime = 0;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}
	
	/**
	 * Builds the controller and, if enabled, the overlay view sized from the screen's smaller
	 * side.
	 */
	private void showWidget()
	{
		// A controller with no view is still created, so onStartCommand and onDestroy can call
		// start, stop and the angle getters.
		if (!AppSettings.showWidget)
		{
			krenometerController = new KrenometerController(this,  null);
			return;
		}
		posx = AppSettings.widgetPosX;
		posy = AppSettings.widgetPosY;
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		// With a 1080x1920 screen and widgetSize 50, smallSide is 540, so orientation 2 gives
		// 540x270 and any other value gives 270x540.
		int smallSide = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels)*AppSettings.widgetSize/100;
		if (AppSettings.widgetOrientation == 2)
		{
			this.width = smallSide;
			this.height = smallSide/2;
		}
		else
		{
			this.width = smallSide/2;
			this.height = smallSide;
		}
		this.floatingView = new KrenometerView(this.getApplicationContext());
		this.floatingView.setWidgetMode();
		krenometerController = new KrenometerController(this, this.floatingView);
		myParams.gravity = Gravity.LEFT | Gravity.TOP;
		myParams.horizontalMargin = this.posx;
		myParams.verticalMargin = this.posy;
		myParams.height = this.height;
		myParams.width = this.width;
		try
		{
			windowManager.addView(this.floatingView, myParams);
			this.isWidget = true;
		}
		catch (SecurityException | WindowManager.BadTokenException e)
		{
			Log.d("MonitoringService", "OverAll widget disabled");
		}
		this.floatingView.setOnTouchListener(new View.OnTouchListener() {
			WindowManager.LayoutParams paramsT = myParams;
			private long touchStartTime = 0;
			private float initialX;
			private float initialY;
			private float initialTouchX;
			private float initialTouchY;
	 
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (!isWidget) return false;
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
						// a second tap within 200 ms opens the main activity
						long touchDuration = System.currentTimeMillis() - touchStartTime;
						touchStartTime = System.currentTimeMillis();
						if (touchStartTime != 0 && touchDuration <= 200)
						{
							krenometerController.getSoundAndVibration().vibrator.vibrate(200);
							startMainActivity(true);
							isFromService = true;
							removeWidget();
						}
						initialX = myParams.horizontalMargin;
						initialY = myParams.verticalMargin;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						// Drag offsets become screen fractions; moving 108 px on a 1080 px wide
						// screen gives 0.1.
						float diffX = (event.getRawX() - initialTouchX)/displaymetrics.widthPixels;
						float diffY = (event.getRawY() - initialTouchY)/displaymetrics.heightPixels;
				    	int multX = 1;
				    	int multY = 1;
				    	// margins are measured from the gravity corner, so the drag direction is flipped accordingly
				    	switch (myParams.gravity)
				    	{
				    		case (Gravity.LEFT | Gravity.TOP):
				    			multX = 1;
				    			multY = 1;
				    			break;
				    		case (Gravity.RIGHT | Gravity.TOP):
				    			multX = -1;
				    			multY = 1;
				    			break;
				    		case (Gravity.LEFT | Gravity.BOTTOM):
				    			multX = 1;
				    			multY = -1;
				    			break;
				    		case (Gravity.RIGHT | Gravity.BOTTOM):
				    			multX = -1;
				    			multY = -1;
				    			break;
				    	}
				    	myParams.horizontalMargin = initialX + multX*diffX;
				    	myParams.verticalMargin = initialY + multY*diffY;
						// The position is stored in the same rotation-dependent order that
						// applyRotation reads it back, so it survives a turn of the screen.
						if (Math.abs(calculatedRotation)%2 == 1)
						{
							posx = myParams.horizontalMargin;
							posy = myParams.verticalMargin;
						}
						else
						{
							posx = myParams.verticalMargin;
							posy = myParams.horizontalMargin;
						}
						windowManager.updateViewLayout(v, myParams);
						break;
				}
				return false;
			}
		});
		// Gravity, size and margins are only set for the current rotation here.
		currentRotation = windowManager.getDefaultDisplay().getRotation();
		applyRotation();
	}

	private void applyRotation() 
	{
		if (!this.isWidget) return;
		// For currentRotation 1 and orientation 0, scrRotate is 1, which is odd, so the saved
		// width and height swap and posx goes to the horizontal margin; for an even value the
		// margins swap instead.
		int scrRotate = currentRotation - AppSettings.orientation;
		calculatedRotation = scrRotate;
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		if (Math.abs(scrRotate)%2 == 1)
		{
			myParams.height = this.width;
			myParams.width = this.height;
			myParams.horizontalMargin = posx;
			myParams.verticalMargin = posy;
		}
		else
		{
			myParams.height = this.height;
			myParams.width = this.width;
			myParams.horizontalMargin = posy;
			myParams.verticalMargin = posx;
		}
		// The gravity corner turns with the display so the margins keep counting from the same
		// physical corner of the device.
		switch (currentRotation)
		{
			case 0:
				myParams.gravity = Gravity.LEFT | Gravity.TOP;
				break;
			case 1:
				myParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
			case 2:
				myParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				break;
			case 3:
				myParams.gravity = Gravity.RIGHT | Gravity.TOP;
				break;
		}
		floatingView.setScrRotation(scrRotate);
		windowManager.updateViewLayout(this.floatingView, myParams);
	}

	private void removeWidget() 
	{
		// Does nothing when no overlay is shown, so repeated calls leave the saved position
		// unchanged.
		if (!this.isWidget) return;
		windowManager.removeView(this.floatingView);
		// The position is saved only when the overlay is taken down.
		AppSettings.setWidgetPos(this.posx, this.posy, this.context);
		this.isWidget = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		AppSettings.loadSettings(this);
		startAsForeground();
		// Removing first keeps a repeated start from adding a second overlay, and the previous
		// controller is stopped before showWidget creates the one that start() needs.
		removeWidget();
		if (krenometerController != null) krenometerController.stop();
		showWidget();
		// Needs the controller that showWidget has just created.
		krenometerController.start();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		// Only after a hand-over to the main activity are the last angles broadcast.
		if (isFromService)
		{
			Intent broadcastIntent = new Intent("su.lanravex.krenometer.fromService");
			broadcastIntent.putExtra("su.lanravex.krenometer.fromService.pitch", krenometerController.getPitch());
			broadcastIntent.putExtra("su.lanravex.krenometer.fromService.roll", krenometerController.getRoll());
			sendBroadcast(broadcastIntent);
		}
		isFromService = false;
		krenometerController.stop();
		removeWidget();
		super.onDestroy();
	}
	
	private void startAsForeground()
	{
		// Runs in the foreground under notification id 1337, and the notification is marked so
		// that it cannot be cleared.
		Notification notification = NotificationUtil.getNotification(this);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent =   PendingIntent.getActivity(this, 0,  
			    notificationIntent, 0);
		notification.flags |= Notification.FLAG_NO_CLEAR;

		startForeground(1337, notification);
	}

	private void startMainActivity(boolean fromService) 
	{
		Intent mIntent = new Intent();
		mIntent.setClassName("su.lanravex.krenometr", "su.lanravex.krenometr.MainActivity");
		// NEW_TASK is required to start an activity from a service context.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		this.pitchBuffer.add(krenometerController.getPitch());
		this.rollBuffer.add(krenometerController.getRoll());
		long currentTime = System.currentTimeMillis();
		if (this.checkChargeTime < currentTime)
		{
			checkChargeTime = currentTime + 5000;
		}
		float roll = rollBuffer.get();
		// Java's % keeps the sign, so a roll of -350 gives 350 after abs and is then folded to 10.
		// Pitch is not folded, so a pitch of 350 stays 350.
		float absRoll = Math.abs(Math.round(roll - AppSettings.rollZero)%360);
		if (absRoll > 180) absRoll = 360 - absRoll;
		float pitch = pitchBuffer.get();
		float absPitch = Math.abs(Math.round(pitch - AppSettings.pitchZero)%360);
		// Both angles at exactly 0 are taken as no reading yet, so the timer and rotation checks
		// are skipped.
		if ((roll == 0) && (pitch == 0)) return;
		currentTime = System.currentTimeMillis();
		// Mode 2 compares against the warning levels and mode 1 against the alarm levels; any
		// other mode always resets the timer.
		if (AppSettings.autoswitchMode == 2 && (absRoll >= AppSettings.rollWarning || absPitch>=AppSettings.pitchWarning) ||
			AppSettings.autoswitchMode == 1 && (absRoll >= AppSettings.rollAlarm || absPitch>=AppSettings.pitchAlarm))
		{
			if (warningLevelsOwerdriveTime == 0) warningLevelsOwerdriveTime = currentTime; 
			// The hand-over happens only after the tilt has stayed past the threshold for
			// warningServiceDelay ms without a break.
			if (currentTime - warningLevelsOwerdriveTime >= AppSettings.warningServiceDelay) 
			{
				removeWidget();
				startMainActivity(true);
				isFromService = true;
			}
		}
		else
		{
			warningLevelsOwerdriveTime = 0;
		}
		// The display rotation is polled on every sensor event, and the overlay is laid out again
		// only when it changes.
		int orientation = windowManager.getDefaultDisplay().getRotation();
		if (currentRotation != orientation)
		{
			currentRotation = orientation;
			applyRotation();
			Log.d("asd", "" + currentRotation);
		}
	}

}
