/*
 * Drives an interactive grid where the user taps cells in order to build a numbered point
 * sequence, optional empty slots and then whole copied rows, sending an updated command 82 through
 * SendActivity after every change. All progress lives in the shared UISmartStepModel:
 * CellArrayList holds "row,col" picks, EmptyDotArrayList holds the sequence positions of empty
 * dots, and the lit-row and break-row lists record row-level state. COMStatus is the busy flag:
 * each send sets it, onActivityResult for request 29 clears it, and user actions are ignored while
 * it is set. When enough cells or rows are covered, ScanWaitTask waits for the last send to return
 * and then offers a confirm dialog. The finish methods return to the caller with a returnType of
 * 1, 2 or 3.
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import R.SmartStepConfig;
import table.SmartTableCell;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.SmartTable.SmartTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsParameterSmartScanStep7Activity extends BaseActivity implements View.OnClickListener{

    /**
     * Single holder of scan state, taken from the launching intent or the saved bundle; every
     * handler reads and changes it directly, so it must be set before any click arrives.
     */
    private UISmartStepModel smartModel = null;
    /**
     * Non-null while the scan-done dialog is showing; showConfirmDialog checks it so a second
     * dialog is never stacked on the first.
     */
    private ConfirmDialog confirmDialog = null;

    private TextView titleText;
    private TextView cancelButton;
    private ImageView backButton;
    private TextView undoButton;
    private TextView resetButton;
    private TextView scanToggleButton;
    private SmartTable smartTable;
    private TextView addEmptyButton;
    private TextView emptyCountText;
    private LinearLayout confirmButton;
    private LinearLayout closeButton;

    /**
     * True between a start-scan toggle and the matching stop; while true sendScanCommand sends
     * nothing, so taps and edits only update the grid and the model.
     */
    private boolean scanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_smart_scan_step7);
        bindViews();
        bindListeners();

        // A restored instance rebuilds the grid from the saved model but sends nothing; only a
        // fresh start clears COMStatus and pushes the initial command.
        if (savedInstanceState != null) {
            smartModel = (UISmartStepModel) savedInstanceState.getSerializable("SmartModel");
            initTableFromModel();
        } else {
            Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("map");
            smartModel = (UISmartStepModel) map.get("SmartModel");
            // Cleared before the first send so a busy flag carried in with the model cannot block
            // the screen; sendScanCommand sets it again at once.
            smartModel.COMStatus = false;
            initTableFromModel();
            sendScanCommand();
        }
        updateTexts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null != smartModel) {
            // Copies the live grid back into the model so that onCreate can rebuild marks and
            // highlights from the bundle.
            smartModel.tableData = smartTable.getData();
            outState.putSerializable("SmartModel", smartModel);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the grid each time the activity becomes visible.
        smartTable.refresh();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title);
        cancelButton = (TextView) findViewById(R.id.cancel);
        backButton = (ImageView) findViewById(R.id.back);
        undoButton = (TextView) findViewById(R.id.undo);
        resetButton = (TextView) findViewById(R.id.reset);
        scanToggleButton = (TextView) findViewById(R.id.scan);
        smartTable = (SmartTable) findViewById(R.id.smartTable);
        addEmptyButton = (TextView) findViewById(R.id.addEmpty);
        emptyCountText = (TextView) findViewById(R.id.emptyCount);
        confirmButton = (LinearLayout) findViewById(R.id.confirm);
        closeButton = (LinearLayout) findViewById(R.id.close);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        scanToggleButton.setOnClickListener(this);
        addEmptyButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Grid taps bypass onClick and go to onCellSelected with the table's two coordinates,
        // which it treats as row then column.
        smartTable.setListener(new SmartTable.CellClickListener() {
            @Override
            public void onCellClick(int x, int y) {
                onCellSelected(x, y);
            }
        });
    }

    private void initTableFromModel() {
        if (null == smartModel) {
            return;
        }
        // Derived sizes, e.g. BreakRow 2, ModuleWidth 16, ControlRow 8 give mPointCount 32 picks,
        // mScanRow 4 as row spacing and mTotalCount 128 cells.
        smartTable.setData(smartModel.tableData, smartModel.ModuleWidth, smartModel.ControlRow);
        smartModel.mPointCount = smartModel.BreakRow * smartModel.ModuleWidth;
        smartModel.mScanRow = smartModel.ControlRow / smartModel.BreakRow;
        smartModel.mTotalCount = smartModel.ControlRow * smartModel.ModuleWidth;

        // Integer division gives 0 when ControlRow is below BreakRow (e.g. 3 / 4); forcing 1 keeps
        // the row spacing in collectRowsToLight positive and the finish test mScanRow - 1 at 0 or
        // more.
        if (smartModel.mScanRow == 0) {
            smartModel.mScanRow = 1;
        }
    }

    private void updateTexts() {
        titleText.setText(getString(R.string.UI_SmartStep_Label_Title_7));
        cancelButton.setText(getString(R.string.UI_SmartStep_Label_Clean_And_Break));

        // With NullDoc 0 the empty-dot controls are hidden; otherwise the label shows the allowed
        // and used counts, e.g. NullDoc 2 with one dot added gives the values 2 and 1.
        if (smartModel.NullDoc == 0) {
            addEmptyButton.setVisibility(View.GONE);
            emptyCountText.setVisibility(View.GONE);
        } else {
            String format = getString(R.string.UI_SmartStep_Label_Empty_Count);
            emptyCountText.setText(String.format(Locale.US, format, smartModel.NullDoc, smartModel.EmptyDotArrayList.size()));
        }
    }

    /**
     * Starting uses sendStartScanCommand, which ignores the scanning flag; stopping clears the
     * flag first so sendScanCommand is allowed to send again.
     */
    private void toggleScan() {
        if (true == smartModel.COMStatus) {
            return;
        }
        scanning = !scanning;
        if (scanning) {
            scanToggleButton.setText(getString(R.string.UI_SmartStep_Label_Stop_Scan));
            sendStartScanCommand();
        } else {
            scanToggleButton.setText(getString(R.string.UI_SmartStep_Label_Start_Scan));
            sendScanCommand();
        }
    }

    /**
     * Discards every pick and row record, redraws the grid empty and resends the now-empty
     * sequence.
     */
    private void resetScan() {
        if (true == smartModel.COMStatus) {
            return;
        }
        smartTable.reset();
        smartTable.refresh();
        smartModel.CellArrayList.clear();
        smartModel.EmptyDotArrayList.clear();
        if (smartModel.NullDoc != 0) {
            String format = getString(R.string.UI_SmartStep_Label_Empty_Count);
            emptyCountText.setText(String.format(Locale.US, format, smartModel.NullDoc, smartModel.EmptyDotArrayList.size()));
        }
        // resetModel zeroes the derived counts and nulls tableData, so initTableFromModel must
        // follow to recompute mPointCount, mScanRow and mTotalCount before the next send.
        resetModel();
        initTableFromModel();
        sendScanCommand();
    }

    /**
     * Undoes in reverse of the phases: the last lit row group first, then an empty dot only if it
     * was the most recent addition, and finally the last picked cell.
     */
    private void undoLastCell() {
        if (true == smartModel.COMStatus) {
            return;
        }
        if (smartModel.mAllLightRowRecodeList.size() > 0) {
            ArrayList list = smartModel.mAllLightRowRecodeList;
            // Lit rows are stored as strings, so the last entry is parsed back to an int; its
            // peers are collected with allowRelight true so already-lit rows are included and
            // cleared together.
            int row = Integer.parseInt(list.get(list.size() - 1) + "");
            ArrayList<Integer> rowsToUnlight = collectRowsToLight(row, true);
            unlightRows(rowsToUnlight);
            smartModel.mAllLightClickCount--;
            // Once the last lit row is gone the click counter is forced to 0 so no stale count is
            // left behind.
            if (smartModel.mAllLightRowRecodeList.size() == 0) {
                smartModel.mAllLightClickCount = 0;
            }
            sendScanCommand();
            return;
        }
        // Reaching here means no lit rows remain, so the light-click counter is zeroed.
        smartModel.mAllLightClickCount = 0;
        if (smartModel.EmptyDotArrayList.size() > 0) {
            ArrayList emptyList = smartModel.EmptyDotArrayList;
            int lastEmpty = (Integer) emptyList.get(emptyList.size() - 1);
            // Only the empty dot added right after the last cell can be undone here
            if (smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size() == lastEmpty + 1) {
                // Example: with 3 cells, a dot added next stores 3 and the sum becomes 4 = 3 + 1,
                // so it is removed; after one more cell the sum is 5 and the cell is undone
                // instead.
                emptyList.remove(emptyList.size() - 1);
                String format = getString(R.string.UI_SmartStep_Label_Empty_Count);
                emptyCountText.setText(String.format(Locale.US, format, smartModel.NullDoc, smartModel.EmptyDotArrayList.size()));
                sendScanCommand();
                return;
            }
        }
        if (smartModel.CellArrayList.size() == 0) {
            return;
        }

        // CellArrayList entries are "row,col" strings, so the first part is the row and the second
        // the column.
        String cell = smartModel.CellArrayList.get(smartModel.CellArrayList.size() - 1) + "";
        String[] parts = cell.split(",");
        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);

        SmartTableCell tableCell = smartTable.getCell(x, y);
        tableCell.mark = 0;
        tableCell.text = "";
        smartTable.setHighlighted(x, y, false);
        smartModel.CellArrayList.remove(smartModel.CellArrayList.size() - 1);

        // Per-row pick counts keep a break row registered while any pick remains on it; at 0 the
        // row leaves mBreakRowRecodeList and a later tap can claim a different break row.
        if (true == smartModel.mBreakRowRecodeCount.containsKey(x)) {
            smartModel.mBreakRowRecodeCount.put(x, smartModel.mBreakRowRecodeCount.get(x) - 1);
            if (smartModel.mBreakRowRecodeCount.get(x) == 0) {
                smartModel.mBreakRowRecodeList.remove(x + "");
            }
        }

        sendScanCommand();
    }

    /**
     * Appends an empty slot at the current end of the combined sequence, capped at NullDoc; the
     * stored value is its position, e.g. with 4 cells and 1 dot the new dot records 5.
     */
    private void addEmptyDot() {
        if (true == smartModel.COMStatus) {
            return;
        }
        if (smartModel.NullDoc == 0) {
            return;
        }
        if (smartModel.EmptyDotArrayList.size() >= smartModel.NullDoc) {
            return;
        }
        int value = smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size();
        smartModel.EmptyDotArrayList.add(value);
        String format = getString(R.string.UI_SmartStep_Label_Empty_Count);
        emptyCountText.setText(String.format(Locale.US, format, smartModel.NullDoc, smartModel.EmptyDotArrayList.size()));
        sendScanCommand();
    }

    /**
     * Clears derived counts and row bookkeeping only; callers decide separately whether the pick
     * lists are kept.
     */
    private void resetModel() {
        smartModel.tableData = null;
        smartModel.mScanRow = 1;
        smartModel.mPointCount = 0;
        smartModel.mTotalCount = 0;
        smartModel.mAllLightClickCount = 0;
        smartModel.mBreakRowRecodeList.clear();
        smartModel.mAllLightRowRecodeList.clear();
        smartModel.mBreakRowRecodeCount.clear();
    }

    /**
     * Cancel path: discards every pick and returns returnType 2 without the model.
     */
    private void finishClearingCells() {
        smartModel.CellArrayList.clear();
        smartModel.EmptyDotArrayList.clear();
        resetModel();
        Intent intent = new Intent();
        intent.putExtra("returnType", 2);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(SettingsParameterSmartScanStep7Activity.this);
    }

    /**
     * Returns returnType 1 with the model, but with its pick lists and row records already emptied
     * by the lines above.
     */
    private void finishWithModel() {
        smartModel.CellArrayList.clear();
        smartModel.EmptyDotArrayList.clear();
        resetModel();
        Intent intent = new Intent();
        intent.putExtra("returnType", 1);
        intent.putExtra("SmartModel", smartModel);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(SettingsParameterSmartScanStep7Activity.this);
    }

    /**
     * Used after the scan-done confirmation: keeps CellArrayList and EmptyDotArrayList, clears
     * only derived counts and row records, and returns returnType 3 with the model.
     */
    private void finishKeepingCells() {
        resetModel();
        Intent intent = new Intent();
        intent.putExtra("returnType", 3);
        intent.putExtra("SmartModel", smartModel);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(SettingsParameterSmartScanStep7Activity.this);
    }

    // Rows spaced mScanRow apart above and below the clicked row, skipping break rows
    private ArrayList<Integer> collectRowsToLight(int centerRow, boolean allowRelight) {
        ArrayList<Integer> rows = new ArrayList<>();
        // Example: centerRow 5, BreakRow 2, mScanRow 4, ControlRow 8: the upward pass gives 1 and
        // 5, the downward pass gives 5 again (dropped as a duplicate) and 9 (past ControlRow), so
        // the result is [1, 5].
        for (int i = smartModel.BreakRow; i >= 1; i--) {
            int row = centerRow - (i - 1) * smartModel.mScanRow;
            if (row < 0) {
                continue;
            }
            // When lighting, allowRelight is false and rows already lit are left out; undo passes
            // true so they are gathered for clearing. Break rows are left out in both cases.
            if (!allowRelight && smartModel.mAllLightRowRecodeList.contains(row + "")) {
                continue;
            }
            if (smartModel.mBreakRowRecodeList.contains(row + "")) {
                continue;
            }
            rows.add(row);
        }

        // This pass also bounds rows by ControlRow; the upward pass needs only the 0 check because
        // its rows never exceed centerRow.
        for (int i = 1; i <= smartModel.BreakRow; i++) {
            int row = centerRow + (i - 1) * smartModel.mScanRow;
            if (row < 0 || row >= smartModel.ControlRow) {
                continue;
            }
            if (!allowRelight && smartModel.mAllLightRowRecodeList.contains(row + "")) {
                continue;
            }
            if (smartModel.mBreakRowRecodeList.contains(row + "")) {
                continue;
            }
            if (!rows.contains(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Copies marks row by row and returns false at the first target with no labelled source row;
     * rows handled before it stay lit and recorded.
     */
    private boolean lightRows(ArrayList<Integer> rows) {
        for (int i = 0; i < rows.size(); i++) {
            int targetRow = Integer.parseInt(rows.get(i) + "");
            int sourceRow = findPreviousValidRow(targetRow);
            if (sourceRow == -1) {
                ActivityUtils.showLongToast(SettingsParameterSmartScanStep7Activity.this, getString(R.string.UI_SmartStep_Msg_Not_Enough_Break_Line));
                return false;
            }

            if (!smartModel.mAllLightRowRecodeList.contains(targetRow + "")) {
                smartModel.mAllLightRowRecodeList.add(targetRow + "");
            }

            for (int col = 0; col < smartTable.getColumnCount(); col++) {
                SmartTableCell sourceCell = smartTable.getCell(sourceRow, col);
                SmartTableCell targetCell = smartTable.getCell(targetRow, col);
                targetCell.highlighted = true;
                // Each copied mark is offset by the number of picks, e.g. a source mark of 3 with
                // 32 picks becomes 35, continuing the numbering past the point sequence.
                targetCell.mark = sourceCell.mark + smartModel.CellArrayList.size();
                targetCell.text = targetCell.mark + "";
            }
            smartTable.refresh();
        }
        return true;
    }

    // Nearest row with a labelled first cell, searching upwards first, then downwards; -1 if none
    private int findPreviousValidRow(int startRow) {
        // The upward pass stops below row 0 and sets -1, which hands the search to the downward
        // pass.
        int row = startRow - 1;
        while (true) {
            if (row < 0) {
                row = -1;
                break;
            }
            SmartTableCell cell = smartTable.getCell(row, 0);
            if (cell == null || cell.text == "") {
                row--;
            } else {
                break;
            }
        }

        if (row != -1) {
            return row;
        }

        // The downward pass starts just below startRow and gives up at getRowCount.
        row = startRow;
        do {
            row = row + 1;
            if (row >= smartTable.getRowCount()) {
                return -1;
            }
            SmartTableCell cell = smartTable.getCell(row, 0);
            if (cell == null || cell.text == "") {
                continue;
            } else {
                break;
            }
        } while (true);

        return row;
    }

    /**
     * Each row leaves the lit list before the break-row check, so a break row is unrecorded but
     * its picked cells keep their marks.
     */
    private void unlightRows(ArrayList<Integer> rows) {
        if (rows.size() == 0) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.get(i);
            smartModel.mAllLightRowRecodeList.remove(row + "");

            if (smartModel.mBreakRowRecodeList.contains(row + "")) {
                continue;
            }

            for (int col = 0; col < smartTable.getColumnCount(); col++) {
                SmartTableCell cell = smartTable.getCell(row, col);
                cell.selected = false;
                cell.text = "";
                cell.mark = 0;
                cell.highlighted = false;
            }
            smartTable.refresh();
        }
    }

    /**
     * Same payload as sendScanCommand but with delay 6 and no scanning check, since it is called
     * right after scanning becomes true.
     */
    private void sendStartScanCommand() {
        smartModel.COMStatus = true;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 6;

        // && binds tighter than ||, so this branch is taken after any row light, or once both
        // picks and empty dots are complete. Example: mPointCount 32, NullDoc 0, one light click
        // give period 2 * 32 = 64 and repeat 64 + 31 = 95.
        if (smartModel.mAllLightClickCount != 0 || smartModel.CellArrayList.size() >= smartModel.mPointCount && smartModel.EmptyDotArrayList.size() >= smartModel.NullDoc) {
            config.timing.period = (smartModel.mAllLightClickCount + 1) * (smartModel.mPointCount + smartModel.NullDoc);
            config.timing.repeat = config.timing.period + (smartModel.mPointCount - 1) + smartModel.NullDoc;
        } else {
            // Before completion period and repeat both equal the entries made so far, e.g. 5 cells
            // and 1 empty dot give 6.
            config.timing.period = smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size();
            config.timing.repeat = smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size();
        }

        config.load(smartModel);
        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", 82);
        map.put("Param1", config);
        map.put("CloseDelay", 300);
        // Request code 29 is the one onActivityResult uses to clear COMStatus.
        ActivityUtils.startActivityForResultNoAnim(SettingsParameterSmartScanStep7Activity.this, SendActivity.class, map, 29);
    }

    /**
     * Sends the current sequence with delay 5; while scanning it returns at once and leaves
     * COMStatus untouched.
     */
    private void sendScanCommand() {
        if (scanning) {
            return;
        }
        smartModel.COMStatus = true;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 5;

        if (smartModel.mAllLightClickCount != 0 || smartModel.CellArrayList.size() >= smartModel.mPointCount && smartModel.EmptyDotArrayList.size() >= smartModel.NullDoc) {
            config.timing.period = (smartModel.mAllLightClickCount + 1) * (smartModel.mPointCount + smartModel.NullDoc);
            config.timing.repeat = config.timing.period + (smartModel.mPointCount - 1) + smartModel.NullDoc;
        } else {
            config.timing.period = smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size();
            config.timing.repeat = smartModel.CellArrayList.size() + smartModel.EmptyDotArrayList.size();
        }

        config.load(smartModel);
        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", 82);
        map.put("Param1", config);
        map.put("CloseDelay", 300);
        ActivityUtils.startActivityForResultNoAnim(SettingsParameterSmartScanStep7Activity.this, SendActivity.class, map, 29);
    }

    /**
     * Shows the scan-done dialog at most once at a time; each of its three exits dismisses it and
     * clears the field so it can be shown again.
     */
    private void showConfirmDialog() {
        if (confirmDialog != null) {
            return;
        }
        confirmDialog = new ConfirmDialog(SettingsParameterSmartScanStep7Activity.this, getString(R.string.UI_SmartStep_Message_Scan_Done));
        confirmDialog.show();
        confirmDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // More than 512 picks is refused with a toast naming the limit; the dialog still
                // closes and the screen stays open for undo or reset.
                if (smartModel.CellArrayList != null && smartModel.CellArrayList.size() > 512) {
                    String format = String.format(Locale.US, getString(R.string.UI_SmartStep_Msg_Scan_Over_512), 512);
                    ActivityUtils.showLongToast(getApplicationContext(), format);
                } else {
                    finishKeepingCells();
                }
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });

        confirmDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });

        confirmDialog.setOnDialogCancelListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onDialogCancel() {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });
    }

    /**
     * Handles one tap in two phases: picking numbered cells on break rows until mPointCount is
     * reached, then lighting whole rows.
     */
    private void onCellSelected(int row, int col) {
        // While a send is pending the tap is undone visually unless the cell is already a recorded
        // pick, whose highlight must stay.
        if (true == smartModel.COMStatus) {
            if (!smartModel.CellArrayList.contains(row + "," + col)) {
                smartTable.setSelected(row, col, false);
                smartTable.setHighlighted(row, col, false);
            }
            return;
        }

        // The first BreakRow distinct rows tapped become break rows; later rows are not added.
        if (smartModel.mBreakRowRecodeList.size() < smartModel.BreakRow && !smartModel.mBreakRowRecodeList.contains(row + "")) {
            smartModel.mBreakRowRecodeList.add(row + "");
        }

        // During the point phase only taps on break rows count; a tap on any other row is cleared
        // and rejected.
        if (smartModel.CellArrayList.size() < smartModel.mPointCount && !smartModel.mBreakRowRecodeList.contains(row + "")) {
            smartTable.setSelected(row, col, false);
            smartTable.setHighlighted(row, col, false);
            ActivityUtils.showLongToast(SettingsParameterSmartScanStep7Activity.this, getString(R.string.UI_SmartStep_Not_Enough_Scan_Line));
            return;
        }

        // Rows outside the break rows likewise stay rejected until all NullDoc empty dots are
        // placed.
        if (smartModel.EmptyDotArrayList.size() < smartModel.NullDoc && !smartModel.mBreakRowRecodeList.contains(row + "")) {
            smartTable.setSelected(row, col, false);
            smartTable.setHighlighted(row, col, false);
            ActivityUtils.showLongToast(SettingsParameterSmartScanStep7Activity.this, getString(R.string.UI_SmartStep_Not_Enough_Empty_Line));
            return;
        }

        // Only a tap that leaves the table reporting the cell as selected is processed; the flag
        // is cleared at once and the highlight shows the pick instead.
        if (smartTable.isSelected(row, col)) {
            smartTable.setSelected(row, col, false);

            if (smartModel.CellArrayList.contains(row + "," + col)) {
                return;
            }

            // Marks are 1-based, so the first pick shows 1; the row's pick count feeds the
            // break-row logic in undoLastCell.
            if (smartModel.CellArrayList.size() < smartModel.mPointCount) {
                SmartTableCell cell = smartTable.getCell(row, col);
                cell.mark = smartModel.CellArrayList.size() + 1;
                cell.text = (smartModel.CellArrayList.size() + 1) + "";
                smartTable.setHighlighted(row, col, true);
                smartModel.CellArrayList.add(row + "," + col);
                if (true == smartModel.mBreakRowRecodeCount.containsKey(row)) {
                    int count = smartModel.mBreakRowRecodeCount.get(row);
                    smartModel.mBreakRowRecodeCount.put(row, count + 1);
                } else {
                    smartModel.mBreakRowRecodeCount.put(row, 1);
                }
                sendScanCommand();
                // Picking every cell of the grid ends the scan without any row lighting.
                if (smartModel.CellArrayList.size() == smartModel.mTotalCount) {
                    new ScanWaitTask().execute();
                }
            } else {
                // Row phase: a tap lights the row and its mScanRow-spaced peers by copying marks;
                // an already-lit row is ignored.
                if (smartModel.mAllLightRowRecodeList.contains(row + "")) {
                    return;
                }

                ArrayList<Integer> rows = collectRowsToLight(row, false);
                if (!lightRows(rows)) {
                    // On failure the tapped cell is blanked so it does not look lit.
                    SmartTableCell cell = smartTable.getCell(row, col);
                    smartTable.setHighlighted(row, col, false);
                    cell.selected = false;
                    cell.mark = 0;
                    cell.text = "";
                    return;
                }

                smartModel.mAllLightClickCount++;
                sendScanCommand();

                // Ends when light clicks reach mScanRow - 1 or every cell is covered, e.g.
                // mScanRow 4 ends after 3 clicks; with 128 cells, 32 picks and 16 columns, 6 lit
                // rows give 32 + 96 = 128.
                if (smartModel.mAllLightClickCount == smartModel.mScanRow - 1 || smartModel.mTotalCount == smartModel.CellArrayList.size() + smartModel.mAllLightRowRecodeList.size() * smartTable.getColumnCount()) {
                    new ScanWaitTask().execute();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning send clears COMStatus, whatever its result.
        if (requestCode == 29) {
            smartModel.COMStatus = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Each button is ignored while a send is pending; cancel, back arrow and close discard the
        // picks, while confirm returns the model with returnType 1.
        switch (v.getId()) {
            case R.id.cancel:
            case R.id.back:
                if (true == smartModel.COMStatus) {
                    break;
                }
                finishClearingCells();
                break;
            case R.id.undo:
                if (true == smartModel.COMStatus) {
                    break;
                }
                undoLastCell();
                break;
            case R.id.scan:
                if (true == smartModel.COMStatus) {
                    break;
                }
                toggleScan();
                break;
            case R.id.reset:
                if (true == smartModel.COMStatus) {
                    break;
                }
                resetScan();
                break;
            case R.id.addEmpty:
                if (true == smartModel.COMStatus) {
                    break;
                }
                addEmptyDot();
                break;
            case R.id.confirm:
                if (true == smartModel.COMStatus) {
                    break;
                }
                finishWithModel();
                break;
            case R.id.close:
                if (true == smartModel.COMStatus) {
                    break;
                }
                finishClearingCells();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is swallowed during a send; otherwise it finishes like the confirm
        // button, returning returnType 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (true == smartModel.COMStatus) {
                return true;
            }
            finishWithModel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so the default back behaviour does nothing; back is handled in onKeyDown instead.
     */
    @Override
    public void onBackPressed() {
    }

    // Waits until the pending send finishes, then asks to confirm the scan result
    private class ScanWaitTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Created on first show and nulled on dismiss, so each task run owns at most one
         * WaitDialog.
         */
        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(SettingsParameterSmartScanStep7Activity.this);
                // Not cancelable, so the user cannot act until the pending send returns.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("");
            }
            progressDialog.show();
        }
        private void dismissProgress() {
            if (progressDialog != null) {
                try {
                    // Dismiss errors are swallowed so a failed dismiss does not stop the confirm
                    // dialog from opening.
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Polls the shared busy flag every 150 ms off the UI thread; it ends only once
                // onActivityResult clears COMStatus.
                while (true == smartModel.COMStatus) {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the UI thread after the wait, so the dialog can be shown directly.
            dismissProgress();
            showConfirmDialog();
        }
    }
}
