/*
 * Lists items as text rows, each with a check icon that is shown or hidden according to a map from
 * row position to Boolean. The map is read on every getView call, so changes to it appear the next
 * time rows are drawn, for example after notifyDataSetChanged.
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

import java.util.List;
import java.util.Map;

public class CheckedListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List items;
    /**
     * Keyed by Integer position. Each value is cast to Boolean and unboxed, so every position
     * needs a non-null entry.
     */
    private Map checkedStates;

    public CheckedListAdapter(Context context, List items, Map states){

        this.context = context;
        this.items = items;
        this.checkedStates = states;

        initInflater();
    }

    void initInflater(){
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {

        CheckViewHolder vh;

        if (view == null){

            view = inflater.inflate(R.layout.item_simple_checked_list, null);

            vh = new CheckViewHolder();

            vh.checkIcon = (ImageView)view.findViewById(R.id.scl_checked_image);
            vh.labelText = (TextView)view.findViewById(R.id.scl_label_textview);

            view.setTag(vh);
        }
        else{
            vh = (CheckViewHolder)view.getTag();
        }

        // The label is the item's toString().
        String label = items.get(i).toString();

        vh.labelText.setText(label);
        if ((Boolean)checkedStates.get(i)){
            vh.checkIcon.setVisibility(View.VISIBLE);
        }
        else{
            // GONE rather than INVISIBLE, so an unchecked row does not keep space for the icon.
            vh.checkIcon.setVisibility(View.GONE);
        }
        return view;
    }

    class CheckViewHolder{
        public ImageView checkIcon;
        public TextView labelText;
    }
}
