package R;

import java.io.Serializable;

/**
 * A clock value for the card: month 1-12.
 */
public class Params implements Serializable {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
