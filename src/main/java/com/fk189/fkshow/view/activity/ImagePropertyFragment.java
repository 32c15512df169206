/*
 * Edits a selected picture item (partition type 3). The item has red, green and blue color-filter
 * values, each shown on a seek bar and a number picker kept in step, plus popup menus for
 * rotation, flip and scale and a button that opens the picture upload screen. onCreateView
 * inflates the layout once, then binds views, builds menus and registers listeners in that order,
 * since each step uses what the one before made. refreshAll copies the model into the controls
 * with suppressUpdates set. User edits write the model only when the value differs, then set
 * changeType to 3.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.display.AnimatedPictureItem;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.MenuPopup.OnMenuItemClickListener;
import view.picker.StepDirection;
import view.picker.StepListener;
import app.util.BitmapUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;

public class ImagePropertyFragment extends BaseEffectFragment {
	private TextView pictureButton;
	private LinearLayout rotateRow;
	private LinearLayout flipRow;
	private SeekBar redSeek;
	private NumberPicker redPicker;
	private SeekBar greenSeek;
	private NumberPicker greenPicker;
	private SeekBar blueSeek;
	private NumberPicker bluePicker;
	private LinearLayout scaleRow;
	private TextView scaleText;

	private MenuPopup rotateMenu = null;
	private MenuPopup flipMenu = null;
	private MenuPopup scaleMenu = null;

	/**
	 * Assigned only in refreshAll. Every listener below dereferences it, so none of them may fire
	 * with suppressUpdates false before refreshAll has run.
	 */
	private AnimatedPictureItem picture;

	FkShowApp app = null;
	/**
	 * The seek bar is moved before the model check, so the seek bar's own listener can store the
	 * value first. The comparison here then finds it equal and skips, and the model still ends up
	 * holding the value with changeType 3.
	 */
	private StepListener redPickerListener = new StepListener() {
		@Override
		public void onStep(int value, StepDirection direction) {
			if (suppressUpdates) return;

			redSeek.setProgress(value);

			if (value != picture.getPicture().getRedColorFilterValue()) {
				picture.getPicture().setRedColorFilterValue(value);
				changeType = 3;
			}
		}
	};

	private StepListener greenPickerListener = new StepListener() {
		@Override
		public void onStep(int value, StepDirection direction) {
			if (suppressUpdates) return;

			greenSeek.setProgress(value);

			if (value != picture.getPicture().getGreenColorFilterValue()) {
				picture.getPicture().setGreenColorFilterValue(value);
				changeType = 3;
			}
		}
	};

	private StepListener bluePickerListener = new StepListener() {
		@Override
		public void onStep(int value, StepDirection direction) {
			if (suppressUpdates) return;

			blueSeek.setProgress(value);

			if (value != picture.getPicture().getBlueColorFilterValue()) {
				picture.getPicture().setBlueColorFilterValue(value);
				changeType = 3;
			}
		}

	};

	/**
	 * fromUser is not checked, so progress set by code also arrives here. The suppressUpdates
	 * guard is what stops refreshAll from writing back the values it has just loaded.
	 */
	private SeekBar.OnSeekBarChangeListener redSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (suppressUpdates) return;

			redPicker.setValue(progress);

			if (progress != picture.getPicture().getRedColorFilterValue()) {
				picture.getPicture().setRedColorFilterValue(progress);
				changeType = 3;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Same pattern as the red channel, applied to the blue picker and the blue filter value.
	 */
	private SeekBar.OnSeekBarChangeListener blueSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (suppressUpdates) return;

			bluePicker.setValue(progress);

			if (progress != picture.getPicture().getBlueColorFilterValue()) {
				picture.getPicture().setBlueColorFilterValue(progress);
				changeType = 3;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Same pattern again, for the green picker and the green filter value.
	 */
	private SeekBar.OnSeekBarChangeListener greenSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (suppressUpdates) return;

			greenPicker.setValue(progress);

			if (progress != picture.getPicture().getGreenColorFilterValue()) {
				picture.getPicture().setGreenColorFilterValue(progress);
				changeType = 3;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	/**
	 * The menu id is stored unchanged as the rotate type byte. Picking the type that is already
	 * stored does nothing and leaves changeType as it was.
	 */
	private OnMenuItemClickListener rotateListener = new OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int id) {
			if (suppressUpdates) return;
			if (picture.getPicture().getRotateType() == id) return;

			picture.getPicture().setRotateType((byte) id);
			changeType = 3;
		}
	};

	/**
	 * Same rule as rotation, applied to the flip type.
	 */
	private OnMenuItemClickListener flipListener = new OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int id) {
			if (suppressUpdates) return;
			if (picture.getPicture().getFlipType() == id) return;

			picture.getPicture().setFlipType((byte) id);
			changeType = 3;

		}
	};
	/**
	 * Unlike rotate and flip, the scale choice has a text label on screen, so the label is updated
	 * here together with the model.
	 */
	private OnMenuItemClickListener scaleListener = new OnMenuItemClickListener() {
		@Override
		public void onMenuItemClick(ListItem item, int id) {
			if (suppressUpdates) return;
			if (picture.getPicture().getScaleType() == id) return;

			picture.getPicture().setScaleType((byte) id);
			scaleText.setText(item.text);
			changeType = 3;
		}
	};

	/**
	 * Adds the three flip entries from the rotate_method_description11 to 13 strings. The order of
	 * the addItem calls sets each entry's place in the menu.
	 */
	private void initFlipList() {
		flipMenu = new MenuPopup(activity);
		flipMenu.setListener(flipListener);

		String s1 = getString(R.string.program_property_effect_rotate_method_description11);
		flipMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_rotate_method_description12);
		flipMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_rotate_method_description13);
		flipMenu.addItem(new ListItem(activity, s1));
	}

	/**
	 * Adds four rotation entries, from description1 to description4, in that order.
	 */
	private void initRotateList() {
		rotateMenu = new MenuPopup(activity);
		rotateMenu.setListener(rotateListener);

		String s1 = getString(R.string.program_property_effect_rotate_method_description1);
		rotateMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_rotate_method_description2);
		rotateMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_rotate_method_description3);
		rotateMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_rotate_method_description4);
		rotateMenu.addItem(new ListItem(activity, s1));
	}

	/**
	 * Adds two scale entries. refreshAll shows the first string for scale type 0 and the second
	 * for any other value, so the order here matches that mapping.
	 */
	private void initScaleList() {
		scaleMenu = new MenuPopup(activity);
		scaleMenu.setListener(scaleListener);

		String s1 = getString(R.string.program_property_effect_scale_method_description1);
		scaleMenu.addItem(new ListItem(activity, s1));
		s1 = getString(R.string.program_property_effect_scale_method_description2);
		scaleMenu.addItem(new ListItem(activity, s1));
	}

	/**
	 * Picks the default filter color for a new picture from the partition's gray level and color
	 * type. refreshAll reads only the red, green and blue parts, so the zero alpha has no effect
	 * there. With gray level 0 each channel keeps a small floor: color type 2 gives 10, 10, 128
	 * and type 4 gives 20 in every channel. Any nonzero gray level drops those floors to 0, so
	 * type 2 gives 0, 0, 128, and type 4 or an unlisted type gives 0, 0, 0.
	 */
	private int backgroundColor() {
		int r;
		int g;
		int b;

		// Every switch branch below overwrites this starting value.
		int color = Color.argb(0, 10, 128, 128);

		// Default color filter depends on the gray level and the color type
		if (picture.getPartitionModel().getGrayLevel() == 0) {
			byte colorType = picture.getPartitionModel().getColorType();
			switch (colorType) {
			case 1:
				r = 10;
				g = 128;
				b = 128;

				color = Color.argb(0, r, g, b);
				break;
			case 2:
				r = 10;
				g = 10;
				b = 128;

				color = Color.argb(0, r, g, b);
				break;
			case 4:
				r = 20;
				g = 20;
				b = 20;

				color = Color.argb(0, r, g, b);
				break;
			default:
				r = 10;
				g = 10;
				b = 10;

				color = Color.argb(0, r, g, b);
				break;

			}
		} else {
			byte colorType = picture.getPartitionModel().getColorType();
			switch (colorType) {
			case 1:
				r = 0;
				g = 128;
				b = 128;

				color = Color.argb(0, r, g, b);
				break;
			case 2:
				r = 0;
				g = 0;
				b = 128;

				color = Color.argb(0, r, g, b);
				break;
			case 4:
				r = 0;
				g = 0;
				b = 0;

				color = Color.argb(0, r, g, b);
				break;
			default:
				r = 0;
				g = 0;
				b = 0;

				color = Color.argb(0, r, g, b);
				break;

			}
		}

		return color;

	}

	/**
	 * Must run after bindAllViews, since every field used here is a view found there. The picture
	 * button and the rotate, flip and scale rows all route to onClick below.
	 */
	@Override
	protected void registerAllListeners() {
		super.registerAllListeners();
		pictureButton.setOnClickListener(this);
		flipRow.setOnClickListener(this);
		rotateRow.setOnClickListener(this);

		redSeek.setOnSeekBarChangeListener(redSeekListener);
		greenSeek.setOnSeekBarChangeListener(greenSeekListener);
		blueSeek.setOnSeekBarChangeListener(blueSeekListener);

		redPicker.setValueChangedListener(redPickerListener);
		greenPicker.setValueChangedListener(greenPickerListener);
		bluePicker.setValueChangedListener(bluePickerListener);

		scaleRow.setOnClickListener(this);
	}

	/**
	 * Does nothing until onCreateView has set suppressListeners. It also does nothing when the
	 * selected item is not a picture partition, so the controls keep their last values.
	 */
	@Override
	public void refreshAll() {
		if (!suppressListeners) return;

		if (controller.getSelected().getPartitionModel().getPartitionType() != 3) return;

		suppressUpdates = true;
		super.refreshAll();

		picture = (AnimatedPictureItem)(controller.getSelected());

		// The ready flag is cleared at the end of this block, so the defaults and the saved bitmap
		// are applied only on the first refresh of each new picture.
		if(picture.isReady())
        {
			// New picture: apply the default color filter and the default bitmap
            int color = backgroundColor();
            picture.getPicture().setRedColorFilterValue(Color.red(color));
            picture.getPicture().setGreenColorFilterValue(Color.green(color));
            picture.getPicture().setBlueColorFilterValue(Color.blue(color));

			Bitmap bitmap =
					BitmapUtils.decodeResource(getActivity(), R.drawable.orgpic);

            picture.saveBitmapToFile(bitmap,"Org","org.png");

            changeType = 3;

			picture.setReady(false);
        }

		// These calls may fire the seek and picker listeners, which return at once because
		// suppressUpdates is still true.
		redSeek.setProgress(picture.getPicture().getRedColorFilterValue());
		redPicker.setValue(picture.getPicture().getRedColorFilterValue());

		greenSeek.setProgress(picture.getPicture().getGreenColorFilterValue());
		greenPicker.setValue(picture.getPicture().getGreenColorFilterValue());

		blueSeek.setProgress(picture.getPicture().getBlueColorFilterValue());
		bluePicker.setValue(picture.getPicture().getBlueColorFilterValue());

		// Scale type 0 shows the first scale string; any other stored value, not only 1, shows the
		// second.
		if (picture.getPicture().getScaleType() == 0) {
			scaleText.setText(getString(R.string.program_property_effect_scale_method_description1));
		} else {
			scaleText.setText(getString(R.string.program_property_effect_scale_method_description2));
		}

		suppressUpdates = false;
	}


	/**
	 * Keeps one root view across calls. The layout is inflated and wired only when rootView is
	 * null. Later calls detach the kept view from its old parent, since Android will not add a
	 * view that already has a parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			app = (FkShowApp)activity.getApplication();

			rootView = inflater.inflate(R.layout.program_property_fragment_image, container, false);

			bindAllViews();
			initHooks();
			registerAllListeners();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		// Must be set before refreshValues, which returns at once while suppressListeners is false.
		suppressListeners = true;
		refreshAll();

		return rootView;
	}

	/**
	 * Looks up every control by id in the inflated root view. An id absent from that layout leaves
	 * its field null.
	 */
	@Override
	protected void bindAllViews() {
		super.bindAllViews();

		pictureButton = rootView.findViewById(R.id.program_property_image_picture_button);
		rotateRow = rootView.findViewById(R.id.program_property_image_rotate_row);
		flipRow = rootView.findViewById(R.id.program_property_image_flip_row);
		redSeek = rootView.findViewById(R.id.program_property_image_red_seek);
		redPicker = rootView.findViewById(R.id.program_property_image_red_picker);
		greenSeek = rootView.findViewById(R.id.program_property_image_green_seek);
		greenPicker = rootView.findViewById(R.id.program_property_image_green_picker);
		blueSeek = rootView.findViewById(R.id.program_property_image_blue_seek);
		bluePicker = rootView.findViewById(R.id.program_property_image_blue_picker);
		scaleRow = rootView.findViewById(R.id.program_property_image_scale_row);
		scaleText = rootView.findViewById(R.id.program_property_image_scale_text);
	}

	/**
	 * The upload screen is started through the host activity with request code 5, so its result is
	 * delivered to the activity's onActivityResult. The scale menu is anchored below its text
	 * label and the other menus below their rows.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.program_property_image_picture_button:
			activity.startActivityForResult(new Intent(getActivity(), PictureUploadActivity.class), 5);
			break;
		case R.id.program_property_image_rotate_row:
			rotateMenu.showBelow(rotateRow);
			break;
		case R.id.program_property_image_flip_row:
			flipMenu.showBelow(flipRow);
			break;
		case R.id.program_property_image_scale_row:
			scaleMenu.showBelow(scaleText);
			break;
		}
	}

	/**
	 * 初始化控件显示，控件列表
	 */
	@Override
	protected void initHooks() {
		// Builds the three menus that onClick shows. onCreateView calls this once, after
		// bindAllViews and before registerAllListeners.
		super.initHooks();
		initRotateList();
		initFlipList();
		initScaleList();

	}
}
