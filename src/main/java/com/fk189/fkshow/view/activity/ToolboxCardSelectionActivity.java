/*
 * Runs a calculator screen that sizes a display from module counts or physical sizes and then
 * opens a results screen with the chosen settings. Four text watchers keep the width and height
 * counts, pixel labels, sizes and total in step: editing a count rewrites its size, and editing a
 * size rewrites its count. The shared ignoreTextChanges flag is turned off around the code's own
 * setText calls so that one watcher's write does not loop back into the other. Tapping a row opens
 * a selector with request codes 1 to 5, and onActivityResult stores the pick and recalculates the
 * affected fields.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import app.util.StringUtils;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.SelectorItemModel;
import compat.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ToolboxCardSelectionActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText, backText, colorText, grayLevelText, moduleText, userText, hubText, widthPixelsText, heightPixelsText, widthUnitText, heightUnitText, totalText, limitWarningText;
    private EditText widthCountInput, heightCountInput, widthSizeInput, heightSizeInput;
    private ImageView backIcon;
    private LinearLayout confirmButton;
    private LinearLayout colorLayout, grayLevelLayout, moduleLayout, userLayout, hubLayout, countTab, sizeTab, countPanel, sizePanel;

    /**
     * Matches the value 1 that fillColorTypeItems gives single color, so that entry is preselected
     * at first.
     */
    private int colorType = 1;
    private int grayLevel = 0;
    /**
     * Only used to preselect an entry in the module selector; fillModuleItems gives each entry its
     * loop index as its value.
     */
    private int moduleType = 7;
    private int userType = 0;
    private int hubType = 0;
    /**
     * Parsed from the selected module name by parseUnitSize; every size is module pixels × count ×
     * this value, divided by 1000.
     */
    private float moduleUnitSize = 0;
    /**
     * Pixels per module across and down, as parsed from a "W×H" text; the pixel labels are these
     * times the counts.
     */
    private int moduleWidth = 0;
    private int moduleHeight = 0;
    /**
     * 0 while the count tab is shown and 1 while the size tab is shown; it decides which fields
     * onActivityResult refreshes and which ones confirm validates.
     */
    private int sizeMode = 0;
    /**
     * The watchers act only while this is true; code sets it false before writing a field from
     * code and true again afterwards.
     */
    private boolean ignoreTextChanges = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initDefaultValues, because the defaults write through the view
        // fields it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbox_card_selection);

        initViews();
        initDefaultValues();
        // Listeners are bound last, so writing the default texts cannot trigger any watcher.
        bindListeners();
    }

    private void initViews() {
        titleText = findViewById(R.id.title_text);
        backText = findViewById(R.id.back_text);
        backIcon = findViewById(R.id.back_icon);
        colorLayout = findViewById(R.id.item_01);
        colorText = findViewById(R.id.item_01_text);
        grayLevelLayout = findViewById(R.id.item_02);
        grayLevelText = findViewById(R.id.item_02_text);
        moduleLayout = findViewById(R.id.item_03);
        moduleText = findViewById(R.id.item_03_text);
        userLayout = findViewById(R.id.item_04);
        userText = findViewById(R.id.item_04_text);
        hubLayout = findViewById(R.id.item_05);
        hubText = findViewById(R.id.item_05_text);
        countTab = findViewById(R.id.count_tab);
        sizeTab = findViewById(R.id.size_tab);
        countPanel = findViewById(R.id.count_panel);
        sizePanel = findViewById(R.id.size_panel);
        widthCountInput = findViewById(R.id.width_count_input);
        widthPixelsText = findViewById(R.id.width_pixels_text);
        heightCountInput = findViewById(R.id.height_count_input);
        heightPixelsText = findViewById(R.id.height_pixels_text);
        widthSizeInput = findViewById(R.id.width_size_input);
        heightSizeInput = findViewById(R.id.height_size_input);
        widthUnitText = findViewById(R.id.width_unit_text);
        heightUnitText = findViewById(R.id.height_unit_text);
        totalText = findViewById(R.id.total_text);
        confirmButton = findViewById(R.id.confirm_button);
        limitWarningText = findViewById(R.id.limit_warning_text);
    }

    private void initDefaultValues() {
        titleText.setText(getString(R.string.toolbox_title_card_selection));
        backText.setVisibility(View.VISIBLE);
        backText.setText(getString(R.string.activity_back));
        backIcon.setVisibility(View.VISIBLE);
        // The flag is also off here, so every dependent label below is set by hand rather than by
        // a watcher.
        ignoreTextChanges = false;

        moduleText.setText(getString(R.string.module_type_fk1903));
        moduleUnitSize = parseUnitSize(getString(R.string.module_type_fk1903));
        // Both dimensions come from one "W×H" resource text, so, for example, "32×16" gives width
        // 32 and height 16.
        moduleWidth = parseFirstDimension(getString(R.string.toolbox_card_selection_module_type));
        moduleHeight = parseSecondDimension(getString(R.string.toolbox_card_selection_module_type));
        widthCountInput.setText("32");
        widthPixelsText.setText(moduleWidth * 32 + getString(R.string.toolbox_card_selection_pixel_unit));
        widthUnitText.setText("32" + getString(R.string.toolbox_card_selection_count_unit));
        heightCountInput.setText("2");
        heightPixelsText.setText(moduleHeight * 2 + getString(R.string.toolbox_card_selection_pixel_unit));
        heightUnitText.setText("2" + getString(R.string.toolbox_card_selection_count_unit));
        // Size is unit size × module width × count / 1000, truncated to cents; unit size 5 with
        // width 32 and 32 modules gives 5120 / 1000 = 5.12.
        widthSizeInput.setText(String.valueOf(truncateToCent((moduleUnitSize * moduleWidth * 32) / 1000.0)));
        heightSizeInput.setText(String.valueOf(truncateToCent((moduleUnitSize * moduleHeight * 2) / 1000.0)));
        // 64 is the product of the default counts, 32 × 2.
        totalText.setText(getString(R.string.toolbox_card_selection_total) + "64" + getString(R.string.toolbox_card_selection_count_unit));

        ignoreTextChanges = true;
    }

    private void bindListeners() {
        backText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        grayLevelLayout.setOnClickListener(this);
        moduleLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        hubLayout.setOnClickListener(this);
        countTab.setOnClickListener(this);
        sizeTab.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        widthCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges)
                    return;
                // Handles the user editing the width count: it updates the pixel label, the unit
                // label, the count total and the width size field.
                String temp = s.toString();
                if (temp.equals("") || temp.trim().isEmpty()) {
                    // An empty field only zeroes the pixel label; the unit label, total and size
                    // keep their previous values.
                    widthPixelsText.setText("0" + getString(R.string.screen_config_pixel_unit));
                } else {
                    // More than five characters returns without updating, so any value that is
                    // parsed has at most five digits (99999) and stays within int.
                    if (temp.trim().length() > 5) {
                        return;
                    }
                    int countValue = Integer.parseInt(temp);
                    // Module width 32 with count 4 gives 128 before the pixel unit.
                    widthPixelsText.setText(moduleWidth * countValue + getString(R.string.toolbox_card_selection_pixel_unit));
                    widthUnitText.setText(countValue + getString(R.string.toolbox_card_selection_count_unit));
                    // Parses the other count as it stands. This assumes the height field is empty
                    // or holds digits; empty counts as 0.
                    int total = countValue * (heightCountInput.getText().toString().equals("") ? 0 : Integer.parseInt(heightCountInput.getText().toString()));
                    totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_count_unit));

                    // Unit size 5, width 32 and count 4 give 640 / 1000 = 0.64; a result below
                    // 0.01 is raised to 0.01 by truncateToCent.
                    double calcSize = truncateToCent((moduleUnitSize * moduleWidth * countValue) / 1000.0);
                    // The flag is turned off so that writing the size does not run the size
                    // watcher, which would otherwise recompute and rewrite this count.
                    ignoreTextChanges = false;
                    widthSizeInput.setText("" + calcSize);
                    // The warning depends on the width count, so it is refreshed here while the
                    // new count is already in the field.
                    updateLimitWarning();
                    ignoreTextChanges = true;
                }
            }
        });

        heightCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges)
                    return;
                // Mirrors the width count watcher, using moduleHeight and the width count field
                // for the total; it leaves the limit warning alone, since that warning depends
                // only on width.
                String temp = s.toString();
                if (temp.equals("") || temp.trim().isEmpty()) {
                    heightPixelsText.setText("0" + getString(R.string.screen_config_pixel_unit));
                } else {
                    if (temp.trim().length() > 5) {
                        return;
                    }
                    int countValue = Integer.parseInt(temp);
                    heightPixelsText.setText(moduleHeight * countValue + getString(R.string.toolbox_card_selection_pixel_unit));
                    heightUnitText.setText(countValue + getString(R.string.toolbox_card_selection_count_unit));
                    // An empty width count makes the total 0.
                    int total = countValue * (widthCountInput.getText().toString().equals("") ? 0 : Integer.parseInt(widthCountInput.getText().toString()));
                    totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_count_unit));

                    double calcSize = truncateToCent((moduleUnitSize * moduleHeight * countValue) / 1000.0);
                    ignoreTextChanges = false;
                    // Written with the flag off for the same reason as the width size, so the
                    // height size watcher does not run.
                    heightSizeInput.setText("" + calcSize);
                    ignoreTextChanges = true;
                }
            }
        });

        widthSizeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges)
                    return;
                // Handles the user editing the width size: it limits the text, shows the size and
                // area total, and derives the smallest module count that covers the size.
                String temp = s.toString();
                // The checks below trim the text through the Editable and return; each deletion
                // runs this watcher again on the shortened text.
                int startIndex = temp.indexOf(".");
                if (startIndex >= 0) {
                    // Keep at most two decimal places
                    if (temp.length() - startIndex - 1 > 2) {
                        // Removes the third decimal digit, so "1.234" (point at index 1, three
                        // decimals) becomes "1.23", and the rerun then passes the check.
                        s.delete(startIndex + 3, startIndex + 4);
                        return;
                    }
                } else {
                    // Without a point, a sixth digit is dropped from the end, which caps whole
                    // sizes at five digits.
                    if (temp.length() > 5) {
                        s.delete(temp.length() - 1, temp.length());
                        return;
                    }
                    // Empty text leaves the count, labels and total as they were.
                    if (s.toString().equals("")) {
                        return;
                    }
                }
                // A lone "." is read as 0, so typing the point first does not throw.
                float sizeValue = Float.parseFloat(s.toString().equals(".") ? "0" : s.toString());
                widthUnitText.setText((s.toString().equals(".") ? "0" : s.toString()) + getString(R.string.toolbox_card_selection_size_unit));

                String heightTemp = heightSizeInput.getText().toString().equals("") ? "0" : heightSizeInput.getText().toString();
                // The total is width size × height size truncated to cents; for example 0.64 ×
                // 0.16 = 0.1024 gives 0.10.
                double total = truncateToCent(parseSizeText(heightTemp) * sizeValue);
                totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_size_unit_with_bracket));

                // Smallest module count that covers the entered size
                int calcCount = (int)((sizeValue * 1000) / moduleUnitSize / moduleWidth);
                // Unit 5 and width 32 with size 0.7 give 700 / 5 / 32 = 4.375, which is cut to 4;
                // 4 modules give 640, which is less than 700, so the count becomes 5, while size
                // 0.64 stays at 4. A count of 0 is always raised to 1.
                if (calcCount == 0 || (moduleWidth * calcCount) * moduleUnitSize < sizeValue * 1000) {
                    calcCount++;
                }
                // The flag is off while the count is written, so the count watcher does not
                // rewrite this size field from the new count.
                ignoreTextChanges = false;
                widthCountInput.setText("" + calcCount);
                widthPixelsText.setText(moduleWidth * calcCount + getString(R.string.toolbox_card_selection_pixel_unit));
                ignoreTextChanges = true;
                // Runs after the flag is restored, reading the count written above.
                updateLimitWarning();
            }
        });

        heightSizeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChanges)
                    return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreTextChanges)
                    return;
                // Same trimming and count derivation as the width size watcher, using moduleHeight
                // and the width size for the total.
                String temp = s.toString();
                int startIndex = temp.indexOf(".");
                if (startIndex >= 0) {
                    if (temp.length() - startIndex - 1 > 2) {
                        s.delete(startIndex + 3, startIndex + 4);
                        return;
                    }
                } else {
                    if (temp.length() > 5) {
                        s.delete(temp.length() - 1, temp.length());
                        return;
                    }
                    if (s.toString().equals("")) {
                        return;
                    }
                }
                float sizeValue = Float.parseFloat(s.toString().equals(".") ? "0" : s.toString());
                heightUnitText.setText((s.toString().equals(".") ? "0" : s.toString()) + getString(R.string.toolbox_card_selection_size_unit));

                String widthTemp = widthSizeInput.getText().toString().equals("") ? "0" : widthSizeInput.getText().toString();
                double total = truncateToCent(parseSizeText(widthTemp) * sizeValue);
                totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_size_unit_with_bracket));

                int calcCount = (int)((sizeValue * 1000) / moduleUnitSize / moduleHeight);
                // The rounding up uses moduleHeight in the same way as the width watcher uses
                // moduleWidth.
                if (calcCount == 0 || ((moduleHeight * calcCount) * moduleUnitSize < sizeValue * 1000)) {
                    calcCount++;
                }
                // Written with the flag off so that the height count watcher does not rewrite the
                // height size.
                ignoreTextChanges = false;
                heightCountInput.setText("" + calcCount);
                heightPixelsText.setText(moduleHeight * calcCount + getString(R.string.toolbox_card_selection_pixel_unit));
                ignoreTextChanges = true;
            }
        });
    }

    // Shows the warning for full color with a gray level when the total width reaches 1536 pixels
    private void updateLimitWarning() {
        // 4 is the full-color value set in fillColorTypeItems. Gray level 0 never shows the
        // warning.
        if (colorType != 4 || grayLevel == 0) {
            limitWarningText.setVisibility(View.GONE);
            return;
        }
        // An empty width count hides the warning instead of failing in parseInt below.
        if (StringUtils.isEmpty(widthCountInput.getText().toString())) {
            limitWarningText.setVisibility(View.GONE);
            return;
        }
        // With module width 32, 48 modules give 1536 pixels, which shows the warning, while 47
        // modules give 1504, which hides it.
        int totalWidthPixels = Integer.parseInt(widthCountInput.getText().toString()) * moduleWidth;
        if (totalWidthPixels >= 1536) {
            limitWarningText.setVisibility(View.VISIBLE);
        } else {
            limitWarningText.setVisibility(View.GONE);
        }
    }

    private void fillColorTypeItems(Map<Integer, ItemModel> itemsStrMap, Map<Integer, Boolean> selectedMap) {
        // Map keys are list positions 0 to 2, and the values 1, 2 and 4 are what onActivityResult
        // stores in colorType.
        ItemModel item = new ItemModel();
        item.setName(getString(R.string.common_single_color));
        item.setValue(1);
        itemsStrMap.put(0, item);

        item = new ItemModel();
        item.setName(getString(R.string.common_partial_color));
        item.setValue(2);
        itemsStrMap.put(1, item);

        item = new ItemModel();
        item.setName(getString(R.string.common_full_color));
        item.setValue(4);
        itemsStrMap.put(2, item);

        // Marks exactly the position whose value equals colorType; if no value matches, every
        // position stays false.
        for (int i = 0; i < itemsStrMap.size(); ++i) {
            if (itemsStrMap.get(i).getValue() == colorType) { selectedMap.put(i, true); }
            else { selectedMap.put(i, false); }
        }
    }

    private void fillGrayLevelItems(ArrayList<SelectorItemModel> list) {
        // Walks numbered string resources up to 49 and skips index 1; the value is the index
        // itself, so the chosen index becomes grayLevel directly.
        for (int i = 0; i < 50; i++) {
            if (i == 1)
                continue;

            int resId = getResources().getIdentifier("settings_parameter_gray_level_item" + i, "string", getPackageName());
            // getIdentifier returns 0 when no such resource exists, so the list ends at the first
            // gap in the numbering.
            if (resId == 0) {
                return;
            }
            SelectorItemModel item = new SelectorItemModel();
            item.setName(getString(resId));
            item.setValue(i);
            // Sets the flag on each item, since this selector takes a list instead of a separate
            // selected map.
            if (grayLevel == item.getValue()) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            list.add(item);
        }
    }

    private void fillModuleItems(Map<Integer, ItemModel> itemsStrMap, Map<Integer, Boolean> selectedMap) {
        // Lists module names from numbered resources starting at index 0 and stops at the first
        // missing one; each name must start with one character followed by a number, because
        // parseUnitSize reads it after selection.
        for (int i = 0; i < 50; i++) {
            int resId = getResources().getIdentifier("settings_toolbox_card_selection_module_item" + i, "string", getPackageName());
            if (resId == 0) {
                break;
            }
            ItemModel item = new ItemModel();
            item.setName(getString(resId));
            item.setValue(i);
            itemsStrMap.put(i, item);

            // Default moduleType 7 preselects the eighth entry, if that many exist.
            if (moduleType == item.getValue()) { selectedMap.put(i, true); }
            else { selectedMap.put(i, false); }
        }
    }

    private void fillUserItems(Map<Integer, ItemModel> itemsStrMap, Map<Integer, Boolean> selectedMap) {
        // Resource names are numbered from 1, but stored values start at 0, so resource item1 has
        // value 0, which is the default userType. Each name must be "W×H" text, because
        // onActivityResult parses it into the module dimensions.
        for (int i = 0; i < 50; i++) {
            Resources resources = getResources();
            int resId = resources.getIdentifier("settings_parameter_module_user_item" + (i + 1), "string", getPackageName());
            if (resId == 0) {
                break;
            }
            ItemModel item = new ItemModel();
            item.setName(getString(resId));
            item.setValue(i);
            itemsStrMap.put(i, item);

            if (userType == item.getValue()) { selectedMap.put(i, true); }
            else { selectedMap.put(i, false); }
        }
    }

    private void fillHubItems(Map<Integer, ItemModel> itemsStrMap, Map<Integer, Boolean> selectedMap) {
        // At most ten hub entries, numbered like the user items: the resource suffix is i + 1 and
        // the value is i.
        for (int i = 0; i < 10; i++) {
            Resources resources = getResources();
            int resId = resources.getIdentifier("settings_toolbox_card_selection_hub_item" + (i + 1), "string", getPackageName());
            if (resId == 0) {
                break;
            }
            ItemModel item = new ItemModel();
            item.setName(getString(resId));
            item.setValue(i);
            itemsStrMap.put(i, item);

            if (hubType == item.getValue()) { selectedMap.put(i, true); }
            else { selectedMap.put(i, false); }
        }
    }

    /**
     * Resets both tabs to black text with the same underline color; highlightTab must run
     * afterwards to recolor the active tab.
     */
    private void applyTabColors() {
        int highlightColor = ResourceUtils.getColor(this, R.color.toolbox_tab_highlight);
        int inactiveColor = Color.BLACK;
        ((TextView)countTab.findViewById(R.id.count_tab_text)).setTextColor(inactiveColor);
        countTab.findViewById(R.id.count_tab_underline).setBackgroundColor(highlightColor);

        ((TextView)sizeTab.findViewById(R.id.size_tab_text)).setTextColor(inactiveColor);
        sizeTab.findViewById(R.id.size_tab_underline).setBackgroundColor(highlightColor);
    }

    /**
     * Index 0 recolors the count tab and 1 recolors the size tab; any other index leaves both tabs
     * as applyTabColors set them.
     */
    private void highlightTab(int index) {
        int highlightColor = ResourceUtils.getColor(this, R.color.expandable_btn_bg);
        switch (index) {
            case 0:
                ((TextView)countTab.findViewById(R.id.count_tab_text)).setTextColor(highlightColor);
                countTab.findViewById(R.id.count_tab_underline).setBackgroundColor(highlightColor);
                break;
            case 1:
                ((TextView)sizeTab.findViewById(R.id.size_tab_text)).setTextColor(highlightColor);
                sizeTab.findViewById(R.id.size_tab_underline).setBackgroundColor(highlightColor);
                break;
        }
    }

    private float parseUnitSize(String typeName) {
        // Drops the first character and parses the rest as a float; text that is not numeric after
        // that character throws NumberFormatException.
        return Float.parseFloat(typeName.substring(1));
    }

    private int parseFirstDimension(String moduleText) {
        // Splits on the multiplication sign, so "32×16" gives 32 here and 16 in
        // parseSecondDimension; text without that sign fails here or in the index below.
        return Integer.parseInt(moduleText.split("×")[0]);
    }

    private int parseSecondDimension(String moduleText) {
        return Integer.parseInt(moduleText.split("×")[1]);
    }

    // Truncates to two decimal places, with a minimum of 0.01
    private double truncateToCent(double value) {
        // Casting to int cuts the digits instead of rounding them, so 1.2379 becomes 123 / 100.0 =
        // 1.23.
        value = (int)(value * 100) / 100.0;
        // Both zero and negative results come back as 0.01, so no computed size shows as 0.
        if (value < 0.01) {
            value = 0.01;
        }
        return value;
    }

    // Reads a size field, taking empty text or a lone point as 0
    private float parseSizeText(String text) {
        // The text must otherwise be a valid float, or parseFloat throws.
        return Float.parseFloat(text.equals("") || text.equals(".") ? "0" : text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selector changes nothing.
        if (resultCode != RESULT_OK)
            return;

        // The request codes match those passed in onClick: 1 color, 2 gray level, 3 module, 4
        // user, 5 hub.
        switch (requestCode) {
            case 1:
                ItemModel result = (ItemModel) data.getSerializableExtra("SelectedItem");
                colorType = result.getValue();
                colorText.setText(result.getName());
                updateLimitWarning();
                break;
            case 2:
                SelectorItemModel result2 = (SelectorItemModel) data.getSerializableExtra("SelectedItem");
                grayLevel = result2.getValue();
                grayLevelText.setText(result2.getName());
                updateLimitWarning();
                break;
            case 3:
                ItemModel result4 = (ItemModel) data.getSerializableExtra("SelectedItem");
                moduleType = result4.getValue();
                moduleText.setText(result4.getName());
                // The unit size is taken from the displayed name of the selected entry, not from
                // its value.
                moduleUnitSize = parseUnitSize(result4.getName());

                // In size mode, both sizes are reset to one module each; each setText runs a size
                // watcher, which sets that count to the smallest count covering the size, and the
                // labels and total are then overwritten directly.
                if (sizeMode == 1) {
                    widthSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleWidth) / 1000.0));
                    heightSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleHeight) / 1000.0));
                    widthUnitText.setText(widthSizeInput.getText() + getString(R.string.toolbox_card_selection_size_unit));
                    heightUnitText.setText(heightSizeInput.getText() + getString(R.string.toolbox_card_selection_size_unit));

                    double total = truncateToCent(((moduleWidth * moduleUnitSize) / 1000.0) * ((moduleHeight * moduleUnitSize) / 1000.0));
                    totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_size_unit_with_bracket));
                }
                // Refreshed because the color and gray level in the check may already call for the
                // warning.
                updateLimitWarning();
                break;
            case 4:
                ItemModel result5 = (ItemModel) data.getSerializableExtra("SelectedItem");
                userType = result5.getValue();
                userText.setText(result5.getName());
                // The selected user name supplies the module pixel dimensions, which then change
                // every pixel, size and count figure.
                moduleWidth = parseFirstDimension(result5.getName());
                moduleHeight = parseSecondDimension(result5.getName());

                if (sizeMode == 1) {
                    // Keeps the counts and recomputes the sizes from them; these writes also run
                    // the size watchers, which recompute the counts from the new sizes.
                    widthSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleWidth * Integer.parseInt(widthCountInput.getText().toString())) / 1000.0));
                    heightSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleHeight * Integer.parseInt(heightCountInput.getText().toString())) / 1000.0));
                    widthUnitText.setText(widthSizeInput.getText() + getString(R.string.toolbox_card_selection_size_unit));
                    heightUnitText.setText(heightSizeInput.getText() + getString(R.string.toolbox_card_selection_size_unit));

                    // Uses the size fields as just rewritten, with parseSizeText treating an empty
                    // field as 0.
                    double total = truncateToCent(parseSizeText(widthSizeInput.getText().toString()) * parseSizeText(heightSizeInput.getText().toString()));
                    totalText.setText(getString(R.string.toolbox_card_selection_total) + total + getString(R.string.toolbox_card_selection_size_unit_with_bracket));
                } else {
                    // Rewriting the counts runs the count watchers, which refresh pixels, sizes
                    // and the total for the new dimensions.
                    widthCountInput.setText(widthCountInput.getText().toString());
                    heightCountInput.setText(heightCountInput.getText().toString());
                }
                updateLimitWarning();
                break;
            case 5:
                ItemModel result6 = (ItemModel) data.getSerializableExtra("SelectedItem");
                hubType = result6.getValue();
                // Only the hub label changes; the hub text is what confirm sends.
                hubText.setText(result6.getName());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_icon:
            case R.id.back_text:
                // Both back controls close the screen.
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.count_tab:
                // applyTabColors resets both tabs before the chosen one is highlighted; reversing
                // the order would undo the highlight.
                applyTabColors();
                highlightTab(0);
                countPanel.setVisibility(View.VISIBLE);
                sizePanel.setVisibility(View.GONE);
                sizeMode = 0;
                widthUnitText.setText(widthCountInput.getText().toString() + getString(R.string.toolbox_card_selection_count_unit));
                heightUnitText.setText(heightCountInput.getText().toString() + getString(R.string.toolbox_card_selection_count_unit));
                if (widthCountInput.getText().toString().equals("")) {
                    // Writing "1" into an empty count runs the count watcher, which refreshes that
                    // axis's pixels, size and total before the count total is recomputed below.
                    widthCountInput.setText("1");
                }
                if (heightCountInput.getText().toString().equals("")) {
                    heightCountInput.setText("1");
                }
                // Both counts are non-empty here, because of the fill above.
                int countTotal = Integer.parseInt(widthCountInput.getText().toString()) * Integer.parseInt(heightCountInput.getText().toString());
                totalText.setText(getString(R.string.toolbox_card_selection_total) + countTotal + getString(R.string.toolbox_card_selection_count_unit));
                break;
            case R.id.size_tab:
                applyTabColors();
                highlightTab(1);
                countPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.VISIBLE);
                sizeMode = 1;
                widthUnitText.setText(widthSizeInput.getText().toString() + getString(R.string.toolbox_card_selection_size_unit));
                heightUnitText.setText(heightSizeInput.getText().toString() + getString(R.string.toolbox_card_selection_size_unit));
                if (widthSizeInput.getText().toString().equals("")) {
                    // An empty size is filled with one module's size, and the flag is on, so the
                    // size watcher also sets that axis's count.
                    widthSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleWidth) / 1000.0));
                }
                if (heightSizeInput.getText().toString().equals("")) {
                    heightSizeInput.setText("" + truncateToCent((moduleUnitSize * moduleHeight) / 1000.0));
                }
                // An empty count is rewritten from its size by the size watcher.
                if (widthCountInput.getText().toString().equals("")) {
                    // Rewriting the same text is only a way to run the size watcher so that it
                    // fills the empty count.
                    widthSizeInput.setText(widthSizeInput.getText().toString());
                }
                if (heightCountInput.getText().toString().equals("")) {
                    heightSizeInput.setText(heightSizeInput.getText().toString());
                }
                // The size total replaces the count total shown by the count tab.
                double totalSize = truncateToCent(parseSizeText(widthSizeInput.getText().toString()) * parseSizeText(heightSizeInput.getText().toString()));
                totalText.setText(getString(R.string.toolbox_card_selection_total) + totalSize + getString(R.string.toolbox_card_selection_size_unit_with_bracket));
                break;
            case R.id.item_01:
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("Title", getString(R.string.toolbox_card_selection_color_type));
                arguments.put("BackTitle", getString(R.string.toolbox_back_to_card_selection));
                Map<Integer, Boolean> selectedMap = new HashMap<>();
                Map<Integer, ItemModel> itemsStrMap = new HashMap<>();
                // The selector receives the position-to-item map and the position-to-selected map
                // built from the current colorType.
                fillColorTypeItems(itemsStrMap, selectedMap);
                arguments.put("ItemsStrList", itemsStrMap);
                arguments.put("SelectedMap", selectedMap);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, arguments, 1);
                break;
            case R.id.item_02:
                Map<String, Object> arguments2 = new HashMap<>();
                arguments2.put("Title", getString(R.string.toolbox_common_gray_level_selection));
                arguments2.put("BackTitle", getString(R.string.toolbox_back_to_card_selection));
                ArrayList<SelectorItemModel> list = new ArrayList<>();
                fillGrayLevelItems(list);
                arguments2.put("Data", list);
                // Gray levels go to a different selector as one list whose items carry their own
                // selected flags.
                ActivityUtils.startActivityForResultWithAnim(this, CommonSelectorActivity.class, arguments2, 2);
                break;
            case R.id.item_03:
                Map<String, Object> arguments3 = new HashMap<>();
                arguments3.put("Title", getString(R.string.toolbox_card_selection_module_type_dialog));
                arguments3.put("BackTitle", getString(R.string.toolbox_back_to_card_selection));
                Map<Integer, Boolean> selectedMap3 = new HashMap<>();
                Map<Integer, ItemModel> itemsStrMap3 = new HashMap<>();
                fillModuleItems(itemsStrMap3, selectedMap3);
                arguments3.put("ItemsStrList", itemsStrMap3);
                arguments3.put("SelectedMap", selectedMap3);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, arguments3, 3);
                break;
            case R.id.item_04:
                Map<String, Object> arguments4 = new HashMap<>();
                arguments4.put("Title", getString(R.string.toolbox_card_selection_module_user));
                arguments4.put("BackTitle", getString(R.string.toolbox_back_to_card_selection));
                Map<Integer, Boolean> selectedMap4 = new HashMap<>();
                Map<Integer, ItemModel> itemsStrMap4 = new HashMap<>();
                fillUserItems(itemsStrMap4, selectedMap4);
                arguments4.put("ItemsStrList", itemsStrMap4);
                arguments4.put("SelectedMap", selectedMap4);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, arguments4, 4);
                break;
            case R.id.item_05:
                Map<String, Object> arguments5 = new HashMap<>();
                arguments5.put("Title", getString(R.string.screen_config_hub));
                arguments5.put("BackTitle", getString(R.string.toolbox_back_to_card_selection));
                Map<Integer, Boolean> selectedMap5 = new HashMap<>();
                Map<Integer, ItemModel> itemsStrMap5 = new HashMap<>();
                fillHubItems(itemsStrMap5, selectedMap5);
                arguments5.put("ItemsStrList", itemsStrMap5);
                arguments5.put("SelectedMap", selectedMap5);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, arguments5, 5);
                break;
            case R.id.confirm_button:
                if (sizeMode == 0) {
                    // Count mode rejects an empty or zero count and stops at the first failing
                    // axis; break leaves the switch, so no result screen opens.
                    if (widthCountInput.getText().toString().equals("") || Integer.parseInt(widthCountInput.getText().toString()) == 0) {
                        ActivityUtils.showLongToast(this, getString(R.string.check_width_invalid));
                        break;
                    }
                    if (heightCountInput.getText().toString().equals("") || Integer.parseInt(heightCountInput.getText().toString()) == 0) {
                        ActivityUtils.showLongToast(this, getString(R.string.check_height_invalid));
                        break;
                    }
                } else {
                    // Size mode checks the sizes instead, with parseSizeText reading a lone "." as
                    // 0, which is also rejected.
                    if (widthSizeInput.getText().toString().equals("") || parseSizeText(widthSizeInput.getText().toString()) == 0) {
                        ActivityUtils.showLongToast(this, getString(R.string.check_width_invalid));
                        break;
                    }
                    if (heightSizeInput.getText().toString().equals("") || parseSizeText(heightSizeInput.getText().toString()) == 0) {
                        ActivityUtils.showLongToast(this, getString(R.string.check_height_invalid));
                        break;
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("ColorType", colorType);
                map.put("GrayLevel", grayLevel);
                map.put("ModuleWidth", moduleWidth);
                map.put("ModuleHeight", moduleHeight);
                map.put("ModuleUnitSize", moduleUnitSize);
                map.put("Hub", hubText.getText().toString());
                // Counts are sent in both modes; in size mode they are the counts the size
                // watchers derived from the entered sizes.
                map.put("Width", Integer.parseInt(widthCountInput.getText().toString()));
                map.put("Height", Integer.parseInt(heightCountInput.getText().toString()));
                // Every value is read when confirm is pressed, so later changes on this screen do
                // not affect an open result screen.
                ActivityUtils.startActivityWithAnim(this, ToolboxCardSelectionResultActivity.class, map);
                break;
        }
    }
}
