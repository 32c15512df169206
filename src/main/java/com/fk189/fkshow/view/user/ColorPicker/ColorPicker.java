/*
 * Builder setters write straight into the fields of one ColorPickerDialog, so every choice has to
 * be made before the dialog is shown, because onCreateDialog reads the fields only while it builds
 * its views. The dialog stacks a five-column grid of swatches, an optional RGB slider panel with a
 * preview and an OK button, and a cancel button. Every swatch tap and the OK button go through
 * pick, which reports the colour and marks the picker as picked. onDismiss then reports a
 * cancellation only when no pick came first, so dismissing after a pick does not also report a
 * cancel.
 */
package com.fk189.fkshow.view.user.ColorPicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fk189.fkshow.R;

import listener.ColorPickListener;

/**
 * Picks a colour for an LED text or background: a swatch of the palette given (with its dimmer
 * levels where gray levels are asked for), none (transparent) where allowed, or any RGB colour
 * where a custom colour is allowed. The listener hears the colour with the request type the picker
 * was built with, or that it closed without one. Built by newBuilder(), whose setters answer to
 * the names each caller uses.
 */
public class ColorPicker extends DialogFragment {

	/**
	 * Handed back unchanged in every listener call, both for a pick and for a cancellation.
	 */
	private int requestType;
	/**
	 * Read only when the custom panel is built, where it seeds the preview and the three sliders;
	 * palette swatches ignore it.
	 */
	private int initialColor = Color.RED;
	/**
	 * Five default colours fill one grid row at five columns; setPalette stores the caller's array
	 * in place of this one.
	 */
	private int[] palette = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE};
	private boolean grayLevels;
	private boolean allowNone;
	private boolean custom;
	/**
	 * Stored by the builder and only handed back through getColorType; nothing in the dialog reads
	 * it.
	 */
	private int colorType;
	/**
	 * Set by pick before dismissing, so onDismiss can tell a chosen colour from any other way the
	 * dialog closed.
	 */
	private boolean picked;
	private ColorPickListener listener;

	public static Builder newBuilder() {
		return new Builder();
	}

	public void setColorPickListener(ColorPickListener listener) {
		this.listener = listener;
	}

	public void setListener(ColorPickListener listener) {
		setColorPickListener(listener);
	}

	public int getColorType() {
		return colorType;
	}

	/**
	 * The pick is marked first because dismissAllowingStateLoss leads to onDismiss, which must
	 * already see picked set or it would report a cancellation as well.
	 */
	private void pick(int color) {
		picked = true;
		if (listener != null) {
			listener.onColorChanged(requestType, color);
		}
		dismissAllowingStateLoss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!picked && listener != null) {
			listener.onColorPickCancelled(requestType);
		}
	}

	private View swatch(Context context, final int color, String label) {
		TextView view = new TextView(context);
		// Each side is 44 density-independent pixels, e.g. 88 px at density 2; the 4 px margins
		// are raw pixels and do not scale.
		int size = (int) (44 * context.getResources().getDisplayMetrics().density);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = size;
		params.height = size;
		params.setMargins(4, 4, 4, 4);
		view.setLayoutParams(params);
		view.setBackgroundColor(color);
		view.setText(label);
		view.setTextColor(Color.GRAY);
		// An unlabelled swatch describes itself by its RGB hex with alpha dropped, e.g. Color.RED
		// (0xFFFF0000) gives #FF0000.
		view.setContentDescription(label != null ? label : String.format("#%06X", color & 0xFFFFFF));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick(color);
			}
		});
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.color_picker_title);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(16, 16, 16, 16);
		GridLayout grid = new GridLayout(context);
		grid.setColumnCount(5);
		for (int color : palette) {
			grid.addView(swatch(context, color, null));
		}
		if (grayLevels) {
			for (int color : palette) {
				// Levels 3, 2 and 1 keep 3/4, 2/4 and 1/4 of each channel by integer division,
				// e.g. 255 becomes 191, 127 and 63. Color.rgb makes each level opaque, and the
				// three levels of one palette colour follow one another after all the full
				// colours.
				for (int level = 3; level >= 1; level--) {
					grid.addView(swatch(context, Color.rgb(Color.red(color) * level / 4,
							Color.green(color) * level / 4, Color.blue(color) * level / 4), null));
				}
			}
		}
		// The none swatch comes last, and its label is what marks it, because its fill is
		// transparent.
		if (allowNone) {
			grid.addView(swatch(context, Color.TRANSPARENT, context.getString(R.string.color_picker_none)));
		}
		root.addView(grid);
		if (custom) {
			final View preview = new View(context);
			preview.setBackgroundColor(initialColor);
			root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
			// The array is final so the slider listeners and the OK button can read all three bars
			// when an event arrives; the preview is rebuilt from every bar, not just the one that
			// moved.
			final SeekBar[] bars = new SeekBar[3];
			// The initial colour's alpha is dropped, so the sliders and OK only ever yield opaque
			// colours.
			int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
			for (int i = 0; i < 3; i++) {
				bars[i] = new SeekBar(context);
				bars[i].setMax(255);
				// Progress is set before the listener is attached; the listener reads all three
				// bars, and the later bars in the array are still null at this point.
				bars[i].setProgress(start[i]);
				bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						preview.setBackgroundColor(Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				root.addView(bars[i]);
			}
			Button ok = new Button(context);
			ok.setText(R.string.dlg_ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pick(Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()));
				}
			});
			root.addView(ok);
		}
		Button cancel = new Button(context);
		cancel.setText(R.string.dlg_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses without calling pick, leaving picked false so onDismiss reports the
				// cancellation.
				dismissAllowingStateLoss();
			}
		});
		root.addView(cancel);
		dialog.setContentView(root);
		return dialog;
	}

	/**
	 * Builds the picker; each caller's setter names set the same few choices.
	 */
	public static class Builder {
		/**
		 * One ColorPickerDialog is made up front, so the cast in build always holds and every
		 * build or create call returns this same instance with all settings made so far.
		 */
		private final ColorPicker picker = new ColorPickerDialog();

		public ColorPickerDialog build() {
			return (ColorPickerDialog) picker;
		}

		public ColorPickerDialog create() {
			return build();
		}

		public Builder setRequestType(int type) {
			picker.requestType = type;
			return this;
		}

		public Builder setDialogType(int type) {
			return setRequestType(type);
		}

		public Builder setDialogId(int id) {
			return setRequestType(id);
		}

		public Builder requestCode(int code) {
			return setRequestType(code);
		}

		public Builder setInitialColor(int color) {
			picker.initialColor = color;
			return this;
		}

		public Builder setColor(int color) {
			return setInitialColor(color);
		}

		public Builder selectedColor(int color) {
			return setInitialColor(color);
		}

		public Builder setPalette(int[] colors) {
			// A null array keeps the current palette; an empty one leaves no palette swatches and
			// no gray levels.
			if (colors != null) picker.palette = colors;
			return this;
		}

		public Builder setPaletteColors(int[] colors) {
			return setPalette(colors);
		}

		public Builder setPresets(int[] colors) {
			return setPalette(colors);
		}

		public Builder colors(int[] colors) {
			return setPalette(colors);
		}

		public Builder setColorType(int type) {
			picker.colorType = type;
			return this;
		}

		public Builder colorType(int type) {
			return setColorType(type);
		}

		/** Dimmer levels of each palette colour, asked for under any of these names. */
		public Builder setShowGrayLevels(boolean show) {
			// The flag is ORed in, so once any alias turns gray levels on, a later false from
			// another alias does not turn them off.
			picker.grayLevels |= show;
			return this;
		}

		public Builder setShowGray(boolean show) {
			return setShowGrayLevels(show);
		}

		public Builder setGrayMode(boolean gray) {
			return setShowGrayLevels(gray);
		}

		public Builder setAllowGray(boolean gray) {
			return setShowGrayLevels(gray);
		}

		public Builder showPicker(boolean gray) {
			return setShowGrayLevels(gray);
		}

		/** Only gray levels: the palette's full colours stay, as the levels start from them. */
		public Builder setOnlyGray(boolean onlyGray) {
			return setShowGrayLevels(onlyGray);
		}

		/** Any RGB colour. */
		public Builder setAllowRgb(boolean allow) {
			picker.custom = allow;
			return this;
		}

		public Builder setShowCustom(boolean show) {
			return setAllowRgb(show);
		}

		/** None: a transparent colour. */
		public Builder allowNone(boolean allow) {
			picker.allowNone = allow;
			return this;
		}

		public Builder setShowTransparent(boolean show) {
			return allowNone(show);
		}

		/** The palette shows anyway. */
		public Builder setShowColors(boolean show) {
			return this;
		}

		public Builder setShowDefault(boolean show) {
			return this;
		}

		/** The card draws gradients, alpha and random colours itself; the picker offers plain colours. */
		public Builder setShowRandom(boolean show) {
			return this;
		}

		public Builder setShowGradient(boolean show) {
			return this;
		}

		public Builder showGradient(boolean show) {
			return this;
		}

		public Builder showAlpha(boolean show) {
			return this;
		}
	}
}
