/*
 * Shows the selected display's brightness settings as a two-page pager, with page 0 for brightness
 * and page 1 for the light timer, under a header giving the display name, card name, color type
 * and size. onCreate first restores or loads the DisplayModel, then runs initViews, setupPager,
 * bindListeners and bindContent in that order, since bindContent reads the model and moves the
 * pager. The pages list is shared by the activity and the adapter and holds one fragment per
 * position. The back controls and the back key save the visible page's settings and finish. The
 * send button saves, then opens SendActivity with a command type taken from the model.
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

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.albeno.BaseActivity;
import app.albeno.BrightnessSettingsFragment;
import app.albeno.LightTimerFragment;
import app.base.BaseFragment;
import compat.ResourceUtils;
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

public class SettingsBrightnessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Restored from saved state in onCreate, otherwise loaded from the database's selected
     * display; bindContent, updateDisplayInfo and the send branch of onClick read it without a
     * null check.
     */
    private DisplayModel displayModel = null;

    /**
     * Holds two slots, 0 for brightness and 1 for timer; getCount returns its size, so the pager
     * shows as many pages as there are slots, and the casts in saveAndFinish and onClick expect
     * each slot to hold its own fragment type.
     */
    private List<BaseFragment> pages = new ArrayList<>();

    private TextView titleText;
    private TextView backButton;
    private ImageView backIcon;
    private FKViewPager pager;
    private LinearLayout sendButton;
    private LinearLayout firstTab;
    private LinearLayout secondTab;

    private TextView noticeText;
    private TextView displayNameText;
    private TextView infoText;

    /**
     * 创建页面
     * @param position 页面ID号
     * @return 创建的页面对象
     */
    private BaseFragment createPage(int position) {

        BaseFragment fragment = null;

        // Any position other than 0 or 1 returns null and leaves pages unchanged.
        switch (position) {

            case 0:
                fragment = new BrightnessSettingsFragment();
                pages.set(0, fragment);
                break;

            case 1:
                fragment = new LightTimerFragment();
                pages.set(1, fragment);
                break;
        }

        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restoring before loadDisplayModel matters, because loadDisplayModel returns early when a
        // model is already set and so keeps the restored one instead of reading the database
        // again.
        if (savedInstanceState != null) {
            DisplayModel cachedDisplayModel = (DisplayModel) savedInstanceState.getSerializable("DisplayModel");
            if (cachedDisplayModel != null) {
                displayModel = cachedDisplayModel;
            }
        }
        loadDisplayModel();
        setContentView(R.layout.activity_settings_brightness);

        initViews();
        setupPager();
        bindListeners();
        bindContent();
    }

    /**
     * Left empty so the default back handling does not finish the activity; onKeyDown handles the
     * back key and saves before finishing.
     */
    @Override
    public void onBackPressed() {}

    private void initViews() {

        titleText = findViewById(R.id.text_title);
        backButton = findViewById(R.id.text_back);
        backIcon = findViewById(R.id.image_back);

        displayNameText = findViewById(R.id.text_notice_display);
        infoText = findViewById(R.id.text_notify_info);
        pager = findViewById(R.id.viewpager);

        firstTab = findViewById(R.id.layout_tab_brightness);
        secondTab = findViewById(R.id.layout_tab_timer);
        sendButton = findViewById(R.id.btn_send);

        noticeText = findViewById(R.id.text_notice_mac);

        // Two null placeholders make the later set(0) and set(1) calls here and in createPage
        // valid indexes.
        pages.add(null);
        pages.add(null);

        // After recreation the fragment manager may already hold the pager's fragments, so they
        // are put back into their slots; any fragment that is not a BrightnessSettingsFragment
        // goes to slot 1.
        List fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }

        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof BrightnessSettingsFragment) {
                pages.set(0, (BaseFragment)fragments.get(i));
            } else {
                pages.set(1, (BaseFragment)fragments.get(i));
            }
        }

    }

    private void bindContent() {

        titleText.setText(getString(R.string.settings_title));
        backButton.setVisibility(View.VISIBLE);
        // The launching intent must carry a serializable map under "map" with a "BackTitle" entry,
        // whose string form becomes the back button's text.
        Map map = (Map)getIntent().getSerializableExtra("map");
        backButton.setText(map.get("BackTitle").toString());
        backIcon.setVisibility(View.VISIBLE);
        updateDisplayInfo();

        // The page shown on open follows the stored mode: false opens brightness (0) and true
        // opens the timer (1).
        if (!displayModel.getLightSelectMode()) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(1);
        }
    }

    private void loadDisplayModel() {

        if (displayModel != null) {
            return;
        }

        // Each lookup opens the shared database manager, reads one row and releases it again;
        // getCardInfo follows the same pattern.
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        DisplayDao displayDao = new DisplayDao(manager.getDatabase());
        displayModel = displayDao.loadSelected();
        manager.release();
    }

    private void saveAndFinish() {

        // Only the visible page is saved, so edits on the other page are not written by this call.
        if (pager.getCurrentItem() == 0) {
            ((BrightnessSettingsFragment)pages.get(0)).saveBrightness();
        } else {
            ((LightTimerFragment)pages.get(1)).saveLightSettings();
        }

        ActivityUtils.finishWithAnim(this);
    }

    private void resetTabColors() {

        // Both tabs get black titles and the inactive line color here, and highlightTab then
        // colors one of them.
        int inactiveColor = ResourceUtils.getColor(this, R.color.settings_tab_inactive_line);

        TextView tabTitle = firstTab.findViewById(R.id.text_tab_title);
        tabTitle.setTextColor(Color.BLACK);
        View tabLine = firstTab.findViewById(R.id.view_tab_line);
        tabLine.setBackgroundColor(inactiveColor);

        tabTitle = secondTab.findViewById(R.id.text_tab_timer_title);
        tabTitle.setTextColor(Color.BLACK);
        tabLine = secondTab.findViewById(R.id.view_tab_timer_line);
        tabLine.setBackgroundColor(inactiveColor);
    }

    private void setupPager() {

        // The base adapter calls getItem only when the fragment manager has no fragment for a
        // position; instantiateItem may return an existing fragment instead, so the override
        // writes it back into pages to keep the slot equal to the fragment the pager shows.
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                BaseFragment fragment = (BaseFragment)super.instantiateItem(container, position);

                if (fragment != pages.get(position)) {
                    pages.set(position, fragment);
                }

                return fragment;
            }

            @Override
            public BaseFragment getItem(int i) {

                BaseFragment fragment = pages.get(i);

                if (fragment == null) {
                    fragment = createPage(i);
                }

                return fragment;
            }
        };

        pager.setAdapter(pagerAdapter);
    }

    private void updateDisplayInfo() {

        // Color type 1 maps to single, 2 to double and 4 to full color; any other value also shows
        // single color.
        byte colorType = displayModel.getColorType();
        String deviceColor;
        switch (colorType) {
            case 1:
                deviceColor = getString(R.string.single_color);
                break;
            case 2:
                deviceColor = getString(R.string.double_color);
                break;
            case 4:
                deviceColor = getString(R.string.full_color);
                break;
            default:
                deviceColor = getString(R.string.single_color);
                break;
        }

        CardInfoModel cardInfoModel = getCardInfo(displayModel.getCardType());
        String deviceType = cardInfoModel.getCardName();

        displayNameText.setText(displayModel.getDisplayName());
        // For example, width 64 and height 32 give the card name, then the color text, then "64 X
        // 32", each part separated by three spaces.
        infoText.setText(deviceType + "   " + deviceColor +
                "   " + displayModel.getWidth() + " X " + displayModel.getHeight());
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for tab clicks alike, since the tab clicks only call
                // setCurrentItem, so the tab colors always follow the page.
                resetTabColors();
                highlightTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        sendButton.setOnClickListener(this);
    }

    private void highlightTab(int pos) {

        int activeColor = ResourceUtils.getColor(this, R.color.activeTitle);

        // Any other position leaves both tabs in the reset colors.
        switch (pos) {
            case 0:
                TextView tabTitle = firstTab.findViewById(R.id.text_tab_title);
                tabTitle.setTextColor(activeColor);
                View tabLine = firstTab.findViewById(R.id.view_tab_line);
                tabLine.setBackgroundColor(activeColor);
                break;

            case 1:
                tabTitle = secondTab.findViewById(R.id.text_tab_timer_title);
                tabTitle.setTextColor(activeColor);
                tabLine = secondTab.findViewById(R.id.view_tab_timer_line);
                tabLine.setBackgroundColor(activeColor);
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.text_back:
            case R.id.image_back:
                saveAndFinish();
                break;

            case R.id.layout_tab_brightness:
                pager.setCurrentItem(0);
                break;

            case R.id.layout_tab_timer:
                pager.setCurrentItem(1);
                break;

            case R.id.btn_send:
                // The visible page is saved before SendActivity starts, so the stored settings are
                // up to date when it opens.
                if (pager.getCurrentItem() == 0) {
                    ((BrightnessSettingsFragment)pages.get(0)).saveBrightness();
                } else {
                    ((LightTimerFragment)pages.get(1)).saveLightSettings();
                }

                Map<String, Object> map = new HashMap<>();
                // CommandType is 20 when the model's light select mode is true and 21 when it is
                // false.
                if (displayModel.getLightSelectMode()) {
                    map.put("CommandType", 20);
                } else {
                    map.put("CommandType", 21);
                }
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, map);
                break;

            default:
                break;
        }
    }

    public CardInfoModel getCardInfo(int cardType) {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(manager.getDatabase());
        CardInfoModel cardInfoModel = cardInfoDao.findByCardType(cardType);
        manager.release();
        return cardInfoModel;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key saves and finishes here, and the event still goes to super; the empty
        // onBackPressed keeps the default handling from acting on it as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        String ssid = NetworkUtils.getCurrentSsid(this);
        // An empty SSID hides the notice, and any other value is shown in it; the call is expected
        // to return a non-null string.
        if (ssid.equals("")) {
            noticeText.setVisibility(View.GONE);
        } else {
            noticeText.setVisibility(View.VISIBLE);
            noticeText.setText(ssid);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so that onCreate can restore the model after recreation instead of reloading it
        // from the database.
        if (displayModel != null) {
            outState.putSerializable("DisplayModel", displayModel);
        }
        super.onSaveInstanceState(outState);
    }

    public DisplayModel getDisplayModel() {
        return displayModel;
    }
}
