/*
 * Runs an on-screen spreadsheet editor: toolbar buttons, popup menus and color pickers edit the
 * SheetData model shown by a TableView, and Apache POI moves that model to and from .xlsx files.
 * The per-cell formatting actions (font, size, font and fill color, alignment, bold, italic,
 * underline) all follow one path: read the table view's selection, give each selected cell copied
 * format and font entries keyed into the model's tables, then redraw the selected cells. File work
 * runs in AsyncTask subclasses: import swaps in a new model only after a sheet has loaded, and
 * export builds an XSSFWorkbook that is either written to a chosen document or to a temporary file
 * that is then shared. setSheetHost must run before onCreateView, because view creation wires cell
 * listeners into the host's model and binds the table view to it.
 */
package app.albeno;

import app.display.TableItem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.CellModel;
import com.fk189.fkshow.model.CellStyleModel;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.SelectorItemModel;
import com.fk189.fkshow.view.user.ColorPicker.ColorPickerDialog;
import com.fk189.fkshow.view.user.FkTableView.view.TableView;

import listener.ColorPickListener;

import config.TableConfig;

import app.format.CellFormat;
import app.format.FontFactory;

import app.sheet.Cell2;
import app.sheet.CellContent;
import app.sheet.CellRange;
import app.sheet.SheetData;

import listener.CellListener;

import app.picker.ListItem;
import app.picker.MenuPopup;

import app.grid.GridCell;
import app.grid.SheetModelImpl;

import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.ShareHelper;
import app.util.SpreadsheetUtils;

import dialog.BaseFragment;
import dialog.ConfirmDialog;
import dialog.FragmentHost;
import dialog.NumberInputDialog;
import dialog.WaitDialog;
import dialog.SheetSelectDialog;
import dialog.TextInputDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.fk189.fkshow.R;

/**
 * Serves as the one click handler for every toolbar control except the select-all box, dispatching
 * on view id in onClick. It also acts as the ColorPickListener for the picker dialogs it opens,
 * which report back with the same numeric id passed to showColorPicker.
 */
public class SpreadsheetFragment extends BaseFragment
        implements View.OnClickListener,
        ColorPickListener {

    /**
     * Inflated once and then reused. When onCreateView runs again, the cached view is detached
     * from its previous parent instead of being rebuilt, so listeners, popups and table setup
     * happen only on the first call.
     */
    protected View rootView;

    private TableView tableView;
    private Context context;

    private ImageView openButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private TextView backButton;

    private ImageView sizeButton;

    private TextView fontNameView;
    private LinearLayout fontNameLayout;
    private TextView fontSizeView;
    private LinearLayout fontSizeLayout;

    private LinearLayout fontColorLayout;
    private TextView fontColorView;

    private LinearLayout fillColorLayout;
    private TextView fillColorView;

    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;

    private ImageView alignLeftButton;
    private ImageView alignCenterButton;
    private ImageView alignRightButton;

    private ImageView valignTopButton;
    private ImageView valignMiddleButton;
    private ImageView valignBottomButton;

    private ImageView insertRowButton;
    private ImageView insertColumnButton;

    private ImageView deleteRowButton;
    private ImageView deleteColumnButton;

    private ImageView heightenRowsButton;
    private ImageView widenColumnsButton;
    private ImageView narrowRowsButton;
    private ImageView narrowColumnsButton;

    private ImageView mergeButton;
    private ImageView unmergeButton;

    private ImageView clearButton;

    private LinearLayout sheetColorLayout;
    private TextView sheetColorView;

    private LinearLayout borderStyleLayout;
    private TextView borderStyleView;

    private CheckBox selectAllCheckBox;

    /**
     * Distinct request codes let onActivityResult tell the open picker from the save picker. The
     * share code is only handed to the share builder.
     */
    private int openRequestCode = 10000;
    private int saveRequestCode = 10001;
    private int shareRequestCode = 10002;

    /**
     * Application object, read in onCreateView. It supplies the downloaded font list and builds
     * typefaces for FontModel entries.
     */
    private FkShowApp app = null;

    /**
     * With no selection, each toggle method only flips its flag and icon tint. With a selection,
     * toggleBold and toggleItalic set boldOn and italicOn from the last cell they process, and
     * refreshToolbar sets them from the selected cell's style. underlineOn changes only on the
     * no-selection path and on a null-cell toolbar reset.
     */
    private boolean boldOn = false;
    private boolean italicOn = false;
    private boolean underlineOn = false;

    /**
     * Built once in setupTable. Each popup's item order matches the position its listener
     * receives, and fontListener relies on this to index fonts.
     */
    private MenuPopup fontPopup = null;
    private MenuPopup sizePopup = null;
    private MenuPopup borderPopup = null;

    /**
     * Each open dialog is kept in its field, and the show methods return early while that field is
     * non-null. Every dismiss path sets the field back to null so the dialog can be opened again.
     */
    private NumberInputDialog sizeDialog = null;
    private TextInputDialog textDialog = null;

    private ConfirmDialog clearDialog = null;

    /**
     * sheetHost owns the stored table. sheetModel is the live model taken from it in setSheetHost;
     * it is replaced by createTable and by a successful import, handed back to the host after each
     * replacement, and saved through the host on exit.
     */
    private TableItem sheetHost;
    private SheetData sheetModel;

    /**
     * Raw list of FontModel from the application. Its order matches the fontPopup items, so a
     * popup position indexes it directly. refreshToolbar(null) reads its first entry, so the list
     * must hold at least one font by then.
     */
    private List fonts;

    /**
     * When true, the three popup menu listeners and the select-all handler return before touching
     * the view or the model.
     */
    protected boolean suppressEvents = false;

    /**
     * Applies the picked font to each existing cell in the selection. The label is updated before
     * the selection check, so with nothing selected only the label changes and no cell is touched.
     */
    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents)
                return;

            fontNameView.setText(item.text);

            CellRange range = tableView.getSelection();
            if (range == null)
                return;

            // position indexes fonts directly because setupFontPicker added one popup item per
            // entry of this same list, in the same order.
            FontModel font = (FontModel)fonts.get(position);
            for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                    Cell2 cell = sheetModel.getCell(i, j);
                    if (cell != null) {
                        // Copy-on-write: the cell's current format and font entries are copied,
                        // the copy is changed and added to its table, and the returned key is
                        // stored on the cell. The shared entries are never modified, so other
                        // cells that point at the same keys keep their look.
                        CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                        CellFormat format2 = format.copy();

                        FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                        FontFactory fontFactory2 = fontFactory.copy();
                        fontFactory2.setFontId(font.getFontID());
                        fontFactory2.setFontName(font.getFontName());
                        fontFactory2.setTypeface(app.getTypeface(context, font));
                        format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));

                        cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                        // The content is rebuilt with the same text before the refresh, so only
                        // the formatting changes. Every per-cell style change in this class ends
                        // with these same steps.
                        CellContent content = new CellContent();
                        content.setText(cell.getTextValue());
                        cell.setContent(content);
                        cell.refresh();
                    }
                }
            }

            // Only the selected cells are redrawn, not the whole table.
            tableView.refreshCells(tableView.getSelection());
        }
    };

    /**
     * Same copy-on-write path as fontListener, but only the font size is changed.
     */
    private MenuPopup.OnMenuItemClickListener sizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents)
                return;

            fontSizeView.setText(item.text);

            CellRange range = tableView.getSelection();
            if (range == null)
                return;

            // The size comes from the item text, not the position. setupSizePicker lists 5 to 300,
            // so position 0 holds "5" and parses to 5.
            int fontSize = Integer.parseInt(item.text.toString());
            for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                    Cell2 cell = sheetModel.getCell(i, j);
                    if (cell != null) {
                        CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                        CellFormat format2 = format.copy();

                        FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                        FontFactory fontFactory2 = fontFactory.copy();
                        fontFactory2.setFontSize(fontSize);
                        format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));

                        cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                        CellContent content = new CellContent();
                        content.setText(cell.getTextValue());
                        cell.setContent(content);
                        cell.refresh();
                    }
                }
            }

            tableView.refreshCells(tableView.getSelection());
        }
    };

    /**
     * Border style is sheet-wide. It is stored on the model rather than per cell, so the whole
     * table is refreshed and no selection is needed.
     */
    private MenuPopup.OnMenuItemClickListener borderListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents)
                return;

            borderStyleView.setText(item.text);
            // Popup positions 0, 1 and 2 map to model codes 1, 2 and 4; writeCell and loadSheet
            // translate these same three codes to and from the workbook. Any later position only
            // changes the label.
            switch (position + 1) {
                case 1:
                    sheetModel.setBorderStyle(1);
                    break;

                case 2:
                    sheetModel.setBorderStyle(2);
                    break;

                case 3:
                    sheetModel.setBorderStyle(4);
                    break;
            }

            tableView.refresh();
        }
    };

    /**
     * Cancel button of the size dialog: closes the dialog and clears the field so showSizeDialog
     * can open it again.
     */
    private DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            sizeDialog.dismiss();
            sizeDialog = null;
        }
    };

    /**
     * OK button of the size dialog. It reads the chosen row and column counts before dismissing,
     * then rebuilds the sheet in the background through CreateTableTask. The counts read here
     * overwrite the task's 3 by 3 defaults.
     */
    private DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            int rows = sizeDialog.getRows();
            int columns = sizeDialog.getColumns();

            CreateTableTask task = new CreateTableTask();
            task.rowCount = rows;
            task.columnCount = columns;
            task.execute(0);

            sizeDialog.dismiss();
            sizeDialog = null;
        }
    };

    /**
     * Copies one model cell into a new POI cell. It writes the text, then builds a fresh
     * XSSFCellStyle and XSSFFont from the cell's format and font entries plus the sheet-wide
     * border style and color. buildWorkbook calls it once per cell, so each exported cell gets its
     * own style and font. It returns the same cell it was given.
     */
    private Cell writeCell(XSSFWorkbook workbook, Cell2 cell, XSSFCell xssfCell) {
        xssfCell.setCellValue(cell.getTextValue().toString());

        CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
        FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());

        // The new style starts as a clone of the cell's current style, so any attribute not set
        // below keeps that style's value.
        XSSFCellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(xssfCell.getCellStyle());
        for (short i = 0; i < workbook.getNumberOfFonts(); i++) {
            if (workbook.getFontAt(i).getFontName().equals(fontFactory.getFontName())) {
                style.setFont(workbook.getFontAt(i));
                break;
            }
        }

        // The font size is cast to a short for setFontHeightInPoints. The color goes through
        // SpreadsheetUtils.colorFromRgb, the same conversion used for the fill and border colors
        // below.
        XSSFFont font = workbook.createFont();
        font.setFontName(fontFactory.getFontName());
        font.setFontHeightInPoints((short)fontFactory.getFontSize());
        font.setColor(SpreadsheetUtils.colorFromRgb(fontFactory.getColor()));
        if (fontFactory.isUnderline())
            font.setUnderline(Font.U_SINGLE);
        else
            font.setUnderline(Font.U_NONE);

        // Style codes follow the model's convention: 1 is bold, 2 is italic, 3 is bold italic, and
        // 0 or any unknown code is plain. toggleBold, toggleItalic, refreshToolbar and readCell
        // use the same codes.
        switch (fontFactory.getStyle()) {
            case 1: // 加粗
                font.setBold(true);
                font.setItalic(false);
                break;

            case 2: // 斜体
                font.setBold(false);
                font.setItalic(true);
                break;

            case 3: // 加粗斜体
                font.setBold(true);
                font.setItalic(true);
                break;

            default:
                font.setBold(false);
                font.setItalic(false);
                break;
        }

        style.setFont(font);
        // The model's alignment codes are handed straight to HorizontalAlignment.forInt and
        // VerticalAlignment.forInt, so stored values must be valid codes for those enums. The
        // toolbar writes 1 to 3 for horizontal and 0 to 2 for vertical.
        style.setAlignment(HorizontalAlignment.forInt(format.getAlign()));
        style.setVerticalAlignment(VerticalAlignment.forInt(format.getVAlign()));
        style.setFillForegroundColor(SpreadsheetUtils.colorFromRgb(format.getBackColor()));

        // Applies the sheet-wide border style to all four sides. Model codes 1 and 2 become
        // BorderStyle values 1 and 2, and code 4 becomes value 5. Any other code leaves the cloned
        // borders unchanged. loadSheet reverses this mapping.
        switch (sheetModel.getBorderStyle()) {
            case 1:
                style.setBorderTop(BorderStyle.valueOf((short)1));
                style.setBorderBottom(BorderStyle.valueOf((short)1));
                style.setBorderLeft(BorderStyle.valueOf((short)1));
                style.setBorderRight(BorderStyle.valueOf((short)1));
                break;

            case 2:
                style.setBorderTop(BorderStyle.valueOf((short)2));
                style.setBorderBottom(BorderStyle.valueOf((short)2));
                style.setBorderLeft(BorderStyle.valueOf((short)2));
                style.setBorderRight(BorderStyle.valueOf((short)2));
                break;

            case 4:
                style.setBorderTop(BorderStyle.valueOf((short)5));
                style.setBorderBottom(BorderStyle.valueOf((short)5));
                style.setBorderLeft(BorderStyle.valueOf((short)5));
                style.setBorderRight(BorderStyle.valueOf((short)5));
                break;
        }

        // Border color is sheet-wide as well, so every exported cell gets the same four border
        // colors.
        style.setTopBorderColor(SpreadsheetUtils.colorFromRgb(sheetModel.getBorderColor()));
        style.setBottomBorderColor(SpreadsheetUtils.colorFromRgb(sheetModel.getBorderColor()));
        style.setLeftBorderColor(SpreadsheetUtils.colorFromRgb(sheetModel.getBorderColor()));
        style.setRightBorderColor(SpreadsheetUtils.colorFromRgb(sheetModel.getBorderColor()));

        style.setFillPattern(FillPatternType.forInt(1));
        xssfCell.setCellStyle(style);

        return xssfCell;
    }

    /**
     * Open sheet-selection dialog, guarded and cleared in the same way as the other dialog fields.
     */
    private SheetSelectDialog sheetSelectDialog = null;

    /**
     * Select-all checkbox handler: checking it selects every cell, and unchecking it clears the
     * selection. Selecting a cell or starting an edit unchecks the box again through
     * onCellSelected and onCellEditRequested.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (suppressEvents)
                return;

            // An empty sheet has no valid range. Without this guard, the range built below would
            // end at -1.
            if(sheetModel.getRowCount() == 0 || sheetModel.getColumnCount() == 0)
                return;

            if (!selectAllCheckBox.isChecked())
                tableView.setSelection(null);
            else {
                // Arguments are column-first, as in every CellRange built in this class. For 4
                // rows and 6 columns this gives (0, 0, 5, 3).
                CellRange range = new CellRange(0, 0, sheetModel.getColumnCount() - 1, sheetModel.getRowCount() - 1);
                tableView.setSelection(range);
            }

            tableView.refresh();
        }
    };

    /**
     * Must run before onCreateView, which attaches cell listeners to this model and binds the
     * table view to it.
     */
    public void setSheetHost(TableItem sheetHost) {
        this.sheetHost = sheetHost;
        sheetModel = sheetHost.getListener();
    }

    /**
     * Asks for confirmation, then empties the text of each existing cell in range, or in the whole
     * sheet when range is null. Formats, merges and sizes stay as they are; only the content is
     * replaced. A second call while the dialog is open is ignored.
     */
    public void showClearConfirm(final CellRange range, String message) {
        if (clearDialog != null)
            return;

        clearDialog = new ConfirmDialog(context, message);
        clearDialog.show();
        clearDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The defaults cover the whole sheet. With 4 rows and 6 columns they are rows 0 to
                // 3 and columns 0 to 5; a given range overrides them.
                int rowFrom = 0;
                int rowTo = sheetModel.getRowCount() - 1;

                int columnFrom = 0;
                int columnTo = sheetModel.getColumnCount() - 1;
                if (range != null) {
                    rowFrom = range.getFirstRow();
                    rowTo = range.getLastRow();
                    columnFrom = range.getFirstColumn();
                    columnTo = range.getLastColumn();
                }

                for (int j = rowFrom; j <= rowTo; j++) {
                    for (int k = columnFrom; k <= columnTo; k++) {
                        Cell2 cell = sheetModel.getCell(j, k);

                        if (cell != null) {
                            CellContent content = new CellContent();
                            content.setText("");
                            cell.setContent(content);
                            cell.refresh();
                        }
                    }
                }

                // Redraws the whole table, then closes the dialog and clears the field.
                tableView.refresh();

                clearDialog.dismiss();
                clearDialog = null;
            }
        });

        // Both the cancel button and the dialog's own cancel callback close the dialog and clear
        // the field. Neither touches the sheet.
        clearDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearDialog.dismiss();
                clearDialog = null;
            }
        });

        clearDialog.setCancelCallback(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                clearDialog.dismiss();
                clearDialog = null;
            }
        });
    }

    /**
     * Opens a ColorPickerDialog whose dialog id routes the result: onColorChanged treats 26 as
     * font color, 27 as fill color and 28 as border color. The starting color comes from
     * colorForTarget, and the preset swatches come from paletteFor, which depends on the host
     * model's color type.
     */
    public void showColorPicker(int id, boolean showDefault, boolean showTransparent, boolean showCustom, boolean showGradient, boolean showBlack) {
        ColorPickerDialog picker = ColorPickerDialog.newBuilder()
                .setShowCustom(showCustom)
                .setShowDefault(showDefault)
                .setShowTransparent(showTransparent)
                .setShowGradient(showGradient)
                .setColor(colorForTarget(id))
                .setDialogId(id)
                .setPresets(paletteFor(showBlack))
                .setColorType(this.sheetHost.getModel().getColorType())
                .create();
        picker.setColorPickListener(this);
        // The id doubles as the fragment tag, so each color target uses a distinct tag.
        picker.show(this.getActivity().getFragmentManager(), "" + id);
    }

    /**
     * Opens a text dialog prefilled with the cell's text. On confirm, it replaces the cell's
     * content with the entered text and refreshes that cell; the text is read before the dialog is
     * dismissed. The call is ignored while another text dialog is open.
     */
    public void showTextEditor(final Cell2 cell) {
        if (textDialog != null)
            return;

        String text = cell.getTextValue().toString();
        textDialog = new TextInputDialog(context, getString(R.string.text_dialog_title), text);
        textDialog.show();
        textDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = textDialog.getText();
                textDialog.dismiss();
                textDialog = null;

                CellContent content = new CellContent();
                content.setText(text);
                cell.setContent(content);
                cell.refresh();
            }
        });

        textDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                textDialog.dismiss();
                textDialog = null;
            }
        });

        textDialog.setCancelCallback(new TextInputDialog.TextInputCancelListener() {
            @Override
            public void onCancel() {
                textDialog.dismiss();
                textDialog = null;
            }
        });
    }

    /**
     * Opens the row and column count dialog. Its OK listener rebuilds the whole sheet with
     * CreateTableTask, which replaces the current model.
     */
    public void showSizeDialog() {
        if (sizeDialog != null)
            return;

        sizeDialog = new NumberInputDialog(context, getString(R.string.size_dialog_title));
        sizeDialog.show();
        sizeDialog.setConfirmListener(dialogOkListener);
        sizeDialog.setCancelListener(dialogCancelListener);
        sizeDialog.setCallback(new NumberInputDialog.BackListener() {
            @Override
            public void onBack() {
                sizeDialog.dismiss();
                sizeDialog = null;
            }
        });
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Routes picker results by request code and drops any result other than RESULT_OK. An opened
     * file is first inspected for sheet names: none shows an error, one is imported directly, and
     * several open the sheet selector with the first sheet preselected. A save result exports
     * straight to the chosen document.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == openRequestCode) {
            Uri fileUri = data.getData();
            if (fileUri == null) {
                ActivityUtils.showLongToast(context, getString(R.string.msg_table_file_error));
                return;
            }

            // An empty list of names is reported the same way as a missing URI, as a file error.
            List items = SpreadsheetUtils.getSheetNames(context, fileUri);
            if (items.size() == 0) {
                ActivityUtils.showLongToast(context, getString(R.string.msg_table_file_error));
                return;
            }
            else if (items.size() > 1) {
                ArrayList sheets = new ArrayList();
                for (int index = 0; index < items.size(); index++) {
                    SelectorItemModel item = new SelectorItemModel();
                    item.setName(items.get(index).toString());
                    item.setValue(index);
                    if (index == 0)
                        item.setSelected(true);

                    sheets.add(item);
                }

                showSheetSelector(fileUri, sheets);
            }
            else {
                // With exactly one sheet, execute(0) passes index 0, which importWorkbook reads as
                // the sheet index.
                ImportTask task = new ImportTask();
                task.fileUri = fileUri;
                task.execute(0);
            }
        }
        else if (requestCode == saveRequestCode) {
            Uri fileUri = data.getData();
            if (fileUri == null)
                return;

            // Mode 1 writes the workbook to the URI returned by the save picker.
            ExportTask task = new ExportTask();
            task.mode = 1;
            task.sourceUri = fileUri;
            task.execute(0);
        }
    }

    /**
     * Applies a picked color according to the dialog id. Font and fill colors go to each existing
     * cell of the selection through the same copy-on-write path as the font menus; with no
     * selection, only the swatch changes. The border color is sheet-wide and needs no selection.
     */
    @Override
    public void onColorChanged(int id, int color) {
        switch (id) {
            case 26: // 字体颜色
                fontColorView.setBackgroundColor(color);

                // range is declared in case 26 and reused in case 27. In both cases the swatch is
                // updated before the selection check.
                CellRange range = null;
                range = tableView.getSelection();
                if (range == null)
                    return;

                for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                    for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                        Cell2 cell = sheetModel.getCell(i, j);
                        if (cell != null) {
                            CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                            CellFormat format2 = format.copy();

                            FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                            FontFactory fontFactory2 = fontFactory.copy();
                            fontFactory2.setColor(color);
                            format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));

                            cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                            CellContent content = new CellContent();
                            content.setText(cell.getTextValue());
                            cell.setContent(content);
                            cell.refresh();
                        }
                    }
                }

                tableView.refreshCells(tableView.getSelection());
                break;

            case 27:
                fillColorView.setBackgroundColor(color);

                range = tableView.getSelection();
                if (range == null)
                    return;

                for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                    for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                        Cell2 cell = sheetModel.getCell(i, j);
                        if (cell != null) {
                            CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                            CellFormat format2 = format.copy();
                            // The fill color lives on the format entry itself, so only the format
                            // is copied here, not the font.
                            format2.setBackColor(color);
                            cell.setFormatKey(sheetModel.getFormatTable().add(format2));

                            CellContent content = new CellContent();
                            content.setText(cell.getTextValue());
                            cell.setContent(content);
                            cell.refresh();
                        }
                    }
                }

                tableView.refreshCells(tableView.getSelection());
                break;

            // The border color is stored on the model only; writeCell reads it for every exported
            // border. Here the view is invalidated rather than refreshed.
            case 28:
                sheetColorView.setBackgroundColor(color);
                sheetModel.setBorderColor(color);
                tableView.invalidate();
                break;
        }
    }

    /**
     * Nothing needs undoing on cancel, because colors are applied only when onColorChanged fires.
     */
    @Override
    public void onColorPickCancelled(int id) {

    }

    /**
     * Rebuilds the sheet as a blank grid of rowCount by columnCount cells. createTable runs in
     * doInBackground, off the main thread. The view is reset and rebound to the new model
     * afterwards in onPostExecute, on the main thread.
     */
    private class CreateTableTask extends AsyncTask<Object, Object, Integer> {
        private WaitDialog progressDialog = null;

        /**
         * Defaults used only if the caller does not set them; dialogOkListener, the one caller
         * here, sets both.
         */
        private int rowCount = 3;
        private int columnCount = 3;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            createTable(rowCount, columnCount);
            return null;
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Integer errorCode) {
            onTableCreated(errorCode);
        }

        /**
         * Clears the selection and view state before binding the new model. The border label and
         * swatch are reset to fixed starting values, not read from the model.
         */
        protected void onTableCreated(Integer errorCode) {
            hideProgress();

            borderStyleView.setText("1");
            sheetColorView.setBackgroundColor(Color.RED);

            tableView.setSelection(null);
            tableView.reset();

            tableView.setTable(sheetModel);
            tableView.refresh();
        }

        /**
         * The dialog is created lazily and is not cancelable, so the user cannot dismiss it while
         * the task runs.
         */
        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.msg_table_creating));
            }

            progressDialog.show();
        }

        /**
         * Dismissal errors are swallowed and the field is cleared either way, so a later
         * showProgress creates a fresh dialog.
         */
        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {

                }
                progressDialog = null;
            }
        }
    }

    /**
     * Loads one sheet of fileUri on a background thread, using the first execute argument as the
     * sheet index. importWorkbook only builds the new model and records success. Swapping the
     * model into this fragment, the host and the view happens in onImportFinished on the main
     * thread.
     */
    private class ImportTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;
        private boolean success = false;
        /**
         * Holds the model built in the background until onImportFinished installs it.
         */
        private SheetData loadedModel = null;

        /**
         * Set by the caller before execute.
         */
        public Uri fileUri;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            return importWorkbook(integers);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        // 导入指定工作簿的指定工作表
        protected Integer importWorkbook(Integer... params) {
            Workbook workbook = SpreadsheetUtils.openWorkbook(context, fileUri);
            if (workbook == null) {
                success = false;
                return null;
            }

            // Index of the sheet to read: 0 for a single-sheet file, or the position picked in the
            // sheet selector.
            int sheetIndex = params[0];
            // The third argument is forwarded to the SheetModelImpl constructor; createTable
            // passes the same value when building a blank sheet.
            SheetData model = loadSheet(workbook, sheetIndex, 5);
            if (model == null) {
                success = false;
                return null;
            }

            // The old model is destroyed only after the new sheet has loaded, on the main thread in
            // onImportFinished. A failed import returns earlier and leaves the current sheet
            // untouched.
            loadedModel = model;
            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            onImportFinished(errorCode);
        }

        /**
         * Main-thread half of the import. On success, the new model replaces the old one in this
         * fragment and in the host, and the view is reset and rebound. On failure, only a toast
         * appears.
         */
        protected void onImportFinished(Integer errorCode) {
            hideProgress();
            if(success) {
                sheetModel.destroy(); // 销毁旧的model
                sheetModel = loadedModel;
                sheetHost.setListener(sheetModel);
                borderStyleView.setText("1");
                sheetColorView.setBackgroundColor(Color.RED);
                tableView.reset();
                tableView.setTable(sheetModel);
                tableView.refresh();
            }
            else {
                ActivityUtils.showLongToast(context, getString(R.string.msg_table_import_failed));
            }
        }

        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.msg_table_importing));
            }

            progressDialog.show();
        }

        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }

                progressDialog = null;
            }
        }
    }

    /**
     * Builds an XSSFWorkbook from the current model in the background and writes it out. mode, and
     * sourceUri for mode 1, must be set before execute. onExportFinished reads success and mode to
     * decide whether to share, or which toast to show.
     */
    private class ExportTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;
        private boolean success = false;

        public int mode = 0; // 0: 先写入一个临时文件，然后引导分享 1: 直接写入所选文件
        public Uri sourceUri = null;
        /**
         * Set in doInBackground for mode 0 and read in onExportFinished to build the share URI.
         */
        public File tempFile;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            return exportWorkbook(integers);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        // 转换表模型并输出到excel文件
        protected Integer exportWorkbook(Integer... params) {
            if (mode == 0) { // 写入临时文件，然后引导分享
                // The same fixed path under external storage is used on every share.
                String tempPath = Environment.getExternalStorageDirectory() + File.separator + "temp.xlsx";
                tempFile = new File(tempPath);

                Workbook workbook = buildWorkbook();
                if (workbook == null) {
                    success = false;
                    return null;
                }

                success = SpreadsheetUtils.writeWorkbookToFile(workbook, tempFile);
            }
            else if (mode == 1) { // 直接写入所选文件
                Workbook workbook = buildWorkbook();
                if (workbook == null) {
                    success = false;
                    return null;
                }

                success = SpreadsheetUtils.writeWorkbookToUri(context, workbook, sourceUri);
            }

            // Reached for every mode. For a mode other than 0 or 1 nothing is written, success
            // stays false, and onExportFinished shows nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            onExportFinished(errorCode);
        }

        protected void onExportFinished(Integer errorCode) {
            hideProgress();
            if (mode == 0) { // 分享数据
                if (success) {
                    Uri fileUri = FileUtils.getUriForFile(context, tempFile);
                    // The temp file is turned into a shareable URI through FileUtils and sent with
                    // a generic type through ShareHelper, along with shareRequestCode.
                    ShareHelper.ShareBuilder builder = new ShareHelper.ShareBuilder(getActivity());
                    builder.setType("*/*")
                            .setStream(fileUri)
                            .setTitle("Share File")
                            .setRequestCode(shareRequestCode)
                            .build()
                            .share();
                }
                else {
                    ActivityUtils.showLongToast(context, getString(R.string.msg_table_file_error));
                }
            }
            else if (mode == 1) { // 直接保存
                if (success) {
                    ActivityUtils.showLongToast(context, getString(R.string.msg_table_saved));
                }
                else {
                    ActivityUtils.showLongToast(context, getString(R.string.msg_table_save_failed));
                }
            }
        }

        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.msg_table_exporting));
            }

            progressDialog.show();
        }

        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }

                progressDialog = null;
            }
        }
    }

    @Override
    public void onFragmentAttached(final FragmentHost host, BaseFragment fragment) {
    }

    /**
     * First call: attaches cell listeners, inflates the layout, binds views and listeners, and
     * sets up the table. Later calls: return the cached view after removing it from any old
     * parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // context is cached here and used by every dialog, popup and task, so none of them can run
        // before this line.
        context = getContext();

        app = (FkShowApp)getActivity().getApplication();
        if (rootView == null) {
            // Wires the current model's cells before the layout is inflated; this needs the
            // sheetModel set in setSheetHost.
            attachCellListeners();
            rootView = inflater.inflate(R.layout.fragment_spreadsheet, container, false);

            // 绑定按钮
            bindViews();
            bindClickListeners();
            setupTable();
        }
        else {
            // A cached view may still belong to the old container, so it is detached before being
            // returned for reattachment.
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Replaces the model with a new blank grid of rows by columns. The old model is destroyed
     * first, each new cell gets the fragment's listener, and the host then loads sizes and
     * receives the model. Called from CreateTableTask.doInBackground.
     */
    private void createTable(int rows, int columns) {
        sheetModel.destroy(); // 销毁旧模型
        sheetModel = new SheetModelImpl(context, 5, rows, columns);

        // 添加单元格事件监听器
        for (int i = 0; i < sheetModel.getRowCount(); i++) {
            for (int j = 0; j < sheetModel.getColumnCount(); j++) {
                // getCell's result is used without a null check, so the new model must hold a cell
                // at every index in range.
                Cell2 cell = sheetModel.getCell(i, j);
                cell.setCellListener(new CellListener() {
                    @Override
                    public boolean onSelected(Cell2 cell) {
                        onCellSelected(cell);
                        return false;
                    }

                    @Override
                    public boolean onEditRequested(Cell2 cell) {
                        onCellEditRequested(cell);
                        return true;
                    }
                });
            }
        }

        // The host supplies row heights and column widths for the new counts before it is handed
        // the model.
        sheetHost.loadRowHeights(true, rows);
        sheetHost.loadColumnWidths(true, columns);
        sheetHost.setListener(sheetModel);
    }

    /**
     * Called by a cell's listener when that cell is selected. It syncs the toolbar to the cell and
     * unchecks select-all.
     */
    private void onCellSelected(Cell2 cell) {
        refreshToolbar(cell);
        selectAllCheckBox.setChecked(false);
    }

    /**
     * Called when a cell asks to be edited. It opens the text editor for that cell and unchecks
     * select-all.
     */
    private void onCellEditRequested(Cell2 cell) {
        showTextEditor(cell);
        selectAllCheckBox.setChecked(false);
    }

    /**
     * Looks up the toolbar controls and the table view in the inflated layout. It must run before
     * bindClickListeners and setupTable, which use these fields.
     */
    private void bindViews() {
        sizeButton = (ImageView)rootView.findViewById(R.id.size_button);
        openButton = (ImageView)rootView.findViewById(R.id.open_button);
        saveButton = (ImageView)rootView.findViewById(R.id.save_button);
        shareButton = (ImageView)rootView.findViewById(R.id.share_button);
        fontNameView = (TextView)rootView.findViewById(R.id.text_font_name);
        fontNameLayout = (LinearLayout)rootView.findViewById(R.id.text_font_layout);
        fontSizeView = (TextView)rootView.findViewById(R.id.text_font_size);
        fontSizeLayout = (LinearLayout)rootView.findViewById(R.id.text_font_size_layout);
        fontColorView = (TextView)rootView.findViewById(R.id.text_color_swatch);
        fontColorLayout = (LinearLayout)rootView.findViewById(R.id.text_color_layout);
        fillColorView = (TextView)rootView.findViewById(R.id.fill_color_view);
        fillColorLayout = (LinearLayout)rootView.findViewById(R.id.fill_color_layout);
        boldButton = (ImageView)rootView.findViewById(R.id.text_bold_icon);
        italicButton = (ImageView)rootView.findViewById(R.id.text_italic_icon);
        underlineButton = (ImageView)rootView.findViewById(R.id.text_underline_icon);
        alignLeftButton = (ImageView)rootView.findViewById(R.id.align_left_button);
        alignCenterButton = (ImageView)rootView.findViewById(R.id.align_center_button);
        alignRightButton = (ImageView)rootView.findViewById(R.id.align_right_button);
        valignTopButton = (ImageView)rootView.findViewById(R.id.valign_top_button);
        valignMiddleButton = (ImageView)rootView.findViewById(R.id.valign_middle_button);
        valignBottomButton = (ImageView)rootView.findViewById(R.id.valign_bottom_button);
        insertRowButton = (ImageView)rootView.findViewById(R.id.insert_row_button);
        insertColumnButton = (ImageView)rootView.findViewById(R.id.insert_column_button);
        deleteRowButton = (ImageView)rootView.findViewById(R.id.delete_row_button);
        deleteColumnButton = (ImageView)rootView.findViewById(R.id.delete_column_button);
        heightenRowsButton = (ImageView)rootView.findViewById(R.id.heighten_rows_button);
        widenColumnsButton = (ImageView)rootView.findViewById(R.id.widen_columns_button);
        narrowRowsButton = (ImageView)rootView.findViewById(R.id.narrow_rows_button);
        narrowColumnsButton = (ImageView)rootView.findViewById(R.id.narrow_columns_button);
        mergeButton = (ImageView)rootView.findViewById(R.id.merge_button);
        unmergeButton = (ImageView)rootView.findViewById(R.id.unmerge_button);
        clearButton = (ImageView)rootView.findViewById(R.id.clear_button);
        sheetColorView = (TextView)rootView.findViewById(R.id.sheet_color_view);
        sheetColorLayout = (LinearLayout)rootView.findViewById(R.id.sheet_color_layout);
        borderStyleView = (TextView)rootView.findViewById(R.id.border_style_view);
        borderStyleLayout = (LinearLayout)rootView.findViewById(R.id.border_style_layout);
        selectAllCheckBox = (CheckBox)rootView.findViewById(R.id.select_all_check_box);
        tableView = (TableView)rootView.findViewById(R.id.table_view);
        backButton = (TextView)rootView.findViewById(R.id.back_button);
    }

    /**
     * Routes all these controls to onClick, except the select-all box, which has its own listener.
     */
    private void bindClickListeners() {
        sizeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        fontNameLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        fontColorLayout.setOnClickListener(this);
        fillColorLayout.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        valignTopButton.setOnClickListener(this);
        valignMiddleButton.setOnClickListener(this);
        valignBottomButton.setOnClickListener(this);
        insertRowButton.setOnClickListener(this);
        insertColumnButton.setOnClickListener(this);
        deleteRowButton.setOnClickListener(this);
        deleteColumnButton.setOnClickListener(this);
        heightenRowsButton.setOnClickListener(this);
        widenColumnsButton.setOnClickListener(this);
        narrowRowsButton.setOnClickListener(this);
        narrowColumnsButton.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        unmergeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        sheetColorLayout.setOnClickListener(this);
        borderStyleLayout.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(selectAllListener);
        backButton.setOnClickListener(this);

    }

    /**
     * Dispatches toolbar clicks by view id. Each color target opens the picker with its own id,
     * and custom and gradient choices are offered only when the host model's gray level is
     * non-zero.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_button: // openButton
                openFilePicker();
                break;

            case R.id.save_button: // saveButton
                launchSaveDialog();
                break;

            case R.id.share_button: // shareButton
                startExport();
                break;

            case R.id.back_button: // backButton
                exitEditMode();
                break;

            case R.id.text_font_layout: // fontNameLayout
                fontPopup.showBelow(fontNameView);
                break;

            case R.id.text_font_size_layout: // fontSizeLayout
                sizePopup.showBelow(fontSizeView);
                break;

            case R.id.text_color_layout: { // fontColorLayout
                boolean showCustom = false;
                boolean showGradient = false;
                if (this.sheetHost.getModel().getGrayLevel() != 0) {
                    showCustom = true;
                    showGradient = true;
                }

                // For font color, black is left out of the presets; the fill and border color
                // pickers include it.
                showColorPicker(26, false, false, showCustom, showGradient, false);
                break;
            }

            case R.id.fill_color_layout: { // fillColorLayout
                boolean showCustom = false;
                boolean showGradient = false;
                if (this.sheetHost.getModel().getGrayLevel() != 0) {
                    showCustom = true;
                    showGradient = true;
                }

                showColorPicker(27, false, false, showCustom, showGradient, true);
                break;
            }

            case R.id.sheet_color_layout: { // sheetColorLayout
                boolean showCustom = false;
                boolean showGradient = false;
                if (this.sheetHost.getModel().getGrayLevel() != 0) {
                    showCustom = true;
                    showGradient = true;
                }

                showColorPicker(28, false, false, showCustom, showGradient, true);
                break;
            }

            case R.id.text_bold_icon: // boldButton
                toggleBold();
                break;

            case R.id.text_italic_icon: // italicButton
                toggleItalic();
                break;

            case R.id.text_underline_icon: // underlineButton
                toggleUnderline();
                break;

            // Horizontal codes 1 to 3 and vertical codes 0 to 2 are the values stored in
            // CellFormat and exported through the POI alignment enums.
            case R.id.align_left_button: // alignLeftButton
                applyHorizontalAlign(1);
                break;

            case R.id.align_center_button: // alignCenterButton
                applyHorizontalAlign(2);
                break;

            case R.id.align_right_button: // alignRightButton
                applyHorizontalAlign(3);
                break;

            case R.id.valign_top_button: // valignTopButton
                applyVerticalAlign(0);
                break;

            case R.id.valign_middle_button: // valignMiddleButton
                applyVerticalAlign(1);
                break;

            case R.id.valign_bottom_button: // valignBottomButton
                applyVerticalAlign(2);
                break;

            case R.id.insert_row_button: // insertRowButton
                insertRow();
                break;

            case R.id.insert_column_button: // insertColumnButton
                insertColumn();
                break;

            case R.id.delete_row_button: // deleteRowButton
                deleteRows();
                break;

            case R.id.delete_column_button: // deleteColumnButton
                deleteColumns();
                break;

            case R.id.heighten_rows_button: // heightenRowsButton
                heightenRows();
                break;

            case R.id.widen_columns_button: // widenColumnsButton
                widenColumns();
                break;

            case R.id.narrow_rows_button: // narrowRowsButton
                narrowRows();
                break;

            case R.id.narrow_columns_button: // narrowColumnsButton
                narrowColumns();
                break;

            case R.id.merge_button: // mergeButton
                mergeSelection();
                break;

            case R.id.unmerge_button: // unmergeButton
                unmergeSelection();
                break;

            case R.id.clear_button: // clearButton
                confirmClearContent();
                break;

            case R.id.size_button: // sizeButton
                showSizeDialog();
                break;

            case R.id.border_style_layout: // borderStyleLayout
                borderPopup.showBelow(borderStyleView);
                break;
        }
    }

    /**
     * Adds one unit of width to each selected column, or to every column when nothing is selected.
     * There is no upper limit; narrowColumns is the counterpart, with a floor of 8.
     */
    private void widenColumns() {
        int colFrom = 0;
        int colTo = sheetModel.getColumnCount() - 1;
        CellRange range = null;
        range = tableView.getSelection();
        if (range != null) {
            colFrom = range.getFirstColumn();
            colTo = range.getLastColumn();
        }

        for (int col = colFrom; col <= colTo; col++) {
            int width = sheetModel.getColumnWidth(col);
            width++;
            sheetModel.setColumnWidth(col, width);
        }

        tableView.refresh();
    }

    /**
     * Adds one unit of height to each selected row, or to every row when nothing is selected.
     * There is no upper limit here.
     */
    private void heightenRows() {
        int rowFrom = 0;
        int rowTo = sheetModel.getRowCount() - 1;
        CellRange range = null;
        range = tableView.getSelection();
        if (range != null) {
            rowFrom = range.getFirstRow();
            rowTo = range.getLastRow();
        }

        for (int row = rowFrom; row <= rowTo; row++) {
            int height = sheetModel.getRowHeight(row);
            height++;
            sheetModel.setRowHeight(row, height);
        }

        tableView.refresh();
    }

    /**
     * Sets the horizontal alignment of each existing cell in the selection and highlights the
     * matching button. With no selection nothing changes, not even the buttons.
     */
    private void applyHorizontalAlign(int hAlign) {
        CellRange range = null;
        range = tableView.getSelection();
        if (range == null)
            return;

        // All three buttons are reset to white first, so at most one is red. A code other than 1
        // to 3 leaves all of them white.
        alignLeftButton.setColorFilter(Color.WHITE);
        alignCenterButton.setColorFilter(Color.WHITE);
        alignRightButton.setColorFilter(Color.WHITE);

        switch (hAlign) {
            case 1:
                alignLeftButton.setColorFilter(Color.RED);
                break;

            case 2:
                alignCenterButton.setColorFilter(Color.RED);
                break;

            case 3:
                alignRightButton.setColorFilter(Color.RED);
                break;
        }

        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null) {
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    CellFormat format2 = format.copy();

                    format2.setAlign(hAlign);
                    cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                    CellContent content = new CellContent();
                    content.setText(cell.getTextValue());
                    cell.setContent(content);
                    cell.refresh();
                }
            }
        }

        tableView.refreshCells(tableView.getSelection());
    }

    /**
     * Same as applyHorizontalAlign but for vertical alignment, with codes 0 to 2 for top, middle
     * and bottom.
     */
    private void applyVerticalAlign(int vAlign) {
        CellRange range = null;
        range = tableView.getSelection();
        if (range == null)
            return;

        valignTopButton.setColorFilter(Color.WHITE);
        valignMiddleButton.setColorFilter(Color.WHITE);
        valignBottomButton.setColorFilter(Color.WHITE);

        switch (vAlign) {
            case 0:
                valignTopButton.setColorFilter(Color.RED);
                break;

            case 1:
                valignMiddleButton.setColorFilter(Color.RED);
                break;

            case 2:
                valignBottomButton.setColorFilter(Color.RED);
                break;
        }

        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null) {
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    CellFormat format2 = format.copy();

                    format2.setVAlign(vAlign);
                    cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                    CellContent content = new CellContent();
                    content.setText(cell.getTextValue());
                    cell.setContent(content);
                    cell.refresh();
                }
            }
        }

        tableView.refreshCells(tableView.getSelection());
    }

    /**
     * Deletes the selected rows but keeps at least one. On a single-row sheet it does nothing.
     * When the selection spans every row, the first row is kept: with 5 rows and rows 0 to 4
     * selected, rows 1 to 4 are deleted.
     */
    private void deleteRows() {
        if(tableView.getSelection() == null)
            return;
        if(sheetModel.getRowCount() == 1)
            return;

        CellRange range = tableView.getSelection();
        int rowFrom = range.getFirstRow();
        int rowTo = range.getLastRow();
        if(rowFrom == 0 && rowTo == sheetModel.getRowCount() - 1)
            rowFrom = rowFrom + 1;

        sheetModel.deleteRows(rowFrom, rowTo);

        // The vertical scroll offset is saved, reset, and then set back to the saved value after
        // the rows are removed.
        int scrollY = tableView.getTableScrollY();
        if(scrollY > 0) {
            tableView.resetScrollY();
            tableView.setTableScrollY(scrollY);
        }

        // The row count changed, so the view is relaid out before it is redrawn.
        tableView.relayout();
        tableView.refresh();
    }

    /**
     * Inserts a row after the last selected row, or at the end when nothing is selected; with rows
     * 2 to 4 selected, the new row goes in at index 5. The new row's cells get the fragment's
     * listener, so they can be selected and edited like the rest.
     */
    private void insertRow() {
        int row = sheetModel.getRowCount(); // 尾部

        if (tableView.getSelection() != null)
            row = tableView.getSelection().getLastRow() + 1;

        sheetModel.insertRow(row);
        for (int i = 0; i < sheetModel.getColumnCount(); i++) {
            Cell2 cell = sheetModel.getCell(row, i);
            if (cell != null) {
                cell.setCellListener(new CellListener() {
                    @Override
                    public boolean onSelected(Cell2 cell) {
                        onCellSelected(cell);
                        return false;
                    }

                    @Override
                    public boolean onEditRequested(Cell2 cell) {
                        onCellEditRequested(cell);
                        return true;
                    }
                });
            }
        }

        tableView.relayout();
        tableView.refresh();
    }

    /**
     * Deletes the selected columns but keeps at least one. With 6 columns and columns 0 to 5
     * selected, columns 1 to 5 are deleted; on a single-column sheet nothing happens.
     */
    private void deleteColumns() {
        if(tableView.getSelection() == null)
            return;
        if(sheetModel.getColumnCount() == 1)
            return;

        CellRange range = tableView.getSelection();
        int colFrom = range.getFirstColumn();
        int colTo = range.getLastColumn();
        if(colFrom == 0 && colTo == sheetModel.getColumnCount() - 1)
            colFrom = colFrom + 1;

        sheetModel.deleteColumns(colFrom, colTo);

        int scrollX = tableView.getTableScrollX();
        if(scrollX > 0) {
            tableView.resetScrollX();
            tableView.setTableScrollX(scrollX);
        }

        tableView.relayout();
        tableView.refresh();
    }

    /**
     * Inserts a column after the last selected column, or at the end, then attaches the fragment's
     * listener to each cell of that new column.
     */
    private void insertColumn() {
        int col = sheetModel.getColumnCount();
        if(tableView.getSelection() != null)
            col = tableView.getSelection().getLastColumn() + 1;

        sheetModel.insertColumn(col);
        for (int row = 0; row < sheetModel.getRowCount(); row++) {
            Cell2 cell = sheetModel.getCell(row, col);
            if (cell != null) {
                cell.setCellListener(new CellListener() {
                    @Override
                    public boolean onSelected(Cell2 cell) {
                        onCellSelected(cell);
                        return false;
                    }

                    @Override
                    public boolean onEditRequested(Cell2 cell) {
                        onCellEditRequested(cell);
                        return true;
                    }
                });
            }
        }

        tableView.relayout();
        tableView.refresh();
    }

    /**
     * Takes one unit off each selected row, or off every row when nothing is selected, and never
     * goes below 8: a height of 8 stays 8, and 12 becomes 11.
     */
    private void narrowRows() {
        int rowFrom = 0;
        int rowTo = sheetModel.getRowCount() - 1;
        CellRange range = null;
        range = tableView.getSelection();
        if (range != null) {
            rowFrom = range.getFirstRow();
            rowTo = range.getLastRow();
        }

        for (int row = rowFrom; row <= rowTo; row++) {
            int height = sheetModel.getRowHeight(row) - 1;
            if (height < 8)
                height = 8;

            sheetModel.setRowHeight(row, height);
        }

        int scrollY = tableView.getTableScrollY();
        if (scrollY > 0) {
            tableView.resetScrollY();
            tableView.setTableScrollY(scrollY);
        }
        tableView.refresh();
    }

    /**
     * Takes one unit off each selected column, or off every column when nothing is selected, with
     * the same floor of 8 as narrowRows. The horizontal scroll offset is then reapplied.
     */
    private void narrowColumns() {
        int colFrom = 0;
        int colTo = sheetModel.getColumnCount() - 1;
        CellRange range = null;
        range = tableView.getSelection();
        if (range != null) {
            colFrom = range.getFirstColumn();
            colTo = range.getLastColumn();
        }

        for (int col = colFrom; col <= colTo; col++) {
            int width = sheetModel.getColumnWidth(col) - 1;
            if (width < 8)
                width = 8;

            sheetModel.setColumnWidth(col, width);
        }

        int scrollX = tableView.getTableScrollX();
        if (scrollX > 0) {
            tableView.resetScrollX();
            tableView.setTableScrollX(scrollX);
        }

        tableView.refresh();
    }

    /**
     * Merges the selected block into one region. The count check happens before adding, so a sheet
     * with 200 regions can still get a 201st; once there are 201, any further merge is refused
     * with a toast.
     */
    private void mergeSelection() {
        CellRange actual = tableView.getSelection();
        if (actual == null)
            return;

        int maxLimitMergeCell = 200;
        if (sheetModel.getMergedRegionCount() > maxLimitMergeCell) {
            ActivityUtils.showLongToast(context, getString(R.string.msg_merge_limit));
            return;
        }

        // Only the existing region found at the selection's top-left cell is removed before the
        // new region is added. Other regions that overlap the selection are not looked up here.
        CellRange intersect = sheetModel.findMergedRegion(actual.getFirstRow(), actual.getFirstColumn(), true);
        if (intersect != null)
            sheetModel.removeMergedRegion(intersect);

        // A fresh column-first CellRange is built from the selection, so the model stores its own
        // object rather than the view's selection.
        CellRange range = new CellRange(actual.getFirstColumn(), actual.getFirstRow(), actual.getLastColumn(), actual.getLastRow());
        sheetModel.addMergedRegion(range);
        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null)
                    cell.refresh();
            }
        }

        tableView.refresh();
    }

    /**
     * Removes the merged region found at the selection's top-left cell, if there is one, and
     * refreshes the cells it covered. Only that one region is affected.
     */
    private void unmergeSelection() {
        CellRange actual = tableView.getSelection();
        if (actual == null)
            return;

        CellRange intersect = sheetModel.findMergedRegion(actual.getFirstRow(), actual.getFirstColumn(), true);
        if (intersect != null) {
            sheetModel.removeMergedRegion(intersect);
            for (int i = intersect.getFirstRow(); i <= intersect.getLastRow(); i++) {
                for (int j = intersect.getFirstColumn(); j <= intersect.getLastColumn(); j++) {
                    Cell2 cell = sheetModel.getCell(i, j);
                    if (cell != null)
                        cell.refresh();
                }
            }
        }

        tableView.refresh();
    }

    /**
     * A null selection means the whole sheet is cleared. showClearConfirm handles both cases, each
     * with its own prompt.
     */
    private void confirmClearContent() {
        CellRange selection = tableView.getSelection();
        if(selection == null)
            showClearConfirm(null, getString(R.string.msg_table_clear_all));
        else
            showClearConfirm(selection, getString(R.string.msg_table_clear_selection));
    }

    /**
     * With no selection, this only flips boldOn and the icon tint. With a selection, each cell's
     * bold state is flipped while its italic state is kept: style 0 becomes 1, 1 becomes 0, 2
     * becomes 3, 3 becomes 2, and any other code becomes 1. The button ends up showing the last
     * cell processed, and a mixed selection stays mixed.
     */
    private void toggleBold() {
        if (tableView.getSelection() == null) {
            if (boldOn) {
                boldOn = false;
                boldButton.setColorFilter(Color.WHITE);
            }
            else {
                boldOn = true;
                boldButton.setColorFilter(Color.RED);
            }

            return;
        }

        CellRange range = tableView.getSelection();
        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null) {
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    CellFormat format2 = format.copy();

                    FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                    FontFactory fontFactory2 = fontFactory.copy();
                    int styleCode = fontFactory.getStyle();
                    switch (styleCode) {
                        case 0: // 常规
                            fontFactory2.setStyle(1);
                            boldOn = true;
                            boldButton.setColorFilter(Color.RED);
                            break;

                        case 1: // 粗体
                            fontFactory2.setStyle(0);
                            boldOn = false;
                            boldButton.setColorFilter(Color.WHITE);
                            break;

                        case 2: // 斜体
                            fontFactory2.setStyle(3);
                            boldOn = true;
                            boldButton.setColorFilter(Color.RED);
                            break;

                        case 3: // 粗斜体
                            fontFactory2.setStyle(2);
                            boldOn = false;
                            boldButton.setColorFilter(Color.WHITE);
                            break;

                        default:
                            fontFactory2.setStyle(1);
                            boldOn = true;
                            boldButton.setColorFilter(Color.RED);
                            break;
                    }

                    format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));
                    cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                    CellContent content = new CellContent();
                    content.setText(cell.getTextValue());
                    cell.setContent(content);
                    cell.refresh();
                }
            }
        }

        tableView.refreshCells(tableView.getSelection());
    }

    /**
     * Italic counterpart of toggleBold, keeping each cell's bold state: 0 becomes 2, 1 becomes 3,
     * 2 becomes 0, 3 becomes 1, and any other code becomes 3. With no selection, only italicOn and
     * the icon change.
     */
    private void toggleItalic() {
        if (tableView.getSelection() == null) {
            if (italicOn) {
                italicOn = false;
                italicButton.setColorFilter(Color.WHITE);
            }
            else {
                italicOn = true;
                italicButton.setColorFilter(Color.RED);
            }

            return;
        }

        CellRange range = tableView.getSelection();
        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null) {
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    CellFormat format2 = format.copy();

                    FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                    FontFactory fontFactory2 = fontFactory.copy();
                    int styleCode = fontFactory.getStyle();
                    switch (styleCode) {
                        case 0: // 常规
                            fontFactory2.setStyle(2);
                            italicOn = true;
                            italicButton.setColorFilter(Color.RED);
                            break;

                        case 1: // 粗体
                            fontFactory2.setStyle(3);
                            italicOn = true;
                            italicButton.setColorFilter(Color.RED);
                            break;

                        case 2: // 斜体
                            fontFactory2.setStyle(0);
                            italicOn = false;
                            italicButton.setColorFilter(Color.WHITE);
                            break;

                        case 3: // 粗斜体
                            fontFactory2.setStyle(1);
                            italicOn = false;
                            italicButton.setColorFilter(Color.WHITE);
                            break;

                        default:
                            fontFactory2.setStyle(3);
                            italicOn = true;
                            italicButton.setColorFilter(Color.RED);
                            break;
                    }

                    format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));
                    cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                    CellContent content = new CellContent();
                    content.setText(cell.getTextValue());
                    cell.setContent(content);
                    cell.refresh();
                }
            }
        }

        tableView.refreshCells(tableView.getSelection());
    }

    /**
     * Flips underline cell by cell, so a mixed selection stays mixed. The icon shows the new state
     * of the last cell processed, and underlineOn itself is flipped only when nothing is selected.
     */
    private void toggleUnderline() {
        if (tableView.getSelection() == null) {
            if (underlineOn) {
                underlineOn = false;
                underlineButton.setColorFilter(Color.WHITE);
            }
            else {
                underlineOn = true;
                underlineButton.setColorFilter(Color.RED);
            }

            return;
        }

        CellRange range = tableView.getSelection();
        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                if (cell != null) {
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    CellFormat format2 = format.copy();

                    FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                    FontFactory fontFactory2 = fontFactory.copy();

                    if (fontFactory.isUnderline()) {
                        fontFactory2.setUnderline(false);
                        underlineButton.setColorFilter(Color.WHITE);
                    }
                    else {
                        fontFactory2.setUnderline(true);
                        underlineButton.setColorFilter(Color.RED);
                    }

                    format2.setFontKey(sheetModel.getFontTable().add(fontFactory2));
                    cell.setFormatKey(sheetModel.getFormatTable().add(format2));
                    CellContent content = new CellContent();
                    content.setText(cell.getTextValue());
                    cell.setContent(content);
                    cell.refresh();
                }
            }
        }

        tableView.refreshCells(tableView.getSelection());
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/*");
        startActivityForResult(intent, openRequestCode);
    }

    /**
     * Asks the system document creator for a new file, suggesting a name made from the current
     * time in milliseconds plus .xlsx. The target URI returns under saveRequestCode.
     */
    private void launchSaveDialog() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_TITLE, System.currentTimeMillis() + ".xlsx");
        startActivityForResult(intent, saveRequestCode);
    }

    // 将数据写入Workbook并返回以导出为excel文件，例如xlsx
    private Workbook buildWorkbook() {
        // Converts the whole model into a one-sheet XSSFWorkbook named Sheet1. Each model cell
        // becomes a styled POI cell through writeCell, sizes are converted, and merged regions are
        // copied. Any exception is printed and null is returned, which ExportTask treats as a
        // failure.
        Workbook workbook = null;
        try {
            workbook = new XSSFWorkbook();
            XSSFSheet xssfSheet = (XSSFSheet)workbook.createSheet(WorkbookUtil.createSafeSheetName("Sheet1"));
            for (int i = 0; i < sheetModel.getRowCount(); i++) {
                XSSFRow xssfRow = xssfSheet.createRow(i);
                for (int j = 0; j < sheetModel.getColumnCount(); j++) {
                    Cell2 cell = sheetModel.getCell(i, j);
                    XSSFCell xssfCell = xssfRow.createCell(j);
                    writeCell((XSSFWorkbook)workbook, cell, xssfCell);

                    // The model width, which import fills from getColumnWidthInPixels, becomes POI
                    // width units as (ceil((w - 5) / 7) + 1) * 256. For w = 75 that is 10 + 1 =
                    // 11, stored as 2816. The widths are set again on every row with the same
                    // values.
                    int res = sheetModel.getColumnWidth(j);
                    res = (int)Math.ceil((res - 5) / 7.0F);
                    res = res + 1;
                    xssfSheet.setColumnWidth(j, res * 256);
                }

                // The model's row height is used directly as points, matching loadSheet, which
                // stores getHeightInPoints cast to an int.
                xssfRow.setHeightInPoints(sheetModel.getRowHeight(i));
            }

            // 合并单元格
            if (sheetModel.getMergedRegions() != null) {
                // CellRangeAddress takes first row, last row, first column and last column, in
                // that order.
                for (CellRange mergedRange : sheetModel.getMergedRegions()) {
                    CellRangeAddress mergedAddress = new CellRangeAddress(mergedRange.getFirstRow(), mergedRange.getLastRow(), mergedRange.getFirstColumn(), mergedRange.getLastColumn());
                    xssfSheet.addMergedRegion(mergedAddress);
                }
            }

            return workbook;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Share path: mode 0 writes the temp file and then opens the share sheet.
     */
    private void startExport() {
        ExportTask task = new ExportTask();
        task.mode = 0; // 分享
        task.execute(0);
    }

    // 显示表格选择，当在Excel中成功读取工作簿但有多个表格时调用
    private void showSheetSelector(final Uri fileUri, final ArrayList sheets) {
        // Ignored while a selector is already open. On confirm, the first item whose selected flag
        // is set gives the sheet index passed to ImportTask, and 0 is used if none is set.
        if (sheetSelectDialog != null)
            return;

        sheetSelectDialog = new SheetSelectDialog(context, getString(R.string.sheet_select_dialog_title), sheets);
        sheetSelectDialog.show();
        sheetSelectDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sheetSelectDialog.dismiss();
                sheetSelectDialog = null;

                int selection = 0;
                for (int index = 0; index < sheets.size(); index++) {
                    if (((SelectorItemModel)sheets.get(index)).getSelected()) {
                        selection = index;
                        break;
                    }
                }

                ImportTask task = new ImportTask();
                task.fileUri = fileUri;
                task.execute(selection);
            }
        });

        sheetSelectDialog.setCancelCallback(new SheetSelectDialog.SheetSelectCancelListener() {
            @Override
            public void onCancel() {
                sheetSelectDialog.dismiss();
                sheetSelectDialog = null;
            }
        });
    }

    /**
     * Leaves the editor: the host stores the current model, its modified flag is cleared, and it
     * is redrawn before this fragment closes.
     */
    private void exitEditMode() {
        sheetHost.saveTable(sheetModel);
        sheetHost.setModified(false);
        sheetHost.setStartRow(3);
        sheetHost.refresh();
        dismiss();
    }

    /**
     * Syncs the toolbar's labels, swatches and button tints to one cell, or to fixed defaults when
     * cell is null. Bold and italic are read from the combined style code, and a code outside 0 to
     * 3 shows both as off. The border label and swatch always come from the sheet-wide model
     * values.
     */
    private void refreshToolbar(Cell2 cell) {
        alignLeftButton.setColorFilter(Color.WHITE);
        alignCenterButton.setColorFilter(Color.WHITE);
        alignRightButton.setColorFilter(Color.WHITE);

        valignTopButton.setColorFilter(Color.WHITE);
        valignMiddleButton.setColorFilter(Color.WHITE);
        valignBottomButton.setColorFilter(Color.WHITE);

        // A null cell resets the toolbar to the first font, size 16, red text and black fill, with
        // all toggles off. setupTable calls it this way before any cell is selected.
        if (cell == null) {
            fontNameView.setText(((FontModel)fonts.get(0)).getFontName());
            fontSizeView.setText("16");
            fontColorView.setBackgroundColor(Color.RED);
            fillColorView.setBackgroundColor(Color.BLACK);

            boldOn = false;
            italicOn = false;
            underlineOn = false;
            boldButton.setColorFilter(Color.WHITE);
            italicButton.setColorFilter(Color.WHITE);
            underlineButton.setColorFilter(Color.WHITE);
        }
        else {
            CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
            FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());

            fontNameView.setText(fontFactory.getFontName());
            fontSizeView.setText("" + fontFactory.getFontSize());
            fontColorView.setBackgroundColor(fontFactory.getColor());
            fillColorView.setBackgroundColor(format.getBackColor());

            switch (fontFactory.getStyle()) {
                case 0: // 常规
                    boldOn = false;
                    boldButton.setColorFilter(Color.WHITE);
                    italicOn = false;
                    italicButton.setColorFilter(Color.WHITE);
                    break;

                case 1: // 粗体
                    boldOn = true;
                    boldButton.setColorFilter(Color.RED);
                    italicOn = false;
                    italicButton.setColorFilter(Color.WHITE);
                    break;

                case 2: // 斜体
                    boldOn = false;
                    boldButton.setColorFilter(Color.WHITE);
                    italicOn = true;
                    italicButton.setColorFilter(Color.RED);
                    break;

                case 3: // 粗斜体
                    boldOn = true;
                    boldButton.setColorFilter(Color.RED);
                    italicOn = true;
                    italicButton.setColorFilter(Color.RED);
                    break;

                default:
                    boldOn = false;
                    boldButton.setColorFilter(Color.WHITE);
                    italicOn = false;
                    italicButton.setColorFilter(Color.WHITE);
                    break;
            }

            if(fontFactory.isUnderline())
                underlineButton.setColorFilter(Color.RED);
            else
                underlineButton.setColorFilter(Color.WHITE);

            switch (format.getAlign()) {
                case 1: // 左
                    alignLeftButton.setColorFilter(Color.RED);
                    break;

                case 2: // 中心
                    alignCenterButton.setColorFilter(Color.RED);
                    break;

                case 3: // right
                    alignRightButton.setColorFilter(Color.RED);
                    break;
            }

            switch (format.getVAlign()) {
                case 0: // 上
                    valignTopButton.setColorFilter(Color.RED);
                    break;

                case 1: // 中间
                    valignMiddleButton.setColorFilter(Color.RED);
                    break;

                case 2: // 底部
                    valignBottomButton.setColorFilter(Color.RED);
                    break;
            }
        }

        // Border codes 1, 2 and 4 pick the three border labels; any other code shows the first
        // label.
        sheetColorView.setBackgroundColor(sheetModel.getBorderColor());
        switch (sheetModel.getBorderStyle()) {
            case 1:
                borderStyleView.setText(getString(R.string.program_property_excel_border_style_item1));
                break;

            case 2:
                borderStyleView.setText(getString(R.string.program_property_excel_border_style_item2));
                break;

            case 4:
                borderStyleView.setText(getString(R.string.program_property_excel_border_style_item3));
                break;

            default:
                borderStyleView.setText(getString(R.string.program_property_excel_border_style_item1));
                break;
        }
    }

    /**
     * Gives each cell of the current model a listener that forwards selection and edit requests to
     * this fragment. getCell must return a cell for every index in range, since its result is not
     * null-checked.
     */
    private void attachCellListeners() {
        for (int i = 0; i < sheetModel.getRowCount(); i++) {
            for (int j = 0; j < sheetModel.getColumnCount(); j++) {
                Cell2 cell = sheetModel.getCell(i, j);
                cell.setCellListener(new CellListener() {
                    @Override
                    public boolean onSelected(Cell2 cell) {
                        onCellSelected(cell);
                        return false;
                    }

                    @Override
                    public boolean onEditRequested(Cell2 cell) {
                        onCellEditRequested(cell);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Seeds a new model's font and format tables with the defaults of a fresh CellStyleModel,
     * using put rather than add, and builds the format from the style's ID. loadSheet calls this
     * before reading any cells.
     */
    private void applyDefaultStyle(SheetModelImpl model) {
        FkShowApp app = (FkShowApp)((Activity)context).getApplication();

        CellStyleModel style = new CellStyleModel();
        FontFactory fontFactory = FontFactory.create(context, style.getFID());
        // findFontById falls back to an empty FontModel when the default font ID is not among the
        // downloaded fonts.
        FontModel font = findFontById(style.getFontID());
        {
            fontFactory.setFontId(font.getFontID());
            fontFactory.setFontName(font.getFontName());
            fontFactory.setTypeface(app.getTypeface(context, font));
            fontFactory.setFontSize(style.getFontSize());
            fontFactory.setColor(style.getColor());
            fontFactory.setStyle(style.getStyle());
            fontFactory.setUnderline(style.getUnderline());

            String fkey = model.getFontTable().put(fontFactory);
            CellFormat format = new CellFormat(style.getID());
            format.setBackColor(style.getBackColor());
            format.setAlign(style.getAlign());
            format.setVAlign(style.getVAlign());
            format.setFontKey(fkey);
            model.getFormatTable().put(format);
        }
    }

    /**
     * The preset swatches depend on the host model's color type: type 1 gives red, type 2 gives
     * red, green and yellow, and type 4 gives seven colors. Black is prepended in each case when
     * includeBlack is set, and any other type gives an empty array.
     */
    protected int[] paletteFor(boolean includeBlack) {
        int[] colors = new int[0];
        byte colorType = this.sheetHost.getModel().getColorType();
        switch (colorType) {
            case 1:
                if(!includeBlack)
                    colors = new int[]{Color.RED};
                else
                    colors = new int[]{Color.BLACK, Color.RED};

                break;

            case 2:
                if(!includeBlack)
                    colors = new int[]{Color.RED, Color.GREEN, Color.YELLOW};
                else
                    colors = new int[]{Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW};

                break;

            case 4:
                if(!includeBlack)
                    colors = new int[]{Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
                else
                    colors = new int[]{Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};

                break;
        }

        return colors;
    }

    /**
     * Returns the starting color for the picker with the given id. With a selection, 26 returns
     * the font color and 27 the fill color of the selection's top-left cell. Without one, 26 keeps
     * the fixed default -65536 and 27 returns black. 28 returns the sheet's border color, and any
     * other id returns the default.
     */
    public int colorForTarget(int id) {
        int color = -65536;
        switch (id) {
            case 26:
                if(tableView.getSelection() != null) {
                    int row = tableView.getSelection().getFirstRow();
                    int col = tableView.getSelection().getFirstColumn();
                    Cell2 cell = sheetModel.getCell(row, col);
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    FontFactory fontFactory = sheetModel.getFontTable().get(format.getFontKey());
                    color = fontFactory.getColor();
                }

                break;

            case 27:
                if(tableView.getSelection() != null) {
                    int row = tableView.getSelection().getFirstRow();
                    int col = tableView.getSelection().getFirstColumn();
                    Cell2 cell = sheetModel.getCell(row, col);
                    CellFormat format = sheetModel.getFormatTable().get(cell.getFormatKey());
                    color = format.getBackColor();
                }
                else
                    color = Color.BLACK;

                break;

            case 28:
                color = sheetModel.getBorderColor();
                break;
        }

        return color;
    }

    /**
     * Linear search of fonts by ID. When nothing matches, it returns a new, empty FontModel rather
     * than null.
     */
    private FontModel findFontById(String ID) {
        for(int i = 0; i < fonts.size(); i++)   {
            if(ID.equals(((FontModel)(fonts.get(i))).getFontID()))
                return (FontModel)(fonts.get(i));
        }
        return new FontModel();
    }

    /**
     * Fills the font popup with one item per downloaded font, in list order, and keeps that list
     * in fonts so fontListener can index it by position.
     */
    private void setupFontPicker() {
        fontPopup = new MenuPopup(context);
        fontPopup.setListener(fontListener);

        fonts = app.getDownloadedFonts();
        for (FontModel font : (List<FontModel>)fonts) {
            ListItem item = new ListItem(context, font.getFontName());
            fontPopup.addItem(item);
        }
    }

    /**
     * Adds 296 items, sizes 5 through 300; sizeListener parses the item text back to an int.
     */
    private void setupSizePicker() {
        sizePopup = new MenuPopup(context);
        sizePopup.setListener(sizeListener);

        for (int i = 5; i <= 300; i++) {
            ListItem item = new ListItem(context, "" + i);
            sizePopup.addItem(item);
        }
    }

    /**
     * Adds one item for each consecutively numbered border-style string resource, starting at
     * item1. It stops at the first missing resource or after item9. borderListener maps only the
     * first three positions to model codes.
     */
    private void setupBorderPicker() {
        borderPopup = new MenuPopup(context);
        borderPopup.setListener(borderListener);

        for (int index = 1; index < 10; index++) {
            int imgid = this.getResources().getIdentifier("program_property_excel_border_style_item" + index, "string", context.getPackageName());
            if (imgid == 0) {
                break; // 没有更多边框样式
            }

            ListItem item = new ListItem(context, this.getString(imgid));
            borderPopup.addItem(item);
        }
    }

    /**
     * The popups, and with them fonts, are built before refreshToolbar(null), which reads the
     * first font.
     */
    private void setupTable() {
        setupFontPicker();
        setupSizePicker();
        setupBorderPicker();

        refreshToolbar(null);

        tableView.setTable(sheetModel);

        TableConfig config = new TableConfig();
        config.setShowColumnHeader(true);
        config.setShowRowHeader(true);
        config.setFixedColumnHeader(true);
        config.setFixedRowHeader(true);
        tableView.setConfigure(config);

        // The partition bounds come from the host's inner width and height units.
        Rect bounds = new Rect(0, 0, this.sheetHost.getInnerWidthUnits((byte)0, 1), this.sheetHost.getInnerHeightUnits((byte)0, 1));
        tableView.setPartitionBounds(bounds);
    }

    /**
     * Returns null when the workbook is null or anything fails while reading. Otherwise it returns
     * a model whose counts cover every row up to the last, the widest row and every merged region.
     */
    private SheetData loadSheet(Workbook workbook, int sheetIndex, int simpleLevel) {
        if (workbook == null)
            return null;

        Sheet sheet = workbook.getSheetAt(sheetIndex);
        SheetModelImpl model = new SheetModelImpl(context, simpleLevel);
        applyDefaultStyle(model);
        fonts = app.getDownloadedFonts();

        try {
            Row row;

            // The row count starts at the last row index plus one. The column count is the largest
            // getLastCellNum over the existing rows, which POI reports as the last cell index plus
            // one.
            int rowCount = sheet.getLastRowNum() + 1;
            int colCount = 0;

            for (int i = 0; i < rowCount; i++) {
                row = sheet.getRow(i);
                if (row != null)
                    colCount = Math.max(row.getLastCellNum(), colCount);
            }

            // Each merged region is copied column-first into the model and can raise both counts.
            // With last row 4 and a region ending at row 7, the sheet gets 8 rows.
            for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                CellRangeAddressBase base = sheet.getMergedRegion(i);

                CellRange range = new CellRange(base.getFirstColumn(), base.getFirstRow(), base.getLastColumn(), base.getLastRow());
                model.addMergedRegion(range);

                colCount = Math.max(base.getLastColumn() + 1, colCount);
                rowCount = Math.max(base.getLastRow() + 1, rowCount);
            }

            Cell cell = null;
            GridCell grid_cell;
            // Builds every cell of the rowCount by colCount grid. Missing rows get height 20 and
            // default-format cells; existing rows go through readCell, which also handles missing
            // cells. Each cell gets the fragment's listener.
            for (int i = 0; i < rowCount; i++) {
                row = sheet.getRow(i);
                if (row == null)
                    model.setRowHeight(i, 20);
                else
                    model.setRowHeight(i, (int)row.getHeightInPoints());

                for (int j = 0; j < colCount; j++) {
                    // Column widths come from the sheet's pixel widths, cast to int. They are set
                    // on every row pass with the same value per column.
                    model.setColumnWidth(j, (int)sheet.getColumnWidthInPixels(j));

                    if (row != null) {
                        cell = row.getCell(j);
                        grid_cell = readCell(model, cell, workbook);
                    }
                    else {
                        grid_cell = new GridCell(model);
                        grid_cell.setFormatKey(model.getDefaultFormatKey());
                    }

                    model.setCell(grid_cell, i, j);
                    grid_cell.setCellListener(new CellListener() {
                        @Override
                        public boolean onSelected(Cell2 cell) {
                            onCellSelected(cell);
                            return false;
                        }

                        @Override
                        public boolean onEditRequested(Cell2 cell) {
                            onCellEditRequested(cell);
                            return true;
                        }
                    });
                }
            }

            // The counts are set after all cells are placed.
            model.setRowCount(rowCount);
            model.setColumnCount(colCount);

            // 推断边框样式
            if (cell != null) {
                // The border style is inferred from one cell only: the last value assigned to
                // cell, which is the last column of the last existing row, and is skipped when
                // that cell is null. BorderStyle values 1, 2 and 5 map back to model codes 1, 2
                // and 4; anything else maps to 1.
                switch (cell.getCellStyle().getBorderTop()) {
                    case 1:
                        model.setBorderStyle(1);
                        break;

                    case 2:
                        model.setBorderStyle(2);
                        break;

                    case 5:
                        model.setBorderStyle(4);
                        break;

                    default:
                        model.setBorderStyle(1);
                        break;
                }

                // The border color defaults to red and is read only when that cell has a top
                // border. XSSF styles give their color directly; other styles go through the
                // workbook palette.
                int color = Color.RED;
                if(cell.getCellStyle().getBorderTop() != 0) {
                    if(cell.getCellStyle() instanceof XSSFCellStyle) {
                        color = SpreadsheetUtils.getXssfRgbOrDefault(((XSSFCellStyle)cell.getCellStyle()).getTopBorderXSSFColor(), Color.RED);
                    }
                    else {
                        color = SpreadsheetUtils.getPaletteColor(workbook, cell.getCellStyle().getTopBorderColor(), Color.RED);
                    }
                }

                model.setBorderColor(color);
            }

            return model;
        }
        catch (Exception e) {

        }

        // Reached only when the try block throws; the exception is discarded.
        return null;
    }

    /**
     * Matches a workbook font to a downloaded font by exact name. When nothing matches, it returns
     * an empty FontModel rather than null.
     */
    private FontModel findFontByName(Font font) {
        for (FontModel fontRef : (List<FontModel>)fonts) {
            if (font.getFontName().equals(fontRef.getFontName()))
                return fontRef;
        }

        return new FontModel();
    }

    /**
     * Turns one POI cell, which may be null, into a GridCell with its own font and format entries
     * added to the model's tables. A null cell keeps the defaults of a fresh CellStyleModel and
     * the text of a new CellModel. Otherwise, text, fill, font, color, underline, bold and italic,
     * and alignment are read from the cell and its style.
     */
    private GridCell readCell(SheetModelImpl model, Cell cell, Workbook workbook) {
        GridCell grid_cell = new GridCell(model);
        CellModel inner_cell = new CellModel();
        CellStyleModel inner_style = new CellStyleModel();
        if (cell != null) {
            inner_cell.setText(SpreadsheetUtils.getCellValue(cell).toString());

            CellStyle cellStyle = cell.getCellStyle();
            // The fill falls back to black when the style gives no usable fill color.
            int fillColor = SpreadsheetUtils.toRgbOrDefault(cellStyle.getFillForegroundColorColor(), Color.BLACK);
            inner_style.setBackColor(fillColor);

            Font font = workbook.getFontAt(cellStyle.getFontIndex()); // 获取单元格字体
            inner_style.setFontID(findFontByName(font).getFontID());
            inner_style.setFontSize(font.getFontHeightInPoints());

            // The font color defaults to red. XSSF fonts give their color directly; other fonts go
            // through the workbook palette.
            int fontColor = Color.RED;
            if(font instanceof XSSFFont)
                fontColor = SpreadsheetUtils.getXssfRgbOrDefault(((XSSFFont)font).getXSSFColor(), Color.RED);
            else
                fontColor = SpreadsheetUtils.getPaletteColor(workbook, font.getColor(), Color.RED);

            // If both the fill and the font came out black, the font is switched to red, so the
            // text is not black on black.
            if(fillColor == Color.BLACK && fillColor == fontColor)
                fontColor = Color.RED;

            inner_style.setColor(fontColor);

            if (font.getUnderline() != Font.U_NONE)
                inner_style.setUnderline(true);

            // Bold and italic together give style code 3, bold alone 1, and italic alone 2. A
            // plain font leaves the CellStyleModel default.
            if (font.getBold() && font.getItalic())
                inner_style.setStyle(3); // 粗斜体
            else if (font.getBold())
                inner_style.setStyle(1); // 加粗
            else if (font.getItalic())
                inner_style.setStyle(2); // 斜体

            // Alignment values are stored as read. writeCell passes the stored codes to the POI
            // alignment enums on export.
            inner_style.setAlign(cellStyle.getAlignment()); // 获取水平对齐
            inner_style.setVAlign(cellStyle.getVerticalAlignment()); // 获取垂直对齐
        }

        // Unlike applyDefaultStyle, the entries here are added rather than put, with an empty
        // format ID, and the keys the tables return are stored on the cell.
        FontFactory fontFactory = FontFactory.create(context, "");
        FontModel font = findFontById(inner_style.getFontID());
        {
            fontFactory.setFontId(font.getFontID());
            fontFactory.setFontName(font.getFontName());
            fontFactory.setTypeface(app.getTypeface(context, font));
            fontFactory.setFontSize(inner_style.getFontSize());
            fontFactory.setColor(inner_style.getColor());
            fontFactory.setStyle(inner_style.getStyle());
            fontFactory.setUnderline(inner_style.getUnderline());

            String fkey = model.getFontTable().add(fontFactory);
            CellFormat format = new CellFormat("");
            format.setBackColor(inner_style.getBackColor());
            format.setAlign(inner_style.getAlign());
            format.setVAlign(inner_style.getVAlign());
            format.setFontKey(fkey);
            String fmtkey = model.getFormatTable().add(format);

            CellContent content = new CellContent();
            grid_cell.setFormatKey(fmtkey);
            content.setText(inner_cell.getText());
            grid_cell.setContent(content);
        }

        return grid_cell;
    }
}
