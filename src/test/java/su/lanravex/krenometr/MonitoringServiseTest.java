/*
 * Drives the monitoring service through Robolectric: leaving the main screen must start it, and
 * the tests then check its foreground notification, its single sensor listener, the floating gauge
 * it adds to the window manager, and how it hands control back to the main screen. Every test
 * enters through leaveMainScreen, since the service is built only from the start intent that
 * stopping the main screen leaves behind. widget() finds the gauge among the window manager's
 * views. Preferences are written before the service starts so that it reads them on creation.
 */
package su.lanravex.krenometr;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import su.lanravex.krenometr.graphics.KrenometerView;
import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiseTest {
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
        // Written before any screen is built, so every launch in these tests reads isFirstRun as
        // false.
        Host.prefs().edit().putBoolean("isFirstRun", false).commit();
        sensor = Host.addRotationSensor();
    }

    /** Leaves the main screen and lets the system start the service it asks for. */
    private ServiceController<MonitoringServise> leaveMainScreen() throws Exception {
        // The pause and stop of the main screen must queue a start request; the assertion below
        // fails if that request is missing or names another class.
        Host.launch().pause().stop();
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(MonitoringServise.class.getName(), intent.getComponent().getClassName());
        // Start id 1 is used here, so the later startCommand with id 2 counts as a repeated start
        // of the same service.
        return Robolectric.buildService(MonitoringServise.class, intent).create().startCommand(0, 1);
    }

    private static KrenometerView widget() {
        WindowManager windowManager = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        // The cast holds only while the window manager is shadowed by ShadowWindowManagerImpl or a
        // subclass; the first KrenometerView found is returned, and null when the service added
        // none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof KrenometerView) return (KrenometerView) view;
        }
        return null;
    }

    @Test
    public void leavingStartsTheServiceWithADraggableWidgetThatOpensTheMainScreen() throws Exception {
        // The service reads these settings when it creates the widget; the assertions below expect
        // size 50 with orientation "2" to give a 160 by 80 window.
        Host.prefs().edit().putInt("widgetSize", 50).putString("widgetOrientation", "2").commit();
        ServiceController<MonitoringServise> service = leaveMainScreen();
        // A second start keeps one watcher.
        service.startCommand(0, 2);
        // Exactly one listener after two start commands means a repeated start must not register
        // the sensor again.
        assertEquals(1, shadowOf(Host.sensorManager()).getListeners().size());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Host.app().getString(R.string.service_title), shadowOf(notification).getContentText());

        KrenometerView widget = widget();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        assertEquals(160, params.width);
        assertEquals(80, params.height);

        // A press at (100, 100) followed by a move of 32 right and 94 down must leave margins of
        // 0.6 and 0.7; floats are compared with a 0.001 tolerance.
        Host.touch(widget, MotionEvent.ACTION_DOWN, 100, 100);
        Host.touch(widget, MotionEvent.ACTION_MOVE, 100 + 32, 100 + 94);
        assertEquals(0.6f, params.horizontalMargin, 0.001f);
        assertEquals(0.7f, params.verticalMargin, 0.001f);

        Thread.sleep(250);
        // Two presses at the drag's end point with no move between them must start the main screen
        // and remove the widget, so widget() returns null afterwards.
        Host.touch(widget, MotionEvent.ACTION_DOWN, 132, 194);
        Host.touch(widget, MotionEvent.ACTION_DOWN, 132, 194);
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(widget());

        // The main screen stops the service; the next one puts the widget where it was dragged.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // After a 200 ms wait the application shadow must hold a stop request for
        // MonitoringServise, sent by the main screen built above.
        Thread.sleep(200);
        assertEquals(MonitoringServise.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // The old controller is destroyed before the service starts again, so the new widget's
        // margins can only come from the stored drag result, 0.6 and 0.7.
        service.destroy();
        leaveMainScreen();
        params = (WindowManager.LayoutParams) widget().getLayoutParams();
        assertEquals(0.6f, params.horizontalMargin, 0.001f);
        assertEquals(0.7f, params.verticalMargin, 0.001f);
    }

    @Test
    public void tiltHeldPastAlarmOpensTheMainScreenWhichClosesBackInGreen() throws Exception {
        // No widget here, so the test watches only activity starts; valCount 1 and a 200 ms auto
        // close delay are the values the main screen later uses.
        Host.prefs().edit().putString("autoswitchMode", "1").putBoolean("showWidget", false)
                .putInt("valCount", 1).putLong("autoCloseMainActivityDelay", 200).commit();
        // Static field set after resetSettings in setUp, so the 100 ms delay lasts only until the
        // next test resets it.
        AppSettings.warningServiceDelay = 100;
        ServiceController<MonitoringServise> service = leaveMainScreen();

        // Each angle is sent twice; at 35 no activity starts, at 50 the main screen does.
        Host.tilt(sensor, 3, 35);
        Host.tilt(sensor, 3, 35);
        assertNull("35 is past the warning only", shadowOf(Host.app()).getNextStartedActivity());
        Host.tilt(sensor, 3, 50);
        Host.tilt(sensor, 3, 50);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // The main screen built from that intent must report a roll of 50 within 0.5 once the
        // looper has run its pending work.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        service.destroy();
        Host.idle(0);
        assertEquals(50, main.get().getRoll(), 0.5);

        KrenometerView view = main.get().findViewById(R.id.main_view);
        // After the tilt returns to 3, one reading and a draw leave the main screen open; it is
        // finishing only after two more readings.
        Host.draw(view);
        Host.tilt(sensor, 3, 3);
        Host.draw(view);
        assertFalse(main.get().isFinishing());
        Host.tilt(sensor, 3, 3);
        Host.tilt(sensor, 3, 3);
        assertTrue(main.get().isFinishing());
    }

    /** A device where the app may not draw over other apps: it refuses their windows. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class NoOverlayWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only TYPE_PHONE windows are refused, with the exception Android uses for a refused
            // window; every other type is added by the parent shadow.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_PHONE) {
                throw new WindowManager.BadTokenException("permission denied for window type 2002");
            }
            super.addView(view, params);
        }
    }

    /**
     * With the overlay refused, the service must still keep one sensor listener and show no
     * widget, so a failed widget add must not stop the watching.
     */
    @Test
    @Config(shadows = NoOverlayWindowManager.class)
    public void withoutOverlayPermissionTheServiceWatchesWithoutAWidget() throws Exception {
        ServiceController<MonitoringServise> service = leaveMainScreen();
        assertNull(widget());
        assertEquals(1, shadowOf(Host.sensorManager()).getListeners().size());
        service.destroy();
    }
}
