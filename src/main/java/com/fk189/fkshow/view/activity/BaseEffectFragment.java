/*
 * Edits the entry effect, exit effect and dynamic colour background of the selected partition. The
 * selected partition is cast to EffectItem, and its EffectModel is changed directly. The
 * superclass drives the lifecycle: bindAllViews looks up the views, registerAllListeners attaches
 * the click and text listeners, and refreshAll syncs the views from the model before handing five
 * picker listeners to the activity under menu ids 10 to 14. Each edit records in changeType how
 * much must be redrawn. The shared suppressUpdates flag keeps listeners from reacting to
 * programmatic changes. A protected helper also turns a remote weather JSON reply into one display
 * string.
 */
package com.fk189.fkshow.view.activity;

import app.display.SubtitleElement;
import app.display.TextDrawable;
import app.display.EffectItem;
import app.display.CoolPartitionView;

import app.core.ProgramSettings;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.BitmapUtils;
import util.DateUtils;
import app.util.HttpTextClient;
import app.util.LocaleHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ApiResult;
import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.SubtitleModel;
import com.fk189.fkshow.view.user.ImagePicker.ImageGridActivity;
import com.fk189.fkshow.view.user.SwitchView;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu ids are shared with the host activity, as wired in registerEffectCallbacks: 10 is the entry
 * effect, 11 entry speed, 12 exit effect, 13 exit speed and 14 word direction. changeType gets 1
 * for ordinary value changes and 3 in the cases picked out by applyTextEffectChange and
 * resolveRedrawForColorEffect. Bit 0x20 is or'ed in when the colour effect is static, so 35 equals
 * 3 | 0x20.
 */
public abstract class BaseEffectFragment extends ProgramPropertyFragment {

    /**
     * setPreviewBitmap fills this image and updateInViews clears it; the image alternates with the
     * entry-effect label text.
     */
    private ImageView effectPreview;

    // 入场效果
    private RelativeLayout inEffectLayout;
    private TextView inEffectText;
    private EditText inStopEdit;
    private RelativeLayout inSpeedLayout;
    private TextView inSpeedText;
    private RelativeLayout directionLayout;
    private TextView directionText;
    private LinearLayout directionContainer;

    // 出场效果
    private SwitchView outFlagSwitch;
    private RelativeLayout outEffectLayout;
    private TextView outEffectText;
    private RelativeLayout outSpeedLayout;
    private TextView outSpeedText;

    // 动态背景
    private LinearLayout colorPanel;
    private LinearLayout colorEffectLayout;
    private TextView colorEffectText;
    private ImageView colorEffectImage;

    private LinearLayout outPanel;

    /**
     * Unlike the other fields, this one is looked up again on every setBottomPanelVisible call
     * rather than in bindViews.
     */
    private LinearLayout bottomPanel;

    /**
     * Resolves every field from rootView and is called from bindAllViews. It must run before any
     * update or listener method, because those dereference these fields.
     */
    private void bindViews() {
        // 入场
        inEffectLayout = rootView.findViewById(R.id.layout_in_effect);
        inSpeedLayout = rootView.findViewById(R.id.layout_in_speed);

        directionContainer = rootView.findViewById(R.id.layout_direction_radiogroup);
        directionLayout = rootView.findViewById(R.id.layout_direction);

        inEffectText = rootView.findViewById(R.id.text_in_effect);
        inSpeedText = rootView.findViewById(R.id.text_in_speed);
        inStopEdit = rootView.findViewById(R.id.edit_in_stop);
        directionText = rootView.findViewById(R.id.text_in_direction);

        // 出场
        outEffectLayout = rootView.findViewById(R.id.layout_out_effect);
        outSpeedLayout = rootView.findViewById(R.id.layout_out_speed);
        outFlagSwitch = rootView.findViewById(R.id.switch_out_effect);

        outEffectText = rootView.findViewById(R.id.text_out_effect);
        outSpeedText = rootView.findViewById(R.id.text_out_speed);

        outPanel = rootView.findViewById(R.id.propertyModelOutPanel);

        // 动态背景
        colorPanel = rootView.findViewById(R.id.propertyModelDynamicBackgroundPanel);
        colorEffectLayout = rootView.findViewById(R.id.layout_dynamic_background);
        colorEffectText = rootView.findViewById(R.id.text_dynamic_background);
        colorEffectImage = rootView.findViewById(R.id.image_dynamic_preview);

        effectPreview = rootView.findViewById(R.id.image_effect_preview);
    }

    /**
     * Pushes the stored entry effect, speed, word direction and dwell time into the views. The
     * stored effect index becomes a menu position through rotateOrientationLeft with the partition
     * orientation, so the highlighted item follows the display orientation.
     */
    private void updateInViews() {
        EffectItem effectItem = (EffectItem)controller.getSelectedPartition();
        EffectModel effectModel = effectItem.getEffect();

        byte inEffectsIndex = effectModel.getInEffectsIndex();
        byte displayIdx = effectItem.rotateOrientationLeft(controller.getSelectedPartition().getPartitionModel().getOrientationT(), inEffectsIndex);

        activity.setMenuSelection((byte) 10, displayIdx);
        ListItem item = activity.getMenuItem((byte) 10, displayIdx);

        // Clearing the preview image lets the label text take its place; setPreviewBitmap does the
        // opposite.
        effectPreview.setImageBitmap(null);
        inEffectText.setText(item.text);

        // 入场速度
        byte inSpeed = effectModel.getInSpeedValue();
        // Speed is stored 1-based while the menu is 0-based, so speed 1 selects item 0. A speed
        // with no menu item gets the label "2".
        activity.setMenuSelection((byte) 11, inSpeed - 1);
        ListItem item2 = activity.getMenuItem((byte) 11, inSpeed - 1);
        if(item2 == null)
            inSpeedText.setText("2");
        else
            inSpeedText.setText(item2.text);

        // 出字方向
        directionContainer.setVisibility(View.GONE);
        // The direction row is hidden first. It is shown again only for subtitle partitions (type
        // 1) whose display index is 2, 3, 6 or 7 for horizontal text, or 4, 5, 8 or 9 otherwise.
        // Item 0 of menu 14 is left-to-right and item 1 right-to-left. updateWordDirectionUi
        // repeats this rule, and the two must stay in step.
        if(controller.getSelectedPartition().getPartitionModel().getPartitionType() == 1) {
            SubtitleElement subtitleElement = (SubtitleElement) controller.getSelectedPartition();
            if (subtitleElement.getSubtitle().getIsHorizontalText()) {
                if (displayIdx == 2 || displayIdx == 3 || displayIdx == 6 || displayIdx == 7) {
                    directionContainer.setVisibility(View.VISIBLE);
                    if (subtitleElement.getSubtitle().getWordDirection()) {
                        activity.setMenuSelection((byte) 14, 0);
                        directionText.setText(getString(R.string.horizontal_leftToRight));
                    }
                    else {
                        activity.setMenuSelection((byte) 14, 1);
                        directionText.setText(getString(R.string.horizontal_rightToleft));
                    }
                }
            }
            else {
                if (displayIdx == 4 || displayIdx == 5 || displayIdx == 8 || displayIdx == 9) {
                    directionContainer.setVisibility(View.VISIBLE);
                    if (subtitleElement.getSubtitle().getWordDirection()) {
                        activity.setMenuSelection((byte) 14, 0);
                        directionText.setText(getString(R.string.horizontal_leftToRight));
                    }
                    else {
                        activity.setMenuSelection((byte) 14, 1);
                        directionText.setText(getString(R.string.horizontal_rightToleft));
                    }
                }
            }
        }

        // 停留时间
        int dwellTime = effectModel.getInStopValue();
        // Display indices 2 to 5 allow no exit effect, so the switch is disabled and the out flag
        // is cleared in the model. inEffectListener applies the same rule on a new pick.
        if (displayIdx >= 2 && displayIdx <= 5) {
            outFlagSwitch.setEnabled(false);
            effectModel.setOutFlag(false);
        }
        else {
            outFlagSwitch.setEnabled(true);
        }

        // Dwell time is kept in milliseconds and shown as seconds with two decimals. For example,
        // 3450 gives left 3 and right 45, shown as "3.45". A value of 3005 shows "3.00", because
        // remainders under 10 ms are dropped.
        int left = dwellTime / 1000;
        int right = (dwellTime % 1000) / 10;
        String rightString = String.format(Locale.US,"%02d", right);
        inStopEdit.setText(left + "." + rightString);
    }

    /**
     * Every click goes to this fragment's onClick, and the colour layout is optional. The watcher
     * below reads inStopEdit as seconds and writes milliseconds to the model.
     */
    private void bindListeners() {
        inEffectLayout.setOnClickListener(this);
        inSpeedLayout.setOnClickListener(this);
        directionLayout.setOnClickListener(this);
        outEffectLayout.setOnClickListener(this);
        outSpeedLayout.setOnClickListener(this);
        outFlagSwitch.setOnCheckedChangeListener(outFlagListener);
        if(colorEffectLayout != null)
            colorEffectLayout.setOnClickListener(this);

        inStopEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // The before and on callbacks do nothing beyond the suppressUpdates check; all the
                // work happens in afterTextChanged.
                if(suppressUpdates)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(suppressUpdates)
                    return;
            }

            // Deleting from s here runs this callback again with the shortened text. Each trim
            // step therefore returns and leaves the next call to finish the checks.
            @Override
            public void afterTextChanged(Editable s) {
                if(suppressUpdates)
                    return;

                if(!isAdded())
                    return;

                String text = s.toString();
                int dotIndex = text.indexOf(".");
                // Without a dot, at most three digits are kept. Typing "1234" trims back to "123",
                // which the next pass then clamps to 100.
                if(dotIndex < 0) {
                    if(text.length() > 3) {
                        s.delete(text.length() - 1, text.length());
                        return;
                    }

                    if(s.toString().equals(""))
                        return;

                    // Integer entries above 100 become "100", stored as 100000 ms. suppressUpdates
                    // is raised around setText so the change does not run this logic again, and
                    // setSelection moves the cursor to the end.
                    int value = Integer.parseInt(s.toString());
                    if(value > 100) {
                        suppressUpdates = true;
                        inStopEdit.setText("100");
                        inStopEdit.setSelection(inStopEdit.getText().length());

                        EffectItem item = (EffectItem)controller.getSelectedPartition();
                        EffectModel effectModel = item.getEffect();
                        effectModel.setInStopValue(100 * 1000);

                        suppressUpdates = false;
                        changeType = 1;
                        return;
                    }
                } else {
                    // With a dot, the whole part may have at most two digits. "100.5" loses its
                    // last character twice until "100" is left, which the no-dot branch accepts;
                    // decimal entries therefore top out at 99.99.
                    if(dotIndex >= 3) {
                        s.delete(text.length() - 1, text.length());
                        return;
                    }

                    // 最多保留两位小数
                    if(text.length() - dotIndex - 1 > 2) {
                        // A third decimal digit is removed at position dotIndex + 3, so "2.505"
                        // becomes "2.50".
                        s.delete(dotIndex + 3, dotIndex + 4);
                        return;
                    }
                }

                String str = s.toString();
                // A lone dot counts as zero. "5." and ".5" parse directly as 5 and 0.5 seconds,
                // giving 5000 and 500 ms.
                if(str.equals("."))
                    str = "0";

                float fValue = Float.parseFloat(str);
                EffectItem item = (EffectItem)controller.getSelectedPartition();
                EffectModel effectModel = item.getEffect();

                float stopValue = effectModel.getInStopValue();
                // The model is written, and changeType set, only when the value differs. For
                // example, "2.5" stores 2500 ms.
                if(stopValue != fValue * 1000) {
                    ((EffectItem) controller.getSelectedPartition()).getEffect().setInStopValue((int) (fValue * 1000));
                    changeType = 1;
                }
            }
        });
    }

    /**
     * Toggling the switch writes the out flag and calls updateOutViews, which shows or hides the
     * exit panel and fills its menus.
     */
    protected SwitchView.CheckedChangeListener outFlagListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if(suppressUpdates)
                return;

            EffectItem item = (EffectItem) controller.getSelectedPartition();
            EffectModel effectModel = item.getEffect();
            effectModel.setOutFlag(checked);
            updateOutViews();

            changeType = 1;
        }
    };

    /**
     * index is a position in the displayed menu. The stored index is derived from it with
     * rotateOrientationRight and the orientation. For comparison, the old display position is
     * recomputed from the stored index with rotateOrientationLeft. Picking the item already shown
     * returns before anything is stored.
     */
    private SelectPopup.OnItemPickListener inEffectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if(suppressUpdates)
                return;

            inEffectText.setText(item.text);

            byte showIndex = (byte)index;
            byte oldEffect = ((EffectItem)controller.getSelectedPartition()).getEffect().getInEffectsIndex();
            byte oldShowIndex = ((EffectItem)controller.getSelectedPartition()).rotateOrientationLeft(controller.getSelectedPartition().getPartitionModel().getOrientationT(), oldEffect);

            if(oldShowIndex == showIndex) {
                return;
            }

            byte realIndex = ((EffectItem)controller.getSelectedPartition()).rotateOrientationRight(controller.getSelectedPartition().getPartitionModel().getOrientationT(), showIndex);
            ((EffectItem)controller.getSelectedPartition()).getEffect().setInEffectsIndex(realIndex);

            // 入场特效序号为 2~5 时, 停留时间置为0秒并关闭出场特效
            if(showIndex >= 2 && showIndex <= 5) {
                // Setting the dwell text runs the inStopEdit watcher, which stores 0 or 3000 ms
                // and sets changeType to 1. The partition-type switch below then overwrites
                // changeType for types 1, 2, 3 and 8.
                inStopEdit.setText("0.00");
                outFlagSwitch.setEnabled(false);

                ((EffectItem) controller.getSelectedPartition()).getEffect().setOutFlag(false);
                updateOutViews();
            }
            else {
                inStopEdit.setText("3.00");
                outFlagSwitch.setEnabled(true);
            }

            // 隐藏方向设置
            directionContainer.setVisibility(View.GONE);

            // The direction row, hidden just above, is shown again only through
            // applyTextEffectChange for subtitle partitions. Type 2 takes its redraw level from
            // the colour-effect rule, type 3 sets 1 and type 8 sets 3; any other type keeps the 1
            // set by the watcher.
            byte partitionType = controller.getSelectedPartition().getPartitionModel().getPartitionType();
            switch (partitionType) {
                case 1:
                    applyTextEffectChange(oldShowIndex, showIndex);
                    break;
                case 2:
                    resolveRedrawForColorEffect(oldShowIndex, showIndex);
                    break;
                case 3:
                    changeType = 1;
                    break;
                case 8:
                    changeType = 3;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The menu position is 0-based and the stored speed 1-based, so item 0 stores 1. The model and
     * changeType change only when the value differs.
     */
    private SelectPopup.OnItemPickListener inSpeedListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if(suppressUpdates)
                return;

            inSpeedText.setText(item.text);

            byte oldValue = ((EffectItem)controller.getSelectedPartition()).getEffect().getInSpeedValue();
            int v = index + 1;
            if(oldValue != v) {
                ((EffectItem) controller.getSelectedPartition()).getEffect().setInSpeedValue((byte)v);
                changeType = 1;
            }
        }
    };

    /**
     * Item 1 means right-to-left and any other item means left-to-right. Only subtitle partitions
     * (type 1) store the choice, with changeType 3, but the label is updated for every type.
     */
    private SelectPopup.OnItemPickListener directionListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if(suppressUpdates)
                return;

            directionText.setText(item.text);

            boolean isLeftToRight = (index != 1);
            if(controller.getSelectedPartition().getPartitionModel().getPartitionType() == 1) {
                ((SubtitleElement) controller.getSelectedPartition()).getSubtitle().setWordDirection(isLeftToRight);
                changeType = 3;
            }
        }
    };

    /**
     * Chooses changeType for a subtitle partition after its entry effect changed. The word
     * direction is read before updateWordDirectionUi, which calls applyWordDirection and may alter
     * it, so the last check can see whether that call changed it. The first matching rule wins:
     * font type 1 or 3 with a changed index, then moving into or out of index 3 or 2 (horizontal)
     * or 5 or 4 (vertical), then a changed direction. Each match gives 3, plus 0x20 when the
     * colour effect is static; anything else gives 1.
     */
    protected void applyTextEffectChange(byte oldShowIndex, byte newShowIndex) {
        SubtitleModel subtitleModel = (SubtitleModel) controller.getSelectedPartition().getPartitionModel();
        boolean isLeftToRight = subtitleModel.getWordDirection();
        this.updateWordDirectionUi((SubtitleElement)controller.getSelectedPartition(), newShowIndex);

        // When called from inEffectListener the indices always differ, because equal picks return
        // early there. Font types 1 and 3 therefore always take this branch from that caller.
        if((subtitleModel.getFontT() == 1 || subtitleModel.getFontT() == 3) && oldShowIndex != newShowIndex) {
            changeType = 3;
            if (subtitleModel.getColorEffectStatic()) {
                changeType |= 0x20;
            }
            return;
        }

        if(subtitleModel.getIsHorizontalText()) {
            // For example, horizontal text moving from display index 6 to 3 enters index 3 and
            // yields 3, or 35 when the colour effect is static.
            if((oldShowIndex == 3 && newShowIndex != 3) || (oldShowIndex != 3 && newShowIndex == 3)) {
                changeType = 3;
                if(subtitleModel.getColorEffectStatic()) {
                    changeType |= 0x20;
                }
                return;
            }

            if((oldShowIndex == 2 && newShowIndex != 2) || (oldShowIndex != 2 && newShowIndex == 2)) {
                changeType = 3;
                if(subtitleModel.getColorEffectStatic()) {
                    changeType |= 0x20;
                }
                return;
            }
        }
        else {
            if((oldShowIndex == 5 && newShowIndex != 5) || (oldShowIndex != 5 && newShowIndex == 5)) {
                changeType = 3;
                if(subtitleModel.getColorEffectStatic()) {
                    changeType |= 0x20;
                }
                return;
            }
            if((oldShowIndex == 4 && newShowIndex != 4) || (oldShowIndex != 4 && newShowIndex == 4)) {
                changeType = 3;
                if(subtitleModel.getColorEffectStatic()) {
                    changeType |= 0x20;
                }
                return;
            }
        }

        if(isLeftToRight != subtitleModel.getWordDirection()) {
            changeType = 3;
            if(subtitleModel.getColorEffectStatic()) {
                changeType |= 0x20;
            }
            return;
        }

        changeType = 1;
    }

    /**
     * First lets the element adjust its word direction for the new display index through
     * applyWordDirection. It then shows the direction row for the same index sets as
     * updateInViews, selecting menu 14 item 0 or 1 to match the stored direction.
     */
    public void updateWordDirectionUi(SubtitleElement subtitleElement, byte showIndex) {
        subtitleElement.applyWordDirection(showIndex);
        directionContainer.setVisibility(View.GONE);

        if(subtitleElement.getSubtitle().getIsHorizontalText()) {
            if(showIndex == 2 || showIndex == 3 || showIndex == 6 || showIndex == 7) {
                directionContainer.setVisibility(View.VISIBLE);
                if(subtitleElement.getSubtitle().getWordDirection()) {
                    activity.setMenuSelection((byte) 14, 0);
                    directionText.setText(getString(R.string.horizontal_leftToRight));
                }
                else {
                    activity.setMenuSelection((byte) 14, 1);
                    directionText.setText(getString(R.string.horizontal_rightToleft));
                }
            }
        }
        else {
            if(showIndex == 4 || showIndex == 5 || showIndex == 8 || showIndex == 9) {
                directionContainer.setVisibility(View.VISIBLE);
                if(subtitleElement.getSubtitle().getWordDirection()) {
                    activity.setMenuSelection((byte) 14, 0);
                    directionText.setText(getString(R.string.horizontal_leftToRight));
                }
                else {
                    activity.setMenuSelection((byte) 14, 1);
                    directionText.setText(getString(R.string.horizontal_rightToleft));
                }
            }
        }
    }

    /**
     * oldShowIndex holds the picked display position converted with rotateOrientationRight, which
     * is the value to store. It is compared with the stored exit index and written only on a
     * difference, always with changeType 1.
     */
    private SelectPopup.OnItemPickListener outEffectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if(suppressUpdates)
                return;

            outEffectText.setText(item.text);

            byte showIndex = (byte)index;
            byte oldShowIndex = ((EffectItem)controller.getSelectedPartition()).rotateOrientationRight(controller.getSelectedPartition().getPartitionModel().getOrientationT(), showIndex);

            byte old = ((EffectItem)controller.getSelectedPartition()).getEffect().getOutEffectsIndex();
            if(old != oldShowIndex) {
                ((EffectItem) controller.getSelectedPartition()).getEffect().setOutEffectsIndex(oldShowIndex);
                changeType = 1;
            }
        }
    };

    /**
     * Uses the same 0-based to 1-based conversion as the entry speed: item 2 stores speed 3.
     */
    private SelectPopup.OnItemPickListener outSpeedListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if(suppressUpdates)
                return;

            outSpeedText.setText(item.text);

            EffectItem effectItem = (EffectItem)controller.getSelectedPartition();
            EffectModel effectModel = effectItem.getEffect();

            byte old = effectModel.getOutSpeedValue();
            int v = index + 1;
            if(old != v) {
                effectModel.setOutSpeedValue((byte)v);
                changeType = 1;
            }
        }
    };

    /**
     * With the out flag set, the exit panel is shown and menus 12 and 13 are synced, the effect
     * through rotateOrientationLeft and the speed minus one. Otherwise the switch is unchecked and
     * the panel hidden. Called from refreshAllViews, the switch listener and inEffectListener.
     */
    private void updateOutViews() {
        EffectItem effectItem = (EffectItem)controller.getSelectedPartition();
        EffectModel effectModel = effectItem.getEffect();

        if(effectModel.getOutFlag()) {
            outFlagSwitch.setChecked(true);
            outPanel.setVisibility(View.VISIBLE);

            byte outEffectsIndex = effectModel.getOutEffectsIndex();
            byte showIndex = effectItem.rotateOrientationLeft(controller.getSelectedPartition().getPartitionModel().getOrientationT(), outEffectsIndex);

            activity.setMenuSelection((byte) 12, showIndex);
            ListItem item = activity.getMenuItem((byte) 12, showIndex);
            outEffectText.setText(item.text);

            byte outSpeed = effectModel.getOutSpeedValue();
            activity.setMenuSelection((byte) 13, outSpeed - 1);
            ListItem item2 = activity.getMenuItem((byte) 13, outSpeed - 1);
            if(item2 == null)
                outSpeedText.setText("2");
            else
                outSpeedText.setText(item2.text);
        } else {
            outFlagSwitch.setChecked(false);
            outPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows placeholder text when no colour effect is chosen. Otherwise the content is a comma
     * list of numbers, and the first one names the preview, loaded from the coloreffect asset
     * folder as that number plus ".gif"; "102,203" previews 102.gif.
     */
    private void updateColorEffectView() {
        if(colorPanel == null)
            return;

        EffectModel effectModel = ((EffectItem)controller.getSelectedPartition()).getEffect();

        colorEffectText.setText("");
        colorEffectImage.setImageBitmap(null);

        if(effectModel.getColorEffectContent().isEmpty()){
            colorEffectText.setText(getString(R.string.nofit_dynamic_background));
        }
        else {
            // 以第一个动态背景作为预览
            final String[] subList = effectModel.getColorEffectContent().split(",");
            Bitmap b = BitmapUtils.loadAssetBitmap(getResources().getAssets(), "coloreffect", subList[0]+".gif");
            colorEffectImage.setImageBitmap(b);
        }
    }

    /**
     * Used for partition type 2. Any move into or out of display index 4 or 5 gives 3, or 35 with
     * a static colour effect; 1 to 4 is one such move. Other moves, such as 1 to 6, give 1.
     */
    private void resolveRedrawForColorEffect(byte oldShowIndex, byte newShowIndex) {
        if(oldShowIndex == 4 || oldShowIndex == 5 || newShowIndex == 4 || newShowIndex == 5) {
            changeType = 3;
            if(((EffectItem)controller.getSelectedPartition()).getEffect().getColorEffectStatic()) {
                changeType |= 0x20;
            }
        }
        else {
            changeType = 1;
        }
    }

    /**
     * Attaches the base listeners first, then this class's; bindViews must already have run.
     */
    @Override
    protected void registerAllListeners() {
        super.registerAllListeners();
        bindListeners();
    }

    /**
     * Turning a background on for partition type 1, 2 or 5 clears the colour effect content and
     * number, resets its views through clearColorEffect and requests changeType 35. Turning it off
     * leaves the colour effect as it is.
     */
    @Override
    protected void setBackgroundEnabled(boolean isEnabled) {
        super.setBackgroundEnabled(isEnabled);

        if(isEnabled) {
            if(controller.getSelectedPartition().getPartitionModel().getPartitionType() == 1 ||
                    controller.getSelectedPartition().getPartitionModel().getPartitionType() == 2 ||
                    controller.getSelectedPartition().getPartitionModel().getPartitionType() == 5) {
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectContent("");
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectNumber((byte)0);
                clearColorEffect();
                changeType = 35;
            }
        }
    }

    /**
     * Applies the same clearing rule when the cool background is switched on.
     */
    @Override
    protected void setCoolBackgroundEnabled(boolean isEnabled) {
        super.setCoolBackgroundEnabled(isEnabled);

        if(isEnabled) {
            if(controller.getSelectedPartition().getPartitionModel().getPartitionType() == 1 ||
                    controller.getSelectedPartition().getPartitionModel().getPartitionType() == 2 ||
                    controller.getSelectedPartition().getPartitionModel().getPartitionType() == 5) {
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectContent("");
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectNumber((byte)0);
                clearColorEffect();
                changeType = 35;
            }
        }
    }

    /**
     * Sets the colour panel visibility, then fills the views from the model, then hands the picker
     * listeners for menus 10 to 14 to the activity.
     */
    @Override
    public void refreshAll() {
        super.refreshAll();

        updateColorPanelVisibility();
        refreshAllViews();
        registerEffectCallbacks();
    }

    /**
     * Handles the reply from the picker that onClick starts with request code 7. The extras are
     * isStatic (default true), speed (default 20) and extra_result_items. In that list, each
     * fontSize field is an effect number and the first item's fontName is the asset path of the
     * preview image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择动态背景后返回
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            colorEffectText.setText("");
            colorEffectImage.setImageBitmap(null);

            boolean dyncbgStatic = data.getBooleanExtra("isStatic", true);

            int speed = data.getIntExtra("speed", 20);
            // The stored speed byte is compared with the int extra, and the new speed is written
            // as a byte.
            if (((EffectItem)controller.getSelectedPartition()).getEffect().getColorEffectSpeed() != speed) {
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectSpeed((byte)speed);
                changeType = 1;
            }

            ArrayList<ProgramSettings> dyncbgfileList = (ArrayList<ProgramSettings>)data.getSerializableExtra("extra_result_items");
            String dyncbgNameString = "";
            // A non-empty pick first calls disableAllBackgrounds and the onColorEffectSelected
            // hook, then builds the content string and loads the preview.
            if (dyncbgfileList.size() != 0) {
                disableAllBackgrounds();
                onColorEffectSelected();
                // The items' numbers are joined with commas, e.g. 102 and 203 give "102,203".
                // updateColorEffectView splits on the same comma and previews the first number.
                for (int k = 0; k < dyncbgfileList.size(); k++) {
                    if (k != 0) dyncbgNameString += ",";
                    dyncbgNameString += dyncbgfileList.get(k).fontSize;
                }

                AssetManager assetManager = getResources().getAssets();
                InputStream inputStream = null;
                // Preview decoding failures are swallowed, leaving the image cleared as set above.
                // The stream is closed whenever it was opened.
                try {
                    inputStream = assetManager.open(dyncbgfileList.get(0).fontName);
                    Bitmap b = BitmapFactory.decodeStream(inputStream);
                    colorEffectImage.setImageBitmap(b);
                } catch (Exception e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            else {
                // An empty pick leaves dyncbgNameString empty, so the comparison below clears any
                // previously stored content.
                colorEffectText.setText(getString(R.string.nofit_dynamic_background));
            }

            String srcBgString = "";
            srcBgString = ((EffectItem) controller.getSelectedPartition()).getEffect().getColorEffectContent();
            boolean srcStatic = ((EffectItem) controller.getSelectedPartition()).getEffect().getColorEffectStatic();
            // Content and static flag are stored together, with changeType 35, when either
            // differs. This replaces the 1 that a speed change may have set just before.
            if (!(srcBgString.equals(dyncbgNameString)) || srcStatic != dyncbgStatic) {
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectStatic(dyncbgStatic);
                ((EffectItem)controller.getSelectedPartition()).getEffect().setColorEffectContent(dyncbgNameString);
                changeType = 35;
            }
        }
    }

    /**
     * Asks the activity to build the effect menus that the update methods later select items in
     * and read labels from.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        activity.initEffectMenus();

        return null;
    }

    /**
     * Resets the colour effect views to the placeholder; callers clear the model fields
     * themselves.
     */
    protected void clearColorEffect() {
        colorEffectText.setText(getString(R.string.nofit_dynamic_background));
        colorEffectImage.setImageBitmap(null);
    }

    /**
     * Empty hook, run in onActivityResult when a non-empty colour effect list is picked.
     */
    protected void onColorEffectSelected() {

    }

    /**
     * Overridable click action: the entry-effect row opens menu 10 and, below, the direction row
     * opens menu 14.
     */
    protected void onInEffectClick() {
        activity.showPropertyMenu((byte) 10);
    }

    protected void onDirectionClick() {
        activity.showPropertyMenu((byte) 14);
    }

    /**
     * Called from initHooks, so the extra panel starts out visible.
     */
    protected void showBottomPanel() {
        setBottomPanelVisible(true);
    }

    protected void setBottomPanelVisible(boolean isVisible) {
        bottomPanel = rootView.findViewById(R.id.propertyModelExtraPanel);
        if(isVisible) {
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the colour effect panel when the grey level is 0 or the colour type is 1, and shows it
     * otherwise. Layouts without the panel are skipped.
     */
    public void updateColorPanelVisibility() {
        if(colorPanel == null)
            return;

        PartitionModel partitionModel = ((EffectItem)controller.getSelectedPartition()).getEffect();
        if(partitionModel.getGrayLevel() == 0 ||
                partitionModel.getColorType() == 1) {
            colorPanel.setVisibility(View.GONE);
        }
        else {
            colorPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the superclass views first, then this class's fields.
     */
    @Override
    protected void bindAllViews() {
        super.bindAllViews();

        bindViews();
    }

    @Override
    protected void initHooks() {
        super.initHooks();
        showBottomPanel();
    }

    /**
     * Gives each menu id one pick listener. The ids must match those passed to showPropertyMenu in
     * onClick and the click hooks.
     */
    protected void registerEffectCallbacks() {
        activity.setMenuAdapter((byte) 10, inEffectListener);
        activity.setMenuAdapter((byte) 11, inSpeedListener);
        activity.setMenuAdapter((byte) 14, directionListener);
        activity.setMenuAdapter((byte) 12, outEffectListener);
        activity.setMenuAdapter((byte) 13, outSpeedListener);
    }

    /**
     * Public entry point that resyncs the entry, exit and colour sections from the model.
     */
    public void refreshAllViews() {
        updateInViews();
        updateOutViews();
        updateColorEffectView();
    }

    /**
     * Menu rows open the activity's pickers. The dynamic background row launches ImageGridActivity
     * with request code 7 and a map of folder, current selection, static flag, speed and colour
     * type; onActivityResult reads the reply.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.layout_in_effect:
                onInEffectClick();
                break;
            case R.id.layout_direction:
                onDirectionClick();
                break;
            case R.id.layout_in_speed:
                activity.showPropertyMenu((byte) 11);
                break;
            case R.id.layout_dynamic_background: {
                HashMap<String, Object> con = new HashMap<String, Object>();

                con.put("folder", "coloreffect");

                String colorEffectContent = "";
                // The current content comes from the model that matches partition type 1, 2 or 5;
                // any other type sends an empty selection.
                if (controller.getSelectedPartition().getPartitionModel().getPartitionType() == 1) {
                    colorEffectContent = ((SubtitleElement) controller.getSelectedPartition()).getSubtitle().getColorEffectContent();
                } else if (controller.getSelectedPartition().getPartitionModel().getPartitionType() == 2) {
                    colorEffectContent = ((TextDrawable) controller.getSelectedPartition()).getTextModel().getColorEffectContent();
                } else if (controller.getSelectedPartition().getPartitionModel().getPartitionType() == 5) {
                    colorEffectContent = ((CoolPartitionView) controller.getSelected()).getCoolModel().getColorEffectContent();
                }

                con.put("select", colorEffectContent);
                con.put("isStatic", ((EffectItem) controller.getSelectedPartition()).getEffect().getColorEffectStatic());
                con.put("speed", (int)((EffectItem) controller.getSelectedPartition()).getEffect().getColorEffectSpeed());
                con.put("colorType", ((EffectItem) controller.getSelectedPartition()).getEffect().getColorType());

                Intent intent = new Intent();
                intent.setClass(getActivity(), ImageGridActivity.class);
                intent.putExtra("map", con);
                startActivityForResult(intent, 7);
                break;
            }
            case R.id.layout_out_effect:
                activity.showPropertyMenu((byte) 12);
                break;
            case R.id.layout_out_speed:
                activity.showPropertyMenu((byte) 13);
                break;
        }
    }

    /**
     * Shows an image in place of the entry-effect name; updateInViews undoes this on the next
     * refresh.
     */
    protected void setPreviewBitmap(Bitmap bitmap) {
        inEffectText.setText("");

        effectPreview.setImageBitmap(bitmap);
    }

    /**
     * Fetches weather for a city and flattens it into one string. It returns an empty string when
     * resultcode is not 200 or error_code is not 0. It also returns one when any step throws
     * before the final loop, because the catch swallows the exception and text is only appended in
     * that loop. org.json getString throws on a missing key, so one missing field empties the
     * whole result.
     */
    protected String fetchWeatherText(String cityName) {
        String weatherStr = "";
        try {
            // The city is URL-encoded and appended as the last query parameter.
            // HttpTextClient.fetch receives the raw city, the full URL and the context.
            String encodeCity = URLEncoder.encode(cityName, "utf-8");
            String urlString = "https://weather.example:18935/api/getWeather?userID=YOUR_USER_ID&apiKey=YOUR_API_KEY&cityName=" +
                    encodeCity;

            String resultString = HttpTextClient.fetch(cityName, urlString, getContext());
            if(resultString == "")
                return "";

            Gson parser = new Gson();
            // The reply is an envelope whose content field holds the real JSON as a string, which
            // org.json then parses again.
            ApiResult apiResult = parser.fromJson(resultString,ApiResult.class);
            if(apiResult.getContent() == "")
                return "";

            JSONObject jsonObject = new JSONObject(apiResult.getContent());
            String resCodeStr = jsonObject.getString("resultcode");
            if(resCodeStr == null || !resCodeStr.equals("200"))
                return "";

            String errorCodeStr = jsonObject.getString("error_code");
            if(errorCodeStr == null || !errorCodeStr.equals("0"))
                return "";

            // 键为各项信息在最终文本中的序号
            Map<String, String> resMap = new HashMap<String,String>();
            // The country code CN selects simplified-script labels; every other locale gets
            // traditional-script labels.
            Locale locale = LocaleHelper.getInstance().getLocale();
            String country = locale.getCountry();

            String resultStr = jsonObject.getString("result");
            JSONObject jsonObject2 = new JSONObject(resultStr);

            // result.sk supplies keys 7, 6 and 46, result.today supplies keys 0 and 8 to 15, and
            // result.future fills the per-day keys.
            String skStr = jsonObject2.getString("sk");
            JSONObject jsonObject3 = new JSONObject(skStr);

            String windStrenStr = jsonObject3.getString("wind_strength");
            // Each field is added only when it is present, not blank and not the text "null".
            if(windStrenStr != null && !windStrenStr.equals("") && !windStrenStr.equals("null") && windStrenStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("7", "当前风速" + ":" + windStrenStr + ";");
                }
                else {
                    resMap.put("7", "當前風速" + ":" + windStrenStr + ";");
                }
            }

            String humiStr = jsonObject3.getString("humidity");
            if(humiStr != null && !humiStr.equals("") && !humiStr.equals("null") && humiStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("6", "湿度" + ":" + humiStr + ";");
                }
                else {
                    resMap.put("6", "濕度" + ":" + humiStr + ";");
                }
            }

            String timeStr = jsonObject3.getString("time");
            if(timeStr != null && !timeStr.equals("") && !timeStr.equals("null") && timeStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("46", "发布时间" + ":" + timeStr + "。");
                }
                else {
                    resMap.put("46", "發佈時間" + ":" + timeStr + "。");
                }
            }

            String todayStr = jsonObject2.getString("today");
            JSONObject jsonObject4 = new JSONObject(todayStr);

            String cityStr = jsonObject4.getString("city");
            if(cityStr != null && !cityStr.equals("") && !cityStr.equals("null") && cityStr.trim().length() != 0) {
                // The city entry ends with a colon rather than a semicolon, so it reads as a
                // heading for the entries that follow it.
                resMap.put("0", cityStr + ":");
            }

            String body = jsonObject4.getString("dressing_index");
            if(body != null && !body.equals("") && !body.equals("null") && body.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("8", "体感" + ":" + body + ";");
                }
                else {
                    resMap.put("8", "體感" + ":" + body + ";");
                }
            }

            String todayAdviceStr = jsonObject4.getString("dressing_advice");
            if(todayAdviceStr != null && !todayAdviceStr.equals("") && !todayAdviceStr.equals("null") && todayAdviceStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    // Unlike its neighbours, the dressing advice at key 9 gets no trailing
                    // separator.
                    resMap.put("9", "穿衣建议" + ":" + todayAdviceStr);
                }
                else {
                    resMap.put("9", "穿衣建議" + ":" + todayAdviceStr);
                }
            }

            String uvindexStr = jsonObject4.getString("uv_index");
            if(uvindexStr != null && !uvindexStr.equals("") && !uvindexStr.equals("null") && uvindexStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("10", "紫外线" + ":" + uvindexStr + ";");
                }
                else {
                    resMap.put("10", "紫外線" + ":" + uvindexStr + ";");
                }
            }

            String comfortStr = jsonObject4.getString("comfort_index");
            if(comfortStr != null && !comfortStr.equals("") && !comfortStr.equals("null") && comfortStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("11", "舒适度" + ":" + comfortStr + ";");
                }
                else {
                    resMap.put("11", "舒適度" + ":" + comfortStr + ";");
                }
            }

            String washStr = jsonObject4.getString("wash_index");
            if(washStr != null && !washStr.equals("") && !washStr.equals("null") && washStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("12", "洗车建议" + ":" + washStr + ";");
                }
                else {
                    resMap.put("12", "洗車建議" + ":" + washStr + ";");
                }
            }

            String travelStr = jsonObject4.getString("travel_index");
            if(travelStr != null && !travelStr.equals("") && !travelStr.equals("null") && travelStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("13", "旅行建议" + ":" + travelStr + ";");
                }
                else {
                    resMap.put("13", "旅行建議" + ":" + travelStr + ";");
                }
            }

            String exerciseStr = jsonObject4.getString("exercise_index");
            if(exerciseStr != null && !exerciseStr.equals("") && !exerciseStr.equals("null") && exerciseStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("14", "锻炼建议" + ":" + exerciseStr + ";");
                }
                else {
                    resMap.put("14", "鍛煉建議" + ":" + exerciseStr + ";");
                }
            }

            String dryingStr = jsonObject4.getString("drying_index");
            if(dryingStr != null && !dryingStr.equals("") && !dryingStr.equals("null") && dryingStr.trim().length() != 0) {
                if(country.equals("CN")) {
                    resMap.put("15", "晾晒建议" + ":" + dryingStr + ";");
                }
                else {
                    resMap.put("15", "晾曬建議" + ":" + dryingStr + ";");
                }
            }

            // Each day k fills five consecutive keys in the order date, week, weather,
            // temperature, wind. Day 0 uses keys 1 to 5, day 1 uses 16 to 20, and day k from 2 on
            // starts at 16 + (k - 1) * 5. So day 2 gets 21 to 25 and day 6 gets 41 to 45; the k ==
            // 1 branches give the same keys as the general formula.
            JSONArray jsonArray = jsonObject2.getJSONArray("future");
            for(int k = 0; k < jsonArray.length(); k++){
                JSONObject jsonObject5 = jsonArray.getJSONObject(k);

                String tempString = jsonObject5.getString("temperature");
                if(tempString != null && !tempString.equals("") && !tempString.equals("null") && tempString.trim().length() != 0) {
                    int index = 0;
                    if(k == 0) {
                        index = 4;
                    }
                    else if(k == 1) {
                        index = 19;
                    }
                    else {
                        index = 19+(k-1)*5;
                    }
                    if(country.equals("CN")) {
                        resMap.put(index + "", "气温" + ":" + tempString + ";");
                    }
                    else {
                        resMap.put(index + "", "氣溫" + ":" + tempString + ";");
                    }
                }

                String tianqiString = jsonObject5.getString("weather");
                if(tianqiString != null && !tianqiString.equals("") && !tianqiString.equals("null") && tianqiString.trim().length() != 0) {
                    int index = 0;
                    if (k == 0) {
                        index = 3;
                    } else if (k == 1) {
                        index = 18;
                    } else {
                        index = 18 + (k - 1) * 5;
                    }
                    resMap.put(index + "", tianqiString + ";");
                }

                String windStrString = jsonObject5.getString("wind");
                if(windStrString != null && !windStrString.equals("") && !windStrString.equals("null") && windStrString.trim().length() != 0) {
                    int index = 0;
                    if (k == 0) {
                        index = 5;
                    } else if (k == 1) {
                        index = 20;
                    } else {
                        index = 20 + (k - 1) * 5;
                    }
                    if(country.equals("CN")) {
                        resMap.put(index + "", "风向" + ":" + windStrString + ";");
                    }
                    else {
                        resMap.put(index + "", "風向" + ":" + windStrString + ";");
                    }
                }

                String weekStr = jsonObject5.getString("week");
                if(weekStr != null && !weekStr.equals("") && !weekStr.equals("null") && weekStr.trim().length() != 0) {
                    int index = 0;
                    if (k == 0) {
                        index = 2;
                    } else if (k == 1) {
                        index = 17;
                    } else {
                        index = 17 + (k - 1) * 5;
                    }
                    resMap.put(index + "", weekStr + ";");
                }

                String dateStr = jsonObject5.getString("date");
                if(dateStr != null && !dateStr.equals("") && !dateStr.equals("null") && dateStr.trim().length() != 0) {
                    int index = 0;
                    if (k == 0) {
                        index = 1;
                    } else if (k == 1) {
                        index = 16;
                    } else {
                        index = 16 + (k - 1) * 5;
                    }

                    // The date is converted from the yyyyMMdd pattern to a year-month-day pattern
                    // with Chinese unit characters before being labelled.
                    String dateStr2 = DateUtils.reformat(dateStr, "yyyyMMdd", "yyyy年MM月dd日");
                    resMap.put(index + "", "日期" + ":" + dateStr2 + ";");
                }
            }

            // Keys 0 to 46 are joined in numeric order. String.valueOf turns a missing key into
            // "null", which the test skips, and keys above 46 are never read.
            for(int k = 0; k < 47; k++) {
                String temp = String.valueOf(resMap.get(k+""));
                if(!(temp.equals("")) && !(temp.equals("null")) && !(temp.trim().length() == 0)) {
                    weatherStr += (temp);
                }
            }
        } catch (Exception e) {
        }

        return weatherStr;
    }
}
