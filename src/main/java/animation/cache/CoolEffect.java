/*
 * Converts a partition's effect, text and font settings between the editor models and a packed
 * binary record, and manages the frame images cached on disk for that partition. buildIdBytes
 * writes the record in a fixed order: the base layout bytes, then the header, cool, one string,
 * image, misc and text blocks, then a version number and two trailing blocks. getDataFlag reads
 * the same sequence back into the inner block objects, which hold the parsed values as shared
 * state. The apply methods copy that state into the partition's models, so getDataFlag has to run
 * before them. applyLayout builds animation pages from cached .cah frames, or from .png frames
 * when the cache is missing or a rebuild is requested, and saveBitmaps writes the pages back out
 * in both formats.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.AnimationPartition;
import app.display.CoolPartitionView;
import app.display.PartitionRenderer;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.model.CoolModel;
import com.fk189.fkshow.model.EffectModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import lombok.SneakyThrows;

/**
 * Each inner block pairs a serialize method, used when writing, with a read method that consumes
 * the same fields from a DataReader. The read method returns the number of bytes it counted, so
 * getDataFlag can keep a running offset against dataLength.
 */
public class CoolEffect extends PartitionData {

    /**
     * Parallel to effectCodes: entry i here maps to entry i there, so both arrays must keep the
     * same length and order. For example, id 3 pairs with code 0x03EE (1006) and id 1 with 0x05.
     */
    private static int[] effectIds = new int[] { 1,2,3,4,5,6,7,8,9,10,11 };
    /**
     * Codes above this value get an extra parameter string in the image block. Of the entries in
     * effectCodes, only 0x03EE, 0x046B, 0x0463 and 0x0423 (1006, 1131, 1123, 1059) exceed it.
     */
    private static int textThreshold = 1000;
    /**
     * These are the values written to and read from the cool block. codeToId and idToCode search
     * them linearly, and the first match wins.
     */
    private static int[] effectCodes = new int[] { 0x05,0x1a,0x03EE,0x0a,0x08,0x09,0x0b,0x02,0x046B,0x0463,0x0423 };


    /**
     * Keyed by the decimal string of an effect code; getEffectParam returns "" for any code not
     * listed. The four keys are exactly the four codes above textThreshold, so every code that
     * serializeImage treats as a text effect has an entry.
     */
    public static final HashMap effectParams = new HashMap() {{
        put("1006", "Text.EnterDelay,1,Text.LeaveDelay,0");
        put("1131", "Text.EnterDelay,1,Text.LeaveDelay,1");
        put("1123", "Text.EnterDelay,1,Text.LeaveDelay,1");
        put("1059", "Text.EnterDelay,8,Text.LeaveDelay,0");
    }};

    /**
     * Leading block of this class's record: a counted list of ints, two more ints, a
     * length-prefixed name, and three further ints when that name's extension is "swf".
     */
    class HeaderBlock {
        public boolean parsed =  false;
        public int[] colors = null;
        public int frameCount = 0;
        public int delay = 0;
        public int nameLength = 0;
        public byte[] name = null;
        public int swfWidth = 0;
        public int swfHeight = 0;
        public int swfRate = 0;

        /**
         * Only clears the parsed flag; colors, name and the other fields keep their earlier values
         * until the next parse overwrites them.
         */
        public void reset() {
            parsed = false;
        }

        /**
         * Builds the header from the partition's colour type and inner size. The layout is a count
         * of 7, seven ints, a constant and a zero, the name "test.swf" with its length, then a
         * constant, 0 and 50. Returns null only if the stream was never created or
         * toByteArray/close threw.
         */
        public byte[] serializeHeader(PartitionRenderer view)
        {
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;

            // Colour type 1 gives 0xFFFF (both bytes set), type 2 gives 0x00FF, and any other type
            // gives 0. applyImageSettings later splits this word into blue, green and red filter
            // values.
            int bgColorFilterB = 0xff;
            int bgColorFilterG = 0x00;

            switch (view.getPartitionModel().getColorType())
            {
                case 1: bgColorFilterG = 0xff; break;
                case 2: break;
                default: bgColorFilterB = 0x00; break;
            }
            int bgColorFilterValue = (bgColorFilterG << 8) | bgColorFilterB;

            // inner area: width in the high 16 bits, height in the low 16 bits
            int areaWidth = view.getInnerWidthUnits((byte) 0, 1);
            // Example: width 128 and height 32 pack to 0x00800020. Each side is masked to 16 bits,
            // so larger values lose their high bits.
            int areaValue = (view.getInnerHeightUnits((byte) 0, 1) & 0xffff) | ((areaWidth & 0xffff) << 16);

            // Written after their count, these land in colors when parsed. applyImageSettings
            // takes index 0 as the background filter and index 6 as packed alignment data. The
            // last entry, 0x1901, unpacks there to rotate 0, flip 2, frame 25 and scale 0.
            int[] datas = new int[] {
                    bgColorFilterValue,
                    0,
                    0,
                    areaValue,
                    0,
                    areaValue,
                    (0x1900 | 0x0001)
            };

            int channelLen = 0;
            byte[] channelBytes = null;
            try {
                // "UnicodeLittleUnmarked" is Java's name for UTF-16 little-endian with no
                // byte-order mark, so "test.swf" gives 16 bytes. If encoding throws, channelLen
                // stays 0 and no name bytes are written.
                channelBytes = "test.swf".getBytes("UnicodeLittleUnmarked");
                if (channelBytes != null && channelBytes.length > 0) channelLen = channelBytes.length;
            } catch (Exception ex) { }

            // Capacity hint: 14 four-byte ints (the count, seven values, two after them, the name
            // length and three at the end) plus the name, e.g. 56 + 16 = 72 bytes. The stream
            // grows if the hint is short.
            int length = 56 + channelLen;

            try {
                bytes = ByteUtil.intToBytes(datas.length);
                outputStream = new ByteArrayOutputStream(length);

                outputStream.write(bytes , 0, bytes.length);
                for (int k = 0; k < datas.length; k++) {
                    bytes = ByteUtil.intToBytes(datas[k]);
                    outputStream.write(bytes , 0, bytes.length);
                }

                // parseHeader reads these two ints back as frameCount and then delay.
                bytes = ByteUtil.intToBytes(0xAABBCCDD);
                outputStream.write(bytes, 0, bytes.length);
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);

                // parseHeader reads this as nameLength and decodes the name only for lengths
                // 1..4095.
                bytes = ByteUtil.intToBytes(channelLen);
                outputStream.write(bytes, 0, bytes.length);
                if (channelLen > 0) {
                    outputStream.write(channelBytes, 0, channelBytes.length);
                }
                // These three ints are read back as swfWidth, swfHeight and swfRate. That happens
                // only because the name written above ends in ".swf".
                bytes = ByteUtil.intToBytes(0xBBCCDDEE);
                outputStream.write(bytes, 0, bytes.length);
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);
                bytes = ByteUtil.intToBytes(50);
                outputStream.write(bytes, 0, bytes.length);
            } catch (Exception ex) {
            }

            // A write failure above is swallowed, and whatever the stream already holds is still
            // returned.
            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Returns the bytes consumed so far, even when reading stops partway with an exception;
         * parsed is set only after every field has been read.
         */
        public int parseHeader(DataReader reader)
        {
            int offset = 0;

            try {
                int colorSize = reader.readInt();
                offset += 4;
                // For counts outside 1..15 no colour ints are consumed, and colors keeps its
                // earlier value (null on a fresh block). applyImageSettings needs at least seven
                // entries here.
                if (colorSize > 0 && colorSize < 16) {
                    colors = new int[colorSize];
                    for (int i=0; i<colorSize; i++) {
                        colors[i] = reader.readInt();
                        offset += 4;
                    }
                }

                frameCount = reader.readInt();
                offset += 4;
                delay = reader.readInt();
                offset += 4;

                nameLength = reader.readInt();
                offset += 4;

                String swfName = "";
                // Name bytes are read only for lengths 1..4095; any other length consumes nothing
                // beyond the length field itself.
                if (nameLength > 0 && nameLength < 4096) {
                    offset += nameLength;
                    name = new byte[nameLength];
                    reader.read(name, 0, nameLength);

                    try {
                        String fileName = new String(name, "UnicodeLittleUnmarked");
                        if (!fileName.isEmpty()) {
                            // Keeps the text after the last dot, lower-cased, e.g. "test.swf"
                            // gives "swf". A name with no dot is kept whole, because lastIndexOf
                            // returns -1 and substring(0) copies everything.
                            swfName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                        }
                    } catch (Exception ex) { }
                }

                // The three trailing ints are read only when the extension is "swf". For any other
                // name they are left unread, and the next block starts right after the name.
                if (nameLength > 0 && !swfName.isEmpty()) {
                    if (swfName.equals("swf")) {
                        swfWidth = reader.readInt();
                        offset += 4;
                        swfHeight = reader.readInt();
                        offset += 4;
                        swfRate = reader.readInt();
                        offset += 4;
                    }
                }

                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }
    }

    /**
     * Fixed 24-byte block of six ints. The last one, step, decides how many string blocks
     * getDataFlag reads after it.
     */
    class CoolBlock {
        public boolean parsed = false;
        public int effectCode = 0;
        /**
         * Defaults here apply only to a fresh block; readCoolInfo overwrites all six fields in
         * order.
         */
        public int magic = 10001;
        public int mode = 2;
        public int duration = 3000;
        public int count = 2;
        public int step = 1;

        public void reset() {
            parsed = false;
        }

        /**
         * Writes the first known effect code from the model's content, the constant 10001, the
         * model's in-speed and in-stop values, then 2 and 1. readCoolInfo reads these back as
         * effectCode, magic, mode, duration, count and step, so the in-speed lands in mode and
         * step comes back as 1.
         */
        public byte[] serializeCool(CoolModel model)
        {
            final int magic = 10001;
            // This call sits outside the try, so an exception from getEffectId, such as a
            // non-numeric entry, leaves this method instead of being swallowed.
            int effectId = getEffectId(model);

            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;
            int frameDelay = model.getInSpeedValue();
            int duration = model.getInStopValue();

            try {
                outputStream = new ByteArrayOutputStream(24);

                bytes = ByteUtil.intToBytes(effectId);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(magic);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(frameDelay);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(duration);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(2);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(1);
                outputStream.write(bytes, 0, bytes.length);
            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Walks the comma-separated ids in order and returns the code of the first one found in
         * the table, or -1 if none match. For example, "12,3" skips 12 and returns 0x03EE.
         * Integer.parseInt throws on an empty or non-numeric entry, and an empty content string
         * splits into one empty entry.
         */
        public int getEffectId(CoolModel model) {
            String[] coolContentStrs = model.getCoolContent().split(",");
            int effectId = -1;
            for (String str : coolContentStrs) {
                effectId = idToCode(Integer.parseInt(str));
                if (effectId != -1)
                    return effectId;
            }

            return effectId;
        }

        /**
         * Turns the parsed code back into an id string, e.g. code 0x0a gives "4"; an unknown code
         * is stored as "-1". The same count is used for both the image count and its string form.
         */
        public int applyCoolInfo(CoolModel effect, int count) {
            effect.setCoolContent("" + codeToId(this.effectCode));
            effect.setImageNum(count);
            effect.setCoolImageNumber("" + count);
            return 0;
        }

        /**
         * Reads the six ints in the order serializeCool writes them; parsed is set only after all
         * six have been read.
         */
        public int readCoolInfo(DataReader reader) {
            int offset = 0;

            try {
                effectCode = reader.readInt();
                offset += 4;
                magic = reader.readInt();
                offset += 4;
                mode = reader.readInt();
                offset += 4;
                duration = reader.readInt();
                offset += 4;
                count = reader.readInt();
                offset += 4;
                step = reader.readInt();
                offset += 4;
                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }
    }

    /**
     * Eight-byte block: an int value followed by a byte count of padding that comes after it.
     */
    class MiscBlock {
        public boolean parsed = false;
        private int value;

        public void reset() {
            parsed = false;
        }

        /**
         * Writes the constant and a padding length of 0, so readMisc skips no bytes for a record
         * built here.
         */
        public byte[] serializeMisc(CoolModel model)
        {
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;
            final int miscValue = 0xEEFFAABB;

            try {
                outputStream = new ByteArrayOutputStream(8);

                bytes = ByteUtil.intToBytes(miscValue);
                outputStream.write(bytes, 0, bytes.length);
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);
            } catch (Exception ex) { }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Padding of 1..1,024,000 bytes is read, discarded and counted in the offset; a length
         * outside that range consumes nothing more.
         */
        public int readMisc(DataReader reader) {
            int offset = 0;

            try {
                value = reader.readInt();
                offset += 4;
                int padding = reader.readInt();
                offset += 4;
                if (padding > 0 && padding <= 1024000) {
                    offset += padding;
                    byte[] space = new byte[padding];
                    reader.read(space, 0, padding);
                }
                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }
    }

    /**
     * Holds one labelled string. getDataFlag keeps each read instance in stringBlocks, and
     * applyCoolContent uses the text of the first one.
     */
    class StringBlock {
        public int type;
        public boolean parsed = false;
        public String label = "";
        public String text = "";

        /**
         * Layout is type 6, label length, content length, then the label (a single space) and the
         * model's text, both in UTF-16LE. The local named textBytes holds the label; contentBytes
         * holds the text.
         */
        public byte[] serializeString(CoolModel model)
        {
            // Both helpers fall back to two zero bytes when encoding throws, so neither array is
            // null. An empty text still gives a zero-length content array.
            byte[] textBytes = getSpaceBytes(model);
            byte[] contentBytes = getTextBytes(model);


            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;

            try {
                outputStream = new ByteArrayOutputStream(12 + textBytes.length + contentBytes.length);

                bytes = ByteUtil.intToBytes(6);
                outputStream.write(bytes, 0, bytes.length);

                //  label-lenth
                bytes = ByteUtil.intToBytes(textBytes.length);
                outputStream.write(bytes, 0, bytes.length);
                //  content-lenth
                bytes = ByteUtil.intToBytes(contentBytes.length);
                outputStream.write(bytes, 0, bytes.length);

                outputStream.write(textBytes, 0, textBytes.length);
                outputStream.write(contentBytes, 0, contentBytes.length);
            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        private byte[] getSpaceBytes(CoolModel model) {
            byte[] textBytes = null;
            try {
                final String space = " ";
                textBytes = space.getBytes("UnicodeLittleUnmarked");
            } catch (Exception ex) { }

            // This fallback is two zero bytes, the size of one UTF-16 code unit.
            if (textBytes == null) textBytes = new byte[2];
            return textBytes;
        }

        private byte[] getTextBytes(CoolModel model) {
            byte[] contentBytes = null;
            try {
                contentBytes = model.getText().getBytes("UnicodeLittleUnmarked");
            } catch (Exception ex) { }

            // Two zero bytes replace the text only when getting or encoding it throws. An empty
            // text encodes to a zero-length array and is kept as is.
            if (contentBytes == null) contentBytes = new byte[2];   // content
            return contentBytes;
        }

        /**
         * Label and content are decoded only for lengths 1..1,023,999. When a length is 0 or out
         * of range, the field keeps its previous value and no bytes are consumed for it.
         */
        public int readString(DataReader reader) {
            int offset = 0;
            int labelLen = 0;
            int contentLen = 0;

            try {
                type =  reader.readInt();
                offset += 4;
                labelLen = reader.readInt();
                offset += 4;
                contentLen = reader.readInt();
                offset += 4;

                if (labelLen > 0 && labelLen < 1024000) {
                    offset += labelLen;
                    byte[] labelBytes = new byte[labelLen];
                    reader.read(labelBytes, 0, labelLen);
                    label = new String(labelBytes, "UnicodeLittleUnmarked");
                }
                if (contentLen > 0 && contentLen < 1024000) {
                    offset += contentLen;
                    byte[] contentBytes = new byte[contentLen];
                    reader.read(contentBytes, 0, contentLen);
                    text = new String(contentBytes, "UnicodeLittleUnmarked");
                }

                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }
    }

    /**
     * Matches a 64-byte header of sixteen ints followed by two variable-length byte runs, image
     * first and then mask.
     */
    class ImageBlock {
        public boolean parsed = false;
        public int backColor = 0xFF000000;
        public int offsetX = 0;
        public int offsetY = 0;
        public int width = 0;
        public int height = 0;
        public int speed = 0;
        public int stopTime = 0;
        public int angle = 0;
        public int scale = 0;
        public int flag1 = 0;
        public int flag2 = 0;
        public int alpha = 0;
        public int duration2 = 0;
        public int padding = 0;
        public int imageLength = 0;
        public int maskLength = 0;
        public byte[] imageBytes = null;
        public byte[] maskBytes = null;

        /**
         * Reads fourteen fixed ints, then the image and mask lengths, then up to 1,024,000 bytes
         * for each. A block written by serializeImage reads back as follows: width holds
         * paramFlag, duration2 holds the mode, padding holds the value, and the effect parameter
         * text ends up in imageBytes.
         */
        public int readImage(DataReader reader) {
            int offset = 0;

            try {
                backColor = reader.readInt();
                offset += 4;
                offsetX = reader.readInt();
                offset += 4;
                offsetY = reader.readInt();
                offset += 4;
                width = reader.readInt();
                offset += 4;
                height = reader.readInt();
                offset += 4;
                speed = reader.readInt();
                offset += 4;
                stopTime = reader.readInt();
                offset += 4;
                angle = reader.readInt();
                offset += 4;
                scale = reader.readInt();
                offset += 4;
                flag1 = reader.readInt();
                offset += 4;
                flag2 = reader.readInt();
                offset += 4;
                alpha = reader.readInt();
                offset += 4;
                duration2 = reader.readInt();
                offset += 4;
                padding = reader.readInt();
                offset += 4;

                imageLength = reader.readInt();
                offset += 4;
                maskLength = reader.readInt();
                offset += 4;

                // A length outside 1..1,024,000 reads no bytes and leaves any array from an
                // earlier read in place.
                if (imageLength > 0 && imageLength <= 1024000) {
                    offset += imageLength;
                    imageBytes = new byte[imageLength];
                    reader.read(imageBytes, 0, imageLength);
                }
                if (maskLength > 0 && maskLength <= 1024000) {
                    offset += maskLength;
                    maskBytes = new byte[maskLength];
                    reader.read(maskBytes, 0, maskLength);
                }
                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }

        /**
         * Same lookup as CoolBlock.getEffectId: the code of the first known id in the
         * comma-separated content, or -1. A non-numeric entry makes Integer.parseInt throw.
         */
        public int getImageId(CoolModel model) {
            String[] coolContentStrs = model.getCoolContent().split(",");
            int imageId = -1;
            for (String str : coolContentStrs) {
                imageId = idToCode(Integer.parseInt(str));
                if (imageId != -1)
                    return imageId;
            }

            return imageId;
        }

        /**
         * Writes sixteen ints (64 bytes) and, for codes above textThreshold, the UTF-16LE
         * parameter string. Example: content "9" maps to 0x046B (1131), which sets flag 1, mode 1
         * and value 200 and appends "Text.EnterDelay,1,Text.LeaveDelay,1" as 70 bytes. Content "1"
         * maps to 0x05, and flag, mode, value and length are all written as 0.
         */
        public byte[] serializeImage(CoolModel model)
        {
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;

            final int backColor = 0xFF000000;
            int imageId = getImageId(model);

            int paramFlag = 0;
            int paramMode = 0;
            int paramValue = 0;

            byte[] effectParamBytes = null;
            int effectParamLength = 0;

            // A lookup result of -1 is also below the threshold, so an unknown effect gets no
            // parameters.
            if (imageId > CoolEffect.textThreshold)  {
                effectParamBytes = getEffectBytes(imageId);
                paramFlag = 1;
                paramMode = 1;
                paramValue = 200;
                if (effectParamBytes != null && effectParamBytes.length > 0)
                    effectParamLength = effectParamBytes.length;
            }

            try {
                outputStream = new ByteArrayOutputStream(64);

                bytes = ByteUtil.intToBytes(backColor);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(paramFlag);
                outputStream.write(bytes, 0, bytes.length);

                // Eight zeros fill the slots that readImage reads as height through alpha.
                for (int k = 0; k < 8; k++) {
                    bytes = ByteUtil.intToBytes(0);
                    outputStream.write(bytes, 0, bytes.length);
                }

                bytes = ByteUtil.intToBytes(paramMode);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(paramValue);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(effectParamLength);
                outputStream.write(bytes, 0, bytes.length);
                // Read back as maskLength, so no mask bytes follow the parameter string.
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);

                if (effectParamLength > 0) {
                    outputStream.write(effectParamBytes, 0, effectParamBytes.length);
                }
            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Returns null when the code has no entry in effectParams. serializeImage treats null as a
         * length of 0.
         */
        public byte[] getEffectBytes(int effectId) {
            byte[] bytes = null;
            try {
                String effectParam = getEffectParam(effectId);
                if (!effectParam.isEmpty()) {
                    bytes = effectParam.getBytes("UnicodeLittleUnmarked");
                }
            } catch (Exception ex) { }
            return bytes;
        }

        public void reset() {
            parsed = false;
        }
    }

    /**
     * Holds font settings, text and per-effect image counts. readText fills it from the record,
     * and applyText copies it into a model.
     */
    class TextBlock {
        public int index = 0;
        public int fontSize = 0;
        public int styleFlags = 0;
        public int fontType = 0;
        public int positionX = 0;
        public int positionY = 0;
        public int scaleY = 0;
        public int colorRgb = 0;
        public int interval = 0;
        public int partitionColorRgb = 0;
        public int strokeFlag = 0;
        public int strokeValue = 0;
        public int strokeColorRgb = 0;
        public String fontId = "";
        public String text = "";
        public int imageNum = 0;
        public String coolContent = "";
        public String coolImageNumber = "";

        public boolean parsed = false;

        public void reset() {
            parsed = false;
        }

        /**
         * Writes the image count, the content length and the number-string length, then the
         * content and number strings in UTF-16LE. An empty string, or one that fails to encode, is
         * written as length 0 with no bytes.
         */
        public byte[] serializeContent(CoolModel model)
        {
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;

            byte[] coolContentBytes = null;
            int coolContentLength = 0;
            try {
                coolContentBytes = model.getCoolContent().getBytes("UnicodeLittleUnmarked");
                if (coolContentBytes != null && coolContentBytes.length > 0) coolContentLength = coolContentBytes.length;
            } catch (Exception ex) { }

            byte[] coolNumberBytes = null;
            int coolNumberLength = 0;
            try {
                coolNumberBytes = model.getCoolImageNumber().getBytes("UnicodeLittleUnmarked");
                if (coolNumberBytes != null && coolNumberBytes.length > 0) coolNumberLength = coolNumberBytes.length;
            } catch (Exception ex) { }

            try {
                outputStream = new ByteArrayOutputStream(12 + coolContentLength + coolNumberLength);

                // 图片数
                bytes = ByteUtil.intToBytes(model.getImageNum());
                outputStream.write(bytes, 0, bytes.length);

                // content长度
                bytes = ByteUtil.intToBytes(coolContentLength);
                outputStream.write(bytes, 0, bytes.length);

                // coolNumber长度
                bytes = ByteUtil.intToBytes(coolNumberLength);
                outputStream.write(bytes, 0, bytes.length);

                if (coolContentLength > 0)
                    outputStream.write(coolContentBytes, 0, coolContentBytes.length);

                if (coolNumberLength > 0)
                    outputStream.write(coolNumberBytes, 0, coolNumberBytes.length);

            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Applies the font first, then the content. The same flag decides both whether a stored
         * font id is applied and whether stored content is copied unchanged.
         */
        public int applyText(CoolModel effect, boolean storedFont) {
            applyFont(effect, storedFont);
            applyStored(effect, storedFont);
            return 0;
        }

        /**
         * true copies the parsed image count, content and numbers unchanged; false filters them
         * through applyMappedContent.
         */
        public int applyStored(CoolModel effect, boolean storedContent) {
            if (storedContent) {
                effect.setImageNum(imageNum);
                effect.setCoolContent(coolContent);
                effect.setCoolImageNumber(coolImageNumber);
            } else {
                applyMappedContent(effect);
            }
            return 0;
        }

        /**
         * Keeps only ids accepted by idMap and sums their image counts. It falls back to one
         * effect "1" with 36 images when any part is missing, the two lists differ in length, or
         * nothing is kept. Example: content "2,5,9" with numbers "10,20,30" gives "2,9", "10,30"
         * and an image count of 40.
         */
        public int applyMappedContent(CoolModel effect) {
            if (imageNum == 0 || coolImageNumber.isEmpty() || coolContent.isEmpty()) {
                effect.setImageNum(36);
                effect.setCoolContent("1");
                effect.setCoolImageNumber("36");
                return 0;
            }

            // Ids 4, 5 and 6 are absent from this map, so entries with those ids are dropped along
            // with their counts.
            HashMap idMap = new HashMap() {{
                put("1", "1");
                put("2", "2");
                put("3", "3");

                put("7", "7");
                put("8", "8");
                put("9", "9");
                put("10", "10");
                put("11", "11");
            }};

            String[] effectIds = coolContent.split(",");
            String[] effectNums = coolImageNumber.split(",");
            if (effectIds.length != effectNums.length) {
                effect.setImageNum(36);
                effect.setCoolContent("1");
                effect.setCoolImageNumber("36");
                return 0;
            }

            int count = 0;
            String ids = "";
            String fileCounters = "";
            boolean flag = false;
            for (int i=0; i<effectIds.length; i++) {
                if (idMap.containsKey(effectIds[i])) {
                    if (!flag) {
                        flag = true;
                        ids += effectIds[i];
                        fileCounters += effectNums[i];
                    } else {
                        ids += "," + effectIds[i];
                        fileCounters += "," + effectNums[i];
                    }
                    // Only kept entries are parsed, so a non-numeric count for a dropped id is
                    // ignored, while one for a kept id throws.
                    count += Integer.parseInt(effectNums[i]);
                }
            }

            // A sum of zero or below also falls back to the default, as happens when every kept
            // count is 0.
            if (count <= 0 || fileCounters.isEmpty() || ids.isEmpty()) {
                effect.setImageNum(36);
                effect.setCoolContent("1");
                effect.setCoolImageNumber("36");
                return 0;
            }
            else {
                effect.setImageNum(count);
                effect.setCoolContent(ids);
                effect.setCoolImageNumber(fileCounters);
                return 0;
            }
        }

        /**
         * Each style bit maps to one flag, e.g. styleFlags 5 sets bold and underline only. Font
         * type, positions and stroke value are cut to their low byte; a stroke flag other than 1
         * means off.
         */
        public int applyFont(CoolModel effect, boolean storedFont) {
            effect.setFontSize(fontSize);
            effect.setFontBold(false);
            effect.setFontItalic(false);
            effect.setFontUnderline(false);

            if ((styleFlags & 1) == 1) effect.setFontBold(true);
            if ((styleFlags & 2) == 2) effect.setFontItalic(true);
            if ((styleFlags & 4) == 4) effect.setFontUnderline(true);

            effect.setFontT((byte) (0xFF & fontType));
            effect.setFontPositionX((byte) (0xFF & positionX));
            effect.setFontPositionY((byte) (0xFF & positionY));
            effect.setFontScaleY(scaleY);
            effect.setFontColorRGB(colorRgb);
            effect.setFontInterval(interval);
            effect.setPartitionColorRGB(partitionColorRgb);

            effect.setStrokeFlag(false);
            if (strokeFlag == 1) effect.setStrokeFlag(true);

            effect.setStrokeValue((byte) (0xFF & strokeValue));
            effect.setStrokeColorRGB(strokeColorRgb);

            // The font id is applied only when one was parsed and storedFont is true. Empty parsed
            // text leaves the model's text unchanged.
            if (!fontId.isEmpty() && storedFont) {
                effect.setFontID(fontId);
            }
            if (!text.isEmpty()) {
                effect.setText(text);
            }

            return 0;
        }

        /**
         * Writes an int 1, then the font section, then the content section. readText reads that
         * leading int into index before reading both sections.
         */
        public byte[] serializeText(CoolModel model)
        {
            byte[] fontBytes = serializeFont(model);
            byte[] contentBytes = serializeContent(model);
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = new ByteArrayOutputStream(fontBytes.length + 4 + contentBytes.length);

                bytes = ByteUtil.intToBytes(1);
                outputStream.write(bytes, 0, bytes.length);

                outputStream.write(fontBytes, 0, fontBytes.length);
                outputStream.write(contentBytes, 0, contentBytes.length);
            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * Writes fourteen ints (56 bytes), then the font id and the text in UTF-16LE; readFont
         * reads the same fields in the same order. The text written here is the same model text
         * that StringBlock also writes.
         */
        public byte[] serializeFont(CoolModel model)
        {
            byte[] fontIdBytes = null;
            int fontIdLength = 0;
            try {
                fontIdBytes = model.getFontID().getBytes("UnicodeLittleUnmarked");
                if (fontIdBytes != null && fontIdBytes.length > 0) fontIdLength = fontIdBytes.length;
            } catch (Exception ex) { }
            byte[] fontDataBytes = null;
            int fontDataLength = 0;
            try {
                fontDataBytes = model.getText().getBytes("UnicodeLittleUnmarked");
                if (fontDataBytes != null && fontDataBytes.length > 0) fontDataLength = fontDataBytes.length;
            } catch (Exception ex) { }

            byte[] bytes = null;
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = new ByteArrayOutputStream(14 * 4 + fontIdLength + fontDataLength);

                // 字号
                bytes = ByteUtil.intToBytes(model.getFontSize());
                outputStream.write(bytes, 0, bytes.length);

                // 效果
                int styleFlags = 0;
                // Bit 1 is bold, bit 2 italic and bit 4 underline, the same bits applyFont tests.
                if (model.getFontBold()) styleFlags = styleFlags | 0x01;
                if (model.getFontItalic()) styleFlags = styleFlags | 0x02;
                if (model.getFontUnderline()) styleFlags = styleFlags | 0x04;
                bytes = ByteUtil.intToBytes(styleFlags);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontT());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontPositionX());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontPositionY());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontScaleY());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontColorRGB());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getFontInterval());
                outputStream.write(bytes, 0, bytes.length);

                // 分区颜色
                bytes = ByteUtil.intToBytes(model.getPartitionColorRGB());
                outputStream.write(bytes, 0, bytes.length);

                // 描边flag
                int strokeFlagInt = 0;
                if (model.getStrokeFlag()) strokeFlagInt = 1;

                bytes = ByteUtil.intToBytes(strokeFlagInt);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getStrokeValue());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(model.getStrokeColorRGB());
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(fontIdLength);          // font-id-len
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(fontDataLength);        // text-len
                outputStream.write(bytes, 0, bytes.length);

                if (fontIdLength > 0) outputStream.write(fontIdBytes, 0, fontIdBytes.length);   // font-id内容
                if (fontDataLength > 0) outputStream.write(fontDataBytes, 0, fontDataBytes.length);   // text内容
            } catch (Exception ex) {
            }

            try {
                if (outputStream != null) {
                    bytes = outputStream.toByteArray();
                    outputStream.close();
                } else {
                    bytes = null;
                }
            } catch (Exception ex) {
                bytes = null;
            }
            return bytes;
        }

        /**
         * The offset is four for index plus whatever readFont and readContent return. parsed is
         * set even when one of them stopped early, because each catches its own exceptions.
         */
        public int readText(DataReader reader) {
            int offset = 0;

            try {
                index = reader.readInt();
                offset += 4;
                offset += readFont(reader);
                offset += readContent(reader);
                parsed = true;
            } catch (Exception ex) { }

            return offset;
        }

        /**
         * Lengths are honoured in 1..1,024,000; out-of-range values leave coolContent or
         * coolImageNumber at their earlier value. imageNum is always taken from the record.
         */
        public int readContent(DataReader reader) {
            int offset = 0;

            try {
                imageNum = reader.readInt();
                offset += 4;
                int contentLen = reader.readInt();
                offset += 4;
                int contentNum = reader.readInt();
                offset += 4;

                if (contentLen > 0 && contentLen <= 1024000) {
                    offset += contentLen;
                    byte[] contentBytes = new byte[contentLen];
                    reader.read(contentBytes, 0, contentLen);
                    coolContent = new String(contentBytes, "UnicodeLittleUnmarked");
                }

                if (contentNum > 0 && contentNum <= 1024000) {
                    offset += contentNum;
                    byte[] contentBytes = new byte[contentNum];
                    reader.read(contentBytes, 0, contentNum);
                    coolImageNumber = new String(contentBytes, "UnicodeLittleUnmarked");
                }
            } catch (Exception ex) { }

            return offset;
        }

        /**
         * The font id is decoded only for 1..4096 bytes and the text only for 1..1,024,000. Other
         * lengths consume nothing beyond the length fields.
         */
        public int readFont(DataReader reader) {
            int offset = 0;
            int idLen = 0;
            int dataLen = 0;

            try {
                fontSize = reader.readInt();
                offset += 4;
                styleFlags = reader.readInt();
                offset += 4;
                fontType = reader.readInt();
                offset += 4;
                positionX = reader.readInt();
                offset += 4;
                positionY = reader.readInt();
                offset += 4;
                scaleY = reader.readInt();
                offset += 4;
                colorRgb = reader.readInt();
                offset += 4;
                interval = reader.readInt();
                offset += 4;

                partitionColorRgb = reader.readInt();
                offset += 4;
                strokeFlag = reader.readInt();
                offset += 4;
                strokeValue = reader.readInt();
                offset += 4;
                strokeColorRgb = reader.readInt();
                offset += 4;
                idLen = reader.readInt();
                offset += 4;
                dataLen = reader.readInt();
                offset += 4;

                if (idLen > 0 && idLen <= 4096) {
                    offset += idLen;
                    byte[] idBytes = new byte[idLen];
                    reader.read(idBytes, 0, idLen);
                    fontId = new String(idBytes, "UnicodeLittleUnmarked");
                }
                if (dataLen > 0 && dataLen <= 1024000) {
                    offset += dataLen;
                    byte[] dataBytes = new byte[dataLen];
                    reader.read(dataBytes, 0, dataLen);
                    text = new String(dataBytes, "UnicodeLittleUnmarked");
                }
            } catch (Exception ex) { }

            return offset;
        }
    }

    /**
     * Trailing version read by getDataFlag, 0 when the record ends before it. Version 2 or more
     * enables the colour-effect block, version 3 or more the horizontal flag; buildIdBytes always
     * writes 3.
     */
    int version = 0;
    /**
     * 1 only when the colour-effect block carried non-empty content; getDataFlag normalises every
     * other case to 0.
     */
    int colorEffectFlag = 0;                    // 块2
    String colorEffectContent = "";
    /**
     * Starts at 1 and is not reset by getDataFlag. applyDisplaySettings reads it only when version
     * is 3 or more.
     */
    int horizontalFlag = 1;                     // 块3
    HeaderBlock header = new HeaderBlock();
    CoolBlock cool = new CoolBlock();
    /**
     * Untyped list of StringBlock; getDataFlag clears it and refills it with one block per
     * cool.step.
     */
    LinkedList stringBlocks = new LinkedList();
    ImageBlock image = new ImageBlock();
    MiscBlock misc = new MiscBlock();
    TextBlock text = new TextBlock();

    /**
     * This is always true when listener.mode is not 0. Only mode 0 depends on the parsed effect
     * code being in the table.
     */
    public boolean hasEffect() {
        int code = codeToId(cool.effectCode);
        return listener.mode != 0 || code != -1;
    }

    /**
     * Linear search over effectCodes, e.g. code 0x0a is at index 3 and gives id 4; returns -1 for
     * an unknown code.
     */
    private int codeToId(int effectCode) {
        int index = -1;
        for (int i=0; i<effectCodes.length; i++) {
            if (effectCodes[i] == effectCode) {
                index = i;
                break;
            }
        }
        return index != -1 ? effectIds[index] : -1;
    }


    /**
     * Inverse of codeToId, e.g. id 11 gives 0x0423 and id 9 gives 0x046B; returns -1 for an id not
     * in effectIds.
     */
    private int idToCode(int effectId) {
        int index = -1;
        for (int i=0; i<effectIds.length; i++) {
            if (effectIds[i] == effectId) {
                index = i;
                break;
            }
        }
        return index != -1 ? effectCodes[index] : -1;
    }

    @SneakyThrows
    @Override
    public int saveBitmaps(PartitionRenderer view) {
        String dir = view.getPartitionDir();
        String bitmapDir = dir + File.separator + "Bitmap";
        File path = new File(bitmapDir);
        if (!path.exists()) path.mkdirs();

        String bitmapTmpDir = dir + File.separator + "BitmapTmp";
        path = new File(bitmapTmpDir);
        if (!path.exists()) path.mkdirs();

        // notifyListener runs once per page and once more at the end.
        for (int i=0; i<layout.getPageList().size(); i++) {
            notifyListener();

            BitmapPage bp = layout.getPageList().get(i);
            String filename = dir + File.separator + "Bitmap" + File.separator + i + ".png";
            String filename2 = dir + File.separator + "BitmapTmp" + File.separator + i + ".png";
            String filename3 = dir + File.separator + "Bitmap" + File.separator + i + ".cah";

            // Empty pages are skipped without writing a file, which can leave gaps in the
            // numbering; countFrames stops counting at the first gap.
            if (bp.bitmaps.size() <= 0) continue;
            EffectFrame bm = bp.bitmaps.get(0);

            if (bm == null) {
                throw new RenderAbortException();
            }

            // A null bitmap skips both PNG writes, but the .cah file is still saved.
            Bitmap b = bm.toBitmap();
            if (b != null && !BitmapUtils.saveAsPng(b, filename)) {
                throw new RenderAbortException();
            }
            if (b != null && !BitmapUtils.saveAsPng(b, filename2)) {
                throw new RenderAbortException();
            }
            if (!bm.save(filename3)) {
                throw new RenderAbortException();
            }
        }

        // The mirror flag follows bit 0 of layout.mask and is reset on every save.
        view.getPartitionModel().setMirrorFlag(false);
        if ((layout.mask & 1) == 1) {
            view.getPartitionModel().setMirrorFlag(true);
        }

        notifyListener();
        return 0;
    }

    /**
     * The output order must match getDataFlag: base layout bytes, header, cool, one string block,
     * image, misc and text, then version 3 and the two trailing blocks.
     */
    @Override
    protected byte[] buildIdBytes(PartitionRenderer view) {
        CoolPartitionView cpv = (CoolPartitionView) view;
        CoolModel effect = cpv.getX();

        // Only one string block is written, which matches the step value of 1 that serializeCool
        // writes.
        StringBlock stringBlock = new StringBlock();
        byte[] layoutBytes = super.buildIdBytes(view);
        byte[] headBytes = header.serializeHeader(view);
        byte[] coolBytes = cool.serializeCool(effect);
        byte[] stringBytes = stringBlock.serializeString(effect);
        byte[] imageBytes = image.serializeImage(effect);
        byte[] miscBytes = misc.serializeMisc(effect);
        byte[] textBytes = text.serializeText(effect);

        byte[] res = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // If any part above is null, this sum throws before the stream exists, and the method
            // returns null.
            int length =  layoutBytes.length;
            length = length + headBytes.length;
            length = length + coolBytes.length;
            length = length + stringBytes.length;
            length = length + imageBytes.length;
            length = length + miscBytes.length;
            length = length + textBytes.length;

            outputStream = new ByteArrayOutputStream(length);
            outputStream.write(layoutBytes, 0, layoutBytes.length);
            outputStream.write(headBytes, 0, headBytes.length);
            outputStream.write(coolBytes, 0, coolBytes.length);
            outputStream.write(stringBytes, 0, stringBytes.length);
            outputStream.write(imageBytes, 0, imageBytes.length);
            outputStream.write(miscBytes, 0, miscBytes.length);
            outputStream.write(textBytes, 0, textBytes.length);

            // Version 3 tells getDataFlag to read both the colour-effect block and the horizontal
            // flag that follow.
            byte[] bytes = ByteUtil.intToBytes(3);
            outputStream.write(bytes, 0, bytes.length);

            // block - 2
            if (cpv.getX().getColorEffectStatic()) {
                // Flag 1 is followed by the content length and the UTF-16LE content. Empty content
                // is written as length 0, which getDataFlag turns back into flag 0.
                bytes = ByteUtil.intToBytes(1);
                outputStream.write(bytes, 0, bytes.length);

                byte[] textBytes2 = null;
                int textLength = 0;
                if (!StringUtils.isEmpty(cpv.getX().getColorEffectContent())) {
                    textBytes2 = cpv.getX().getColorEffectContent().getBytes("UnicodeLittleUnmarked");
                    if (textBytes2 != null && textBytes2.length > 0) textLength = textBytes2.length;
                }

                bytes = ByteUtil.intToBytes(textLength);
                outputStream.write(bytes, 0, bytes.length);
                if (textLength > 0) {
                    outputStream.write(textBytes2, 0, textBytes2.length);
                }
            } else {
                // Flag 0 still carries a length int of 0, which getDataFlag reads and discards.
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);

                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);
            }

            // 1 for horizontal text, 0 otherwise; getDataFlag reads it into horizontalFlag.
            if (cpv.getX().getIsHorizontalText()) {
                bytes = ByteUtil.intToBytes(1);
                outputStream.write(bytes, 0, bytes.length);
            } else {
                bytes = ByteUtil.intToBytes(0);
                outputStream.write(bytes, 0, bytes.length);
            }
        } catch (Exception ex) { }

        try {
            if (outputStream != null) {
                res = outputStream.toByteArray();
                outputStream.close();
            } else {
                res = null;
            }
        } catch (Exception ex) {
            res = null;
        }
        return res;
    }

    /**
     * Restores the cool model's effect id and sets its image count to the number of layout pages.
     * It then sets the text of the first string block on the partition model, when one was read.
     */
    private int applyCoolContent(PartitionRenderer view) {
        EffectModel effect = ((CoolPartitionView) view).getX();
        cool.applyCoolInfo(((CoolPartitionView) view).getCoolModel(), layout.getPageList().size());
        if (stringBlocks.size() > 0) {   // 内容
            StringBlock stringBlock = (StringBlock) stringBlocks.get(0);
            effect.setText(stringBlock.text);
        }
        return 0;
    }

    /**
     * The speed value is narrowed to a byte before it is stored; the stop value is stored as is.
     */
    private int applySpeedSettings(PartitionRenderer view) {
        ((CoolPartitionView) view).getCoolModel().setInSpeedValue((byte) layout.inSettings.speedValue);
        ((CoolPartitionView) view).getCoolModel().setInStopValue(layout.inSettings.stopValue);
        return 0;
    }

    /**
     * Needs header.colors with at least seven entries, so getDataFlag must have parsed the header
     * first. Saves the pages, then sets the image count and unpacks the background and alignment
     * words into the model.
     */
    public int applyImageSettings(AnimationPartition ai) {
        saveBitmaps(ai);
        int bgColor = header.colors[0];

        // 背景色
        ai.getModel().setImageNum(layout.getPageList().size());
        // The background is packed as 0xRRGGBB, e.g. 0x00FF gives blue 255, green 0 and red 0.
        ai.getModel().setBlueColorFilterValue(bgColor & 0xff);
        ai.getModel().setGreenColorFilterValue((bgColor >> 8) & 0xff);
        ai.getModel().setRedColorFilterValue((bgColor >> 16) & 0xff);

        int alignValue = header.colors[6];
        byte rotateType = 0;
        byte flipType = 0;
        byte frameValue = 0;
        byte scaleType = 0;
        // Bits 24-27 hold rotate, 16-23 flip, 8-15 the frame value and 28-31 scale. For example,
        // 0x00001901 gives rotate 0, flip 0, frame 25 and scale 0.
        rotateType = (byte)((alignValue >> 24) & 0x0f);
        flipType = (byte)((alignValue >> 16) & 0xff);
        frameValue = (byte)((alignValue >> 8) & 0xff);
        scaleType = (byte)((alignValue >> 28) & 0x0f);

        // Only 0..3 are kept; the mask limits the value to 0..15, and 4..15 become 0.
        switch (rotateType) {
            case 0: rotateType = 0; break;
            case 1: rotateType = 1; break;
            case 2: rotateType = 2; break;
            case 3: rotateType = 3; break;
            default: rotateType = 0; break;
        }
        ai.getModel().setRotateType(rotateType);

        // Stored flip values are remapped: 0 to 2, 1 to 0, 2 to 1, and anything else to 2.
        switch (flipType) {
            case 0: flipType = 2; break;
            case 1: flipType = 0; break;
            case 2: flipType = 1; break;
            default: flipType = 2; break;
        }
        ai.getModel().setFlipType(flipType);

        // A frame value of 0 defaults to 10.
        frameValue = frameValue != 0 ? frameValue : 10;
        ai.getModel().setFrameValue(frameValue);
        ai.getModel().setScaleType(scaleType);

        notifyListener();
        return 0;
    }

    /**
     * Speed settings are applied and frame files written before any content is restored. Modes
     * other than 1 and 2 restore the effect content. Modes 1 and 2 restore font and text, and only
     * mode 1 applies the stored font id and copies stored content unchanged.
     */
    public int applyDisplaySettings(CoolPartitionView view) {
        applySpeedSettings(view);
        saveBitmaps(view);

        CoolPartitionView cpv = view;
        // Cleared first so it stays off unless data of version 2 or more sets it below.
        cpv.getX().setColorEffectStatic(false);

        if (listener.mode != 1 && listener.mode != 2) {
            applyCoolContent(view);
        } else {
            if (text.parsed) {
                text.applyText(cpv.getCoolModel(), listener.mode == 1);
            } else {
                // With no parsed text block, the block's current values go to getX with storedFont
                // false. No font id is set, and the content passes through applyMappedContent.
                text.applyText(cpv.getX(), false);
            }
            if (version >= 2 && colorEffectFlag == 1) {
                cpv.getX().setColorEffectStatic(true);
                cpv.getX().setColorEffectContent(colorEffectContent);
            }

            // 默认是水平
            cpv.getX().setIsHorizontalText(true);
            // Only data of version 3 or more with a stored 0 can turn horizontal text off.
            if (version >= 3 && horizontalFlag == 0) {
                cpv.getX().setIsHorizontalText(false);
            }
        }

        notifyListener();
        return 0;
    }

    /**
     * Looks up the decimal form of the code, e.g. 1131 finds "1131"; returns "" otherwise.
     */
    private String getEffectParam(int effectId) {
        String effectIdStr = effectId + "";
        String effectParam = "";
        if (effectParams.containsKey(effectIdStr))
            effectParam = effectParams.get(effectIdStr).toString();
        return effectParam;
    }

    /**
     * Only frame 0 is checked, so a set with later frames missing still counts as cached.
     */
    private boolean hasNoCache(String dir) {
        String filename = dir + File.separator + "Bitmap" + File.separator + "0.cah";
        return !new File(filename).exists();
    }

    /**
     * Builds one page per frame, each holding the frame loaded from N.cah, with page indexes
     * continuing from pageIndex. block.pages is assigned up front, so it already points at this
     * array while frames are loading.
     */
    private BitmapPage[] loadCahFrames(String dir, CoolPartitionView view, EffectBlock block, int imageCount, int precision, int pageIndex) {
        BitmapPage[] pages = new BitmapPage[imageCount];
        block.pages = pages;

        for (int f=0; f<imageCount; f++) {
            notifyListener();
            BitmapPage page = new BitmapPage();
            pages[f] = page;
            page.index = pageIndex + f;
            page.count = 1;
            String filename = dir + File.separator + "Bitmap" + File.separator + f + ".cah";
            EffectFrame frame = new EffectFrame();
            frame.load(filename);
            page.bitmaps.add(frame);
        }

        return pages;
    }

    /**
     * Scales each N.png to the partition's inner size and saves the result as N.cah, so the next
     * applyLayout can take the cached path.
     */
    private BitmapPage[] loadPngFrames(String dir, CoolPartitionView view, EffectBlock block, int imageCount, int precision, int pageIndex) {
        BitmapPage[] pages = new BitmapPage[imageCount];
        int keepRatio = 0;

        // keepRatio 0 is passed as the first argument to both size queries.
        int screenWidth = view.getInnerWidthUnits((byte) keepRatio, 1);
        int screenHeight = view.getInnerHeightUnits((byte) keepRatio, 1);

        for (int f=0; f<imageCount; f++) {
            notifyListener();
            BitmapPage page = new BitmapPage();
            pages[f] = page;
            page.index = pageIndex + f;
            page.count = 1;
            String filename = dir + File.separator + "Bitmap" + File.separator + f + ".png";
            String cahFilename = dir + File.separator + "Bitmap" + File.separator + f + ".cah";
            EffectFrame frame = loadScaledBitmap(filename, screenWidth, screenHeight, precision, page.index);
            page.bitmaps.add(frame);
            frame.save(cahFilename);
        }

        return pages;
    }

    /**
     * Rebuilds from PNG when the partition requests it or 0.cah is missing; otherwise it loads the
     * cache. On abort exceptions, a rebuild's partial cache is deleted and the exception rethrown.
     * Any other failure is logged and returns false.
     */
    @SneakyThrows
    @Override
    protected boolean applyLayout(PartitionRenderer view, EffectBlock block, int precision, int padding, int pageIndex) {
        boolean reCreate = false;
        boolean success = false;

        String dir = view.getPartitionDir();
        String bitmapDir = dir + File.separator + "Bitmap";
        try {
            CoolPartitionView cpv = (CoolPartitionView) view;
            int imageCount = cpv.getX().getImageNum();
            boolean reCreateFlag = view.getPartitionModel().getReCreate();

            // With a rebuild requested this counts PNGs. Otherwise it counts consecutive .cah
            // files, or PNGs when 0.cah is absent, up to the model's image count.
            int cahCount = countFrames(dir, imageCount, reCreateFlag);

            // Equivalent to reCreateFlag || hasNoCache(dir).
            if (reCreateFlag || !reCreateFlag && hasNoCache(dir) ) {
                reCreate = true;
                // Every .cah file is deleted first, so stale frames cannot mix with the rebuilt
                // ones.
                FileUtils.deleteFilesWithSuffix(new File(bitmapDir), ".cah");
                applyMotionSettings(cpv, block);
                block.pages = loadPngFrames(dir, cpv, block, cahCount, precision, pageIndex);
                success = true;
            }
            else {
                applyMotionSettings(cpv, block);
                block.pages = loadCahFrames(dir, cpv, block, cahCount, precision, pageIndex);
                success = true;
            }
        } catch (RenderAbortException ex) {
            // Deleting only on rebuild keeps an intact cache when loading from it failed.
            if (reCreate) {
                FileUtils.deleteFilesWithSuffix(new File(bitmapDir), ".cah");
            }
            throw ex;
        } catch (AbortException ex) {
            if (reCreate) {
                FileUtils.deleteFilesWithSuffix(new File(bitmapDir), ".cah");
            }
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
            if (reCreate) {
                FileUtils.deleteFilesWithSuffix(new File(bitmapDir), ".cah");
            }
        }

        return success;
    }

    /**
     * Fixed settings for the in effect: type 12, single repeat and step, with speed and stop taken
     * from the model. The out effect is turned off.
     */
    private boolean applyMotionSettings(CoolPartitionView view, EffectBlock block) {
        boolean success = false;
        try {
            block.inSettings.effectType = 12;
            block.inSettings.effectIndex = 0;
            block.inSettings.reserved = 1;
            block.inSettings.speedValue = view.getX().getInSpeedValue();
            block.inSettings.stopValue = view.getX().getInStopValue();
            block.inSettings.colRepeat = 1;
            block.inSettings.rowRepeat = 1;
            block.inSettings.stepX = 1;
            block.inSettings.stepY = 1;

            block.hasOutEffect = false;

            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Counts consecutive files from index 0, stopping at the first missing one and capping at
     * imageCount. Without isBmp it counts .cah files and falls back to .png only when there is no
     * 0.cah. For example, imageCount 36 with 0..9.cah gives 10; with no .cah files and 0..35.png
     * it gives 36.
     */
    private int countFrames(String dir, int imageCount, boolean isBmp) {
        int f = 0;
        if (!isBmp) {
            f = 0;
            for (; f<imageCount; f++) {
                String filename = dir + File.separator + "Bitmap" + File.separator + f + ".cah";
                File file = new File(filename);
                if (!file.exists()) break;
            }
        }
        if (isBmp || (!isBmp && f == 0)) {
            f = 0;
            for (; f < imageCount; f++) {
                String filename = dir + File.separator + "Bitmap" + File.separator + f + ".png";
                File file = new File(filename);
                if (!file.exists()) break;
            }
        }
        return f;
    }

    /**
     * Resets all block state, reads the base part through super, then reads each block in turn
     * while readerOffset, an absolute position in imageData, is below dataLength. Returns that end
     * position, or 0 when there is no data.
     */
    @Override
    public int getDataFlag() {
        if (imageData == null || dataLength == 0) return 0;
        int offset = 0;

        int readerOffset = 0;
        DataReader reader = null;
        ByteArrayInputStream inputStream = null;

        header.reset();
        cool.reset();
        image.reset();
        misc.reset();
        text.reset();
        stringBlocks.clear();

        try {
            // super.getDataFlag returns where this class's data starts; the stream covers
            // imageData from there up to dataLength.
            offset = super.getDataFlag();

            inputStream = new ByteArrayInputStream(imageData,  offset, dataLength - offset);
            reader = new DataReader(inputStream);

            readerOffset = offset;

            // The blocks are read in the same order buildIdBytes writes them, and each read adds
            // the bytes it consumed.
            if (readerOffset < dataLength) readerOffset += header.parseHeader(reader);
            if (readerOffset < dataLength) readerOffset += cool.readCoolInfo(reader);
            // One string block is read per cool.step, and only when the cool block was fully read.
            if (readerOffset < dataLength && cool.parsed) {
                for (int i=0; i<cool.step; i++) {
                    if (readerOffset < dataLength) {
                        StringBlock block = new StringBlock();
                        readerOffset += block.readString(reader);
                        stringBlocks.add(block);
                    }
                }
            }
            if (readerOffset < dataLength) readerOffset += image.readImage(reader);
            if (readerOffset < dataLength) readerOffset += misc.readMisc(reader);
            if (readerOffset < dataLength) readerOffset += text.readText(reader);

            // The trailing fields default to absent, so a record that ends early leaves version 0
            // and no colour effect.
            this.version = 0;
            this.colorEffectFlag = 0;
            this.colorEffectContent = "";

            // Each trailing int is read only if all four of its bytes fit before dataLength.
            if (readerOffset + 4 <= dataLength) {
                this.version = reader.readInt();
                readerOffset += 4;
            }
            if (version >= 2) {
                if (readerOffset + 4 <= dataLength) {
                    this.colorEffectFlag = reader.readInt();
                    readerOffset += 4;

                    if (this.colorEffectFlag == 1 && (readerOffset + 4 <= dataLength)) {
                        int len = reader.readInt();
                        readerOffset += 4;

                        // The content must fit in the remaining data. If it does not, or if it
                        // decodes to an empty string, the flag drops to 0.
                        if (len > 0 && (readerOffset + len <= dataLength)) {
                            byte[] textBytes = new byte[len];
                            reader.read(textBytes, 0, len);
                            readerOffset += len;
                            this.colorEffectContent = new String(textBytes, "UnicodeLittleUnmarked");
                            if (StringUtils.isEmpty(this.colorEffectContent)) {
                                this.colorEffectFlag = 0;
                            }
                        }
                        else {
                            this.colorEffectFlag = 0;
                        }

                    }
                    else if (readerOffset + 4 <= dataLength){
                        // For a flag other than 1, its length int is consumed and discarded, and
                        // the flag is normalised to 0.
                        reader.readInt();        // 内容长度
                        readerOffset += 4;

                        this.colorEffectFlag = 0;
                    }
                }
            }

            // Any version of 3 or more reads the horizontal flag; when it does not fit,
            // horizontalFlag keeps its earlier value.
            if (version >= 3) {
                if (readerOffset + 4 <= dataLength) {
                    this.horizontalFlag = reader.readInt();
                    readerOffset += 4;
                }
            }

        } catch (Exception ex) { }

        // The streams are closed even when parsing stopped early, because the catch above swallows
        // every exception.
        try {
            if (reader != null) reader.close();
        } catch (Exception ex) { }

        try {
            if (inputStream != null) inputStream.close();
        } catch (Exception ex) { }

        return readerOffset;
    }
}
