/*
 * Settings panel for a selected humidity display item, letting the user pick a humidity type and a
 * unit and writing each pick into that item's model. onCreateView inflates the layout once, then
 * binds views, builds the two pickers in initHooks and registers click handlers; on later calls it
 * reuses the same root view. refreshAll copies the model's current values into the pickers and
 * labels. Each accepted pick sets changeType to 1 for a humidity type change or 129 for a unit
 * change.
 */
package com.fk189.fkshow.view.activity;

import app.display.HumidityTextItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.picker.ListItem;
import app.picker.SelectPopup;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;

public class HumidityUnitFragment extends TextStyleFragment
{
    private RelativeLayout humidityLayout;
    private TextView humidityText;

    private HumidityTextItem    device;

    SelectPopup unitPicker = null;
    SelectPopup humidityPicker = null;

    private void initHumidityPicker()
    {
        // Each item's group holds a humidity type id parsed from a string resource; parseInt
        // throws NumberFormatException if that resource is not numeric.
        humidityPicker = new SelectPopup(getContext(), 1, activity.getString(R.string.humidity_picker_title));
        humidityPicker.setListener(humidityListener);

        int percent = Integer.parseInt(getString(R.string.humidity_type_relative_value));
        humidityPicker.addItem(new ListItem(activity, getString(R.string.humidity_type_relative), percent, false));

        int ppm = Integer.parseInt(getString(R.string.humidity_type_ppm_value));
        humidityPicker.addItem(new ListItem(activity, getString(R.string.humidity_type_ppm), ppm, false));
    }

    private void initUnitPicker()
    {
        unitPicker = new SelectPopup(getContext(), 1, activity.getString(R.string.humidity_picker_title));
        unitPicker.setListener(unitListener);

        // With a single entry, index 0 is the only unit value this picker can produce, since the
        // listener stores the position index.
        unitPicker.addItem(new ListItem(activity, getString(R.string.humidity_unit_rh), false));
    }


    private SelectPopup.OnItemPickListener humidityListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) {
                return;
            }

            // Reselecting the current type returns early, so changeType is left untouched.
            if (device.getModel().getHumidityType() == item.group) {
                return;
            }

            humidityText.setText(item.text);
            device.getModel().setHumidityType((byte)item.group);

            changeType = 1;
        }
    };

    private SelectPopup.OnItemPickListener unitListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index)
        {
            if (suppressUpdates) {
                return;
            }

            // Unit is matched by list position, not group, which is consistent with refreshAll
            // selecting the unit item by the stored byte.
            if (device.getModel().getUnitType() == index) {
                return;
            }

            errorValueLabel.setText(item.text);
            device.getModel().setUnitType((byte)index);

            changeType = 129;
        }
    };

    @Override
    protected void registerAllListeners()
    {
        super.registerAllListeners();

        humidityLayout.setOnClickListener(this);
    }

    @Override
    public void refreshAll()
    {
        // Returns unless onCreateView has already set suppressListeners to true.
        if (!suppressListeners) {
            return;
        }

        // Only partitions of type 12 are cast to HumidityTextItem below.
        if (controller.getSelected().getPartitionModel().getPartitionType() != 12) {
            return;
        }

        suppressUpdates = true;     // 屏蔽回调过程
        super.refreshAll();

        device = (HumidityTextItem) controller.getSelected();

        byte humidityType = device.getModel().getHumidityType();
        // Humidity type ids come from resources rather than list order, so the id is mapped to a
        // position before selecting.
        int index = humidityPicker.indexOfGroup(humidityType);
        humidityPicker.selectItem(index);
        ListItem item = humidityPicker.getItem2(index);
        humidityText.setText(item.text);

        byte unitType = device.getModel().getUnitType();
        // The stored unit byte is used directly as a list position; with one entry only 0 matches
        // an item.
        unitPicker.selectItem(unitType);
        item = unitPicker.getItem2(unitType);
        errorValueLabel.setText(item.text);

        // Cleared only after every selectItem call, so any pick callbacks raised during the
        // refresh are ignored.
        suppressUpdates = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            app = (FkShowApp) activity.getApplication();

            rootView = inflater.inflate(R.layout.fragment_humidity_unit, container, false);

            bindAllViews();
            initHooks();
            registerAllListeners();
        } else {
            // Android allows a view only one parent, so a reused rootView must be detached before
            // the caller attaches it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Set before refreshAll so that its guard lets the refresh run.
        suppressListeners = true;
        refreshAll();

        return rootView;
    }

    @Override
    protected void bindAllViews()
    {
        super.bindAllViews();

        TextView secondRowTitleText = (TextView) rootView.findViewById(R.id.label_second_row_title);
        // Relabels the shared second row as the humidity type row.
        secondRowTitleText.setText(getString(R.string.humidity_type_title));

        humidityLayout = (RelativeLayout) rootView.findViewById(R.id.ll_humidity_type);
        humidityText = (TextView) rootView.findViewById(R.id.tv_humidity_type);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            case R.id.ll_humidity_type:
                humidityPicker.showBelow(programView);
                break;
            // The inherited error value row is reused as the unit selector, and its label shows
            // the unit text.
            case R.id.editProgramErrorValueRow:
                unitPicker.showBelow(programView);
                break;
        }
    }

    @Override
    protected void initHooks()
    {
        super.initHooks();

        sectionTitleText2.setText(getString(R.string.humidity_unit_rh));

        initHumidityPicker();
        initUnitPicker();
    }
}
