/*
 * Builds the property panel for a clock partition and writes each user edit straight into the
 * selected ClockFaceView's clock model. onCreateView inflates the layout once, binds the views,
 * builds the popup pickers and wires the listeners. It then calls refreshAll, which copies the
 * model into every widget while suppressUpdates is set, so the listeners ignore those programmatic
 * changes. Each listener, color setter and click handler returns while suppressUpdates is set,
 * usually skips a value equal to the current one, updates its label and the model, then sets the
 * inherited changeType. Colors are routed by the index keys 5 to 10, which onClick, onColorChanged
 * and getColorForIndex share.
 */
package com.fk189.fkshow.view.activity;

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

import app.display.ClockFaceView;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;
import listener.ColorPickListener;

import java.util.List;

/**
 * Acts as the ColorPickListener for its own color rows: onClick opens the picker with an index
 * key, and the chosen color returns through onColorChanged with the same key.
 */
public class ClockEditFragment extends ProgramPropertyFragment implements ColorPickListener {
    /**
     * Each hand or mark setting has a clickable row that opens a picker, plus a TextView that
     * shows the current value; color rows instead show the color as that TextView's background.
     */
    private RelativeLayout integralPointSizeRow;
    private TextView integralPointSizeText;
    private RelativeLayout integralPointStyleRow;
    private TextView integralPointStyleText;
    private RelativeLayout integralPointColorRow;
    private TextView integralPointColorView;
    private RelativeLayout point369SizeRow;
    private TextView point369SizeText;
    private RelativeLayout point369StyleRow;
    private TextView point369StyleText;
    private RelativeLayout point369ColorRow;
    private TextView point369ColorView;
    private RelativeLayout hourPointSizeRow;
    private TextView hourPointSizeText;
    private RelativeLayout hourPointStyleRow;
    private TextView hourPointStyleText;
    private RelativeLayout hourPointColorRow;
    private TextView hourPointColorView;
    private RelativeLayout minutePointSizeRow;
    private TextView minutePointSizeText;
    private RelativeLayout minutePointStyleRow;
    private TextView minutePointStyleText;
    private RelativeLayout minutePointColorRow;
    private TextView minutePointColorView;
    /**
     * Written only through showMinutePointListener; refreshAll sets it from the model.
     */
    private SwitchView showMinutePointSwitch;
    private RelativeLayout secondPointColorRow;
    private TextView secondPointColorView;
    private RelativeLayout equationSelectRow;
    private TextView equationSelectText;
    private RelativeLayout equationHourRow;
    private TextView equationHourText;
    private RelativeLayout equationMinuteRow;
    private TextView equationMinuteText;

    /**
     * textOptionsLayout is VISIBLE only while the text switch is on; both textSelectListener and
     * refreshAll keep the two in step.
     */
    private SwitchView textSwitch;
    private LinearLayout textOptionsLayout;
    private EditText textInput;
    private TextView fontNameText;
    private LinearLayout fontNameRow;
    private TextView fontSizeText;
    private LinearLayout fontSizeRow;
    private TextView fontColorView;
    private LinearLayout fontColorRow;
    /**
     * These three buttons carry no checked state of their own; their color filter mirrors the
     * model's bold, italic and underline flags, and onClick and refreshAll both set it.
     */
    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;
    /**
     * Start hidden or shown by the layout; initHooks makes all four visible.
     */
    private ImageView moveLeftButton;
    private ImageView moveRightButton;
    private ImageView moveUpButton;
    private ImageView moveDownButton;

    /**
     * Assigned in refreshAll from the controller's selection. Every listener reads and writes
     * through editor.getClockModel(), so they rely on a clock partition having been refreshed
     * first.
     */
    private ClockFaceView editor;

    /**
     * Size pickers list 0 to 30 in order, so a picked index equals the size value. Style pickers
     * hold two items: index 0 maps to the model flag true and index 1 to false.
     */
    SelectPopup integralPointSizePicker = null;
    SelectPopup integralPointStylePicker = null;

    SelectPopup point369SizePicker = null;
    SelectPopup point369StylePicker = null;

    SelectPopup hourPointSizePicker = null;
    SelectPopup hourPointStylePicker = null;

    SelectPopup minutePointSizePicker = null;
    SelectPopup minutePointStylePicker = null;

    /**
     * The select picker has two entries; the hour picker lists 0 to 23 and the minute picker 0 to
     * 59, so again index equals value.
     */
    SelectPopup equationSelectPicker = null;
    SelectPopup equationHourPicker = null;
    SelectPopup equationMinutePicker = null;

    /**
     * The font pickers are MenuPopups anchored to their own text rows rather than to programView.
     */
    MenuPopup fontPicker = null;
    MenuPopup fontSizePicker = null;

    /**
     * Raw list of FontModel, in the same order as fontPicker's items, so a menu index maps
     * straight back to its font.
     */
    private List fontModels;

    /**
     * Set in onCreateView before initHooks, because initFontPicker and the typeface lookups need
     * it.
     */
    FkShowApp app = null;

    /**
     * Looks up the picked FontModel by menu index and returns if its font ID already matches the
     * model. Otherwise it updates the label, the model's font ID, the editor's font model and
     * finally the typeface resolved through the app.
     */
    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            FontModel fontModel = (FontModel)fontModels.get(index);

            if (editor.getClockModel().getFontID().equals(fontModel.getFontID()))
                return;

            fontNameText.setText(item.text);

            editor.getClockModel().setFontID(fontModel.getFontID());

            editor.setFontModel(fontModel);

            editor.setTypeface(app.getTypeface(activity, fontModel));

            changeType = 3;
        }
    };

    /**
     * The menu items start at 5, so the index is offset from the value; the size is parsed from
     * the item text instead. For example, index 0 gives 5 and index 295 gives 300.
     */
    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            int fontSize = Integer.parseInt(item.text.toString());

            // Reselecting the current size leaves the label, the model and changeType untouched.
            if (editor.getClockModel().getFontSize() == fontSize)
                return;

            fontSizeText.setText(item.text);

            editor.getClockModel().setFontSize(fontSize);

            changeType = 3;
        }
    };

    /**
     * The index doubles as the size because the items run 0 to 30; picking "12" gives index 12,
     * stored as byte 12. The changeType chosen depends on the current style flag: 5 when it is
     * false and 1 when it is true.
     */
    private SelectPopup.OnItemPickListener integralPointSizeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            // Compares the stored byte with the int index, so picking the current value returns
            // before anything is marked changed.
            if (editor.getClockModel().getIntegralPointSize() == index)
                return;

            integralPointSizeText.setText(item.text.toString());

            editor.getClockModel().setIntegralPointSize((byte) index);

            if (!editor.getClockModel().getIntegralPointStyle())
                changeType = 5;
            else
                changeType = 1;
        }
    } ;

    /**
     * Has no equality check, so picking the already active style still rewrites the flag and sets
     * changeType to 5.
     */
    private SelectPopup.OnItemPickListener integralPointStyleListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            integralPointStyleText.setText(item.text.toString());

            // Index 0 is the round item added first in initIntegralPointStylePicker, so round is
            // stored as true.
            if (index == 0)
                editor.getClockModel().setIntegralPointStyle(true);
            else
                editor.getClockModel().setIntegralPointStyle(false);

            changeType = 5;
        }
    };

    /**
     * Same pattern as the integral size listener, but the non-1 changeType here is 9 and depends
     * on the 369 style flag.
     */
    private SelectPopup.OnItemPickListener point369SizeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            if (editor.getClockModel().getPoint369Size() == index)
                return;

            point369SizeText.setText(item.text.toString());

            editor.getClockModel().setPoint369Size((byte) index);

            if (!editor.getClockModel().getPoint369Style())
                changeType = 9;
            else
                changeType = 1;
        }
    } ;

    /**
     * Index 0 is round, stored as true; every pick, even the same one, sets changeType to 9.
     */
    private SelectPopup.OnItemPickListener point369StyleListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            point369StyleText.setText(item.text.toString());

            if (index == 0)
                editor.getClockModel().setPoint369Style(true);
            else
                editor.getClockModel().setPoint369Style(false);

            changeType = 9;
        }
    };

    /**
     * Hour width always sets changeType to 1, whatever the style.
     */
    private SelectPopup.OnItemPickListener hourPointSizeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            if (editor.getClockModel().getHourPointSize() == index)
                return;

            hourPointSizeText.setText(item.text.toString());

            editor.getClockModel().setHourPointSize((byte) index);
			
			changeType = 1;
        }
    } ;

    /**
     * Index 0 is the pin item, stored as true; index 1, the hand item, is stored as false.
     */
    private SelectPopup.OnItemPickListener hourPointStyleListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            hourPointStyleText.setText(item.text.toString());

            if (index == 0)
                editor.getClockModel().setHourPointStyle(true);
            else
                editor.getClockModel().setHourPointStyle(false);

            changeType = 1;
        }
    };

    /**
     * Same as the hour width listener but for the minute hand; skips an unchanged index.
     */
    private SelectPopup.OnItemPickListener minutePointSizeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            if (editor.getClockModel().getMinutePointSize() == index)
                return;

            minutePointSizeText.setText(item.text.toString());

            editor.getClockModel().setMinutePointSize((byte) index);

            changeType = 1;
        }
    };

    /**
     * Pin at index 0 becomes true, hand becomes false; there is no equality check.
     */
    private SelectPopup.OnItemPickListener minutePointStyleListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            minutePointStyleText.setText(item.text.toString());

            if (index == 0)
                editor.getClockModel().setMinutePointStyle(true);
            else
                editor.getClockModel().setMinutePointStyle(false);

            changeType = 1;
        }
    };

    /**
     * The first item, added with equation_secret, is stored as true; the second, equation_minute,
     * is stored as false.
     */
    private SelectPopup.OnItemPickListener equationSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            equationSelectText.setText(item.text.toString());

            if (index == 0)
                editor.getClockModel().setEquationSelect(true);
            else
                editor.getClockModel().setEquationSelect(false);

            changeType = 1;
        }
    };

    /**
     * Items run 0 to 23, so the index is the hour; for example, picking "7" stores byte 7.
     */
    private SelectPopup.OnItemPickListener equationHourListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            if (editor.getClockModel().getEquationHour()== index)
                return;

            equationHourText.setText(item.text.toString());

            editor.getClockModel().setEquationHour((byte) index);

            changeType = 1;
        }
    };

    /**
     * Items run 0 to 59, so the index is the minute stored as a byte.
     */
    private SelectPopup.OnItemPickListener equationMinuteListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            if (suppressUpdates)
                return;

            if (editor.getClockModel().getEquationMinute() == index)
                return;

            equationMinuteText.setText(item.text.toString());

            editor.getClockModel().setEquationMinute((byte) index);

            changeType = 1;
        }
    };

    /**
     * Writes the flag on every callback with no equality check.
     */
    private SwitchView.CheckedChangeListener showMinutePointListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressUpdates)
                return;

            editor.getClockModel().setShowMinutePoint(checked);
            changeType = 1;
        }
    };

    /**
     * Shows or hides the text options and sets the model's text flag together, so the panel's
     * visibility always matches the model.
     */
    private SwitchView.CheckedChangeListener textSelectListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressUpdates)
                return;

            if (checked) {
                textOptionsLayout.setVisibility(View.VISIBLE);
                editor.getClockModel().setTextSelect(true);
            } else {
                textOptionsLayout.setVisibility(View.GONE);
                editor.getClockModel().setTextSelect(false);
            }

            changeType = 3;
        }
    };

    /**
     * Reached from onColorChanged with index 6. It ignores a color equal to the stored one and
     * picks changeType the same way point369SizeListener does.
     */
    private void setPoint369Color(int rgb)
    {
		if(suppressUpdates)
			return;
		
		if(editor.getClockModel().getPoint369RGB()==rgb)
			return;

        point369ColorView.setBackgroundColor(rgb);
        editor.getClockModel().setPoint369RGB(rgb);

        if (!editor.getClockModel().getPoint369Style())
            changeType = 9;
        else
            changeType = 1;
    }

    /**
     * Reached through index 5; changeType is 5 when the integral style flag is false and 1
     * otherwise, matching the size listener.
     */
    private void setIntegralPointColor(int rgb)
    {
		if(suppressUpdates)
			return;
		
		if(editor.getClockModel().getIntegralPointRGB()==rgb)
			return;
			
        integralPointColorView.setBackgroundColor(rgb);
        editor.getClockModel().setIntegralPointRGB(rgb);

        if (!editor.getClockModel().getIntegralPointStyle())
            changeType = 5;
        else
            changeType = 1;
    }

    /**
     * Reached through index 7; always sets changeType to 1.
     */
    private void setHourPointColor(int rgb)
    {
		if(suppressUpdates)
			return;
		
		if(editor.getClockModel().getHourPointRGB()==rgb)
			return;

        hourPointColorView.setBackgroundColor(rgb);
        editor.getClockModel().setHourPointRGB(rgb);

        changeType = 1;
    }

    /**
     * Reached through index 8; always sets changeType to 1.
     */
    private void setMinutePointColor(int rgb)
    {
		if(suppressUpdates)
			return;
		
		if(editor.getClockModel().getMinutePointRGB()==rgb)
			return;

        minutePointColorView.setBackgroundColor(rgb);
        editor.getClockModel().setMinutePointRGB(rgb);

        changeType = 1;
    }

    /**
     * Reached through index 9. The second hand has only a color setting in this panel, with no
     * size or style picker.
     */
    private void setSecondPointColor(int rgb)
    {
		if(suppressUpdates)
			return;
		
		if(editor.getClockModel().getSecondPointRGB()==rgb)
			return;

        secondPointColorView.setBackgroundColor(rgb);
        editor.getClockModel().setSecondPointRGB(rgb);

        changeType = 1;
    }
	
    /**
     * Needs app to be set first. It adds one item per downloaded font, in list order, and keeps
     * that list in fontModels so fontListener can map a menu index back to its font; an empty list
     * gives an empty menu.
     */
    private void initFontPicker() {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontListener);

        fontModels = app.getDownloadedFonts();
        for (int i = 0; i < fontModels.size(); i++) {
            FontModel fontModel = (FontModel)fontModels.get(i);

            ListItem item = new ListItem(activity, fontModel.getFontName());

            fontPicker.addItem(item);
        }
    }

    /**
     * Builds 31 items, 0 to 30, with item 2 initially checked; refreshAll then selects the model's
     * actual value.
     */
    private void initPoint369SizePicker() {
		point369SizePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.point_369) + activity.getString(R.string.point_size));
		point369SizePicker.setListener(point369SizeListener);
	
		for (int i = 0; i <= 30; i++) {
			if (i == 2) {
				ListItem item = new ListItem(activity, "" + i, true);
				point369SizePicker.addItem(item);
			}
			else {
				ListItem item = new ListItem(activity, "" + i, false);
				point369SizePicker.addItem(item);
			}
		}  
	}
	
	/**
	 * Round goes first, at index 0, to match the listener's index-0-is-true rule and refreshAll's
	 * selectItem(0) for true.
	 */
	private void initPoint369StylePicker() {
		point369StylePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.point_369) + activity.getString(R.string.point_style));
        point369StylePicker.setListener(point369StyleListener);

		ListItem item = new ListItem(activity, getString(R.string.point_round), true);
		point369StylePicker.addItem(item);
		item = new ListItem(activity, getString(R.string.point_square), false);
		point369StylePicker.addItem(item);
	}
	
	/**
	 * Pin at index 0 and hand at index 1 match hourPointStyleListener and refreshAll.
	 */
	private void initHourPointStylePicker() {
		hourPointStylePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.hour_point) + activity.getString(R.string.point_style));
		hourPointStylePicker.setListener(hourPointStyleListener);

		ListItem item = new ListItem(activity, getString(R.string.point_pin), true);
		hourPointStylePicker.addItem(item);
		item = new ListItem(activity, getString(R.string.point_hand), false);
		hourPointStylePicker.addItem(item);
	}
	
	/**
	 * Same 0 to 30 list as the other size pickers, with item 3 initially checked.
	 */
	private void initHourPointSizePicker() {		
		hourPointSizePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.hour_point) + activity.getString(R.string.point_width));	
		hourPointSizePicker.setListener(hourPointSizeListener);
	
		for (int i = 0; i <= 30; i++) {
			if (i == 3) {
				ListItem item = new ListItem(activity, "" + i, true);
				hourPointSizePicker.addItem(item);
			}
			else {
				ListItem item = new ListItem(activity, "" + i, false);
				hourPointSizePicker.addItem(item);
			}
		}
	}

    /**
     * Item 1 is initially checked; the 0 to 30 range keeps index equal to value for selectItem in
     * refreshAll.
     */
    private void initIntegralPointSizePicker() {
        integralPointSizePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.integral_point) + activity.getString(R.string.point_size));
        integralPointSizePicker.setListener(integralPointSizeListener);

        for (int i = 0; i <= 30; i++) {
            if (i == 1) {
                ListItem item = new ListItem(activity, "" + i, true);
                integralPointSizePicker.addItem(item);
            }
            else {
                ListItem item = new ListItem(activity, "" + i, false);
                integralPointSizePicker.addItem(item);
            }
        }
    }

    /**
     * Same round/square order as the 369 style picker, so both share the index-0-is-true mapping.
     */
    private void initIntegralPointStylePicker() {
        integralPointStylePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.integral_point) + activity.getString(R.string.point_style));
        integralPointStylePicker.setListener(integralPointStyleListener);

        ListItem item = new ListItem(activity, getString(R.string.point_round), true);
        integralPointStylePicker.addItem(item);
        item = new ListItem(activity, getString(R.string.point_square), false);
        integralPointStylePicker.addItem(item);
    }
	
	/**
	 * Pin is first and hand second, matching minutePointStyleListener.
	 */
	private void initMinutePointStylePicker() {
		minutePointStylePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.minute_point) + activity.getString(R.string.point_style));	
		minutePointStylePicker.setListener(minutePointStyleListener);
	
		ListItem item = new ListItem(activity, getString(R.string.point_pin), true);
		minutePointStylePicker.addItem(item);
		item = new ListItem(activity, getString(R.string.point_hand), false);
		minutePointStylePicker.addItem(item);
	}
	
	/**
	 * Item 2 is initially checked; the 0 to 30 range keeps index equal to value.
	 */
	private void initMinutePointSizePicker() {		
		minutePointSizePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.minute_point) + activity.getString(R.string.point_width));	
		minutePointSizePicker.setListener(minutePointSizeListener);
	
		for (int i = 0; i <= 30; i++) {
			if (i == 2) {
				ListItem item = new ListItem(activity, "" + i, true);
				minutePointSizePicker.addItem(item);
			}
			else {
				ListItem item = new ListItem(activity, "" + i, false);
				minutePointSizePicker.addItem(item);
			}
		}
	}

    /**
     * Adds 296 items, 5 to 300, with no initial check; fontSizeListener therefore parses the text
     * rather than using the index.
     */
    private void initFontSizePicker() {
        fontSizePicker = new MenuPopup(activity);
        fontSizePicker.setListener(fontSizeListener);

        for (int i = 5; i <= 300; i++) {
            ListItem item = new ListItem(activity, "" + i);
            fontSizePicker.addItem(item);
        }
    }

    /**
     * The order matters: refreshAll selects 0 for a true equation flag and 1 for false.
     */
    private void initEquationSelectPicker() {
        equationSelectPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.equation_select));
        equationSelectPicker.setListener(equationSelectListener);

        ListItem item = new ListItem(activity, activity.getString(R.string.equation_secret), true);
        equationSelectPicker.addItem(item);
        item = new ListItem(activity, activity.getString(R.string.equation_minute), false);
        equationSelectPicker.addItem(item);
    }

    /**
     * 24 items with 0 checked; the title joins the equation label and the hour label with " - ".
     */
    private void initEquationHourPicker() {
        equationHourPicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.equation_select) + " - " + activity.getString(R.string.hour));

        equationHourPicker.setListener(equationHourListener);

        for (int i = 0; i<= 23; i++) {
            if (i == 0)
                equationHourPicker.addItem(new ListItem(activity, "" + i, true));
            else
                equationHourPicker.addItem(new ListItem(activity, "" + i, false));
        }
    }
    /**
     * 60 items with 0 checked, so the index is the minute value.
     */
    private void initEquationMinutePicker() {
        equationMinutePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.equation_select) + " - " + activity.getString(R.string.minute));

        equationMinutePicker.setListener(equationMinuteListener);

        for (int i = 0; i<= 59; i++) {
            if (i == 0)
                equationMinutePicker.addItem(new ListItem(activity, "" + i, true));
            else
                equationMinutePicker.addItem(new ListItem(activity, "" + i, false));
        }
    }

    /**
     * Reached through index 10. changeType is 3 while text is enabled and 1 otherwise, so a font
     * color change with text off is marked the lighter way.
     */
    private void setFontColor(int rgb)
    {
        if(suppressUpdates)
            return;

        if(editor.getClockModel().getFontColorRGB()==rgb)
            return;

        fontColorView.setBackgroundColor(rgb);
        editor.getClockModel().setFontColorRGB(rgb);

        if(editor.getClockModel().getTextSelect())
            changeType = 3;
        else
            changeType = 1;
    }
	
    /**
     * Runs after bindAllViews, since every view here must already be found. Rows and buttons all
     * route to onClick, the two switches get their own listeners, and the text field gets an
     * inline TextWatcher.
     */
    @Override
    protected void registerAllListeners() {
        super.registerAllListeners();

        integralPointSizeRow.setOnClickListener(this);
        integralPointStyleRow.setOnClickListener(this);
        integralPointColorRow.setOnClickListener(this);

        point369SizeRow.setOnClickListener(this);
        point369StyleRow.setOnClickListener(this);
        point369ColorRow.setOnClickListener(this);

        hourPointSizeRow.setOnClickListener(this);
        hourPointStyleRow.setOnClickListener(this);
        hourPointColorRow.setOnClickListener(this);

        minutePointSizeRow.setOnClickListener(this);
        minutePointStyleRow.setOnClickListener(this);
        minutePointColorRow.setOnClickListener(this);

        secondPointColorRow.setOnClickListener(this);

        equationSelectRow.setOnClickListener(this);
        equationHourRow.setOnClickListener(this);
        equationMinuteRow.setOnClickListener(this);

        showMinutePointSwitch.setOnCheckedChangeListener(showMinutePointListener);

        textSwitch.setOnCheckedChangeListener(textSelectListener);

        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        moveLeftButton.setOnClickListener(this);
        moveRightButton.setOnClickListener(this);
        moveUpButton.setOnClickListener(this);
        moveDownButton.setOnClickListener(this);

        fontNameRow.setOnClickListener(this);
        fontSizeRow.setOnClickListener(this);
        fontColorRow.setOnClickListener(this);

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                if (suppressUpdates)
                    return;

                // The watcher can fire before the first refreshAll has assigned editor.
                if (editor == null)
                    return;

                // Skips edits that arrive while the fragment is not attached to its activity.
                if (!isAdded())
                    return;

                // truncating re-triggers this callback with the shortened text
                if (text.length() > 100) {
                    // For example, 105 characters deletes indices 100 to 104, keeping the first
                    // 100 for the next callback to store.
                    text.delete(100, text.length());
                    return;
                }

                // Stores the trimmed text, so adding only a trailing space matches the stored
                // value and changes nothing.
                String str = text.toString().trim();

                if (editor.getClockModel().getTextValue().equals(str))
                    return;

                editor.getClockModel().setTextValue(str);

                // Runs after the model holds the new text, so the editor's centerText works on the
                // updated value.
                editor.centerText();

                changeType = 3;
            }

            // These two callbacks do no work; only afterTextChanged updates the model.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates)
                    return;
            }
        });
    }

    /**
     * Returns early unless suppressListeners is set and the selected partition is a clock
     * partition. onCreateView sets the flag just before calling this method.
     */
    @Override
    public void refreshAll() {
        if (!suppressListeners)
            return;

        // only a clock partition (type 6) is handled here
        if (controller.getSelected().getPartitionModel().getPartitionType() != 6)
            return;

        // Any listener fired by the setText, setChecked or selectItem calls below sees this flag
        // and returns, so loading the widgets never writes back into the model.
        suppressUpdates = true;
		
        // The base refresh runs inside the same suppression window.
        super.refreshAll();
		
		// This cast relies on the partition type check above.
		editor=(ClockFaceView)controller.getSelected();
		
        byte integralPointSize = editor.getClockModel().getIntegralPointSize();
        integralPointSizeText.setText("" + integralPointSize);
        // Selecting by the stored size works because these pickers' indices equal their values.
        integralPointSizePicker.selectItem(integralPointSize);

        // The true flag maps to index 0 (round), matching the order in which the style pickers
        // were filled.
        if (editor.getClockModel().getIntegralPointStyle()) {
            integralPointStyleText.setText(getString(R.string.point_round));
            integralPointStylePicker.selectItem(0);
        }
        else {
            integralPointStyleText.setText(getString(R.string.point_square));
            integralPointStylePicker.selectItem(1);
        }

        integralPointColorView.setBackgroundColor(editor.getClockModel().getIntegralPointRGB());

        byte point369Size = editor.getClockModel().getPoint369Size();
        point369SizeText.setText("" + point369Size);
        point369SizePicker.selectItem(point369Size);

        if (editor.getClockModel().getPoint369Style()) {
            point369StyleText.setText(getString(R.string.point_round));
            point369StylePicker.selectItem(0);
        }
        else {
            point369StyleText.setText(getString(R.string.point_square));
            point369StylePicker.selectItem(1);
        }

        point369ColorView.setBackgroundColor(editor.getClockModel().getPoint369RGB());

        byte hourPointSize = editor.getClockModel().getHourPointSize();
        hourPointSizeText.setText("" + hourPointSize);
        hourPointSizePicker.selectItem(hourPointSize);

        if (editor.getClockModel().getHourPointStyle()) {
            hourPointStyleText.setText(getString(R.string.point_pin));
            hourPointStylePicker.selectItem(0);
        }
        else {
            hourPointStyleText.setText(getString(R.string.point_hand));
            hourPointStylePicker.selectItem(1);
        }

        hourPointColorView.setBackgroundColor(editor.getClockModel().getHourPointRGB());

        byte minutePointSize = editor.getClockModel().getMinutePointSize();
        minutePointSizeText.setText("" + minutePointSize);
        minutePointSizePicker.selectItem(minutePointSize);

        if (editor.getClockModel().getMinutePointStyle()) {
            minutePointStyleText.setText(getString(R.string.point_pin));
            minutePointStylePicker.selectItem(0);
        }
        else {
            minutePointStyleText.setText(getString(R.string.point_hand));
            minutePointStylePicker.selectItem(1);
        }

        minutePointColorView.setBackgroundColor(editor.getClockModel().getMinutePointRGB());

        // Sets the switch from the model while updates are suppressed, so showMinutePointListener
        // writes nothing back.
        showMinutePointSwitch.setChecked(editor.getClockModel().getShowMinutePoint());

        secondPointColorView.setBackgroundColor(editor.getClockModel().getSecondPointRGB());

        if (editor.getClockModel().getEquationSelect()) {
            equationSelectText.setText(getString(R.string.equation_secret));
            equationSelectPicker.selectItem(0);
        }
        else {
            equationSelectText.setText(getString(R.string.equation_minute));
            equationSelectPicker.selectItem(1);
        }

        byte equationHour = editor.getClockModel().getEquationHour();
        equationHourText.setText("" + equationHour);
        equationHourPicker.selectItem(equationHour);

        byte equationMinute = editor.getClockModel().getEquationMinute();
        equationMinuteText.setText("" + equationMinute);
        equationMinutePicker.selectItem(equationMinute);

        // The switch and the options panel visibility are both taken from the same text flag.
        textSwitch.setChecked(editor.getClockModel().getTextSelect());

        if (editor.getClockModel().getTextSelect())
            textOptionsLayout.setVisibility(View.VISIBLE);
        else
            textOptionsLayout.setVisibility(View.GONE);

        // This setText triggers afterTextChanged, which returns at once because suppressUpdates is
        // still true.
        textInput.setText(editor.getClockModel().getTextValue());

        fontNameText.setText(editor.getFontModel().getFontName());
        // Resolves the typeface again on each refresh from the editor's current font model.
        editor.setTypeface(app.getTypeface(activity, editor.getFontModel()));

        fontSizeText.setText(editor.getClockModel().getFontSize() + "");
        fontColorView.setBackgroundColor(editor.getClockModel().getFontColorRGB());

        // Uses the same two filter values as the bold, italic and underline cases in onClick: the
        // first when the flag is on, the second when it is off.
        if (editor.getClockModel().getFontBold())
            boldButton.setColorFilter(0xffff0000);
        else
            boldButton.setColorFilter(0xffffffff);

        if (editor.getClockModel().getFontItalic())
            italicButton.setColorFilter(0xffff0000);
        else
            italicButton.setColorFilter(0xffffffff);

        if (editor.getClockModel().getFontUnderline())
            underlineButton.setColorFilter(0xffff0000);
        else
            underlineButton.setColorFilter(0xffffffff);

        // Cleared only here, so the listeners stay muted until every widget has been loaded from
        // the model.
        suppressUpdates = false;
    }
	
	/**
	 * Lets the base class handle its own indices first, then routes keys 5 to 10 to the matching
	 * setter; any other index is left to the base class alone.
	 */
	@Override
	public void onColorChanged(int index, int rgb)
	{
		super.onColorChanged(index, rgb);
		
		switch(index)
		{
		case 5:
			setIntegralPointColor(rgb);
			break;
		case 6:
			setPoint369Color(rgb);
			break;
		case 7:
			setHourPointColor(rgb);
			break;
		case 8:
			setMinutePointColor(rgb);
			break;
		case 9:
			setSecondPointColor(rgb);
			break;
		case 10:
			setFontColor(rgb);
			break;
		}
	}
	
    /**
     * Builds the view hierarchy once and reuses it on later calls, but refreshes it from the
     * current selection every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            // app must be set before initHooks, because initFontPicker reads the downloaded font
            // list from it.
            app = (FkShowApp) activity.getApplication();

            rootView = inflater.inflate(R.layout.fragment_clock_edit, container, false);
            // Order matters: initHooks and registerAllListeners both use views found by
            // bindAllViews.
            bindAllViews();
            initHooks();
            registerAllListeners();
        }
        else {
            // A reused rootView may still sit in its old container. An Android view can have only
            // one parent, so it is detached before being returned for reattachment.
            ViewGroup group = (ViewGroup) rootView.getParent();
            if (group != null)
                group.removeView(rootView);
        }

        // refreshAll does nothing unless this flag is set.
        suppressListeners = true;
        refreshAll();

        return rootView;
    }

    /**
     * Each cast must match the widget type declared in fragment_clock_edit; a mismatch fails here
     * with a ClassCastException.
     */
    @Override
    protected void bindAllViews() {
        super.bindAllViews();

        integralPointSizeRow = (RelativeLayout)rootView.findViewById(R.id.integral_point_size_row);
        integralPointSizeText = (TextView)rootView.findViewById(R.id.integral_point_size_text);
        integralPointStyleRow = (RelativeLayout)rootView.findViewById(R.id.integral_point_style_row);
        integralPointStyleText = (TextView)rootView.findViewById(R.id.integral_point_style_text);
        integralPointColorRow = (RelativeLayout)rootView.findViewById(R.id.integral_point_color_row);
        integralPointColorView = (TextView)rootView.findViewById(R.id.integral_point_color_view);

        point369SizeRow = (RelativeLayout)rootView.findViewById(R.id.point_369_size_row);
        point369SizeText = (TextView)rootView.findViewById(R.id.point_369_size_text);
        point369StyleRow = (RelativeLayout)rootView.findViewById(R.id.point_369_style_row);
        point369StyleText = (TextView)rootView.findViewById(R.id.point_369_style_text);
        point369ColorRow = (RelativeLayout)rootView.findViewById(R.id.point_369_color_row);
        point369ColorView = (TextView)rootView.findViewById(R.id.point_369_color_view);

        hourPointSizeRow = (RelativeLayout)rootView.findViewById(R.id.hour_point_size_row);
        hourPointSizeText = (TextView)rootView.findViewById(R.id.hour_point_size_text);
        hourPointStyleRow = (RelativeLayout)rootView.findViewById(R.id.hour_point_style_row);
        hourPointStyleText = (TextView)rootView.findViewById(R.id.hour_point_style_text);
        hourPointColorRow = (RelativeLayout)rootView.findViewById(R.id.hour_point_color_row);
        hourPointColorView = (TextView)rootView.findViewById(R.id.hour_point_color_view);

        minutePointSizeRow = (RelativeLayout)rootView.findViewById(R.id.minute_point_size_row);
        minutePointSizeText = (TextView)rootView.findViewById(R.id.minute_point_size_text);
        minutePointStyleRow = (RelativeLayout)rootView.findViewById(R.id.minute_point_style_row);
        minutePointStyleText = (TextView)rootView.findViewById(R.id.minute_point_style_text);
        minutePointColorRow = (RelativeLayout)rootView.findViewById(R.id.minute_point_color_row);
        minutePointColorView = (TextView)rootView.findViewById(R.id.minute_point_color_view);
        showMinutePointSwitch = (SwitchView)rootView.findViewById(R.id.show_minute_point_switch);

        secondPointColorRow = (RelativeLayout)rootView.findViewById(R.id.second_point_color_row);
        secondPointColorView = (TextView)rootView.findViewById(R.id.second_point_color_view);

        equationSelectRow = (RelativeLayout)rootView.findViewById(R.id.equation_select_row);
        equationSelectText = (TextView)rootView.findViewById(R.id.equation_select_text);
        equationHourRow = (RelativeLayout)rootView.findViewById(R.id.equation_hour_row);
        equationHourText = (TextView)rootView.findViewById(R.id.equation_hour_text);
        equationMinuteRow = (RelativeLayout)rootView.findViewById(R.id.equation_minute_row);
        equationMinuteText = (TextView)rootView.findViewById(R.id.equation_minute_text);

        textSwitch = (SwitchView)rootView.findViewById(R.id.text_switch);
        textOptionsLayout = (LinearLayout)rootView.findViewById(R.id.text_options_layout);

        textInput = (EditText)rootView.findViewById(R.id.text_input);

        fontNameText = (TextView)rootView.findViewById(R.id.font_name_text);
        fontNameRow = (LinearLayout)rootView.findViewById(R.id.font_name_row);
        fontSizeText = (TextView)rootView.findViewById(R.id.font_size_text);
        fontSizeRow = (LinearLayout)rootView.findViewById(R.id.font_size_row);
        fontColorView = (TextView)rootView.findViewById(R.id.font_color_view);
        fontColorRow = (LinearLayout)rootView.findViewById(R.id.font_color_row);

        boldButton = (ImageView)rootView.findViewById(R.id.bold_button);
        italicButton = (ImageView)rootView.findViewById(R.id.italic_button);
        underlineButton = (ImageView)rootView.findViewById(R.id.underline_button);
        moveLeftButton = (ImageView)rootView.findViewById(R.id.text_move_left_button);
        moveRightButton = (ImageView)rootView.findViewById(R.id.text_move_right_button);
        moveUpButton = (ImageView)rootView.findViewById(R.id.text_move_up_button);
        moveDownButton = (ImageView)rootView.findViewById(R.id.text_move_down_button);
    }
	
	/**
	 * Gives the color picker its starting color: keys 5 to 10 read the model's current color, and
	 * any other key keeps the base class value.
	 */
	@Override
	public int getColorForIndex(int index)
	{
		int ncolor = super.getColorForIndex(index);
		
		switch(index)
		{
		case 5:
			ncolor = editor.getClockModel().getIntegralPointRGB();
			break;
		case 6:
			ncolor = editor.getClockModel().getPoint369RGB();
			break;
		case 7:
			ncolor = editor.getClockModel().getHourPointRGB();
			break;
		case 8:
			ncolor = editor.getClockModel().getMinutePointRGB();
			break;
		case 9:
			ncolor = editor.getClockModel().getSecondPointRGB();
			break;
		case 10:
			ncolor = editor.getClockModel().getFontColorRGB();
			break;
		}
		
		return ncolor;
	}
	
	/**
	 * The base class handles its own views first; then the clicked view's ID picks a picker to
	 * show or a model flag to change.
	 */
	@Override
	public void onClick(View view) {
	    super.onClick(view);
		
		// Passed to showColorPicker: the first two become true only when the model's gray level is
		// nonzero, and m_bb stays false in every case.
		boolean m_ft = false;
		boolean m_bt = false;
		
		boolean m_bb = false;

		switch (view.getId()) {
			// Pickers for the clock hands and marks drop down below programView.
			case R.id.integral_point_size_row: {
				integralPointSizePicker.showBelow(programView);
				break;
			}
			case R.id.integral_point_style_row: {
				integralPointStylePicker.showBelow(programView);
				break;
			}
			case R.id.integral_point_color_row: {
				// The same gray-level check is repeated in each color row case before the picker
				// is opened with that row's key.
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(5, false, false, m_ft, m_bt, m_bb);
				break;
			}
			case R.id.point_369_size_row: {
				point369SizePicker.showBelow(programView);
				break;
			}
			case R.id.point_369_style_row: {
                point369StylePicker.showBelow(programView);
				break;
			}
			case R.id.point_369_color_row: {
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(6, false, false, m_ft, m_bt, m_bb);
				break;
			}
			case R.id.hour_point_size_row: {
				hourPointSizePicker.showBelow(programView);
				break;
			}
			case R.id.hour_point_style_row: {
				hourPointStylePicker.showBelow(programView);
				break;
			}
			case R.id.hour_point_color_row: {
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(7, false, false, m_ft, m_bt, m_bb);
				break;
			}
			case R.id.minute_point_size_row: {
				minutePointSizePicker.showBelow(programView);
				break;
			}
			case R.id.minute_point_style_row: {
				minutePointStylePicker.showBelow(programView);
				break;
			}
			case R.id.minute_point_color_row: {
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(8, false, false, m_ft, m_bt, m_bb);
				break;
			}
			case R.id.second_point_color_row: {
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(9, false, false, m_ft, m_bt, m_bb);
				break;
			}
			case R.id.equation_hour_row: {
				equationHourPicker.showBelow((programView));
				break;
			}
			case R.id.equation_minute_row: {
				equationMinutePicker.showBelow((programView));
				break;
			}
			case R.id.equation_select_row: {
				equationSelectPicker.showBelow((programView));
				break;
			}
			// Flips the bold flag and sets the matching indicator filter, then marks the change
			// with changeType 3.
			case R.id.bold_button: {
				if (editor.getClockModel().getFontBold()) {
					editor.getClockModel().setFontBold(false);
					boldButton.setColorFilter(0xffffffff);
				} else {
					editor.getClockModel().setFontBold(true);
					boldButton.setColorFilter(0xffff0000);
				}

				changeType = 3;
				break;
			}
			case R.id.italic_button: {
				if (editor.getClockModel().getFontItalic()) {
					editor.getClockModel().setFontItalic(false);
					italicButton.setColorFilter(0xffffffff);
				} else {
					editor.getClockModel().setFontItalic(true);
					italicButton.setColorFilter(0xffff0000);
				}

				changeType = 3;
				break;
			}
			case R.id.underline_button: {
				if (editor.getClockModel().getFontUnderline()) {
					editor.getClockModel().setFontUnderline(false);
					underlineButton.setColorFilter(0xffffffff);
				} else {
					editor.getClockModel().setFontUnderline(true);
					underlineButton.setColorFilter(0xffff0000);
				}

				changeType = 3;
				break;
			}
			// Moves text only while text is enabled and non-empty; each button passes a one-step
			// offset, here (-1, 0), and sets changeType to 1.
			case R.id.text_move_left_button: {
				if (editor.getClockModel().getTextSelect() &&
						!editor.getClockModel().getTextValue().equals("")) {
					editor.moveText(-1, 0);

					changeType = 1;
				}
				break;
			}
			// Step (1, 0); skipped when text is off or empty.
			case R.id.text_move_right_button: {
				if (editor.getClockModel().getTextSelect() &&
						!editor.getClockModel().getTextValue().equals("")) {
					editor.moveText(1, 0);
					changeType = 1;
				}
				break;
			}
			// Step (0, -1); skipped when text is off or empty.
			case R.id.text_move_up_button: {
				if (editor.getClockModel().getTextSelect() &&
						!editor.getClockModel().getTextValue().equals("")) {
					editor.moveText(0, -1);
					changeType = 1;
				}
				break;
			}
			// Step (0, 1); skipped when text is off or empty.
			case R.id.text_move_down_button: {
				if (editor.getClockModel().getTextSelect() &&
						!editor.getClockModel().getTextValue().equals("")) {
					editor.moveText(0, 1);
					changeType = 1;
				}
				break;
			}

			// The font menus drop down below their own text views rather than below programView.
			case R.id.font_size_row: {
				fontSizePicker.showBelow(fontSizeText);
				break;
			}

			case R.id.font_name_row: {
				fontPicker.showBelow(fontNameText);
				break;
			}
			// Uses key 10, which onColorChanged routes to setFontColor.
			case R.id.font_color_row: {
				if (editor.getClockModel().getGrayLevel() != 0) {
					m_ft = true;
					m_bt = true;
				}
				showColorPicker(10, false, false, m_ft, m_bt, m_bb);
				break;
			}
		}
	}
	
    /**
     * Must run after bindAllViews, since it changes the move buttons' visibility, and after app is
     * set, since initFontPicker needs it. It also builds every picker that refreshAll later
     * selects into.
     */
    @Override
    protected void initHooks() {
        super.initHooks();

        hideTabLayout();

        initIntegralPointSizePicker();
        initIntegralPointStylePicker();

        initPoint369SizePicker();
        initPoint369StylePicker();

        initHourPointSizePicker();
        initHourPointStylePicker();

        initMinutePointSizePicker();
        initMinutePointStylePicker();

        initEquationSelectPicker();
        initEquationHourPicker();
        initEquationMinutePicker();

        initFontPicker();
        initFontSizePicker();

        moveLeftButton.setVisibility(View.VISIBLE);
        moveRightButton.setVisibility(View.VISIBLE);
        moveUpButton.setVisibility(View.VISIBLE);
        moveDownButton.setVisibility(View.VISIBLE);
    }
}
