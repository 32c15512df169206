/*
 * Generic reply holding the header fields and the bytes after the two-byte header. Subclasses
 * override parse with their own fixed layouts, and PacketFactory uses this class as-is for codes
 * with no extra fields.
 */
package app.codec;

import app.error.Packet;

public class Reply
{
  byte source = 0;
  byte type = 0;
  byte flags = 0;
  short length = 0;
  byte[] payload = null;
  
  public byte getFlags()
  {
    return flags;
  }
  
  public void setFlags(byte flags) {
    this.flags = flags;
  }
  
  public void setType(int type) {
    this.type = ((byte)type);
  }
  
  public void setSource(int source) {
    this.source = ((byte)source);
  }
  
  public void setLength(short length) {
    this.length = length;
  }
  
  public byte getType() { return type; }
  
  public byte[] getPayload()
  {
    return payload;
  }
  
  public boolean parse(Packet message) {
    byte[] bytes = message.getData();
    int listLength = message.getLength();
    try
    {
      // Every packet needs at least two bytes; a shorter array throws and the catch returns false.
      setSource(bytes[0]);
      setType(bytes[1]);
      if (listLength >= 3) {
        setFlags(bytes[2]);
      }
      if (listLength >= 4) {
        // length reads bytes 2 and 3 as a little-endian short, so it shares byte 2 with flags. For
        // example, 0x10,0x01 gives flags 0x10 and length 0x0110 = 272.
        int iLength = (bytes[3] & 0xff) << 8 | (bytes[2] & 0xff);
        setLength((short)iLength);
      }
      // everything after the two header bytes is kept as payload
      if (listLength > 2) {
        payload = new byte[listLength - 2];
        System.arraycopy(bytes, 2, payload, 0, listLength - 2);
      }
      // A listLength larger than the array makes arraycopy throw, which also returns false.
      return true;
    } catch (Exception localException) {}
    return false;
  }
  
  public Reply(int src, int type) {
    source = ((byte)src);
    this.type = ((byte)type);
  }
  
  public Reply() {}
}
