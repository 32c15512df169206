/*
 * Parses a binary animation file and installs the parsed partitions on a display. The file is laid
 * out as a 48-byte header, an 8-byte info block, a 20-byte counts block, a partition table and
 * per-partition sections. readFile fills header, frameInfo, counts, frames and extraData, and
 * applyToDevice depends on those fields, so it must run afterwards. Each PartitionManager parses
 * its own section in three passes over the file, and the running offsets are checked against the
 * counts block between passes. updateFlag and updateDataLength rewrite the header of an already
 * open file in place.
 */
package animation.cache;

import android.content.Context;

import app.codec.ByteUtil;
import app.db.DatabaseManager;
import app.display.ProgramManager;
import app.display2.ImageCodec;
import app.error.AbortException;

import com.fk189.fkshow.model.DisplayModel;

import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds the parsed state of one animation file; cancellation checks are routed to the
 * ProgramSender stored in options.
 */
public class AnimationFile extends Cancellable {
    /**
     * Fixed 48-byte file header; the field widths add up to 2+1+1+4*2+24+4+4+2+1+1 = 48, which is
     * the size both methods return on success.
     */
    public class Header {
        /**
         * readFile accepts the file only when this is 0x5555.
         */
        public int magic = 0;
        public int versionMajor = 0;
        public int versionMinor = 0;
        public int pageX = 0;
        public int pageY = 0;
        public int pageWidth = 0;
        public int pageHeight = 0;
        /**
         * Twenty-four bytes that applyToDevice decodes as the display title.
         */
        public byte[] reserved = new byte[0x18];
        public int dataSize = 0;
        public int fileLength = 0;
        public int flags = 0;
        public int sizeMode = 0;
        public int speedMode = 0;

        /**
         * Reads the fields in on-disk order from the current reader position and returns 48, or -1
         * if any read throws; fields read before the failure keep their new values.
         */
        public int readHeader(RandomFile reader) {
            int size = -1;
            try {
                this.magic = reader.readShort();
                this.versionMajor = reader.readByte();
                this.versionMinor = reader.readByte();
                this.pageX = reader.readShort();
                this.pageY = reader.readShort();
                this.pageWidth = reader.readShort();
                this.pageHeight = reader.readShort();
                reader.read(this.reserved, 0, 0x18);
                this.dataSize = reader.readInt();
                this.fileLength = reader.readInt();
                this.flags = reader.readShort();
                this.sizeMode = reader.readByte();
                this.speedMode = reader.readByte();
                size = 0x30;
            } catch (Exception error) {
            }
            return size;
        }

        /**
         * Writes the same 48-byte layout through ByteUtil conversions and returns 48, or -1 on any
         * write failure.
         */
        public int writeHeader(RandomAccessFile writer) {
            int size = -1;
            try {
                writer.write(ByteUtil.shortToBytes((short) this.magic));
                writer.writeByte(this.versionMajor);
                writer.writeByte(this.versionMinor);
                writer.write(ByteUtil.shortToBytes((short) this.pageX));
                writer.write(ByteUtil.shortToBytes((short) this.pageY));
                writer.write(ByteUtil.shortToBytes((short) this.pageWidth));
                writer.write(ByteUtil.shortToBytes((short) this.pageHeight));
                writer.write(this.reserved);
                writer.write(ByteUtil.intToBytes(this.dataSize));
                writer.write(ByteUtil.intToBytes(this.fileLength));
                // The flags word is written as the constant 1 rather than from the flags field, so
                // every header rewrite stores 1 there.
                writer.write(ByteUtil.shortToBytes((short) 1));
                // Masking keeps only the low byte; for example a sizeMode of 0x101 is written as
                // 0x01.
                writer.writeByte(this.sizeMode & 0xFF);
                writer.writeByte(this.speedMode & 0xFF);
                size = 0x30;
            } catch (Exception error) {
            }
            return size;
        }
    }

    /**
     * Eight-byte block that follows the header: 2+2+1+1+2 bytes.
     */
    public class Info {
        public int itemCount = 0;
        public int itemSize = 0;
        public int itemOffset = 0;
        public int itemFlags = 0;
        public int itemTotal = 0;

        /**
         * Returns 8 on success or -1 if a read fails.
         */
        public int readInfo(RandomFile reader) {
            int size = -1;
            try {
                this.itemCount = reader.readShort();
                this.itemSize = reader.readShort();
                this.itemOffset = reader.readByte();
                this.itemFlags = reader.readByte();
                this.itemTotal = reader.readShort();
                size = 8;
            } catch (Exception error) {
            }
            return size;
        }
    }

    /**
     * Twenty-byte block that follows the info block: 4+1+1+2+4+4+4 bytes.
     */
    public class Counts {
        public int startOffset;
        public int groupCount;
        /**
         * Only groupCount, dataOffset and extraSize are used by readFile; the other fields are
         * stored without being checked.
         */
        public int flagCount;
        public int version;
        /**
         * Expected end offset of the partition layout pass; readFile compares it with the last
         * table offset plus that partition's parsed size.
         */
        public int dataOffset;
        public int extraCount;
        /**
         * Expected end offset of the element-data pass.
         */
        public int extraSize;

        /**
         * Returns 20 on success or -1 if a read fails.
         */
        public int readCounts(RandomFile reader) {
            int size = -1;
            try {
                this.startOffset = reader.readInt();
                this.groupCount = reader.readByte();
                this.flagCount = reader.readByte();
                this.version = reader.readShort();
                this.dataOffset = reader.readInt();
                this.extraCount = reader.readInt();
                this.extraSize = reader.readInt();
                size = 20;
            } catch (Exception error) {
            }
            return size;
        }
    }

    public Header header = new Header();
    public Info frameInfo = new Info();
    public Counts counts = new Counts();
    /**
     * Holds PartitionManager objects in file order; applyToDevice and the readFile passes address
     * them by this order.
     */
    public LinkedList frames = new LinkedList();
    public byte[] extraData = null;
    /**
     * Set by the caller; when null, checkCancelled does nothing.
     */
    public ProgramSender options;

    @Override
    public void checkCancelled() {
        if (this.options != null) {
            this.options.checkCancelled();
        }
    }

    /**
     * Reads the header from offset 0 and rewrites it only when speedMode differs from flag.
     * Returns 48 when the header is written or already matches, and -1 when the read fails.
     */
    public int updateFlag(RandomFile file, int flag) {
        Header header = new Header();
        int size = -1;
        try {
            file.seek(0L);
            size = header.readHeader(file);
            if (size <= 0) {
                return -1;
            }
            if (header.speedMode != flag) {
                header.speedMode = flag;
                file.seek(0L);
                // The write goes through the underlying RandomAccessFile after seeking back to 0,
                // so the 48 bytes that were just read are overwritten.
                size = header.writeHeader(file.getFile());
            } else {
                size = 0x30;
            }
        } catch (Exception error) {
        }
        return size;
    }

    /**
     * Same read-compare-rewrite pattern as updateFlag, for fileLength. A changed length also
     * forces sizeMode to 1, which changes how applyToDevice decodes the title.
     */
    public int updateDataLength(RandomFile file, long length) {
        Header header = new Header();

        int size = -1;
        try {
            file.seek(0L);
            size = header.readHeader(file);
            if (size <= 0) {
                return -1;
            }
            if (header.fileLength != length) {
                header.sizeMode = 1;
                // The long is narrowed to int, so lengths above Integer.MAX_VALUE wrap.
                header.fileLength = (int)length;
                file.seek(0L);
                size = header.writeHeader(file.getFile());
            } else {
                size = 0x30;
            }
        } catch (Exception error) {
        }
        return size;
    }

    /**
     * Returns -1 if the header or info block fails to read, and -2 for a wrong magic value.
     * Returns 20 (the counts block size) when a later consistency check fails, and the file length
     * on full success. An AbortException is rethrown so it reaches the caller; any other exception
     * is swallowed and the current size is returned.
     */
    public int readFile(RandomFile reader, ProgramSender options) {
        int size = -1;
        try {
            size = header.readHeader(reader);
            if (size <= 0) {
                return size;
            }
            if (header.magic != 0x5555) {
                return -2;
            }

            // The header's size and speed modes are handed to the sender before any partition is
            // parsed.
            options.mode = header.sizeMode;
            options.failCount = header.speedMode;
            size = frameInfo.readInfo(reader);
            if (size <= 0) {
                return size;
            }
            size = counts.readCounts(reader);
            if (size > 0) {
                if (counts.groupCount > 0) {
                    int[] dataSizes = new int[counts.groupCount];
                    int[] dataOffsets = new int[counts.groupCount];
                    // The partition table follows the three fixed headers (48 + 8 + 20 bytes)
                    reader.seek(0x4c);
                    for (int idx = 0; idx < counts.groupCount; idx++) {
                        checkCancelled();
                        // Each table entry is 8 bytes: the partition's offset, then its size.
                        dataOffsets[idx] = reader.readInt();
                        dataSizes[idx] = reader.readInt();
                    }

                    // Clearing makes readFile reusable on the same object; partitions are added
                    // before they are parsed, so a failed read can leave a partial list.
                    frames.clear();
                    int checksum = 0;
                    for (int idx = 0; idx < counts.groupCount; idx++) {
                        checkCancelled();
                        PartitionManager partition = new PartitionManager();
                        partition.progress = options;
                        frames.add(partition);
                        // First pass: each partition parses its own layout starting at its table
                        // offset and returns the number of bytes consumed.
                        int parsed = partition.readFile(reader, dataOffsets[idx]);
                        if (parsed <= 0) {
                            return size;
                        }
                        checksum = parsed + dataOffsets[idx];
                    }
                    // The result of the last table entry must land on dataOffset; for example
                    // offset 200 with 120 parsed bytes needs dataOffset 320.
                    if (checksum != counts.dataOffset) {
                        return size;
                    }
                    // Second pass: element data is read back to back from dataOffset, and each
                    // partition's byte count advances the shared offset.
                    int offset = counts.dataOffset;
                    for (int idx = 0; idx < counts.groupCount; idx++) {
                        checkCancelled();
                        PartitionManager partition = (PartitionManager)frames.get(idx);
                        int bytesRead = partition.readElementData(reader, offset);
                        if (bytesRead <= 0) {
                            return size;
                        }
                        offset += bytesRead;
                    }
                    // After the second pass the running offset must equal extraSize exactly.
                    if (offset != counts.extraSize) {
                        return size;
                    }

                    // Third pass: names and headers continue from where the element data ended.
                    for (int idx = 0; idx < counts.groupCount; idx++) {
                        checkCancelled();
                        PartitionManager partition = (PartitionManager)frames.get(idx);
                        int bytesRead = partition.readNameAndHeaders(reader, offset);
                        if (bytesRead <= 0) {
                            return size;
                        }
                        offset += bytesRead;
                    }

                    // Optional trailing block with the display info text
                    if (offset < reader.length() && reader.readInt() == -839931050) {
                        int extraLength = reader.readInt();
                        // The declared length must fit in what is left after the 8 bytes of marker
                        // and length, so a corrupt length cannot allocate past the file.
                        if (extraLength >= 0 && extraLength <= reader.length() - offset - 8) {
                            extraData = new byte[extraLength];
                            reader.read(extraData, 0, extraLength);
                        }
                    }
                }

                // Runs even when groupCount is zero, in which case the list is empty and the file
                // length is returned.
                Iterator iterator = frames.iterator();
                while (iterator.hasNext()) {
                    checkCancelled();
                    PartitionManager partition = (PartitionManager)iterator.next();
                    partition.linkItems();
                }

                size = (int)reader.length();
            }
        } catch (AbortException error) {
            throw error;
        } catch (Exception error) {
        }
        return size;
    }

    /**
     * Must follow a successful readFile. It sets up the image encoder from the display model,
     * applies the title and info text, loads and saves each partition in one database transaction,
     * then resets the partitions and blocks until all of them report complete. Returns 0 on
     * success and -1 if no database instance is available or the wait is interrupted; exceptions
     * before the transaction propagate after the finally block runs.
     */
    public int applyToDevice(Context context, ProgramManager manager) {
        DatabaseManager database = null;
        int status = -1;
        try {
            DisplayModel display = manager.getDisplayConfig().getDisplayModel();
            // Gamma and the colour corrections are stored as percentages, so 100 becomes a factor
            // of 1.0.
            ImageCodec.getInstance().createEncoder(display.getColorType(), display.getGrayLevel(), display.getColorBytes(), display.getGammaCorrection() / 100.0F, display.getRedCorrection() / 100.0F, display.getGreenCorrection() / 100.0F, display.getBlueCorrection() / 100.0F);
            String title = "";
            // Counter passed to each partition, starting at 1 for the first partition and rising
            // by one per partition in list order.
            int grayLevel = 1;

            try {
                // "UnicodeLittleUnmarked" is Java's UTF-16 little-endian without a byte-order
                // mark. It is used unless sizeMode is 1 with a major version below 2, in which
                // case the platform default charset is used. Decoding errors leave the title
                // empty.
                title = header.sizeMode != 1 ? new String(header.reserved, "UnicodeLittleUnmarked") : (header.versionMajor >= 2 ? new String(header.reserved, "UnicodeLittleUnmarked") : new String(header.reserved));
                title = title.trim();
            } catch (Exception error) {
            }
            if (!title.isEmpty()) {
                display.setDisplayName(title);
            }

            for (Iterator iterator = frames.iterator(); iterator.hasNext(); ) {
                PartitionManager partition = (PartitionManager)iterator.next();
                partition.loadPartition(context, manager, grayLevel);
                grayLevel++;
            }

            if (extraData != null) {
                try {
                    String info = new String(extraData, "UnicodeLittleUnmarked");
                    manager.getDisplayConfig().getDisplayModel().setInfo(info);
                } catch (Exception error) {
                }
            }

            database = DatabaseManager.getInstance();
            if (database != null) {
                database.init(context);
                // All partition records and the display record are saved in one transaction; the
                // finally block ends it, and it is committed only when setTransactionSuccessful
                // has been reached.
                database.beginTransaction();
                Iterator iterator = frames.iterator();
                while (iterator.hasNext()) {
                    PartitionManager partition = (PartitionManager)iterator.next();
                    partition.saveToDatabase(database.getDatabase());
                }
                manager.getDisplayConfig().updateRecord(database.getDatabase());
                database.setTransactionSuccessful();
                status = 0;
            }
        } finally {
            // endTransaction and release run even when a save throws, so the database is not left
            // inside an open transaction.
            if (database != null) {
                database.endTransaction();
                database.release();
            }
        }
        if (status != 0) {
            return status;
        }

        Iterator iterator = frames.iterator();
        while (iterator.hasNext()) {
            PartitionManager partition = (PartitionManager)iterator.next();
            // The cool models are handed to the program screen before the partition is reset.
            partition.partition.getScreen().setCoolModels(partition.partition.getBackgrounds());
            partition.resetPartitions();
        }

        // Wait until every partition has finished
        boolean running = true;
        // Polls the whole list every 50 ms and restarts the scan at the first incomplete
        // partition; the loop ends only after a full scan finds every partition complete.
        while (running) {
            running = false;
            iterator = frames.iterator();
            while (iterator.hasNext()) {
                PartitionManager partition = (PartitionManager)iterator.next();
                if (!partition.isComplete()) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception error) {
                        // Restores the interrupt flag before giving up, so callers can still see
                        // the interruption.
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                    running = true;
                    break;
                }
            }
        }
        return 0;
    }
}
