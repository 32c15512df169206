/*
 * Lets the user pick one of six lattice options labelled from string resources, checking the row
 * at the index passed under "Lattice" in the intent's "map" extra. onCreate finds the views and
 * binds listeners, then calls setupHeader. setupHeader runs loadData, which fills items and
 * selectionMap, and only then does setupAdapter build the adapter from them. Tapping a row checks
 * only that row, returns its index as a byte together with its label, and finishes. Back and
 * confirm finish without a result.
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

public class SettingsParameterLatticeActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;

	private ListView listView;
	CheckedListAdapter adapter;

	//数据
	private List items = null;
	/**
	 * Row index to checked flag, shared with the adapter and changed in place.
	 */
	private Map selectionMap;
	/**
	 * Received index; values 0 to 5 correspond to item0 to item5.
	 */
	private byte selectedLattice;
	
	private void initViews()
	{		
		titleView = (TextView)findViewById(R.id.dialogTitle_TextView);
		confirmView = (TextView)findViewById(R.id.confirm_TextView);
		backView = (ImageView)findViewById(R.id.back_ImageView);
		
		listView = (ListView)findViewById(R.id.listView);
	}

	private void setupHeader()
	{
		titleView.setText(R.string.settings_parameter_lattice_title);
		confirmView.setVisibility(View.VISIBLE);
		confirmView.setText(this.getString(R.string.common_confirm));
		backView.setVisibility(View.VISIBLE);

		loadData();
	}

	private void loadData()
	{
		Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
		// Throws if "Lattice" is absent or is not a Byte.
		selectedLattice = (Byte)params.get("Lattice");

		items = new ArrayList();
		selectionMap = new HashMap();

		items.add(getString(R.string.settings_parameter_lattice_item0));
		items.add(getString(R.string.settings_parameter_lattice_item1));
		items.add(getString(R.string.settings_parameter_lattice_item2));
		items.add(getString(R.string.settings_parameter_lattice_item3));
		items.add(getString(R.string.settings_parameter_lattice_item4));
		items.add(getString(R.string.settings_parameter_lattice_item5));
		// Only the row equal to selectedLattice is checked, so a value outside 0 to 5 checks none.
		for(int i = 0; i < items.size(); i++) //设置选中
		{
			if(selectedLattice != i)
				selectionMap.put(i, false);
			else
				selectionMap.put(i, true);
		}
	}
	
	private void setupAdapter()
	{
		adapter = new CheckedListAdapter(this, items, selectionMap);
		listView.setAdapter(adapter);
		// Scrolls to the received index so the checked row is visible.
		listView.smoothScrollToPosition(selectedLattice);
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
			// Resets every row so a single row remains checked before the screen closes.
			for(int i = 0; i < items.size(); i++) //设置选中
			{
				if(i == position)
					selectionMap.put(i, true);
				else
					selectionMap.put(i, false);
			}

			adapter.notifyDataSetChanged();

			Intent result = new Intent();
			// Tapping the third row, for example, returns 2 together with the item2 label.
			result.putExtra("Lattice", (byte)position);
			result.putExtra("LatticeName", items.get(position).toString());
			SettingsParameterLatticeActivity.this.setResult(RESULT_OK, result);
			ActivityUtils.finishWithAnim(SettingsParameterLatticeActivity.this);
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_ImageView:
				// Neither back nor confirm calls setResult, so the caller's lattice value is left
				// unchanged.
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
