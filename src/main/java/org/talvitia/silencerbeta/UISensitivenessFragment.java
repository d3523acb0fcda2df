/*
 * Lets the user set the acceleration threshold with a slider and toggle adaptation with a check
 * box, saving both through SilencerSettings. On view creation it builds the settings from the
 * shared activity, registers that activity for preference changes, and maps the stored threshold
 * onto slider steps of 0.5 starting at 0.5. Slider moves by the user and check box changes are
 * written straight back to the settings.
 */
package org.talvitia.silencerbeta;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class UISensitivenessFragment extends Fragment implements SeekBar.OnSeekBarChangeListener
{
	private static final String TAG = UISensitivenessFragment.class.getSimpleName();
	
	
	/** The adapt enabled check box. */
	private CheckBox adaptEnabledCheck;
	
	/** The widget showing the acceleration threshold. */
	private TextView accThreshExp;
	
	/** The settings. */
	private SilencerSettings settings;

	@Override
	public View onCreateView(         LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
	{
		View frag = inflater.inflate(R.layout.silencer_sensitiveness, container, false);
		
		SilencerActivity activity = UIFragmentPagerAdapter.activity;
		this.settings = new SilencerSettings(activity);
		SharedPreferences sp = this.settings.getSharedPreferences();
		// The activity is told of each later preference change, including the writes this fragment
		// makes below.
		sp.registerOnSharedPreferenceChangeListener(activity);
		
		float accThresh = this.settings.getAccThresh();
		
		boolean adaptEnabled = this.settings.isAdaptEnabled();
		
		this.accThreshExp = (TextView) frag.findViewById(R.id.acc_thresh_exp);
		
		SeekBar accThreshSlider = (SeekBar) frag.findViewById(R.id.accthreshseekbar);
		// Inverse of updateAccThresh: a stored 2.0 gives (2.0 - 0.5) * 2 = 3, and a value between
		// steps is truncated, so 1.3 gives 1.6, cast to 1.
		int sliderProgress = (int) ((accThresh - 0.5f) * 2);
		accThreshSlider.setProgress(sliderProgress);
		accThreshSlider.setOnSeekBarChangeListener(this);
		// Shows the value and writes back the snapped threshold, so a stored 1.3 is saved again as
		// 1.0.
		updateAccThresh(sliderProgress);
		
		this.adaptEnabledCheck = (CheckBox) frag.findViewById(R.id.acc_adapt_cb);
		this.adaptEnabledCheck.setChecked(adaptEnabled);
		this.adaptEnabledCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                UISensitivenessFragment.this.settings.setAdaptEnabled(isChecked);
            }
        });
		
		return frag;
	}
	

	/**
	 * Update acc thresh.
	 *
	 * @param sliderProgress the slider progress
	 */
	private void updateAccThresh(int sliderProgress)
	{
		// Each slider step is 0.5 and step 0 means 0.5, so progress 3 gives 3 / 2 + 0.5 = 2.0.
		float accThresh = sliderProgress / 2f + 0.5f;
		String text = "" + accThresh;
		this.accThreshExp.setText(text);
		this.settings.setAccThresh(accThresh);
		Log.i(TAG, "Changed minimum acceleration thresh to " + accThresh);
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only moves made by the user are saved; programmatic progress changes are ignored.
		if (fromUser)
			updateAccThresh(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}

}
