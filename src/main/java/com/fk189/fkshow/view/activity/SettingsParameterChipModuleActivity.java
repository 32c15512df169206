/*
 * Shows a single-choice list of IC types read from the database and returns the tapped one as
 * "ICTypeModel" with RESULT_OK. The "map" extra supplies the currently selected IC type ID and a
 * color type. Unless the color type is 4, only the first database entry is offered, always
 * checked. loadData fills three structures keyed by row position (names, models and checked
 * flags), which initAdapter hands to CheckedListAdapter, so loadData must run first. Tapping back
 * closes the page without setting a result.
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
import com.fk189.fkshow.model.ICTypeModel;

import ui.adapter.CheckedListAdapter;
import app.albeno.BaseActivity;
import app.db.DatabaseManager;
import app.db.ICTypeDao;
import app.util.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsParameterChipModuleActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView backView;
    private ImageView backIconView;

    private CheckedListAdapter adapter;

    private ListView listView;

    /**
     * itemNames index i, icTypeItems key i and checkedStates key i all describe the same row.
     */
    private List itemNames = null;
    private Map icTypeItems;
    private Map checkedStates;

    private void initViews(){
        titleView = (TextView)findViewById(R.id.titleView);
        backView = (TextView)findViewById(R.id.backView);
        backIconView = (ImageView)findViewById(R.id.backIconView);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void loadData(){
        titleView.setText(getString(R.string.settings_parameter_ic_type_title));
        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.dialog_property_back_to_main));
        backIconView.setVisibility(View.VISIBLE);

        Map map = (Map)getIntent().getSerializableExtra("map");
        // Both casts unbox the map values, so a missing "IcTypeID" or "ColorType" throws
        // NullPointerException.
        int selectedICTypeID = (int)map.get("IcTypeID");
        byte colorType = (byte)map.get("ColorType");

        itemNames = new ArrayList();
        icTypeItems = new HashMap();
        checkedStates = new HashMap();

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        ICTypeDao icTypeDao = new ICTypeDao(databaseManager.getDatabase());
        List icList = icTypeDao.getAll();
        databaseManager.release();

        // In this branch the single row uses a fixed label and is checked regardless of
        // selectedICTypeID. It needs at least one row in the database.
        if (colorType != 4){
            //非该颜色类型时，只显示第一个芯片类型
            icTypeItems.put(0, (ICTypeModel)icList.get(0));
            itemNames.add(getString(R.string.settings_parameter_ic_type_item0));
            checkedStates.put(0, true);
        } else {
            int i=0;
            for (Object o :  icList) {
                ICTypeModel model = (ICTypeModel)o;
                // Post-increment means the current row is i-1 for the rest of the loop body. The
                // first model goes to key 0, and its checked flag is then written at i-1 = 0.
                icTypeItems.put(i++, model);
                // The resource name is built from the order number, for example order 3 gives
                // "settings_parameter_ic_type_item3", so a string with that name must exist for
                // every order number in the table.
                int itemResId = getResources().getIdentifier("settings_parameter_ic_type_item" + model.getOrderNo(),
                        "string",
                        getPackageName());  //按名称取得字符串资源
                itemNames.add(getString(itemResId));

                if(selectedICTypeID == model.getICTypeID()){
                    //选中
                    checkedStates.put(i-1, true);
                } else {
                    //不选中
                    checkedStates.put(i-1, false);
                }
            }
        }
    }

    private void initAdapter(){
        adapter = new CheckedListAdapter(this, itemNames, checkedStates);

        listView.setAdapter(adapter);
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
            ActivityUtils.finishWithAnim(this);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rewrites every row's flag so that only the tapped position stays checked.
            for (int i=0; i<itemNames.size(); i++){
                if (i == position){
                    checkedStates.put(i, true);
                } else {
                    checkedStates.put(i, false);
                }
            }
            // The list is refreshed before the page finishes so the new check mark is drawn.
            adapter.notifyDataSetChanged();

            ICTypeModel icTypeModel = (ICTypeModel)icTypeItems.get(position);

            Intent intent = new Intent();
            intent.putExtra("ICTypeModel", icTypeModel);
            setResult(Activity.RESULT_OK,intent);
            ActivityUtils.finishWithAnim(SettingsParameterChipModuleActivity.this);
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
