/*
 * Checks the codec both ways: requests are turned into packets and their bytes compared with fixed
 * layouts, and hand-built replies go through PacketFactory.parsePacket, which must fill the parsed
 * fields or return null. bytes() trims a request to its reported length, and reply() prepends a
 * four-byte header to a body.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import R.DetailConfig;
import R.Frame;
import R.Params;
import R.SlotTable;
import R.TimeWindowList;
import app.error.Packet;
import java.util.Arrays;
import org.junit.Test;

public class CodecTest {
    static byte[] bytes(Message2 m) {
        Packet p = m.toPacket();
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /**
     * The header is built as the parser reads it: byte 0 is 1, unlike the 0 that starts every
     * request layout below, byte 1 is the type, bytes 2 and 3 are the given values, and the body
     * follows.
     */
    static Packet reply(int type, int b2, int b3, byte[] body) {
        byte[] all = new byte[4 + body.length];
        all[0] = 1;
        all[1] = (byte) type;
        all[2] = (byte) b2;
        all[3] = (byte) b3;
        System.arraycopy(body, 0, all, 4, body.length);
        return new Packet(all);
    }

    @Test
    public void requestsHaveTheirLayouts() {
        // Ints after the four-byte header are little-endian: 5 becomes 5,0,0,0, and 258 in the
        // next request, 0x0102, becomes 2,1,0,0.
        assertArrayEquals(new byte[] {0, 21, 0, 0, 5, 0, 0, 0}, bytes(new SingleValueMessage(5)));
        assertArrayEquals(new byte[] {0, 80, 0, 0, 3, 0, 0, 0, 2, 1, 0, 0}, bytes(new PairMessage(3, 258)));
        assertArrayEquals(new byte[] {0, 77, 1, 0}, bytes(new NibbleMessage(0x11)));
        Params t = new Params();
        t.year = 2026; t.month = 12; t.day = 15; t.hour = 18; t.minute = 5; t.second = 9;
        byte[] ts = bytes(new TimestampMessage(t, false, true, 7));
        assertEquals(32, ts.length);
        assertEquals(2026, ByteUtil.readIntLE(ts, 4));
        assertEquals(12, ByteUtil.readIntLE(ts, 8));
        assertEquals(7, ByteUtil.readIntLE(ts, 28));
        TimeWindowList w = new TimeWindowList();
        w.addWindow(true, 80000, 3600);
        byte[] tw = bytes(new TableMessage(w));
        assertEquals(40, tw.length);
        assertEquals(86399, ByteUtil.readIntLE(tw, 24));
        assertEquals(3600, ByteUtil.readIntLE(tw, 28));
        SlotTable s = new SlotTable();
        s.times[3] = 600;
        assertEquals(600, ByteUtil.readIntLE(bytes(new MatrixMessage(s)), 24));
        assertEquals(20, bytes(new ParameterMessage(1, 2, 3, 4, 5)).length);
        R.SmartStepConfig step = new R.SmartStepConfig();
        step.timing.delay = 9;
        byte[] result = bytes(new ResultMessage(step));
        assertEquals(160, result.length);
        assertEquals(9, ByteUtil.readIntLE(result, 4));
        byte[] data = {9, 8, 7, 6};
        // The body at offset 20 holds three bytes of data starting at its second element, 8,7,6,
        // so the leading 9 is left out.
        byte[] block = bytes(new DataBlockMessage(2, 0, 1, 4, 3, data, 1));
        assertArrayEquals(new byte[] {0, 83, 2, 0}, Arrays.copyOf(block, 4));
        assertArrayEquals(new byte[] {8, 7, 6}, Arrays.copyOfRange(block, 20, 23));
    }

    @Test
    public void repliesAreParsed() {
        // Card type comes from body byte 2 and the MAC from the six bytes at 60 as uppercase hex,
        // so 0xA1 followed by zeros reads A10000000000. A 60-byte body stops before the MAC and
        // parses to null.
        byte[] status = new byte[88];
        status[2] = 66;
        status[60] = (byte) 0xA1;
        StatusPacket sp = (StatusPacket) PacketFactory.parsePacket(reply(8, 0, 0, status));
        assertEquals(66, sp.status.cardType);
        assertEquals("A10000000000", sp.status.getMac());
        assertNull(PacketFactory.parsePacket(reply(8, 0, 0, new byte[60])));

        // Header bytes 2 and 3 form a little-endian length, 0x34 low and 0x92 high. The mask keeps
        // only 16 bits, so a sign-extended value still equals 0x9234.
        Reply r = PacketFactory.parsePacket(reply(15, 0x34, 0x92, new byte[0]));
        assertEquals(0x9234, r.length & 0xffff);
        assertNull(PacketFactory.parsePacket(reply(99, 0, 0, new byte[0])));

        // The int at 12 is the data length and the data starts at 16. A length of 5 would need
        // bytes 16 to 20, past the 20-byte body, so that reply is dropped.
        byte[] param = new byte[20];
        param[12] = 3;
        param[16] = 1; param[17] = 2; param[18] = 3;
        ParameterPacket pp = (ParameterPacket) PacketFactory.parsePacket(reply(84, 0, 0, param));
        assertArrayEquals(new byte[] {1, 2, 3}, pp.data);
        param[12] = 5;
        assertNull(PacketFactory.parsePacket(reply(84, 0, 0, param)));

        Frame f = new Frame();
        f.icTypeId = 12;
        f.setColor(2, -1);
        RecordParser rp = (RecordParser) PacketFactory.parsePacket(reply(86, 0, Frame.TYPE, f.toBytes()));
        assertEquals(12, rp.frame.icTypeId);
        assertEquals(-1, rp.frame.colors[2]);

        R.Packet d = new R.Packet();
        d.width = 320;
        d.scanType = R.Packet.BitFlags.setSmartEnabled(0x0000AB0000000005L, true);
        d.setGrayLevel(3);
        d.extension.port = 5858;
        ProfileParser pf = (ProfileParser) PacketFactory.parsePacket(reply(31, 0, 0, d.toBytes()));
        assertEquals(320, pf.packet.width);
        assertEquals(d.scanType, pf.packet.scanType);
        assertTrue(R.Packet.BitFlags.isSmart(pf.packet.scanType));
        assertEquals(0xAB, R.Packet.BitFlags.decodeType(pf.packet.scanType));
        assertEquals(3, pf.packet.grayLevel());
        assertEquals(5858, pf.packet.extension.port);

        DetailConfig dc = new DetailConfig();
        dc.width = 32;
        // Flipping one bit of byte 5 no longer matches the checksum, and the reply parses to null.
        byte[] withSum = dc.toBytesWithChecksum();
        DetailParser dp = (DetailParser) PacketFactory.parsePacket(reply(97, 0, 0, withSum));
        assertEquals(32, dp.detail.width);
        withSum[5] ^= 1;
        assertNull(PacketFactory.parsePacket(reply(97, 0, 0, withSum)));

        byte[] ack = new byte[16];
        ack[12] = 100;
        assertEquals(100, ((DataBlockPacket) PacketFactory.parsePacket(reply(83, 0, 0, ack))).length2);
    }
}
