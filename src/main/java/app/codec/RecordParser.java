package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import R.Frame;

/*
 *	Processes a type 86 message from a device
 */
public class RecordParser extends Reply {

	/*
	 *	Public members
	 */
	public Frame frame;

	/*
	 *	Parse incoming packet
	 */
	@Override
	public boolean parse(app.error.Packet pkt) {
		//	Get packet data
		byte[] dst = pkt.getData();
		pkt.getLength();
		// result stays false if the type check fails or any read throws.
		boolean result = false;
		DataInputStream dis = null;
		//	Setup parser
		try {
			//	Must be correct message
			if (dst[1] != 86) {
				return false;
			}
			// The stream starts at byte 0, so source and type are read from the start; byte 2 is
			// skipped and byte 3 selects the frame layout.
			dis = new DataInputStream(new ByteArrayInputStream(dst));
			//	Save source address
			setSource(dis.readUnsignedByte());
			//	Save message type
			setType(dis.readUnsignedByte());
			//	Skip one byte
			dis.readUnsignedByte();
			//	Read frame type
			int frmType = dis.readUnsignedByte();
			//	Create new data frame
			frame = new Frame();
			//	Parse frame
			result = frame.readFrom(dis, frmType);
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

}
