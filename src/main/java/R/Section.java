package R;

import java.io.Serializable;

/**
 * Smart-scan detail data exchanged by commands 96/97.
 */
public class Section implements Serializable {
    public byte[] data = new byte[0];
}
