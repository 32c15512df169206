/*
 * Shows the selected display's power settings on a two-page pager, and saves or sends them.
 * onCreate takes the display model from saved state or from the database and looks up its card
 * info, then builds views, pager, listeners and content in that order. The pages list holds one
 * fragment per pager position. The adapter, the back path and the send path all share it, casting
 * slot 0 to PowerSettingsFragment and slot 1 to PowerTimerFragment. Back saves the showing page
 * and closes; send saves it and opens SendActivity with a command type picked from the model's
 * power flags.
 */
package com.fk189.fkshow.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import androidx.core.content.ContextCompat;
import app.albeno.BaseActivity;
import app.albeno.PowerTimerFragment;
import app.albeno.PowerSettingsFragment;
import app.util.ActivityUtils;
import app.util.NetworkUtils;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.FKViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-page power settings screen. Page 0 is the schedule (PowerSettingsFragment) and page 1 is the
 * hardware settings (PowerTimerFragment). Leaving by back saves the page that is showing.
 */
public class SettingsPowerActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backIcon;
    private TextView backLabel;
    private TextView displayNameView;
    private TextView cardInfoView;
    private FKViewPager pager;

    private DisplayModel displayModel;
    private CardInfoModel cardInfo;

    private LinearLayout firstTabLayout;
    private LinearLayout secondTabLayout;

    private LinearLayout sendButton;

    /**
     * One slot per pager position, 0 and 1. The adapter keeps each slot equal to the fragment the
     * pager shows, so the casts in saveAndFinish and onClick reach the live instance.
     */
    private List pages = new ArrayList();

    private TextView statusView;

    private void findViews(){

        titleView = (TextView) findViewById(R.id.tv_title);
        backLabel = (TextView) findViewById(R.id.tv_back_label);
        backIcon = (ImageView) findViewById(R.id.iv_back_icon);

        displayNameView = (TextView) findViewById(R.id.tv_card_display_name);
        cardInfoView = (TextView) findViewById(R.id.tv_card_info);

        pager = (FKViewPager) findViewById(R.id.vp_power_settings_pager);

        firstTabLayout = (LinearLayout) findViewById(R.id.ll_tab_schedule);
        secondTabLayout = (LinearLayout) findViewById(R.id.ll_tab_hardware);

        sendButton = (LinearLayout) findViewById(R.id.ll_send);

        statusView = (TextView) findViewById(R.id.tv_title_status);

        // Two null slots come first so the set calls below and createPage have an index to write
        // to. A slot left null is filled on first use by getItem.
        pages.add(null);
        pages.add(null);
        // Instances in the fragment manager's list go back into their slots so the pager reuses them. A
        // PowerSettingsFragment goes to slot 0 and any other entry goes to slot 1.
        List fragments = getSupportFragmentManager().getFragments();
        if(fragments == null) return;
        for(int i = 0; i < fragments.size(); i++) {
            if(fragments.get(i) instanceof PowerSettingsFragment) {
                pages.set(0, (Fragment)fragments.get(i));
            } else {
                pages.set(1, (Fragment)fragments.get(i));
            }
        }
    }


    private void initContent() {
        titleView.setText(getString(R.string.settings_power));

        backLabel.setVisibility(View.VISIBLE);
        // The launching screen must pass a serializable Map under "map" with a "BackTitle" entry,
        // whose text becomes the back label.
        Map maps = (Map)getIntent().getSerializableExtra("map");
        backLabel.setText(maps.get("BackTitle").toString());
        backIcon.setVisibility(View.VISIBLE);

        showDisplayInfo();

        // The start page follows the power select mode: false opens page 0 and true opens page 1.
        // Listeners are already bound, so a page change here reaches onPageSelected.
        if(!displayModel.getPowerSelectMode()) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(1);
        }

        // Card types 41, 42, 43, 36 and 37 get no second tab, and every other type shows it. The
        // pager still holds two pages either way.
        if(cardInfo.getCardType() == 41 ||
                cardInfo.getCardType() == 42 ||
                cardInfo.getCardType() == 43 ||
                cardInfo.getCardType() == 36 ||
                cardInfo.getCardType() == 37) {
            secondTabLayout.setVisibility(View.GONE);
        } else {
            secondTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A model restored from saved state is kept, and the database is read only when none was
     * restored. cardInfo is looked up again in both cases, so it always matches the model's card
     * type.
     */
    private void loadDisplayModel() {
        if(displayModel == null) {
            DatabaseManager manager = DatabaseManager.getInstance();
            manager.init(this);
            DisplayDao displayDao = new DisplayDao(manager.getDatabase());
            displayModel = displayDao.loadSelected();
            manager.release();
        }

        // 关联CardInfo
        cardInfo = getCardInfo(displayModel.getCardType());

    }

    /**
     * onPageSelected calls this before updateTabColor, so only the new page's tab ends up green.
     */
    private void resetTabColors() {
        int tabbar = ContextCompat.getColor(this, R.color.tabBarColor);
        int color = Color.BLACK;
        ((TextView)(firstTabLayout.findViewById(R.id.tv_tab_schedule_text))).setTextColor(color);
        firstTabLayout.findViewById(R.id.view_tab_schedule_underline).setBackgroundColor(tabbar);

        ((TextView)(secondTabLayout.findViewById(R.id.tv_tab_hardware_text))).setTextColor(color);
        secondTabLayout.findViewById(R.id.view_tab_hardware_underline).setBackgroundColor(tabbar);
    }

    private void setupPager() {
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The base adapter reuses a fragment the fragment manager already holds for this
                // position, or else calls getItem. Writing the result back keeps pages pointing at
                // the instance on screen.
                Fragment fragment = (Fragment)super.instantiateItem(container, position);
                if (fragment != pages.get(position)) {
                    pages.set(position, fragment);
                }
                return fragment;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = (Fragment)pages.get(position);
                if(fragment == null) {
                    fragment = createPage(position);
                }
                return fragment;
            }
        });
    }

    /**
     * Any position other than 0 or 1 returns null, which cannot arise while getCount is two.
     */
    private Fragment createPage(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new PowerSettingsFragment();
                pages.set(0, fragment);
                break;
            case 1:
                fragment = new PowerTimerFragment();
                pages.set(1, fragment);
                break;
        }
        return fragment;
    }

    private void showDisplayInfo() {
        // Color types 1, 2 and 4 pick their own label, and any other value keeps the mono default
        // above. For a 64 by 32 display, the info line ends in "64 X 32", after the card name and
        // color label with three spaces between each.
        int colorType = displayModel.getColorType();
        String typeName = getString(R.string.display_mono_color);;
        switch(colorType) {
            case 1:
                typeName = getString(R.string.display_mono_color);
                break;
            case 2:
                typeName = getString(R.string.display_bi_color);
                break;
            case 4:
                typeName = getString(R.string.display_full_color);
                break;
        }

        displayNameView.setText(displayModel.getDisplayName());
        cardInfoView.setText(cardInfo.getCardName() + "   " + typeName + "   " + displayModel.getWidth() + " X " + displayModel.getHeight());
    }

    private void bindListeners() {
        backLabel.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        firstTabLayout.setOnClickListener(this);
        secondTabLayout.setOnClickListener(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                resetTabColors();
                updateTabColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        sendButton.setOnClickListener(this);
    }

    /**
     * Positions other than 0 and 1 change nothing.
     */
    private void updateTabColor(int position) {
        int tabcolor = ContextCompat.getColor(this, R.color.buttonGreenColor);
        switch(position) {
            case 0:
                ((TextView)(firstTabLayout.findViewById(R.id.tv_tab_schedule_text))).setTextColor(tabcolor);
                firstTabLayout.findViewById(R.id.view_tab_schedule_underline).setBackgroundColor(tabcolor);
                break;
            case 1:
                ((TextView)(secondTabLayout.findViewById(R.id.tv_tab_hardware_text))).setTextColor(tabcolor);
                secondTabLayout.findViewById(R.id.view_tab_hardware_underline).setBackgroundColor(tabcolor);
                break;
        }
    }

    // Saves the settings of the current page, then closes the screen
    private void saveAndFinish() {
        // The casts assume slot 0 holds a PowerSettingsFragment and slot 1 a
        // PowerTimerFragment, as findViews and createPage arrange.
        if(pager.getCurrentItem() == 0) {
            PowerSettingsFragment frgSchedule = (PowerSettingsFragment)pages.get(0);
            frgSchedule.savePowerStatus();
        } else {
            // The form is read into the fragment before it is checked. If checkPowerState fails,
            // the method returns before saving and the screen stays open. The schedule page always
            // saves and closes.
            PowerTimerFragment frgHardware = (PowerTimerFragment)pages.get(1);
            frgHardware.collectSettings();
            if(!frgHardware.checkPowerState()) {
                return;
            }
            frgHardware.saveSettings();
        }
        ActivityUtils.finishWithAnim(this);
    }


    @Override
    public void onBackPressed() {
        // Back key is handled in onKeyDown
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            saveAndFinish();
            return true;
        }
        // Only back is reported as handled; other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A model saved by onSaveInstanceState takes precedence over the database copy.
        if (savedInstanceState != null) {
            DisplayModel display = (DisplayModel) savedInstanceState.getSerializable("DisplayModel");
            if(display != null) {
                this.displayModel = display;
            }
        }

        loadDisplayModel();

        setContentView(R.layout.settings_power_activity_layout);

        // findViews must run before setupPager so restored fragments are in pages before the
        // adapter asks for them.
        findViews();

        setupPager();

        bindListeners();

        initContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-null model is stored. When the key is missing, onCreate reads the database
        // instead.
        if(displayModel != null) {
            outState.putSerializable("DisplayModel", displayModel);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the network name follows changes made while another screen
        // was in front.
        refreshStatus();
    }

    private void refreshStatus() {
        String ssid = NetworkUtils.getCurrentSsid(this);
        if(ssid.equals("")) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(ssid);
        }
    }


    /**
     * Opens the shared database for one lookup by card type and releases it before returning the
     * DAO's result.
     */
    public CardInfoModel getCardInfo(int nCardType) {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(manager.getDatabase());
        CardInfoModel cardInfo = cardInfoDao.findByCardType(nCardType);
        manager.release();
        return cardInfo;
    }

    public DisplayModel getDisplayModel() {
        return displayModel;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ll_tab_schedule:
                pager.setCurrentItem(0);
                break;
            case R.id.ll_tab_hardware:
                pager.setCurrentItem(1);
                break;
            case R.id.iv_back_icon:
            case R.id.tv_back_label:
                saveAndFinish();
                break;
            case R.id.ll_send:
                // Send is stricter than back on the hardware page: checkPowerState and validate
                // must both pass, otherwise the switch is left and nothing is sent. The schedule
                // page saves without a check.
                if(pager.getCurrentItem() == 0) {
                    PowerSettingsFragment frgSchedule = (PowerSettingsFragment)pages.get(0);
                    frgSchedule.savePowerStatus();
                } else {
                    PowerTimerFragment frgHardware = (PowerTimerFragment)pages.get(1);
                    frgHardware.collectSettings();
                    if(!frgHardware.checkPowerState() || !frgHardware.validate()) {
                        break;
                    }
                    frgHardware.saveSettings();
                }

                Map maps = new HashMap();
                // The command type is read from the model after saving. Power select mode on gives
                // 19; when it is off, a true power status gives 17 and a false one gives 18.
                if(displayModel.getPowerSelectMode()) {
                    maps.put("CommandType", 19);
                } else {
                    if(displayModel.getPowerStatus()) {
                        maps.put("CommandType", 17);
                    } else {
                        maps.put("CommandType", 18);
                    }
                }

                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);

                break;
            default:
                break;
        }
    }
}
