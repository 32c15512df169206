/*
 * Shows a single-choice list of sixteen dot frequency rows, a named row at index 0 followed by
 * rows labelled "1" to "15", and checks the row matching the byte passed under "DotFrequency" in
 * the intent's "map" extra. onCreate inflates the shared list layout, finds the views and binds
 * listeners. It then calls setupHeader, which runs loadData, before setupAdapter, because the
 * adapter is built from the items and selectionMap that loadData fills. Tapping a row checks only
 * that row, returns its index and label, and finishes.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import ui.adapter.CheckedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 点频设置界面
 */
public class SettingsParameterDotFrequencyActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;

	private ListView listView;
	CheckedListAdapter adapter;

	//数据
	private byte selectedValue = 0;
	private List items = null;
	/**
	 * Maps each row index to whether it shows checked; the adapter holds this same map, so it is
	 * changed in place and then refreshed with notifyDataSetChanged.
	 */
	private Map selectionMap;
	
	private void initViews()
	{		
		titleView = (TextView)findViewById(R.id.dialogTitle_TextView);
		confirmView = (TextView)findViewById(R.id.confirm_TextView);
		backView = (ImageView)findViewById(R.id.back_ImageView);

		listView = (ListView)findViewById(R.id.listView);
	}

	private void setupHeader()
	{
		titleView.setText(R.string.settings_parameter_dot_frequency_title);
		confirmView.setVisibility(View.VISIBLE);
		confirmView.setText(this.getString(R.string.common_confirm));
		backView.setVisibility(View.VISIBLE);

		// loadData runs here, so setupHeader has to come before setupAdapter.
		loadData();
	}

	private void loadData()
	{
		Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
		// Unboxing cast: a missing key or a value that is not a Byte throws here.
		selectedValue = (Byte)params.get("DotFrequency");

		this.items = new ArrayList();
		selectionMap = new HashMap();

		items.add(getString(R.string.settings_parameter_dot_frequency_item0));
		if(selectedValue == 0)
			selectionMap.put(0, true);
		else
			selectionMap.put(0, false);
		// Rows 1 to 15 are labelled with their own number, giving 16 rows. A value outside 0 to 15
		// leaves every row unchecked.
		for(int i=1; i < 16; i++)
		{
			items.add("" + i);
			if(selectedValue == i)
				selectionMap.put(i, true);
			else
				selectionMap.put(i, false);
		}
	}

	private void setupAdapter()
	{
		adapter = new CheckedListAdapter(this, items, selectionMap);
		listView.setAdapter(adapter);
		// Uses the value as a position, e.g. 12 scrolls to the thirteenth row.
		listView.smoothScrollToPosition(selectedValue);
	}
	
	private void bindListeners()
	{
		confirmView.setOnClickListener(this);
		backView.setOnClickListener(this);

		listView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_selection);
		initViews();
		bindListeners();

		setupHeader();
		setupAdapter();
	}
    
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Rewrites every entry, not just the old and new rows, so exactly one row stays
			// checked.
			for(int i = 0; i < items.size(); i++) //设置选中
			{
				if(i == position)
					selectionMap.put(i, true);
				else
					selectionMap.put(i, false);
			}

			adapter.notifyDataSetChanged();

			Intent result = new Intent();
			// The position is the value itself, e.g. tapping the first row returns 0 with the
			// item0 label.
			result.putExtra("DotFrequency", (byte)position);
			result.putExtra("DotFrequencyName", items.get(position).toString());
			SettingsParameterDotFrequencyActivity.this.setResult(RESULT_OK, result);
			ActivityUtils.finishWithAnim(SettingsParameterDotFrequencyActivity.this);
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_ImageView:
				// Back and confirm both finish without calling setResult, so no value is sent
				// back.
				ActivityUtils.finishWithAnim(this);
				break;
			case R.id.confirm_TextView:
				ActivityUtils.finishWithAnim(this);
				break;
			default:
				break;
		}
	}
}
