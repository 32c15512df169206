/*
 * Lets the user edit the date and time partition currently selected in the program: the date, time
 * and week sections, a time offset ("equation"), and a text caption with font settings.
 * onCreateView inflates the layout once, then runs bindAllViews, initHooks and
 * registerAllListeners in that order. Every call to onCreateView ends in refreshAll, which copies
 * the partition's DateModel into the widgets. User edits travel back the other way: switch, popup,
 * watcher and click handlers write into presenter.getDateModel() and set changeType. The shared
 * suppressUpdates flag stops refreshAll's own widget changes from being written back as edits.
 */
package com.fk189.fkshow.view.activity;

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
import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;
import app.display.DatePartition;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import app.util.LocaleHelper;

import java.util.Iterator;
import java.util.List;

/**
 * This fragment is also the ColorPickListener for its own color pickers. onClick opens a picker
 * with a type code, the picker asks getColorForIndex for the starting color, and the chosen color
 * comes back through onColorChanged. Codes 11, 12, 13 and 14 select the date, time, week and font
 * colors.
 */
public class ProgramTextPropertyFragment extends ProgramPropertyFragment
    implements ColorPickListener {

  /**
   * This switch shows the opposite of the model's single-select flag: it is checked when
   * getSingleSelect is false. Both singleSelectListener and refreshAll invert the value, so they
   * have to stay in step.
   */
  private SwitchView singleSelectSwitch;

  private SwitchView dateSelectSwitch;
  private LinearLayout dateOptionsLayout;
  private RelativeLayout dateFormatLayout;
  private TextView dateFormatText;
  /**
   * Each popup is built once in initHooks and reused afterwards; refreshAll only reselects items
   * in it. All popups must therefore exist before the first refresh.
   */
  SelectPopup dateFormatPopup = null;

  private RelativeLayout dateColorLayout;
  private TextView dateColorView;

  private SwitchView yearFlagSwitch;
  private SwitchView monthFlagSwitch;
  private SwitchView dayFlagSwitch;

  private SwitchView timeSelectSwitch;
  private LinearLayout timeOptionsLayout;
  private RelativeLayout timeFormatLayout;
  private TextView timeFormatText;
  SelectPopup timeFormatPopup = null;

  private RelativeLayout timeColorLayout;
  private TextView timeColorView;

  private SwitchView hourFlagSwitch;
  private SwitchView minuteFlagSwitch;
  private SwitchView secondFlagSwitch;

  private SwitchView doubleFlickerSwitch;
  private RelativeLayout doubleFlickerLayout;

  private SwitchView weekSelectSwitch;
  private LinearLayout weekOptionsLayout;
  private RelativeLayout weekFormatLayout;
  private TextView weekFormatText;
  SelectPopup weekFormatPopup = null;

  private RelativeLayout weekColorLayout;
  private TextView weekColorView;

  private RelativeLayout equationLayout;
  private TextView equationText;
  SelectPopup equationPopup = null;

  private RelativeLayout equationHourLayout;
  private TextView equationHourText;
  SelectPopup equationHourPopup = null;

  private RelativeLayout equationMinuteLayout;
  private TextView equationMinuteText;
  SelectPopup equationMinutePopup = null;

  private SwitchView textSelectSwitch;
  private LinearLayout textOptionsLayout;
  private EditText textValueEdit;

  private RelativeLayout fontColorLayout;
  private TextView fontColorView;

  private TextView fontNameText;
  private LinearLayout fontNameLayout;
  MenuPopup fontNamePicker = null;
  private TextView fontSizeText;
  private LinearLayout fontSizeLayout;
  MenuPopup fontSizePicker = null;
  private ImageView boldIcon;
  private ImageView italicIcon;
  private ImageView underlineIcon;
  /**
   * Holds the downloaded fonts in the same order as the fontNamePicker items, so a picked item's
   * id can be used directly as an index into this list.
   */
  private List fontList;

  /**
   * Reassigned from the controller's selection on every refreshAll. Listeners reach the model
   * through it, and the text watcher checks it for null before use.
   */
  private DatePartition presenter;
  /**
   * Set in onCreateView before initHooks, because createFontNamePicker reads the downloaded fonts
   * from it.
   */
  FkShowApp fkShowApp = null;

  /**
   * Every listener returns at once while suppressUpdates is set, so the setChecked and setText
   * calls inside refreshAll neither change the model nor touch changeType. Here a checked switch
   * stores single-select as false, and an unchecked one stores true.
   */
  private SwitchView.CheckedChangeListener singleSelectListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      if (isChecked) {
        presenter.getDateModel().setSingleSelect(false);
      }
      else {
        presenter.getDateModel().setSingleSelect(true);
      }
      changeType = 1;
    }
  };

  /**
   * Shows or hides the date options together with the switch. Turning it on sets changeType to 19;
   * turning it off sets 1.
   */
  private SwitchView.CheckedChangeListener dateSelectListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      if (isChecked) {
        dateOptionsLayout.setVisibility(View.VISIBLE);
        presenter.getDateModel().setDateSelect(true);
        changeType = 19;
      }
      else {
        dateOptionsLayout.setVisibility(View.GONE);
        presenter.getDateModel().setDateSelect(false);
        changeType = 1;
      }
      // Runs after the switch has already changed state, so the lock reads the new checked states.
      // For example, turning date off while week is already off disables the time switch, leaving
      // time as the only section that can stay on.
      refreshDateSwitches();
    }
  };

  /**
   * Picking the current index again returns before the label is rewritten. The stored format
   * string comes from a different resource family than the label: picking id 3 stores index 3 and
   * loads "program_property_date_date_format_item4", because the resource names count from one.
   */
  private SelectPopup.OnItemPickListener dateFormatListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      if(presenter.getDateModel().getDateFormatIndex() == id) return;

      dateFormatText.setText(item.text);
      presenter.getDateModel().setDateFormatIndex((byte) id);

      // This lookup needs a format_item resource for each of the ten display items that
      // createDateFormatPopup adds, numbered the same way.
      int resourceId = activity.getResources().getIdentifier("program_property_date_date_format_item" + (id+1), "string", activity.getPackageName());
      presenter.setDateFormat(activity.getString(resourceId));
      changeType = 19;
    }
  };

  /**
   * After storing the flag, refreshDateFlagSwitches locks whichever of year, month and day is left
   * as the only one checked. The month and day listeners below follow the same pattern.
   */
  private SwitchView.CheckedChangeListener yearFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setYearFlag(isChecked);
      changeType = 19;
      refreshDateFlagSwitches();
    }
  };

  private SwitchView.CheckedChangeListener monthFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setMonthFlag(isChecked);
      changeType = 19;
      refreshDateFlagSwitches();
    }
  };

  private SwitchView.CheckedChangeListener dayFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setDayFlag(isChecked);
      changeType = 19;
      refreshDateFlagSwitches();
    }
  };

  /**
   * Same shape as dateSelectListener, but for the time options. It sets changeType to 19 when
   * turned on and 1 when turned off, then re-runs the shared date, time and week lock.
   */
  private SwitchView.CheckedChangeListener timeSelectListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      if (isChecked) {
        timeOptionsLayout.setVisibility(View.VISIBLE);
        presenter.getDateModel().setTimeSelect(true);
        changeType = 19;
      }
      else {
        timeOptionsLayout.setVisibility(View.GONE);
        presenter.getDateModel().setTimeSelect(false);
        changeType = 1;
      }
      refreshDateSwitches();
    }
  };

  /**
   * Unlike the date listener, this one writes the label before checking whether the index changed.
   * Index 0 hides the double flicker row and any other index shows it, which is the same rule
   * refreshAll applies. The format string is looked up as item (id+1), so id 0 reads
   * "program_property_date_time_format_item1".
   */
  private SelectPopup.OnItemPickListener timeFormatListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      timeFormatText.setText(item.text);

      if(presenter.getDateModel().getTimeFormatIndex() == id) return;
      presenter.getDateModel().setTimeFormatIndex((byte) id);
      if(id == 0) {
        doubleFlickerLayout.setVisibility(View.GONE);
      }
      else {
        doubleFlickerLayout.setVisibility(View.VISIBLE);
      }

      int resourceId = activity.getResources().getIdentifier("program_property_date_time_format_item" + (id+1), "string", activity.getPackageName());
      presenter.setTimeFormat(activity.getString(resourceId));
      changeType = 19;
    }
  };

  /**
   * Stores the flag, then refreshTimeSwitches locks whichever of hour, minute and second is left
   * as the only one checked. The minute and second listeners below do the same.
   */
  private SwitchView.CheckedChangeListener hourFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setHourFlag(isChecked);
      changeType = 19;
      refreshTimeSwitches();
    }
  };

  private SwitchView.CheckedChangeListener minuteFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setMinuteFlag(isChecked);
      changeType = 19;
      refreshTimeSwitches();
    }
  };

  private SwitchView.CheckedChangeListener secondFlagListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setSecondFlag(isChecked);
      changeType = 19;
      refreshTimeSwitches();
    }
  };

  /**
   * This switch is only visible when the time format index is not 0. Any toggle sets changeType to
   * 1.
   */
  private SwitchView.CheckedChangeListener doubleFlickerListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      presenter.getDateModel().setDoubleFlickerFlag(isChecked);
      changeType = 1;
    }
  };

  /**
   * Mirrors dateSelectListener for the week section, with the same changeType values of 19 when on
   * and 1 when off, and the same lock refresh.
   */
  private SwitchView.CheckedChangeListener weekSelectListener = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      if (isChecked) {
        weekOptionsLayout.setVisibility(View.VISIBLE);
        presenter.getDateModel().setWeekSelect(true);
        changeType = 19;
      }
      else {
        weekOptionsLayout.setVisibility(View.GONE);
        presenter.getDateModel().setWeekSelect(false);
        changeType = 1;
      }
      refreshDateSwitches();
    }
  };

  /**
   * There are three week items, so ids 0 to 2 map to resources item1 to item3. For example, id 2
   * loads "program_property_date_week_format_item3".
   */
  private SelectPopup.OnItemPickListener weekFormatListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      weekFormatText.setText(item.text);

      if(presenter.getDateModel().getWeekFormatIndex() == id) return;
      presenter.getDateModel().setWeekFormatIndex((byte) id);
      int resourceId = activity.getResources().getIdentifier("program_property_date_week_format_item" + (id+1), "string", activity.getPackageName());
      presenter.setWeekFormat(activity.getString(resourceId));
      changeType = 19;
    }
  };

  /**
   * Reached from onColorChanged with code 13. A color equal to the stored RGB returns early, so
   * picking the same color again leaves both the swatch and changeType as they were.
   */
  private void applyWeekColor(int color) {
    if (suppressUpdates) return;
    if(presenter.getDateModel().getWeekRGB() == color) return;
    weekColorView.setBackgroundColor(color);
    presenter.getDateModel().setWeekRGB(color);
    changeType = 19;
  }

  /**
   * createEquationPopup adds the add entry first and the subtract entry second, so only id 0 sets
   * equationSelect to true. There is no unchanged check, so every pick sets changeType to 1.
   */
  private SelectPopup.OnItemPickListener equationListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      equationText.setText(item.text.toString());
      if(id == 0) {
        presenter.getDateModel().setEquationSelect(true);
      }
      else {
        presenter.getDateModel().setEquationSelect(false);
      }
      changeType = 1;
    }
  };

  /**
   * The hour popup lists 0 to 23 in order, so the item id is also the hour value and is stored
   * directly as a byte. For example, picking "7" has id 7 and stores 7.
   */
  private SelectPopup.OnItemPickListener equationHourListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      if(presenter.getDateModel().getEquationHour() == id) return;
      equationHourText.setText(item.text.toString());
      presenter.getDateModel().setEquationHour((byte) id);
      changeType = 1;
    }
  };

  /**
   * The minute popup lists 0 to 59 in order, so the id equals the minute. Re-picking the stored
   * minute returns before the label or changeType change.
   */
  private SelectPopup.OnItemPickListener equationMinuteListener = new SelectPopup.OnItemPickListener() {
    @Override
    public void onItemPick(ListItem item, int id) {
      if (suppressUpdates) return;

      if(presenter.getDateModel().getEquationMinute() == id) return;
      equationMinuteText.setText(item.text.toString());
      presenter.getDateModel().setEquationMinute((byte) id);
      changeType = 1;
    }
  };

  /**
   * Adds ten items, from display_item1 to display_item10, with none preselected; refreshAll
   * selects the stored index later. Item i sits at id i-1, which is why the listener looks up
   * format_item(id+1).
   */
  private void createDateFormatPopup() {
    dateFormatPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_date_date_format_caption));
    dateFormatPopup.setListener(dateFormatListener);
    for(int i=1; i<=10; i++) {
      int resourceId = getResources().getIdentifier("program_property_date_date_format_display_item" + i, "string", activity.getPackageName());
      dateFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
    }
  }

  /**
   * defaultFormat counts from one. A CN locale preselects item 1 (id 0) and any other country
   * preselects item 2 (id 1), which matches the index 1 that applyDefaultFormats writes outside
   * CN.
   */
  private void createWeekFormatPopup() {
    weekFormatPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_date_week_format_caption));
    weekFormatPopup.setListener(weekFormatListener);
    int defaultFormat = 0;
    if(LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
      defaultFormat = 1;
    }
    else {
      defaultFormat = 2;
    }

    for(int i=1; i<=3; i++) {
      int resourceId = getResources().getIdentifier("program_property_date_week_format_display_item" + i, "string", activity.getPackageName());
      if(i==defaultFormat) {
        weekFormatPopup.addItem(new ListItem(activity, getString(resourceId), true));
      }
      else {
        weekFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
      }
    }
  }

  /**
   * Follows the same locale rule as the week popup, over six items instead of three. refreshAll
   * later overrides the preselection with the stored index.
   */
  private void createTimeFormatPopup() {
    timeFormatPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_date_time_format_caption));
    timeFormatPopup.setListener(timeFormatListener);

    int defaultFormat = 0;
    if(LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
      defaultFormat = 1;
    }
    else {
      defaultFormat = 2;
    }

    for(int i=1; i<=6; i++) {
      int resourceId = getResources().getIdentifier("program_property_date_time_format_display_item" + i, "string", activity.getPackageName());
      if(i==defaultFormat) {
        timeFormatPopup.addItem(new ListItem(activity, getString(resourceId), true));
      }
      else {
        timeFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
      }
    }
  }

  /**
   * The order in which the two items are added fixes their ids: add is 0 and subtract is 1.
   * equationListener and refreshAll both depend on this order.
   */
  private void createEquationPopup() {
    equationPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_equation_caption));
    equationPopup.setListener(equationListener);
    equationPopup.addItem(new ListItem(activity, activity.getString(R.string.program_property_equation_add), true));
    equationPopup.addItem(new ListItem(activity, activity.getString(R.string.program_property_equation_sub), false));
  }

  /**
   * The title joins the equation caption and the hour description with " - ". It then adds 24
   * items, "0" to "23", with "0" preselected.
   */
  private void createEquationHourPopup() {
    equationHourPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_equation_caption) + " - " + activity.getString(R.string.program_property_equation_description_hour));
    equationHourPopup.setListener(equationHourListener);
    for(int i=0; i<=23; i++) {
      if(i == 0) {
        equationHourPopup.addItem(new ListItem(activity, "" + i, true));
      }
      else {
        equationHourPopup.addItem(new ListItem(activity, "" + i, false));
      }
    }
  }

  /**
   * Adds 60 items, "0" to "59", so that each item's id equals its minute value.
   */
  private void createEquationMinutePopup() {
    equationMinutePopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_equation_caption) + " - " + activity.getString(R.string.program_property_equation_description_minute));
    equationMinutePopup.setListener(equationMinuteListener);
    for(int i=0; i<=59; i++) {
      if(i == 0) {
        equationMinutePopup.addItem(new ListItem(activity, "" + i, true));
      }
      else {
        equationMinutePopup.addItem(new ListItem(activity, "" + i, false));
      }
    }
  }

  /**
   * Called only from refreshAll, and only while the partition reports isReady. Under a CN locale
   * it leaves the stored indices as they are and loads the item1 format strings. Elsewhere it sets
   * all three indices to 1 and loads item2, so the index and resource stay in step (index n pairs
   * with item n+1).
   */
  private void applyDefaultFormats() {
    String dateFormatName = "";
    String timeFormatName = "";
    String weekFormatName = "";
    if(LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
      dateFormatName = "program_property_date_date_format_item1";
      timeFormatName = "program_property_date_time_format_item1";
      weekFormatName = "program_property_date_week_format_item1";
    }
    else {
      presenter.getDateModel().setDateFormatIndex((byte) 1);
      presenter.getDateModel().setTimeFormatIndex((byte) 1);
      presenter.getDateModel().setWeekFormatIndex((byte) 1);

      dateFormatName = "program_property_date_date_format_item2";
      timeFormatName = "program_property_date_time_format_item2";
      weekFormatName = "program_property_date_week_format_item2";
    }

    int resourceId = activity.getResources().getIdentifier(dateFormatName, "string", activity.getPackageName());
    presenter.setDateFormat(activity.getString(resourceId));

    resourceId = activity.getResources().getIdentifier(timeFormatName, "string", activity.getPackageName());
    presenter.setTimeFormat(activity.getString(resourceId));

    resourceId = activity.getResources().getIdentifier(weekFormatName, "string", activity.getPackageName());
    presenter.setWeekFormat(activity.getString(resourceId));
  }

  /**
   * Reached with code 11. It updates the swatch and the model only when the color differs from the
   * stored date RGB.
   */
  private void applyDateColor(int color) {
    if (suppressUpdates) return;
    if(presenter.getDateModel().getDateRGB() == color) return;
    dateColorView.setBackgroundColor(color);
    presenter.getDateModel().setDateRGB(color);
    changeType = 19;
  }

  /**
   * Reached with code 12. Unlike the other color handlers, it repaints the swatch before the
   * unchanged check, so the swatch is set even when the stored RGB already matches. Only a
   * different color updates the model and changeType.
   */
  private void applyTimeColor(int color) {
    if (suppressUpdates) return;
    timeColorView.setBackgroundColor(color);
    if(presenter.getDateModel().getTimeRGB() == color) return;
    presenter.getDateModel().setTimeRGB(color);
    changeType = 19;
  }

  // Keeps the last checked one of the date, time and week switches from being turned off.
  private void refreshDateSwitches() {
    dateSelectSwitch.setEnabled(true);
    timeSelectSwitch.setEnabled(true);
    weekSelectSwitch.setEnabled(true);

    // All three switches are first re-enabled, then at most one branch disables a switch. With
    // date and time both off, only week can be on, so week is disabled. With two or three sections
    // on, no branch matches and all stay enabled.
    if((dateSelectSwitch.isChecked() == false) && (timeSelectSwitch.isChecked() == false)) {
      weekSelectSwitch.setEnabled(false);
    }
    else if((dateSelectSwitch.isChecked() == false) && (weekSelectSwitch.isChecked() == false)) {
      timeSelectSwitch.setEnabled(false);
    }
    else if((timeSelectSwitch.isChecked() == false) && (weekSelectSwitch.isChecked() == false)) {
      dateSelectSwitch.setEnabled(false);
    }
  }

  // Keeps the last checked one of the year, month and day switches from being turned off.
  private void refreshDateFlagSwitches() {
    yearFlagSwitch.setEnabled(true);
    monthFlagSwitch.setEnabled(true);
    dayFlagSwitch.setEnabled(true);

    // For example, if only day is checked, year and month are both off, so the first branch
    // disables day and it cannot be turned off.
    if((yearFlagSwitch.isChecked() == false) && (monthFlagSwitch.isChecked() == false)) {
      dayFlagSwitch.setEnabled(false);
    }
    else if((yearFlagSwitch.isChecked() == false) && (dayFlagSwitch.isChecked() == false)) {
      monthFlagSwitch.setEnabled(false);
    }
    else if((monthFlagSwitch.isChecked() == false) && (dayFlagSwitch.isChecked() == false)) {
      yearFlagSwitch.setEnabled(false);
    }
  }

  // Keeps the last checked one of the hour, minute and second switches from being turned off.
  private void refreshTimeSwitches() {
    hourFlagSwitch.setEnabled(true);
    minuteFlagSwitch.setEnabled(true);
    secondFlagSwitch.setEnabled(true);

    // For example, if only minute is checked, the second branch applies and disables the minute
    // switch.
    if((hourFlagSwitch.isChecked() == false) && (minuteFlagSwitch.isChecked() == false)) {
      secondFlagSwitch.setEnabled(false);
    }
    else if((hourFlagSwitch.isChecked() == false) && (secondFlagSwitch.isChecked() == false)) {
      minuteFlagSwitch.setEnabled(false);
    }
    else if((minuteFlagSwitch.isChecked() == false) && (secondFlagSwitch.isChecked() == false)) {
      hourFlagSwitch.setEnabled(false);
    }
  }

  /**
   * Unlike the date, time and week switches, this one sets changeType to 19 in both directions and
   * takes no part in any lock.
   */
  private SwitchView.CheckedChangeListener textSelectListener  = new SwitchView.CheckedChangeListener() {
    @Override
    public void onCheckedChanged(boolean isChecked) {
      if (suppressUpdates) return;

      if(isChecked) {
        textOptionsLayout.setVisibility(View.VISIBLE);
        presenter.getDateModel().setTextSelect(true);
      }
      else {
        textOptionsLayout.setVisibility(View.GONE);
        presenter.getDateModel().setTextSelect(false);
      }
      changeType = 19;
    }
  };

  /**
   * Adds one item per downloaded font, in the list's iteration order. fontNameListener relies on
   * that order to map a picked id back to its FontModel in fontList.
   */
  private void createFontNamePicker() {
    fontNamePicker = new MenuPopup(activity);
    fontNamePicker.setListener(fontNameListener);

    fontList  = fkShowApp.getDownloadedFonts();

    FontModel fontModel = null;
    Iterator it = fontList.iterator();
    while(it.hasNext()) {
      fontModel = (FontModel) it.next();
      fontNamePicker.addItem(new ListItem(activity, fontModel.getFontName()));
    }
  }


  /**
   * Reached with code 14. A color equal to the stored font RGB leaves the swatch, the model and
   * changeType unchanged.
   */
  private void applyFontColor(int color){
    if (suppressUpdates) return;
    if(presenter.getDateModel().getFontColorRGB() == color) return;
    fontColorView.setBackgroundColor(color);
    presenter.getDateModel().setFontColorRGB(color);
    changeType = 19;
  }

  /**
   * Finds the FontModel by the picked id and returns if its font ID matches the stored one.
   * Otherwise it stores the ID, gives the FontModel to the partition, and has FkShowApp load its
   * Typeface for drawing.
   */
  private MenuPopup.OnMenuItemClickListener fontNameListener = new MenuPopup.OnMenuItemClickListener() {
    @Override
    public void onMenuItemClick(ListItem item, int id) {
      if (suppressUpdates) return;

      fontNameText.setText(item.text);

      FontModel fontModel = (FontModel) fontList.get(id);
      if(presenter.getDateModel().getFontID().equals(fontModel.getFontID())) return;

      presenter.getDateModel().setFontID(fontModel.getFontID());
      presenter.setFontModel(fontModel);

      presenter.setTypeface(fkShowApp.getTypeface(activity, fontModel));

      changeType = 19;
    }
  };

  /**
   * Adds 296 items for sizes 5 to 300, so item id 0 is size 5. This offset is why fontSizeListener
   * parses the item's text instead of using its id.
   */
  private void createFontSizePicker() {
    fontSizePicker = new MenuPopup(activity);
    fontSizePicker.setListener(fontSizeListener);

    for(int i=5; i<=300; i++) {
      fontSizePicker.addItem(new ListItem(activity, "" + i));
    }
  }

  private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
    @Override
    public void onMenuItemClick(ListItem item, int id) {
      if (suppressUpdates) return;

      fontSizeText.setText(item.text);

      // For example, picking "24" parses to 24. If the stored size is already 24, only the label
      // is rewritten and changeType stays as it was.
      int fontSize = Integer.parseInt(item.text.toString());
      if(presenter.getDateModel().getFontSize() == fontSize) return;
      presenter.getDateModel().setFontSize(fontSize);

      changeType = 19;
    }
  };

  /**
   * Runs once per inflated rootView, after bindAllViews. It builds every popup and picker that
   * onClick, the listeners and refreshAll later use.
   */
  @Override
  protected void initHooks()
  {
    super.initHooks();

    hideTabLayout();

    createDateFormatPopup();
    createTimeFormatPopup();
    createWeekFormatPopup();
    createEquationPopup();
    createEquationHourPopup();
    createEquationMinutePopup();
    createFontNamePicker();
    createFontSizePicker();
  }

  /**
   * Layout rows and the bold, italic and underline icons all send their clicks to this fragment's
   * onClick. Each switch gets its own listener object instead.
   */
  @Override
  protected void registerAllListeners()
  {
    super.registerAllListeners();

    singleSelectSwitch.setOnCheckedChangeListener(singleSelectListener);

    dateSelectSwitch.setOnCheckedChangeListener(dateSelectListener);
    dateFormatLayout.setOnClickListener(this);
    dateColorLayout.setOnClickListener(this);
    yearFlagSwitch.setOnCheckedChangeListener(yearFlagListener);
    monthFlagSwitch.setOnCheckedChangeListener(monthFlagListener);
    dayFlagSwitch.setOnCheckedChangeListener(dayFlagListener);

    timeSelectSwitch.setOnCheckedChangeListener(timeSelectListener);
    timeFormatLayout.setOnClickListener(this);
    timeColorLayout.setOnClickListener(this);
    hourFlagSwitch.setOnCheckedChangeListener(hourFlagListener);
    minuteFlagSwitch.setOnCheckedChangeListener(minuteFlagListener);
    secondFlagSwitch.setOnCheckedChangeListener(secondFlagListener);
    doubleFlickerSwitch.setOnCheckedChangeListener(doubleFlickerListener);

    weekSelectSwitch.setOnCheckedChangeListener(weekSelectListener);
    weekFormatLayout.setOnClickListener(this);
    weekColorLayout.setOnClickListener(this);

    equationLayout.setOnClickListener(this);
    equationHourLayout.setOnClickListener(this);
    equationMinuteLayout.setOnClickListener(this);

    textSelectSwitch.setOnCheckedChangeListener(textSelectListener);
    fontColorLayout.setOnClickListener(this);
    boldIcon.setOnClickListener(this);
    italicIcon.setOnClickListener(this);
    underlineIcon.setOnClickListener(this);
    fontNameLayout.setOnClickListener(this);
    fontSizeLayout.setOnClickListener(this);

    // Only afterTextChanged does any work; the other two callbacks return whether or not updates
    // are suppressed.
    textValueEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(suppressUpdates) return;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(suppressUpdates) return;
      }

      @Override
      public void afterTextChanged(Editable s) {
        if(suppressUpdates || presenter == null) return;
        // Skips the edit while the fragment is not attached to its activity.
        if(isAdded() == false) return;

        // Text longer than 100 characters is cut back, and this call returns. Changing the
        // Editable here triggers afterTextChanged again with the shortened text, and that nested
        // call stores it. For example, pasting 120 characters keeps the first 100.
        if(s.length() > 100) {
          s.delete(100, s.length());
          return;
        }

        // An edit that leaves the text equal to the stored value does not touch changeType.
        if(presenter.getDateModel().getTextValue().equals(s.toString())) return;

        presenter.getDateModel().setTextValue(s.toString());
        changeType = 19;
      }
    });
  }

  /**
   * Looks up every widget inside rootView. It must run before initHooks and registerAllListeners,
   * because both use these fields.
   */
  @Override
  protected void bindAllViews()
  {
    super.bindAllViews();

    singleSelectSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_single_switch);

    dateSelectSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_date_select_switch);
    dateOptionsLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_date_options_layout);
    dateFormatLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_date_format_layout);
    dateFormatText = (TextView) rootView.findViewById(R.id.program_property_date_date_format_text);
    dateColorLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_date_color_layout);
    dateColorView = (TextView) rootView.findViewById(R.id.program_property_date_date_color_view);
    yearFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_date_year_switch);
    monthFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_date_month_switch);
    dayFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_date_day_switch);

    timeSelectSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_time_select_switch);
    timeOptionsLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_time_options_layout);
    timeFormatLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_time_format_layout);
    timeFormatText = (TextView) rootView.findViewById(R.id.program_property_date_time_format_text);
    timeColorLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_time_color_layout);
    timeColorView = (TextView) rootView.findViewById(R.id.program_property_date_time_color_view);
    hourFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_time_hour_switch);
    minuteFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_time_minute_switch);
    secondFlagSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_time_second_switch);
    doubleFlickerSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_time_double_flicker_switch);
    doubleFlickerLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_time_double_flicker_layout);

    weekSelectSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_week_select_switch);
    weekOptionsLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_week_options_layout);
    weekFormatLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_week_format_layout);
    weekFormatText = (TextView) rootView.findViewById(R.id.program_property_date_week_format_text);
    weekColorLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_week_color_layout);
    weekColorView = (TextView) rootView.findViewById(R.id.program_property_date_week_color_view);

    equationLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_equation_layout);
    equationText = (TextView) rootView.findViewById(R.id.program_property_date_equation_text);
    equationHourLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_equation_hour_layout);
    equationHourText = (TextView) rootView.findViewById(R.id.program_property_date_equation_hour_text);
    equationMinuteLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_equation_minute_layout);
    equationMinuteText = (TextView) rootView.findViewById(R.id.program_property_date_equation_minute_text);

    textSelectSwitch = (SwitchView) rootView.findViewById(R.id.program_property_date_text_select_switch);
    textOptionsLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_text_options_layout);
    textValueEdit = (EditText) rootView.findViewById(R.id.program_property_date_text_value_edit);
    fontColorLayout = (RelativeLayout) rootView.findViewById(R.id.program_property_date_font_color_layout);
    fontColorView = (TextView) rootView.findViewById(R.id.program_property_date_font_color_view);
    fontNameText = (TextView) rootView.findViewById(R.id.program_property_date_font_name_text);
    fontNameLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_font_name_layout);
    fontSizeText = (TextView) rootView.findViewById(R.id.program_property_date_font_size_text);
    fontSizeLayout = (LinearLayout) rootView.findViewById(R.id.program_property_date_font_size_layout);
    boldIcon = (ImageView) rootView.findViewById(R.id.program_property_date_font_bold_icon);
    italicIcon = (ImageView) rootView.findViewById(R.id.program_property_date_font_italic_icon);
    underlineIcon = (ImageView) rootView.findViewById(R.id.program_property_date_font_underline_icon);
  }

  /**
   * The first call inflates and wires the view. Later calls reuse rootView and first detach it
   * from its old parent, since a view can have only one parent.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    if(rootView == null) {
      fkShowApp = (FkShowApp) activity.getApplication();

      rootView = inflater.inflate(R.layout.program_property_date_fragment, container, false);
      bindAllViews();
      initHooks();
      registerAllListeners();
    }
    else {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if(parent != null) {
        parent.removeView(rootView);
      }
    }

    // refreshAll returns at once unless suppressListeners is true, so this flag must be set before
    // the call for the widgets to reflect the current selection.
    suppressListeners = true;
    refreshAll();

    return rootView;
  }

  /**
   * Copies the model's state into the widgets. suppressUpdates stays true from here until the last
   * line, so handlers fired by setChecked and setText return early. The two early returns above
   * happen before the flag is set, so they leave it unchanged.
   */
  @Override
  public void refreshAll()
  {
    if(!suppressListeners) return;
    // Only date/time partitions are handled here.
    if(controller.getSelected().getPartitionModel().getPartitionType() != 7) return;

    suppressUpdates = true;
    super.refreshAll();

    presenter = (DatePartition) controller.getSelected();

    // Defaults are applied before the format indices are read below, so a ready partition shows
    // the formats that applyDefaultFormats just chose.
    if(presenter.isReady()) {
      applyDefaultFormats();
    }

    singleSelectSwitch.setChecked(!presenter.getDateModel().getSingleSelect());

    dateSelectSwitch.setChecked(presenter.getDateModel().getDateSelect());
    if(presenter.getDateModel().getDateSelect()) {
      dateOptionsLayout.setVisibility(View.VISIBLE);
    }
    else {
      dateOptionsLayout.setVisibility(View.GONE);
    }
    // The stored index both marks the popup item and supplies the label text, so the label always
    // reads the display string at that index.
    byte id = presenter.getDateModel().getDateFormatIndex();
    dateFormatPopup.selectItem(id);
    ListItem item = dateFormatPopup.getItem2(id);
    dateFormatText.setText(item.text);
    dateColorView.setBackgroundColor(presenter.getDateModel().getDateRGB());
    yearFlagSwitch.setChecked(presenter.getDateModel().getYearFlag());
    monthFlagSwitch.setChecked(presenter.getDateModel().getMonthFlag());
    dayFlagSwitch.setChecked(presenter.getDateModel().getDayFlag());
    refreshDateFlagSwitches();

    timeSelectSwitch.setChecked(presenter.getDateModel().getTimeSelect());
    if(presenter.getDateModel().getTimeSelect()) {
      timeOptionsLayout.setVisibility(View.VISIBLE);
    }
    else {
      timeOptionsLayout.setVisibility(View.GONE);
    }
    // id now holds the time format index and keeps it until the week section reassigns it. The
    // double flicker check below depends on that order.
    id = presenter.getDateModel().getTimeFormatIndex();
    timeFormatPopup.selectItem(id);
    item = timeFormatPopup.getItem2(id);
    timeFormatText.setText(item.text);
    timeColorView.setBackgroundColor(presenter.getDateModel().getTimeRGB());
    hourFlagSwitch.setChecked(presenter.getDateModel().getHourFlag());
    minuteFlagSwitch.setChecked(presenter.getDateModel().getMinuteFlag());
    secondFlagSwitch.setChecked(presenter.getDateModel().getSecondFlag());
    refreshTimeSwitches();

    doubleFlickerSwitch.setChecked(presenter.getDateModel().getDoubleFlickerFlag());
    // Uses the same rule as timeFormatListener: time format index 0 hides the double flicker row.
    if(id == 0) {
      doubleFlickerLayout.setVisibility(View.GONE);
    }
    else {
      doubleFlickerLayout.setVisibility(View.VISIBLE);
      doubleFlickerSwitch.setChecked(presenter.getDateModel().getDoubleFlickerFlag());
    }

    weekSelectSwitch.setChecked(presenter.getDateModel().getWeekSelect());
    if(presenter.getDateModel().getWeekSelect()) {
      weekOptionsLayout.setVisibility(View.VISIBLE);
    }
    else {
      weekOptionsLayout.setVisibility(View.GONE);
    }
    id = presenter.getDateModel().getWeekFormatIndex();
    weekFormatPopup.selectItem(id);
    item = weekFormatPopup.getItem2(id);
    weekFormatText.setText(item.text);
    weekColorView.setBackgroundColor(presenter.getDateModel().getWeekRGB());
    refreshDateSwitches();

    // An equationSelect of true maps to item 0 (add), and false maps to item 1 (subtract),
    // matching the order in createEquationPopup.
    if(presenter.getDateModel().getEquationSelect()) {
      equationText.setText(getString(R.string.program_property_equation_add));
      equationPopup.selectItem(0);
    }
    else {
      equationText.setText(getString(R.string.program_property_equation_sub));
      equationPopup.selectItem(1);
    }
    // Because the hour popup starts at 0, the stored hour also serves as its item index. The
    // minute popup below works the same way.
    byte hour = presenter.getDateModel().getEquationHour();
    equationHourText.setText("" + hour);
    equationHourPopup.selectItem(hour);

    byte minute = presenter.getDateModel().getEquationMinute();
    equationMinuteText.setText("" + minute);
    equationMinutePopup.selectItem(minute);

    textSelectSwitch.setChecked(presenter.getDateModel().getTextSelect());
    if(presenter.getDateModel().getTextSelect()) {
      textOptionsLayout.setVisibility(View.VISIBLE);
    }
    else {
      textOptionsLayout.setVisibility(View.GONE);
    }
    // This setText triggers the text watcher, which returns because suppressUpdates is still true.
    textValueEdit.setText(presenter.getDateModel().getTextValue());
    fontColorView.setBackgroundColor(presenter.getDateModel().getFontColorRGB());
    // The partition's Typeface is reloaded from its stored FontModel on every refresh.
    fontNameText.setText(presenter.getFontModel().getFontName());
    presenter.setTypeface(fkShowApp.getTypeface(activity, presenter.getFontModel()));
    fontSizeText.setText("" + presenter.getDateModel().getFontSize());
    // A red filter marks an active style and white an inactive one. onClick uses the same two
    // colors when toggling.
    if(presenter.getDateModel().getFontBold()) {
      boldIcon.setColorFilter(Color.RED);
    }
    else {
      boldIcon.setColorFilter(Color.WHITE);
    }
    if(presenter.getDateModel().getFontItalic()) {
      italicIcon.setColorFilter(Color.RED);
    }
    else {
      italicIcon.setColorFilter(Color.WHITE);
    }
    if(presenter.getDateModel().getFontUnderline()) {
      underlineIcon.setColorFilter(Color.RED);
    }
    else {
      underlineIcon.setColorFilter(Color.WHITE);
    }

    // A ready partition gets changeType 17 and has its ready flag cleared. Defaults are therefore
    // applied only on the first refresh after the partition becomes ready.
    if(presenter.isReady()) {
      changeType = 17;
      presenter.setReady(false);
    }

    suppressUpdates = false;
  }

  /**
   * Starts from the parent's color for the type, then replaces it with the model's stored RGB for
   * codes 11 to 14. These are the same codes onClick passes to showColorPicker.
   */
  @Override
  public int getColorForIndex(int type) {
    int color = super.getColorForIndex(type);
    switch(type) {
      case 11:
        color = presenter.getDateModel().getDateRGB();
        break;
      case 12:
        color = presenter.getDateModel().getTimeRGB();
        break;
      case 13:
        color = presenter.getDateModel().getWeekRGB();
        break;
      case 14:
        color = presenter.getDateModel().getFontColorRGB();
        break;
      default:
        break;
    }
    return color;
  }

  /**
   * The parent handles the event first. The matching apply method then returns early while
   * suppressUpdates is set, and skips the model when the color is unchanged.
   */
  @Override
  public void onColorChanged(int type, int color) {
    super.onColorChanged(type, color);

    switch (type) {
      case 11:
        applyDateColor(color);
        break;
      case 12:
        applyTimeColor(color);
        break;
      case 13:
        applyWeekColor(color);
        break;
      case 14:
        applyFontColor(color);
        break;
      default:
        break;
    }
  }

  /**
   * The parent handles the click first. Each color row opens the picker with its own code, passing
   * true as both the fourth and fifth arguments when the model's gray level is nonzero. Format and
   * equation rows open their popups below programView, while the font name and size pickers open
   * below their own labels.
   */
  @Override
  public void onClick(View view) {
    super.onClick(view);

    switch(view.getId()) {
      case R.id.program_property_date_date_color_layout:
        showColorPicker(11, false, false, (presenter.getDateModel().getGrayLevel() != 0), (presenter.getDateModel().getGrayLevel() != 0), false);
        break;
      case R.id.program_property_date_date_format_layout:
        dateFormatPopup.showBelow(programView);
        break;
      case R.id.program_property_date_font_color_layout:
        showColorPicker(14, false, false, (presenter.getDateModel().getGrayLevel() != 0), (presenter.getDateModel().getGrayLevel() != 0), false);
        break;
      case R.id.program_property_date_time_format_layout:
        timeFormatPopup.showBelow(programView);
        break;
      case R.id.program_property_date_time_color_layout:
        showColorPicker(12, false, false, (presenter.getDateModel().getGrayLevel() != 0), (presenter.getDateModel().getGrayLevel() != 0), false);
        break;
      case R.id.program_property_date_week_format_layout:
        weekFormatPopup.showBelow(programView);
        break;
      case R.id.program_property_date_week_color_layout:
        showColorPicker(13, false, false, (presenter.getDateModel().getGrayLevel() != 0), (presenter.getDateModel().getGrayLevel() != 0), false);
        break;
      case R.id.program_property_date_equation_layout:
        equationPopup.showBelow(programView);
        break;
      case R.id.program_property_date_equation_hour_layout:
        equationHourPopup.showBelow(programView);
        break;
      case R.id.program_property_date_equation_minute_layout:
        equationMinutePopup.showBelow(programView);
        break;
      // Each style icon flips its model flag, recolors itself red or white, and sets changeType to
      // 19 on every click. It does not check suppressUpdates.
      case R.id.program_property_date_font_bold_icon:
        if(presenter.getDateModel().getFontBold()) {
          presenter.getDateModel().setFontBold(false);
          boldIcon.setColorFilter(Color.WHITE);
        }
        else {
          presenter.getDateModel().setFontBold(true);
          boldIcon.setColorFilter(Color.RED);
        }
        changeType = 19;
        break;
      case R.id.program_property_date_font_italic_icon:
        if(presenter.getDateModel().getFontItalic()) {
          presenter.getDateModel().setFontItalic(false);
          italicIcon.setColorFilter(Color.WHITE);
        }
        else {
          presenter.getDateModel().setFontItalic(true);
          italicIcon.setColorFilter(Color.RED);
        }
        changeType = 19;
        break;
      case R.id.program_property_date_font_underline_icon:
        if(presenter.getDateModel().getFontUnderline()) {
          presenter.getDateModel().setFontUnderline(false);
          underlineIcon.setColorFilter(Color.WHITE);
        }
        else {
          presenter.getDateModel().setFontUnderline(true);
          underlineIcon.setColorFilter(Color.RED);
        }
        changeType = 19;
        break;
      case R.id.program_property_date_font_name_layout:
        fontNamePicker.showBelow(fontNameText);
        break;
      case R.id.program_property_date_font_size_layout:
        fontSizePicker.showBelow(fontSizeText);
        break;
      default:
        break;
    }
  }
}
