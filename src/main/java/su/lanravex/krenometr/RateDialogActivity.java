/*
 * Shows the rate layout; its rate button opens the app's store page and then closes, and its close
 * button leaves as Back does.
 */
package su.lanravex.krenometr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

/**
 * Asks the user to rate the app; AppSettings.runRateOrDonateIfNeed opens it once.
 */
public class RateDialogActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_dialog);
    }

    public void onRate(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=su.lanravex.krenometr"));
        // A device with nothing to handle the store link throws here; the failure is only logged,
        // so the dialog still closes below.
        try
        {
            startActivity(intent);
        }
        catch (Exception e) {Log.e("Rate dialog", "Rate app", e);}
        finish();
    }

    public void onClose(View view)
    {
        super.onBackPressed();
    }
}
