package com.torvolor.otter;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Display Preference Helper
 */
public class DisplayPrefHelper
    implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    // class variables
    private static final String TAG = DisplayPrefHelper.class.getSimpleName();

    // data members        
    private Context mContext;
    /**
     * Singleton: the first caller's context is kept for the life of the process, and context
     * arguments on later calls are ignored.
     */
    private static DisplayPrefHelper mInst;

    private SeekBar mSeekBar;
    private boolean mAutomaticAvailable;

    private int mOldBrightness;
    private int mOldAutomatic;
    private boolean mBrightnessModeNotFound = false;

    /**
     * Constructor
     * @param context caller's context
     */
    private DisplayPrefHelper(Context context) {
        mContext = context;
        // Framework boolean resource telling whether automatic brightness is available
        mAutomaticAvailable = mContext.getResources().getBoolean(17629189);
    }

    /**
     * Returns singleton instance of helper
     * @param context caller's context
     */
    public static DisplayPrefHelper getInstance(Context context) {
        if (mInst == null) {
            mInst = new DisplayPrefHelper(context);
        }
        return mInst;
    }

    /**
     * Initializes UI fields
     * @param rootView Parent view that will contain referenced views
     */
    public void initViews(View rootView) {
        mSeekBar = (SeekBar)rootView.findViewById(R.id.seek_brightness);
        // Progress runs 0..240 with an offset of 15, so brightness spans 15..255 (progress 0 gives
        // 15, progress 240 gives 255).
        mSeekBar.setMax(240);

        try {
            mOldBrightness = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException snfe) {
            // Falls back to full brightness (progress 240) when the setting is missing.
            mOldBrightness = 255;
        }
        mSeekBar.setProgress(mOldBrightness - 15);
        mSeekBar.setOnSeekBarChangeListener(this);

        try {
            mOldAutomatic = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            mBrightnessModeNotFound = false;
        } catch (Settings.SettingNotFoundException snfe) {
            mBrightnessModeNotFound = true;
        }
        // The automatic checkbox shows only where the device offers automatic brightness.
        CheckBox automatic = (CheckBox)rootView.findViewById(R.id.automatic_brightness);
        automatic.setVisibility(mAutomaticAvailable ? View.VISIBLE : View.GONE);
        automatic.setOnCheckedChangeListener(this);
        automatic.setChecked(mOldAutomatic == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * Called when view is closing
     */
    public void onViewClosed() {
        if (mAutomaticAvailable) {
            setMode(mOldAutomatic);
        }
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, mSeekBar.getProgress() + 15);
        if (!mAutomaticAvailable || mBrightnessModeNotFound) {
            setBrightness(mSeekBar.getProgress() + 15);
        }
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only changes the live backlight while dragging; the stored setting is written in
        // onStopTrackingTouch.
        setBrightness(progress + 15);
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(SeekBar)
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(SeekBar)
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Persists once per drag, when the touch ends.
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, mSeekBar.getProgress() + 15);
    }

    /**
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(CompoundButton, boolean)
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mOldAutomatic = isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        setMode(mOldAutomatic);
        // When automatic is switched off, the slider value is pushed to the backlight right away.
        if (!isChecked) {
            setBrightness(mSeekBar.getProgress() + 15);
        }
    }

    /**
     * Transforms a value for use in calling PowerManager's setBacklightBrightness
     * @param brightness The brightness value in the range of 0-255
     * @return mapped The brightness value in the range of 0-255
     */
    private int transform(int brightness) {
        // Transform parameters for the polynomial transform function used to
        // convert brightness values
        // for the backlight. The values are used to create a cubic function
        // of the form
        //      y = ax^3 + bx^2 + cx + d
        final double a = 0.000125;
        final double b = -0.003475;
        final double c = 0.0909;
        final double d = 1.0;
        
        // Normalize brightness value
        double tempBrightness = brightness / 2.55; // this now is on a scale of 0-100
        
        // Set brightness levels using normalized value
        return (int) ((a * Math.pow(tempBrightness, 3) + b * Math.pow(tempBrightness, 2) + c
                * tempBrightness + d) * 2.55);
    }

    /**
     * Sets value of screen brightness
     * @param brightness The brightness value in the range of 0-255
     */
    private void setBrightness(int brightness) {
        int mapped = transform(brightness);

        try {
            // Any failure reaching the power service is logged and swallowed, so the UI keeps
            // working.
            PowerManager pm = (PowerManager )mContext.getSystemService( Context.POWER_SERVICE );
            if (pm != null) {
                ((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE))
                        .setTemporaryBrightness(Display.DEFAULT_DISPLAY, mapped / 255f);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Sets brightness mode using any of the following constants:
     * 
     * SCREEN_BRIGHTNESS_MODE_MANUAL<br/>
     * SCREEN_BRIGHTNESS_MODE_AUTOMATIC<br/>
     * 
     * @param mode New brightness mode
     */
    private void setMode(int mode) {
        // The slider is hidden in automatic mode. The mode is stored in system settings either
        // way.
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            mSeekBar.setVisibility(View.GONE);
        } else {
            mSeekBar.setVisibility(View.VISIBLE);
        }
        Settings.System.putInt(
                mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                mode);
    }
    
}
