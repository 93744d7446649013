/*
 * Compound view that inflates speed_volume_bar and pairs a speed text field with a vertical seek
 * bar for a volume offset. The bar's progress is mirrored into a label as +N. The field gets km/h
 * appended when an editor action fires, and getSpeedValue strips it off again to parse a number.
 * setSpeed and setVolume treat -1 as no value, and getSpeedValue returns -1 when parsing fails.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.R;

public class SpeedVolumeBar extends LinearLayout implements OnEditorActionListener, OnSeekBarChangeListener {

    private VerticalSeekBar mSeekBar;
    private EditText mEditText;
    private TextView mTv;
    /**
     * Opaque id that a caller can attach and read back; it is -1 until setVolumeId is called.
     */
    private int mVolumeId= -1;

    public SpeedVolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedVolumeBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.speed_volume_bar, null);
        addView(view);

        mTv = (TextView)this.findViewById(R.id.textView_offset);
        mSeekBar = (VerticalSeekBar)this.findViewById(R.id.verticalSeekBar_speed);
        mEditText = (EditText)this.findViewById(R.id.editText_limit);
        mEditText.setOnEditorActionListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Appends km/h on every action; because getSpeedValue removes every occurrence with
        // replace, 50km/h and 50km/hkm/h both parse to 50. Returning false leaves the action
        // unconsumed, so default handling still runs.
        v.setText(v.getText()+"km/h");
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mTv.setText("+" + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setSpeed(int speed){
        if (speed != -1) {
            mEditText.setText(speed + "km/h");
        }
    }
    public void setVolume(int vol){
        if (vol != -1) {
            mTv.setText("+" + vol);
            mSeekBar.setProgress(vol);
        }
    }

    public void setVolumeId(int id){
        mVolumeId = id;
    }
    public int getVolumeId(){
        return mVolumeId;
    }
    public int getVolumeValue(){
        return mSeekBar.getProgress();
    }

    public int getSpeedValue() {
        int speed = -1;
        try {
            // For the text 80km/h the suffix is removed and 80 is parsed. Empty text or letters
            // throw, which shows a toast and returns -1.
            speed = Integer.parseInt(mEditText.getText().toString().replace("km/h", ""));
        } catch (NumberFormatException e) {
            Toast.makeText(mContext,mContext.getString(R.string.error_speed_limit), Toast.LENGTH_SHORT).show();
        }
        return speed;
    }
}
