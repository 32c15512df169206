/*
 * Turns a clock-face partition's model settings into effect parameters, frames and a serialised
 * record, and restores the model from such a record. applyLayout fills the effect block through
 * packSettings and buildColorTable, then builds one page of frames. The frames come from per-point
 * .cah cache files when all of them exist and no re-creation is asked for; otherwise they are
 * loaded from .png files and cached. buildIdBytes writes the packed words, text, font header and
 * point colours. getDataFlag parses that layout into fields, and unpackSettings copies them into
 * the model and re-exports the stored frames. listEnabledPoints fixes which point types get
 * frames, and their order, on every path.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.ClockFaceView;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class ClockDial extends PartitionData {
    /**
     * Packed words read by getDataFlag, in packSettings order. unpackSettings needs at least three
     * entries: [0] point369 high and integral low, [1] hour high and minute low, [2] text
     * coordinates, equation bits and flags.
     */
    int[] pointSettings;
    int fontColorRGB;
    String textValue;
    String fontName;
    int fontSize;
    int fontStyle;
    int integralPointRGB;
    int point369RGB;
    int hourPointRGB;
    int minutePointRGB;
    int secondPointRGB;

    public ClockDial() {
        pointSettings = null;
        fontColorRGB = 0;
        textValue = "";
        fontName = "";
        fontSize = 0;
        fontStyle = 0;
        // All five point colours start at 0xFFFF0000, the same value getDataFlag substitutes for a
        // stored zero.
        integralPointRGB = 0xFFFF0000;
        point369RGB = 0xFFFF0000;
        hourPointRGB = 0xFFFF0000;
        minutePointRGB = 0xFFFF0000;
        secondPointRGB = 0xFFFF0000;
    }

    /**
     * Returns true once the block is filled, or false on an ordinary failure. The cached path is
     * taken only if the model does not ask for re-creation and every enabled point's .cah exists.
     * RenderAbortException and AbortException propagate unchanged, after the cache is cleared if a
     * rebuild had begun. Any other exception prints its trace and yields false.
     */
    @Override
    protected boolean applyLayout(PartitionRenderer renderer, EffectBlock aq, int partitionIndex, int pageIndex, int globalOffset) {
        String dir = renderer.getPartitionDir();
        // set once the cache is being rebuilt, so a failure removes the partial cache files
        boolean up = false;
        try {
            ClockFaceView m = (ClockFaceView)renderer;
            boolean reCreate = m.getPartitionModel().getReCreate();
            if (!reCreate && this.hasCachedBitmaps(m)) {
                this.applyDialSettings(m, aq, partitionIndex);
                aq.pages = this.buildCachedLayers(dir, m, aq, partitionIndex, globalOffset);
                return true;
            }
            up = true;
            // Clearing before building means no old frame file survives next to new ones, so
            // hasCachedBitmaps never accepts a half-old cache.
            FileUtils.deleteFilesWithSuffix(new java.io.File(dir + java.io.File.separator + "Bitmap"), ".cah");
            this.applyDialSettings(m, aq, partitionIndex);
            aq.pages = this.buildLayers(dir, m, aq, partitionIndex, globalOffset);
            return true;
        } catch (Exception g) {
            if (up) {
                FileUtils.deleteFilesWithSuffix(new java.io.File(dir + java.io.File.separator + "Bitmap"), ".cah");
            }
            if (g instanceof RenderAbortException || g instanceof AbortException) {
                // rethrow passes the exception on as is, checked or not, without a throws clause.
                throw rethrow(g);
            }
            g.printStackTrace();
            return false;
        }
    }
    
    /**
     * Sets fixed effect values and maps the three words from packSettings onto colRepeat,
     * rowRepeat and stepX. stepY stays 0, and the colour table becomes the padding bytes. Returns
     * false if any step throws.
     */
    private boolean applyDialSettings(ClockFaceView m, EffectBlock aq, int flags) {
        try {
            aq.inSettings.effectType = 14;
            aq.inSettings.effectIndex = 0;
            aq.inSettings.reserved = 1;
            aq.inSettings.speedValue = 3;
            aq.inSettings.stopValue = 5000;
            int[] settings = this.packSettings(m, flags);
            aq.inSettings.colRepeat = settings[0];
            aq.inSettings.rowRepeat = settings[1];
            aq.inSettings.stepX = settings[2];
            aq.inSettings.stepY = 0;
            aq.paddingBytes = this.buildColorTable(m);
            aq.hasOutEffect = false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Lists the point types that get a frame, in fixed order: 6 when text is selected and
     * non-empty, 1 for integral points and 2 for point369 when the style flag is false and the
     * size is above zero. No other kinds are listed. Example: text on, integral style false with
     * size 3, point369 size 0 gives [6, 1].
     */
    private LinkedList listEnabledPoints(ClockFaceView m) {
        LinkedList<Integer> list = new LinkedList<Integer>();
        if (m.getClockModel().getTextSelect() && !StringUtils.isEmpty(m.getClockModel().getTextValue())) {
            list.add(new Integer(6));
        }
        if (!m.getClockModel().getIntegralPointStyle() && m.getClockModel().getIntegralPointSize() > 0) {
            list.add(new Integer(1));
        }
        if (!m.getClockModel().getPoint369Style() && m.getClockModel().getPoint369Size() > 0) {
            list.add(new Integer(2));
        }
        return list;
    }
    
    /**
     * Builds a 32-byte table with five 3-byte slots starting at offset 11: integral, point369,
     * hour, minute, second. Bytes 0-10 and 26-31 stay zero. Each slot takes the first three bytes
     * ByteUtil.intToBytes gives for the packed pixel.
     */
    private byte[] buildColorTable(ClockFaceView m) {
        byte[] pal = new byte[16 * 2];
        int pos = 11;
        byte[] c = ByteUtil.intToBytes(ImageCodec.getInstance().packPixel(m.getClockModel().getIntegralPointRGB()));
        System.arraycopy(c, 0, pal, pos, 3);
        pos = 11 + 3;
        c = ByteUtil.intToBytes(ImageCodec.getInstance().packPixel(m.getClockModel().getPoint369RGB()));
        System.arraycopy(c, 0, pal, pos, 3);
        pos += 3;
        c = ByteUtil.intToBytes(ImageCodec.getInstance().packPixel(m.getClockModel().getHourPointRGB()));
        System.arraycopy(c, 0, pal, pos, 3);
        pos += 3;
        c = ByteUtil.intToBytes(ImageCodec.getInstance().packPixel(m.getClockModel().getMinutePointRGB()));
        System.arraycopy(c, 0, pal, pos, 3);
        pos += 3;
        c = ByteUtil.intToBytes(ImageCodec.getInstance().packPixel(m.getClockModel().getSecondPointRGB()));
        System.arraycopy(c, 0, pal, pos, 3);
        return pal;
    }
    
    /**
     * Produces a 38-byte block: the 4-byte signature, 28 zero bytes, the size byte, a style byte
     * (bit 0 bold, bit 1 italic, bit 2 underline), then 4 zero bytes. getDataFlag reads it back as
     * a 32-byte name, size, style and an int. write keeps only the low 8 bits, so a size of 300 is
     * stored as 44.
     */
    private byte[] buildFontHeader(ClockFaceView m) {
        ByteArrayOutputStream buf = null;
        try {
            int[] signature = { 0x8B, 0x5B, 0x53, 0x4F };
            int height = m.getClockModel().getFontSize();
            int attrs = 0;
            if (m.getClockModel().getFontBold()) {
                attrs |= 0x1;
            }
            if (m.getClockModel().getFontItalic()) {
                attrs |= 0x2;
            }
            if (m.getClockModel().getFontUnderline()) {
                attrs |= 0x4;
            }
            int i = 0;
            buf = new ByteArrayOutputStream(38);
            for (i = 0; i < 4; ++i) {
                buf.write(signature[i]);
            }
            for (i = 0; i < 28; ++i) {
                buf.write(0);
            }
            buf.write(height);
            buf.write(attrs);
            buf.write(0);
            buf.write(0);
            buf.write(0);
            buf.write(0);
        } catch (Exception e) {
            // ignore
        }

        byte[] data = null;
        if (buf != null) {
            try {
                data = buf.toByteArray();
                buf.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return data;
    }
    
    /**
     * Returns true when every enabled type has <type>.cah in the Bitmap folder. With no enabled
     * points it is true, and applyLayout then takes the cached path with an empty page.
     */
    private boolean hasCachedBitmaps(ClockFaceView m) {
        LinkedList enabledPoints = this.listEnabledPoints(m);
        String basePath = m.getPartitionDir() + java.io.File.separator + "Bitmap" + java.io.File.separator;
        for (int j = 0; j < enabledPoints.size(); ++j) {
            Integer value = (Integer)enabledPoints.get(j);
            String filePath = basePath + value + ".cah";
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Each point half-word holds the low 4 bits of the first encoded colour byte in bits 0-3, bit
     * 4 when its style flag is false, and the size from bit 8. A size must stay below 256 or it
     * spills into the neighbouring half. Word 2 holds the text coordinates in the top half, the
     * equation bits, then in bits 0-3 two bits of the second colour plus show-minute (4) and text
     * (8).
     */
    private int[] packSettings(ClockFaceView m, int mode) {
        byte[] c = ImageCodec.getInstance().encodePixel(m.getClockModel().getIntegralPointRGB());
        // Example: encoded byte 0x23, style false and size 5 give 0x3 | 0x10 | 0x500 = 0x513.
        int intPoint = c[0] & 0xF
                | ((!m.getClockModel().getIntegralPointStyle() ? 1 : 0) << 4 | m.getClockModel().getIntegralPointSize() << 8);

        c = ImageCodec.getInstance().encodePixel(m.getClockModel().getPoint369RGB());
        int point369 = c[0] & 0xF
                | ((!m.getClockModel().getPoint369Style() ? 1 : 0) << 4 | m.getClockModel().getPoint369Size() << 8);

        c = ImageCodec.getInstance().encodePixel(m.getClockModel().getHourPointRGB());
        int hourPoint = c[0] & 0xF
                | ((!m.getClockModel().getHourPointStyle() ? 1 : 0) << 4 | m.getClockModel().getHourPointSize() << 8);

        c = ImageCodec.getInstance().encodePixel(m.getClockModel().getMinutePointRGB());
        int minutePoint = c[0] & 0xF
                | ((!m.getClockModel().getMinutePointStyle() ? 1 : 0) << 4 | m.getClockModel().getMinutePointSize() << 8);

        c = ImageCodec.getInstance().encodePixel(m.getClockModel().getSecondPointRGB());
        boolean showMinutePoint = m.getClockModel().getShowMinutePoint();

        boolean textSelect = m.getClockModel().getTextSelect();
        boolean hasText = textSelect && !StringUtils.isEmpty(m.getClockModel().getTextValue());

        int bitmapFlags = c[0] & 0x3;
        if (showMinutePoint) {
            bitmapFlags |= 4;
        }
        if (hasText) {
            bitmapFlags |= 8;
        }

        // Bit 4 is set when the equation is not selected; hour sits in bits 5-9 and minute from
        // bit 10. Example: not selected, hour 3, minute 15 gives 0x10 | 0x60 | 0x3C00 = 0x3C70.
        int header = (!m.getClockModel().getEquationSelect() ? 1 : 0) << 4
                | (m.getClockModel().getEquationMinute() << 10 | m.getClockModel().getEquationHour() << 5);

        int textCoords = 0;
        if (m.getClockModel().getTextSelect() && !StringUtils.isEmpty(m.getClockModel().getTextValue())) {
            // Y goes in the high byte and X in the low byte, each cut to 8 bits. After the shift
            // by 16, a Y of 128 or more makes word 2 negative.
            textCoords = (m.getClockModel().getFontCoordinateY() & 0xFF) << 8
                    | m.getClockModel().getFontCoordinateX() & 0xFF;
        }

        return new int[] { point369 << 16 | intPoint, hourPoint << 16 | minutePoint, textCoords << 16 | header | bitmapFlags };
    }

    /**
     * Loads each enabled point's PNG as a frame numbered globalOffset + j, holds them in one page
     * starting at globalOffset, and writes each frame to its .cah for the cached path next time.
     * With no enabled points it still returns one empty page, so callers always get a one-element
     * array.
     */
    private BitmapPage[] buildLayers(String baseDir, ClockFaceView m, EffectBlock aq, int partitionIndex, int globalOffset) {
        LinkedList<Integer> enabledPoints = listEnabledPoints(m);
        BitmapPage[] pages = null;

        if (enabledPoints.size() > 0) {
            BitmapPage frames = new BitmapPage();
            pages = new BitmapPage[1];
            pages[0] = frames;
            frames.index = globalOffset;
            frames.count = enabledPoints.size();

            for (int j = 0; j < enabledPoints.size(); ++j) {
                notifyListener();
                int pointType = enabledPoints.get(j);
                String pngPath = baseDir + java.io.File.separator + "Bitmap" + java.io.File.separator + pointType + ".png";

                EffectFrame frame = loadBitmapFile(pngPath, partitionIndex, globalOffset + j);
                frames.bitmaps.add(frame);

                // The text frame takes the font coordinates. Point frames keep the position
                // loadBitmapFile gave them.
                if (pointType == 6) {
                    frame.x = m.getClockModel().getFontCoordinateX();
                    frame.y = m.getClockModel().getFontCoordinateY();
                }

                String cahPath = baseDir + java.io.File.separator + "Bitmap" + java.io.File.separator + pointType + ".cah";
                // If this write does not leave the file, hasCachedBitmaps returns false next time
                // and the layers are rebuilt from PNG.
                frame.save(cahPath);
            }
        } else {
            BitmapPage frames = new BitmapPage();
            pages = new BitmapPage[1];
            pages[0] = frames;
            frames.index = globalOffset;
            frames.count = 0;
        }
        return pages;
    }

    /**
     * Same page shape as buildLayers, but each frame is read from its .cah. Unlike buildLayers, no
     * coordinates are set here.
     */
    private BitmapPage[] buildCachedLayers(String baseDir, ClockFaceView m, EffectBlock aq, int partitionIndex, int globalOffset) {
        LinkedList<Integer> enabledPoints = listEnabledPoints(m);
        BitmapPage[] pages = null;

        if (enabledPoints.size() > 0) {
            BitmapPage frames = new BitmapPage();
            pages = new BitmapPage[1];
            pages[0] = frames;
            frames.index = globalOffset;
            frames.count = enabledPoints.size();

            for (int j = 0; j < enabledPoints.size(); ++j) {
                notifyListener();
                int pointType = enabledPoints.get(j);
                String cahPath = baseDir + java.io.File.separator + "Bitmap" + java.io.File.separator + pointType + ".cah";

                EffectFrame frame = new EffectFrame();
                frame.load(cahPath);
                frames.bitmaps.add(frame);
            }
        } else {
            BitmapPage frames = new BitmapPage();
            pages = new BitmapPage[1];
            pages[0] = frames;
            frames.index = globalOffset;
            frames.count = 0;
        }
        return pages;
    }

    /**
     * Writes the superclass id bytes, then the word count and words, the font colour, the text
     * length and bytes, the font header length and header, and the five point colours. Returns
     * null if anything fails before the stream exists, such as a renderer that is not a
     * ClockFaceView. A later failure returns the bytes written so far.
     */
    @Override
    protected byte[] buildIdBytes(PartitionRenderer renderer) {
        ByteArrayOutputStream out = null;
        try {
            ClockFaceView m = (ClockFaceView)renderer;
            byte[] pd_id = super.buildIdBytes(renderer);
            int flags = PartitionData.colorBits(renderer);

            int[] packed = packSettings(m, flags);
            byte[] textClip = { 23, 83, -84, 78 };
            byte[] fontHeader = buildFontHeader(m);

            if (m.getClockModel().getTextSelect()) {
                String textValue = m.getClockModel().getTextValue();
                if (!StringUtils.isEmpty(textValue)) {
                    // Selected non-empty text replaces the fixed textClip with its UTF-16LE bytes,
                    // which have no byte-order mark.
                    textClip = textValue.getBytes("UnicodeLittleUnmarked");
                }
            }

            // Only an initial capacity; the stream grows as needed.
            int c_len = (packed.length * 4 + 4 + textClip.length + 8 + fontHeader.length + 4 + pd_id.length + 20);
            out = new ByteArrayOutputStream(c_len);
            out.write(pd_id);
            out.write(ByteUtil.intToBytes(packed.length));

            for (int j = 0; j < packed.length; ++j) {
                out.write(ByteUtil.intToBytes(packed[j]));
            }

            out.write(ByteUtil.intToBytes(m.getClockModel().getFontColorRGB()));

            out.write(ByteUtil.intToBytes(textClip.length));
            for (int j = 0; j < textClip.length; ++j) {
                out.write(textClip[j]);
            }

            out.write(ByteUtil.intToBytes(fontHeader.length));
            out.write(fontHeader);

            out.write(ByteUtil.intToBytes(m.getClockModel().getIntegralPointRGB()));
            out.write(ByteUtil.intToBytes(m.getClockModel().getPoint369RGB()));
            out.write(ByteUtil.intToBytes(m.getClockModel().getHourPointRGB()));
            out.write(ByteUtil.intToBytes(m.getClockModel().getMinutePointRGB()));
            out.write(ByteUtil.intToBytes(m.getClockModel().getSecondPointRGB()));
        } catch (Exception t) {
            // ignore
        }

        byte[] data = null;
        if (out != null) {
            try {
                data = out.toByteArray();
                out.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return data;
    }

    /**
     * Restores the model from fields set by getDataFlag. When the stored page holds one frame per
     * enabled point, it writes each frame as <type>.png and <type>.cah so applyLayout later finds
     * them. listEnabledPoints runs only after text and point settings are restored, so the frame
     * order matches the restored model. Returns 0; any failure, such as a null frame or a failed
     * save, leaves as the original Throwable.
     */
    public int unpackSettings(ClockFaceView m) {
        try {
            int v1 = 0;
            int v2 = 0;
            int v3 = 0;
            int v4 = 0;
            int v5 = 0;

            v1 = this.pointSettings[0] & 0xFFFF;
            v2 = v1 >> 8 & 0xFF;

            // Style becomes false only when bits 4-7 equal 1, matching packSettings. Example:
            // half-word 0x0513 gives style false, size 5.
            m.getClockModel().setIntegralPointStyle(true);
            v3 = v1 >> 4 & 0xF;
            if (v3 == 1) {
                m.getClockModel().setIntegralPointStyle(false);
            }
            m.getClockModel().setIntegralPointSize((byte)v2);

            // Word 0's high half is point369; word 1 holds hour high and minute low.
            v1 = this.pointSettings[0] >> 16 & 0xFFFF;
            v2 = v1 >> 8 & 0xFF;

            m.getClockModel().setPoint369Style(true);
            v3 = v1 >> 4 & 0xF;
            if (v3 == 1) {
                m.getClockModel().setPoint369Style(false);
            }
            m.getClockModel().setPoint369Size((byte)v2);

            v1 = this.pointSettings[1] >> 16 & 0xFFFF;
            v2 = v1 >> 8 & 0xFF;

            m.getClockModel().setHourPointStyle(true);
            v3 = v1 >> 4 & 0xF;
            if (v3 == 1) {
                m.getClockModel().setHourPointStyle(false);
            }
            m.getClockModel().setHourPointSize((byte)v2);

            v1 = this.pointSettings[1] & 0xFFFF;
            v2 = v1 >> 8 & 0xFF;

            m.getClockModel().setMinutePointStyle(true);
            v3 = v1 >> 4 & 0xF;
            if (v3 == 1) {
                m.getClockModel().setMinutePointStyle(false);
            }
            m.getClockModel().setMinutePointSize((byte)v2);

            // v3 is bits 4-15 of word 2, the equation bits; v5 is its top half, the text
            // coordinates.
            v1 = this.pointSettings[2];
            v2 = v1 >> 4;
            v3 = v2 & 0xFFF;
            v4 = v1 >> 16;
            v5 = v4 & 0xFFFF;

            // Defaults first, so flags clear in the word do not leave earlier model values in
            // place.
            m.getClockModel().setShowMinutePoint(false);
            m.getClockModel().setTextSelect(false);
            m.getClockModel().setFontCoordinateX(0);
            m.getClockModel().setFontCoordinateY(0);
            m.getClockModel().setEquationSelect(true);
            m.getClockModel().setEquationHour((byte)0);
            m.getClockModel().setEquationMinute((byte)0);

            if ((v1 & 0x4) == 4) {
                m.getClockModel().setShowMinutePoint(true);
            }
            if ((v1 & 0x8) == 8) {
                m.getClockModel().setTextSelect(true);
                m.getClockModel().setFontCoordinateX(v5 & 0xFF);
                m.getClockModel().setFontCoordinateY(v5 >> 8 & 0xFF);
            }
            // Both branches read hour from bits 5-9 and minute from bits 10-14. Example: 0x3C70
            // gives not selected, hour 3, minute 15.
            if ((v2 & 1) == 1) {
                m.getClockModel().setEquationSelect(false);
                m.getClockModel().setEquationHour((byte)(v3 >> 1 & 0x1F));
                m.getClockModel().setEquationMinute((byte)(v3 >> 6 & 0x1F));
            } else {
                m.getClockModel().setEquationSelect(true);
                m.getClockModel().setEquationHour((byte)(v3 >> 1 & 0x1F));
                m.getClockModel().setEquationMinute((byte)(v3 >> 6 & 0x1F));
            }

            m.getClockModel().setTextValue(this.textValue);
            m.getClockModel().setFontSize(this.fontSize);
            m.getClockModel().setFontBold(false);
            m.getClockModel().setFontItalic(false);
            m.getClockModel().setFontUnderline(false);

            if ((this.fontStyle & 1) == 1) {
                m.getClockModel().setFontBold(true);
            }
            if ((this.fontStyle & 2) == 2) {
                m.getClockModel().setFontItalic(true);
            }
            if ((this.fontStyle & 4) == 4) {
                m.getClockModel().setFontUnderline(true);
            }

            m.getClockModel().setFontColorRGB(this.fontColorRGB);
            m.getClockModel().setIntegralPointRGB(this.integralPointRGB);
            m.getClockModel().setPoint369RGB(this.point369RGB);
            m.getClockModel().setHourPointRGB(this.hourPointRGB);
            m.getClockModel().setMinutePointRGB(this.minutePointRGB);
            m.getClockModel().setSecondPointRGB(this.secondPointRGB);

            String dir = m.getPartitionDir();
            String bmpDir = dir + java.io.File.separator + "Bitmap";
            java.io.File dirFile = new java.io.File(bmpDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            LinkedList enabledPoints = this.listEnabledPoints(m);

            // Nothing is written unless a page exists and its frame count equals the number of
            // enabled points.
            if (layout.getPageList().size() > 0 && enabledPoints.size() > 0) {
                notifyListener();
                BitmapPage frames = layout.getPageList().get(0);
                if (enabledPoints.size() == frames.bitmaps.size()) {
                    int idx = 0;
                    Iterator it = enabledPoints.iterator();

                    while (it.hasNext()) {
                        Integer pointType = (Integer)it.next();
                        String fileName = dir + java.io.File.separator + "Bitmap" + java.io.File.separator + pointType + ".png";
                        String cacFile = dir + java.io.File.separator + "Bitmap" + java.io.File.separator + pointType + ".cah";
                        EffectFrame frame = frames.bitmaps.get(idx);
                        ++idx;

                        if (frame == null) {
                            throw new RenderAbortException();
                        }

                        // A frame with no bitmap writes no PNG but is still saved as .cah.
                        Bitmap bmp = frame.toBitmap();
                        if (bmp != null) {
                            boolean saved = BitmapUtils.saveAsPng(bmp, fileName);
                            if (!saved) {
                                throw new RenderAbortException();
                            }
                        }

                        boolean saved = frame.save(cacFile);
                        if (!saved) {
                            throw new RenderAbortException();
                        }
                    }
                }
            }

            m.getClockModel().setMirrorFlag(false);
            if ((layout.mask & 1) == 1) {
                m.getClockModel().setMirrorFlag(true);
            }

            notifyListener();
            return 0;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public int exceedsBounds(PartitionRenderer renderer) {
        return 0;
    }

    /**
     * Parses this partition's fields from imageData after the part the superclass reads and
     * returns the offset reached. It reads the word count and words, font colour, text length and
     * UTF-16LE text, header length and a 38-byte font block, then five colours if bytes remain.
     * Those colours are not counted in the offset. Returns 0 without data; a failed read keeps the
     * fields read so far.
     */
    @Override
    public int getDataFlag() {
        int pos = 0;
        if (this.imageData != null && this.dataLength != 0) {
            DataReader in = null;
            ByteArrayInputStream buf = null;
            try {
                pos = super.getDataFlag();
                buf = new ByteArrayInputStream(this.imageData, pos, this.dataLength - pos);
                in = new DataReader(buf);

                int j_size = in.readInt();

                pos += 4;
                // The words are read only if the count is positive and fits: with pos 8, count 3
                // and dataLength 40, 8 + 12 = 20 fits.
                if (j_size > 0 && pos + j_size * 4 <= this.dataLength) {
                    this.pointSettings = new int[j_size];
                    for (int j = 0; j < j_size; ++j) {
                        this.pointSettings[j] = in.readInt();
                        pos += 4;
                    }
                }

                this.fontColorRGB = in.readInt();
                pos += 4;

                j_size = in.readInt();
                pos += 4;
                if (j_size > 0) {
                    byte[] buf_b = new byte[j_size];
                    in.read(buf_b, 0, j_size);
                    this.textValue = new String(buf_b, "UnicodeLittleUnmarked");
                    pos += j_size;
                }
                j_size = in.readInt();
                pos += 4;
                // Any positive length is taken as the fixed 38-byte block buildFontHeader writes.
                if (j_size > 0) {
                    byte[] buf_b = new byte[32];
                    in.read(buf_b, 0, 32);
                    this.fontName = new String(buf_b, "UnicodeLittleUnmarked");
                    this.fontSize = in.readUnsignedByte();
                    this.fontStyle = in.readUnsignedByte();
                    in.readInt();
                    // 32-byte font name, size, style and a trailing int
                    pos += 38;
                }

                // the point colours are not counted in the returned position
                if (pos < this.dataLength) {
                    this.integralPointRGB = in.readInt();
                    this.point369RGB = in.readInt();
                    this.hourPointRGB = in.readInt();
                    this.minutePointRGB = in.readInt();
                    this.secondPointRGB = in.readInt();
                }

                // A stored zero colour becomes 0xFFFF0000, the constructor default.
                if (this.integralPointRGB == 0) {
                    this.integralPointRGB = 0xFFFF0000;
                }
                if (this.point369RGB == 0) {
                    this.point369RGB = 0xFFFF0000;
                }
                if (this.hourPointRGB == 0) {
                    this.hourPointRGB = 0xFFFF0000;
                }
                if (this.minutePointRGB == 0) {
                    this.minutePointRGB = 0xFFFF0000;
                }
                if (this.secondPointRGB == 0) {
                    this.secondPointRGB = 0xFFFF0000;
                }
            } catch (Exception e) {
                // ignore
            }

            // Each stream is closed in its own try, so a failure on one still closes the other.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // ignore
            }

            try {
                if (buf != null) {
                    buf.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return pos;
    }

    /**
     * Throws any Throwable without a throws clause by casting to an inferred type parameter. The
     * return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
