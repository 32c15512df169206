/*
 * A generic single-choice list whose title, back label, items and checked states all come from the
 * "map" extra; the tapped item is returned as "SelectedItem" with RESULT_OK. "ItemsStrList" must
 * be a HashMap from Integer positions 0..n-1 to ItemModel, and "SelectedMap" a HashMap of the same
 * positions to Boolean. The SelectedMap is handed directly to CheckedListAdapter and rewritten on
 * every tap. loadData must run before initAdapter, which scrolls to the checked row.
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

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;

import ui.adapter.CheckedListAdapter;
import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsParameterCommonSelectorActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView backView;
    private ImageView backIconView;

    CheckedListAdapter adapter;

    private ListView listView;

    private List itemNames = null;
    private Map items;
    private Map checkedStates;

    /**
     * Stays 0 when no row is flagged true, so the list then opens at the top.
     */
    private int selectedPosition = 0;

    private void initViews(){
        titleView = (TextView)findViewById(R.id.titleView);
        backView = (TextView)findViewById(R.id.backView);
        backIconView = (ImageView)findViewById(R.id.backIconView);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void loadData(){
        backView.setVisibility(View.VISIBLE);
        backIconView.setVisibility(View.VISIBLE);

        Map map = (Map)getIntent().getSerializableExtra("map");
        String title = map.get("Title").toString();
        titleView.setText(title);
        String backTitle = map.get("BackTitle").toString();
        backView.setText(backTitle);
        items = (HashMap)map.get("ItemsStrList");
        checkedStates = (HashMap)map.get("SelectedMap");

        itemNames = new ArrayList();
        // Items are fetched with get(i) for i from 0 to size-1, so the keys must be consecutive
        // Integers from 0; a gap makes get(i) return null and getName throw.
        for(int i=0;i<items.size();i++){
            ItemModel itemModel = (ItemModel) items.get(i);
            itemNames.add(itemModel.getName());

            // If several rows are flagged true, the last one wins. Rows with no entry are treated
            // as unchecked.
            if(checkedStates.containsKey(i)){
                if((boolean) checkedStates.get(i)){
                    selectedPosition = i;
                }
            }
        }
    }

    private void initAdapter(){
        adapter = new CheckedListAdapter(this, itemNames, checkedStates);

        listView.setAdapter(adapter);
        // Scrolls the list so the checked row is visible when the page opens.
        listView.setSelection(selectedPosition);
    }

    private void setListeners(){
        backView.setOnClickListener(this);
        backIconView.setOnClickListener(this);

        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.backView || id == R.id.backIconView){
            // Back closes without setting a result, so the caller gets the default canceled
            // result.
            ActivityUtils.finishWithAnim(this);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every row's flag is rewritten so that only the tapped row stays true in the shared
            // map.
            for (int i=0; i<itemNames.size(); i++){
                if (i == position){
                    checkedStates.put(i, true);
                } else {
                    checkedStates.put(i, false);
                }
            }
            adapter.notifyDataSetChanged();

            Object returnObj = items.get(position);
            Intent intent = new Intent();
            // The cast means every value in "ItemsStrList" must be Serializable to be put into the
            // result intent.
            intent.putExtra("SelectedItem", (Serializable) returnObj);
            setResult(Activity.RESULT_OK,intent);
            ActivityUtils.finishWithAnim(SettingsParameterCommonSelectorActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_common_selector);

        initViews();
        setListeners();
        loadData();
        initAdapter();
    }
}
