/*
 * Keeps smart entries as JSON files in the app's internal Smart folder: for each of two mode
 * groups there is a system index file and a user index file, each listing entries by index and
 * name, and every entry also has its own detail file named after its index. The mode field picks
 * the group. Mode 4 selects the sysF/userF files and user numbering from 30000, and any other
 * value selects sysD/userD and numbering from 20000, so setMode has to run before the listing,
 * saving and update methods. User entries are appended by saveSmart and renumbered densely by
 * removeUserEntry. System entries are first staged in SmartTmp, from a bundled asset or a
 * download, and applySystemEntries copies them over once isSystemUpdated sees a higher staged
 * count. buildDetail packs a step model into the fields that saveDetail writes and sameContent
 * compares.
 */
package app.display;

import android.content.Context;

import com.fk189.fkshow.model.UISmartDetailModel;
import com.fk189.fkshow.model.UISmartListModel;
import com.fk189.fkshow.model.UISmartStepModel;

import app.util.FileUtils;
import app.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartManager {

    /**
     * Supplies the app's internal files directory, under which both the Smart and SmartTmp folders
     * are built.
     */
    private Context context;
    /**
     * Selects the file group for every mode-dependent method: 4 means the F files, and any other
     * value, including this default of 1, means the D files.
     */
    private byte mode = 1;

    public SmartManager(Context context){
        this.context = context;
    }

    /**
     * Folder holding the current system and user index files plus one detail file per entry, named
     * by its index, such as 20000.json.
     */
    private String getSmartDir(){
        return context.getFilesDir().getAbsolutePath() + File.separator + "Smart";
    }

    /**
     * Staging folder that receives system packs from the bundled asset or a download before
     * applySystemEntries copies them into the Smart folder; several methods delete it wholesale.
     */
    private String getTempDir(){
        return context.getFilesDir().getAbsolutePath() + File.separator + "SmartTmp";
    }

    /**
     * Resolves both paths canonically, so .. segments are followed, and requires the target to lie
     * strictly below base; base itself fails the separator check. For example, base /x/SmartTmp
     * with path /x/SmartTmp/../Smart/1.json resolves to /x/Smart/1.json and gives false. A
     * resolution error also gives false.
     */
    private boolean isInsideDir(String base, String path){
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }


    //获得智能播列表
    private List loadList(String path){
        // Returns an empty list when the file is missing, its text is empty, its count is "0" or
        // parsing fails; an error partway through the loop keeps the entries already added. Index
        // strings are parsed to ints.
        List result = new ArrayList();
        File file = new File(path);
        if(!file.exists()) return result;

        String text = FileUtils.readTextFile(path, "");
        if(text.isEmpty()) return result;

        try{
            JSONObject json = new JSONObject(text);
            String count =  json.getString("count");
            if(count != null && !count.equals("0")){
                JSONArray arr = json.getJSONArray("smarts");
                for(int i = 0; i < arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);
                    UISmartListModel model = new UISmartListModel();
                    model.Index = Integer.parseInt(obj.getString("index"));
                    model.Name = obj.getString("name");
                    result.add(model);
                }
            }
        } catch (Exception ex){}
        return result;
    }

    /**
     * Reads the count field of an index file as an int, giving 0 when the file is missing, empty
     * or unparsable; getNextIndex adds it to the group base.
     */
    private int readCount(String path) {
        File file = new File(path);
        if(!file.exists()) return 0;

        String text = FileUtils.readTextFile(path, "");
        if(text.isEmpty()) return 0;

        try {
            JSONObject json = new JSONObject(text);
            String count =  json.getString("count");
            return  Integer.parseInt(count);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    //显式设置
    public void setMode(byte value){
        // Changes the file group used by later calls; only the value 4 behaves differently from
        // all others.
        mode = value;
    }

    //获得基索引
    public int getBaseIndex(){
        // Gives 10000 in mode 4 and 0 in every other mode.
        if(mode != 4)
            return 0;
        return 10000;
    }

    //获得下一个索引
    public int getNextIndex(){
        // The next user index is the group base plus the number of entries already in its user
        // index file, e.g. three entries in userD.json give 20003. This matches the
        // base-plus-position numbering that removeAndReindex writes back.
        String path = null;
        int value = 0;

        if(mode != 4) {
            path = getSmartDir() + File.separator + "userD.json";
            value = 20000;
        }
        else {
            path = getSmartDir() + File.separator + "userF.json";
            value = 30000;
        }
        value += readCount(path);
        return value;
    }

    //查找索引
    public UISmartListModel findByIndex(int index){
        // Searches the current group's combined list. When no entry has the index it falls back to
        // the first entry, so null comes back only when the list is empty.
        List list = listAll();
        UISmartListModel find = null;
        for(Object s : list) {
            UISmartListModel m = (UISmartListModel)s;
            if(m.Index == index){
                find = m;
                break;
            }
        }
        if(find == null && list != null && list.size() > 0)
            find = (UISmartListModel) list.get(0);
        return find;
    }

    //获得UI显示列表
    public List listAll(){
        // System entries come first, then user entries, each in file order; a missing or
        // unreadable file simply adds nothing.
        List result = new ArrayList();
        String path = null;

        if(mode != 4) {
            path = getSmartDir() + File.separator + "sysD.json";
            List list = loadList(path);
            if(list != null && list.size() != 0)
                result.addAll(list);

            path = getSmartDir() + File.separator + "userD.json";
            list = loadList(path);
            if(list != null && list.size() != 0)
                result.addAll(list);
        }
        else {
            path = getSmartDir() + File.separator + "sysF.json";
            List list = loadList(path);
            if(list != null && list.size() != 0)
                result.addAll(list);

            path = getSmartDir() + File.separator + "userF.json";
            list = loadList(path);
            if(list != null && list.size() != 0)
                result.addAll(list);
        }
        return result;
    }

    //根据索引加载详细信息
    public UISmartDetailModel loadDetail(int index){
        String dir = getSmartDir();
        // Reads <index>.json from the Smart folder; empty text returns a fresh model that keeps
        // its default field values.
        String json = FileUtils.readTextFile(dir + File.separator + index + ".json", "");
        UISmartDetailModel model = new UISmartDetailModel();

        if(json.isEmpty()) return model;
        // Number fields are parsed with Integer.parseInt and any failure is swallowed, so fields
        // read before the failure keep their values and later ones keep their defaults.
        try {
            JSONObject obj = new JSONObject(json);
            model.Phone = obj.getString("phone");
            model.Name = obj.getString("name");
            model.Width = Integer.parseInt(obj.getString("width"));
            model.Height = Integer.parseInt(obj.getString("height"));
            model.UiHeight = Integer.parseInt(obj.getString("UiHeight"));
            model.ScanNum = Integer.parseInt(obj.getString("scannum"));
            model.Param1 = Integer.parseInt(obj.getString("param1"));
            model.Dummy1 = Integer.parseInt(obj.getString("dummy1"));
            model.Dummy2 = Integer.parseInt(obj.getString("dummy2"));
            model.Dummy3 = Integer.parseInt(obj.getString("dummy3"));
            model.ScanData = obj.getString("ScanData");
        } catch (Exception ex){}
        return model;
    }

    //将索引追加到文件
    private boolean appendIndex(String path, String name, String index){
        // Adds one {index, name} entry to an index file, creating the file with count "1" when it
        // is absent; count is stored as a string and raised by one. Any read, parse or write
        // exception returns false.
        boolean ret = true;
        try {
            File file = new File(path);
            if(file.exists()){
                //如果已存在
                String txt = FileUtils.readTextFile(path, "");

                // Existing text must parse as an object holding count and smarts; otherwise the
                // exception path returns false without writing.
                JSONObject obj = new JSONObject(txt);
                String c = obj.getString("count");

                obj.put("count", (Integer.parseInt(c) + 1) + "");
                JSONArray arr = obj.getJSONArray("smarts");
                JSONObject o = new JSONObject();
                o.put("index", index);
                o.put("name", name);
                arr.put(o);

                FileUtils.writeTextFile(path, obj.toString());
            }
            else {
                //如果是新建
                JSONObject obj = new JSONObject();
                JSONArray arr = new JSONArray();

                obj.put("count", "1");
                obj.put("smarts", arr);
                JSONObject o = new JSONObject();

                o.put("index", index);
                o.put("name", name);
                arr.put(o);

                FileUtils.writeTextFile(path, obj.toString());
            }

        } catch (Exception ex){
            ret = false;
        }
        return ret;
    }

    /**
     * Writes the model's numeric fields and ScanData to <index>.json, using the name and phone
     * arguments rather than the model's own; the keys match what loadDetail reads. Returns false
     * on any exception.
     */
    private boolean saveDetail(UISmartDetailModel model, String name, String phone, String index){
        boolean ret = true;
        String path = getSmartDir() + File.separator + index + ".json";
        try {
            JSONObject obj = new JSONObject();
            obj.put("phone", phone);
            obj.put("name", name);
            obj.put("width", model.Width);
            obj.put("height", model.Height);
            obj.put("UiHeight", model.UiHeight);
            obj.put("scannum", model.ScanNum);
            obj.put("param1", model.Param1);
            obj.put("dummy1", model.Dummy1);
            obj.put("dummy2", model.Dummy2);
            obj.put("dummy3", model.Dummy3);
            obj.put("ScanData", model.ScanData);

            FileUtils.writeTextFile(path, obj.toString());
        } catch (Exception ex){
            ret = false;
        }
        return ret;
    }

    //保存到用户列表
    public void saveSmart(UISmartDetailModel model, String index, String name, String phone) {
        // The index entry is written before the detail file and neither boolean result is checked,
        // so a failed detail write still leaves the entry listed.
        String path = null;
        if(mode != 4) {
            path = getSmartDir() + File.separator + "userD.json";
        }
        else {
            path = getSmartDir() + File.separator + "userF.json";
        }
        appendIndex(path, name, index);
        saveDetail(model, name, phone, index);    //保存详细
    }

    //备份到文件
    public boolean backupAndUpload(int index){
        // Copies <index>.json under a yyyyMMddHHmmss timestamp name in the same folder and hands
        // that copy, with remote connection arguments, to FileUtils.extractEncryptedZip. The copy
        // is then deleted whatever that call returned, and its boolean is the result.
        String dir = getSmartDir();
        String name = dir + File.separator + index + ".json";

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String zipName = format.format(new Date());

        FileUtils.copyFileInto(name, getSmartDir(), zipName + ".json");
        boolean ret = FileUtils.extractEncryptedZip("www.vendor.example", "21",
                "<FTP_USER>", "<FTP_PASSWORD>", "/localhost_80/wwwroot/uploads/SmartScan",
                getSmartDir() + File.separator, zipName + ".json");
        FileUtils.deleteRecursively(new File(getSmartDir() + File.separator + zipName + ".json"));
        return ret;
    }

    //判断是否有更新
    public boolean isSystemUpdated(){
        // Compares the count in the staged system index with the current one for the group; a
        // missing file counts as 0.
        String nowPath = null;
        String tmpPath = null;
        String text = null;
        int tmpCount = 0;
        int nowCount = 0;

        if(mode != 4) {
            nowPath = getSmartDir() + File.separator + "sysD.json";
            tmpPath = getTempDir() + File.separator + "sysD.json";
        }
        else {
            nowPath = getSmartDir() + File.separator + "sysF.json";
            tmpPath = getTempDir() + File.separator + "sysF.json";
        }

        // Any read or parse error reports no update rather than throwing.
        try{
            File tmpFile = new File(tmpPath);
            if(tmpFile.exists()){
                text = FileUtils.readTextFile(tmpPath, "");
                tmpCount = Integer.parseInt(new JSONObject(text).getString("count"));
            }

            File file = new File(nowPath);
            if(file.exists()) {
                text = FileUtils.readTextFile(nowPath, "");
                nowCount = Integer.parseInt(new JSONObject(text).getString("count"));
            }
        }
        catch (Exception ex){
            return  false;
        }

        // Only a strictly larger staged count is an update: staged 12 against current 10 gives
        // true, while equal counts or a smaller staged count give false.
        if(tmpCount > nowCount)
            return true;
        return false;
    }

    /**
     * Accepts 0 through 19999 inclusive; 20000 and above return false.
     */
    public boolean isUserIndex(int index){
        if(index >= 0 && index <= 19999)
            return true;
        return false;
    }

    //比较
    public boolean sameContent(UISmartDetailModel model, UISmartDetailModel detail){
        // Compares every numeric field and ScanData but ignores Name and Phone, so two entries
        // with different names and the same settings match.
        if(model.Dummy1 != detail.Dummy1)
            return false;
        if(model.Dummy2 != detail.Dummy2)
            return false;
        if(model.Dummy3 != detail.Dummy3)
            return false;
        if(model.Height != detail.Height)
            return false;
        if(model.UiHeight != detail.UiHeight)
            return false;
        if(model.Param1 != detail.Param1)
            return false;
        if(model.ScanNum != detail.ScanNum)
            return false;
        if(model.Width != detail.Width)
            return false;
        if(!model.ScanData.equals(detail.ScanData))
            return false;
        return true;
    }

    public int findMatchingIndex(UISmartDetailModel model){
        // Loads the detail file of each entry in the current group's list and returns the first
        // index whose content matches, or -1; it reads one file per entry.
        List list = listAll();
        for(Object obj : list){
            UISmartListModel m = (UISmartListModel)obj;
            int index = m.Index;
            UISmartDetailModel detail = loadDetail(index);
            if(sameContent(model, detail)){
                return index;
            }
        }
        return -1;
    }

    //构建数据型号
    public UISmartDetailModel buildDetail(UISmartStepModel step, String name, String phone){
        // Packs a step's settings into a detail model whose fields are the ones saveDetail writes
        // and sameContent compares.
        UISmartDetailModel model = new UISmartDetailModel();
        int value = 0;

        model.Name = name;
        model.Phone = phone;
        model.Width = step.ModuleWidth;
        model.Height = step.ControlRow;
        model.UiHeight = step.ModuleHeight;
        // Integer division, so ControlRow 16 with BreakRow 4 gives 4 and any remainder is dropped.
        model.ScanNum = step.ControlRow / step.BreakRow;

        // Param1 bits: bit 0 is set when DataPolarity is nonzero, bit 1 when OEPolarity is
        // nonzero, bits 2-3 hold (2 - DisplayType) & 3 and bits 4-6 hold ChangeRG & 7. For
        // example, DataPolarity 1, OEPolarity 0, DisplayType 1 and ChangeRG 2 give 1 + 4 + 32 =
        // 37.
        if(step.DataPolarity != 0) value = 1;
        if(step.OEPolarity != 0) value |= 2;
        value |= (0x03 & (2 - step.DisplayType)) << 2;
        value |= (0x07 & (step.ChangeRG)) << 4;
        model.Param1 = value;
        model.Dummy1 = step.ICType;
        // Clears the low 16 bits of Dummy2 and keeps its higher bits before the fields below are
        // ORed in.
        model.Dummy2 &= ~0xFFFF;

        // RowDecode 1 also sets Param1 bit 7, turning 37 into 165, and sets Dummy2 bit 0 only when
        // BreakRow equals SelectBreakRow.
        if(step.RowDecode == 0x01) {
            if (step.BreakRow == step.SelectBreakRow)
                model.Dummy2 |= 1;
            model.Param1 |= 0x80;
        }

        // RowDecode's low byte goes in from bit 1 and NullDoc's low byte from bit 8, so RowDecode
        // 1 with NullDoc 0 and matching break rows gives low Dummy2 bits of 3.
        model.Dummy2 |= (0xFF & step.RowDecode) << 1;
        model.Dummy2 |= (0xFF & step.NullDoc) << 8;

        //成对保存：点位置、行号
        List positions = new ArrayList();

        // ScanData is built only when the step has cells; otherwise it stays as the model was
        // created.
        if(step.CellArrayList != null && step.CellArrayList.size() > 0){
            if(step.EmptyDotArrayList != null && step.EmptyDotArrayList.size() > 0){
                // Each empty-dot entry is a position at which a "0,<line>" cell is inserted into
                // step.CellArrayList itself, with lines counting down from size-1 to 0; each
                // insert sees the list as already shifted by the earlier ones.
                for(int i=0; i<step.EmptyDotArrayList.size(); i++){
                    int p = Integer.parseInt(step.EmptyDotArrayList.get(i).toString());
                    step.CellArrayList.add(p, "0," + (step.EmptyDotArrayList.size()-1-i));
                }
            }

            // Cells are read from last to first. Each "dot,line" string becomes two numbers in
            // positions, and dot_min tracks the smallest dot seen.
            int pos = step.CellArrayList.size() - 1;
            int index = 0;
            int dot_min = Integer.MAX_VALUE;

            //倒序读取，最多1024项
            while(pos >= 0){
                String[] s = ((String) step.CellArrayList.get(pos)).split(",");
                int dot = Integer.parseInt(s[0]);
                int line = Integer.parseInt(s[1]);
                if(dot_min > dot)
                    dot_min = dot;
                positions.add(index, dot); positions.add(index + 1, line); index += 2;
                pos--;

                // index grows by 2, so reading stops at exactly 1024 numbers, or 512 cells; cells
                // nearer the front beyond that are not read.
                if (index >= 1024)
                    break;
            }

            //不足1024项时重复已有数据，行号加上宽度
            if (index > 0 && index < 1024) {
                // Pads to 1024 by copying pairs from the start and adding Width to each copied
                // line; because k also walks over the copies, every further round adds Width
                // again. For example, 3 cells give index 6, pairs 0-2 are copied with line+Width
                // into slots 6-11, and slot 12 copies slot 6, giving line+2*Width.
                int k = 0;
                for (int i = index; i < 1024; i++) {
                    positions.add(i, positions.get(k)); i++;
                    positions.add(i, (Integer)positions.get(k + 1) + model.Width); k += 2;
                }
            }

            // positions now always holds 1024 numbers. When the smallest dot is above 0 and below
            // ScanNum, it is subtracted from every dot in the even slots so dots start at 0; lines
            // are left as they are.
            if (dot_min > 0 && dot_min < model.ScanNum) {
                for (int i = 0; i < 1024; i++) {
                    int dot = (int)positions.get(i) - dot_min;
                    positions.set(i, dot); i++;
                }
            }

            // Appends each number's low 8 bits to ScanData, comma-separated with no trailing
            // comma; values over 255, such as padded lines, wrap, so 300 becomes 44.
            for(int i=0; i<positions.size(); i++){
                if(i != positions.size() - 1)
                    model.ScanData += ((Integer)(positions.get(i)) & 0xFF) + ",";
                else model.ScanData += ((Integer)(positions.get(i)) & 0xFF);
            }
        }
        return model;
    }

    //用户目录中移除，并修改顺序
    public void removeUserEntry(int index){

        // Picks the current group's user index file and its numbering base; nothing happens if
        // that file is absent.
        String oldPath = null;
        int baseValue = 20000;

        if(mode != 4) {
            oldPath = getSmartDir() + File.separator + "userD.json";
            baseValue = 20000;
        }
        else {
            oldPath = getSmartDir() + File.separator + "userF.json";
            baseValue = 30000;
        }

        File file = new File(oldPath);
        if(!file.exists()) return;

        removeAndReindex(oldPath, baseValue, index);
    }

    /**
     * Removes the first entry whose index equals the given one and deletes its detail file, then
     * renumbers every remaining entry to baseValue + position, moves detail files to match and
     * rewrites count. For example, base 20000 with entries 20000, 20001 and 20002, removing 20001,
     * moves 20002.json to 20001.json and leaves count "2".
     */
    private void removeAndReindex(String filename, int baseValue, int index){
        String json = "";
        JSONObject root = null;
        JSONArray arr = null;

        json = FileUtils.readTextFile(filename, "");
        // Any exception below is swallowed, and the index file is written only after every move
        // has gone through.
        if(json.isEmpty()) return;

        try {
            root = new JSONObject(json);
            arr = root.getJSONArray("smarts");
            // If no entry has the index, nothing is removed, but the renumbering below still runs.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.getString("index").equals("" + index)) {
                    arr.remove(i);
                    //删除对应数据
                    String path = getSmartDir() + File.separator + index + ".json";
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    break;
                }
            }

            // Entries already at their target name stay in place; for the others, any file already
            // at the target is deleted first, then the source is copied there and removed.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String mappedName = obj.getString("index");
                String srcPath = getSmartDir() + File.separator + mappedName + ".json";
                String dstPath = getSmartDir() + File.separator + (baseValue + i) + ".json";

                File file = new File(srcPath);
                if (file.exists() && !srcPath.equals(dstPath)) {
                    //删除已存在的目标
                    file = new File(dstPath);
                    file.delete();

                    //重命名
                    FileUtils.copyFileInto(srcPath, getSmartDir(), (baseValue + i) + ".json");
                    file = new File(srcPath);
                    file.delete();
                }

                // The entry takes its new index whether or not a detail file existed for it.
                obj.put("index", baseValue + i);
            }

            // count is rewritten from the remaining length, as a string.
            root.put("count", arr.length() + "");
            FileUtils.writeTextFile(filename, root.toString());

        } catch (Exception ex){

        }

    }

    //根据机型下载不同的智能播包
    public boolean downloadSystemPack(){
        // Downloads the current group's system zip into a freshly emptied SmartTmp folder and
        // extracts it there. It returns false if the download or the extraction fails, and the zip
        // is removed only on success.
        String filename = null;
        String url = null;

        if(mode != 4) {
            filename = getTempDir() + File.separator + "sysD.zip";
            url = "https://www.vendor.example/uploads/SmartScan" + File.separator + "sysD.zip";
        }
        else {
            filename = getTempDir() + File.separator + "sysF.zip";
            url = "https://www.vendor.example/uploads/SmartScan" + File.separator + "sysF.zip";
        }

        //删除临时文件夹
        File tempFile = new File(getTempDir());
        FileUtils.deleteRecursively(tempFile);
        // Recreates the folder after the delete so the download has somewhere to write.
        if (!(tempFile.exists() && tempFile.isDirectory())) {
            tempFile.mkdirs();
        }

        if(!FileUtils.downloadFile(url, filename)) return false;
        if(!ZipUtil.extract(filename, getTempDir())) return false;

        //删除压缩文件
        FileUtils.deleteRecursively(new File(filename));
        return true;
    }

    /**
     * Loads the system packs bundled as the Smart.zip asset: it stages and extracts them into
     * SmartTmp, applies each group whose staged count is higher than its current one, then deletes
     * SmartTmp. If extraction fails, the staging folder is removed and nothing is applied.
     */
    public void initFromAssets(){
        String tmpDir = getTempDir();

        File tmpFile = new File(tmpDir);
        FileUtils.deleteRecursively(tmpFile);

        FileUtils.copyAssetFile(
                context.getResources().getAssets(),
                "Smart.zip",
                "smart",
                tmpDir);
        boolean ok = ZipUtil.extract(tmpDir + File.separator + "Smart.zip", getTempDir());
        if(!ok) {
            FileUtils.deleteRecursively(tmpFile);
            return;
        }

        // Switches mode for a while so that isSystemUpdated and applySystemEntries act on the D
        // group (2) and then the F group (4), and restores the caller's mode afterwards. Passing
        // false keeps SmartTmp between the two groups, and it is deleted once at the end.
        byte savedMode = mode;
        mode = 2;
        if (isSystemUpdated()) {
            applySystemEntries(false);
        }

        mode = 4;
        if (isSystemUpdated()) {
            applySystemEntries(false);
        }
        mode = savedMode;

        FileUtils.deleteRecursively(tmpFile);
    }

    //拷贝系统目录
    public void applySystemEntries(boolean hasDownload){
        // Replaces the current group's system index with the staged one, then copies each listed
        // <index>.json from SmartTmp into Smart, overwriting any existing file.
        String sysName = null;
        String nowPath = null;
        String tmpPath = null;

        if(mode != 4) {
            sysName = "sysD.json";
            nowPath = getSmartDir() + File.separator + "sysD.json";
            tmpPath = getTempDir() + File.separator + "sysD.json";
        }
        else {
            sysName = "sysF.json";
            nowPath = getSmartDir() + File.separator + "sysF.json";
            tmpPath = getTempDir() + File.separator + "sysF.json";
        }

        // The current index is deleted before the staged one is checked, so a missing staged index
        // leaves the group with no system index.
        File file = new File(nowPath);
        if(file.exists()){
            file.delete();
        }

        //拷贝INDEX文件
        file = new File(tmpPath);
        if(file.exists())
            FileUtils.copyFileInto(tmpPath, getSmartDir(), sysName);

        // Entries are read from the staged index; empty staged text stops here before any detail
        // file is copied.
        String txt = FileUtils.readTextFile(tmpPath, "");
        if(txt.isEmpty()) return;

        try{
            JSONObject obj = new JSONObject(txt);
            JSONArray arr = obj.getJSONArray("smarts");

            for(int i=0; i<arr.length(); i++){
                JSONObject o = arr.getJSONObject(i);
                String name = o.getString("index");
                String oldName = getTempDir() + File.separator + name + ".json";
                String newName = name + ".json";
                String newFullName = getSmartDir() + File.separator + name + ".json";
                // Skips any entry whose index would resolve to a path outside SmartTmp or Smart,
                // such as one containing .. segments.
                if(!isInsideDir(getTempDir(), oldName) || !isInsideDir(getSmartDir(), newFullName))
                    continue;
                File newFile = new File(newFullName);
                file = new File(oldName);
                // Entries without a staged detail file are skipped, and any existing file of that
                // name is kept.
                if(file.exists()) {
                    if(newFile.exists())
                        newFile.delete();
                    FileUtils.copyFileInto(oldName, getSmartDir(), newName);
                }
            }

            // With hasDownload, SmartTmp is removed after copying and also on error;
            // initFromAssets passes false and does its own cleanup.
            if(hasDownload){
                FileUtils.deleteRecursively(new File(getTempDir()));
            }

        } catch (Exception ex){
            if(hasDownload){
                FileUtils.deleteRecursively(new File(getTempDir()));
            }
        }
    }

}
