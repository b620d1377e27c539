/*
 * Shows a full-screen help picture chosen by UI language and orientation, and closes when tapped.
 */
package su.lanravex.krenometr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import su.lanravex.krenometr.settings.AppSettings;

public class HelpScreenActivity extends Activity
{
    ImageView help_image;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);
        help_image = (ImageView) findViewById(R.id.help_image);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.applySettings(this);

        int helpPictureId;
        // ISO 639-2 gives a three-letter code, so Russian is matched as rus rather than ru.
        String language = getResources().getConfiguration().locale.getISO3Language();
        if ("rus".equalsIgnoreCase(language)) {
            // Chosen after applySettings on each resume; a Russian locale in landscape gives
            // help_l_ru, and any other language in portrait gives help_p_en.
            helpPictureId = AppSettings.isLandscape() ? R.drawable.help_l_ru : R.drawable.help_p_ru;
        } else {
            helpPictureId = AppSettings.isLandscape() ? R.drawable.help_l_en : R.drawable.help_p_en;
        }
        help_image.setImageResource(helpPictureId);
    }

    /**
     * A tap on the view bound to this handler returns to the previous screen.
     */
    public void onClick(View view)
    {
        super.onBackPressed();
    }
}
