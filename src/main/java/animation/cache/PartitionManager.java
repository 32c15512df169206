/*
 * Converts one program page between its display renderers and a packed binary block, in both
 * directions. On the write side, buildItems turns each renderer into a PartitionManager2 and pools
 * their record headers, element records, bitmap pages and effect frames into four shared lists,
 * with running counts that become the file header; the program border and background append to the
 * same lists. writeFile, writeNameAndHeaders and writeElementData then emit those lists. On the
 * read side, readFile, readNameAndHeaders and readElementData refill the lists, linkItems slices
 * them back into per-partition groups, and loadPartition rebuilds renderers and program settings
 * from them.
 */
package animation.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.codec.ByteUtil;
import app.db.DatabaseManager;
import app.display.AnimatedPictureItem;
import app.display.AnimationPartition;
import app.display.ClockFaceView;
import app.display.CoolPartitionView;
import app.display.CountPartition;
import app.display.TablePartition;
import app.display.DatePartition;
import app.display.HumidityTextItem;
import app.display.NongliPartitionView;
import app.display.PartitionRenderer;
import app.display.ProgramManager;
import app.display.ProgramRenderer;
import app.display.SubtitleElement;
import app.display.TableItem;
import app.display.TemperatureText;
import app.display.TextDrawable;
import app.error.AbortException;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ProgramModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Call order matters. readFile must run before readNameAndHeaders and readElementData, which index
 * the headers and elements it created. linkItems must run before loadPartition, resetPartitions or
 * saveToDatabase, which walk the items it builds. On the write side, buildItems must run before
 * the write methods.
 */
public class PartitionManager {
    /**
     * Display-side page this block is built from or restored into. The no-argument constructor
     * leaves it null, and loadPartition replaces it with the page it creates.
     */
    app.display.PartitionManager partition = null;
    /**
     * One PartitionManager2 per encoded or decoded partition; stays null until buildItems or
     * linkItems assigns a list.
     */
    List<PartitionManager2> items = null;
    /**
     * Record headers in file order. linkItems treats a header's alpha, and the record's
     * backgroundFlag, as 1-based positions in this list.
     */
    LinkedList<RecordHeader> headers = new LinkedList<RecordHeader>();
    /**
     * Element records in file order; each header owns the slice starting at its zOrder with flagsA
     * entries.
     */
    LinkedList<PartitionData> elements = new LinkedList<PartitionData>();
    /**
     * Bitmap pages in file order; an inner transform or the border claims the slice starting at
     * its groupCount with startTime entries.
     */
    LinkedList<BitmapPage> dataRecords = new LinkedList<BitmapPage>();
    /**
     * Effect frames in file order; their fixed-size headers are written first, and all pixel
     * payloads follow in the same order.
     */
    LinkedList<EffectFrame> dataEntries = new LinkedList<EffectFrame>();

    /**
     * Counts are filled in by buildItems; writeFile adds the offsets and the total length after
     * the body is written.
     */
    public FileHeader header = new FileHeader();
    public PartitionRecord record = new PartitionRecord();
    /**
     * Name read from or written to the name block as UTF-16LE; loadPartition applies it to the
     * program only when it is non-empty.
     */
    String partitionName = "";
    /**
     * First int of the name block, kept so that writeNameAndHeaders writes back the value
     * readNameAndHeaders found.
     */
    int fileVersion = 0;

    /**
     * Fixed 24-byte block header: 4 + 1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 bytes in declaration order.
     * headerCount and elementCount take one byte each, and dataCount, entryCount and dataOffset
     * take two, so only the low 8 or 16 bits of those values are stored. writeFile puts the total
     * block length in version and absolute file positions in the three offset fields.
     */
    public class FileHeader {
        public int version = 0;
        public int headerCount = 0;
        public int elementCount = 0;
        public int dataCount = 0;
        public int entryCount = 0;
        public int dataOffset = 0;
        public int entryOffset = 0;
        public int endOffset = 0;
        public int entryDataSize = 0;

        /**
         * Reads the fields in the same order toBytes writes them and returns the 24 bytes
         * consumed, or -1 if any read throws.
         */
        public int read(RandomFile rf) {
            try {
                this.version = rf.readInt();
                this.headerCount = rf.readUnsignedByte();
                this.elementCount = rf.readUnsignedByte();
                this.dataCount = rf.readUnsignedShort();
                this.entryCount = rf.readUnsignedShort();
                this.dataOffset = rf.readUnsignedShort();
                this.entryOffset = rf.readInt();
                this.endOffset = rf.readInt();
                this.entryDataSize = rf.readInt();
            }
            catch (Exception e)
            {
                return -1;
            }

            return 24;
        }

        /**
         * Field order must match read exactly, since readFile computes every later offset from the
         * fixed 24-byte size.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream bs = null;

            try {
                bs = new ByteArrayOutputStream(24);
                bs.write(ByteUtil.intToBytes(version));
                bs.write(headerCount);
                bs.write(elementCount);
                bs.write(ByteUtil.shortToBytes((short)dataCount));
                bs.write(ByteUtil.shortToBytes((short)entryCount));
                bs.write(ByteUtil.shortToBytes((short)dataOffset));
                bs.write(ByteUtil.intToBytes(entryOffset));
                bs.write(ByteUtil.intToBytes(endOffset));
                bs.write(ByteUtil.intToBytes(entryDataSize));
            }
            catch (Exception e) {
            }

            byte[] bits = null;
            if (bs != null) {
                try {
                    bits = bs.toByteArray();
                    bs.close();
                } catch (Exception e2) {

                }
            }

            return bits;
        }
    }

    /**
     * 16-byte play schedule (1 + 1 + 2 + 2 + 2 + 4 + 4). In flags, bit 0 means playCount holds the
     * program's play frequency and bit 1 its play time. Bits 7, 6 and 5 say the day range, the
     * second-of-day window and the weekday mask are in force. Days count from the base date used
     * by fillSchedule, seconds count from midnight, and weekMask holds seven weekday bits.
     */
    public class PlaySchedule {
        public int flags = 0;
        public int weekMask = 0;
        public int playCount = 0;
        public int startDay = 0;
        public int endDay = 0;
        public int startSecond = 0;
        public int endSecond = 0;

        /**
         * Returns 16 on success or -1 if a read throws.
         */
        public int read(RandomFile rf) {
            try {
                this.flags = rf.readUnsignedByte();
                this.weekMask = rf.readUnsignedByte();
                this.playCount = rf.readUnsignedShort();
                this.startDay = rf.readUnsignedShort();
                this.endDay = rf.readUnsignedShort();
                this.startSecond = rf.readInt();
                this.endSecond = rf.readInt();
            }
            catch (Exception e)
            {
                return -1;
            }

            return 16;
        }

        /**
         * Writes the same layout read consumes; the short casts keep only the low 16 bits of
         * playCount and the day numbers.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream bs = null;

            try {
                bs = new ByteArrayOutputStream(16);
                bs.write(flags);
                bs.write(weekMask);
                bs.write(ByteUtil.shortToBytes((short)playCount));
                bs.write(ByteUtil.shortToBytes((short)startDay));
                bs.write(ByteUtil.shortToBytes((short)endDay));
                bs.write(ByteUtil.intToBytes(startSecond));
                bs.write(ByteUtil.intToBytes(endSecond));
            }
            catch (Exception e) {
            }

            byte[] bits = null;
            if (bs != null) {
                try {
                    bits = bs.toByteArray();
                    bs.close();
                } catch (Exception e2) {

                }
            }

            return bits;
        }
    }

    /**
     * Fixed 80-byte partition record: four single bytes, the 16-byte schedule and a 60-byte border
     * slot. The second byte packs flag in bit 0 and orientation in the bits above it. type holds
     * the header count set by buildItems. background is not stored in the bytes; linkItems
     * resolves it from backgroundFlag.
     */
    public class PartitionRecord {
        public int type = 0;
        public int flag = 0;
        public int orientation = 0;
        public int borderFlag = 0;
        public int backgroundFlag = 0;
        public BorderEffect border = null;
        public BackgroundEffectManager background = null;
        public PlaySchedule schedule = new PlaySchedule();

        /**
         * Returns 80 when the schedule and border both read, the failing part's non-positive
         * result otherwise, or -1 on an exception.
         */
        public int read(RandomFile rf) {
            int len = -1;
            try {
                this.type = rf.readUnsignedByte();
                int flags = rf.readUnsignedByte();
                this.flag = flags & 1;
                // Unpacks the shared byte; for example 0x05 gives flag 1 and orientation 2.
                this.orientation = flags >> 1;
                this.borderFlag = rf.readUnsignedByte();
                this.backgroundFlag = rf.readUnsignedByte();
                len = schedule.read(rf);
                if (len <= 0)
                    return len;

                // A BorderEffect is read even when borderFlag is 0, because the 60-byte slot is
                // always present; toBytes fills it with zeros when there is no border. linkItems
                // also relies on border being non-null after a read.
                border = new BorderEffect();
                int borderLength = border.readFrom(rf);
                if (borderLength <= 0)
                    return borderLength;

                len = 80;
            }
            catch (Exception e)
            {
                len = -1;
            }

            return len;
        }

        public byte[] toBytes() {
            ByteArrayOutputStream bs = null;

            try {
                bs = new ByteArrayOutputStream(80);
                bs.write(type);
                // Inverse of the unpacking in read: flag 1 and orientation 2 give 0x05. Only the
                // low 8 bits reach the stream.
                bs.write(((flag & 1) | (orientation << 1)));
                bs.write(borderFlag);
                bs.write(backgroundFlag);
                bs.write(schedule.toBytes());
                if (border != null)
                    bs.write(border.toBytes());
                else
                    bs.write(new byte[60]);
            }
            catch (Exception e) {
            }

            byte[] bits = null;
            if (bs != null) {
                try {
                    bits = bs.toByteArray();
                    bs.close();
                } catch (Exception e2) {

                }
            }

            return bits;
        }
    }

    /**
     * Cancellation hook. Only buildItems sets it, so on a freshly constructed instance
     * reportProgress does nothing. readFile hands it to each header and element it creates.
     */
    ProgramSender progress = null;

    public PartitionManager() {

    }

    public PartitionManager(app.display.PartitionManager p)
    {
        partition = p;
    }

    /**
     * True when there are no items or every item reports isEmpty2; the first non-empty item makes
     * it false.
     */
    public boolean isReady() {
        if (items.size() == 0)
            return true;

        boolean ready = true;
        for (int i = 0; i < items.size(); i ++) {
            if (!items.get(i).isEmpty2()) {
                ready = false;
                break;
            }
        }

        return ready;
    }

    /**
     * Appends the renderer of the first item whose validate on the screen returns a positive
     * value, at most one per call. The result is the list's size, which also counts entries the
     * caller already had.
     */
    public int collectNextItem(LinkedList<PartitionRenderer> list) {
        for (int i = 0; i < items.size(); i ++) {
            if (items.get(i).validate(partition.getScreen()) > 0)
            {
                list.add(items.get(i).item);
                break;
            }
        }

        reportProgress();

        return list.size();
    }

    private void reportProgress() {
        if (progress != null)
            progress.checkCancelled();
    }

    /**
     * Encode pass. Each accepted renderer is built with the running header, element, page and
     * frame counts, so its record indexes continue from where the previous partition's ended; its
     * lists are then appended to the shared ones. Border and background data follow all
     * partitions. The shared lists are appended to, never cleared, so calling this twice on one
     * instance stacks both results. Returns true unless an exception escapes.
     */
    public boolean buildItems(ProgramSender progress) throws AbortException, RenderAbortException {
        failed = false;
        this.progress = progress;

        List<PartitionRenderer> partitions = partition.getPartitions();
        BorderEffect border = null;
        int headerCount = 0;
        int recordCount = 0;
        int entryCount = 0;
        int elementCount = 0;

        items = new ArrayList<PartitionManager2>();

        for (int i = 0; i < partitions.size(); i ++) {
            PartitionRenderer item = partitions.get(i);
            // Partitions of type 0 are never encoded.
            if (item.getPartitionModel().getPartitionType() == 0)
                continue;
            // An animation partition with neither a cached .cah file nor a source .png is left out
            // rather than encoded empty.
            if (item.getPartitionModel().getPartitionType() == 4 &&
                    !hasCachedImages(item))
                continue;

            progress.checkCancelled();

            try {
                PartitionManager2 m = new PartitionManager2(this, item);
                // The counts passed are those from before this partition is added, which makes
                // them the starting indexes of its records in the shared lists.
                m.build(progress, this, item, headerCount, elementCount, recordCount, entryCount);
                if (m.isEmpty2())
                    continue;

                items.add(m);
                // headerCount must rise by the same amount headers grows below. That is one for
                // the partition's own header, plus one more when it carries a dirty inner
                // container whose layout is also written.
                headerCount += 1;
                RecordHeader r = m.getInfo();
                if (r.dirty && r.innerContainer != null)
                    headerCount += 1;

                LinkedList<PartitionData> elements = m.getItems();
                LinkedList<BitmapPage> units = m.getContents();
                LinkedList<EffectFrame> records = m.getExtras();

                headers.add(r);
                if (r.dirty && r.innerContainer != null)
                    headers.add(r.innerContainer.layout);

                this.elements.addAll(elements);
                dataRecords.addAll(units);
                dataEntries.addAll(records);

                elementCount += elements.size();
                recordCount += units.size();
                entryCount += records.size();
            }
            catch (RecordException ex) {
                failed = true;
                continue;
            }
            catch (AbortException ex) {
                throw ex;
            }
            catch (RenderAbortException ex) {
                continue;
            }
        }

        ProgramModel program = partition.getScreen().getProgram();
        // Border pages and frames are appended after all partition data, so createBorder receives
        // the current page and frame counts as its first indexes. An exception inside createBorder
        // leaves this method as a RenderAbortException.
        if (program.getBorderFlag()) {
            border = createBorder(partition.getScreen(), progress.getColorBytesCount(), recordCount, entryCount);
            if (border == null) {
                record.borderFlag = 0;
                record.border = null;
            }
            else
            {
                record.border = border;
                record.borderFlag = 1;
                List<BitmapPage> units = border.getGroups();
                List<EffectFrame> records = border.getFrames();
                dataRecords.addAll(units);
                dataEntries.addAll(records);
                recordCount += units.size();
                entryCount += records.size();
            }
        }

        record.background = null;
        record.backgroundFlag = 0;
        record.orientation = program.getOrientationT();
        // The block form is used only when the cool background flag is set, its number is
        // positive, and its content and image number strings are non-empty. Any other enabled
        // background goes through createBackground, whose return value is not kept. In both paths
        // the layout header is added only if record.background has been set by then.
        if (program.getBackgroundFlag() || program.getCoolBackgroundFlag()) {
            if (program.getCoolBackgroundFlag() &&
                    program.getCoolBackgroundNumber() > 0 &&
                    !program.getCoolBackgroundContent().isEmpty() &&
                    !program.getCoolBackgroundImageNumber().isEmpty())
            {
                try {
                    // Arguments map by position: headerCount becomes recordIndex, elementCount
                    // becomes bitmapRecordIndex, recordCount becomes fileIndex and entryCount
                    // becomes bitmapIndex.
                    BackgroundEffectManager m = createBackgroundBlock(partition.getScreen(),
                            this, headerCount, progress.getColorBytesCount(), elementCount, recordCount, entryCount);
                    if (m != null)
                    {
                        LinkedList<PartitionData> items = m.items;
                        elements.addAll(items);
                        elementCount += items.size();
                        // Each background element brings its own pages and frames, which are
                        // appended and counted the same way as a partition's.
                        for (int j = 0; j < items.size(); j ++) {
                            LinkedList<BitmapPage> units =
                                    items.get(j).getUnits();
                            LinkedList<EffectFrame> datas =
                                    items.get(j).getSecondaryUnits();
                            dataRecords.addAll(units);
                            dataEntries.addAll(datas);
                            recordCount += units.size();
                            entryCount += datas.size();
                        }
                    }

                    if (record.background != null)
                        headers.add(record.background.layout);
                }
                catch (RecordException ex)
                {
                    failed = true;
                }
                catch(AbortException ex) {
                    throw ex;
                }
                catch (RenderAbortException ex)
                {
                }
            }
            else {
                createBackground(partition.getScreen(),
                                    this, headerCount);
                if (record.background != null)
                    headers.add(record.background.layout);
            }
        }

        // The final counts go into the file header, and record.type repeats the header count.
        // fillSchedule runs last and touches only the schedule.
        header.headerCount = headers.size();
        header.elementCount = elementCount;
        header.dataCount = recordCount;
        header.entryCount = entryCount;
        record.type = headers.size();
        fillSchedule(partition.getScreen(), this);

        return true;
    }

    /**
     * Set when any partition or the background block raised RecordException during buildItems;
     * checked by writeFile.
     */
    boolean failed = false;

    /**
     * Encodes the program's play settings into the record's schedule. Day numbers are whole days
     * since the base date parsed below, found by dividing the millisecond gap by 86,400,000; a
     * date ten days after the base gives 10. Without a date range, start and end are both today.
     */
    private void fillSchedule(ProgramRenderer p, PartitionManager manager) {
        PlaySchedule schedule = manager.record.schedule;
        ProgramModel program = p.getProgram();

        if (program.getPlayMode()) {
            schedule.flags = 1;
            schedule.playCount = program.getPlayFreq();
        }
        else
        {
            schedule.flags = 2;
            schedule.playCount = program.getPlayTime();
        }

        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        if (!program.getPlayDateFlag()) {
            long curStamp = 0;
            long curBaseStamp = 0;

            try {
                curBaseStamp = format.parse("20010101").getTime();
                curStamp = format.parse(format.format(new Date())).getTime();
            } catch (ParseException e) {
            }

            schedule.endDay = (int)((curStamp - curBaseStamp) / (1000 * 60 * 60 * 24));
            schedule.startDay = schedule.endDay;
        }
        else {
            // Bit 7 marks that startDay and endDay form a chosen range rather than just today.
            schedule.flags |= (1 << 7);

            long curStamp = 0;
            long curBaseStamp = 0;

            // Falls back to today when a date can't be parsed.
            try {
                curBaseStamp = format.parse("20010101").getTime();
                if (program.getStartDate() != null && !program.getStartDate().isEmpty())
                    curStamp = format.parse(program.getStartDate()).getTime();
                else
                    curStamp = format.parse(format.format(new Date())).getTime();
            } catch (ParseException e) {
                try {
                    curStamp = format.parse(format.format(new Date())).getTime();
                } catch (Exception e2) {
                }
            }

            schedule.startDay = (int)((curStamp - curBaseStamp) / (1000 * 60 * 60 * 24));

            try {
                curBaseStamp = format.parse("20010101").getTime();
                if (program.getEndDate() != null && !program.getEndDate().isEmpty())
                    curStamp = format.parse(program.getEndDate()).getTime();
                else
                    curStamp = format.parse(format.format(new Date())).getTime();
            } catch (ParseException e) {
                try {
                    curStamp = format.parse(format.format(new Date())).getTime();
                } catch (Exception e2) {
                }
            }

            schedule.endDay = (int)((curStamp - curBaseStamp) / (1000 * 60 * 60 * 24));
        }

        // With no time window the whole day is used: 0 to 86399, the last second before midnight.
        if (!program.getPlayTimeFlag()) {
            schedule.startSecond = 0;
            schedule.endSecond = 86399;
        }
        else {
            schedule.flags |= (1 << 6);
            // Converts an HHMMSS integer to seconds since midnight: 123045 gives 12 * 3600 + 30 *
            // 60 + 45 = 45045.
            schedule.startSecond =
                    (program.getStartTime() / 10000 * 3600 +
                     (program.getStartTime() - program.getStartTime() / 10000 * 10000) / 100 * 60 +
                     (program.getStartTime() - program.getStartTime() / 10000 * 10000 -
                            ((program.getStartTime() - program.getStartTime() / 10000 * 10000) / 100 * 100)));
            schedule.endSecond =
                    (program.getEndTime() / 10000 * 3600 +
                            (program.getEndTime() - program.getEndTime() / 10000 * 10000) / 100 * 60 +
                            (program.getEndTime() - program.getEndTime() / 10000 * 10000 -
                                    ((program.getEndTime() - program.getEndTime() / 10000 * 10000) / 100 * 100)));
        }

        // 127 sets all seven weekday bits.
        if (!program.getWeekFlag()) {
            schedule.weekMask = 127;
        }
        else {
            schedule.flags |= (1 << 5);
            int weekMask = program.getWeekValue();
            schedule.weekMask = 0;
            // Reverses the order of the seven low bits, so bit 0 of the program value lands in bit
            // 6 and a value of 1 becomes 64. restoreSchedule applies the same reversal, which
            // undoes it.
            for (int i = 0; i < 7; i ++) {
                schedule.weekMask |= ((weekMask & 1) << (6 - i));
                weekMask = (weekMask >> 1);
            }
        }
    }

    /**
     * Decode pass, run after readFile. It passes this manager to each element's bindUnits, then
     * walks the headers in order. Headers with flagsC bit 4 are containers: they gather their
     * element slice into innerContainer and yield no partition. Every other header with a known
     * type gets a PartitionManager2 holding its element slice plus those elements' pages and
     * frames. Finally the border's pages and the background container are resolved. Always returns
     * 0.
     */
    public int linkItems() {
        for (PartitionData e : elements) {
            e.getDataFlag();
            e.bindUnits(this);
        }

        LinkedList<PartitionManager2> subItems = new LinkedList<PartitionManager2>();

        for (RecordHeader record : headers)
        {
            // The low five bits of flagsB hold the item type code.
            int itemType = record.flagsB & 0x1F;
            if ((record.flagsC & 0x10) != 0) {
                int start = record.zOrder;
                int count = record.flagsA;
                if (count > 0 && isRangeWithin(start, count, elements.size())) {
                    List<PartitionData> list = elements.subList(start, start + count);
                    record.innerContainer.items.addAll(list);
                }
                continue;
            }

            if (!isValidType(itemType))
                continue;

            // Bit 6 of flagsC links this header to another header's container. alpha is that
            // header's 1-based position, so an alpha of 0 or past the end of the list leaves it
            // unlinked.
            if (((record.flagsC >> 6) & 0x01) == 1 ) {
                if (record.alpha > 0 && record.alpha <= headers.size()) {
                    record.dirty = true;
                    record.innerContainer = headers.get(record.alpha - 1).innerContainer;
                }
            }

            // Bit 0 of flagsC marks an inner transform whose pages start at groupCount and number
            // startTime; a start of 0 means it claims none.
            if ((record.flagsC & 0x01) == 1 && record.innerTransform != null) {
                int start = record.innerTransform.groupCount;
                if (start > 0) {
                    int count = record.innerTransform.startTime;
                    if (isRangeWithin(start, count, dataRecords.size()))
                        record.innerTransform.groups.addAll(dataRecords.subList(start, start + count));
                }
            }

            // Headers whose element slice does not fit are skipped here, before the subList call
            // below could throw.
            if (!isRangeWithin(record.zOrder, record.flagsA, elements.size()))
                continue;

            int type = 0;
            PartitionManager2 m = new PartitionManager2();
            subItems.add(m);
            // Maps the file's item type code to the renderer type used by createPartition; codes
            // outside the isValidType set were already skipped. For example, code 14 becomes type
            // 4, which saveToDatabase treats as an AnimationPartition.
            switch (itemType) {
                case 1:
                    type = 2;
                    break;
                case 2:
                    type = 3;
                    break;
                case 3:
                    type = 6;
                    break;
                case 9:
                    type = 1;
                    break;
                case 10:
                    type = 10;
                    break;
                case 11:
                    type = 11;
                    break;
                case 12:
                    type = 12;
                    break;
                case 14:
                    type = 4;
                    break;
                case 15:
                    type = 8;
                    break;
                case 16:
                    type = 5;
                    break;
                case 18:
                    type = 9;
                    break;
                case 20:
                    type = 7;
                    break;
                case 21:
                    type = 13;
                    break;
            }

            m.partitionType = type;
            m.screen = this;
            m.info = record;
            m.items.clear();

            // Same slice as validated above; for example, zOrder 2 with flagsA 3 takes elements 2,
            // 3 and 4.
            int start = record.zOrder;
            int count = record.flagsA;
            List<PartitionData> list = elements.subList(start, start + count);
            m.items.addAll(list);
            for (PartitionData e : list) {
                m.contents.addAll(e.getUnits());
                m.extras.addAll(e.getSecondaryUnits());
            }

            // The transform's pages and frames follow those of the elements.
            if ((record.flagsC & 0x01) == 1 && record.innerTransform != null && record.innerTransform.groupCount > 0) {
                m.contents.addAll(record.innerTransform.getGroups());
                m.extras.addAll(record.innerTransform.getFrames());
            }
        }

        // Needs record.border to exist, which PartitionRecord.read guarantees after readFile. The
        // border's page list is rebuilt from the shared pages only when borderFlag is 1.
        record.border.groups.clear();
        if (record.borderFlag == 1) {
            int start = record.border.groupCount;
            if (start > 0) {
                int count = record.border.startTime;
                if (isRangeWithin(start, count, dataRecords.size()))
                    record.border.groups.addAll(dataRecords.subList(start, start + count));
            }
        }

        // backgroundFlag is a 1-based header position; 0 or a value past the end leaves
        // record.background unchanged.
        if (record.backgroundFlag > 0 && record.backgroundFlag <= headers.size())
            record.background = headers.get(record.backgroundFlag - 1).innerContainer;

        // Replaces items wholesale, so partitions follow the order of their headers.
        items = new ArrayList<PartitionManager2>(subItems.size());
        for (PartitionManager2 m : subItems)
            items.add(m);

        return 0;
    }

    /**
     * Creates a program page whose id is wndIndex and whose name is the page string resource plus
     * that index, then finds it by both. Returns -1 if it is not found. Otherwise it writes the
     * schedule, border and background into the program, creates one renderer per item filled
     * through applyToModel, and selects the last renderer and the program. Returns 0.
     */
    public int loadPartition(Context context,
                             ProgramManager program,
                             int wndIndex) {
        String id = "" + wndIndex;
        String name = context.getString(R.string.page) + id;
        program.addProgram(id, name);
        List<app.display.PartitionManager> partitions = program.getPrograms();
        app.display.PartitionManager p = null;
        for (int j = 0; j < partitions.size(); j ++) {
            if (partitions.get(j).getScreen().getProgram().getProgramID().compareTo(id) == 0 &&
                    partitions.get(j).getScreen().getProgram().getPartitionName().compareTo(name) == 0) {
                p = partitions.get(j);
                break;
            }
        }

        if (p == null)
            return -1;

        partition = p;
        restoreSchedule(p, record);
        applyBorder(p, record);
        clearBackground(p, record);

        // The cancel hook is checked before each renderer is built.
        for (PartitionManager2 m : items) {
            reportProgress();
            int type = m.partitionType;
            // A type-5 partition whose first element is a CoolEffect without an effect is rebuilt
            // as type 4 instead.
            if (type == 5 &&
                    m.items.size() > 0 && m.items.get(0).partitionType == 16)
            {
                CoolEffect e = (CoolEffect) m.items.get(0);
                if (!e.hasEffect())
                    type = 4;
            }

            PartitionRenderer item = p.createPartition((byte) type);
            m.item = item;
            item.getPartitionModel().setSelected(false);
            m.applyToModel(context, item);
        }

        // Only the last created renderer ends up selected, since each one was deselected as it was
        // created.
        if (items.size() > 0)
            items.get(items.size() - 1).item.getPartitionModel().setSelected(true);
        partition.getScreen().getProgram().setSelected(true);
        if (!this.partitionName.isEmpty())
            partition.getScreen().getProgram().setPartitionName(this.partitionName);

        return 0;
    }

    /**
     * True when the slice [start, start + count) lies within size. Writing count <= size - start
     * keeps start + count from overflowing. Example: start 3 with count 2 fits size 5 but not size
     * 4, and start 5 with count 0 fits size 5.
     */
    private static boolean isRangeWithin(int start, int count, int size) {
        return start >= 0 && count >= 0 && start <= size && count <= size - start;
    }

    /**
     * Accepts the thirteen type codes that linkItems maps to renderer types; readFile has a
     * dedicated element class for each of them.
     */
    boolean isValidType(int itemType) {
        boolean valid = true;
        switch (itemType) {
            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21:
                valid = true;
                break;
            default:
                valid = false;
                break;
        }

        return valid;
    }

    /**
     * Clears the partition's reCreate flag and stores the partition in the database. Errors are
     * ignored, and once obtained the database manager is released in every case.
     */
    private void createImageCache(PartitionRenderer item) {
        DatabaseManager manager = null;
        try {
            manager = DatabaseManager.getInstance();
            manager.init(item.getContext());
            item.getPartitionModel().setReCreate(false);
            item.updateInDatabase(manager.getDatabase());
        }
        catch (Exception e) {
        }
        finally {
            if (manager != null) {
                manager.release();
            }
        }
    }

    /**
     * Looks for at least one existing Bitmap/<i>.cah file under the partition directory, for i
     * below the image count, unless reCreate is set. When reCreate is set or no cache file exists,
     * it looks for a matching .png instead. With image count 3, reCreate false, no .cah files and
     * only 1.png present, the result is true. A count of 0 gives false.
     */
    private boolean hasCachedImages(PartitionRenderer item) {
        AnimationPartition bitmap = (AnimationPartition)item;
        String dir = item.getPartitionDir();
        int count = bitmap.getModel().getImageNum();
        boolean hasCache = false;
        boolean reCreate = item.getPartitionModel().getReCreate();

        if (count > 0 && !reCreate) {
            for (int i = 0; i < count; i ++) {
                String szImgPath = dir + File.separator +
                        "Bitmap" + File.separator + i + ".cah";
                File f = new File(szImgPath);
                if (f.exists()) {
                    hasCache = true;
                    break;
                }
            }
        }

        boolean hasImage = false;

        if (count > 0 && (reCreate || (!reCreate && !hasCache))) {
            for (int i = 0; i < count; i ++) {
                String szImgPath = dir + File.separator +
                        "Bitmap" + File.separator + i + ".png";
                File f = new File(szImgPath);
                if (f.exists()) {
                    hasImage = true;
                    break;
                }
            }
        }

        return hasCache || hasImage;
    }

    /**
     * Reads the block laid out by writeFile starting at offset: a 24-byte header, an 80-byte
     * record, then 120-byte headers, 112-byte elements, 8-byte pages, 40-byte frame headers and
     * finally frame payloads. Returns the total length including payloads. A failed header or
     * record read gives that part's non-positive result; a length mismatch, a bad frame length or
     * an exception gives -1. AbortException passes through.
     */
    public int readFile(RandomFile rf, int offset) {
        int len = -1;

        try {
            rf.seek(offset);
            if ((len = header.read(rf)) <= 0)
                return len;

            if ((len = record.read(rf)) <= 0)
                return len;

            // Example: offset 0 with 2 headers, 3 elements, 4 pages and 5 frames gives section
            // starts of 104, 344, 680 and 712, and an end of 912 before payloads.
            int itemOffset = offset + 24 + 80;
            int dataOffset = itemOffset + 120 * header.headerCount;
            int bitmapOffset = dataOffset + 112 * header.elementCount;
            int bitmapDataOffset = bitmapOffset + 8 * header.dataCount;
            int endOffset = bitmapDataOffset + 40 * header.entryCount;

            // Read RecordHeader.
            for (int i = 0; i < header.headerCount; i ++) {
                reportProgress();
                // Headers are read back to back from where the record ended.
                RecordHeader record = new RecordHeader();
                record.extraData = this.progress;
                headers.add(record);
                record.readFrom(rf);
            }

            // Read PartitionData.
            for (int i = 0; i < header.elementCount; i ++) {
                reportProgress();
                // Elements sit at a fixed 112-byte stride. The first byte selects the class, and
                // the seek back lets readFrom read the whole slot including that byte. Unknown
                // codes fall back to a plain PartitionData.
                int offsetX = dataOffset + i * 112;

                rf.seek(offsetX);
                int effectID = rf.readUnsignedByte();
                PartitionData item = null;

                switch (effectID) {
                    case 1:
                        item = new TextBitmapFrame();
                        break;
                    case 2:
                        item = new EffectResource();
                        break;
                    case 3:
                        item = new ClockDial();
                        break;
                    case 9:
                        item = new BitmapTextItem();
                        break;
                    case 10:
                        item = new DateTimeElement();
                        break;
                    case 11:
                        item = new TemperatureItem();
                        break;
                    case 12:
                        item = new HumidityPage();
                        break;
                    case 14:
                        item = new BitmapDiskCache();
                        break;
                    case 15:
                        item = new BitmapAnimationItem();
                        break;
                    case 16:
                        item = new CoolEffect();
                        break;
                    case 18:
                        item = new CounterElement();
                        break;
                    case 20:
                        item = new ClockItem();
                        break;
                    case 21:
                        item = new EffectElement();
                        break;
                    default:
                        item = new PartitionData();
                        break;
                }
                item.listener = this.progress;
                elements.add(item);
                rf.seek(offsetX);
                item.readFrom(rf);
            }

            // Read BitmapPage.
            for (int i = 0; i < header.dataCount; i ++) {
                reportProgress();
                BitmapPage bitmap = new BitmapPage();
                dataRecords.add(bitmap);
                bitmap.readFrom(rf);
            }

            // Read EffectFrame.
            if (header.endOffset != endOffset)
                return -1;

            // The end offset stored in the header must match the one computed from the counts,
            // which holds only if every record was written at its fixed size. For each frame,
            // delay is the payload length and count is its absolute file position. Each length
            // must fit in what is left of entryDataSize, so the lengths together never exceed it.
            int remainingData = header.entryDataSize;
            for (int i = 0; i < header.entryCount; i ++) {
                reportProgress();
                rf.seek(bitmapDataOffset + i * 40);
                EffectFrame frame = new EffectFrame();
                dataEntries.add(frame);
                frame.readHeader(rf);
                if (frame.delay < 0 || frame.delay > remainingData)
                    return -1;
                remainingData -= frame.delay;
                if (frame.delay > 0) {
                    frame.pixels = new byte[frame.delay];
                    rf.seek(frame.count);
                    rf.read(frame.pixels, 0, frame.delay);
                }
                // endOffset grows by each payload, so the returned length covers the payloads too.
                endOffset += frame.delay;
            }

            reportProgress();
            return endOffset - offset;
        }
        catch (AbortException ex) {
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
            len = -1;
        }

        return len;
    }

    /**
     * Reads the name block: fileVersion, an ignored int, an ignored short, then the name length
     * and that many bytes decoded as UTF-16LE ("UnicodeLittleUnmarked" is Java's name for it).
     * Then, for each header readFile created, it reads extraLength, an ignored int, an ignored
     * short and a label. Container headers (flagsC bit 4) keep their label bytes as Base64 text;
     * the others decode them as UTF-16LE. Returns the bytes consumed, or whatever had been counted
     * when an exception stopped it.
     */
    public int readNameAndHeaders(RandomFile rf, int offset) {
        int len = 0;

        try {
            rf.seek(offset);
            this.fileVersion = rf.readInt();
            rf.readInt();
            len = 8;

            rf.readUnsignedShort();
            int nameLength = rf.readUnsignedShort();
            len = 12;

            if (nameLength > 0) {
                byte[] nameBytes = new byte[nameLength];
                rf.read(nameBytes, 0, nameLength);
                try {
                    this.partitionName = new String(nameBytes, "UnicodeLittleUnmarked");
                    this.partitionName = this.partitionName.trim();
                } catch (Exception e) {}
                len += nameLength;
            }

            // Read RecordHeader names.
            for (int i = 0; i < header.headerCount; i ++) {
                reportProgress();
                RecordHeader record = headers.get(i);

                record.extraLength = rf.readInt();
                rf.readInt();
                rf.readUnsignedShort();
                int listNameLength = rf.readUnsignedShort();

                if (listNameLength > 0) {
                    String name = null;

                    byte[] nameBytes = new byte[listNameLength];
                    rf.read(nameBytes, 0, listNameLength);

                    if ((record.flagsC & 0x10) != 0)
                        name = Base64.encodeToString(nameBytes, 0);
                    else {
                        name = new String(nameBytes, "UnicodeLittleUnmarked");
                    }
                    record.label = name;
                }
                // Each header entry takes 12 fixed bytes plus its label; a 6-byte label, for
                // example, adds 18.
                len += listNameLength + 12;
            }

            reportProgress();
            return len;
        }
        catch (AbortException ex) {
            throw ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return len;
    }

    /**
     * Reads a table of elementCount ints, each an absolute offset or 0. For each non-zero entry it
     * seeks there and reads the element's dataLength bytes into imageData. The byte count comes
     * from the element record read by readFile, not from this table. Returns the table size plus
     * the bytes read: three elements with offsets for two of them and lengths 10 and 20 give 12 +
     * 30 = 42. Returns 0 on an exception other than AbortException.
     */
    public int readElementData(RandomFile rf, int offset) {
        int curOffset = offset;

        try {
            rf.seek(offset);
            int index = 0;

            int dataSize = 0;
            int[] dataOffsets = new int[header.elementCount];

            for (int i = 0; i < header.elementCount; i ++, index ++) {
                reportProgress();
                dataSize = rf.readInt();
                dataOffsets[index] = dataSize;
                curOffset += 4;
            }

            index = 0;
            for (int i = 0; i < header.elementCount; i ++, index ++) {
                reportProgress();
                if (dataOffsets[index] == 0)
                    continue;

                PartitionData item = elements.get(i);
                if (item.dataLength == 0)
                    continue;

                item.imageData = new byte[item.dataLength];
                rf.seek(dataOffsets[index]);
                rf.read(item.imageData, 0, item.dataLength);
                curOffset += item.dataLength;
            }

            return curOffset - offset;
        }
        catch (AbortException ex) {
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Writes the name block that readNameAndHeaders reads: fileVersion, a zero int, a zero short,
     * then the display name's UTF-16LE length and bytes. Then, per header, it writes extraLength,
     * a zero int, the header's index as a short and its label. Labels of headers with an inner
     * node are Base64 text and are decoded back to raw bytes; other labels are written as
     * UTF-16LE, with a null label written as "win1". Returns the bytes written, or 0 if any write
     * fails.
     */
    public int writeNameAndHeaders(RandomAccessFile rf, int offset) {
        int len = 0;
        boolean ok = false;

        try {
            rf.seek(offset);

            rf.write(ByteUtil.intToBytes(this.fileVersion));
            rf.write(ByteUtil.intToBytes(0));
            len = 8;

            // The display name also replaces partitionName.
            String name = partition.getScreen().getDisplayName();
            partitionName = name;
            if (name != null && name.length() > 0)
            {
                byte[] nameBytes = partitionName.getBytes("UnicodeLittleUnmarked");
                rf.write(ByteUtil.shortToBytes((short) 0));
                rf.write(ByteUtil.shortToBytes((short) nameBytes.length));
                rf.write(nameBytes);
                len = 12 + nameBytes.length;
            }
            else {
                rf.write(ByteUtil.shortToBytes((short) 0));
                rf.write(ByteUtil.shortToBytes((short) 0));
                len = 12;
            }

            for (int i = 0; i < headers.size(); i++) {
                rf.write(ByteUtil.intToBytes(headers.get(i).extraLength));
                rf.write(ByteUtil.intToBytes(0));
                // Example: a two-character name makes len 16, and a header whose label encodes to
                // 2 bytes then brings len to 16 + 8 + 4 + 2 = 30.
                int headerLength = len + 8;

                try {
                    String label = headers.get(i).label;
                    if (headers.get(i).hasInnerNode) {
                        if (label == null || label.length() == 0 ) {
                            rf.write(ByteUtil.shortToBytes((short) i));
                            rf.write(ByteUtil.shortToBytes((short) 0));
                            len = headerLength + 4;
                        } else {
                            byte[] nameBytes = Base64.decode(label, 0);
                            rf.write(ByteUtil.shortToBytes((short) i));
                            rf.write(ByteUtil.shortToBytes((short) nameBytes.length));
                            rf.write(nameBytes);
                            len = headerLength + 4 + nameBytes.length;
                        }
                    } else {
                        if (label == null)
                            label = "win1";
                        if (label.length() <= 0) {
                            rf.write(ByteUtil.shortToBytes((short) i));
                            rf.write(ByteUtil.shortToBytes((short) 0));
                            len = headerLength + 4;
                        } else {
                            byte[] nameBytes = label.getBytes("UnicodeLittleUnmarked");
                            rf.write(ByteUtil.shortToBytes((short) i));
                            rf.write(ByteUtil.shortToBytes((short) nameBytes.length));
                            rf.write(nameBytes);
                            len = headerLength + 4 + nameBytes.length;
                        }
                    }
                }
                catch (Exception ex) {
                    len = headerLength;
                    throw ex;
                }
            }

            ok = true;
        }
        catch (Exception ex)
        {
            len = 0;
        }

        if (len == 0 && ok) {
            try {
                throw new IOException();
            }
            catch (Exception e) {
            }
        }

        return len;
    }

    /**
     * Writes the whole block and returns its length, or 0 on failure. The header is written first
     * and rewritten at the end, because dataOffset, entryOffset, endOffset, entryDataSize and the
     * total length stored in version are known only after the body. readFile later checks
     * endOffset against the counts, so each header, element, page and frame header must serialize
     * to its fixed 120, 112, 8 or 40 bytes. If no partition failed during buildItems, the screen's
     * cache state is also saved.
     */
    public int writeFile(RandomAccessFile rf, int offset) {
        int len = 0;

        try {
            rf.seek(offset);
            len = writeFileHeader(rf, offset);

            // Write partition record.
            int recordOffset = offset + len;
            int recordLength = writePartitionRecord(rf, recordOffset);
            len += recordLength;
            // The explicit seek places the body right after the 80-byte record.
            rf.seek(recordOffset + recordLength);

            // Write partition headers(RecordHeader).
            for (int i = 0; i < headers.size(); i ++) {
                reportProgress();
                byte[] record = headers.get(i).toBytes();
                rf.write(record);
                len += record.length;
            }

            // Write partition data(PartitionData).
            for (int i = 0; i < elements.size(); i ++) {
                reportProgress();
                byte[] record = elements.get(i).toBytes();
                rf.write(record);
                len += record.length;
            }

            // Write bitmap records(BitmapPage).
            header.dataOffset = offset + len;
            for (int i = 0; i < dataRecords.size(); i ++) {
                reportProgress();
                byte[] record = dataRecords.get(i).toBytes();
                rf.write(record);
                len += record.length;
            }

            header.entryOffset = offset + len;
            // Frame headers take 40 bytes each, so payloads begin right after them.
            header.endOffset = header.entryOffset + 40 * dataEntries.size();

            // Write bitmap entries(EffectFrame).
            int entryOffset = header.endOffset;
            // Each frame's count is set to where its payload will land before its header is
            // written: with endOffset 1080, payloads of 50 and 30 bytes get positions 1080 and
            // 1130. This lines up with the payload loop below only if each frame's delay equals
            // its pixels length.
            for (int i = 0; i < dataEntries.size(); i ++) {
                reportProgress();
                EffectFrame record = dataEntries.get(i);
                record.count = entryOffset;
                byte[] data = record.toBytes();
                rf.write(data);
                len += data.length;
                entryOffset += record.delay;
            }

            // Write bitmap entries data(EffectFrame).
            int dataSize = 0;
            for (int i = 0; i < dataEntries.size(); i ++) {
                reportProgress();
                EffectFrame frame = dataEntries.get(i);
                rf.write(frame.pixels);
                len += frame.pixels.length;
                dataSize += frame.pixels.length;
            }

            header.entryDataSize = dataSize;
            header.version = len;

            // The second header write carries the final offsets and sizes.
            rf.seek(offset);
            writeFileHeader(rf, offset);

            if (!failed)
                createImageCache(partition.getScreen());
        }
        catch (AbortException ex) {
            throw ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            len = 0;
        }

        if (len == 0)
        {
            try {
                throw new IOException();
            }
            catch (Exception ex) {
            }
        }

        return len;
    }

    /**
     * Reserves an offset table of one int per element, then writes each non-null imageData blob
     * after it. It remembers each blob's absolute position, and 0 for elements without data, and
     * fills in the table last. Returns table plus blob bytes, or 0 on failure. Example: at offset
     * 500 with a 10-byte blob and a null, the blob lands at 508, the table holds 508 and 0, and 18
     * is returned.
     */
    public int writeElementData(RandomAccessFile rf, int offset) {
        int curOffset = offset;

        boolean ok = false;

        try {
            rf.seek(offset);
            curOffset += (4 * elements.size());

            int[] dataOffsets = new int[elements.size()];
            for (int i = 0; i < elements.size(); i ++) {
                byte[] dataBits = elements.get(i).imageData;
                if (dataBits != null) {
                    rf.seek(curOffset);
                    rf.write(dataBits);
                    dataOffsets[i] = curOffset;
                    curOffset += dataBits.length;
                }
                else
                    dataOffsets[i] = 0;
            }

            rf.seek(offset);
            for (int i = 0; i < dataOffsets.length; i ++) {
                rf.write(ByteUtil.intToBytes(dataOffsets[i]));
            }
            ok = true;
        }
        catch (Exception e) {
        }

        if (!ok)
        {
            try {
                throw new IOException();
            }
            catch (Exception ex) {
            }
            return 0;
        }
        else
            return curOffset - offset;
    }

    /**
     * Returns 24 after writing the header bytes, or 0 if the write threw.
     */
    private int writeFileHeader(RandomAccessFile rf, int offset) {
        int len = 0;
        try {
            rf.seek(offset);
            byte[] bytes = header.toBytes();
            rf.write(bytes);
            len = 24;
        } catch (Exception e) {
        }
        if (len == 0)
            try {
                throw new IOException();
            }
            catch (Exception e) {
            }

        return len;
    }

    /**
     * Returns 80 after writing the record bytes, or 0 if the write threw.
     */
    private int writePartitionRecord(RandomAccessFile rf, int offset) {
        int len = 0;
        try {
            rf.seek(offset);
            byte[] bytes = record.toBytes();
            rf.write(bytes);
            len = 80;
        } catch (Exception e) {
        }
        if (len == 0)
            try {
                throw new IOException();
            }
            catch (Exception e) {
            }

        return len;
    }

    /**
     * Turns the program border off, then turns it back on and applies the stored border only when
     * the record has both a non-zero flag and a BorderEffect.
     */
    private void applyBorder(app.display.PartitionManager p, PartitionRecord partitionRecord) {
        p.getScreen().getProgram().setBorderFlag(false);
        if (partitionRecord.borderFlag != 0 && partitionRecord.border != null)
        {
            p.getScreen().getProgram().setBorderFlag(true);
            partitionRecord.border.applyToPartition(p.getScreen(), this);
        }
    }

    /**
     * Clears the program's background flag, then applies the background container resolved by
     * linkItems when backgroundFlag is positive and a container was found.
     */
    private void clearBackground(app.display.PartitionManager p, PartitionRecord partitionRecord) {
        p.getScreen().getProgram().setBackgroundFlag(false);
        if (partitionRecord.backgroundFlag > 0 &&
            partitionRecord.background != null)
            partitionRecord.background.applyToSlot(p.getScreen());
    }

    /**
     * Inverse of fillSchedule. Every setting is first reset to its default: today for both dates,
     * the full day from 0 to 235959, and all seven weekdays. Each flag bit in the schedule then
     * restores its part. When neither bit 0 nor bit 1 is set, play mode and counts are left as
     * they were.
     */
    private void restoreSchedule(app.display.PartitionManager m, PartitionRecord partitionRecord) {
        PlaySchedule schedule = partitionRecord.schedule;
        ProgramModel program = m.getScreen().getProgram();

        if ((schedule.flags & 1) == 1) {
            program.setPlayMode(true);
            program.setPlayFreq(schedule.playCount);
        }
        else if ((schedule.flags & 2) == 2) {
            program.setPlayMode(false);
            program.setPlayTime(schedule.playCount);
        }

        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        program.setPlayDateFlag(false);

        program.setStartDate(format.format(new Date()));
        program.setEndDate(format.format(new Date()));

        program.setPlayTimeFlag(false);
        program.setStartTime(0);
        program.setEndTime(Integer.parseInt("235959"));

        program.setWeekFlag(false);
        program.setWeekValue((byte) 127);

        if ((schedule.flags & 0x80) == 0x80) {
            program.setPlayDateFlag(true);

            long curStamp = 0;
            long curBaseStamp = 0;

            try {
                curBaseStamp = format.parse("20010101").getTime();
            } catch (ParseException e) {
            }

            // 1000L keeps the multiplication in long; in int, any day number above 24 would
            // overflow. Day 10 gives the date ten days after the base.
            curStamp = curBaseStamp + schedule.startDay * (1000L * 60 * 60 * 24);
            program.setStartDate(format.format(new Date(curStamp)));

            curStamp = curBaseStamp + schedule.endDay * (1000L * 60 * 60 * 24);
            program.setEndDate(format.format(new Date(curStamp)));
        }

        if ((schedule.flags & 0x40) == 0x40) {
            program.setPlayTimeFlag(true);
            // Splits seconds back into HHMMSS: 45045 gives hour 12, minute 30 and second 45, so
            // 123045.
            long sec = schedule.startSecond;
            long hour = sec / 3600;
            long min = (sec - 3600 * hour) / 60;
            sec = sec % 60;
            program.setStartTime((int)( hour * 10000 + min * 100 + sec));
            sec = schedule.endSecond;
            hour = sec / 3600;
            min = (sec - 3600 * hour) / 60;
            sec = sec % 60;
            program.setEndTime((int)( hour * 10000 + min * 100 + sec));
        }

        if ((schedule.flags & 0x20) == 0x20) {
            program.setWeekFlag(true);
            int weekMask = schedule.weekMask;
            int weekValue = 0;
            // The same seven-bit reversal as in fillSchedule, so a stored 64 becomes 1 again.
            for (int i = 0; i < 7; i ++) {
                weekValue |= ((weekMask & 1) << (6 - i));
                weekMask = (weekMask >> 1);
            }
            program.setWeekValue((byte)(weekValue & 0x7F));
        }

        program.setOrientationT((byte)(partitionRecord.orientation & 0xFF));
    }

    /**
     * Returns null when the program has no border or applyPartitionEffect returns false. The page
     * and frame counts passed in become the first indexes of the border's records. Any exception
     * is rethrown as a new RenderAbortException.
     */
    private BorderEffect createBorder(ProgramRenderer p,
                                      int colorMode,
                                      int bitmapRecordIndex,
                                      int bitmapIndex) throws RenderAbortException
    {
        if (!p.getProgram().getBorderFlag())
            return null;

        try {
            BorderEffect border = new BorderEffect();
            if (!border.applyPartitionEffect(p,
                    colorMode,
                    bitmapRecordIndex,
                    bitmapIndex))
                border = null;
            return border;
        }
        catch (RenderAbortException ex) {
            throw new RenderAbortException();
        }
        catch (Exception ex) {
            throw new RenderAbortException();
        }
    }

    /**
     * Returns the background effect, or null if initCoolBackgroundFromSlot fails. buildItems
     * ignores the return and checks record.background on the host instead.
     */
    private BackgroundEffectManager createBackground(ProgramRenderer p,
                                          PartitionManager host,
                                          int recordIndex) {
        BackgroundEffectManager effect = new BackgroundEffectManager();
        if (!effect.initCoolBackgroundFromSlot(p, host, recordIndex))
            effect = null;

        return effect;
    }

    /**
     * Same shape for the block form; the extra counts place the background's elements, pages and
     * frames after everything already pooled. RecordException and RenderAbortException pass on to
     * buildItems.
     */
    private BackgroundEffectManager createBackgroundBlock(ProgramRenderer p,
                                               PartitionManager host,
                                               int recordIndex,
                                               int colorMode,
                                               int bitmapRecordIndex,
                                               int fileIndex,
                                               int bitmapIndex) throws RecordException, RenderAbortException {
        BackgroundEffectManager effect = new BackgroundEffectManager();
        if (!effect.applyCoolBackgroundToSlot(p, host, recordIndex,
                colorMode,
                bitmapRecordIndex,
                fileIndex,
                bitmapIndex))
            effect = null;

        return effect;
    }

    /**
     * Passes partition.getBackgrounds() to each renderer's setCoolModels. For types 5, 6, 7, 9,
     * 10, 11, 12 and 13 it also sets a start row and refreshes the renderer; types 1, 2, 3, 4 and
     * 8 are only cast. Needs items with renderers attached, as loadPartition leaves them.
     */
    public void resetPartitions() {
        for (PartitionManager2 m : items) {
            m.item.setCoolModels(partition.getBackgrounds());
            PartitionRenderer item = m.item;
            switch (item.getPartitionModel().getPartitionType()) {
                case 2:
                    TextDrawable textItem = (TextDrawable) item;
                    break;
                case 4:
                    AnimationPartition bitmap = (AnimationPartition) item;
                    break;
                case 5:
                    CoolPartitionView coolPartition = (CoolPartitionView) item;
                    coolPartition.setStartRow(0xFFFF);
                    coolPartition.refresh();
                    break;
                case 1:
                    SubtitleElement subtitle = (SubtitleElement)item;
                    break;
                case 3:
                    AnimatedPictureItem bitmapPartition = (AnimatedPictureItem) item;
                    break;
                case 6:
                    ClockFaceView p = (ClockFaceView) item;
                    p.setStartRow(0xF);
                    p.refresh();
                    break;
                case 7:
                    DatePartition part = (DatePartition) item;
                    part.setStartRow(0x13);
                    part.refresh();
                    break;
                case 8:
                    TableItem table = (TableItem) item;
                    break;
                case 9:
                    NongliPartitionView nongli = (NongliPartitionView) item;
                    nongli.setStartRow(0xFFFF);
                    nongli.refresh();
                    break;
                case 10:
                    TablePartition countdown = (TablePartition) item;
                    countdown.setStartRow(0x103);
                    countdown.refresh();
                    break;
                case 11:
                    TemperatureText temperature = (TemperatureText) item;
                    temperature.setStartRow(0xC3);
                    temperature.refresh();
                    break;
                case 12:
                    HumidityTextItem humidity = (HumidityTextItem) item;
                    humidity.setStartRow(0xC3);
                    humidity.refresh();
                    break;
                case 13:
                    CountPartition count = (CountPartition) item;
                    count.setStartRow(0xFFFF);
                    count.refresh();
                    break;
                default:
            }
        }
    }

    /**
     * True only when every renderer reports needsRedraw; the first one that does not makes it
     * false, and no items gives true.
     */
    public boolean isComplete() {
        for (PartitionManager2 m : items)
            if (!m.item.needsRedraw())
                return false;

        return true;
    }

    /**
     * Stores each renderer through its own updateInDatabase, chosen by partition type, and skips
     * types outside 1 to 13; then stores the screen. Always returns 0.
     */
    public int saveToDatabase(SQLiteDatabase db) {
        for (PartitionManager2 m : items) {
            PartitionRenderer p = m.item;
            switch (p.getPartitionModel().getPartitionType()) {
                case 2:
                    TextDrawable textItem = (TextDrawable) p;
                    textItem.updateInDatabase(db);
                    break;
                case 4:
                    AnimationPartition bitmap = (AnimationPartition)p;
                    bitmap.updateInDatabase(db);
                    break;
                case 1:
                    SubtitleElement text = (SubtitleElement) p;
                    text.updateInDatabase(db);
                    break;
                case 3:
                    AnimatedPictureItem bitmapPic = (AnimatedPictureItem)p;
                    bitmapPic.updateInDatabase(db);
                    break;
                case 6:
                    ClockFaceView clock = (ClockFaceView) p;
                    clock.updateInDatabase(db);
                    break;
                case 10:
                    TablePartition countdown = (TablePartition) p;
                    countdown.updateInDatabase(db);
                    break;
                case 11:
                    TemperatureText temperature = (TemperatureText) p;
                    temperature.updateInDatabase(db);
                    break;
                case 12:
                    HumidityTextItem humidity = (HumidityTextItem) p;
                    humidity.updateInDatabase(db);
                    break;
                case 7:
                    DatePartition dateTime = (DatePartition) p;
                    dateTime.updateInDatabase(db);
                    break;
                case 9:
                    NongliPartitionView nongli = (NongliPartitionView) p;
                    nongli.updateInDatabase(db);
                    break;
                case 13:
                    CountPartition count = (CountPartition) p;
                    count.updateInDatabase(db);
                    break;
                case 8:
                    TableItem table = (TableItem) p;
                    table.updateInDatabase(db);
                    break;
                case 5:
                    CoolPartitionView cool = (CoolPartitionView) p;
                    cool.updateInDatabase(db);
                    break;
                default:
                    break;
            }
        }

        partition.getScreen().updateInDatabase(db);

        return 0;
    }
}
