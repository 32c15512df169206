/*
 * Two-option picker whose title, current boolean "Polar" and label set "Type" all come from the
 * intent's "map" extra. readExtras runs before bindData because bindData reads all three values.
 * bindData chooses the labels by type and puts the check icon on the first option when polar is
 * true, or on the second when it is false. Tapping an option moves the icon, returns "Polar" as
 * true for the first option or false for the second, and finishes; back and confirm finish without
 * a result.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import java.util.Map;

public class SettingsParameterPolarActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;
	private TextView firstOptionView;
	private TextView secondOptionView;
	
	/**
	 * One drawable that moves between the two options.
	 */
	private Drawable checkIcon;
	
	private String title;
	/**
	 * true means the first option is the selected one.
	 */
	private boolean polar;
	/**
	 * Picks the label pair: 1 valid/invalid, 2 reverse/normal, 3 high/low, 4 up/down, 5 grey
	 * up/down; any other value falls back to valid/invalid.
	 */
	private byte type;
	
	private void initViews()
	{		
		titleView = (TextView)findViewById(R.id.dialogTitle_TextView);
		confirmView = (TextView)findViewById(R.id.confirm_TextView);
		backView = (ImageView)findViewById(R.id.back_ImageView);
		firstOptionView = (TextView)findViewById(R.id.firstOption_TextView);
		secondOptionView = (TextView)findViewById(R.id.secondOption_TextView);
	}
	
	private void readExtras()
	{
        Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
        // toString throws if "Title" is missing, and the unboxing casts throw if "Polar" or "Type"
        // is absent or of another type.
        title = params.get("Title").toString();
        polar = (Boolean)params.get("Polar");
        type = (Byte)params.get("Type");
	}
	
	private void bindData()
	{
        titleView.setText(title);
        confirmView.setVisibility(View.VISIBLE);
        confirmView.setText(this.getString(R.string.common_confirm));
        backView.setVisibility(View.VISIBLE);
		
		checkIcon = ContextCompat.getDrawable(this, R.drawable.selected); //选择图标
		// setCompoundDrawables draws nothing sensible unless bounds are set first.
		checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
		switch(type)
		{
			case 2:
				firstOptionView.setText(getString(R.string.common_reverse));
				secondOptionView.setText(getString(R.string.common_normal));
				break;
			case 3:
				firstOptionView.setText(getString(R.string.settings_jing_high));
				secondOptionView.setText(getString(R.string.settings_jing_low));
				break;
			case 4:
				firstOptionView.setText(getString(R.string.settings_custom_direction_up));
				secondOptionView.setText(getString(R.string.settings_custom_direction_down));
				break;
			case 5:
				firstOptionView.setText(getString(R.string.settings_grey_up));
				secondOptionView.setText(getString(R.string.settings_grey_down));
				break;
			case 1:
			default:
				firstOptionView.setText(getString(R.string.common_valid));
				secondOptionView.setText(getString(R.string.common_invalid));
				break;
		}

		// The first option stands for true whatever the type, e.g. with type 2 polar true checks
		// "reverse".
		if(polar)
		{
			secondOptionView.setCompoundDrawables(null, null, null, null);
			firstOptionView.setCompoundDrawables(null, null, checkIcon, null);
		}
		else
		{
			firstOptionView.setCompoundDrawables(null, null, null, null);
			secondOptionView.setCompoundDrawables(null, null, checkIcon, null);
		}
	}
	
	private void bindListeners()
	{
		confirmView.setOnClickListener(this);
		backView.setOnClickListener(this);
		firstOptionView.setOnClickListener(this);
		secondOptionView.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_options_selection);
		readExtras();
		initViews();
		bindListeners();
		
        bindData();
	}

	@Override
	public void onClick(View v)
	{
		// Built on every click but filled only by the two option branches.
		Intent result = new Intent();
		switch(v.getId())
		{
			case R.id.back_ImageView:
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.confirm_TextView:
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.firstOption_TextView:
				// Moves the icon before closing, then returns true.
				firstOptionView.setCompoundDrawables(null, null, checkIcon, null);
				secondOptionView.setCompoundDrawables(null, null, null, null);
				result.putExtra("Polar", true);
				setResult(RESULT_OK, result);
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.secondOption_TextView:
				secondOptionView.setCompoundDrawables(null, null, checkIcon, null);
				firstOptionView.setCompoundDrawables(null, null, null, null);
				result.putExtra("Polar", false);
				setResult(RESULT_OK, result);
				ActivityUtils.finishWithAnim(this);
				break;
			default:
				break;
		}
	}
}
