/*
 * Shows a dialog with a seek bar for choosing an integer between the configured min and max, and
 * on OK saves it under the configured key. It then rewrites the volume ramp files with that value
 * as the offset and asks ExtinctionHelper to reboot. The constructor reads key, max, min and
 * default from the XML attributes; onBindDialogView turns the stored value into seek bar progress,
 * the listener shows the live value, and onDialogClosed writes it back.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenberen.asteroid.asteroidtweaker.helpers.ExtinctionHelper;

public class VolumeChangerSeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "Funky - SeekBarPreference";
    private int mMax = 100;
    private int mMin = 0;
    private int mDefault = 0;
    private String mKey;
    private TextView mValueTextView;
    private SeekBar mSeekView;
    private PreferenceManager mPrefs;

    public VolumeChangerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are matched by bare name, whatever their namespace; key is read as a string
        // resource reference and resolved through the context.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("key")) {
                mKey = context.getString(attrs.getAttributeResourceValue(i, 0));
                Log.i(TAG, "key:" + mKey);
            }
            if (attrs.getAttributeName(i).equals("max")) {
                mMax = attrs.getAttributeIntValue(i, 100);
                Log.i(TAG, "mMax:" + mMax);
            }
            if (attrs.getAttributeName(i).equals("min")) {
                mMin = attrs.getAttributeIntValue(i, 0);
                Log.i(TAG, "mMin:" + mMin);
            }
            if (attrs.getAttributeName(i).equals("default")) {
                mDefault = attrs.getAttributeIntValue(i, 0);
                Log.i(TAG, "mDefault:" + mDefault);
            }
        }

        setDialogLayoutResource(R.layout.seekbar_dialog2);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        mPrefs = new PreferenceManager(context);
    }

    @Override
    protected void onBindDialogView(View v) {
        Log.i(TAG, "onBindDialogView:" + v);
        super.onBindDialogView(v);
        mValueTextView = (TextView) v.findViewById(R.id.textView_value);

        mSeekView = getSeekBar(v);
        mSeekView.setOnSeekBarChangeListener(this);

        Log.i(TAG, "setmax:" + (mMax - mMin));
        // SeekBar progress starts at 0, so the range is shifted down by min; for min 10 and max 40
        // the bar gets max 30, a stored 25 becomes progress 15, and the text still shows 25.
        mSeekView.setMax(mMax - mMin);
        Log.i(TAG, "setProgress:" + (mPrefs.getInt(mKey, mDefault) - mMin));
        mSeekView.setProgress(mPrefs.getInt(mKey, mDefault) - mMin);
        mValueTextView.setText("" + (mSeekView.getProgress() + mMin));
    }

    protected static SeekBar getSeekBar(View dialogView) {
        return (SeekBar) dialogView.findViewById(R.id.seekbar);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue,
            boolean fromTouch) {
        Log.i(TAG, "progress:" + newValue);
        mValueTextView.setText("" + (mMin + newValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {}

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        Log.i(TAG, "onDialogClosed:" + positiveResult);
        if (positiveResult) {
            // Adds min back so the saved value is in the user's range, not in progress units.
            setValue(mSeekView.getProgress() + mMin);
        }
        super.onDialogClosed(positiveResult);
    }

    private void setValue(int value) {
        Log.i(TAG, "setValue:" + value);
        // commit() writes synchronously, so the value is stored before the ramp files are
        // rewritten and the reboot is requested.
        mPrefs.edit().putInt(mKey, value).commit();
        // The chosen value becomes the diff that VolumeRampChanger adds to every ramp entry.
        VolumeRampChanger.changeRamp(getContext(), value);
        ExtinctionHelper.reboot(getContext(), true, null);
    }
}
