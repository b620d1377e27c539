/*
 * Integer preference shown as a slider with a text label of the value plus an optional postfix
 * string. Range, inverted flag and defValue come from res-auto attributes, and progress from 0 to
 * max minus min maps to the value as value minus min, or max minus value when inverted. While a
 * finger drags, the label follows each step, but the value is persisted and sent to the change
 * listener once, on release. Changes made through setValue are shown but not saved until save is
 * called, and setMinValue lets code narrow the range once the view exists.
 */
package su.lanravex.krenometr.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import su.lanravex.krenometr.R;

/**
 * Preference ползунок с удавлением стандартного значения
 */
public class SeekBarValuePreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res-auto";
    private static final String ATTR_MIN_VALUE = "minValue";
    private static final String ATTR_MAX_VALUE = "maxValue";
    private static final String ATTR_INVERTED = "inverted";
    private static final String ATTR_DEFAULT_VALUE = "defValue";
    private static final String ATTR_POSTFIX = "postfix";

    private SeekBar seekBar;
    private TextView valueView;
    private int mMinValue;
    private int mMaxValue;
    private boolean inverted = false;
    private String postfix = "";
    private int mCurrentValue;
    private int mDefaultValue;
    private boolean useDefault = true;
    /**
     * True only between touch start and stop, so a drag is saved once, when the finger lifts.
     */
    private boolean start = false;
    private Context context;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarValuePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public SeekBarValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SeekBarValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, 0);
        mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, 100);
        inverted = attrs.getAttributeBooleanValue(PREFERENCE_NS, ATTR_INVERTED, false);
        mDefaultValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_DEFAULT_VALUE, 0);
        int postfixResId = attrs.getAttributeResourceValue(PREFERENCE_NS, ATTR_POSTFIX, 0);
        // postfix must be a string resource reference; without one the label reads the number
        // followed by a single space.
        postfix = (postfixResId == 0) ? "" : context.getString(postfixResId);
    }

    private void displayValue() {
        if (valueView != null) valueView.setText(mCurrentValue + " " + postfix);
    }

    /**
     * Returns the value in memory, which during a drag already differs from the stored one until
     * the finger lifts.
     */
    public int getValue() {
        return mCurrentValue;
    }

    public void setMinValue(int value) {
        mMinValue = value;
        // Requires the view to exist, because seekBar is used without a null check. A current
        // value below the new minimum is raised to it and persisted; otherwise the thumb is moved
        // to the value's place on the new range.
        seekBar.setMax(mMaxValue - mMinValue);
        // Example: raising the minimum to 20 with a current value of 15 sets and stores 20,
        // without telling the change listener.
        if (mCurrentValue < value) {
            setValue(value);
            save();
        } else {
            setValue(mCurrentValue);
        }
    }

    /**
     * Persists only; unlike a finished drag it does not call the change listener.
     */
    public void save() {
        this.persistInt(this.mCurrentValue);
    }

    /**
     * Updates the field, label and thumb but stores nothing, so callers that need the value kept
     * must call save.
     */
    public void setValue(int value) {
        useDefault = false;
        mCurrentValue = value;
        displayValue();
        if (seekBar != null) {
            if (inverted) {
                seekBar.setProgress(mMaxValue - mCurrentValue);
            } else {
                seekBar.setProgress(mCurrentValue - mMinValue);
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.seek_bar_value_pref, parent, false);
        seekBar = (SeekBar) layout.findViewById(R.id.setting_seekbar);
        // valueView is set before setValue below, so the first label already shows the starting
        // value.
        valueView = (TextView) layout.findViewById(R.id.setting_value);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(mMaxValue - mMinValue);
        // defValue is shown only while no value has been set; onSetInitialValue and setValue both
        // clear useDefault.
        setValue(useDefault ? mDefaultValue : mCurrentValue);
        return layout;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        useDefault = false;
        if (restorePersistedValue) {
            // Reads the stored value, falling back to mCurrentValue, and writes it back; neither
            // branch notifies the change listener.
            setValue(getPersistedInt(mCurrentValue));
            save();
        } else {
            setValue((Integer) defaultValue);
            save();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores progress changes from setValue; a user drag updates the value and the label, and
        // a key step is also saved at once, as a drag is when it stops.
        if (!start && !fromUser) return;
        // Example with a range of 0 to 100 inverted: progress 30 gives 70; not inverted it gives
        // 30.
        if (inverted) {
            mCurrentValue = mMaxValue - progress;
        } else {
            mCurrentValue = mMinValue + progress;
        }
        displayValue();
        if (!start) onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        start = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Persists before the listener is called, so the value is stored by the time it runs;
        // start is cleared last, after which non-user progress changes are ignored again.
        save();
        useDefault = false;

        final OnPreferenceChangeListener preferenceListener = super.getOnPreferenceChangeListener();
        if (preferenceListener != null) {
            preferenceListener.onPreferenceChange(this, mCurrentValue);
        }
        start = false;
    }

}
