package app.codec;

import R.DetailConfig;
import app.error.Packet;

/**
 * Reply 97: [src, 97, 0, 0] then the smart-scan detail with its checksum, as
 * DetailConfig.toBytesWithChecksum writes it.
 */
public class DetailParser extends Reply {
  public DetailConfig detail;

  @Override
  public boolean parse(Packet pkt) {
    byte[] bytes = pkt.getData();
    int len = pkt.getLength();
    if (bytes[1] != 97 || len < 6) return false;
    setSource(bytes[0]);
    setType(bytes[1]);
    byte[] body = new byte[len - 4];
    System.arraycopy(bytes, 4, body, 0, body.length);
    detail = new DetailConfig();
    return detail.parse(body, body.length);
  }
}
