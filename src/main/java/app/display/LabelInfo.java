/*
 * Plain holder of a label's key and text, with color starting at 0xFFFFFF.
 */
package app.display;

public class LabelInfo {
    public String text;
    public int color;
    public long key;

    public LabelInfo(long key, String text){
        this.key = key;
        this.text = text;
        this.color = 0xFFFFFF;
    }
}
