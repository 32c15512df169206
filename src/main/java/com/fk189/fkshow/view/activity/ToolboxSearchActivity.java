/*
 * Searches the network for controller cards and shows one row per card, marking which stored
 * display each card is bound to. onCreate loads the saved displays, initialises the searcher and
 * starts a SearchTask. The task reads the card list off the main thread and builds a fresh list of
 * row models. It passes that list through refreshHandler, which swaps it into the list the adapter
 * holds, on the main thread. The refresh icon starts a new task. A RESULT_OK for request code 0
 * re-reads the displays and recomputes the bind flags without searching again.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.UICardSetModel;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.albeno.BaseActivity;
import app.display.DisplayController;
import app.display.DisplayListManager;
import app.display.ProgramManager;
import app.codec.ByteUtil;
import app.util.ActivityUtils;
import dialog.WaitDialog;
import ui.adapter.CardSetAdapter;
import R.DeviceState;
import R.IpUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ToolboxSearchActivity extends BaseActivity implements View.OnClickListener {


    private TextView cancelText;
    private TextView titleText;
    private ImageView backIcon;
    private ImageView refreshIcon;
    private ListView cardListView;
    private CardSetAdapter cardAdapter;
    /**
     * Holds UICardSetModel rows and is the same list instance given to the adapter, so it is
     * changed in place (clear/addAll) and never reassigned, or the adapter would keep showing the
     * old list.
     */
    private List cardSets;
    /**
     * Stays null until setupViews runs; onCreate calls setupViews before setupAdapter so the
     * adapter receives the created manager rather than null.
     */
    private DisplayListManager cardManager = null;
    private DisplayController cardSearcher = new DisplayController();
    /**
     * Only the most recently started task is kept, and it is the one onDestroy cancels.
     */
    SearchTask searchTask;

    /**
     * Opens the shared database, looks up the card model by type and releases the database in
     * finally. Any exception is swallowed and null is returned, which searchCards turns into an
     * empty card name. It runs once per found card on the background thread.
     */
    private CardInfoModel loadCardInfo(int cardType) {
        DatabaseManager databaseManager = null;
        CardInfoModel model = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            model = new CardInfoDao(databaseManager.getDatabase()).findByCardType(cardType);
        } catch (Exception e) {
        } finally {
            if (databaseManager != null) {
                databaseManager.release();
            }
        }
        return model;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.fk189.fkshow.R.layout.activity_toolbox_search);
        bindViews();
        setupViews();
        setupAdapter();
        setListeners();
        // Order matters: views must be bound before setupViews uses them, and the adapter must
        // exist before the search result reaches cardSets through the handler.
        searchTask = new SearchTask();
        searchTask.execute(new Integer[0]);
    }

    @Override
    protected void onDestroy() {
        // A task that is pending or running gets its dialog dismissed first, so it is not left on
        // a destroyed activity. cancel(true) then makes searchCards stop at its next isCancelled
        // check.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.dismissProgress();
            searchTask.cancel(true);
        }
        super.onDestroy();
    }
    private void bindViews() {
        titleText = (TextView) findViewById(com.fk189.fkshow.R.id.title_text);
        cancelText = (TextView) findViewById(com.fk189.fkshow.R.id.title_back_text);
        backIcon = (ImageView) findViewById(com.fk189.fkshow.R.id.title_back_icon);
        refreshIcon = (ImageView) findViewById(com.fk189.fkshow.R.id.title_refresh_icon);
        cardListView = (ListView) findViewById(com.fk189.fkshow.R.id.search_card_list);
    }

    private void setupAdapter() {
        cardSets = new ArrayList();
        cardAdapter = new CardSetAdapter(this, cardSets, cardManager);
        cardListView.setAdapter(cardAdapter);
    }

    private void setupViews() {
        titleText.setText(getString(com.fk189.fkshow.R.string.title_search_cards));
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setText(getString(com.fk189.fkshow.R.string.label_toolbox_back));
        backIcon.setVisibility(View.VISIBLE);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setImageResource(com.fk189.fkshow.R.drawable.settings_refresh_icon);
        cardManager = new DisplayListManager(this);
        cardManager.reload(false);
        // The search reads the card types and the selected display's address setting.
        cardSearcher.init(this, 0);
    }

    /**
     * Resets the row to unbound, then scans the displays in order and stops at the first one whose
     * Wi-Fi card MAC equals the card's MAC. For example, with display MACs [A, B] and card MAC B,
     * the row becomes bound with display 1's name. An empty display list leaves it unbound.
     */
    private void bindCardSet(List list, DeviceState card, UICardSetModel cardSet) {
        String str = card.cardInfo.getMacAddress();
        int i = 0;
        cardSet.setBind(false);
        while (i < list.size()) {
            if (((ProgramManager) list.get(i)).getDisplayConfig().getDisplayModel().getWiFiCardMac().equals(str)) {
                cardSet.setBind(true);
                cardSet.setBindDisplayName(((ProgramManager) list.get(i)).getDisplayConfig().getDisplayModel().getDisplayName());
                break;
            } else {
                i++;
            }
        }
    }

    private void setListeners() {
        this.cancelText.setOnClickListener(this);
        this.backIcon.setOnClickListener(this);
        this.refreshIcon.setOnClickListener(this);
    }

    /**
     * searchCards runs off the main thread, so it posts what == 1 here with the found cards. This
     * handler was created with the activity, so it replaces the list and refreshes the adapter on
     * that thread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == 1) {
                cardSets.clear();
                cardSets.addAll((List) msg.obj);
                refreshList();
            }
        }
    };

    private void refreshList() {
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes bind flags for the rows already shown against freshly reloaded displays, without
     * a new search. Each row takes the first display with a matching MAC; rows with no match
     * become unbound but keep their previous bound display name.
     */
    private void refreshBindState() {
        cardManager.reload(false);
        List list = cardManager.getDisplays();
        for (int i = 0; i < cardSets.size(); i++) {
            UICardSetModel cardSet = (UICardSetModel) cardSets.get(i);
            String cardMac = cardSet.getWiFiCardMac();
            int j = 0;
            while (j < list.size()) {
                if (!cardMac.equals(((ProgramManager) list.get(j)).getDisplayConfig().getDisplayModel().getWiFiCardMac())) {
                    j++;
                } else {
                    cardSet.setBind(true);
                    cardSet.setBindDisplayName(((ProgramManager) list.get(j)).getDisplayConfig().getDisplayModel().getDisplayName());
                    break;
                }
            }
            // The inner loop only leaves early through break, so j equal to the list size means no
            // display held this MAC.
            if (j >= list.size()) {
                cardSet.setBind(false);
            }
        }
        refreshList();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 0 triggers the recompute; cancelled or other results
        // change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                refreshBindState();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.fk189.fkshow.R.id.title_back_text || id == com.fk189.fkshow.R.id.title_back_icon) {
            ActivityUtils.finishWithAnim(this);
        } else if (id == com.fk189.fkshow.R.id.title_refresh_icon) {
            // A manual refresh starts a new task and keeps it in searchTask.
            searchTask = new SearchTask();
            // An AsyncTask instance can only be executed once, so each refresh needs a new
            // instance.
            searchTask.execute(new Integer[0]);
        }
    }

    /**
     * onPreExecute shows the wait dialog on the main thread, doInBackground does the search, and
     * either onPostExecute or onCancelled dismisses the dialog. The Integer result is always null
     * and no progress is published.
     */
    private class SearchTask extends AsyncTask<Integer, String, Integer> {
        /**
         * Created lazily by showProgress and set back to null by dismissProgress, so each task
         * shows at most one dialog at a time.
         */
        private WaitDialog progressDialog = null;

        private SearchTask() {
        }

        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ToolboxSearchActivity.this);
                // Not cancelable, so the dialog stays up until the task finishes or is cancelled.
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(ToolboxSearchActivity.this.getString(com.fk189.fkshow.R.string.msg_searching_cards));
            }
            this.progressDialog.show();
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected Integer doInBackground(Integer... params) {
            return searchCards(params);
        }

        /**
         * The result is always null; finishing only closes the dialog, because the rows arrive
         * separately through refreshHandler.
         */
        protected void onPostExecute(Integer result) {
            onSearchFinished(result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog must be
         * dismissed here as well.
         */
        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        protected Integer searchCards(Integer... params) {
            try {
                if (isCancelled()) {
                    return null;
                }
                // The display list is read once and used for every card in this pass.
                List displays = cardManager.getDisplays();
                // Blocks this background thread until the searcher returns its list; 10000 is
                // passed straight to readCardList.
                LinkedList cardList = cardSearcher.readCardList(10000);
                // Cards are gathered in a new list that replaces the shown one on the UI thread. If
                // the task is cancelled partway, the shown list is kept and no refresh message is sent.
                List found = new ArrayList();
                for (int j = 0; j < cardList.size(); j++) {
                    // Checked per card so a cancel during a long list stops without sending a
                    // half-built list.
                    if (isCancelled()) {
                        return null;
                    }
                    DeviceState card = (DeviceState) cardList.get(j);
                    UICardSetModel cardSetModel = new UICardSetModel();
                    cardSetModel.setWiFiCardMac(card.cardInfo.getMacAddress());
                    CardInfoModel info = loadCardInfo(card.cardInfo.cardType);
                    // An unknown card type, or a failed lookup, gives an empty card name instead
                    // of failing the row.
                    cardSetModel.setWiFiCardType(info != null ? info.getCardName() : "");
                    cardSetModel.setWiFiSetCardIP(IpUtil.toDotted(ByteUtil.swapInt(card.network.cardIp)));
                    cardSetModel.setWiFiSetGatewayIP(IpUtil.toDotted(ByteUtil.swapInt(card.network.gateway)));
                    cardSetModel.setWiFiSetSubnetIP(IpUtil.toDotted(ByteUtil.swapInt(card.network.subnet)));
                    cardSetModel.setWiFiSetPort(card.network.port);
                    // Bind state is computed against the displays read at the start of this pass.
                    bindCardSet(displays, card, cardSetModel);
                    found.add(cardSetModel);
                }
                // refresh the list on the UI thread
                Message msg = new Message();
                msg.what = 1;
                msg.obj = found;
                // Sent from the background thread; the handler applies the list on the main
                // thread.
                refreshHandler.sendMessage(msg);
            } catch (Exception e) {
                // On any failure no message is sent and the shown list stays as it was;
                // onPostExecute still closes the dialog.
                e.printStackTrace();
            }
            return null;
        }

        protected void onSearchFinished(Integer result) {
            dismissProgress();
        }

        /**
         * Safe to call repeatedly: a null dialog is skipped, errors from dismiss are ignored, and
         * the field is cleared. It is public so onDestroy can call it on a running task.
         */
        public void dismissProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }
    }



}
