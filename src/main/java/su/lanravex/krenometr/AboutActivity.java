/*
 * Shows the about screen with the launcher icon and an HTML-formatted about text, reapplies the
 * shared app settings on each resume, and offers one button that closes the screen and one that
 * opens the text help screen.
 */
package su.lanravex.krenometr;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import su.lanravex.krenometr.settings.AppSettings;

public class AboutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView imageView = (ImageView) findViewById(R.id.aboutImageView);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        TextView textView = (TextView) findViewById(R.id.about_text);
        // The string resource is parsed as HTML, so its markup is rendered as styled text rather
        // than shown as raw tags.
        textView.setText(Html.fromHtml(getString(R.string.about_text)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not only on creation, so settings changed on another screen apply
        // when the user comes back here.
        AppSettings.applySettings(this);
    }

    /**
     * Takes a View so the layout can bind it as a click handler; it returns to the previous screen
     * just as the back key does.
     */
    public void onClose(View view)
    {
        super.onBackPressed();
    }

    public void onHelp(View view)
    {
        Intent intent = new Intent();
        intent.setClass(this, TextHelpActivity.class);
        startActivity(intent);
    }
}
