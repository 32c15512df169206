/*
 * Converts an animated picture item's effect, color and orientation settings to and from a layout
 * and a frame cache on disk. applyLayout either reloads cached ".cah" frames or deletes them and
 * rebuilds them from PNG files; either way readEffectParams first copies the picture's effect
 * settings into the EffectBlock through the codesPrimary and codesSecondary tables.
 * writeEffectParams goes the other way: it writes the layout's effect settings back to the
 * picture, saves every page through saveBitmaps, then unpacks headerInts into color, rotation,
 * flip and scale. headerInts is set only by getDataFlag, so that call must come before
 * writeEffectParams. The header words come from buildHeader and are appended to the id bytes in
 * the count-then-ints layout that getDataFlag parses.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.AnimatedPictureItem;
import app.display.PartitionRenderer;
import app.error.AbortException;
import app.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class EffectResource extends PartitionData {
    /**
     * Stays null until getDataFlag finds a positive count that fits in the data; a later failed
     * parse leaves the previous array in place.
     */
    int[] headerInts = null;

    /**
     * Packs each effect as type << 16 | index and looks up its table position, e.g. type 5, index
     * 3 gives 0x50003; a result of -1 leaves the picture's stored index unchanged while speed and
     * stop are still written.
     */
    private void applyEffectParams(AnimatedPictureItem it) {
        EffectBlock.EffectSettings inSt = this.layout.inSettings;

        int typeShift = inSt.effectType << 16;
        int index = typeShift | inSt.effectIndex;
        int codePos9 = findCodeIndex(index);

        if (codePos9 != -1) {
            it.getPicture().setInEffectsIndex((byte) codePos9);
        }

        it.getPicture().setInSpeedValue((byte) this.layout.inSettings.speedValue);

        it.getPicture().setInStopValue(this.layout.inSettings.stopValue);

        it.getPicture().setOutFlag(this.layout.hasOutEffect);

        inSt = this.layout.outSettings;

        typeShift = inSt.effectType << 16;
        index = typeShift | inSt.effectIndex;
        codePos9 = findAltCodeIndex(index);

        if (codePos9 != -1) {
            it.getPicture().setOutEffectsIndex((byte) codePos9);
        }

        // No out stop value is written back, because readEffectParams always copies the in stop
        // value into the out settings.
        it.getPicture().setOutSpeedValue((byte) this.layout.outSettings.speedValue);
    }

    // Header words: [0] RGB color filter, [3] and [5] width << 16 | height,
    // [6] scale << 28 | rotation << 24 | flip << 16 | 1
    private int[] buildHeader(PartitionRenderer ip) {
        // Rotate types 0 to 3 pass through and any other becomes 0; flip type 0 is stored as 1, 1
        // as 2, and anything else as 0, so writeEffectParams can map 1, 2 and 0 back to 0, 1 and
        // 2.
        int b;
        int b2;
        AnimatedPictureItem it = (AnimatedPictureItem) ip;
        int[] lest0 = new int[7];
        int baseWidth = it.getInnerWidthUnits((byte) 0, 1);
        int baseHeight = it.getInnerHeightUnits((byte) 0, 1);
        lest0[0] = (it.getPicture().getRedColorFilterValue() << 16) | (it.getPicture().getGreenColorFilterValue() << 8) | (it.getPicture().getBlueColorFilterValue() << 0);
        lest0[1] = 0;
        lest0[2] = 0;
        // Each dimension keeps only its low 16 bits, e.g. 320 by 64 gives 0x01400040.
        lest0[3] = ((baseWidth & 65535) << 16) | ((baseHeight & 65535) << 0);
        lest0[4] = 0;
        lest0[5] = ((baseWidth & 65535) << 16) | ((baseHeight & 65535) << 0);
        byte rotateType = it.getPicture().getRotateType();
        switch (rotateType) {
            case 0:
                b = 0;
                break;
            case 1:
                b = 1;
                break;
            case 2:
                b = 2;
                break;
            case 3:
                b = 3;
                break;
            default:
                b = 0;
                break;
        }
        byte flipType = it.getPicture().getFlipType();
        switch (flipType) {
            case 0:
                b2 = 1;
                break;
            case 1:
                b2 = 2;
                break;
            default:
                b2 = 0;
                break;
        }
        // writeEffectParams reads scale and rotation back as 4 bits each, so larger values do not
        // round-trip; e.g. scale 2, rotation 1, flip word 1 gives 0x21010001.
        lest0[6] = (it.getPicture().getScaleType() << 28) | (b << 24) | (b2 << 16) | 1;
        return lest0;
    }

    /**
     * Builds newBoxWidth single-frame pages. Each frame is loaded from "i.png" and scaled against
     * the item's base inner size, numbered i + t, then saved as "i.cah" so that the next
     * applyLayout can take the cached path.
     */
    private BitmapPage[] createBitmapFrames(String intl, AnimatedPictureItem box, EffectBlock eb, int newBoxWidth, int newBoxHeight, int t) {
        BitmapPage[] pages = new BitmapPage[newBoxWidth];
        int baseWidth = box.getInnerWidthUnits((byte) 0, 1);
        int baseHeight = box.getInnerHeightUnits((byte) 0, 1);
        for (int i = 0; i < newBoxWidth; i++) {
            notifyListener();
            BitmapPage page = new BitmapPage();
            pages[i] = page;
            page.index = i + t;
            page.count = 1;
            EffectFrame fr = loadScaledBitmap(intl + File.separator + "Bitmap" + File.separator + i + ".png", baseWidth, baseHeight, newBoxHeight, page.index);
            page.bitmaps.add(fr);
            fr.save(intl + File.separator + "Bitmap" + File.separator + i + ".cah");
        }
        return pages;
    }

    /**
     * Reads each page's frame back from "i.cah" with the same i + t numbering as
     * createBitmapFrames; eb.pages points to the array before it is filled.
     */
    private BitmapPage[] loadEncodedFrames(String intl, AnimatedPictureItem box, EffectBlock eb, int newBoxWidth, int newBoxHeight, int t) {
        BitmapPage[] pages = new BitmapPage[newBoxWidth];
        eb.pages = pages;
        for (int i = 0; i < newBoxWidth; i++) {
            notifyListener();
            BitmapPage page = new BitmapPage();
            pages[i] = page;
            page.index = i + t;
            page.count = 1;
            String fileName = intl + File.separator + "Bitmap" + File.separator + i + ".cah";
            EffectFrame fr = new EffectFrame();
            fr.load(fileName);
            page.bitmaps.add(fr);
        }
        return pages;
    }

    /**
     * The high 16 bits of a table entry become the effect type and its low 8 bits become the
     * index. Type 5 gets an 8 by 8 repeat grid instead of 1 by 1. Any exception, such as a stored
     * index outside the table, is printed and gives false, and applyLayout goes on whatever the
     * result.
     */
    private boolean readEffectParams(AnimatedPictureItem it, EffectBlock eb) {
        try {
            int codeIndex = it.getPicture().getInEffectsIndex();
            int xEff = PartitionData.codesPrimary[codeIndex];
            eb.inSettings.effectType = xEff >> 16;
            eb.inSettings.effectIndex = xEff & 255;
            eb.inSettings.reserved = 1;
            eb.inSettings.speedValue = it.getPicture().getInSpeedValue();
            eb.inSettings.stopValue = it.getPicture().getInStopValue();
            eb.inSettings.colRepeat = 1;
            eb.inSettings.rowRepeat = 1;
            eb.inSettings.stepX = 1;
            eb.inSettings.stepY = 1;
            if (eb.inSettings.effectType == 5) {
                eb.inSettings.colRepeat = 8;
                eb.inSettings.rowRepeat = 8;
            }
            if (it.getPicture().getOutFlag()) {
                eb.hasOutEffect = true;
                int codeIndex2 = it.getPicture().getOutEffectsIndex();
                int xEff2 = PartitionData.codesSecondary[codeIndex2];
                eb.outSettings.effectType = xEff2 >> 16;
                eb.outSettings.effectIndex = xEff2 & 255;
                eb.outSettings.reserved = 1;
                eb.outSettings.speedValue = it.getPicture().getOutSpeedValue();
                eb.outSettings.stopValue = eb.inSettings.stopValue;
                eb.outSettings.colRepeat = 1;
                eb.outSettings.rowRepeat = 1;
                eb.outSettings.stepX = 1;
                eb.outSettings.stepY = 1;
                if (eb.outSettings.effectType == 5) {
                    eb.outSettings.colRepeat = 8;
                    eb.outSettings.rowRepeat = 8;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The effect settings and bitmaps are written first; the header words then overwrite the
     * picture's color, rotation, flip and scale. The method returns 0 whenever it finishes.
     */
    public int writeEffectParams(AnimatedPictureItem ip) {
        applyEffectParams(ip);
        saveBitmaps(ip);
        int[] x = this.headerInts;
        int color = x[0];
        ip.getPicture().setBlueColorFilterValue(color & 255);
        ip.getPicture().setGreenColorFilterValue((color >> 8) & 255);
        ip.getPicture().setRedColorFilterValue((color >> 16) & 255);
        int originalWidth = x[3];
        int m1 = x[6];
        // Rotation and scale are read as 4-bit fields and flip as an 8-bit field, matching the
        // shifts used in buildHeader.
        byte rot = (byte) ((m1 >> 24) & 15);
        byte flip = (byte) ((m1 >> 16) & 255);
        byte scale = (byte) ((m1 >> 28) & 15);
        switch (rot) {
            case 0:
                ip.getPicture().setRotateType((byte) 0);
                break;
            case 1:
                ip.getPicture().setRotateType((byte) 1);
                break;
            case 2:
                ip.getPicture().setRotateType((byte) 2);
                break;
            case 3:
                ip.getPicture().setRotateType((byte) 3);
                break;
            default:
                ip.getPicture().setRotateType((byte) 0);
                break;
        }
        // Reverses buildHeader's flip encoding: word 1 becomes type 0, word 2 becomes type 1, and
        // word 0 or any other value becomes type 2.
        switch (flip) {
            case 0:
                ip.getPicture().setFlipType((byte) 2);
                break;
            case 1:
                ip.getPicture().setFlipType((byte) 0);
                break;
            case 2:
                ip.getPicture().setFlipType((byte) 1);
                break;
            default:
                ip.getPicture().setFlipType((byte) 2);
                break;
        }
        ip.getPicture().setScaleType(scale);
        notifyListener();
        return 0;
    }

    @Override
    protected boolean applyLayout(PartitionRenderer partition, EffectBlock eb, int mode, int t, int count) {
        String partitionDir = partition.getPartitionDir();
        // set once the cached frames are rebuilt, so an abort removes the partial cache
        boolean rebuilding = false;
        try {
            AnimatedPictureItem it = (AnimatedPictureItem) partition;
            // The cache is reused only when no re-create is requested and hasAllBitmaps finds the
            // files for one frame.
            if (!partition.getPartitionModel().getReCreate() && hasAllBitmaps(partitionDir, 1)) {
                readEffectParams(it, eb);
                eb.pages = loadEncodedFrames(partitionDir, it, eb, 1, mode, count);
                return true;
            }
            rebuilding = true;
            // Old ".cah" files are removed before the rebuild, so stale cache entries cannot be
            // mixed with new ones.
            FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
            readEffectParams(it, eb);
            eb.pages = createBitmapFrames(partitionDir, it, eb, 1, mode, count);
            return true;
        } catch (Exception e) {
            if (e instanceof RenderAbortException || e instanceof AbortException) {
                if (rebuilding) {
                    FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
                }
                throw sneakyThrow(e);
            }
            return false;
        }
    }

    @Override
    protected byte[] buildIdBytes(PartitionRenderer ip) {
        // Appends the header count and then each header int to the parent's id bytes, which adds 4
        // + 7 * 4 = 32 bytes. If writing fails, the exception is swallowed and whatever the stream
        // holds is returned.
        byte[] b = super.buildIdBytes(ip);
        int[] x = buildHeader(ip);
        ByteArrayOutputStream idBytes = null;
        try {
            idBytes = new ByteArrayOutputStream(b.length + 4 + (x.length * 4));
            idBytes.write(b);
            idBytes.write(ByteUtil.intToBytes(x.length));
            for (int xi : x) {
                idBytes.write(ByteUtil.intToBytes(xi));
            }
        } catch (Exception e) {
        }
        byte[] idResult = null;
        if (idBytes != null) {
            try {
                idResult = idBytes.toByteArray();
                idBytes.close();
            } catch (Exception e) {
            }
        }
        return idResult;
    }

    @Override
    public int saveBitmaps(PartitionRenderer ip) {
        // RenderAbortException is passed on to the caller without being declared
        try {
            String partitionDir = ip.getPartitionDir();
            String bmpPath = partitionDir + File.separator + "Bitmap";
            File fd = new File(bmpPath);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            String orgPath = partitionDir + File.separator + "Org";
            File orgDir = new File(orgPath);
            if (!orgDir.exists()) {
                orgDir.mkdirs();
            }
            for (int i = 0; i < this.layout.getPageList().size(); i++) {
                notifyListener();
                BitmapPage page = this.layout.getPageList().get(i);
                String outPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".png";
                String orgFramePath = partitionDir + File.separator + "Org" + File.separator + "org.png";
                String cacheFramePath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah";
                if (page.bitmaps.size() > 0) {
                    EffectFrame fr = page.bitmaps.get(0);
                    if (fr == null) {
                        throw new RenderAbortException();
                    }
                    Bitmap rgbFrame = fr.toBitmap();
                    // When toBitmap returns null, both PNG writes are skipped and only the cache
                    // file is saved.
                    if (rgbFrame != null && !BitmapUtils.saveAsPng(rgbFrame, outPath)) {
                        throw new RenderAbortException();
                    } else if (rgbFrame != null && !BitmapUtils.saveAsPng(rgbFrame, orgFramePath)) {
                        throw new RenderAbortException();
                    } else if (!fr.save(cacheFramePath)) {
                        throw new RenderAbortException();
                    }
                }
            }
            // The mirror flag is cleared first, so it ends up true only when bit 0 of layout.flags
            // is set.
            ip.getPartitionModel().setMirrorFlag(false);
            if ((this.layout.flags & 1) == 1) {
                ip.getPartitionModel().setMirrorFlag(true);
            }
            notifyListener();
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getDataFlag() {
        if (this.imageData == null || this.dataLength == 0) {
            return 0;
        }
        ByteArrayInputStream bis = null;
        DataReader reader = null;
        try {
            int n = super.getDataFlag();
            bis = new ByteArrayInputStream(this.imageData, n, this.dataLength - n);
            reader = new DataReader(bis);
            int ct = reader.readInt();
            if (ct > 0 && n + 4 + (ct * 4) <= this.dataLength) {
                this.headerInts = new int[ct];
                for (int i = 0; i < ct; i++) {
                    this.headerInts[i] = reader.readInt();
                }
            }
        } catch (Exception e) {
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e2) {
            }
        }
        if (bis != null) {
            try {
                bis.close();
            } catch (Exception e3) {
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
