/*
 * Remote-control screen for the selected display that sends fixed commands to the card through
 * SendActivity. onCreate sets the layout and loads the display and its programs into one
 * ProgramManager. It then finds the views, fills the header and the partition picker, and binds
 * clicks. Every row starts SendActivity with CommandType 80 and a Param1 code. A partition pick
 * sends Param1 0x05 with the chosen program's index as Param2, and the other rows send Param2 0.
 */
package com.fk189.fkshow.view.activity;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.display.PartitionManager;
import app.display.ProgramManager;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;

import java.util.HashMap;
import java.util.Map;

public class SettingsRemoteActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView backIcon;
    private TextView backLabel;
    private TextView displayNameView;
    private TextView cardInfoView;

    private LinearLayout optionOneLayout;
    private LinearLayout optionTwoLayout;
    private LinearLayout optionThreeLayout;
    private LinearLayout optionFourLayout;
    private LinearLayout optionFiveLayout;

    private RelativeLayout partitionRow;
    private TextView partitionNameView;
    private SelectPopup partitionDialog;

    private LinearLayout commandRowLayout;

    /**
     * Holds the display config and program list. It is filled once by loadCardController and read
     * by showCardInfo and loadPartitions.
     */
    private ProgramManager cardController;

    private void findViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backLabel = (TextView) findViewById(R.id.tv_back_label);
        backIcon = (ImageView) findViewById(R.id.iv_back_icon);

        displayNameView = (TextView) findViewById(R.id.tv_card_display_name);
        cardInfoView = (TextView) findViewById(R.id.tv_card_info);

        optionOneLayout = (LinearLayout) findViewById(R.id.ll_rc_option1);
        optionTwoLayout = (LinearLayout) findViewById(R.id.ll_rc_option2);
        optionThreeLayout = (LinearLayout) findViewById(R.id.ll_rc_option3);
        optionFourLayout = (LinearLayout) findViewById(R.id.ll_rc_option4);
        optionFiveLayout = (LinearLayout) findViewById(R.id.ll_rc_option5);

        partitionRow = (RelativeLayout) findViewById(R.id.rl_partition);
        partitionNameView = (TextView) findViewById(R.id.tv_partition_name);

        commandRowLayout = (LinearLayout) findViewById(R.id.ll_sendcommand);
    }

    /**
     * Each item's subtitle carries its program index as text, set in loadPartitions, and parsing
     * it back gives Param2: the item for the third program sends 2. A pick updates the row label
     * and sends at once, with no confirm step.
     */
    private SelectPopup.OnItemPickListener partitionSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            partitionNameView.setText(item.text);
            int id = Integer.parseInt(item.subtitle.toString());
            Map maps = new HashMap();
            maps.put("CommandType", 80);
            maps.put("Param1", 0x05);
            maps.put("Param2", id);
            ActivityUtils.startActivityNoAnim(SettingsRemoteActivity.this, SendActivity.class, maps);
        }
    };

    private void loadPartitions() {
        partitionDialog = new SelectPopup(this, 1, getString(R.string.partition_chooser));
        partitionDialog.setListener(partitionSelectListener);
        // Only programs with two or more partitions are listed. The first one found is added as
        // selected and its name is shown in the row; later ones are added unselected. The subtitle
        // keeps the index in the full program list, so if programs 0 and 2 qualify, the items
        // carry "0" and "2". If none qualify, the picker stays empty and the label keeps its
        // layout text.
        for(int i = 0; i < cardController.getPrograms().size(); i++) {
            PartitionManager screen = cardController.getPrograms().get(i);
            if(screen.getPartitions().size() >= 2) {
                if(partitionDialog.getItem2(0) == null) {
                    //第一个选项, 并且显示出来
                    partitionNameView.setText(screen.getScreen().getPartitionModel().getPartitionName());
                    partitionDialog.addItem(new ListItem(screen.getScreen().getPartitionModel().getPartitionName(),i + "", true));
                } else {
                    partitionDialog.addItem(new ListItem(screen.getScreen().getPartitionModel().getPartitionName(),i + "", false));
                }
            }
        }
    }

    private void initContent() {
        titleView.setText(getString(R.string.settings_remote));
        backLabel.setVisibility(View.VISIBLE);
        backLabel.setText(getString(R.string.remote_control_panel));
        backIcon.setVisibility(View.VISIBLE);

        showCardInfo();

        loadPartitions();
    }

    private void loadCardController() {
        // Returns early when the controller exists, so the display and programs load only once per
        // instance.
        if(cardController != null) return;

        cardController = new ProgramManager(this);
        // The display loads before the programs, and the database is held open only around
        // loadPrograms.
        cardController.loadDisplay();
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);

        cardController.loadPrograms(true, manager.getDatabase(),true);

        manager.release();
    }

    private void showCardInfo() {
        // Uses the same color label mapping as SettingsPowerActivity: 1, 2 and 4 choose their
        // labels, and anything else keeps mono. The card name comes from a separate lookup by the
        // display's card type.
        int colorType = cardController.getDisplayConfig().getDisplayModel().getColorType();
        String typeName = getString(R.string.display_mono_color);
        switch(colorType) {
            case 1:
                typeName = getString(R.string.display_mono_color);
                break;
            case 2:
                typeName = getString(R.string.display_bi_color);
                break;
            case 4:
                typeName = getString(R.string.display_full_color);
                break;
        }
        String cardName = getCardInfo(cardController.getDisplayConfig().getDisplayModel().getCardType()).getCardName();
        displayNameView.setText(cardController.getDisplayConfig().getDisplayModel().getDisplayName());
        cardInfoView.setText(cardName + "   " +
                typeName + "   " +
                cardController.getDisplayConfig().getDisplayModel().getWidth() + " X " +
                cardController.getDisplayConfig().getDisplayModel().getHeight());
    }

    private void bindListeners() {
        backLabel.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        optionOneLayout.setOnClickListener(this);
        optionTwoLayout.setOnClickListener(this);
        optionThreeLayout.setOnClickListener(this);
        optionFourLayout.setOnClickListener(this);
        optionFiveLayout.setOnClickListener(this);

        commandRowLayout.setOnClickListener(this);

        partitionRow.setOnClickListener(this);
    }

    /**
     * One lookup by card type in the shared database, released before the DAO's result is
     * returned.
     */
    public CardInfoModel getCardInfo(int nCardType) {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        CardInfoDao cardInfoDao = new CardInfoDao(manager.getDatabase());
        CardInfoModel cardInfo = cardInfoDao.findByCardType(nCardType);
        manager.release();
        return cardInfo;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_back_icon:
            case R.id.tv_back_label:
                // Back only closes; nothing on this screen is saved.
                ActivityUtils.finishWithAnim(this);
                break;
            // The command rows differ only in Param1: option 1 sends 0x03, option 2 sends 0x04,
            // option 3 sends 0x02, option 4 sends 0x01, option 5 sends 0x06, and the send-command
            // row sends 0x10.
            case R.id.ll_rc_option1: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x03);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            case R.id.ll_rc_option2: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x04);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            case R.id.ll_rc_option3: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x02);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            case R.id.ll_rc_option4: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x01);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            case R.id.ll_rc_option5: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x06);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            case R.id.rl_partition: {
                // Drops down the picker that initContent built, under the partition row.
                partitionDialog.showBelow(partitionRow);
                break;
            }
            case R.id.ll_sendcommand: {
                Map maps = new HashMap();
                maps.put("CommandType", 80);
                maps.put("Param1", 0x10);
                maps.put("Param2", 0);
                ActivityUtils.startActivityNoAnim(this, SendActivity.class, maps);
                break;
            }
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_remote_activity_layout);
        // The controller must exist before initContent, which reads its display config and
        // programs. findViews must also run first, since initContent writes to the views.
        loadCardController();
        findViews();
        initContent();
        bindListeners();
    }
}
