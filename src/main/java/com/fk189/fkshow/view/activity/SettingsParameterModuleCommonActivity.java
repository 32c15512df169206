/*
 * Lists module types from the local database that fit the colour type of the DisplayModel passed
 * under "Display" in the intent's "map" extra. It checks the row whose module ID equals the
 * display's current one. loadData sets up the header and also runs the query, opening the
 * DatabaseManager before it and releasing it after; it must finish before setupAdapter. items and
 * moduleMap are filled in the same loop under the same index, so a tapped position finds its
 * ModuleModel directly. A tap copies that module's settings into the DisplayModel and returns it
 * under "Display".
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
import app.db.DatabaseManager;
import app.db.ModuleDao;
import app.util.ActivityUtils;
import ui.adapter.CheckedListAdapter;

import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ModuleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择模块型号界面(通用)
 */
public class SettingsParameterModuleCommonActivity extends BaseActivity implements View.OnClickListener
{
	//控件
	private TextView titleView;
	private TextView confirmView;
	private ImageView backView;
	
	private ListView listView;
	private CheckedListAdapter adapter;

	//数据
	private DisplayModel displayModel;
	/**
	 * Row labels, in the same order as moduleMap.
	 */
	private List items = null;
	private Map selectionMap;
	/**
	 * Row index to the ModuleModel shown on that row.
	 */
	private Map moduleMap;
	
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

		Intent intent = this.getIntent();
		Map params = (Map)intent.getSerializableExtra("map");
		displayModel = (DisplayModel)params.get("Display");
		// Compared with each module's ID below; a null ID here would throw on the equals call.
		String selectedModuleID = displayModel.getModuleID();
		byte colorType = displayModel.getColorType();
		
        this.items = new ArrayList();
		this.moduleMap = new HashMap();
        selectionMap = new HashMap();
		
		// Incremented as each module is stored, so after the put index - 1 is that module's row.
		int index = 0;

        DatabaseManager databaseMgr = DatabaseManager.getInstance();
        databaseMgr.init(this);
        ModuleDao moduleDao = new ModuleDao(databaseMgr.getDatabase());
        List moduleList = null;
		//根据颜色类型去查询模块数据
        final String prefix = "settings_parameter_module_common_";
		String prefixName = prefix + "single_item";
        // Colour types 2 and 4 pick their own query and label prefix; 1 and every other value use
        // getColorType1 with the "single_item" prefix.
        switch(colorType)
        {
            case 2:
				moduleList = moduleDao.getColorType2();
				prefixName = prefix + "double_item";
                break;
            case 4:
				moduleList = moduleDao.getColorType4();
				prefixName = prefix + "three_item";
                break;
            case 1:
            default:
				moduleList = moduleDao.getColorType1();
                break;
        }
        // The connection is released right after the query; the loop below works only on the
        // returned list.
        databaseMgr.release(); //断开连接

        for(ModuleModel module : (List<ModuleModel>)moduleList)
        {
			moduleMap.put(index++, module);
            
			// When getUnitType is false a localized label is looked up by name, e.g. prefix
			// "double_item" plus order number 3 for colour type 2. getIdentifier returns 0 when no
			// such string exists, and the stored module name is used instead.
			if(!module.getUnitType())
			{
				int resId = getResources().
						getIdentifier(prefixName + module.getOrderNo(), "string", getPackageName());
				if(resId != 0)
					items.add(getString(resId));
				else
					items.add(module.getModuleName());
			}
			else
				items.add(module.getModuleName());

			// If no module matches the current ID, no row is checked.
			if(selectedModuleID.equals(module.getModuleID())) //设置选中
				selectionMap.put(index - 1, true);
			else
				selectionMap.put(index - 1, false);
        }
	}

	private void setupAdapter()
	{
        adapter = new CheckedListAdapter(this, items, selectionMap);
		listView.setAdapter(adapter);
	}
    
	/**
	 * Overwrites the display's module ID, unit size, lock port, polarity, scan, row order and IC
	 * settings with the module's values; other DisplayModel fields keep what they held.
	 */
	private  void applyModule(ModuleModel module)
	{
		displayModel.setModuleID(module.getModuleID());
		displayModel.setScanTypeValue(module.getScanTypeValue());
		displayModel.setUnitWidth(module.getUnitWidth());
		displayModel.setUnitHeight(module.getUnitHeight());
		displayModel.setLockPort(module.getLockPort());

		displayModel.setDataPolarity(module.getDataPolarity());
		displayModel.setOEPolarity(module.getOEPolarity());
		displayModel.setLineClearShadow(module.getLineClearShadow());
		displayModel.setChangeRG(module.getChangeRG());
		displayModel.setDataFlow(module.getDataFlow());
		displayModel.setScanDot(module.getScanDot());
		displayModel.setCKPolarity(module.getCKPolarity());
		displayModel.setLinePolarity(module.getLinePolarity());
		displayModel.setRowOrder(module.getRowOrder());
		displayModel.setHighLow(module.getHighLow());
		displayModel.setICTypeID(module.getICTypeID());
		displayModel.setDecodeType(module.getDecodeType());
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
			for(int i = 0; i < items.size(); i++) //设置选中
			{
				if(i == position)
					selectionMap.put(i, true);
				else
					selectionMap.put(i, false);
			}
			
			adapter.notifyDataSetChanged();

			Intent result = new Intent();
			// The position indexes moduleMap exactly as it indexes items.
			ModuleModel module = (ModuleModel)moduleMap.get(position);
			applyModule(module);

			// The whole DisplayModel, already updated by applyModule, goes back under "Display".
			result.putExtra("Display", displayModel);
			SettingsParameterModuleCommonActivity.this.setResult(RESULT_OK, result);
			ActivityUtils.finishWithAnim(SettingsParameterModuleCommonActivity.this);
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// applyModule runs only on a row tap, so back and confirm finish without changing or
			// returning the display.
			case R.id.back_ImageView:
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
