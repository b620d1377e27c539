/*
 * Integer preference edited with a slider whose range, inverted flag and starting value come from
 * res-auto attributes. Progress runs from 0 to max minus min and maps to the value as value minus
 * min, or as max minus value when inverted. The value is persisted and handed to the change
 * listener only when the initial value is set and when a drag stops; positions passed during a
 * drag are not applied. Until a value is set, a freshly built view shows defValue.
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

import su.lanravex.krenometr.R;

/**
 * Preference ползунок с удавлением стандартного значения
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res-auto";
    private static final String ATTR_MIN_VALUE = "minValue";
    private static final String ATTR_MAX_VALUE = "maxValue";
    private static final String ATTR_INVERTED = "inverted";
    private static final String ATTR_DEFAULT_VALUE = "defValue";

    private SeekBar seekBar;
    private int mMinValue;
    private int mMaxValue;
    private boolean inverted = false;
    private int mCurrentValue;
    private int mDefaultValue;
    private boolean useDefault = true;
    private Context context;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Missing attributes fall back to a range of 0 to 100, not inverted, with defValue 0.
        mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, 0);
        mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, 100);
        inverted = attrs.getAttributeBooleanValue(PREFERENCE_NS, ATTR_INVERTED, false);
        mDefaultValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_DEFAULT_VALUE, 0);
    }

    /**
     * Example with min 10 and max 50: value 20 puts the thumb at progress 10, or at 30 when
     * inverted. Before the view exists only the field is set.
     */
    private void setValue(int value) {
        useDefault = false;
        mCurrentValue = value;
        if (seekBar != null) {
            if (inverted) {
                seekBar.setProgress(mMaxValue - mCurrentValue);
            } else {
                seekBar.setProgress(mCurrentValue - mMinValue);
            }
        }
    }


    private void persistCurrent() {
        this.persistInt(this.mCurrentValue);
        // The listener's return value is ignored, so it is told of a value already saved and
        // cannot refuse it.
        final OnPreferenceChangeListener preferenceListener = super.getOnPreferenceChangeListener();
        if (preferenceListener != null) {
            preferenceListener.onPreferenceChange(this, mCurrentValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.seek_bar_pref, parent, false);
        seekBar = (SeekBar) layout.findViewById(R.id.setting_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // A range of 10 to 50 gives a bar of 0 to 40.
        seekBar.setMax(mMaxValue - mMinValue);
        // When onSetInitialValue ran first it cleared useDefault, so the restored value is shown
        // instead of defValue.
        setValue(useDefault ? mDefaultValue : mCurrentValue);

        return layout;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        useDefault = false;
        if (restorePersistedValue) {
            // The stored value is read, falling back to mCurrentValue, and written back at once,
            // which also notifies the listener.
            setValue(getPersistedInt(mCurrentValue));
            persistCurrent();
        } else {
            setValue((Integer) defaultValue);
            persistCurrent();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reverses the mapping: with 10 to 50 inverted, progress 30 gives 20; not inverted it
        // gives 40.
        if (inverted) {
            mCurrentValue = mMaxValue - seekBar.getProgress();
        } else {
            mCurrentValue = mMinValue + seekBar.getProgress();
        }
        useDefault = false;
        persistCurrent();
    }

}
