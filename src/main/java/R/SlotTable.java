/*
 * Holds four parallel slots, each a kind byte, a mode byte and an int time.
 */
package R;

public class SlotTable {
    public byte[] kinds = new byte[4];
    public byte[] modes = new byte[4];
    public int[] times = new int[4];
}
