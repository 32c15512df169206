/*
 * Shows LabelInfo items as numbered text rows, with one row highlighted as the selection. The
 * selected position is stored here and starts at 0. Every setter call runs notifyDataSetChanged,
 * so the highlight moves at once. getSelectedIndex and setSelectedIndex are aliases of the
 * position accessors.
 */
package ui.adapter;

import app.display.LabelInfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fk189.fkshow.R;

import java.util.List;

import compat.ResourceUtils;

public class IndexedListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List items;

    /**
     * Not range-checked: a value outside the list highlights no row.
     */
    private int selectedPosition = 0;

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public IndexedListAdapter(Context context, List items){
        this.context = context;
        this.items = items;

        initInflater();
    }
    void initInflater(){
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex(){
        return getSelectedPosition();
    }

    public void setSelectedIndex(int selectedIndex) {
        setSelectedPosition(selectedIndex);
    }

    public void setSelectedPosition(int selectedPosition) {

        this.selectedPosition = selectedPosition;

        notifyDataSetChanged();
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
    public View getView(int i, View view, ViewGroup parent) {

        TextViewHolder vh;

        if (view == null){

            view = inflater.inflate(R.layout.item_themed_slide_select, null);

            vh = new TextViewHolder();
            vh.textView = (TextView)view.findViewById(R.id.tss_text_view);

            view.setTag(vh);
        }
        else{
            vh = (TextViewHolder)view.getTag();
        }

        LabelInfo info = (LabelInfo)items.get(i);

        // The number is the 0-based position. For example, position 2 with text Red and key R
        // shows "2. Red(R)".
        String labelTxt = i + ". " + info.text + "(" + info.key + ")";

        vh.textView.setText(labelTxt);

        // Both branches set the background and text colours, so a reused row never keeps another
        // row's highlight.
        if (i == selectedPosition){
            vh.textView.setBackgroundColor(ResourceUtils.getColor(context, R.color.color_blue_press));
            vh.textView.setTextColor(Color.WHITE);
        }
        else{
            vh.textView.setBackgroundColor(Color.WHITE);
            vh.textView.setTextColor(Color.BLACK);
        }

        return view;
    }

    class TextViewHolder{
        public TextView textView;
    }
}
