package app.background;

/**
 * A selected cool animation item.
 */
public class CoolItem {
    /**
     * First frame number; saved PNGs are named from it upward.
     */
    public int index;
    public String fileName;
    /**
     * 1 tiles a quarter-size capture; other values fit it.
     */
    public int mode;
}
