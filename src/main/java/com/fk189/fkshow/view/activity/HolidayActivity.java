/*
 * Lets the user tick holidays for a lunar partition, add custom holidays, and return the ticked
 * names to the caller. onCreate runs bindViews, initHeader, initHolidayList and bindListeners in
 * that order, because each step uses views or state set by the one before. initHolidayList reads
 * the partition model from the launching intent, loads its holidays through NongliPartitionView
 * and re-ticks the names stored earlier. The dialog paths append user-added holidays to both that
 * manager and the adapter. Header, Done and the back key all leave through returnSelectedHolidays,
 * which hands back a ";"-joined string under "HolidaysContent".
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.HolidayListAdapter;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.model.NongliModel;
import app.config.FeatureChecker;
import dialog.ConfirmDialog;
import dialog.HolidayEditDialog;
import app.display.NongliPartitionView;
import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HolidayActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView saveTextView;
    private ImageView backIcon;

    private ListView holidayList;
    private TextView addButton;
    private TextView doneButton;

    /**
     * Holds the rows on screen and their ticked state; getSelectedHolidayNames reads selections
     * from it and addHoliday appends to its list.
     */
    private HolidayListAdapter holidayAdapter;
    /**
     * Built from the passed-in NongliModel; it supplies the stock holidays, records user additions
     * and answers the duplicate-name check in addHoliday.
     */
    private NongliPartitionView holidayManager;

    /**
     * A non-null dialog field means that dialog is open. Each show method returns early while it
     * is set, so repeated taps cannot stack dialogs, and every close path sets it back to null.
     */
    private HolidayEditDialog inputDialog = null;
    private ConfirmDialog messageDialog = null;

    private void bindViews() {
        titleView = (TextView)findViewById(R.id.textViewTitle);
        saveTextView = (TextView)findViewById(R.id.textViewBack);
        backIcon = (ImageView)findViewById(R.id.imageViewIcon);
        holidayList = (ListView)findViewById(R.id.listHoliday);
        addButton = (TextView)findViewById(R.id.buttonAddHoliday);
        doneButton = (TextView)findViewById(R.id.buttonDone);
    }

    /**
     * Joins ticked names in list order with ";" and drops the trailing separator. With A and B
     * ticked, the string "A;B;" becomes "A;B". With nothing ticked it returns "".
     */
    private String getSelectedHolidayNames() {
        String result = "";
        List<HolidayModel> holidays = holidayAdapter.getHolidays();
        for (int i = 0; i < holidays.size(); i++) {
            if (holidays.get(i).getSelected()) {
                result += holidays.get(i).getName();
                result += ";";
            }
        }

        if (result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    private void initHeader() {
        titleView.setText(getString(R.string.holiday_title));
        saveTextView.setVisibility(View.VISIBLE);
        saveTextView.setText(getString(R.string.common_on));
        backIcon.setVisibility(View.VISIBLE);
    }

    private void initHolidayList() {
        // The caller must pass a serializable Map under "map" that holds the partition's
        // NongliModel under the key "NongliModel".
        Map<String, Object> extras = (Map<String, Object>)getIntent().getSerializableExtra("map");
        NongliModel nongliModel = (NongliModel)extras.get("NongliModel");
        // The stored selection has the same ";"-joined form that getSelectedHolidayNames builds,
        // so a saved selection is re-ticked on the next visit. An empty string splits into one
        // empty name.
        String[] selectedHolidayNames = nongliModel.getHolidaysContent().split(";");

        holidayManager = new NongliPartitionView(this, nongliModel);
        List<HolidayModel> holidays = holidayManager.loadHolidays();

        if (holidays == null) {
            holidays = new ArrayList<HolidayModel>();
        }

        if (selectedHolidayNames.length > 0) {
            for (int i = 0; i < selectedHolidayNames.length; i ++) {
                String holidayName = selectedHolidayNames[i];
                // Matching is exact and case-sensitive. The break ticks only the first holiday
                // with that name, and stored names missing from the loaded list are ignored.
                for (int j = 0; j < holidays.size(); j++) {
                    if (holidayName.equals(holidays.get(j).getName())) {
                        holidays.get(j).setSelected(true);
                        break;
                    }
                }
            }
        }

        holidayAdapter = new HolidayListAdapter(this, holidays, nongliModel.getPartitionID());
        holidayList.setAdapter(holidayAdapter);
    }

    private void returnSelectedHolidays() {
        String holidayNames = getSelectedHolidayNames();

        // With nothing ticked, a warning is shown and no result is set, so the screen stays open.
        if (StringUtils.isEmpty(holidayNames)) {
            showMessageDialog(getString(R.string.holiday_select_warning));
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("HolidaysContent", getSelectedHolidayNames());
        setResult(RESULT_OK, intent);

        ActivityUtils.finishWithAnim(HolidayActivity.this);
    }

    private void bindListeners() {
        saveTextView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        addButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    private void showInputDialog() {
        if (inputDialog != null) {
            return;
        }

        inputDialog = new HolidayEditDialog(this, 0, null);
        inputDialog.show();
        inputDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HolidayModel holiday = inputDialog.buildHoliday();

                // When the feature limit is reached and the name is reserved, the message is shown
                // and the dialog stays open so the name can be changed.
                if (FeatureChecker.getInstance().isLimitReached(HolidayActivity.this) &&
                        FeatureChecker.getInstance().isReservedName(holiday.getName())) {
                    FeatureChecker.getInstance().showMessage(HolidayActivity.this, getString(R.string.holiday_name_conflict));
                    return;
                }

                // New holidays start unticked. The dialog is dismissed after addHoliday even when
                // addHoliday refuses a duplicate name and only shows its message.
                holiday.setSelected(false);
                HolidayActivity.this.addHoliday(holiday);

                inputDialog.dismiss();
                inputDialog = null;
            }
        });
        inputDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The null check covers a cancel that arrives after another path has already
                // closed and cleared the dialog.
                if (inputDialog != null) {
                    inputDialog.dismiss();
                    inputDialog = null;
                }
            }
        });
        inputDialog.setCallback(new HolidayEditDialog.BackListener() {
            @Override
            public void onBack() {
                inputDialog.dismiss();
                inputDialog = null;
            }
        });
    }

    private void showMessageDialog(String message) {
        if (messageDialog != null) {
            return;
        }

        messageDialog = new ConfirmDialog(this, message, ConfirmDialog.TYPE_MESSAGE);
        messageDialog.show();
        messageDialog.setOkListener(new DialogInterface.OnClickListener() {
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

    private void addHoliday(HolidayModel holiday) {
        // Falls back to a manager over an empty NongliModel when initHolidayList has not created
        // one.
        if (holidayManager == null) {
            holidayManager = new NongliPartitionView(this, new NongliModel());
        }
        // A holiday whose name already exists is refused with a message, and both lists stay
        // unchanged.
        if (holidayManager.hasHolidayNamed(holiday.getName())) {
            showMessageDialog(getString(R.string.holiday_name_exists));
            return;
        }
        // The holiday is marked editable before it is stored in the manager.
        holiday.setEditable(true);
        holidayManager.addHoliday(holiday);

        // Appends to the adapter's own list and passes it back through setHolidays, then scrolls
        // to the new last row (getCount() - 1).
        List<HolidayModel> holidays = holidayAdapter.getHolidays();
        holidays.add(holiday);
        holidayAdapter.setHolidays(holidays);
        holidayList.setSelection(holidayAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header label, the header icon and Done all take the same return path.
            case R.id.textViewBack:
            case R.id.imageViewIcon:
            case R.id.buttonDone:
                returnSelectedHolidays();
                break;
            case R.id.buttonAddHoliday:
                showInputDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_holiday);
        bindViews();
        initHeader();
        initHolidayList();
        bindListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also goes through returnSelectedHolidays, so leaving with nothing
        // ticked shows the warning first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnSelectedHolidays();
        }

        return super.onKeyDown(keyCode, event);
    }

}
