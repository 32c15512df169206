/*
 * Offers a single choice of color mode, with up to four options and a check mark on the current
 * one, and returns the chosen color type and its display name. initData reads "ColorType" (the
 * current choice) and "CardType" from the "map" extra. It then looks up the card's supported color
 * value in the database and hides the options that card cannot use. Tapping option 1, 2 or 4
 * returns "ColorType" as byte 1, 2 or 4 plus a matching "ColorName", with RESULT_OK. Tapping back
 * finishes without setting a result.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;

import app.albeno.BaseActivity;
import compat.ResourceUtils;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.util.ActivityUtils;

import java.util.Map;

public class SettingsParameterColorActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView backView;
    private ImageView backIconView;

    private TextView option1View;
    private TextView option2View;
    private TextView option4View;
    private TextView option3View;

    private Drawable checkDrawable;

    private void initViews(){
        titleView = (TextView)findViewById(R.id.titleView);
        backView = (TextView)findViewById(R.id.backView);
        backIconView = (ImageView)findViewById(R.id.backIconView);
        option1View = (TextView) findViewById(R.id.option1View);
        option2View = (TextView) findViewById(R.id.option2View);
        option4View = (TextView) findViewById(R.id.option4View);
        option3View = (TextView) findViewById(R.id.option3View);
    }

    private void initData(){
        titleView.setText(getString(R.string.settings_parameter_color_title));
        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.dialog_property_back_to_main));
        backIconView.setVisibility(View.VISIBLE);

        // All check marks are cleared first so that only the option selected below shows one.
        option1View.setCompoundDrawables(null, null, null, null);
        option2View.setCompoundDrawables(null, null, null, null);
        option4View.setCompoundDrawables(null, null, null, null);
        option3View.setCompoundDrawables(null, null, null, null);

        checkDrawable = ResourceUtils.getDrawable(this, R.drawable.radio_button_checked);
        // Bounds are required because setCompoundDrawables draws using the drawable's own bounds;
        // without them the check mark would have no size.
        checkDrawable.setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());

        Map map = (Map)getIntent().getSerializableExtra("map");
        byte itemType = (byte)map.get("ColorType");

        // Used only to find the card's supported color value. findByCardType's result is used
        // without a null check, so this card type must exist in the table.
        int cardType = (int)map.get("CardType");
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(databaseManager.getDatabase());
        CardInfoModel cardInfoModel = cardInfoDao.findByCardType(cardType);
        databaseManager.release();

        //根据显卡支持的颜色隐藏多余的选项
        byte colorType = cardInfoModel.getColor();
        // Color value 1 leaves only option 1 visible. Value 3 leaves options 1 and 2, value 7
        // leaves options 1, 2 and 4, and any other value leaves all four options showing.
        switch (colorType){
            case 1: {
                option2View.setVisibility(View.GONE);
                option4View.setVisibility(View.GONE);
                option3View.setVisibility(View.GONE);
            }
            break;
            case 3: {
                option4View.setVisibility(View.GONE);
                option3View.setVisibility(View.GONE);
            }
            break;
            case 7: {
                option3View.setVisibility(View.GONE);
            }
            break;
            default:
                break;
        }

        // Item types 1, 2 and 4 check the matching option, and any other value falls back to
        // checking option 1.
        switch (itemType){
            case 1:
                option1View.setCompoundDrawables(null, null, checkDrawable, null);
                break;
            case 2:
                option2View.setCompoundDrawables(null, null, checkDrawable, null);
                break;
            case 4:
                option4View.setCompoundDrawables(null, null, checkDrawable, null);
                break;
            default:
                option1View.setCompoundDrawables(null, null, checkDrawable, null);
                break;
        }
    }

    private void setListeners(){
        backView.setOnClickListener(this);
        backIconView.setOnClickListener(this);
        option1View.setOnClickListener(this);
        option2View.setOnClickListener(this);
        option4View.setOnClickListener(this);
        option3View.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clearing every check mark first leaves the tapped option as the only one marked.
        option1View.setCompoundDrawables(null, null, null, null);
        option2View.setCompoundDrawables(null, null, null, null);
        option4View.setCompoundDrawables(null, null, null, null);
        option3View.setCompoundDrawables(null, null, null, null);
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.option1View:
                option1View.setCompoundDrawables(null, null, checkDrawable, null);
                // Returned as a byte, so the caller must read it back as a byte extra.
                intent.putExtra("ColorType", (byte) 1);
                intent.putExtra("ColorName", getString(R.string.item_properties_color_single));
                setResult(Activity.RESULT_OK,intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.option2View:
                option2View.setCompoundDrawables(null, null, checkDrawable, null);
                intent.putExtra("ColorType", (byte) 2);
                intent.putExtra("ColorName", getString(R.string.item_properties_color_double));
                setResult(Activity.RESULT_OK,intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.option4View:
                option4View.setCompoundDrawables(null, null, checkDrawable, null);
                intent.putExtra("ColorType", (byte) 4);
                intent.putExtra("ColorName", getString(R.string.item_properties_color_multi));
                setResult(Activity.RESULT_OK,intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.backIconView:
            // Back finishes without calling setResult, so the caller gets the default canceled
            // result.
            case R.id.backView:
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_color);

        initViews();
        setListeners();
        initData();
    }
}
