/*
 * Checks that FrameParser, fed one unsigned byte at a time, recovers exactly the payload
 * FrameEncoder framed. It also checks that encoding an empty Packet yields null. A second test
 * checks that Decoder skips a stray leading byte and keeps a frame split across two decode calls.
 */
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
            // feed returns null until the byte completing a frame arrives. The mask passes 0–255
            // rather than a negative int.
            Packet p = parser.feed(b & 0xff);
            if (p != null) read = p;
        }
        assertNotNull(read);
        // The data array may be longer than the payload, so only the first getLength bytes are
        // compared.
        assertArrayEquals(payload, java.util.Arrays.copyOf(read.getData(), read.getLength()));
        assertNull(FrameEncoder.encode(new Packet()));
    }

    @Test
    public void framesAfterStrayByteAndAcrossReadsAreFound() {
        byte[] frame = FrameEncoder.encode(new Packet(new byte[] {1, 8, 0x4D}));
        byte[] stream = new byte[frame.length * 2 + 1];
        stream[0] = 0x4D;
        System.arraycopy(frame, 0, stream, 1, frame.length);
        System.arraycopy(frame, 0, stream, 1 + frame.length, frame.length);
        Decoder decoder = new Decoder();
        // The first call covers the stray byte, all of frame one, and the first two bytes of frame
        // two, so the decoder must hold those bytes until the second call completes the frame.
        int half = frame.length + 3;
        java.util.LinkedList first = decoder.decode(stream, half);
        byte[] rest = java.util.Arrays.copyOfRange(stream, half, stream.length);
        java.util.LinkedList second = decoder.decode(rest, rest.length);
        org.junit.Assert.assertEquals(1, first.size());
        org.junit.Assert.assertEquals(1, second.size());
        org.junit.Assert.assertEquals(3, ((Packet) second.get(0)).getLength());
    }
}
