/*
 * Lists interface settings, each a SelectorItemModel whose name packs a title and its allowed
 * option values as comma-separated text, and whose value picks the current option. A row shows the
 * title and the current option's string resource; when the value is 16 it also shows a sub-value.
 * Tapping the title opens an info dialog describing every option. Tapping the selector or
 * sub-value area saves the row in selectedPosition and opens CommonSelectorActivity for a result.
 * The caller then passes the picked number to updateSelectedValue or updateSelectedSubValue, which
 * write it to the saved row and refresh the list.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;
import com.fk189.fkshow.view.activity.CommonSelectorActivity;

import app.util.ActivityUtils;
import dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InterfaceSelectorAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList items;
    /**
     * The row whose selector was opened last. The update methods write to this row, so it must
     * still hold the same item when the result comes back.
     */
    private int selectedPosition = 0;

    /**
     * Non-null while the option info dialog is open, which keeps a second one from opening. Both
     * the dialog's confirm and cancel listeners set it back to null.
     */
    private ConfirmDialog messageDialog = null;

    public InterfaceSelectorAdapter(Context context, ArrayList items){

        this.context = context;
        this.items = items;

        initInflater();
    }

    /**
     * Builds the selector's option list from the parts after the first. Each part with a matching
     * settings_parameter_interface_item string becomes an item named by that string, and it is
     * selected when it equals value. For example, parts Title, 1, 16 with value 16 give up to two
     * items, with the second selected. A part with no matching string is skipped.
     */
    private void fillSettingOptions(String[] strParts, ArrayList groupItems, int value){

        for (int i = 1; i < strParts.length; i++){

            String keyName = "settings_parameter_interface_item" + strParts[i];

            int rId = context.getResources().getIdentifier(keyName, "string", context.getPackageName());

            if (rId != 0){
                SelectorItemModel item = new SelectorItemModel();
                item.setName(context.getString(rId));
                item.setValue(Integer.parseInt(strParts[i]));

                if (value == item.getValue()){
                    item.setSelected(true);
                }
                else{
                    item.setSelected(false);
                }

                groupItems.add(item);
            }
        }
    }

    /**
     * Builds the sub-value choices 1 to 256 inclusive, each named by its number, and marks the one
     * equal to value. A value outside that range leaves none selected.
     */
    private void fillValueOptions(ArrayList groupItems, int value){

        for (int i = 1; i <= 256; i++){
            SelectorItemModel item = new SelectorItemModel();
            item.setName(i + "");
            item.setValue(i);

            if (value == item.getValue()){
                item.setSelected(true);
            }
            else{
                item.setSelected(false);
            }

            groupItems.add(item);
        }
    }

    public ArrayList getItems(){
        return items;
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
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        if (view == null){

            view = inflater.inflate(R.layout.item_parameter_selector2, null);

            vh = new ViewHolder();
            vh.titleText = (TextView)view.findViewById(R.id.pars2_title_textview);
            vh.valueText = (TextView)view.findViewById(R.id.pars2_value_textview);
            vh.selectLayout = (LinearLayout)view.findViewById(R.id.pars2_selector_layout);
            vh.subValueLayout = (LinearLayout)view.findViewById(R.id.pars2_value_layout);
            vh.subValueText = (TextView)view.findViewById(R.id.pars2_sub_value_textview);

            view.setTag(vh);
        }
        else{

            vh = (ViewHolder)view.getTag();
        }

        final SelectorItemModel item = (SelectorItemModel)items.get(i);
        final String cardType = item.getName();

        // Part 0 is the row title and the rest are option values. For example, the name USB,1,16
        // gives the title USB and the options 1 and 16.
        final String[] strParts = cardType.split(",");

        vh.titleText.setText(strParts[0]);

        String keyName = "settings_parameter_interface_item" + item.getValue();

        int rId = context.getResources().getIdentifier(keyName, "string", context.getPackageName());

        // When no resource matches the current value, the value text is cleared on this pass.
        if (rId != 0){
            vh.valueText.setText(context.getString(rId));
        }
        else{
            vh.valueText.setText("");
        }

        vh.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (messageDialog != null)
                    return;

                String messageString = "";

                // Each option adds its item string and its text string, each followed by a newline
                // when it exists, and then a blank line that separates it from the next option.
                for (int i = 1; i < strParts.length; i++){

                    String keyName = "settings_parameter_interface_item" + strParts[i];

                    int rId = context.getResources().getIdentifier(keyName, "string", context.getPackageName());

                    if (rId != 0){
                        messageString += context.getString(rId);
                        messageString += "\n";
                    }

                    String keyName2 = "settings_parameter_interface_text" + strParts[i];

                    int rId2 = context.getResources().getIdentifier(keyName2, "string", context.getPackageName());

                    if (rId2 != 0){
                        messageString += context.getString(rId2);
                        messageString += "\n";
                    }

                    messageString += "\n";
                }

                messageDialog = new ConfirmDialog(context, messageString, ConfirmDialog.TYPE_INFO);
                messageDialog.show();
                messageDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        messageDialog.dismiss();

                        messageDialog = null;
                    }
                });

                messageDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        messageDialog.dismiss();

                        messageDialog = null;
                    }
                });
            }
        });

        vh.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saved before launching, so the result, which comes back with request code 1, can
                // be applied to this row through updateSelectedValue.
                selectedPosition = i;

                Map<String, Object> paras = new HashMap<String, Object>();
                paras.put("Title", context.getString(R.string.interface_status_usb_sink_certain_title));
                paras.put("BackTitle", context.getString(R.string.grade_dialog_back_title));

                ArrayList groupItems = new ArrayList();

                fillSettingOptions(strParts, groupItems, item.getValue());

                paras.put("Data", groupItems);

                ActivityUtils.startActivityForResultWithAnim((Activity)context, CommonSelectorActivity.class, paras, 1);

            }
        });

        // Only value 16 shows a sub-value area. Other values hide it, so a reused row does not
        // keep it from an earlier item.
        if (item.getValue() == 16){

            vh.subValueLayout.setVisibility(View.VISIBLE);

            vh.subValueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedPosition = i;

                    Map<String, Object> paras = new HashMap<String, Object>();
                    paras.put("Title", context.getString(R.string.interface_status_usb_sink_select_max_current_value_title));
                    paras.put("BackTitle", context.getString(R.string.grade_dialog_back_title));

                    ArrayList groupItems = new ArrayList();

                    fillValueOptions(groupItems, item.getSubValue());

                    paras.put("Data", groupItems);

                    // Request code 2 tells the sub-value result apart from the option result.
                    ActivityUtils.startActivityForResultWithAnim((Activity)context, CommonSelectorActivity.class, paras, 2);
                }
            });

            vh.subValueText.setText(item.getSubValue() + "");
        }
        else{
            vh.subValueLayout.setVisibility(View.GONE);
        }

        return view;
    }

    void initInflater(){
        inflater = LayoutInflater.from(context);
    }

    /**
     * Sets the value of the row saved in selectedPosition and redraws the list. The new value also
     * decides whether that row shows the sub-value area.
     */
    public void updateSelectedValue(int value){

        SelectorItemModel item = (SelectorItemModel)items.get(selectedPosition);
        item.setValue(value);

        notifyDataSetChanged();
    }

    /**
     * Same as above for the sub-value, which the row shows only while its value is 16.
     */
    public void updateSelectedSubValue(int value){

        SelectorItemModel item = (SelectorItemModel)items.get(selectedPosition);
        item.setSubValue(value);

        notifyDataSetChanged();
    }

    class ViewHolder{

        public TextView titleText;
        public TextView valueText;
        public LinearLayout selectLayout;

        public LinearLayout subValueLayout;
        public TextView subValueText;
    }
}
