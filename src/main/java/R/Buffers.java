/*
 * Holds the fixed-size blocks and settings of a type 9 reply as public fields; each array starts
 * zero-filled at its declared length.
 */
package R;

import java.io.Serializable;

/**
 * The 232-byte table of a type 9 reply.
 */
public class Buffers implements Serializable {
    public byte[] block1 = new byte[20];
    public byte[] block2 = new byte[20];
    public byte[] block3 = new byte[16];
    public byte[] block4 = new byte[8];
    public int port;
    public int mode;
    public int flags;
    public int timeout;
    public byte[] table1 = new byte[64];
    public byte[] table2 = new byte[64];
    public byte[] table3 = new byte[32];
}
