/*
 * Decodes a type 9 device reply into the DeviceState held in data. parse checks the type byte,
 * reads a four-byte preamble (source, type, two skipped bytes) and then the fixed 44-byte header.
 * It then picks the payload layout from the packet length: basic or extended info, a table, or
 * info followed by a descriptor. Each reader replaces its own sub-object on data and catches its
 * exceptions, returning false, so a failed parse can leave data partly filled.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import R.Buffers;
import R.DeviceConfig;
import R.DeviceInfo;
import R.DeviceState;
import R.Info;
import app.model.PacketHeader;

/*
 *	Processes a type 9 message from a device
 */
public class ProfileParser2 extends Reply {

	/*
	 *	Public members
	 */
	public DeviceState data = new DeviceState();

	/*
	 *	Private helpers
	 */
    private String decodeString(byte[] dst) {
        // Starting empty means an erased field and any exception both give "", including a
        // zero-length array, where dst[0] throws.
        String result = "";
        try {
        	//	Empty or erased (0x00 / 0xFF) fields yield an empty string
            byte b = dst[0];
            // -1 is 0xFF as a signed byte, and only the first byte is tested. A field that starts
            // with a printable byte is decoded whole, and trim then strips the trailing 0x00
            // padding.
            if ((b != -1) && (b != 0)) {
                // Bytes are decoded with the platform default charset.
                result = new String(dst).trim();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the fixed 44-byte header: eight single bytes, two 2-byte sizes, a 4-byte serial,
     * twelve flag bytes and a 16-byte signature. A short read returns false with data.header
     * possibly partly filled.
     */
    private boolean readHeader(DataInputStream dis) {
        boolean z = false;
        try {
            //	Parse parameters
            data.header = new PacketHeader();
            data.header.version = dis.readUnsignedByte();
            data.header.revision = dis.readUnsignedByte();
            data.header.model = dis.readUnsignedByte();
            data.header.channels = dis.readUnsignedByte();
            data.header.ledMode = dis.readUnsignedByte();
            data.header.scanMode = dis.readUnsignedByte();
            data.header.rotation = dis.readUnsignedByte();
            data.header.brightness = dis.readUnsignedByte();
            // Header layout: 8 single bytes + 2 + 2 + 4 serial + 12 flags + 16 signature = 44
            // bytes, the fixed part of every length parse accepts.
            data.header.widthPx = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            data.header.heightPx = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            data.header.serialNumber = ByteUtil.swapIntToLong(dis.readInt());
            data.header.flagA = dis.readUnsignedByte();
            data.header.flagB = dis.readUnsignedByte();
            data.header.flagC = dis.readUnsignedByte();
            data.header.flagD = dis.readUnsignedByte();
            data.header.flagE = dis.readUnsignedByte();
            data.header.flagF = dis.readUnsignedByte();
            data.header.flagG = dis.readUnsignedByte();
            data.header.flagH = dis.readUnsignedByte();
            data.header.flagI = dis.readUnsignedByte();
            data.header.flagJ = dis.readUnsignedByte();
            data.header.flagK = dis.readUnsignedByte();
            data.header.flagL = dis.readUnsignedByte();
            // The signature array is filled in place, so PacketHeader must supply an array of at
            // least 16 bytes or this throws and the header fails.
            for (int i = 0; i < 16; i++) {
                data.header.signature[i] = dis.readByte();
            }
            //	Save device type
            data.cardInfo = new DeviceInfo();
            // cardInfo is replaced only after the whole header has been read, so a short header
            // leaves any earlier cardInfo in place.
            data.cardInfo.type = data.header.version;
            z = true;
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Reads 232 bytes: blocks of 20, 20, 16 and 8, then port, mode, flags, two skipped bytes and
     * timeout (8), then tables of 64, 64 and 32. Adding the 44 header bytes gives 276, the length
     * parse selects it by.
     */
    private boolean readTable(DataInputStream dis) {
        boolean z;
        try {
            //	Parse parameters
            data.buffers = new Buffers();
            for (int i = 0; i < 20; i++) {
                data.buffers.block1[i] = dis.readByte();
            }
            for (int i = 0; i < 20; i++) {
                data.buffers.block2[i] = dis.readByte();
            }
            for (int i = 0; i < 16; i++) {
                data.buffers.block3[i] = dis.readByte();
            }
            for (int i = 0; i < 8; i++) {
                data.buffers.block4[i] = dis.readByte();
            }
            data.buffers.port = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            data.buffers.mode = dis.readUnsignedByte();
            data.buffers.flags = dis.readUnsignedByte();
            // These two bytes sit between flags and timeout and are discarded, but they must be
            // consumed to keep the later offsets aligned.
            dis.readUnsignedShort();  // skip two bytes
            data.buffers.timeout = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            for (int i = 0; i < 64; i++) {
                data.buffers.table1[i] = dis.readByte();
            }
            for (int i = 0; i < 64; i++) {
                data.buffers.table2[i] = dis.readByte();
            }
            for (int i = 0; i < 32; i++) {
                data.buffers.table3[i] = dis.readByte();
            }
            z = true;
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    /**
     * The basic layout is 1 + 1 + 2 + 4 + 4 + 64 = 76 bytes, or 120 with the extended fields (2 +
     * 2 + 20 + 20). Adding the header gives the lengths 120 and 164 that parse tests.
     */
    private boolean readInfo(DataInputStream dis, boolean extended) {
        boolean z = false;
        try {
            //	Parse parameters
            data.info = new Info();
            int tmp = dis.readUnsignedByte();
            data.info.flagLow = false;
            // Each flag is true only when its nibble equals exactly 1. For example, 0x21 sets
            // flagLow but not flagHigh, because the high nibble is 2.
            if ((tmp & 15) == 1) {
            	data.info.flagLow = true;
            }
            data.info.flagHigh = false;
            if (((tmp >> 4) & 15) == 1) {
            	data.info.flagHigh = true;
            }
            data.info.kind = dis.readUnsignedByte();
            data.info.code = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            data.info.valueA = ByteUtil.swapInt(dis.readInt());
            data.info.valueB = ByteUtil.swapInt(dis.readInt());
            //	Load label string
            byte[] tmpArray = new byte[64];
            for (int i = 0; i < 64; i++) {
                tmpArray[i] = dis.readByte();
            }
            data.info.label = this.decodeString(tmpArray);
            //	Check for extended parameters?
            if (extended) {
            	data.info.extended = true;
                data.info.extraA = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
                data.info.extraB = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
                //	Load extra string
                tmpArray = new byte[20];
                for (int i = 0; i < 20; i++) {
                    tmpArray[i] = dis.readByte();
                }
                data.info.extraLabel1 = this.decodeString(tmpArray);
                //	Load extra string
                tmpArray = new byte[20];
                for (int i = 0; i < 20; i++) {
                    tmpArray[i] = dis.readByte();
                }
                data.info.extraLabel2 = this.decodeString(tmpArray);
            }
            z = true;
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Consumes 212 bytes: 16 of numeric fields and skips, two 32 + 64 text pairs, and a 4-byte
     * reserved/padding group. Info (76 or 120) plus 212 plus 44 gives the lengths 332 and 376.
     */
    private boolean readDescriptor(DataInputStream dis) {
        boolean z = false;
        try {
            //	Parse parameters
            data.config = new DeviceConfig();
            data.config.sendMode = dis.readUnsignedByte();
            data.config.width = dis.readUnsignedByte();
            dis.readShort(); // skip two bytes
            data.config.height = dis.readUnsignedByte();
            data.config.colorMode = dis.readUnsignedByte();
            data.config.scanMode = dis.readUnsignedByte();
            data.config.rotation = dis.readUnsignedByte();
            data.config.brightness = ByteUtil.swapInt(dis.readInt());
            data.config.gamma = ByteUtil.swapInt(dis.readInt());
            //	32-byte text field
            byte[] tmp = new byte[32];
            dis.read(tmp);
            // Decoded with the platform charset and trimmed, without the erased-field check that
            // decodeString applies.
            data.config.ipAddress = new String(tmp).trim();
            //	64-byte text field
            byte[] tmpArray = new byte[64];
            dis.read(tmpArray);
            data.config.gateway = DeviceConfig.decodeText(tmpArray);
            data.config.reserved1 = dis.readUnsignedByte();
            data.config.reserved2 = dis.readUnsignedByte();
            dis.readShort(); // skip padding
            //	32-byte text field
            tmp = new byte[32];
            dis.read(tmp);
            data.config.userName = new String(tmp).trim();
            //	64-byte text field
            tmpArray = new byte[64];
            dis.read(tmpArray);
            data.config.password = DeviceConfig.decodeText(tmpArray);
            z = true;
        } catch (Exception e) {
        }
        return z;
    }
    
	/*
	 *	Parse incoming packet
	 */
    @Override
	public boolean parse(app.error.Packet pkt) {
		//	Get packet data and length
    	byte[] dst = pkt.getData();
    	int len = pkt.getLength();
        boolean result = false;
        //	Setup parser
        DataInputStream dis = null;
        try {
            //	Must be correct message
            if (dst[1] != 9) {
                return false;
            }
            // The stream spans the whole array. len only chooses the layout and does not limit how
            // far the readers may go.
            dis = new DataInputStream(new ByteArrayInputStream(dst));
            //	Save source address
            setSource(dis.readUnsignedByte());
            //	Save message type
            setType(dis.readUnsignedByte());
            //	Skip two bytes
            dis.readUnsignedShort();
            //	Parse header
            result = readHeader(dis);
            // When len matches none of the known sizes, result stays true with only the header
            // decoded.
            if (result) {
            	// Removes the 4-byte preamble so len counts header plus payload. For example, a
            	// 124-byte packet gives 120, which is 44 header bytes plus 76 of basic info.
            	len -= 4;
            	//	Select payload layout by length
            	if (len == 120) {
            		//	Basic info
            		result = readInfo(dis, false);
            	} else if (len == 164) {
            		//	Extended info
            		result = readInfo(dis, true);
            	} else if (len == 276) {
            		//	Table
            		result = readTable(dis);
            	} else if (len == 332) {
            		//	Basic info and descriptor
            		readInfo(dis, false);
            		// readInfo's outcome is discarded, so only the descriptor read decides the
            		// result.
            		result = readDescriptor(dis);
            	} else if (len == 376) {
            		//	Extended info and descriptor
            		readInfo(dis, true);
            		// Same as the combined case above, with the 120-byte extended info in front of
            		// the 212-byte descriptor.
            		result = readDescriptor(dis);
            	}
            }
        } catch (Exception e) {
        } finally {
            // dis is still null when the type check returned early or the type byte could not be
            // read.
            if (dis != null) {
                try {
                	//	Close handle
                	dis.close();
                } catch (Exception e) {
                }
            }
        }
        // A result of true means the header and the selected payload were read; false covers a
        // wrong type, a short stream or any exception.
        return result;
    }
}
