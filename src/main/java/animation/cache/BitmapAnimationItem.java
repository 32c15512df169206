/*
 * Renders a table item's animation frames and caches them as numbered PNG and .cah files under the
 * partition's Bitmap directory. applyLayout either reloads cached .cah frames or rebuilds them
 * from the PNGs. For effect type 2 with index 5 or 2, the last frame merges the last and first
 * PNGs at the recorded partial width. prepare goes the other way: it stores layout effect settings
 * in the model and saves pages back to disk. buildIdBytes and getDataFlag write and read the same
 * length-prefixed JSON and text block, and prepare consumes the tableJson and strText that
 * getDataFlag fills.
 */
package animation.cache;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display.TableItem;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;
import com.google.gson.Gson;

import android.graphics.Bitmap;

import com.fk189.fkshow.model.TableModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

public class BitmapAnimationItem extends PartitionData {
    /**
     * Model JSON filled by getDataFlag. When listener mode is 1 or 2, prepare copies its table
     * fields into the item's model. It stays null until getDataFlag runs on non-empty data, and an
     * empty string is treated as absent.
     */
    String tableJson = null;
    /**
     * Table text filled by getDataFlag. Under the same mode condition, prepare writes it to the
     * item's table file.
     */
    String strText = null;

   /**
    * Builds count single-frame pages whose index runs upward from partitionIndex. The merge-based
    * builders are picked only for effect type 2 with index 5 or 2, and only when there is more
    * than one frame and the stored last-frame width lies strictly between 0 and the item's inner
    * width. Example: inner width 128 with last width 40 takes a merge path, while last width 0 or
    * 128 falls back to loading every PNG as is.
    */
   private BitmapPage[] buildFrames(String bmpPath, TableItem item, EffectBlock effectBlock, int count, int previewSize, int partitionIndex) throws RenderAbortException, AbortException
    {
        BitmapPage[] pages = null;

        int itemWidth = item.getInnerWidthUnits((byte)0, 1);
        int itemHeight = item.getInnerHeightUnits((byte)0, 1);
        int lastBitmapWidth = item.getModel().getLastBmpLength();

        if ((effectBlock.inSettings.effectType == 0x2) && (effectBlock.inSettings.effectIndex == 0x5) && count > 1 && lastBitmapWidth > 0 && lastBitmapWidth < itemWidth)
        {
            pages = buildBlendFrames(bmpPath, item, effectBlock, count, previewSize, partitionIndex);
        } else if ((effectBlock.inSettings.effectType == 0x2) && (effectBlock.inSettings.effectIndex == 0x2) && count > 1 && lastBitmapWidth > 0 && lastBitmapWidth < itemWidth)
        {
            pages = buildWrapFrames(bmpPath, item, effectBlock, count, previewSize, partitionIndex);
        }
       else {

            pages = new BitmapPage[count];

            for (int index = 0; index < count; index++) {
                notifyListener();

                BitmapPage page = new BitmapPage();
                pages[index] = page;
                page.index = partitionIndex + index;
                page.count = 1;

                // Each frame is read from Bitmap/<index>.png and cached beside it as <index>.cah,
                // so a later applyLayout can reload it through buildCahFrames.
                String bmpName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".png";
                EffectFrame frame = loadScaledBitmap(bmpName, itemWidth, itemHeight, previewSize, page.index);
                page.bitmaps.add(frame);

                // 保存CAH文件
                String strBitmapCahName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".cah";
                frame.save(strBitmapCahName);
            }
        }

        return pages;
    }

    /**
     * Decodes the model's in and out effect choices into effectBlock. Each table entry packs the
     * type in the bits above 16 and the index in the low byte, so 0x20005 gives type 2, index 5,
     * the blend case of buildFrames. If anything throws, for example an effect index outside the
     * table, it returns false and leaves effectBlock partly filled.
     */
    private boolean applyEffects(TableItem item, EffectBlock effectBlock) {
        try {
            int effectCode = PartitionData.codesPrimary[item.getModel().getInEffectsIndex()];
            effectBlock.inSettings.effectType = effectCode >> 16;
            effectBlock.inSettings.effectIndex = effectCode & 0xFF;

            effectBlock.inSettings.reserved = 1;
            effectBlock.inSettings.speedValue = item.getModel().getInSpeedValue();
            effectBlock.inSettings.stopValue = item.getModel().getInStopValue();

            effectBlock.inSettings.colRepeat = 1;
            effectBlock.inSettings.rowRepeat = 1;
            effectBlock.inSettings.stepX = 1;
            effectBlock.inSettings.stepY = 1;
            // Type 5 gets a repeat of 8 in both directions; every other type keeps 1.
            if(effectBlock.inSettings.effectType == 5) {
                effectBlock.inSettings.colRepeat = 1<<3;
                effectBlock.inSettings.rowRepeat = 1<<3;
            }

            // Out settings are filled only when the model's out flag is set; otherwise
            // hasOutEffect and outSettings are left untouched.
            if (item.getModel().getOutFlag())
            {
                effectBlock.hasOutEffect = true;
                effectCode = PartitionData.codesSecondary[item.getModel().getOutEffectsIndex()];
                effectBlock.outSettings.effectType = effectCode >> 16;
                effectBlock.outSettings.effectIndex = effectCode & 0xFF;

                effectBlock.outSettings.reserved = 1;
                effectBlock.outSettings.speedValue = item.getModel().getOutSpeedValue();
                // The out stage takes the in stop value rather than a value of its own.
                effectBlock.outSettings.stopValue = effectBlock.inSettings.stopValue;

                effectBlock.outSettings.colRepeat = 1;
                effectBlock.outSettings.rowRepeat = 1;
                effectBlock.outSettings.stepX = 1;
                effectBlock.outSettings.stepY = 1;
                if(effectBlock.outSettings.effectType == 5) {
                    effectBlock.outSettings.colRepeat = 1<<3;
                    effectBlock.outSettings.rowRepeat = 1<<3;
                }
            }
            return  true;
        } catch (Exception ex) {

            ex.printStackTrace();
            return  false;
        }
    }

    /**
     * Reverses applyEffects: it packs layout's type and index into one code and stores that code's
     * position in the primary or secondary table in the model. When findCodeIndex or
     * findAltCodeIndex returns -1, the model keeps its previous effect index. Speeds, the in stop
     * value and the out flag are written in every case.
     */
    private void saveEffectSettings(TableItem item)
    {

        int effectCode = layout.inSettings.effectType << 16 | layout.inSettings.effectIndex;
        int effectIndex = findCodeIndex(effectCode);
        if (effectIndex != -1)
            item.getModel().setInEffectsIndex((byte)effectIndex);

        item.getModel().setInSpeedValue((byte)layout.inSettings.speedValue);
        item.getModel().setInStopValue(layout.inSettings.stopValue);

        item.getModel().setOutFlag(layout.hasOutEffect);
        effectCode = layout.outSettings.effectType << 16 | layout.outSettings.effectIndex;
        effectIndex = findAltCodeIndex(effectCode);
        if (effectIndex != -1)
            item.getModel().setOutEffectsIndex((byte)effectIndex);

        item.getModel().setOutSpeedValue((byte)layout.outSettings.speedValue);

        // Mirror is reset first, so it ends true only when bit 0 of layout.mask is set.
        item.getModel().setMirrorFlag(false);

        if ((layout.mask & 1) == 1)
            item.getModel().setMirrorFlag(true);
    }

    /**
     * Saves the layout's pages as Bitmap/<index>.png and .cah for the wrap effect (type 2, index
     * 2). It matches saveFramesNormal except that the last frame is cropped with cropEdge's second
     * argument set to 1 instead of 0. prepare calls it only when there are two or more pages.
     */
    private void saveFramesFlipped(TableItem item) throws RenderAbortException, AbortException
    {
        String itemPath = item.getPartitionDir();
        String bmpPath = itemPath + File.separator + "Bitmap";
        File destDirectory = new File(bmpPath);

        if (!destDirectory.exists())
            destDirectory.mkdirs();

        int propertyW=0;
        int wAfterMerge=0;
        // Every page except the last is written as is. wAfterMerge ends up holding the width of
        // the last of these pages that had a frame, and that width is used to render the final
        // frame.
        for (int index = 0; index < layout.getPageList().size()-1; index++) {
            notifyListener();

            BitmapPage page = layout.getPageList().get(index);

            String pngFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".png";
            String cahFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".cah";

            if (page.bitmaps.size() > 0)
            {
                EffectFrame frame = page.bitmaps.get(0);
                if (frame == null)
                    throw new RenderAbortException();
                else {
                    wAfterMerge = frame.width;

                }


                Bitmap bitmap = frame.toBitmap();
                // A null bitmap skips the PNG but still writes the .cah; only a failed PNG or .cah
                // save aborts.
                if (bitmap != null && !BitmapUtils.saveAsPng(bitmap, pngFileName))
                    throw new RenderAbortException();

                //保存CAH文件
                if (!frame.save(cahFileName))
                    throw new RenderAbortException();
            }
        }
        // The last frame's own width is the partial width, and it is stored as lastBmpLength for
        // the next build. The frame is rendered at wAfterMerge and cropped using propertyW + 1,
        // and its width is restored before the .cah is saved so the cache keeps the partial width.
        // Example: page widths 128 then 40 store 40, render at 128 and pass 41 to cropEdge.
        int index = layout.getPageList().size()-1;
        BitmapPage page = layout.getPageList().get(index);
        String pngFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".png";
        String cahFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".cah";
        Bitmap bitmap;
        if (page.bitmaps.size() > 0)
        {
            EffectFrame frame = page.bitmaps.get(0);
            if (frame == null)
                throw new RenderAbortException();
            else {
                propertyW = frame.width;
                item.getModel().setLastBmpLength(propertyW);
            }

            frame.width = wAfterMerge;
            bitmap = frame.toBitmap();
            if (bitmap == null)
                throw new RenderAbortException();
            else {
                bitmap = BitmapUtils.cropEdge(bitmap,1,propertyW+1);
                if (bitmap != null && !BitmapUtils.saveAsPng(bitmap, pngFileName))
                    throw new RenderAbortException();
            }
            //保存CAH文件
            frame.width = propertyW;
            if (!frame.save(cahFileName))
                throw new RenderAbortException();
        }

        notifyListener();
    }

    /**
     * Same as saveFramesFlipped, but used for the blend effect (type 2, index 5), and the last
     * frame is cropped with cropEdge's second argument set to 0.
     */
    private void saveFramesNormal(TableItem item) throws RenderAbortException, AbortException
    {
        String itemPath = item.getPartitionDir();
        String bmpPath = itemPath + File.separator + "Bitmap";
        File destDirectory = new File(bmpPath);

        if (!destDirectory.exists())
            destDirectory.mkdirs();

        int propertyW=0;
        int wAfterMerge=0;
        for (int index = 0; index < layout.getPageList().size()-1; index++) {
            notifyListener();

            BitmapPage page = layout.getPageList().get(index);

            String pngFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".png";
            String cahFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".cah";

            if (page.bitmaps.size() > 0)
            {
                EffectFrame frame = page.bitmaps.get(0);
                if (frame == null)
                    throw new RenderAbortException();
                else {
                    wAfterMerge = frame.width;

                }


                Bitmap bitmap = frame.toBitmap();
                if (bitmap != null && !BitmapUtils.saveAsPng(bitmap, pngFileName))
                    throw new RenderAbortException();

                //保存CAH文件
                if (!frame.save(cahFileName))
                    throw new RenderAbortException();
            }
        }
        int index = layout.getPageList().size()-1;
        BitmapPage page = layout.getPageList().get(index);
        String pngFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".png";
        String cahFileName = itemPath + File.separator + "Bitmap" + File.separator + index + ".cah";
        Bitmap bitmap;
        if (page.bitmaps.size() > 0)
        {
            EffectFrame frame = page.bitmaps.get(0);
            if (frame == null)
                throw new RenderAbortException();
            else {
                propertyW = frame.width;
                item.getModel().setLastBmpLength(propertyW);
            }

            // The frame is rendered at the preceding page's width, then given back its partial
            // width, so the .cah and lastBmpLength agree.
            frame.width = wAfterMerge;
            bitmap = frame.toBitmap();
            if (bitmap == null)
                throw new RenderAbortException();
            else {
                bitmap = BitmapUtils.cropEdge(bitmap,0,propertyW+1);
                if (bitmap != null && !BitmapUtils.saveAsPng(bitmap, pngFileName))
                    throw new RenderAbortException();
            }
            //保存CAH文件
            frame.width = propertyW;
            if (!frame.save(cahFileName))
                throw new RenderAbortException();
        }

        notifyListener();
    }

    // 最后一帧由末张与首张图片合并生成
    private BitmapPage[] buildBlendFrames(String bmpPath, TableItem item, EffectBlock effectBlock, int count, int previewSize, int partitionIndex) throws RenderAbortException, AbortException {
        // Loads the first count-1 PNGs as ordinary frames. The last page is then built from
        // Bitmap/<count-1>.png and Bitmap/0.png through mergeBitmapsLeft, with the last PNG as the
        // first argument. If either PNG fails to decode or the merge returns null, the last slot
        // stays null and RenderAbortException is thrown.
        BitmapPage[] pages = new BitmapPage[count];
        int w = item.getInnerWidthUnits((byte)0, 1);
        int h = item.getInnerHeightUnits((byte)0, 1);
        int lastW = item.getModel().getLastBmpLength();
        for (int index = 0; index < count-1; index++) {
            notifyListener();

            BitmapPage page = new BitmapPage();
            pages[index] = page;
            page.index = partitionIndex + index;
            page.count = 1;

            String bmpName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".png";
            EffectFrame frame = loadScaledBitmap(bmpName, w, h, previewSize, page.index);
            page.bitmaps.add(frame);

            // 保存CAH文件
            String strBitmapCahName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".cah";
            frame.save(strBitmapCahName);

        }

        String pngFileName01 = bmpPath + File.separator + "Bitmap" + File.separator + "0.png";
        String pngFileNamen = bmpPath + File.separator + "Bitmap" + File.separator + (count-1) + ".png";
        Bitmap bitmap01,bitmapn;
        bitmap01 = BitmapUtils.decodeFile(pngFileName01);
        bitmapn = BitmapUtils.decodeFile(pngFileNamen);

        if(bitmapn!=null && bitmap01!=null) {
            bitmap01 = BitmapUtils.mergeBitmapsLeft(bitmapn, bitmap01, w, h, lastW);

            if(bitmap01!=null) {
                int index = count-1;
                BitmapPage page = new BitmapPage();
                pages[index] = page;
                page.index = partitionIndex + index;
                page.count = 1;

                LinkedList bitmaps = page.bitmaps;
                EffectFrame frame = new EffectFrame();
                bitmaps.add(frame);

                frame.red = page.index;
                frame.count = 1;
                frame.blue = previewSize;
                frame.x = 0;
                frame.y = 0;
                // The frame width records the partial width lastW. offsetX and offsetY both hold
                // ImageCodec's rowBytes for the merged bitmap's actual width, and delay holds the
                // encoded byte count.
                frame.width = lastW;
                frame.height = h;
                frame.alpha = 0;
                frame.offsetX = ImageCodec.getInstance().rowBytes(bitmap01.getWidth());
                frame.offsetY = frame.offsetX;
                frame.pixels = ImageCodec.getInstance().encodeBitmap(bitmap01);
                frame.delay = frame.pixels.length;

                String strBitmapCahName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".cah";
                frame.save(strBitmapCahName);
            }
        }
        if (pages[count-1] == null)
            throw new RenderAbortException();

        return pages;
    }

    // 最后一帧由首张与末张图片合并生成
    private BitmapPage[] buildWrapFrames(String bmpPath, TableItem item, EffectBlock effectBlock, int count, int previewSize, int partitionIndex) throws RenderAbortException, AbortException {
        // Same as buildBlendFrames except that it merges with mergeBitmapsRight, passing the first
        // PNG as the first argument and the last PNG second.
        BitmapPage[] pages = new BitmapPage[count];
        int w = item.getInnerWidthUnits((byte)0, 1);
        int h = item.getInnerHeightUnits((byte)0, 1);
        int lastW = item.getModel().getLastBmpLength();
        for (int index = 0; index < count-1; index++) {
            notifyListener();

            BitmapPage page = new BitmapPage();
            pages[index] = page;
            page.index = partitionIndex + index;
            page.count = 1;

            String bmpName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".png";
            EffectFrame frame = loadScaledBitmap(bmpName, w, h, previewSize, page.index);
            page.bitmaps.add(frame);

            // 保存CAH文件
            String strBitmapCahName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".cah";
            frame.save(strBitmapCahName);

        }

        String pngFileName01 = bmpPath + File.separator + "Bitmap" + File.separator + "0.png";
        String pngFileNamen = bmpPath + File.separator + "Bitmap" + File.separator + (count-1) + ".png";
        Bitmap bitmap01,bitmapn;
        bitmap01 = BitmapUtils.decodeFile(pngFileName01);
        bitmapn = BitmapUtils.decodeFile(pngFileNamen);

        if(bitmapn!=null && bitmap01!=null) {
            bitmap01 = BitmapUtils.mergeBitmapsRight(bitmap01, bitmapn, w, h, lastW);
            if(bitmap01!=null) {

                int index = count-1;
                BitmapPage page = new BitmapPage();
                pages[index] = page;
                page.index = partitionIndex + index;
                page.count = 1;

                LinkedList bitmaps = page.bitmaps;
                EffectFrame frame = new EffectFrame();
                bitmaps.add(frame);

                frame.red = page.index;
                frame.count = 1;
                frame.blue = previewSize;
                frame.x = 0;
                frame.y = 0;
                frame.width = lastW;
                frame.height = h;
                frame.alpha = 0;
                frame.offsetX = ImageCodec.getInstance().rowBytes(bitmap01.getWidth());
                frame.offsetY = frame.offsetX;
                frame.pixels = ImageCodec.getInstance().encodeBitmap(bitmap01);
                frame.delay = frame.pixels.length;

                String strBitmapCahName = bmpPath + File.separator + "Bitmap" + File.separator + index + ".cah";
                frame.save(strBitmapCahName);
            }
        }
        if (pages[count-1] == null)
            throw new RenderAbortException();

        return pages;
    }

    //读取cache文件
    private BitmapPage[] buildCahFrames(String bmpPath, TableItem item, EffectBlock effectBlock, int count, int previewSize, int partitionIndex) throws RenderAbortException, AbortException
    {
        // Rebuilds count pages from Bitmap/<i>.cah alone, without touching the PNGs. Effect
        // settings are not read here, so applyLayout runs applyEffects first.
        BitmapPage[] pages = new BitmapPage[count];
        // The array is attached to effectBlock before loading, so if a load throws, effectBlock
        // refers to a partly filled array.
        effectBlock.pages = pages;
        for(int i =0;i<count;i++){
            notifyListener();

            BitmapPage page = new BitmapPage();
            pages[i] = page;
            page.index = partitionIndex + i;
            page.count = 1;

            String strBitmapName = bmpPath + File.separator + "Bitmap" + File.separator + i + ".cah";
            EffectFrame frame = new EffectFrame();
            frame.load(strBitmapName);

            page.bitmaps.add(frame);
        }
        return pages;
    }

    /**
     * Writes the edited layout back to disk and model, effect settings first and frames second.
     * With two or more pages, the blend and wrap effects go through saveFramesNormal or
     * saveFramesFlipped, which record the last frame's width themselves. In every other case pages
     * are saved through the base class, and the recorded width is that of the first page's first
     * frame, or the model width when there is only one page. Always returns 0.
     */
    public int prepare(TableItem item) throws RenderAbortException, AbortException {
        saveEffectSettings(item);
        if((layout.inSettings.effectType == 0x2) && (layout.inSettings.effectIndex == 0x5) && layout.getPageList().size()>1){
            saveFramesNormal(item);
        }else if((layout.inSettings.effectType == 0x2) && (layout.inSettings.effectIndex == 0x2) && layout.getPageList().size()>1){
            saveFramesFlipped(item);
        } else {
            super.saveBitmaps(item);

            int lastW = item.getModel().getWidth();
            if(layout.getPageList().size() > 1)
            {
                LinkedList bitmaps = layout.getPageList().get(0).bitmaps;
                if (bitmaps.size() > 0){
                    lastW = ((EffectFrame) bitmaps.get(0)).width;
                }
            }
            item.getModel().setLastBmpLength(lastW);
        }

        // Only in listener modes 1 and 2 are the JSON table layout and text from getDataFlag
        // applied. In that case the JSON's lastBmpLength overrides the width recorded above.
        if(listener.mode == 1 || listener.mode == 2) {
            if (!StringUtils.isEmpty(tableJson)) {
                Gson parser = new Gson();
                TableModel model = parser.fromJson(tableJson, TableModel.class);
                if (null != model) {
                    TableModel model1 = item.getModel();
                    model1.setRowCount(model.getRowCount());
                    model1.setColumnCount(model.getColumnCount());
                    model1.setRowHeights(model.getRowHeights());
                    model1.setColumnWidths(model.getColumnWidths());
                    model1.setFrozenColumnCount(model.getFrozenColumnCount());
                    model1.setFrozenRowCount(model.getFrozenRowCount());
                    model1.setLineColor(model.getLineColor());
                    model1.setLineSize(model.getLineSize());
                    model1.setMergedCells(model.getMergedCells());
                    model1.setPageOrientation(model.getPageOrientation());
                    model1.setText(model.getText());
                    model1.setImageNum(model.getImageNum());
                    model1.setLastBmpLength(model.getLastBmpLength());
                }
            }
            if (!StringUtils.isEmpty(strText)) {
                FileUtils.writeTextFile(item.getTableFilePath(), strText);
            }
        }
        notifyListener();
        return 0;
    }

    /**
     * Fills effectBlock.pages for this partition. If the partition is not flagged for re-creation
     * and hasAllBitmaps accepts the directory for imageNum frames, frames are reloaded from .cah.
     * Otherwise every .cah file is deleted and the frames are rebuilt from the PNGs. Abort
     * exceptions are rethrown and any other exception returns false. In both failure cases .cah
     * files are deleted only when the rebuild path was entered, so a failing reload keeps the
     * cache.
     */
    @Override
    protected boolean applyLayout(PartitionRenderer item, EffectBlock effectBlock, int previewSize, int depth, int partitionIndex) throws RenderAbortException, AbortException {
        String bmpPath = item.getPartitionDir();
        // 重新生成失败时删除已生成的cah文件
        boolean reCreate = false;
        try {
            TableItem tableItem = (TableItem)item;
            int cahNum = tableItem.getModel().getImageNum();
            // Both paths take their frame count from the model's imageNum.
            if(!item.getPartitionModel().getReCreate() && hasAllBitmaps(bmpPath,cahNum)){
                applyEffects(tableItem, effectBlock);
                effectBlock.pages = buildCahFrames(bmpPath, tableItem, effectBlock, cahNum, previewSize, partitionIndex);
                return true;
            }
            try {
                // Set before the delete, so a failure anywhere in the rebuild also clears any .cah
                // files written before it.
                reCreate = true;
                FileUtils.deleteFilesWithSuffix(new File(bmpPath + File.separator + "Bitmap"),".cah");
                applyEffects(tableItem, effectBlock);
                effectBlock.pages = buildFrames(bmpPath, tableItem, effectBlock, cahNum, previewSize, partitionIndex);
                return true;
            } catch (RenderAbortException ex) {
                reCreate = true;
                throw ex;
            } catch (AbortException ex1) {
                reCreate = true;
                throw ex1;
            }
        } catch (RenderAbortException ex) {
            if(reCreate){
                FileUtils.deleteFilesWithSuffix(new File(bmpPath + File.separator + "Bitmap"),".cah");
            }
            throw ex;
        } catch (AbortException ex1) {
            if(reCreate){
                FileUtils.deleteFilesWithSuffix(new File(bmpPath + File.separator + "Bitmap"),".cah");
            }
            throw ex1;
        } catch (Exception e) {
            if(reCreate){
                FileUtils.deleteFilesWithSuffix(new File(bmpPath + File.separator + "Bitmap"),".cah");
            }
            return false;
        }
    }

    /**
     * Appends to the base id bytes a block laid out as: int JSON byte length, model JSON, int text
     * byte length, table file text. Both strings are encoded as UTF-16LE without a byte-order
     * mark, so JSON "{}" adds length 4 followed by 4 bytes. An empty string writes length 0 and no
     * bytes. Exceptions are swallowed: a failure after the stream exists returns what was written
     * so far, and an earlier failure returns null.
     */
    @Override
    protected byte[] buildIdBytes(PartitionRenderer item) {
        byte[] result = null, baseData = super.buildIdBytes(item), jsonData = null;
        TableItem tableItem = (TableItem)item;

        ByteArrayOutputStream destStream = null;

        try {
            Gson parser = new Gson();
            String json = parser.toJson(tableItem.getModel(), TableModel.class);
            String str = FileUtils.readTextFile(tableItem.getTableFilePath(), "");
            int jsonLength = 0;
            if (!StringUtils.isEmpty(json)) {
                jsonData = json.getBytes("UnicodeLittleUnmarked");
                jsonLength = jsonData != null ? jsonData.length : 0;
            }

            byte[] textData = null;
            int strLen = 0;
            if (!StringUtils.isEmpty(str)) {
                textData = str.getBytes("UnicodeLittleUnmarked");
                strLen = textData != null ? textData.length : 0;
            }

            int length = baseData.length + 4 + jsonLength + 4 + strLen;
            destStream = new ByteArrayOutputStream(length);

            destStream.write(baseData);
            destStream.write(ByteUtil.intToBytes(jsonLength));

            if (jsonLength > 0 && jsonData != null)
                destStream.write(jsonData);

            destStream.write(ByteUtil.intToBytes(strLen));
            if (strLen > 0 && textData != null)
                destStream.write(textData);
        }
        catch (Exception ex)
        {
        }

        if (destStream != null)
        {
            try
            {
                result = destStream.toByteArray();
                destStream.close();
            }
            catch (Exception ex)
            {
            }
        }
        return result;
    }

    /**
     * Reads the block that buildIdBytes appends, starting at the offset the base class returns,
     * into tableJson and strText. Both fields are reset to empty first, so a missing or rejected
     * section leaves an empty string that prepare ignores. Each section is read only when its
     * length is positive and offset + length stays within dataLength. Errors are swallowed and 0
     * is always returned. With no imageData or a zero dataLength, the fields are left untouched.
     */
    @Override
    public int getDataFlag() {
        if (null != imageData && 0 != dataLength) {

            tableJson = "";
            strText = "";

            DataReader reader = null;
            ByteArrayInputStream sourceStream = null;
            try {
                int offset = super.getDataFlag();
                int length = dataLength - offset;
                sourceStream = new ByteArrayInputStream(imageData, offset, length);
                reader = new DataReader(sourceStream);

                int strLen = reader.readInt();
                if (strLen > 0 && (offset + strLen) <= dataLength) {
                    byte[] textData = new byte[strLen];
                    reader.read(textData, 0, strLen);
                    tableJson = new String(textData, "UnicodeLittleUnmarked");
                }

                strLen = reader.readInt();
                if (strLen > 0 && (offset + strLen) <= dataLength) {
                    byte[] textData = new byte[strLen];
                    reader.read(textData, 0, strLen);
                    strText = new String(textData, "UnicodeLittleUnmarked");
                }

            } catch (Exception ex) {
            }

            if (null != reader)
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            if (null != sourceStream)
                try {
                    sourceStream.close();
                } catch (Exception ex) {
                }
        }
        return  0;
    }
}
