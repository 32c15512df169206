/*
 * Maps the type byte of an incoming packet to a reply object and lets that object parse the
 * packet. Codes with a dedicated layout get their own parser class. Several other listed codes get
 * a plain Reply, which only splits off the header. Unlisted codes yield null.
 */
package app.codec;

import app.error.Packet;

public abstract class PacketFactory {
  public static Reply createPacket(int type) {
    if (type == 8) return new StatusPacket();
    if (type == 31) return new ProfileParser();
    if (type == 9) return new ProfileParser2();
    if (type == 97) return new DetailParser();
    if (type == 27) return new HeaderParser();
    if (type == 56) return new CountParser();
    if (type == 54) return new ModeParser();
    if (type == 86) return new RecordParser();

    if (type == 83) return new DataBlockPacket();
    if (type == 84) return new ParameterPacket();
    // These codes need no layout of their own; Reply's parse later overwrites the source set to 0
    // here with byte 0 of the packet.
    if (type == 30) return new Reply(0, type);
    if (type == 20) return new Reply(0, type);
    if (type == 19) return new Reply(0, type);
    if (type == 21) return new Reply(0, type);
    if (type == 25) return new Reply(0, type);
    if (type == 82) return new Reply(0, type);
    if (type == 15) return new Reply(0, type);
    if (type == 18) return new Reply(0, type);
    if (type == 10) return new Reply(0, type);
    if (type == 65) return new Reply(0, type);
    if (type == 74) return new Reply(0, type);
    if (type == 17) return new Reply(0, type);
    if (type == 32) return new Reply(0, type);
    if (type == 80) return new Reply(0, type);
    if (type == 77) return new Reply(0, type);
    if (type == 33) return new Reply(0, type);
    if (type == 29) return new Reply(0, type);
    if (type == 14) return new Reply(0, type);
    if (type == 96) return new Reply(0, type);
    return null;
  }

  public static Reply parsePacket(Packet data) {
    // Byte 1 of the packet is the type. For example, 84 selects ParameterPacket and 12 matches
    // nothing.
    Reply packet = createPacket(data.getData()[1]);
    // Both an unknown type and a failed parse return null, so callers cannot tell the two apart.
    if ((packet != null) && (packet.parse(data))) {
      return packet;
    }
    return null;
  }
}
