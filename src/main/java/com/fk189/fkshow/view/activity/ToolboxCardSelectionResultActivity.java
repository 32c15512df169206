/*
 * Reads panel parameters from the launching Intent's "map" extra, shows the panel's size in
 * modules, pixels and physical units, then lists the controller cards that can drive it. The cards
 * come from two queries that share one filter array built from the pixel count, colour type, gray
 * level and the height limit for the chosen hub. Cards from the first query that fail the MCU
 * memory estimate are dropped, and the rest are split into wifi and net lists. The USB query
 * results form the four-colour list and are appended to the all-cards list. The tabs swap which
 * list the adapter shows.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.CardAdapter;
import app.albeno.BaseActivity;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import compat.ResourceUtils;
import app.db.CardInfoDao;
import app.db.CardInfoUsbDao;
import app.db.DatabaseManager;
import app.util.ActivityUtils;
import app.util.ColorUtils;

import java.util.ArrayList;
import java.util.Map;

public class ToolboxCardSelectionResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Panel parameters. showSummary overwrites all of them from the Intent map, and loadCards and
     * exceedsMcuMemory read them, so showSummary must run before either.
     */
    private int colorType = 1;
    private int grayLevel = 0;
    private float moduleUnitSize = 0;
    private int moduleWidth = 0;
    private int moduleHeight = 0;
    private String hub = "12";
    private int width = 0;
    private int height = 0;

    private TextView titleView;

    private TextView backView;
    private ImageView backIcon;
    private TextView sizePixelsView;
    private TextView sizeModulesView;
    private TextView sizeUnitsView;
    private LinearLayout allTab;
    private LinearLayout wifiTab;
    private LinearLayout netTab;
    private LinearLayout fourColorTab;
    private ListView listView;

    private CardAdapter adapter;
    /**
     * A card with both wifi and net can sit in both lists. allCards holds the memory-checked cards
     * followed by the USB results, and fourColorCards holds only the USB results.
     */
    private ArrayList wifiCards = new ArrayList();
    private ArrayList netCards = new ArrayList();
    private ArrayList fourColorCards = new ArrayList();
    private ArrayList allCards = new ArrayList();

    private LinearLayout actionView;

    private void initViews()
    {
        titleView = (TextView) findViewById(R.id.TitleView);
        backView = (TextView) findViewById(R.id.BackView);
        backIcon = (ImageView) findViewById(R.id.BackIcon);

        sizePixelsView = (TextView) findViewById(R.id.SizePixelsView);
        sizeModulesView = (TextView) findViewById(R.id.SizeModulesView);
        sizeUnitsView = (TextView) findViewById(R.id.SizeUnitsView);

        allTab = (LinearLayout)findViewById(R.id.TabAllView);
        wifiTab = (LinearLayout)findViewById(R.id.TabWifiView);
        netTab = (LinearLayout)findViewById(R.id.TabNetView);
        fourColorTab = (LinearLayout)findViewById(R.id.TabFourColorView);

        listView = (ListView)findViewById(R.id.CardListView);

        actionView = (LinearLayout)findViewById(R.id.ActionView);
    }

    private void loadCards()
    {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(manager.getDatabase());
        CardInfoUsbDao cardInfoUsbDao = new CardInfoUsbDao(manager.getDatabase());

        // Despite its name, this is the total pixel count: for example 2 modules of 32 pixels by 1
        // module of 16 pixels gives 64 * 16 = 1024. ColorUtils.scaleUpByBits adjusts it for colour
        // type and gray level before it becomes filter 0.
        int moduleCount = width * moduleWidth * height * moduleHeight;
        int maxPixelCount = ColorUtils.scaleUpByBits((byte)colorType, (byte)grayLevel, moduleCount);

        // Slot order is fixed: 0 the scaled pixel count, 1 the gray-column condition, 2 the hub
        // height condition, 3 the allowed Color values. Both DAOs receive the same array.
        String[] filters = new String[4];
        filters[0] = maxPixelCount + " ";
        switch (colorType) {
            case 1:
                // The LIKE pattern has wildcards on both sides, so it matches the level's digits
                // anywhere in the column text.
                filters[1] = " SingleGray like  '%" + this.grayLevel + "%' ";
                filters[3] = "(Color = 1 OR Color = 3 OR Color = 7) ";
                break;
            case 2:
                filters[1] = " DoubleGray like  '%" + this.grayLevel + "%' ";
                filters[3] = "(Color = 3 OR Color = 7) ";
                break;
            case 4:
                filters[1] = " ThreeGray like  '%" + this.grayLevel + "%' ";
                filters[3] = "Color = 7 ";
                break;
            default:
                filters[1] = " SingleGray like  '%" + this.grayLevel + "%' ";
                filters[3] = "(Color = 1 OR Color = 3 OR Color = 7) ";
                break;
        }

        // The hub picks which column is compared with the module-row count (height, not pixels).
        // Any hub other than "08" or "75" uses the same T12 condition as "12".
        if (hub.equals("12"))
            filters[2] = " T12 >= " + height + " ";
        else if (hub.equals("08"))
            filters[2] = " T08 >= " + height + " ";
        else if (hub.equals("75"))
            filters[2] = " T75 >= " + height + " ";
        else
            filters[2] = " T12 >= " + height + " ";


        // The USB query replaces fourColorCards outright, whereas allCards is filled in place.
        ArrayList allList = cardInfoDao.queryByFilter(filters);
        fourColorCards = cardInfoUsbDao.queryByFilter(filters);

        // Release only after both queries, because both DAOs were built on this manager's
        // database.
        manager.release();

        // allCards is not cleared here, so a second call would append to its earlier entries.
        wifiCards.clear();
        netCards.clear();

        for (int i = 0; i < allList.size(); i++) {
            CardInfoModel item = (CardInfoModel) allList.get(i);

            // Cards with memory checking on whose estimated need exceeds their MCU maximum are
            // left out of all three lists.
            if (item.getMemCheck() && exceedsMcuMemory(item)) {
                continue;
            }

            if (item.getWifi()) {
                wifiCards.add(item);
            }
            if (item.getNet()) {
                netCards.add(item);
            }

            allCards.add(item);
        }

        // USB cards are appended without the memory estimate.
        allCards.addAll(fourColorCards);
    }

    /**
     * Truncates toward zero to two decimals and floors the result at 0.01. For example, 1.239
     * gives 123.9, which becomes 123 and then 1.23; 0.004 truncates to 0 and is raised to 0.01.
     */
    private double roundToCents(double value) {
        double result = (double) ((int) (value * 100)) / 100;
        if (result < 0.01)
            result = 0.01;
        return result;
    }

    private void showSummary()
    {
        titleView.setText(getString(R.string.simulator_size_by_card_title));

        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.home_page_toolbox_title));
        backIcon.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        @SuppressWarnings("unchecked")
        Map map = (Map)intent.getSerializableExtra("map");

        // These casts unbox directly, so a missing key or a value of another boxed type throws.
        colorType = (Integer)map.get("ColorType");
        grayLevel = (Integer)map.get("GrayLevel");
        moduleWidth = (Integer)map.get("ModuleWidth");
        moduleHeight = (Integer)map.get("ModuleHeight");

        moduleUnitSize = (Float) map.get("ModuleUnitSize");

        hub = map.get("Hub").toString();
        width = (Integer)map.get("Width");
        height = (Integer)map.get("Height");

        // The first line shows module counts (for example 2 * 1 = 2) and the second shows pixel
        // counts (64 * 16 = 1024).
        sizePixelsView.setText(width + this.getString(R.string.string_modules) + " * " + height + this.getString(R.string.string_modules) + " = " + width * height + this.getString(R.string.string_modules));
        sizeModulesView.setText(width * moduleWidth + this.getString(R.string.string_piexls) + " * " + height * moduleHeight + this.getString(R.string.string_piexls) + " = "
                + (width * moduleWidth * height * moduleHeight) + this.getString(R.string.string_piexls));

        // Each side is modules × pixels per module × unit size / 1000. The area uses the unrounded
        // sides and is truncated afterwards. For example, with unit 10 the sides are 0.64 and
        // 0.16, and 0.1024 truncates to 0.10.
        double sizeCm = (double) (width * moduleWidth * moduleUnitSize) / 1000.0 * height * moduleHeight * moduleUnitSize / 1000.0;
        sizeCm = roundToCents(sizeCm);

        sizeUnitsView.setText(roundToCents((double) (width * moduleWidth * moduleUnitSize) / 1000.0) + this.getString(R.string.string_centimeters) + " * " + roundToCents((double) (height * moduleHeight * moduleUnitSize) / 1000.0) + this.getString(R.string.string_centimeters) + " = " + sizeCm + this.getString(R.string.string_centimeter_square));
    }

    /**
     * Paints every tab text black with a normal-colour bottom bar. onClick calls this before
     * highlightTab so that only the chosen tab stays coloured.
     */
    private void resetTabs()
    {
        int normalColor = ResourceUtils.getColor(this, R.color.tab_boarder_color_normal);
        int normalTextColor = Color.BLACK;

        ((TextView)allTab.findViewById(R.id.TabAllText)).setTextColor(normalTextColor);
        allTab.findViewById(R.id.TabAllBottom).setBackgroundColor(normalColor);

        ((TextView)wifiTab.findViewById(R.id.TabWifiText)).setTextColor(normalTextColor);
        wifiTab.findViewById(R.id.TabWifiBottom).setBackgroundColor(normalColor);

        ((TextView)netTab.findViewById(R.id.TabNetText)).setTextColor(normalTextColor);
        netTab.findViewById(R.id.TabNetBottom).setBackgroundColor(normalColor);

        ((TextView)fourColorTab.findViewById(R.id.TabFourColorText)).setTextColor(normalTextColor);
        fourColorTab.findViewById(R.id.TabFourColorBottom).setBackgroundColor(normalColor);
    }

    /**
     * The adapter starts on the same allCards object that loadCards filled, so the All tab's
     * content shows without a click.
     */
    private void setupAdapter()
    {
        adapter = new CardAdapter(this, allCards);
        listView.setAdapter(adapter);
    }

    private void bindListeners()
    {
        backView.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        allTab.setOnClickListener(this);
        wifiTab.setOnClickListener(this);
        netTab.setOnClickListener(this);
        fourColorTab.setOnClickListener(this);

        actionView.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the views must exist before showSummary, which fills the fields that
        // loadCards needs, and the adapter is created only after the lists are loaded.
        setContentView(R.layout.activity_toolbox_card_selection_result);
        initViews();
        showSummary();
        bindListeners();
        loadCards();
        setupAdapter();
        if (allCards.size() == 0) {
            ActivityUtils.showLongToast(this, this.getString(R.string.no_card_match_hint));
        }
    }

    /**
     * Index 0 to 3 maps to the All, Wifi, Net and Four-colour tabs, in that order. Any other value
     * leaves every tab in its reset colours.
     */
    private void highlightTab(int index) {
        int color = ResourceUtils.getColor(this, R.color.tab_boarder_color_in_use);

        switch (index) {
            case 0:
                ((TextView) allTab.findViewById(R.id.TabAllText)).setTextColor(color);
                allTab.findViewById(R.id.TabAllBottom).setBackgroundColor(color);
                break;
            case 1:
                ((TextView) wifiTab.findViewById(R.id.TabWifiText)).setTextColor(color);
                wifiTab.findViewById(R.id.TabWifiBottom).setBackgroundColor(color);
                break;
            case 2:
                ((TextView) netTab.findViewById(R.id.TabNetText)).setTextColor(color);
                netTab.findViewById(R.id.TabNetBottom).setBackgroundColor(color);
                break;
            case 3:
                ((TextView) fourColorTab.findViewById(R.id.TabFourColorText)).setTextColor(color);
                fourColorTab.findViewById(R.id.TabFourColorBottom).setBackgroundColor(color);
                break;
        }
    }

    /**
     * Estimates the memory the given panel needs and compares it with the card's MCU maximum. It
     * always returns false when memory checking is off.
     */
    public boolean exceedsMcuMemory(CardInfoModel cardInfo) {
        if (!cardInfo.getMemCheck())
            return false;

        int memMax = cardInfo.getMcuMemMax();
        // 计算程序占用内存
        int nWidht = width * moduleWidth;
        int nHeight = height * moduleHeight;
        int nScanHeight = moduleHeight;

        int nDisplayRowNum = 0;

        // Hubs "08" and "75" halve the scan height; for example, 16 becomes 8.
        if (hub.equals("08") || hub.equals("75")){
            nScanHeight = nScanHeight >> 1;
        }

        // This is a ceiling division of the pixel height by 2 or 4 scan blocks. For example, with
        // scan 16 and colour type 1, 16 / 64 gives 0, and the remainder adds 1, so the result is
        // 1.
        if (colorType == 4) {
            nDisplayRowNum = nScanHeight * 2;
            nDisplayRowNum = nHeight / nDisplayRowNum + ((nHeight % nDisplayRowNum == 0) ? 0 : 1);
        } else {
            nDisplayRowNum = nScanHeight * 4;
            nDisplayRowNum = nHeight / nDisplayRowNum + ((nHeight % nDisplayRowNum == 0) ? 0 : 1);
        }

        // Three or more rows are counted as 4.
        if (nDisplayRowNum > 2)
            nDisplayRowNum = 4;

        int nGrayLevel = grayLevel + 1;
        int nColorBits = 1;

        // With gray level 0 the bit count depends only on colour type. Otherwise
        // ColorUtils.getChannelFactor × 8 is used.
        if (grayLevel == 0) {
            switch (colorType) {
                case 1:
                    nColorBits = 1;
                    break;
                case 2:
                    nColorBits = 2;
                    break;
                default:
                    nColorBits = 4;
                    break;
            }
        } else {
            nColorBits = ColorUtils.getChannelFactor((byte)colorType, (byte)grayLevel) * 8;
        }

        int nExtraData = 0;
        int nMinWindRealPixLen = 0;

        // The fixed 1108 and one extra row of width × bits / 8 are added only for nonzero gray
        // levels.
        if (grayLevel != 0) {
            nExtraData = 1108;
            nMinWindRealPixLen = nWidht * nColorBits / 8;
        }

        // Worked example: 64×16 pixels, hub "12", colour type 1, gray 0 gives 16*64*1*3/8 = 384
        // plus 64*16*1*1*2 = 2048, so 2432 is compared with memMax.
        long nNeedMem = nHeight * nWidht * nColorBits * 3 / 8 + nWidht * nScanHeight * nGrayLevel * nDisplayRowNum * 2
                + nExtraData + nMinWindRealPixLen;

        if (nNeedMem > memMax) {
            return true;
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BackIcon:
            case R.id.BackView:
                ActivityUtils.finishWithAnim(this);
                break;
            // Each tab resets the colours, highlights itself and warns when its list is empty. It
            // still hands that list to the adapter, so an empty tab clears the previous rows.
            case R.id.TabAllView:
                resetTabs();
                highlightTab(0);
                if (allCards.size() == 0) {
                    ActivityUtils.showLongToast(ToolboxCardSelectionResultActivity.this, this.getString(R.string.no_card_match_hint));
                }
                adapter.setItems(allCards);
                adapter.notifyDataSetChanged();

                break;
            case R.id.TabWifiView:
                resetTabs();
                highlightTab(1);
                if (wifiCards.size() == 0) {
                    ActivityUtils.showLongToast(ToolboxCardSelectionResultActivity.this, this.getString(R.string.no_card_match_hint));
                }
                adapter.setItems(wifiCards);
                adapter.notifyDataSetChanged();

                break;
            case R.id.TabNetView:
                resetTabs();
                highlightTab(2);
                if (netCards.size() == 0) {
                    ActivityUtils.showLongToast(ToolboxCardSelectionResultActivity.this, this.getString(R.string.no_card_match_hint));
                }
                adapter.setItems(netCards);
                adapter.notifyDataSetChanged();

                break;
            case R.id.TabFourColorView:
                resetTabs();
                highlightTab(3);
                if (fourColorCards.size() == 0) {
                    ActivityUtils.showLongToast(ToolboxCardSelectionResultActivity.this, this.getString(R.string.no_card_match_hint));
                }
                adapter.setItems(fourColorCards);
                adapter.notifyDataSetChanged();

                break;

            case R.id.ActionView:
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }
}
