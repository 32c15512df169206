/*
 * Collects the module parameters for the first smart-scan step: color type, module width and
 * height, row decoding, null dots, IC type and cascade direction, all held in one
 * UISmartStepModel. onCreate reads the color type from the launching intent, and then updateView
 * creates the model if there is none and fills each row's label from it. Tapping a row builds an
 * item map and a selection map and opens a selector under request codes 1 to 6. onActivityResult
 * writes the picked item into both the label and the model. Next attaches the IC type record and
 * hands the model to step two under request 12; that result either reloads this page or is
 * forwarded to this activity's caller.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.DatabaseManager;
import app.db.ICTypeDao;
import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import com.fk189.fkshow.model.ICTypeModel;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;

import java.util.HashMap;
import java.util.Map;
import com.fk189.fkshow.R;

public class SettingsParameterSmartScanStep1Activity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView actionText;
    private ImageView actionIcon;
    private LinearLayout backButton;
    private LinearLayout nextButton;
    private TextView colorTypeText;
    private LinearLayout widthRow;
    private TextView widthText;
    private LinearLayout heightRow;
    private TextView heightText;
    private LinearLayout decodeRow;
    private TextView lineDecodeText;
    private LinearLayout nullDocRow;
    private TextView nullDocText;
    private LinearLayout icTypeRow;
    private TextView icTypeText;
    private LinearLayout cascadeRow;
    private TextView cascadeText;

    /**
     * Shared state for every handler. It is null only until the updateView call in onCreate
     * creates it, and it is replaced wholesale when step two returns returnType 1.
     */
    private UISmartStepModel smartModel = null;
    /**
     * The default is overwritten in onCreate. In updateView, 1 shows single color, 2 shows double
     * color and anything else shows full color. The value 4 also sets DisplayType 0 (any other
     * value sets 1) and lets fillDecodeItems offer up to 50 options instead of 2.
     */
    private byte colorType = 4;

    private void updateView() {
        // The model is created only once, so a model returned from step two keeps its own
        // DisplayType even if colorType would choose differently.
        if (smartModel == null) {
            smartModel = new UISmartStepModel();
            if (colorType == 4)
                smartModel.DisplayType = 0;
            else
                smartModel.DisplayType = 1;
        }

        if (colorType == 1)
            colorTypeText.setText(getString(R.string.label_color_single));
        else if (colorType == 2)
            colorTypeText.setText(getString(R.string.label_color_double));
        else
            colorTypeText.setText(getString(R.string.label_color_full));

        widthText.setText("" + smartModel.ModuleWidth);
        heightText.setText("" + smartModel.ModuleHeight);

        // Resource names are 1-based while model values are 0-based, so RowDecode 0 reads
        // ..._line_decoding_item1. If no such string exists, getIdentifier returns 0 and the label
        // keeps its previous text.
        String id = "settings_parameter_smart_scan_line_decoding_item" + (smartModel.RowDecode + 1);
        int nId = getResources().getIdentifier(id, "string", getPackageName());
        if (nId != 0)
            lineDecodeText.setText(getString(nId));

        nullDocText.setText("" + smartModel.NullDoc);

        // Each refresh queries the database, using the numeric ICType as a string key. The label
        // is chosen by the record's order number, not by its ID.
        ICTypeModel ictype = getIcTypeModel("" + smartModel.ICType);
        id = "settings_parameter_ic_type_item" + ictype.getOrderNo();
        nId = getResources().getIdentifier(id, "string", getPackageName());
        String strIcType = getString(nId);
        icTypeText.setText(strIcType);

        id = "settings_parameter_smart_scan_cascade_direction_item" + (smartModel.ModuleCascadeDirection + 1);
        nId = getResources().getIdentifier(id, "string", getPackageName());
        if (nId != 0)
            cascadeText.setText(getString(nId));
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        actionText = (TextView) findViewById(R.id.title_back_text);
        actionIcon = (ImageView) findViewById(R.id.title_back_icon);

        colorTypeText = (TextView)findViewById(R.id.smart_color_type_text);

        widthRow = (LinearLayout)findViewById(R.id.smart_width_layout);
        widthText = (TextView)findViewById(R.id.smart_width_text);

        heightRow = (LinearLayout)findViewById(R.id.smart_height_layout);
        heightText = (TextView)findViewById(R.id.smart_height_text);

        decodeRow = (LinearLayout)findViewById(R.id.smart_line_decode_layout);
        lineDecodeText = (TextView)findViewById(R.id.smart_line_decode_text);

        nullDocRow = (LinearLayout)findViewById(R.id.smart_null_dot_layout);
        nullDocText = (TextView)findViewById(R.id.smart_null_dot_text);

        icTypeRow = (LinearLayout)findViewById(R.id.smart_ic_type_layout);
        icTypeText = (TextView)findViewById(R.id.smart_ic_type_text);

        cascadeRow = (LinearLayout)findViewById(R.id.smart_cascade_layout);
        cascadeText = (TextView)findViewById(R.id.smart_cascade_text);

        backButton = (LinearLayout)findViewById(R.id.smart_back_layout);
        nextButton = (LinearLayout)findViewById(R.id.smart_next_layout);
    }

    /**
     * Offers null-dot counts 0 through 255, with each key equal to its value. The preselected
     * entry is the one whose text equals the label currently shown, so the selection follows the
     * display rather than the model.
     */
    private void fillNullDocItems(Map<Integer, ItemModel> itemsStrList, Map<Integer, Boolean> selectedMap) {
        for (int i = 0; i <= 255; ++i) {
            ItemModel lineItem = new ItemModel();
            lineItem.setName("" + i);
            lineItem.setValue(i);
            itemsStrList.put(i, lineItem);
            if (nullDocText.getText().equals("" +i))
                selectedMap.put(i, true);
            else
                selectedMap.put(i, false);
        }
    }

    private void fillDecodeItems(Map<Integer, ItemModel> itemsStrList, Map<Integer, Boolean> selectedMap) {
        // Full color offers up to 50 decoding options and any other color type offers 2. The loop
        // stops at the first missing string resource, so fewer can be offered. Item index i gets
        // value i, which is stored directly as RowDecode, and its name comes from resource item
        // i+1.
        int itemCount = 50;
        if (colorType != 4)
            itemCount = 2;

        int index = 0;
        while (index < itemCount) {
            String strId = "settings_parameter_smart_scan_line_decoding_item" + (index+1);
            int nId = getResources().getIdentifier(strId, "string", getPackageName());
            if (nId == 0)
                break;

            ItemModel lineItem = new ItemModel();
            lineItem.setName(getString(nId));
            lineItem.setValue(index);
            itemsStrList.put(index, lineItem);

            if (lineDecodeText.getText().equals(itemsStrList.get(index).getName()))
                selectedMap.put(index, true);
            else
                selectedMap.put(index, false);

            ++index;
        }
    }

    /**
     * Shared by the width and height rows. Values 1 to 256 are stored under keys 0 to 255. For
     * example, val "16" marks key 15 as selected, and key 15 holds value 16.
     */
    private void fillWidthItems(Map<Integer, ItemModel> itemsStrList, Map<Integer, Boolean> selectedMap, String val) {
        for (int i = 1; i <= 256; ++i) {
            ItemModel lineItem = new ItemModel();
            lineItem.setName("" + i);
            lineItem.setValue(i);
            itemsStrList.put(i-1, lineItem);

            if (val.equals("" + i))
                selectedMap.put(i - 1, true);
            else
                selectedMap.put(i - 1, false);
        }
    }

    /**
     * Builds four cascade directions with values 0 to 3, named from resources item1 to item4,
     * which matches the +1 offset used in updateView.
     */
    private void fillCascadeItems(Map<Integer, ItemModel> itemsStrList, Map<Integer, Boolean> selectedMap) {
        String strId;
        for (int i = 0; i < 4; ++i) {
            strId = "settings_parameter_smart_scan_cascade_direction_item" + (i+1);
            int nId = getResources().getIdentifier(strId, "string", getPackageName());

            ItemModel lineItem = new ItemModel();
            lineItem.setName(getString(nId));
            lineItem.setValue(i);
            itemsStrList.put(i, lineItem);

            if (cascadeText.getText().equals(lineItem.getName()))
                selectedMap.put(i, true);
            else
                selectedMap.put(i, false);
        }
    }

    private void initTitleBar() {
        titleText.setText(getString(R.string.title_smart_step1));
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(getString(R.string.title_display_parameters));
        actionIcon.setVisibility(View.VISIBLE);
    }

    private void bindClickListeners() {
        actionText.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        widthRow.setOnClickListener(this);
        heightRow.setOnClickListener(this);
        decodeRow.setOnClickListener(this);
        nullDocRow.setOnClickListener(this);
        icTypeRow.setOnClickListener(this);
        cascadeRow.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * init must run before getDatabase, and release runs after the single read. The record comes
     * back exactly as the DAO returns it. Both updateView and the Next handler call this.
     */
    public ICTypeModel getIcTypeModel(String icType) {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        dbMgr.init(this);

        ICTypeDao dao = new ICTypeDao(dbMgr.getDatabase());
        ICTypeModel icTypeModel = dao.getById(icType);

        dbMgr.release();

        return icTypeModel;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored, leaving both the model and the labels unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 12:
                // For request 12, returnType 1 means step two confirmed, so its model replaces
                // this one and the labels are redrawn. Types 2 and 3 pass step two's intent
                // unchanged to this activity's caller and close this page.
                int returnType = (Integer) data.getSerializableExtra("returnType");
                if (returnType == 1) {
                    smartModel = (UISmartStepModel) data.getSerializableExtra("SmartModel");
                    updateView();
                } else if (returnType == 2 || returnType == 3) {
                    setResult(RESULT_OK, data);
                    ActivityUtils.finishWithAnim(this);
                }
                break;

            case 1:
                // Requests 1 to 6 update the label text and the model value together. This matters
                // because the next time a selector opens, its preselection is matched against the
                // label text.
                ItemModel findWidthModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                widthText.setText(findWidthModel.getName());
                smartModel.ModuleWidth = findWidthModel.getValue();
                break;

            case 2:
                ItemModel findHeightModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                heightText.setText(findHeightModel.getName());
                smartModel.ModuleHeight = findHeightModel.getValue();
                break;

            case 3:
                ItemModel findDecodeModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                lineDecodeText.setText(findDecodeModel.getName());
                smartModel.RowDecode = findDecodeModel.getValue();
                break;

            case 4:
                ItemModel findNullDocModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                nullDocText.setText(findNullDocModel.getName());
                smartModel.NullDoc = findNullDocModel.getValue();
                break;

            case 5:
                // The IC type picker answers under a different key with a full ICTypeModel. Only
                // its ID is kept in the model, and the label is resolved through the order number
                // as in updateView.
                ICTypeModel findICTypeModel = (ICTypeModel) data.getSerializableExtra("ICTypeModel");
                smartModel.ICType = findICTypeModel.getICTypeID();
                String id = "settings_parameter_ic_type_item" + findICTypeModel.getOrderNo();
                int nId = getResources().getIdentifier(id, "string", getPackageName());
                String strIcType = getString(nId);
                icTypeText.setText(strIcType);
                break;

            case 6:
                ItemModel findCascadeModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                cascadeText.setText(findCascadeModel.getName());
                smartModel.ModuleCascadeDirection = findCascadeModel.getValue();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Map<String, Object> map;
        Map<Integer, ItemModel> itemsStrList;
        Map<Integer, Boolean> selectedMap;

        // Every selector launch uses the same extras keys. Only the request code tells
        // onActivityResult which field the answer belongs to.
        switch (v.getId()) {
            case R.id.title_back_icon:
            case R.id.title_back_text:
            case R.id.smart_back_layout:
                // Leaving this page reports RESULT_OK with returnType 2, the same value step two
                // sends from cancelAndReturn.
                Intent intent = new Intent();
                intent.putExtra("returnType", 2);
                setResult(RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;

            case R.id.smart_width_layout:
                map = new HashMap<>();
                map.put("Title", getString(R.string.title_module_width));
                map.put("BackTitle", getString(R.string.label_back));

                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillWidthItems(itemsStrList, selectedMap, widthText.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 1);
                break;

            case R.id.smart_height_layout:
                map = new HashMap<>();
                map.put("Title", getString(R.string.title_module_height));
                map.put("BackTitle", getString(R.string.label_back));

                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillWidthItems(itemsStrList, selectedMap, heightText.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 2);
                break;

            case R.id.smart_line_decode_layout:
                map = new HashMap<>();
                map.put("Title", getString(R.string.title_ic_type));
                map.put("BackTitle", getString(R.string.label_back));

                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillDecodeItems(itemsStrList, selectedMap);

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 3);
                break;

            case R.id.smart_null_dot_layout:
                map = new HashMap<>();
                map.put("Title", getString(R.string.title_null_dots));
                map.put("BackTitle", getString(R.string.label_back));

                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillNullDocItems(itemsStrList, selectedMap);

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 4);
                break;

            case R.id.smart_ic_type_layout:
                map = new HashMap<>();
                // The chip picker receives the current ID and the color type, and it answers
                // through request 5.
                map.put("IcTypeID", smartModel.ICType);
                map.put("ColorType", colorType);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterChipModuleActivity.class, map, 5);
                break;

            case R.id.smart_cascade_layout:
                map = new HashMap<>();
                map.put("Title", getString(R.string.title_cascade_direction));
                map.put("BackTitle", getString(R.string.label_back));

                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillCascadeItems(itemsStrList, selectedMap);

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 6);
                break;

            case R.id.smart_next_layout:

                // The full IC type record is looked up at the moment Next is tapped, so step two
                // receives the record for the latest ICType picked.
                smartModel.IcTypeModel = getIcTypeModel("" + smartModel.ICType);

                map = new HashMap<>();
                map.put("SmartModel", smartModel);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanStep2Activity.class, map, 12);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_parameter_smart_scan_step1);

        bindViews();
        bindClickListeners();
        initTitleBar();

        // The intent must carry a serialized map with a Byte under ColorType. This runs after
        // bindViews because updateView writes into the bound views.
        Map<String,Object> map = (Map<String, Object>)getIntent().getSerializableExtra("map");
        byte nColor = (byte) map.get("ColorType");
        colorType = nColor;

        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
