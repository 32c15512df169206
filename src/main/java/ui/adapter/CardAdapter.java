/*
 * Supplies rows for an Android list widget from a list of CardInfoModel objects, each row showing
 * the card name, a summary of its nonzero T12, T08 and T75 values, and its width and height. The
 * constructor or setItems provides the list, and the widget calls getCount and getView against it.
 * Row views are inflated from listitem_card once, and their child views are cached in a ViewHolder
 * kept as the view's tag so recycled rows are rebound directly.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;

import java.util.ArrayList;

public class CardAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list; getView casts each element to CardInfoModel, so any other element type throws
     * ClassCastException when its row is drawn.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public CardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        initInflater();
    }

    /**
     * Runs from the constructor so the inflater exists before the first getView call.
     */
    void initInflater() {
        inflater =  LayoutInflater.from(context);
    }

    /**
     * Swaps only the list reference; getCount and getView read the new list on their next calls.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once and stored in the tag for reuse.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_card, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_cardname);
            holder.infoText = (TextView) convertView.findViewById(R.id.tv_info);
            holder.sizeText = (TextView)convertView.findViewById(R.id.tv_size);
            holder.extraText = (TextView)convertView.findViewById(R.id.tv_extra);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        CardInfoModel item = (CardInfoModel) items.get(position);
        holder.nameText.setText(item.getCardName());

        // Zero values are skipped and the rest are joined with two spaces; e.g. T12=5, T08=0,
        // T75=3 gives "T12 - 5" plus the wholeday string, then "  T75 - 3" plus it again. If all
        // three are zero the text stays empty.
        String szInfo = "";
        if(item.getT12() != 0)
            szInfo = "T12 - " + (int) item.getT12() + context.getString(R.string.wholeday);

        if(item.getT08() != 0) {
            if(szInfo.equals(""))
                szInfo = "T08 - " + (int) item.getT08() + context.getString(R.string.wholeday);
            else
                szInfo += "  T08 - " + (int) item.getT08() + context.getString(R.string.wholeday);
        }

        if(item.getT75() != 0) {
            if(szInfo.equals(""))
                szInfo = "T75 - " + (int) item.getT75() + context.getString(R.string.wholeday);
            else
                szInfo += "  T75 - " + (int) item.getT75() + context.getString(R.string.wholeday);
        }

        // For example, width 64 and height 32 give "64 * 32".
        String szSize = item.getWidth() + " * " + item.getHeight();
        holder.infoText.setText(szInfo);
        holder.sizeText.setText(szSize);

        return convertView;
    }

    private class ViewHolder {
        TextView nameText;
        TextView infoText;
        TextView sizeText;
        TextView extraText;
    }
}
