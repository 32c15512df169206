/*
 * Edits the properties of one display partition in a program: its name, position and size, border,
 * plain background and animated ("cool") background, plus the cool background of the screen-level
 * partition. bindAllViews and registerAllListeners wire the views to anonymous listeners, and
 * refreshAll copies the selected partition's model into them once the host activity reports its
 * data loaded. User edits are written straight into the partition model and leave a numeric code
 * in changeType, or in secondaryChangeType for screen edits, which other code reads through the
 * getters. Choices made in the activity's property menus, which are addressed by byte id, come
 * back through the pick listeners registered in registerMenus. Two AsyncTasks show a wait dialog
 * while partitions are prepared, and picker results come back through onActivityResult.
 */
package com.fk189.fkshow.view.activity;

import app.db.DatabaseManager;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import app.display.ClockFaceView;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.CoolPartitionView;
import app.display.SubtitleElement;
import app.display.TextDrawable;
import app.core.ProgramSettings;
import listener.ColorPickListener;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.core.content.ContextCompat;

import com.fk189.fkshow.view.user.ColorPicker.ColorPicker;
import com.fk189.fkshow.view.user.ProgramView.ProgramView;
import com.fk189.fkshow.view.user.SwitchView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import com.fk189.fkshow.R;

public abstract class ProgramPropertyFragment
        extends app.base.BaseFragment
        implements View.OnClickListener, ColorPickListener {

    /**
     * Host activity, cached in onCreateView. It owns the property menus addressed by byte id, the
     * border animation item lists and the card type, all of which this fragment drives and reads.
     */
    protected ProgramActivity activity;
    protected View rootView;
    protected ProgramView programView;
    /**
     * Partition manager from the activity. getSelected is the partition whose properties are
     * edited, and getScreen is the screen-level partition that the secondary cool background
     * section edits.
     */
    protected PartitionManager controller;
    protected boolean suppressListeners = false;
    /**
     * Re-entrancy guard. It is set true while the fragment itself writes into fields, so each
     * listener that checks it ignores that programmatic change instead of parsing it again and
     * writing it back into the model.
     */
    protected boolean suppressUpdates = false;

    private LinearLayout tabLayoutFirst;
    private LinearLayout tabLayoutSecond;
    private LinearLayout tabLayoutThird;
    private LinearLayout tabLayoutFourth;
    private LinearLayout firstTabContent;
    private LinearLayout secondTabContent;
    private LinearLayout thirdTabContent;
    private LinearLayout fourthTabContent;
    protected EditText partitionNameEdit;
    private EditText xEdit;
    private EditText yEdit;
    private EditText widthEdit;
    private EditText heightEdit;

    private SwitchView borderSwitch;
    private LinearLayout borderLayout;
    private RelativeLayout singleBorderRelative;
    private ImageView singleBorderIcon;
    private ImageView doubleBorderIcon;
    private TextView singleBorderNameText;
    private ImageView singleBorderImage;
    private RelativeLayout colorRelative;
    private TextView colorView;
    private TextView doubleBorderNameText;
    private ImageView doubleBorderImage;
    private RelativeLayout doubleBorderRelative;
    private RelativeLayout effectsRelative;
    private TextView effectsText;
    private RelativeLayout speedRelative;
    private TextView speedText;

    private SwitchView backgroundSwitch;
    private LinearLayout backgroundLayout;
    private RelativeLayout backgroundEffectRelative;
    private TextView backgroundEffectText;
    private RelativeLayout backgroundImageRelative;
    private ImageView backgroundImageView;
    private TextView backgroundImageText;
    private RelativeLayout backgroundNumberRelative;
    private TextView backgroundNumberText;
    private RelativeLayout backgroundSpeedRelative;
    private TextView backgroundSpeedText;
    private RelativeLayout backgroundColorRelative;
    private TextView backgroundColorText;
    private LinearLayout secondarySection;
    private LinearLayout extendedSection;

    private SwitchView coolSwitch;
    private LinearLayout coolLayout;
    private RelativeLayout coolPickRelative;
    private ImageView coolPreviewImage;
    private TextView coolPreviewText;
    private RelativeLayout coolSpeedRelative;
    private TextView coolSpeedText;
    private EditText coolStayEdit;
    private TextView coolCountText;
    private TextView coolAddText;
    private TextView coolDeleteText;

    private TextView secondaryTitleText;
    private SwitchView secondaryCoolSwitch;
    private LinearLayout secondaryCoolLayout;
    private RelativeLayout secondaryPickRelative;
    private ImageView secondaryPreviewImage;
    private TextView secondaryPreviewText;
    private RelativeLayout secondarySpeedRelative;
    private TextView secondarySpeedText;
    private EditText secondaryStayEdit;
    private TextView secondaryCountText;
    private TextView secondaryAddText;
    private TextView secondaryRemoveText;

    /**
     * Non-null while the oversized-border confirmation is showing. Both border listeners return
     * early while it is set, so at most one dialog is open, and each of its buttons and its cancel
     * path clears it.
     */
    private ConfirmDialog pendingDialog = null;
    /**
     * Decides which speed the shared menu 8 writes to: 0 the plain background of the selected
     * partition, 1 its cool background, 2 the screen partition's cool background. The click that
     * opens menu 8 sets it just before showing the menu.
     */
    private int coolBackgroundMode = 0;
    /**
     * Change code for the selected partition. Each edit overwrites it, and other code reads it
     * through getChangeType or sets it through setChangeType. The numeric codes are stored and
     * passed on as they are.
     */
    protected int changeType = 0;
    /**
     * Selection captured by refreshAll. The name, position and size watchers act on this reference
     * and do nothing while it is null.
     */
    private PartitionRenderer currentPartition;
    private boolean pendingRefresh = false;
    /**
     * Holds the most recently started border wait task; each showBorderLoadingTask call replaces
     * it.
     */
    WaitForBordersTask loadTask = null;
    /**
     * Counterpart of changeType for edits to the screen partition's cool background, read through
     * getSecondaryChangeType.
     */
    protected int secondaryChangeType = 0;

    /**
     * Tab indices understood by highlightTab; onClick passes the literal values 0 to 3 in the same
     * order.
     */
    private final int tabIndexPrimary = 0;
    private final int tabIndexSecondary = 1;
    private final int tabIndexTertiary = 2;
    private final int tabIndexQuaternary = 3;

    /**
     * Switching on sets the border flag, loads a border bitmap if the partition has none, and
     * refreshes the border rows with fromAll false, which for a type 0 partition also starts the
     * border wait task. Switching off only hides the rows and clears the flag. Either way the code
     * is 547, or 513 for type 7 and for type 6, where the partition is a ClockFaceView whose text
     * is re-centred first.
     */
    private SwitchView.CheckedChangeListener borderSwitchListener =
            new SwitchView.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    if (suppressUpdates) return;
                    if (isChecked) {
                        borderLayout.setVisibility(View.VISIBLE);
                        controller.getSelected().getPartitionModel().setBorderFlag(true);
                        if (controller.getSelected().getBorderBitmap() == null) {
                            controller.getSelected().loadBorderBitmap();
                        }
                        refreshBorderViews(false);
                    } else {
                        borderLayout.setVisibility(View.GONE);
                        controller.getSelected().getPartitionModel().setBorderFlag(false);
                    }
                    changeType = 547;
                    if (controller.getSelected().getPartitionModel().getPartitionType() == 7) {
                        changeType = 513;
                    }
                    if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                        ClockFaceView clockFaceView = (ClockFaceView) controller.getSelected();
                        clockFaceView.centerText();
                        changeType = 513;
                    }
                }
            };

    private SelectPopup.OnItemPickListener singleBorderListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index2) {
                    if (suppressUpdates) return;
                    // Picking the single border that is already in use (border type 1 and the same
                    // index) changes nothing.
                    if (controller.getSelected().getPartitionModel().getBorderType() == 1 && (controller.getSelected().getPartitionModel().getBorderIndex() == index2)) {
                        return;
                    }
                    // The item text is a number, and twice that number has to fit inside the
                    // partition (see isWithinBounds). Example: text 8 on a partition 16 wide gives
                    // 16 >= 16, so the confirmation dialog opens instead of applying the border.
                    int countOfBorderAnimation = Integer.parseInt(item.text.toString());
                    if (isWithinBounds(countOfBorderAnimation) == false) {
                        if (pendingDialog != null) {
                            return;
                        }
                        pendingDialog = new ConfirmDialog(activity, activity.getString(R.string.pending_dialog_title), ConfirmDialog.TYPE_CONFIRM);
                        pendingDialog.show();
                        // Confirming falls back to the first single border: menu 0 is reselected
                        // at position 0, and that item is applied with index 0.
                        pendingDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                                activity.setMenuSelection((byte) 0, 0);
                                ListItem fistListItem = activity.getMenuItem((byte) 0, 0);
                                applySingleBorder(fistListItem, 0);
                            }
                        });
                        // Declining or cancelling only closes the dialog, and the previous border
                        // stays in place.
                        pendingDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                        });
                        pendingDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                            @Override
                            public void onCancel() {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                        });
                        return;
                    }
                    applySingleBorder(item, index2);
                }
            };

    private SelectPopup.OnItemPickListener doubleBorderListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index2) {
                    if (suppressUpdates) return;
                    // Same flow as the single-border listener, but for border type 2 and menu 2.
                    // Confirming an oversized pick applies the first double border instead.
                    if (controller.getSelected().getPartitionModel().getBorderType() == 2 && (controller.getSelected().getPartitionModel().getBorderIndex() == index2)) {
                        return;
                    }
                    int countOfBorderAnimation = Integer.parseInt(item.text.toString());
                    if (isWithinBounds(countOfBorderAnimation) == false) {
                        if (pendingDialog != null) {
                            return;
                        }
                        pendingDialog = new ConfirmDialog(activity, activity.getString(R.string.pending_dialog_title), ConfirmDialog.TYPE_CONFIRM);
                        pendingDialog.show();
                        pendingDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                                activity.setMenuSelection((byte) 2, 0);
                                ListItem fistListItem = activity.getMenuItem((byte) 2, 0);
                                applyDoubleBorder(fistListItem, 0);
                            }
                        });
                        pendingDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                        });
                        pendingDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                            @Override
                            public void onCancel() {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                        });
                        return;
                    }
                    applyDoubleBorder(item, index2);
                }
            };

    private SelectPopup.OnItemPickListener effectsListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index2) {
                    if (suppressUpdates) return;
                    // The picked label is mapped back to its position among the border animation
                    // string resources, so the stored index comes from the text rather than the
                    // menu position. A label that matches nothing stores 0.
                    int effectIndex = indexOfBorderAnimation(item.text.toString());
                    if (controller.getSelected().getPartitionModel().getBorderEffectsIndex() == effectIndex) {
                        return;
                    }
                    effectsText.setText(item.text.toString());
                    controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) effectIndex);
                    changeType = 1;
                }
            };

    private SelectPopup.OnItemPickListener speedListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index2) {
                    if (suppressUpdates) return;
                    // Border speed is stored one-based: menu position 0 is speed 1, position 4 is
                    // speed 5. Picking the current speed does nothing.
                    byte speedValue = controller.getSelected().getPartitionModel().getBorderSpeedValue();
                    if (speedValue == index2 + 1) {
                        return;
                    }
                    speedText.setText(item.text.toString());
                    controller.getSelected().getPartitionModel().setBorderSpeedValue((byte) (index2 + 1));
                    changeType = 1;
                }
            };

    private SwitchView.CheckedChangeListener backgroundSwitchListener =
            new SwitchView.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    if (suppressUpdates) return;
                    setBackgroundEnabled(isChecked);
                }
            };

    private SelectPopup.OnItemPickListener backgroundEffectListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index) {
                    if (suppressUpdates) return;
                    // Changing the effect also resets the background image to index 0 and shows
                    // the none label. onClick rebuilds the image menu from the effect index each
                    // time it opens.
                    int effectIndex = index;
                    if (controller.getSelected().getPartitionModel().getBackgroundEffectsIndex() == effectIndex) {
                        return;
                    }
                    backgroundEffectText.setText(item.text.toString());
                    controller.getSelected().getPartitionModel().setBackgroundEffectsIndex((byte) effectIndex);
                    controller.getSelected().getPartitionModel().setBackgroundImageIndex((byte) 0);
                    backgroundImageView.setImageDrawable(null);
                    backgroundImageText.setText(getString(R.string.background_image_none));
                    changeType = 1;
                }
            };

    private SelectPopup.OnItemPickListener backgroundImageListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index) {
                    if (suppressUpdates) return;
                    int oldIndex = controller.getSelected().getPartitionModel().getBackgroundImageIndex();
                    // The image is identified by item.group, not by its menu position. Group 0
                    // means no image, shown as the none label with an empty preview; any other
                    // group shows the item's icon and no text.
                    if (oldIndex == item.group) {
                        return;
                    }
                    if (item.group == 0) {
                        backgroundImageText.setText(getString(R.string.background_image_none));
                        backgroundImageView.setImageDrawable(null);
                    } else {
                        backgroundImageView.setImageDrawable(item.icon);
                        backgroundImageText.setText("");
                    }
                    controller.getSelected().getPartitionModel().setBackgroundImageIndex((byte) item.group);
                    changeType = 1;
                }
            };

    private SelectPopup.OnItemPickListener backgroundNumberListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index) {
                    if (suppressUpdates) return;
                    // Stores the menu position as it is (zero-based), unlike the speeds.
                    // refreshBackgroundViews shows position 0 with the repeat label instead of the
                    // item text.
                    if (controller.getSelected().getPartitionModel().getBackgroundNumberValue() == index) {
                        return;
                    }
                    backgroundNumberText.setText(item.text.toString());
                    controller.getSelected().getPartitionModel().setBackgroundNumberValue((byte) index);
                    changeType = 1;
                }
            };

    private SelectPopup.OnItemPickListener backgroundSpeedListener =
            new SelectPopup.OnItemPickListener() {
                @Override
                public void onItemPick(ListItem item, int index) {
                    if (suppressUpdates) return;
                    // Menu 8 is shared by three speed rows, and coolBackgroundMode picks the
                    // target. All three store index + 1, so position 0 becomes speed 1, and
                    // re-picking the current speed does nothing. Mode 2 writes to the screen
                    // partition and sets secondaryChangeType instead of changeType.
                    if (coolBackgroundMode == 0) {
                        byte oldSpeed = controller.getSelected().getPartitionModel().getBackgroundSpeedValue();
                        if (oldSpeed == index + 1) {
                            return;
                        }
                        backgroundSpeedText.setText(item.text.toString());
                        controller.getSelected().getPartitionModel().setBackgroundSpeedValue((byte) (index + 1));
                        changeType = 1;
                    } else if (coolBackgroundMode == 1) {
                        byte oldSpeed = controller.getSelected().getPartitionModel().getCoolBackgroundSpeed();
                        if (oldSpeed == index + 1) {
                            return;
                        }
                        coolSpeedText.setText(item.text.toString());
                        controller.getSelected().getPartitionModel().setCoolBackgroundSpeed((byte) (index + 1));
                        changeType = 1;
                    } else if (coolBackgroundMode == 2) {
                        byte oldSpeed = controller.getScreen().getPartitionModel().getCoolBackgroundSpeed();
                        if (oldSpeed == index + 1) {
                            return;
                        }
                        secondarySpeedText.setText(item.text.toString());
                        controller.getScreen().getPartitionModel().setCoolBackgroundSpeed((byte) (index + 1));
                        secondaryChangeType = 1;
                    }
                }
            };

    private SwitchView.CheckedChangeListener coolSwitchListener =
            new SwitchView.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    if (suppressUpdates) return;
                    setCoolBackgroundEnabled(isChecked);
                }
            };

    private SwitchView.CheckedChangeListener secondaryCoolSwitchListener =
            new SwitchView.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    if (suppressUpdates) return;
                    setSecondaryCoolBackgroundEnabled(isChecked);
                }
            };

    private void resetTabColors() {
        int defaultColor = ContextCompat.getColor(getActivity(), R.color.settings_tab_inactive_color);
        tabLayoutFirst.setBackgroundColor(defaultColor);
        ((TextView) tabLayoutFirst.findViewById(R.id.tab_layout_first_text)).setTextColor(Color.BLACK);
        tabLayoutFirst.findViewById(R.id.tab_layout_first_mark).setBackgroundColor(defaultColor);
        if (tabLayoutSecond != null) {
            tabLayoutSecond.setBackgroundColor(defaultColor);
            ((TextView) tabLayoutSecond.findViewById(R.id.tab_layout_second_text)).setTextColor(Color.BLACK);
            tabLayoutSecond.findViewById(R.id.tab_layout_second_mark).setBackgroundColor(defaultColor);
        }
        tabLayoutThird.setBackgroundColor(defaultColor);
        ((TextView) tabLayoutThird.findViewById(R.id.tab_layout_third_text)).setTextColor(Color.BLACK);
        tabLayoutThird.findViewById(R.id.tab_layout_third_mark).setBackgroundColor(defaultColor);
        tabLayoutFourth.setBackgroundColor(defaultColor);
        ((TextView) tabLayoutFourth.findViewById(R.id.tab_layout_fourth_text)).setTextColor(Color.BLACK);
        tabLayoutFourth.findViewById(R.id.tab_layout_fourth_mark).setBackgroundColor(defaultColor);
    }

    private void registerClickListeners() {
        backgroundEffectRelative.setOnClickListener(this);
        backgroundSwitch.setOnCheckedChangeListener(backgroundSwitchListener);
        backgroundImageRelative.setOnClickListener(this);
        backgroundNumberRelative.setOnClickListener(this);
        backgroundSpeedRelative.setOnClickListener(this);
        backgroundColorRelative.setOnClickListener(this);

        coolSwitch.setOnCheckedChangeListener(coolSwitchListener);
        coolPickRelative.setOnClickListener(this);
        coolSpeedRelative.setOnClickListener(this);
        coolAddText.setOnClickListener(this);
        coolDeleteText.setOnClickListener(this);
        coolStayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }

            // Stay time is typed in seconds with up to two decimals and stored in milliseconds.
            // Deleting from the Editable runs this watcher again with the shorter text, so each
            // trimming branch simply returns and leaves the rest to that nested call.
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (!isAdded())
                    return;
                String originEditable = s.toString();
                int indexOfDot = originEditable.indexOf(".");
                // Without a dot at most three digits are kept, and a fourth typed digit is removed
                // again. Whole values above 100 are clamped to "100" (stored as 100000 ms) under
                // suppressUpdates, so the rewrite is not parsed a second time.
                if (indexOfDot < 0) {
                    if (originEditable.length() > 3) {
                        s.delete(originEditable.length() - 1, originEditable.length());
                        return;
                    } else {
                        // Empty text returns before parsing, and the stored stay value stays as it
                        // was.
                        if (s.toString().equals("")) {
                            return;
                        }
                        if (Integer.parseInt(s.toString()) > 100) {
                            suppressUpdates = true;
                            coolStayEdit.setText("100");
                            coolStayEdit.setSelection(coolStayEdit.getText().length());
                            controller.getSelected().getPartitionModel().setCoolBackgroundStayValue(1000 * 100);
                            suppressUpdates = false;
                            changeType = 1;
                            return;
                        }
                    }
                } else {
                    // With a dot the integer part may have at most two digits and the fraction at
                    // most two. "1.234" loses its "4" (the character at dot + 3), and "100." loses
                    // its last character and becomes "100".
                    if (indexOfDot >= 3) {
                        s.delete(originEditable.length() - 1, originEditable.length());
                        return;
                    } else if (originEditable.length() - indexOfDot - 1 > 2) {
                        s.delete(indexOfDot + 3, indexOfDot + 4);
                        return;
                    }
                }

                String preEditable = s.toString();
                // A lone "." counts as 0. The value is scaled by 1000 and compared with the stored
                // milliseconds: "2.5" gives 2500.0, which is cast to int and written only when it
                // differs.
                preEditable = preEditable.equals(".") ? "0" : preEditable;

                float preFloat = Float.parseFloat(preEditable);

                float sorceFloat = controller.getSelected().getPartitionModel().getCoolBackgroundStayValue();
                preFloat *= 1000;
                if (sorceFloat == preFloat) {
                    return;
                }
                controller.getSelected().getPartitionModel().setCoolBackgroundStayValue((int) preFloat);
                changeType = 1;
            }
        });

        secondaryCoolSwitch.setOnCheckedChangeListener(secondaryCoolSwitchListener);
        secondaryPickRelative.setOnClickListener(this);
        secondarySpeedRelative.setOnClickListener(this);
        secondaryAddText.setOnClickListener(this);
        secondaryRemoveText.setOnClickListener(this);
        secondaryStayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same input rules as the cool stay field above, but the value goes to the screen
                // partition's model and sets secondaryChangeType.
                if (suppressUpdates) return;
                if (!isAdded())
                    return;
                String originEditable = s.toString();
                int indexOfDot = originEditable.indexOf(".");
                if (indexOfDot < 0) {
                    if (originEditable.length() > 3) {
                        s.delete(originEditable.length() - 1, originEditable.length());
                        return;
                    } else {
                        if (s.toString().equals("")) {
                            return;
                        }
                        // Values above 100 are clamped for the screen partition the same way,
                        // stored as 100000 ms with the field rewritten under suppressUpdates.
                        if (Integer.parseInt(s.toString()) > 100) {
                            suppressUpdates = true;
                            secondaryStayEdit.setText("100");
                            secondaryStayEdit.setSelection(secondaryStayEdit.getText().length());
                            controller.getScreen().getPartitionModel().setCoolBackgroundStayValue(1000 * 100);
                            suppressUpdates = false;
                            secondaryChangeType = 1;
                            return;
                        }
                    }
                } else {
                    if (indexOfDot >= 3) {
                        s.delete(originEditable.length() - 1, originEditable.length());
                        return;
                    } else if (originEditable.length() - indexOfDot - 1 > 2) {
                        s.delete(indexOfDot + 3, indexOfDot + 4);
                        return;
                    }
                }

                String preEditable = s.toString();
                preEditable = preEditable.equals(".") ? "0" : preEditable;

                float preFloat = Float.parseFloat(preEditable);

                float sorceFloat = controller.getScreen().getPartitionModel().getCoolBackgroundStayValue();
                preFloat *= 1000;
                if (sorceFloat == preFloat) {
                    return;
                }
                controller.getScreen().getPartitionModel().setCoolBackgroundStayValue((int) preFloat);
                secondaryChangeType = 1;
            }
        });
    }

    /**
     * Copies the selected partition's background settings into the effect, image, colour, count
     * and speed rows, and preselects menus 5 and 7 so they open on the stored values.
     */
    private void refreshBackgroundViews() {
        int effectIndex = controller.getSelected().getPartitionModel().getBackgroundEffectsIndex();
        activity.setMenuSelection((byte) 5, effectIndex);
        ListItem item = activity.getMenuItem((byte) 5, effectIndex);
        if (item != null) {
            backgroundEffectText.setText(item.text.toString());
        }

        backgroundImageText.setText("");
        backgroundImageView.setImageDrawable(null);
        AssetManager assetManager = getResources().getAssets();

        // Image index 0 means none. Any other index selects an entry in the list that listAssets
        // returns for the "background" asset folder, and an index past the end of that list leaves
        // the preview empty. The bitmap is tiled horizontally to four times its width for the row
        // preview.
        byte imageIndex = currentPartition.getPartitionModel().getBackgroundImageIndex();
        if (imageIndex == 0) {
            backgroundImageText.setText(getString(R.string.background_image_none));
        } else {
            List<String> assets = BitmapUtils.listAssets(assetManager, "background", false);
            if (assets.size() > imageIndex) {
                Bitmap bm = BitmapUtils.loadAssetBitmap(assetManager, "background", assets.get(imageIndex));
                bm = BitmapUtils.tileHorizontally(bm, bm.getWidth() * 4);
                backgroundImageView.setImageDrawable(new BitmapDrawable(getResources(), bm));
            }
        }

        backgroundColorText.setText("");
        backgroundColorText.setBackgroundColor(Color.WHITE);
        // A random colour shows the none label on a white swatch; otherwise the swatch is painted
        // in the stored RGB.
        if (controller.getSelected().getPartitionModel().getBackgroundColorRandom() == true) {
            backgroundColorText.setText(getString(R.string.background_image_none));
        } else {
            backgroundColorText.setBackgroundColor(controller.getSelected().getPartitionModel().getBackgroundColorRGB());
        }

        byte countIndex = controller.getSelected().getPartitionModel().getBackgroundNumberValue();
        activity.setMenuSelection((byte) 7, countIndex);
        item = activity.getMenuItem((byte) 7, countIndex);
        if (item != null) {
            // Count position 0 shows the repeat label rather than the menu item's own text.
            if (countIndex == 0) {
                backgroundNumberText.setText(getString(R.string.repeat_item));
            } else {
                backgroundNumberText.setText(item.text);
            }
        }
        // The speed row shows the stored one-based speed as a plain number.
        backgroundSpeedText.setText("" + (int) controller.getSelected().getPartitionModel().getBackgroundSpeedValue());
    }

    private void registerBorderListeners() {
        singleBorderRelative.setOnClickListener(this);
        borderSwitch.setOnCheckedChangeListener(borderSwitchListener);
        colorRelative.setOnClickListener(this);
        doubleBorderRelative.setOnClickListener(this);
        effectsRelative.setOnClickListener(this);
        speedRelative.setOnClickListener(this);
    }

    /**
     * Shows the stored border. Type 1 uses the single row and menu 0; any other type uses the
     * double row and menu 2, and initBorderAnimationItems is told which with 0 or 1. The selected
     * item's subtitle is written back as the border name, so the model name follows the menu list.
     * The effects menu is positioned through getBorderAnimationIndex, and the speed menu at speed
     * − 1.
     */
    private void refreshBorderViews(boolean fromAll) {
        byte type = controller.getSelected().getPartitionModel().getBorderType();
        int index = controller.getSelected().getPartitionModel().getBorderIndex();
        if (type == 1) {
            activity.initBorderAnimationItems(index, 0);

            singleBorderIcon.setVisibility(View.VISIBLE);
            doubleBorderIcon.setVisibility(View.INVISIBLE);

            activity.setMenuSelection((byte) 0, index);
            ListItem item = activity.getMenuItem((byte) 0, index);

            if (item != null) {
                singleBorderNameText.setText(item.text.toString());
                singleBorderImage.setImageDrawable(item.icon);
                controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
            }
            // Only single borders show a colour swatch, matching applySingleBorder, which
            // recolours only single-border bitmaps.
            int color = controller.getSelected().getPartitionModel().getBorderColorRGB();
            colorView.setBackgroundColor(color);
        } else {
            activity.initBorderAnimationItems(index, 1);

            singleBorderIcon.setVisibility(View.INVISIBLE);
            doubleBorderIcon.setVisibility(View.VISIBLE);

            activity.setMenuSelection((byte) 2, index);
            ListItem item = activity.getMenuItem((byte) 2, index);

            if (item != null) {
                doubleBorderNameText.setText(item.text.toString());
                doubleBorderImage.setImageDrawable(item.icon);
                controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
            }
        }
        byte borderEffectsIndex = controller.getSelected().getPartitionModel().getBorderEffectsIndex();
        int effectIndex = activity.getBorderAnimationIndex(borderEffectsIndex);

        activity.setMenuSelection((byte) 3, effectIndex);
        ListItem item = activity.getMenuItem((byte) 3, effectIndex);
        effectsText.setText(item.text);
        byte speedIndex = (byte) (controller.getSelected().getPartitionModel().getBorderSpeedValue() - 1);

        activity.setMenuSelection((byte) 4, speedIndex);
        item = activity.getMenuItem((byte) 4, speedIndex);
        speedText.setText(item.text);

        // A user toggle (fromAll false) on a type 0 partition starts the border wait task;
        // refreshBorderSwitch passes true and skips it.
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0 && fromAll == false) {
            showBorderLoadingTask();
        }
    }

    /**
     * Attaches the tab clicks and the handlers for the name, x, y, width and height fields. Every
     * x, y, width and height handler is skipped together when the layout has no x field.
     */
    private void registerTextWatchers() {
        tabLayoutFirst.setOnClickListener(this);
        if (tabLayoutSecond != null) {
            tabLayoutSecond.setOnClickListener(this);
        }
        tabLayoutThird.setOnClickListener(this);
        tabLayoutFourth.setOnClickListener(this);

        // When focus leaves an empty name field, the partition's display name is put back.
        partitionNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!suppressUpdates && currentPartition != null && !hasFocus
                        && partitionNameEdit.getText().toString().trim().isEmpty()) {
                    partitionNameEdit.setText(currentPartition.getDisplayName());
                }
            }
        });
        partitionNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates || currentPartition == null) return;
                if (!isAdded())
                    return;
                // Names are capped at 100 characters, and the delete runs this watcher again with
                // the shortened text.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }
                if (currentPartition.getPartitionModel().getPartitionName().equals(s.toString())) {
                    return;
                }
                String name = s.toString();
                if (name.equals(currentPartition.getPartitionModel().getPartitionName())) {
                    return;
                }
                // A blank name is stored as the display name while the field keeps what was typed.
                // For a type 0 partition the activity's partition name is updated as well.
                if (name.trim().isEmpty()) {
                    currentPartition.getPartitionModel().setPartitionName(currentPartition.getDisplayName());
                } else {
                    currentPartition.getPartitionModel().setPartitionName(name);
                }
                if (currentPartition.getPartitionModel().getPartitionType() == 0) {
                    activity.setPartitionName(currentPartition.getPartitionModel().getPartitionName());
                }
                changeType = 1;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }
        });

        // The position and size fields exist only in some layouts
        if (xEdit == null) {
            return;
        }
        // On any focus change an empty x field is refilled with the model x, under suppressUpdates
        // so the watcher ignores the refill.
        xEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!suppressUpdates && currentPartition != null && xEdit.getText().toString().trim().isEmpty()) {
                    suppressUpdates = true;
                    xEdit.setText("" + currentPartition.getPartitionModel().getX());
                    suppressUpdates = false;
                }
            }
        });
        xEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates || currentPartition == null) return;
                if (!isAdded())
                    return;
                String text = s.toString();
                // Text equal to the model x is ignored, and so is blank text. The screen rectangle
                // starts at getCenteredPoint(0, 0, 1) and spans the inner width and height for the
                // program's orientation.
                if (text.equals("" + currentPartition.getPartitionModel().getX())) {
                    return;
                }
                if (text.trim().isEmpty()) {
                    return;
                }
                int x = Integer.parseInt(xEdit.getText().toString());
                Point origin = controller.getScreen().getCenteredPoint(0, 0, 1);
                Rect screenRect = new Rect(origin.x, origin.y,
                        controller.getScreen().getInnerWidthUnits(controller.getScreen().getProgram().getOrientationT(), 1) + origin.x,
                        origin.y + controller.getScreen().getInnerHeightUnits(controller.getScreen().getProgram().getOrientationT(), 1));
                boolean clamped = false;
                // Keeps the partition inside the screen. With inner width 128 from origin 0 and a
                // partition 40 wide, typing 100 gives 140 > 128, so x becomes 88 and the field is
                // rewritten to 88. A value left of the screen is raised to the left edge without
                // rewriting the field.
                if (currentPartition.getOrientedWidthUnits(currentPartition.getPartitionModel().getOrientationT(), 1) + x > screenRect.right) {
                    x = screenRect.right - currentPartition.getOrientedWidthUnits(currentPartition.getPartitionModel().getOrientationT(), 1);
                    clamped = true;
                }
                if (x < screenRect.left) {
                    x = screenRect.left;
                }
                if (clamped) {
                    suppressUpdates = true;
                    xEdit.setText("" + x);
                    suppressUpdates = false;
                }
                if (x == currentPartition.getPartitionModel().getX()) {
                    return;
                }
                Rect sizeRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
                // moveBy takes a delta, so the current x is found by rotating the partition's
                // point at offset (0, 0) and scale 1 by its orientation within the program
                // rectangle. The move is the target minus that x, bounded by the screen rectangle.
                Point position = currentPartition.getScaledPoint(sizeRect.left, sizeRect.top, 1);
                Point rotatePoint = currentPartition.getRotatedPoint(currentPartition.getPartitionModel().getOrientationT(), position, sizeRect, 1.0F);
                currentPartition.moveBy(x - rotatePoint.x, 0, screenRect, 1, controller.getScreen().getProgram().getOrientationT());
                changeType = 1;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }
        });

        // Mirrors the x focus handler: an empty y field is refilled with the model y under
        // suppressUpdates.
        yEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!suppressUpdates && currentPartition != null && yEdit.getText().toString().trim().isEmpty()) {
                    suppressUpdates = true;
                    yEdit.setText("" + currentPartition.getPartitionModel().getY());
                    suppressUpdates = false;
                }
            }
        });
        // Mirrors the x watcher on the vertical axis. y is clamped so the oriented height stays
        // above screen bottom and is raised to screen top, and moveBy receives the vertical delta
        // only.
        yEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates || currentPartition == null) return;
                if (!isAdded())
                    return;
                String text = s.toString();
                if (text.equals("" + currentPartition.getPartitionModel().getY())) {
                    return;
                }
                if (text.trim().isEmpty()) {
                    return;
                }
                int y = Integer.parseInt(text);
                Point origin = controller.getScreen().getCenteredPoint(0, 0, 1);
                Rect screenRect = new Rect(origin.x, origin.y,
                        controller.getScreen().getInnerWidthUnits(controller.getScreen().getProgram().getOrientationT(), 1) + origin.x,
                        origin.y + controller.getScreen().getInnerHeightUnits(controller.getScreen().getProgram().getOrientationT(), 1));
                boolean clamped = false;
                // Example: bottom 32 and height 16, typing 20 gives 36 > 32, so y becomes 16 and
                // the field shows 16.
                if (currentPartition.getOrientedHeightUnits(currentPartition.getPartitionModel().getOrientationT(), 1) + y > screenRect.bottom) {
                    y = screenRect.bottom - currentPartition.getOrientedHeightUnits(currentPartition.getPartitionModel().getOrientationT(), 1);
                    clamped = true;
                }
                if (y < screenRect.top) {
                    y = screenRect.top;
                }
                if (clamped) {
                    suppressUpdates = true;
                    yEdit.setText("" + y);
                    suppressUpdates = false;
                }
                if (y == currentPartition.getPartitionModel().getY()) {
                    return;
                }
                Rect sizeRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
                Point position = currentPartition.getScaledPoint(sizeRect.left, sizeRect.top, 1);
                Point rotatePoint = currentPartition.getRotatedPoint(currentPartition.getPartitionModel().getOrientationT(), position, sizeRect, 1.0F);
                currentPartition.moveBy(0, y - rotatePoint.y, screenRect, 1, controller.getScreen().getProgram().getOrientationT());
                changeType = 1;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }
        });

        // On a focus change, a blank width or one below the minimum of 8 is replaced by the model
        // width under suppressUpdates.
        widthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!suppressUpdates && currentPartition != null) {
                    if (widthEdit.getText().toString().trim().isEmpty()) {
                        suppressUpdates = true;
                        widthEdit.setText("" + currentPartition.getPartitionModel().getWidth());
                        suppressUpdates = false;
                        return;
                    }
                    if (Integer.parseInt(widthEdit.getText().toString().trim()) < 8) {
                        suppressUpdates = true;
                        widthEdit.setText("" + currentPartition.getPartitionModel().getWidth());
                        suppressUpdates = false;
                    }
                }
            }
        });
        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates || currentPartition == null) return;
                if (!isAdded())
                    return;
                String text = s.toString();
                if (text.equals("" + currentPartition.getPartitionModel().getWidth())) {
                    return;
                }
                if (text.trim().isEmpty()) {
                    return;
                }
                int width = Integer.parseInt(text);
                // Widths under 8 are skipped while typing, so passing through "1" on the way to
                // "120" does not resize the partition. The focus handler restores the field if it
                // is left below 8.
                if (width < 8) {
                    return;
                }
                Rect sizeRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
                Point position = currentPartition.getScaledPoint(sizeRect.left, sizeRect.top, 1);
                Point rotatePoint = currentPartition.getRotatedPoint(currentPartition.getPartitionModel().getOrientationT(), position, sizeRect, 1.0F);
                Point origin = controller.getScreen().getCenteredPoint(0, 0, 1);
                Rect screenRect = new Rect(origin.x, origin.y,
                        controller.getScreen().getInnerWidthUnits(controller.getScreen().getProgram().getOrientationT(), 1) + origin.x,
                        origin.y + controller.getScreen().getInnerHeightUnits(controller.getScreen().getProgram().getOrientationT(), 1));
                // The new width may not carry the partition past the screen's right edge. With the
                // left at 20 and the right edge at 128, typing 120 becomes 108 and the field shows
                // 108.
                if (rotatePoint.x + width > screenRect.right) {
                    width = screenRect.right - rotatePoint.x;
                    suppressUpdates = true;
                    widthEdit.setText("" + width);
                    suppressUpdates = false;
                }
                int currentWidth = currentPartition.getOrientedWidthUnits(currentPartition.getPartitionModel().getOrientationT(), 1);
                if (width == currentWidth) {
                    return;
                }
                // resizeToFit receives the difference from the current oriented width in its third
                // argument and zero in the others. A type 6 partition, a ClockFaceView, then
                // re-centres its text.
                currentPartition.resizeToFit(0, 0, width - currentWidth, 0, sizeRect, 1, controller.getScreen().getProgram().getOrientationT());
                if (currentPartition.getPartitionModel().getPartitionType() == 6) {
                    ClockFaceView clockFaceView = (ClockFaceView) currentPartition;
                    clockFaceView.centerText();
                }
                // Types 1, 2 and 5 are cast to SubtitleElement, TextDrawable and
                // CoolPartitionView. If that class has non-empty colour effect content the code is
                // 547; every other case gets 515.
                if (currentPartition.getPartitionModel().getPartitionType() == 1
                        && !((SubtitleElement) currentPartition).getSubtitle().getColorEffectContent().equals("")) {
                    changeType = 547;
                } else if (currentPartition.getPartitionModel().getPartitionType() == 2
                        && !((TextDrawable) currentPartition).getTextModel().getColorEffectContent().equals("")) {
                    changeType = 547;
                } else if (currentPartition.getPartitionModel().getPartitionType() == 5
                        && !((CoolPartitionView) currentPartition).getCoolModel().getColorEffectContent().equals("")) {
                    changeType = 547;
                } else {
                    changeType = 515;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }
        });

        // Same focus rule as the width field: a blank height or one below 8 is replaced by the
        // model height.
        heightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!suppressUpdates && currentPartition != null) {
                    if (heightEdit.getText().toString().trim().isEmpty()) {
                        suppressUpdates = true;
                        heightEdit.setText("" + currentPartition.getPartitionModel().getHeight());
                        suppressUpdates = false;
                        return;
                    }
                    if (Integer.parseInt(heightEdit.getText().toString().trim()) < 8) {
                        suppressUpdates = true;
                        heightEdit.setText("" + currentPartition.getPartitionModel().getHeight());
                        suppressUpdates = false;
                    }
                }
            }
        });
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates || currentPartition == null) return;
                if (!isAdded())
                    return;
                String text = s.toString();
                if (text.equals("" + currentPartition.getPartitionModel().getHeight())) {
                    return;
                }
                if (text.trim().isEmpty()) {
                    return;
                }
                int height = Integer.parseInt(text);
                // As with width, heights under 8 are ignored while typing.
                if (height < 8) {
                    return;
                }
                Rect sizeRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
                Point position = currentPartition.getScaledPoint(sizeRect.left, sizeRect.top, 1);
                Point rotatePoint = currentPartition.getRotatedPoint(currentPartition.getPartitionModel().getOrientationT(), position, sizeRect, 1.0F);
                Point origin = controller.getScreen().getCenteredPoint(0, 0, 1);
                Rect screenRect = new Rect(origin.x, origin.y,
                        controller.getScreen().getInnerWidthUnits(controller.getScreen().getProgram().getOrientationT(), 1) + origin.x,
                        origin.y + controller.getScreen().getInnerHeightUnits(controller.getScreen().getProgram().getOrientationT(), 1));
                // Clamps the height so the partition ends at or above screen bottom, and rewrites
                // the field under suppressUpdates when it is shortened.
                if (rotatePoint.y + height > screenRect.bottom) {
                    height = screenRect.bottom - rotatePoint.y;
                    suppressUpdates = true;
                    heightEdit.setText("" + height);
                    suppressUpdates = false;
                }
                int currentHeight = currentPartition.getOrientedHeightUnits(currentPartition.getPartitionModel().getOrientationT(), 1);
                if (height == currentHeight) {
                    return;
                }
                // Only the fourth argument carries the height delta. A ClockFaceView re-centres
                // its text after the resize.
                currentPartition.resizeToFit(0, 0, 0, height - currentHeight, sizeRect, 1, controller.getScreen().getProgram().getOrientationT());
                if (currentPartition.getPartitionModel().getPartitionType() == 6) {
                    ClockFaceView clockFaceView = (ClockFaceView) currentPartition;
                    clockFaceView.centerText();
                }
                // Same type checks as the width watcher, but the codes are 35 with colour effect
                // content and 3 without.
                if (currentPartition.getPartitionModel().getPartitionType() == 1
                        && !((SubtitleElement) currentPartition).getSubtitle().getColorEffectContent().equals("")) {
                    changeType = 35;
                } else if (currentPartition.getPartitionModel().getPartitionType() == 2
                        && !((TextDrawable) currentPartition).getTextModel().getColorEffectContent().equals("")) {
                    changeType = 35;
                } else if (currentPartition.getPartitionModel().getPartitionType() == 5
                        && !((CoolPartitionView) currentPartition).getCoolModel().getColorEffectContent().equals("")) {
                    changeType = 35;
                } else {
                    changeType = 3;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                boolean suppress = suppressUpdates;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean suppress = suppressUpdates;
            }
        });
    }

    /**
     * Stay milliseconds are shown as seconds with two decimals: 2500 gives s 2 and m (500 / 10)
     * 50, so "2.50"; 1005 gives "1.00" because the last digit is dropped.
     */
    private void refreshCoolBackgroundViews() {
        refreshCoolBackgroundPreview();

        coolSpeedText.setText("" + (int) controller.getSelected().getPartitionModel().getCoolBackgroundSpeed());
        int stay = controller.getSelected().getPartitionModel().getCoolBackgroundStayValue();
        int s = stay / 1000;
        int m = (stay % 1000) / 10;
        String ms_ = String.format(Locale.US, "%02d", m);
        coolStayEdit.setText(s + "." + ms_);
    }

    /**
     * Content is a comma-separated list of entries whose fields are separated by ';'. Empty
     * content, or content starting with "u" (only user images), shows the no-preview label.
     * Otherwise the first field of the first entry, lowercased and with "swf" replaced by "png",
     * names a bitmap in the coolbackground assets, so "Wave.SWF;3;…" loads "wave.png". The count
     * row shows the number of user images.
     */
    private void refreshCoolBackgroundPreview() {
        coolPreviewText.setText("");
        coolPreviewImage.setImageBitmap(null);
        if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
            coolPreviewText.setText(getString(R.string.cool_background_no_preview));
        } else {
            if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().indexOf("u") == 0) {
                coolPreviewText.setText(getString(R.string.cool_background_no_preview));
            } else {
                String w = controller.getSelected().getPartitionModel().getCoolBackgroundContent().split(",")[0].split(";")[0].toLowerCase();
                w = w.contains("swf") ? w.replace("swf", "png") : w;
                Bitmap bitmap = BitmapUtils.loadAssetBitmap(getResources().getAssets(), "coolbackground", w);
                coolPreviewImage.setImageBitmap(bitmap);
            }
        }
        coolCountText.setText("" + countCoolBackgroundImages(controller.getSelected()));
    }

    /**
     * Same as refreshCoolBackgroundViews, but for the screen partition's cool background and the
     * secondary rows.
     */
    private void refreshSecondaryCoolBackgroundViews() {
        refreshSecondaryCoolBackgroundPreview();

        secondarySpeedText.setText("" + (int) controller.getScreen().getPartitionModel().getCoolBackgroundSpeed());
        int stay = controller.getScreen().getPartitionModel().getCoolBackgroundStayValue();
        int s = stay / 1000;
        int m = (stay % 1000) / 10;
        String ms_ = String.format(Locale.US, "%02d", m);
        secondaryStayEdit.setText(s + "." + ms_);
    }

    /**
     * Same preview rules as refreshCoolBackgroundPreview, applied to the screen partition's
     * content.
     */
    private void refreshSecondaryCoolBackgroundPreview() {
        secondaryPreviewText.setText("");
        secondaryPreviewImage.setImageBitmap(null);
        if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
            secondaryPreviewText.setText(getString(R.string.cool_background_no_preview));
        } else {
            if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u") == 0) {
                secondaryPreviewText.setText(getString(R.string.cool_background_no_preview));
            } else {
                String w = controller.getScreen().getPartitionModel().getCoolBackgroundContent().split(",")[0].split(";")[0].toLowerCase();
                w = w.contains("swf") ? w.replace("swf", "png") : w;
                Bitmap bitmap = BitmapUtils.loadAssetBitmap(getResources().getAssets(), "coolbackground", w);
                secondaryPreviewImage.setImageBitmap(bitmap);
            }
        }
        secondaryCountText.setText("" + countCoolBackgroundImages(controller.getScreen()));
    }

    /**
     * Only recolours the chosen tab. Callers run resetTabColors first so that an earlier highlight
     * is cleared.
     */
    private void highlightTab(int tabIndex) {
        int highlightColor = ContextCompat.getColor(getActivity(), R.color.tab_highlight);
        if (tabIndex == tabIndexPrimary) {
            ((TextView) tabLayoutFirst.findViewById(R.id.tab_layout_first_text)).setTextColor(Color.WHITE);
            tabLayoutFirst.setBackgroundColor(highlightColor);
            tabLayoutFirst.findViewById(R.id.tab_layout_first_mark).setBackgroundColor(highlightColor);
        } else if (tabIndex == tabIndexSecondary) {
            ((TextView) tabLayoutSecond.findViewById(R.id.tab_layout_second_text)).setTextColor(Color.WHITE);
            tabLayoutSecond.setBackgroundColor(highlightColor);
            tabLayoutSecond.findViewById(R.id.tab_layout_second_mark).setBackgroundColor(highlightColor);
        } else if (tabIndex == tabIndexTertiary) {
            ((TextView) tabLayoutThird.findViewById(R.id.tab_layout_third_text)).setTextColor(Color.WHITE);
            tabLayoutThird.setBackgroundColor(highlightColor);
            tabLayoutThird.findViewById(R.id.tab_layout_third_mark).setBackgroundColor(highlightColor);
        } else if (tabIndex == tabIndexQuaternary) {
            ((TextView) tabLayoutFourth.findViewById(R.id.tab_layout_fourth_text)).setTextColor(Color.WHITE);
            tabLayoutFourth.setBackgroundColor(highlightColor);
            tabLayoutFourth.findViewById(R.id.tab_layout_fourth_mark).setBackgroundColor(highlightColor);
        }
    }

    /**
     * Starts a new WaitForBordersTask on every call; loadTask keeps only the latest one.
     */
    private void showBorderLoadingTask() {
        loadTask = new WaitForBordersTask();
        loadTask.execute();
    }

    /**
     * The plain background section counts as on when its flag is set. The cool section counts as
     * on only when its flag is set and its content is non-empty.
     */
    private void refreshBackgroundSwitches() {
        if (controller.getSelected().getPartitionModel().getBackgroundFlag()) {
            backgroundSwitch.setChecked(true);
            backgroundLayout.setVisibility(View.VISIBLE);
            refreshBackgroundViews();
        } else {
            backgroundSwitch.setChecked(false);
            backgroundLayout.setVisibility(View.GONE);
        }

        if (controller.getSelected().getPartitionModel().getCoolBackgroundFlag()
                && (!controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty())) {
            coolSwitch.setChecked(true);
            coolLayout.setVisibility(View.VISIBLE);
            refreshCoolBackgroundViews();
        } else {
            coolSwitch.setChecked(false);
            coolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the double-border bitmap named by item.subtitle from border/double, records type 2,
     * the index and the name, and resets the effect to the first entry. If the new bitmap is as
     * tall as the old one the code is 1. For type 0, a taller bitmap starts the border wait task
     * and leaves changeType as it was, and anything else gives 1. Other types get 547, or 1 for
     * types 7 and 6, the latter after the clock face re-centres.
     */
    private void applyDoubleBorder(ListItem item, int index2) {
        doubleBorderNameText.setText(item.text.toString());
        doubleBorderImage.setImageDrawable(item.icon);
        singleBorderIcon.setVisibility(View.INVISIBLE);
        doubleBorderIcon.setVisibility(View.VISIBLE);
        Bitmap oldBitmap = controller.getSelected().getBorderBitmap();
        Bitmap newBitmap = BitmapUtils.loadAssetBitmap(activity.getResources().getAssets(), "border/double", item.subtitle.toString());
        controller.getSelected().setBorderBitmap(newBitmap);
        controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
        controller.getSelected().getPartitionModel().setBorderType((byte) 2);
        controller.getSelected().getPartitionModel().setBorderIndex(index2);

        activity.initBorderAnimationItems(0, 1);
        controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) 0);
        effectsText.setText(getString(R.string.border_effect_first));
        // A null oldBitmap, meaning no border bitmap was loaded before, never counts as the same
        // height and falls into the type-based branch.
        if (oldBitmap != null && oldBitmap.getHeight() == newBitmap.getHeight()) {
            changeType = 1;
        } else {
            if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
                if (oldBitmap != null && oldBitmap.getHeight() < newBitmap.getHeight()) {
                    showBorderLoadingTask();
                } else {
                    changeType = 1;
                }
            } else {
                changeType = 547;
                if (controller.getSelected().getPartitionModel().getPartitionType() == 7) {
                    changeType = 1;
                }
                if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                    ClockFaceView clockFaceView = (ClockFaceView) controller.getSelected();
                    clockFaceView.centerText();
                    changeType = 1;
                }
            }
        }
    }

    /**
     * The border rows are refreshed with fromAll true, so a full refresh never starts the border
     * wait task.
     */
    private void refreshBorderSwitch() {
        if (controller.getSelected().getPartitionModel().getBorderFlag()) {
            borderSwitch.setChecked(true);
            borderLayout.setVisibility(View.VISIBLE);
            refreshBorderViews(true);
        } else {
            borderSwitch.setChecked(false);
            borderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as applyDoubleBorder, but from border/single, and initBorderAnimationItems
     * receives the picked index.
     */
    private void applySingleBorder(ListItem item, int index2) {
        singleBorderNameText.setText(item.text.toString());
        singleBorderImage.setImageDrawable(item.icon);
        singleBorderIcon.setVisibility(View.VISIBLE);
        doubleBorderIcon.setVisibility(View.INVISIBLE);
        Bitmap oldBitmap = controller.getSelected().getBorderBitmap();
        Bitmap newBitmap = BitmapUtils.loadAssetBitmap(activity.getResources().getAssets(), "border/single", item.subtitle.toString());
        int color = controller.getSelected().getPartitionModel().getBorderColorRGB();
        // Border assets are drawn in opaque red, and those pixels are recoloured to the stored
        // border colour unless it is red itself. Example: stored green turns every 0xFFFF0000
        // pixel green before the bitmap is set.
        if (color != 0xFFFF0000) {
            newBitmap = animation.cache.BitmapUtils.replaceColor(newBitmap, 0xFFFF0000, color);
        }
        controller.getSelected().getPartitionModel().setBorderType((byte) 1);
        controller.getSelected().getPartitionModel().setBorderIndex(index2);
        controller.getSelected().setBorderBitmap(newBitmap);
        controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
        activity.initBorderAnimationItems(index2, 0);
        controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) 0);
        effectsText.setText(getString(R.string.border_effect_first));
        if (oldBitmap != null && oldBitmap.getHeight() == newBitmap.getHeight()) {
            changeType = 1;
        } else {
            if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
                if (oldBitmap != null && oldBitmap.getHeight() < newBitmap.getHeight()) {
                    showBorderLoadingTask();
                } else {
                    changeType = 1;
                }
            } else {
                changeType = 547;
                if (controller.getSelected().getPartitionModel().getPartitionType() == 7) {
                    changeType = 1;
                }
                if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                    ClockFaceView clockFaceView = (ClockFaceView) controller.getSelected();
                    clockFaceView.centerText();
                    changeType = 1;
                }
            }
        }
    }

    /**
     * Refits the partitions into the screen through controller.resizeAll inside one transaction. An exception skips
     * setTransactionSuccessful, but endTransaction and close still run.
     */
    private void captureScreenshot() {
        DatabaseManager db = null;
        try {
            db = DatabaseManager.getInstance();
            db.init(activity);
            db.beginTransaction();
            controller.resizeAll(db.getDatabase(), controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight(), true);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignored, the transaction is ended below
        } finally {
            if (db != null) {
                db.endTransaction();
                db.release();
            }
        }
    }

    /**
     * A type 0 partition is checked against the whole program size; any other type against its own
     * model size. Both width and height must exceed twice count: count 10 on 64×16 gives 20 < 64
     * but 20 ≥ 16, so the result is false.
     */
    private boolean isWithinBounds(int count) {
        int width = controller.getSelected().getPartitionModel().getWidth();
        int height = controller.getSelected().getPartitionModel().getHeight();
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            width = controller.getScreen().getProgram().getWidth();
            height = controller.getScreen().getProgram().getHeight();
        }
        int doubled = count * 2;
        if (doubled >= width) {
            return false;
        }
        return doubled < height;
    }

    /**
     * Compares the name with the trimmed string resources program_property_border_animation_item1
     * to item13 and returns the zero-based position of the first match, so item3 gives 2. Missing
     * resources are skipped, and no match returns 0.
     */
    private int indexOfBorderAnimation(String name) {
        for (int i = 1; i < 14; i++) {
            int identifier = getResources()
                    .getIdentifier("program_property_border_animation_item" + i, "string", activity.getPackageName());
            if (identifier != 0 && getString(identifier).trim().equals(name)) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * Finds every background and cool background view in rootView, including the screen section.
     * rootView must be set before this runs, since each lookup goes through it.
     */
    private void bindBackgroundViews() {
        backgroundSwitch = (SwitchView) rootView.findViewById(R.id.background_switch);
        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);
        backgroundEffectRelative = (RelativeLayout) rootView.findViewById(R.id.background_effect_relative);
        backgroundEffectText = (TextView) rootView.findViewById(R.id.background_effect_text);
        backgroundImageRelative = (RelativeLayout) rootView.findViewById(R.id.background_image_relative);
        backgroundImageView = (ImageView) rootView.findViewById(R.id.background_image_view);
        backgroundImageText = (TextView) rootView.findViewById(R.id.background_image_text);
        backgroundNumberRelative = (RelativeLayout) rootView.findViewById(R.id.background_number_relative);
        backgroundNumberText = (TextView) rootView.findViewById(R.id.background_number_text);
        backgroundSpeedRelative = (RelativeLayout) rootView.findViewById(R.id.background_speed_relative);
        backgroundSpeedText = (TextView) rootView.findViewById(R.id.background_speed_text);
        backgroundColorRelative = (RelativeLayout) rootView.findViewById(R.id.background_color_relative);
        backgroundColorText = (TextView) rootView.findViewById(R.id.background_color_text);
        extendedSection = (LinearLayout) rootView.findViewById(R.id.extended_section);
        secondarySection = (LinearLayout) rootView.findViewById(R.id.secondary_section);
        coolSwitch = (SwitchView) rootView.findViewById(R.id.cool_switch);
        coolLayout = (LinearLayout) rootView.findViewById(R.id.cool_layout);
        coolPickRelative = (RelativeLayout) rootView.findViewById(R.id.cool_pick_relative);
        coolPreviewImage = (ImageView) rootView.findViewById(R.id.cool_preview_image);
        coolPreviewText = (TextView) rootView.findViewById(R.id.cool_preview_text);
        coolSpeedRelative = (RelativeLayout) rootView.findViewById(R.id.cool_speed_relative);
        coolSpeedText = (TextView) rootView.findViewById(R.id.cool_speed_text);
        coolStayEdit = (EditText) rootView.findViewById(R.id.cool_stay_edit);
        coolAddText = (TextView) rootView.findViewById(R.id.cool_add_text);
        coolDeleteText = (TextView) rootView.findViewById(R.id.cool_delete_text);
        coolCountText = (TextView) rootView.findViewById(R.id.cool_count_text);
        secondaryTitleText = (TextView) rootView.findViewById(R.id.secondary_title_text);
        secondaryCoolSwitch = (SwitchView) rootView.findViewById(R.id.secondary_cool_switch);
        secondaryCoolLayout = (LinearLayout) rootView.findViewById(R.id.secondary_cool_layout);
        secondaryPickRelative = (RelativeLayout) rootView.findViewById(R.id.secondary_pick_relative);
        secondaryPreviewImage = (ImageView) rootView.findViewById(R.id.secondary_preview_image);
        secondaryPreviewText = (TextView) rootView.findViewById(R.id.secondary_preview_text);
        secondarySpeedRelative = (RelativeLayout) rootView.findViewById(R.id.secondary_speed_relative);
        secondarySpeedText = (TextView) rootView.findViewById(R.id.secondary_speed_text);
        secondaryStayEdit = (EditText) rootView.findViewById(R.id.secondary_stay_edit);
        secondaryAddText = (TextView) rootView.findViewById(R.id.secondary_add_text);
        secondaryRemoveText = (TextView) rootView.findViewById(R.id.secondary_remove_text);
        secondaryCountText = (TextView) rootView.findViewById(R.id.secondary_count_text);
    }

    /**
     * Finds the border switch, the single and double rows, the colour swatch, and the effect and
     * speed rows in rootView.
     */
    private void bindBorderViews() {
        borderSwitch = (SwitchView) rootView.findViewById(R.id.border_switch);
        borderLayout = (LinearLayout) rootView.findViewById(R.id.border_layout);
        singleBorderIcon = (ImageView) rootView.findViewById(R.id.single_border_icon);
        doubleBorderIcon = (ImageView) rootView.findViewById(R.id.double_border_icon);
        singleBorderNameText = (TextView) rootView.findViewById(R.id.single_border_name_text);
        singleBorderImage = (ImageView) rootView.findViewById(R.id.single_border_image);
        singleBorderRelative = (RelativeLayout) rootView.findViewById(R.id.single_border_relative);
        colorRelative = (RelativeLayout) rootView.findViewById(R.id.color_relative);
        colorView = (TextView) rootView.findViewById(R.id.color_view);
        doubleBorderNameText = (TextView) rootView.findViewById(R.id.double_border_name_text);
        doubleBorderImage = (ImageView) rootView.findViewById(R.id.double_border_image);
        doubleBorderRelative = (RelativeLayout) rootView.findViewById(R.id.double_border_relative);
        effectsRelative = (RelativeLayout) rootView.findViewById(R.id.effects_relative);
        effectsText = (TextView) rootView.findViewById(R.id.effects_text);
        speedRelative = (RelativeLayout) rootView.findViewById(R.id.speed_relative);
        speedText = (TextView) rootView.findViewById(R.id.speed_text);
    }

    /**
     * The second tab, its content panel and the position and size fields may be missing from a
     * layout. The code that uses them checks for null, and registerTextWatchers skips the x, y,
     * width and height handlers when the x field is absent.
     */
    private void bindTabViews() {
        tabLayoutFirst = (LinearLayout) rootView.findViewById(R.id.tab_layout_first);
        tabLayoutSecond = (LinearLayout) rootView.findViewById(R.id.tab_layout_second);
        tabLayoutThird = (LinearLayout) rootView.findViewById(R.id.tab_layout_third);
        tabLayoutFourth = (LinearLayout) rootView.findViewById(R.id.tab_layout_fourth);
        firstTabContent = (LinearLayout) rootView.findViewById(R.id.first_tab_content);
        secondTabContent = (LinearLayout) rootView.findViewById(R.id.second_tab_content);
        thirdTabContent = (LinearLayout) rootView.findViewById(R.id.third_tab_content);
        fourthTabContent = (LinearLayout) rootView.findViewById(R.id.fourth_tab_content);
        partitionNameEdit = (EditText) rootView.findViewById(R.id.partition_name_edit);
        xEdit = (EditText) rootView.findViewById(R.id.x_edit);
        yEdit = (EditText) rootView.findViewById(R.id.y_edit);
        widthEdit = (EditText) rootView.findViewById(R.id.width_edit);
        heightEdit = (EditText) rootView.findViewById(R.id.height_edit);
    }

    /**
     * Each user entry is a name like "u1.png" plus six ";0" fields, 18 characters, joined by
     * commas. Counting from the first "u": one entry gives (18 + 1) / 17 = 1, two give (37 + 1) /
     * 17 = 2, five give (94 + 1) / 17 = 5. Content with no "u" counts 0.
     */
    private int countCoolBackgroundImages(PartitionRenderer partition) {
        int uIndex = partition.getPartitionModel().getCoolBackgroundContent().indexOf("u");
        return uIndex != -1 ? (partition.getPartitionModel().getCoolBackgroundContent().substring(uIndex).length() + 1) / 17 : 0;
    }

    /**
     * Card types 41, 42 and 43 hide the extended section; any other type shows it.
     */
    private void updateExtendedSectionVisibility() {
        int controllerType = activity.getCardType();
        if (controllerType != 41 && controllerType != 42 && controllerType != 43) {
            extendedSection.setVisibility(View.VISIBLE);
        } else {
            extendedSection.setVisibility(View.GONE);
        }
    }

    private void onStartHook() {
    }

    private void onStopHook() {
    }

    /**
     * Picker value 2 selects random. That does nothing if the colour is already random; otherwise
     * it clears the swatch to white, sets the random flag and shows the none label. Any other
     * value clears the random flag before the equality check, then paints the swatch and stores
     * the RGB when it differs.
     */
    private void applyBackgroundColor(int colorValue) {
        if (suppressUpdates) return;
        // 2 stands for a random background color
        if (colorValue == 2) {
            if (controller.getSelected().getPartitionModel().getBackgroundColorRandom()) {
                return;
            }
            backgroundColorText.setBackgroundColor(Color.WHITE);
            backgroundColorText.setText("");
            controller.getSelected().getPartitionModel().setBackgroundColorRandom(true);
            changeType = 1;
            backgroundColorText.setText(getString(R.string.background_image_none));
            return;
        }
        controller.getSelected().getPartitionModel().setBackgroundColorRandom(false);

        if (controller.getSelected().getPartitionModel().getBackgroundColorRGB() == colorValue) {
            return;
        }

        backgroundColorText.setBackgroundColor(Color.WHITE);
        backgroundColorText.setText("");
        backgroundColorText.setBackgroundColor(colorValue);
        controller.getSelected().getPartitionModel().setBackgroundColorRGB(colorValue);
        changeType = 1;
    }

    /**
     * Only stores the flag, which isPendingRefresh returns.
     */
    public void setPendingRefresh(boolean isChecked) {
        pendingRefresh = isChecked;
    }

    public void setChangeType(int mode) {
        changeType = mode;
    }

    /**
     * Order: field and tab handlers, then border handlers, then background and cool background
     * handlers. All of them use views found by bindAllViews, so that has to run first.
     */
    protected void registerAllListeners() {
        registerTextWatchers();
        registerBorderListeners();
        registerClickListeners();
    }

    public void setSecondaryChangeType(int mode) {
        secondaryChangeType = mode;
    }

    /**
     * type is the request type that comes back to onColorChanged (0 border, 1 background), and it
     * also serves as the fragment tag. The initial colour comes from getColorForIndex and the
     * palette from the partition's colour type.
     */
    public void showColorPicker(int type, boolean showColors, boolean showRandom, boolean showGray, boolean showGrayLevels, boolean includeBlack) {
        ColorPicker dialog = ColorPicker.newBuilder().setShowGray(showGray).setShowColors(showColors).setShowRandom(showRandom)
                .setShowGrayLevels(showGrayLevels).setInitialColor(getColorForIndex(type)).setRequestType(type)
                .setPalette(getPaletteColors(includeBlack)).setColorType(controller.getSelected().getPartitionModel().getColorType()).build();
        dialog.setColorPickListener(this);
        dialog.show(getActivity().getFragmentManager(), "" + type);
    }

    /**
     * Hides the second tab header; the layout must contain it, since there is no null check here.
     */
    public void hideTabLayout() {
        tabLayoutSecond.setVisibility(View.GONE);
    }

    /**
     * Sets changeType to 1 whether the background is switched on or off. Switching on also
     * refreshes the background rows from the model.
     */
    protected void setBackgroundEnabled(boolean isChecked) {
        if (isChecked) {
            backgroundLayout.setVisibility(View.VISIBLE);
            controller.getSelected().getPartitionModel().setBackgroundFlag(true);
            refreshBackgroundViews();
        } else {
            backgroundLayout.setVisibility(View.GONE);
            controller.getSelected().getPartitionModel().setBackgroundFlag(false);
        }
        changeType = 1;
    }

    /**
     * Shows the model x and y rotated into program coordinates, along with the oriented width and
     * height. The earlier suppressUpdates value is restored rather than cleared, so a caller that
     * was already suppressing stays suppressed. The name is set without suppression, and its
     * watcher returns because the text equals the stored name.
     */
    protected void loadPartitionValues() {
        PartitionRenderer p = controller.getSelected();

        partitionNameEdit.setText(p.getPartitionModel().getPartitionName());

        if (xEdit != null) {
            Rect screenRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
            int x = p.getPartitionModel().getX();
            int y = p.getPartitionModel().getY();
            int w = p.getOrientedWidthUnits(p.getPartitionModel().getOrientationT(), 1);
            int h = p.getOrientedHeightUnits(p.getPartitionModel().getOrientationT(), 1);
            Point point = new Point(x, y);
            Point rotatePoint = p.getRotatedPoint(p.getPartitionModel().getOrientationT(), point, screenRect, 1.0F);
            boolean suppress = suppressUpdates;
            suppressUpdates = true;
            if (xEdit != null)
                xEdit.setText("" + rotatePoint.x);
            if (yEdit != null)
                yEdit.setText("" + rotatePoint.y);
            if (widthEdit != null)
                widthEdit.setText("" + w);
            if (heightEdit != null)
                heightEdit.setText("" + h);
            suppressUpdates = suppress;
        }
    }

    /**
     * Points each activity menu id at this fragment's pick listener. refreshAll calls this every
     * time, so the menus act on the fragment that refreshed last.
     */
    protected void registerMenus() {
        activity.setMenuAdapter((byte) 0, singleBorderListener);
        activity.setMenuAdapter((byte) 2, doubleBorderListener);
        activity.setMenuAdapter((byte) 3, effectsListener);
        activity.setMenuAdapter((byte) 4, speedListener);
        activity.setMenuAdapter((byte) 5, backgroundEffectListener);
        activity.setMenuAdapter((byte) 6, backgroundImageListener);
        activity.setMenuAdapter((byte) 7, backgroundNumberListener);
        activity.setMenuAdapter((byte) 8, backgroundSpeedListener);
    }

    /**
     * Brings the whole panel in line with the selected partition. It returns quietly without a
     * controller or selection, polls every 100 ms until the activity reports its data loaded, then
     * binds the menus and fills the fields, borders and backgrounds.
     */
    public void refreshAll() {
        if (controller == null) {
            return;
        }
        currentPartition = controller.getSelected();
        if (currentPartition == null) {
            return;
        }
        while (!activity.isDataLoaded()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        registerMenus();
        loadPartitionValues();
        refreshBorderSwitch();
        refreshBackgroundSwitches();
        // The screen's cool background section is refreshed only when the selection is not type 0.
        if (controller.getSelected().getPartitionModel().getPartitionType() != 0) {
            if (controller.getScreen().getPartitionModel().getCoolBackgroundFlag()
                    && !controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                secondaryCoolSwitch.setChecked(true);
                secondaryCoolLayout.setVisibility(View.VISIBLE);
                refreshSecondaryCoolBackgroundViews();
            } else {
                secondaryCoolSwitch.setChecked(false);
                secondaryCoolLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 8: {
                coolPreviewText.setText("");
                coolPreviewImage.setImageBitmap(null);
                // Each picked preset becomes one entry of seven ';'-separated fields, in the order
                // title, fontSize, exitMode, speed, stayTime, entryMode, direction, and entries
                // are joined by ','.
                ArrayList<ProgramSettings> items = (ArrayList<ProgramSettings>) data.getSerializableExtra("extra_result_items");
                String content;
                if (items.size() != 0) {
                    content = "";
                    for (int i = 0; i < items.size(); i++) {
                        if (i != 0) {
                            content = content + ",";
                        }
                        ProgramSettings item = items.get(i);
                        content = content + item.title + ";" + item.fontSize + ";" + item.exitMode + ";" + item.speed
                                + ";" + item.stayTime + ";" + item.entryMode + ";" + item.direction;
                    }
                    // The preview decodes, as an asset path, the first item's content when its
                    // italic flag is set and its fontName otherwise. If that fails, the preview
                    // stays empty.
                    AssetManager assets = getResources().getAssets();
                    try {
                        ProgramSettings first = items.get(0);
                        InputStream in = assets.open(first.italic ? first.content : first.fontName);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            coolPreviewImage.setImageBitmap(bitmap);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    coolPreviewText.setText(getString(R.string.cool_background_no_preview));
                    content = "";
                }
                // User uploads start at the first "u" and are appended after the new presets, so
                // choosing presets keeps them: presets "P" with an existing "…,u1.png;0;0;0;0;0;0"
                // give "P,u1.png;0;0;0;0;0;0".
                int uIndex = controller.getSelected().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (uIndex != -1) {
                    String userPart = controller.getSelected().getPartitionModel().getCoolBackgroundContent().substring(uIndex);
                    if (content.equals("")) {
                        content = userPart;
                    } else {
                        content = content + "," + userPart;
                    }
                }
                controller.getSelected().getPartitionModel().setCoolBackgroundContent(content);
                // The flag follows the content: empty turns it off, anything else turns it on.
                if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getSelected().getPartitionModel().setCoolBackgroundFlag(false);
                } else {
                    controller.getSelected().getPartitionModel().setCoolBackgroundFlag(true);
                }
                changeType = 65535;
                break;
            }
            case 9:
                // returnType 1 carries a picked file. Only BMP, GIF, JPG and PNG extensions are
                // accepted, compared in upper case; any other extension shows a format message and
                // returns without changes.
                if (((Integer) data.getSerializableExtra("returnType")).intValue() == 1) {
                    Uri uri = data.getData();
                    String path = FileUtils.getPathFromUri(getActivity(), uri);
                    String extension = FileUtils.getExtension(path);
                    switch (extension.toUpperCase()) {
                        case "BMP":
                        case "GIF":
                        case "JPG":
                        case "PNG": {
                            int uIndex = controller.getSelected().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                            String current = controller.getSelected().getPartitionModel().getCoolBackgroundContent();
                            int count;
                            String fileName;
                            String newContent;
                            // Uploads are numbered after the user images already present, so with
                            // two of them the new file is u3.<ext>. Without any, the name is
                            // u1.<ext> and it is appended after the presets, if there are any.
                            if (uIndex != -1) {
                                count = countCoolBackgroundImages(controller.getSelected()) + 1;
                                fileName = "u" + count + "." + extension;
                                newContent = current + "," + fileName;
                            } else {
                                fileName = "u1." + extension;
                                newContent = current.equals("") ? fileName : current + "," + fileName;
                                count = 1;
                            }
                            // Six zero fields give the upload the same seven-field shape as a
                            // preset entry, which countCoolBackgroundImages depends on.
                            newContent = newContent + ";0;0;0;0;0;0";
                            coolCountText.setText("" + count);
                            controller.getSelected().getPartitionModel().setCoolBackgroundContent(newContent);
                            // The picked file is copied into the partition's UserBackground folder
                            // under the generated name, so the content entry and the file on disk
                            // share one name.
                            FileUtils.copyFile(path, controller.getSelected().getPartitionDir() + File.separator + "UserBackground", fileName);
                            if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                                controller.getSelected().getPartitionModel().setCoolBackgroundFlag(false);
                            } else {
                                controller.getSelected().getPartitionModel().setCoolBackgroundFlag(true);
                            }
                            changeType = 65535;
                            return;
                        }
                        default:
                            ActivityUtils.showMessage(getActivity(), getString(R.string.msg_image_format));
                            return;
                    }
                }
                // Any other return type only turns the flag off when the content is empty, then
                // sets the change code.
                if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getSelected().getPartitionModel().setCoolBackgroundFlag(false);
                }
                changeType = 65535;
                break;
            case 11: {
                secondaryPreviewText.setText("");
                secondaryPreviewImage.setImageBitmap(null);
                ArrayList<ProgramSettings> items = (ArrayList<ProgramSettings>) data.getSerializableExtra("extra_result_items");
                String content;
                if (items.size() != 0) {
                    content = "";
                    for (int i = 0; i < items.size(); i++) {
                        if (i != 0) {
                            content = content + ",";
                        }
                        ProgramSettings item = items.get(i);
                        content = content + item.title + ";" + item.fontSize + ";" + item.exitMode + ";" + item.speed
                                + ";" + item.stayTime + ";" + item.entryMode + ";" + item.direction;
                    }
                    AssetManager assets = getResources().getAssets();
                    try {
                        ProgramSettings first = items.get(0);
                        InputStream in = assets.open(first.italic ? first.content : first.fontName);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            secondaryPreviewImage.setImageBitmap(bitmap);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    secondaryPreviewText.setText(getString(R.string.cool_background_no_preview));
                    content = "";
                }
                // User uploads on the screen partition are kept after the new presets, as for the
                // selected partition.
                int uIndex = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (uIndex != -1) {
                    String userPart = controller.getScreen().getPartitionModel().getCoolBackgroundContent().substring(uIndex);
                    if (content.equals("")) {
                        content = userPart;
                    } else {
                        content = content + "," + userPart;
                    }
                }
                controller.getScreen().getPartitionModel().setCoolBackgroundContent(content);
                if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                } else {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                }
                // Results for the screen partition also mark its model as selected.
                controller.getScreen().getPartitionModel().setSelected(true);
                secondaryChangeType = 65535;
                break;
            }
            case 12:
                if (((Integer) data.getSerializableExtra("returnType")).intValue() == 1) {
                    Uri uri = data.getData();
                    String path = FileUtils.getPathFromUri(getActivity(), uri);
                    String extension = FileUtils.getExtension(path);
                    switch (extension.toUpperCase()) {
                        case "BMP":
                        case "GIF":
                        case "JPG":
                        case "PNG": {
                            int uIndex = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                            String current = controller.getScreen().getPartitionModel().getCoolBackgroundContent();
                            int count;
                            String fileName;
                            String newContent;
                            if (uIndex != -1) {
                                count = countCoolBackgroundImages(controller.getScreen()) + 1;
                                fileName = "u" + count + "." + extension;
                                newContent = current + "," + fileName;
                            } else {
                                fileName = "u1." + extension;
                                newContent = current.equals("") ? fileName : current + "," + fileName;
                                count = 1;
                            }
                            newContent = newContent + ";0;0;0;0;0;0";
                            secondaryCountText.setText("" + count);
                            controller.getScreen().getPartitionModel().setCoolBackgroundContent(newContent);
                            FileUtils.copyFile(path, controller.getScreen().getPartitionDir() + File.separator + "UserBackground", fileName);
                            if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                                controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                            } else {
                                controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                            }
                            controller.getScreen().getPartitionModel().setSelected(true);
                            secondaryChangeType = 65535;
                            return;
                        }
                        default:
                            ActivityUtils.showMessage(getActivity(), getString(R.string.msg_image_format));
                            return;
                    }
                }
                if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                }
                controller.getScreen().getPartitionModel().setSelected(true);
                secondaryChangeType = 65535;
                break;
            default:
                break;
        }
    }

    /**
     * Switching on shows the section, hands the controller's background list to the selected
     * partition, and refreshes the rows; the flag is set only once content is chosen in
     * onActivityResult. Switching off clears the flag and the content and sets code 513.
     */
    protected void setCoolBackgroundEnabled(boolean isChecked) {
        if (isChecked) {
            coolLayout.setVisibility(View.VISIBLE);
            controller.getSelected().setCoolModels(controller.getBackgrounds());
            refreshCoolBackgroundViews();
        } else {
            coolLayout.setVisibility(View.GONE);
            controller.getSelected().getPartitionModel().setCoolBackgroundFlag(false);
            controller.getSelected().getPartitionModel().setCoolBackgroundContent("");
            changeType = 513;
        }
    }

    /**
     * Turns off each background that is currently on, updating both the switch and the model; a
     * background already off is left alone.
     */
    protected void disableAllBackgrounds() {
        if (controller.getSelected().getPartitionModel().getBackgroundFlag()) {
            backgroundSwitch.setChecked(false);
            setBackgroundEnabled(false);
        }
        if (controller.getSelected().getPartitionModel().getCoolBackgroundFlag()) {
            coolSwitch.setChecked(false);
            setCoolBackgroundEnabled(false);
        }
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapDown and refreshes the x and y
     * fields when that returns true.
     */
    public void refreshPositionOnLeft() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean locked = controller.snapDown();
        if (locked) refreshPreviewPosition();
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapLeft and refreshes the x and y
     * fields when that returns true.
     */
    public void refreshPositionOnRight() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapLeft();
        if (isLocked) {
            refreshPreviewPosition();
        }
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapRight and refreshes the x and y
     * fields when that returns true.
     */
    public void refreshPositionOnTop() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapRight();
        if (isLocked) {
            refreshPreviewPosition();
        }
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapUp and refreshes the x and y
     * fields when that returns true.
     */
    public void refreshPositionOnBottom() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapUp();
        if (isLocked) {
            refreshPreviewPosition();
        }
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapToNeighbors and, on true,
     * refreshes position, size and change code through refreshPositionAndEffect.
     */
    public void refreshSizeOnLeft() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapToNeighbors();
        if (isLocked) {
            refreshPositionAndEffect();
        }
    }

    @Override
    public void onColorChanged(int type, int color) {
        if (type == 0) {
            applyBorderColor(color);
        } else if (type == 1) {
            applyBackgroundColor(color);
        }
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapVertical and, on true, refreshes
     * position, size and change code.
     */
    public void refreshSizeOnRight() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapVertical();
        if (isLocked) {
            refreshPositionAndEffect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (ProgramActivity) getActivity();
        controller = activity.getProgramController();
        programView = activity.getProgramView();
        return null;
    }

    /**
     * Does nothing for type 0. Otherwise it calls controller.snapHorizontal and, on true,
     * refreshes position, size and change code.
     */
    public void refreshSizeOnTop() {
        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            return;
        }
        boolean isLocked = controller.snapHorizontal();
        if (isLocked) {
            refreshPositionAndEffect();
        }
    }

    /**
     * Views are bound from rootView in this order: tabs, border, background.
     */
    protected void bindAllViews() {
        bindTabViews();
        bindBorderViews();
        bindBackgroundViews();
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    public int getChangeType() {
        return changeType;
    }

    /**
     * Gives the colour picker its starting colour: 0 the border RGB, 1 the background RGB, any
     * other index red.
     */
    public int getColorForIndex(int index) {
        switch (index) {
            case 0:
                return controller.getSelected().getPartitionModel().getBorderColorRGB();
            case 1:
                return controller.getSelected().getPartitionModel().getBackgroundColorRGB();
            default:
                return Color.RED;
        }
    }

    /**
     * Colour type 1 offers red, 2 red, green and yellow, 4 seven colours up to white, each with
     * black first when showBlack is set. Any other colour type yields an empty palette.
     */
    protected int[] getPaletteColors(boolean showBlack) {
        int[] palette = {};
        byte colorType = controller.getSelected().getPartitionModel().getColorType();
        switch (colorType) {
            case (byte) 0x01: {
                if (showBlack) {
                    palette = new int[]{Color.BLACK, Color.RED};
                } else {
                    palette = new int[]{Color.RED};
                }
            } break;
            case (byte) 0x02: {
                if (showBlack) {
                    palette = new int[]{Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW};
                } else {
                    palette = new int[]{Color.RED, Color.GREEN, Color.YELLOW};
                }
            } break;
            case (byte) 0x04: {
                if (showBlack) {
                    palette = new int[]{Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
                } else {
                    palette = new int[]{Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
                }
            } break;
        }
        return palette;
    }

    public int getSecondaryChangeType() {
        return secondaryChangeType;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.background_effect_relative:
                activity.showPropertyMenu((byte) 5);
                break;
            case R.id.background_number_relative:
                activity.showPropertyMenu((byte) 7);
                break;
            case R.id.background_image_relative:
                // The image menu is rebuilt for the current effect and image index before it
                // opens.
                activity.reloadBackgroundColorList(currentPartition.getPartitionModel().getBackgroundEffectsIndex(), currentPartition.getPartitionModel().getBackgroundImageIndex());
                activity.showPropertyMenu((byte) 6);
                break;
            case R.id.background_color_relative: {
                boolean showGray;
                boolean showGrayLevels;
                // Grey options appear only when the partition has a grey level. Colours are
                // offered unless the colour type is 1 with no grey level; random and black are not
                // offered here.
                if (controller.getSelected().getPartitionModel().getGrayLevel() == 0) {
                    showGray = false;
                    showGrayLevels = false;
                } else {
                    showGray = true;
                    showGrayLevels = true;
                }
                showColorPicker(1, controller.getSelected().getPartitionModel().getColorType() != 1 || controller.getSelected().getPartitionModel().getGrayLevel() != 0, false, showGray, showGrayLevels, false);
                break;
            }
            case R.id.background_speed_relative: {
                coolBackgroundMode = 0;
                // Menu 8 is shared, so the mode is set first to make backgroundSpeedListener write
                // the plain background speed, and the menu is preselected at speed − 1.
                byte speedIndex = (byte) (controller.getSelected().getPartitionModel().getBackgroundSpeedValue() - 1);
                activity.setMenuSelection((byte) 8, speedIndex);
                activity.showPropertyMenu((byte) 8);
                break;
            }
            case R.id.speed_relative:
                activity.showPropertyMenu((byte) 4);
                break;
            case R.id.effects_relative:
                activity.showPropertyMenu((byte) 3);
                break;
            case R.id.double_border_relative:
                activity.showPropertyMenu((byte) 2);
                break;
            case R.id.single_border_relative:
                activity.showPropertyMenu((byte) 0);
                break;
            case R.id.color_relative:
                // The border colour picker opens only for single borders (type 1); for double
                // borders the click does nothing.
                if (controller.getSelected().getPartitionModel().getBorderType() == 1) {
                    boolean showGray;
                    boolean showGrayLevels;
                    if (controller.getSelected().getPartitionModel().getGrayLevel() == 0) {
                        showGray = false;
                        showGrayLevels = false;
                    } else {
                        showGray = true;
                        showGrayLevels = true;
                    }
                    showColorPicker(0, false, false, showGray, showGrayLevels, false);
                }
                break;
            case R.id.cool_speed_relative: {
                coolBackgroundMode = 1;
                byte speedIndex = (byte) (controller.getSelected().getPartitionModel().getCoolBackgroundSpeed() - 1);
                activity.setMenuSelection((byte) 8, speedIndex);
                activity.showPropertyMenu((byte) 8);
                break;
            }
            case R.id.cool_pick_relative: {
                // Cool background picks go through CoolBackgroundPickTask, which prepares the
                // partition before the picker activity starts. mode chooses the activity and
                // request code.
                CoolBackgroundPickTask task = new CoolBackgroundPickTask();
                task.mode = 0;
                task.partition = controller.getSelected();
                task.execute();
                break;
            }
            case R.id.cool_delete_text: {
                // Removes every user image: everything from the first "u" on, together with the
                // comma before it, so "P,u1.png;…" becomes "P". Content that starts with "u"
                // becomes empty, and content without one is left alone.
                int uIndex = controller.getSelected().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (uIndex == -1) {
                    break;
                }
                if (uIndex == 0) {
                    controller.getSelected().getPartitionModel().setCoolBackgroundContent("");
                } else {
                    String content = controller.getSelected().getPartitionModel().getCoolBackgroundContent().substring(0, uIndex - 1);
                    controller.getSelected().getPartitionModel().setCoolBackgroundContent(content);
                }
                coolCountText.setText("0");
                if (controller.getSelected().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getSelected().getPartitionModel().setCoolBackgroundFlag(false);
                } else {
                    controller.getSelected().getPartitionModel().setCoolBackgroundFlag(true);
                }
                changeType = 513;
                break;
            }
            case R.id.cool_add_text: {
                // At most five user images. At five, the add is refused with a message and no
                // picker opens.
                if (countCoolBackgroundImages(controller.getSelected()) >= 5) {
                    ActivityUtils.showMessage(getActivity(), getString(R.string.msg_cool_image_limit));
                    break;
                }
                CoolBackgroundPickTask task = new CoolBackgroundPickTask();
                task.mode = 1;
                task.partition = controller.getSelected();
                task.execute();
                break;
            }
            case R.id.secondary_speed_relative: {
                coolBackgroundMode = 2;
                byte speedIndex = (byte) (controller.getScreen().getPartitionModel().getCoolBackgroundSpeed() - 1);
                activity.setMenuSelection((byte) 8, speedIndex);
                activity.showPropertyMenu((byte) 8);
                break;
            }
            case R.id.secondary_pick_relative: {
                CoolBackgroundPickTask task = new CoolBackgroundPickTask();
                task.partition = controller.getScreen();
                task.mode = 2;
                task.execute();
                break;
            }
            case R.id.secondary_remove_text: {
                // Same removal rule as for the selected partition, applied to the screen
                // partition, with secondaryChangeType set to 513.
                int uIndex = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (uIndex == -1) {
                    break;
                }
                if (uIndex == 0) {
                    controller.getScreen().getPartitionModel().setCoolBackgroundContent("");
                } else {
                    String content = controller.getScreen().getPartitionModel().getCoolBackgroundContent().substring(0, uIndex - 1);
                    controller.getScreen().getPartitionModel().setCoolBackgroundContent(content);
                }
                secondaryCountText.setText("0");
                if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                } else {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                }
                secondaryChangeType = 513;
                break;
            }
            case R.id.secondary_add_text: {
                // The five-image limit applies separately to the screen partition.
                if (countCoolBackgroundImages(controller.getScreen()) >= 5) {
                    ActivityUtils.showMessage(getActivity(), getString(R.string.msg_cool_image_limit));
                    break;
                }
                CoolBackgroundPickTask task = new CoolBackgroundPickTask();
                task.mode = 3;
                task.partition = controller.getScreen();
                task.execute();
                break;
            }
            // Each tab resets every header, highlights itself and shows only its own content
            // panel. The second panel is null-checked everywhere except under its own tab.
            case R.id.tab_layout_second:
                resetTabColors();
                highlightTab(1);
                firstTabContent.setVisibility(View.GONE);
                secondTabContent.setVisibility(View.VISIBLE);
                thirdTabContent.setVisibility(View.GONE);
                fourthTabContent.setVisibility(View.GONE);
                break;
            case R.id.tab_layout_fourth:
                resetTabColors();
                highlightTab(3);
                firstTabContent.setVisibility(View.GONE);
                if (secondTabContent != null) {
                    secondTabContent.setVisibility(View.GONE);
                }
                thirdTabContent.setVisibility(View.GONE);
                fourthTabContent.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_layout_third:
                resetTabColors();
                highlightTab(2);
                firstTabContent.setVisibility(View.GONE);
                if (secondTabContent != null) {
                    secondTabContent.setVisibility(View.GONE);
                }
                thirdTabContent.setVisibility(View.VISIBLE);
                fourthTabContent.setVisibility(View.GONE);
                break;
            case R.id.tab_layout_first:
                resetTabColors();
                highlightTab(0);
                firstTabContent.setVisibility(View.VISIBLE);
                if (secondTabContent != null) {
                    secondTabContent.setVisibility(View.GONE);
                }
                thirdTabContent.setVisibility(View.GONE);
                fourthTabContent.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onColorPickCancelled(int type) {
    }

    protected void initHooks() {
        onStopHook();
        onStartHook();
        updateExtendedSectionVisibility();
    }

    /**
     * Recolours the existing border bitmap by swapping the old colour for the new one, or loads a
     * fresh bitmap when none exists. An unchanged colour does nothing.
     */
    void applyBorderColor(int colorValue) {
        if (suppressUpdates) return;
        int oldColor = controller.getSelected().getPartitionModel().getBorderColorRGB();
        if (colorValue == oldColor) {
            return;
        }
        colorView.setBackgroundColor(colorValue);
        controller.getSelected().getPartitionModel().setBorderColorRGB(colorValue);

        if (controller.getSelected().getBorderBitmap() == null) {
            controller.getSelected().loadBorderBitmap();
        } else {
            Bitmap colored = animation.cache.BitmapUtils.replaceColor(controller.getSelected().getBorderBitmap(), oldColor, colorValue);
            controller.getSelected().setBorderBitmap(colored);
        }

        changeType = 1;
    }

    /**
     * Refreshes only the x and y fields, under suppressUpdates so their watchers do not move the
     * partition again. Type 0 is skipped; for any other type changeType becomes 1 even when the
     * layout has no position fields.
     */
    public void refreshPreviewPosition() {
        if (controller == null) return;
        PartitionRenderer p = controller.getSelected();
        if (p.getPartitionModel().getPartitionType() == 0) return;

        if (xEdit != null) {
            Rect screenRect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
            int x = p.getPartitionModel().getX();
            int y = p.getPartitionModel().getY();
            Point point = new Point(x, y);
            Point rotatePoint = p.getRotatedPoint(p.getPartitionModel().getOrientationT(), point, screenRect, 1.0F);
            suppressUpdates = true;
            if (xEdit != null)
                xEdit.setText("" + rotatePoint.x);
            if (yEdit != null)
                yEdit.setText("" + rotatePoint.y);
            suppressUpdates = false;
        }
        changeType = 1;
    }

    /**
     * Also refreshes width and height and re-centres a type 6 clock face. The change code comes
     * from currentPartition: 547 for types 1, 2 and 5 with colour effect content, 513 for type 7,
     * 515 otherwise.
     */
    public void refreshPositionAndEffect() {
        if (controller == null) return;
        PartitionRenderer p = controller.getSelected();
        if (p == null) return;
        if (p.getPartitionModel().getPartitionType() == 0) return;
        if (xEdit != null) {
            Rect rect = new Rect(0, 0, controller.getScreen().getProgram().getWidth(), controller.getScreen().getProgram().getHeight());
            int x = p.getPartitionModel().getX();
            int y = p.getPartitionModel().getY();
            int w = p.getOrientedWidthUnits(p.getPartitionModel().getOrientationT(), 1);
            int h = p.getOrientedHeightUnits(p.getPartitionModel().getOrientationT(), 1);
            Point point = new Point(x, y);
            Point rotatePoint = p.getRotatedPoint(p.getPartitionModel().getOrientationT(), point, rect, 1.0F);
            suppressUpdates = true;
            if (xEdit != null)
                xEdit.setText("" + rotatePoint.x);
            if (yEdit != null)
                yEdit.setText("" + rotatePoint.y);
            if (widthEdit != null)
                widthEdit.setText("" + w);
            if (heightEdit != null)
                heightEdit.setText("" + h);
            suppressUpdates = false;
        }

        if (p.getPartitionModel().getPartitionType() == 6) {
            ClockFaceView clockFaceView = (ClockFaceView) p;
            clockFaceView.centerText();
        }

        if (currentPartition.getPartitionModel().getPartitionType() == 1
                && !((SubtitleElement) currentPartition).getSubtitle().getColorEffectContent().equals("")) {
            changeType = 547;
        } else if (currentPartition.getPartitionModel().getPartitionType() == 2
                && !((TextDrawable) currentPartition).getTextModel().getColorEffectContent().equals("")) {
            changeType = 547;
        } else if (currentPartition.getPartitionModel().getPartitionType() == 5
                && !((CoolPartitionView) currentPartition).getCoolModel().getColorEffectContent().equals("")) {
            changeType = 547;
        } else if (currentPartition.getPartitionModel().getPartitionType() == 7) {
            changeType = 513;
        } else {
            changeType = 515;
        }
    }

    /**
     * Screen counterpart of setCoolBackgroundEnabled: switching on hands the background list to
     * the screen partition, and switching off clears its flag and content and sets
     * secondaryChangeType to 513.
     */
    protected void setSecondaryCoolBackgroundEnabled(boolean isChecked) {
        if (isChecked) {
            secondaryCoolLayout.setVisibility(View.VISIBLE);
            controller.getScreen().setCoolModels(controller.getBackgrounds());
            refreshSecondaryCoolBackgroundViews();
        } else {
            secondaryCoolLayout.setVisibility(View.GONE);
            controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
            controller.getScreen().getPartitionModel().setCoolBackgroundContent("");
            secondaryChangeType = 513;
        }
    }

    /**
     * Hides the screen cool background block and sets the program background title on its title
     * view.
     */
    public void hideSecondarySection() {
        secondarySection.setVisibility(View.GONE);
        secondaryTitleText.setText(R.string.program_background_title);
    }

    /**
     * Modal wait while partitions are refitted. onPreExecute shows a non-cancelable dialog,
     * doInBackground delegates to runInBackground, and both onPostExecute and onCancelled close
     * the dialog.
     */
    private class WaitForBordersTask extends AsyncTask<Integer, Integer, Integer> {

        private WaitDialog dialog = null;

        private void showDialog()
        {
            if(dialog == null)
            {
                dialog = new WaitDialog(activity);
                dialog.setCancelable(false);
                String title = activity.getString(R.string.msg_loading_borders);
                dialog.setMessage(title);
            }
            dialog.show();
        }

        /**
         * A failed dismiss is swallowed and the reference cleared, so any later call does nothing.
         */
        private void dismissDialog()
        {
            if(dialog!=null)
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {}
                dialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        /**
         * Runs captureScreenshot off the UI thread, then checks once a second until every
         * partition's needsRedraw returns true. An exception is printed and ends the wait, after
         * which the dialog still closes.
         */
        protected Integer runInBackground(Integer... params) {

            try
            {
                captureScreenshot();
                // Wait until every partition has finished
                while(true)
                {
                    boolean isAllDone = true;
                    for(PartitionRenderer p : (List<PartitionRenderer>) controller.getPartitions())
                    {
                        if(p.needsRedraw()==false)
                        {
                            isAllDone = false;
                            break;
                        }
                    }

                    if (isAllDone) {
                        break;
                    } else {
                        Thread.sleep(1000);
                        continue;
                    }
                }
                return null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onFinished(Integer result) {
            dismissDialog();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFinished(result);
        }

        protected Integer doInBackground(Integer... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }
    }

    /**
     * Prepares a partition, then launches a picker; partition and mode must be set before execute.
     * Modes 0 and 2 open the preset grid (request 8 for the selected partition, 11 for the
     * screen), and modes 1 and 3 open the upload screen (9 and 12).
     */
    private class CoolBackgroundPickTask extends AsyncTask<Integer, Integer, Integer> {

        public PartitionRenderer partition;
        public int mode = 0;
        private WaitDialog dialog = null;

        private void showDialog()
        {
            if(dialog == null)
            {
                dialog = new WaitDialog(activity);
                dialog.setCancelable(false);
                String title = getString(R.string.msg_saving);
                dialog.setMessage(title);
            }
            dialog.show();
        }

        private void dismissDialog()
        {
            if(dialog!=null)
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {}
                dialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        /**
         * If needsRedraw returns false, the partition is told its layout changed and the thread
         * polls every 100 ms until isEditable is true. Otherwise it returns at once.
         */
        protected Integer runInBackground(Integer... params) {

            try {
                if(partition.needsRedraw()==false)
                {
                    partition.onLayoutChanged(false);

                    while(partition.isEditable() == false)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception e)
                        {}
                    }
                    return null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onFinished(Integer result) {
            dismissDialog();
            HashMap<String, Object> map = new HashMap<>();

            if (mode == 0) {
                map.put("folder", "coolbackground");
                String current = partition.getPartitionModel().getCoolBackgroundContent();
                int uIndex = partition.getPartitionModel().getCoolBackgroundContent().indexOf("u");
                // The grid receives only the preset part of the content, before the first "u", as
                // its current selection, together with the colour type, grey level, property map
                // and current changeType.
                map.put("select", uIndex != -1 ? partition.getPartitionModel().getCoolBackgroundContent().substring(0, uIndex) : current);
                map.put("colorType", partition.getPartitionModel().getColorType());
                map.put("greyLevel", partition.getPartitionModel().getGrayLevel());
                map.put("property", partition.getCoolBackgroundMap());
                map.put("changeType", changeType);
                Intent intent = new Intent();
                intent.setClass(getActivity(), CoolBackgroundImageGridActivity.class);
                intent.putExtra("map", map);
                startActivityForResult(intent, 8);
            } else if (mode == 1) {
                // The upload screen receives only the current changeType.
                map.put("changeType", changeType);
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserUploadActivity.class);
                intent.putExtra("map", map);
                startActivityForResult(intent, 9);
            } else if (mode == 2) {
                map.put("folder", "coolbackground");
                String current = partition.getPartitionModel().getCoolBackgroundContent();
                int uIndex = partition.getPartitionModel().getCoolBackgroundContent().indexOf("u");
                map.put("select", uIndex != -1 ? partition.getPartitionModel().getCoolBackgroundContent().substring(0, uIndex) : current);
                map.put("colorType", partition.getPartitionModel().getColorType());
                map.put("greyLevel", partition.getPartitionModel().getGrayLevel());
                map.put("property", partition.getCoolBackgroundMap());
                map.put("changeType", changeType);
                Intent intent = new Intent();
                intent.setClass(getActivity(), CoolBackgroundImageGridActivity.class);
                intent.putExtra("map", map);
                startActivityForResult(intent, 11);
            } else if (mode == 3) {
                map.put("changeType", changeType);
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserUploadActivity.class);
                intent.putExtra("map", map);
                startActivityForResult(intent, 12);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFinished(result);
        }

        protected Integer doInBackground(Integer... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }
    }
}
