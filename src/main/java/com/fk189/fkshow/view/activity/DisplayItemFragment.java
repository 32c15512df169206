/*
 * Edits the settings of a count partition (the selected partition of type 13) through text boxes,
 * switches, pop-up pickers and font, size, style and colour controls. onCreateView inflates the
 * layout once and runs bindAllViews, initHooks and registerAllListeners in that order. Every visit
 * then ends in refreshAll, which copies the model into the widgets while suppressUpdates is set so
 * the listeners ignore those programmatic changes. Each listener writes the user's choice into
 * displayItem or its count model and sets changeType to 1 or 3. Numbers are checked per keystroke
 * against the integer and decimal lengths, step and initial value are pulled back into the min–max
 * range, and validateForm rechecks the whole form.
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listener.ColorPickListener;
import app.display.CountPartition;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import android.text.TextUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import dialog.ConfirmDialog;

import java.util.List;
import com.fk189.fkshow.R;

/**
 * Implements ColorPickListener so the shared colour picker reports back through onColorChanged.
 * The suppressUpdates, suppressListeners, changeType, controller, activity, rootView and
 * programView members used throughout are inherited from ProgramPropertyFragment and shared with
 * it.
 */
public class DisplayItemFragment extends ProgramPropertyFragment implements ColorPickListener {

    /**
     * The partition being edited. It is set in initHooks and re-read from the controller on every
     * refreshAll, and every listener dereferences it, so no listener may run before initHooks.
     */
    private CountPartition displayItem = null;
    /**
     * Single-choice pop-ups built once in initHooks. Each listener stores the picked index itself,
     * except the three long-click pickers, which store index plus one.
     */
    SelectPopup integerLengthPicker = null;
    SelectPopup decimalLengthPicker = null;
    SelectPopup minValueTypePicker = null;
    SelectPopup maxValueTypePicker = null;
    SelectPopup minErrorTypePicker = null;
    SelectPopup maxErrorTypePicker = null;
    SelectPopup longClickTimePicker = null;
    SelectPopup longClickTypePicker = null;
    SelectPopup longClickStepTimePicker = null;
    /**
     * One font menu and one size menu serve all five text rows; fontTarget decides which row a
     * pick applies to.
     */
    MenuPopup fontPicker = null;
    MenuPopup fontSizePicker = null;
    /**
     * Row selector: 0 content, 1 min value, 2 max value, 3 unit, and any other value the text row.
     * onClick sets it just before opening fontPicker or fontSizePicker, and the two menu listeners
     * read it when an item is picked.
     */
    private int fontTarget = 0;

    /**
     * Application object, cast in onCreateView; it supplies the downloaded font list and the
     * typeface for each FontModel.
     */
    FkShowApp app = null;
    /**
     * Kept in the same order as fontPicker's items, so a menu index picks the FontModel in the
     * same position.
     */
    private List<FontModel> fontList;

    /**
     * Non-null only while an error dialog is open; showError checks it so that dialogs never
     * stack.
     */
    private ConfirmDialog messageDialog = null;

    private EditText minValueEdit;
    private EditText maxValueEdit;
    private RelativeLayout integerLengthLayout;
    private TextView integerLengthText;
    private RelativeLayout decimalLengthLayout;
    private TextView decimalLengthText;
    private EditText stepValueEdit;
    private EditText initValueEdit;
    private SwitchView singleSelectSwitch;
    private SwitchView rememberValueSwitch;
    /**
     * Shown or hidden only once, in initHooks, according to displayItem.isReady2().
     */
    private LinearLayout advancedContainer;

    /**
     * Labels showing each row's current font name, size and colour; the matching layouts are the
     * click targets that open the pickers.
     */
    private TextView contentFontName;
    private LinearLayout contentFontLayout;
    private TextView minValueFontName;
    private LinearLayout minValueFontLayout;
    private TextView maxValueFontName;
    private LinearLayout maxValueFontLayout;
    private TextView unitFontName;
    private LinearLayout unitFontLayout;
    private TextView textFontName;
    private LinearLayout textFontLayout;

    private TextView contentFontSize;
    private LinearLayout contentFontSizeLayout;
    private TextView minValueFontSize;
    private LinearLayout minValueFontSizeLayout;
    private TextView maxValueFontSize;
    private LinearLayout maxValueFontSizeLayout;
    private TextView unitFontSize;
    private LinearLayout unitFontSizeLayout;
    private TextView textFontSize;
    private LinearLayout textFontSizeLayout;

    /**
     * The swatches are TextViews whose background colour is set to the stored RGB value.
     */
    private TextView contentColorSwatch;
    private LinearLayout contentColorLayout;
    private TextView minValueColorSwatch;
    private LinearLayout minValueColorLayout;
    private TextView maxValueColorSwatch;
    private LinearLayout maxValueColorLayout;
    private TextView unitColorSwatch;
    private LinearLayout unitColorLayout;
    private TextView textColorSwatch;
    private LinearLayout textColorLayout;

    /**
     * Bold, italic and underline toggles for the five rows. A red tint means the style is on and
     * white means off, both in onClick and in refreshAll.
     */
    private ImageView contentBoldIcon;
    private ImageView minValueBoldIcon;
    private ImageView maxValueBoldIcon;
    private ImageView unitBoldIcon;
    private ImageView textBoldIcon;
    private ImageView contentItalicIcon;
    private ImageView minValueItalicIcon;
    private ImageView maxValueItalicIcon;
    private ImageView unitItalicIcon;
    private ImageView textItalicIcon;
    private ImageView contentUnderlineIcon;
    private ImageView minValueUnderlineIcon;
    private ImageView maxValueUnderlineIcon;
    private ImageView unitUnderlineIcon;
    private ImageView textUnderlineIcon;

    /**
     * Widgets for the min-value indicator. updateMinValueView shows the scroll, the text box or
     * the other layout according to the stored type, and the max-value group below works the same
     * way.
     */
    private RelativeLayout minValueTypeLayout;
    private TextView minValueTypeText;
    private HorizontalScrollView minValueScroll;
    private EditText minValueTextEdit;
    private LinearLayout minValueOtherLayout;
    private RelativeLayout minValuePictureLayout;
    private ImageView minValuePicture;
    private TextView minValueHint;
    private SwitchView minErrorSwitch;
    private LinearLayout minErrorLayout;
    private RelativeLayout minErrorTypeLayout;
    private TextView minErrorTypeText;

    private RelativeLayout maxValueTypeLayout;
    private TextView maxValueTypeText;
    private HorizontalScrollView maxValueScroll;
    private EditText maxValueTextEdit;
    private LinearLayout maxValueOtherLayout;
    private RelativeLayout maxValuePictureLayout;
    private ImageView maxValuePicture;
    private TextView maxValueHint;
    private SwitchView maxErrorSwitch;
    private LinearLayout maxErrorLayout;
    private RelativeLayout maxErrorTypeLayout;
    private TextView maxErrorTypeText;

    /**
     * unitLayout and textLayout are visible only while their switch is on.
     */
    private SwitchView unitSelectSwitch;
    private LinearLayout unitLayout;
    private EditText unitTextEdit;
    private SwitchView textSelectSwitch;
    private LinearLayout textLayout;
    private EditText textValueEdit;

    /**
     * longClickLayout is visible only while long click is on, and longClickStepLayout only when,
     * in addition, the long-click type is 1.
     */
    private SwitchView longClickSwitch;
    private LinearLayout longClickLayout;
    private RelativeLayout longClickTimeLayout;
    private TextView longClickTimeText;
    private RelativeLayout longClickTypeLayout;
    private TextView longClickTypeText;
    private LinearLayout longClickStepLayout;
    private RelativeLayout longClickStepTimeLayout;
    private TextView longClickStepTimeText;

    private SelectPopup.OnItemPickListener integerLengthListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            // Ignore picks made while the panel is being filled programmatically.
            if (suppressUpdates) return;
            // Re-picking the current length changes nothing.
            if (displayItem.getCountModel().getIntegerLength() == index) {
                return;
            } else if (index != 0) {
                // Integer part of the formatted min value: the text before the dot when a dot
                // follows at least one character, otherwise the whole string. For example, "123.5"
                // gives "123".
                String temp = displayItem.getFormattedMinValue(), temp1;
                int pos = temp.indexOf(".");
                if (pos > 0) {
                    temp1 = temp.substring(0, pos);
                } else {
                    temp1 = temp;
                }
                // A length shorter than the existing integer part is refused. "123" with index 2
                // shows a toast and reselects the old length, leaving the model unchanged.
                if (temp1.length() > index) {
                    ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_integer_length, getString(R.string.count_min_value), getString(R.string.count_min_value)));
                    integerLengthPicker.selectItem(displayItem.getCountModel().getIntegerLength());
                } else {
                    // Same test for the max value; it is reached only when the min value fits.
                    temp = displayItem.getFormattedMaxValue();
                    pos = temp.indexOf(".");
                    if (pos > 0) {
                        temp1 = temp.substring(0, pos);
                    } else {
                        temp1 = temp;
                    }
                    if (temp1.length() > index) {
                        ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_integer_length, getString(R.string.count_max_value), getString(R.string.count_max_value)));
                        integerLengthPicker.selectItem(displayItem.getCountModel().getIntegerLength());
                    } else {
                        // Both values fit, so the length is stored. The stored min, max and init
                        // values are then passed back through displayItem's setters so they are
                        // reapplied under the new length.
                        integerLengthText.setText(item.text);
                        displayItem.getCountModel().setIntegerLength((byte)  index);
                        displayItem.setMinValue(displayItem.getCountModel().getMinValue());
                        displayItem.setMaxValue(displayItem.getCountModel().getMaxValue());
                        displayItem.setInitValue(displayItem.getCountModel().getInitValue());
                        changeType = 3;
                    }
                }
            } else {
                // No limit was chosen, so it is applied without any fit check.
                integerLengthText.setText(item.text);
                displayItem.getCountModel().setIntegerLength((byte)  index);
                displayItem.setMinValue(displayItem.getCountModel().getMinValue());
                displayItem.setMaxValue(displayItem.getCountModel().getMaxValue());
                displayItem.setInitValue(displayItem.getCountModel().getInitValue());
                changeType = 3;
            }
        }

    };

    private SelectPopup.OnItemPickListener decimalLengthListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // Re-picking the current decimal count does nothing.
            if (displayItem.getCountModel().getDecimalLength() == index) return;
            decimalLengthText.setText(item.text);
            displayItem.getCountModel().setDecimalLength((byte)  index);
            // suppressUpdates is held while the four boxes are rewritten, so their TextWatchers do
            // not take the new text for user input and run checkNumberInput on it.
            suppressUpdates = true;
            // Each value is reformatted with formatValue under the new decimal count, and its box
            // shows the formatted result.
            displayItem.setMinValue(displayItem.formatValue(displayItem.getCountModel().getMinValue()));
            minValueEdit.setText(displayItem.getFormattedMinValue());
            displayItem.setMaxValue(displayItem.formatValue(displayItem.getCountModel().getMaxValue()));
            maxValueEdit.setText(displayItem.getFormattedMaxValue());
            displayItem.setInitValue(displayItem.formatValue(displayItem.getCountModel().getInitValue()));
            initValueEdit.setText(displayItem.getFormattedInitValue());
            // The step is cut, not rounded, to at most index decimals. "0.125" with index 1 has
            // pos 1 and 3 decimals, which exceeds 1, so substring(0, 3) gives "0.1". A step with
            // no dot, or with few enough decimals, is kept as it is.
            String temp = displayItem.getStepValue(), temp1;
            int pos = temp.indexOf(".");
            if (pos > 0) {
                if (temp.length() - pos -1 > index) {
                    temp1 = temp.substring(0, pos + index + 1);
                } else {
                    temp1 = temp;
                }
            } else {
                temp1 = temp;
            }
            displayItem.setStepValue(temp1);
            stepValueEdit.setText(displayItem.getStepValue());
            // Listeners are reopened only after all four boxes have been rewritten.
            suppressUpdates = false;
            changeType = 3;
        }

    };

    private SelectPopup.OnItemPickListener minValueTypeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // The index follows the option order from addValueTypeOptions, so it is the type code
            // that updateMinValueView switches on.
            if (displayItem.getCountModel().getMinValueType() == index) return;
            minValueTypeText.setText(item.text);
            displayItem.getCountModel().setMinValueType((byte)  index);
            // Show the min-value widgets that match the new type.
            updateMinValueView();
            changeType = 3;
        }

    };

    private SelectPopup.OnItemPickListener maxValueTypeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            if (displayItem.getCountModel().getMaxValueType() == index) return;
            maxValueTypeText.setText(item.text);
            displayItem.getCountModel().setMaxValueType((byte)  index);
            // Same mapping as the min-value type; the visible max-value widgets are refreshed.
            updateMaxValueView();
            changeType = 3;
        }

    };

    private SelectPopup.OnItemPickListener minErrorTypeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // Index 0 or 1 is one of the two entries from addErrorSignalOptions and is stored
            // directly as the signal type.
            if (displayItem.getCountModel().getMinErrorSignalType() == index) return;
            minErrorTypeText.setText(item.text);
            displayItem.getCountModel().setMinErrorSignalType((byte)  index);
            changeType = 1;
        }

    };

    private SelectPopup.OnItemPickListener maxErrorTypeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // Same index-as-type rule for the max error signal.
            if (displayItem.getCountModel().getMaxErrorSignalType() == index) return;
            maxErrorTypeText.setText(item.text);
            displayItem.getCountModel().setMaxErrorSignalType((byte)  index);
            changeType = 1;
        }

    };

    private SelectPopup.OnItemPickListener longClickTimeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // Picker indexes start at 0 but the stored time starts at 1. Item "1" at index 0 is
            // stored as 1, and refreshAll subtracts 1 to reselect it.
            int count = index + 1;
            if (displayItem.getCountModel().getLongClickTime() == count) return;
            longClickTimeText.setText(item.text);
            displayItem.getCountModel().setLongClickTime(count);
            changeType = 1;
        }

    };

    private SelectPopup.OnItemPickListener longClickTypeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            int count = index + 1;
            if (displayItem.getCountModel().getLongClickType() == count) return;
            // Stored type 1 (the first entry) needs a step time, so its row is shown; type 2 hides
            // it. This is the same rule updateLongClickView and longClickListener apply.
            if (count == 1) {
                longClickStepLayout.setVisibility(View.VISIBLE);
            } else {
                longClickStepLayout.setVisibility(View.GONE);
            }
            longClickTypeText.setText(item.text);
            displayItem.getCountModel().setLongClickType(count);
            changeType = 1;
        }

    };

    private SelectPopup.OnItemPickListener longClickStepTimeListener = new SelectPopup.OnItemPickListener() {

        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates) return;
            // Same index-plus-one mapping as the long-click time: items "1" to "15" are stored as
            // 1 to 15.
            int count = index + 1;
            if (displayItem.getCountModel().getLongClickStepTime() == count) return;
            longClickStepTimeText.setText(item.text);
            displayItem.getCountModel().setLongClickStepTime(count);
            changeType = 1;
        }

    };

    private SwitchView.CheckedChangeListener singleSelectListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // The switch is inverted relative to the model: checked stores singleSelect as false.
            // refreshAll sets the switch to !getSingleSelect() to match.
            if (isChecked) {
                displayItem.getCountModel().setSingleSelect(false);
            } else {
                displayItem.getCountModel().setSingleSelect(true);
            }
            changeType = 3;
        }

    };

    private SwitchView.CheckedChangeListener rememberValueListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // Copies the switch state into the model, and this setting sets changeType to 1 rather
            // than 3.
            if (isChecked) {
                displayItem.getCountModel().setRememberLastValue(true);
            } else {
                displayItem.getCountModel().setRememberLastValue(false);
            }
            changeType = 1;
        }

    };

    private SwitchView.CheckedChangeListener minErrorListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // Also shows or hides the error-type row, so it is visible only while the signal is
            // on, matching updateMinErrorView.
            if (isChecked) {
                displayItem.getCountModel().setMinErrorSignal(true);
                minErrorLayout.setVisibility(View.VISIBLE);
            } else {
                displayItem.getCountModel().setMinErrorSignal(false);
                minErrorLayout.setVisibility(View.GONE);
            }
            changeType = 1;
        }

    };

    private SwitchView.CheckedChangeListener maxErrorListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // Same pairing of flag and row visibility for the max error signal, matching
            // updateMaxErrorView.
            if (isChecked) {
                displayItem.getCountModel().setMaxErrorSignal(true);
                maxErrorLayout.setVisibility(View.VISIBLE);
            } else {
                displayItem.getCountModel().setMaxErrorSignal(false);
                maxErrorLayout.setVisibility(View.GONE);
            }
            changeType = 1;
        }

    };

    private MenuPopup.OnMenuItemClickListener fontSelectListener = new MenuPopup.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(ListItem item, int index) {
            if (suppressUpdates) return;
            // The row label is updated before the duplicate check. Re-picking the current font
            // still rewrites the label but returns before the model or changeType is touched.
            if (fontTarget == 0) {
                contentFontName.setText(item.text);
                // The menu index maps to fontList because initFontPicker added the items in list
                // order.
                FontModel font = fontList.get(index);
                if (displayItem.getCountModel().getContentFontID().equals(font.getFontID())) return;
                displayItem.getCountModel().setContentFontID(font.getFontID());
                displayItem.setContentFontModel(font);
                // The font ID goes into the count model, and the FontModel plus the typeface the
                // app builds for it are kept on displayItem.
                displayItem.setContentTypeface(app.getTypeface(activity, font));
            } else if (fontTarget == 1) {
                minValueFontName.setText(item.text);
                FontModel font = fontList.get(index);
                if (displayItem.getCountModel().getMinValueFontID().equals(font.getFontID())) return;
                displayItem.getCountModel().setMinValueFontID(font.getFontID());
                displayItem.setMinFontModel(font);
                displayItem.setMinTypeface(app.getTypeface(activity, font));
            } else if (fontTarget == 2) {
                maxValueFontName.setText(item.text);
                FontModel font = fontList.get(index);
                if (displayItem.getCountModel().getMaxValueFontID().equals(font.getFontID())) return;
                displayItem.getCountModel().setMaxValueFontID(font.getFontID());
                displayItem.setMaxFontModel(font);
                displayItem.setMaxTypeface(app.getTypeface(activity, font));
            } else if (fontTarget == 3) {
                unitFontName.setText(item.text);
                FontModel font = fontList.get(index);
                if (displayItem.getCountModel().getUnitFontID().equals(font.getFontID())) return;
                displayItem.getCountModel().setUnitFontID(font.getFontID());
                displayItem.setUnitFontModel(font);
                displayItem.setUnitTypeface(app.getTypeface(activity, font));
            } else {
                textFontName.setText(item.text);
                FontModel font = fontList.get(index);
                if (displayItem.getCountModel().getTextFontID().equals(font.getFontID())) return;
                displayItem.getCountModel().setTextFontID(font.getFontID());
                displayItem.setTextFontModel(font);
                displayItem.setTextTypeface(app.getTypeface(activity, font));
            }
            changeType = 3;
        }

    };

    private MenuPopup.OnMenuItemClickListener fontSizeSelectListener = new MenuPopup.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(ListItem item, int index) {
            if (suppressUpdates) return;
            // The rows follow the same fontTarget mapping as the font menu.
            if (fontTarget == 0) {
                contentFontSize.setText(item.text);
                // The item text is the size itself, since initFontSizePicker labels items "5" to
                // "300", and parseInt turns it back into a number. As with fonts, the label is
                // updated even when the size is unchanged.
                int size = Integer.parseInt(item.text.toString());
                if (displayItem.getCountModel().getContentFontSize() == size) return;
                displayItem.getCountModel().setContentFontSize(size);
            } else if (fontTarget == 1) {
                minValueFontSize.setText(item.text);
                int size = Integer.parseInt(item.text.toString());
                if (displayItem.getCountModel().getMinValueFontSize() == size) return;
                displayItem.getCountModel().setMinValueFontSize(size);
            } else if (fontTarget == 2) {
                maxValueFontSize.setText(item.text);
                int size = Integer.parseInt(item.text.toString());
                if (displayItem.getCountModel().getMaxValueFontSize() == size) return;
                displayItem.getCountModel().setMaxValueFontSize(size);
            } else if (fontTarget == 3) {
                unitFontSize.setText(item.text);
                int size = Integer.parseInt(item.text.toString());
                if (displayItem.getCountModel().getUnitFontSize() == size) return;
                displayItem.getCountModel().setUnitFontSize(size);
            } else {
                textFontSize.setText(item.text);
                int size = Integer.parseInt(item.text.toString());
                if (displayItem.getCountModel().getTextFontSize() == size) return;
                displayItem.getCountModel().setTextFontSize(size);
            }
            changeType = 3;
        }

    };

    private SwitchView.CheckedChangeListener unitSelectListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // Shows or hides the unit row and stores the flag; refreshAll applies the same
            // visibility rule when loading.
            if (isChecked) {
                unitLayout.setVisibility(View.VISIBLE);
                displayItem.getCountModel().setUnitSelect(true);
            } else {
                unitLayout.setVisibility(View.GONE);
                displayItem.getCountModel().setUnitSelect(false);
            }
            changeType = 3;
        }

    };

    private SwitchView.CheckedChangeListener textSelectListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            // Same switch-to-row rule for the free text row.
            if (isChecked) {
                textLayout.setVisibility(View.VISIBLE);
                displayItem.getCountModel().setTextSelect(true);
            } else {
                textLayout.setVisibility(View.GONE);
                displayItem.getCountModel().setTextSelect(false);
            }
            changeType = 3;
        }

    };

    private SwitchView.CheckedChangeListener longClickListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;
            if (isChecked) {
                longClickLayout.setVisibility(View.VISIBLE);
                displayItem.getCountModel().setNeedLongClick(true);
                // The step row is hidden first and shown again only for type 1, so turning long
                // click on reproduces the layout updateLongClickView builds.
                longClickStepLayout.setVisibility(View.GONE);
                if (displayItem.getCountModel().getLongClickType() == 1) longClickStepLayout.setVisibility(View.VISIBLE);
            } else {
                longClickLayout.setVisibility(View.GONE);
                displayItem.getCountModel().setNeedLongClick(false);
            }
            changeType = 1;
        }

    };

    // Reverts the last typed character when the number exceeds the allowed integer or decimal length.
    private boolean checkNumberInput(Editable s, String text, EditText editor) {
        // Works on the text after the edit; pos is the first dot, or -1 when there is none.
        int pos = text.indexOf(".");
        int selectionStart = editor.getSelectionStart();
        // With the cursor at the start there is no character before it to remove, so the text is
        // accepted without any checks.
        if (selectionStart == 0) return true;
        // Fallback text with the character just before the cursor removed, which is the one just
        // typed when the edit was a single insertion. "1234" with the cursor at 4 gives "123".
        String text1 = text.substring(0, selectionStart - 1) + text.substring(selectionStart);
        // A whole number has only the integer limit, and an integer length of 0 means no limit.
        if (pos < 0) {
            if (displayItem.getCountModel().getIntegerLength() == 0) {
                return true;
            } else if (text.length() > displayItem.getCountModel().getIntegerLength()) {
                suppressUpdates = true;
                editor.setText(text1);
                suppressUpdates = false;
                ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_too_many_integer_digits));
                return false;
            }
        } else {
            // With a dot present, pos is the number of integer digits. "1234.5" has pos 4, which
            // exceeds a limit of 3 unless the limit is 0.
            if (pos > displayItem.getCountModel().getIntegerLength() && displayItem.getCountModel().getIntegerLength() != 0 ) {
                suppressUpdates = true;
                editor.setText(text1);
                suppressUpdates = false;
                ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_too_many_integer_digits));
                return false;
            }
            // Counts the digits after the dot: "1.234" has 5 - 1 - 1 = 3, over a decimal length of
            // 2. A decimal length of 0 rejects any digit after the dot but still allows a trailing
            // dot, as in "1.".
            if (text.length()-pos-1 > displayItem.getCountModel().getDecimalLength()) {
                suppressUpdates = true;
                editor.setText(text1);
                suppressUpdates = false;
                ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_too_many_decimals));
                return false;
            }
        }
        // Returning true lets the calling watcher go on to parse and store the text.
        return true;
    }

    private void initDecimalLengthPicker() {
        // Items "0", "1" and "2" sit at indexes 0 to 2, so the picked index is the decimal count
        // itself.
        decimalLengthPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.decimal_length_picker_title));
        decimalLengthPicker.setListener(decimalLengthListener);
        for (int i=0; i<3; i++) {
            decimalLengthPicker.addItem(new ListItem(activity, "" + i, false));
        }
    }

    private void initFontPicker() {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontSelectListener);
        // The list is kept so that fontSelectListener can map a menu index back to the FontModel
        // at the same position.
        fontList = app.getDownloadedFonts();
        for (FontModel font : fontList) {
            fontPicker.addItem(new ListItem(activity, font.getFontName()));
        }
    }

    private void initIntegerLengthPicker() {
        // Index 0 is the R.string.repeat_item entry and indexes 1 to 15 carry their own number, so
        // the index equals the stored integer length. A length of 0 means no digit limit in
        // checkNumberInput.
        integerLengthPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.integer_length_picker_title));
        integerLengthPicker.setListener(integerLengthListener);
        integerLengthPicker.addItem(new ListItem(activity, getString(R.string.repeat_item), false));
        for (int i=1; i<16; i++) {
            integerLengthPicker.addItem(new ListItem(activity, "" + i, false));
        }
    }

    private void initStepTimePicker() {
        // Items "1" to "15" at indexes 0 to 14; longClickStepTimeListener stores index + 1.
        longClickStepTimePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.long_click_step_time_picker_title));
        longClickStepTimePicker.setListener(longClickStepTimeListener);
        for (int i=1; i<16; i++) {
            longClickStepTimePicker.addItem(new ListItem(activity, "" + i, false));
        }
    }

    private void initLongClickTimePicker() {
        // Same 1-to-15 list; longClickTimeListener stores index + 1.
        longClickTimePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.long_click_time_picker_title));
        longClickTimePicker.setListener(longClickTimeListener);
        for (int i=1; i<16; i++) {
            longClickTimePicker.addItem(new ListItem(activity, "" + i, false));
        }
    }

    private void initLongClickTypePicker() {
        // Two entries, which longClickTypeListener stores as 1 and 2.
        longClickTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.long_click_type_picker_title));
        longClickTypePicker.setListener(longClickTypeListener);
        longClickTypePicker.addItem(new ListItem(activity, getString(R.string.long_click_continuous), false));
        longClickTypePicker.addItem(new ListItem(activity, getString(R.string.long_click_single), false));
    }

    private void updateLongClickView() {
        // Both rows are reset to hidden first. The main row is then shown when long click is on,
        // and the step row only for type 1.
        longClickSwitch.setChecked(displayItem.getCountModel().getNeedLongClick());
        longClickLayout.setVisibility(View.GONE);
        longClickStepLayout.setVisibility(View.GONE);
        if (displayItem.getCountModel().getNeedLongClick()) {
            longClickLayout.setVisibility(View.VISIBLE);
            if (displayItem.getCountModel().getLongClickType() == 1) longClickStepLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initMaxErrorTypePicker() {
        maxErrorTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.max_error_type_picker_title));
        maxErrorTypePicker.setListener(maxErrorTypeListener);
        addErrorSignalOptions(maxErrorTypePicker);
    }

    private void updateMaxErrorView() {
        // The switch and the error-type row are both driven from the stored max error flag.
        maxErrorSwitch.setChecked(displayItem.getCountModel().getMaxErrorSignal());
        if (displayItem.getCountModel().getMaxErrorSignal()) {
            maxErrorLayout.setVisibility(View.VISIBLE);
        } else {
            maxErrorLayout.setVisibility(View.GONE);
        }
    }

    private void updateMaxValueView() {
        // Types 0 and 4 hide all three widgets, 1 shows only the scroll, 2 the scroll and the text
        // box, and 3 only the other layout. Any other value leaves visibility as it was.
        switch (displayItem.getCountModel().getMaxValueType()) {
            case 0:
                maxValueScroll.setVisibility(View.GONE);
                maxValueTextEdit.setVisibility(View.GONE);
                maxValueOtherLayout.setVisibility(View.GONE);
                break;
            case 1:
                maxValueScroll.setVisibility(View.VISIBLE);
                maxValueTextEdit.setVisibility(View.GONE);
                maxValueOtherLayout.setVisibility(View.GONE);
                break;
            case 2:
                maxValueScroll.setVisibility(View.VISIBLE);
                maxValueTextEdit.setVisibility(View.VISIBLE);
                maxValueOtherLayout.setVisibility(View.GONE);
                break;
            case 3:
                maxValueScroll.setVisibility(View.GONE);
                maxValueTextEdit.setVisibility(View.GONE);
                maxValueOtherLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                maxValueScroll.setVisibility(View.GONE);
                maxValueTextEdit.setVisibility(View.GONE);
                maxValueOtherLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initMaxValueTypePicker() {
        maxValueTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.max_value_type_picker_title));
        maxValueTypePicker.setListener(maxValueTypeListener);
        // Shares its option list and order with the min-value type picker.
        addValueTypeOptions(maxValueTypePicker);
    }

    private void initMinErrorTypePicker() {
        minErrorTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.max_error_type_picker_title));
        minErrorTypePicker.setListener(minErrorTypeListener);
        // Gets the same two error signal options as the max picker, in the same order.
        addErrorSignalOptions(minErrorTypePicker);
    }

    private void updateMinErrorView() {
        minErrorSwitch.setChecked(displayItem.getCountModel().getMinErrorSignal());
        if (displayItem.getCountModel().getMinErrorSignal()) {
            minErrorLayout.setVisibility(View.VISIBLE);
        } else {
            minErrorLayout.setVisibility(View.GONE);
        }
    }

    private void updateMinValueView() {
        // Same type-to-visibility table as updateMaxValueView, applied to the min-value widgets.
        switch (displayItem.getCountModel().getMinValueType()) {
            case 0:
                minValueScroll.setVisibility(View.GONE);
                minValueTextEdit.setVisibility(View.GONE);
                minValueOtherLayout.setVisibility(View.GONE);
                break;
            case 1:
                minValueScroll.setVisibility(View.VISIBLE);
                minValueTextEdit.setVisibility(View.GONE);
                minValueOtherLayout.setVisibility(View.GONE);
                break;
            case 2:
                minValueScroll.setVisibility(View.VISIBLE);
                minValueTextEdit.setVisibility(View.VISIBLE);
                minValueOtherLayout.setVisibility(View.GONE);
                break;
            case 3:
                minValueScroll.setVisibility(View.GONE);
                minValueTextEdit.setVisibility(View.GONE);
                minValueOtherLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                minValueScroll.setVisibility(View.GONE);
                minValueTextEdit.setVisibility(View.GONE);
                minValueOtherLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initMinValueTypePicker() {
        minValueTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.max_value_type_picker_title));
        minValueTypePicker.setListener(minValueTypeListener);
        // Its options come from addValueTypeOptions, so its indexes match updateMinValueView's
        // cases.
        addValueTypeOptions(minValueTypePicker);
    }

    private void initFontSizePicker() {
        fontSizePicker = new MenuPopup(activity);
        fontSizePicker.setListener(fontSizeSelectListener);
        // 296 entries, sizes 5 to 300 inclusive; fontSizeSelectListener parses the item text back
        // to an int.
        for (int i = 5; i <= 300; i++) {
            fontSizePicker.addItem(new ListItem(activity, "" + i));
        }
    }

    private void setContentColor(int color) {
        // The five colour setters share one pattern. Each is ignored while updates are suppressed
        // and does nothing for an unchanged colour; otherwise the swatch and model are updated and
        // changeType is set to 3. They are reached only through onColorChanged.
        if (suppressUpdates) return;
        if (displayItem.getCountModel().getContentFontColorRGB() == color) return;
        contentColorSwatch.setBackgroundColor(color);
        displayItem.getCountModel().setContentFontColorRGB(color);
        changeType = 3;
    }

    private void setTextFontColor(int color) {
        if (suppressUpdates) return;
        if (displayItem.getCountModel().getTextFontColorRGB() == color) return;
        textColorSwatch.setBackgroundColor(color);
        displayItem.getCountModel().setTextFontColorRGB(color);
        changeType = 3;
    }

    private void setUnitColor(int color) {
        if (suppressUpdates) return;
        if (displayItem.getCountModel().getUnitFontColorRGB() == color) return;
        unitColorSwatch.setBackgroundColor(color);
        displayItem.getCountModel().setUnitFontColorRGB(color);
        changeType = 3;
    }

    private void setMaxValueColor(int color) {
        if (suppressUpdates) return;
        if (displayItem.getCountModel().getMaxValueFontColorRGB() == color) return;
        maxValueColorSwatch.setBackgroundColor(color);
        displayItem.getCountModel().setMaxValueFontColorRGB(color);
        changeType = 3;
    }

    private void setMinValueColor(int color) {
        if (suppressUpdates) return;
        if (displayItem.getCountModel().getMinValueFontColorRGB() == color) return;
        minValueColorSwatch.setBackgroundColor(color);
        displayItem.getCountModel().setMinValueFontColorRGB(color);
        changeType = 3;
    }

    private void addErrorSignalOptions(SelectPopup selector) {
        // Two options in a fixed order, so the picked index 0 or 1 is the stored signal type.
        selector.addItem(new ListItem(activity, getString(R.string.error_signal_high), false));
        selector.addItem(new ListItem(activity, getString(R.string.error_signal_low), false));
    }

    private void addValueTypeOptions(SelectPopup selector) {
        // The option order defines the type codes 0 to 4 used by updateMinValueView and
        // updateMaxValueView. The fifth option is added only when the count model's colour type is
        // 1, and it reads displayItem, which initHooks sets before building these pickers.
        selector.addItem(new ListItem(activity, getString(R.string.settings_parameter_shut), false));
        selector.addItem(new ListItem(activity, getString(R.string.value_type_digits), false));
        selector.addItem(new ListItem(activity, getString(R.string.partition_label_text), false));
        selector.addItem(new ListItem(activity, getString(R.string.partition_type_picture), false));
        if (displayItem.getCountModel().getColorType() == 1) {
            selector.addItem(new ListItem(activity, getString(R.string.value_type_colour_text), false));
        }
    }

    private void showError(String text) {
        // Allows at most one dialog: while one is open, further messages appear as long toasts.
        if (messageDialog != null) {
            ActivityUtils.showLongToast(getContext(), text);
            return;
        }
        messageDialog = new ConfirmDialog(getContext(), text, ConfirmDialog.TYPE_MESSAGE);
        messageDialog.show();
        // Every way of closing the dialog (positive, negative or cancel) dismisses it and clears
        // messageDialog, so the next error can open a new dialog.
        messageDialog.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageDialog.dismiss();
                messageDialog = null;
            }

        });
        messageDialog.setNegativeListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageDialog.dismiss();
                messageDialog = null;
            }

        });
        messageDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {

            @Override
            public void onCancel() {
                messageDialog.dismiss();
                messageDialog = null;
            }

        });
    }

    private void adjustInitValue() {
        // Clamps the initial value into [min, max] after either bound changes. With min 5 and init
        // 2 the init becomes 5; with max 10 and init 12 it becomes 10. The value goes straight to
        // the count model, and the box shows it with leading zeros trimmed.
        String min = displayItem.getFormattedMinValue();
        String max = displayItem.getFormattedMaxValue();
        // Keeps initValueEdit's watcher from handling the text written here.
        suppressUpdates = true;
        if (Float.parseFloat(min) > Float.parseFloat(displayItem.getFormattedInitValue())) {
            displayItem.getCountModel().setInitValue(min);
            String temp1 = displayItem.trimLeadingZeros(min);
            initValueEdit.setText(temp1);
        } else if (Float.parseFloat(max) < Float.parseFloat(displayItem.getFormattedInitValue())) {
            displayItem.getCountModel().setInitValue(max);
            String temp1 = displayItem.trimLeadingZeros(max);
            initValueEdit.setText(temp1);
        }
        suppressUpdates = false;
    }

    private void adjustStepValue() {
        // Shrinks the step to the range when the range is smaller. With min 0, max 0.5 and step 1,
        // the step becomes 0.5; an unchanged step is left alone.
        Float step = Float.parseFloat(displayItem.getFormattedMaxValue()) - Float.parseFloat(displayItem.getFormattedMinValue());
        if (step < Float.parseFloat(displayItem.getStepValue())) {
            suppressUpdates = true;
            // A zero range, with min equal to max, stores and shows "0".
            if (step == 0) {
                displayItem.getCountModel().setStepValue("0");
                stepValueEdit.setText("0");
            } else {
                displayItem.getCountModel().setStepValue("" + step);
                // The string form of a whole Float such as 3.0f is "3.0". When no decimals are
                // allowed, the last two characters are cut so the box shows "3", while the model
                // keeps "3.0".
                if (displayItem.getCountModel().getDecimalLength() == 0) {
                    String temp = "" + step;
                    String temp1 = temp.substring(0, temp.length() - 2);
                    stepValueEdit.setText(temp1);
                } else {
                    stepValueEdit.setText("" + step);
                }
            }
            suppressUpdates = false;
        }
    }

    @Override
    protected void registerAllListeners() {
        // Base listeners are registered first, then this panel's widgets. Every handler below
        // returns early while suppressUpdates is set.
        super.registerAllListeners();
        minValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                // Ignore callbacks while the fragment is detached, since getString needs an
                // attached fragment.
                if (!isAdded()) return;
                String text = s.toString();
                // Text equal to the stored formatted value means nothing changed, as after
                // refreshAll or a revert.
                if (displayItem.getFormattedMinValue().equals(text)) return;
                // An empty box or a lone dot stores 0 but leaves the box as typed, so the user can
                // keep typing.
                if ((text.equals(".")) || TextUtils.isEmpty(text)) {
                    displayItem.setMinValue("0");
                    changeType = 3;
                    return;
                }
                if (!checkNumberInput(s, text, minValueEdit)) return;
                // A trailing dot is dropped before parsing and storing: "12." becomes "12".
                if (text.indexOf(".") == text.length() - 1) text = text.substring(0, text.length() - 1);
                // The min must stay strictly below the stored max. With max 50, typing "60"
                // reverts the box to "6" and shows a toast, removing the character before the
                // cursor just as checkNumberInput does.
                if (Float.parseFloat(text) >=  Float.parseFloat(displayItem.getCountModel().getMaxValue())) {
                    int selectionStart = minValueEdit.getSelectionStart();
                    String raw = s.toString();
                    String text1 = selectionStart > 0 ? raw.substring(0, selectionStart - 1) + raw.substring(selectionStart) : raw;
                    suppressUpdates = true;
                    minValueEdit.setText(text1);
                    suppressUpdates = false;
                    ActivityUtils.showLongToast(getContext(), getString(R.string.msg_count_min_not_below_max));
                } else {
                    // Stores the new min, shrinks the step to the new range, then clamps the init
                    // value, which reads the updated min.
                    displayItem.setMinValue(text);
                    adjustStepValue();
                    adjustInitValue();
                    changeType = 3;
                }
            }
        });

        maxValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (!isAdded()) return;
                String text = s.toString();
                if (displayItem.getFormattedMaxValue().equals(text)) return;
                if ((text.equals(".")) || TextUtils.isEmpty(text)) {
                    displayItem.setMaxValue("0");
                    changeType = 3;
                    return;
                }
                if (!checkNumberInput(s, text, maxValueEdit)) return;
                if (text.indexOf(".") == text.length() - 1) text = text.substring(0, text.length() - 1);
                // The max is stored without comparing it to min here; the rule that max must
                // exceed min is enforced in validateForm. The step and init values are then
                // adjusted in the same order as for min.
                displayItem.setMaxValue(text);
                adjustStepValue();
                adjustInitValue();
                changeType = 3;
            }
        });

        stepValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (!isAdded()) return;
                String text = s.toString();
                // Step edits are checked only for digit lengths here; their size against the range
                // and the sample value is checked in validateForm.
                if (displayItem.getStepValue().equals(text)) return;
                if ((text.equals(".")) || TextUtils.isEmpty(text)) {
                    displayItem.setStepValue("0");
                    changeType = 3;
                    return;
                }
                if (!checkNumberInput(s, text, stepValueEdit)) return;
                if (text.indexOf(".") == text.length() - 1) text = text.substring(0, text.length() - 1);
                displayItem.setStepValue(text);
                changeType = 3;
            }
        });

        initValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (!isAdded()) return;
                String text = s.toString();
                if (displayItem.getFormattedInitValue().equals(text)) return;
                if ((text.equals(".")) || TextUtils.isEmpty(text)) {
                    // An empty or lone-dot init value falls back to the current formatted min; the
                    // box itself is not rewritten.
                    text = displayItem.getFormattedMinValue();
                    displayItem.setInitValue(text);
                    changeType = 3;
                    return;
                }
                if (!checkNumberInput(s, text, initValueEdit)) return;
                if (text.indexOf(".") == text.length() - 1) text = text.substring(0, text.length() - 1);
                displayItem.setInitValue(text);
                // Init edits set changeType to 1, while min, max and step edits set 3.
                changeType = 1;
            }
        });

        // Layouts and icons are routed to this fragment's onClick, which tells them apart by
        // identity.
        integerLengthLayout.setOnClickListener(this);
        decimalLengthLayout.setOnClickListener(this);
        singleSelectSwitch.setOnCheckedChangeListener(singleSelectListener);
        rememberValueSwitch.setOnCheckedChangeListener(rememberValueListener);
        contentFontLayout.setOnClickListener(this);
        minValueFontLayout.setOnClickListener(this);
        maxValueFontLayout.setOnClickListener(this);
        unitFontLayout.setOnClickListener(this);
        textFontLayout.setOnClickListener(this);
        contentFontSizeLayout.setOnClickListener(this);
        minValueFontSizeLayout.setOnClickListener(this);
        maxValueFontSizeLayout.setOnClickListener(this);
        unitFontSizeLayout.setOnClickListener(this);
        textFontSizeLayout.setOnClickListener(this);
        contentColorLayout.setOnClickListener(this);
        minValueColorLayout.setOnClickListener(this);
        maxValueColorLayout.setOnClickListener(this);
        unitColorLayout.setOnClickListener(this);
        textColorLayout.setOnClickListener(this);
        contentBoldIcon.setOnClickListener(this);
        minValueBoldIcon.setOnClickListener(this);
        maxValueBoldIcon.setOnClickListener(this);
        unitBoldIcon.setOnClickListener(this);
        textBoldIcon.setOnClickListener(this);
        contentItalicIcon.setOnClickListener(this);
        minValueItalicIcon.setOnClickListener(this);
        maxValueItalicIcon.setOnClickListener(this);
        unitItalicIcon.setOnClickListener(this);
        textItalicIcon.setOnClickListener(this);
        contentUnderlineIcon.setOnClickListener(this);
        minValueUnderlineIcon.setOnClickListener(this);
        maxValueUnderlineIcon.setOnClickListener(this);
        unitUnderlineIcon.setOnClickListener(this);
        textUnderlineIcon.setOnClickListener(this);

        minValueTypeLayout.setOnClickListener(this);
        minValueTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (displayItem == null) return;
                if (!isAdded()) return;
                // Free text is capped at 100 characters. delete edits the Editable in place, which
                // calls this watcher again with the shortened text, and that second call stores
                // it.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }
                // Skips the store when the text already matches the model, as after refreshAll
                // filled the box.
                if (displayItem.getCountModel().getMinValueText().equals(s.toString())) return;
                displayItem.getCountModel().setMinValueText(s.toString());
                changeType = 3;
            }
        });

        minValuePictureLayout.setOnClickListener(this);

        minErrorSwitch.setOnCheckedChangeListener(minErrorListener);
        minErrorTypeLayout.setOnClickListener(this);

        maxValueTypeLayout.setOnClickListener(this);
        maxValueTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (displayItem == null) return;
                if (!isAdded()) return;
                // Same 100-character cap and store-on-change rule as the min-value text.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }
                if (displayItem.getCountModel().getMaxValueText().equals(s.toString())) return;
                displayItem.getCountModel().setMaxValueText(s.toString());
                changeType = 3;
            }
        });

        maxValuePictureLayout.setOnClickListener(this);

        maxErrorSwitch.setOnCheckedChangeListener(maxErrorListener);
        maxErrorTypeLayout.setOnClickListener(this);

        unitSelectSwitch.setOnCheckedChangeListener(unitSelectListener);
        unitTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (displayItem == null) return;
                if (!isAdded()) return;
                // Same cap and change check for the unit text.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }
                if (displayItem.getCountModel().getUnitText().equals(s.toString())) return;
                displayItem.getCountModel().setUnitText(s.toString());
                changeType = 3;
            }
        });

        textSelectSwitch.setOnCheckedChangeListener(textSelectListener);
        textValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (displayItem == null) return;
                if (!isAdded()) return;
                // Same cap and change check for the free text row.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }
                if (displayItem.getCountModel().getTextValue().equals(s.toString())) return;
                displayItem.getCountModel().setTextValue(s.toString());
                changeType = 3;
            }
        });

        longClickSwitch.setOnCheckedChangeListener(longClickListener);
        // The three long-click rows open their pickers from onClick.
        longClickTimeLayout.setOnClickListener(this);
        longClickTypeLayout.setOnClickListener(this);
        longClickStepTimeLayout.setOnClickListener(this);
    }

    public boolean validateForm() {
        // Checks the four boxes as typed, in a fixed order, and reports only the first failure
        // through showError; it returns true only when every check passes. Parsing assumes each
        // box holds a number that Float.parseFloat accepts.
        String min = minValueEdit.getText().toString();
        if (TextUtils.isEmpty(min)) {
            showError(getString(R.string.msg_count_empty, getString(R.string.count_min_value)));
            return false;
        }
        String max = maxValueEdit.getText().toString();
        if (TextUtils.isEmpty(max)) {
            showError(getString(R.string.msg_count_empty, getString(R.string.count_max_value)));
            return false;
        }
        String step = stepValueEdit.getText().toString();
        if (TextUtils.isEmpty(step)) {
            showError(getString(R.string.msg_count_empty, getString(R.string.count_step_value)));
            return false;
        }
        String init = initValueEdit.getText().toString();
        if (TextUtils.isEmpty(init)) {
            showError(getString(R.string.msg_count_empty, getString(R.string.count_init_value)));
            return false;
        }
        // Equal bounds also fail: min 5 with max 5 is rejected.
        if (Float.parseFloat(max) <= Float.parseFloat(min)) {
            showError(getString(R.string.msg_count_max_not_above_min));
            return false;
        }
        // Compared as text, so only an exact "0" is caught by this check.
        if (step.equals("0")) {
            showError(getString(R.string.msg_count_step_zero));
            return false;
        }
        // getSampleValue supplies the upper limit for the step, and the message receives the
        // decimal length and that limit.
        String temp = displayItem.getSampleValue();
        if (Float.parseFloat(step) > Float.parseFloat(temp)) {
            showError(getString(R.string.msg_count_step_too_large, displayItem.getCountModel().getDecimalLength(), temp));
            return false;
        }
        // The step must fit in the range: min 0, max 1 and step 2 gives 1 < 2 and fails.
        if (Float.parseFloat(max) - Float.parseFloat(min) < Float.parseFloat(step)) {
            showError(getString(R.string.msg_count_step_over_range));
            return false;
        }
        // Finally the init value must lie within [min, max], with each bound inclusive.
        if (Float.parseFloat(init) < Float.parseFloat(min)) {
            showError(getString(R.string.msg_count_below_min, getString(R.string.count_init_value)));
            return false;
        }
        if (Float.parseFloat(init) > Float.parseFloat(max)) {
            showError(getString(R.string.msg_count_above_max, getString(R.string.count_init_value)));
            return false;
        }
        return true;
    }

    @Override
    public void refreshAll() {
        // Runs only once suppressListeners is set, as onCreateView does before calling it, and
        // only for partition type 13, so the CountPartition cast below holds.
        if (!suppressListeners) return;
        if (controller.getSelectedPartition().getPartitionModel().getPartitionType() != 13) return;
        // Everything below writes widgets programmatically. suppressUpdates stops the listeners
        // from writing those values back or raising changeType, and it is cleared only at the very
        // end.
        suppressUpdates = true;
        super.refreshAll();
        // Re-read from the controller so the panel shows the current selection rather than the one
        // captured in initHooks.
        displayItem = (CountPartition) controller.getSelectedPartition();
        // The integer and decimal lengths are used directly as picker indexes, and each label is
        // taken from the selected item.
        byte divX = displayItem.getCountModel().getIntegerLength();
        integerLengthPicker.selectItem(divX);
        ListItem selectedOption = integerLengthPicker.getItemAt(divX);
        integerLengthText.setText(selectedOption.text);
        byte divY = displayItem.getCountModel().getDecimalLength();
        decimalLengthPicker.selectItem(divY);
        selectedOption = decimalLengthPicker.getItemAt(divY);
        decimalLengthText.setText(selectedOption.text);
        // Value types and error signal types are likewise used directly as indexes.
        int v = displayItem.getCountModel().getMinValueType();
        minValueTypePicker.selectItem(v);
        selectedOption = minValueTypePicker.getItemAt(v);
        minValueTypeText.setText(selectedOption.text);
        v = displayItem.getCountModel().getMaxValueType();
        maxValueTypePicker.selectItem(v);
        selectedOption = maxValueTypePicker.getItemAt(v);
        maxValueTypeText.setText(selectedOption.text);
        v = displayItem.getCountModel().getMinErrorSignalType();
        minErrorTypePicker.selectItem(v);
        selectedOption = minErrorTypePicker.getItemAt(v);
        minErrorTypeText.setText(selectedOption.text);
        v = displayItem.getCountModel().getMaxErrorSignalType();
        maxErrorTypePicker.selectItem(v);
        selectedOption = maxErrorTypePicker.getItemAt(v);
        maxErrorTypeText.setText(selectedOption.text);

        updateMinValueView();
        updateMaxValueView();
        updateMinErrorView();
        updateMaxErrorView();

        updateLongClickView();
        // Long-click time, type and step time are stored from 1, so 1 is subtracted to get each
        // picker index.
        v = displayItem.getCountModel().getLongClickTime();
        longClickTimePicker.selectItem(v - 1);
        selectedOption = longClickTimePicker.getItemAt(v - 1);
        longClickTimeText.setText(selectedOption.text);

        v = displayItem.getCountModel().getLongClickType();
        longClickTypePicker.selectItem(v - 1);
        selectedOption = longClickTypePicker.getItemAt(v - 1);
        longClickTypeText.setText(selectedOption.text);

        v = displayItem.getCountModel().getLongClickStepTime();
        longClickStepTimePicker.selectItem(v - 1);
        selectedOption = longClickStepTimePicker.getItemAt(v - 1);
        longClickStepTimeText.setText(selectedOption.text);

        // The numeric boxes get the formatted min, max and init values and the step as stored.
        minValueEdit.setText(displayItem.getFormattedMinValue());
        maxValueEdit.setText(displayItem.getFormattedMaxValue());
        stepValueEdit.setText(displayItem.getStepValue());
        initValueEdit.setText(displayItem.getFormattedInitValue());

        // Inverted, matching singleSelectListener.
        singleSelectSwitch.setChecked(!displayItem.getCountModel().getSingleSelect());
        rememberValueSwitch.setChecked(displayItem.getCountModel().getRememberLastValue());

        // For each row the font name is shown and the typeface is rebuilt from its FontModel
        // through the app, so displayItem's typefaces follow the stored fonts.
        contentFontName.setText(displayItem.getContentFontModel().getFontName());
        displayItem.setContentTypeface(app.getTypeface(activity, displayItem.getContentFontModel()));

        minValueFontName.setText(displayItem.getMinFontModel().getFontName());
        displayItem.setMinTypeface(app.getTypeface(activity, displayItem.getMinFontModel()));

        maxValueFontName.setText(displayItem.getMaxFontModel().getFontName());
        displayItem.setMaxTypeface(app.getTypeface(activity, displayItem.getMaxFontModel()));

        unitFontName.setText(displayItem.getUnitFontModel().getFontName());
        displayItem.setUnitTypeface(app.getTypeface(activity, displayItem.getUnitFontModel()));

        contentFontSize.setText("" + displayItem.getCountModel().getContentFontSize());
        minValueFontSize.setText("" + displayItem.getCountModel().getMinValueFontSize());
        maxValueFontSize.setText("" + displayItem.getCountModel().getMaxValueFontSize());
        unitFontSize.setText("" + displayItem.getCountModel().getUnitFontSize());

        // Swatch backgrounds take the stored RGB colours.
        contentColorSwatch.setBackgroundColor(displayItem.getCountModel().getContentFontColorRGB());
        minValueColorSwatch.setBackgroundColor(displayItem.getCountModel().getMinValueFontColorRGB());
        maxValueColorSwatch.setBackgroundColor(displayItem.getCountModel().getMaxValueFontColorRGB());
        unitColorSwatch.setBackgroundColor(displayItem.getCountModel().getUnitFontColorRGB());

        // Red for an enabled style and white for a disabled one, the same tints onClick uses when
        // toggling.
        if (displayItem.getCountModel().getContentFontBold()) {
            contentBoldIcon.setColorFilter(Color.RED);
        } else {
            contentBoldIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMinValueFontBold()) {
            minValueBoldIcon.setColorFilter(Color.RED);
        } else {
            minValueBoldIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMaxValueFontBold()) {
            maxValueBoldIcon.setColorFilter(Color.RED);
        } else {
            maxValueBoldIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getUnitFontBold()) {
            unitBoldIcon.setColorFilter(Color.RED);
        } else {
            unitBoldIcon.setColorFilter(Color.WHITE);
        }

        if (displayItem.getCountModel().getContentFontItalic()) {
            contentItalicIcon.setColorFilter(Color.RED);
        } else {
            contentItalicIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMinValueFontItalic()) {
            minValueItalicIcon.setColorFilter(Color.RED);
        } else {
            minValueItalicIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMaxValueFontItalic()) {
            maxValueItalicIcon.setColorFilter(Color.RED);
        } else {
            maxValueItalicIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getUnitFontItalic()) {
            unitItalicIcon.setColorFilter(Color.RED);
        } else {
            unitItalicIcon.setColorFilter(Color.WHITE);
        }

        if (displayItem.getCountModel().getContentFontUnderline()) {
            contentUnderlineIcon.setColorFilter(Color.RED);
        } else {
            contentUnderlineIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMinValueFontUnderline()) {
            minValueUnderlineIcon.setColorFilter(Color.RED);
        } else {
            minValueUnderlineIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getMaxValueFontUnderline()) {
            maxValueUnderlineIcon.setColorFilter(Color.RED);
        } else {
            maxValueUnderlineIcon.setColorFilter(Color.WHITE);
        }
        if (displayItem.getCountModel().getUnitFontUnderline()) {
            unitUnderlineIcon.setColorFilter(Color.RED);
        } else {
            unitUnderlineIcon.setColorFilter(Color.WHITE);
        }

        // Indicator texts for the min and max values; their watchers skip them because updates are
        // suppressed.
        minValueTextEdit.setText(displayItem.getCountModel().getMinValueText());

        maxValueTextEdit.setText(displayItem.getCountModel().getMaxValueText());

        // Unit and text rows: switch state, row visibility and text all follow the model.
        unitSelectSwitch.setChecked(displayItem.getCountModel().getUnitSelect());
        if (displayItem.getCountModel().getUnitSelect()) {
            unitLayout.setVisibility(View.VISIBLE);
        } else {
            unitLayout.setVisibility(View.GONE);
        }
        unitTextEdit.setText(displayItem.getCountModel().getUnitText());

        textSelectSwitch.setChecked(displayItem.getCountModel().getTextSelect());
        if (displayItem.getCountModel().getTextSelect()) {
            textLayout.setVisibility(View.VISIBLE);
        } else {
            textLayout.setVisibility(View.GONE);
        }
        textValueEdit.setText(displayItem.getCountModel().getTextValue());

        // The text row's font, size, colour and styles are filled last, using the same rules as
        // the other four rows.
        textFontName.setText(displayItem.getTextFontModel().getFontName());
        displayItem.setTextTypeface(app.getTypeface(activity, displayItem.getTextFontModel()));

        textFontSize.setText("" + displayItem.getCountModel().getTextFontSize());

        textColorSwatch.setBackgroundColor(displayItem.getCountModel().getTextFontColorRGB());

        if (displayItem.getCountModel().getTextFontBold()) {
            textBoldIcon.setColorFilter(Color.RED);
        } else {
            textBoldIcon.setColorFilter(Color.WHITE);
        }

        if (displayItem.getCountModel().getTextFontItalic()) {
            textItalicIcon.setColorFilter(Color.RED);
        } else {
            textItalicIcon.setColorFilter(Color.WHITE);
        }

        if (displayItem.getCountModel().getTextFontUnderline()) {
            textUnderlineIcon.setColorFilter(Color.RED);
        } else {
            textUnderlineIcon.setColorFilter(Color.WHITE);
        }

        // isReady works as a one-shot flag: the first refresh that sees it sets changeType to 3
        // and clears it.
        if (displayItem.isReady()) {
            changeType = 3;
            displayItem.setReady(false);
        }

        suppressUpdates = false;
    }

    @Override
    public void onColorChanged(int type, int color) {
        // The base class handles the event first. Codes 15, 16, 17, 29 and 30 then go to the
        // content, unit, text, min-value and max-value colour setters, the same codes onClick
        // passes to showColorPicker.
        super.onColorChanged(type, color);
        switch (type) {
            case 15:
                setContentColor(color);
                break;
            case 16:
                setUnitColor(color);
                break;
            case 17:
                setTextFontColor(color);
                break;
            case 29:
                setMinValueColor(color);
                break;
            case 30:
                setMaxValueColor(color);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view tree, pickers and listeners are built once and kept in rootView. The three
        // steps must run in this order, because initHooks and registerAllListeners use the views
        // that bindAllViews finds.
        if (rootView == null) {
            app = (FkShowApp) activity.getApplication();
            rootView = inflater.inflate(R.layout.fragment_display_item, container, false);
            bindAllViews();
            initHooks();
            registerAllListeners();
        } else {
            // When rootView is reused it is first detached from its old parent, since Android will
            // not add a view that already has one.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // Enables refreshAll, which returns at once while suppressListeners is false, and then
        // loads the model into the widgets.
        suppressListeners = true;
        refreshAll();
        return rootView;
    }

    @Override
    protected void bindAllViews() {
        // Each cast must match the widget type in R.layout.fragment_display_item. The ids are
        // looked up in rootView, so it must already be inflated.
        super.bindAllViews();
        minValueEdit = (EditText) rootView.findViewById(R.id.min_value_edit);
        maxValueEdit = (EditText) rootView.findViewById(R.id.max_value_edit);
        integerLengthLayout = (RelativeLayout) rootView.findViewById(R.id.integer_length_layout);
        integerLengthText = (TextView) rootView.findViewById(R.id.integer_length_text);
        decimalLengthLayout = (RelativeLayout) rootView.findViewById(R.id.decimal_length_layout);
        decimalLengthText = (TextView) rootView.findViewById(R.id.decimal_length_text);
        stepValueEdit = (EditText) rootView.findViewById(R.id.step_value_edit);
        initValueEdit = (EditText) rootView.findViewById(R.id.init_value_edit);

        singleSelectSwitch = (SwitchView) rootView.findViewById(R.id.single_select_switch);
        rememberValueSwitch = (SwitchView) rootView.findViewById(R.id.remember_value_switch);
        advancedContainer = (LinearLayout) rootView.findViewById(R.id.advanced_container);

        contentFontName = (TextView) rootView.findViewById(R.id.content_font_name);
        contentFontLayout = (LinearLayout) rootView.findViewById(R.id.content_font_layout);
        minValueFontName = (TextView) rootView.findViewById(R.id.min_value_font_name);
        minValueFontLayout = (LinearLayout) rootView.findViewById(R.id.min_value_font_layout);
        maxValueFontName = (TextView) rootView.findViewById(R.id.max_value_font_name);
        maxValueFontLayout = (LinearLayout) rootView.findViewById(R.id.max_value_font_layout);
        unitFontName = (TextView) rootView.findViewById(R.id.unit_font_name);
        unitFontLayout = (LinearLayout) rootView.findViewById(R.id.unit_font_layout);
        textFontName = (TextView) rootView.findViewById(R.id.text_font_name);
        textFontLayout = (LinearLayout) rootView.findViewById(R.id.text_font_layout);

        contentFontSize = (TextView) rootView.findViewById(R.id.content_font_size);
        contentFontSizeLayout = (LinearLayout) rootView.findViewById(R.id.content_font_size_layout);
        minValueFontSize = (TextView) rootView.findViewById(R.id.min_value_font_size);
        minValueFontSizeLayout = (LinearLayout) rootView.findViewById(R.id.min_value_font_size_layout);
        maxValueFontSize = (TextView) rootView.findViewById(R.id.max_value_font_size);
        maxValueFontSizeLayout = (LinearLayout) rootView.findViewById(R.id.max_value_font_size_layout);
        unitFontSize = (TextView) rootView.findViewById(R.id.unit_font_size);
        unitFontSizeLayout = (LinearLayout) rootView.findViewById(R.id.unit_font_size_layout);
        textFontSize = (TextView) rootView.findViewById(R.id.text_font_size);
        textFontSizeLayout = (LinearLayout) rootView.findViewById(R.id.text_font_size_layout);

        contentColorSwatch = (TextView) rootView.findViewById(R.id.content_color_swatch);
        contentColorLayout = (LinearLayout) rootView.findViewById(R.id.content_color_layout);
        minValueColorSwatch = (TextView) rootView.findViewById(R.id.min_value_color_swatch);
        minValueColorLayout = (LinearLayout) rootView.findViewById(R.id.min_value_color_layout);
        maxValueColorSwatch = (TextView) rootView.findViewById(R.id.max_value_color_swatch);
        maxValueColorLayout = (LinearLayout) rootView.findViewById(R.id.max_value_color_layout);
        unitColorSwatch = (TextView) rootView.findViewById(R.id.unit_color_swatch);
        unitColorLayout = (LinearLayout) rootView.findViewById(R.id.unit_color_layout);
        textColorSwatch = (TextView) rootView.findViewById(R.id.text_color_swatch);
        textColorLayout = (LinearLayout) rootView.findViewById(R.id.text_color_layout);

        contentBoldIcon = (ImageView) rootView.findViewById(R.id.content_bold_icon);
        minValueBoldIcon = (ImageView) rootView.findViewById(R.id.min_value_bold_icon);
        maxValueBoldIcon = (ImageView) rootView.findViewById(R.id.max_value_bold_icon);
        unitBoldIcon = (ImageView) rootView.findViewById(R.id.unit_bold_icon);
        textBoldIcon = (ImageView) rootView.findViewById(R.id.text_bold_icon);

        contentItalicIcon = (ImageView) rootView.findViewById(R.id.content_italic_icon);
        minValueItalicIcon = (ImageView) rootView.findViewById(R.id.min_value_italic_icon);
        maxValueItalicIcon = (ImageView) rootView.findViewById(R.id.max_value_italic_icon);
        unitItalicIcon = (ImageView) rootView.findViewById(R.id.unit_italic_icon);
        textItalicIcon = (ImageView) rootView.findViewById(R.id.text_italic_icon);

        contentUnderlineIcon = (ImageView) rootView.findViewById(R.id.content_underline_icon);
        minValueUnderlineIcon = (ImageView) rootView.findViewById(R.id.min_value_underline_icon);
        maxValueUnderlineIcon = (ImageView) rootView.findViewById(R.id.max_value_underline_icon);
        unitUnderlineIcon = (ImageView) rootView.findViewById(R.id.unit_underline_icon);
        textUnderlineIcon = (ImageView) rootView.findViewById(R.id.text_underline_icon);

        minValueTypeLayout = (RelativeLayout) rootView.findViewById(R.id.min_value_type_layout);
        minValueTypeText = (TextView) rootView.findViewById(R.id.min_value_type_text);
        minValueScroll = (HorizontalScrollView) rootView.findViewById(R.id.min_value_scroll);
        minValueTextEdit = (EditText) rootView.findViewById(R.id.min_value_text_edit);
        minValueOtherLayout = (LinearLayout) rootView.findViewById(R.id.min_value_other_layout);
        minValuePictureLayout = (RelativeLayout) rootView.findViewById(R.id.min_value_picture_layout);
        minValuePicture = (ImageView) rootView.findViewById(R.id.min_value_picture);
        minValueHint = (TextView) rootView.findViewById(R.id.min_value_hint);
        minErrorSwitch = (SwitchView) rootView.findViewById(R.id.min_error_switch);
        minErrorLayout = (LinearLayout) rootView.findViewById(R.id.min_error_layout);
        minErrorTypeLayout = (RelativeLayout) rootView.findViewById(R.id.min_error_type_layout);
        minErrorTypeText = (TextView) rootView.findViewById(R.id.min_error_type_text);
        maxValueTypeLayout = (RelativeLayout) rootView.findViewById(R.id.max_value_type_layout);
        maxValueTypeText = (TextView) rootView.findViewById(R.id.max_value_type_text);
        maxValueScroll = (HorizontalScrollView) rootView.findViewById(R.id.max_value_scroll);
        maxValueTextEdit = (EditText) rootView.findViewById(R.id.max_value_text_edit);
        maxValueOtherLayout = (LinearLayout) rootView.findViewById(R.id.max_value_other_layout);
        maxValuePictureLayout = (RelativeLayout) rootView.findViewById(R.id.max_value_picture_layout);
        maxValuePicture = (ImageView) rootView.findViewById(R.id.max_value_picture);
        maxValueHint = (TextView) rootView.findViewById(R.id.max_value_hint);
        maxErrorSwitch = (SwitchView) rootView.findViewById(R.id.max_error_switch);
        maxErrorLayout = (LinearLayout) rootView.findViewById(R.id.max_error_layout);
        maxErrorTypeLayout = (RelativeLayout) rootView.findViewById(R.id.max_error_type_layout);
        maxErrorTypeText = (TextView) rootView.findViewById(R.id.max_error_type_text);
        unitSelectSwitch = (SwitchView) rootView.findViewById(R.id.unit_select_switch);
        unitLayout = (LinearLayout) rootView.findViewById(R.id.unit_layout);
        unitTextEdit = (EditText) rootView.findViewById(R.id.unit_text_edit);
        textSelectSwitch = (SwitchView) rootView.findViewById(R.id.text_select_switch);
        textLayout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        textValueEdit = (EditText) rootView.findViewById(R.id.text_value_edit);
        longClickSwitch = (SwitchView) rootView.findViewById(R.id.long_click_switch);
        longClickLayout = (LinearLayout) rootView.findViewById(R.id.long_click_layout);
        longClickTimeLayout = (RelativeLayout) rootView.findViewById(R.id.long_click_time_layout);
        longClickTimeText = (TextView) rootView.findViewById(R.id.long_click_time_text);
        longClickTypeLayout = (RelativeLayout) rootView.findViewById(R.id.long_click_type_layout);
        longClickTypeText = (TextView) rootView.findViewById(R.id.long_click_type_text);
        longClickStepLayout = (LinearLayout) rootView.findViewById(R.id.long_click_step_layout);
        longClickStepTimeLayout = (RelativeLayout) rootView.findViewById(R.id.long_click_step_time_layout);
        longClickStepTimeText = (TextView) rootView.findViewById(R.id.long_click_step_time_text);
    }

    @Override
    public int getColorForIndex(int i) {
        // For the five codes this class owns, the current model colour is returned so the picker
        // can open on it; any other code keeps the base class's answer.
        int color = super.getColorForIndex(i);
        switch (i) {
            case 15:
                color = displayItem.getCountModel().getContentFontColorRGB();
                break;
            case 16:
                color = displayItem.getCountModel().getUnitFontColorRGB();
                break;
            case 17:
                color = displayItem.getCountModel().getTextFontColorRGB();
                break;
            case 29:
                color = displayItem.getCountModel().getMinValueFontColorRGB();
                break;
            case 30:
                color = displayItem.getCountModel().getMaxValueFontColorRGB();
                break;
            default:
                break;
        }
        return color;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; then the first branch whose view is v runs.
        super.onClick(v);
        if (v == decimalLengthLayout) {
            decimalLengthPicker.showBelow(programView);
        } else if (v == integerLengthLayout) {
            integerLengthPicker.showBelow(programView);
        } else if (v == longClickTimeLayout) {
            longClickTimePicker.showBelow(programView);
        } else if (v == longClickStepTimeLayout) {
            longClickStepTimePicker.showBelow(programView);
        } else if (v == longClickTypeLayout) {
            longClickTypePicker.showBelow(programView);
        } else if (v == minValueFontLayout) {
            // fontTarget is set before the menu opens so that fontSelectListener applies the pick
            // to this row. The other font rows follow the same pattern.
            fontTarget = 1;
            fontPicker.showBelow(minValueFontName);
        } else if (v == maxValueFontLayout) {
            fontTarget = 2;
            fontPicker.showBelow(maxValueFontName);
        } else if (v == unitFontLayout) {
            fontTarget = 3;
            fontPicker.showBelow(unitFontName);
        } else if (v == textFontLayout) {
            fontTarget = 4;
            fontPicker.showBelow(textFontName);
        } else if (v == contentFontLayout) {
            fontTarget = 0;
            fontPicker.showBelow(contentFontName);
        } else if (v == minValueTypeLayout) {
            minValueTypePicker.showBelow(programView);
        } else if (v == minValuePictureLayout) {
            // Started through activity.startActivityForResult, so the result for request 13 (and
            // 14 for the max picture) goes to the host activity, not to this fragment. The "type"
            // extra is 0 for the min picture and 1 for the max one.
            Intent i = new Intent(getActivity(), PictureUploadActivity.class);
            i.putExtra("type", 0);
            activity.startActivityForResult(i, 13);
        } else if (v == minErrorTypeLayout) {
            minErrorTypePicker.showBelow(programView);
        } else if (v == maxValueTypeLayout) {
            maxValueTypePicker.showBelow(programView);
        } else if (v == maxValuePictureLayout) {
            Intent i = new Intent(getActivity(), PictureUploadActivity.class);
            i.putExtra("type", 1);
            activity.startActivityForResult(i, 14);
        } else if (v == maxErrorTypeLayout) {
            maxErrorTypePicker.showBelow(programView);
        } else if (v == contentFontSizeLayout) {
            // The size rows reuse the same fontTarget numbers as the font rows.
            fontTarget = 0;
            fontSizePicker.showBelow(contentFontSize);
        } else if (v == minValueFontSizeLayout) {
            fontTarget = 1;
            fontSizePicker.showBelow(minValueFontSize);
        } else if (v == maxValueFontSizeLayout) {
            fontTarget = 2;
            fontSizePicker.showBelow(maxValueFontSize);
        } else if (v == unitFontSizeLayout) {
            fontTarget = 3;
            fontSizePicker.showBelow(unitFontSize);
        } else if (v == textFontSizeLayout) {
            fontTarget = 4;
            fontSizePicker.showBelow(textFontSize);
        } else if (v == contentBoldIcon) {
            // Toggle pattern shared by all fifteen style icons: flip the model flag, tint the icon
            // red for on or white for off, and set changeType to 3.
            if (displayItem.getCountModel().getContentFontBold()) {
                displayItem.getCountModel().setContentFontBold(false);
                contentBoldIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setContentFontBold(true);
                contentBoldIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == minValueBoldIcon) {
            if (displayItem.getCountModel().getMinValueFontBold()) {
                displayItem.getCountModel().setMinValueFontBold(false);
                minValueBoldIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMinValueFontBold(true);
                minValueBoldIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == maxValueBoldIcon) {
            if (displayItem.getCountModel().getMaxValueFontBold()) {
                displayItem.getCountModel().setMaxValueFontBold(false);
                maxValueBoldIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMaxValueFontBold(true);
                maxValueBoldIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == unitBoldIcon) {
            if (displayItem.getCountModel().getUnitFontBold()) {
                displayItem.getCountModel().setUnitFontBold(false);
                unitBoldIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setUnitFontBold(true);
                unitBoldIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == textBoldIcon) {
            if (displayItem.getCountModel().getTextFontBold()) {
                displayItem.getCountModel().setTextFontBold(false);
                textBoldIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setTextFontBold(true);
                textBoldIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == contentItalicIcon) {
            if (displayItem.getCountModel().getContentFontItalic()) {
                displayItem.getCountModel().setContentFontItalic(false);
                contentItalicIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setContentFontItalic(true);
                contentItalicIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == minValueItalicIcon) {
            if (displayItem.getCountModel().getMinValueFontItalic()) {
                displayItem.getCountModel().setMinValueFontItalic(false);
                minValueItalicIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMinValueFontItalic(true);
                minValueItalicIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == maxValueItalicIcon) {
            if (displayItem.getCountModel().getMaxValueFontItalic()) {
                displayItem.getCountModel().setMaxValueFontItalic(false);
                maxValueItalicIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMaxValueFontItalic(true);
                maxValueItalicIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == unitItalicIcon) {
            if (displayItem.getCountModel().getUnitFontItalic()) {
                displayItem.getCountModel().setUnitFontItalic(false);
                unitItalicIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setUnitFontItalic(true);
                unitItalicIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == textItalicIcon) {
            if (displayItem.getCountModel().getTextFontItalic()) {
                displayItem.getCountModel().setTextFontItalic(false);
                textItalicIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setTextFontItalic(true);
                textItalicIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == contentUnderlineIcon) {
            if (displayItem.getCountModel().getContentFontUnderline()) {
                displayItem.getCountModel().setContentFontUnderline(false);
                contentUnderlineIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setContentFontUnderline(true);
                contentUnderlineIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == minValueUnderlineIcon) {
            if (displayItem.getCountModel().getMinValueFontUnderline()) {
                displayItem.getCountModel().setMinValueFontUnderline(false);
                minValueUnderlineIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMinValueFontUnderline(true);
                minValueUnderlineIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == maxValueUnderlineIcon) {
            if (displayItem.getCountModel().getMaxValueFontUnderline()) {
                displayItem.getCountModel().setMaxValueFontUnderline(false);
                maxValueUnderlineIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setMaxValueFontUnderline(true);
                maxValueUnderlineIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == unitUnderlineIcon) {
            if (displayItem.getCountModel().getUnitFontUnderline()) {
                displayItem.getCountModel().setUnitFontUnderline(false);
                unitUnderlineIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setUnitFontUnderline(true);
                unitUnderlineIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == textUnderlineIcon) {
            if (displayItem.getCountModel().getTextFontUnderline()) {
                displayItem.getCountModel().setTextFontUnderline(false);
                textUnderlineIcon.setColorFilter(Color.WHITE);
            } else {
                displayItem.getCountModel().setTextFontUnderline(true);
                textUnderlineIcon.setColorFilter(Color.RED);
            }
            changeType = 3;
        } else if (v == contentColorLayout) {
            boolean isSingleColor;
            boolean isColorFill;
            // A grey level of 0 passes false for both isSingleColor and isColorFill, and any other
            // value passes true. Code 15 tells onColorChanged and getColorForIndex that this is
            // the content colour.
            if (displayItem.getCountModel().getGrayLevel() == 0) {
                isSingleColor = false;
                isColorFill = false;
            } else {
                isSingleColor = true;
                isColorFill = true;
            }
            showColorPicker(15, false, false, isSingleColor, isColorFill, false);
        } else if (v == minValueColorLayout) {
            boolean isSingleColor;
            boolean isColorFill;
            // Same grey-level rule, with code 29 for the min-value colour.
            if (displayItem.getCountModel().getGrayLevel() == 0) {
                isSingleColor = false;
                isColorFill = false;
            } else {
                isSingleColor = true;
                isColorFill = true;
            }
            showColorPicker(29, false, false, isSingleColor, isColorFill, false);
        } else if (v == maxValueColorLayout) {
            boolean isSingleColor;
            boolean isColorFill;
            // Same grey-level rule, with code 30 for the max-value colour.
            if (displayItem.getCountModel().getGrayLevel() == 0) {
                isSingleColor = false;
                isColorFill = false;
            } else {
                isSingleColor = true;
                isColorFill = true;
            }
            showColorPicker(30, false, false, isSingleColor, isColorFill, false);
        } else if (v == unitColorLayout) {
            boolean isSingleColor;
            boolean isColorFill;
            // Same grey-level rule, with code 16 for the unit colour.
            if (displayItem.getCountModel().getGrayLevel() == 0) {
                isSingleColor = false;
                isColorFill = false;
            } else {
                isSingleColor = true;
                isColorFill = true;
            }
            showColorPicker(16, false, false, isSingleColor, isColorFill, false);
        } else if (v == textColorLayout) {
            boolean isSingleColor;
            boolean isColorFill;
            // Same grey-level rule, with code 17 for the text colour.
            if (displayItem.getCountModel().getGrayLevel() == 0) {
                isSingleColor = false;
                isColorFill = false;
            } else {
                isSingleColor = true;
                isColorFill = true;
            }
            showColorPicker(17, false, false, isSingleColor, isColorFill, false);
        }
    }

    @Override
    protected void initHooks() {
        super.initHooks();
        hideTabLayout();
        // displayItem must be set before the pickers are built, because addValueTypeOptions reads
        // its colour type.
        displayItem = (CountPartition) controller.getSelectedPartition();
        // The advanced settings are shown only when isReady2 is true. This is decided once, when
        // the view is first created, and refreshAll does not revisit it.
        if (displayItem.isReady2()) {
            advancedContainer.setVisibility(View.VISIBLE);
        } else {
            advancedContainer.setVisibility(View.GONE);
        }
        // Each picker is built once here, and its item order fixes the index-to-value mapping its
        // listener and refreshAll rely on.
        initIntegerLengthPicker();
        initDecimalLengthPicker();
        initMinValueTypePicker();
        initMaxValueTypePicker();
        initMinErrorTypePicker();
        initMaxErrorTypePicker();
        initLongClickTimePicker();
        initLongClickTypePicker();
        initStepTimePicker();
        initFontPicker();
        initFontSizePicker();
    }

}
