/*
 * Carries a counter partition's settings between a CountModel and a binary record, and caches the
 * partition's rendered images as PNG and .cah frame files under its Bitmap directory. buildIdBytes
 * packs the model into seven header ints followed by five colour-and-font blocks, and getDataFlag
 * reads that record back into the fields in the same order. saveFrames then copies those fields
 * into the model and writes each page bitmap to disk, so the record must be parsed before it runs.
 * applyLayout fills an EffectBlock, reusing cached .cah frames when every one named by
 * listFrameIds exists and rebuilding them from PNGs otherwise.
 */
package animation.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.codec.ByteUtil;
import app.display.CountPartition;
import app.display.PartitionRenderer;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;


import com.fk189.fkshow.model.CountModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;

/**
 * Fields hold the decoded copy of the record and the CountModel holds the other copy; the apply
 * methods move values from fields to model, while the build methods and computeHeaderInts read
 * only from the model.
 */
public class EffectElement extends PartitionData {

    //region field
    //实例参数
    int[] params = null;
    boolean unitSelect = false;
    /**
     * unitSelect and textSelect are decoded from bits 13 and 15 of the fourth header int.
     */
    boolean textSelect = false;
    /**
     * Holds the raw header bit, which computeHeaderInts writes as the inverse of the model's
     * single-select flag; applyBaseToModel inverts it again, so the round trip keeps the model
     * value.
     */
    boolean singleSelect = false;
    //位置参数
    int textX = 0;
    /**
     * Coordinates come from header ints 5 (text) and 6 (content), x in the low 16 bits and y in
     * the high 16 bits, so each ranges 0-65535 after decoding.
     */
    int textY = 0;
    int contentX = 0;
    int contentY = 0;
    /**
     * Digit counts are stored in 4 bits (integer, 0-15) and 3 bits (decimal, 0-7) of the flag
     * word, so larger model values are cut by masking.
     */
    int integerLength = 0;
    int decimalLength = 0;
    //单位显示参数
    String unitText = "";
    int unitFontColor = Color.RED;
    String unitFontId = "";
    int unitFontSize = 0;
    /**
     * Style ints here and below use bit 1 for bold, 2 for italic and 4 for underline, the same
     * bits as the font block flag byte; e.g. 5 means bold and underline.
     */
    int unitFontStyle = 0;
    //文本显示参数
    String textValue = "";
    int textFontColor = Color.RED;
    String textFontId = "";
    int textFontSize = 0;
    int textFontStyle = 0;
    //内容字体显示参数
    int contentFontColor = Color.RED;
    String contentFontId = "";
    int contentFontSize = 0;
    int contentFontStyle = 0;
    //模式参数
    private float minValue = 0f;
    /**
     * Defaults hold only until applyHeaderInts overwrites them from a parsed record.
     */
    private float maxValue = 999f;
    private float stepValue = 1f;
    private float initValue = 0f;
    private boolean rememberLastValue = false;
    /**
     * Header bit 12; chooses whether formatValue keeps a fractional part when the values are
     * written into the model.
     */
    private boolean decimalMode = false;
    //最小值设置
    private boolean minErrorSignal = false;
    /**
     * Raw header bit: 1 here maps to model type 0 and 0 maps to 1, mirroring how computeHeaderInts
     * sets the bit when the model type is 0.
     */
    private int minErrorSignalType = 0;
    /**
     * Only two bits in the header, so this is 0-3 after decoding.
     */
    private int minValueType = 0;
    private String minValueFontId = "";
    private int minFontStyle = 0;
    private int minFontColor = Color.RED;
    private String minValueText = "";
    private int minFontSize;

    //最大值设置
    private boolean maxErrorSignal = false;
    private int maxErrorSignalType = 0;
    private int maxValueType = 0;
    private String maxValueFontId = "";
    private int maxFontStyle = 0;
    private int maxFontColor = Color.RED;
    private String maxValueText = "";
    private int maxFontSize;

    //其它
    private boolean needLongClick = false;
    /**
     * Three bits in the header (0-7); longClickTime and longClickStepTime get four bits each
     * (0-15).
     */
    private int longClickType = 0;
    private int longClickTime = 0;
    private int longClickStepTime = 0;

    //endregion

    //region helper methods
    private boolean hasFraction(float value) {
        // Works on the absolute value so negatives count too: -1.5 gives 1.5 - 1.0 = 0.5, so true;
        // 3.0 gives 0, so false.
        return Math.abs(value) - Math.abs(Math.floor(Math.abs(value))) > 0;
    }

    /**
     * Decodes each frame's PNG, writes its .cah cache beside it, and returns one page whose frames
     * follow listFrameIds order. The page index is pageId and each frame is loaded with pageId
     * plus its position in the list.
     */
    private BitmapPage[] buildFrames(String rootDir, CountPartition partition, EffectBlock block, int effectType, int pageId) {

        LinkedList<Integer> ids = listFrameIds(partition);
        BitmapPage[] result = null;
        if (ids.size() > 0) {
            BitmapPage page = new BitmapPage();
            result = new BitmapPage[]{page};
            page.index = pageId;
            page.count = ids.size();
            for (int i = 0; i < ids.size(); i++) {
                // Called once per frame, before that frame's file is read.
                notifyListener();
                Integer integer = ids.get(i);
                // The PNG for id n is Bitmap/n.png under the partition directory; the .cah written
                // below shares that stem.
                String pngPath = rootDir + File.separator + "Bitmap" + File.separator + integer + ".png";
                EffectFrame frame = loadBitmapFile(pngPath, effectType, pageId + i);
                page.bitmaps.add(frame);
                if (integer == 0) {
                    // Id 0 is shifted right by one thirteenth of its width, e.g. a 130-pixel-wide
                    // frame gets x = 10.
                    frame.x = frame.width / 13;
                } else if (integer == 3 && partition.getCountModel().getMinValueType() == 0) {
                    frame.x = frame.width / 13;
                } else if (integer == 4 && partition.getCountModel().getMaxValueType() == 0) {
                    frame.x = frame.width / 13;
                }
                // Saving here is what lets framesExist and buildFrameFiles reuse the frame on the
                // next layout pass.
                frame.save(rootDir + File.separator + "Bitmap" + File.separator + integer + ".cah");
            }
        } else {
            // A page with count 0 is still returned, so both branches give callers a one-element
            // array.
            BitmapPage page = new BitmapPage();
            result = new BitmapPage[]{page};
            page.index = pageId;
            page.count = 0;
        }
        return result;
    }

    /**
     * Same page shape and id order as buildFrames, but each frame is restored with
     * EffectFrame.load from its .cah file instead of decoded from PNG; applyLayout calls it only
     * after framesExist has confirmed every file is present.
     */
    private BitmapPage[] buildFrameFiles(String rootDir, CountPartition partition, EffectBlock block, int effectType, int pageId) {
        LinkedList<Integer> ids = listFrameIds(partition);
        BitmapPage[] result = null;
        if (ids.size() > 0) {
            BitmapPage page = new BitmapPage();
            result = new BitmapPage[]{page};
            page.index = pageId;
            page.count = ids.size();
            for (int i = 0; i < ids.size(); i++) {
                notifyListener();
                // The .cah name built from this id matches the one buildFrames wrote.
                int id = ids.get(i);
                String binPath = rootDir + File.separator + "Bitmap" + File.separator + id + ".cah";
                EffectFrame frame = new EffectFrame();
                frame.load(binPath);
                page.bitmaps.add(frame);
            }
        } else {
            BitmapPage page = new BitmapPage();
            result = new BitmapPage[]{page};
            page.index = pageId;
            page.count = 0;
        }
        return result;
    }

    /**
     * Fills the in-effect settings with fixed values plus the first four header ints (encoded max,
     * min, step and the flag word) in the repeat and step slots, stores the 32-byte position block
     * as padding, and puts the encoded initial value in the out settings. Returns false if
     * anything throws, leaving the block partly filled.
     */
    private boolean fillContext(CountPartition partition, EffectBlock block, int effectType) {
        boolean ok = false;
        try {
            block.inSettings.effectType = 24;
            block.inSettings.effectIndex = 0;
            block.inSettings.reserved = 1;
            block.inSettings.speedValue = 2;
            block.inSettings.stopValue = 1000;
            int[] ps = computeHeaderInts(partition);
            // Each slot is guarded by length, though computeHeaderInts returns seven entries.
            if (ps.length > 0) {
                block.inSettings.colRepeat = ps[0];
            }
            if (ps.length > 1) {
                block.inSettings.rowRepeat = ps[1];
            }
            if (ps.length > 2) {
                block.inSettings.stepX = ps[2];
            }
            if (ps.length > 3) {
                block.inSettings.stepY = ps[3];
            }
            block.hasOutEffect = false;
            block.paddingBytes = buildPositionBlock(partition);
            // Uses the same decimal decision as computeHeaderInts, so the initial value is scaled
            // the same way as the range.
            block.outSettings.colRepeat = encodeInitValue(partition);
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

//endregion

    //region encoding/decoding helpers

    // 16-bit form: bit 15 sign, bits 12-14 decimal digits, bits 0-11 scaled magnitude
    private int encodeShort(float value, boolean useDecimals) {
        int sign = 0;
        if (value < 0) {
            sign = 0x8000;
            value = -value;
        }
        double intPart;
        if (useDecimals && (value - Math.floor(value)) > 0) {
            // The digit count comes from the float's decimal text, e.g. 0.25f prints as 0.25,
            // giving two digits and a multiplier of 100.
            String text = "" + value;
            int dot = text.indexOf('.');
            if (dot > 0) {
                int decimals = text.length() - (dot + 1);
                // Capped at 7 because the digit count field has only three bits.
                if (decimals > 7) {
                    decimals = 7;
                }
                int multiplier = 1;
                for (int i = 0; i < decimals; i++) {
                    multiplier *= 10;
                }
                intPart = (int) Math.floor(value * multiplier);
                return (sign | (int) intPart & 0xFFF) | ((decimals & 7) << 12);
            }
            intPart = Math.floor(value);
        } else {
            intPart = Math.floor(value);
        }
        return (sign | (int) intPart & 0xFFF);
    }

    // 32-bit form: bit 31 sign, bits 28-30 decimal digits, bits 0-27 scaled magnitude
    private long encodeLong(float value, boolean useDecimals) {
        long sign = 0;
        if (value < 0) {
            sign = 0x80000000;
            value = -value;
        }
        long intPart;
        if (useDecimals && (value - Math.floor(value)) > 0) {
            String text = "" + value;
            int dot = text.indexOf('.');
            if (dot > 0) {
                int decimals = text.length() - (dot + 1);
                if (decimals > 7) {
                    decimals = 7;
                }
                int multiplier = 1;
                for (int i = 0; i < decimals; i++) {
                    multiplier *= 10;
                }
                intPart = (long) Math.floor(value * multiplier);
                return sign | (intPart & 0xFFFFFFF) | (long) ((decimals & 7) << 28);
            }
            // Without a usable fraction the value is floored, so 7.9 encodes as 7 and the digit
            // field stays 0.
            value = (float) Math.floor(value);
        } else {
            value = (float) Math.floor(value);
        }
        return (sign | ((long) value & 0xFFFFFFF));
    }

    /**
     * With decimals, a whole value drops its fraction: 3.0 gives "3" while 2.5 gives "2.5".
     * Without decimals the int cast truncates toward zero, so 2.7 gives "2" and -2.7 gives "-2".
     */
    private String formatValue(float value, boolean useDecimals, int integerDigits, int decimalDigits) {
        String result = "";
        try {
            if (useDecimals) {
                int whole = (int) value;
                result = value - whole != 0 ? "" + value : "" + whole;
            } else {
                result = "" + (int) value;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Copies the decoded base settings into the model. The initial value text goes through
     * partition.formatValue after the local formatValue, while the step text uses only the local
     * one.
     */
    private void applyBaseToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setStepValue(formatValue(stepValue, decimalMode, integerLength, decimalLength));
        model.setDecimalLength((byte) decimalLength);
        model.setIntegerLength((byte) integerLength);
        model.setRememberLastValue(rememberLastValue);
        model.setTextSelect(textSelect);
        // The header bit is stored inverted, so it is inverted back here; a record with bit 14 set
        // yields a model single-select of false.
        model.setSingleSelect(!singleSelect);
        model.setNeedLongClick(needLongClick);
        model.setLongClickTime(longClickTime);
        model.setLongClickStepTime(longClickStepTime);
        model.setLongClickType(longClickType);
        model.setTextX(textX);
        model.setTextY(textY);
        model.setContentX(contentX);
        model.setContentY(contentY);
        model.setInitValue(partition.formatValue(formatValue(initValue, decimalMode, integerLength, decimalLength)));
    }

    /**
     * Pushes the decoded maximum settings into the model: the value as formatted text, its type,
     * the error-signal pair and the font. The text is only overwritten when the field has text, so
     * an empty field keeps the model's previous text.
     */
    private void applyMaxToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setMaxValue(partition.formatValue(formatValue(maxValue, decimalMode, integerLength, decimalLength)));
        model.setMaxValueType(maxValueType);
        model.setMaxErrorSignal(maxErrorSignal);
        // Inverse of the mapping in computeHeaderInts, which sets the header bit when the model
        // type is 0.
        if (maxErrorSignalType == 1) {
            model.setMaxErrorSignalType(0);
        } else {
            model.setMaxErrorSignalType(1);
        }
        if (StringUtils.hasText(maxValueText)) {
            model.setMaxValueText(maxValueText);
        }
        model.setMaxValueFontColorRGB(maxFontColor);
        model.setMaxValueFontSize(maxFontSize);
        // All three styles are cleared first so a style bit missing from the record turns that
        // style off instead of leaving an older setting.
        model.setMaxValueFontBold(false);
        model.setMaxValueFontItalic(false);
        model.setMaxValueFontUnderline(false);
        if ((maxFontStyle & 1) == 1) {
            model.setMaxValueFontBold(true);
        }
        if ((maxFontStyle & 2) == 2) {
            model.setMaxValueFontItalic(true);
        }
        if ((maxFontStyle & 4) == 4) {
            model.setMaxValueFontUnderline(true);
        }
        // Font IDs reach the model only when listener.mode is 1; otherwise the model keeps its
        // current IDs.
        if (listener.mode == 1) {
            model.setMaxValueFontID(maxValueFontId);
        }
    }

    /**
     * Mirror of applyMaxToModel for the minimum: same value formatting, error-signal inversion,
     * style bits and mode-gated font ID.
     */
    private void applyMinToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setMinValue(partition.formatValue(formatValue(minValue, decimalMode, integerLength, decimalLength)));
        model.setMinValueType(minValueType);
        model.setMinErrorSignal(minErrorSignal);
        if (minErrorSignalType == 1) {
            model.setMinErrorSignalType(0);
        } else {
            model.setMinErrorSignalType(1);
        }
        if (StringUtils.hasText(minValueText)) {
            model.setMinValueText(minValueText);
        }
        model.setMinValueFontColorRGB(minFontColor);
        model.setMinValueFontSize(minFontSize);
        model.setMinValueFontBold(false);
        model.setMinValueFontItalic(false);
        model.setMinValueFontUnderline(false);
        if ((minFontStyle & 1) == 1) {
            model.setMinValueFontBold(true);
        }
        if ((minFontStyle & 2) == 2) {
            model.setMinValueFontItalic(true);
        }
        if ((minFontStyle & 4) == 4) {
            model.setMinValueFontUnderline(true);
        }
        if (listener.mode == 1) {
            model.setMinValueFontID(minValueFontId);
        }
    }

    /**
     * Copies the caption text and its font into the model; unlike the min and max texts, the text
     * value is set even when empty.
     */
    private void applyTextToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setTextValue(textValue);
        model.setTextFontColorRGB(textFontColor);
        model.setTextFontSize(textFontSize);
        model.setTextFontBold(false);
        model.setTextFontItalic(false);
        model.setTextFontUnderline(false);
        if ((textFontStyle & 1) == 1) {
            model.setTextFontBold(true);
        }
        if ((textFontStyle & 2) == 2) {
            model.setTextFontItalic(true);
        }
        if ((textFontStyle & 4) == 4) {
            model.setTextFontUnderline(true);
        }
        if (listener.mode == 1) {
            model.setTextFontID(textFontId);
        }
    }

    /**
     * Copies the unit font, text and select flag; the text is set unconditionally, so an empty
     * unit text clears the model's.
     */
    private void applyUnitToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setUnitFontColorRGB(unitFontColor);
        model.setUnitFontSize(unitFontSize);
        model.setUnitFontBold(false);
        model.setUnitFontItalic(false);
        model.setUnitFontUnderline(false);
        if ((unitFontStyle & 1) == 1) {
            model.setUnitFontBold(true);
        }
        if ((unitFontStyle & 2) == 2) {
            model.setUnitFontItalic(true);
        }
        if ((unitFontStyle & 4) == 4) {
            model.setUnitFontUnderline(true);
        }
        if (listener.mode == 1) {
            model.setUnitFontID(unitFontId);
        }
        model.setUnitText(unitText);
        model.setUnitSelect(unitSelect);
    }

    /**
     * Copies only the content font; the content block carries no text, matching buildContentBlock
     * and readContentBlock.
     */
    private void applyContentToModel(CountPartition partition) {
        CountModel model = partition.getCountModel();
        model.setContentFontColorRGB(contentFontColor);
        model.setContentFontSize(contentFontSize);
        model.setContentFontBold(false);
        model.setContentFontItalic(false);
        model.setContentFontUnderline(false);
        if ((contentFontStyle & 1) == 1) {
            model.setContentFontBold(true);
        }
        if ((contentFontStyle & 2) == 2) {
            model.setContentFontItalic(true);
        }
        if ((contentFontStyle & 4) == 4) {
            model.setContentFontUnderline(true);
        }
        if (listener.mode == 1) {
            model.setContentFontID(contentFontId);
        }
    }

    /**
     * Decimal mode turns on if any of min, max, step or init has a fraction or the model asks for
     * decimal digits. E.g. min 0, max 10, step 0.5 turns it on, yet init 2 still encodes as plain
     * 2 because 2.0 has no fraction for encodeLong to scale.
     */
    private int encodeInitValue(CountPartition partition) {
        CountModel model = partition.getCountModel();
        float min = toFloat(model.getMinValue());
        float max = toFloat(model.getMaxValue());
        float step = toFloat(model.getStepValue());
        float init = toFloat(model.getInitValue());
        boolean useDecimals = hasFraction(min) || hasFraction(max) || hasFraction(step) || hasFraction(init) || partition.getCountModel().getDecimalLength() > 0;
        return (int) encodeLong(init, useDecimals);
    }

    /**
     * Layout: 4-byte colour, the 38-byte font block, a 4-byte text length, then that many text
     * bytes. The buffer is sized from those parts; if a step throws after the buffer exists, the
     * bytes written so far are returned, and before that the result is null.
     */
    private byte[] buildMaxBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontBlock = buildMaxFontBlock(partition);
            int extra = fontBlock.length + 8;
            byte[] textBuffer = null;
            if (!StringUtils.hasText(model.getMaxValueText())) {
                textBuffer = model.getMaxValueText().getBytes("UnicodeLittleUnmarked");
            }
            int textLen = 0;
            if (textBuffer != null) {
                extra += textBuffer.length;
                textLen = textBuffer.length;
            }
            buffer = new ByteArrayOutputStream(extra);
            buffer.write(ByteUtil.intToBytes(model.getMaxValueFontColorRGB()));
            buffer.write(fontBlock);
            buffer.write(ByteUtil.intToBytes(textLen));
            if (textLen > 0) {
                buffer.write(textBuffer);
            }
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Font block of 38 bytes: the font ID in UnicodeLittleUnmarked (Java's UTF-16LE without
     * byte-order mark, two bytes per char) zero-padded to 32, then size and style flags as single
     * bytes, then four fixed bytes. The ID must be at most 16 chars for the block to stay at the
     * 38 bytes the readers consume.
     */
    private byte[] buildMaxFontBlock(CountPartition partition) {
        CountModel model = partition.getCountModel();
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            byte[] fontId = model.getMaxValueFontID().getBytes("UnicodeLittleUnmarked");
            int fontSize = model.getMaxValueFontSize();
            int flags = 0;
            if (model.getMaxValueFontBold()) {
                flags |= 1;
            }
            if (model.getMaxValueFontItalic()) {
                flags |= 2;
            }
            if (model.getMaxValueFontUnderline()) {
                flags |= 4;
            }
            buffer = new ByteArrayOutputStream(38);
            int pad = 32 - fontId.length;
            for (int i = 0; i < fontId.length; i++) {
                buffer.write(fontId[i]);
            }
            for (int i = 0; i < pad; i++) {
                buffer.write(0);
            }
            // write(int) keeps only the low byte, so a size above 255 wraps, e.g. 300 is stored as
            // 44.
            buffer.write(fontSize);
            // Style flags: 1 bold, 2 italic, 4 underline, so bold italic is 3.
            buffer.write(flags);
            // These four trailing bytes are fixed; the readers skip them with a single readInt.
            buffer.write(1);
            buffer.write(3);
            buffer.write(0);
            buffer.write(0);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Same layout as buildMaxBlock, built from the minimum's colour, font and text.
     */
    private byte[] buildMinBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontBlock = buildMinFontBlock(partition);
            int extra = fontBlock.length + 8;
            byte[] textBuffer = null;
            if (!StringUtils.hasText(model.getMinValueText())) {
                textBuffer = model.getMinValueText().getBytes("UnicodeLittleUnmarked");
            }
            int textLen = 0;
            if (textBuffer != null) {
                extra += textBuffer.length;
                textLen = textBuffer.length;
            }
            buffer = new ByteArrayOutputStream(extra);
            buffer.write(ByteUtil.intToBytes(model.getMinValueFontColorRGB()));
            buffer.write(fontBlock);
            buffer.write(ByteUtil.intToBytes(textLen));
            if (textLen > 0) {
                buffer.write(textBuffer);
            }
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Same 38-byte layout as buildMaxFontBlock, for the minimum font.
     */
    private byte[] buildMinFontBlock(CountPartition partition) {
        CountModel model = partition.getCountModel();
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            byte[] fontId = model.getMinValueFontID().getBytes("UnicodeLittleUnmarked");
            int fontSize = model.getMinValueFontSize();
            int flags = 0;
            if (model.getMinValueFontBold()) {
                flags |= 1;
            }
            if (model.getMinValueFontItalic()) {
                flags |= 2;
            }
            if (model.getMinValueFontUnderline()) {
                flags |= 4;
            }
            buffer = new ByteArrayOutputStream(38);
            int pad = 32 - fontId.length;
            for (int i = 0; i < fontId.length; i++) {
                buffer.write(fontId[i]);
            }
            for (int i = 0; i < pad; i++) {
                buffer.write(0);
            }
            buffer.write(fontSize);
            buffer.write(flags);
            buffer.write(1);
            buffer.write(3);
            buffer.write(0);
            buffer.write(0);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns two packed ints, y in the high 16 bits and x in the low 16 bits: index 0 for the
     * text and index 1 for the content. Each coordinate loses the border height only when it is at
     * least that large, so it never goes negative. When the text bitmap 2.png exists,
     * single-select places the content right after it, while the other mode centres the text
     * across the inner area.
     */
    private int[] computePositions(CountPartition partition) {
        int[] result = new int[2];
        int orientation = partition.getPartitionModel().getOrientationT();
        CountModel model = partition.getCountModel();
        // This first packing uses raw model values; both branches below replace it.
        result[0] = (model.getTextY() & 0xFFFF) << 16 | model.getTextX() & 0xFFFF;
        result[1] = (model.getContentY() & 0xFFFF) << 16 | model.getContentX() & 0xFFFF;
        if (model.getSingleSelect()) {
            int border = 0;
            if (partition.getPartitionModel().getBorderFlag()) {
                // The border is taken from BorderEffect only when the partition's border flag is
                // set; otherwise coordinates are used as stored.
                border = BorderEffect.borderHeight(partition);
            }
            int textX = model.getTextX() & 0xFFFF;
            int textY = model.getTextY() & 0xFFFF;
            int contentX = model.getContentX() & 0xFFFF;
            int contentY = model.getContentY() & 0xFFFF;
            // Example with border 2: x 5 becomes 3, while x 1 stays 1.
            if (textX >= border) {
                textX -= border;
            }
            if (textY >= border) {
                textY -= border;
            }
            if (contentY >= border) {
                contentY -= border;
            }
            if (contentX >= border) {
                contentX -= border;
            }
            if (model.getTextSelect() && !model.getTextValue().isEmpty()) {
                String partitionDir = partition.getPartitionDir();
                String filePath = partitionDir + File.separator + "Bitmap" + File.separator + "2.png";
                Bitmap bitmap = loadBitmap(filePath);
                if (bitmap != null) {
                    // For orientation 1 or 3 the offset is applied on y from the bitmap height,
                    // otherwise on x from its width; e.g. text 40 pixels wide with space width 2
                    // puts the content at x 42.
                    if (orientation == 1 || orientation == 3) {
                        contentY = bitmap.getHeight() + model.getSpaceWidth();
                    } else {
                        contentX = bitmap.getWidth() + model.getSpaceWidth();
                    }
                }
            }
            result[0] = textY << 16 | textX & 0xFFFF;
            result[1] = contentY << 16 | contentX & 0xFFFF;
        } else {
            int border = 0;
            if (partition.getPartitionModel().getBorderFlag()) {
                border = BorderEffect.borderHeight(partition);
            }
            int textX = model.getTextX() & 0xFFFF;
            int textY = model.getTextY() & 0xFFFF;
            int contentX = model.getContentX() & 0xFFFF;
            int contentY = model.getContentY() & 0xFFFF;
            if (textX >= border) {
                textX -= border;
            }
            if (textY >= border) {
                textY -= border;
            }
            if (contentY >= border) {
                contentY -= border;
            }
            if (contentX >= border) {
                contentX -= border;
            }
            if (model.getTextSelect() && !model.getTextValue().isEmpty()) {
                String partitionDir = partition.getPartitionDir();
                String filePath = partitionDir + File.separator + "Bitmap" + File.separator + "2.png";
                Bitmap bitmap = loadBitmap(filePath);
                if (bitmap != null) {
                    if (orientation == 1 || orientation == 3) {
                        // Inner size along the axis, e.g. width 64 with border 2 gives 60; a
                        // 20-pixel text then gets x = (60 - 20) >> 1 = 20. Text as large as the
                        // inner area keeps its stored coordinate.
                        int width = partition.getPartitionModel().getHeight() - border * 2;
                        if (bitmap.getHeight() < width) {
                            textY = (width - bitmap.getHeight()) >> 1;
                        }
                    } else {
                        int width = partition.getPartitionModel().getWidth() - border * 2;
                        if (bitmap.getWidth() < width) {
                            textX = (width - bitmap.getWidth()) >> 1;
                        }
                    }
                }
            }
            result[0] = textY << 16 | textX & 0xFFFF;
            result[1] = contentY << 16 | contentX & 0xFFFF;
        }
        return result;
    }

    /**
     * 32-byte block, zero except the text position at bytes 8-11 and the content position at bytes
     * 12-15, in ByteUtil.intToBytes order.
     */
    private byte[] buildPositionBlock(CountPartition partition) {
        byte[] result = new byte[32];
        int[] ps = computePositions(partition);
        System.arraycopy(ByteUtil.intToBytes(ps[0]), 0, result, 8, 4);
        System.arraycopy(ByteUtil.intToBytes(ps[1]), 0, result, 12, 4);
        return result;
    }

    /**
     * Reads the block written by buildMaxBlock and returns the bytes consumed: 46 plus the text
     * length. Text is read only for lengths 1 to 1023999; otherwise the previous text stays and
     * the text bytes are not consumed. On an exception it returns what was counted so far.
     */
    private int readMaxBlock(DataReader reader) {
        int offset = 0;
        try {
            maxFontColor = reader.readInt();
            offset += 4;
            // Fixed 32-byte ID field; trim strips the zero padding along with spaces, since it
            // removes every char up to U+0020 at both ends.
            byte[] fontIdBytes = new byte[32];
            reader.read(fontIdBytes, 0, 32);
            maxValueFontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
            maxValueFontId = maxValueFontId.trim();
            maxFontSize = reader.readUnsignedByte();
            maxFontStyle = reader.readUnsignedByte();
            // Skips the four fixed bytes that end the font block, completing its 38 bytes.
            reader.readInt();
            offset += 38;
            int textLen = reader.readInt();
            offset += 4;
            if (textLen > 0 && textLen < 1024000) {
                byte[] textBytes = new byte[textLen];
                reader.read(textBytes, 0, textLen);
                maxValueText = new String(textBytes, "UnicodeLittleUnmarked");
                offset += textLen;
            }
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Same layout and return value as readMaxBlock; here text lengths up to and including 1024000
     * are read.
     */
    private int readMinBlock(DataReader reader) {
        int offset = 0;
        try {
            minFontColor = reader.readInt();
            offset += 4;
            byte[] fontIdBytes = new byte[32];
            reader.read(fontIdBytes, 0, 32);
            minValueFontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
            minValueFontId = minValueFontId.trim();
            minFontSize = reader.readUnsignedByte();
            minFontStyle = reader.readUnsignedByte();
            reader.readInt();
            offset += 38;
            int textLen = reader.readInt();
            offset += 4;
            if (textLen > 0 && textLen <= 1024000) {
                byte[] textBytes = new byte[textLen];
                reader.read(textBytes, 0, textLen);
                minValueText = new String(textBytes, "UnicodeLittleUnmarked");
                offset += textLen;
            }
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Reads the caption block into the text fields; same 46-byte head plus optional text as the
     * min and max readers.
     */
    int readTextBlock(DataReader reader) {
        int offset = 0;
        try {
            textFontColor = reader.readInt();
            offset += 4;
            byte[] fontIdBytes = new byte[32];
            reader.read(fontIdBytes, 0, 32);
            textFontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
            textFontId = textFontId.trim();
            textFontSize = reader.readUnsignedByte();
            textFontStyle = reader.readUnsignedByte();
            reader.readInt();
            offset += 38;
            int textLen = reader.readInt();
            offset += 4;
            if (textLen > 0 && textLen <= 1024000) {
                byte[] textBytes = new byte[textLen];
                reader.read(textBytes, 0, textLen);
                textValue = new String(textBytes, "UnicodeLittleUnmarked");
                offset += textLen;
            }
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Reads the unit block, the first block after the header ints; text lengths 1 to 1023999 are
     * read.
     */
    private int readUnitBlock(DataReader reader) {
        int offset = 0;
        try {
            unitFontColor = reader.readInt();
            offset += 4;
            byte[] fontIdBytes = new byte[32];
            reader.read(fontIdBytes, 0, 32);
            unitFontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
            unitFontId = unitFontId.trim();
            unitFontSize = reader.readUnsignedByte();
            unitFontStyle = reader.readUnsignedByte();
            reader.readInt();
            offset += 38;
            int textLen = reader.readInt();
            offset += 4;
            if (textLen > 0 && textLen < 1024000) {
                byte[] textBytes = new byte[textLen];
                reader.read(textBytes, 0, textLen);
                unitText = new String(textBytes, "UnicodeLittleUnmarked");
                offset += textLen;
            }
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * The content block has no length or text, so it consumes 42 bytes when it completes: the
     * colour plus the 38-byte font block.
     */
    int readContentBlock(DataReader reader) {
        int offset = 0;
        try {
            contentFontColor = reader.readInt();
            offset += 4;
            byte[] fontIdBytes = new byte[32];
            reader.read(fontIdBytes, 0, 32);
            contentFontId = new String(fontIdBytes, "UnicodeLittleUnmarked");
            contentFontId = contentFontId.trim();
            contentFontSize = reader.readUnsignedByte();
            contentFontStyle = reader.readUnsignedByte();
            reader.readInt();
            offset += 38;
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Returns 0 for null or unparsable text, since Float.parseFloat throws on both; e.g. "abc"
     * gives 0, so a bad model value is treated as zero by the encoders.
     */
    private float toFloat(String value) {
        float result = 0;
        try {
            result = Float.parseFloat(value);
        } catch (Exception ex) {

        }
        return result;

    }

    /**
     * Caption block in the same layout as the min and max blocks. Text bytes are included only
     * when text select is on and the text is non-empty; otherwise the length field is 0 and
     * readTextBlock leaves textValue as it was.
     */
    byte[] buildTextBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] textBuffer = null;
            int textLen = 0;
            String text = model.getTextValue();
            boolean useText = model.getTextSelect();
            if (useText && text != null && !text.isEmpty()) {
                try {
                    textBuffer = text.getBytes("UnicodeLittleUnmarked");
                } catch (Exception ex) {
                    textBuffer = null;
                }
                if (textBuffer != null && textBuffer.length > 0) {
                    textLen = textBuffer.length;
                }
            }
            byte[] fontBlock = buildTextFontBlock(partition);
            int extra = fontBlock.length + 8 + textLen;
            buffer = new ByteArrayOutputStream(extra);
            buffer.write(ByteUtil.intToBytes(model.getTextFontColorRGB()));
            buffer.write(fontBlock);
            buffer.write(ByteUtil.intToBytes(textLen));
            if (textLen > 0 && textBuffer != null && textBuffer.length > 0) {
                buffer.write(textBuffer);
            }
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private byte[] buildTextFontBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontId = model.getTextFontID().getBytes("UnicodeLittleUnmarked");
            int fontSize = model.getTextFontSize();
            int flags = 0;
            if (model.getTextFontBold()) {
                flags |= 1;
            }
            if (model.getTextFontItalic()) {
                flags |= 2;
            }
            if (model.getTextFontUnderline()) {
                flags |= 4;
            }
            buffer = new ByteArrayOutputStream(38);
            int pad = 32 - fontId.length;
            for (int i = 0; i < fontId.length; i++) {
                buffer.write(fontId[i]);
            }
            for (int i = 0; i < pad; i++) {
                buffer.write(0);
            }
            buffer.write(fontSize);
            buffer.write(flags);
            buffer.write(1);
            buffer.write(3);
            buffer.write(0);
            buffer.write(0);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Unit block in the shared layout; unlike the caption, the unit text is written whenever it is
     * non-empty, whatever the unit select flag.
     */
    private byte[] buildUnitBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] textBuffer = null;
            int textLen = 0;
            String text = model.getUnitText();
            if (text != null && !text.isEmpty()) {
                try {
                    textBuffer = text.getBytes("UnicodeLittleUnmarked");
                } catch (Exception ex) {
                    textBuffer = null;
                }
                if (textBuffer != null && textBuffer.length > 0) {
                    textLen = textBuffer.length;
                }
            }
            byte[] fontBlock = buildUnitFontBlock(partition);
            int extra = fontBlock.length + 8 + textLen;
            buffer = new ByteArrayOutputStream(extra);
            buffer.write(ByteUtil.intToBytes(model.getUnitFontColorRGB()));
            buffer.write(fontBlock);
            buffer.write(ByteUtil.intToBytes(textLen));
            if (textLen > 0 && textBuffer != null && textBuffer.length > 0) {
                buffer.write(textBuffer);
            }
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 38-byte font block for the unit font, same layout as the other font blocks.
     */
    private byte[] buildUnitFontBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontId = model.getUnitFontID().getBytes("UnicodeLittleUnmarked");
            int fontSize = model.getUnitFontSize();
            int flags = 0;
            if (model.getUnitFontBold()) {
                flags |= 1;
            }
            if (model.getUnitFontItalic()) {
                flags |= 2;
            }
            if (model.getUnitFontUnderline()) {
                flags |= 4;
            }
            buffer = new ByteArrayOutputStream(38);
            int pad = 32 - fontId.length;
            for (int i = 0; i < fontId.length; i++) {
                buffer.write(fontId[i]);
            }
            for (int i = 0; i < pad; i++) {
                buffer.write(0);
            }
            buffer.write(fontSize);
            buffer.write(flags);
            buffer.write(1);
            buffer.write(3);
            buffer.write(0);
            buffer.write(0);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Colour followed by the 38-byte content font block, 42 bytes in all, with no length field,
     * matching readContentBlock.
     */
    byte[] buildContentBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontBlock = buildContentFontBlock(partition);
            int extra = fontBlock.length + 4;
            buffer = new ByteArrayOutputStream(extra);
            buffer.write(ByteUtil.intToBytes(model.getContentFontColorRGB()));
            buffer.write(fontBlock);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 38-byte font block for the content font, same layout as the others.
     */
    private byte[] buildContentFontBlock(CountPartition partition) {
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountModel model = partition.getCountModel();
            byte[] fontId = model.getContentFontID().getBytes("UnicodeLittleUnmarked");
            int fontSize = model.getContentFontSize();
            int flags = 0;
            if (model.getContentFontBold()) {
                flags |= 1;
            }
            if (model.getContentFontItalic()) {
                flags |= 2;
            }
            if (model.getContentFontUnderline()) {
                flags |= 4;
            }
            buffer = new ByteArrayOutputStream(38);
            int pad = 32 - fontId.length;
            for (int i = 0; i < fontId.length; i++) {
                buffer.write(fontId[i]);
            }
            for (int i = 0; i < pad; i++) {
                buffer.write(0);
            }
            buffer.write(fontSize);
            buffer.write(flags);
            buffer.write(1);
            buffer.write(3);
            buffer.write(0);
            buffer.write(0);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Builds the seven header ints in record order: encoded max, min and step, a packed flag word,
     * encoded init and the two packed positions. All four numbers use the same decimal decision,
     * and that decision is also stored as bit 12 of the flag word.
     */
    private int[] computeHeaderInts(CountPartition partition) {
        CountModel model = partition.getCountModel();
        float min = toFloat(model.getMinValue());
        float max = toFloat(model.getMaxValue());
        float step = toFloat(model.getStepValue());
        float init = toFloat(model.getInitValue());
        boolean useDecimals = hasFraction(min) || hasFraction(max) || hasFraction(step) || hasFraction(init) || model.getDecimalLength() > 0;
        int maxEncoded = (int) encodeLong(max, useDecimals);
        int minEncoded = (int) encodeLong(min, useDecimals);
        // Step uses the 16-bit form, so its magnitude after scaling must fit in 12 bits.
        int stepEncoded = encodeShort(step, useDecimals) & 0xFFFF;
        int tail24 = 0;
        // Flag word layout, high to low: bits 28-31 integer digits, 25-27 decimal digits, 24
        // remember-last, 20-23 max group, 16-19 min group, 8-15 flags, 4-7 long-click time, 0-3
        // long-click step time. The top three are assembled in one byte here and shifted up by 24.
        tail24 |= (model.getIntegerLength() & 15) << 4;
        tail24 |= (model.getDecimalLength() & 7) << 1;
        tail24 |= model.getRememberLastValue() ? 1 : 0;
        tail24 <<= 24;
        int maxType = model.getMaxValueType();
        // Value types have only two bits, so type 4 is stored as 2 and reads back as 2.
        if (maxType == 4) {
            maxType = 2;
        }
        int minType = model.getMinValueType();
        if (minType == 4) {
            minType = 2;
        }
        int textSel = model.getTextSelect() ? 1 : 0;
        if (textSel != 0 && StringUtils.hasText(model.getTextValue())) {
            textSel = 0;
        }
        int unitSel = model.getUnitSelect() ? 1 : 0;
        if (unitSel != 0 && StringUtils.hasText(model.getUnitText())) {
            unitSel = 0;
        }
        int mid1 = 0;
        // Max group: type in bits 2-3, error signal in bit 1, and bit 0 set when the error signal
        // type is 0. E.g. type 1, signal on and type 0 give 0b0111 = 7.
        mid1 |= (maxType & 3) << 2;
        mid1 |= model.getMaxErrorSignal() ? 2 : 0;
        mid1 |= model.getMaxErrorSignalType() == 0 ? 1 : 0;
        tail24 |= (mid1 & 15) << 20;
        int mid2 = 0;
        mid2 |= (minType & 3) << 2;
        mid2 |= model.getMinErrorSignal() ? 2 : 0;
        mid2 |= model.getMinErrorSignalType() == 0 ? 1 : 0;
        int word = 0;
        word |= (mid2 & 15) << 16;
        int flags15 = 0;
        flags15 |= (textSel & 1) << 7;
        // Stored inverted; applyBaseToModel undoes this when the record is read back.
        flags15 |= (!model.getSingleSelect() ? 1 : 0) << 6;
        flags15 |= (unitSel & 1) << 5;
        flags15 |= (useDecimals ? 1 : 0) << 4;
        flags15 |= (model.getNeedLongClick() ? 1 : 0) << 3;
        flags15 |= (model.getLongClickType() & 7);
        word |= (flags15 & 0xFF) << 8;
        // Masked to four bits, so a long-click time of 20 is stored as 4.
        word |= (model.getLongClickTime() & 15) << 4;
        word |= (model.getLongClickStepTime() & 15);

        int maxPacked = maxEncoded;
        int minPacked = minEncoded;
        int stepPacked = stepEncoded;
        tail24 |= word;

        // Encoded with the same decimal decision as the range, matching encodeInitValue.
        int initEncoded = (int) encodeLong(init, useDecimals);
        // Positions depend on whether 2.png exists on disk, so the header can differ before and
        // after the frames are saved.
        int[] pos = computePositions(partition);

        int[] result = new int[7];
        result[0] = maxPacked;
        result[1] = minPacked;
        result[2] = stepPacked;
        result[3] = tail24;
        result[4] = initEncoded;
        result[5] = pos[0];
        result[6] = pos[1];
        return result;
    }

    /**
     * Inverse of computeHeaderInts: unpacks the seven ints into fields. Needs at least seven
     * entries; a shorter or null array throws, which getDataFlag catches.
     */
    private void applyHeaderInts(int[] ints) {
        maxValue = decodeLong(ints[0]);
        minValue = decodeLong(ints[1]);
        stepValue = decodeShort(ints[2] & 0xFFFF);
        int tail = ints[3];
        // Right shifts are arithmetic, but each field is masked, so a set top bit (integer digits
        // 8 or more) still decodes correctly.
        integerLength = tail >> 28 & 15;
        decimalLength = tail >> 25 & 7;
        rememberLastValue = (tail >> 24 & 1) != 0;
        maxValueType = tail >> 22 & 3;
        maxErrorSignal = (tail >> 21 & 1) != 0;
        maxErrorSignalType = tail >> 20 & 1;
        minValueType = tail >> 18 & 3;
        minErrorSignal = (tail >> 17 & 1) != 0;
        minErrorSignalType = tail >> 16 & 1;
        textSelect = (tail >> 15 & 1) != 0;
        singleSelect = (tail >> 14 & 1) != 0;
        unitSelect = (tail >> 13 & 1) != 0;
        decimalMode = (tail >> 12 & 1) != 0;
        needLongClick = (tail >> 11 & 1) != 0;
        longClickType = tail >> 8 & 7;
        longClickTime = tail >> 4 & 15;
        longClickStepTime = tail & 15;
        initValue = decodeLong(ints[4]);
        int positions = ints[5];
        // Reverses the computePositions packing; the halves come back unsigned, 0-65535.
        textX = positions & 0xFFFF;
        textY = positions >> 16 & 0xFFFF;
        int positions2 = ints[6];
        contentX = positions2 & 0xFFFF;
        contentY = positions2 >> 16 & 0xFFFF;
    }

    /**
     * True when every .cah file named by listFrameIds exists; only presence is checked, not
     * content.
     */
    private boolean framesExist(CountPartition partition) {
        LinkedList<Integer> ids = listFrameIds(partition);
        String partitionDir = partition.getPartitionDir();
        String bitmapDir = partitionDir + File.separator + "Bitmap" + File.separator;
        for (int i = 0; i < ids.size(); i++) {
            String filePath = bitmapDir + ids.get(i) + ".cah";
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inverse of encodeShort: 0x9019 has the sign set, digit count 1 and magnitude 25, giving
     * -2.5.
     */
    float decodeShort(int value) {
        int negative = (value & 0x8000) != 0 ? 1 : 0;
        int scale = (value & 0x7000) >> 12;
        // Only the low 12 bits hold the magnitude; bits 12-14 give the power of ten to divide by.
        float magnitude = value & 0xFFF;
        int divisor = 1;
        for (int i = 0; i < scale; i++) {
            divisor *= 10;
        }
        return negative != 0 ? -(magnitude / (float) divisor) : magnitude / (float) divisor;
    }

    /**
     * Inverse of encodeLong; magnitudes above 2^24 lose precision once held in a float.
     */
    float decodeLong(int value) {
        int negative = (value & 0x80000000) != 0 ? 1 : 0;
        int scale = (value & 0x70000000) >> 28;
        float magnitude = value & 0xFFFFFFF;
        int divisor = 1;
        for (int i = 0; i < scale; i++) {
            divisor *= 10;
        }
        return negative != 0 ? -(magnitude / (float) divisor) : magnitude / (float) divisor;
    }

    /**
     * Lists frame ids in the order pages store them: 0 first, then 3 and 4 when the min and max
     * value types are not 0, then 2 and 1 depending on the text and unit selections and their
     * texts. buildFrames, buildFrameFiles, framesExist and saveFrames all rely on this order to
     * match ids with page bitmaps.
     */
    LinkedList<Integer> listFrameIds(CountPartition partition) {
        CountModel model = partition.getCountModel();
        LinkedList<Integer> list = new LinkedList<>();
        list.add(0);
        if (model.getMinValueType() != 0) {
            list.add(3);
        }
        if (model.getMaxValueType() != 0) {
            list.add(4);
        }
        if (model.getTextSelect() && !StringUtils.hasText(model.getTextValue())) {
            list.add(2);
        }
        if (model.getUnitSelect() && !StringUtils.hasText(model.getUnitText())) {
            list.add(1);
        }
        return list;
    }

    /**
     * Copies every decoded field into the model, then writes the first layout page to disk: the
     * i-th bitmap of the page is saved as the PNG and .cah of the i-th id from listFrameIds. The
     * mirror flag is set from bit 0 of layout.mask. Returns 0 when it completes.
     */
    public int saveFrames(CountPartition partition) throws RenderAbortException {
        // The model must be updated first, since listFrameIds and the min and max type checks
        // below read it.
        applyBaseToModel(partition);
        applyUnitToModel(partition);
        applyTextToModel(partition);
        applyContentToModel(partition);
        applyMaxToModel(partition);
        applyMinToModel(partition);
        String partitionDir = partition.getPartitionDir();
        String bitmapDir = partitionDir + File.separator + "Bitmap";
        File dir = new File(bitmapDir);
        // Created up front so the PNG and .cah writes below have a directory.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        LinkedList<Integer> ids = listFrameIds(partition);
        if (layout.getPageList().size() > 0 && ids.size() > 0) {
            notifyListener();
            BitmapPage page = layout.getPageList().get(0);
            // Ids are paired with bitmaps by position, so a page with fewer bitmaps than ids is
            // skipped entirely rather than partly written.
            if (ids.size() <= page.bitmaps.size()) {
                int count = 0;
                for (Integer integer : ids) {
                    String pngPath = partitionDir + File.separator + "Bitmap" + File.separator + integer + ".png";
                    String binPath = partitionDir + File.separator + "Bitmap" + File.separator + integer + ".cah";
                    // A missing bitmap slot aborts the save.
                    EffectFrame ref = page.bitmaps.get(count++);
                    if (ref == null) {
                        throw new RenderAbortException();
                    }
                    Bitmap bitmap = ref.toBitmap();
                    // A null bitmap skips the PNG but still saves the .cah; a failed PNG write
                    // aborts.
                    if (bitmap == null || BitmapUtils.saveAsPng(bitmap, pngPath)) {
                        if (!ref.save(binPath)) {
                            throw new RenderAbortException();
                        }
                        // Min and max frames with a non-zero type also keep a PNG copy under the
                        // Org directory.
                        if (integer == 3) {
                            if (partition.getCountModel().getMinValueType() != 0) {
                                String orgDirPath = partitionDir + File.separator + "Org";
                                String orgFilePath = partitionDir + File.separator + "Org" + File.separator + integer + ".png";
                                File orgDir = new File(orgDirPath);
                                if (!orgDir.exists()) {
                                    orgDir.mkdirs();
                                }
                                if (bitmap != null) {
                                    BitmapUtils.saveAsPng(bitmap, orgFilePath);
                                }
                            }
                        } else {
                            // Any id other than 4, or id 4 with max type 0, gets no Org copy.
                            if (integer != 4 || partition.getCountModel().getMaxValueType() == 0) {
                                continue;
                            }
                            String orgDirPath = partitionDir + File.separator + "Org";
                            String orgFilePath = partitionDir + File.separator + "Org" + File.separator + integer + ".png";
                            File orgDir = new File(orgDirPath);
                            if (!orgDir.exists()) {
                                orgDir.mkdirs();
                            }
                            if (bitmap != null) {
                                BitmapUtils.saveAsPng(bitmap, orgFilePath);
                            }
                        }
                    } else {
                        throw new RenderAbortException();
                    }
                }
            }
        }
        partition.getCountModel().setMirrorFlag(false);
        // Reset to false first, so a cleared mask bit also clears the model flag.
        if ((layout.mask & 1) == 1) {
            partition.getCountModel().setMirrorFlag(true);
        }
        notifyListener();
        return 0;
    }

    @Override
    public int exceedsBounds(PartitionRenderer partition) {
        return 0;
    }

    //endregion

    //region core lifecycle

    protected boolean applyLayout(PartitionRenderer frames, EffectBlock effectBlock, int effectType, int display, int pageId) throws RenderAbortException, AbortException {
        // Chooses between reusing cached frames and rebuilding: with reCreate off and every .cah
        // present, frames are loaded from the cache; otherwise all .cah files are deleted and
        // frames are rebuilt from PNGs.
        String rootDir = frames.getPartitionDir();
        // set once the cached .cah files are being rebuilt; a failure after that removes them
        boolean rebuilding = false;
        try {
            CountPartition partition = (CountPartition) frames;
            boolean reCreate = frames.getPartitionModel().getReCreate();
            if (!reCreate && framesExist(partition)) {
                fillContext(partition, effectBlock, effectType);
                effectBlock.pages = buildFrameFiles(rootDir, partition, effectBlock, effectType, pageId);
                return true;
            }
            rebuilding = true;
            // Deleting before rebuilding means framesExist cannot accept a mix of old and new
            // cache files.
            FileUtils.deleteFilesWithSuffix(new File(rootDir + File.separator + "Bitmap"), ".cah");
            fillContext(partition, effectBlock, effectType);
            effectBlock.pages = buildFrames(rootDir, partition, effectBlock, effectType, pageId);
            return true;
        } catch (Exception ex) {
            if (rebuilding) {
                // Cleanup after a failed rebuild, so the next pass rebuilds instead of reusing
                // partly written files.
                FileUtils.deleteFilesWithSuffix(new File(rootDir + File.separator + "Bitmap"), ".cah");
            }
            // Abort exceptions propagate to stop the caller; any other error is printed and
            // reported as false.
            if (ex instanceof RenderAbortException || ex instanceof AbortException) {
                throw ex;
            }
            ex.printStackTrace();
            return false;
        }
    }

    //endregion

    //region IO
    @Override
    public byte[] buildIdBytes(PartitionRenderer item) {
        // Record layout: the base prefix, a count of header ints (7), the ints themselves, then
        // the unit, text, content, min and max blocks. getDataFlag reads them back in exactly this
        // order, so the two must change together.
        byte[] result = null;
        ByteArrayOutputStream buffer = null;
        try {
            CountPartition partition = (CountPartition) item;
            byte[] prefix = super.buildIdBytes(item);
            int[] ps = computeHeaderInts(partition);
            byte[] unitBlock = buildUnitBlock(partition);
            byte[] textBlock = buildTextBlock(partition);
            byte[] contentBlock = buildContentBlock(partition);
            byte[] minBlock = buildMinBlock(partition);
            byte[] maxBlock = buildMaxBlock(partition);
            // Only a capacity hint; the stream grows if a block turns out longer.
            int total = prefix.length + 4 + ps.length * 4 + unitBlock.length + textBlock.length + contentBlock.length + minBlock.length + maxBlock.length;
            buffer = new ByteArrayOutputStream(total);
            buffer.write(prefix);
            buffer.write(ByteUtil.intToBytes(ps.length));
            for (int i = 0; i < ps.length; i++) {
                buffer.write(ByteUtil.intToBytes(ps[i]));
            }
            buffer.write(unitBlock);
            buffer.write(textBlock);
            buffer.write(contentBlock);
            buffer.write(minBlock);
            buffer.write(maxBlock);
        } catch (Exception ex) {
        }
        try {
            if (buffer != null) {
                result = buffer.toByteArray();
                buffer.close();
            }
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * Returns null when the file is missing or cannot be decoded, as BitmapFactory.decodeStream
     * returns null for undecodable data; the stream is closed either way.
     */
    protected Bitmap loadBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(filePath);
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            }
        } catch (Exception ex) {

        }
        return bitmap;

    }

    //endregion

    @Override
    public int getDataFlag() {
        // Parses this element's part of imageData after what the superclass consumes and returns
        // the total offset reached. Fields change only when imageData is set and dataLength is
        // non-zero.
        int offset = 0;
        if (imageData != null && dataLength != 0) {
            DataReader reader = null;
            ByteArrayInputStream input = null;
            try {
                offset = super.getDataFlag();
                input = new ByteArrayInputStream(imageData, offset, dataLength - offset);
                reader = new DataReader(input);
                int count = reader.readInt();
                offset += 4;
                // bound check is taken from the start of the count field
                if (count > 0 && offset - 4 + count * 4 < dataLength) {
                    // Example: a count field starting at offset 100 with count 7 passes only if
                    // dataLength exceeds 128.
                    params = new int[count];
                    for (int i = 0; i < count; i++) {
                        params[i] = reader.readInt();
                        offset += 4;
                    }
                }
                // If the count check failed, params keeps its earlier value; while that is still
                // null this call throws and the catch stops parsing before any block is read.
                applyHeaderInts(params);
                // Each reader advances the shared stream, so the order must match buildIdBytes:
                // unit, text, content, min, max.
                offset += readUnitBlock(reader);
                offset += readTextBlock(reader);
                offset += readContentBlock(reader);
                offset += readMinBlock(reader);
                offset += readMaxBlock(reader);
            } catch (Exception ex) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return offset;
    }


}
