/*
 * Shows the help text, a string resource rendered as HTML, and onClick closes the screen through
 * the standard back handling.
 */
package su.lanravex.krenometr;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class TextHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_text_help);
		TextView textView = (TextView)findViewById(R.id.help_text);
		
		textView.setText(Html.fromHtml(getString(R.string.help_text)));
		
		
	}

	/**
	 * Public with a single View parameter, the signature a layout's android:onClick attribute
	 * requires.
	 */
	public void onClick(View view) {
		super.onBackPressed();

	}
}
