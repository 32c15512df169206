package app.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrameCodecTest {
    @Test
    public void frameWrittenByEncoderIsReadBackByParser() {
        byte[] payload = {1, 2, 0x46, 0x4B, 3};
        byte[] frame = FrameEncoder.encode(new Packet(payload));
        FrameParser parser = new FrameParser();
        Packet read = null;
        for (byte b : frame) {
            Packet p = parser.feed(b & 0xff);
            if (p != null) read = p;
        }
        assertNotNull(read);
        assertArrayEquals(payload, java.util.Arrays.copyOf(read.getData(), read.getLength()));
        assertNull(FrameEncoder.encode(new Packet()));
    }
}
