/*
 * Supplies a ListView with rows that describe card sets, each a UICardSetModel from the given
 * list. getView reuses row views through a ViewHolder. It fills in the 1-based index, the bind
 * state and bind name, the card type, the MAC and the IP. Tapping a row's bind-state area opens
 * ToolboxSearchBindActivity for a result, with that row's model attached.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.UICardSetModel;
import com.fk189.fkshow.view.activity.ToolboxSearchBindActivity;

import app.display.DisplayListManager;
import app.util.ActivityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardSetAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Every element must be a UICardSetModel, because getView casts it without checking.
     */
    private List items;
    private DisplayListManager listener;

    public CardSetAdapter(Context context, List items, DisplayListManager listener){
        this.context = context;
        this.items = items;
        this.listener = listener;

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

    /**
     * Every row reports ID 0.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        // A null view means there is no row to reuse. A new row is inflated and its child views
        // are cached in a ViewHolder stored as the tag, which the else branch reads back.
        if (view == null){

            view = inflater.inflate(R.layout.item_toolbox_cardset_manager, null);

            vh = new ViewHolder();

            vh.indexText = (TextView)view.findViewById(R.id.tcm_index_textview);
            vh.bindStateText = (TextView)view.findViewById(R.id.tcm_bind_state_textview);
            vh.bindNameText = (TextView)view.findViewById(R.id.tcm_bind_name_textview);
            vh.typeText = (TextView)view.findViewById(R.id.tcm_type_textview);
            vh.macText = (TextView)view.findViewById(R.id.tcm_mac_textview);
            vh.ipText = (TextView)view.findViewById(R.id.tcm_ip_textview);
            vh.bindLayout = (LinearLayout)view.findViewById(R.id.tcm_bind_state_layout);

            view.setTag(vh);
        }
        else{
            vh = (ViewHolder)view.getTag();
        }

        final UICardSetModel cardSet = (UICardSetModel)items.get(position);

        // The index is 1-based: position 0 shows the label text followed by 1.
        vh.indexText.setText(context.getString(R.string.toolbox_cardset_manager_index) + (position + 1));

        if (cardSet.isBind()){
            vh.bindStateText.setText(context.getString(R.string.toolbox_cardset_manager_bind_state_true));
            vh.bindNameText.setText(cardSet.getBindDisplayName());
        }
        else{

            vh.bindStateText.setText(context.getString(R.string.toolbox_cardset_manager_bind_state_false));
            // Cleared explicitly because a reused row may still show the bind name from an earlier
            // item.
            vh.bindNameText.setText("");
        }

        vh.typeText.setText(cardSet.getWiFiCardType());
        vh.macText.setText(cardSet.getWiFiCardMac());
        vh.ipText.setText(cardSet.getWiFiSetCardIP());

        // A new listener is set on each bind, so a reused row opens the item now at its position.
        // The context must be an Activity for the cast, and the result comes back with request
        // code 0.
        vh.bindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, Object> paras = new HashMap<String, Object>();
                // The model is passed under the key UICardSet.
                paras.put("UICardSet", cardSet);

                ActivityUtils.startActivityForResultWithAnim((Activity)context, ToolboxSearchBindActivity.class, paras, 0);
            }
        });

        return view;
    }

    private class ViewHolder{

        public TextView indexText;
        public TextView bindStateText;
        public TextView bindNameText;
        public TextView typeText;
        public TextView macText;
        public TextView ipText;

        public LinearLayout bindLayout;
    }
}
