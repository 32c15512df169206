/*
 * Lets the user narrow the candidate scan methods for a module by choosing a scan type, line, gray
 * level, scale type, decode type and optional cooling and special flags, then hands the resulting
 * list to a module-picking dialog. Each choice goes through a selector activity and lands in
 * onActivityResult. It is stored on scanModel, where -1 means no restriction, and triggers
 * refreshScan. refreshScan turns the selection into one TreeNode level per field, recursively
 * combines the level values into packed long keys, labels each key with buildDescription, and
 * sorts them so known methods come before new combinations. onCreate must load the DisplayModel
 * before initData, and initData's name tables and module list must be loaded before
 * loadRequancMethods and the first refreshScan, since labels and known methods are built from
 * them.
 */
package com.fk189.fkshow.view.activity;

import app.db.DatabaseManager;
import app.db.ModuleDao;
import app.albeno.BaseActivity;
import app.display.BitFields;
import app.display.LabelInfo;
import app.display.TreeNode;
import app.util.ActivityUtils;
import app.util.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.ItemObject;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.UISmartScanModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsParameterSmartScanSingleStep1Activity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request codes passed to the selector and size activities and matched in onActivityResult to
     * tell which field a returned choice belongs to; their values only need to stay distinct from
     * one another.
     */
    private final static int REQUEST_SCAN_TYPE = 1;
    private final static int REQUEST_LINE = 3;
    private final static int REQUEST_POINT = 4;
    private final static int REQUEST_DECODE_TYPE = 5;
    private final static int REQUEST_WAY1 = 6;
    private final static int REQUEST_POINT1 = 7;
    private final static int REQUEST_STEP2 = 12;
    private final static int REQUEST_MODULE_SIZE = 8;
    private final static int REQUEST_GRAY = 2;

    /**
     * Modules already stored for the display's color type, read by loadModules; loadRequancMethods
     * treats their scan values as known methods and labels them with buildDescription.
     */
    private List<ModuleModel> moduleModels = new ArrayList<>();
    /**
     * Taken from the launching intent's "map" extra in onCreate; its color type filters
     * moduleModels, and it is handed to the dialog and returned to the caller when a module is
     * chosen.
     */
    private DisplayModel displayModel;
    /**
     * Current selection. buildScanLevels reads each field and treats -1 as no restriction;
     * initData creates it only while it is still null, so a reload keeps the choices made so far.
     */
    private UISmartScanModel scanModel = null;

    // 用来显示已有的扫描方式;
    Map allItemsByValue = new LinkedHashMap();
    // 用来显示已有的扫描方式;
    Map requancMethodsByType = new LinkedHashMap();

    // 根据用户的选择，显示候选值.
    private Map candidateItems = new LinkedHashMap();
    // 排序后的结果.
    private Map resultItemsByKey = new LinkedHashMap();
    // 排序后的结果.
    private List resultItems = new ArrayList();

    /**
     * Each name map and value list pair is loaded from string resources. The map goes from the
     * boxed Long value to its label for buildDescription and the selectors, and the list keeps the
     * values in resource order as the choices of a level. Any -1 entry is removed by
     * buildScanLevels before combining.
     */
    private Map scanTypeNames = new LinkedHashMap();
    private List scanTypeValues = new ArrayList();
    private Map wayNames = new LinkedHashMap();
    private List wayValues = new ArrayList();
    private Map lineNames = new LinkedHashMap();
    private List lineValues = new ArrayList();
    /**
     * Keyed by the index j of settings_parameter_line{j} resources written as a string, each value
     * being that index's line values. Only indexes with their own resources have an entry, and
     * buildScanLevels looks it up with the scan type id.
     */
    private Map pointsByLine = new LinkedHashMap();
    /**
     * Line choices shared by every index without its own resources, stored as ItemObject name and
     * value-string pairs for the line selector.
     */
    private List defaultLineItems = null;
    /**
     * One line-choice list per index from 0 to maxLineCount - 1, filled by loadLineItems; indexes
     * without their own resources point at the same defaultLineItems list.
     */
    private List[] pointsPerLine = null;
    /**
     * Number of indexes loadLineItems probes and the length of pointsPerLine.
     */
    private int maxLineCount = 255;
    private Map pointNames = new LinkedHashMap();
    private List pointValues = new ArrayList();
    private Map decodeNames = new LinkedHashMap();
    private List decodeValues = new ArrayList();
    private Map way1Names = new LinkedHashMap();
    private List way1Values = new ArrayList();
    private Map point1Names = new LinkedHashMap();
    private List point1Values = new ArrayList();
    /**
     * Sort keys written into LabelInfo.color. buildScanLevels resets orderCounter to 0 and
     * uniqueOrderCounter to 10000, so known methods and leftover candidates take low numbers and
     * new combinations follow from 10000. This puts the known ones first while they number fewer
     * than 10000.
     */
    private int orderCounter = 0;
    private int uniqueOrderCounter = 0;
    /**
     * Set by buildScanItems once more than 1200 items exist, reset at the start of each build, and
     * read by refreshScan to show a toast.
     */
    private boolean itemLimitExceeded = false;
    /**
     * While true, both switch listeners return before touching the model or the layout; the
     * checkbox listeners do not consult it.
     */
    private boolean suppressListeners = false;

    private TextView titleText;
    private TextView backText;
    private ImageView backIcon;

    private TextView moduleSizeText;
    private LinearLayout moduleSizeLayout;

    private LinearLayout scanTypeLayout;
    private TextView scanTypeText;
    private LinearLayout wayLayout;
    private TextView wayText;
    private LinearLayout lineLayout;
    private TextView lineText;
    private LinearLayout pointLayout;
    private TextView pointText;

    private LinearLayout decodeLayout;
    private TextView decodeText;

    private SwitchView waySwitch;
    private LinearLayout wayDetailLayout;
    private LinearLayout way1Layout;
    private TextView way1Text;
    private LinearLayout point1Layout;
    private TextView point1Text;

    private SwitchView specialSwitch;
    private LinearLayout specialDetailLayout;
    private CheckBox m10CheckBox;
    private CheckBox bitOrderCheckBox;

    private TextView countText;

    private LinearLayout footerLeftLayout;
    private LinearLayout footerRightLayout;

    /**
     * Created on the first right-footer click and reused afterwards.
     */
    private SmartScanFragment moduleSelectorDialog;

    /**
     * Showing the details and setting isWayChecked go together. buildScanLevels adds the Way1 and
     * Point1 levels only while the flag is set, so turning it off drops those levels but keeps the
     * stored Way1 and Point1 choices for the next time it is on.
     */
    private SwitchView.OnCheckedChangeListener wayChangeListener = new SwitchView.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean isChecked)
        {
            if (suppressListeners)
                return;

            if (isChecked)
                wayDetailLayout.setVisibility(View.VISIBLE);
            else
                wayDetailLayout.setVisibility(View.GONE);
            scanModel.isWayChecked = isChecked;
            refreshScan();
        }
    };

    /**
     * With the switch on, buildScanLevels tries both values of both flags, which multiplies the
     * result count by four; with it off, only a checked box adds a level with the fixed value 1.
     */
    private SwitchView.OnCheckedChangeListener specialChangeListener = new SwitchView.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean isChecked)
        {
            if (suppressListeners)
                return;
            scanModel.isSpecialChecked = isChecked;
            if (isChecked)
                specialDetailLayout.setVisibility(View.VISIBLE);
            else
            {
                // Each setChecked(false) that changes a box fires that box's own listener, which
                // also clears its flag and refreshes. Turning the switch off can therefore rebuild
                // the list up to three times, and the last rebuild sees every flag cleared.
                specialDetailLayout.setVisibility(View.GONE);
                m10CheckBox.setChecked(false);
                bitOrderCheckBox.setChecked(false);
                scanModel.isM10Checked = false;
                scanModel.isBitOrderChecked = false;
            }
            refreshScan();
        }
    };

    // 递归组合每一层的取值，生成扫描方式列表.
    private void buildScanItems(List items, final Map itemsByKey, long minStamp, List levels, int levelIndex)
    {
        // The check runs on entry to each call, so one last-level loop can still carry the count
        // past 1200. After that, every further call returns at once and the remaining combinations
        // are dropped.
        if (items.size() > 1200)
        {
            itemLimitExceeded = true;
            return;
        }
        List newStampList = null;
        // A leaf level built with a parent and an attributes map takes the value list stored under
        // its parent's current stamp, so its choices depend on the value the parent level is
        // iterating over. For the scale-type level under the gray-level node, gray value 0 gives
        // only [1] and other gray values give the full list. A parent value with no entry falls
        // back to the node's own list.
        if (((TreeNode) levels.get(levelIndex)).leaf && ((TreeNode) levels.get(levelIndex)).parent != null && ((TreeNode) levels.get(levelIndex)).attributes != null)
        {
            long parentStamp = ((TreeNode) levels.get(levelIndex)).parent.stamp;
            if (((TreeNode) levels.get(levelIndex)).attributes.containsKey("" + parentStamp))
            {
                newStampList = (List) ((TreeNode) levels.get(levelIndex)).attributes.get("" + parentStamp);
            }
            else
            {
                newStampList = ((TreeNode) levels.get(levelIndex)).list;
            }
        }
        else
        {
            newStampList = ((TreeNode) levels.get(levelIndex)).list;
        }
        // At the last level each value completes a key, so only this branch creates items.
        if (levelIndex == levels.size() - 1)
        {
            for (Long stamp : (List<Long>) newStampList)
            {
                ((TreeNode) levels.get(levelIndex)).stamp = stamp;
                // owner is the updater the level was built with. It writes the level value into
                // minStamp, the key accumulated by earlier levels from the starting 0L, and
                // returns the new key.
                long key = ((TreeNode) levels.get(levelIndex)).owner.update(minStamp, stamp.intValue());
                LabelInfo item = new LabelInfo(key, buildDescription(key));
                // 如果全部的列表中存在这个items，那么排列的位置，需要放在全部列表的前面。
                if (allItemsByValue.containsKey("" + key))
                {
                    LabelInfo curItem = (LabelInfo) allItemsByValue.get("" + key);
                    // A known key takes the next low order number and the known label, and is
                    // removed from candidateItems so the leftover pass does not add it a second
                    // time.
                    item.color = orderCounter++;
                    item.text = curItem.text;
                    candidateItems.remove("" + key);
                }
                else
                {
                    // 否则放在最后面。
                    item.color = uniqueOrderCounter++;
                }
                // The list keeps every generated item, while the map holds one entry per key; a
                // repeated key overwrites its map entry but is still listed twice.
                items.add(item);
                itemsByKey.put("" + key, item);
            }
        }
        else
        {
            // Each value is stored as the node's stamp before recursing, because child levels
            // built with this node as parent read it to pick their value lists. The key so far is
            // passed down as minStamp.
            for (Long stamp : (List<Long>) newStampList)
            {
                ((TreeNode) levels.get(levelIndex)).stamp = stamp;
                long curStamp = ((TreeNode) levels.get(levelIndex)).owner.update(minStamp, stamp.intValue());
                buildScanItems(items, itemsByKey, curStamp, levels, levelIndex + 1);
            }
        }
    }

    /**
     * Builds one level per field in a fixed order: scan type, line, gray level, scale type and
     * decode, then optional cooling gray level, cooling scale type, M10 and bit order. It expands
     * them with buildScanItems. A level holds the single chosen value, or every loaded value minus
     * -1 when the field is unrestricted, so the result size is the product of the level sizes.
     */
    private void buildScanLevels()
    {
        try
        {
            // Cleared here so the toast reflects only the current build.
            itemLimitExceeded = false;
            List levels = new ArrayList();
            boolean easyFlag = false;
            final long programId;
            List typeValues = new ArrayList();
            // -1 means every scan type: all loaded types except -1 are combined, and every known
            // method starts as a candidate.
            if (scanModel.ScanType == -1)
            {
                easyFlag = true;
                programId = 0;
                typeValues.addAll(scanTypeValues);
                typeValues.remove(Long.valueOf(-1));
                // 显示出所有的扫描方式.
                candidateItems = new LinkedHashMap(allItemsByValue);
            }
            else
            {
                // A single type: its known methods, looked up by the type id string, become the
                // starting candidates.
                programId = scanModel.ScanType;
                typeValues.add(Long.valueOf(programId));
                if (requancMethodsByType.containsKey("" + programId))
                {
                    candidateItems = new LinkedHashMap((Map) requancMethodsByType.get("" + programId));
                }
            }
            // Kept in a variable for two reasons: in the every-type case the line level picks its
            // values per type through this node, and a chosen line later trims this node's list.
            TreeNode typeNode = new TreeNode(new BitFields.BitUpdater()
            {
                @Override
                public long update(long value, int arg)
                {
                    return BitFields.setSplitField0(value, arg);
                }
            }, typeValues);
            levels.add(typeNode);

            // This local shadows the field, which is reached as this.lineValues; the same holds
            // for the wayValues, pointValues, decodeValues, way1Values and point1Values locals
            // below.
            List lineValues = new ArrayList();
            long lineId = -1;
            if (scanModel.Line == -1)
            {
                if (!easyFlag)
                {
                    // A type with its own line resources uses them; other types fall back to the
                    // global line list.
                    if (pointsByLine.containsKey("" + programId))
                    {
                        lineValues.addAll((List) pointsByLine.get("" + programId));
                        lineValues.remove(Long.valueOf(-1));
                    }
                    else
                    {
                        lineValues.addAll(this.lineValues);
                        lineValues.remove(Long.valueOf(-1));
                    }
                    levels.add(new TreeNode(new BitFields.BitUpdater()
                    {
                        @Override
                        public long update(long value, int arg)
                        {
                            return BitFields.setSplitField8(value, arg);
                        }
                    }, lineValues));
                }
                else
                {
                    // With every type in play, each type gets its own line list. The per-index
                    // lists from pointsByLine, with -1 removed, are keyed by the index string, and
                    // the line leaf reads the one matching the type level's current stamp.
                    Map lineValues1 = new HashMap();
                    Iterator iter = pointsByLine.keySet().iterator();
                    while (iter.hasNext())
                    {
                        String key = (String) iter.next();
                        List values = (List) pointsByLine.get(key);
                        List curList = new ArrayList();
                        curList.addAll(values);
                        curList.remove(Long.valueOf(-1));
                        lineValues1.put(key, curList);
                    }
                    // Types without their own lines take the global line list, as a single type
                    // does.
                    lineValues.addAll(this.lineValues);
                    lineValues.remove(Long.valueOf(-1));
                    for (Long programId1 : (List<Long>) typeValues)
                    {
                        if (!lineValues1.containsKey("" + programId1))
                        {
                            lineValues1.put("" + programId1, lineValues);
                        }
                    }
                    // Entries for indexes that are not scan types stay in the map but are never
                    // read, since lookups use only the type level's stamps.
                    levels.add(new TreeNode(new BitFields.BitUpdater()
                    {
                        @Override
                        public long update(long value, int arg)
                        {
                            return BitFields.setSplitField8(value, arg);
                        }
                    }, typeNode, lineValues1));
                }
            }
            else
            {
                // A fixed line narrows the search, so the starting candidates are dropped and only
                // generated keys remain; later fixed fields do the same.
                lineId = scanModel.Line;
                lineValues.add(Long.valueOf(lineId));
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setSplitField8(value, arg);
                    }
                }, lineValues));
                candidateItems.clear();

                // 去除不选的扫描型号.
                if (easyFlag)
                {
                    // Types whose line list lacks the chosen line are collected first and removed
                    // after the loop, since removing from typeNode.list while iterating it would
                    // throw ConcurrentModificationException. A type without its own lines is
                    // checked against the global list.
                    List filterList = new ArrayList();
                    for (Long programId1 : (List<Long>) typeNode.list)
                    {
                        List lines = (List) pointsByLine.get("" + programId1);
                        if (lines == null)
                        {
                            lines = this.lineValues;
                        }
                        if (lines.contains(Long.valueOf(lineId)) == false)
                        {
                            filterList.add(programId1);
                        }
                    }
                    for (Long programId1 : (List<Long>) filterList)
                    {
                        typeNode.list.remove(programId1);
                    }
                }
            }

            List wayValues = new ArrayList();
            int way = scanModel.Way;
            if (way == -1)
            {
                wayValues.addAll(this.wayValues);
                wayValues.remove(Long.valueOf(-1));
            }
            else
            {
                wayValues.add(Long.valueOf(way));
                candidateItems.clear();
            }
            // Named because the scale-type level is built with this node as its parent.
            TreeNode stampNode = new TreeNode(new BitFields.BitUpdater()
            {
                @Override
                public long update(long value, int arg)
                {
                    return BitFields.setField4(value, arg);
                }
            }, wayValues);
            levels.add(stampNode);

            List pointValues = new ArrayList();
            long pointId = -1;
            if (scanModel.Point == -1)
            {
                // For an unrestricted scale type, each gray-level value gets its own list keyed by
                // its decimal string: value 0 gets only 1, and any other value gets every scale
                // type except -1. With gray levels [0, 2] and scale types [1, 2, 3], gray 0 yields
                // one combination and gray 2 yields three.
                Map pointValues1 = new HashMap();
                for (Long way1 : (List<Long>) wayValues)
                {
                    List curList = new ArrayList();
                    if (way1 == 0)
                    {
                        // 准备数据，用来设置比例类型.
                        curList.add(Long.valueOf(1));
                    }
                    else
                    {
                        curList.addAll(this.pointValues);
                        curList.remove(Long.valueOf(-1));
                    }
                    pointValues1.put("" + way1, curList);
                }
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setField12(value, arg);
                    }
                }, stampNode, pointValues1));
            }
            else
            {
                pointId = scanModel.Point;
                pointValues.add(Long.valueOf(pointId));
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setField12(value, arg);
                    }
                }, pointValues));
                candidateItems.clear();
            }

            List decodeValues = new ArrayList();
            int decodeId = scanModel.Decode;
            // Unlike the other fields, choosing a single decode value leaves the starting
            // candidates in place.
            if (decodeId == -1)
            {
                decodeValues.addAll(this.decodeValues);
                decodeValues.remove(Long.valueOf(-1));
            }
            else
            {
                decodeValues.add(Long.valueOf(decodeId));
            }
            levels.add(new TreeNode(new BitFields.BitUpdater()
            {
                @Override
                public long update(long value, int arg)
                {
                    return BitFields.setField40(value, arg);
                }
            }, decodeValues));

            List way1Values = new ArrayList();
            List point1Values = new ArrayList();
            // 选择了灰度，是否需要设置冷却灰度信息.
            if (scanModel.isWayChecked)
            {
                // The cooling fields are read only while the gray-level switch is on; a fixed
                // choice drops the starting candidates as the other fields do.
                int way1 = scanModel.Way1;
                if (way1 == -1)
                {
                    way1Values.addAll(this.way1Values);
                    way1Values.remove(Long.valueOf(-1));
                }
                else
                {
                    way1Values.add(Long.valueOf(way1));
                    candidateItems.clear();
                }

                int point1 = scanModel.Point1;
                if (point1 == -1)
                {
                    point1Values.addAll(this.point1Values);
                    point1Values.remove(Long.valueOf(-1));
                }
                else
                {
                    point1Values.add(Long.valueOf(point1));
                    candidateItems.clear();
                }
            }

            // Added only when non-empty, since an empty level would make the recursion produce no
            // items at all; with the switch off, both lists are empty and these fields are never
            // written into the keys.
            if (way1Values.size() > 0)
            {
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setFlag23(value, arg);
                    }
                }, way1Values));
            }

            if (point1Values.size() > 0)
            {
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setField24(value, arg);
                    }
                }, point1Values));
            }

            // With the special switch on, both flags take 0 and 1, so ten base combinations become
            // forty. With it off, a checked box adds one level holding only 1, and an unchecked
            // box adds no level.
            List specialValues = new ArrayList();
            List bitOrderValues = new ArrayList();
            if (scanModel.isSpecialChecked)
            {
                specialValues.add(Long.valueOf(0));
                specialValues.add(Long.valueOf(1));
                bitOrderValues.add(Long.valueOf(0));
                bitOrderValues.add(Long.valueOf(1));
            }
            else
            {
                if (scanModel.isM10Checked)
                {
                    specialValues.add(Long.valueOf(1));
                }
                if (scanModel.isBitOrderChecked)
                {
                    bitOrderValues.add(Long.valueOf(1));
                }
            }

            if (specialValues.size() > 0)
            {
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setFlag26(value, arg);
                    }
                }, specialValues));
            }
            if (bitOrderValues.size() > 0)
            {
                levels.add(new TreeNode(new BitFields.BitUpdater()
                {
                    @Override
                    public long update(long value, int arg)
                    {
                        return BitFields.setField16(value, arg);
                    }
                }, bitOrderValues));
            }

            // Counters are reset before each expansion so order numbers restart: known keys count
            // up from 0 and new ones from 10000.
            resultItems.clear();
            resultItemsByKey.clear();
            orderCounter = 0;
            uniqueOrderCounter = 10000;
            buildScanItems(resultItems, resultItemsByKey, 0L, levels, 0);

            // Known methods the expansion did not produce are appended with the next low numbers,
            // so after sorting they sit between generated known methods and new combinations. Two
            // generated known keys take 0 and 1, three new keys take 10000 to 10002, and two
            // leftovers take 2 and 3, giving known, leftover, new.
            Iterator iter = candidateItems.values().iterator();
            while (iter.hasNext())
            {
                LabelInfo item = (LabelInfo) iter.next();
                item.color = orderCounter++;
                resultItems.add(item);
            }
        }
        catch (Exception err)
        {
            // Any exception during building leaves an empty result, so the count shows zero rather
            // than a partial list.
            resultItems.clear();
            resultItemsByKey.clear();
        }
    }

    /**
     * Replaces moduleModels with the stored modules whose color type matches displayModel, so
     * displayModel must already be set; the database manager is initialised before the query and
     * released after it.
     */
    private void loadModules()
    {
        moduleModels.clear();
        DatabaseManager dManager = DatabaseManager.getInstance();
        dManager.init(this);
        ModuleDao moduleDao = new ModuleDao(dManager.getDatabase());
        moduleModels = moduleDao.getByColorType(displayModel.getColorType());
        dManager.release();
    }

    /**
     * Turns a packed key into a label. Each field is extracted with BitFields and mapped to its
     * name through the loaded tables, with an unknown value giving an empty string, then written
     * into one of three templates. Gray value 0 uses the gray template; otherwise the special flag
     * picks between the two color templates. On an exception it returns the text built so far,
     * which is empty if it failed before a template was chosen.
     */
    private String buildDescription(long item)
    {
        String itemText = "";
        try
        {
            long typeValue = BitFields.getSplitField0(item);
            long grayValue = BitFields.getField4(item);
            long lineValue = BitFields.getSplitField8(item);
            long pointValue = BitFields.getField12(item);
            long way1Value = BitFields.getFlag23(item);
            long point1Value = BitFields.getField24(item);
            boolean bitOrderFlag = BitFields.getField16(item) == 1;
            boolean specialFlag = BitFields.getFlag22(item) == 1;
            boolean m10Flag = BitFields.getFlag26(item) == 1;
            long decodeValue = BitFields.getField40(item);
            String decodeText = "";
            // Name maps are keyed by boxed Long values, as the load methods store them, so each
            // lookup boxes the extracted value to match.
            if (decodeNames.containsKey(Long.valueOf(decodeValue)))
            {
                decodeText = decodeText + (String) decodeNames.get(Long.valueOf(decodeValue));
            }
            String programIdText = "";
            if (scanTypeNames.containsKey(Long.valueOf(typeValue)))
            {
                programIdText = programIdText + (String) scanTypeNames.get(Long.valueOf(typeValue));
            }
            String wayText = "";
            if (wayNames.containsKey(Long.valueOf(grayValue)))
            {
                wayText = wayText + (String) wayNames.get(Long.valueOf(grayValue));
            }
            String lineText = "";
            if (lineNames.containsKey(Long.valueOf(lineValue)))
            {
                lineText = lineText + (String) lineNames.get(Long.valueOf(lineValue));
            }
            String pointText = "";
            if (pointNames.containsKey(Long.valueOf(pointValue)))
            {
                pointText = pointText + (String) pointNames.get(Long.valueOf(pointValue));
            }
            String way1Text = "";
            if (way1Names.containsKey(Long.valueOf(way1Value)))
            {
                way1Text = way1Text + (String) way1Names.get(Long.valueOf(way1Value));
            }
            String point1Text = "";
            if (point1Names.containsKey(Long.valueOf(point1Value)))
            {
                point1Text = point1Text + (String) point1Names.get(Long.valueOf(point1Value));
            }
            String bitOrderText = getString(R.string.bit_order);
            String m10Text = getString(R.string.m10_light);

            // Gray level 0 gets a template with no scale type or cooling fields; buildScanLevels
            // pairs it with scale type 1 only.
            if (grayValue == 0)
            {
                String grayText = getString(R.string.text_smart_scan_format_gray);
                itemText = grayText.replace("[Type]", programIdText);
                itemText = itemText.replace("[Line]", lineText);
                itemText = itemText.replace("[Way]", wayText);

                if (bitOrderFlag)
                {
                    itemText = itemText.replace("[BitOrder]", bitOrderText);
                }
                else
                {
                    // An unset part is removed together with the comma before it, so
                    // "[Line],[BitOrder]" becomes just the line name; a placeholder without that
                    // leading comma would stay in the text.
                    itemText = itemText.replace(",[BitOrder]", "");
                }
                // An empty decode name, from a value with no entry in decodeNames, drops the
                // decode part with its comma.
                if (StringUtils.isEmpty(decodeText))
                    itemText = itemText.replace(",[Flag138]", "");
                else
                    itemText = itemText.replace("[Flag138]", decodeText);

                if (m10Flag)
                {
                    itemText = itemText.replace("[FlagM10]", m10Text);
                }
                else
                {
                    itemText = itemText.replace(",[FlagM10]", "");
                }
            }
            else
            {
                // The special template also fills the cooling gray level and cooling scale type
                // names.
                if (specialFlag)
                {
                    String grayText = getString(R.string.text_smart_scan_format_color2);
                    itemText = grayText.replace("[Type]", programIdText);
                    itemText = itemText.replace("[Line]", lineText);
                    itemText = itemText.replace("[Way]", wayText);
                    itemText = itemText.replace("[Point]", pointText);
                    itemText = itemText.replace("[Way1]", way1Text);
                    itemText = itemText.replace("[Point1]", point1Text);

                    if (bitOrderFlag)
                    {
                        itemText = itemText.replace("[BitOrder]", bitOrderText);
                    }
                    else
                    {
                        itemText = itemText.replace(",[BitOrder]", "");
                    }
                    if (StringUtils.isEmpty(decodeText))
                        itemText = itemText.replace(",[Flag138]", "");
                    else
                        itemText = itemText.replace("[Flag138]", decodeText);

                    if (m10Flag)
                    {
                        itemText = itemText.replace("[FlagM10]", m10Text);
                    }
                    else
                    {
                        itemText = itemText.replace(",[FlagM10]", "");
                    }
                }
                else
                {
                    // Plain color template: it includes the scale type but no cooling fields.
                    String grayText = getString(R.string.text_smart_scan_format_color1);
                    itemText = grayText.replace("[Type]", programIdText);
                    itemText = itemText.replace("[Line]", lineText);
                    itemText = itemText.replace("[Way]", wayText);
                    itemText = itemText.replace("[Point]", pointText);
                    if (bitOrderFlag)
                    {
                        itemText = itemText.replace("[BitOrder]", bitOrderText);
                    }
                    else
                    {
                        itemText = itemText.replace(",[BitOrder]", "");
                    }
                    if (StringUtils.isEmpty(decodeText))
                        itemText = itemText.replace(",[Flag138]", "");
                    else
                        itemText = itemText.replace("[Flag138]", decodeText);
                    if (m10Flag)
                    {
                        itemText = itemText.replace("[FlagM10]", m10Text);
                    }
                    else
                    {
                        itemText = itemText.replace(",[FlagM10]", "");
                    }
                }
            }
        }
        catch (Exception err)
        {

        }
        return itemText;
    }

    /**
     * Collects every known method in two passes. First come the scan values of existing modules,
     * grouped by type id, then per type the methods defined in string resources, stored into
     * allItemsByValue and requancMethodsByType. It needs moduleModels and the name tables loaded
     * first, since module entries are labelled with buildDescription and resource entries are
     * prefixed with the type name.
     */
    private void loadRequancMethods()
    {
        allItemsByValue.clear();
        requancMethodsByType.clear();

        // Parallel arrays: entry n gives the text used in the resource key and the type id the
        // entries are filed under. For n = 1, keys like settings_parameter_requanc_method8_1 are
        // read and filed under "1".
        String[] typeStrs = new String[]{"16", "8", "4", "2", "Static"};
        String[] typeIDStrs = new String[]{"0", "1", "2", "3", "4"};

        // 已有模组的扫描方式，按扫描类型分组.
        Map userMethodsByType = new LinkedHashMap();

        // 先查找已经存在的扫描方式.
        if (moduleModels != null && moduleModels.size() > 0)
        {
            for (int k = 0; k < moduleModels.size(); k++)
            {
                ModuleModel moduleModel = moduleModels.get(k);

                long scanModeValue = moduleModel.getScanTypeValue();
                String curText = buildDescription(scanModeValue);
                LabelInfo item = new LabelInfo(scanModeValue, curText);
                // A value shared by several modules is kept once, with the first module's label.
                if (allItemsByValue.containsKey("" + scanModeValue) == false)
                {
                    allItemsByValue.put("" + scanModeValue, item);
                    // The type id is read from the value itself, and its string form must match
                    // typeIDStrs for the module entry to join that type's map.
                    int programIndex = BitFields.getSplitField0(scanModeValue);
                    List userItems = null;
                    if (userMethodsByType.containsKey("" + programIndex) == false)
                    {
                        userItems = new ArrayList();
                        userItems.add(item);
                        userMethodsByType.put("" + programIndex, userItems);
                    }
                    else
                    {
                        userItems = (List) userMethodsByType.get("" + programIndex);
                        userItems.add(item);
                    }
                }
            }
        }

        for (int n = 0; n < typeStrs.length; n++)
        {
            String typeText = typeStrs[n];
            List userList = new ArrayList();
            // Each type's map starts with that type's module methods, then adds its resource
            // methods.
            Map items = new HashMap();
            if (userMethodsByType.containsKey(typeIDStrs[n]))
            {
                userList = (List) userMethodsByType.get(typeIDStrs[n]);
                for (int k = 0; k < userList.size(); k++)
                {
                    LabelInfo item = (LabelInfo) userList.get(k);
                    items.put("" + item.key, item);
                }
            }

            // Reads indexes from 1 until the first missing one, at most 255. Each label needs a
            // matching "_value" string holding a decimal long. A missing one makes getString throw
            // Resources.NotFoundException, and a non-number makes parseLong throw; either
            // exception propagates out of onCreate.
            for (int i = 1; i < 256; i++)
            {
                String keyName = "settings_parameter_requanc_method" + typeText + "_" + i;
                int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
                if (valueNameId == 0)
                {
                    break;
                }
                String item = getString(valueNameId);
                String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
                // A numbered label loses its "i. " prefix, so for i = 3 "3. Foo" becomes "Foo".
                // The type name and a comma are then put in front when the type has a loaded name.
                String itemText = item.replace(i + ". ", "");

                long programIndex = Long.parseLong(typeIDStrs[n]);
                if (scanTypeNames.containsKey(Long.valueOf(programIndex)))
                {
                    itemText = (String) scanTypeNames.get(Long.valueOf(programIndex)) + "," + itemText;
                }

                long itemValue = Long.parseLong(valueStr);
                LabelInfo itemObj = new LabelInfo(itemValue, itemText);
                // A resource method with the same value as a module method replaces it in both
                // maps, so the resource label wins; each map gets its own LabelInfo object.
                allItemsByValue.put(valueStr, itemObj);
                items.put(valueStr, new LabelInfo(itemValue, itemText));
            }
            requancMethodsByType.put(typeIDStrs[n], items);
        }
    }

    /**
     * Sorts resultItems ascending by the order numbers in color, with null items first;
     * Collections.sort is stable, so equal numbers keep their insertion order.
     */
    private void sortResultItems()
    {
        Collections.sort(resultItems, new Comparator()
        {
            @Override
            public int compare(Object val1, Object val2)
            {
                return compareItems((LabelInfo) val1, (LabelInfo) val2);
            }

            private int compareItems(LabelInfo val1, LabelInfo val2)
            {
                if (val1 == null && val2 == null)
                    return 0;
                else if (val1 == null)
                    return -1;
                else if (val2 == null)
                    return 1;

                return val1.color - val2.color;
            }
        });
    }

    /**
     * Rebuilds, sorts and recounts the list after any selection change, then warns if the
     * 1200-item cap was hit. The sort must follow the build because the build appends leftover
     * candidates after the generated items.
     */
    private void refreshScan()
    {
        buildScanLevels();
        sortResultItems();
        updateCountText();
        if (itemLimitExceeded)
        {
            ActivityUtils.showLongToast(getApplicationContext(),
                    getString(R.string.text_smart_scan_item_count_max));
        }
    }

    private void updateCountText()
    {
        // The count includes appended leftover candidates, not only generated combinations.
        countText.setText(String.format(getString(R.string.text_smart_scan_item_count), resultItems.size()));
    }

    /**
     * Looks up every view from the layout; it must run after setContentView and before
     * bindListeners and initViews, which use these fields.
     */
    private void bindViews()
    {
        titleText = (TextView) findViewById(R.id.titleText);
        backText = (TextView) findViewById(R.id.backText);
        backIcon = (ImageView) findViewById(R.id.backIcon);

        moduleSizeText = (TextView) findViewById(R.id.moduleSizeText);
        moduleSizeLayout = (LinearLayout) findViewById(R.id.moduleSizeLayout);

        scanTypeLayout = (LinearLayout) findViewById(R.id.scanTypeLayout);
        scanTypeText = (TextView) findViewById(R.id.scanTypeText);
        wayLayout = (LinearLayout) findViewById(R.id.wayLayout);
        wayText = (TextView) findViewById(R.id.wayText);
        lineLayout = (LinearLayout) findViewById(R.id.lineLayout);
        lineText = (TextView) findViewById(R.id.lineText);
        pointLayout = (LinearLayout) findViewById(R.id.pointLayout);
        pointText = (TextView) findViewById(R.id.pointText);
        decodeLayout = (LinearLayout) findViewById(R.id.decodeLayout);
        decodeText = (TextView) findViewById(R.id.decodeText);

        waySwitch = (SwitchView) findViewById(R.id.waySwitch);
        wayDetailLayout = (LinearLayout) findViewById(R.id.wayDetailLayout);
        way1Layout = (LinearLayout) findViewById(R.id.way1Layout);
        way1Text = (TextView) findViewById(R.id.way1Text);
        point1Layout = (LinearLayout) findViewById(R.id.point1Layout);
        point1Text = (TextView) findViewById(R.id.point1Text);

        specialSwitch = (SwitchView) findViewById(R.id.specialSwitch);
        specialDetailLayout = (LinearLayout) findViewById(R.id.specialDetailLayout);
        m10CheckBox = (CheckBox) findViewById(R.id.m10CheckBox);
        bitOrderCheckBox = (CheckBox) findViewById(R.id.bitOrderCheckBox);

        countText = (TextView) findViewById(R.id.countText);

        footerLeftLayout = (LinearLayout) findViewById(R.id.footerLeftLayout);
        footerRightLayout = (LinearLayout) findViewById(R.id.footerRightLayout);
    }

    /**
     * Reads settings_parameter_decode_type_item0, item1 and so on, stopping at the first missing
     * index or after 50. Each label's "_value" string is parsed as a long; the map goes from that
     * value to the label, and the list keeps resource order.
     */
    private void loadDecodeTypes()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_decode_type_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            decodeNames.put(itemValue, item);
            decodeValues.add(itemValue);
        }
    }

    /**
     * Builds the selector payload. itemsStrList maps a running index to an ItemModel, and
     * selectedMap marks the entry whose name equals the text currently shown. Order follows the
     * maps' insertion order, and if the text matches no name, nothing is marked.
     */
    private void fillDecodeItems(Map itemsStrList, Map selectedMap, String curText)
    {
        Iterator iterator = decodeNames.keySet().iterator();
        int i = 0;
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) decodeNames.get(key));
            // intValue keeps only the low 32 bits of the long value.
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);
            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Loads the global line list into defaultLineItems, lineNames and lineValues. It then probes
     * indexes 0 to maxLineCount - 1 for settings_parameter_line{j}_item{i} resources. An index
     * with its own resources gets its own ItemObject list and a pointsByLine entry; any other
     * index points at defaultLineItems.
     */
    private void loadLineItems()
    {
        defaultLineItems = new ArrayList();
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_line_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            ItemObject itemObject = new ItemObject();
            itemObject.setName(item);
            itemObject.setValue(valueStr);
            defaultLineItems.add(itemObject);
            lineNames.put(itemValue, item);
            lineValues.add(itemValue);
        }
        pointsPerLine = new ArrayList[maxLineCount];
        for (int j = 0; j < maxLineCount; j++)
        {
            String keyName = "settings_parameter_line" + j + "_item0";
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            // An index counts only if its item0 exists; later items stop at the first gap, up to
            // 49 more.
            if (valueNameId != 0)
            {
                String item = getString(valueNameId);
                String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
                long itemValue = Long.parseLong(valueStr);
                List items = new ArrayList();
                pointsPerLine[j] = new ArrayList();
                ItemObject itemObject = new ItemObject();
                itemObject.setName(item);
                itemObject.setValue(valueStr);
                pointsPerLine[j].add(itemObject);
                items.add(itemValue);
                for (int i = 1; i < 50; i++)
                {
                    keyName = "settings_parameter_line" + j + "_item" + i;
                    valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
                    if (valueNameId == 0)
                    {
                        break;
                    }
                    item = getString(valueNameId);
                    valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
                    itemValue = Long.parseLong(valueStr);
                    itemObject = new ItemObject();
                    itemObject.setName(item);
                    itemObject.setValue(valueStr);
                    pointsPerLine[j].add(itemObject);
                    items.add(itemValue);
                }
                // Only indexes with their own resources get an entry, which is how buildScanLevels
                // tells a type's own lines from the global ones.
                pointsByLine.put("" + j, items);
            }
            else
            {
                pointsPerLine[j] = defaultLineItems;
            }
        }
    }

    /**
     * Fills the line selector from the list for the current scan type, and -1 falls back to the
     * global list. Values are stored as strings in ItemObject and parsed with Integer.parseInt, so
     * each must fit in an int; the entry whose name equals curText is marked.
     */
    private void fillLineItems(Map itemsStrList, Map selectedMap, String curText, int scanTypeId)
    {
        List<ItemObject> lineDatas = null;
        if (scanTypeId >= 0 && scanTypeId <= maxLineCount)
        {
            lineDatas = pointsPerLine[scanTypeId];
        }
        else
        {
            lineDatas = defaultLineItems;
        }
        for (int i = 0; i < lineDatas.size(); i++)
        {
            ItemObject itemObject = lineDatas.get(i);
            ItemModel curModel = new ItemModel();
            curModel.setName(itemObject.getName());
            curModel.setValue(Integer.parseInt(itemObject.getValue()));
            itemsStrList.put(i, curModel);

            if (curText.equals(itemObject.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
        }
    }

    /**
     * Same resource pattern as loadDecodeTypes for the cooling scale type, feeding the Point1
     * level and the [Point1] part of labels.
     */
    private void loadPoint1Items()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_point1_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            point1Names.put(itemValue, item);
            point1Values.add(itemValue);
        }
    }

    /**
     * Cooling scale type selector payload, built the same way as fillDecodeItems.
     */
    private void fillPoint1Items(Map itemsStrList, Map selectedMap, String curText)
    {
        int i = 0;
        Iterator iterator = point1Names.keySet().iterator();
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) point1Names.get(key));
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);

            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Same resource pattern for the scale type, feeding the point level and the [Point] part of
     * labels.
     */
    private void loadPointItems()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_point_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            pointNames.put(itemValue, item);
            pointValues.add(itemValue);
        }
    }

    /**
     * Scale type selector payload, built the same way as fillDecodeItems.
     */
    private void fillPointItems(Map itemsStrList, Map selectedMap, String curText)
    {
        Iterator iterator = pointNames.keySet().iterator();
        int i = 0;
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) pointNames.get(key));
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);

            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Same resource pattern for the scan type; these names also prefix resource method labels in
     * loadRequancMethods.
     */
    private void loadScanTypeItems()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_scan_type_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            scanTypeNames.put(itemValue, item);
            scanTypeValues.add(itemValue);
        }
    }

    /**
     * Scan type selector payload, built the same way as fillDecodeItems.
     */
    private void fillScanTypeItems(Map itemsStrList, Map selectedMap, String curText)
    {
        Iterator iterator = scanTypeNames.keySet().iterator();
        int i = 0;
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) scanTypeNames.get(key));
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);

            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Same resource pattern for the cooling gray level, feeding the Way1 level and [Way1].
     */
    private void loadWay1Items()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_way1_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            way1Names.put(itemValue, item);
            way1Values.add(itemValue);
        }
    }

    /**
     * Cooling gray level selector payload, built the same way as fillDecodeItems.
     */
    private void fillWay1Items(Map itemsStrList, Map selectedMap, String curText)
    {
        int i = 0;
        Iterator iterator = way1Names.keySet().iterator();
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) way1Names.get(key));
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);

            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Same resource pattern for the gray level; a value of 0 later selects the gray template and
     * limits the scale type to 1.
     */
    private void loadWayItems()
    {
        for (int i = 0; i < 50; i++)
        {
            String keyName = "settings_parameter_way_item" + i;
            int valueNameId = getResources().getIdentifier(keyName, "string", getPackageName());
            if (valueNameId == 0)
            {
                break;
            }
            String item = getString(valueNameId);
            String valueStr = getString(getResources().getIdentifier(keyName + "_value", "string", getPackageName()));
            long itemValue = Long.parseLong(valueStr);
            wayNames.put(itemValue, item);
            wayValues.add(itemValue);
        }
    }

    /**
     * Gray level selector payload, built the same way as fillDecodeItems.
     */
    private void fillWayItems(Map itemsStrList, Map selectedMap, String curText)
    {
        Iterator iterator = wayNames.keySet().iterator();
        int i = 0;
        while (iterator.hasNext())
        {
            Long key = (Long) iterator.next();
            ItemModel curModel = new ItemModel();
            curModel.setName((String) wayNames.get(key));
            curModel.setValue(key.intValue());
            itemsStrList.put(i, curModel);

            if (curText.equals(curModel.getName()))
            {
                selectedMap.put(i, true);
            }
            else
            {
                selectedMap.put(i, false);
            }
            i++;
        }
    }

    /**
     * Loads modules and every name table, and makes sure scanModel exists; it runs again when the
     * step-two screen returns returnType 1. The tables must be loaded before loadRequancMethods or
     * buildDescription run, or labels come out with empty names.
     */
    private void initData()
    {
        loadModules();

        if (scanModel == null)
        {
            scanModel = new UISmartScanModel();
        }
        loadScanTypeItems();
        loadWayItems();
        loadLineItems();
        loadPointItems();
        loadDecodeTypes();
        loadWay1Items();
        loadPoint1Items();
    }

    private void initViews()
    {
        // The step number "1" is appended to the title text.
        titleText.setText(getString(R.string.title_smart_scan_single_step1) + "1");

        backText.setVisibility(View.VISIBLE);
        backText.setText(getString(R.string.back));
        backIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The checkbox listeners refresh on every change, including changes made in code through
     * setChecked.
     */
    private void bindListeners()
    {
        backText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        moduleSizeLayout.setOnClickListener(this);
        scanTypeLayout.setOnClickListener(this);
        wayLayout.setOnClickListener(this);
        decodeLayout.setOnClickListener(this);
        lineLayout.setOnClickListener(this);
        pointLayout.setOnClickListener(this);
        footerLeftLayout.setOnClickListener(this);
        footerRightLayout.setOnClickListener(this);

        waySwitch.setOnCheckedChangeListener(wayChangeListener);
        way1Layout.setOnClickListener(this);
        point1Layout.setOnClickListener(this);
        specialSwitch.setOnCheckedChangeListener(specialChangeListener);

        m10CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                scanModel.isM10Checked = isChecked;
                refreshScan();
            }
        });
        bitOrderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                scanModel.isBitOrderChecked = isChecked;
                refreshScan();
            }
        });
    }

    /**
     * Ignores results that are not RESULT_OK. Each selector returns its choice as an ItemModel
     * under "SelectedItem"; the name is shown and the value stored on scanModel before refreshing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (resultCode != RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_STEP2:
                // returnType 1 reloads the data, and 2 or 3 passes the result on to the caller and
                // closes this screen. Other values do nothing. The extra must be present, since a
                // missing one fails when unboxed.
                int returnType = (Integer) data.getSerializableExtra("returnType");
                if (returnType == 1)
                {
                    initData();
                }
                else if (returnType == 3 || returnType == 2)
                {
                    setResult(RESULT_OK, data);
                    ActivityUtils.finishWithAnim(this);
                }
                break;
            case REQUEST_SCAN_TYPE:
                ItemModel scanTypeModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                scanTypeText.setText(scanTypeModel.getName());
                scanModel.ScanType = scanTypeModel.getValue();
                refreshScan();
                break;
            case REQUEST_GRAY:
                ItemModel wayModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                wayText.setText(wayModel.getName());
                scanModel.Way = wayModel.getValue();
                refreshScan();
                break;
            case REQUEST_LINE:
                ItemModel lineModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                lineText.setText(lineModel.getName());
                scanModel.Line = lineModel.getValue();
                refreshScan();
                break;
            case REQUEST_POINT:
                ItemModel pointModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                pointText.setText(pointModel.getName());
                scanModel.Point = pointModel.getValue();
                refreshScan();
                break;
            case REQUEST_DECODE_TYPE:
                ItemModel decodeModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                decodeText.setText(decodeModel.getName());
                scanModel.Decode = decodeModel.getValue();
                refreshScan();
                break;
            case REQUEST_WAY1:
                ItemModel curObj = (ItemModel) data.getSerializableExtra("SelectedItem");
                way1Text.setText(curObj.getName());
                scanModel.Way1 = curObj.getValue();
                refreshScan();
                break;
            case REQUEST_POINT1:
                ItemModel point1Model = (ItemModel) data.getSerializableExtra("SelectedItem");
                point1Text.setText(point1Model.getName());
                scanModel.Point1 = point1Model.getValue();
                refreshScan();
                break;
            case REQUEST_MODULE_SIZE:
                // The size text must be "width×height" split at the multiplication sign, so
                // "32×16" sets Width 32 and Height 16. Size is not part of the keys, so no refresh
                // follows.
                String sizeStr = data.getStringExtra("ModuleSize");
                moduleSizeText.setText(sizeStr);
                String[] sizeDatas = sizeStr.split("×");
                scanModel.Width = Integer.parseInt(sizeDatas[0]);
                scanModel.Height = Integer.parseInt(sizeDatas[1]);
                break;
        }
    }

    /**
     * Back controls close the screen without setting a result. Each field row opens the common
     * selector with a title, a back title, indexed items and selection flags, and its request code
     * routes the answer back to onActivityResult.
     */
    @Override
    public void onClick(View v)
    {
        Map map = null;
        switch (v.getId())
        {
            case R.id.backText:
            case R.id.backIcon:
            case R.id.footerLeftLayout:
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.moduleSizeLayout:
                map = new HashMap();
                map.put("ModuleSize", moduleSizeText.getText());
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterModuleSizeActivity.class, map, REQUEST_MODULE_SIZE);
                break;
            case R.id.scanTypeLayout:
                map = new HashMap();
                map.put("Title", getString(R.string.scan_type));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                Map selectedMap = new HashMap();
                Map itemsStrList = new HashMap();
                fillScanTypeItems(itemsStrList, selectedMap, scanTypeText.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_SCAN_TYPE);
                break;
            case R.id.wayLayout:
                map = new HashMap();
                map.put("Title", getString(R.string.pixel_gray_level));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                fillWayItems(itemsStrList, selectedMap, wayText.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_GRAY);
                break;
            case R.id.lineLayout:
                map = new HashMap();
                map.put("Title", getString(R.string.line));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                // The line list depends on the current scan type, so changing the type changes
                // what this selector offers.
                fillLineItems(itemsStrList, selectedMap, lineText.getText().toString(), scanModel.ScanType);
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_LINE);
                break;
            case R.id.pointLayout:
                map = new HashMap();
                map.put("Title", getString(R.string.scale_type));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                fillPointItems(itemsStrList, selectedMap, pointText.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_POINT);
                break;
            case R.id.decodeLayout:
                map = new HashMap();
                map.put("Title", getString(R.string.flipping_type));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                fillDecodeItems(itemsStrList, selectedMap, decodeText.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_DECODE_TYPE);
                break;
            case R.id.way1Layout:
                map = new HashMap();
                map.put("Title", getString(R.string.cooling_pixel_gray_level));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                fillWay1Items(itemsStrList, selectedMap, way1Text.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_WAY1);
                break;
            case R.id.point1Layout:
                map = new HashMap();
                map.put("Title", getString(R.string.cooling_scale_type));
                map.put("BackTitle", getString(R.string.back_smart_scan));

                selectedMap = new HashMap();
                itemsStrList = new HashMap();
                fillPoint1Items(itemsStrList, selectedMap, point1Text.getText().toString());
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, REQUEST_POINT1);
                break;
            case R.id.footerRightLayout:
                // The dialog is created once and reused, and a click while it is showing is
                // ignored.
                if (moduleSelectorDialog == null)
                {
                    moduleSelectorDialog = new SmartScanFragment();
                }
                if (moduleSelectorDialog != null)
                {
                    if (moduleSelectorDialog.isShowing())
                    {
                        return;
                    }
                }
                // The dialog receives the current result list, the display and the current
                // selection.
                moduleSelectorDialog.setData(resultItems, displayModel, scanModel);
                moduleSelectorDialog.setModuleListener(new SmartScanFragment.ModuleSelectListener()
                {
                    @Override
                    public void onModuleAdded(ModuleModel moduleModel)
                    {
                        // Adding a module returns the display and the new module to the caller
                        // with RESULT_OK.
                        Intent i = new Intent();
                        i.putExtra("DisplayModel", displayModel);
                        i.putExtra("ModuleModel", moduleModel);
                        setResult(RESULT_OK, i);
                        ActivityUtils.finishWithAnim(SettingsParameterSmartScanSingleStep1Activity.this);
                    }

                    @Override
                    public void onSelectionCancelled()
                    {
                        // Cancelling still returns RESULT_OK, with returnType 2 as the only extra.
                        Intent result = new Intent();
                        result.putExtra("returnType", 2);
                        setResult(RESULT_OK, result);
                        ActivityUtils.finishWithAnim(SettingsParameterSmartScanSingleStep1Activity.this);
                    }
                });
                moduleSelectorDialog.show(getSupportFragmentManager());
                break;
        }
    }

    /**
     * Sets up views first, then reads the "map" extra, which must hold a DisplayModel under
     * "DisplayModel" before initData queries modules by its color type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_smart_scan_single_step1);
        bindViews();
        bindListeners();

        initViews();
        Map map = (Map) getIntent().getSerializableExtra("map");
        displayModel = (DisplayModel) map.get("DisplayModel");
        initData();
        // Must follow initData, because it reads moduleModels and labels module values with the
        // loaded name tables; refreshScan then builds the first list from both.
        loadRequancMethods();
        refreshScan();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
