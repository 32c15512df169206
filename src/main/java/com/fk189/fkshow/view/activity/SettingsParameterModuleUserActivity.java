/*
 * Edits one display's module parameters and keeps them all in a single DisplayModel. That model
 * comes from the launching intent, overlaid with the stored module record, or from saved instance
 * state. Each setting row opens a picker activity under a request code; onActivityResult writes
 * the choice back into the model and updates the row's label. Most values are bit fields packed
 * into the scan type value, or nibbles shared with the lock port and CK polarity bytes. The three
 * switch states are kept in the SwitchViews and merged into scan type bits 16, 22 and 26 by
 * applyCheckedFlags and onSaveInstanceState. onCreate must load or restore the model before
 * bindViews, bindListeners and refreshViews run, and saving or sending rebuilds those bits before
 * the model leaves the screen.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.DatabaseManager;
import app.db.ModuleDao;
import app.albeno.BaseActivity;
import app.display.ProgramManager;
import app.util.ActivityUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ICTypeModel;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.SelectorItemModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A single onClick handles every clickable row and header button by switching on the view id,
 * while the four switches each report to their own CheckedChangeListener field.
 */
public class SettingsParameterModuleUserActivity extends BaseActivity implements View.OnClickListener 
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 变量

    private DisplayModel displayModel = null;                               // 显示屏模型

    // 控件变量
    private TextView titleText;                                             // 标题
    private TextView backButton;                                            // 返回按钮
    private ImageView backIcon;                                             // 返回图标
    private TextView saveButton;                                            // 保存按钮
    private TextView sendButton;                                            // 发送按钮
    /**
     * Checked by checkModuleName before save or send; fillModule copies its raw text, not the
     * trimmed one, into the module name.
     */
    private EditText moduleNameEdit;                                        // 模组名称
    private TextView ckModeText;                                            // CK信号模式（文本）
    /**
     * Shows the size as width, the multiplication sign and height; this text goes to the size
     * picker and the returned text is split on that sign in onActivityResult.
     */
    private TextView moduleSizeText;                                        // 模组尺寸（文本）
    private TextView scanModeText;                                          // 扫描方式（文本）
    private LinearLayout moduleSizeLayout;                                  // 模组尺寸
    /**
     * Only made visible after a size comes back from the size picker during this screen's life.
     */
    private LinearLayout sizeHintLayout;                                    // 模组尺寸提示
    private LinearLayout scanModeLayout;                                    // 扫描方式
    private LinearLayout scanDivLayout;                                     // 扫描分组
    private TextView scanDivText;                                           // 扫描分组（文本）

    private LinearLayout ckModeLayout;                                      // CK信号模式
    private LinearLayout scanBlockLayout;                                   // 分块扫描
    private TextView scanBlockText;                                         // 分块扫描（文本）
    private LinearLayout pixelModeLayout;                                   // 像素模式
    private TextView pixelModeText;                                         // 像素模式（文本）
    private LinearLayout oePolarityLayout;                                  // OE极性
    private TextView oePolarityText;                                        // OE极性（文本）
    private LinearLayout dataPolarityLayout;                                // 数据极性
    private TextView dataPolarityText;                                      // 数据极性（文本）
    private LinearLayout rowBlankLayout;                                    // 行消隐
    private TextView rowBlankText;                                          // 行消隐（文本）
    private LinearLayout advancedLayout;                                    // 高级设置
    private LinearLayout dotFrequencyLayout;                                // 点频率
    private TextView dotFrequencyText;                                      // 点频率（文本）
    private LinearLayout latticeLayout;                                     // 点阵
    private TextView latticeText;                                           // 点阵（文本）
    private LinearLayout linePolarityLayout;                                // 行极性
    private TextView linePolarityText;                                      // 行极性（文本）
    private LinearLayout ckPolarityLayout;                                  // CK极性
    private TextView ckPolarityText;                                        // CK极性（文本）
    private LinearLayout dataFlowLayout;                                    // 数据流向
    private TextView dataFlowText;                                          // 数据流向（文本）
    private LinearLayout rowOrderLayout;                                    // 行序
    private TextView rowOrderText;                                          // 行序（文本）
    private LinearLayout highLowLayout;                                     // 高低位
    private TextView highLowText;                                           // 高低位（文本）
    private LinearLayout lockPortLayout;                                    // 锁存端口
    private TextView lockPortText;                                          // 锁存端口（文本）
    private LinearLayout decodeTypeLayout;                                  // 智能扫描译码方式
    private TextView decodeTypeText;                                        // 智能扫描译码方式（文本）
    private LinearLayout frameTypeLayout;                                   // 帧类型
    private TextView frameTypeText;                                         // 帧类型（文本）
    private LinearLayout icTypeLayout;                                      // IC芯片型号
    private TextView icTypeText;                                            // IC芯片型号（文本）
    /**
     * applyCheckedFlags and onSaveInstanceState read the switch itself, not mirrorChecked, when
     * they write scan type bit 16.
     */
    private SwitchView mirrorSwitch;                                        // 隔位镜像
    private SwitchView secondPathSwitch;                                    // 二级译码
    private SwitchView colorSignalSwitch;                                   // 色彩信号
    /**
     * Toggling this only shows or hides advancedLayout; no model value depends on it.
     */
    private SwitchView advancedSwitch;                                      // 高级设置开关

    // 非控件变量
    private int mirrorChecked = 0;                                             // 控件Checkbox（隔位镜像，0表示未选中，1表示选中）
    /**
     * Holds 0 or 1 and is written to and read from saved state like the other flags here.
     */
    private int none138Checked = 0;                                         // 控件Checkbox（屏蔽138译码，0表示未选中，1表示选中）
    /**
     * Set by mHealthRecordCb3; after a restore, refreshViews uses it to switch second-level decode
     * back on and to show the frame type and pixel mode rows.
     */
    private int secondPathChecked = 0;                                      // 控件Checkbox（达到二级译码，0表示未选中，1表示选中）
    /**
     * Set by mColorSignalCb; on restore it can only turn the colour signal switch on, never off.
     */
    private int colorSignalChecked = 0;                                     // 控件Checkbox（色彩信号，0表示未选中，1表示选中）
    /**
     * Set by mHealthRecordCb2; on restore, a value of 1 turns the advanced switch on and shows
     * advancedLayout again.
     */
    private int advancedChecked = 0;                                        // 控件Checkbox（高级设置，0表示未选中，1表示选中）


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 重载函数

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The base class runs first, then the model is obtained, because every later step reads
        // displayModel.
        super.onCreate(savedInstanceState);
        // A restored bundle already holds the model with switch bits merged in by
        // onSaveInstanceState, so the database is not read again.
        if(savedInstanceState!=null)
        {
            displayModel = (DisplayModel) savedInstanceState.getSerializable("DisplayModel");

            // The flags were stored with putSerializable as boxed Integers, so each value is cast
            // back to Integer and unboxed into the int field.
            mirrorChecked = (Integer) savedInstanceState.getSerializable("CbMirrorCheck");
            none138Checked = (Integer) savedInstanceState.getSerializable("CbNone138Check");
            secondPathChecked = (Integer) savedInstanceState.getSerializable("CbSecondPathCheck");
            colorSignalChecked = (Integer) savedInstanceState.getSerializable("CbColorSignalCheck");
            advancedChecked = (Integer) savedInstanceState.getSerializable("CbAdvancedSettingsCheck");
        }
        else
        {
            // On a fresh start the model comes from the intent, then is overlaid with the stored
            // module record.
            loadDisplay();
        }

        // The layout must be in place before bindViews looks up the views by id.
        setContentView(R.layout.settings_parameter_module);

        bindViews();
        bindListeners();
        // refreshViews sets every label and switch from displayModel and the flags, so it runs
        // only after both the model and the listeners are set up.
        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        // Nothing is saved when there is no model; in that case the super call below still runs.
        if(displayModel!=null)
        {
            // The switch states are written into the scan type bits so a recreated screen shows
            // them as they were.
            long scanValue = displayModel.getScanTypeValue() & 0xFFFFFFFFFBBCFFFFL;
            // The mask clears bits 16–17, 22 and 26, and each switch that is on sets its single
            // bit. For example, 0x00430005 with only the mirror switch on becomes 0x5 after the
            // mask and 0x10005 after the OR.
            if(mirrorSwitch.isChecked())
                scanValue |= 0x0010000L;
            if(secondPathSwitch.isChecked())
                scanValue |= 0x0400000L;
            if(colorSignalSwitch.isChecked())
                scanValue |= 0x04000000L;
            displayModel.setScanTypeValue(scanValue);
            // The model is written after the merge, so refreshScanTypeViews on the recreated
            // screen reads the same switch positions back from the bits.
            outState.putSerializable("DisplayModel", displayModel);

            // The 0/1 flags are saved as well; refreshViews uses them after the bits to switch
            // rows back on and show their hidden layouts.
            outState.putSerializable("CbMirrorCheck", mirrorChecked);
            outState.putSerializable("CbNone138Check", none138Checked);
            outState.putSerializable("CbSecondPathCheck", secondPathChecked);
            outState.putSerializable("CbColorSignalCheck", colorSignalChecked);
            outState.putSerializable("CbAdvancedSettingsCheck", advancedChecked);
        }
        // Called last so the base class also stores its own state in the same bundle.
        super.onSaveInstanceState(outState);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) 
    {
        // Each picker row below starts an activity for result, and the request code chosen here
        // must match a case in onActivityResult.
        int viewId = v.getId();
        switch(viewId)
        {
        // Both back controls close the screen without calling setResult, so the caller does not
        // get the edited model.
        case R.id.BackIcon:
        case R.id.BackButton:
            ActivityUtils.finishWithAnim(this);
            break;

        case R.id.module_user_save_text:
        {
            // An empty or overlong name shows a toast and focuses the field, and nothing is saved.
            if(!checkModuleName())
                return;

            // saveModule also rewrites the model's switch bits and gives it the new module ID, so
            // the model put into the intent matches the stored record.
            saveModule();
            Intent intent = new Intent();
            intent.putExtra("Display", displayModel);
            // The caller receives the edited model under the "Display" extra with RESULT_OK.
            setResult(Activity.RESULT_OK, intent);

            // 退出
            ActivityUtils.finishWithAnim(this);
            break;
        }
        case R.id.Layout_ICType:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The chip picker gets the current IC type ID and colour type, and its ICTypeModel
            // result returns under request code 30.
            map.put("IcTypeID", displayModel.getICTypeID());
            map.put("ColorType", displayModel.getColorType());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterChipModuleActivity.class, map, 30);
            break;
        }
        case R.id.Layout_ModuleSize:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The current size label text is handed over as the preselected size; the reply comes
            // back as request code 5.
            map.put("ModuleSize", moduleSizeText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterModuleSizeActivity.class, map, 5);
            break;
        }
        case R.id.Layout_ScanType:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The same scan type picker serves request codes 18 to 23, and "Type" equals the
            // request code so that the picker and onActivityResult agree on which field is being
            // chosen.
            map.put("Type", 18);
            map.put("SelectedName", scanModeText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 18);
            break;
        }
        case R.id.Layout_ScanDiv:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Type", 19);
            map.put("SelectedName", scanDivText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 19);
            break;
        }
        case R.id.Layout_CKType:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Type", 20);
            map.put("SelectedName", ckModeText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 20);
            break;
        }
        case R.id.Layout_ScanBlock:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Type", 21);
            map.put("SelectedName", scanBlockText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 21);
            break;
        }

        case R.id.Layout_SecondPathDecodeType:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // Decode type uses the generic selector, with its options built from string resources
            // by loadDecodeTypeItems; the choice returns as request code 31.
            map.put("Title", getString(R.string.title_ic_type));
            map.put("BackTitle", getString(R.string.label_back));
            ArrayList<SelectorItemModel> list = new ArrayList<SelectorItemModel>();
            loadDecodeTypeItems(list);
            map.put("Data", list);
            ActivityUtils.startActivityForResultWithAnim(this, CommonSelectorActivity.class, map, 31);
            break;
        }

        case R.id.Layout_FrameType:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Type", 22);
            map.put("SelectedName", frameTypeText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 22);
            break;
        }

        case R.id.Layout_PixelMode:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Type", 23);
            map.put("SelectedName", pixelModeText.getText());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanTypeActivity.class, map, 23);
            break;
        }

        case R.id.Layout_oePolarity:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_oe_polarity_hint));
            // Boolean settings share one polarity picker, which gets a title, the current boolean
            // and a type byte; the answers return under request codes 6, 7, 12, 13, 14, 16 and 17.
            map.put("Polar", displayModel.getOEPolarity());
            map.put("Type", (byte) 1);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 6);
            break;
        }
        case R.id.Layout_DataPolarity:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_data_polarity_hint));
            map.put("Polar", displayModel.getDataPolarity());
            map.put("Type", (byte) 2);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 7);
            break;
        }
        case R.id.Layout_RowBlank:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("RowBlankTime", displayModel.getLineClearShadow());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterRowBlankTimeActivity.class, map, 8);
            break;
        }
        case R.id.Layout_DotFrequency:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // Only the high nibble of scan dot is the dot frequency: a scanDot of 0x35 passes 3.
            map.put("DotFrequency", (byte)((displayModel.getScanDot()&0xF0)>>4));
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterDotFrequencyActivity.class, map, 9);
            break;
        }
        case R.id.Layout_Lattice:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The stored byte is passed unchanged; refreshViews maps values 0 to 5 to labels.
            map.put("Lattice", displayModel.getChangeRG());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterLatticeActivity.class, map, 11);
            break;
        }
        case R.id.Layout_LinePolarity:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_tiao_jian_line_polarity_hint));
            map.put("Polar", displayModel.getLinePolarity());
            map.put("Type", (byte) 1);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 12);
            break;
        }
        case R.id.Layout_CKPolarity:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_ck_polarity_hint));
            // Only bit 0 of the CK polarity byte is shown as the polarity, because its high nibble
            // is filled from the CK mode choice in request 20.
            map.put("Polar",  (displayModel.getCKPolarity()&0x01) == 0x01);
            map.put("Type", (byte) 1);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 13);
            break;
        }
        case R.id.Layout_DataFlow:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_data_flow_hint));
            map.put("Polar", displayModel.getDataFlow());
            map.put("Type", (byte) 3);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 14);
            break;
        }
        case R.id.Layout_RowSequence:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            // The row order byte is passed as it is; refreshViews labels 0, 1 and 2 and treats
            // other values like 0.
            map.put("RowSequence", displayModel.getRowOrder());
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterRowSequenceActivity.class, map, 15);
            break;
        }
        case R.id.Layout_HighLow:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_data_flow_hint));
            map.put("Polar", displayModel.getHighLow());
            map.put("Type", (byte) 4);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 16);
            break;
        }
        case R.id.Layout_LatchPort:
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Title", getString(R.string.settings_parameter_shi_suo_hint));
            // As with CK polarity, only bit 0 of the lock port byte is the latch polarity; its
            // high nibble belongs to the scan type choice in request 18.
            map.put("Polar",  (displayModel.getLockPort()&0x01) == 0x01);
            map.put("Type", (byte) 1);
            ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, map, 17);
            break;
        }

        case R.id.Layout_SendButton:
        {
            // Sending needs a valid name too, although sendModule builds the module only to update
            // the model.
            if(!checkModuleName())
                return;

            sendModule();
            break;
        }

        default:
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // A cancelled picker leaves the model and labels untouched, and the data intent is not
        // read.
        if(resultCode!=Activity.RESULT_OK)
            return;

        // The scan type value is read once here; each case that edits bits masks its own field in
        // this copy and writes the whole value back.
        long value = displayModel.getScanTypeValue();
        switch(requestCode)
        {
        case 18:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            scanModeText.setText(item.getName());
            long tempValue = item.getValue();

            // The item value carries two nibbles. The low one goes into scan type bits 0–3 and the
            // high one into the lock port's high nibble, which keeps the latch polarity in bit 0.
            // For example, item 0x25 with lock port 0x01 gives bits 0–3 = 5 and lock port 0x21.
            value &= 0xFFFFFFFFFFFFFFF0L;
            value |= (tempValue&0x0F);
            displayModel.setScanTypeValue(value);

            int lockPort = (int) displayModel.getLockPort();
            lockPort &= 0x0F;
            lockPort |= (tempValue&0xF0);
            displayModel.setLockPort((byte) lockPort);
            break;
        }
        case 19:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            scanDivText.setText(item.getName());
            long tempValue = item.getValue();

            // The scan division uses bits 4–7: item value 2 becomes 0x20 there, and other bits
            // stay as they were.
            value &= 0xFFFFFFFFFFFFFF0FL;
            value |= ((tempValue&0x0F)<<4);
            displayModel.setScanTypeValue(value);
            break;
        }
        case 20:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            ckModeText.setText(item.getName());
            long tempValue = item.getValue();

            // The CK mode is split like the scan type: low nibble into bits 8–11, high nibble into
            // the CK polarity byte's upper half, with the polarity bit in the low half kept.
            value &= 0xFFFFFFFFFFFFF0FFL;
            value |= ((tempValue&0x0F)<<8);
            displayModel.setScanTypeValue(value);

            int ckPolarity = (int) displayModel.getCKPolarity();
            ckPolarity &= 0x0F;
            ckPolarity |= (tempValue&0xF0);
            displayModel.setCKPolarity((byte) ckPolarity);
            break;
        }
        case 21:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            scanBlockText.setText(item.getName());
            long tempValue = item.getValue();

            // The block scan field is bits 12–15, and only the item's low nibble is used.
            value &= 0xFFFFFFFFFFFF0FFFL;
            value |= ((tempValue&0x0F)<<12);
            displayModel.setScanTypeValue(value);
            break;
        }

        case 31:
        {
            SelectorItemModel item = (SelectorItemModel)data.getSerializableExtra("SelectedItem");

            // Only decode values 0 and 1 fit into scan type bit 20. A larger choice, such as 7, is
            // stored only as the decode type and leaves bit 20 as it was.
            if(item.getValue() <= 1)
            {
                value &= 0xFFFFFFFFFFEFFFFFL;
                value |= ((item.getValue()&0x01)<<20);
                displayModel.setScanTypeValue(value);
            }

            // Selector values are list indexes below 50, so the byte cast keeps them whole.
            displayModel.setDecodeType((byte)item.getValue());

            decodeTypeText.setText(item.getName());
            break;
        }

        case 22:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            frameTypeText.setText(item.getName());
            long tempValue = item.getValue();

            // Frame type is the single bit 23, taken from bit 0 of the item value.
            value &= 0xFFFFFFFFFF7FFFFFL;
            value |= ((tempValue&0x01)<<23);
            displayModel.setScanTypeValue(value);
            break;
        }
        case 23:
        {
            ItemModel item = (ItemModel)data.getSerializableExtra("SelectedItem");
            pixelModeText.setText(item.getName());
            long tempValue = item.getValue();

            // Pixel mode occupies bits 24–25: item value 2 sets 0x2000000, and any bits above the
            // low two are dropped.
            value &= 0xFFFFFFFFFCFFFFFFL;
            value |= ((tempValue&0x03)<<24);
            displayModel.setScanTypeValue(value);
            break;
        }

        case 30:
        {
            ICTypeModel item = (ICTypeModel) data.getSerializableExtra("ICTypeModel");
            // The label is looked up from the IC type's order number, not from its ID.
            displayModel.setICTypeID(item.getICTypeID());

            // The order number must match an existing string resource; otherwise getIdentifier
            // returns 0 and getString throws.
            int id = getResources().getIdentifier("settings_parameter_ic_type_item" + item.getOrderNo(), "string", getPackageName());
            String text = getString(id);
            icTypeText.setText(text);
            break;
        }
        case 5:
        {
            // The hint row appears once a size has been chosen.
            sizeHintLayout.setVisibility(View.VISIBLE);
            String text = data.getStringExtra("ModuleSize");
            moduleSizeText.setText(text);

            // The returned text must be two integers joined by the multiplication sign: "64×32"
            // sets width 64 and height 32, while other text makes the indexing or parseInt throw.
            String[] temp = text.split("×");
            displayModel.setUnitWidth(Integer.parseInt(temp[0]));
            displayModel.setUnitHeight(Integer.parseInt(temp[1]));
            break;
        }
        case 6:
        {
            // A missing extra counts as true, and true is shown with the low level label.
            boolean polar = data.getBooleanExtra("Polar", true);
            displayModel.setOEPolarity(polar);
            if(polar)
                oePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
            else
                oePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
            break;
        }
        case 7:
        {
            boolean polar = data.getBooleanExtra("Polar", true);
            displayModel.setDataPolarity(polar);
            if(polar)
                dataPolarityText.setText(getString(R.string.settings_parameter_xth_data_polarity_hint1));
            else
                dataPolarityText.setText(getString(R.string.settings_parameter_xth_data_polarity_hint2));
            break;
        }
        case 8:
        {
            // The picker returns both the byte and its display name, so no label mapping happens
            // here.
            byte rowBlankTime = data.getByteExtra("RowBlankTime", (byte)0);
            displayModel.setLineClearShadow(rowBlankTime);
            rowBlankText.setText(data.getStringExtra("RowBlankTimeName"));
            break;
        }
        case 9:
        {
            // The byte shift keeps only the low 8 bits, and the old low nibble of scan dot is
            // merged back in: frequency 3 with scanDot 0x25 gives 0x35.
            byte value2 = data.getByteExtra("DotFrequency", (byte)0);
            value2 <<= 4;

            value2 |= (byte)(displayModel.getScanDot()&0x0F);

            displayModel.setScanDot(value2);
            dotFrequencyText.setText(data.getStringExtra("DotFrequencyName"));
            break;
        }
        case 11:
        {
            // The lattice byte and its label both come from the picker result.
            byte lattice = data.getByteExtra("Lattice", (byte)0);
            displayModel.setChangeRG(lattice);
            latticeText.setText(data.getStringExtra("LatticeName"));
            break;
        }
        case 12:
        {
            boolean polar = data.getBooleanExtra("Polar", true);
            displayModel.setLinePolarity(polar);
            if(polar)
                linePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
            else
                linePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
            break;
        }
        case 13:
        {
            // Only bit 0 changes and the CK mode nibble is kept: 0x31 with false becomes 0x30, and
            // 0x30 with true becomes 0x31.
            boolean polar = data.getBooleanExtra("Polar", true);//正负
            byte ckPolarity = displayModel.getCKPolarity();//初始值
            if (true == polar)
                displayModel.setCKPolarity((byte)((ckPolarity&0xF0)|0x01));
            else
                displayModel.setCKPolarity((byte)(ckPolarity&0xF0));
            if(polar)
                ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
            else
                ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
            break;
        }
        case 14:
        {
            // True means forward data flow and false reverse, matching the labels in refreshViews.
            boolean polar = data.getBooleanExtra("Polar", true);
            displayModel.setDataFlow(polar);
            if(polar)
                dataFlowText.setText(getString(R.string.settings_parameter_data_flow_positive));
            else
                dataFlowText.setText(getString(R.string.settings_parameter_data_flow_reverse));
            break;
        }
        case 15:
        {
            // The row order byte and its name come from the picker, like the row blank and lattice
            // results.
            byte rowOrder = data.getByteExtra("RowSequence", (byte)0);
            displayModel.setRowOrder(rowOrder);
            rowOrderText.setText(data.getStringExtra("RowSequenceName"));
            break;
        }
        case 16:
        {
            // Here true shows the high label, unlike the polarity rows, where true shows low
            // level.
            boolean polar = data.getBooleanExtra("Polar", true);
            displayModel.setHighLow(polar);
            if(polar)
                highLowText.setText(getString(R.string.settings_parameter_xth_10_HIGH));
            else
                highLowText.setText(getString(R.string.settings_parameter_xth_10_LOW));
            break;
        }
        case 17:
        {
            // Same bit 0 rule as CK polarity: the scan type nibble in the high half of the lock
            // port byte is preserved.
            boolean polar = data.getBooleanExtra("Polar", true);
            byte lockPort = displayModel.getLockPort();
            if(true == polar)
                displayModel.setLockPort((byte)((lockPort&0xF0)|0x01));
            else
                displayModel.setLockPort((byte)(lockPort&0xF0));

            if(polar)
                lockPortText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
            else
                lockPortText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
            break;
        }
        default:
            break;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 函数

    /**
     * 绑定视图
     */
    private void bindViews()
    {
        // 头部栏的布局
        titleText = (TextView)findViewById(R.id.TitleHeaderText);
        // Every id must exist in the settings_parameter_module layout; findViewById returns null
        // otherwise, and the listener and refresh calls would then fail.
        backButton = (TextView)findViewById(R.id.BackButton);
        backIcon = (ImageView)findViewById(R.id.BackIcon);

        // 控件
        saveButton = (TextView)findViewById(R.id.module_user_save_text);
        sendButton = (TextView)findViewById(R.id.Layout_SendButton);
        moduleSizeText = (TextView)findViewById(R.id.ModuleSizeText);
        moduleSizeLayout = (LinearLayout)findViewById(R.id.Layout_ModuleSize);
        moduleNameEdit = (EditText)findViewById(R.id.ModuleName);
        sizeHintLayout = (LinearLayout)findViewById(R.id.ModuleSize_Hint_Layout);

        scanModeLayout = (LinearLayout)findViewById(R.id.Layout_ScanType);
        scanModeText = (TextView)findViewById(R.id.ScanTypeText);
        scanDivLayout = (LinearLayout)findViewById(R.id.Layout_ScanDiv);
        scanDivText = (TextView)findViewById(R.id.ScanDivText);

        ckModeLayout = (LinearLayout)findViewById(R.id.Layout_CKType);
        ckModeText = (TextView)findViewById(R.id.CKTypeText);
        scanBlockLayout = (LinearLayout)findViewById(R.id.Layout_ScanBlock);
        scanBlockText = (TextView)findViewById(R.id.ScanBlockText);
        // The switches are custom SwitchView widgets that report changes through their own
        // CheckedChangeListener, not through onClick.
        mirrorSwitch = (SwitchView)findViewById(R.id.Cb_Mirror);

        decodeTypeLayout = (LinearLayout)findViewById(R.id.Layout_SecondPathDecodeType);
        decodeTypeText = (TextView) findViewById(R.id.SecondPathDecodeTypeText);

        secondPathSwitch = (SwitchView)findViewById(R.id.Cb_SecondPath);

        frameTypeLayout = (LinearLayout)findViewById(R.id.Layout_FrameType);
        frameTypeText = (TextView)findViewById(R.id.FrameTypeText);
        pixelModeLayout = (LinearLayout)findViewById(R.id.Layout_PixelMode);
        pixelModeText = (TextView)findViewById(R.id.PixelModeText);

        colorSignalSwitch = (SwitchView)findViewById(R.id.Cb_ColorSignal);
        oePolarityLayout = (LinearLayout)findViewById(R.id.Layout_oePolarity);
        oePolarityText = (TextView)findViewById(R.id.oePolarityText);
        dataPolarityLayout = (LinearLayout)findViewById(R.id.Layout_DataPolarity);
        dataPolarityText = (TextView)findViewById(R.id.DataPolarityText);
        rowBlankLayout = (LinearLayout)findViewById(R.id.Layout_RowBlank);
        rowBlankText = (TextView)findViewById(R.id.RowBlankText);
        advancedLayout = (LinearLayout)findViewById(R.id.Layout_Advanced);

        advancedSwitch = (SwitchView)findViewById(R.id.Cb_AdvancedSettings);
        dotFrequencyLayout = (LinearLayout)findViewById(R.id.Layout_DotFrequency);
        dotFrequencyText = (TextView)findViewById(R.id.DotFrequencyText);
        latticeLayout = (LinearLayout)findViewById(R.id.Layout_Lattice);
        latticeText = (TextView)findViewById(R.id.LatticeText);
        linePolarityLayout = (LinearLayout)findViewById(R.id.Layout_LinePolarity);
        linePolarityText = (TextView)findViewById(R.id.LinePolarityText);
        ckPolarityLayout = (LinearLayout)findViewById(R.id.Layout_CKPolarity);
        ckPolarityText = (TextView)findViewById(R.id.CKPolarityText);
        dataFlowLayout = (LinearLayout)findViewById(R.id.Layout_DataFlow);
        dataFlowText = (TextView)findViewById(R.id.DataFlowText);
        rowOrderLayout = (LinearLayout)findViewById(R.id.Layout_RowSequence);
        rowOrderText = (TextView)findViewById(R.id.RowSequenceText);
        highLowLayout = (LinearLayout)findViewById(R.id.Layout_HighLow);
        highLowText = (TextView)findViewById(R.id.HighLowText);
        lockPortLayout = (LinearLayout)findViewById(R.id.Layout_LatchPort);
        lockPortText = (TextView)findViewById(R.id.LatchPortText);
        icTypeText = (TextView)findViewById(R.id.ICTypeText);
        // The IC type row is looked up last, but bindListeners and refreshViews rely on it like
        // every other field here.
        icTypeLayout = (LinearLayout)findViewById(R.id.Layout_ICType);

    }

    /**
     * 绑定监听
     */
    private void bindListeners()
    {
        // 头部栏的监听
        backButton.setOnClickListener(this);
        // Header and rows all share this activity as click listener, so each view id must have a
        // case in onClick to do anything.
        backIcon.setOnClickListener(this);

        // 控件监听
        saveButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        moduleSizeLayout.setOnClickListener(this);
        scanModeLayout.setOnClickListener(this);
        scanDivLayout.setOnClickListener(this);

        ckModeLayout.setOnClickListener(this);
        scanBlockLayout.setOnClickListener(this);
        // The mirror, colour signal, second-level decode and advanced switches each get their own
        // listener object defined below.
        mirrorSwitch.setOnCheckedChangeListener(mHealthRecordCb);

        decodeTypeLayout.setOnClickListener(this);

        colorSignalSwitch.setOnCheckedChangeListener(mColorSignalCb);
        secondPathSwitch.setOnCheckedChangeListener(mHealthRecordCb3);
        frameTypeLayout.setOnClickListener(this);
        pixelModeLayout.setOnClickListener(this);

        oePolarityLayout.setOnClickListener(this);
        dataPolarityLayout.setOnClickListener(this);
        rowBlankLayout.setOnClickListener(this);

        // The advanced switch only toggles advancedLayout and its flag; it writes nothing into the
        // model.
        advancedSwitch.setOnCheckedChangeListener(mHealthRecordCb2);
        dotFrequencyLayout.setOnClickListener(this);
        latticeLayout.setOnClickListener(this);
        linePolarityLayout.setOnClickListener(this);
        ckPolarityLayout.setOnClickListener(this);
        dataFlowLayout.setOnClickListener(this);
        rowOrderLayout.setOnClickListener(this);
        highLowLayout.setOnClickListener(this);
        lockPortLayout.setOnClickListener(this);
        icTypeLayout.setOnClickListener(this);
    }


    /**
     * 隔位镜像的单选监听
     */
    private SwitchView.CheckedChangeListener mHealthRecordCb = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( boolean checked)
        {
            // Keeps the flag used for saved state in step with the switch; the model bit itself is
            // written from the switch in applyCheckedFlags.
            if(checked) // 选中
                mirrorChecked = 1;
            else
                mirrorChecked = 0;
        }
    };

    /**
     * 屏蔽138译码的单选监听
     */
    private SwitchView.CheckedChangeListener mNone138Cb = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( boolean checked)
        {
            if(checked) // 选中
                none138Checked = 1;
            else
                none138Checked = 0;
        }
    };

    /**
     * 色彩信号的单选监听
     */
    private SwitchView.CheckedChangeListener mColorSignalCb = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( boolean checked)
        {
            // Only the 0/1 flag changes here; bit 26 of the scan type is set from the switch when
            // saving, sending or saving state.
            if(checked) // 选中
            {
                colorSignalChecked = 1;
            }
            else // 未选中
            {
                colorSignalChecked = 0;
            }
        }
    };

    /**
     * 达到二级译码的监听
     */
    private SwitchView.CheckedChangeListener mHealthRecordCb3 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( boolean checked)
        {
            if(checked) // 选中
            {
                // The frame type and pixel mode rows are only reachable while second-level decode
                // is on; their bits 23–25 remain in the model either way.
                frameTypeLayout.setVisibility(View.VISIBLE);
                pixelModeLayout.setVisibility(View.VISIBLE);
                secondPathChecked = 1;
            }
            else // 未选中
            {
                frameTypeLayout.setVisibility(View.GONE);
                pixelModeLayout.setVisibility(View.GONE);
                secondPathChecked = 0;
            }
        }
    };



    /**
     * 高级设置开关
     */
    private SwitchView.CheckedChangeListener mHealthRecordCb2 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( boolean checked)
        {
            if(checked) // 选中
            {
                // Showing the layout makes the dot frequency, lattice and other advanced rows
                // clickable; their stored values are unaffected when it is hidden.
                advancedLayout.setVisibility(View.VISIBLE);
                advancedChecked = 1;
            }
            else // 未选中
            {
                advancedLayout.setVisibility(View.GONE);
                advancedChecked = 0;
            }
        }
    };

    /**
     * 加载智能扫描译码方式的选项
     * @param list 用于存放选项的列表
     */
    private void loadDecodeTypeItems(ArrayList<SelectorItemModel> list)
    {
        // The model's current decode type marks the matching option as selected.
        byte decodeType = displayModel.getDecodeType();
        // 颜色类型为4时最多50项，否则只有2项
        int count = displayModel.getColorType() != 4 ? 2 : 50;
        // The loop stops at the first missing resource: with colour type 4 and twelve option
        // strings, the list has twelve items.
        for (int i = 0; i < count; i++)
        {
            int id = getResources().getIdentifier("settings_parameter_smart_scan_line_decoding_item" + (i + 1), "string", getPackageName());
            if (id == 0)
                break;

            SelectorItemModel item = new SelectorItemModel();
            item.setName(getString(id));
            // Option i uses resource number i+1, so decode type 0 pairs with item1, the same
            // offset refreshViews uses for the label.
            item.setValue(i);
            if (decodeType == i)
                item.setSelected(true);
            else
                item.setSelected(false);
            list.add(item);
        }
    }

    /**
     * 刷新视图
     */
    @SuppressWarnings("deprecation")
    private void refreshViews()
    {
        // Header texts are set here, not in the layout, because the header views are found by
        // shared ids.
        titleText.setText(getString(R.string.ModuleTitle));
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(getString(R.string.Back));
        backIcon.setVisibility(View.VISIBLE);


        // 隔位镜像（初始化为未选中）
        mirrorSwitch.setChecked(false);


        // 达到二级译码（初始化为未选中）
        secondPathSwitch.setChecked(false);

        // 色彩信号（初始化为未选中）
        colorSignalSwitch.setChecked(false);

        // 帧类型
        frameTypeLayout.setVisibility(View.GONE);
        pixelModeLayout.setVisibility(View.GONE);

        // 高级设置，（初始化为未选中）
        advancedSwitch.setChecked(false);
        advancedLayout.setVisibility(View.GONE);

        // The switches are first forced off. refreshScanTypeViews then sets mirror, second-level
        // decode and colour signal from the scan type bits, and the restored flags below can only
        // turn a switch on, never off.
        refreshScanTypeViews();
        // The label format must stay width, the multiplication sign and height, because onClick
        // passes it to the size picker and request 5 splits it.
        moduleSizeText.setText(displayModel.getUnitWidth() + "×" + displayModel.getUnitHeight());

        // True maps to the low level label here and in request 6, so the picker and refresh agree.
        if (displayModel.getOEPolarity())
        {
            oePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        }
        else
        {
            oePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
        }
        if (displayModel.getDataPolarity())
        {
            dataPolarityText.setText(getString(R.string.settings_parameter_xth_data_polarity_hint1));
        }
        else
        {
            dataPolarityText.setText(getString(R.string.settings_parameter_xth_data_polarity_hint2));
        }

        byte value = displayModel.getLineClearShadow();
        // Only values 0 to 2 have labels; other values leave the row text as it is.
        switch (value)
        {
        case 0:
            rowBlankText.setText(getString(R.string.settings_parameter_0_ns));
            break;
        case 1:
            rowBlankText.setText(getString(R.string.settings_parameter_500_ns));
            break;
        case 2:
            rowBlankText.setText(getString(R.string.settings_parameter_1_us));
            break;
        default:
            break;
        }

        // The masked high nibble is always between 0 and 15; 0 shows the off label and 1 to 15
        // show the number itself.
        value = (byte)((displayModel.getScanDot()&0xF0)>>4);
        switch(value)
        {
        case 0:
            dotFrequencyText.setText(getString(R.string.settings_parameter_off));
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            dotFrequencyText.setText(value + "");
            break;
        default:
            dotFrequencyText.setText(getString(R.string.settings_parameter_off));
            break;
        }

        // Values 0 to 5 pick a lattice label, and anything else shows the same label as 0.
        value = displayModel.getChangeRG();
        switch (value)
        {
        case 0:
            latticeText.setText(getString(R.string.settings_parameter_shut));
            break;
        case 1:
            latticeText.setText(getString(R.string.settings_parameter_8_8_4));
            break;
        case 2:
            latticeText.setText(getString(R.string.settings_parameter_8_4_8));
            break;
        case 3:
            latticeText.setText(getString(R.string.settings_parameter_4_8_8));
            break;
        case 4:
            latticeText.setText(getString(R.string.settings_parameter_8_8_8));
            break;
        case 5:
            latticeText.setText(getString(R.string.settings_parameter_16_8_8));
            break;
        default:
            latticeText.setText(getString(R.string.settings_parameter_shut));
            break;
        }

        if (displayModel.getLinePolarity())
        {
            linePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        }
        else
        {
            linePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
        }
        // Only bit 0 is the CK polarity; the high nibble belongs to the CK mode shown by
        // refreshScanTypeViews.
        if(1 == (displayModel.getCKPolarity() & 0x01))
        {
            ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        }
        else
        {
            ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
        }
        if (displayModel.getDataFlow())
        {
            dataFlowText.setText(getString(R.string.settings_parameter_data_flow_positive));
        }
        else
        {
            dataFlowText.setText(getString(R.string.settings_parameter_data_flow_reverse));
        }

        // Values 0, 1 and 2 have their own labels; any other value is shown like 0.
        value = displayModel.getRowOrder();
        switch (value)
        {
        case 0:
            rowOrderText.setText(getString(R.string.settings_parameter_xth_1_TO_LOW));
            break;
        case 1:
            rowOrderText.setText(getString(R.string.settings_parameter_xth_2_TO_HIGH));
            break;
        case 2:
            rowOrderText.setText(getString(R.string.settings_parameter_xth_3_ALTERNATION));
            break;

        default:
            rowOrderText.setText(getString(R.string.settings_parameter_xth_1_TO_LOW));
            break;
        }

        if(displayModel.getHighLow())
            highLowText.setText(getString(R.string.settings_parameter_xth_10_HIGH));
        else
            highLowText.setText(getString(R.string.settings_parameter_xth_10_LOW));
        // As with CK polarity, only bit 0 of lock port is shown here.
        if(1 == (displayModel.getLockPort() & 0x01))
        {
            lockPortText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        }
        else
        {
            lockPortText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
        }


        // 智能扫描译码
        String text;
        // Decode type n uses resource number n+1; when that resource does not exist, the label
        // keeps its layout text.
        int id = getResources().getIdentifier("settings_parameter_smart_scan_line_decoding_item" + (displayModel.getDecodeType() + 1), "string", getPackageName());
        if (id != 0)
        {
            text = getString(id);
            decodeTypeText.setText(text);
        }


        // 隔位镜像
        if(mirrorChecked==1)
            mirrorSwitch.setChecked(true);


        // 达到二级译码
        if(secondPathChecked==1)
        {
            // The frame type and pixel mode rows are also shown directly here, together with
            // turning the switch on.
            secondPathSwitch.setChecked(true);
            frameTypeLayout.setVisibility(View.VISIBLE);
            pixelModeLayout.setVisibility(View.VISIBLE);
        }

        // 色彩信号
        if(colorSignalChecked==1)
            colorSignalSwitch.setChecked(true);

        // 高级设置
        if(advancedChecked==1)
        {
            // advancedLayout is made visible here as well as the switch being turned on, matching
            // what mHealthRecordCb2 does.
            advancedSwitch.setChecked(true);
            advancedLayout.setVisibility(View.VISIBLE);
        }

        // The IC type label is resolved through ProgramManager from the model, and the same
        // order-number resource rule as request 30 applies.
        ProgramManager manager = new ProgramManager(this, displayModel);
        ICTypeModel icType = manager.getIcType();
        id = getResources().getIdentifier("settings_parameter_ic_type_item" + icType.getOrderNo(), "string", getPackageName());
        text = getString(id);
        icTypeText.setText(text);
    }

    /**
     * 保存模组
     */
    private void saveModule()
    {
        // Building the module also changes displayModel (switch bits and new module ID), which
        // onClick then returns to the caller.
        ModuleModel module = buildNewModule();
        saveToDatabase(module);
    }

    /**
     * 发送模组
     */
    private void sendModule()
    {
        // The returned module is discarded; the call matters for its effect on displayModel, which
        // gets the switch bits and a fresh module ID.
        buildNewModule();

        Map<String, Object> map = new HashMap<String, Object>();
        // The command type and the updated model reach SendActivity through the map, without a
        // result code.
        map.put("CommandType", 25);
        map.put("Display", displayModel);

        ActivityUtils.startActivityNoAnim(this, SendActivity.class, map);
    }

    /**
     * 加载显示屏对象
     */
    @SuppressWarnings("unchecked")
    private void loadDisplay()
    {
        // The intent must carry a Serializable map under "map" that holds the model under
        // "Display"; without it the model lookup fails.
        Intent intent = getIntent();
        Map<String, Object> map = (Map<String, Object>)intent.getSerializableExtra("map");
        displayModel = (DisplayModel)map.get("Display");

        // 加载数据库信息
        DatabaseManager manager = DatabaseManager.getInstance();
        // The singleton is initialised before getDatabase and released right after the single
        // query.
        manager.init(this);
        ModuleDao dao = new ModuleDao(manager.getDatabase());
        // The stored record is looked up by both module ID and colour type.
        ModuleModel module = dao.getById(displayModel.getModuleID(), displayModel.getColorType());
        manager.release();

        // 数据库信息
        if(module!=null)
        {
            displayModel.setModuleID(module.getModuleID());
            displayModel.setColorType(module.getColorType());
            displayModel.setUnitWidth(module.getUnitWidth());
            displayModel.setUnitHeight(module.getUnitHeight());

            displayModel.setDataPolarity(module.getDataPolarity());
            displayModel.setOEPolarity(module.getOEPolarity());
            displayModel.setLineClearShadow(module.getLineClearShadow());
            displayModel.setChangeRG(module.getChangeRG());
            displayModel.setDataFlow(module.getDataFlow());
            displayModel.setScanDot(module.getScanDot());
            displayModel.setLockPort(module.getLockPort());
            displayModel.setCKPolarity(module.getCKPolarity());
            displayModel.setLinePolarity(module.getLinePolarity());
            displayModel.setRowOrder(module.getRowOrder());
            displayModel.setHighLow(module.getHighLow());
            // The scan type value carries every bit field and the switch bits, so the switches on
            // screen follow the stored record.
            displayModel.setScanTypeValue(module.getScanTypeValue());
            displayModel.setICTypeID(module.getICTypeID());
            displayModel.setDecodeType(module.getDecodeType());
        }
    }

    /**
     * 检查模组名称是否合法
     * @return 返回合法，返回true，否则返回false
     */
    private boolean checkModuleName()
    {
        // Surrounding spaces are ignored only for this check; the text stored later keeps them.
        String name = moduleNameEdit.getText().toString().trim();
        if(name.isEmpty())
        {
            // Focus is made possible first so that both requestFocus calls can move the cursor to
            // the name field.
            moduleNameEdit.setFocusable(true);
            moduleNameEdit.setFocusableInTouchMode(true);
            moduleNameEdit.requestFocus();
            moduleNameEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.settings_module_name_null_prompt));
            return false;
        }
        else
        {
            // The limit applies to the trimmed length: 100 characters pass and 101 are rejected.
            if(name.length()>100)
            {
                moduleNameEdit.setFocusable(true);
                moduleNameEdit.setFocusableInTouchMode(true);
                moduleNameEdit.requestFocus();
                moduleNameEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.settings_module_name_length_prompt));
                return false;
            }
        }

        // A true result lets save or send go ahead.
        return true;
    }


    /**
     * 填充模组信息
     * @param module 需要填充的模组对象
     */
    private void fillModule(ModuleModel module)
    {
        // 第一步参数设置
        module.setModuleName(moduleNameEdit.getText().toString());
        // The scan type value already includes the switch bits, because buildNewModule calls
        // applyCheckedFlags before this method.
        module.setScanTypeValue(displayModel.getScanTypeValue());
        module.setColorType(displayModel.getColorType());
        // buildNewModule already set this; it is set again here.
        module.setUnitType(true);
        module.setUnitWidth(displayModel.getUnitWidth());
        module.setUnitHeight(displayModel.getUnitHeight());

        module.setLockPort(displayModel.getLockPort());
        module.setDataPolarity(displayModel.getDataPolarity());
        module.setOEPolarity(displayModel.getOEPolarity());
        module.setLineClearShadow(displayModel.getLineClearShadow());
        module.setChangeRG(displayModel.getChangeRG());

        module.setDataFlow(displayModel.getDataFlow());
        // Only the dot frequency nibble is stored: a scanDot of 0x35 is saved as 0x30.
        module.setScanDot((byte)(displayModel.getScanDot()&0xF0));
        module.setCKPolarity(displayModel.getCKPolarity());
        module.setLinePolarity(displayModel.getLinePolarity());
        module.setRowOrder(displayModel.getRowOrder());

        module.setHighLow(displayModel.getHighLow());
        module.setICTypeID(displayModel.getICTypeID());
        // Decode values above 1 are kept only here, since bit 20 can hold just 0 or 1.
        module.setDecodeType(displayModel.getDecodeType());
    }

    /**
     * 将模组保存到数据库
     * @param module 需要保存的模组对象
     */
    private void saveToDatabase(ModuleModel module)
    {
        // 存入数据库
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // Init, insert and release bracket each save, the same way loadDisplay brackets its query.
        databaseManager.init(this);
        ModuleDao moduleDao = new ModuleDao(databaseManager.getDatabase());
        // The module carries the new timestamp ID from buildNewModule, not the ID the screen was
        // opened with.
        moduleDao.insert(module);
        databaseManager.release();
    }

    /**
     * 刷新扫描方式相关的视图
     */
    private void refreshScanTypeViews()
    {
        // Every row label below is decoded from this one value, plus the high nibbles of lock port
        // and CK polarity.
        long value = displayModel.getScanTypeValue();

        // 选择扫描方式（扫描类型）
        byte byteValue = (byte)(value&0x0F);
        // The scan label key joins both nibbles: scan bits 3 with lock port 0x21 give 0x23, which
        // has no case and is shown as "1/35".
        byteValue |= (displayModel.getLockPort()&0xF0);
        switch(byteValue)
        {
        case 0x0F:
            scanModeText.setText(getString(R.string.label_scan_type15));
            break;
        case 0x00:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type10));
            break;
        case 0x01:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type12));
            break;
        case 0x02:
            scanModeText.setText(getString(R.string.LineSelectorItemText));
            break;
        case 0x03:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type3));
            break;
        case 0x04:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type4));
            break;
        case 0x05:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type13));
            break;
        case 0x06:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type11));
            break;
        case 0x07:
            scanModeText.setText(getString(R.string.settings_parameter_scan_type2));
            break;

        default:
            // Combinations without a named label show "1/" followed by the combined byte in
            // decimal.
            scanModeText.setText("1/" + byteValue);
            break;
        }

        // 分组的选择
        byteValue = (byte)((value&0xF0)>>4);
        // Division codes 0 to 4 have labels, and any other code is shown as a single division.
        switch(byteValue)
        {
        case 0:
        {
            scanDivText.setText(getString(R.string.settings_parameter_module_single_div));
            break;
        }
        case 1:
        {
            scanDivText.setText(getString(R.string.settings_parameter_module_two_div1));
            break;
        }
        case 2:
        {
            scanDivText.setText(getString(R.string.settings_parameter_module_two_div2));
            break;
        }
        case 3:
        {
            scanDivText.setText(getString(R.string.settings_parameter_module_four_div));
            break;
        }
        case 4:
        {
            scanDivText.setText(getString(R.string.settings_parameter_module_eight_div));
            break;
        }

        default:
            scanDivText.setText(getString(R.string.settings_parameter_module_single_div));
            break;
        }

        // 选择CK信号模式
        byteValue = (byte)((value&0xF00)>>8);
        // The CK mode key joins bits 8–11 with the CK polarity high nibble in the same way as the
        // scan type key.
        byteValue |= (displayModel.getCKPolarity()&0xF0);
        switch (byteValue)
        {
        case 0x00:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type1));
            break;
        case 0x01:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type9));
            break;
        case 0x02:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type3));
            break;
        case 0x03:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type4));
            break;
        case 0x04:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type7));
            break;
        case 0x05:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type8));
            break;
        case 0x06:
            ckModeText.setText(getString(R.string.settings_parameter_ck_send_data_type2));
            break;
        default:
            // Unlabelled CK mode combinations show the combined byte as a decimal number.
            ckModeText.setText(byteValue+"");
            break;
        }

        // 分块扫描的选择
        byteValue = (byte)((value&0xF000)>>12);
        // Block codes 1 to 3 have labels, and 0 or anything larger shows the first block type.
        switch (byteValue)
        {
        case 0x01:
            scanBlockText.setText(getString(R.string.settings_parameter_scan_block_type1));
            break;
        case 0x02:
            scanBlockText.setText(getString(R.string.settings_parameter_scan_block_type2));
            break;
        case 0x03:
            scanBlockText.setText(getString(R.string.settings_parameter_scan_block_type3));
            break;

        default:
            scanBlockText.setText(getString(R.string.settings_parameter_scan_block_type1));
            break;
        }


        // 隔位镜像
        byteValue = (byte)((value&0x30000)>>16);
        // The mirror switch is on only when the two-bit field at 16–17 equals exactly 1; a field
        // of 3 shows it off.
        if(byteValue==0x01)
            mirrorSwitch.setChecked(true);
        else
            mirrorSwitch.setChecked(false);

        // 达到二级译码
        byteValue = (byte)((value&0x400000)>>22);
        // Second-level decode is the single bit 22.
        if(byteValue==0x01)
            secondPathSwitch.setChecked(true);
        else
            secondPathSwitch.setChecked(false);

        // 色彩信号
        colorSignalSwitch.setChecked((value&0x4000000L)!=0);

        // 帧类型
        byteValue = (byte)((value&0x800000)>>23);
        // Bit 23 chooses between the two frame type labels.
        if(byteValue==0x00)
            frameTypeText.setText(getString(R.string.settings_parameter_frame_type_item1));
        else
            frameTypeText.setText(getString(R.string.settings_parameter_frame_type_item2));

        // 像素模式
        byteValue = (byte)((value&0x3000000)>>24);
        // The two-bit pixel mode at 24–25 labels codes 0 to 2, and 3 falls back to the first
        // label.
        switch(byteValue)
        {
        case 0x00:
            pixelModeText.setText(getString(R.string.settings_parameter_pixel_mode_item1));
            break;
        case 0x01:
            pixelModeText.setText(getString(R.string.settings_parameter_pixel_mode_item2));
            break;
        case 0x02:
            pixelModeText.setText(getString(R.string.settings_parameter_pixel_mode_item3));
            break;
        default:
            pixelModeText.setText(getString(R.string.settings_parameter_pixel_mode_item1));
            break;
        }
    }

    /**
     * 构建一个新的模组
     * @return 返回构建后的模组对象
     */
    private ModuleModel buildNewModule()
    {
        // A fresh module object is built on each save or send, so edits never update the record
        // that was loaded.
        ModuleModel module = new ModuleModel();
        // The ID is the current time in milliseconds, written as a decimal string.
        module.setModuleID((System.currentTimeMillis())+"");
        module.setUnitType(true);
        // The switch bits must be in the model before fillModule copies its scan type value into
        // the module.
        applyCheckedFlags(module.getModuleID());

        // 填充模组信息
        fillModule(module);

        // Only saveModule uses the returned module; sendModule ignores it.
        return module;
    }

    /**
     * 应用参数标志
     * @param moduleID 模组的ID
     */
    private void applyCheckedFlags(String moduleID)
    {
        // Each switch clears its field and then sets the bit if the switch is on, so the other
        // scan type fields are never touched.
        long tempValue = displayModel.getScanTypeValue();
        // 隔位镜像
        if(mirrorSwitch.isChecked()) // 选中
        {
            // Clearing both bits 16 and 17 and setting bit 16 leaves the two-bit mirror field at
            // exactly 1, the value refreshScanTypeViews tests.
            tempValue &= 0xFFFFFFFFFFFCFFFFL;
            tempValue |= 0x0010000L;
        }
        else
            tempValue &= 0xFFFFFFFFFFFCFFFFL;

        // 达到二级译码
        if(secondPathSwitch.isChecked()) // 选中
        {
            // Bit 22 is the second-level decode flag, also read by refreshScanTypeViews.
            tempValue &= 0xFFFFFFFFFFBFFFFFL;
            tempValue |= 0x0400000L;
        }
        else
            tempValue &= 0xFFFFFFFFFFBFFFFFL;

        // 色彩信号
        if(colorSignalSwitch.isChecked()) // 选中
        {
            // Bit 26 holds the colour signal; it is read back with a plain non-zero test.
            tempValue &= 0xFFFFFFFFFBFFFFFFL;
            tempValue |= 0x04000000L;
        }
        else
            tempValue &= 0xFFFFFFFFFBFFFFFFL;

        // The merged value is stored in the model before fillModule runs, and it is also what the
        // send path passes along.
        displayModel.setScanTypeValue(tempValue);
        // The model takes the new module's ID, so the model that is returned or sent refers to the
        // record just built.
        displayModel.setModuleID(moduleID);
    }

}
