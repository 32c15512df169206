/*
 * Lets the user pick one value for one of several scan settings, chosen by the integer under
 * "Type" in the caller's map, and returns the chosen item. initData loads that setting's names and
 * numeric values from numbered string resources. It builds the display list, one ItemModel per
 * position and the check states, and marks the entry whose name equals the caller's
 * "SelectedName". onCreate then binds the list and map to a CheckedListAdapter and attaches the
 * item listener, so initData must come before refreshAdapter. A tapped row returns RESULT_OK with
 * its ItemModel, while the header buttons close without a result.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import ui.adapter.CheckedListAdapter;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsParameterScanTypeActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivLeft;
    private ListView lvStand;
    /**
     * Display names in resource order; position k comes from resource number k + 1.
     */
    private List scanParaList = null;
    /**
     * Maps each list position to its checked flag, using the same keys as itemMap.
     */
    private Map isCheckedMap;
    CheckedListAdapter adapter;
    /**
     * Setting code from the caller, handled for 18 to 23. Any other value matches no case, so the
     * title is never set and all three collections stay empty.
     */
    private int nType;
    // 初始化扫描类型列表的项
    private Map itemMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_scan_frequency);

        this.findUI();

        this.registerListenerForUI();

        this.initData();

        this.refreshAdapter();

        this.registerListenerForAdapter();
    }

    private void findUI() {
        this.tvTitle = (TextView) findViewById(R.id.tv_title);
        this.tvRight = (TextView) findViewById(R.id.tv_right);
        this.ivLeft = (ImageView) findViewById(R.id.iv_left);
        this.lvStand = (ListView) findViewById(R.id.lv_stand);
    }

    /**
     * 初始化扫描类型列表
     */
    private void initData() {
        this.tvRight.setVisibility(View.VISIBLE);
        this.tvRight.setText(getResources().getString(R.string.otherActivity_cancel));
        this.ivLeft.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        Map map = (Map) intent.getSerializableExtra("map");
        // 获取被选择的项的名字
        String strSelectedName = map.get("SelectedName").toString();

        // 获取类型
        nType = (Integer) map.get("Type");
        scanParaList = new ArrayList();
        itemMap = new HashMap();
        isCheckedMap = new HashMap();
        ItemModel itemModel;

        // Each case reads resources named with its own prefix plus "name" + i and "value" + i,
        // counting from i = 1. The name goes into the list and the ItemModel, and the value string
        // must parse as an int, or Integer.parseInt throws NumberFormatException.
        switch (nType) {
            // 扫描范围，值为18
            case 18:
                this.tvTitle.setText(getResources().getString(R.string.settings_scan_matrix_range));

                // The bound of 14 yields 13 entries, numbered 1 to 13. getIdentifier returns 0 for
                // an unknown name and getString then throws, so every number in this range needs
                // both resources.
                for (int i = 1; i < 14; i++) {
                    // 获取扫描范围的名称
                    int nameId = getResources().getIdentifier("strings_settings_scan_type_name" + i, "string",
                            getPackageName());
                    // 获取扫描范围项对应的值
                    int valueId = getResources().getIdentifier("strings_settings_scan_type_value" + i, "string",
                            getPackageName());
                    scanParaList.add(getString(nameId));
                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));
                    // 显示初始值
                    if (strSelectedName.equals(itemModel.getName())) {
                        // Keys are i - 1 so that they match the zero-based list position; resource
                        // number 1 becomes position 0.
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;

            // 扫描方式，值是19
            case 19:
                this.tvTitle.setText(getResources().getString(R.string.settings_scan_mode));

                // Five entries, numbered 1 to 5, each needing both a name and a value resource.
                for (int i = 1; i < 6; i++) {
                    int nameId = getResources().getIdentifier("strings_settings_scan_way_name" + i, "string",
                            getPackageName());
                    int valueId = getResources().getIdentifier("strings_settings_scan_way_value" + i, "string",
                            getPackageName());
                    scanParaList.add(getString(nameId));

                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));

                    if (strSelectedName.equals(itemModel.getName())) {
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;

            // 扫描类型，值是20
            case 20:
                this.tvTitle.setText(getResources().getString(R.string.settings_scan_type));

                // Eleven entries, numbered 1 to 11, each needing both a name and a value resource.
                for (int i = 1; i < 12; i++) {
                    int nameId = getResources().getIdentifier("strings_settings_scan_line_name" + i, "string",
                            getPackageName());
                    int valueId = getResources().getIdentifier("strings_settings_scan_line_value" + i, "string",
                            getPackageName());
                    scanParaList.add(getString(nameId));

                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));

                    if (strSelectedName.equals(itemModel.getName())) {
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;

            // 点扫方式，值是21
            case 21:
                this.tvTitle.setText(getResources().getString(R.string.settings_dot_scan_mode));
                // Unlike the other cases, this one has no fixed count. It reads up to 49 entries
                // and stops at the first number with no name resource, because getIdentifier
                // returns 0 for an unknown name. For every name it finds, the matching value
                // resource is still assumed to exist.
                for (int i = 1; i < 50; i++) {
                    int nameId = getResources().getIdentifier("strings_settings_scan_point_name" + i, "string",
                            getPackageName());
                    if (nameId == 0) {
                        break;
                    }
                    int valueId = getResources().getIdentifier("strings_settings_scan_point_value" + i, "string",
                            getPackageName());
                    scanParaList.add(getString(nameId));

                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));

                    if (strSelectedName.equals(itemModel.getName())) {
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;

            // 范围顺序，值是22
            case 22:
                this.tvTitle.setText(getResources().getString(R.string.settings_range_sequence));
                // Two entries, numbered 1 and 2.
                for (int i = 1; i < 3; i++) {
                    int nameId = getResources().getIdentifier("strings_settings_scan_way_second_name" + i,
                            "string", getPackageName());
                    int valueId = getResources().getIdentifier("strings_settings_scan_way_second_value" + i,
                            "string", getPackageName());
                    scanParaList.add(getString(nameId));

                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));

                    if (strSelectedName.equals(itemModel.getName())) {
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;

            // 点扫顺序，值是23
            case 23:
                this.tvTitle.setText(getResources().getString(R.string.settings_dot_scan_sequence));

                // Three entries, numbered 1 to 3.
                for (int i = 1; i < 4; i++) {
                    int nameId = getResources().getIdentifier("strings_settings_scan_point_second_name" + i,
                            "string", getPackageName());
                    int valueId = getResources().getIdentifier("strings_settings_scan_point_second_value" + i,
                            "string", getPackageName());
                    scanParaList.add(getString(nameId));

                    itemModel = new ItemModel();
                    itemModel.setName(getString(nameId));
                    itemModel.setValue(Integer.parseInt(getString(valueId)));

                    if (strSelectedName.equals(itemModel.getName())) {
                        isCheckedMap.put(i - 1, true);
                    } else {
                        isCheckedMap.put(i - 1, false);
                    }
                    itemMap.put(i - 1, itemModel);
                }
                break;
        }
    }

    /**
     * 刷新扫描类型列表加载列表项
     */
    private void refreshAdapter() {
        // The adapter is given the same list and map objects that the item listener later updates
        // before it calls notifyDataSetChanged.
        adapter = new CheckedListAdapter(this, scanParaList, isCheckedMap);
        this.lvStand.setAdapter(adapter);
    }

    private void registerListenerForUI() {
        this.tvRight.setOnClickListener(this);
        this.ivLeft.setOnClickListener(this);
    }

    private void registerListenerForAdapter() {
        lvStand.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Resetting every row before setting the tapped one leaves a single checkmark.
            for (int i = 0; i < scanParaList.size(); i++) {
                if (i == position) {
                    isCheckedMap.put(i, true);
                } else {
                    isCheckedMap.put(i, false);
                }
            }
            adapter.notifyDataSetChanged();
            // 获取选择的项，并把值放到intent中带回
            Intent intent = new Intent();
            // The position indexes itemMap the same way as the list, so the returned ItemModel
            // carries both the name and the parsed value. The cast to Serializable succeeds only
            // if ItemModel implements that interface.
            intent.putExtra("SelectedItem", (Serializable) itemMap.get(position));
            setResult(Activity.RESULT_OK, intent);
            ActivityUtils.finishWithAnim(SettingsParameterScanTypeActivity.this);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both header buttons close without setResult, so the caller receives RESULT_CANCELED
            // and no SelectedItem.
            case R.id.iv_left:
            case R.id.tv_right:
                ActivityUtils.finishWithAnim(this);
                break;

            default:
                break;
        }
    }
}
