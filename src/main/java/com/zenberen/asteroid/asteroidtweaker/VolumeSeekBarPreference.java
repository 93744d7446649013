/*
 * A dialog preference that edits one integer setting with a seek bar. XML attributes give its key,
 * maximum and default. The dialog shows the stored value and updates the label as the thumb moves.
 * Pressing OK, and nothing else, writes the final position back through the project's
 * PreferenceManager.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolumeSeekBarPreference extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "Funky - SeekBarPreference";

	private TextView mValueTextView;
	private TextView mMaxTextView;
	private SeekBar mSeekView;

	private int mMax = 100;
	private int mDefault = 0;

    private PreferenceManager mPrefs;
    private String mKey;

	public VolumeSeekBarPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Attributes are matched by name. key must be a string resource reference, because its
		// resource id is resolved with getString. max and default are plain integers that fall
		// back to 100 and 0.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("key")) {
				mKey = context.getString(attrs.getAttributeResourceValue(i, 0));
			}
			if (attrs.getAttributeName(i).equals("max"))
				mMax = attrs.getAttributeIntValue(i, 100);
			if (attrs.getAttributeName(i).equals("default"))
				mDefault = attrs.getAttributeIntValue(i, 0);
		}

		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
        mPrefs = new PreferenceManager(context);
	}

	@Override
	protected void onBindDialogView(final View view) {
        Log.i(TAG, "onBindDialogView:"+view);
		super.onBindDialogView(view);
		mValueTextView = (TextView) view.findViewById(R.id.textView_value);
		mMaxTextView = (TextView) view.findViewById(R.id.textView_max);
		mSeekView = getSeekBar(view);
		mSeekView.setOnSeekBarChangeListener(this);
		// The maximum is applied before the progress because SeekBar clamps progress to its
		// current maximum. With max 200 and a stored 150, 150 is kept.
		mSeekView.setMax(mMax);
		mSeekView.setProgress(mPrefs.getInt(mKey, mDefault));
		mMaxTextView.setText("" + mSeekView.getMax());
		mValueTextView.setText("" + mSeekView.getProgress());
	}

	protected static SeekBar getSeekBar(final View dialogView) {
		return (SeekBar) dialogView.findViewById(R.id.seekbar);
	}

	// SeekBar.OnSeekBarChangeListener
	@Override
	public void onProgressChanged(final SeekBar seek, final int newValue,
			final boolean fromTouch) {
		// Only the label changes while dragging; nothing is saved until the dialog closes.
		mValueTextView.setText("" + newValue);
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seek) {
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
        Log.i(TAG, "onDialogClosed:"+positiveResult);
		if (positiveResult) {
			// Cancel or dismissal leaves the stored value unchanged. mSeekView comes from the last
			// onBindDialogView, which must have run before the dialog closes.
			setValue(mSeekView.getProgress());
		}
		super.onDialogClosed(positiveResult);
	}

	private void setValue(final int value) {
        mPrefs.edit().putInt(mKey, value).commit();
	}
}
