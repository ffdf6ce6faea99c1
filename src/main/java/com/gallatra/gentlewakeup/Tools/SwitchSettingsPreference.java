/*
 * Switch preference that passes row taps to an external settings listener instead of toggling
 * itself, and gives its embedded switch a fixed size when bound. onBindView finds the first Switch
 * in the row's view tree by depth-first search. It then measures the row and the switch without
 * constraints and pins the switch to the larger of the measured sizes. Callers can attach an
 * AlarmSettings object to the public field.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Switch;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

public class SwitchSettingsPreference extends SwitchPreference {

    public SwitchSettingsPreference(Context context) {
        super(context);
    }

    public SwitchSettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchSettingsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlarmSettings alarmSettings;

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The cast assumes the row's root view is a ViewGroup; any other root throws
        // ClassCastException.
        Switch theSwitch = findSwitchInChildviews((ViewGroup)view);
        if (theSwitch != null) {

            // Setting a click listener also makes the switch clickable, so taps on the switch go
            // to the switch and not to the row's onClick.
            theSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("click", "onClick: ");
                }
            });

            // Passing the bare UNSPECIFIED mode as the spec asks for each view's natural,
            // unconstrained size.
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            theSwitch.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            height = Math.max(height, theSwitch.getMeasuredHeight());
            // The width is at least 1.5 times the height, using integer division: a height of 61
            // gives 183/2 = 91, unless the switch itself measured wider.
            width = Math.max(height*3/2, theSwitch.getMeasuredWidth());

            Log.d("", "onBindView: "+width+" "+height);

            // Equal minimum and maximum values fix the switch at exactly width by height.
            theSwitch.setMinWidth(width);
            theSwitch.setMaxWidth(width);
            theSwitch.setMinHeight(height);
            theSwitch.setMaxHeight(height);
        }
    }

    /**
     * Searches children in order and goes depth-first into nested groups. Returns the first Switch
     * found, or null if there is none.
     */
    private Switch findSwitchInChildviews(ViewGroup view) {
        Switch theSwitch;
        for (int i=0; i < view.getChildCount(); i++) {
            View thisChildview = view.getChildAt(i);
            if (thisChildview instanceof Switch) {
                return (Switch)thisChildview;
            } else if (thisChildview instanceof ViewGroup) {
                theSwitch = findSwitchInChildviews((ViewGroup)thisChildview);
                if (theSwitch != null)
                    return theSwitch;
            }
        }
        return null;
    }

    /**
     * Receives the preference whose row was tapped, so one listener can serve several preferences.
     */
    public interface OnSettingsListener {
        void onSettingsClick(SwitchSettingsPreference caller);
    }

    public OnSettingsListener onSettingsListener;

    /**
     * Does not call super, so a row tap never changes the stored value. It only notifies
     * onSettingsListener, if one is set.
     */
    @Override
    protected void onClick() {
        if (onSettingsListener != null)
            onSettingsListener.onSettingsClick(this);
    }
}
