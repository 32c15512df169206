/*
 * Converts a display partition's background settings between the in-memory model and a serialized
 * form; the settings are a plain background effect, a "cool" animated background built from GIF
 * and SWF items, or a colour effect. applyCoolBackground, applyCoolBackgroundToSlot and
 * applyColorEffect build a RecordHeader layout, snapshot the model into this object's fields, and
 * Base64-encode a list of item records into layout.label, while readState and writeState move the
 * fixed 60-byte state block. On the way back, applyToPartition or applyToSlot restore the state;
 * when bit 1 of flags is set they parse layout.label again, write each item's frames as PNG and
 * .cah files under the partition directory, and push the result into the model. The layout, its
 * label and the items list are shared between these steps, so a layout with a label must exist
 * before an apply-to-model call reads it.
 */
package animation.cache;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import app.codec.ByteUtil;
import app.display.EffectItem;
import app.display.PartitionRenderer;
import app.display.ProgramRenderer;
import app.display2.ImageCodec;

import com.fk189.fkshow.model.PartitionModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackgroundEffectManager {
    /**
     * Bit set read by applyToPartition and applyToSlot: bit 0 enables everything, bit 1 allows the
     * colour and label-content block, and bit 2 restores the cool background settings.
     * captureBackground sets 3 or 7, and initCoolBackground sets 5.
     */
    public int flags = 0;
    /**
     * Only 0x14, as set by captureBackground and captureEffectState, makes the apply-to-model
     * calls parse layout.label.
     */
    public int version = 0;
    public int kind = 0;
    /**
     * When bit 0 is set, the first block of applyToPartition and applyToSlot does not copy the
     * colour back. Bit 1 marks a random background colour.
     */
    public int options = 0;
    /**
     * Effect id taken from effectIds, so a value from 1 to 17; applyToPartition maps it back to
     * its table position.
     */
    public int effect;
    /**
     * Image id taken from imageIds (1 to 7), mapped back by position in the same way.
     */
    public int imageIndex = 0;
    public int reserved = 0;
    public int enabled = 0;
    public int speed = 0;
    public int extra = 0;
    /**
     * Background colour in the packed form produced by ImageCodec.packPixel; it is decoded with
     * decodePixel when restored.
     */
    public int color = 0;
    public int number = 0;
    public int extraCount = 0;
    public int count = 0;
    /**
     * 32-byte block serialized with the state. captureBackground fills only bytes 0 to 15 (the
     * packed background colour, then three zero ints), and parseHeader reads those four ints.
     */
    public byte[] header = new byte[32];
    /**
     * Layout record built by the build and init methods. Its label carries the Base64 item
     * records, and its delay tells the content kinds apart: buildColorEffectLayout sets 1, and the
     * cool layout builders set 0.
     */
    public RecordHeader layout = null;
    /**
     * PartitionData entries. The build methods clear it and add at most one entry, and the load
     * methods take frames from the first entry.
     */
    public LinkedList items = new LinkedList();
    /**
     * Position i holds id i + 1, so model index 4 is stored as effect 5, and the reverse loop in
     * applyToPartition finds 4 again. A model index of 17 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] effectIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
    /**
     * Same scheme for image ids: indexes 0 to 6 map to ids 1 to 7.
     */
    private static int [] imageIds = new int[] { 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Decodes layout.label into GIF and SWF items and exports the frames of each available item.
     * The frames come from the first PartitionData's secondary units and are written as numbered
     * PNG and .cah files under CoolBackground. The resulting file list goes into the partition
     * model. Returns 0 on every path, so failures show only as a model left unchanged; layout must
     * be non-null.
     */
    private int loadCoolBackgroundContent(PartitionRenderer partition)
    {
        // Nothing to do without encoded records or without a PartitionData to take frames from.
        if (layout.label == null || layout.label.length() == 0 || items.size() == 0)
        {
            return 0;
        }

        // Three parallel lists, one entry per GIF or SWF record: the parsed item, the index of its
        // first frame, and its frame count.
        LinkedList coolGifItems = new LinkedList();
        LinkedList coolGifIndexes = new LinkedList();
        LinkedList coolGifSizes = new LinkedList();

        ByteArrayInputStream ms = null;
        DataReader tmpReader = null;

        // Any exception inside this block ends the method through the empty catch. A malformed
        // label or a failed frame write therefore leaves the model as it was at that point.
        try
        {
            byte[] tmpByteArray = Base64.decode(layout.label, Base64.DEFAULT);

            ms = new ByteArrayInputStream(tmpByteArray, 0, tmpByteArray.length);
            tmpReader = new DataReader(ms);

            // len counts the bytes consumed, so the loop stops at the end of the decoded buffer.
            // offset is the index of the record's first frame in the secondary unit list, and
            // count sums the frames of kept records.
            int len = 0;
            int offset = 0;
            int count = 0;
            // each record: type, frame count, payload length, payload
            while (len < tmpByteArray.length)
            {
                int resType = tmpReader.readInt();
                int resCount = tmpReader.readInt();
                int resLen = tmpReader.readInt();
                // Accounts for the 12 bytes of the three header ints.
                len += 12;

                // A record without a payload still advances offset below, so later records keep
                // their frame positions.
                if (resLen > 0)
                {
                    len += resLen;

                    byte[] itemData = new byte[resLen];
                    tmpReader.read(itemData, 0, resLen);
                    // Type 1 records carry GifBackgroundItem bytes and type 2 records carry
                    // SwfBackgroundItem bytes, matching the keys written by buildCoolItemMap.
                    // Other types are skipped, but their frames still count toward offset.
                    if (resType == 1)
                    {
                        GifBackgroundItem item = parseGifItem(partition, itemData);
                        coolGifItems.add(item);

                        item.data = itemData;
                        item.type = resType;
                        item.start = offset;
                        item.count = resCount;

                        coolGifIndexes.add(offset);
                        coolGifSizes.add(resCount);

                        count += resCount;
                    }
                    else if (resType == 2)
                    {
                        SwfBackgroundItem item = parseSwfItem(partition, itemData);
                        coolGifItems.add(item);

                        item.fromBackres = resType;
                        item.start = offset;
                        item.count = resCount;
                        item.data = itemData;

                        coolGifIndexes.add(offset);
                        coolGifSizes.add(resCount);

                        count += resCount;
                    }
                }

                // Example: a type 1 record with 3 frames followed by a type 2 record with 5 frames
                // gives offsets 0 and 3, so the second item's frames are units 3 to 7.
                offset += resCount;
            }

            // The trailing separator lets frame file names be appended directly by index.
            String coolFilePath = partition.getPartitionDir() + File.separator + "CoolBackground" + File.separator;

            PartitionData data = (PartitionData)items.get(0);
            LinkedList list = data.getSecondaryUnits();
            // Bails out before any directory or file is created if the unit list cannot hold every
            // counted frame.
            if (list.size() < count)
            {
                return 0;
            }

            File coolDir = new File(coolFilePath);
            if (!coolDir.exists())
            {
                coolDir.mkdirs();
            }

            // content collects one descriptor per available item and imageNumber collects that
            // item's frame count, both comma-separated in the same order. coolCount totals their
            // frames.
            String content = "";
            String imageNumber = "";
            int coolCount = 0;
            int currentIndex = 0;
            for (int i = 0; i < coolGifItems.size(); i++)
            {
                BackgroundItem coolGifItem = (BackgroundItem)coolGifItems.get(i);
                // Unavailable items are skipped entirely and currentIndex does not advance, so
                // files are numbered only across available items. Example: A (3 frames,
                // available), B (2 frames, not available) and C (4 frames, available) give files 0
                // to 2 from units 0 to 2 and files 3 to 6 from units 5 to 8. imageNumber becomes
                // "3,4" and coolCount 7.
                if (coolGifItem.isAvailable(partition))
                {
                    // A separator goes before every entry except the first.
                    if (!content.isEmpty())
                    {
                        content += ",";
                        imageNumber += ",";
                    }

                    content += coolGifItem.getFileName();
                    imageNumber += coolGifSizes.get(i);

                    int coolgifStartIndex = (int)coolGifIndexes.get(i);
                    int coolgifCount = (int)coolGifSizes.get(i);

                    coolCount += coolgifCount;

                    int endIndex = coolgifStartIndex + coolgifCount;

                    List coolGifListUnits = list.subList(coolgifStartIndex, endIndex);
                    for (Iterator iterator = coolGifListUnits.iterator(); iterator.hasNext(); )
                    {
                        EffectFrame unit = (EffectFrame)iterator.next();
                        // Each frame gets a PNG, when it renders to a bitmap, and a .cah file with
                        // the same running number.
                        String coolGifBmpPath = coolFilePath + currentIndex + ".png";
                        String caFileName = coolFilePath + currentIndex + ".cah";

                        Bitmap bitmap = unit.toBitmap();
                        // A null bitmap skips the PNG, but the .cah file is still required.
                        if (bitmap!= null && !BitmapUtils.saveAsPng(bitmap, coolGifBmpPath))
                        {
                            // Stops the export before the model is touched; files already written
                            // stay on disk.
                            throw new RenderAbortException();
                        }

                        if (!unit.save(caFileName))
                        {
                            throw new RenderAbortException();
                        }
                        currentIndex++;
                    }
                }
            }

            PartitionModel model = partition.getPartitionModel();
            // The model is marked as having a cool background only when at least one available
            // item contributed frames. Otherwise the flag is cleared and the other cool fields
            // keep their old values.
            if (!content.isEmpty() && !imageNumber.isEmpty() && coolCount > 0)
            {
                model.setCoolBackgroundFlag(true);
                model.setCoolBackgroundContent(content);
                model.setCoolBackgroundImageNumber(imageNumber);
                model.setCoolBackgroundNumber(coolCount);
                // Speed and stay value come from the first PartitionData's layout settings, not
                // from this object's speed field.
                model.setCoolBackgroundSpeed((byte)data.layout.inSettings.speedValue);
                model.setCoolBackgroundStayValue(data.layout.inSettings.stopValue);
            }
            else {
                model.setCoolBackgroundFlag(false);
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            // Reader and stream are closed in separate try blocks, so a failure closing one does
            // not skip the other.
            try
            {
                if (tmpReader != null)
                    tmpReader.close();
            }
            catch (Exception ex2)
            {

            }

            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }
        return 0;
    }


    /**
     * Reads only the first int of a type 1 colour-effect record and maps effect types 22, 23, 24
     * and 25 to codes 201, 202, 203 and 204. Any other value, or a read failure, yields -1, which
     * loadColorEffectContent drops. buildColorEffectMap performs the reverse mapping when writing.
     */
    private int mapLegacyEffect(PartitionRenderer partition, byte[] data)
    {
        ByteArrayInputStream ms = null;
        DataReader tmpReader = null;

        int effectNumber = -1;

        try
        {
            ms = new ByteArrayInputStream(data, 0, data.length);
            tmpReader = new DataReader(ms);

            int effectType = tmpReader.readInt();

            if (effectType == 22)
            {
                effectNumber = 201;
            }
            else if (effectType == 23)
            {
                effectNumber = 202;
            }
            else if (effectType == 24)
            {
                effectNumber = 203;
            }
            else if (effectType == 25)
            {
                effectNumber = 204;
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (tmpReader != null)
                    tmpReader.close();
            }
            catch (Exception ex2)
            {

            }

            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }

        return effectNumber;
    }

    /**
     * Colour-effect counterpart of loadCoolBackgroundContent. Type 1 records are decoded by
     * mapLegacyEffect and type 2 records by detectEffectCode, and each record that yields a
     * positive code contributes its frames as files under ColorEffect. Every kept record is
     * written, with no availability check, and the result goes to the renderer's effect rather
     * than its model. Returns 0 on every path.
     */
    private int loadColorEffectContent(PartitionRenderer partition)
    {
        if (layout.label == null || layout.label.length() == 0 || items.size() == 0)
        {
            return 0;
        }

        LinkedList colorEffectType = new LinkedList();
        LinkedList colorEffectIndexes = new LinkedList();
        LinkedList colorEffectSizes = new LinkedList();

        ByteArrayInputStream ms = null;
        DataReader tmpReader = null;

        // The renderer must also be an EffectItem. If the cast near the end fails, or anything
        // else throws, the catch ends the method and the effect is not updated.
        try
        {
            byte[] tmpByteArray = Base64.decode(layout.label, Base64.DEFAULT);

            ms = new ByteArrayInputStream(tmpByteArray, 0, tmpByteArray.length);
            tmpReader = new DataReader(ms);

            int len = 0;
            int offset = 0;
            int count = 0;
            // each record: type, frame count, payload length, payload
            while (len < tmpByteArray.length)
            {
                int resType = tmpReader.readInt();
                int resCount = tmpReader.readInt();
                int resLen = tmpReader.readInt();
                len += 12;

                if (resLen > 0)
                {
                    len += resLen;

                    byte[] itemData = new byte[resLen];
                    tmpReader.read(itemData, 0, resLen);
                    if (resType == 1)
                    {
                        int textEffectValue = mapLegacyEffect(partition, itemData);
                        // Records whose code is not recognised are dropped, but offset below still
                        // advances by their frame count, which keeps later records aligned with
                        // their frames.
                        if (textEffectValue > 0)
                        {
                            colorEffectType.add(textEffectValue);

                            colorEffectIndexes.add(offset);
                            colorEffectSizes.add(resCount);

                            count += resCount;
                        }
                    }
                    else if (resType == 2)
                    {
                        int textEffectValue = detectEffectCode(partition, itemData);
                        if (textEffectValue > 0)
                        {
                            colorEffectType.add(textEffectValue);

                            colorEffectIndexes.add(offset);
                            colorEffectSizes.add(resCount);

                            count += resCount;
                        }
                    }
                }

                // Example: three records with 2, 4 and 3 frames, where the middle one is not
                // recognised, give kept offsets 0 and 6 and a count of 5.
                offset += resCount;
            }

            String effectFilePath = partition.getPartitionDir() + File.separator + "ColorEffect" + File.separator;

            PartitionData data = (PartitionData)items.get(0);
            LinkedList list = data.getSecondaryUnits();
            // Same guard as the cool path: every counted frame must exist among the first
            // PartitionData's secondary units.
            if (list.size() < count)
            {
                return 0;
            }

            File effectDir = new File(effectFilePath);
            if (!effectDir.exists())
            {
                effectDir.mkdirs();
            }

            String effectContent = "";
            String effectImageNumber = "";
            // currentIndex numbers files consecutively across all kept effects; for example,
            // effects with 2 and then 3 frames produce 0.png to 4.png.
            int currentIndex = 0;
            for (int i = 0; i < colorEffectType.size(); i++)
            {
                // Codes and frame counts are comma-joined in the same order, with a separator
                // after every entry except the last.
                effectContent += colorEffectType.get(i);
                effectImageNumber += colorEffectSizes.get(i);

                if (i < colorEffectType.size() - 1)
                {
                    effectContent += ",";
                    effectImageNumber += ",";
                }

                int colorEffectStartIndex = (int)colorEffectIndexes.get(i);
                int colorEffectCount = (int)colorEffectSizes.get(i);

                int endIndex = colorEffectStartIndex + colorEffectCount;

                List colorEffectListUnits = list.subList(colorEffectStartIndex, endIndex);
                for (Iterator iterator = colorEffectListUnits.iterator(); iterator.hasNext(); )
                {
                    EffectFrame unit = (EffectFrame)iterator.next();
                    String swfBmpPath = effectFilePath + currentIndex + ".png";
                    String caFileName = effectFilePath + currentIndex + ".cah";

                    Bitmap bitmap = unit.toBitmap();
                    if (bitmap!= null && !BitmapUtils.saveAsPng(bitmap, swfBmpPath))
                    {
                        throw new RenderAbortException();
                    }

                    if (!unit.save(caFileName))
                    {
                        throw new RenderAbortException();
                    }

                    currentIndex++;
                }
            }

            EffectItem item = (EffectItem)partition;
            item.getEffect().setColorEffectContent(effectContent);
            item.getEffect().setColorEffectImageNumber(effectImageNumber);
            // Stores count, the total of kept frames, which equals currentIndex after the loop.
            item.getEffect().setColorEffectNumber(count);
            item.getEffect().setColorEffectSpeed((byte)data.layout.inSettings.speedValue);
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (tmpReader != null)
                    tmpReader.close();
            }
            catch (Exception ex2)
            {

            }

            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }
        return 0;
    }

    /**
     * Packs the partition's background RGB into the form stored in color and in the header.
     */
    private int getBackgroundColor(PartitionRenderer partition)
    {
        return ImageCodec.getInstance().packPixel(partition.getPartitionModel().getBackgroundColorRGB());
    }

    /**
     * Same as getBackgroundColor, but reads the colour from the slot's program model.
     */
    private int getBackgroundColorOfSlot(ProgramRenderer program)
    {
        return ImageCodec.getInstance().packPixel(program.getProgram().getBackgroundColorRGB());
    }

    /**
     * Builds the record stream that loadCoolBackgroundContent parses. Each descriptor from the
     * model's comma-separated cool content is paired with its frame count. For each pair it writes
     * the item key (1 for GIF, 2 for SWF), the count, the payload length and the payload. Any
     * exception leaves the result null.
     */
    private byte[] encodeCoolBackgrounds(PartitionRenderer partition)
    {
        PartitionModel model = partition.getPartitionModel();

        ByteArrayOutputStream ms = null;
        byte[] data = null;

        try
        {
            ms = new ByteArrayOutputStream();

            String[] coolBgContent = model.getCoolBackgroundContent().split(",");
            String[] coolBgImageNumber = model.getCoolBackgroundImageNumber().split(",");

            // Only pairs with both parts are encoded. For example, two descriptors with the image
            // numbers "3" give a single record, for the first descriptor.
            int menuCount = Math.min(coolBgContent.length, coolBgImageNumber.length);
            for (int i = 0; i < menuCount; i++)
            {
                int number = Integer.parseInt(coolBgImageNumber[i]);

                Map map = buildCoolItemMap(partition, coolBgContent[i]);
                // An empty map means the descriptor had fewer than six fields or its serialization
                // returned null, and no record is written for it.
                if (map.size() > 0)
                {
                    Iterator menuIterator = map.entrySet().iterator();
                    if (menuIterator.hasNext())
                    {
                        Map.Entry menuEntry = (Map.Entry)menuIterator.next();
                        int menuKey = (int)menuEntry.getKey();
                        byte[] backgroundData = (byte[])menuEntry.getValue();

                        // The header order of key, count and length mirrors the three readInt
                        // calls in loadCoolBackgroundContent. The 12-byte header plus the payload
                        // form one record.
                        ms.write(ByteUtil.intToBytes(menuKey));
                        ms.write(ByteUtil.intToBytes(number));
                        ms.write(ByteUtil.intToBytes(backgroundData.length));
                        ms.write(backgroundData);
                    }
                }
            }

            ms.flush();
            data = ms.toByteArray();
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }

        return data;
    }

    /**
     * Turns one semicolon-separated descriptor, as produced by getFileName, into a single-entry
     * map from record key to item bytes. Field 1 selects the kind: 0 gives a GIF item under key 1,
     * and any other value gives an SWF item under key 2 whose fromBackres is that value. A
     * non-numeric field 1 throws NumberFormatException to the caller.
     */
    private Map buildCoolItemMap(PartitionRenderer partition, String menuItem)
    {
        Map map = new HashMap();

        String[] itemValues = menuItem.split(";");

        // Descriptors with fewer than six fields produce an empty map, which the caller skips.
        if (itemValues.length < 6)
        {
            return map;
        }

        int key = 1;
        byte[] data = null;
        int type = Integer.parseInt(itemValues[1]);
        if (type == 0)
        {
            data = serializeGifItem(partition, menuItem);
        }
        else {
            key = 2;
            data = serializeSwfItem(partition, menuItem, type);
        }

        // A null payload also leaves the map empty.
        if (data != null)
            map.put(key, data);

        return map;
    }

    /**
     * fromBackres must be set before parseItemString, because it decides whether the path gets the
     * backres prefix and a thumbnail path.
     */
    private byte[] serializeSwfItem(PartitionRenderer partition, String itemValue, int type)
    {
        SwfBackgroundItem item = new SwfBackgroundItem();
        item.fromBackres = type;

        item.parseItemString(partition, itemValue);
        return item.toBytes(partition);
    }

    /**
     * GIF item built from a descriptor; the returned bytes follow the layout of
     * GifBackgroundItem.toBytes.
     */
    private byte[] serializeGifItem(PartitionRenderer partition, String itemValue)
    {
        GifBackgroundItem item = new GifBackgroundItem();
        item.parseItemString(partition, itemValue);
        return item.toBytes(partition);
    }

    /**
     * Common shape of the GIF and SWF items decoded from a label record. start and count locate
     * the item's frames in the secondary unit list, and data keeps the raw payload. isAvailable
     * decides whether the frames are exported, and getFileName produces the descriptor stored in
     * the model's cool content.
     */
    abstract class BackgroundItem
    {
        public int type = 0;
        public int start = 0;
        public int count = 0;
        public byte[] data = null;

        public abstract boolean isAvailable(PartitionRenderer partition);

        public abstract String getFileName();
    }

    /**
     * SWF-based item whose payload is seven ints followed by path, name and thumbnail path. Each
     * string is stored with a length prefix in "UnicodeLittleUnmarked", which is UTF-16
     * little-endian with no byte-order mark. parseBytes reads and toBytes writes this same order.
     */
    class SwfBackgroundItem extends BackgroundItem {
        public  int type4 = 0;
        /**
         * 1 when the file is looked up among bundled resources; isAvailable checks assets only in
         * that case.
         */
        public  int fromResource = 1;
        /**
         * Defaults to 0xFFFF0000, opaque red as an ARGB int; parseItemString replaces it with
         * computeColor.
         */
        public  int color = 0xFFFF0000;
        public  int speed = 0;
        public  int repeat = 0;
        public  int stayValue = 0;
        public  int flagL = 1;
        public  String path = "";
        public  String name = "";
        public  String thumbPath = "";

        /**
         * Set from the record type when the item is loaded, or from descriptor field 1 before
         * parseItemString when it is serialized. The value 1 adds the backres prefix.
         */
        public int fromBackres = 0;

        /**
         * Picks a fully transparent colour (alpha 0) from the model's grey level and colour type.
         * With grey level 0, types 1, 2 and 4 give RGB (10,128,128), (10,10,128) and (20,20,20),
         * and any other type gives (10,10,10). Otherwise the same types give (0,128,128),
         * (0,0,128) and zero. toBytes replaces the result for colour types 1, 2 and 4.
         */
        private int computeColor(PartitionRenderer partition)
        {
            int color = Color.argb(0, 10, 128, 128);
            if (partition.getPartitionModel().getGrayLevel() == 0)
            {
                switch (partition.getPartitionModel().getColorType())
                {
                    case 1:
                    {
                        color = Color.argb(0, 10, 128, 128);
                        break;
                    }
                    case 2:
                    {
                        color = Color.argb(0, 10, 10, 128);
                        break;
                    }
                    case 4:
                    {
                        color = Color.argb(0, 20, 20, 20);
                        break;
                    }
                    default:
                    {
                        color = Color.argb(0, 10, 10, 10);
                        break;
                    }
                }
            }
            else
            {
                switch (partition.getPartitionModel().getColorType())
                {
                    case 1:
                    {
                        color = Color.argb(0, 0, 128, 128);
                        break;
                    }
                    case 2:
                    {
                        color = Color.argb(0, 0, 0, 128);
                        break;
                    }
                    case 4:
                    {
                        color = Color.argb(0, 0, 0, 0);
                        break;
                    }
                    default:
                    {
                        color = Color.argb(0, 0, 0, 0);
                        break;
                    }
                }
            }

            return color;
        }

        /**
         * Returns 1 when the text after the first dot equals "SWF", ignoring case, and 0
         * otherwise. "wave.swf" gives 1 and "wave" gives 0. "a.b.swf" also gives 0, because only
         * the second dot-separated part is compared.
         */
        private int isSwfFile(String filename)
        {
            String [] fileValues = filename.split("\\.");
            if (fileValues.length > 1 && fileValues[1].toUpperCase().equals("SWF"))
            {
                return 1;
            }
            else {
                return 0;
            }
        }

        /**
         * Available only for resource files that exist as an app asset. The last
         * backslash-separated part of path is looked up under coolbackground/, and a successful
         * open means true. A missing asset makes open throw, and the catch returns false; an item
         * whose fromResource is not 1 is never available.
         */
        @Override
        public boolean isAvailable(PartitionRenderer partition)
        {
            boolean success = false;
            try {
                if (1 == fromResource)
                {
                    String[] tmpValues = path.split("\\\\");

                    String _filename = tmpValues[tmpValues.length - 1];
                    AssetManager am = partition.getContext().getResources().getAssets();
                    String listPath = "coolbackground/" + _filename;
                    am.list(listPath);

                    InputStream assetStream = am.open(listPath);
                    if (assetStream != null)
                    {
                        assetStream.close();
                        success = true;
                    }
                }
            }
            catch (Exception ex)
            {

            }

            return success;
        }

        /**
         * Descriptor for the model's cool content: the bare file name followed by fixed fields.
         * Field 1 is "1", so buildCoolItemMap rebuilds it as an SWF item with fromBackres 1.
         * Example: path "backres\wave.swf" gives a descriptor starting "wave.swf;1;", and
         * serializeSwfItem then restores "backres\wave.swf".
         */
        @Override
        public String getFileName()
        {
            String[] tmpValues = path.split("\\\\");

            String _filename = tmpValues[tmpValues.length - 1];
            return _filename + ";1;0;1;0;-16777216";
        }

        /**
         * Reads the layout written by toBytes. Returns false on any read or decoding failure, and
         * fields read before the failure keep their new values. A zero or negative length leaves
         * the matching string at its previous value.
         */
        public boolean parseBytes(byte[] data)
        {
            ByteArrayInputStream ms = null;
            DataReader tmpReader = null;
            try
            {
                ms = new ByteArrayInputStream(data, 0, data.length);
                tmpReader = new DataReader(ms);

                type4 = tmpReader.readInt();
                fromResource = tmpReader.readInt();
                color = tmpReader.readInt();
                speed = tmpReader.readInt();
                repeat = tmpReader.readInt();
                stayValue = tmpReader.readInt();


                flagL = tmpReader.readInt();

                int fileLen = tmpReader.readInt();
                if (fileLen > 0)
                {
                    byte[] fileName = new byte[fileLen];
                    tmpReader.read(fileName, 0, fileLen);

                    // trim removes surrounding whitespace, including trailing NUL characters, from
                    // the decoded string.
                    path = new String(fileName, "UnicodeLittleUnmarked").trim();
                }

                fileLen = tmpReader.readInt();
                if (fileLen > 0)
                {
                    byte[] fileName = new byte[fileLen];
                    tmpReader.read(fileName, 0, fileLen);

                    name = new String(fileName, "UnicodeLittleUnmarked").trim();
                }

                fileLen = tmpReader.readInt();
                if (fileLen > 0)
                {
                    byte[] fileName = new byte[fileLen];
                    tmpReader.read(fileName, 0, fileLen);

                    thumbPath = new String(fileName, "UnicodeLittleUnmarked").trim();
                }
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                try
                {
                    if (tmpReader != null)
                        tmpReader.close();
                }
                catch (Exception ex2)
                {

                }

                try
                {
                    if (ms!= null)
                        ms.close();
                }
                catch (Exception ex2)
                {

                }
            }

            return true;
        }

        /**
         * Fills the item from a descriptor: field 0 is the file name, type4 comes from its
         * extension, and color comes from computeColor. With fromBackres 1, the path and a .gif
         * thumbnail are placed under backres, so "wave.swf" gives path "backres\wave.swf" and
         * thumbnail "backres\thumb\wave.gif". Otherwise fromResource becomes 0 and the bare name
         * is kept. name is not set here. Always returns true.
         */
        public boolean parseItemString(PartitionRenderer partition, String itemValue)
        {
            String[] words = itemValue.split(";");

            path = words[0];
            // The extension test runs on the bare name, before any prefix is added.
            type4 = isSwfFile(path);

            color = computeColor(partition);

            if (fromBackres == 1)
            {
                fromResource = 1;
                path = "backres\\" + words[0];
                // The thumbnail stem is the part before the first dot.
                thumbPath = "backres\\thumb\\" + words[0].split("\\.")[0] + ".gif";
            }
            else
            {
                fromResource = 0;
            }

            return true;
        }


        /**
         * Serializes in the order parseBytes reads: type4, fromResource, color, speed, repeat,
         * stayValue and flagL, then path, name and thumbnail, each preceded by its byte length.
         * Returns null if string encoding fails before the stream exists. An exception after that
         * returns whatever was written so far.
         */
        public byte[] toBytes(PartitionRenderer partition) {
            byte[] byteArray = null;
            ByteArrayOutputStream ms = null;
            try {
                byte[] filePath = path.getBytes("UnicodeLittleUnmarked");
                byte[] _thumbPath = thumbPath.getBytes("UnicodeLittleUnmarked");
                byte[] _name = name.getBytes("UnicodeLittleUnmarked");

                // Used only as the initial capacity. The 40 bytes cover ten ints (seven fields
                // plus three lengths); adding the string bytes gives exactly the final size.
                int totalResSize = filePath.length + _thumbPath.length + _name.length + 36 + 4;

                ms = new ByteArrayOutputStream(totalResSize);

                // Colour types 1, 2 and 4 replace the colour with cyan, blue and black,
                // overwriting the field as well. For other types the current field value is
                // written.
                switch (partition.getPartitionModel().getColorType())
                {
                    case 1:
                    {
                        color = Color.rgb(0,255, 255);
                        break;
                    }
                    case 2:
                    {
                        color = Color.rgb(0, 0, 255);
                        break;
                    }
                    case 4:
                    {
                        color = Color.rgb(0, 0, 0);
                        break;
                    }
                }

                ms.write(ByteUtil.intToBytes(type4));
                ms.write(ByteUtil.intToBytes(fromResource));
                ms.write(ByteUtil.intToBytes(color));

                ms.write(ByteUtil.intToBytes(speed));
                ms.write(ByteUtil.intToBytes(repeat));
                ms.write(ByteUtil.intToBytes(stayValue));

                ms.write(ByteUtil.intToBytes(flagL));

                ms.write(ByteUtil.intToBytes(filePath.length));
                if (filePath.length > 0)
                {
                    ms.write(filePath);
                }

                ms.write(ByteUtil.intToBytes(_name.length));
                if (_name.length > 0)
                {
                    ms.write(_name);
                }

                ms.write(ByteUtil.intToBytes(_thumbPath.length));
                if (_thumbPath.length > 0)
                {
                    ms.write(_thumbPath);
                }
            }
            catch (Exception ex) {

            }
            finally {
                try {
                    if (ms != null)
                    {
                        byteArray = ms.toByteArray();
                        ms.close();
                        ms = null;
                    }
                } catch (Exception ex) {

                }
            }

            return byteArray;
        }


    }

    /**
     * GIF-based item. Its payload is either two ints (type3 equal to 0x13, then subType), or
     * eleven ints ending with dataLength followed by that many bytes. parseBytes reads and toBytes
     * writes the same order. type3 also selects the GIF file name and whether the item is
     * available.
     */
    class GifBackgroundItem extends BackgroundItem {
        public  int type3 = 0;
        public  int subType = 0;
        public  int flag = 0;
        public  int speedValue = 0;
        public  int colorFlag = 0;
        public  int colorValue = 0;

        public  int flagB = 0;
        public  int colorIndex = 0;
        public  int number = 0;
        public  int extraA = 0;
        public  int extraB = 0;
        public  int dataLength = 0;
        public byte[] data2 = null;

        /**
         * Translates a colour position from 0 to 23, as used in descriptors, into the stored
         * colorIndex value; getFileName searches the table in reverse. Every entry is even.
         */
        public int[] indexTable = new int[]{0x04, 0x34, 0x38, 0x08, 0x0C, 0x10, 0x14, 0x18, 0x1C, 0x20, 0x28, 0x24, 0x2C, 0x30, 0x0A, 0x0E, 0x12, 0x16, 0x1E, 0x22, 0x2A, 0x26, 0x2E, 0x32};

        /**
         * Example: position 3 returns 0x08. Positions of 24 and above return 0, which is not in
         * the table.
         */
        public int mapIndex(int colorIndex)
        {
            if (colorIndex < indexTable.length)
            {
                return indexTable[colorIndex];
            }

            return 0;
        }

        /**
         * True only for the seven type3 values that getFileName maps to a file name. Items with
         * any other type3, including 0x13, are not exported.
         */
        @Override
        public boolean isAvailable(PartitionRenderer partition)
        {
            switch(type3)
            {
                case 0x1A:
                case 0x1B:
                case 0x1C:
                case 0x0D:
                case 0x0C:

                case 0x08:
                case 0x0E:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Builds the descriptor "file;0;number;1;position;colour" that parseItemString reads back;
         * field 1 is "0", so buildCoolItemMap rebuilds a GIF item. The colour field is 2 when
         * colorFlag is 1 and the raw colorValue otherwise, matching parseItemString. Example:
         * type3 0x0C, number 5, colorIndex 0x08 and colorFlag 1 give "00000005.gif;0;5;1;3;2".
         */
        @Override
        public String getFileName()
        {
            String _name = "";
            switch(type3)
            {
                case 0x1A:
                    _name = "00000001.gif";
                    break;
                case 0x1B:
                    _name = "00000002.gif";
                    break;
                case 0x1C:
                    _name = "00000003.gif";
                    break;
                case 0x0D:
                    _name = "00000004.gif";
                    break;
                case 0x0C:
                    _name = "00000005.gif";
                    break;
                case 0x08:
                    _name = "00000006.gif";
                    break;
                case 0x0E:
                    _name = "00000008.gif";
                    break;
                default:
                    break;
            }

            // table entries are even, so the lowest bit is ignored
            int colorIndex1 = (colorIndex >> 1) << 1;
            // When no table entry matches, position 0 is written.
            int v = 0;
            for (int i = 0; i< indexTable.length; i++)
            {
                if (colorIndex1 == indexTable[i])
                {
                    v = i;
                    break;
                }
            }

            int color = 1 == colorFlag? 2 : colorValue;
            return _name + ";" + "0;" + number + ";" + "1;" + v + ";" + color;
        }

        /**
         * Reads the layout described for the class. Returns false on a short or failing read, and
         * the fields read so far keep their new values.
         */
        public boolean parseBytes(byte[] data)
        {
            ByteArrayInputStream ms = null;
            DataReader tmpReader = null;
            try
            {
                ms = new ByteArrayInputStream(data, 0, data.length);
                tmpReader = new DataReader(ms);

                type3 = tmpReader.readInt();

                // A 0x13 record carries only subType, and all other fields keep their defaults.
                if (type3 == 0x13)
                {
                    subType = tmpReader.readInt();
                }
                else
                {
                    flag = tmpReader.readInt();
                    speedValue = tmpReader.readInt();
                    colorFlag = tmpReader.readInt();
                    colorValue = tmpReader.readInt();
                    flagB = tmpReader.readInt();
                    colorIndex = tmpReader.readInt();
                    number = tmpReader.readInt();
                    extraA = tmpReader.readInt();
                    extraB = tmpReader.readInt();
                    dataLength = tmpReader.readInt();

                    // data2 stays null when dataLength is 0 or negative.
                    if (dataLength > 0)
                    {
                        data2 = new byte[dataLength];
                        tmpReader.read(data2, 0, data2.length);
                    }
                }
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                try
                {
                    if (tmpReader != null)
                        tmpReader.close();
                }
                catch (Exception ex2)
                {

                }

                try
                {
                    if (ms!= null)
                        ms.close();
                }
                catch (Exception ex2)
                {

                }
            }

            return true;
        }

        /**
         * Fills the item from a descriptor produced by getFileName. Fields 1 and 3 are parsed only
         * so that a non-numeric value throws NumberFormatException. Field 2 becomes number, field
         * 4 is a colour position converted by mapIndex, and field 5 is the colour. Fewer than six
         * fields throw ArrayIndexOutOfBoundsException, but buildCoolItemMap filters those out
         * first.
         */
        public boolean parseItemString(PartitionRenderer partition, String itemValue)
        {
            String[] words = itemValue.split(";");

            String text = words[0];
            Integer.parseInt(words[1]);
            number = Integer.parseInt(words[2]);
            Integer.parseInt(words[3]);
            colorIndex = Integer.parseInt(words[4]);
            int color = Integer.parseInt(words[5]);

            colorIndex = mapIndex(colorIndex);

            // Colour value 2 is a marker: it sets colorFlag and stores opaque red. Any other value
            // is stored as the colour itself with colorFlag 0, and getFileName turns colorFlag 1
            // back into 2.
            if (color == 2)
            {
                colorFlag = 1;
                colorValue = Color.rgb(0xFF, 0, 0);
            }
            else
            {
                colorFlag = 0;
                colorValue = color;
            }

            // The file name selects type3, the inverse of getFileName. Six names also set flag,
            // speedValue and flagB to 1, while 00000008.gif sets them to 0. An unknown name leaves
            // type3 at 0, which isAvailable rejects.
            switch (text)
            {
                case "00000001.gif":
                    type3 = 0x1A;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;

                    break;
                case "00000002.gif":
                    type3 = 0x1B;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;

                    break;
                case "00000003.gif":
                    type3 = 0x1C;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;
                    break;
                case "00000004.gif":
                    type3 = 0x0D;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;
                    break;
                case "00000005.gif":
                    type3 = 0x0C;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;
                    break;
                case "00000006.gif":
                    type3 = 0x08;

                    flag = 1;
                    speedValue = 1;
                    flagB = 1;
                    break;
                case "00000008.gif":
                    type3 = 0x0E;

                    flag = 0;
                    speedValue = 0;
                    flagB = 0;
                    break;
                default:
                    break;
            }


            return false;
        }

        /**
         * Writes two ints when type3 is 0x13; otherwise it writes the eleven ints in parseBytes
         * order, then data2. Any exception after the stream exists returns the bytes written up to
         * that point.
         */
        public byte[] toBytes(PartitionRenderer partition) {
            byte[] byteArray = null;
            ByteArrayOutputStream ms = null;
            try {
                if (type3 == 0x13)
                {
                    ms = new ByteArrayOutputStream(8);
                    ms.write(ByteUtil.intToBytes(type3));
                    ms.write(ByteUtil.intToBytes(subType));
                }
                else {
                    // 44 bytes for the eleven ints plus the payload, used as the initial capacity.
                    int totalResSize = 44 + dataLength;
                    ms = new ByteArrayOutputStream(totalResSize);

                    ms.write(ByteUtil.intToBytes(type3));
                    ms.write(ByteUtil.intToBytes(flag));
                    ms.write(ByteUtil.intToBytes(speedValue));
                    ms.write(ByteUtil.intToBytes(colorFlag));
                    ms.write(ByteUtil.intToBytes(colorValue));
                    ms.write(ByteUtil.intToBytes(flagB));
                    ms.write(ByteUtil.intToBytes(colorIndex));
                    ms.write(ByteUtil.intToBytes(number));
                    ms.write(ByteUtil.intToBytes(extraA));
                    ms.write(ByteUtil.intToBytes(extraB));

                    ms.write(ByteUtil.intToBytes(dataLength));

                    // data2 is written only when both the declared length and the array are
                    // non-empty.
                    if (dataLength > 0 && data2 != null && data2.length > 0) {
                        ms.write(data2);
                    }
                }
            }
            catch (Exception ex) {

            }
            finally {
                try {
                    if (ms != null)
                    {
                        byteArray = ms.toByteArray();
                        ms.close();
                        ms = null;
                    }
                } catch (Exception ex) {

                }
            }

            return byteArray;
        }

    }

    /**
     * Parses a type 1 payload and returns the item whatever parseBytes reports. On a short payload
     * the item holds the fields read before the failure and defaults elsewhere.
     */
    private GifBackgroundItem parseGifItem(PartitionRenderer partition, byte[] data)
    {
        GifBackgroundItem item = new GifBackgroundItem();

        item.parseBytes(data);


        return item;
    }

    /**
     * Same for type 2 payloads; the caller assigns fromBackres afterwards.
     */
    private SwfBackgroundItem parseSwfItem(PartitionRenderer partition, byte[] data)
    {
        SwfBackgroundItem item = new SwfBackgroundItem();

        item.parseBytes(data);

        return item;
    }

    /**
     * Creates the layout record for a cool background, fills items with one
     * CoolBackgroundAnimation, and links the given background record to this object. The rectangle
     * is the partition's inside its border. Example: x 10, y 0, width 64, height 32 and border 2
     * give formatVersion 12, trackId 2, posX 60 and posY 28. delay 0 marks the layout as a cool
     * background for applyToPartition. Always returns true.
     */
    private boolean buildCoolBackgroundLayout(PartitionRenderer partition, RecordHeader background, int backgroundFlag,
                                              int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        PartitionModel model = partition.getPartitionModel();
        int borderHeight = 0;
        if (model.getBorderFlag())
        {
            // borderHeight stays 0 when the model has no border, so the layout then covers the
            // whole partition.
            borderHeight = BorderEffect.borderHeight(partition);
        }

        RecordHeader record = new RecordHeader();
        record.extraData = background.extraData;
        record.formatVersion = model.getX() + borderHeight;
        record.trackId = model.getY() + borderHeight;

        record.posX = model.getWidth() - borderHeight * 2;
        record.posY = model.getHeight() - borderHeight * 2;
        record.flagsB = 0x08;
        record.zOrder = roundCount;
        record.delay = 0;
        record.flagsA = 1;

        record.hasInnerNode = true;
        record.flagsC = 0x10;
        // These initial timing values are replaced by the sums computed below.
        record.timeOut = 4;
        record.timeIn = 0;

        record.innerContainer = this;

        // Previous items are discarded, so the sums below cover only the new item.
        this.items.clear();

        {
            // The four trailing ints are passed by position into the item's loadFromModel
            // parameters. A null result leaves items empty, and timeIn and timeOut then stay 0.
            PartitionData data = createPlainItem(partition, background.extraData, renditionNumber, roundCount, markFlag, shadowFlag);
            if (data != null) {
                this.items.add(data);
            }
        }

            record.innerTransform = null;
            record.timeIn = 0;
            record.timeOut = 0;

            boolean fitWidth = false;
            boolean fitHeight = false;
            boolean fitFill = false;

            // timeIn sums bodySize and timeOut keeps the largest stride, and each then gets 112
            // added per item. Example: one item with bodySize 500 and stride 40 gives timeIn 612
            // and timeOut 152.
            for (int j = 0; j < items.size(); j++) {
                record.timeIn += ((PartitionData) items.get(j)).bodySize;
                if (record.timeOut < ((PartitionData) items.get(j)).stride) {
                    record.timeOut = ((PartitionData) items.get(j)).stride;
                }

                if (((PartitionData) items.get(j)).fitWidth) {
                    fitWidth = true;
                }

                if (((PartitionData) items.get(j)).fitHeight) {
                    fitHeight = true;
                }

                if (((PartitionData) items.get(j)).fitBoth) {
                    fitFill = true;
                }
            }

            record.timeIn += items.size() * 112;
            record.timeOut += items.size() * 112;

            // Each fit flag found on any item sets one bit on top of 0x08: 0x20 for width, 0x40
            // for height and 0x80 for both.
            if (fitWidth)
            {
                record.flagsB |= 0x20;
            }
            if (fitHeight)
            {
                record.flagsB |= 0x40;
            }
            if (fitFill)
            {
                record.flagsB |= 0x80;
            }

        layout = record;

        // Marks the background record dirty and points it at this object. Its alpha stores
        // backgroundFlag + 1, so index 0 is stored as 1.
        background.dirty = true;
        background.innerContainer = this;
        background.flagsC |= 0x40;
        background.alpha = backgroundFlag + 1;

        return true;
    }


    /**
     * Creates a CoolBackgroundAnimation, sets its listener first, then loads it from the partition
     * model with the four ints in order, and returns it as a PartitionData.
     */
    private PartitionData createPlainItem(PartitionRenderer partition, ProgramSender parent, int id, int priority, int count,int packageIndex) {
        CoolBackgroundAnimation plain = new CoolBackgroundAnimation();
        plain.listener = parent;
        plain.loadFromModel(partition, id, priority, count, packageIndex);

        return plain;
    }

    /**
     * Slot version of buildCoolBackgroundLayout. The geometry comes from the program's model, and
     * extraData and the item's listener come from pool.progress. Instead of a background
     * RecordHeader, the pool's PartitionRecord is linked with backgroundFlag + 1. Always returns
     * true.
     */
    private boolean buildCoolBackgroundLayoutFromSlot(ProgramRenderer slot, PartitionManager pool, int backgroundFlag,
                                              int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        PartitionModel model = slot.getProgram();
        int borderHeight = 0;
        if (model.getBorderFlag())
        {
            borderHeight = BorderEffect.borderHeight(slot);
        }

        RecordHeader record = new RecordHeader();
        record.extraData = pool.progress;
        record.formatVersion = model.getX() + borderHeight;
        record.trackId = model.getY() + borderHeight;

        record.posX = model.getWidth() - borderHeight * 2;
        record.posY = model.getHeight() - borderHeight * 2;
        record.flagsB = 0x08;
        record.zOrder = roundCount;
        record.delay = 0;
        record.flagsA = 1;

        record.hasInnerNode = true;
        record.flagsC = 0x10;
        record.timeOut = 4;
        record.timeIn = 0;

        record.innerContainer = this;

        this.items.clear();

        {
            // slot is passed where a PartitionRenderer is expected, so a ProgramRenderer is one.
            PartitionData data = createPlainItem(slot, pool.progress, renditionNumber, roundCount, markFlag, shadowFlag);
            if (data != null) {
                this.items.add(data);
            }
        }

        boolean success = false;


        {
            record.innerTransform = null;
            record.timeIn = 0;
            record.timeOut = 0;

            boolean fitWidth = false;
            boolean fitHeight = false;
            boolean fitFill = false;

            for (int j = 0; j < items.size(); j++) {
                record.timeIn += ((PartitionData) items.get(j)).bodySize;
                if (record.timeOut < ((PartitionData) items.get(j)).stride) {
                    record.timeOut = ((PartitionData) items.get(j)).stride;
                }

                if (((PartitionData) items.get(j)).fitWidth) {
                    fitWidth = true;
                }

                if (((PartitionData) items.get(j)).fitHeight) {
                    fitHeight = true;
                }

                if (((PartitionData) items.get(j)).fitBoth) {
                    fitFill = true;
                }
            }

            record.timeIn += items.size() * 112;
            record.timeOut += items.size() * 112;

            if (fitWidth)
            {
                record.flagsB |= 0x20;
            }
            if (fitHeight)
            {
                record.flagsB |= 0x40;
            }
            if (fitFill)
            {
                record.flagsB |= 0x80;
            }
        }

        layout = record;

        PartitionManager.PartitionRecord record1 = pool.record;
        record1.backgroundFlag = backgroundFlag + 1;
        record1.background = this;

        success = true;
        return success;
    }

    /**
     * Snapshots the model into the state fields before serialization: flags 3, version 0x14 (which
     * makes the load path parse layout.label), kind 9 and options 1. With the background flag on,
     * flags becomes 7, and effect, image, speed, colour and number are copied through the id
     * tables. Example: effects index 2 and image index 0 store effect 3 and imageIndex 1.
     */
    private void captureBackground(PartitionRenderer partition)
    {
        flags = 0x3;
        version = 0x14;
        kind = 0x9;
        options = 1;

        int backgroundColor = getBackgroundColor(partition);
        // The first 16 header bytes hold the packed colour and three zero ints; bytes 16 to 31
        // keep whatever they held before.
        System.arraycopy( ByteUtil.intToBytes( backgroundColor ), 0, header, 0, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 4, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 8, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 12, 4 );

        if (partition.getPartitionModel().getBackgroundFlag())
        {
            flags |= 4;
            effect = effectIds[partition.getPartitionModel().getBackgroundEffectsIndex()];
            imageIndex = imageIds[partition.getPartitionModel().getBackgroundImageIndex()];
            enabled = 1;
            speed = partition.getPartitionModel().getBackgroundSpeedValue();

            if (partition.getPartitionModel().getBackgroundColorRandom())
            {
                // applyToPartition reads bit 1 of options back as the random-colour setting.
                options |= 2;
            }

            color = getBackgroundColor(partition);
            number = partition.getPartitionModel().getBackgroundNumberValue();
        }
    }

    /**
     * Performs the same steps as captureBackground; applyColorEffect calls it before encoding the
     * colour effects.
     */
    private void captureEffectState(PartitionRenderer partition)
    {
        flags = 0x3;
        version = 0x14;
        kind = 0x9;
        options = 1;

        int backgroundColor = getBackgroundColor(partition);
        System.arraycopy( ByteUtil.intToBytes( backgroundColor ), 0, header, 0, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 4, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 8, 4 );
        System.arraycopy( ByteUtil.intToBytes( 0 ), 0, header, 12, 4 );

        if (partition.getPartitionModel().getBackgroundFlag())
        {
            flags |= 4;
            effect = effectIds[partition.getPartitionModel().getBackgroundEffectsIndex()];
            imageIndex = imageIds[partition.getPartitionModel().getBackgroundImageIndex()];
            enabled = 1;
            speed = partition.getPartitionModel().getBackgroundSpeedValue();

            if (partition.getPartitionModel().getBackgroundColorRandom())
            {
                options |= 2;
            }

            color = getBackgroundColor(partition);
            number = partition.getPartitionModel().getBackgroundNumberValue();
        }
    }

    /**
     * Same construction as buildCoolBackgroundLayout, except that delay is 1 and the single item
     * is an EffectAnimation from createRichItem. The delay of 1 later sends applyToPartition to
     * loadColorEffectContent. Always returns true.
     */
    private boolean buildColorEffectLayout(PartitionRenderer partition, RecordHeader background, int backgroundFlag,
                                              int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        PartitionModel model = partition.getPartitionModel();
        int borderHeight = 0;
        if (model.getBorderFlag())
        {
            borderHeight = BorderEffect.borderHeight(partition);
        }

        RecordHeader record = new RecordHeader();
        record.extraData = background.extraData;
        record.formatVersion = model.getX() + borderHeight;
        record.trackId = model.getY() + borderHeight;

        record.posX = model.getWidth() - borderHeight * 2;
        record.posY = model.getHeight() - borderHeight * 2;
        record.flagsB = 0x08;
        record.zOrder = roundCount;
        record.delay = 1;
        record.flagsA = 1;

        record.hasInnerNode = true;
        record.flagsC = 0x10;
        record.timeOut = 4;
        record.timeIn = 0;

        record.innerContainer = this;

        this.items.clear();

        {
            PartitionData data = createRichItem(partition, background.extraData, renditionNumber, roundCount, markFlag, shadowFlag);
            if (data != null) {
                this.items.add(data);
            }
        }

        boolean success = false;

        {
            record.innerTransform = null;
            record.timeIn = 0;
            record.timeOut = 0;

            boolean fitWidth = false;
            boolean fitHeight = false;
            boolean fitFill = false;

            for (int j = 0; j < items.size(); j++) {
                record.timeIn += ((PartitionData) items.get(j)).bodySize;
                if (record.timeOut < ((PartitionData) items.get(j)).stride) {
                    record.timeOut = ((PartitionData) items.get(j)).stride;
                }

                if (((PartitionData) items.get(j)).fitWidth) {
                    fitWidth = true;
                }

                if (((PartitionData) items.get(j)).fitHeight) {
                    fitHeight = true;
                }

                if (((PartitionData) items.get(j)).fitBoth) {
                    fitFill = true;
                }
            }

            record.timeIn += items.size() * 112;
            record.timeOut += items.size() * 112;

            if (fitWidth)
            {
                record.flagsB |= 0x20;
            }
            if (fitHeight)
            {
                record.flagsB |= 0x40;
            }
            if (fitFill)
            {
                record.flagsB |= 0x80;
            }
        }

        layout = record;

        background.dirty = true;
        background.innerContainer = this;
        background.flagsC |= 0x40;
        background.alpha = backgroundFlag + 1;

        success = true;

        return success;
    }

    /**
     * Like createPlainItem, but builds an EffectAnimation.
     */
    private PartitionData createRichItem(PartitionRenderer partition, ProgramSender parent, int id, int priority, int count,int packageIndex) {
        EffectAnimation plain = new EffectAnimation();
        plain.listener = parent;
        plain.loadFromModel(partition, id, priority, count, packageIndex);

        return plain;
    }

    /**
     * Payload for a plain colour effect: eleven ints (44 bytes), with the effect type first and
     * 0xFFFF0000, opaque red, in the fifth slot. This is the same shape as a GifBackgroundItem
     * record whose type3 is not 0x13. mapLegacyEffect reads back only the first int, so effect 22
     * becomes code 201 again.
     */
    private byte[] buildDefaultEffectBytes(int effect)
    {
        byte[] byteArray = null;
        ByteArrayOutputStream ms = null;
        try {
            ms = new ByteArrayOutputStream(44);
            ms.write(ByteUtil.intToBytes(effect));

            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0xFFFF0000));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
        }
        catch (Exception ex) {

        }
        finally {
            try {
                if (ms != null)
                {
                    byteArray = ms.toByteArray();
                    ms.close();
                    ms = null;
                }
            } catch (Exception ex) {

            }
        }

        return byteArray;
    }

    /**
     * Recognises a text colour effect from a type 2 payload. It reads seven ints, and only when
     * the first two are both 1 does it read three length-prefixed UTF-16 little-endian strings: a
     * file name, a short text and a thumbnail path. Known text and file pairs map to codes 101 to
     * 105, 205 and 206. Anything else, or a read failure, gives -1.
     */
    private int detectEffectCode(PartitionRenderer partition, byte[] data)
    {
        ByteArrayInputStream ms = null;
        DataReader tmpReader = null;

        int effectNumber = -1;

        try
        {
            ms = new ByteArrayInputStream(data, 0, data.length);
            tmpReader = new DataReader(ms);

            int effectType = tmpReader.readInt();
            int startIndex = tmpReader.readInt();
            int times = tmpReader.readInt();
            int clrFont = tmpReader.readInt();
            int clrAlphaBack = tmpReader.readInt();
            int clrAlphaFont = tmpReader.readInt();
            int font = tmpReader.readInt();

            // buildTextEffectBytes writes 1 and 1 in these slots, so its payloads always reach the
            // string checks.
            if (effectType == 1 && startIndex == 1) {
                int textLen = tmpReader.readInt();
                String name;
                if (textLen > 0) {
                    byte[] fileName = new byte[textLen];
                    tmpReader.read(fileName, 0, textLen);

                    name = new String(fileName, "UnicodeLittleUnmarked");
                } else {
                    name = "";
                }

                int picLen = tmpReader.readInt();
                String pic;
                if (picLen > 0) {
                    byte[] fileName = new byte[picLen];
                    tmpReader.read(fileName, 0, picLen);

                    pic = new String(fileName, "UnicodeLittleUnmarked");
                } else {
                    pic = "";
                }

                // the thumbnail path is read but not needed
                int thumbLen = tmpReader.readInt();
                if (thumbLen > 0) {
                    byte[] fileName = new byte[thumbLen];
                    tmpReader.read(fileName, 0, thumbLen);

                    new String(fileName, "UnicodeLittleUnmarked");
                }

                // The comparison ignores case, and the file names contain a backslash. For
                // example, text "000005" with "textcolorres\000005.swf" gives 205. The thumbnail
                // plays no part.
                if (pic.length() > 0 && name.length() > 0) {
                    if (pic.toLowerCase().equals("000005") && name.toLowerCase().equals("textcolorres\\000005.swf")) {
                        effectNumber = 205;
                    } else if (pic.toLowerCase().equals("000006") && name.toLowerCase().equals("textcolorres\\000006.swf")) {
                        effectNumber = 206;
                    } else if (pic.toLowerCase().equals("000007") && name.toLowerCase().equals("textcolorres\\000001.swf")) {
                        effectNumber = 101;
                    } else if (pic.toLowerCase().equals("000008") && name.toLowerCase().equals("textcolorres\\000002.swf")) {
                        effectNumber = 102;
                    } else if (pic.toLowerCase().equals("000009") && name.toLowerCase().equals("textcolorres\\000003.swf")) {
                        effectNumber = 103;
                    } else if (pic.toLowerCase().equals("000010") && name.toLowerCase().equals("textcolorres\\000004.swf")) {
                        effectNumber = 104;
                    } else if (pic.toLowerCase().equals("000011") && name.toLowerCase().equals("textcolorres\\000007.swf")) {
                        effectNumber = 105;
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (tmpReader != null)
                    tmpReader.close();
            }
            catch (Exception ex2)
            {

            }

            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }

        return effectNumber;
    }

    /**
     * Inverse of detectEffectCode: each known code selects a file name, thumbnail and text,
     * written after seven ints in the order file, text, thumbnail. Unknown codes return null, so
     * buildColorEffectMap adds nothing for them. Example: 102 writes "textcolorres\000002.swf" and
     * "000008", which detectEffectCode maps back to 102.
     */
    private byte[] buildTextEffectBytes(PartitionRenderer partition, int effect) {
        String name;
        String pic;
        String text;

        switch (effect) {
            case 101:
                name = "textcolorres\\000001.swf";
                pic = "textcolorres\\thumb\\7.gif";
                text = "000007";
                break;
            case 102:
                name = "textcolorres\\000002.swf";
                pic = "textcolorres\\thumb\\8.gif";
                text = "000008";
                break;
            case 103:
                name = "textcolorres\\000003.swf";
                pic = "textcolorres\\thumb\\9.gif";
                text = "000009";
                break;
            case 104:
                name = "textcolorres\\000004.swf";
                pic = "textcolorres\\thumb\\10.gif";
                text = "000010";
                break;
            case 105:
                name = "textcolorres\\000007.swf";
                pic = "textcolorres\\thumb\\11.gif";
                text = "000011";
                break;
            case 205:
                name = "textcolorres\\000005.swf";
                pic = "textcolorres\\thumb\\5.gif";
                text = "000005";
                break;
            case 206:
                name = "textcolorres\\000006.swf";
                pic = "textcolorres\\thumb\\6.gif";
                text = "000006";
                break;
            default:
                return null;
        }

        byte[] byteArray = null;
        ByteArrayOutputStream ms = null;
        try {
            byte[] filePath = name.getBytes("UnicodeLittleUnmarked");
            byte[] thumbPath = pic.getBytes("UnicodeLittleUnmarked");
            byte[] momoText = text.getBytes("UnicodeLittleUnmarked");

            // The 40 bytes cover the seven ints and three lengths; the total is used as the
            // initial capacity.
            int totalResSize = filePath.length + thumbPath.length + momoText.length + 36 + 4;

            ms = new ByteArrayOutputStream(totalResSize);
            // Opaque red unless colour type 1, 2 or 4 selects cyan, blue or black, as in
            // SwfBackgroundItem.toBytes.
            int color = 0xFFFF0000;

            switch (partition.getPartitionModel().getColorType())
            {
                case 1:
                {
                    color = Color.rgb(0,255, 255);
                    break;
                }
                case 2:
                {
                    color = Color.rgb(0, 0, 255);
                    break;
                }
                case 4:
                {
                    color = Color.rgb(0, 0, 0);
                    break;
                }
            }

            // The leading 1 and 1 satisfy detectEffectCode's check on effectType and startIndex.
            ms.write(ByteUtil.intToBytes(1));
            ms.write(ByteUtil.intToBytes(1));
            ms.write(ByteUtil.intToBytes(color));
            ms.write(ByteUtil.intToBytes(1));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(0));
            ms.write(ByteUtil.intToBytes(1));

            ms.write(ByteUtil.intToBytes(filePath.length));
            if (filePath.length > 0)
            {
                ms.write(filePath);
            }

            ms.write(ByteUtil.intToBytes(momoText.length));
            if (momoText.length > 0)
            {
                ms.write(momoText);
            }

            ms.write(ByteUtil.intToBytes(thumbPath.length));
            if (thumbPath.length > 0)
            {
                ms.write(thumbPath);
            }

        }
        catch (Exception ex) {

        }
        finally {
            try {
                if (ms != null)
                {
                    byteArray = ms.toByteArray();
                    ms.close();
                    ms = null;
                }
            } catch (Exception ex) {

            }
        }

        return byteArray;
    }

    /**
     * Converts one code from the effect's content into a single-entry map from record key to
     * payload. Text codes go under key 2 with buildTextEffectBytes; every other code goes under
     * key 1 with buildDefaultEffectBytes. The keys match the record types that
     * loadColorEffectContent dispatches on. A non-numeric entry throws NumberFormatException to
     * the caller.
     */
    private Map buildColorEffectMap(PartitionRenderer partition, String colorItem)
    {
        Map map = new HashMap();

        int keyIndex = 2;
        int effectType = Integer.parseInt(colorItem);

        // 101-105, 205 and 206 are text effects; every other value is a plain effect
        switch (effectType)
        {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                keyIndex = 2;
                break;
            }
            case 205:
            case 206: {
                keyIndex = 2;
                break;
            }
            default:
            {
                keyIndex = 1;
                break;
            }
        }

        // Reverse of mapLegacyEffect: 201, 203 and 204 give effects 22, 24 and 25, while 202 and
        // any other non-text code fall back to 23.
        int effect = 23;
        switch (effectType)
        {
            case 201: {
                effect = 22;
                break;
            }
            case 203: {
                effect = 24;
                break;
            }
            case 204: {
                effect = 25;
                break;
            }
        }

        byte[] data = null;
        if (keyIndex == 1)
        {
            data = buildDefaultEffectBytes(effect);
        }
        else
        {
            data = buildTextEffectBytes(partition, effectType);
        }

        if (data != null)
            map.put(keyIndex, data);

        return map;
    }

    /**
     * Builds the source bytes for a colour effect's label. For each comma-separated code it writes
     * the key, the frame count from the same position in the image-number list, the payload length
     * and the payload. This is the record shape that loadColorEffectContent reads. Any exception,
     * including a failed cast when the renderer is not an EffectItem, leaves the result null.
     */
    private byte[] encodeColorEffects(PartitionRenderer partition)
    {
        EffectItem item = (EffectItem)partition;

        ByteArrayOutputStream ms = null;
        byte[] data = null;

        try
        {
            ms = new ByteArrayOutputStream();

            String[] colorEffectContent = item.getEffect().getColorEffectContent().split(",");
            String[] imageNumber = item.getEffect().getColorEffectImageNumber().split(",");

            for (int i = 0; i < colorEffectContent.length; i++)
            {
                int number = Integer.parseInt(imageNumber[i]);

                Map map = buildColorEffectMap(partition, colorEffectContent[i]);
                if (map.size() > 0)
                {
                    Iterator menuIterator = map.entrySet().iterator();
                    if (menuIterator.hasNext())
                    {
                        Map.Entry menuEntry = (Map.Entry)menuIterator.next();
                        int keyIndex = (int)menuEntry.getKey();
                        byte[] backgroundData = (byte[])menuEntry.getValue();

                        ms.write(ByteUtil.intToBytes(keyIndex));
                        ms.write(ByteUtil.intToBytes(number));
                        ms.write(ByteUtil.intToBytes(backgroundData.length));
                        ms.write(backgroundData);
                    }
                }
            }

            ms.flush();
            data = ms.toByteArray();
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                if (ms!= null)
                    ms.close();
            }
            catch (Exception ex2)
            {

            }
        }

        return data;
    }

    /**
     * Reads the first four ints of the 32-byte header. Returns all zeros when the header is null
     * or shorter than 32 bytes, and keeps the values already read if a later read fails. Element 0
     * is the packed background colour written by captureBackground.
     */
    private int[] parseHeader(byte[] data)
    {
        int backgroundMarks[] = new int[4];
        if (data == null || data.length < 32)
        {
            return backgroundMarks;
        }

        ByteArrayInputStream ms = null;
        DataReader tmpReader = null;
        try {
            ms = new ByteArrayInputStream(data, 0, data.length);

            tmpReader = new DataReader(ms);

            int tmp = tmpReader.readInt();

            backgroundMarks[0] = tmp;

            backgroundMarks[1] = tmpReader.readInt();

            backgroundMarks[2] = tmpReader.readInt();

            backgroundMarks[3] = tmpReader.readInt();

        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (tmpReader != null)
                    tmpReader.close();
            }
            catch (Exception ex2) {
            }

            try {
                if (ms != null)
                    ms.close();
            }
            catch (Exception ex2) {
            }
        }

        return backgroundMarks;
    }

    /**
     * Restores the state into the partition model. With bits 0 and 1 of flags set, the colour is
     * copied unless bit 0 of options is set; for version 0x14 the label content is then loaded,
     * with layout.delay choosing the loader. With bits 0 and 2 set, the cool background settings
     * follow. Example: flags 7 with options 3 skips the first colour copy, loads content, then
     * sets the colour, random flag and the rest. Always returns 0.
     */
    public int applyToPartition(PartitionRenderer partition) {

        parseHeader(this.header);

        boolean _enable = (flags & 0x1) == 1;
        boolean _coolBgFlag = _enable && (flags & 0x4) == 0x4;
        if (_enable && (flags & 0x2) == 0x2) {

            if ((options & 0x1) != 1) {
                int _color = ImageCodec.getInstance().decodePixel(color);
                partition.getPartitionModel().setBackgroundColorRGB(_color);
            }

            if (version == 0x14)
            {
                // layout must be non-null here. Within this class, delay 1 is set only by
                // buildColorEffectLayout.
                if (layout.delay == 1)
                {
                    loadColorEffectContent(partition);
                }
                else
                {
                    loadCoolBackgroundContent(partition);
                }
            }
        }

        // Both bits are required; flags 3, as written when the model's background flag is off,
        // stops here.
        if (!_enable || !_coolBgFlag)
        {
            return 0;
        }

        partition.getPartitionModel().setBackgroundFlag(true);
        // Reverse lookup in the id tables, so effect 5 sets index 4. An id that is not found
        // leaves the model's index unchanged.
        for (int i = 0; i < effectIds.length; i++) {
            if (effect == effectIds[i]) {
                partition.getPartitionModel().setBackgroundEffectsIndex((byte) i);
                break;
            }
        }

        for (int i = 0; i < imageIds.length; i++) {
            if (imageIndex == imageIds[i]) {
                partition.getPartitionModel().setBackgroundImageIndex((byte) i);
                break;
            }
        }

        partition.getPartitionModel().setBackgroundSpeedValue((byte) speed);
        // The random flag is reset first, so a stored options value without bit 1 clears an
        // earlier setting.
        partition.getPartitionModel().setBackgroundColorRandom(false);

        if ((options & 0x2) == 0x2) {
            partition.getPartitionModel().setBackgroundColorRandom(true);
        }

        // The colour is written here regardless of bit 0 of options.
        int _color = ImageCodec.getInstance().decodePixel(color);
        partition.getPartitionModel().setBackgroundColorRGB(_color);
        // The cast to byte keeps the low 8 bits, so stored values above 127 become negative.
        partition.getPartitionModel().setBackgroundNumberValue((byte) number);

        return 0;
    }

    /**
     * Slot counterpart of applyToPartition. The first block loads content only for a layout with
     * delay 0 and writes the colour through getPartitionModel; the cool settings go to getProgram.
     * There is no colour-effect loading on this path. Always returns 0.
     */
    public int applyToSlot(ProgramRenderer slot) {

        boolean _enable = (flags & 0x1) == 1;
        boolean _coolBgFlag = _enable && (flags & 0x4) == 0x4;

        if (_enable && (flags & 0x2) == 0x2) {

            if ((options & 0x1) != 1) {
                int _color = ImageCodec.getInstance().decodePixel(color);
                slot.getPartitionModel().setBackgroundColorRGB(_color);
            }

            if (version == 0x14 && layout.delay == 0) {
                loadCoolBackgroundContent(slot);
            }
        }

        if (!_enable || !_coolBgFlag)
        {
            return 0;
        }

        slot.getProgram().setBackgroundFlag(true);
        for (int i = 0; i < effectIds.length; i++) {
            if (effect == effectIds[i]) {
                slot.getProgram().setBackgroundEffectsIndex((byte) i);
                break;
            }
        }

        for (int i = 0; i < imageIds.length; i++) {
            if (imageIndex == imageIds[i]) {
                slot.getProgram().setBackgroundImageIndex((byte) i);
                break;
            }
        }

        slot.getProgram().setBackgroundSpeedValue((byte) speed);
        slot.getProgram().setBackgroundColorRandom(false);
        if ((options & 0x2) == 0x2) {
            slot.getProgram().setBackgroundColorRandom(true);
        }

        int _color = ImageCodec.getInstance().decodePixel(color);
        slot.getProgram().setBackgroundColorRGB(_color);
        slot.getProgram().setBackgroundNumberValue((byte) number);

        return 0;
    }

    /**
     * Reads the fixed state block in the order writeState produces: eight unsigned bytes, two
     * unsigned shorts, four ints and the 32-byte header, 60 bytes in all. Returns 60 on success
     * and -1 if any read throws, in which case the fields read before the failure keep their new
     * values. layout and items are not part of this block.
     */
    public int readState(RandomFile file) {
        int length = -1;
        try {
            this.flags = file.readUnsignedByte();
            this.version = file.readUnsignedByte();
            this.kind = file.readUnsignedByte();
            this.options = file.readUnsignedByte();

            this.effect = file.readUnsignedByte();
            this.imageIndex = file.readUnsignedByte();
            this.reserved = file.readUnsignedByte();
            this.enabled = file.readUnsignedByte();

            this.speed = file.readUnsignedShort();
            this.extra = file.readUnsignedShort();

            this.color = file.readInt();
            this.number = file.readInt();
            this.extraCount = file.readInt();
            this.count = file.readInt();

            // A fresh array replaces the header, so other references to the old array are not
            // changed.
            this.header = new byte[32];
            file.read(this.header, 0, 32);

            length = 8 + 2 + 2 + 4 * 4 + 32;
        } catch (Exception ex) {

        }

        return length;
    }

    /**
     * Writes the block that readState reads. ByteArrayOutputStream.write(int) keeps only the low 8
     * bits, so the eight byte-sized fields must stay within 0 to 255, and speed and extra are cast
     * to 16 bits. Returns null only if the stream cannot be created.
     */
    public byte[] writeState() {
        byte[] byteArray = null;
        ByteArrayOutputStream ms = null;
        try {
            // 8 + 2 + 2 + 16 + 32 = 60 bytes, used as the initial capacity.
            ms = new ByteArrayOutputStream(8 + 2 + 2 + 4 * 4 + 32);
            ms.write(this.flags);
            ms.write(this.version);
            ms.write(this.kind);
            ms.write(this.options);

            ms.write(this.effect);
            ms.write(this.imageIndex);
            ms.write(this.reserved);
            ms.write(this.enabled);

            ms.write(ByteUtil.shortToBytes((short) this.speed));
            ms.write(ByteUtil.shortToBytes((short) this.extra));

            ms.write(ByteUtil.intToBytes(this.color));
            ms.write(ByteUtil.intToBytes(this.number));
            ms.write(ByteUtil.intToBytes(this.extraCount));
            ms.write(ByteUtil.intToBytes(this.count));

            ms.write(this.header);
        }
        catch (Exception ex) {

        }
        finally {
            try {
                if (ms != null) {
                    byteArray = ms.toByteArray();
                    ms.close();
                    ms = null;
                }
            } catch (Exception ex) {

            }
        }

        return byteArray;

    }

    /**
     * Prepares a cool background without item content. It sets flags to 5, copies effect, image,
     * speed, random bit, colour and number from the model, and builds a layout covering the
     * partition inside its border with zOrder and flagsA 0. The background record is linked with
     * index + 1. An index outside the id tables throws, and the method returns false. items and
     * layout.label are not set, and because bit 1 of flags is clear, applyToPartition later
     * restores the settings without loading content.
     */
    public boolean initCoolBackground(PartitionRenderer partition, RecordHeader background, int index) {
        int _flags = 0x1;
        _flags |= 0x4;
        try {
            flags = _flags;
            effect = effectIds[partition.getPartitionModel().getBackgroundEffectsIndex()];
            imageIndex = imageIds[partition.getPartitionModel().getBackgroundImageIndex()];
            enabled = 1;
            speed = partition.getPartitionModel().getBackgroundSpeedValue();
            if (partition.getPartitionModel().getBackgroundColorRandom()) {
                options |= 0x2;
            }

            color = getBackgroundColor(partition);
            number = partition.getPartitionModel().getBackgroundNumberValue();

            PartitionModel model = partition.getPartitionModel();
            int borderHeight = 0;
            if (model.getBorderFlag()) {
                borderHeight = BorderEffect.borderHeight(partition);
            }

            RecordHeader coolAliveLayout = new RecordHeader();

            coolAliveLayout.formatVersion = model.getX() + borderHeight;
            coolAliveLayout.trackId = model.getY() + borderHeight;

            coolAliveLayout.posX = model.getWidth() - 2 * borderHeight;
            coolAliveLayout.posY = model.getHeight() - 2 * borderHeight;

            coolAliveLayout.flagsB = 0x08;
            coolAliveLayout.zOrder = 0;

            coolAliveLayout.flagsA = 0;

            coolAliveLayout.hasInnerNode = true;
            coolAliveLayout.flagsC = 0x10;
            coolAliveLayout.timeOut = 4;
            coolAliveLayout.timeIn = 0;

            coolAliveLayout.innerContainer = this;
            layout = coolAliveLayout;

            background.dirty = true;
            background.innerContainer = this;
            background.flagsC |= 0x40;
            background.alpha = index + 1;

            return true;
        }
        catch (Exception ex) {
        }

        return false;
    }

    /**
     * Slot counterpart of initCoolBackground. The settings come from the program model, extraData
     * comes from pool.progress, and the pool's PartitionRecord is linked with index + 1. Without a
     * try block, an index outside the id tables throws to the caller. Returns true otherwise.
     */
    public boolean initCoolBackgroundFromSlot(ProgramRenderer slot, PartitionManager pool, int index) {
        PartitionModel model = slot.getProgram();

        flags = 0x1;
        flags |= 0x4;
        effect = effectIds[model.getBackgroundEffectsIndex()];
        imageIndex = imageIds[model.getBackgroundImageIndex()];
        enabled = 1;
        speed = model.getBackgroundSpeedValue();
        if (model.getBackgroundColorRandom())
        {
            options |= 2;
        }
        color = getBackgroundColorOfSlot(slot);
        number = model.getBackgroundNumberValue();

        int borderHeight = 0;
        if (model.getBorderFlag())
        {
            borderHeight = BorderEffect.borderHeight(slot);
        }

        RecordHeader coolAliveLayout = new RecordHeader();
        coolAliveLayout.extraData = pool.progress;

        coolAliveLayout.formatVersion = model.getX() + borderHeight;
        coolAliveLayout.trackId = model.getY() + borderHeight;

        coolAliveLayout.posX = model.getWidth() - 2 * borderHeight;
        coolAliveLayout.posY = model.getHeight() - 2 * borderHeight;

        coolAliveLayout.flagsB = 0x08;
        coolAliveLayout.zOrder = 0;

        coolAliveLayout.flagsA = 0;

        coolAliveLayout.hasInnerNode = true;
        coolAliveLayout.flagsC = 0x10;
        coolAliveLayout.timeOut = 4;
        coolAliveLayout.timeIn = 0;

        coolAliveLayout.innerContainer = this;
        layout = coolAliveLayout;

        PartitionManager.PartitionRecord record1 = pool.record;
        record1.backgroundFlag = index + 1;
        record1.background = this;

        return true;
    }

    /**
     * Full export of a cool background: builds the layout and item, snapshots the state, then
     * Base64-encodes the model's cool item records into layout.label. The label is set after
     * buildCoolBackgroundLayout because that call replaces layout. Returns true even when no
     * records were produced and the label was left unset.
     */
    public boolean applyCoolBackground(PartitionRenderer partition, RecordHeader background, int backgroundFlag,
                                              int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        boolean success = buildCoolBackgroundLayout(partition, background, backgroundFlag, renditionNumber, roundCount, markFlag, shadowFlag);
        if (success)
        {
            captureBackground(partition);

            byte[] data = encodeCoolBackgrounds(partition);
            if (data!= null && data.length > 0)
            {
                // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts in
                // the loaders.
                String content = Base64.encodeToString(data, Base64.DEFAULT);
                layout.label = content;
            }

            return true;
        }

        return false;
    }

    /**
     * Slot version of applyCoolBackground; the ProgramRenderer goes through the same
     * PartitionRenderer-based capture and encoding.
     */
    public boolean applyCoolBackgroundToSlot(ProgramRenderer partition, PartitionManager pool, int backgroundFlag,
                                              int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        boolean success = buildCoolBackgroundLayoutFromSlot(partition, pool, backgroundFlag, renditionNumber, roundCount, markFlag, shadowFlag);
        if (success)
        {
            captureBackground(partition);

            byte[] data = encodeCoolBackgrounds(partition);
            if (data!= null && data.length > 0)
            {
                String content = Base64.encodeToString(data, Base64.DEFAULT);
                layout.label = content;
            }

            return true;
        }

        return false;
    }

    /**
     * Colour-effect export: builds the delay-1 layout, snapshots the state with
     * captureEffectState, and stores the encoded colour-effect records in layout.label for
     * loadColorEffectContent to decode later. Returns true even when no label is set.
     */
    public boolean applyColorEffect(PartitionRenderer partition, RecordHeader background, int backgroundFlag,
                                       int renditionNumber, int roundCount, int markFlag, int shadowFlag)
    {
        boolean success = buildColorEffectLayout(partition, background, backgroundFlag, renditionNumber, roundCount, markFlag, shadowFlag);
        if (success)
        {
            captureEffectState(partition);

            byte[] data = encodeColorEffects(partition);
            if (data!= null && data.length > 0)
            {
                String content = Base64.encodeToString(data, Base64.DEFAULT);
                layout.label = content;
            }

            return true;
        }

        return false;
    }
}
