/*
 * Three-option picker for the blanking time of scan rows. loadData sets up the header, reads the
 * byte "RowBlankTime" from the intent's "map" extra and puts the check icon on option0, option1 or
 * option2 to match it. Tapping an option moves the icon, returns that option's index and its
 * label, and finishes. Back and confirm finish without calling setResult.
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

/**
 * 选择扫描行的消隐时间设置界面
 */
public class SettingsParameterRowBlankTimeActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;

	private TextView option0View;
	private TextView option1View;
	private TextView option2View;
	
	private Drawable checkIcon;
	
	/**
	 * Values 0, 1 and 2 correspond to option0View, option1View and option2View.
	 */
	private byte rowBlankTime = 0;
	
	private void initViews()
	{		
		titleView = (TextView)findViewById(R.id.dialogTitle_TextView);
		confirmView = (TextView)findViewById(R.id.confirm_TextView);
		backView = (ImageView)findViewById(R.id.back_ImageView);

		option0View = (TextView)findViewById(R.id.option0_TextView);
		option1View = (TextView)findViewById(R.id.option1_TextView);
		option2View = (TextView)findViewById(R.id.option2_TextView);
	}
	
	private void loadData()
	{
		titleView.setText(R.string.settings_parameter_row_blank_time_title);
		confirmView.setVisibility(View.VISIBLE);
		confirmView.setText(this.getString(R.string.common_confirm));
		backView.setVisibility(View.VISIBLE);

		Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
		// Unboxing cast: a missing key or a non-Byte value throws here.
		rowBlankTime = (Byte)params.get("RowBlankTime");
		
		checkIcon = ContextCompat.getDrawable(this, R.drawable.selected); //选择图标
		// Bounds must be set for setCompoundDrawables to size the icon.
		checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
		
		//设置选中
		if(rowBlankTime == 0)
		{
			// Each branch clears the other two views, so exactly one option shows the icon.
			option0View.setCompoundDrawables(null, null, checkIcon, null);
			option1View.setCompoundDrawables(null, null, null, null);
			option2View.setCompoundDrawables(null, null, null, null);
		}
		else if(rowBlankTime == 1)
		{
			option1View.setCompoundDrawables(null, null, checkIcon, null);
			option0View.setCompoundDrawables(null, null, null, null);
			option2View.setCompoundDrawables(null, null, null, null);
		}
		else if(rowBlankTime == 2)
		{
			option2View.setCompoundDrawables(null, null, checkIcon, null);
			option0View.setCompoundDrawables(null, null, null, null);
			option1View.setCompoundDrawables(null, null, null, null);
		}
		else
		{
			// A value outside 0 to 2 shows option 0 as checked, but nothing is returned unless the
			// user taps an option.
			option0View.setCompoundDrawables(null, null, checkIcon, null);
			option1View.setCompoundDrawables(null, null, null, null);
			option2View.setCompoundDrawables(null, null, null, null);
		}
	}
	
	private void bindListeners()
	{
		confirmView.setOnClickListener(this);
		backView.setOnClickListener(this);
		option0View.setOnClickListener(this);
		option1View.setOnClickListener(this);
		option2View.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_options_selection5);
		initViews();
		bindListeners();
		
		loadData();
	}

	@Override
	public void onClick(View v)
	{
		// Used only by the option branches; back and confirm leave it unset.
		Intent result = new Intent();
		switch(v.getId())
		{
			case R.id.back_ImageView:
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.confirm_TextView:
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.option0_TextView:
				option0View.setCompoundDrawables(null, null, checkIcon, null);
				option1View.setCompoundDrawables(null, null, null, null);
				option2View.setCompoundDrawables(null, null, null, null);
				// Each option returns its index as a byte plus its label, e.g. option1 returns 1
				// with the common_RowBlankTime1 string.
				result.putExtra("RowBlankTime", (byte)0);
				result.putExtra("RowBlankTimeName", getString(R.string.common_RowBlankTime0));
				setResult(RESULT_OK, result);
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.option1_TextView:
				option1View.setCompoundDrawables(null, null, checkIcon, null);
				option0View.setCompoundDrawables(null, null, null, null);
				option2View.setCompoundDrawables(null, null, null, null);
				result.putExtra("RowBlankTime", (byte)1);
				result.putExtra("RowBlankTimeName", getString(R.string.common_RowBlankTime1));
				setResult(RESULT_OK, result);
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.option2_TextView:
				// The icon is moved before finishing so the tapped option shows checked while the
				// screen closes.
				option2View.setCompoundDrawables(null, null, checkIcon, null);
				option0View.setCompoundDrawables(null, null, null, null);
				option1View.setCompoundDrawables(null, null, null, null);
				result.putExtra("RowBlankTime", (byte)2);
				result.putExtra("RowBlankTimeName", getString(R.string.common_RowBlankTime2));
				setResult(RESULT_OK, result);
				ActivityUtils.finishWithAnim(this);
				break;
			default:
				break;
		}
	}
}
