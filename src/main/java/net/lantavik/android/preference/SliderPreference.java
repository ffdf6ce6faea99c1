package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that edits a fraction from 0 to 1 with a slider in a dialog. The value is not
 * persisted: the screens load it with setValue and store what the change listener receives.
 */
public class SliderPreference extends DialogPreference {

    // Steps of the seek bar; fine enough that percent summaries round to every whole value.
    protected static final int SEEKBAR_RESOLUTION = 1000;

    protected float mValue;
    protected int mSeekBarValue;

    /**
     * The dialog's content view, set anew each time the dialog opens, so a click listener (which
     * runs after the dialog is shown) can paint the preview on it.
     */
    public View view;

    /**
     * Told about every slider move and about a cancelled dialog; may stay null.
     */
    public SliderChangeListener sliderChangeListener;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        CharSequence summary = a.getText(R.styleable.SliderPreference_android_summary);
        a.recycle();
        if (summary != null) {
            setSummary(summary);
        }
        setDialogLayoutResource(R.layout.slider_preference_dialog);
        setPersistent(false);
    }

    /**
     * Values outside 0..1 are clamped, as the slider cannot show them.
     */
    public void setValue(float value) {
        mValue = Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected View onCreateDialogView() {
        view = super.onCreateDialogView();
        mSeekBarValue = Math.round(mValue * SEEKBAR_RESOLUTION);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(SEEKBAR_RESOLUTION);
        // Set before the listener, so opening the dialog does not report a move.
        seekBar.setProgress(mSeekBarValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSeekBarValue = progress;
                if (sliderChangeListener != null) {
                    sliderChangeListener.onProgressChanged(seekBar, (float) progress / SEEKBAR_RESOLUTION, fromUser, view);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The layout's message view has the app's own id, which the framework does not fill.
        TextView message = (TextView) view.findViewById(R.id.message);
        CharSequence text = getDialogMessage();
        message.setText(text);
        message.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            float newValue = (float) mSeekBarValue / SEEKBAR_RESOLUTION;
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        } else if (sliderChangeListener != null) {
            sliderChangeListener.onAbort();
        }
    }
}
