package net.lantavik.android.preference;

import android.view.View;
import android.widget.SeekBar;

public interface SliderChangeListener {
    /**
     * progress goes from 0 to 1; view is the dialog's content view.
     */
    void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view);
    void onAbort();
}
