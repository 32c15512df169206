/*
 * Parses the code-8 device status reply into a DeviceInfo. DataInputStream reads big-endian, so
 * each multi-byte field is swapped back to its little-endian wire value. The fixed part ends after
 * the 20 key bytes at offset 52. A 72-byte reply then holds 20 ident bytes. Any other length holds
 * 12 ident bytes, an 8-byte MAC and 20 extra bytes, 92 bytes in all. Some fields are then copied
 * into the names the firmware screen reads.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import R.DeviceInfo;
import app.error.Packet;

public class StatusPacket extends Reply {
  public DeviceInfo status = new DeviceInfo();

  @Override
  public boolean parse(Packet packet) {
    byte[] bytes = packet.getData();
    int len = packet.getLength();

    DataInputStream in = null;
    try {
      // Anything under 72 bytes cannot hold the short layout, so it is rejected before reading.
      if (bytes[1] != 8 || len < 72) return false;

      in = new DataInputStream(new ByteArrayInputStream(bytes));
      setSource(in.readUnsignedByte());
      setType(in.readUnsignedByte());

      // Skips the two bytes after type; they hold no status field.
      in.readShort();

      // readUnsignedShort plus swapUnsignedShort gives the unsigned little-endian value, so bytes
      // 0x34,0x12 become 0x1234.
      status.vendorId = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
      status.productId = ByteUtil.swapUnsignedShort(in.readUnsignedShort());

      status.serialNumber = ByteUtil.swapInt(in.readInt());

      status.firmwareVersion = ByteUtil.swapInt(in.readInt());
      status.bootCount = ByteUtil.swapInt(in.readInt());

      status.majorVersion = in.readUnsignedByte();
      status.minorVersion = in.readUnsignedByte();
      status.buildNumber = ByteUtil.swapUnsignedShort(in.readUnsignedShort());

      status.capacity = ByteUtil.swapInt(in.readInt());

      status.protocolA = in.readUnsignedByte();
      status.protocolB = in.readUnsignedByte();
      status.protocolC = in.readUnsignedByte();
      status.protocolD = in.readUnsignedByte();

      for (int i = 0; i < 20; i++) {
        status.key[i] = in.readByte();
      }

      // a 72-byte status carries the short layout; longer ones carry the extended fields
      if (len == 72) {
        for (int i = 0; i < 20; i++) {
          status.ident[i] = in.readByte();
        }
      } else {
        for (int i = 0; i < 12; i++) {
          status.ident[i] = in.readByte();
        }
        for (int i = 0; i < 8; i++) {
          status.macAddress[i] = in.readByte();
        }
        for (int i = 0; i < 20; i++) {
          status.extra[i] = in.readByte();
        }
      }

      // The card type is the product id; versions and build date for the firmware screen.
      status.cardType = status.productId;
      status.swMajor = status.majorVersion;
      status.swMinor = status.minorVersion;
      status.hwMajor = status.protocolA;
      status.hwMinor = status.protocolB;
      // In the longer layout only ident[0..11] came from this parse, so dateTime's last 8 bytes
      // are whatever ident already held there.
      System.arraycopy(status.ident, 0, status.dateTime, 0, 20);

      in.close();
      return true;
    } catch (Exception ignored) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
    }
    return false;
  }
}
