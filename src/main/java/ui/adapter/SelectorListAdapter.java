/*
 * Supplies rows for an Android list widget from SelectorItemModel entries, each row showing the
 * item's name with a check icon that is visible only when the item is selected. Rows are inflated
 * from listitem_selectornoimage, and their child views are cached in a ViewHolder tag so recycled
 * rows are rebound without new lookups.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;

import java.util.ArrayList;

public class SelectorListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list; getView casts each element to SelectorItemModel.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public SelectorListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        initInflater();
    }

    void initInflater() {
        inflater =  LayoutInflater.from(context);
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
        // With no recycled view, a row is inflated and its icon and name views are cached in the
        // tag; otherwise the cached holder is reused.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_selectornoimage, null);
            holder = new ViewHolder();
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_selected);
            holder.nameText = (TextView)convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        SelectorItemModel item = (SelectorItemModel) items.get(position);
        holder.nameText.setText(item.getName());
        // GONE rather than INVISIBLE, so an unselected row gives up the icon's space; both
        // branches set visibility because a recycled row may still carry the last item's state.
        if(item.getSelected())
            holder.checkIcon.setVisibility(View.VISIBLE);
        else
            holder.checkIcon.setVisibility(View.GONE);
        return convertView;
    }

    class ViewHolder {
        ImageView checkIcon;
        TextView nameText;
    }
}
