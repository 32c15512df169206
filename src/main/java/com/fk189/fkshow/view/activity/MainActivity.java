/*
 * Main screen: a ViewPager with four tab pages, a header and a bottom tab bar. The pages list
 * starts as four null slots. MainPagerAdapter fills them lazily and keeps them pointing at the
 * fragments actually shown, because the menus, the action button and the tab handling all reach
 * the display page through pages.get(0). The action button's text doubles as the start/stop state:
 * the title menu sets it to stop and resetActionButton sets it back to start, restarting display
 * updates. A language result either recreates the activity or lets onResume restart it when the
 * stored locale differs. Two back presses within 3 s close all activities.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.picker.ListItem;
import app.picker.MenuPopup;
import app.albeno.BaseActivity;
import app.albeno.DisplayFragment;
import app.albeno.MoreFragment;
import app.albeno.SettingsMenuFragment;
import app.albeno.ToolboxFragment;
import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView menuIcon;
    private ViewPager viewPager;
    private LinearLayout homeTab;
    private LinearLayout secondTab;
    private LinearLayout thirdTab;
    private LinearLayout moreTab;
    private TextView actionButton;

    private MenuPopup moreMenu;
    private MenuPopup titleMenu;

    private List<Fragment> pages = new ArrayList<Fragment>();
    FkShowApp app = null;
    /**
     * Indices follow the order of items added in initMoreMenu: 0 expands and 1 collapses every
     * group on the display page.
     */
    private MenuPopup.OnMenuItemClickListener moreMenuListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem menu, int index) {
            DisplayFragment displayPage = (DisplayFragment)pages.get(0);
            switch (index) {
                case 0:
                    displayPage.expandAllGroups();
                    break;
                case 1:
                    displayPage.collapseAllGroups();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any choice first switches the button to stop, so the next tap on it runs resetActionButton.
     * Indices follow initTitleMenu: 0 stops display updates, 1 clears the selection and 2 selects
     * all.
     */
    private MenuPopup.OnMenuItemClickListener titleMenuListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem menu, int index) {
            actionButton.setText(getString(R.string.action_stop));
            DisplayFragment displayPage = (DisplayFragment)pages.get(0);
            switch (index) {
                case 0:
                    displayPage.stopDisplayUpdates();
                    break;
                case 1:
                    displayPage.cancelSelection();
                    break;
                case 2:
                    displayPage.selectAll();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Time of the first back press in milliseconds. Starting at 0 makes the first press always
     * count as a first press.
     */
    private long lastBackPressTime = 0;

    /**
     * Pages come from the pages list rather than being created in getItem alone, so that the
     * activity holds the same fragment instances the pager shows.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            this.fragmentManager = fragmentManager;
        }
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may reattach a fragment it already has, for example after
            // recreation. Storing that instance keeps pages.get(position) pointing at the live
            // fragment, not at one that was never attached.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            if (page != pages.get(position)) {
                pages.set(position, page);
            }

            return page;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the manager has no fragment for this position. An empty slot is
            // filled by createPage, which also stores the new fragment in pages.
            Fragment page = pages.get(position);
            if (page == null) {
                page = createPage(position);
            }

            return page;
        }
    }

    private Locale currentLocale;

    /**
     * Creates the fragment for slots 0 to 3 and stores it in pages. Any other index returns null.
     */
    private Fragment createPage(int index) {
        Fragment page = null;
        switch (index) {
            case 0:
                page = new DisplayFragment();
                pages.set(0, page);
                break;
            case 1:
                page = new SettingsMenuFragment();
                pages.set(1, page);
                break;
            case 2:
                page = new ToolboxFragment();
                pages.set(2, page);
                break;
            case 3:
                page = new MoreFragment();
                pages.set(3, page);
                break;
        }

        return page;
    }

    private void bindViews() {
        titleView = (TextView)findViewById(R.id.textViewTitle);
        menuIcon = (ImageView)findViewById(R.id.imageViewMenu);
        viewPager = (ViewPager)findViewById(R.id.pagerMain);
        homeTab = (LinearLayout)findViewById(R.id.linearTabHome);
        secondTab = (LinearLayout)findViewById(R.id.linearTabSecond);
        thirdTab = (LinearLayout)findViewById(R.id.linearTabThird);
        moreTab = (LinearLayout)findViewById(R.id.linearTabMore);
        actionButton = (TextView)findViewById(R.id.textViewBack);
    }

    private void initTitleMenu() {
        titleMenu = new MenuPopup(MainActivity.this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleMenu.setListener(titleMenuListener);

        titleMenu.addItem(new ListItem(this, getString(R.string.action_begin)));
        titleMenu.addItem(new ListItem(this, getString(R.string.action_clear)));
        titleMenu.addItem(new ListItem(this, getString(R.string.action_checkall)));
    }

    private void initMoreMenu() {
        moreMenu = new MenuPopup(MainActivity.this, 1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moreMenu.setListener(moreMenuListener);

        moreMenu.addItem(new ListItem(this, R.string.tab_more_expand, R.drawable.ic_expand));
        moreMenu.addItem(new ListItem(this, R.string.tab_more_collapse, R.drawable.ic_collapse));
    }

    private void initDefaults() {
        updateHeader(0);
        actionButton.setVisibility(View.VISIBLE);
        currentLocale = LocaleHelper.getInstance().getLocale();
    }

    /**
     * The four null slots fix getCount at 4 and give createPage and instantiateItem places to
     * set(). They must exist before setAdapter, since the adapter reads them at once.
     */
    private void initPager() {
        pages.add(null);
        pages.add(null);
        pages.add(null);
        pages.add(null);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Acts only while the button reads stop: it switches the button back to start and resumes
     * display updates, making the button a toggle.
     */
    private void resetActionButton() {
        if (actionButton.getText().equals(getString(R.string.action_stop))) {
            actionButton.setText(getString(R.string.action_start));
            ((DisplayFragment) pages.get(0)).startDisplayUpdates();
        }
    }

    private void bindListeners() {
        menuIcon.setOnClickListener(this);
        homeTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        thirdTab.setOnClickListener(this);
        moreTab.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The reset must run before updateHeader. For page 0, updateHeader rewrites the
                // text to start, and resetActionButton would then no longer see stop and would not
                // resume display updates.
                resetActionButton();
                resetTabColors();
                updateHeader(position);
                selectTab(position);
            }
        });
    }

    /**
     * Hides the menu icon and action button first, so only page 0 shows them. The button always
     * comes back reading start.
     */
    private void updateHeader(int pageIndex) {
        menuIcon.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        switch (pageIndex) {
            case 0:
                titleView.setText(getString(R.string.main_tab_home));
                menuIcon.setVisibility(View.VISIBLE);
                menuIcon.setImageResource(R.drawable.ic_menu);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.action_start));
                break;
            case 1:
                titleView.setText(getString(R.string.main_tab_second));
                break;
            case 2:
                titleView.setText(getString(R.string.main_tab_third));
                break;
            case 3:
                titleView.setText(getString(R.string.main_tab_more));
                break;
        }
    }

    /**
     * Paints every tab black, so selectTab only has to highlight the current one.
     */
    private void resetTabColors() {
        ImageView homeIcon = (ImageView)homeTab.findViewById(R.id.imageViewTabHome);
        homeIcon.setColorFilter(Color.BLACK);
        TextView homeText = (TextView)homeTab.findViewById(R.id.textViewTabHome);
        homeText.setTextColor(Color.BLACK);

        ImageView secondIcon = (ImageView)secondTab.findViewById(R.id.imageViewTabSecond);
        secondIcon.setColorFilter(Color.BLACK);
        TextView secondText = (TextView)secondTab.findViewById(R.id.textViewTabSecond);
        secondText.setTextColor(Color.BLACK);

        ImageView thirdIcon = (ImageView)thirdTab.findViewById(R.id.imageViewTabThird);
        thirdIcon.setColorFilter(Color.BLACK);
        TextView thirdText = (TextView)thirdTab.findViewById(R.id.textViewTabThird);
        thirdText.setTextColor(Color.BLACK);

        ImageView moreIcon = (ImageView)moreTab.findViewById(R.id.imageViewTabMore);
        moreIcon.setColorFilter(Color.BLACK);
        TextView moreText = (TextView)moreTab.findViewById(R.id.textViewTabMore);
        moreText.setTextColor(Color.BLACK);
    }

    private void selectTab(int pageIndex) {
        switch (pageIndex) {
            case 0:
                ImageView imageView = (ImageView)homeTab.findViewById(R.id.imageViewTabHome);
                imageView.setColorFilter(ContextCompat.getColor(this, R.color.text_blue));
                TextView textView = (TextView)homeTab.findViewById(R.id.textViewTabHome);
                textView.setTextColor(ContextCompat.getColor(this, R.color.text_blue));

                ((DisplayFragment)pages.get(0)).updateStatusText();
                break;
            case 1:
                ImageView secondImageView = (ImageView)secondTab.findViewById(R.id.imageViewTabSecond);
                secondImageView.setColorFilter(ContextCompat.getColor(this, R.color.text_blue));
                TextView secondTextView = (TextView)secondTab.findViewById(R.id.textViewTabSecond);
                secondTextView.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                break;
            case 2:
                ImageView thirdImageView = (ImageView)thirdTab.findViewById(R.id.imageViewTabThird);
                thirdImageView.setColorFilter(ContextCompat.getColor(this, R.color.text_blue));
                TextView thirdTextView = (TextView)thirdTab.findViewById(R.id.textViewTabThird);
                thirdTextView.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                break;
            case 3:
                ImageView moreTabImageView = (ImageView)moreTab.findViewById(R.id.imageViewTabMore);
                moreTabImageView.setColorFilter(ContextCompat.getColor(this, R.color.text_blue));
                TextView moreTextView = (TextView)moreTab.findViewById(R.id.textViewTabMore);
                moreTextView.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tab tap resets the button first. The later onPageSelected reset then finds
            // start and does nothing.
            case R.id.linearTabHome:
                resetActionButton();
                viewPager.setCurrentItem(0);
                break;
            case R.id.linearTabSecond:
                resetActionButton();
                viewPager.setCurrentItem(1);
                break;
            case R.id.linearTabThird:
                resetActionButton();
                viewPager.setCurrentItem(2);
                break;
            case R.id.linearTabMore:
                resetActionButton();
                viewPager.setCurrentItem(3);
                break;
            case R.id.imageViewMenu:
                resetActionButton();
                // The more menu opens centered over the main content area.
                moreMenu.showAtCenter(MainActivity.this.findViewById(R.id.flMainContent));
                break;
            case R.id.textViewBack:
                // While the button reads start, a tap opens the title menu under it. While it
                // reads stop, a tap restores start and resumes updates.
                if (actionButton.getText().equals(getString(R.string.action_start))) {
                    titleMenu.showBelow(actionButton);
                } else if (actionButton.getText().equals(getString(R.string.action_stop))) {
                    resetActionButton();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request 1 returns a language index (default 0). The old locale is recorded before
            // the update so onResume can detect the change. The index is applied, then saved.
            case 1:
                int langIndex = data.getIntExtra("Language", 0);
                currentLocale = LocaleHelper.getInstance().getLocale();
                LocaleHelper.getInstance().updateLocale(this, langIndex);

                FileUtils.saveLanguage(this, langIndex);

                // On Android N and later the activity recreates itself. Below N, onResume sees the
                // locale change and restarts the activity instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    this.recreate();
                }
                break;
            case 2:
                ((DisplayFragment)pages.get(0)).handleReadDisplayResult(requestCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app= (FkShowApp)getApplication();
        setContentView(R.layout.activity_main);
        if(LocaleHelper.getInstance().getLocaleIndex()!=0){
            currentLocale = LocaleHelper.getInstance().getLocale();
        }
        bindViews();
        initDefaults();
        initPager();
        bindListeners();
        initMoreMenu();
        initTitleMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A press more than 3000 ms after the last recorded one only shows a toast, records
            // the time and consumes the key. A second press within 3 s closes every activity.
            if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                ActivityUtils.showLongToast(this, getString(R.string.message_back_again));
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                ActivityUtils.finishAll();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back from another screen resets the button to start and clears the display page's
        // selection, if that page exists yet.
        actionButton.setText(getString(R.string.action_start));
        if (pages.get(0) != null) {
            ((DisplayFragment)pages.get(0)).resetSelection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //语言变化后重新刷新Activity
        if (currentLocale != null && !currentLocale.equals(LocaleHelper.getInstance().getLocale())) {
            Intent intent = new Intent(this, this.getClass());
            this.startActivity(intent);
            this.finish();
        }
    }
}
