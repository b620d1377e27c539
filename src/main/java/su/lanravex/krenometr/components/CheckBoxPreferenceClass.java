/*
 * Checkbox preference that swaps the standard checkbox graphic for R.drawable.checkbox each time
 * its row is bound, and lets code tick or untick that bound box.
 */
package su.lanravex.krenometr.components;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import su.lanravex.krenometr.R;

/**
 * Класс для настройки свойств CheckBox
 *
 */
public class CheckBoxPreferenceClass extends CheckBoxPreference {

    private CheckBox box = null;

    public CheckBoxPreferenceClass(Context context) {
        super(context);
    }

    public CheckBoxPreferenceClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceClass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        box = (CheckBox) view.findViewById(android.R.id.checkbox);
        box.setButtonDrawable(R.drawable.checkbox);
    }

    /**
     * Works only after a first bind has set box; it changes the widget alone, not the stored
     * preference value.
     */
    public void setCheckedState(boolean state) {
        box.setChecked(state);
    }

}
