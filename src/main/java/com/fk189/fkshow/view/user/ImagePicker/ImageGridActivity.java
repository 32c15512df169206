/*
 * Lets the user pick images for a program from an asset folder, in either a static mode or a
 * dynamic mode. Static mode allows one image, draws still images and hides the speed panel;
 * dynamic mode allows several, animates them and offers a speed from 1 to 40. onCreate reads the
 * caller's map, lists the numbered .gif files present into imageData and marks preselected items
 * through their bold flag; ImageGridAdapter then copies those marks into the shared
 * ImageSelectionManager. Checkbox taps come back through onCheckChanged into the manager, whose
 * listeners call onSelectionChanged to relabel the confirm button. Back, done and confirm all
 * return the selection, the speed and the mode with RESULT_OK.
 */
package com.fk189.fkshow.view.user.ImagePicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.core.ProgramItem;
import app.core.ProgramSettings;
import app.albeno.BaseActivity;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.BitmapUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ImageGridActivity extends BaseActivity implements ImageGridAdapter.ImageClickListener, ImageGridAdapter.ImageCheckListener, ImageSelectionManager.SelectionListener, View.OnClickListener {
    private SelectPopup speedPicker;

    /**
     * loadImages clears and refills items in place, and the grid adapter is built over that same
     * list.
     */
    private ProgramItem imageData = new ProgramItem();    // 所有图文件
    /**
     * These defaults apply when the intent carries no map. speed runs from 1 to 40 and equals the
     * picker position plus one.
     */
    private int speed = 20;
    private boolean isStatic = true;
    private byte colorType = 4;
    /**
     * A comma-separated list of numbers that setupGrid matches against each item's fontSize, e.g.
     * "102,104".
     */
    private String selectedNames = "";
    /**
     * The asset folder that loadImages lists. It is empty unless the map supplies one.
     */
    private String folder = "";

    /**
     * While this is true, the mode checkbox handlers ignore clicks; initState sets it for its
     * whole run.
     */
    protected boolean loading = false;

    private ImageGridAdapter adapter;

    private ImageSelectionManager manager;
    private Button refreshButton;
    private Button confirmButton;
    private TextView doneLabel;

    private CheckBox staticCheckBox;
    private TextView staticLabel;
    private CheckBox dynamicCheckBox;
    private TextView dynamicLabel;
    private GridView gridView;

    //速度栏
    private LinearLayout speedPanel;
    private TextView speedValueText;
    private RelativeLayout speedRow;

    private View anchorView;

    private void bindViews() {
        doneLabel = (TextView) findViewById(R.id.tv_done);
        doneLabel.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.btn_ok);
        refreshButton = (Button) findViewById(R.id.btn_refresh);

        gridView = (GridView) findViewById(R.id.gridview);
        anchorView = findViewById(R.id.view_anchor);

        staticCheckBox = (CheckBox) findViewById(R.id.cb_static);
        staticLabel = (TextView) findViewById(R.id.tv_static);
        dynamicCheckBox = (CheckBox) findViewById(R.id.cb_dynamic);
        dynamicLabel = (TextView) findViewById(R.id.tv_dynamic);

        speedPanel = (LinearLayout) findViewById(R.id.ll_speed);
        speedValueText = (TextView) findViewById(R.id.tv_speed_value);
        speedRow = (RelativeLayout) findViewById(R.id.rl_speed);
    }

    /**
     * When the map is present, every key is read with a direct cast. So isStatic, speed, colorType
     * (as a Byte), folder and select must all be present with those types, or reading fails.
     */
    private void readIntentArgs() {
        Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("map");
        if (map == null) return;

        isStatic = (boolean) map.get("isStatic");
        speed = (Integer) map.get("speed");
        colorType = (byte) map.get("colorType");
        folder = map.get("folder").toString();
        selectedNames = map.get("select").toString();
    }

    /**
     * Builds a 40-entry popup in which entry i-1 shows speed i. Entries 1 and 40 append string
     * resources looked up by name, and entry 20 is created with a true flag.
     */
    private void setupSpeedPicker() {
        speedPicker = new SelectPopup(this, 1, getString(R.string.program_property_speed_title));
        for (int i = 1; i <= 40; ++i) {
            if (i == 1) {
                int strRes = getResources().getIdentifier("program_property_speed_fastest", "string", getPackageName());
                speedPicker.addItem(new ListItem(this, "1 - " + getString(strRes), false));
            }
            else if (i == 20)
                speedPicker.addItem(new ListItem(this, "" + i, true));
            else if (i == 40) {
                int strRes = getResources().getIdentifier("program_property_speed_slowest", "string", getPackageName());
                speedPicker.addItem(new ListItem(this, "40 - " + getString(strRes), false));
            }
            else
                speedPicker.addItem(new ListItem(this, "" + i, false));
        }
        speedPicker.setListener(speedSelectListener);
        // The position is speed minus one, so speed 20 selects entry 19.
        speedPicker.selectItem(speed - 1);

        ListItem listItem = speedPicker.getItem2(speed - 1);
        // If the popup has no entry at speed-1, both the label and speed fall back to 20.
        if (listItem == null) {
            speedValueText.setText("20");
            speed = 20;
        }
        else
            speedValueText.setText(listItem.text);
    }

    /**
     * Brings the controls in line with the loaded data. It runs last in onCreate because it
     * refreshes through the adapter and reads the selection that the adapter restored.
     */
    private void initState() {
        loading = true;

        doneLabel.setText(getString(R.string.button_confirm));

        if (manager.isCheckable())
            confirmButton.setVisibility(View.VISIBLE);
        else
            confirmButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);

        if (isStatic)
            hideSpeedPanel();
        else
            showSpeedPanel();

        // 静态模式单选处理
        if (isStatic) {
            // Static mode allows one image, so a preselection of several is dropped entirely
            // rather than trimmed to one.
            if (manager.getSelectedItems().size() > 1)
                clearImageSelection();
        }

        // Sets the confirm label for the current selection count.
        onSelectionChanged(0, null, false);

        setupSpeedPicker();

        loading = false;
    }

    /**
     * Rebuilds the list from numbered .gif files found in the folder, and stops with an empty list
     * when the asset listing returns null. colorType 2 tries 101.gif to 105.gif. colorType 4 tries
     * 201.gif to 206.gif and then 101.gif to 105.gif. Any other colorType leaves the list empty.
     */
    private void loadImages(boolean isStatic) {
        imageData.items.clear();
        List<String> strList = BitmapUtils.listAssets(getResources().getAssets(), folder, false);
        if (strList == null) return;
        if (colorType == 2) {
            for (int fontSize = 101; fontSize < 106; ++fontSize) {
                String name = fontSize + ".gif";
                // In static mode the first number of each range (101, and 201 below) is skipped.
                // looping takes isStatic, and the adapter draws looping items as still bitmaps.
                // imageData.settings ends as the last item added.
                if (strList.contains(name) && (!isStatic || fontSize != 101)) {
                    ProgramSettings item = new ProgramSettings();
                    item.title = name;
                    item.fontName = folder + File.separator + name;
                    item.content = folder + File.separator + name;
                    item.fontSize = fontSize;
                    item.looping = isStatic;
                    imageData.items.add(item);
                    imageData.settings = item;
                }
            }
        }
        else if (colorType == 4) {
            for (int fontSize = 201; fontSize < 207; ++fontSize) {
                String name = fontSize + ".gif";
                if (strList.contains(name) && (!isStatic || fontSize != 201)) {
                    ProgramSettings item = new ProgramSettings();
                    item.title = name;
                    item.fontName = folder + File.separator + name;
                    item.content = folder + File.separator + name;
                    item.fontSize = fontSize;
                    item.looping = isStatic;
                    imageData.items.add(item);
                    imageData.settings = item;
                }
            }
            for (int fontSize = 101; fontSize < 106; ++fontSize) {
                String name = fontSize + ".gif";
                if (strList.contains(name) && (!isStatic || fontSize != 101)) {
                    ProgramSettings item = new ProgramSettings();
                    item.title = name;
                    item.fontName = folder + File.separator + name;
                    item.content = folder + File.separator + name;
                    item.fontSize = fontSize;
                    item.looping = isStatic;
                    imageData.items.add(item);
                    imageData.settings = item;
                }
            }
        }
    }

    /**
     * Sets bold on each item whose fontSize appears in selectedNames; for "102,104", 102.gif and
     * 104.gif are marked. This must happen before the adapter is built, because its constructor
     * copies bold items into the manager's selection.
     */
    private void setupGrid() {
        List<String> selItemList = Arrays.asList(selectedNames.split(","));
        for (int i = 0; i < imageData.items.size(); ++i) {
            ProgramSettings settings = (ProgramSettings) imageData.items.get(i);
            if (selItemList.contains("" + settings.fontSize)) {
                settings.bold = true;
            }
        }
        adapter = new ImageGridAdapter(this, imageData.items, gridView);
        adapter.setClickListener(this);
        adapter.setCheckListener(this);
        gridView.setAdapter(adapter);
    }

    /**
     * Only the dynamic box is left checked; onCheckChanged and onClick later read these check
     * states to learn the mode.
     */
    private void showSpeedPanel() {
        speedPanel.setVisibility(View.VISIBLE);
        staticCheckBox.setChecked(false);
        dynamicCheckBox.setChecked(true);
    }

    /**
     * Clears the selection and refreshes the label, stops the old adapter's GIFs, then reloads the
     * static set and installs a new adapter. Clearing first resets every bold flag, so the new
     * adapter restores no selection.
     */
    private View.OnClickListener staticModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loading)
                return;

            hideSpeedPanel();

            manager.clearSelected();
            onSelectionChanged(0, null, false);

            adapter.pauseGifs();

            loadImages(true);
            adapter = new ImageGridAdapter(ImageGridActivity.this, imageData.items, gridView);
            adapter.setClickListener(ImageGridActivity.this);
            adapter.setCheckListener(ImageGridActivity.this);
            gridView.setAdapter(adapter);
        }
    };

    /**
     * Follows the same steps as the static handler, but shows the speed panel and loads the
     * animated set, which includes 101.gif and 201.gif.
     */
    private View.OnClickListener dynamicModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loading)
                return;

            showSpeedPanel();

            manager.clearSelected();
            onSelectionChanged(0, null, false);

            adapter.pauseGifs();

            loadImages(false);
            adapter = new ImageGridAdapter(ImageGridActivity.this, imageData.items, gridView);
            adapter.setClickListener(ImageGridActivity.this);
            adapter.setCheckListener(ImageGridActivity.this);
            gridView.setAdapter(adapter);
        }
    };

    /**
     * Only the static box is left checked, and the speed panel is removed from the layout.
     */
    private void hideSpeedPanel() {
        speedPanel.setVisibility(View.GONE);
        staticCheckBox.setChecked(true);
        dynamicCheckBox.setChecked(false);
    }

    /**
     * Only the two checkboxes carry the mode handlers; the text labels and the speed row go to
     * onClick.
     */
    private void bindListeners() {
        doneLabel.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        refreshButton.setVisibility(View.VISIBLE);

        staticCheckBox.setOnClickListener(staticModeClickListener);
        staticLabel.setOnClickListener(this);
        dynamicCheckBox.setOnClickListener(dynamicModeClickListener);
        dynamicLabel.setOnClickListener(this);
        speedRow.setOnClickListener(this);
    }

    /**
     * Stores the picked position plus one, so entry 0 gives speed 1.
     */
    private SelectPopup.OnItemPickListener speedSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem listItem, int position) {
            speedValueText.setText(listItem.text);
            speed = position + 1;
        }
    };

    @Override
    public void onImageClick(View view, ProgramSettings item, int position) {
        manager.isCheckable();
    }

    /**
     * In dynamic mode only the tapped item is toggled. In static mode every selection is cleared
     * first, so at most one item stays selected, and unchecking leaves none.
     */
    @Override
    public void onCheckChanged(View view, ProgramSettings item, int position, boolean isCheck) {
        //动态模式多选处理
        if (dynamicCheckBox.isChecked()) {
            manager.select(position, item, isCheck);
            adapter.notifyDataSetChanged();
        } else {
            //静态模式单选处理
            manager.clearSelected();
            manager.select(position, item, isCheck);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager calls this after each select, and the activity calls it directly after each
     * clear. The label shows the maximum and then the count: two picks under the default maximum
     * of 9 give "(9/2)".
     */
    @Override
    public void onSelectionChanged(int position, ProgramSettings item, boolean isSelected) {
        if (manager.getSelectedCount() > 0) {
            confirmButton.setText(getString(R.string.ip_complete) + "(" + manager.getMaxCount() + "/" + manager.getSelectedCount() + ")");
        } else {
            confirmButton.setText(getString(R.string.ip_complete));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tv_done:
            // Back, done and confirm share one exit. GIFs are paused, then the manager's selected
            // list, the speed and the static checkbox state are returned with RESULT_OK.
            case R.id.btn_ok: {
                adapter.pauseGifs();
                Intent intent = new Intent();
                intent.putExtra("extra_result_items", manager.getSelectedItems());
                intent.putExtra("speed", speed);
                if (staticCheckBox.isChecked()) {
                    intent.putExtra("isStatic", true);
                }
                else {
                    intent.putExtra("isStatic", false);
                }
                setResult(RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            }
            case R.id.btn_refresh: {
                clearImageSelection();
                break;
            }
            case R.id.rl_speed: {
                speedPicker.showBelow(anchorView);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        // The manager is a process-wide singleton. release drops the listeners and selection left
        // by an earlier picker before this activity registers itself.
        manager = ImageSelectionManager.getInstance();
        manager.release();
        manager.addListener(this);

        // This must come before loadImages, which reads folder, colorType and isStatic from the
        // map.
        readIntentArgs();

        bindViews();
        loadImages(isStatic);
        bindListeners();

        setupGrid();
        initState();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the singleton stops calling back into a destroyed activity.
        manager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Clears the selection and its bold flags and resyncs the adapter, which restores nothing
     * because no item is still bold. Then it resets the confirm label.
     */
    private void clearImageSelection() {
        manager.clearSelected();
        adapter.updateItems(imageData.items);
        onSelectionChanged(0, null, false);
    }
}
