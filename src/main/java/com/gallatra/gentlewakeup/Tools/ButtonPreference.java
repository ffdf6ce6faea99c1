/*
 * Preference row that shows a single button, using either a circular or a rounded button layout
 * chosen at construction. The text and click listener are stored once and applied on every bind,
 * with the same listener set on both the button and a surrounding padding view.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;

import com.gallatra.gentlewakeup.R;

public class ButtonPreference extends Preference {
    String mButtonText;
    View.OnClickListener mOnClickListener;

    public ButtonPreference(Context context, String buttonText, boolean circle, View.OnClickListener onClickListener) {
        super(context);
        mButtonText = buttonText;
        mOnClickListener = onClickListener;
        if (circle)
            setLayoutResource(R.layout.circle_button_layout);
        else
            setLayoutResource(R.layout.rounded_button_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The chosen layout must contain views with the ids addButton and addButtonPadding; if
        // either is absent, findViewById returns null and the calls below throw.
        Button button = (Button)view.findViewById(R.id.addButton);
        button.setText(mButtonText);

        View padding = view.findViewById(R.id.addButtonPadding);
        // Because the padding view gets the same listener, a tap just beside the button acts
        // exactly like a tap on it.
        padding.setOnClickListener(mOnClickListener);
        button.setOnClickListener(mOnClickListener);

    }
}
