/*
 * Lets the user pick cool-background animations from an asset folder and set per-item options
 * (meta image, colour, speed or duration, loop direction), then returns the chosen items to the
 * caller. loadSelection turns the intent's map into ProgramSettings items for an ImageGridAdapter.
 * The shared ImageSelectionManager singleton reports selection changes back through
 * onSelectionChanged, and currentItem tracks the item whose options the panel shows.
 * refreshPreview redraws that panel: GIF items play in a GIFView, while other items load an HTML
 * page in a WebView that fetches the asset through the javatojs bridge. Popups are built on first
 * tap, and their listeners write straight into currentItem and set changed, which is returned with
 * the selection when the screen closes.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.UICoolModel;
import com.fk189.fkshow.view.user.ColorPicker.ColorPicker;
import com.fk189.fkshow.view.user.GifView.GIFView;
import com.fk189.fkshow.view.user.ImagePicker.ImageGridAdapter;
import com.fk189.fkshow.view.user.ImagePicker.ImageSelectionManager;

import app.background.CoolModelLoader;
import app.albeno.BaseActivity;
import listener.ColorPickListener;
import app.core.ProgramItem;
import app.core.ProgramSettings;
import dialog.WaitDialog;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.BitmapUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoolBackgroundImageGridActivity extends BaseActivity
        implements ImageGridAdapter.ImageClickListener,
        ImageSelectionManager.SelectionListener,
        View.OnClickListener,
        ColorPickListener {

    private TextView titleText;
    private Button confirmButton;
    private Button clearButton;
    private GridView gridView;
    private View anchorView;

    private GIFView gifView;
    private WebView webView;

    /**
     * These rows are shown or hidden as groups by refreshPreview, depending on whether the item
     * plays in the WebView, is a type-0 GIF or is another GIF.
     */
    private LinearLayout optionRowA;
    private LinearLayout optionRowB;
    private LinearLayout optionRowC;
    private LinearLayout optionRowD;
    private LinearLayout optionRowE;

    private ImageGridAdapter imageAdapter;
    private ImageSelectionManager selectionManager;

    private ImageView previewImage;
    private TextView imageLabel;
    private RelativeLayout imageLayout;

    private TextView colorLabel;
    private RelativeLayout colorLayout;

    private TextView speedText;
    private RelativeLayout speedLayout;

    private TextView durationText;
    private RelativeLayout durationLayout;

    private TextView loopText;
    private RelativeLayout loopLayout;

    /**
     * Each popup is built the first time its row is tapped in onClick, so it stays null until
     * then; refreshPreview checks imagePopup for null before using it.
     */
    private SelectPopup imagePopup = null;
    private SelectPopup speedPopup = null;
    private SelectPopup durationPopup = null;
    private SelectPopup loopPopup = null;

    /**
     * Its items list holds every item built by loadSelection and backs the grid adapter.
     */
    private ProgramItem pickerModel = new ProgramItem();

    /**
     * Item whose options the panel shows and edits. Its fields are reused: fontName is the asset
     * path, content the cover path, fontSize the model type, stayTime the meta-image index (0 =
     * none), entryMode the colour (2 = none), exitMode the speed or duration (0 = auto), direction
     * the loop (1 = inverse), italic marks WebView items and bold marks selected items.
     */
    private ProgramSettings currentItem = null;

    /**
     * Read from the intent's map; together they choose default colours, the palette in
     * colorsForType and the colour picker's options.
     */
    private byte colorType = 1;
    private byte greyLevel = 0;

    /**
     * Saved settings keyed by asset name; an entry here overrides the defaults that loadSelection
     * would otherwise give that item.
     */
    private Map property = null;

    /**
     * Asset that JsBridge.getFromAssets serves to the page; it is set before each loadWebPage
     * call.
     */
    private String assetPath = "";

    /**
     * Set by any option or selection change and returned as extra_result_change; onCreate clears
     * it after its own startup call to onSelectionChanged.
     */
    private boolean changed = false;

    /**
     * False during onCreate's first refreshPreview so the page is not loaded there; onStart loads
     * it instead.
     */
    private boolean ready = false;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.text_indicator);
        titleText.setText(getString(R.string.image_sel_cool_background));

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        clearButton = (Button) findViewById(R.id.btn_clear);

        gridView = (GridView) findViewById(R.id.grid_view);

        anchorView = findViewById(R.id.vw_option_anchor);

        gifView = (GIFView) findViewById(R.id.gif_preview);
        webView = (WebView) findViewById(R.id.web_view);

        optionRowA = (LinearLayout) findViewById(R.id.row_a);
        optionRowB = (LinearLayout) findViewById(R.id.row_b);
        optionRowC = (LinearLayout) findViewById(R.id.row_c);
        optionRowD = (LinearLayout) findViewById(R.id.row_d);
        optionRowE = (LinearLayout) findViewById(R.id.row_e);

        previewImage = (ImageView) findViewById(R.id.img_pic);
        imageLabel = (TextView) findViewById(R.id.txt_pic);
        imageLayout = (RelativeLayout) findViewById(R.id.lay_image);

        colorLabel = (TextView) findViewById(R.id.txt_color);
        colorLayout = (RelativeLayout) findViewById(R.id.lay_color);

        speedText = (TextView) findViewById(R.id.txt_speed);
        speedLayout = (RelativeLayout) findViewById(R.id.lay_speed);

        durationText = (TextView) findViewById(R.id.txt_duration);
        durationLayout = (RelativeLayout) findViewById(R.id.lay_duration);

        loopText = (TextView) findViewById(R.id.txt_direction);
        loopLayout = (RelativeLayout) findViewById(R.id.lay_direction);
    }

    /**
     * Maps the 'none' marker 2 to red so the picker starts from red rather than from the marker
     * value.
     */
    private int currentColor() {
        int color;
        if (currentItem.entryMode == 2) {
            color = Color.RED;
        } else {
            color = currentItem.entryMode;
        }
        return color;
    }

    /**
     * Popup position 0 is 'not set' and position n shows meta image n-1.bmp, so the index goes
     * straight into stayTime. Clearing the image also resets speed to 1.
     */
    private SelectPopup.OnItemPickListener imageListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            // Picking the entry that is already current leaves changed untouched.
            if (index == currentItem.stayTime) return;
            currentItem.stayTime = index;
            if (index == 0) {
                imageLabel.setText(getString(R.string.image_not_set));
                previewImage.setImageDrawable(null);
                currentItem.speed = 1;
            } else {
                previewImage.setImageDrawable(item.icon);
                imageLabel.setText("");
            }
            changed = true;
        }
    };

    /**
     * Position 0 is auto and position n is labelled n, so the stored exitMode equals the shown
     * number; for example, picking '25' stores 25.
     */
    private SelectPopup.OnItemPickListener speedListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int value) {
            if (currentItem.exitMode == value) return;

            speedText.setText(item.text.toString());

            currentItem.exitMode = value;

            changed = true;
        }
    };

    /**
     * Shares exitMode with the speed popup; refreshPreview shows the value as a duration for
     * WebView items and as a speed for GIFs.
     */
    private SelectPopup.OnItemPickListener durationListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int value) {
            if (currentItem.exitMode == value) return;

            durationText.setText(item.text.toString());

            currentItem.exitMode = value;

            changed = true;
        }
    };

    /**
     * Position 0 is normal and position 1 is inverse, matching the direction == 1 test in
     * refreshPreview.
     */
    private SelectPopup.OnItemPickListener loopListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int value) {
            if (currentItem.direction == value) return;

            loopText.setText(item.text.toString());

            currentItem.direction = value;

            changed = true;
        }
    };

    /**
     * Position 0 is auto, followed by 1 to 500, giving 501 entries, so a position always equals
     * the value it shows.
     */
    private void createDurationPopup() {
        durationPopup = new SelectPopup(this, 1, getString(R.string.home_play_duration));

        durationPopup.addItem(new ListItem(this, getString(R.string.time_auto), true));

        for (int i = 1; i <= 500; i++) {
            durationPopup.addItem(new ListItem(this, "" + i, false));
        }

        durationPopup.setListener(durationListener);
    }

    /**
     * Entry 0 is 'not set', then meta images 0.bmp to 22.bmp fill positions 1 to 23, each tiled
     * horizontally to four times its width.
     */
    private void createImagePopup() {
        imagePopup = new SelectPopup(this, 4, getString(R.string.cool_background_image));

        imagePopup.setListener(imageListener);

        imagePopup.addItem(new ListItem(this, getString(R.string.image_not_set), true));

        String metaPath = "coolbackground" + File.separator + "meta";

        AssetManager manager = getResources().getAssets();
        for (int i = 0; i < 23; i++) {
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(manager, metaPath, i + ".bmp");

            bitmap = BitmapUtils.tileHorizontally(bitmap, bitmap.getWidth() * 4);

            imagePopup.addItem(new ListItem(this, new BitmapDrawable(getResources(), bitmap), false));
        }
    }

    /**
     * Same layout as the duration popup, but with values 1 to 300.
     */
    private void createSpeedPopup() {
        speedPopup = new SelectPopup(this, 1, getString(R.string.tag_exit_mode));

        speedPopup.addItem(new ListItem(this, getString(R.string.time_auto), true));

        for (int i = 1; i <= 300; i++) {
            speedPopup.addItem(new ListItem(this, "" + i, false));
        }

        speedPopup.setListener(speedListener);
    }

    private void createLoopPopup() {
        loopPopup = new SelectPopup(this, 1, getString(R.string.tag_loop));

        loopPopup.addItem(new ListItem(this, getString(R.string.loop_direction_normal), true));
        loopPopup.addItem(new ListItem(this, getString(R.string.loop_direction_inverse), false));

        loopPopup.setListener(loopListener);
    }

    /**
     * Confirm appears only when the selection manager allows checking; clear is always visible.
     */
    private void updateButtons() {
        if (selectionManager.isCheckable()) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks on items that are not selected (bold false) are ignored. Clicking the current item
     * only redraws its panel; another selected item becomes current first.
     */
    private void selectItem(ProgramSettings item, int idx) {
        if (!item.bold) return;
        if (currentItem.title == item.title) {
            refreshPreview();
            return;
        }
        currentItem = item;
        refreshPreview();
    }

    /**
     * Builds the grid from the intent's map. A missing map or an asset folder that cannot be
     * listed returns before the adapter is created.
     */
    private void loadSelection() {
        Intent intent = getIntent();
        Map map = (Map) intent.getSerializableExtra("map");
        if (map == null) return;

        colorType = (byte) map.get("colorType");
        greyLevel = (byte) map.get("greyLevel");
        property = (Map) map.get("property");

        String folder = map.get("folder").toString();
        Resources resources = getResources();
        AssetManager manager = resources.getAssets();

        // Each comma-separated entry keeps only the text before its first ';'. For example,
        // 'a.gif;x,b.png;y' yields a.gif and b.png; an empty string selects nothing.
        String selected = map.get("select").toString();
        List<String> checked = new ArrayList<String>();
        if (!selected.equals("")) {
            String[] items = selected.split(",");
            for (int i = 0; i < items.length; i++) {
                String text = items[i];
                String[] parts = text.split(";");
                checked.add(parts[0]);
            }
        }

        // Only models whose Name appears in the asset folder become items, in the loader's order.
        List<String> assets = BitmapUtils.listAssets(manager, folder, false);
        if (assets == null) return;

        List<UICoolModel> models = new CoolModelLoader(this).loadModels();

        for (int i = 0; i < models.size(); i++) {
            String name = models.get(i).Name;
            if (!assets.contains(name)) continue;

            // Any name containing 'gif' in any letter case counts as a GIF; every other item is
            // marked italic and shown in the WebView.
            boolean isGif = name.toLowerCase().contains("gif");

            ProgramSettings item = new ProgramSettings();
            item.title = name;
            item.fontName = folder + File.separator + name;
            item.content = folder + File.separator + models.get(i).Cover;
            item.fontSize = models.get(i).Type;
            item.stayTime = models.get(i).MetaIndex;
            item.italic = !isGif;

            // Saved settings take precedence. Without them, non-GIF items default to black, and
            // GIFs default to red only when colorType is 1 and greyLevel is 0; otherwise entryMode
            // keeps the default that ProgramSettings gives it.
            if (property != null && property.containsKey(name)) {
                ProgramSettings tag = (ProgramSettings) property.get(name);
                item.speed = tag.speed;
                item.stayTime = tag.stayTime;
                item.entryMode = tag.entryMode;
                item.exitMode = tag.exitMode;
                item.direction = tag.direction;
            } else {
                if (isGif) {
                    if (colorType == 1 && greyLevel == 0) {
                        item.entryMode = Color.RED;
                    }
                } else {
                    item.entryMode = Color.BLACK;
                }
            }
            // Items named in the select list start out selected.
            if (checked.contains(name)) {
                item.bold = true;
            }
            pickerModel.items.add(item);

            // Overwritten on each pass, so settings ends up as the last item added.
            pickerModel.settings = item;
        }

        imageAdapter = new ImageGridAdapter(this, pickerModel.items, gridView);
        imageAdapter.setClickListener(this);
        gridView.setAdapter(imageAdapter);
    }

    // Shows a progress dialog until the web page reports that its script has started
    private class LoadingTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Created on the first show and dropped on dismiss, so a later show builds a fresh dialog.
         */
        private WaitDialog dialog = null;

        public int retries = 0;

        private void showDialog() {
            if (dialog == null) {
                dialog = new WaitDialog(CoolBackgroundImageGridActivity.this);
                // Not cancelable, so the user cannot close it before the page reports ready.
                dialog.setCancelable(false);
                dialog.setMessage("");
            }
            dialog.show();
        }

        private void dismissDialog() {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
                dialog = null;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                while (!pageLoaded) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, where closing the dialog is allowed.
            onWaitFinished(result);
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }

        protected void onWaitFinished(Integer result) {
            dismissDialog();

        }
    }

    /**
     * Written by startJs on the WebView's JavaScript bridge thread and read by LoadingTask's
     * background thread, hence volatile.
     */
    private volatile boolean pageLoaded = false;

    /**
     * Exposed to the page as javatojs by loadWebPage and removed again by clearWebCache.
     */
    class JsBridge {
        @JavascriptInterface
        public void toastMessage(String message) {
        }

        /**
         * Ignores its argument and returns the whole asset at assetPath as Base64 text, or an
         * empty string if opening or reading fails.
         */
        @JavascriptInterface
        public String getFromAssets(String file) {
            String path = assetPath;

            String ret = "";
            InputStream in = null;
            try {
                Resources resources = getResources();
                AssetManager assetManager = resources.getAssets();
                in = assetManager.open(path);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                ret = Base64.encodeToString(buffer, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return ret;
        }

        @JavascriptInterface
        public void startJs() {
            pageLoaded = true;
        }

    }

    /**
     * Each load turns off caching and turns on JavaScript, passes the 120 dp preview width in
     * pixels as a query parameter, and clears pageLoaded before starting the wait dialog.
     */
    private void loadWebPage() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new JsBridge(), "javatojs");

        int width = BitmapUtils.dpToPx(this, 120.0F);
        String url = "file:///android_asset/coolbackground/index.html?width=" + width + "&7.swf";
        webView.loadUrl(url);
        pageLoaded = false;

        new LoadingTask().execute();
    }

    private void bindListeners() {
        View view = findViewById(R.id.btn_create);
        view.setOnClickListener(this);

        titleText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        speedLayout.setOnClickListener(this);
        durationLayout.setOnClickListener(this);
        loopLayout.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_image_selector);

        // The manager is a shared singleton; release drops state left by an earlier screen before
        // this activity registers as a listener.
        selectionManager = ImageSelectionManager.getInstance();
        selectionManager.release();
        selectionManager.addListener(this);

        // Order matters: the views must exist before the buttons and listeners are set up, and
        // loadSelection creates the adapter that onSelectionChanged notifies.
        initViews();
        updateButtons();
        bindListeners();

        loadSelection();

        onSelectionChanged(0, null, false);

        changed = false;

        // Starts on the first selected item, or else on the first listed one; pickerModel.items
        // must not be empty here.
        if (selectionManager.getSelectedItems().size() > 0) {
            currentItem = (ProgramSettings) selectionManager.getSelectedItems().get(0);
        } else {
            currentItem = (ProgramSettings) pickerModel.items.get(0);
        }

        // ready stays false for this first redraw, so the page is loaded by onStart instead.
        ready = false;
        refreshPreview();
        ready = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (currentItem == null) return;
        // WebView items reload their page on every start, because onStop blanks it.
        if (currentItem.italic) {
            assetPath = currentItem.fontName;
            loadWebPage();
        }
    }

    /**
     * Unregisters the bridge and blanks the view; loadWebPage registers the bridge again for the
     * next page.
     */
    private void clearWebCache() {
        webView.removeJavascriptInterface("javatojs");

        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl("about:blank");
        pageLoaded = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (pageLoaded) clearWebCache();
    }

    private void refreshPreview() {
        // Drops any page left from the previous item before deciding how to show this one.
        if (pageLoaded) clearWebCache();

        gifView.stop();
        gifView.setGifResource("asset:" + currentItem.fontName);
        colorLabel.setText("");
        colorLabel.setBackgroundColor(Color.WHITE);
        // Colour 2 means none: the label shows 'not set' on white. Any other value is painted as
        // the label's background.
        if (currentItem.entryMode == 2) {
            colorLabel.setText(getString(R.string.image_not_set));
        } else {
            colorLabel.setBackgroundColor(currentItem.entryMode);
        }

        // WebView items show rows D and E with the duration and loop texts; their page loads only
        // once ready is set.
        if (currentItem.italic) {
            gifView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            optionRowA.setVisibility(View.GONE);
            optionRowB.setVisibility(View.GONE);
            optionRowC.setVisibility(View.GONE);
            optionRowD.setVisibility(View.VISIBLE);
            optionRowE.setVisibility(View.VISIBLE);

            if (currentItem.exitMode == 0) {
                durationText.setText(getString(R.string.time_auto));
            } else {
                durationText.setText("" + currentItem.exitMode);
            }
            if (currentItem.direction == 1) {
                loopText.setText(getString(R.string.loop_direction_inverse));
            } else {
                loopText.setText(getString(R.string.loop_direction_normal));
            }

            assetPath = currentItem.fontName;

            if (ready) loadWebPage();

        } else {
            // Type-0 GIFs show rows A, B and C, with A and C hidden for 00000008.gif. GIFs of
            // other types show rows D and E with the loop text.
            if (currentItem.fontSize == 0) {
                gifView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                if (currentItem.title.equals("00000008.gif")) {
                    optionRowA.setVisibility(View.GONE);
                    optionRowC.setVisibility(View.GONE);
                } else {
                    optionRowA.setVisibility(View.VISIBLE);
                    optionRowC.setVisibility(View.VISIBLE);
                }
                optionRowB.setVisibility(View.VISIBLE);
                optionRowD.setVisibility(View.GONE);
                optionRowE.setVisibility(View.GONE);
            } else {
                gifView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                optionRowA.setVisibility(View.GONE);
                optionRowB.setVisibility(View.GONE);
                optionRowC.setVisibility(View.GONE);
                optionRowD.setVisibility(View.VISIBLE);
                optionRowE.setVisibility(View.VISIBLE);

                if (currentItem.direction == 1) {
                    loopText.setText(getString(R.string.loop_direction_inverse));
                } else {
                    loopText.setText(getString(R.string.loop_direction_normal));
                }
            }

            gifView.setGifResource("asset:" + currentItem.fontName);

            // stayTime 0 means no image. Otherwise the icon comes from the popup if it has been
            // built; if not, meta image stayTime-1 is loaded and tiled as createImagePopup does.
            // For example, stayTime 3 loads 2.bmp.
            if (currentItem.stayTime == 0) {
                imageLabel.setText(getString(R.string.image_not_set));
                previewImage.setImageBitmap(null);
            } else {
                imageLabel.setText("");

                if (imagePopup != null) {
                    imagePopup.selectItem(currentItem.stayTime);
                    ListItem item = imagePopup.getItem2(currentItem.stayTime);
                    if (item != null) {
                        previewImage.setImageDrawable(item.icon);
                    }
                } else {
                    String metaPath = "coolbackground" + File.separator + "meta";
                    AssetManager manager = getResources().getAssets();
                    Bitmap bitmap = BitmapUtils.loadAssetBitmap(manager, metaPath, (currentItem.stayTime - 1) + ".bmp");

                    bitmap = BitmapUtils.tileHorizontally(bitmap, bitmap.getWidth() * 4);

                    previewImage.setImageBitmap(bitmap);
                }
            }

            // exitMode 0 shows auto; any other value shows the number itself.
            if (currentItem.exitMode == 0) {
                speedText.setText(getString(R.string.time_auto));
            } else {
                speedText.setText("" + currentItem.exitMode);
            }

        }
    }

    /**
     * The palette follows colorType: 1 gives red; 2 gives red, green and yellow; 4 gives seven
     * colours. Any other value gives an empty array.
     */
    protected int[] colorsForType() {
        int[] colors = new int[0];
        switch (colorType) {
            case 1:
                colors = new int[]{Color.RED};
                break;

            case 2:
                colors = new int[]{Color.RED, Color.GREEN, Color.YELLOW};
                break;

            case 4:
                colors = new int[]{Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
                break;
        }
        return colors;
    }

    /**
     * Uses the same label rule as refreshPreview. Picking the colour that is already set changes
     * nothing.
     */
    void applyColor(int color) {
        if (currentItem.entryMode == color) return;

        colorLabel.setText("");
        colorLabel.setBackgroundColor(Color.WHITE);
        if (color == 2) {
            colorLabel.setText(getString(R.string.image_not_set));
        } else {
            colorLabel.setBackgroundColor(color);
        }

        currentItem.entryMode = color;
        changed = true;
    }

    @Override
    public void onColorChanged(int requestCode, int color) {
        // Only request code 20 is handled, which is the code the colour row passes in onClick.
        switch (requestCode) {
            case 20:
                applyColor(color);
                break;
        }
    }

    /**
     * Builds a picker that starts at currentColor and uses the palette from colorsForType. The
     * result comes back through onColorChanged with the same request code, which also serves as
     * the fragment tag.
     */
    public void showColorPicker(int requestCode,
                                boolean allowNone,
                                boolean withGradient,
                                boolean withGayScale,
                                boolean alphaScale,
                                boolean shaderEffect) {
        final ColorPicker colorPicker = ColorPicker.newBuilder()
                .showPicker(withGayScale)
                .allowNone(allowNone)
                .showGradient(withGradient)
                .showAlpha(alphaScale)
                .selectedColor(currentColor())
                .requestCode(requestCode)
                .colors(colorsForType())
                .colorType(colorType)
                .build();
        colorPicker.setListener(this);
        colorPicker.show(getFragmentManager(), "" + requestCode);
    }

    @Override
    public void onImageClick(View v, ProgramSettings item, int position) {
        selectItem(item, position);
    }

    @Override
    public void onSelectionChanged(int selectedCount, ProgramSettings item, boolean added) {
        if (item != null) {
            if (added) {
                currentItem = item;
            } else {
                if (selectionManager.getSelectedCount() > 0) {
                    currentItem = (ProgramSettings) selectionManager.getSelectedItems().get(selectionManager.getSelectedCount() - 1);
                } else {
                    currentItem = item;
                }
            }
            refreshPreview();
        }
        // The count shows max then selected; for example, a maximum of 5 with 2 selected gives the
        // base text followed by '(5/2)'.
        if (selectionManager.getSelectedCount() > 0) {
            String fmt = getString(R.string.btn_text_more);
            confirmButton.setText(fmt + "(" + selectionManager.getMaxCount() + "/" + selectionManager.getSelectedCount() + ")");
        } else {
            confirmButton.setText(getString(R.string.btn_text_more));
        }
        changed = true;
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.lay_image:
                if (imagePopup == null) {
                    createImagePopup();
                }
                if (currentItem != null) {
                    // Each popup opens on the current item's stored value.
                    imagePopup.selectItem(currentItem.stayTime);
                }
                imagePopup.showBelow(anchorView);
                break;

            case R.id.lay_color:
                // Spectrum and alpha are offered only when the grey level is non-zero. 'None' is
                // refused for WebView items and when colorType is 1 with greyLevel 0.
                boolean needSpectrum = greyLevel != 0;
                boolean needAlpha = greyLevel != 0;
                boolean allowNone = !(colorType == 1 && greyLevel == 0) && !currentItem.italic;
                showColorPicker(20, allowNone, false, needSpectrum, needAlpha, false);
                break;

            case R.id.lay_speed:
                if (speedPopup == null) {
                    createSpeedPopup();
                }
                if (currentItem != null) {
                    speedPopup.selectItem(currentItem.exitMode);
                }
                speedPopup.showBelow(anchorView);
                break;

            case R.id.lay_duration:
                if (durationPopup == null) {
                    createDurationPopup();
                }
                if (currentItem != null) {
                    durationPopup.selectItem(currentItem.exitMode);
                }
                durationPopup.showBelow(anchorView);
                break;

            case R.id.lay_direction:
                if (loopPopup == null) {
                    createLoopPopup();
                }
                if (currentItem != null) {
                    loopPopup.selectItem(currentItem.direction);
                }
                loopPopup.showBelow(anchorView);
                break;

            // Confirm, title and create all close the screen: the page is blanked, GIFs are
            // paused, and the selected items plus changed are returned with RESULT_OK.
            case R.id.btn_confirm:
            case R.id.text_indicator:
            case R.id.btn_create:
                if (pageLoaded) {
                    clearWebCache();
                }
                imageAdapter.pauseGifs();
                Intent result = new Intent();
                result.putExtra("extra_result_items", selectionManager.getSelectedItems());
                result.putExtra("extra_result_change", changed);
                setResult(RESULT_OK, result);
                ActivityUtils.finishWithAnim(this);
                break;

            case R.id.btn_clear:
                // Clearing resets the grid and calls onSelectionChanged with no item, which
                // updates the button text and marks changed.
                selectionManager.clearSelected();
                imageAdapter.updateItems(pickerModel.items);
                onSelectionChanged(0, null, false);
                break;

        }
    }

    @Override
    public void onColorPickCancelled(int selectedCount) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

}
