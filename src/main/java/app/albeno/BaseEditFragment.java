/*
 * Binds the effect settings area of the program editor to the selected element's EffectModel:
 * entrance effect, speed and hold time, optional exit effect, subtitle word direction, and the
 * color effect chosen in a separate image grid screen. The lifecycle overrides each call the
 * superclass first, then bindViews fills the view fields, setupListeners wires clicks and the
 * hold-time watcher, and initState fills every widget from the model and registers the pickers for
 * activity panels 10 to 14. A click opens one of those panels, and the matching picker writes the
 * chosen value to the model and asks the element to refresh at level 1, 3 or 35. Effect indices
 * are stored in the partition's orientation: they are shown through rotateOrientationLeft and
 * written back through rotateOrientationRight. The inherited suppressEvents flag is shared by
 * every listener, so code that sets widgets itself can keep them from writing back to the model.
 */
package app.albeno;

import app.core.ProgramSettings;
import app.display.CoolPartitionView;
import app.display.EffectItem;
import app.display.SubtitleElement;
import app.display.TextDrawable;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.BitmapUtils;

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
import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.SubtitleModel;
import com.fk189.fkshow.view.user.ImagePicker.ImageGridActivity;
import com.fk189.fkshow.view.user.SwitchView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base host for the program edit page.
 */
public abstract class BaseEditFragment extends ProgramEditorFragment {

    // Panels
    private LinearLayout panelLayout;

    // Core effect views
    private RelativeLayout inEffectLayout;
    /**
     * These rows are click targets only; onClick maps each one's view id to the activity panel it
     * opens.
     */
    private RelativeLayout inSpeedLayout;
    private RelativeLayout outEffectLayout;
    private RelativeLayout outSpeedLayout;

    /**
     * Starts hidden on each refresh and is shown only for subtitle partitions (type 1) whose
     * displayed entrance effect is 2, 3, 6 or 7 for horizontal text, or 4, 5, 8 or 9 for vertical
     * text.
     */
    private LinearLayout directionRow;

    private RelativeLayout directionLayout;
    private TextView inEffectText;
    private TextView inSpeedText;
    /**
     * Shows the hold time in seconds with up to two decimals, while the model keeps it in
     * milliseconds; the watcher in bindListeners converts between the two.
     */
    private EditText inStopEdit;
    private TextView directionText;

    private TextView outEffectText;
    private TextView outSpeedText;

    /**
     * Disabled, with the model's out flag forced to false, whenever the displayed entrance effect
     * is 2 to 5.
     */
    private SwitchView outFlagSwitch;

    /**
     * Visible only while the model's out flag is true; refreshOutEffect keeps it in step with the
     * switch.
     */
    private LinearLayout outDetailLayout;

    // Color effect views
    private LinearLayout colorEffectLayout;

    /**
     * May be null, so bindListeners and the color effect methods check for null before using it or
     * colorEffectLayout.
     */
    private LinearLayout colorEffectPickLayout;
    private TextView colorEffectText;
    private ImageView colorEffectImage;

    // Extra features
    private LinearLayout extraLayout;

    /**
     * Cleared by refreshInEffect and filled by setBackgroundBitmap, which also blanks the entrance
     * effect text.
     */
    private ImageView backgroundImage2;

    /**
     * Out flag switch listener.
     */
    protected SwitchView.CheckedChangeListener outFlagListener = new SwitchView.CheckedChangeListener() {
        // Stores the new flag and then calls refreshOutEffect, so the exit detail rows appear or
        // hide and their pickers are preselected before the element redraws at level 1.
        @Override
        public void onCheckedChanged(boolean checked) {
            // suppressEvents is raised while code changes widgets itself, so this listener does
            // not echo those changes back into the model.
            if (suppressEvents) {
                return;
            }
            ((EffectItem) controller.getElement()).getEffect().setOutFlag(checked);
            refreshOutEffect();
            controller.getElement().refresh(1);
        }
    };

    /**
     * Initialize all view references.
     */
    private void initViews() {
        // Every later method reads these fields, so bindViews must run before listeners are
        // attached or any refresh happens. Only the color effect views are null-checked
        // afterwards.
        panelLayout = (LinearLayout) rootView.findViewById(R.id.panel_layout);

        inEffectLayout = (RelativeLayout) rootView.findViewById(R.id.in_effect_layout);
        inSpeedLayout = (RelativeLayout) rootView.findViewById(R.id.in_speed_layout);
        outEffectLayout = (RelativeLayout) rootView.findViewById(R.id.out_effect_layout);
        outSpeedLayout = (RelativeLayout) rootView.findViewById(R.id.out_speed_layout);

        directionRow = (LinearLayout) rootView.findViewById(R.id.guide_direction_row);

        directionLayout = (RelativeLayout) rootView.findViewById(R.id.direction_layout);
        inEffectText = (TextView) rootView.findViewById(R.id.in_effect_text);
        inSpeedText = (TextView) rootView.findViewById(R.id.in_speed_text);
        inStopEdit = (EditText) rootView.findViewById(R.id.in_stop_edit);
        directionText = (TextView) rootView.findViewById(R.id.direction_text);

        outEffectText = (TextView) rootView.findViewById(R.id.out_effect_text);
        outSpeedText = (TextView) rootView.findViewById(R.id.out_speed_text);
        outFlagSwitch = (SwitchView) rootView.findViewById(R.id.out_flag_switch);
        outDetailLayout = (LinearLayout) rootView.findViewById(R.id.out_detail_layout);

        colorEffectLayout = (LinearLayout) rootView.findViewById(R.id.color_effect_layout);
        colorEffectPickLayout = (LinearLayout) rootView.findViewById(R.id.color_effect_pick_layout);
        colorEffectText = (TextView) rootView.findViewById(R.id.color_effect_text);
        colorEffectImage = (ImageView) rootView.findViewById(R.id.color_effect_image);

        backgroundImage2 = (ImageView) rootView.findViewById(R.id.other_background_image);
    }

    /**
     * Attach click listeners and switch listener.
     */
    private void bindListeners() {
        // The fragment is the single click listener, and onClick tells the views apart by their
        // ids.
        inEffectLayout.setOnClickListener(this);
        inSpeedLayout.setOnClickListener(this);
        directionLayout.setOnClickListener(this);
        outEffectLayout.setOnClickListener(this);
        outSpeedLayout.setOnClickListener(this);
        outFlagSwitch.setOnCheckedChangeListener(outFlagListener);

        if (colorEffectPickLayout != null) {
            colorEffectPickLayout.setOnClickListener(this);
        }

        // Only afterTextChanged acts; the other two callbacks just return.
        inStopEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
                if (suppressEvents) {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                if (suppressEvents) {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressEvents) {
                    return;
                }
                // Edits that arrive while the fragment is not attached to an activity are ignored.
                if (!isAdded()) {
                    return;
                }

                // Keeps the text within two integer digits before a point and two decimals after
                // it. For example, typing a third decimal in "12.345" deletes the character at
                // pointIndex + 3, giving "12.34". Editing the Editable here runs this watcher
                // again, so each trim returns at once and the trimmed text is handled on that
                // second pass.
                String text = s.toString();
                int pointIndex = text.indexOf(".");
                if (pointIndex >= 0) {
                    if (pointIndex >= 3) {
                        s.delete(text.length() - 1, text.length());
                        return;
                    }
                    int decimalCount = text.length() - pointIndex - 1;
                    if (decimalCount > 2) {
                        s.delete(pointIndex + 3, pointIndex + 4);
                        return;
                    }
                } else {
                    // Without a point, more than three digits drops the last one typed. Empty text
                    // returns before parsing, so the model keeps its old value.
                    if (text.length() > 3) {
                        s.delete(text.length() - 1, text.length());
                        return;
                    }

                    if (s.toString().equals("")) {
                        return;
                    }

                    // Above 100 seconds the value is clamped. For example, "150" becomes "100" and
                    // 100000 ms are stored. suppressEvents stays raised during setText, so the
                    // nested watcher call returns at once, and the cursor is moved to the end of
                    // the new text.
                    if (Integer.parseInt(s.toString()) > 100) {
                        suppressEvents = true;
                        inStopEdit.setText("100");
                        inStopEdit.setSelection(inStopEdit.getText().length());
                        ((EffectItem) controller.getElement()).getEffect().setInStopValue(100000);
                        suppressEvents = false;

                        controller.getElement().refresh(1);
                        return;
                    }
                }

                String value = s.toString();
                // A lone point is treated as zero seconds.
                if (value.equals(".")) {
                    value = "0";
                }

                // Seconds are scaled to milliseconds: "2.5" gives 2500. That value is compared
                // with the stored one, and the model is written and refreshed only when they
                // differ.
                float newSec = Float.parseFloat(value);
                float oldSec = (float) ((EffectItem) controller.getElement()).getEffect().getInStopValue();
                newSec = newSec * 1000F;
                if (oldSec != newSec) {
                    ((EffectItem) controller.getElement()).getEffect().setInStopValue((int) newSec);
                    controller.getElement().refresh(1);
                }
            }
        });
    }

    /**
     * Update in-effect UI from model.
     */
    private void refreshInEffect() {
        // The stored index is rotated left by the partition orientation to get the index shown in
        // panel 10. That value preselects the panel and supplies the label text.
        EffectModel effect = ((EffectItem) controller.getElement()).getEffect();

        byte inEffect = effect.getInEffectsIndex();
        byte inEffectL = ((EffectItem) controller.getElement()).rotateOrientationLeft(
                controller.getSelected().getPartitionModel().getOrientationT(), inEffect
        );
        activity.setPanelValue((byte) 10, inEffectL);

        ListItem inEffectItem = activity.getPanelItem((byte) 10, inEffectL);
        backgroundImage2.setImageBitmap(null);
        inEffectText.setText(inEffectItem.text);

        // Speed is stored 1-based while panel 11 is 0-based: a stored 3 selects position 2. If no
        // item exists at that position, the label falls back to "2".
        byte inSpeed = effect.getInSpeedValue();
        activity.setPanelValue((byte) 11, inSpeed - 1);
        ListItem inSpeedItem = activity.getPanelItem((byte) 11, inSpeed - 1);
        if (inSpeedItem == null) {
            inSpeedText.setText("2");
        } else {
            inSpeedText.setText(inSpeedItem.text);
        }

        // Starts hidden and is shown only for subtitle partitions, using the same effect sets as
        // updateWordDirection. Position 0 of panel 14 means right-to-left (word direction true),
        // and position 1 means left-to-right.
        directionRow.setVisibility(View.GONE);
        byte pType = controller.getSelected().getPartitionModel().getPartitionType();
        if (pType == 1) {
            SubtitleElement e = (SubtitleElement) controller.getElement();
            if (e.getSubtitle().getIsHorizontalText()) {
                if (inEffectL == 2 || inEffectL == 3 || inEffectL == 6 || inEffectL == 7) {
                    directionRow.setVisibility(View.VISIBLE);
                    if (e.getSubtitle().getWordDirection()) {
                        activity.setPanelValue((byte) 14, 0);
                        directionText.setText(getString(R.string.guide_direction_right_to_left));
                    } else {
                        activity.setPanelValue((byte) 14, 1);
                        directionText.setText(getString(R.string.guide_direction_left_to_right));
                    }
                }
            } else {
                if (inEffectL == 4 || inEffectL == 5 || inEffectL == 8 || inEffectL == 9) {
                    directionRow.setVisibility(View.VISIBLE);
                    if (e.getSubtitle().getWordDirection()) {
                        activity.setPanelValue((byte) 14, 0);
                        directionText.setText(getString(R.string.guide_direction_right_to_left));
                    } else {
                        activity.setPanelValue((byte) 14, 1);
                        directionText.setText(getString(R.string.guide_direction_left_to_right));
                    }
                }
            }
        }

        int inStopSpeed = effect.getInStopValue();

        // Displayed effects 2 to 5 lock the exit switch and clear the out flag in the model.
        // refreshAll calls refreshOutEffect after this method, so the exit rows then show as off.
        if (inEffectL >= 2 && inEffectL <= 5) {
            outFlagSwitch.setEnabled(false);
            effect.setOutFlag(false);
        } else {
            outFlagSwitch.setEnabled(true);
        }

        // Splits milliseconds into seconds and hundredths: 2500 gives sec 2 and ms 50, shown as
        // "2.50". Remainders under 10 ms are dropped, so 1005 shows "1.00". Setting the text
        // passes through the watcher, which parses it back; 2500 round-trips unchanged, so no
        // refresh follows.
        int sec = inStopSpeed / 1000;
        int ms = (inStopSpeed % 1000) / 10;
        String msm = String.format(Locale.US, "%02d", ms);
        inStopEdit.setText(sec + "." + msm);
    }

    /**
     * Refresh handler for picker: in-effect.
     */
    private SelectPopup.OnItemPickListener inEffectPicker = new SelectPopup.OnItemPickListener() {
        // position is the displayed index. It is compared with the stored index rotated left, and
        // only a real change is rotated right and stored.
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            inEffectText.setText(item.text);

            byte inEffect = (byte) position;
            byte oldE = ((EffectItem) controller.getElement()).getEffect().getInEffectsIndex();
            oldE = ((EffectItem) controller.getElement()).rotateOrientationLeft(
                    controller.getSelected().getPartitionModel().getOrientationT(), oldE
            );
            if (oldE == inEffect) {
                return;
            }

            inEffect = ((EffectItem) controller.getElement())
                    .rotateOrientationRight(controller.getSelected().getPartitionModel().getOrientationT(), inEffect);
            ((EffectItem) controller.getElement()).getEffect().setInEffectsIndex(inEffect);

            // Switching into displayed effects 2 to 5 sets the hold time to "0.00" and turns the
            // exit off; any other effect sets "3.00". These setText calls run the watcher, which
            // stores 0 or 3000 ms and refreshes if that value changed.
            if ((byte) position >= 2 && (byte) position <= 5) {
                inStopEdit.setText("0.00");
                outFlagSwitch.setEnabled(false);
                ((EffectItem) controller.getElement()).getEffect().setOutFlag(false);
                refreshOutEffect();
            } else {
                inStopEdit.setText("3.00");
                outFlagSwitch.setEnabled(true);
            }

            // The direction row is hidden here and shown again only by updateRefreshMode, for
            // subtitle partitions. The refresh level depends on partition type: type 3 always uses
            // 1, type 2 goes through requestRefreshLevel, and type 1 goes through
            // updateRefreshMode. Other types get no refresh from this branch.
            directionRow.setVisibility(View.GONE);
            int p = controller.getSelected().getPartitionModel().getPartitionType();
            switch (p) {
                case 3:
                    controller.getElement().refresh(1);
                    break;
                case 2:
                    requestRefreshLevel(oldE, (byte) position);
                    break;
                case 1:
                    updateRefreshMode(oldE, (byte) position);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refresh handler for picker: in-speed.
     */
    private SelectPopup.OnItemPickListener inSpeedPicker = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            // The 0-based position is stored as a 1-based speed, and a refresh happens only if
            // that speed changed.
            inSpeedText.setText(item.text);

            byte inSpeed = ((EffectItem) controller.getElement()).getEffect().getInSpeedValue();
            if (inSpeed != position + 1) {
                ((EffectItem) controller.getElement()).getEffect().setInSpeedValue((byte) (position + 1));
                controller.getElement().refresh(1);
            }
        }
    };

    /**
     * Handler for picker: direction.
     */
    private SelectPopup.OnItemPickListener directionPicker = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            directionText.setText(item.text);

            // Position 0 gives right-to-left and position 1 gives left-to-right; any other
            // position keeps the default of true.
            boolean isRightToLeft = true;
            if (position == 0) { isRightToLeft = true; } else if (position == 1) { isRightToLeft = false; }

            // Only subtitle partitions store a word direction; for them the element redraws at
            // level 3.
            if (controller.getSelected().getPartitionModel().getPartitionType() == 1) {
                ((SubtitleElement) controller.getElement()).getSubtitle().setWordDirection(isRightToLeft);
                controller.getElement().refresh(3);
            }
        }
    };

    /**
     * Refresh handler for picker: out-effect.
     */
    private SelectPopup.OnItemPickListener outEffectPicker = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            outEffectText.setText(item.text);

            // Unlike the entrance picker, the stored value is not rotated back for comparison. The
            // picked position is rotated right and compared directly with the stored exit index.
            byte outEffect = (byte) position;

            byte newE = ((EffectItem) controller.getElement())
                    .rotateOrientationRight(controller.getSelected().getPartitionModel().getOrientationT(), outEffect);
            if (((EffectItem) controller.getElement()).getEffect().getOutEffectsIndex() != newE) {
                ((EffectItem) controller.getElement()).getEffect().setOutEffectsIndex(newE);
                controller.getElement().refresh(1);
            }
        }
    };

    /**
     * Refresh handler for picker: out-speed.
     */
    private SelectPopup.OnItemPickListener outSpeedPicker = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            outSpeedText.setText(item.text);

            // Exit speed uses the same 1-based storage as entrance speed: panel position 0 is
            // stored as 1.
            byte outSpeed = ((EffectItem) controller.getElement()).getEffect().getOutSpeedValue();
            if (outSpeed != position + 1) {
                ((EffectItem) controller.getElement()).getEffect().setOutSpeedValue((byte) (position + 1));
                controller.getElement().refresh(1);
            }
        }
    };

    /**
     * Register picker listeners on the activity.
     */
    protected void registerPickers2() {
        // Panel ids 10 to 14 are the same ids that onClick opens with attachPanel and that the
        // refresh methods preselect with setPanelValue.
        activity.setPanelListener((byte) 10, inEffectPicker);
        activity.setPanelListener((byte) 11, inSpeedPicker);
        activity.setPanelListener((byte) 14, directionPicker);
        activity.setPanelListener((byte) 12, outEffectPicker);
        activity.setPanelListener((byte) 13, outSpeedPicker);
    }

    /**
     * Update out-effect display from model.
     */
    private void refreshOutEffect() {
        // The exit section is filled the same way as the entrance section: the index is rotated
        // left for panel 12, and the speed is shifted to 0-based for panel 13, with the same "2"
        // fallback.
        EffectModel effect = ((EffectItem) controller.getElement()).getEffect();

        if (effect.getOutFlag()) {
            outFlagSwitch.setChecked(true);
            outDetailLayout.setVisibility(View.VISIBLE);

            byte outEffect = effect.getOutEffectsIndex();
            byte outEffectL = ((EffectItem) controller.getElement()).rotateOrientationLeft(
                    controller.getSelected().getPartitionModel().getOrientationT(), outEffect
            );

            activity.setPanelValue((byte) 12, outEffectL);
            ListItem outEffectItem = activity.getPanelItem((byte) 12, outEffectL);
            outEffectText.setText(outEffectItem.text);

            byte outSpeed = effect.getOutSpeedValue();
            activity.setPanelValue((byte) 13, outSpeed - 1);
            ListItem outSpeedItem = activity.getPanelItem((byte) 13, outSpeed - 1);
            if (outSpeedItem == null) {
                outSpeedText.setText("2");
            } else {
                outSpeedText.setText(outSpeedItem.text);
            }
        } else {
            // When the flag is off, only the switch and the hidden detail rows are updated; the
            // exit panels keep whatever they last held.
            outFlagSwitch.setChecked(false);
            outDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show the panel wrapper.
     */
    protected void showPanel() {
        panelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reset color effect display to default state.
     */
    protected void resetColorEffect() {
        // Shows the static label and removes any preview image; the model is left unchanged.
        colorEffectText.setText(getString(R.string.color_effect_static));
        colorEffectImage.setImageBitmap(null);
    }

    /**
     * Update color effect visibility based on colorType.
     * Hidden if gray level is 0 or colorType is 1.
     */
    public void updateColorEffectVisibility() {
        if (colorEffectLayout == null) {
            return;
        }

        // The effect model is read through the PartitionModel type. The color row is hidden when
        // gray level is 0 or color type is 1, and shown otherwise.
        PartitionModel model = ((EffectItem) controller.getElement()).getEffect();
        if (model.getGrayLevel() == 0 || model.getColorType() == 1) {
            colorEffectLayout.setVisibility(View.GONE);
        } else {
            colorEffectLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show extra features.
     */
    protected void showExtra() {
        setExtraVisible(true);
    }

    /**
     * Show/hide extra features section.
     */
    protected void setExtraVisible(boolean visible) {
        // The extra layout is looked up on every call rather than in initViews.
        extraLayout = (LinearLayout) rootView.findViewById(R.id.extra_layout);
        if (visible) {
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Determine refresh level after effect change.
     */
    protected void updateRefreshMode(byte oldEffect, byte newEffect) {
        // The word direction is saved before updateWordDirection recomputes it, so a flip can
        // still trigger a stronger refresh further down.
        SubtitleModel model = (SubtitleModel) controller.getSelected().getPartitionModel();
        boolean wsp = model.getWordDirection();
        updateWordDirection(model, newEffect);

        // For font types 1 and 3, any change of effect refreshes at level 3, or 35 when the color
        // effect is static. Other font types fall through to the checks below.
        if (model.getFontT() != 1 && model.getFontT() != 3) {
            // handled by the checks below
        } else {
            if (oldEffect != newEffect) {
                int level = 3;
                if (model.getColorEffectStatic()) {
                    level = 35;
                }
                controller.getElement().refresh(level);

                return;
            }
        }

        // A redraw at level 3 or 35 is needed only when the effect moves into or out of 3 or 2 for
        // horizontal text, or 5 or 4 for vertical text. For example, horizontal text going from 6
        // to 2 enters 2 and gets level 3 (35 if static), while 6 to 7 falls through.
        if (model.getIsHorizontalText()) {
            if ((oldEffect == 3 && newEffect != 3) || (oldEffect != 3 && newEffect == 3)) {
                int level = 3;
                if (model.getColorEffectStatic()) {
                    level = 35;
                }
                controller.getElement().refresh(level);
                return;
            }

            if ((oldEffect == 2 && newEffect != 2) || (oldEffect != 2 && newEffect == 2)) {
                int level = 3;
                if (model.getColorEffectStatic()) {
                    level = 35;
                }
                controller.getElement().refresh(level);
                return;
            }
        } else {
            if ((oldEffect == 5 && newEffect != 5) || (oldEffect != 5 && newEffect == 5)) {
                int level = 3;
                if (model.getColorEffectStatic()) {
                    level = 35;
                }
                controller.getElement().refresh(level);
                return;
            }

            if ((oldEffect == 4 && newEffect != 4) || (oldEffect != 4 && newEffect == 4)) {
                int level = 3;
                if (model.getColorEffectStatic()) {
                    level = 35;
                }
                controller.getElement().refresh(level);
                return;
            }
        }

        // If none of the effect transitions above matched but the recomputed word direction
        // flipped, the same stronger refresh applies; otherwise level 1 is enough.
        if (wsp != model.getWordDirection()) {
            int level = 3;
            if (model.getColorEffectStatic()) {
                level = 35;
            }
            controller.getElement().refresh(level);
            return;
        }

        controller.getElement().refresh(1);
    }

    /**
     * Update word direction based on effect changes.
     */
    protected void updateWordDirection(SubtitleModel model, byte newEffect) {
        // Starts from right-to-left (true). Font types outside 0 to 3 always keep it.
        model.setWordDirection(true);

        // With mirroring on, font types 1 and 2 turn left-to-right on effects 3 or 7 (horizontal)
        // or 5 or 9 (vertical), and types 0 and 3 on effects 2 or 6 (horizontal) or 4 or 8
        // (vertical).
        if (model.getMirrorFlag()) {
            switch (model.getFontT()) {
                case 1:
                case 2:
                    if (model.getIsHorizontalText()) {
                        if (newEffect == 3 || newEffect == 7) {
                            model.setWordDirection(false);
                        }
                    } else {
                        if (newEffect == 5 || newEffect == 9) {
                            model.setWordDirection(false);
                        }
                    }
                    break;
                case 0:
                case 3:
                    if (model.getIsHorizontalText()) {
                        if (newEffect == 2 || newEffect == 6) {
                            model.setWordDirection(false);
                        }
                    } else {
                        if (newEffect == 4 || newEffect == 8) {
                            model.setWordDirection(false);
                        }
                    }
                    break;
            }
        } else {
            // Without mirroring, font types 0 and 1 turn left-to-right on effects 3/7 (horizontal)
            // or 5/9 (vertical), and types 2 and 3 on 2/6 (horizontal) or 4/8 (vertical).
            // Mirroring swaps which font types go with which effects.
            switch (model.getFontT()) {
                case 1:
                case 0:
                    if (model.getIsHorizontalText()) {
                        if (newEffect == 3 || newEffect == 7) {
                            model.setWordDirection(false);
                        }
                    } else {
                        if (newEffect == 5 || newEffect == 9) {
                            model.setWordDirection(false);
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (model.getIsHorizontalText()) {
                        if (newEffect == 2 || newEffect == 6) {
                            model.setWordDirection(false);
                        }
                    } else {
                        if (newEffect == 4 || newEffect == 8) {
                            model.setWordDirection(false);
                        }
                    }
                    break;
            }
        }

        // Refill direction row based on new state
        directionRow.setVisibility(View.GONE);
        // Uses the same rules as refreshInEffect, but reads the subtitle model directly and
        // applies them to the newly picked effect.
        if (model.getIsHorizontalText()) {
            if (newEffect == 2 || newEffect == 3 || newEffect == 6 || newEffect == 7) {
                directionRow.setVisibility(View.VISIBLE);
                if (model.getWordDirection()) {
                    activity.setPanelValue((byte) 14, 0);
                    directionText.setText(getString(R.string.guide_direction_right_to_left));
                } else {
                    activity.setPanelValue((byte) 14, 1);
                    directionText.setText(getString(R.string.guide_direction_left_to_right));
                }
            }
        } else {
            if (newEffect == 4 || newEffect == 5 || newEffect == 8 || newEffect == 9) {
                directionRow.setVisibility(View.VISIBLE);
                if (model.getWordDirection()) {
                    activity.setPanelValue((byte) 14, 0);
                    directionText.setText(getString(R.string.guide_direction_right_to_left));
                } else {
                    activity.setPanelValue((byte) 14, 1);
                    directionText.setText(getString(R.string.guide_direction_left_to_right));
                }
            }
        }
    }

    /**
     * Called after color effects have been picked.
     */
    protected abstract void reloadModelData();

    /**
     * Request a refresh level, picking color-effect variant based on model.
     */
    private void requestRefreshLevel(byte oldEffect, byte newEffect) {
        // For partition type 2, any change into or out of effect 4 or 5 redraws at level 3, or 35
        // when the color effect is static. Every other change uses level 1.
        if (oldEffect == 4 || oldEffect == 5 || newEffect == 4 || newEffect == 5) {
            int level = 3;
            if (((EffectItem) controller.getElement()).getEffect().getColorEffectStatic()) {
                level = 35;
            }
            controller.getElement().refresh(level);
        } else {
            controller.getElement().refresh(1);
        }
    }

    /**
     * Click handler for in-effect layout.
     * Opens the in-effect picker panel.
     */
    protected void onInEffectClick() {
        // Opens panel 10, whose picks go to inEffectPicker once registerPickers2 has run.
        activity.attachPanel((byte) 10);
    }

    /**
     * Click handler for direction layout.
     * Opens the direction picker panel.
     */
    protected void onDirectionClick() {
        // Opens panel 14, whose picks go to directionPicker.
        activity.attachPanel((byte) 14);
    }

    /**
     * Look up the view references.
     */
    @Override
    protected void bindViews() {
        // The superclass runs first, then this class looks up its own views.
        super.bindViews();
        initViews();
    }

    /**
     * Show the extra features section.
     */
    @Override
    protected void showDefaultViews() {
        super.showDefaultViews();
        // Always shows the extra features section after the superclass defaults.
        showExtra();
    }

    /**
     * Initialize activity panels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The activity's panels are prepared on each view creation, before initState registers
        // pickers on them.
        activity.ensurePanels();
        return view;
    }

    /**
     * Attach click and text listeners.
     */
    @Override
    protected void setupListeners() {
        super.setupListeners();
        // Runs after bindViews has filled the fields, since bindListeners uses them without null
        // checks apart from the color pick row.
        bindListeners();
    }

    /**
     * Handle click events for effect-related views.
     */
    @Override
    public void onClick(View v) {
        // The superclass handles its own ids first. Ids not listed below fall through the switch
        // with no action.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.in_effect_layout:
                onInEffectClick();
                break;
            case R.id.in_speed_layout:
                activity.attachPanel((byte) 11);
                break;
            case R.id.direction_layout:
                onDirectionClick();
                break;
            case R.id.out_effect_layout:
                activity.attachPanel((byte) 12);
                break;
            case R.id.out_speed_layout:
                activity.attachPanel((byte) 13);
                break;
            case R.id.color_effect_pick_layout:
                // The current color effect content is looked up by partition type: a subtitle
                // element (1), a text drawable (2), or the selected cool partition view (5). Other
                // types send an empty selection. The static flag, speed and color type are sent as
                // well, and the result comes back under request code 7.
                Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("folder", "coloreffect");

                String select = "";
                if (controller.getSelected().getPartitionModel().getPartitionType() == 1) {
                    select = ((SubtitleElement) controller.getElement()).getSubtitle().getColorEffectContent();
                } else if (controller.getSelected().getPartitionModel().getPartitionType() == 2) {
                    select = ((TextDrawable) controller.getElement()).getTextModel().getColorEffectContent();
                } else if (controller.getSelected().getPartitionModel().getPartitionType() == 5) {
                    select = ((CoolPartitionView) controller.getSelected()).getCoolModel().getColorEffectContent();
                }
                extra.put("select", select);
                extra.put("isStatic", ((EffectItem) controller.getElement()).getEffect().getColorEffectStatic());
                extra.put("speed", (int) ((EffectItem) controller.getElement()).getEffect().getColorEffectSpeed());
                extra.put("colorType", ((EffectItem) controller.getElement()).getEffect().getColorType());

                Intent intent = new Intent();
                intent.setClass(getActivity(), ImageGridActivity.class);
                intent.putExtra("map", (HashMap<String, Object>) extra);
                startActivityForResult(intent, 7);
                break;
        }
    }

    /**
     * Apply view state and register pickers.
     */
    @Override
    public void initState() {
        // The order matters: visibility first, then all widgets are filled from the model, and
        // only then are the panel pickers registered.
        super.initState();
        updateColorEffectVisibility();
        refreshAll();
        registerPickers2();
    }

    /**
     * Refresh all effect-related UI elements.
     */
    protected void refreshAll() {
        // refreshInEffect must run before refreshOutEffect, because it can clear the out flag that
        // refreshOutEffect reads.
        refreshInEffect();
        refreshOutEffect();
        refreshColorEffect();
    }

    /**
     * Update color effect UI from model.
     */
    private void refreshColorEffect() {
        // Does nothing when the layout has no color effect row.
        if (colorEffectLayout == null) {
            return;
        }

        EffectModel model = ((EffectItem) controller.getElement()).getEffect();

        colorEffectText.setText("");
        colorEffectImage.setImageBitmap(null);

        // Content is a comma-separated list of names. Only the first is previewed, loaded as
        // "<name>.gif" from the coloreffect asset folder; empty content shows the static label.
        if (model.getColorEffectContent().isEmpty()) {
            colorEffectText.setText(getString(R.string.color_effect_static));
        } else {
            String content = model.getColorEffectContent();
            String names[] = content.split(",");

            Bitmap bm = BitmapUtils.loadAssetBitmap(getResources().getAssets(), "coloreffect", names[0] + ".gif");
            colorEffectImage.setImageBitmap(bm);
        }
    }

    /**
     * Set a custom background bitmap.
     */
    protected void setBackgroundBitmap(Bitmap bm) {
        // Blanks the entrance effect text so the bitmap shows in its place.
        inEffectText.setText("");
        backgroundImage2.setImageBitmap(bm);
    }

    /**
     * Handle color effect picker result (request code 7).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 7, from the color effect picker started in
        // onClick, are handled here.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode != 7) {
            return;
        }

        colorEffectText.setText("");
        colorEffectImage.setImageBitmap(null);

        // Missing extras default to static and speed 20. A changed speed is stored and refreshed
        // at once, separately from the content check at the end.
        boolean isStatic = data.getBooleanExtra("isStatic", true);
        int speed = data.getIntExtra("speed", 20);
        if (((EffectItem) controller.getElement()).getEffect().getColorEffectSpeed() != speed) {
            ((EffectItem) controller.getElement()).getEffect().setColorEffectSpeed((byte) speed);
            controller.getElement().refresh(1);
        }

        ArrayList<ProgramSettings> lib = (ArrayList<ProgramSettings>) data
                .getSerializableExtra("extra_result_items");

        String content = "";
        // With at least one item, resetSwitches and reloadModelData run before the content is
        // built. Each item's fontSize is joined with commas, so two items with 3 and 7 give "3,7".
        // The first item's fontName is opened as an asset path for the preview, and any failure
        // leaves the preview empty.
        if (lib.size() != 0) {
            resetSwitches();
            reloadModelData();

            for (int i = 0; i < lib.size(); i++) {
                if (i != 0) {
                    content += ",";
                }
                content += lib.get(i).fontSize;
            }

            AssetManager am = getResources().getAssets();
            try {
                InputStream in = am.open(lib.get(0).fontName);
                Bitmap bm;
                try {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                colorEffectImage.setImageBitmap(bm);
            } catch (Exception e) {
            }
        } else {
            // An empty result shows the static label and leaves content as "", so any stored
            // content is cleared by the check below.
            colorEffectText.setText(getString(R.string.color_effect_static));
        }

        // Content and static flag are written together, and the level 35 refresh happens only when
        // either one differs from the model.
        if (!((EffectItem) controller.getElement()).getEffect().getColorEffectContent().equals(content)
                || isStatic != ((EffectItem) controller.getElement()).getEffect().getColorEffectStatic()) {
            ((EffectItem) controller.getElement()).getEffect().setColorEffectStatic(isStatic);
            ((EffectItem) controller.getElement()).getEffect().setColorEffectContent(content);
            controller.getElement().refresh(35);
        }
    }
}
