/*
 * Edits the settings of the selected clock partition: size, style and color for the integral
 * point, the 369 point and the hour and minute hands, the second hand color, a time offset, and an
 * optional text caption with font, size, color, bold, italic, underline and position. onCreateView
 * inflates the layout once and runs bindViews, showDefaultViews and setupListeners in that order.
 * It then calls initState, which copies the selected ClockFaceView's model into every control
 * while suppressEvents is raised. After that, each picker, switch, button, text edit or color pick
 * writes one value into editor.getClockModel() and asks the editor to redraw through refresh, with
 * a code that depends on which setting changed. Colors pass through numbered slots 5 to 10, and
 * onClick, getColorForSlot and onColorChanged must all use the same number for each slot.
 */
package app.albeno;

import com.fk189.fkshow.R;
import android.graphics.Color;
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

import listener.ColorPickListener;
import app.display.ClockFaceView;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.List;

/**
 * Implements ColorPickListener and overrides getColorForSlot and onColorChanged for the slots
 * onClick passes to showColorPicker. Rows and buttons are registered with this fragment, so their
 * clicks arrive in onClick.
 */
public class ClockPartitionFragment extends ProgramEditorFragment implements ColorPickListener
{
    /**
     * The clock being edited. It is null until initState casts controller.getSelected(), and it is
     * replaced on every initState that passes the partition type check. All listeners read and
     * write its ClockModel, so they depend on initState having run first.
     */
    private ClockFaceView editor;

    /**
     * Each setting has a clickable row, wired in setupListeners and routed in onClick, and a text
     * or swatch view showing the current value. initState fills these views from the model, and
     * the listeners update them after an accepted change.
     */
    private RelativeLayout integralSizeRow;
    private TextView integralSizeText;
    private RelativeLayout integralStyleRow;
    private TextView integralStyleText;
    private RelativeLayout integralColorRow;
    private TextView integralColorSwatch;

    private RelativeLayout point369SizeRow;
    private TextView point369SizeText;
    private RelativeLayout point369StyleRow;
    private TextView point369StyleText;
    private RelativeLayout point369ColorRow;
    private TextView point369ColorSwatch;

    private RelativeLayout hourSizeRow;
    private TextView hourSizeText;
    private RelativeLayout hourStyleRow;
    private TextView hourStyleText;
    private RelativeLayout hourColorRow;
    private TextView hourColorSwatch;

    private RelativeLayout minuteSizeRow;
    private TextView minuteSizeText;
    private RelativeLayout minuteStyleRow;
    private TextView minuteStyleText;
    private RelativeLayout minuteColorRow;
    private TextView minuteColorSwatch;
    /**
     * Shows and sets the model's show-minute flag; its listener redraws with code 1 and has no
     * equality check.
     */
    private SwitchView showMinuteSwitch;

    private RelativeLayout secondColorRow;
    private TextView secondColorSwatch;

    private RelativeLayout equationStyleRow;
    private TextView equationStyleText;
    private RelativeLayout equationHourRow;
    private TextView equationHourText;
    private RelativeLayout equationMinuteRow;
    private TextView equationMinuteText;

    /**
     * Turns the caption on or off. textOptionsLayout is visible only while this is on, and both
     * the switch listener and initState keep the two in step.
     */
    private SwitchView textSwitch;
    private LinearLayout textOptionsLayout;
    private EditText textInput;

    private TextView fontNameText;
    private LinearLayout fontNameRow;
    private TextView fontSizeText;
    private LinearLayout fontSizeRow;
    private TextView fontColorSwatch;
    private LinearLayout fontColorRow;

    /**
     * The bold, italic and underline buttons show their state by tint: red when the model flag is
     * on, white when it is off.
     */
    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;
    /**
     * The four move buttons shift the caption one step per tap through editor.moveText.
     * showDefaultViews makes them visible.
     */
    private ImageView alignLeftButton;
    private ImageView alignRightButton;
    private ImageView alignDownButton;
    private ImageView alignUpButton;

    /**
     * All SelectPopups are built once in showDefaultViews. In the size, hour and minute pickers an
     * item's position doubles as its value, because item n is labelled n.
     */
    SelectPopup integralSizePicker = null;
    SelectPopup integralStylePicker = null;

    SelectPopup point369SizePicker = null;
    SelectPopup point369StylePicker = null;

    SelectPopup hourSizePicker = null;
    SelectPopup hourStylePicker = null;

    SelectPopup minuteSizePicker = null;
    SelectPopup minuteStylePicker = null;

    SelectPopup equationStylePicker = null;
    SelectPopup equationHourPicker = null;
    SelectPopup equationMinutePicker = null;

    /**
     * Menus with no preselected item. fontPicker positions index into fontList, while
     * fontSizePicker values are parsed from the item text.
     */
    MenuPopup fontPicker = null;
    MenuPopup fontSizePicker = null;

    /**
     * Set in onCreateView before showDefaultViews, because initFontPicker and every typeface
     * lookup read from it.
     */
    FkShowApp fkShowApp = null;
    /**
     * Raw list from getDownloadedFonts, kept so fontListener can map a menu position back to its
     * FontModel; each entry is cast to FontModel.
     */
    private List fontList;

    /**
     * Builds 31 items, 0 through 30, so position n both shows and means size n. Item 1 starts
     * selected, but initState then selects the model's stored size.
     */
    private void initIntegralSizePicker()
    {
        integralSizePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_integral_point) + activity.getString(R.string.clock_size));
        integralSizePicker.setListener(integralSizeListener);

        for(int i = 0; i <= 30; i++)
        {
            if(i == 1)
            {
                integralSizePicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                integralSizePicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Round is item 0 and square is item 1. integralStyleListener maps position 0 to style true,
     * and initState maps true back to index 0, so this order must stay the same in all three
     * places.
     */
    private void initIntegralStylePicker()
    {
        integralStylePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_integral_point) + activity.getString(R.string.clock_style));
        integralStylePicker.setListener(integralStyleListener);

        integralStylePicker.addItem(new ListItem(activity, getString(R.string.clock_integral_round), true));
        integralStylePicker.addItem(new ListItem(activity, getString(R.string.clock_integral_square), false));
    }

    /**
     * Same 0 to 30 layout as the integral size picker, with item 2 selected at first.
     */
    private void initPoint369SizePicker()
    {
        point369SizePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_point_369) + activity.getString(R.string.clock_size));
        point369SizePicker.setListener(point369SizeListener);

        for(int i = 0; i <= 30; i++)
        {
            if(i == 2)
            {
                point369SizePicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                point369SizePicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Uses the same round/square strings and order as the integral style picker;
     * point369StyleListener and initState rely on round being index 0.
     */
    private void initPoint369StylePicker()
    {
        point369StylePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_point_369) + activity.getString(R.string.clock_style));
        point369StylePicker.setListener(point369StyleListener);

        point369StylePicker.addItem(new ListItem(activity, getString(R.string.clock_integral_round), true));
        point369StylePicker.addItem(new ListItem(activity, getString(R.string.clock_integral_square), false));
    }

    /**
     * Hand widths 0 to 30 with item 3 selected at first; the title joins the hour hand and hand
     * width strings.
     */
    private void initHourSizePicker()
    {
        hourSizePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_hour_hand) + activity.getString(R.string.clock_hand_width));
        hourSizePicker.setListener(hourSizeListener);

        for(int i = 0; i <= 30; i++)
        {
            if(i == 3)
            {
                hourSizePicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                hourSizePicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Uses the clock_style strings rather than the clock_integral ones. initState writes the same
     * strings into hourStyleText, so a change here must be made there too.
     */
    private void initHourStylePicker()
    {
        hourStylePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_hour_hand) + activity.getString(R.string.clock_style));
        hourStylePicker.setListener(hourStyleListener);

        hourStylePicker.addItem(new ListItem(activity, getString(R.string.clock_style_round), true));
        hourStylePicker.addItem(new ListItem(activity, getString(R.string.clock_style_square), false));
    }

    /**
     * Hand widths 0 to 30 with item 2 selected at first; position equals width, as in the other
     * size pickers.
     */
    private void initMinuteSizePicker()
    {
        minuteSizePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_minute_hand) + activity.getString(R.string.clock_hand_width));
        minuteSizePicker.setListener(minuteSizeListener);

        for(int i = 0; i <= 30; i++)
        {
            if(i == 2)
            {
                minuteSizePicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                minuteSizePicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Same strings and round-first order as the hour style picker, matched by minuteStyleListener
     * and initState.
     */
    private void initMinuteStylePicker()
    {
        minuteStylePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_minute_hand) + activity.getString(R.string.clock_style));
        minuteStylePicker.setListener(minuteStyleListener);

        minuteStylePicker.addItem(new ListItem(activity, getString(R.string.clock_style_round), true));
        minuteStylePicker.addItem(new ListItem(activity, getString(R.string.clock_style_square), false));
    }

    /**
     * Adds one item per downloaded font in list order, so a menu position equals that font's index
     * in fontList. An empty list gives an empty menu. fkShowApp must already be set when this
     * runs.
     */
    private void initFontPicker()
    {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontListener);

        fontList = fkShowApp.getDownloadedFonts();
        for(Object obj : fontList)
        {
            FontModel fontModel = (FontModel) obj;
            fontPicker.addItem(new ListItem(activity, fontModel.getFontName()));
        }
    }

    /**
     * Builds 296 items for sizes 5 through 300. Unlike the SelectPopup size pickers, position is
     * not the value: position 0 is size 5. That is why fontSizeListener parses the item text.
     */
    private void initFontSizePicker()
    {
        fontSizePicker = new MenuPopup(activity);
        fontSizePicker.setListener(fontSizeListener);

        for(int i = 5; i <= 300; i++)
        {
            fontSizePicker.addItem(new ListItem(activity, "" + i));
        }
    }

    /**
     * Ahead is position 0 and behind is position 1. equationStyleListener stores position 0 as
     * true, and initState selects index 0 for true.
     */
    private void initEquationStylePicker()
    {
        equationStylePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.clock_time_offset));
        equationStylePicker.setListener(equationStyleListener);

        equationStylePicker.addItem(new ListItem(activity, activity.getString(R.string.clock_offset_ahead), true));
        equationStylePicker.addItem(new ListItem(activity, activity.getString(R.string.clock_offset_behind), false));
    }

    /**
     * Offsets 0 to 23 hours, where position equals the hour; zero is selected at first.
     */
    private void initEquationHourPicker()
    {
        equationHourPicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_time_offset) + " - " + activity.getString(R.string.clock_offset_hours));
        equationHourPicker.setListener(equationHourListener);

        for(int i = 0; i <= 23; i++)
        {
            if(i == 0)
            {
                equationHourPicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                equationHourPicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Offsets 0 to 59 minutes, where position equals the minute; zero is selected at first.
     */
    private void initEquationMinutePicker()
    {
        equationMinutePicker = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.clock_time_offset) + " - " + activity.getString(R.string.clock_offset_minutes));
        equationMinutePicker.setListener(equationMinuteListener);

        for(int i = 0; i <= 59; i++)
        {
            if(i == 0)
            {
                equationMinutePicker.addItem(new ListItem(activity, "" + i, true));
            }
            else
            {
                equationMinutePicker.addItem(new ListItem(activity, "" + i, false));
            }
        }
    }

    /**
     * Called from onColorChanged for slot 5. It is ignored while initState fills the controls, and
     * it does nothing when the color equals the stored one, so picking the same color again causes
     * no redraw. Otherwise it updates the swatch, then the model, then redraws. It uses code 5
     * when the integral style is false (square, position 1) and code 1 when it is true, the same
     * choice integralSizeListener makes.
     */
    private void applyIntegralPointColor(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getIntegralPointRGB() == color)
        {
            return;
        }

        integralColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setIntegralPointRGB(color);

        if(editor.getClockModel().getIntegralPointStyle() == false)
        {
            editor.refresh(5);
        }
        else
        {
            editor.refresh(1);
        }
    }

    /**
     * Slot 6. Same guard and order as applyIntegralPointColor. The redraw code is 9 when the 369
     * style is false and 1 when it is true, matching point369SizeListener.
     */
    private void applyPoint369Color(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getPoint369RGB() == color)
        {
            return;
        }

        point369ColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setPoint369RGB(color);

        if(editor.getClockModel().getPoint369Style() == false)
        {
            editor.refresh(9);
        }
        else
        {
            editor.refresh(1);
        }
    }

    /**
     * Slot 7. Stores the hour hand color and always redraws with code 1, whatever the hand style.
     */
    private void applyHourPointColor(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getHourPointRGB() == color)
        {
            return;
        }

        hourColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setHourPointRGB(color);

        editor.refresh(1);
    }

    /**
     * Slot 8. Same pattern as the hour hand: skip while suppressed or when the color is unchanged,
     * otherwise update swatch and model and redraw with code 1.
     */
    private void applyMinutePointColor(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getMinutePointRGB() == color)
        {
            return;
        }

        minuteColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setMinutePointRGB(color);

        editor.refresh(1);
    }

    /**
     * Slot 9. The second hand has only a color setting; an accepted change redraws with code 1.
     */
    private void applySecondPointColor(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getSecondPointRGB() == color)
        {
            return;
        }

        secondColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setSecondPointRGB(color);

        editor.refresh(1);
    }

    /**
     * Slot 10. The color is stored even when the caption is off. The redraw code is 3 while the
     * caption is enabled and 1 otherwise, so the caption choice follows the model's text flag at
     * the moment of the change.
     */
    private void applyFontColor(int color)
    {
        if(suppressEvents)
        {
            return;
        }

        if(editor.getClockModel().getFontColorRGB() == color)
        {
            return;
        }

        fontColorSwatch.setBackgroundColor(color);
        editor.getClockModel().setFontColorRGB(color);

        boolean isTextSelect = editor.getClockModel().getTextSelect();
        if(isTextSelect)
        {
            editor.refresh(3);
        }
        else
        {
            editor.refresh(1);
        }
    }

    /**
     * Looks up the FontModel at the picked position in fontList; this matches only because
     * fontList is assigned once, in the same method that built the menu. It skips when the stored
     * font ID already equals the picked one. Otherwise it sets the label, stores the ID, gives the
     * FontModel to the editor, loads its typeface through fkShowApp and redraws with code 3.
     */
    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            FontModel fontModel = (FontModel) fontList.get(position);
            if(editor.getClockModel().getFontID().equals(fontModel.getFontID()))
            {
                return;
            }

            fontNameText.setText(listItem.text);
            editor.getClockModel().setFontID(fontModel.getFontID());
            editor.setFontModel(fontModel);
            editor.setTypeface(fkShowApp.getTypeface(activity, fontModel));
            editor.refresh(3);
        }
    };

    /**
     * The size comes from the item label. For example, position 0 parses to 5 and position 295 to
     * 300. Choosing the size already stored changes nothing.
     */
    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            int fontSize = Integer.parseInt(listItem.text.toString());
            if(editor.getClockModel().getFontSize() == fontSize)
            {
                return;
            }

            fontSizeText.setText(listItem.text);
            editor.getClockModel().setFontSize(fontSize);
            editor.refresh(3);
        }
    };

    /**
     * Position equals size because item n is labelled n, so picking position 7 stores byte 7. The
     * range 0 to 30 fits in a byte, so the cast keeps the value and the int comparison with the
     * stored byte is exact. The redraw code follows the current style, 5 for false and 1 for true.
     */
    private SelectPopup.OnItemPickListener integralSizeListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getIntegralPointSize() == position)
            {
                return;
            }

            integralSizeText.setText(listItem.text.toString());
            editor.getClockModel().setIntegralPointSize(newSize);

            if(editor.getClockModel().getIntegralPointStyle() == false)
            {
                editor.refresh(5);
            }
            else
            {
                editor.refresh(1);
            }
        }
    };

    /**
     * No equality check here, so picking the current style again still rewrites the label and
     * redraws. Position 0 stores true (round). The redraw code is always 5, whichever style is
     * picked.
     */
    private SelectPopup.OnItemPickListener integralStyleListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            integralStyleText.setText(listItem.text.toString());
            if(position == 0)
            {
                editor.getClockModel().setIntegralPointStyle(true);
            }
            else
            {
                editor.getClockModel().setIntegralPointStyle(false);
            }

            editor.refresh(5);
        }
    };

    /**
     * Same as integralSizeListener for the 369 point, except the redraw code is 9 when its style
     * is false and 1 when it is true.
     */
    private SelectPopup.OnItemPickListener point369SizeListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getPoint369Size() == position)
            {
                return;
            }

            point369SizeText.setText(listItem.text.toString());
            editor.getClockModel().setPoint369Size(newSize);

            if(editor.getClockModel().getPoint369Style() == false)
            {
                editor.refresh(9);
            }
            else
            {
                editor.refresh(1);
            }
        }
    };

    /**
     * Position 0 stores true and anything else false. It always redraws with code 9 and does not
     * skip repeated picks.
     */
    private SelectPopup.OnItemPickListener point369StyleListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            point369StyleText.setText(listItem.text.toString());
            if(position == 0)
            {
                editor.getClockModel().setPoint369Style(true);
            }
            else
            {
                editor.getClockModel().setPoint369Style(false);
            }

            editor.refresh(9);
        }
    };

    /**
     * Stores the hour hand width; position equals width, 0 to 30. Unchanged widths are skipped,
     * and changes redraw with code 1.
     */
    private SelectPopup.OnItemPickListener hourSizeListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getHourPointSize() == position)
            {
                return;
            }

            hourSizeText.setText(listItem.text.toString());
            editor.getClockModel().setHourPointSize(newSize);

            editor.refresh(1);
        }
    };

    /**
     * Position 0 (round) stores true. Every pick redraws with code 1, including a repeat of the
     * current style.
     */
    private SelectPopup.OnItemPickListener hourStyleListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            hourStyleText.setText(listItem.text.toString());
            if(position == 0)
            {
                editor.getClockModel().setHourPointStyle(true);
            }
            else
            {
                editor.getClockModel().setHourPointStyle(false);
            }

            editor.refresh(1);
        }
    };

    /**
     * Stores the minute hand width from the position, skipping when unchanged; redraws with code
     * 1.
     */
    private SelectPopup.OnItemPickListener minuteSizeListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getMinutePointSize() == position)
            {
                return;
            }

            minuteSizeText.setText(listItem.text.toString());
            editor.getClockModel().setMinutePointSize(newSize);

            editor.refresh(1);
        }
    };

    /**
     * Same mapping as hourStyleListener applied to the minute hand: position 0 stores true, and
     * every pick redraws with code 1.
     */
    private SelectPopup.OnItemPickListener minuteStyleListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            minuteStyleText.setText(listItem.text.toString());
            if(position == 0)
            {
                editor.getClockModel().setMinutePointStyle(true);
            }
            else
            {
                editor.getClockModel().setMinutePointStyle(false);
            }

            editor.refresh(1);
        }
    };

    /**
     * Position 0 (ahead) stores true and position 1 (behind) stores false. There is no equality
     * check, so repeated picks still redraw.
     */
    private SelectPopup.OnItemPickListener equationStyleListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            equationStyleText.setText(listItem.text.toString());
            if(position == 0)
            {
                editor.getClockModel().setEquationSelect(true);
            }
            else
            {
                editor.getClockModel().setEquationSelect(false);
            }

            editor.refresh(1);
        }
    };

    /**
     * Position is the hour offset, 0 to 23; for example, position 5 stores 5. Equal values are
     * skipped.
     */
    private SelectPopup.OnItemPickListener equationHourListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getEquationHour() == position)
            {
                return;
            }

            equationHourText.setText(listItem.text.toString());
            editor.getClockModel().setEquationHour(newSize);

            editor.refresh(1);
        }
    };

    /**
     * Position is the minute offset, 0 to 59, stored as a byte; equal values are skipped.
     */
    private SelectPopup.OnItemPickListener equationMinuteListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem listItem, int position)
        {
            if(suppressEvents)
            {
                return;
            }

            byte newSize = (byte) position;
            if(editor.getClockModel().getEquationMinute() == position)
            {
                return;
            }

            equationMinuteText.setText(listItem.text.toString());
            editor.getClockModel().setEquationMinute(newSize);

            editor.refresh(1);
        }
    };

    /**
     * Writes the switch state straight into the model and redraws with code 1 on every call after
     * initState has finished.
     */
    private SwitchView.CheckedChangeListener showMinuteListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean isChecked)
        {
            if(suppressEvents)
            {
                return;
            }

            editor.getClockModel().setShowMinutePoint(isChecked);
            editor.refresh(1);
        }
    };

    /**
     * Keeps the options layout visibility and the model's text flag in step, then redraws with
     * code 3 whether the caption was turned on or off.
     */
    private SwitchView.CheckedChangeListener textSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean isChecked)
        {
            if(suppressEvents)
            {
                return;
            }

            if(isChecked)
            {
                textOptionsLayout.setVisibility(View.VISIBLE);
                editor.getClockModel().setTextSelect(true);
            }
            else
            {
                textOptionsLayout.setVisibility(View.GONE);
                editor.getClockModel().setTextSelect(false);
            }

            editor.refresh(3);
        }
    };

    /**
     * Must run after rootView is inflated and before showDefaultViews and setupListeners, which
     * both use these fields. Each cast throws ClassCastException if an id in the layout refers to
     * a different view type.
     */
    @Override
    protected void bindViews()
    {
        super.bindViews();

        integralSizeRow = (RelativeLayout) rootView.findViewById(R.id.integralSizeRow);
        integralSizeText = (TextView) rootView.findViewById(R.id.integralSizeText);
        integralStyleRow = (RelativeLayout) rootView.findViewById(R.id.integralStyleRow);
        integralStyleText = (TextView) rootView.findViewById(R.id.integralStyleText);
        integralColorRow = (RelativeLayout) rootView.findViewById(R.id.integralColorRow);
        integralColorSwatch = (TextView) rootView.findViewById(R.id.integralColorSwatch);

        point369SizeRow = (RelativeLayout) rootView.findViewById(R.id.point369SizeRow);
        point369SizeText = (TextView) rootView.findViewById(R.id.point369SizeText);
        point369StyleRow = (RelativeLayout) rootView.findViewById(R.id.point369StyleRow);
        point369StyleText = (TextView) rootView.findViewById(R.id.point369StyleText);
        point369ColorRow = (RelativeLayout) rootView.findViewById(R.id.point369ColorRow);
        point369ColorSwatch = (TextView) rootView.findViewById(R.id.point369ColorSwatch);

        hourSizeRow = (RelativeLayout) rootView.findViewById(R.id.hourSizeRow);
        hourSizeText = (TextView) rootView.findViewById(R.id.hourSizeText);
        hourStyleRow = (RelativeLayout) rootView.findViewById(R.id.hourStyleRow);
        hourStyleText = (TextView) rootView.findViewById(R.id.hourStyleText);
        hourColorRow = (RelativeLayout) rootView.findViewById(R.id.hourColorRow);
        hourColorSwatch = (TextView) rootView.findViewById(R.id.hourColorSwatch);

        minuteSizeRow = (RelativeLayout) rootView.findViewById(R.id.minuteSizeRow);
        minuteSizeText = (TextView) rootView.findViewById(R.id.minuteSizeText);
        minuteStyleRow = (RelativeLayout) rootView.findViewById(R.id.minuteStyleRow);
        minuteStyleText = (TextView) rootView.findViewById(R.id.minuteStyleText);
        minuteColorRow = (RelativeLayout) rootView.findViewById(R.id.minuteColorRow);
        minuteColorSwatch = (TextView) rootView.findViewById(R.id.minuteColorSwatch);
        showMinuteSwitch = (SwitchView) rootView.findViewById(R.id.showMinuteSwitch);

        secondColorRow = (RelativeLayout) rootView.findViewById(R.id.secondColorRow);
        secondColorSwatch = (TextView) rootView.findViewById(R.id.secondColorSwatch);

        equationStyleRow = (RelativeLayout) rootView.findViewById(R.id.equationStyleRow);
        equationStyleText = (TextView) rootView.findViewById(R.id.equationStyleText);
        equationHourRow = (RelativeLayout) rootView.findViewById(R.id.equationHourRow);
        equationHourText = (TextView) rootView.findViewById(R.id.equationHourText);
        equationMinuteRow = (RelativeLayout) rootView.findViewById(R.id.equationMinuteRow);
        equationMinuteText = (TextView) rootView.findViewById(R.id.equationMinuteText);

        textSwitch = (SwitchView) rootView.findViewById(R.id.textSwitch);
        textOptionsLayout = (LinearLayout) rootView.findViewById(R.id.textOptionsLayout);
        textInput = (EditText) rootView.findViewById(R.id.textInput);

        fontNameText = (TextView) rootView.findViewById(R.id.fontNameText);
        fontNameRow = (LinearLayout) rootView.findViewById(R.id.fontNameRow);
        fontSizeText = (TextView) rootView.findViewById(R.id.fontSizeText);
        fontSizeRow = (LinearLayout) rootView.findViewById(R.id.fontSizeRow);
        fontColorSwatch = (TextView) rootView.findViewById(R.id.fontColorSwatch);
        fontColorRow = (LinearLayout) rootView.findViewById(R.id.fontColorRow);
        boldButton = (ImageView) rootView.findViewById(R.id.boldButton);
        italicButton = (ImageView) rootView.findViewById(R.id.italicButton);
        underlineButton = (ImageView) rootView.findViewById(R.id.underlineButton);
        alignLeftButton = (ImageView) rootView.findViewById(R.id.alignLeftButton);
        alignRightButton = (ImageView) rootView.findViewById(R.id.alignRightButton);
        alignDownButton = (ImageView) rootView.findViewById(R.id.alignDownButton);
        alignUpButton = (ImageView) rootView.findViewById(R.id.alignUpButton);
    }

    /**
     * Asks the superclass first for every slot, then replaces the answer with the model color for
     * slots 5 to 10. Any other slot keeps the superclass value. It reads editor, so it needs
     * initState to have run.
     */
    @Override
    public int getColorForSlot(int slot)
    {
        int color = super.getColorForSlot(slot);

        switch (slot)
        {
            case 5:
                color = editor.getClockModel().getIntegralPointRGB();
                break;

            case 6:
                color = editor.getClockModel().getPoint369RGB();
                break;

            case 7:
                color = editor.getClockModel().getHourPointRGB();
                break;

            case 8:
                color = editor.getClockModel().getMinutePointRGB();
                break;

            case 9:
                color = editor.getClockModel().getSecondPointRGB();
                break;

            case 10:
                color = editor.getClockModel().getFontColorRGB();
                break;
        }
        return color;
    }

    /**
     * Runs only when onCreateView inflates a new rootView, after bindViews, so the popups are
     * built once for each layout. A reused view keeps its popups and only has its selections reset
     * by initState.
     */
    @Override
    protected void showDefaultViews()
    {
        super.showDefaultViews();

        initIntegralSizePicker();
        initIntegralStylePicker();

        initPoint369SizePicker();
        initPoint369StylePicker();

        initHourSizePicker();
        initHourStylePicker();

        initMinuteSizePicker();
        initMinuteStylePicker();

        initEquationStylePicker();
        initEquationHourPicker();
        initEquationMinutePicker();

        initFontPicker();
        initFontSizePicker();

        alignLeftButton.setVisibility(View.VISIBLE);
        alignRightButton.setVisibility(View.VISIBLE);
        alignDownButton.setVisibility(View.VISIBLE);
        alignUpButton.setVisibility(View.VISIBLE);
    }

    /**
     * The superclass handles the change first. Slots 5 to 10 then go to their apply method, and
     * any other slot leaves the clock model untouched here.
     */
    @Override
    public void onColorChanged(int slot, int newColor)
    {
        super.onColorChanged(slot, newColor);

        switch (slot)
        {
            case 5:
                applyIntegralPointColor(newColor);
                break;

            case 6:
                applyPoint369Color(newColor);
                break;

            case 7:
                applyHourPointColor(newColor);
                break;

            case 8:
                applyMinutePointColor(newColor);
                break;

            case 9:
                applySecondPointColor(newColor);
                break;

            case 10:
                applyFontColor(newColor);
                break;
        }
    }

    /**
     * The layout is inflated and wired only on the first call while rootView is null; later calls
     * reuse the same view tree and listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        if(rootView == null)
        {
            // Must be set before showDefaultViews, because initFontPicker calls getDownloadedFonts
            // on it.
            fkShowApp = (FkShowApp) activity.getApplication();

            rootView = inflater.inflate(R.layout.fragment_clock_simple, container, false);

            // Order matters: views must be bound before the popups and buttons are set up, and
            // listeners are added last.
            bindViews();
            showDefaultViews();
            setupListeners();
        }
        else
        {
            // A reused rootView can still be attached to an earlier container, and Android will
            // not add a view that already has a parent, so it is detached before being returned.
            ViewGroup p = (ViewGroup) rootView.getParent();
            if(p != null)
            {
                p.removeView(rootView);
            }
        }
        // Runs on both paths, so every created or reused view is synced with the currently
        // selected clock.
        enabled = true;
        initState();

        return rootView;
    }

    /**
     * All rows and buttons share this fragment's onClick. The two switches and the text field get
     * their own listeners, each guarded by suppressEvents.
     */
    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        integralSizeRow.setOnClickListener(this);
        integralStyleRow.setOnClickListener(this);
        integralColorRow.setOnClickListener(this);
        point369SizeRow.setOnClickListener(this);
        point369StyleRow.setOnClickListener(this);
        point369ColorRow.setOnClickListener(this);
        hourSizeRow.setOnClickListener(this);
        hourStyleRow.setOnClickListener(this);
        hourColorRow.setOnClickListener(this);
        minuteSizeRow.setOnClickListener(this);
        minuteStyleRow.setOnClickListener(this);
        minuteColorRow.setOnClickListener(this);
        secondColorRow.setOnClickListener(this);
        equationStyleRow.setOnClickListener(this);
        equationHourRow.setOnClickListener(this);
        equationMinuteRow.setOnClickListener(this);
        showMinuteSwitch.setOnCheckedChangeListener(showMinuteListener);

        textSwitch.setOnCheckedChangeListener(textSwitchListener);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        alignDownButton.setOnClickListener(this);
        alignUpButton.setOnClickListener(this);
        fontNameRow.setOnClickListener(this);
        fontSizeRow.setOnClickListener(this);
        fontColorRow.setOnClickListener(this);

        // Only afterTextChanged acts. It checks that events are not suppressed, that a clock is
        // selected and that the fragment is attached before touching the model.
        textInput.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable editable) {
                if (suppressEvents)
                {
                    return;
                }
                // editor stays null until the first successful initState, so edits before that are
                // dropped.
                if (editor == null)
                {
                    return;
                }
                // Input is ignored while isAdded() returns false.
                if (isAdded() == false)
                {
                    return;
                }
                // Text is limited to 100 characters
                int maxLenth = 100;
                // Deleting the excess changes the Editable, which calls afterTextChanged again
                // with exactly 100 characters. Returning here leaves the storing to that nested
                // call. For example, pasting 120 characters deletes 20, and the nested call stores
                // the first 100, trimmed.
                if (editable.length() > maxLenth)
                {
                    editable.delete(maxLenth, editable.length());
                    return;
                }

                // The stored value is trimmed, so edits that only add or remove leading or
                // trailing spaces compare equal and cause no redraw.
                String text = editable.toString().trim();
                if (editor.getClockModel().getTextValue().equals(text))
                {
                    return;
                }

                editor.getClockModel().setTextValue(text);
                // centerText runs after the new text is stored and before the redraw with code 3.
                editor.centerText();
                editor.refresh(3);
            }
            // Neither of these callbacks does anything beyond the guard; all work happens in
            // afterTextChanged.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressEvents)
                {
                    return;
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressEvents)
                {
                    return;
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The superclass sees every click first. This switch then handles the clock-specific ids,
        // and ids it does not list fall through untouched.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.integralSizeRow :
                // All setting popups open below programView, not below the row that was tapped.
                integralSizePicker.showBelow(this.programView);
                break;

            case R.id.integralStyleRow :
                integralStylePicker.showBelow(this.programView);
                break;

            case R.id.point369SizeRow :
                point369SizePicker.showBelow(this.programView);
                break;

            case R.id.point369StyleRow :
                point369StylePicker.showBelow(this.programView);
                break;

            case R.id.hourSizeRow :
                hourSizePicker.showBelow(this.programView);
                break;

            case R.id.hourStyleRow :
                hourStylePicker.showBelow(this.programView);
                break;

            case R.id.minuteSizeRow :
                minuteSizePicker.showBelow(this.programView);
                break;

            case R.id.minuteStyleRow :
                minuteStylePicker.showBelow(this.programView);
                break;

            case R.id.equationStyleRow :
                equationStylePicker.showBelow(this.programView);
                break;

            case R.id.equationHourRow :
                equationHourPicker.showBelow(this.programView);
                break;

            case R.id.equationMinuteRow :
                equationMinutePicker.showBelow(this.programView);
                break;

            // Flips the model flag and the tint together, with red marking on. It redraws with
            // code 3 even when the caption is switched off.
            case R.id.boldButton :
                if (editor.getClockModel().getFontBold())
                {
                    editor.getClockModel().setFontBold(false);
                    boldButton.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getClockModel().setFontBold(true);
                    boldButton.setColorFilter(Color.RED);
                }
                editor.refresh(3);
                break;

            case R.id.italicButton :
                if (editor.getClockModel().getFontItalic())
                {
                    editor.getClockModel().setFontItalic(false);
                    italicButton.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getClockModel().setFontItalic(true);
                    italicButton.setColorFilter(Color.RED);
                }
                editor.refresh(3);
                break;

            case R.id.underlineButton :
                if (editor.getClockModel().getFontUnderline())
                {
                    editor.getClockModel().setFontUnderline(false);
                    underlineButton.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getClockModel().setFontUnderline(true);
                    underlineButton.setColorFilter(Color.RED);
                }
                editor.refresh(3);
                break;

            case R.id.alignLeftButton :
                // Moves are ignored unless the caption is enabled and not empty. Each tap shifts
                // by one step: left (-1, 0), right (1, 0), down (0, -1), up (0, 1). Each move then
                // redraws with code 1.
                if (editor.getClockModel().getTextSelect() == false || editor.getClockModel().getTextValue().equals(""))
                {
                    break;
                }
                editor.moveText(-1, 0);
                editor.refresh(1);
                break;

            case R.id.alignRightButton :
                if (editor.getClockModel().getTextSelect() == false || editor.getClockModel().getTextValue().equals(""))
                {
                    break;
                }
                editor.moveText(1, 0);
                editor.refresh(1);
                break;

            case R.id.alignDownButton :
                if (editor.getClockModel().getTextSelect() == false || editor.getClockModel().getTextValue().equals(""))
                {
                    break;
                }
                editor.moveText(0, -1);
                editor.refresh(1);
                break;

            case R.id.alignUpButton :
                if (editor.getClockModel().getTextSelect() == false || editor.getClockModel().getTextValue().equals(""))
                {
                    break;
                }
                editor.moveText(0, 1);
                editor.refresh(1);
                break;

            case R.id.fontNameRow :
                // The font menus are anchored on their own value text rather than on programView.
                fontPicker.showBelow(fontNameText);
                break;

            case R.id.fontSizeRow :
                fontSizePicker.showBelow(fontSizeText);
                break;

            case R.id.integralColorRow :
                // enableGray is true only when the model's gray level is nonzero, and it is passed
                // as both the fourth and fifth flags. The first argument is the slot that comes
                // back through getColorForSlot and onColorChanged, 5 for this row.
                boolean enableGray = false;
                int grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                showColorPicker(5, false, false, enableGray, enableGray, false);
                break;

            case R.id.point369ColorRow :
                // A variable declared in one case stays in scope for the later cases of the same
                // switch but is not initialised there, so each color row assigns enableGray and
                // grayLevel again before use. This row opens slot 6.
                enableGray = false;
                grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                showColorPicker(6, false, false, enableGray, enableGray, false);
                break;

            case R.id.hourColorRow :
                enableGray = false;
                grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                // Slot 7, read back by getColorForSlot and applied by applyHourPointColor.
                showColorPicker(7, false, false, enableGray, enableGray, false);
                break;

            case R.id.minuteColorRow :
                enableGray = false;
                grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                // Slot 8, routed to applyMinutePointColor.
                showColorPicker(8, false, false, enableGray, enableGray, false);
                break;

            case R.id.secondColorRow :
                enableGray = false;
                grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                // Slot 9, routed to applySecondPointColor.
                showColorPicker(9, false, false, enableGray, enableGray, false);
                break;

            case R.id.fontColorRow :
                enableGray = false;
                grayLevel = editor.getClockModel().getGrayLevel();
                if(grayLevel != 0)
                {
                    enableGray = true;
                }
                // Slot 10, routed to applyFontColor.
                showColorPicker(10, false, false, enableGray, enableGray, false);
                break;
        }
    }

    /**
     * Syncs every control with the selected clock. It returns early when onCreateView has not yet
     * enabled the fragment or when the selected partition's type is not 6, and in both cases
     * editor keeps its previous value. suppressEvents stays true across all the setText,
     * setChecked and selectItem calls below, so the listeners neither write back nor redraw.
     */
    @Override
    public void initState()
    {
        if(!enabled)
        {
            return;
        }

        if(controller.getSelected().getPartitionModel().getPartitionType() != 6)
        {
            return;
        }
        // Raised only after both early returns, so those returns never leave events suppressed.
        suppressEvents = true;

        super.initState();

        // The cast depends on the partition type check above.
        editor = (ClockFaceView) controller.getSelected();

        byte newSize = editor.getClockModel().getIntegralPointSize();
        integralSizeText.setText("" + newSize);
        // The stored size is used directly as the item index, which matches because item n is
        // labelled n.
        integralSizePicker.selectItem(newSize);

        boolean isRound = editor.getClockModel().getIntegralPointStyle();
        // true is round at index 0 and false is square at index 1, the same mapping
        // integralStyleListener uses.
        if(isRound)
        {
            integralStyleText.setText(getString(R.string.clock_integral_round));
            integralStylePicker.selectItem(0);
        }
        else
        {
            integralStyleText.setText(getString(R.string.clock_integral_square));
            integralStylePicker.selectItem(1);
        }

        int color = editor.getClockModel().getIntegralPointRGB();
        integralColorSwatch.setBackgroundColor(color);

        newSize = editor.getClockModel().getPoint369Size();
        point369SizeText.setText("" + newSize);
        point369SizePicker.selectItem(newSize);

        isRound = editor.getClockModel().getPoint369Style();
        // Uses the integral round/square strings, as initPoint369StylePicker does.
        if(isRound)
        {
            point369StyleText.setText(getString(R.string.clock_integral_round));
            point369StylePicker.selectItem(0);
        }
        else
        {
            point369StyleText.setText(getString(R.string.clock_integral_square));
            point369StylePicker.selectItem(1);
        }

        color = editor.getClockModel().getPoint369RGB();
        point369ColorSwatch.setBackgroundColor(color);

        newSize = editor.getClockModel().getHourPointSize();
        hourSizeText.setText("" + newSize);
        hourSizePicker.selectItem(newSize);

        isRound = editor.getClockModel().getHourPointStyle();
        // Uses the clock_style strings, which must match those used in initHourStylePicker.
        if(isRound)
        {
            hourStyleText.setText(getString(R.string.clock_style_round));
            hourStylePicker.selectItem(0);
        }
        else
        {
            hourStyleText.setText(getString(R.string.clock_style_square));
            hourStylePicker.selectItem(1);
        }

        color = editor.getClockModel().getHourPointRGB();
        hourColorSwatch.setBackgroundColor(color);

        newSize = editor.getClockModel().getMinutePointSize();
        minuteSizeText.setText("" + newSize);
        minuteSizePicker.selectItem(newSize);

        isRound = editor.getClockModel().getMinutePointStyle();
        if(isRound)
        {
            minuteStyleText.setText(getString(R.string.clock_style_round));
            minuteStylePicker.selectItem(0);
        }
        else
        {
            minuteStyleText.setText(getString(R.string.clock_style_square));
            minuteStylePicker.selectItem(1);
        }

        color = editor.getClockModel().getMinutePointRGB();
        minuteColorSwatch.setBackgroundColor(color);

        boolean show = editor.getClockModel().getShowMinutePoint();
        // setChecked fires showMinuteListener, which returns because events are suppressed.
        showMinuteSwitch.setChecked(show);

        color = editor.getClockModel().getSecondPointRGB();
        secondColorSwatch.setBackgroundColor(color);

        boolean is24Hours = editor.getClockModel().getEquationSelect();
        // true shows the ahead text and selects index 0; false shows behind at index 1.
        if(is24Hours)
        {
            equationStyleText.setText(getString(R.string.clock_offset_ahead));
            equationStylePicker.selectItem(0);
        }
        else
        {
            equationStyleText.setText(getString(R.string.clock_offset_behind));
            equationStylePicker.selectItem(1);
        }

        newSize = editor.getClockModel().getEquationHour();
        equationHourText.setText("" + (int) newSize);
        // The offset hour is used as the index, valid because position equals hour for 0 to 23.
        equationHourPicker.selectItem(newSize);

        newSize = editor.getClockModel().getEquationMinute();
        equationMinuteText.setText("" + (int) newSize);
        // Same index rule for minutes, 0 to 59.
        equationMinutePicker.selectItem(newSize);

        boolean select = editor.getClockModel().getTextSelect();
        textSwitch.setChecked(select);

        // Visibility is set here directly because the switch listener is suppressed during this
        // sync.
        if(select)
        {
            textOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            textOptionsLayout.setVisibility(View.GONE);
        }

        // setText fires the TextWatcher, which returns because events are suppressed, so the model
        // text is not re-trimmed or re-centred here.
        textInput.setText(editor.getClockModel().getTextValue());

        // The font name and typeface come from editor.getFontModel(), not from the model's font
        // ID, and the typeface is applied again on every sync.
        fontNameText.setText(editor.getFontModel().getFontName());
        editor.setTypeface(fkShowApp.getTypeface(activity, editor.getFontModel()));

        fontSizeText.setText("" + editor.getClockModel().getFontSize());
        fontColorSwatch.setBackgroundColor(editor.getClockModel().getFontColorRGB());

        boolean bold = editor.getClockModel().getFontBold();
        // The tints mirror the model flags using the same colors onClick uses: red for on, white
        // for off.
        if (bold)
        {
            boldButton.setColorFilter(Color.RED);
        }
        else
        {
            boldButton.setColorFilter(Color.WHITE);
        }

        boolean italic = editor.getClockModel().getFontItalic();
        if (italic)
        {
            italicButton.setColorFilter(Color.RED);
        }
        else
        {
            italicButton.setColorFilter(Color.WHITE);
        }

        boolean underline = editor.getClockModel().getFontUnderline();
        if (underline)
        {
            underlineButton.setColorFilter(Color.RED);
        }
        else
        {
            underlineButton.setColorFilter(Color.WHITE);
        }

        // Cleared only here, after every control has been set, so user input from this point
        // reaches the listeners again.
        suppressEvents = false;
    }
}
