/*
 * Full-screen activity shown over the lock screen that plays a list of shows, each made of
 * sub-animations. On the window's first focus gain it initialises the current show. The show calls
 * onInitFinished, which starts sub-animation 0. Each onSubShowEnd then moves to the next
 * sub-animation, then to the next show, and finishes the activity after the last one. The
 * waitingForInit flag keeps taps and state saving away from a show that is still initialising. A
 * confirmed single tap clears the current sub-animation.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.PermissionProxy.AppCompatActivityWithPermissionProxy;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.WakeupShowWeather;

import java.util.ArrayList;

public class WakeupShow extends AppCompatActivityWithPermissionProxy
	implements WakeupShowCallback {

	final int textSize = 40;
	/**
	 * Both durations are passed unchanged to every showSubAnimation call.
	 */
	final int slideDuration = 3000;
	final int presentDuration = 5000;

	AppSettings appSettings;
	
	int mAnimationCounter; // not used now
    int mShowIndex;
	int mSubAnimationCounter; // not used now
    int mSubShowIndex;
	
	GestureDetector gestureDetector;
	ArrayList<WakeupShowImplementer> wakeupShow;
	SharedPreferences settings;
	boolean waitingForInit;
	
	float brightness;
	float animationTimeScale;

	/**
	 * Makes sure initShow runs only on the first focus gain, even if focus is lost and regained
	 * later.
	 */
	boolean windowsFocusCame;
	boolean weatherResponseCame;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Tools.debugLogger.addLog(this, "show", "onSaveInstanceState waitingForInit:" + waitingForInit);
		// While a show is still initialising it is not asked to clear anything.
		if (!waitingForInit) {
			WakeupShowImplementer wakeupShowImplementer =
					wakeupShow.get(mShowIndex);
			wakeupShowImplementer.clearSubAnimation();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		Tools.debugLogger.addLog(this, "show", "onCreate:");
		super.onCreate(savedInstanceState);
		waitingForInit = false;
		windowsFocusCame = false;
		weatherResponseCame = false;

		settings = Tools.getSettings(this);
		appSettings = (AppSettings)getIntent().getSerializableExtra("appSettings");
		// Falls back to appSettings.offAlpha when the intent has no brightness extra. The intent
		// must carry appSettings, or this line throws NullPointerException.
		brightness = getIntent().getFloatExtra("brightness", appSettings.offAlpha);


		// Keeps the screen on and lets the activity appear above, and dismiss, the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		final WakeupShow show = this;
		gestureDetector = new GestureDetector(this,
			new GestureDetector.SimpleOnGestureListener() {
				public boolean onSingleTapConfirmed(MotionEvent e) {
					Tools.debugLogger.addLog(show, "show", "onSingleTapConfirmed: waitingForInit:" + waitingForInit);
					boolean handled = false;
					if (!waitingForInit) {
						WakeupShowImplementer wakeupShowImplementer =
								wakeupShow.get(mShowIndex);
						wakeupShowImplementer.clearSubAnimation();
						handled = true;
					}
					return handled;
				}
			});

		wakeupShow = new ArrayList<WakeupShowImplementer>();
		wakeupShow.add(new WakeupShowWeather());
		mShowIndex = 0;
	}
	
	private void initShow() {
		Tools.debugLogger.addLog(this, "show", "initShow:");
		waitingForInit = true;
		WakeupShowImplementer wakeupShowImplementer =
				wakeupShow.get(mShowIndex);
		// This activity fills five of the arguments. The show must call onInitFinished when it is
		// ready, or playback never starts.
		wakeupShowImplementer.init(settings, this, this,
				this, appSettings, this, brightness);
	}
	
	// called by implementer
	public void onInitFinished() {
		Tools.debugLogger.addLog(this, "show", "onInitFinished:");
		waitingForInit = false;
		mSubShowIndex = 0;
		runShow();
	}
	
	public void runShow() {
		Tools.debugLogger.addLog(this, "show", "runShow:");
		WakeupShowImplementer wakeupShowImplementer =
				wakeupShow.get(mShowIndex);
		wakeupShowImplementer.showSubAnimation(mSubShowIndex, slideDuration, presentDuration);
	}
	
		// called by implementer
	public void onSubShowEnd() {
		Tools.debugLogger.addLog(this, "show", "onSubShowEnd:");
		WakeupShowImplementer wakeupShowImplementer =
					wakeupShow.get(mShowIndex);
		// With 3 sub-animations, indices 0 to 2 are played. After index 2, control moves to the
		// next show, or the activity finishes if there is none.
		if (mSubShowIndex < wakeupShowImplementer.numSubAnimations()-1) {
			mSubShowIndex++;
			runShow();
		} else {
			if (mShowIndex < wakeupShow.size() - 1) {
				mShowIndex++;
				// initShow sets waitingForInit again, and mSubShowIndex is reset to 0 in
				// onInitFinished.
				initShow();
			} else {
				finish();
			}
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Tools.debugLogger.addLog(this, "show", "onWindowFocusChanged: hasFocus:" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && (!windowsFocusCame)) {
			windowsFocusCame = true;
			initShow();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the gesture detector. The return value reports whether a single
        // tap was handled.
        return gestureDetector.onTouchEvent(event);
    }
}
