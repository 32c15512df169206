/*
 * Generic single-choice list screen configured by the caller through a Serializable map extra
 * named "map". The map supplies the title, the back-button text and the list of SelectorItemModel
 * entries. onCreate must call initViews, bindListeners, loadExtras and setupAdapter in that order,
 * because loadExtras fills itemList before the adapter is built on it. Tapping an item marks it as
 * the only selected entry and returns it under "SelectedItem" with RESULT_OK. The back text or
 * icon closes the screen without setting a result.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;
import ui.adapter.SelectorListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class CommonSelectorActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView backButton;
    private ImageView backIcon;

    private ListView itemListView;

    // 选项列表
    private ArrayList itemList;
    private SelectorListAdapter listAdapter;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.selectortitle_textview);

        backButton = (TextView) findViewById(R.id.selectortitle_back_textview);
        backIcon = (ImageView) findViewById(R.id.selectortitle_back_imageview);

        itemListView = (ListView) findViewById(R.id.selector_listview);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        itemListView.setOnItemClickListener(itemClickListener);
    }

    private void loadExtras() {
        backButton.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        // The map must be present and hold Title, BackTitle and Data. A missing extra leaves
        // configMap null, and a missing Title or BackTitle makes toString throw
        // NullPointerException.
        Map configMap = (Map) (getIntent().getSerializableExtra("map"));

        String title = configMap.get("Title").toString();
        titleView.setText(title);

        String backTitle = configMap.get("BackTitle").toString();
        backButton.setText(backTitle);

        // itemList is the same list object the map holds; no copy is made.
        itemList = (ArrayList) (configMap.get("Data"));
    }

    private void setupAdapter() {
        listAdapter = new SelectorListAdapter(this, itemList);
        itemListView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.selectortitle_back_imageview:
            case R.id.selectortitle_back_textview:
                // Back closes without calling setResult, so the caller receives RESULT_CANCELED.
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }

    /**
     * 项目点击事件
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clears every other entry's flag and sets the tapped one, so exactly one item ends up
            // selected. For example, tapping position 2 of four items leaves the flags false,
            // false, true, false.
            for (int i = 0; i < itemList.size(); i++) {
                SelectorItemModel model = (SelectorItemModel) itemList.get(i);
                if (i == position) {
                    model.setSelected(true);
                } else {
                    model.setSelected(false);
                }
            }

            // Redraws the rows so the new selection shows before the screen closes.
            listAdapter.notifyDataSetChanged();

            Intent intent = new Intent();
            // The chosen item travels in the Intent as Serializable. The cast throws
            // ClassCastException if the item does not implement Serializable.
            intent.putExtra("SelectedItem", (Serializable) itemList.get(position));
            setResult(RESULT_OK, intent);

            ActivityUtils.finishWithAnim(CommonSelectorActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listselector);

        initViews();
        bindListeners();

        loadExtras();
        setupAdapter();
    }
}
