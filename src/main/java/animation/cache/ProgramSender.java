/*
 * Builds the binary program file that is sent to an LED display card, and also applies a
 * previously saved file and device state back onto a display. writeAll and writeProgram share one
 * pipeline. First they prepare sources and the info trailer, then they check for pending send
 * items. They then write a 48-byte file header, 8 bytes of card parameters and a 20-byte header
 * block, followed by a block table and the block data. Finally they go back and rewrite the header
 * block and the file header with the totals. The fields totalSize, blockCount, displayOffset,
 * dataOffset, taskList and infoBytes carry state between these steps, so the calls must run in
 * that order. sendToCard and sendProgram go the other way: they read an AnimationFile, fill the
 * display model from the DeviceState and hand the display to applyToDevice.
 */
package animation.cache;

import android.content.Context;

import app.codec.ByteUtil;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.ModuleDao;
import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.ProgramManager;
import app.display.SmartManager;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.SystemInfo;

import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.UISmartDetailModel;

import R.DetailConfig;
import R.DeviceState;
import R.IpUtil;
import R.Packet.BitFlags;
import R.SaveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ProgramSender extends Cancellable {

    /**
     * Display whose configuration and programs are encoded by writeAll and writeProgram; the
     * two-argument constructor sets it and both write paths read it.
     */
    ProgramManager display = null;
    int totalSize;
    int blockCount;
    int flag;
    int port;
    int displayOffset;
    int dataOffset;
    int paramOffset;
    /**
     * Sources that still need data written, of type animation.cache.PartitionManager; it is
     * rebuilt on each prepareSend or prepareProgramSend call and then walked in the same order by
     * every write step.
     */
    LinkedList taskList = null;

    /**
     * Items collected by buildSendList from the first source that reports any; a non-empty list
     * makes the write methods stop with -5.
     */
    private LinkedList sendList = new LinkedList();
    /**
     * Framed info trailer from buildInfoBytes, appended after the names and headers; it stays null
     * if building it failed, and then nothing is appended.
     */
    byte[] infoBytes = null;

    Context context = null;

    public int mode = 0;
    public int failCount = 0;

    /**
     * Returns the pending send list filled by buildSendList, not taskList.
     */
    public LinkedList getTaskList() {
        return sendList;
    }

    public ProgramSender() {
        context = null;
    }

    public ProgramSender(ProgramManager disp, Context ctx) {
        this.display = disp;
        this.context = ctx;
    }

    /**
     * Fills the display model in two passes on the same object: panel and module settings first,
     * then the network and WiFi fields.
     */
    void applyDisplay(Context ctx, ProgramManager disp, DeviceState device) {

        DisplayModel model = disp.getDisplayConfig().getModel();

        fillDisplayModel(ctx, model, device);
        fillWifiConfig(ctx, model, device);
    }

    /**
     * Network settings come from the DeviceState, with each IP stored as an int, byte-swapped with
     * ByteUtil.swapInt and then formatted as a dotted string. Whether the card counts as WiFi is
     * decided by the card-info table lookup for device.cardInfo.cardType.
     */
    private void fillWifiConfig(Context ctx, DisplayModel model, DeviceState device) {
        model.setWiFiCardMac(device.cardInfo.getMac());
        if (this.isWifiCard(ctx, device.cardInfo.cardType)) {
            // connectMode 0 gives connect mode 0 with select mode off, and connectMode 2 gives
            // fixed-IP mode 1 with the card's IP and port. Any other value leaves these model
            // fields as they were.
            if (device.wifi.connectMode == 0) {
                model.setWiFiConnectMode((byte)0);
                model.setWiFiSelectMode(false);
            } else if (device.wifi.connectMode == 2) {
                model.setWiFiSelectMode(true);
                model.setWiFiConnectMode((byte)1);
                model.setWiFiFixedCardIP(IpUtil.toDotted(ByteUtil.swapInt(device.network.cardIp)));
                model.setWiFiFixedPort(device.network.port);
            }

            model.setWiFiCardWiFiName(device.wifi.wifiName);
            model.setWiFiCardPwd(device.wifi.pwd);
            model.setWiFiSetRouterWiFiName(device.wifi.routerWifiName);
            model.setWiFiSetRouterPwd(device.wifi.routerPwd);
        } else {
            // Cards without WiFi always get fixed-IP mode 1 and a fixed router name and password
            // instead of values from the device.
            model.setWiFiSelectMode(true);
            model.setWiFiFixedCardIP(IpUtil.toDotted(ByteUtil.swapInt(device.network.cardIp)));
            model.setWiFiFixedPort(device.network.port);
            model.setWiFiConnectMode((byte)1);

            model.setWiFiSetRouterWiFiName("RouterWifi");
            model.setWiFiSetRouterPwd("88888888");
        }

        // These card, subnet, gateway and server fields are set for both branches.
        model.setWiFiSetCardIP(IpUtil.toDotted(ByteUtil.swapInt(device.network.cardIp)));
        model.setWiFiSetSubnetIP(IpUtil.toDotted(ByteUtil.swapInt(device.network.subnet)));
        model.setWiFiSetGatewayIP(IpUtil.toDotted(ByteUtil.swapInt(device.network.gateway)));
        model.setWiFiSetPort(device.network.port);
        model.setWiFiSetServerSelect(device.server.serverSelect);
        model.setWiFiSetServerIP(IpUtil.toDotted(ByteUtil.swapInt(device.server.serverIp)));
        model.setWiFiSetServerPort(device.server.serverPort);
        model.setWiFiSetServerDomainSelect(device.server.domainSelect);
        // The domain name arrives as a byte array; String.trim strips the trailing NUL padding and
        // spaces, since it removes every char at or below U+0020 from both ends.
        model.setWiFiSetServerDomainName((new String(device.server.domainName)).trim());
        model.setWiFiSetDnsServerIP(IpUtil.toDotted(ByteUtil.swapInt(device.server.dnsIp)));
        model.setWiFiSetServerCycle(device.server.serverCycle);
    }



    /**
     * Loads the saved smart detail at the model's selected index, using the model's color type as
     * the mode. If none exists, the model is left untouched.
     */
    void applySmartSelection(SmartManager smartMgr, DisplayModel model) {
        smartMgr.setMode(model.getColorType());
        UISmartDetailModel detailModel = smartMgr.loadDetail(model.getSmartSelectedIndex());
        if (detailModel != null) {
            DetailConfig detailConfig = new DetailConfig();
            detailConfig.applyModel(detailModel, model.getSmartSelectedIndex());
            // Sets the smart flag and forces line mode, scan option and scan extra to 0 inside the
            // packed scan-type value before the detail settings below adjust it.
            model.setScanTypeValue(BitFlags.setScanExtra(BitFlags.setScanOption(BitFlags.setLineMode(BitFlags.setSmartMode(model.getScanTypeValue(), true), 0), 0), 0));
            // A zero dummy1 or dummy2 keeps the model's current IC type or decode type.
            if (detailConfig.dummy1 != 0) {
                model.setICTypeID(detailConfig.dummy1);
            }
            // The decode type is the dummy2 value shifted right by one and cut to a byte. For
            // example, dummy2 = 6 gives decode type 3.
            if (detailConfig.dummy2 != 0) {
                model.setDecodeType((byte)(detailConfig.dummy2 >> 1 & 255));
            }
            // Bit 0x80 of param1 turns on line mode 1, with line polarity copied from OE
            // polarity.
            if ((detailConfig.param1 & 0x80) != 0) {
                model.setLinePolarity(model.getOEPolarity());
                model.setScanTypeValue(BitFlags.setLineMode(model.getScanTypeValue(), 1));
            } else {
                model.setLinePolarity(false);
                model.setScanTypeValue(BitFlags.setLineMode(model.getScanTypeValue(), 0));
            }
        }
    }

    /**
     * After a single program has been sent, clears the reCreate flag of the first partition whose
     * program ID matches and saves the display record. Any exception is swallowed, and the
     * database manager is released in finally only if it was obtained.
     */
    private void updateProgramData(ProgramManager disp, String programId) {
        DatabaseManager dbMgr = null;
        try {
            List<PartitionManager> parts = this.display.getPrograms();
            if (parts != null) {
                for (int i = 0; i < parts.size(); ++i) {
                    PartitionManager part = parts.get(i);
                    // Stops at the first match, so only one program is marked even when several
                    // share the ID.
                    if (part.getScreen().getProgram().getProgramID().equals(programId)) {
                        part.getScreen().getProgram().setReCreate(false);

                        dbMgr = DatabaseManager.getInstance();
                        // The database is opened with the context of the first program's screen.
                        dbMgr.init(disp.getPrograms().get(0).getScreen().getContext());
                        disp.getDisplayConfig().updateRecord(dbMgr.getDatabase());

                        break;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dbMgr != null) {
                dbMgr.release();
            }
        }
    }

    /**
     * After a full send, clears the display-level reCreate flag and saves the record, with the
     * same swallow-and-release handling as updateProgramData.
     */
    private void markProgramReady(ProgramManager disp) {
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(disp.getPrograms().get(0).getScreen().getContext());
            disp.getDisplayConfig().getModel().setReCreate(false);
            disp.getDisplayConfig().updateRecord(dbMgr.getDatabase());
        } catch (Exception ex) {
        } finally {
            if (dbMgr != null) {
                dbMgr.release();
            }
        }
    }

    /**
     * Stores the model's current panel settings as a new module row under the given ID.
     */
    private void saveModule(Context ctx, DisplayModel model, String moduleId) {
        ModuleModel module = new ModuleModel();
        module.setModuleID(moduleId);
        // The module name is the unit size, for example "32*16" for a 32x16 unit.
        module.setModuleName(model.getUnitWidth() + "*" + model.getUnitHeight());
        module.setScanTypeValue(model.getScanTypeValue());
        module.setColorType(model.getColorType());
        module.setUnitType(true);
        module.setUnitWidth(model.getUnitWidth());
        module.setUnitHeight(model.getUnitHeight());
        module.setLockPort(model.getLockPort());
        module.setDataPolarity(model.getDataPolarity());
        module.setOEPolarity(model.getOEPolarity());
        module.setLineClearShadow(model.getLineClearShadow());
        module.setChangeRG(model.getChangeRG());
        module.setDataFlow(model.getDataFlow());
        // Masking with 240 keeps only the high nibble of the scan-dot byte, for example 0x37
        // becomes 0x30.
        module.setScanDot((byte)(model.getScanDot() & 240));
        module.setCKPolarity(model.getCKPolarity());
        module.setLinePolarity(model.getLinePolarity());
        module.setRowOrder(model.getRowOrder());
        module.setHighLow(model.getHighLow());
        module.setICTypeID(model.getICTypeID());
        module.setDecodeType(model.getDecodeType());
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        dbMgr.init(ctx);
        ModuleDao dao = new ModuleDao(dbMgr.getDatabase());
        dao.insert(module);
        dbMgr.release();
    }

    /**
     * Looks up a saved module matching the packed scan type, color type, CK polarity and the given
     * mode byte (the caller passes the lock port). fillDisplayModel treats a null result as no
     * match.
     */
    private ModuleModel findModule(Context ctx, long scanType, int colorType, byte ckPolarity, byte mode) {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        dbMgr.init(ctx);
        ModuleDao dao = new ModuleDao(dbMgr.getDatabase());
        ModuleModel module = dao.getByScanType(scanType, colorType, ckPolarity, mode);
        dbMgr.release();
        return module;
    }

    /**
     * Unselects every display and every program under it, so that the display added next by
     * sendProgram is the only one left selected.
     */
    private void clearSelection(DisplayListManager dispMgr) {
        for (ProgramManager disp : dispMgr.getDisplays()) {
            disp.getDisplayConfig().getModel().setSelected(false);
            for (PartitionManager part : disp.getPrograms()) {
                part.getScreen().getProgram().setSelected(false);
            }
        }
    }

    /**
     * Rebuilds sendList from the first source in taskList whose collectNextItem returns a positive
     * count, then stops, so items from only one source are collected per call.
     */
    private int buildSendList() {
        sendList.clear();
        LinkedList items = new LinkedList();
        for (int s = 0; s < this.taskList.size(); ++s) {
            animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(s);
            // The shared items list is added once at most, because the loop breaks right after the
            // first source that returns items.
            if (source.collectNextItem(items) > 0) {
                sendList.addAll(items);
                break;
            }
        }
        // The cancel check runs after collection, so a cancel request during this step aborts
        // before any bytes are written.
        checkCancelled();
        return sendList.size();
    }

    /**
     * Prepares every program for a full write. It sets up the encoder, builds a source for each
     * program with more than one partition, keeps the sources that are not yet ready in taskList
     * and builds the info trailer. It returns 0 (nothing to send), -1 (render aborted) or a packed
     * flag word.
     */
    private int prepareSend() throws AbortException {
        List<PartitionManager> parts = this.display.getPrograms();
        this.taskList = new LinkedList();

        // 准备编码器，后面生成元素数据时，需要用到
        DisplayModel model = this.display.getDisplayConfig().getModel();
        // Corrections are stored as percentages and passed as factors, for example a gamma of 220
        // becomes 2.2f.
        ImageCodec.getInstance().createEncoder(model.getColorType(), model.getGrayLevel(), model.getColorBytes(),
                model.getGammaCorrection() / 100.0f, model.getRedCorrection() / 100.0f, model.getGreenCorrection() / 100.0f, model.getBlueCorrection() / 100.0f);

        int result = 0;
        try {
            boolean failed = false;
            for (int i = 0; i < parts.size(); ++i) {
                checkCancelled();

                PartitionManager part = parts.get(i);
                // Programs with a single partition get no source and so add no blocks to the file.
                if (part.getPartitions().size() > 1) {
                    animation.cache.PartitionManager source = new animation.cache.PartitionManager(part);
                    source.buildItems(this);
                    // buildItems runs before isReady is checked, and a source's failure still
                    // counts even when the source is ready and not queued.
                    if (source.isReady() == false) {
                        this.taskList.add(source);
                    }
                    failed = failed || source.failed;
                }
            }
            for (int i = 0; i < this.taskList.size(); ++i) {
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
            }
            this.buildInfo();

            // When every source was ready and at least one failed, result stays 0. For example,
            // two queued sources with one failure give 0x00010001, while two queued sources with
            // no failure give 0x00000001.
            if (this.taskList.size() != 0 || failed == false) {
                // 低16位为1表示可发送，高16位标记是否有分区失败
                result = (failed ? 1 : 0) << 16 | 0x00000001;
            }
        } catch (RenderAbortException e) {
            // A render abort becomes -1, which the write methods turn into their own -1 result,
            // while an AbortException is rethrown to the caller.
            result = -1;
        } catch (AbortException ex) {
            throw ex;
        }

        return result;
    }

    private void buildInfo() {
        DisplayModel model = this.display.getDisplayConfig().getModel();

        this.infoBytes = buildInfoBytes(this.context, model);
    }

    /**
     * Same as prepareSend, but only partitions of the program with the given ID are built and
     * queued; the encoder is still set up from the whole display's model.
     */
    private int prepareProgramSend(String programId) throws AbortException {
        List<PartitionManager> parts = this.display.getPrograms();
        this.taskList = new LinkedList();

        // 准备编码器，后面生成元素数据时，需要用到
        DisplayModel model = this.display.getDisplayConfig().getModel();
        ImageCodec.getInstance().createEncoder(model.getColorType(), model.getGrayLevel(), model.getColorBytes(),
                model.getGammaCorrection() / 100.0f, model.getRedCorrection() / 100.0f, model.getGreenCorrection() / 100.0f, model.getBlueCorrection() / 100.0f);

        int result = 0;
        try {
            boolean failed = false;
            for (int i = 0; i < parts.size(); ++i) {
                checkCancelled();

                PartitionManager part = parts.get(i);
                // The program-ID test comes first, so partitions of other programs are never
                // built.
                if (part.getScreen().getProgram().getProgramID().equals(programId) && part.getPartitions().size() > 1) {
                    animation.cache.PartitionManager source = new animation.cache.PartitionManager(part);
                    source.buildItems(this);
                    if (source.isReady() == false) {
                        this.taskList.add(source);
                    }
                    failed = failed || source.failed;
                }
            }
            this.buildInfo();

            if (this.taskList.size() != 0 || failed == false) {
                result = (failed ? 1 : 0) << 16 | 0x00000001;
            }
        } catch (RenderAbortException e) {
            result = -1;
        } catch (AbortException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Writes the 48-byte file header at position 0 and returns 48, or 0 if any write failed.
     * writeAll and writeProgram call it twice: first with 0 in the count slot to reserve space,
     * then with the final file length.
     */
    private int writeFileHeader(RandomAccessFile file, ProgramManager disp, int blockCount, int programCount) {
        int len = 0;
        try {
            ProgramManager program = disp;
            DisplayModel model = program.getDisplayConfig().getModel();

            byte[] nameBytes = new byte[24];
            // The display name is encoded as UTF-16LE without a byte-order mark and cut or
            // zero-padded to 24 bytes. For example, a 15-character name gives 30 bytes, of which
            // only the first 24 (12 characters) are kept.
            byte[] name = model.getDisplayName().getBytes("UnicodeLittleUnmarked");
            int copyLen = (name.length <= 24) ? name.length : 24;
            System.arraycopy(name, 0, nameBytes, 0, copyLen);

            // Layout: a 0x5555 short, the bytes 2 and 3, four zero shorts, the 24-byte name, then
            // the ints and bytes below, for 2+1+1+8+24+4+4+2+1+1 = 48 bytes.
            file.seek(0);
            file.write(ByteUtil.shortToBytes((short)0x5555));
            file.writeByte(2);
            file.writeByte(3);
            file.write(ByteUtil.shortToBytes((short)0));
            file.write(ByteUtil.shortToBytes((short)0));
            file.write(ByteUtil.shortToBytes((short)0));
            file.write(ByteUtil.shortToBytes((short)0));
            file.write(nameBytes);
            file.write(ByteUtil.intToBytes(1));
            // This slot carries the value passed as blockCount; the final call from the write
            // methods passes the total file length.
            file.write(ByteUtil.intToBytes(blockCount));
            file.write(ByteUtil.shortToBytes((short)1));
            file.writeByte(1);
            // The program count is written as a single byte, so only its low 8 bits are stored.
            file.writeByte(programCount);
            len = 48;

        } catch (Exception ex) {

        }

        if (len == 0) {
            try {
                throw new IOException();
            } catch (Exception ex) {

            }
        }

        return len;
    }

    /**
     * Writes 8 bytes of card parameters at pos: width and height as shorts, a color byte, a zero
     * byte and a packed unit size. It returns 8, or 0 on failure.
     */
    private int writeCardParams(RandomAccessFile file, ProgramManager disp, int pos) {
        int len = 0;
        try {
            ProgramManager program = disp;
            DisplayModel model = program.getDisplayConfig().getModel();

            file.seek(pos);
            file.write(ByteUtil.shortToBytes((short)model.getWidth()));
            file.write(ByteUtil.shortToBytes((short)model.getHeight()));

            int colorBits = 0;
            // Color type 1, 2 and 4 map to codes 0, 1 and 2, and any other type gives 0.
            switch (model.getColorType()) {
                case 1:
                    colorBits = 0;
                    break;

                case 2:
                    colorBits = 1;
                    break;

                case 4:
                    colorBits = 2;
                    break;
            }

            // With a gray level set, the color-byte count goes into the high nibble. For example,
            // color type 4 with 2 color bytes gives 2 | 0x20 = 0x22.
            if (model.getGrayLevel() != 0) {
                colorBits = 0x00000000 | (colorBits | model.getColorBytes() << 4);
            }

            file.writeByte(colorBits);
            file.writeByte(0);

            // Unit width goes in the high byte and height in the low byte, each cut to 8 bits, so
            // a 32x16 unit gives 0x2010 and a width of 256 would be stored as 0.
            colorBits = model.getUnitWidth() & 0x000000FF;
            colorBits <<= 8;
            colorBits |= model.getUnitHeight() & 0x000000FF;
            file.write(ByteUtil.shortToBytes((short)colorBits));
            len = 8;

        } catch (Exception ex) {

        }

        if (len == 0) {
            try {
                throw new IOException();

            } catch (Exception ex) {

            }
        }
        return len;
    }

    /**
     * Writes every queued source's element data from offset, then every source's names and
     * headers, then the info trailer. It records where each section starts so that
     * writeHeaderBlock can report those offsets.
     */
    private int writeBlocks(RandomAccessFile file, int offset) {
        int len = 0;
        try {
            // displayOffset marks the start of the element data and dataOffset the start of the
            // names and headers; both are read only when the header block is rewritten afterwards.
            this.displayOffset = offset;

            for (int i = 0; i < this.taskList.size(); ++i) {
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                int dataLen = source.writeElementData(file, offset);
                offset += dataLen;
                len += dataLen;
            }

            this.dataOffset = offset;
            for (int i = 0; i < this.taskList.size(); ++i) {
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                int nameLen = source.writeNameAndHeaders(file, offset);
                offset += nameLen;
                len += nameLen;
            }
            // The info trailer follows directly after the last name and header data.
            int extraLen = this.writeExtraData(file, offset);
            offset += extraLen;
            len += extraLen;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Exceptions are passed on, so the result is only returned when everything was written.
        return len;
    }

    /**
     * Appends infoBytes at the file's current pointer without seeking to pos, and returns its
     * length. It returns 0 when there is no trailer or the write fails.
     */
    private int writeExtraData(RandomAccessFile file, int pos) {
        int len = 0;
        try {
            if (this.infoBytes != null) {
                file.write(this.infoBytes);
                len = this.infoBytes.length;
            }
        } catch (Exception ex) {

        }

        return len;
    }

    /**
     * Writes the 20-byte header block at offset from the current field values: totalSize int,
     * blockCount byte, flag byte, port short, then the displayOffset, paramOffset and dataOffset
     * ints. The write methods call it once to reserve the space and again once the blocks have set
     * the fields.
     */
    private int writeHeaderBlock(RandomAccessFile file, ProgramManager disp, int offset) {
        int len = 0;

        try {
            DisplayModel model = disp.getDisplayConfig().getModel();
            file.seek(offset);
            file.write(ByteUtil.intToBytes(this.totalSize));
            file.writeByte(this.blockCount);
            file.writeByte(this.flag);
            file.write(ByteUtil.shortToBytes((short)this.port));
            file.write(ByteUtil.intToBytes(this.displayOffset));
            file.write(ByteUtil.intToBytes(this.paramOffset));
            file.write(ByteUtil.intToBytes(this.dataOffset));
            len = 20;

        } catch (Exception ex) {

        }

        if (len == 0) {
            try {
                throw new IOException();
            } catch (Exception ex) {

            }
        }
        return len;
    }

    /**
     * Builds the info trailer from a record of the form "1,<timestamp>,<phone>;<mac>". The record
     * is also stored on the model, then encoded as UTF-16LE and framed as marker int, length int,
     * text, length int, marker int. The result is 16 + n bytes, or null on failure.
     */
    public static byte[] buildInfoBytes(Context context, DisplayModel model) {
        byte[] infoBytes = null;
        ByteArrayOutputStream out = null;
        try {
            String phoneNum = FileUtils.readPhone(context);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String mac = SystemInfo.getInfo(context);
            String curDate = format.format(new Date());
            // An unavailable MAC leaves an empty field after the semicolon, and the record still
            // gets written.
            String info = phoneNum + ";" + (mac != null ? mac : "");
            String szDate = String.format("%d,%s,%s", 1, curDate, info);
            model.setInfo(szDate);

            if (!szDate.isEmpty()) {
                byte[] bytes = szDate.getBytes("UnicodeLittleUnmarked");
                // The timestamp pattern has 17 digits, so a 40-character record gives 80 text
                // bytes and a 96-byte trailer.
                out = new ByteArrayOutputStream(16 + bytes.length);
                // 标记 + 长度 + 内容 + 长度 + 标记
                out.write(ByteUtil.intToBytes(-839931050));
                out.write(ByteUtil.intToBytes(bytes.length));
                out.write(bytes);
                out.write(ByteUtil.intToBytes(bytes.length));
                out.write(ByteUtil.intToBytes(-839931050));
            }
        } catch (Exception ex) {}

        if (out != null) {
            try {
                infoBytes = out.toByteArray();
                out.close();
            } catch (Exception ex) {}
        }
        return infoBytes;
    }

    /**
     * Returns the WiFi flag of the card-info record for this card type. A card type with no record
     * counts as not WiFi.
     */
    private boolean isWifiCard(Context ctx, int cardType) {
        CardInfoModel cardInfo = this.loadCardInfo(ctx, cardType);
        if (cardInfo == null) {
            return false;
        }
        return cardInfo.getWifi();
    }

    /**
     * Reads the card-info record for a card type. Any database error gives null, and the manager
     * is released in finally.
     */
    private CardInfoModel loadCardInfo(Context ctx, int cardType) {
        CardInfoModel info = null;
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(ctx);
            CardInfoDao dao = new CardInfoDao(dbMgr.getDatabase());
            info = dao.findByCardType(cardType);

        } catch (Exception e) {
        } finally {
            if (dbMgr != null) {
                dbMgr.release();
            }
        }
        return info;
    }

    /**
     * Copies the device's panel settings into the model and then resolves a module for the model.
     * Smart scan types go through the saved smart details. Other scan types look up a saved
     * module, and if none matches, a new module is created from a size table.
     */
    private void fillDisplayModel(Context ctx, DisplayModel model, DeviceState device) {
        model.setCardType(device.cardInfo.cardType);
        model.setWidth(device.packet.width);
        model.setHeight(device.packet.height);
        // Device color codes 0, 1 and 2 become model color types 1, 2 and 4. Any other code leaves
        // the model's color type unchanged.
        switch (device.packet.colorType) {
            case 0:
                model.setColorType((byte)1);
                break;

            case 1:
                model.setColorType((byte)2);
                break;

            case 2:
                model.setColorType((byte)4);
                break;
        }

        model.setGrayLevel((byte)device.packet.grayLevel());
        model.setColorBytes((byte)device.packet.colorBytes());

        // Each polarity flag is true only when the device value is exactly 1; any other value,
        // including 2, gives false.
        model.setDataPolarity(false);
        if (1 == device.packet.dataPolarity) {
            model.setDataPolarity(true);
        }

        model.setOEPolarity(false);
        if (1 == device.packet.oePolarity) {
            model.setOEPolarity(true);
        }

        model.setLinePolarity(false);
        if (1 == device.packet.linePolarity) {
            model.setLinePolarity(true);
        }

        model.setLockPort((byte)device.packet.lockPort);
        model.setCKPolarity((byte)device.packet.ckPolarity);
        model.setChangeRG((byte)device.packet.changeRG());
        model.setDisplayMode((byte)device.packet.displayMode());

        model.setDataFlow(false);
        // Bit 0 of flowBits is the data-flow flag and bits 4 to 7 hold the row order. For example,
        // flowBits 0x31 gives data flow on and row order 3.
        if (1 == (device.packet.flowBits & 1)) {
            model.setDataFlow(true);
        }

        model.setRowOrder((byte)(device.packet.flowBits >> 4 & 0xF));
        model.setScanDot((byte)(device.packet.scanDot & 0xFF));
        model.setLineClearShadow((byte)(device.packet.lineClearShadow & 0xF));
        model.setScanTypeValue(BitFlags.encodeScanType(device.packet.scanType, false));

        model.setICTypeID(0);
        model.setOneToNHeigth(false);
        // The IC type and decode type are first reset from the scan type, so frame data from an
        // earlier device never stays on the model.
        model.setDecodeType((byte)(BitFlags.decodeType(device.packet.scanType) & 0xFF));
        // Frame data overrides the IC type, 1-to-N height and decode type only when the scan type
        // says a frame is present and the frame object exists.
        if (BitFlags.hasFrame(device.packet.scanType) && device.frame != null) {
            model.setICTypeID(device.frame.icTypeId);
            if (device.frame.oneToN == 1) {
                model.setOneToNHeigth(true);
            }
            model.setDecodeType((byte)(device.frame.decodeType & 0xFF));
        }

        // For smart scan types, the device's detail is matched against the saved smart details for
        // this color type. If none matches, it is saved under the next free index, and that index
        // is selected.
        if (BitFlags.isSmart(device.packet.scanType) && device.detail != null) {
            SmartManager smartMgr = new SmartManager(ctx);
            UISmartDetailModel detailModel = device.detail.toModel();
            smartMgr.setMode(model.getColorType());
            int idx = smartMgr.findMatchingIndex(detailModel);
            if (idx == -1) {
                int newIdx = smartMgr.getNextIndex();
                smartMgr.saveSmart(detailModel, newIdx + "", detailModel.Name, "");
                model.setSmartSelected(true);
                model.setSmartSelectedIndex(newIdx);
            } else {
                model.setSmartSelected(true);
                model.setSmartSelectedIndex(idx);
            }

            this.applySmartSelection(smartMgr, model);
            // A temporary ProgramManager resolves the module, first by the model's module ID and
            // then by color type alone. If both fail, the model's module ID stays as it was.
            ProgramManager tempProgram = new ProgramManager(ctx, model);
            ModuleModel moduleModel = tempProgram.getModule(model.getModuleID(), model.getColorType());
            if (moduleModel == null) {
                moduleModel = tempProgram.getModuleByType(model.getColorType());
            }

            if (moduleModel != null) {
                model.setModuleID(moduleModel.getModuleID());
            }
        } else {
            // For non-smart scan types, the lock port is passed as the mode argument of the module
            // lookup. A match supplies the module ID and unit size.
            ModuleModel moduleModel = this.findModule(ctx, model.getScanTypeValue(), model.getColorType(),
                    model.getCKPolarity(), model.getLockPort());
            if (moduleModel != null) {
                model.setModuleID(moduleModel.getModuleID());
                model.setUnitWidth(moduleModel.getUnitWidth());
                model.setUnitHeight(moduleModel.getUnitHeight());
            } else {
                // Size table entries are addressed by a 1-based sizeIndex; index 2 gives "32*16",
                // so the unit becomes 32 wide and 16 high.
                String zmbcArray = "16*8,32*16,64*32,64*16,8*8,32*8,64*8,96*8,128*8,16*16,96*16,128*16,32*32,96*32,128*32,20*10,24*12,64*64,128*64,128*128,40*20,80*40,48*24,96*48";
                String[] sizeArray = zmbcArray.split(",");
                // An index of 0 is written back to the device packet as 5, which selects the fifth
                // entry, "8*8".
                if (device.packet.sizeIndex == 0) {
                    device.packet.sizeIndex = 5;
                }

                int width = 32;
                int height = 16;
                // Custom sizes and indexes above 24 fall back to a 32x16 unit.
                if (device.packet.customSize == 0 && device.packet.sizeIndex <= 24) {
                    int idx = device.packet.sizeIndex - 1;
                    String szSize = sizeArray[idx];
                    String[] szSizeArray = szSize.split("\\*");
                    width = Integer.parseInt(szSizeArray[0]);
                    height = Integer.parseInt(szSizeArray[1]);
                } else {
                    width = 32;
                    height = 16;
                    // When the display is smaller than 32x16, the unit shrinks to the display size
                    // rounded down to a multiple of 8. For example, a 20-pixel-wide display gives
                    // a width of 16, and a display under 8 wide gives 0.
                    if (model.getWidth() < width) {
                        width = model.getWidth() >> 3;
                        width <<= 3;
                    }
                    if (model.getHeight() < height) {
                        height = model.getHeight() >> 3;
                        height <<= 3;
                    }
                }

                // The new module's ID is the current time in milliseconds, and the module is saved
                // right away so that later lookups can find it.
                String moduleId = "" + System.currentTimeMillis();
                model.setModuleID(moduleId);
                model.setUnitWidth(width);
                model.setUnitHeight(height);
                this.saveModule(ctx, model, moduleId);
            }
        }
    }

    /**
     * Single-program counterpart of writeAllBlocks. It reserves one 8-byte table entry at offset,
     * then writes the matching sources' file data after it. It returns bytes written including the
     * table, -2 if the data passes cardBufSize, or -1 on other errors, and rethrows
     * AbortException.
     */
    private int writeProgramBlocks(RandomAccessFile file, int offset, int cardBufSize, String programId) throws AbortException {
        try {
            int writeErrorRet = -1;
            int size = 0;
            int blocks = 8;
            int tableOffset = offset;
            // The 8 bytes skipped here are the table entry that is filled in at the end, once the
            // data offset and length are known.
            offset += 8;

            int[] nameOffsetArray = new int[1];
            int[] nameLenArray = new int[1];
            for (int i = 0; i < this.taskList.size(); ++i) {
                this.checkCancelled();
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                if (source.partition.getScreen().getProgram().getProgramID().equals(programId)) {
                    int dataLen = source.writeFile(file, offset);
                    size += dataLen;
                    nameOffsetArray[i] = offset;
                    nameLenArray[i] = dataLen;
                    offset += dataLen;
                    blocks += dataLen;
                    // The buffer limit is checked after each source, so a source that overruns is
                    // still written to the file before -2 is returned.
                    if (offset > cardBufSize) {
                        return -2;
                    }
                }
            }
            // The header block of a single-program file always reports one block, with totalSize
            // covering only the data written here.
            this.blockCount = 1;
            this.totalSize = size;
            writeErrorRet = writeProgramBlocksFor(file, offset, programId);
            blocks += writeErrorRet;

            // The table is written last because each entry needs the data offset and length found
            // during the loop.
            file.seek((long)tableOffset);
            for (int i = 0; i < 1; ++i) {
                file.write(ByteUtil.intToBytes(nameOffsetArray[i]));
                file.write(ByteUtil.intToBytes(nameLenArray[i]));
            }
            return blocks;
        } catch (AbortException ex) {
            throw ex;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Like writeBlocks, but it writes element data and names and headers only for sources of the
     * given program, and then appends the info trailer. It returns the total length, and any
     * failure is wrapped in a RuntimeException.
     */
    private int writeProgramBlocksFor(RandomAccessFile file, int offset, String programId) {
        int len = 0;
        try {
            this.displayOffset = offset;
            for (int i = 0; i < this.taskList.size(); ++i) {
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                if (source.partition.getScreen().getProgram().getProgramID().equals(programId)) {
                    int dataLen = source.writeElementData(file, offset);
                    offset += dataLen;
                    len += dataLen;
                }
            }

            this.dataOffset = offset;
            for (int i = 0; i < this.taskList.size(); ++i) {
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                if (source.partition.getScreen().getProgram().getProgramID().equals(programId)) {
                    int nameLen = source.writeNameAndHeaders(file, offset);
                    offset += nameLen;
                    len += nameLen;
                }
            }
            int extraLen = this.writeExtraData(file, offset);
            offset += extraLen;
            len += extraLen;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return len;
    }

    /**
     * Writes a table with one 8-byte entry (data offset int, length int) for each queued source,
     * then each source's file data, then the element data, names and headers and trailer via
     * writeBlocks. It returns the total bytes written including the table, -2 when the data passes
     * cardBufSize, or -1 on other errors.
     */
    private int writeAllBlocks(RandomAccessFile file, int offset, int cardBufSize) throws AbortException {
        try {
            int writeErrorRet = -1;
            int size = 0;
            int blocks = 0;
            int tableOffset = offset;
            // With 3 queued sources the table takes 24 bytes, and the first source's data starts
            // 24 bytes after tableOffset.
            offset += this.taskList.size() * 8;

            blocks += this.taskList.size() * 8;
            int[] nameOffsetArray = new int[this.taskList.size()];
            int[] nameLenArray = new int[this.taskList.size()];
            for (int i = 0; i < this.taskList.size(); ++i) {
                this.checkCancelled();
                animation.cache.PartitionManager source = (animation.cache.PartitionManager)this.taskList.get(i);
                int dataLen = source.writeFile(file, offset);
                size += dataLen;
                nameOffsetArray[i] = offset;
                nameLenArray[i] = dataLen;
                offset += dataLen;
                blocks += dataLen;
                if (offset > cardBufSize) {
                    return -2;
                }
            }
            // blockCount and totalSize are set before writeBlocks, and writeHeaderBlock later
            // reads them together with the section offsets that writeBlocks records.
            this.blockCount = this.taskList.size();
            this.totalSize = size;
            writeErrorRet = writeBlocks(file, offset);
            blocks += writeErrorRet;

            // The file pointer is moved back to fill in the table that was reserved before the
            // data was written.
            file.seek((long)tableOffset);
            for (int i = 0; i < nameOffsetArray.length; ++i) {
                file.write(ByteUtil.intToBytes(nameOffsetArray[i]));
                file.write(ByteUtil.intToBytes(nameLenArray[i]));
            }
            return blocks;
        } catch (AbortException ex) {
            throw ex;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Estimates a card buffer size from the display area and the low 4 bits of the scan type. For
     * a 128x32 two-color display: 128*32*2*12 = 98304; with scan type 0 this gives 98304 >> 9 =
     * 192, which is raised to 1000 and then shifted left by 4 to 16000.
     */
    public int getBufferSize() {
        byte pixels = 1;
        int cardWidth = this.display.getDisplayConfig().getModel().getWidth();
        int cardHeight = this.display.getDisplayConfig().getModel().getHeight();

        switch (this.display.getDisplayConfig().getModel().getColorType()) {
            default:
                break;

            case 1:
                pixels = 1;
                break;

            case 2:
                pixels = 2;
                break;

            case 4:
                pixels = 4;
                break;
        }

        // Color types other than 1, 2 and 4 keep the default factor of 1.
        int size = cardWidth * cardHeight * pixels * 12;
        byte smartType = (byte)(this.display.getDisplayConfig().getModel().getScanTypeValue() & 15L);
        // Scan types 2, 5, 6 and 7 divide by 128, type 1 by 256, type 0 by 512, and all others by
        // 32. With scan type 3, the same 128x32 display gives 98304 >> 5 = 3072 and then 3072 << 2
        // = 12288.
        switch (smartType) {
            default:
                size >>= 5;
                break;

            case 2:
            case 5:
            case 6:
            case 7:
                size >>= 7;
                break;

            case 1:
                size >>= 8;
                break;

            case 0:
                size >>= 9;
                break;
        }

        // The floor of 1000 is applied before the final multiplication, so the smallest results
        // are 4000, 8000 or 16000 depending on the scan type.
        if (size < 1000) {
            size = 1000;
        }

        smartType = (byte)(this.display.getDisplayConfig().getModel().getScanTypeValue() & 15L);
        switch (smartType) {
            default:
                size <<= 2;
                break;

            case 1:
                size <<= 3;
                break;

            case 0:
                size <<= 4;
                break;
        }
        return size;
    }

    /**
     * Without a gray level, returns the color-type count (1, 2 or 4, with any other type giving
     * 1). With a gray level, returns the color bytes times 8, for example 3 color bytes give 24.
     */
    public int getColorBytesCount() {
        int count = 1;
        if (this.display.getDisplayConfig().getModel().getGrayLevel() == 0) {
            switch (this.display.getDisplayConfig().getModel().getColorType()) {
                case 1:
                    count = 1;
                    break;

                case 2:
                    count = 2;
                    break;

                case 4:
                    count = 4;
                    break;

                default:
                    count = 1;
            }

        } else {
            count = this.display.getDisplayConfig().getModel().getColorBytes() * 8;
        }

        return count;
    }

    /**
     * Loads a saved animation file for an existing display. It returns the reader's state when
     * that state is neither positive nor -3, -2 when the file loaded but a program is not in basic
     * layout, -1 on an exception, and otherwise the result of applyToDevice.
     */
    public int sendToCard(ProgramManager disp, SaveData data, DisplayListManager dispMgr, Context ctx) {
        int ret = -1;
        try {
            RandomFile file = new RandomFile(data.path, "r");
            AnimationFile aniFile = new AnimationFile();
            int state = aniFile.readFile(file, this);
            // A state of -3 is treated like success here: device settings are still applied.
            if (state > 0 || state == -3) {
                this.applyDisplay(ctx, disp, data.device);
                ret = aniFile.applyToDevice(ctx, disp);

                // The layout check runs only after a successful apply, and the first program that
                // is not in basic layout ends it with -2.
                if (ret == 0) {
                    for (int i = 0; i < disp.getPrograms().size(); ++i) {
                        PartitionManager part = disp.getPrograms().get(i);
                        if (!part.isBasicLayout()) {
                            ret = -2;
                            break;
                        }
                    }
                }
            } else {
                ret = state;
            }
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Loads a saved animation file into the display matching both displayId and title. When
     * useDisplay is 1, that display is created first and made the only selected one. Its old
     * programs are deleted before the device settings and file content are applied.
     */
    public int sendProgram(int useDisplay, SaveData data, DisplayListManager dispMgr, Context ctx, String displayId, String title) {
        int ret = -1;
        ProgramManager tempDisp = null;

        try {
            RandomFile file = new RandomFile(data.path, "r");
            AnimationFile aniFile = new AnimationFile();
            int state = aniFile.readFile(file, this);
            // A failed read returns before any display is added or changed, so no cleanup is
            // needed on that path.
            if (state <= 0 && state != -3) {
                return state;
            }
            if (useDisplay == 1) {
                this.clearSelection(dispMgr);
                dispMgr.addDisplay(displayId, title);
            }

            // Both the ID and the name must match; a match on only one of them counts as not found
            // and gives -1.
            for (ProgramManager disp : dispMgr.getDisplays()) {
                if (disp.getDisplayConfig().getModel().getDisplayID().equals(displayId)
                        && disp.getDisplayConfig().getModel().getDisplayName().equals(title)) {
                    tempDisp = disp;
                    break;
                }
            }
            if (tempDisp == null) {
                return -1;
            }
            if (tempDisp.getPrograms() != null) {
                // Existing programs are deleted and then cleared before the device settings are
                // applied.
                for (PartitionManager part : tempDisp.getPrograms()) {
                    part.deleteProgram();
                }
                tempDisp.getPrograms().clear();
            }
            this.applyDisplay(ctx, tempDisp, data.device);
            ret = aniFile.applyToDevice(ctx, tempDisp);
        } catch (Exception e) {
        }

        // On -1 the display is removed from the manager and deleted with its programs.
        if (ret == -1 && tempDisp != null) {
            dispMgr.getDisplays().remove(tempDisp);
            tempDisp.deleteDisplay();
        }
        return ret;
    }

    /**
     * Writes the whole display into file and returns the file length on success. It returns -5
     * when send items are pending, -4 when there is nothing to send, -2 when the data does not fit
     * cardBufSize, and -1 on a render abort or error.
     */
    public int writeAll(RandomAccessFile file, int cardBufSize, int programCount) throws AbortException {
        int ret = -1;
        try {
            int state = this.prepareSend();
            // buildSendList runs after preparation, so pending items are detected before any byte
            // is written.
            if (this.buildSendList() > 0) {
                return -5;
            }
            // A prepare result of -1 has low bits 0xFFFF, which matches neither branch, so ret
            // stays -1.
            if ((state & 0x0000FFFF) == 1) {
                int offset = 0;
                // The header is written with 0 in the count slot, only to reserve its 48 bytes; it
                // is rewritten below once the length is known.
                int len = this.writeFileHeader(file, this.display, 0, programCount);
                if (len == 0) {
                    return -1;
                }
                offset += len;

                len = this.writeCardParams(file, this.display, offset);
                offset += len;

                // Header (48) plus card parameters (8) put the header block at byte 56 and the
                // block table at byte 76.
                int paramOffset = offset;

                // This first header block only reserves 20 bytes; its fields are not final until
                // writeAllBlocks has run.
                len = this.writeHeaderBlock(file, this.display, offset);
                offset += len;

                int blocks = this.writeAllBlocks(file, offset, cardBufSize);
                if (blocks > 0) {
                    offset += blocks;
                    // Rewritten at the saved position now that blockCount, totalSize and the
                    // section offsets are set.
                    len = this.writeHeaderBlock(file, this.display, paramOffset);

                    // Reaching cardBufSize exactly also counts as too large.
                    if (offset >= cardBufSize) {
                        ret = -2;
                    } else {
                        // The final call passes the total file length into the header's count
                        // slot.
                        len = this.writeFileHeader(file, this.display, offset, programCount);

                        // The display is marked as no longer needing re-creation only when no
                        // partition failed during preparation.
                        if ((state & 0xFFFF0000) == 0) {
                            this.markProgramReady(this.display);
                        }
                        ret = offset;
                    }
                } else {
                    ret = blocks;
                }
            } else if ((state & 0x0000FFFF) == 0) {
                ret = -4;
            }

        } catch (AbortException ex) {
            throw ex;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Same sequence and return codes as writeAll, but only the program with the given ID is
     * prepared and written, with a single-entry block table.
     */
    public int writeProgram(RandomAccessFile file, int cardBufSize, String programId, int programCount) throws AbortException {
        int ret = -1;
        try {
            // The encoder and info trailer are rebuilt here too, so the info record stored on the
            // model is refreshed on every write.
            int state = this.prepareProgramSend(programId);
            if (this.buildSendList() > 0) {
                return -5;
            }
            if ((state & 0x0000FFFF) == 1) {
                int offset = 0;
                int len = this.writeFileHeader(file, this.display, 0, programCount);
                if (len == 0) {
                    return -1;
                }
                offset += len;

                len = this.writeCardParams(file, this.display, offset);
                offset += len;

                int paramOffset = offset;

                len = this.writeHeaderBlock(file, this.display, offset);
                offset += len;

                // A result of -2 (over the buffer) or -1 (error) is returned unchanged through the
                // else branch.
                int blocks = this.writeProgramBlocks(file, offset, cardBufSize, programId);
                if (blocks > 0) {
                    offset += blocks;
                    len = this.writeHeaderBlock(file, this.display, paramOffset);

                    if (offset >= cardBufSize) {
                        ret = -2;
                    } else {
                        len = this.writeFileHeader(file, this.display, offset, programCount);
                        // Only the sent program's reCreate flag is cleared, and only when none of
                        // its partitions failed.
                        if ((state & 0xFFFF0000) == 0) {
                            updateProgramData(this.display, programId);
                        }

                        ret = offset;
                    }
                } else {
                    ret = blocks;
                }
            } else if ((state & 0x0000FFFF) == 0) {
                ret = -4;
            }
        } catch (AbortException ex) {
            throw ex;
        } catch (Exception ex) {
        }
        return ret;
    }

}
