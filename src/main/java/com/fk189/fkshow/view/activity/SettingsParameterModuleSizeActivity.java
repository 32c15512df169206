/*
 * Offers 24 user module sizes labelled from the string resources
 * "settings_parameter_module_user_item1" to "settings_parameter_module_user_item24". It checks the
 * row whose text equals the "ModuleSize" value from the intent's "map" extra. loadData sets up the
 * header and fills sizeItems and selectionMap, so it must run before setupAdapter. A tap returns
 * the chosen label text under "ModuleSize" and finishes.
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
 * 用户模块尺寸设置界面
 */
public class SettingsParameterModuleSizeActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;
	
	private ListView listView;
	CheckedListAdapter adapter;

	//数据
	private List sizeItems = null;
	/**
	 * Row index to checked flag, shared with the adapter.
	 */
	private Map selectionMap;
	
	private void initViews()
	{		
		titleView = (TextView)findViewById(R.id.dialogTitle_TextView);
		confirmView = (TextView)findViewById(R.id.confirm_TextView);
		backView = (ImageView)findViewById(R.id.back_ImageView);

		listView = (ListView)findViewById(R.id.listView);
	}

	private void loadData()
	{
		titleView.setText(getString(R.string.settings_parameter_module));
		confirmView.setVisibility(View.VISIBLE);
		confirmView.setText(this.getString(R.string.common_confirm));
		backView.setVisibility(View.VISIBLE);
		
		this.sizeItems = new ArrayList();
		selectionMap = new HashMap();

		Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
		// Compared by text, so it has to match the label exactly as the current locale renders it.
		String selectedItem = params.get("ModuleSize").toString();
		// i runs from 1 to 24 to build resource names while rows are i - 1, so item1 is row 0 and
		// item24 is row 23.
		for(int i = 1; i < 25; i++)
		{
			// A missing name makes getIdentifier return 0, and getString(0) then throws
			// Resources.NotFoundException.
			int resId = getResources().
					getIdentifier("settings_parameter_module_user_item" + i, "string", getPackageName());
            sizeItems.add(getString(resId));
			// No match leaves every row unchecked.
			if(selectedItem.equals(getString(resId))) //选中
				selectionMap.put(i - 1, true);
			else
				selectionMap.put(i - 1, false);
		}
	}

	private void setupAdapter()
	{
		adapter = new CheckedListAdapter(this, sizeItems, selectionMap);
		listView.setAdapter(adapter);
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
		
		loadData();

		setupAdapter();
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			for(int i = 0; i < sizeItems.size(); i++) //设置选中
			{
				if(i == position)
					selectionMap.put(i, true);
				else
					selectionMap.put(i, false);
			}

			adapter.notifyDataSetChanged();

			Intent result = new Intent();
			// The label text itself is returned, not an index.
			result.putExtra("ModuleSize", sizeItems.get(position).toString());
			SettingsParameterModuleSizeActivity.this.setResult(RESULT_OK, result);
			ActivityUtils.finishWithAnim(SettingsParameterModuleSizeActivity.this);
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_ImageView:
				// Back and confirm finish without setResult.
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
