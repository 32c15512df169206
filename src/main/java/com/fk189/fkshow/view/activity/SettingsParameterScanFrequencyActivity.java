/*
 * Offers a list of scan frequencies, marks the one passed in, and returns the tapped entry's
 * position as the new value. onCreate finds the views, wires the header buttons, builds the labels
 * and check states, binds them to a CheckedListAdapter, and only then attaches the item listener.
 * initData has to run before refreshAdapter because the adapter is built from the list and map
 * that initData fills. The list position, the key in isCheckedMap and the ScanFrequency code are
 * the same number throughout.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视图控制器，扫描频率
 */
public class SettingsParameterScanFrequencyActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivLeft;
    private ListView lvStand;
    /**
     * Sixteen labels: position 0 is the exposure-time entry and positions 1 to 15 are frequencies
     * in Hz.
     */
    private List scanTimeList = null;
    /**
     * Keys are list positions as Integer and values say whether that row is checked. The map is
     * handed to the adapter and rewritten on every tap.
     */
    private Map isCheckedMap;
    CheckedListAdapter adapter;
    private byte nScanFrequency = 0;


    /**
     * 涉及属性：ScanFrequency
     */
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

    private void initData() {
        this.tvTitle.setText(R.string.settings_scan_frequency);
        this.tvRight.setVisibility(View.VISIBLE);
        this.tvRight.setText(getResources().getString(R.string.Options));
        this.ivLeft.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        Map map = (Map) intent.getSerializableExtra("map");
        // The caller's map must hold a Byte under "ScanFrequency". A value of 0 selects the
        // exposure-time entry and 1 to 15 select a frequency.
        nScanFrequency = (Byte) map.get("ScanFrequency");
        scanTimeList = new ArrayList();
        isCheckedMap = new HashMap();

        scanTimeList.add(getString(R.string.strings_commonality_exposureTime));
        if (nScanFrequency == 0) {
            isCheckedMap.put(0, true);
        } else {
            isCheckedMap.put(0, false);
        }
        // Each step i gives i * 10 + 50 Hz, so i = 1 is 60Hz, i = 5 is 100Hz and i = 15 is 200Hz.
        // A row is checked only when i equals the incoming code, so a code outside 0 to 15 leaves
        // every row unchecked.
        for (int i = 1; i <= 15; i++) {
            StringBuffer sb = new StringBuffer();
            int j = i * 10 + 50;
            sb.append(j).append("Hz");
            scanTimeList.add(sb.toString());
            if (nScanFrequency == i) {
                isCheckedMap.put(i, true);
            } else {
                isCheckedMap.put(i, false);
            }
        }
    }

    private void registerListenerForUI() {
        this.tvRight.setOnClickListener(this);
        this.ivLeft.setOnClickListener(this);
    }

    private void refreshAdapter() {
        adapter = new CheckedListAdapter(this, scanTimeList, isCheckedMap);
        this.lvStand.setAdapter(adapter);

        // The code doubles as the list position, so scrolling to it brings the checked row into
        // view.
        lvStand.smoothScrollToPosition(nScanFrequency);
    }


    private void registerListenerForAdapter() {
        lvStand.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
            case R.id.tv_right:
                ActivityUtils.finishWithAnim(this);
                break;

            default:
                break;
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clearing every other row before setting the tapped one keeps exactly one row checked
            // when the list redraws.
            for (int i = 0; i < scanTimeList.size(); i++) {
                if (i == position) {
                    isCheckedMap.put(i, true);
                } else {
                    isCheckedMap.put(i, false);
                }
            }
            adapter.notifyDataSetChanged();

            Intent intent = new Intent();
            // The position itself is returned as the code, together with its label as the display
            // name; for example, position 4 returns 4 and "90Hz".
            intent.putExtra("ScanFrequency", (byte) position);
            intent.putExtra("ScanFrequencyName", scanTimeList.get(position).toString());
            setResult(Activity.RESULT_OK, intent);
            ActivityUtils.finishWithAnim(SettingsParameterScanFrequencyActivity.this);
        }
    };
}
