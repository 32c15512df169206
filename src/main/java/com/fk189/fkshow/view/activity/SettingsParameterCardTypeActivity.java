/*
 * Lets the user choose a display card by narrowing through three popups: version, then serial
 * within that version, then card type within that version and serial. initData reads the starting
 * card from the "CardInfo" entry of the "map" extra into currentCard, which every popup filters by
 * and every picker listener replaces. Each popup is refilled from the database just before it is
 * shown. Alongside it, a map from row position to model is rebuilt, so a picked row index can be
 * turned back into a CardInfoModel. Picking a new card type, tapping back, or pressing the back
 * key returns currentCard as "CardInfo" with RESULT_OK and closes the page.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;

import app.albeno.BaseActivity;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 显示屏型号选择页面
 */
public class SettingsParameterCardTypeActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView backView;
    private ImageView backIconView;

    private TextView versionView;
    private TextView serialView;
    private TextView cardNameView;
    private LinearLayout versionLayout;
    private LinearLayout serialLayout;
    private LinearLayout cardTypeLayout;

    SelectPopup versionSelector = null;
    SelectPopup serialSelector = null;
    SelectPopup cardTypeSelector = null;
    /**
     * Keys are Integer row positions in the order rows were added to the matching popup, so each
     * map must be rebuilt together with its popup's items or the indexes stop lining up.
     */
    private Map versionCards;   //Key=pos,Value=CardInfoModel
    private Map serialCards;
    private Map cardTypeCards;

    /**
     * Set from the intent in initData before any popup can open. The load methods read it to
     * filter rows and mark the checked one, and the listeners overwrite it.
     */
    CardInfoModel currentCard = null;

    /**
     * 显卡版本变化事件
     */
    private SelectPopup.OnItemPickListener versionSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            // The popup's row index is turned back into a model through versionCards, which
            // loadVersions filled in the same order as the rows.
            CardInfoModel model = (CardInfoModel)versionCards.get(position);
            if(currentCard.getVersion() == model.getVersion()){
                //如果选择的是原来的型号，不处理
                return;
            }
            // The new card is the single representative model loadVersions kept for that version
            // label, so the serial and card name shown below come from that record.
            currentCard = model;

            //更新版本显示文本
            String version = getString(R.string.settings_parameter_card_type_version_title);
            versionView.setText(String.format(Locale.US, version, currentCard.getVersion()));
            //更新串号显示文本
            String serial = getString(R.string.settings_parameter_card_type_serial_title);
            serialView.setText(String.format(Locale.US, serial, currentCard.getSerial()));

            //更新显卡名显示文本
            cardNameView.setText(currentCard.getCardName());
        }
    };

    /**
     * 显卡串号变化事件
     */
    private SelectPopup.OnItemPickListener serialSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            // serialCards holds the first record found for each serial within the current version,
            // so the version stays unchanged when the serial is switched.
            CardInfoModel model = (CardInfoModel)serialCards.get(position);
            //如果选择的是原来的型号，不处理
            if (currentCard.getSerial().equals(model.getSerial())) return;
            currentCard = model;

            //更新串号显示文本
            String serial = getString(R.string.settings_parameter_card_type_serial_title);
            serialView.setText(String.format(Locale.US, serial, currentCard.getSerial()));

            //更新显卡名显示文本
            cardNameView.setText(currentCard.getCardName());
        }
    };

    /**
     * 显卡型号变化事件，选中后返回结果
     */
    private SelectPopup.OnItemPickListener cardTypeSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            CardInfoModel model = (CardInfoModel)cardTypeCards.get(position);
            //如果选择的是原来的型号，不处理
            if (currentCard.getCardType() == model.getCardType()) return;
            currentCard = model;

            //更新显卡名显示文本
            cardNameView.setText(currentCard.getCardName());

            // The result must be set before finishing so the caller receives the newly chosen
            // card.
            Intent intent = new Intent();
            intent.putExtra("CardInfo",currentCard);
            setResult(Activity.RESULT_OK,intent);

            ActivityUtils.finishWithAnim(SettingsParameterCardTypeActivity.this);
        }
    };

    private void initViews(){
        titleView = (TextView)findViewById(R.id.titleView);
        backView = (TextView)findViewById(R.id.backView);
        backIconView = (ImageView)findViewById(R.id.backIconView);

        versionView = (TextView)findViewById(R.id.versionView);
        serialView = (TextView)findViewById(R.id.serialView);
        cardNameView = (TextView)findViewById(R.id.cardNameView);
        versionLayout = (LinearLayout)findViewById(R.id.versionLayout);
        serialLayout = (LinearLayout)findViewById(R.id.serialLayout);
        cardTypeLayout = (LinearLayout)findViewById(R.id.cardTypeLayout);
    }

    /**
     * 获取所有串号的显卡信息，并在串号选择框中显示
     */
    private void loadSerials(){
        // Items and position map are both cleared so reopening the popup does not stack old rows,
        // and positions restart at 0.
        serialSelector.clearItems();
        String serialFormat = getString(R.string.settings_parameter_card_type_serial_title);

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(databaseManager.getDatabase());
        List<CardInfoModel> list = cardInfoDao.listByVersion(currentCard.getVersion());
        databaseManager.release();

        serialCards.clear();
        int position = 0;
        Map map = new HashMap();
        for (int i=0; i<list.size();i++){
            //同一串号可能查询出多条记录，需要把重复的过滤掉
            CardInfoModel model = list.get(i);

            String key = String.format(Locale.US, serialFormat, model.getSerial());
            // Duplicates are filtered by the formatted label. For serials A, A, B the rows become
            // 0:A and 1:B, and serialCards keeps the first A record at position 0.
            if (!serialSelector.containsItem(key)){
                // The row whose serial equals the current card's serial is shown checked.
                if(currentCard.getSerial().equals(model.getSerial())){
                    ListItem listItem = new ListItem(this, key, true);
                    serialSelector.addItem(listItem);
                } else {
                    ListItem listItem = new ListItem(this, key, false);
                    serialSelector.addItem(listItem);
                }
                serialCards.put(position, model);

                position++;
            }
        }
    }

    /**
     * 获取指定串号的显卡信息，并在显卡型号选择框中显示
     */
    private void loadCardTypes(){
        cardTypeSelector.clearItems();

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(databaseManager.getDatabase());
        // Depends on the current version and serial, so this list reflects any earlier pick in the
        // other two popups.
        List<CardInfoModel> list = cardInfoDao.listByVersionAndSerial(currentCard.getVersion(), currentCard.getSerial());
        databaseManager.release();

        cardTypeCards.clear();
        int count = 0;
        for (int i=0; i<list.size(); i++){
            CardInfoModel model = list.get(i);
            String title = model.getCardName();
            // The subtitle lists only the non-zero T12, T08 and T75 sizes, joined by two spaces.
            // For T12=16, T08=0 and T75=8 it becomes "T12 - 16<unit>  T75 - 8<unit>". The int
            // casts drop any fractional part.
            String subtitle = "";
            if(model.getT12() != 0){
                subtitle = "T12" + " - " + (int) model.getT12() + getString(R.string.dialog_property_font_size_unit);
            }
            if(model.getT08() != 0){
                if(subtitle.equals("")){
                    subtitle = "T08" + " - " + (int) model.getT08() + getString(R.string.dialog_property_font_size_unit);
                } else {
                    subtitle += "  " + "T08" + " - " + (int) model.getT08() + getString(R.string.dialog_property_font_size_unit);
                }
            }
            if(model.getT75() != 0){
                if(subtitle.equals("")){
                    subtitle = "T75" + " - " + (int) model.getT75() + getString(R.string.dialog_property_font_size_unit);
                } else {
                    subtitle += "  " + "T75" + " - " + (int) model.getT75() + getString(R.string.dialog_property_font_size_unit);
                }
            }
            String desc = model.getWidth() + " * " + model.getHeight();
            // Every row here shares the current serial, so the check applies to the whole list.
            // For example, a width of 128 is shown as 32.
            if(currentCard.getSerial().equalsIgnoreCase("F")) {    //串号为F时，宽度按四分之一显示
                desc = model.getWidth() / 4 + " * " + model.getHeight();
            }

            // Rows are deduplicated by card name, and the first record with each name is the one
            // kept in cardTypeCards.
            if (!cardTypeSelector.containsItem(title)){
                // The row is checked when its card type matches the current card.
                if(currentCard.getCardType() != model.getCardType()){
                    ListItem listItem = new ListItem(title, subtitle, desc, false);
                    cardTypeSelector.addItem(listItem);
                } else {
                    ListItem listItem = new ListItem(title, subtitle, desc, true);
                    cardTypeSelector.addItem(listItem);
                }

                cardTypeCards.put(count, model);
                count++;
            }
        }
    }

    /**
     * 获取所有显卡版本信息，并在版本选择框中显示
     */
    private void loadVersions(){
        versionSelector.clearItems();
        String versionFormat = getString(R.string.settings_parameter_card_type_version_title);

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(databaseManager.getDatabase());
        List<CardInfoModel> list = cardInfoDao.queryAll();
        databaseManager.release();

        //过滤掉重复的版本，把Version相同的都过滤掉
        versionCards.clear();
        // Keeps the first model seen for each formatted version label. HashMap order is undefined,
        // which is why the entries are sorted below.
        Map map = new HashMap(); //使用Map来过滤掉重复的Version
        for(int i=0;i<list.size();i++){
            CardInfoModel model = list.get(i);
            String key = String.format(Locale.US, versionFormat, model.getVersion());
            if (!map.containsKey(key)){
                map.put(key, model);
            }
        }

        //把Map转为List，便于排序
        List<Map.Entry<String, CardInfoModel>> mapList = new ArrayList<Map.Entry<String, CardInfoModel>>(map.entrySet());
        // Labels are compared as text, not as numbers, so any digits in them are compared
        // character by character.
        Collections.sort(mapList, new Comparator<Map.Entry<String, CardInfoModel>>() {
            public int compare(Map.Entry<String, CardInfoModel> o1, Map.Entry<String, CardInfoModel> o2) {
                String o1ID = o1.getKey().toString();
                String o2ID = o2.getKey();
                return o1ID.compareTo(o2ID); //按文本升序排序
            }
        });

        //根据排序后的列表，显示列表，按Version反序显示
        int count = mapList.size();
        if (count >=1){
            // Walking from the last sorted entry to the first fills the popup in descending label
            // order.
            for (int i=count-1; i>=0; i--){
                String key = mapList.get(i).getKey();
                CardInfoModel model = mapList.get(i).getValue();

                if(currentCard.getVersion() != model.getVersion()){
                    ListItem item = new ListItem(this, key, false);
                    versionSelector.addItem(item);
                } else {
                    ListItem item = new ListItem(this, key, true);
                    versionSelector.addItem(item);
                }

                // Maps the popup row to its model. With count=3, i=2 gives row 0, i=1 gives row 1,
                // and i=0 gives row 2.
                versionCards.put(count-i-1, model);
            }
        }
    }

    private void initData(){
        titleView.setText(getString(R.string.settings_parameter_card_type_title));
        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.dialog_property_back_to_main));
        backIconView.setVisibility(View.VISIBLE);

        // The caller must pass a Serializable Map under "map" that holds a CardInfoModel under
        // "CardInfo". There is no null check, so a missing entry throws on the first use of
        // currentCard.
        Map map = (Map)getIntent().getSerializableExtra("map");
        currentCard = (CardInfoModel)map.get("CardInfo");

        String versionFormat = getString(R.string.settings_parameter_card_type_version_title);
        versionView.setText(String.format(Locale.US, versionFormat, currentCard.getVersion()));
        String serialFormat = getString(R.string.settings_parameter_card_type_serial_title);
        serialView.setText(String.format(Locale.US, serialFormat, currentCard.getSerial()));
        cardNameView.setText(currentCard.getCardName());

        versionSelector = new SelectPopup(this, 1, getString(R.string.settings_parameter_card_type_select_version));
        versionSelector.setListener(versionSelectListener);

        serialSelector = new SelectPopup(this, 1, getString(R.string.settings_parameter_card_type_select_serial));
        serialSelector.setListener(serialSelectListener);

        cardTypeSelector = new SelectPopup(this, 7, getString(R.string.settings_parameter_card_type_select_card_name));
        cardTypeSelector.setListener(cardTypeSelectListener);

        // These maps are created here but first filled by the load methods, which run only from
        // onClick after onCreate has finished.
        versionCards  = new HashMap();   //Key=pos,Value=CardInfoModel
        serialCards = new HashMap();
        cardTypeCards = new HashMap();
    }

    private void setListeners(){
        backView.setOnClickListener(this);
        backIconView.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        serialLayout.setOnClickListener(this);
        cardTypeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.backIconView:
            case R.id.backView: {
                // Back always returns RESULT_OK with currentCard, even when nothing was changed,
                // so the caller always receives a card.
                intent.putExtra("CardInfo", currentCard);
                setResult(Activity.RESULT_OK,intent);
                ActivityUtils.finishWithAnim(this);
            }
            break;
            case R.id.versionLayout: {
                // Reloading on every open makes the list reflect any currentCard change made
                // through the other two popups.
                loadVersions();
                versionSelector.showBelow(versionView);
            }
            break;
            case R.id.serialLayout: {
                loadSerials();
                serialSelector.showBelow(serialView);
            }
            break;
            case R.id.cardTypeLayout: {
                loadCardTypes();
                cardTypeSelector.showBelow(cardNameView);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_card_type);

        // initViews must run first because setListeners and initData both use the view fields it
        // assigns.
        initViews();
        setListeners();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result and finishes on the back key, then still passes the event to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("CardInfo", currentCard);
            setResult(Activity.RESULT_OK,intent);
            ActivityUtils.finishWithAnim(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so default back handling does nothing; the result is set only in onKeyDown.
     */
    @Override
    public void onBackPressed() {
    }
}
