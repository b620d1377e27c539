/*
 * Runs under Robolectric as one JUnit method: it sets up a rotation sensor, launches the activity,
 * tilts, renders the decor view to a bitmap and writes it out as a PNG.
 */
package su.lanravex.krenometr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the host's part of starting the app (README). It starts the launcher's activity as
 * the manifest declares it, gives the device one tilt and saves the window as
 * target/krenometr.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Sensor sensor = Host.addRotationSensor();
        Activity activity = Host.launch().get();

        Host.tilt(sensor, 17, -9);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Host.draw(window);
        // The path is resolved against the working directory, and the target folder must already
        // exist, or FileOutputStream throws FileNotFoundException.
        File file = new File(System.getProperty("user.dir"), "target/krenometr.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", window saved to " + file);
    }
}
