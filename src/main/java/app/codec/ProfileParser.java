/*
 * Accepts only reply 31, reads source and type as unsigned bytes, skips two bytes and lets
 * R.Packet read the rest; a read exception gives false.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import R.Packet;

/**
 * Reply 31: [src, 31, 0, 0] then the display parameters as R.Packet.toBytes writes them.
 */
public class ProfileParser extends Reply {
  public Packet packet;

  @Override
  public boolean parse(app.error.Packet pkt) {
    byte[] bytes = pkt.getData();
    if (bytes[1] != 31 || pkt.getLength() < 4) return false;
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, pkt.getLength()));
      setSource(in.readUnsignedByte());
      setType(in.readUnsignedByte());
      in.readShort();
      packet = new Packet();
      return packet.readFrom(in);
    } catch (Exception ignored) {
    }
    // Reached after an exception; packet then still refers to the object created above.
    return false;
  }
}
