/*
 * Binds a list of ListItem entries to rows that show a label, a black-tinted icon and a check
 * mark. Binding a checked item records it as the selected one, so getSelectedItem reports the last
 * checked item drawn so far, or null until such a row has been shown.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.util.StringUtils;
import app.picker.ListItem;

import java.util.ArrayList;

public class IconListAdapter extends BaseAdapter {
    class IconViewHolder
    {
        TextView labelView;
        ImageView iconView;
        ImageView checkMark;
    }

    private Context context;
    private LayoutInflater inflater;

    private ArrayList items;
    private ListItem selectedItem = null;

    public IconListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        initInflater();
    }

    public ListItem getSelectedItem() {
        return selectedItem;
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
        IconViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_icon, null);
            holder = new IconViewHolder();
            holder.checkMark = (ImageView)convertView.findViewById(R.id.icon_list_check_mark);
            holder.labelView = (TextView)convertView.findViewById(R.id.icon_list_label);
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon_list_image);

            convertView.setTag(holder);

            // Visibility and the 5-pixel padding are set only when the row is first inflated;
            // recycled rows keep them.
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setPadding(5, 5, 5, 5);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }

        ListItem item = (ListItem)items.get(position);

        // The label is hidden for empty text and shown otherwise, because a recycled row may carry
        // the other state.
        if (StringUtils.isEmpty(item.text.toString())) {
            holder.labelView.setVisibility(View.GONE);
        } else {
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(item.text);
        }

        holder.iconView.setColorFilter(Color.BLACK);
        holder.iconView.setImageDrawable(item.icon);

        if (item.checked) {
            holder.checkMark.setVisibility(View.VISIBLE);
            // The last checked row bound wins; unchecked rows never clear the selection.
            selectedItem = item;
        } else {
            holder.checkMark.setVisibility(View.GONE);
        }

        return convertView;
    }

    void initInflater(){
        inflater = LayoutInflater.from(context);
    }
}
