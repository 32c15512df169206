/*
 * Edits the "cool text" partition selected in the inherited controller. It loads that partition's
 * model into the views, writes each user edit back into the model and records the edit in the
 * inherited changeType. onCreateView inflates the layout once, then calls bindAllViews, initHooks
 * and registerAllListeners in that order. It then calls refreshAll, which holds the inherited
 * suppressUpdates flag high while it fills the views, so the pickers, text watcher and color
 * callbacks ignore those programmatic changes. Effect selection goes to CoolTextGridActivity under
 * request code 10. Its result is stored as a comma-joined cool content string and drives the
 * preview image.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ProgramSettings;
import app.display.CoolPartitionView;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.util.BitmapUtils;
import app.util.LocaleHelper;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;

import listener.ColorPickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoolTextEditFragment extends BaseEffectFragment implements ColorPickListener {

	private EditText textInput;
	private RelativeLayout editorContainer;

	private LinearLayout alignRow;
	private ImageView alignButton;
	private ImageView boldButton;
	private ImageView italicButton;
	private ImageView underlineButton;
	private TextView mirrorButton;

	private LinearLayout fontNameRow;
	private TextView fontNameView;
	private LinearLayout fontSizeRow;
	private TextView fontSizeView;

	private LinearLayout fontColorRow;
	private TextView fontColorView;
	private LinearLayout colorImageRow;
	private LinearLayout colorGradientRow;

	private LinearLayout partitionColorRow;
	private TextView partitionColorView;
	private LinearLayout intervalRow;
	private TextView intervalView;
	private LinearLayout scaleYRow;
	private TextView scaleYView;

	private LinearLayout strokeRow;
	private TextView strokeColorView;

	private ImageView directionButton;
	private ImageView expandButton;

	/**
	 * Last touch position inside textInput, in that view's own coordinates. The touch listener
	 * writes it, and the global layout listener reads it to decide whether the touched spot is
	 * still visible.
	 */
	private Point touchPoint = new Point();
	/**
	 * True while the editor container uses defaultEditorHeight and false while it is expanded to
	 * MATCH_PARENT. The expand button toggles it and the layout listener reads it to restore the
	 * matching size.
	 */
	private boolean editorCompact = true;
	/**
	 * Written by the layout listener from the visible display frame. The expand button does
	 * nothing while this is false.
	 */
	private boolean keyboardHidden = true;
	/**
	 * Captured from the layout params in initHooks, before any listener resizes the container, so
	 * it keeps the height the layout inflated with.
	 */
	private int defaultEditorHeight;

	private MenuPopup fontPicker = null;
	/**
	 * Kept in the same order as the items added to fontPicker, so a picker index selects the
	 * matching FontModel here.
	 */
	private List fontModels;
	private MenuPopup sizePicker = null;
	private MenuPopup scalePicker = null;
	private MenuPopup intervalPicker = null;
	/**
	 * Mirrors the model's getFontT value. Values 0 and 2 give the interval picker an extra auto
	 * entry, which shifts every index in intervalSelectListener by one.
	 */
	private int fontTypeIndex = 0;

	private CoolPartitionView textPartition;
	private FkShowApp showApp = null;

	/**
	 * True while the interval is the auto value -1, or was last set to it. Alignment cycling reads
	 * it so that an interval the user chose explicitly is never replaced by auto.
	 */
	private boolean intervalNone = true;

	/**
	 * Always updates the label, but only touches the model when the picked font ID differs from
	 * the stored one. When it does, it sets the font ID, the FontModel and the typeface together,
	 * so the three stay consistent.
	 */
	private MenuPopup.OnMenuItemClickListener fontSelectListener = new MenuPopup.OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int index) {
			if (suppressUpdates) {
				return;
			}

			fontNameView.setText(item.text);

			// Relies on fontModels having the same order as the picker items built in
			// setupFontPicker.
			FontModel fontModel = (FontModel) fontModels.get(index);
			if (!fontModel.getFontID().equals(textPartition.getX().getFontID())) {
				textPartition.getX().setFontID(fontModel.getFontID());
				textPartition.setFont(fontModel);
				textPartition.setTypeface(showApp.getTypeface(activity, fontModel));
				changeType = 3;
			}
		}
	};

	private MenuPopup.OnMenuItemClickListener sizeSelectListener = new MenuPopup.OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int index) {
			if (suppressUpdates) {
				return;
			}

			fontSizeView.setText(item.text);
			// The items run from "5" to "300", so the size is parsed from the item text rather
			// than taken from the index; index 0 is size 5.
			int size = Integer.parseInt(item.text.toString());
			if (size != textPartition.getX().getFontSize()) {
				textPartition.getX().setFontSize(size);
				changeType = 3;
			}
		}
	};

	/**
	 * Only afterTextChanged acts; the other two callbacks return without effect in every case.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (suppressUpdates) {
				return;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (suppressUpdates) {
				return;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (suppressUpdates) {
				return;
			}
			if (!isAdded()) {
				return;
			}
			if (textPartition == null) {
				return;
			}

			// Non-breaking spaces are turned into plain spaces before the comparison, so the text
			// stored in the model never holds them.
			String text = s.toString().replace('\u00A0', ' ');
			// Unchanged text returns before changeType is marked, so re-setting identical text
			// counts as no edit.
			if (text.equals(textPartition.getX().getText())) {
				return;
			}

			// Raised around the model writes so that any listener in this fragment reached while
			// they run returns early.
			suppressUpdates = true;

			// An emptied field stores the partition name instead, so the model text is never
			// empty. Clearing the box therefore sets the text to getPartitionName.
			if (text.equals("")) {
				textPartition.getX().setText(textPartition.getX().getPartitionName());
			} else {
				textPartition.getX().setText(text);
			}

			suppressUpdates = false;
			changeType = 3;
		}
	};

	private MenuPopup.OnMenuItemClickListener intervalSelectListener = new MenuPopup.OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int index) {
			if (suppressUpdates) {
				return;
			}

			intervalView.setText(item.text);
			// When the auto entry exists the picker index is shifted down by one, so the first
			// entry maps to -1, the value refreshAll shows as the auto interval. Index 0 stores -1
			// and index 5 stores 4. Without the auto entry the index is the interval itself.
			int interval = (fontTypeIndex == 0 || fontTypeIndex == 2) ? index - 1 : index;
			// Only a real change updates intervalNone and the model. Picking auto (-1) sets
			// intervalNone, and any numeric entry clears it.
			if (interval != textPartition.getX().getFontInterval()) {
				if (interval == -1) {
					intervalNone = true;
				} else {
					intervalNone = false;
				}
				textPartition.getX().setFontInterval(interval);
				changeType = 3;
			}
		}
	};

	private MenuPopup.OnMenuItemClickListener scaleSelectListener = new MenuPopup.OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int index) {
			if (suppressUpdates) {
				return;
			}

			scaleYView.setText(item.text);
			// The items run from 0 to 200 starting at index 0, so the index equals the scale
			// value.
			int scale = index;
			if (scale != textPartition.getX().getFontScaleY()) {
				textPartition.getX().setFontScaleY(scale);
				changeType = 3;
			}
		}
	};

	/**
	 * Built once from initHooks. Its item list comes from showApp.getDownloadedFonts, the same
	 * list stored in fontModels for index lookup.
	 */
	private void setupFontPicker() {

		fontPicker = new MenuPopup(activity);
		fontPicker.setListener(fontSelectListener);

		fontModels = showApp.getDownloadedFonts();

		for (Object fontModel : fontModels) {
			FontModel m = (FontModel) fontModel;
			fontPicker.addItem(new ListItem(activity, m.getFontName()));
		}
	}

	/**
	 * Adds 296 items, sizes 5 to 300. sizeSelectListener parses the item text to get the size.
	 */
	private void setupSizePicker() {

		sizePicker = new MenuPopup(activity);
		sizePicker.setListener(sizeSelectListener);

		for (int i = 5; i <= 300; i++) {
			sizePicker.addItem(new ListItem(activity, "" + i));
		}
	}

	/**
	 * Rebuilt whenever fontTypeIndex may have changed, from refreshAll and the align button. The
	 * item count depends on the type: 101 items for types 0 and 2 (auto plus 0 to 99), 100
	 * otherwise. The old popup is cleared and dismissed before it is replaced.
	 */
	private void setupIntervalPicker() {

		if (intervalPicker != null) {
			intervalPicker.clearItems();
			intervalPicker.dismiss();
		}

		intervalPicker = new MenuPopup(activity);
		intervalPicker.setListener(intervalSelectListener);

		if (fontTypeIndex == 0 || fontTypeIndex == 2) {
			intervalPicker.addItem(new ListItem(activity, getString(R.string.string_auto_interval)));
		}

		for (int i = 0; i < 100; i++) {
			intervalPicker.addItem(new ListItem(activity, "" + i));
		}
	}

	/**
	 * Rebuilt from scratch on each call, with 201 items for scale values 0 to 200.
	 */
	private void setupScalePicker() {

		if (scalePicker != null) {
			scalePicker.clearItems();
			scalePicker.dismiss();
		}

		scalePicker = new MenuPopup(activity);
		scalePicker.setListener(scaleSelectListener);

		for (int i = 0; i <= 200; i++) {
			scalePicker.addItem(new ListItem(activity, "" + i));
		}
	}

	// Shows either the plain color swatch or one of the special color rows (3 and 7)
	private void updateColorViews() {
		if (textPartition.getX().getFontColorRGB() == 3) {
			fontColorView.setVisibility(View.GONE);
			colorImageRow.setVisibility(View.VISIBLE);
			colorGradientRow.setVisibility(View.GONE);
		} else if (textPartition.getX().getFontColorRGB() == 7) {
			fontColorView.setVisibility(View.GONE);
			colorImageRow.setVisibility(View.GONE);
			colorGradientRow.setVisibility(View.VISIBLE);
		} else {
			// Any value other than the two special ones is used directly as the swatch color.
			fontColorView.setBackgroundColor(textPartition.getX().getFontColorRGB());
			fontColorView.setVisibility(View.VISIBLE);
			colorImageRow.setVisibility(View.GONE);
			colorGradientRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run after rootView is inflated and before initHooks and registerAllListeners, which
	 * dereference these fields.
	 */
	@Override
	protected void bindAllViews() {
		super.bindAllViews();

		textInput = (EditText) rootView.findViewById(R.id.et_text_input);
		expandButton = (ImageView) rootView.findViewById(R.id.iv_keyboard_expand);
		editorContainer = (RelativeLayout) rootView.findViewById(R.id.ll_editor_container);

		alignButton = (ImageView) rootView.findViewById(R.id.iv_text_align);
		mirrorButton = (TextView) rootView.findViewById(R.id.tv_text_mirror);
		boldButton = (ImageView) rootView.findViewById(R.id.iv_text_bold);
		italicButton = (ImageView) rootView.findViewById(R.id.iv_text_italic);
		underlineButton = (ImageView) rootView.findViewById(R.id.iv_text_underline);

		intervalView = (TextView) rootView.findViewById(R.id.tv_text_interval_value);
		intervalRow = (LinearLayout) rootView.findViewById(R.id.ll_interval);
		scaleYView = (TextView) rootView.findViewById(R.id.tv_scale_y_value);
		scaleYRow = (LinearLayout) rootView.findViewById(R.id.ll_scaleY);
		fontNameView = (TextView) rootView.findViewById(R.id.tv_font_name);
		fontNameRow = (LinearLayout) rootView.findViewById(R.id.ll_font_name);
		fontSizeView = (TextView) rootView.findViewById(R.id.tv_font_size);
		fontSizeRow = (LinearLayout) rootView.findViewById(R.id.ll_font_size);

		fontColorView = (TextView) rootView.findViewById(R.id.tv_font_color_value);
		colorImageRow = (LinearLayout) rootView.findViewById(R.id.ll_color_image);
		colorGradientRow = (LinearLayout) rootView.findViewById(R.id.ll_color_gradient);
		directionButton = (ImageView) rootView.findViewById(R.id.iv_text_direction);

		fontColorRow = (LinearLayout) rootView.findViewById(R.id.ll_font_color);

		partitionColorView = (TextView) rootView.findViewById(R.id.tv_partition_color_value);
		partitionColorRow = (LinearLayout) rootView.findViewById(R.id.ll_partition_color);

		alignRow = (LinearLayout) rootView.findViewById(R.id.ll_align);

		strokeColorView = (TextView) rootView.findViewById(R.id.tv_stroke_color_value);
		strokeRow = (LinearLayout) rootView.findViewById(R.id.ll_stroke_color);
	}

	@Override
	protected void registerAllListeners() {
		super.registerAllListeners();

		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key presses are reported as handled, so the field never receives a line
				// break from them. Other editor actions fall through to the default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) return true;
				return false;
			}
		});
		textInput.addTextChangedListener(textWatcher);
		textInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchPoint.x = (int) event.getX();
				touchPoint.y = (int) event.getY();
				// Returns false so the EditText still handles the touch normally; this only
				// records the position.
				return false;
			}
		});

		// Resizes the editor container around the soft keyboard on each layout pass while the text
		// field has focus.
		editorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!textInput.isFocused()) return;

				Rect rect = new Rect();
				editorContainer.getWindowVisibleDisplayFrame(rect);

				WindowManager wm = activity.getWindowManager();
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				// A visible frame that ends above the display bottom means something covers the
				// screen's lower part, which is treated as the keyboard being shown. For example,
				// bottom 1100 on a display 1920 tall gives keyboardHidden false.
				if (rect.bottom < size.y) {
					keyboardHidden = false;
				} else {
					keyboardHidden = true;
				}

				int[] location = new int[2];
				editorContainer.getLocationOnScreen(location);

				// The touch y is shifted by the container's screen top to compare it in screen
				// coordinates. If the touched spot falls outside the visible frame, the container
				// is cut to end at the visible bottom. For example, rect.bottom 1100 and container
				// top 300 give height 800.
				if (!rect.contains(touchPoint.x, touchPoint.y + location[1])) {
					int height = rect.bottom - location[1];

					// Heights under 50 px are ignored, which keeps the container from collapsing
					// when very little space is visible.
					if (height < 50) return;

					if (height != editorContainer.getLayoutParams().height) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height);
						editorContainer.setLayoutParams(params);
					} else {
						// When the height already fits, the text is scrolled instead, which keeps
						// the touched line in view.
						textInput.setScrollY(height);
					}
				} else {
					// The touch is visible, so the container returns to whichever size
					// editorCompact selects, and only when it differs from the current one.
					if (editorCompact) {
						if (editorContainer.getLayoutParams().height != defaultEditorHeight) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, defaultEditorHeight);
							editorContainer.setLayoutParams(params);
						}
					}
					if (!editorCompact) {
						if (editorContainer.getLayoutParams().height !=
								LinearLayout.LayoutParams.MATCH_PARENT) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT);
							editorContainer.setLayoutParams(params);
						}
					}
				}
			}
		});

		// Every clickable control routes to onClick, which switches on the view ID.
		alignButton.setOnClickListener(this);
		mirrorButton.setOnClickListener(this);
		boldButton.setOnClickListener(this);
		italicButton.setOnClickListener(this);
		underlineButton.setOnClickListener(this);
		fontNameRow.setOnClickListener(this);
		fontSizeRow.setOnClickListener(this);
		fontColorRow.setOnClickListener(this);
		partitionColorRow.setOnClickListener(this);
		expandButton.setOnClickListener(this);
		intervalRow.setOnClickListener(this);
		scaleYRow.setOnClickListener(this);
		strokeRow.setOnClickListener(this);
		directionButton.setOnClickListener(this);
	}

	/**
	 * Previews the first effect number in the comma-separated cool content, falling back to "1".
	 * For example, "4,7" loads cooltext/4.gif and "" loads cooltext/1.gif.
	 */
	@Override
	public void refreshAllViews() {
		super.refreshAllViews();

		String[] effectNum = textPartition.getX().getCoolContent().split(",");
		String firstEffectNum = "1";
		if (effectNum.length > 0 && !effectNum[0].isEmpty()) firstEffectNum = effectNum[0];
		setPreviewBitmap(BitmapUtils.loadAssetBitmap(getContext().getAssets(),
				"cooltext", firstEffectNum + ".gif"));
	}

	@Override
	public void refreshAll() {
		// Does nothing until onCreateView has set suppressListeners, and only handles partitions
		// of type 5. That type check is what makes the CoolPartitionView cast below hold.
		if (!suppressListeners) return;
		if (controller.getSelected().getPartitionModel().getPartitionType() != 5)
			return;

		// Held high for the whole refresh, so setText and picker changes below do not feed back
		// into the model. It is cleared only at the end.
		suppressUpdates = true;

		textPartition = (CoolPartitionView) controller.getSelected();

		// Keeps the stored text only when the partition is not ready and has non-empty text.
		// Otherwise it resets the model to the placeholder text with in-speed 6 and in-stop 0, and
		// marks the change.
		if (!textPartition.isReady() && textPartition.getX().getText() != null && !textPartition.getX().getText().isEmpty()) {
			textInput.setText(textPartition.getX().getText());
		} else {
			textPartition.getX().setText(getString(R.string.string_click_input_text));
			textInput.setText(getString(R.string.string_click_input_text));
			textPartition.getX().setInSpeedValue((byte)6);
			textPartition.getX().setInStopValue(0);

			changeType = 3;
			textPartition.setReady(false);
		}

		super.refreshAll();

		fontNameView.setText(textPartition.getFont().getFontName());
		textPartition.setTypeface(showApp.getTypeface(activity, textPartition.getFont()));

		fontSizeView.setText("" + textPartition.getX().getFontSize());

		updateColorViews();
		partitionColorView.setBackgroundColor(textPartition.getX().getPartitionColorRGB());

		// Red marks an active toggle and white an inactive one; the toggle handlers in onClick use
		// the same colors.
		if (textPartition.getX().getFontBold()) {
			boldButton.setColorFilter(Color.RED);
		} else {
			boldButton.setColorFilter(Color.WHITE);
		}

		if (textPartition.getX().getFontItalic()) {
			italicButton.setColorFilter(Color.RED);
		} else {
			italicButton.setColorFilter(Color.WHITE);
		}

		if (textPartition.getX().getFontUnderline()) {
			underlineButton.setColorFilter(Color.RED);
		} else {
			underlineButton.setColorFilter(Color.WHITE);
		}

		// Set before setupIntervalPicker is called below, because the picker's items depend on it.
		fontTypeIndex = textPartition.getX().getFontT();
		switch (textPartition.getX().getFontT()) {
			case 0: {
				alignButton.setImageResource(R.drawable.left_align);
				break;
			}
			case 1: {
				alignButton.setImageResource(R.drawable.center_align);
				break;
			}
			case 2: {
				alignButton.setImageResource(R.drawable.right_align);
				break;
			}
			case 3: {
				alignButton.setImageResource(R.drawable.lr_align);
				break;
			}
			default:
				break;
		}

		if (textPartition.getX().getMirrorFlag()) {
			mirrorButton.setTextColor(Color.RED);
		} else {
			mirrorButton.setTextColor(Color.WHITE);
		}

		if (textPartition.getX().getIsHorizontalText()) {
			directionButton.setImageResource(R.drawable.horizontal_selected);
		} else {
			directionButton.setImageResource(R.drawable.vertical_selected);
		}

		// Rebuilt after fontTypeIndex is set, so the auto entry matches the current type. An
		// interval of -1 is shown as the auto label.
		setupIntervalPicker();
		if (textPartition.getX().getFontInterval() == -1) {
			intervalNone = true;
			intervalView.setText(getString(R.string.string_auto_interval));
		} else {
			intervalNone = false;
			intervalView.setText(textPartition.getX().getFontInterval() + "");
		}

		scaleYView.setText(textPartition.getX().getFontScaleY() + "");

		// Resets the stroke swatch first. It then shows either the stroke color or the "none"
		// label, depending on the stroke flag.
		strokeColorView.setText("");
		strokeColorView.setBackgroundColor(Color.BLACK);
		if (textPartition.getX().getStrokeFlag()) {
			strokeColorView.setBackgroundColor(textPartition.getX().getStrokeColorRGB());
		} else {
			strokeColorView.setText(R.string.string_none);
		}

		suppressUpdates = false;
	}

	@Override
	protected void showBottomPanel() {
		// Keeps the bottom panel hidden for this editor.
		setBottomPanelVisible(false);
	}

	@Override
	public int getColorForIndex(int index) {
		// Indices 2, 3 and 21 are the partition, font and stroke colors, matching the
		// showColorPicker calls in onClick. Any other index keeps the inherited color.
		int c = super.getColorForIndex(index);

		switch (index) {
			case 2: {
				c = textPartition.getX().getPartitionColorRGB();
				break;
			}
			case 3: {
				c = textPartition.getX().getFontColorRGB();
				// The special font values 3, 7 and 2 are not real colors, so the picker starts
				// from opaque red instead.
				if (c == 3 || c == 7 || c == 2) {
					c = 0xffff0000;
				}
				break;
			}
			case 21: {
				c = textPartition.getX().getStrokeColorRGB();
				break;
			}
			default:
				break;
		}

		return c;
	}

	@Override
	public void onClick(View view) {
		// The inherited handler runs first, then this switch handles only this fragment's
		// controls.
		super.onClick(view);

		switch (view.getId()) {
			case R.id.iv_keyboard_expand: {
				// Ignored while the keyboard is shown, because the layout listener owns the
				// container height then.
				if (!keyboardHidden) break;

				// Toggles between the saved default height and MATCH_PARENT. It swaps the icon and
				// keeps editorCompact in step, so the layout listener restores the same mode.
				if (editorContainer.getLayoutParams().height ==
						LinearLayout.LayoutParams.MATCH_PARENT) {
					expandButton.setImageResource(R.drawable.keyboard_expand);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, defaultEditorHeight);
					editorContainer.setLayoutParams(params);
					editorCompact = true;
				} else {
					expandButton.setImageResource(R.drawable.keyboard_compress);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					editorContainer.setLayoutParams(params);
					editorCompact = false;
				}
				break;
			}
			case R.id.ll_font_name: {
				fontPicker.showBelow(fontNameView);
				break;
			}
			case R.id.ll_font_size: {
				sizePicker.showBelow(fontSizeView);
				break;
			}
			case R.id.ll_partition_color: {
				boolean stretchColor = false;
				boolean stretchTransparency = false;
				// A non-zero gray level turns on both stretch options of the picker.
				if (textPartition.getX().getGrayLevel() != 0) {
					stretchColor = true;
					stretchTransparency = true;
				}
				showColorPicker(2,
						false, false, stretchColor, stretchTransparency, true);
				break;
			}
			case R.id.ll_font_color: {
				// The image option is dropped when the model's color type is 1 or the locale
				// language is Arabic.
				boolean hasImage = true;
				if (textPartition.getX().getColorType() == 1 ||
						LocaleHelper.getInstance().getLocale().getLanguage().equals("ar")) {
					hasImage = false;
				}
				boolean stretchColor = false;
				boolean stretchTransparency = false;
				if (textPartition.getX().getGrayLevel() != 0) {
					stretchColor = true;
					stretchTransparency = true;
				}
				showColorPicker(3,
						hasImage, false, stretchColor, stretchTransparency, false);
				break;
			}
			case R.id.ll_stroke_color: {
				boolean stretchColor = false;
				boolean stretchTransparency = false;
				if (textPartition.getX().getGrayLevel() != 0) {
					stretchColor = true;
					stretchTransparency = true;
				}
				showColorPicker(21,
						true, false, stretchColor, stretchTransparency, true);
				break;
			}
			case R.id.ll_interval: {
				intervalPicker.showBelow(intervalView);
				break;
			}
			case R.id.ll_scaleY: {
				scalePicker.showBelow(scaleYView);
				break;
			}
			// Bold, italic, underline and mirror each flip the model flag and the indicator color
			// together, then mark changeType 3.
			case R.id.iv_text_bold: {
				if (textPartition.getX().getFontBold()) {
					textPartition.getX().setFontBold(false);
					boldButton.setColorFilter(Color.WHITE);
				} else {
					textPartition.getX().setFontBold(true);
					boldButton.setColorFilter(Color.RED);
				}
				changeType = 3;
				break;
			}
			case R.id.iv_text_italic: {
				if (textPartition.getX().getFontItalic()) {
					textPartition.getX().setFontItalic(false);
					italicButton.setColorFilter(Color.WHITE);
				} else {
					textPartition.getX().setFontItalic(true);
					italicButton.setColorFilter(Color.RED);
				}
				changeType = 3;
				break;
			}
			case R.id.iv_text_underline: {
				if (textPartition.getX().getFontUnderline()) {
					textPartition.getX().setFontUnderline(false);
					underlineButton.setColorFilter(Color.WHITE);
				} else {
					textPartition.getX().setFontUnderline(true);
					underlineButton.setColorFilter(Color.RED);
				}
				changeType = 3;
				break;
			}
			case R.id.iv_text_align: {

				// Alignment cycles 0 to 1 to 2 to 3 and back to 0. Moving to type 1 or 3 turns -1
				// into 0, because their picker has no auto entry. Moving to type 0 or 2 restores
				// -1 only when the interval is 0 and intervalNone is still set. So auto becomes 0
				// and then auto again, but an explicit 0 stays 0.
				switch (textPartition.getX().getFontT()) {
					case 0: {
						textPartition.getX().setFontT((byte)1);
						alignButton.setImageResource(R.drawable.center_align);

						fontTypeIndex = 1;

						if (textPartition.getX().getFontInterval() == -1) {
							textPartition.getX().setFontInterval(0);
							intervalView.setText("0");
						}

						break;
					}
					case 1: {
						textPartition.getX().setFontT((byte)2);
						alignButton.setImageResource(R.drawable.right_align);

						fontTypeIndex = 2;

						if (textPartition.getX().getFontInterval() == 0 && intervalNone) {
							textPartition.getX().setFontInterval(-1);
							intervalView.setText(getString(R.string.string_auto_interval));
						}

						break;
					}
					case 2: {
						textPartition.getX().setFontT((byte)3);
						alignButton.setImageResource(R.drawable.lr_align);

						fontTypeIndex = 3;

						if (textPartition.getX().getFontInterval() == -1) {
							textPartition.getX().setFontInterval(0);
							intervalView.setText("0");
						}

						break;
					}
					case 3: {
						textPartition.getX().setFontT((byte)0);
						alignButton.setImageResource(R.drawable.left_align);

						fontTypeIndex = 0;

						if (textPartition.getX().getFontInterval() == 0 && intervalNone) {
							textPartition.getX().setFontInterval(-1);
							intervalView.setText(getString(R.string.string_auto_interval));
						}

						break;
					}
					default:
						break;
				}

				// The picker must be rebuilt after fontTypeIndex changes, or the index shift in
				// intervalSelectListener would not match the items shown.
				setupIntervalPicker();

				changeType = 3;
				break;
			}
			case R.id.tv_text_mirror: {
				if (textPartition.getX().getMirrorFlag()) {
					textPartition.getX().setMirrorFlag(false);
					mirrorButton.setTextColor(Color.WHITE);
				} else {
					textPartition.getX().setMirrorFlag(true);
					mirrorButton.setTextColor(Color.RED);
				}
				changeType = 3;
				break;
			}

			case R.id.iv_text_direction: {
				if (textPartition.getX().getIsHorizontalText()) {
					textPartition.getX().setIsHorizontalText(false);
					directionButton.setImageResource(R.drawable.vertical_selected);
				} else {
					textPartition.getX().setIsHorizontalText(true);
					directionButton.setImageResource(R.drawable.horizontal_selected);
				}

				changeType = 3;
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onColorChanged(int index, int color) {
		// Each branch ignores callbacks while suppressUpdates is set, so refreshAll's own updates
		// are not stored.
		super.onColorChanged(index, color);
		switch (index) {
			case 2: {
				if (suppressUpdates) {
					break;
				}

				partitionColorView.setBackgroundColor(color);

				// A new partition color clears any color effect and marks changeType 35.
				if (color != textPartition.getX().getPartitionColorRGB()) {
					textPartition.getX().setPartitionColorRGB(color);
					textPartition.getX().setColorEffectContent("");
					textPartition.getX().setColorEffectNumber(0);
					clearColorEffect();
					changeType = 35;
				}
				break;
			}
			case 3: {
				if (suppressUpdates) {
					break;
				}

				// A picked value of 2 is mapped by the partition's color type: type 2 becomes 3
				// and type 4 becomes 7. Any other type leaves it as 2.
				if (color == 2) {
					int pc = controller.getSelected().getPartitionModel().getColorType();
					switch (pc) {
						case 2: {
							color = 3;
							break;
						}
						case 4: {
							color = 7;
							break;
						}
						default:
							break;
					}
				}

				// A different font color clears the color effect and sets 32. The OR with 3 below
				// then gives 35, since 32 | 3 = 35.
				if (color != textPartition.getX().getFontColorRGB()) {
					textPartition.getX().setColorEffectContent("");
					textPartition.getX().setColorEffectNumber(0);
					changeType = 32;
					clearColorEffect();
				}

				// The special values 3 and 7 are written and marked even when unchanged. A plain
				// color that equals the stored one leaves changeType untouched.
				if (color == 3 || color == 7) {
					textPartition.getX().setFontColorRGB(color);
					changeType |= 3;
				} else {
					if (color != textPartition.getX().getFontColorRGB()) {
						textPartition.getX().setFontColorRGB(color);
						changeType |= 3;
					}
				}

				updateColorViews();
				break;
			}
			case 21: {
				if (suppressUpdates) {
					break;
				}

				strokeColorView.setBackgroundColor(Color.BLACK);
				strokeColorView.setText("");
				// A value of 2 means no stroke. It clears the stroke flag but leaves the stored
				// stroke color in place.
				if (color == 2) {
					textPartition.getX().setStrokeFlag(false);
					strokeColorView.setText(R.string.string_none);
					changeType = 3;
					break;
				}
				strokeColorView.setBackgroundColor(color);
				// Enabling the stroke writes the color even if it equals the stored one. Both
				// enabling and recoloring clear the color effect and mark 35.
				if (!textPartition.getX().getStrokeFlag()) {
					textPartition.getX().setStrokeFlag(true);
					textPartition.getX().setStrokeColorRGB(color);
					textPartition.getX().setColorEffectContent("");
					textPartition.getX().setColorEffectNumber(0);
					clearColorEffect();
					changeType = 35;
				} else {
					if (color != textPartition.getX().getStrokeColorRGB()) {
						textPartition.getX().setStrokeColorRGB(color);
						textPartition.getX().setColorEffectContent("");
						textPartition.getX().setColorEffectNumber(0);
						clearColorEffect();
						changeType = 35;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onColorEffectSelected() {
		// Picking a color effect turns the stroke off, just as a stroke change clears the effect,
		// so the two never stay active together.
		textPartition.getX().setStrokeFlag(false);
		strokeColorView.setBackgroundColor(Color.BLACK);
		strokeColorView.setText(R.string.string_none);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// rootView survives between calls. It is built only the first time, and on later calls it
		// is detached from its old parent so the container can add it again.
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			showApp = (FkShowApp) activity.getApplication();

			rootView = inflater.inflate(R.layout.cool_text_fragment_layout, container, false);
			bindAllViews();
			initHooks();
			registerAllListeners();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		// suppressListeners must be set before refreshAll, which returns early while it is false.
		suppressListeners = true;

		refreshAll();

		return rootView;
	}

	@Override
	protected void initHooks() {
		super.initHooks();
		// Read before any listener resizes the container, so it holds the inflated height. The
		// interval picker is not built here because it depends on fontTypeIndex, which refreshAll
		// sets.
		defaultEditorHeight = editorContainer.getLayoutParams().height;

		// The alignment controls are hidden for Arabic, which also means the align button can
		// never change fontTypeIndex there.
		if (LocaleHelper.getInstance().getLocale().getLanguage().equals("ar")) {
			alignButton.setVisibility(View.GONE);
			alignRow.setVisibility(View.GONE);
		} else {
			alignButton.setVisibility(View.VISIBLE);
			alignRow.setVisibility(View.VISIBLE);
		}

		setupFontPicker();
		setupSizePicker();
		setupScalePicker();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result changes anything; a cancelled selection leaves the cool content as it
		// was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case 10: {
				String result = "";

				// Joins the fontSize field of every returned item with commas and previews the
				// first one. For example, items 4 and 9 store "4,9" and load 4.gif. An empty list
				// stores "", which refreshAllViews shows as effect 1.
				ArrayList<ProgramSettings> resultItems = (ArrayList<ProgramSettings>) data.getSerializableExtra("extra_result_items");
				if (resultItems.size() != 0) {
					for (int i = 0; i < resultItems.size(); i++) {
						if (i != 0) result += ",";
						result += resultItems.get(i).fontSize;
					}

					setPreviewBitmap(BitmapUtils.loadAssetBitmap(getContext().getAssets(),
							"cooltext", resultItems.get(0).fontSize + ".gif"));
				}

				textPartition.getX().setCoolContent(result);
				changeType = 3;

				break;
			}
		}
	}

	@Override
	protected void onInEffectClick() {

		// Passes the current cool content under the key "select" inside a HashMap extra named
		// "map". Request code 10 is the one onActivityResult handles.
		HashMap<String, Object> map = new HashMap<>();

		map.put("select", textPartition.getX().getCoolContent());

		Intent intent = new Intent();
		intent.setClass(getActivity(), CoolTextGridActivity.class);
		intent.putExtra("map", map);
		startActivityForResult(intent, 10);
	}
}
