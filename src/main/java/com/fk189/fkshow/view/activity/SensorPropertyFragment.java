/*
 * Edits a selected temperature item (partition type 11) on top of the inherited text style
 * controls. The sensor type is chosen from a popup built from numbered string resources. A Celsius
 * or Fahrenheit unit popup also rescales the typed error value. refreshAll runs only after
 * onCreateView sets suppressListeners, and it selects the popup entries that match the model while
 * suppressUpdates keeps the pick listeners from writing back. A sensor type change sets changeType
 * to 1; a unit change sets it to 129.
 */
package com.fk189.fkshow.view.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.display.TemperatureText;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.picker.SelectPopup.OnItemPickListener;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;

public class SensorPropertyFragment extends TextStyleFragment {
	private RelativeLayout temperatureRow;
	private TextView temperatureText;

	private TemperatureText temperature;

	SelectPopup temperaturePopup = null;
	SelectPopup unitPopup = null;

	/**
	 * item.group is the code parsed from the matching value string, not the list position, so the
	 * model stores that code.
	 */
	private OnItemPickListener temperatureListener = new OnItemPickListener() {
		@Override
		public void onItemPick(ListItem item, int index) {
			if (suppressUpdates) return;
			if (temperature.getModel().getTemperatureType() == item.group) return;

			temperatureText.setText(item.text);
			temperature.getModel().setTemperatureType((byte) item.group);
			changeType = 1;
		}
	};

	/**
	 * The unit type is the popup position, 0 for Celsius and 1 for Fahrenheit. It is written
	 * before the error field is parsed, so a non-numeric field still changes the unit.
	 */
	private OnItemPickListener unitListener = new OnItemPickListener() {
		@Override
		public void onItemPick(ListItem item, int index) {
			if (suppressUpdates) return;
			if (temperature.getModel().getUnitType() == index) return;

			int value;
			errorValueLabel.setText(item.text);
			temperature.getModel().setUnitType((byte) index);

			// The error value is stored in tenths of the typed number. Fahrenheit halves it, so
			// "12.4" stores 62. Celsius caps it at 100: "15" would give 150, so 100 is stored and
			// the field shows "10.0". An empty or non-numeric field keeps the stored error value.
			try {
			if (temperature.getModel().getUnitType() == 1) {
				value = (int)(Float.parseFloat(errorValueInput.getText().toString()) * 10 / 2);
			} else {
				value = (int)(Float.parseFloat(errorValueInput.getText().toString()) * 10);

				if (value > 100) {
					value = 100;
					errorValueInput.setText("10.0");
				}
			}
			} catch (NumberFormatException e) {
				changeType = 129;
				return;
			}

			temperature.getModel().setErrorValue(value);
			changeType = 129;
		}
	};

	/**
	 * Reads item1, item2 and so on up to item50, stopping at the first name with no string
	 * resource, for which getIdentifier returns 0. Each entry's group is the integer parsed from
	 * the value string of the same number, so those strings must hold plain integers or parseInt
	 * throws.
	 */
	private void initTemperatureList() {
		temperaturePopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_item_temperature_sensor_type));
		temperaturePopup.setListener(temperatureListener);
		for (int i = 0; i < 50; i++) {
			Resources rs = getResources();
			String packageName = activity.getPackageName();

			String key = "program_property_temperature_sensor_type_item" + (i + 1);
			int id = rs.getIdentifier(key, "string", packageName);
			if (id == 0) break;

			key = "program_property_temperature_sensor_type_value" + (i + 1);
			int value = rs.getIdentifier(key, "string", packageName);

			String itemText = getString(id);
			int groupIndex = Integer.parseInt(getString(value));

			temperaturePopup.addItem(new ListItem(activity, itemText, groupIndex, false));
		}
	}

	/**
	 * Celsius is added first and Fahrenheit second, so their positions equal the unit codes that
	 * refreshAll passes straight to selectItem.
	 */
	private void initUnitList() {
		unitPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_item_temperature_sensor_type));
		unitPopup.setListener(unitListener);
		unitPopup.addItem(new ListItem(activity, getString(R.string.component_style_control_unit_C), false));
		unitPopup.addItem(new ListItem(activity, getString(R.string.component_style_control_unit_F), false));
	}

	@Override
	protected void registerAllListeners() {
		super.registerAllListeners();

		temperatureRow.setOnClickListener(this);
	}

	@Override
	public void refreshAll() {
		if (!suppressListeners) return;

		if (controller.getSelected().getPartitionModel().getPartitionType() != 11) return;

		suppressUpdates = true;
		super.refreshAll();

        temperature = (TemperatureText)(controller.getSelected());

		// indexOfGroup turns the stored sensor code into its popup position before the entry is
		// selected and its text is shown.
		byte temperatureType = temperature.getModel().getTemperatureType();
		int index = temperaturePopup.indexOfGroup(temperatureType);
		temperaturePopup.selectItem(index);
		ListItem item = temperaturePopup.getItem2(index);

		temperatureText.setText(item.text);

		// The unit byte is used directly as the popup position.
		byte b = temperature.getModel().getUnitType();
		unitPopup.selectItem(b);
		item = unitPopup.getItem2(b);
		errorValueLabel.setText(item.text);

		suppressUpdates = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A kept root view is only detached from its old parent. Building and wiring happen only
		// on the call that finds rootView null.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			app = (FkShowApp)activity.getApplication();

			rootView = inflater.inflate(R.layout.program_property_fragment_temperature_sensor, container, false);

			bindAllViews();
			initHooks();
			registerAllListeners();
		}

		suppressListeners = true;
		refreshAll();
		
		return rootView;
	}

	@Override
	protected void bindAllViews() {
		super.bindAllViews();

		temperatureRow = rootView.findViewById(R.id.program_property_temperature_sensor_type_row);
		temperatureText = rootView.findViewById(R.id.program_property_temperature_sensor_type_text);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.program_property_temperature_sensor_type_row:
			temperaturePopup.showBelow(programView);
			break;
		// The error value row opens the unit popup, whose pick then converts the stored error
		// value.
		case R.id.editProgramErrorValueRow:
			unitPopup.showBelow(programView);
			break;
		}
	}

	/**
	 * 初始化控件显示，控件列表
	 */
	@Override
	protected void initHooks() {
		// Needs the views from bindAllViews. It retitles the second section, shows the optional
		// layout and builds both popups before listeners are registered.
		super.initHooks();

		sectionTitleText2.setText(getString(R.string.program_property_item_temperature_show_format));

		setOptionalLayoutVisible(true);

		initTemperatureList();
		initUnitList();
	}
}
