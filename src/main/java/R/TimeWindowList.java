/*
 * Collects up to four time windows as parallel arrays of kind, start second and end second, with
 * kind 1 for allowed and 0 for denied. Allowed windows that cross midnight are split into two
 * slots, and further adds are ignored once four slots are used.
 */
package R;

public class TimeWindowList {
    public byte[] kinds;
    public int[] starts; // 0~86399(00:00:00~23:59:59)
    public int[] ends; // 0~86399(00:00:00~23:59:59)

    /**
     * Number of slots filled, from 0 to 4.
     */
    int count;
    public TimeWindowList(){
        count = 0;
        kinds = new byte[4];
        starts = new int[4];
        ends = new int[4];
    }

    private void addSlot(boolean bAllow, int nStart, int nEnd){
        if(count >= 4) return;

        if(!bAllow){
            kinds[count] = 0;
            starts[count] = nStart;
            ends[count] = nEnd;
            count++;
            return;
        }

        kinds[count] = 1;
        starts[count] = nStart;
        ends[count] = nEnd;
        count++;
    }
    public void addWindow(boolean bAllow, int nStart, int nEnd){
        if(count >= 4) return;
        // Denied windows are stored as given, even when start is after end.
        if(!bAllow){
            kinds[count] = 0;
            starts[count] = nStart;
            ends[count] = nEnd;
            count++;
            return;
        }

        // 跨过零点的时间段拆成两段
        if(nStart <= nEnd){
            addSlot(bAllow, nStart, nEnd);
        }else{
            // Example: 82800 to 3600 becomes 82800-86399 and 0-3600; with only one slot left, just
            // the first half is kept.
            addSlot(bAllow, nStart, 86399);
            addSlot(bAllow, 0, nEnd);
        }
    }
}
