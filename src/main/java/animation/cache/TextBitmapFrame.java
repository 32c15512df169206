/*
 * Moves a text partition between its stored record bytes, a TextDrawable's text model and an
 * EffectBlock of cached frame pages. getDataFlag parses the record in imageData into the text
 * fields, and buildIdBytes writes the same fields back in the same order. applyTextParams pushes
 * the fields and the layout's effect settings into the text model. applyLayout fills an
 * EffectBlock with effect settings and one page per image, loaded from .cah cache files when all
 * exist and otherwise rebuilt from .png files. Effect codes move between table indexes and
 * EffectSettings as (effectType << 16) | effectIndex.
 */
package animation.cache;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display.TextDrawable;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 文本帧
 *
 */
public class TextBitmapFrame extends PartitionData {
    /**
     * 0 means unset; applyTextParams replaces it with 16 before passing it on.
     */
    int fontSize;
    String text;
    /**
     * Comes from the length-prefixed ASCII string at the record's start and is trimmed;
     * applyTextParams runs it through convertToRtf only when it is longer than 10 characters.
     */
    String rawText;
    /**
     * Gates the optional fields. Above 0 enables colors, style bits, line interval and font id; 2
     * or more adds stroke; 3 or more adds the color effect. It stays 0 when the record ends right
     * after the text.
     */
    int styleVersion;
    int fontColor;
    int partitionColor;
    /**
     * Packed bits: bit 0 bold, bit 1 italic, bit 2 underline, bits 8 to 15 the X position, bits 16
     * to 23 the Y position. For example, 0x020105 means bold and underlined, with X 1 and Y 2.
     */
    int fontStyleFlags;
    int lineInterval;
    String fontId;
    int strokeFlag;
    int strokeWidth;
    int strokeColor;
    int colorEffectFlag;
    String colorEffectContent;

    public TextBitmapFrame() {
        this.fontSize = 0;
        this.text = "";
        this.rawText = "";
        this.styleVersion = 0;
        // -65536 is 0xFFFF0000, opaque red as an ARGB int; it stays unless the record carries a
        // font color.
        this.fontColor = -65536;
        this.partitionColor = Color.BLACK;
        this.fontStyleFlags = 0;
        this.lineInterval = 0;
        this.fontId = "";
        this.strokeFlag = 0;
        this.strokeWidth = 0;
        this.strokeColor = Color.BLACK;
        this.colorEffectFlag = 0;
        this.colorEffectContent = "";
    }

    /**
     * Copies the layout's effect settings into the text model. Each side's code, such as 0x20007
     * for type 2 and index 7, is looked up in its own table, and the model index is set only when
     * the lookup does not return -1. Speeds pass through a byte cast, so 200 becomes -56.
     */
    private void applyEffects(TextDrawable drawable) {
        final EffectBlock.EffectSettings inSettings = this.layout.inSettings;
        final int inType = inSettings.effectType << 16;
        final int setEffect = inType | inSettings.effectIndex;
        final int writeIndex = findCodeIndex(setEffect);
        if (writeIndex != -1) {
            drawable.getTextModel().setInEffectsIndex((byte)writeIndex);
        }
        drawable.getTextModel().setInSpeedValue((byte)this.layout.inSettings.speedValue);
        drawable.getTextModel().setInStopValue(this.layout.inSettings.stopValue);
        drawable.getTextModel().setOutFlag(this.layout.hasOutEffect);
        final EffectBlock.EffectSettings outSettings = this.layout.outSettings;
        final int outType = outSettings.effectType << 16;
        final int setEffect2 = outType | outSettings.effectIndex;
        final int altWriteIndex = findAltCodeIndex(setEffect2);
        if (altWriteIndex != -1) {
            drawable.getTextModel().setOutEffectsIndex((byte)altWriteIndex);
        }
        drawable.getTextModel().setOutSpeedValue((byte)this.layout.outSettings.speedValue);
    }

    /**
     * Builds count pages with one frame each, numbered from index upward, so index 10 and count 3
     * give pages 10 to 12 from files 0 to 2. Frame i is loaded from Bitmap/i.png, scaled to the
     * drawable's inner width and height units, and saved at once as Bitmap/i.cah, the file
     * loadCahBitmaps reads back. notifyListener runs once per page, before that page's image is
     * loaded.
     */
    private BitmapPage[] loadPngBitmaps(final String partitionDir, final TextDrawable textDrawable, final EffectBlock effectBlock, final int count, final int loadOption, final int index) {
        final BitmapPage[] pages = new BitmapPage[count];
        final int innerWidthUnits = textDrawable.getInnerWidthUnits((byte)0, 1);
        final int innerHeightUnits = textDrawable.getInnerHeightUnits((byte)0, 1);
        textDrawable.getTextModel().getLastBmpLength();
        for (int i = 0; i < count; ++i) {
            this.notifyListener();
            final BitmapPage page = new BitmapPage();
            pages[i] = page;
            page.index = index + i;
            page.count = 1;
            final EffectFrame loadScaledBitmap = this.loadScaledBitmap(partitionDir + File.separator + "Bitmap" + File.separator + i + ".png", innerWidthUnits, innerHeightUnits, loadOption, index + i);
            page.bitmaps.add(loadScaledBitmap);
            loadScaledBitmap.save(partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah");
        }
        return pages;
    }

    /**
     * Same page numbering as loadPngBitmaps, but each frame is loaded unscaled from Bitmap/i.cah
     * into a new EffectFrame. The array is attached to effectBlock before the loop, so the block
     * already holds the partly filled array if a load throws.
     */
    private BitmapPage[] loadCahBitmaps(final String partitionDir, final TextDrawable textDrawable, final EffectBlock effectBlock, final int count, final int loadOption, final int index) {
        final BitmapPage[] pages = new BitmapPage[count];
        effectBlock.pages = pages;
        for (int i = 0; i < count; ++i) {
            this.notifyListener();
            final BitmapPage page = new BitmapPage();
            pages[i] = page;
            page.index = index + i;
            page.count = 1;
            final String cahPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah";
            final EffectFrame bitmap = new EffectFrame();
            bitmap.load(cahPath);
            page.bitmaps.add(bitmap);
        }
        return pages;
    }

    /**
     * Reverse of applyEffects. It maps the model's effect indexes through codesPrimary and
     * codesSecondary and splits each code into effectType (code >> 16) and effectIndex (code &
     * 0xFF), so 0x20007 gives type 2 and index 7. Any exception, such as an index outside a table,
     * is printed and yields false, with the block partly set.
     */
    private boolean readEffects(final TextDrawable textDrawable, final EffectBlock effectBlock) {
        boolean success = false;
        try {
            final int inCode = PartitionData.codesPrimary[textDrawable.getTextModel().getInEffectsIndex()];
            final EffectBlock.EffectSettings inSettings = effectBlock.inSettings;
            inSettings.effectType = inCode >> 16;
            inSettings.effectIndex = (inCode & 0xFF);
            // Each filled side gets reserved 1 and repeat and step values of 1, except type 5,
            // which repeats 8 by 8.
            inSettings.reserved = 1;
            inSettings.speedValue = textDrawable.getTextModel().getInSpeedValue();
            effectBlock.inSettings.stopValue = textDrawable.getTextModel().getInStopValue();
            final EffectBlock.EffectSettings inParams = effectBlock.inSettings;
            inParams.colRepeat = 1;
            inParams.rowRepeat = 1;
            inParams.stepX = 1;
            inParams.stepY = 1;
            if (inParams.effectType == 5) {
                inParams.colRepeat = 8;
                inParams.rowRepeat = 8;
            }
            // Without the out flag, hasOutEffect and outSettings keep whatever values they had
            // before.
            if (textDrawable.getTextModel().getOutFlag()) {
                effectBlock.hasOutEffect = true;
                final int outCode = PartitionData.codesSecondary[textDrawable.getTextModel().getOutEffectsIndex()];
                final EffectBlock.EffectSettings outSettings = effectBlock.outSettings;
                outSettings.effectType = outCode >> 16;
                outSettings.effectIndex = (outCode & 0xFF);
                outSettings.reserved = 1;
                outSettings.speedValue = textDrawable.getTextModel().getOutSpeedValue();
                effectBlock.outSettings.stopValue = effectBlock.inSettings.stopValue;
                final EffectBlock.EffectSettings outParams = effectBlock.outSettings;
                outParams.colRepeat = 1;
                outParams.rowRepeat = 1;
                outParams.stepX = 1;
                outParams.stepY = 1;
                if (outParams.effectType == 5) {
                    outParams.colRepeat = 8;
                    outParams.rowRepeat = 8;
                }
            }
            success = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Pushes values into the text model in this order: effects, the parent's saved bitmaps, text,
     * font size and image count, then the fields gated by styleVersion. It always returns 0.
     */
    public int applyTextParams(final TextDrawable textDrawable) {
        this.applyEffects(textDrawable);
        super.saveBitmaps(textDrawable);
        // A raw text longer than 10 characters replaces text only if its conversion is non-empty;
        // if the conversion is empty, the model's text is not set at all. The single space that
        // buildIdBytes writes trims to empty and takes the else branch.
        if (this.rawText != null && this.rawText.length() > 10) {
            final String converted = this.convertToRtf(this.rawText);
            if (converted != null && converted.length() > 0) {
                this.text = converted;
                textDrawable.getTextModel().setText(this.text);
            }
        }
        else {
            textDrawable.getTextModel().setText(this.text);
        }
        if (this.fontSize == 0) {
            this.fontSize = 16;
        }
        textDrawable.getTextModel().setFontSize(this.fontSize);
        // The image count is the number of non-null pages in the layout, not the number of frames.
        textDrawable.getTextModel().setImageNum(this.layout.getPageList().size());
        if (this.styleVersion > 0) {
            textDrawable.getTextModel().setPartitionColorRGB(this.partitionColor);
            textDrawable.getTextModel().setFontColorRGB(this.fontColor);
            // Style bits can only switch bold, italic and underline on; a clear bit leaves the
            // model's earlier value in place.
            if ((this.fontStyleFlags & 0x1) == 0x1) {
                textDrawable.getTextModel().setFontBold(true);
            }
            if ((this.fontStyleFlags & 0x2) == 0x2) {
                textDrawable.getTextModel().setFontItalic(true);
            }
            if ((this.fontStyleFlags & 0x4) == 0x4) {
                textDrawable.getTextModel().setFontUnderline(true);
            }
            textDrawable.getTextModel().setLineInterval(this.lineInterval);
            textDrawable.getTextModel().setFontPositionX((byte)(this.fontStyleFlags >> 8 & 0xFF));
            textDrawable.getTextModel().setFontPositionY((byte)(this.fontStyleFlags >> 16 & 0xFF));
            if (this.fontId != null && this.fontId.length() > 0) {
                textDrawable.getTextModel().setFontID(this.fontId);
            }
        }
        if (this.styleVersion >= 2) {
            // Reset first so that only a strokeFlag of exactly 1 turns stroke on; the width keeps
            // only its low 8 bits.
            textDrawable.getTextModel().setStrokeFlag(false);
            if (this.strokeFlag == 1) {
                textDrawable.getTextModel().setStrokeFlag(true);
            }
            textDrawable.getTextModel().setStrokeValue((byte)(this.strokeWidth & 0xFF));
            textDrawable.getTextModel().setStrokeColorRGB(this.strokeColor);
        }
        textDrawable.getTextModel().setColorEffectStatic(false);
        if (this.styleVersion >= 3 && this.colorEffectFlag == 1) {
            textDrawable.getTextModel().setColorEffectStatic(true);
            textDrawable.getTextModel().setColorEffectContent(this.colorEffectContent);
        }
        this.notifyListener();
        return 0;
    }

    /**
     * If the partition is not flagged for re-creation and hasAllBitmaps finds imageNum cached
     * files, this reads the effects and loads the .cah files. Otherwise it deletes every .cah in
     * Bitmap, reads the effects and rebuilds the pages from .png files. Both paths return true.
     * RenderAbortException and AbortException are rethrown unchanged, and any other exception
     * returns false.
     */
    @Override
    protected boolean applyLayout(final PartitionRenderer partitionRenderer, final EffectBlock effectBlock, final int loadOption, final int layoutParam, final int index) {
        final String partitionDir = partitionRenderer.getPartitionDir();
        // 仅在开始重新生成位图后，中止时才需要清理残留的 .cah 缓存
        boolean recreating = false;
        try {
            final TextDrawable textDrawable = (TextDrawable)partitionRenderer;
            final int imageNum = textDrawable.getTextModel().getImageNum();
            if (!partitionRenderer.getPartitionModel().getReCreate() && this.hasAllBitmaps(partitionDir, imageNum)) {
                this.readEffects(textDrawable, effectBlock);
                effectBlock.pages = this.loadCahBitmaps(partitionDir, textDrawable, effectBlock, imageNum, loadOption, index);
                return true;
            }
            recreating = true;
            // Deleting first means no .cah from an earlier build sits beside the new ones; for
            // example, 3.cah to 5.cah would otherwise remain when the image count drops from 6 to
            // 3.
            FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
            this.readEffects(textDrawable, effectBlock);
            effectBlock.pages = this.loadPngBitmaps(partitionDir, textDrawable, effectBlock, imageNum, loadOption, index);
            return true;
        }
        catch (Exception ex) {
            if (ex instanceof RenderAbortException || ex instanceof AbortException) {
                if (recreating) {
                    FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
                }
                throw sneakyThrow(ex);
            }
            return false;
        }
    }

    /**
     * Appends the text record to the parent's bytes in the order getDataFlag parses it. First come
     * a length-prefixed raw text that is always one ASCII space, five zero ints, the byte 1, text
     * length, font size and the text. Then come styleVersion 3, the two colors, style flags, line
     * interval, a length-prefixed font id, three stroke ints and the color effect pair. Returns
     * null if the stream was never created; a later failure leaves the bytes written so far.
     */
    @Override
    protected byte[] buildIdBytes(final PartitionRenderer partitionRenderer) {
        final byte[] buildIdBytes = super.buildIdBytes(partitionRenderer);
        final TextDrawable textDrawable = (TextDrawable)partitionRenderer;
        byte[] byteArray = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            final byte[] rawTextBytes = " ".getBytes("US-ASCII");
            // UnicodeLittleUnmarked is Java's UTF-16LE without a byte order mark, so the text "Hi"
            // gives 4 bytes.
            final byte[] textBytes = textDrawable.getTextModel().getText().getBytes("UnicodeLittleUnmarked");
            final int fontSize = textDrawable.getTextModel().getFontSize();
            final byte[] fontIdBytes = textDrawable.getTextModel().getFontID().getBytes("UnicodeLittleUnmarked");
            // This is only an initial capacity: 4 + raw + 29 fixed (five ints, one byte, two ints)
            // + text + font id + 24 (six ints) + 12 (three stroke ints). The stream grows past it
            // for the color effect ints.
            byteArrayOutputStream = new ByteArrayOutputStream(buildIdBytes.length + 4 + rawTextBytes.length + 29 + textBytes.length + (fontIdBytes.length + 24) + 12);
            byteArrayOutputStream.write(buildIdBytes);
            byteArrayOutputStream.write(ByteUtil.intToBytes(rawTextBytes.length));
            byteArrayOutputStream.write(rawTextBytes);
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(ByteUtil.intToBytes(textBytes.length));
            byteArrayOutputStream.write(ByteUtil.intToBytes(fontSize));
            byteArrayOutputStream.write(textBytes);
            int fontInfo = textDrawable.getTextModel().getFontBold() ? 1 : 0;
            if (textDrawable.getTextModel().getFontItalic()) {
                fontInfo |= 0x2;
            }
            if (textDrawable.getTextModel().getFontUnderline()) {
                fontInfo |= 0x4;
            }
            // Packs the same layout as fontStyleFlags: bold and italic with X 1 and Y 2 give 0x1 |
            // 0x2 | 0x100 | 0x20000 = 0x20103.
            final int fontFlags = fontInfo | ((textDrawable.getTextModel().getFontPositionX() & 0xFF) << 8 | textDrawable.getTextModel().getFontPositionY() << 16);
            // Writing 3 makes getDataFlag read both the stroke and the color effect sections.
            byteArrayOutputStream.write(ByteUtil.intToBytes(3));
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getFontColorRGB()));
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getPartitionColorRGB()));
            byteArrayOutputStream.write(ByteUtil.intToBytes(fontFlags));
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getLineInterval()));
            byteArrayOutputStream.write(ByteUtil.intToBytes(fontIdBytes.length));
            byteArrayOutputStream.write(fontIdBytes);
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getStrokeFlag() ? 1 : 0));
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getStrokeValue()));
            byteArrayOutputStream.write(ByteUtil.intToBytes(textDrawable.getTextModel().getStrokeColorRGB()));
            // With the effect on, flag 1 is followed by the UTF-16LE content length and bytes,
            // with a length of 0 when the content is empty; otherwise the flag and the length are
            // both 0.
            if (textDrawable.getTextModel().getColorEffectStatic()) {
                byteArrayOutputStream.write(ByteUtil.intToBytes(1));
                int length = 0;
                byte[] effectBytes = null;
                if (!StringUtils.isEmpty(textDrawable.getTextModel().getColorEffectContent())) {
                    effectBytes = textDrawable.getTextModel().getColorEffectContent().getBytes("UnicodeLittleUnmarked");
                    if (effectBytes != null && effectBytes.length > 0) {
                        length = effectBytes.length;
                    }
                }
                byteArrayOutputStream.write(ByteUtil.intToBytes(length));
                if (length > 0) {
                    byteArrayOutputStream.write(effectBytes);
                }
            }
            else {
                byteArrayOutputStream.write(ByteUtil.intToBytes(0));
                byteArrayOutputStream.write(ByteUtil.intToBytes(0));
            }
        }
        catch (Exception ex) {}
        if (byteArrayOutputStream != null) {
            try {
                byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
            catch (Exception ex) {}
        }
        return byteArray;
    }

    /**
     * Parses imageData up to dataLength and returns the number of bytes accounted for, or 0 when
     * there is no data. After 8 skipped bytes come a length-prefixed ASCII raw text, 29 bytes
     * (five ignored ints, one ignored byte, text length, font size) and the text. Each later field
     * is read only while the running count stays below dataLength. With raw length 1 and text
     * length 10, the count reaches 8 + 4 + 1 + 29 + 10 = 52, so a dataLength of 52 leaves
     * styleVersion unread.
     */
    @Override
    public int getDataFlag() {
        if (this.imageData != null && this.dataLength != 0) {
            int dataLength = 0;
            ByteArrayInputStream byteArrayInputStream = null;
            DataReader dataReader = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(this.imageData, 0, this.dataLength);
                dataReader = null;
                try {
                    dataReader = new DataReader(byteArrayInputStream);
                    dataReader.read(new byte[8], 0, 8);
                    dataLength = 8;
                    // Any exception stops parsing; the count reached so far is still returned, and
                    // fields already set keep their values.
                    try {
                        final int rawTextLength = dataReader.readInt();
                        dataLength = 12;
                        String rawString;
                        if (rawTextLength > 0) {
                            final byte[] rawTextBytes = new byte[rawTextLength];
                            dataReader.read(rawTextBytes, 0, rawTextLength);
                            dataLength += rawTextLength;
                            rawString = new String(rawTextBytes, "US-ASCII");
                        }
                        else {
                            rawString = "";
                        }
                        this.rawText = rawString.trim();
                        dataReader.readInt();
                        dataReader.readInt();
                        dataReader.readInt();
                        dataReader.readInt();
                        dataReader.readInt();
                        dataReader.readUnsignedByte();
                        final int textLength = dataReader.readInt();
                        this.fontSize = dataReader.readInt();
                        dataLength += 29;
                        if (textLength > 0) {
                            final byte[] textBytes = new byte[textLength];
                            dataReader.read(textBytes, 0, textLength);
                            dataLength += textLength;
                            this.text = new String(textBytes, "UnicodeLittleUnmarked");
                        }
                        if (dataLength < this.dataLength) {
                            this.styleVersion = dataReader.readInt();
                            dataLength += 4;
                        }
                        if (dataLength < this.dataLength) {
                            this.fontColor = dataReader.readInt();
                            dataLength += 4;
                        }
                        if (dataLength < this.dataLength) {
                            this.partitionColor = dataReader.readInt();
                            dataLength += 4;
                        }
                        if (dataLength < this.dataLength) {
                            this.fontStyleFlags = dataReader.readInt();
                            dataLength += 4;
                        }
                        if (dataLength < this.dataLength) {
                            this.lineInterval = dataReader.readInt();
                            dataLength += 4;
                        }
                        if (dataLength < this.dataLength) {
                            final int fontIdLength = dataReader.readInt();
                            dataLength += 4;
                            // The font id bytes are read only when the length is positive and fits
                            // within what remains of dataLength.
                            if (fontIdLength > 0 && dataLength + fontIdLength <= this.dataLength) {
                                final byte[] fontIdBytes = new byte[fontIdLength];
                                dataReader.read(fontIdBytes, 0, fontIdLength);
                                this.fontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
                                dataLength += fontIdLength;
                            }
                        }
                        // Stroke fields exist only from styleVersion 2; an older record goes
                        // straight to the color effect check.
                        if (this.styleVersion >= 2 && dataLength < this.dataLength) {
                            if (dataLength < this.dataLength) {
                                this.strokeFlag = dataReader.readInt();
                                dataLength += 4;
                            }
                            if (dataLength < this.dataLength) {
                                this.strokeWidth = dataReader.readInt();
                                dataLength += 4;
                            }
                            if (dataLength < this.dataLength) {
                                this.strokeColor = dataReader.readInt();
                                dataLength += 4;
                            }
                        }
                        // Reset on each parse so a record without a color effect does not keep one
                        // from an earlier parse.
                        this.colorEffectFlag = 0;
                        this.colorEffectContent = "";
                        if (this.styleVersion >= 3) {
                            // Room is checked before each step: 4 bytes for the flag, 4 more for
                            // the length, then the content. An empty content string sets the flag
                            // back to 0.
                            final int afterFlag = dataLength + 4;
                            if (afterFlag <= this.dataLength) {
                                this.colorEffectFlag = dataReader.readInt();
                                dataLength = afterFlag;
                                if (this.colorEffectFlag == 1 && dataLength + 4 <= this.dataLength) {
                                    final int contentLength = dataReader.readInt();
                                    dataLength += 4;
                                    if (dataLength + contentLength <= this.dataLength) {
                                        final byte[] contentBytes = new byte[contentLength];
                                        dataReader.read(contentBytes, 0, contentLength);
                                        this.colorEffectContent = new String(contentBytes, "UnicodeLittleUnmarked");
                                        if (StringUtils.isEmpty(this.colorEffectContent)) {
                                            this.colorEffectFlag = 0;
                                        }
                                        dataLength += contentLength;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
                catch (Exception ex) {}
            }
            catch (Exception ex) {}
            // Each close has its own try, so a failed close of one stream does not skip the other.
            if (dataReader != null) {
                try {
                    dataReader.close();
                }
                catch (Exception ex) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (Exception ex) {}
            }
            return dataLength;
        }
        return 0;
    }

    /**
     * 原样抛出异常，不要求声明受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
