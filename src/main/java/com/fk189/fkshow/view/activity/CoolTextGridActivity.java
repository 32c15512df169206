/*
 * Lets the user choose cool-text GIFs numbered 1 to 11 from the cooltext asset folder and returns
 * the selection to the caller. loadSelection builds one item per GIF found and marks those named
 * in the intent's select list. The grid adapter shows every item, and the shared
 * ImageSelectionManager singleton calls onSelectionChanged to keep currentItem and the confirm
 * button text up to date. Confirming returns the selected items and whether anything changed.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.user.ImagePicker.ImageGridAdapter;
import com.fk189.fkshow.view.user.ImagePicker.ImageSelectionManager;

import app.albeno.BaseActivity;
import app.core.ProgramItem;
import app.core.ProgramSettings;
import app.util.ActivityUtils;
import app.util.BitmapUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CoolTextGridActivity extends BaseActivity
        implements ImageGridAdapter.ImageClickListener,
        ImageSelectionManager.SelectionListener,
        View.OnClickListener {

    private TextView titleText;
    private Button confirmButton;
    private Button clearButton;
    private GridView gridView;
    private View anchorView;

    private ImageGridAdapter imageAdapter;
    private ImageSelectionManager selectionManager;

    private ProgramItem pickerModel = new ProgramItem();

    private ProgramSettings currentItem = null;

    private byte colorType = 1;
    private byte greyLevel = 0;

    private String folder = "";

    private boolean changed = false;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.text_indicator);
        titleText.setText(getString(R.string.image_sel_cool));

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        clearButton = (Button) findViewById(R.id.btn_clear);

        gridView = (GridView) findViewById(R.id.grid_view);

        anchorView = findViewById(R.id.vw_option_anchor);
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
     * Only selected items can become current; this screen has no preview to redraw.
     */
    private void selectItem(ProgramSettings item, int idx) {
        if (!item.bold) return;
        if (currentItem.title == item.title) {
            return;
        }
        currentItem = item;
    }

    private void loadSelection() {
        Intent intent = getIntent();
        Map map = (Map) intent.getSerializableExtra("map");
        if (map == null) return;

        String folder = "cooltext";

        Resources resources = getResources();
        AssetManager manager = resources.getAssets();

        String selected = map.get("select").toString();
        // An empty select string defaults to '1', so the first GIF starts selected. For example,
        // '3,7' marks 3.gif and 7.gif.
        if (selected.equals("")) selected = "1";
        String[] items = selected.split(",");

        List<String> checked = Arrays.asList(items);

        List<String> assets = BitmapUtils.listAssets(manager, folder, false);
        if (assets == null) return;

        // Tries 1.gif to 11.gif in order and skips files missing from the folder; fontSize stores
        // the number.
        for (int i = 1; i < 12; i++) {
            String name = "" + i + ".gif";
            if (!assets.contains(name)) continue;

            ProgramSettings item = new ProgramSettings();

            item.title = name;
            item.content = folder + File.separator + name;
            item.fontName = folder + File.separator + name;
            item.fontSize = i;

            if (checked.contains("" + i)) {
                item.bold = true;
            }
            pickerModel.items.add(item);

            pickerModel.settings = item;
        }
    }

    private void bindListeners() {
        View view = findViewById(R.id.btn_create);
        view.setOnClickListener(this);

        titleText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_selector);

        // release drops selection state left by an earlier screen before this activity registers
        // as a listener.
        selectionManager = ImageSelectionManager.getInstance();
        selectionManager.release();
        selectionManager.addListener(this);

        initViews();
        updateButtons();
        bindListeners();

        loadSelection();
        // Created here after loadSelection, so the adapter exists even when the intent carries no
        // map.
        imageAdapter = new ImageGridAdapter(this, pickerModel.items, gridView);
        imageAdapter.setClickListener(this);
        gridView.setAdapter(imageAdapter);

        onSelectionChanged(0, null, false);

        // Cleared after the startup button update so that opening the screen is not reported as a
        // change.
        changed = false;

        if (selectionManager.getSelectedItems().size() > 0) {
            currentItem = (ProgramSettings) selectionManager.getSelectedItems().get(0);
        } else if (!pickerModel.items.isEmpty()) {
            // Falls back to the first listed GIF, if any.
            currentItem = (ProgramSettings) pickerModel.items.get(0);
        }

    }

    @Override
    public void onImageClick(View v, ProgramSettings item, int position) {
        selectItem(item, position);
    }

    @Override
    public void onSelectionChanged(int selectedCount, ProgramSettings item, boolean added) {
        // An added item becomes current. A removed item hands over to the last remaining selected
        // item, or stays current if none remain.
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
        }
        // Button text shows max then selected, for example the base text followed by '(5/2)'.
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
            case R.id.btn_confirm:
            case R.id.text_indicator:
            case R.id.btn_create:
                // Confirm, title and create all pause GIFs and return the selection plus changed
                // with RESULT_OK.
                imageAdapter.pauseGifs();
                Intent result = new Intent();
                result.putExtra("extra_result_items", selectionManager.getSelectedItems());
                result.putExtra("extra_result_change", changed);
                setResult(RESULT_OK, result);
                ActivityUtils.finishWithAnim(this);
                break;

            case R.id.btn_clear:
                // Clearing resets the grid and calls onSelectionChanged with no item, which
                // updates the button and marks changed.
                selectionManager.clearSelected();
                imageAdapter.updateItems(pickerModel.items);
                onSelectionChanged(0, null, false);
                break;

        }
    }

}
