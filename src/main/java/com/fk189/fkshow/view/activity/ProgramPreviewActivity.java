/*
 * Shows a program's partitions on a zoomable preview canvas and lets the user page through, select
 * and move the selected partition before returning to the program editor. onCreate reads the
 * program from the intent, loads its partitions through a PartitionManager, sizes the ProgramView
 * and binds the selected partition; after that, touches and button clicks drive the manager and
 * the view. Move and snap handlers do not redraw directly: they store a value in pendingCommand,
 * and a 100 ms timer running from onStart to onStop applies it to the selected partition. Leaving
 * the screen waits, in a background task if needed, until every partition reports needsRedraw()
 * true, then opens ProgramActivity with the same program data.
 */
package com.fk189.fkshow.view.activity;

import app.albeno.BaseActivity;
import app.albeno.OnDisplayActionListener;
import app.db.DatabaseManager;
import dialog.WaitDialog;
import app.display.BuildListener;
import app.display.ClockFaceView;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import compat.ResourceUtils;
import app.util.ActivityUtils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ProgramModel;
import com.fk189.fkshow.view.user.ProgramView.ProgramView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the display callback, the click listener for every toolbar button, and the BuildListener
 * whose complete() refreshes the page label.
 */
public class ProgramPreviewActivity extends BaseActivity implements OnDisplayActionListener, View.OnClickListener, BuildListener {

    private ProgramView programView = null;
    private RelativeLayout canvasContainer;
    private ImageView scrollUpButton;
    private ImageView scrollDownButton;
    private ImageView actionButton;
    private ImageView moveLeftButton;
    private ImageView moveDownButton;
    private ImageView moveRightButton;
    private ImageView moveUpButton;
    private ImageView firstPageButton;
    private ImageView prevPageButton;
    private ImageView nextPageButton;
    private ImageView lastPageButton;
    private ImageView zoomResetButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private TextView pageInfoText;
    private ImageView editButton;
    private LinearLayout bottomBar;

    private int offsetX = 0;        //画布在容器中的偏移X坐标
    private int offsetY = 0;        //画布在容器中的偏移Y坐标
    /**
     * Created in loadProgramFromIntent; nearly every handler assumes it is non-null and has a
     * selected partition.
     */
    private PartitionManager programCtrl = null;
    /**
     * Passed to the screen size calculations and to the view; the zoom buttons keep it within
     * 1..10, and it starts at 3.
     */
    private int zoomLevel = 3;
    private String displayName;             // 当前屏幕显示名称
    private int cardType;                   // 当前屏幕类型

    PreviewLoadTask previewTask = null;     // 预览检查任务实例
    private boolean stopped = false;       // 是否已退出页面
    private boolean initialized = false;   // 控件是否初始化完成

    // 待执行的指令标志
    protected int pendingCommand = 0;

    /**
     * Copies the children into a list before removeAllViews so they can still be reached
     * afterwards; every child of webview_layout is cast to WebView, so the layout must hold only
     * WebViews.
     */
    private void clearWebViews() {
        LinearLayout webViewLayout = (LinearLayout)this.findViewById(R.id.webview_layout);
        List<View> webViewList = new ArrayList<>();
        for (int i = 0; i < webViewLayout.getChildCount(); ++i) {
            webViewList.add(webViewLayout.getChildAt(i));
        }
        //先把列表中所有的WebView都从布局中删除掉
        webViewLayout.removeAllViews();

        //清除每个WebView的历史记录和缓存，并加载空白页
        for (int j = 0; j < webViewList.size(); ++j) {
            WebView webView = (WebView) webViewList.get(j);
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Converts container coordinates to canvas coordinates by subtracting the margins stored by
     * layoutPreview; with offsets (140, 560), a touch at (200, 600) reaches the view as (60, 40).
     * It returns true for every event so that MOVE and UP keep arriving after DOWN, and other
     * actions such as CANCEL are ignored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int mouseX = (int) event.getX();
            int mouseY = (int) event.getY();

            int workX = mouseX - offsetX;
            int workY = mouseY - offsetY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    programView.onTouchDown(workX, workY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    programView.onTouchMove(workX, workY);
                    break;

                case MotionEvent.ACTION_UP:
                    programView.onTouchUp(workX, workY);
                    break;
            }
            return true;
        }
    };

    /**
     * Must run before any other setup step, because every later step reads these fields.
     */
    private void bindViews() {
        programView = (ProgramView) findViewById(R.id.programView_programPreview);
        canvasContainer = (RelativeLayout) findViewById(R.id.canvasContainer_programPreview);
        scrollUpButton = (ImageView) findViewById(R.id.scrollUp_programPreview);
        scrollDownButton = (ImageView) findViewById(R.id.scrollDown_programPreview);
        actionButton = (ImageView) findViewById(R.id.action_programPreview);
        moveLeftButton = (ImageView) findViewById(R.id.moveLeft_programPreview);
        moveDownButton = (ImageView) findViewById(R.id.moveDown_programPreview);
        moveRightButton = (ImageView) findViewById(R.id.moveRight_programPreview);
        moveUpButton = (ImageView) findViewById(R.id.moveUp_programPreview);
        firstPageButton = (ImageView) findViewById(R.id.firstPage_programPreview);
        prevPageButton = (ImageView) findViewById(R.id.prevPage_programPreview);
        nextPageButton = (ImageView) findViewById(R.id.nextPage_programPreview);
        lastPageButton = (ImageView) findViewById(R.id.lastPage_programPreview);
        pageInfoText = (TextView) findViewById(R.id.pageInfo_programPreview);
        zoomResetButton = (ImageView) findViewById(R.id.zoomReset_programPreview);
        zoomInButton = (ImageView) findViewById(R.id.zoomIn_programPreview);
        zoomOutButton = (ImageView) findViewById(R.id.zoomOut_programPreview);
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        editButton = (ImageView)findViewById(R.id.editButton_ProgramPreview);
    }


    /**
     * Registers this activity as the host of the selected partition and updates the page label;
     * partitions of type 0 are never passed to showPartition anywhere in this class.
     */
    private void bindSelection() {
        int partType = programCtrl.getSelected().getPartitionModel().getPartitionType();

        programCtrl.getSelected().setHost(this);
        updatePageText();
        if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0) {
            programView.showPartition(programCtrl.getSelected());
        }
    }

    /**
     * Expects a serializable "map" extra holding Program, DisplayName and CardType; CardType is
     * unboxed to an int, so a missing value throws. The database is opened only for the single
     * load and then released.
     */
    private void loadProgramFromIntent() {
        Intent intent = getIntent();
        Map<String, Object> values = (Map) intent.getSerializableExtra("map");
        ProgramModel programModel = (ProgramModel) values.get("Program");
        displayName = (String) values.get("DisplayName");
        cardType = (Integer) values.get("CardType");

        programCtrl = new PartitionManager(this, programModel);

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        programCtrl.loadPartitions(databaseManager.getDatabase());
        databaseManager.release();
    }

    /**
     * Centres the canvas with at least 20 px on each side and records those margins as touch
     * offsets. Example: a 1080x1920 display with a 100 px bottom bar gives windowHeight 1720; an
     * 800x600 canvas needs no scroll bar, so leftMargin = (1080-800)/2 = 140, topMargin =
     * (1720-600)/2 = 560, and viewRegion = 800x600.
     */
    private void layoutPreview() {
        WindowManager wm = this.getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        int windowWidth = size.x;
        // Subtracts twice the bottom bar height from the display height to get the usable height.
        int windowHeight = size.y - bottomBar.getLayoutParams().height*2;

        int bitmapWidth = programCtrl.getScreen().getInnerWidthUnits(programCtrl.getScreen().getProgramModel().getOrientationT(), zoomLevel);
        int bitmapHeight = programCtrl.getScreen().getOrientedHeightUnits(programCtrl.getScreen().getProgramModel().getOrientationT(), zoomLevel);

        // Adds room for the scroll bar the canvas will show, so the margin calculation below
        // includes it.
        if (bitmapHeight <= windowHeight) {
            // 图片高度不超过窗口高度，宽度超出时图片高度加上横向滚动条高度
            if (bitmapWidth > windowWidth - 40) {
                Drawable image = ResourceUtils.getDrawable(this, R.drawable.scroll_bar_hor);
                bitmapHeight += image.getIntrinsicHeight();
            }
        } else {
            // 图片比窗口高，图片宽度加上纵向滚动条宽度
            Drawable image = ResourceUtils.getDrawable(this, R.drawable.scroll_bar_ver);
            bitmapWidth += image.getIntrinsicWidth();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, bitmapHeight);
        // The 40 is the two 20 px minimum margins; a canvas that does not fit gets those fixed
        // margins instead of being centred.
        if (bitmapWidth + 40 > windowWidth) {
            params.leftMargin = 20;
            params.rightMargin = 20;
        } else {
            params.leftMargin = (windowWidth - bitmapWidth) / 2;
            params.rightMargin = params.leftMargin;
        }
        if (bitmapHeight + 40 > windowHeight) {
            params.topMargin = 20;
            params.bottomMargin = 20;
        } else {
            params.topMargin = (windowHeight - bitmapHeight) / 2;
            params.bottomMargin = params.topMargin;
        }
        Rect viewRegion = new Rect(0, 0, windowWidth - params.leftMargin * 2,
                windowHeight - params.topMargin * 2);
        offsetX = params.leftMargin;
        offsetY = params.topMargin;

        programView.setLayoutParams(params);
        programView.setViewRegion(viewRegion);
        programView.setZoomLevel(zoomLevel);
    }

    /**
     * Shows the landscape icon only when the requested orientation is exactly landscape; every
     * other value gets the portrait icon.
     */
    private void updateOrientationIcon() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            editButton.setImageResource(R.drawable.sel_iconlandscape);
        } else {
            editButton.setImageResource(R.drawable.sel_iconportrait);
        }
    }

    /**
     * If any partition still returns false from needsRedraw, PreviewLoadTask shows a dialog and
     * waits instead of leaving at once. Otherwise it passes back the same three keys that
     * loadProgramFromIntent reads and finishes this activity.
     */
    private void openProgramActivity() {
        List<PartitionRenderer> partList = programCtrl.getPartitions();
        for(int i=0;i<partList.size();i++){
            PartitionRenderer part = partList.get(i);
            if(!part.needsRedraw()){
                previewTask = new PreviewLoadTask();
                previewTask.execute(new Integer[] { });
                return;
            }
        }

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("Program", programCtrl.getScreen().getProgramModel());
        values.put("DisplayName", displayName);
        values.put("CardType", cardType);

        ActivityUtils.startActivityWithAnim(ProgramPreviewActivity.this, ProgramActivity.class, values);
        ActivityUtils.finishWithAnim(ProgramPreviewActivity.this);
    }

    /**
     * Synchronized because the timer thread and the UI thread (selectPartition, stopRefreshTimer)
     * both call it. It does nothing until onCreate has finished and a partition is selected.
     */
    private synchronized void applyPendingCommands() {
        if (!initialized) return;
        if (programCtrl == null || programCtrl.getSelected() == null) return;
        PartitionRenderer partition = programCtrl.getSelected();
        if(partition==null) return;

        if (pendingCommand != 0) {
            // While needsRedraw is false, the pending bits are ORed into the current start row, so
            // bits set earlier are kept (start row 1 with pending 2 gives 3); otherwise the
            // pending value replaces it.
            if (!partition.needsRedraw()) {
                int startRow = partition.getStartRow();
                startRow |= pendingCommand;
                partition.setStartRow(startRow);
            } else {
                partition.setStartRow(pendingCommand);
            }
            // Cleared before the refresh so that a command set during the refresh is applied on
            // the next tick instead of being lost.
            pendingCommand = 0;

            if(!partition.needsRedraw()){
                partition.onLayoutChanged(true);
            }
            partition.refresh();
        }
    }

    /**
     * The touch listener goes on the container, not the view, which is why touch coordinates are
     * relative to the container and need the stored offsets.
     */
    private void bindClickListeners() {
        scrollUpButton.setOnClickListener(this);
        scrollDownButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        moveLeftButton.setOnClickListener(this);
        moveDownButton.setOnClickListener(this);
        moveRightButton.setOnClickListener(this);
        moveUpButton.setOnClickListener(this);

        firstPageButton.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);
        lastPageButton.setOnClickListener(this);

        zoomResetButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        canvasContainer.setOnTouchListener(touchListener);
    }

    /**
     * updatePageText prints endRow and then endCol, and these four page methods keep endRow within
     * 1..endCol.
     */
    private void goToLastPage() {
        programCtrl.getSelected().setEndRow(programCtrl.getSelected().getEndCol());
    }

    /**
     * Clamps at endCol: with endRow 3 and endCol 3, endRow stays 3, and a value above endCol is
     * pulled back down to endCol.
     */
    private void goToNextPage() {
        int endRow = programCtrl.getSelected().getEndRow();
        int endCol = programCtrl.getSelected().getEndCol();
        if (endRow < endCol) {
            programCtrl.getSelected().setEndRow(endRow + 1);
        } else {
            programCtrl.getSelected().setEndRow(endCol);
        }
    }

    /**
     * Has a floor of 1, so endRow 1 or 0 both become 1.
     */
    private void goToPrevPage() {
        int endRow = programCtrl.getSelected().getEndRow();
        if (endRow > 1) {
            programCtrl.getSelected().setEndRow(endRow - 1);
        } else {
            programCtrl.getSelected().setEndRow(1);
        }
    }

    private void goToFirstPage() {
        programCtrl.getSelected().setEndRow(1);
    }

    /**
     * The index comes from onPositionChanged and must be valid for the partition list, otherwise
     * get throws. The old selection is cleared only when its type is non-zero, and the new
     * selection is saved through persistSelected.
     */
    private void selectPartition(int index) {
        List<PartitionRenderer> list = programCtrl.getPartitions();
        PartitionRenderer partition = list.get(index);
        partition.setHost(this);

        PartitionRenderer selPart = programCtrl.getSelected();
        partition.getPartitionModel().getPartitionType();

        // 取消原来选中的分区
        if (selPart.getPartitionModel().getPartitionType() != 0) {
            selPart.getPartitionModel().setSelected(false);
        }

        // 选中新分区
        partition.getPartitionModel().setSelected(true);

        // 保存选中状态
        programCtrl.setSelected(partition);
        programCtrl.persistSelected();

        // Runs before the early return so that choosing the already selected partition still
        // refreshes the label.
        updatePageText();

        if (partition == selPart) return;

        // A pending command is flushed at once only when the selection really changed; otherwise
        // the timer applies it.
        applyPendingCommands();
    }

    /**
     * Overwrites any value already pending; the next timer tick applies it.
     */
    @Override
    public void onRefresh() {
        pendingCommand = 1;
    }

    @Override
    public void onProgramSelected(PartitionRenderer programPosition) {

    }

    /**
     * Uses Locale.US so the digits are formatted the same whatever the device locale is; the null
     * check allows calls before the text view is bound.
     */
    public void updatePageText() {
        String fmt = getString(R.string.page_num_info);
        if (pageInfoText != null) {
            pageInfoText.setText(String.format(Locale.US, fmt, programCtrl.getSelected().getEndRow(), programCtrl.getSelected().getEndCol()));
        }
    }

    /**
     * Created again on each onStart and cancelled in onStop.
     */
    private Timer refreshTimer = null;
    private TimerTask refreshTask;

    public void startRefreshTimer() {
        // A daemon timer, so it does not keep the process alive; it starts at once and repeats
        // every 100 ms.
        refreshTimer = new Timer(true);
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                applyPendingCommands();
            }
        };
        refreshTimer.schedule(refreshTask, 0, 100);
    }

    /**
     * Applies any pending command one last time before cancelling, so a move made just before
     * onStop is not dropped.
     */
    public void stopRefreshTimer() {
        applyPendingCommands();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Sets a larger command than onRefresh does. Types 6 and 7 use 65535 instead of 547, and for
     * type 6 the selected partition is cast to ClockFaceView and its text centred first.
     */
    @Override
    public void onSelectionCleared() {
        pendingCommand = 547;
        if(programCtrl.getSelected().getPartitionModel().getPartitionType() == 6){
            ((ClockFaceView)programCtrl.getSelected()).centerText();
            pendingCommand = 65535;
        }

        if(programCtrl.getSelected().getPartitionModel().getPartitionType() == 7){
            pendingCommand = 65535;
        }
    }

    @Override
    public void onPositionChanged(int position) {
        selectPartition(position);
    }
    /**
     * May be called from a thread other than the UI thread, so it posts what=1 to messageHandler,
     * which changes the TextView on the thread that created the handler.
     */
    @Override
    public void complete(){
        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }
    /**
     * Created while the activity is being constructed, so it runs on that thread's looper.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                updatePageText();
            }
        }
    };

    /**
     * The scroll and move buttons choose a snap call according to the orientation value 0-3, so
     * each button acts in the same on-screen direction. Scroll up uses snapHorizontal for 0 and 2
     * and snapVertical for 1 and 3, and scroll down does the opposite. Moving left maps to left,
     * right, down and up for orientations 0-3. A successful snap queues a command; orientation
     * values outside 0-3 snap nothing.
     */
    @Override
    public void onClick(View v) {
        byte oriPortrait = 0;
        switch (v.getId()) {
            case R.id.scrollUp_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapHorizontal())
                                onSelectionCleared();
                            break;
                        case 1:
                            if (programCtrl.snapVertical())
                                onSelectionCleared();
                            break;
                        case 2:
                            if (programCtrl.snapHorizontal())
                                onSelectionCleared();
                            break;
                        case 3:
                            if (programCtrl.snapVertical())
                                onSelectionCleared();
                            break;
                    }
                }
                break;
            case R.id.scrollDown_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapVertical())
                                onSelectionCleared();
                            break;
                        case 1:
                            if (programCtrl.snapHorizontal())
                                onSelectionCleared();
                            break;
                        case 2:
                            if (programCtrl.snapVertical())
                                onSelectionCleared();
                            break;
                        case 3:
                            if (programCtrl.snapHorizontal())
                                onSelectionCleared();
                            break;
                    }
                }
                break;
            case R.id.action_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0) {
                    if (programCtrl.snapToNeighbors())
                        onSelectionCleared();
                }
                break;
            case R.id.moveLeft_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapLeft())
                                onRefresh();
                            break;
                        case 1:
                            if (programCtrl.snapRight())
                                onRefresh();
                            break;
                        case 2:
                            if (programCtrl.snapDown())
                                onRefresh();
                            break;
                        case 3:
                            if (programCtrl.snapUp())
                                onRefresh();
                            break;
                    }
                    // Runs even when the snap failed, so the selected partition is always brought
                    // into view.
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.moveDown_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapDown())
                                onRefresh();
                            break;
                        case 1:
                            if (programCtrl.snapUp())
                                onRefresh();
                            break;
                        case 2:
                            if (programCtrl.snapLeft())
                                onRefresh();
                            break;
                        case 3:
                            if (programCtrl.snapRight())
                                onRefresh();
                            break;
                    }
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.moveRight_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapRight())
                                onRefresh();
                            break;
                        case 1:
                            if (programCtrl.snapDown())
                                onRefresh();
                            break;
                        case 2:
                            if (programCtrl.snapUp())
                                onRefresh();
                            break;
                        case 3:
                            if (programCtrl.snapLeft())
                                onRefresh();
                            break;
                    }
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.moveUp_programPreview:
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    oriPortrait = programCtrl.getScreen().getProgramModel().getOrientationT();
                    switch (oriPortrait){
                        case 0:
                            if (programCtrl.snapUp())
                                onRefresh();
                            break;
                        case 1:
                            if (programCtrl.snapLeft())
                                onRefresh();
                            break;
                        case 2:
                            if (programCtrl.snapRight())
                                onRefresh();
                            break;
                        case 3:
                            if (programCtrl.snapDown())
                                onRefresh();
                            break;
                    }
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.firstPage_programPreview:
                goToFirstPage();
                updatePageText();
                break;
            case R.id.prevPage_programPreview:
                goToPrevPage();
                updatePageText();
                break;
            case R.id.nextPage_programPreview:
                goToNextPage();
                updatePageText();
                break;
            case R.id.lastPage_programPreview:
                goToLastPage();
                updatePageText();
                break;
            case R.id.zoomReset_programPreview:
                zoomLevel = 1;
                layoutPreview();
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.zoomIn_programPreview:
                // Clamps at 10: pressing zoom in at 10 goes to 11 and then back to 10; zoom out
                // clamps at 1 the same way. Each change lays the canvas out again before the
                // partition is shown again.
                if (++zoomLevel > 10) {
                    zoomLevel = 10;
                }
                layoutPreview();
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.zoomOut_programPreview:
                if (--zoomLevel < 1) {
                    zoomLevel = 1;
                }
                layoutPreview();
                if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0){
                    programView.showPartition(programCtrl.getSelected());
                }
                break;
            case R.id.editButton_ProgramPreview:
                openProgramActivity();
                break;
        }
    }

    /**
     * The order matters: views are bound before the icon is set, and the program is loaded before
     * layoutPreview and bindSelection, which read programCtrl. initialized stays false until setup
     * is complete, so applyPendingCommands ignores any earlier call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_preview);

        bindViews();
        updateOrientationIcon();

        loadProgramFromIntent();

        initialized = false;
        programView.setProgramCtrl(programCtrl);
        programView.setCallback(this);

        layoutPreview();

        bindSelection();
        bindClickListeners();
        programView.setProfessionalVersion(true);
        initialized = true;
    }

    /**
     * Back is handled in onKeyDown, which returns to the editor; this override takes no action.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Releases the WebViews' history and cache after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearWebViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            openProgramActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets stopped so that a PreviewLoadTask which finishes after the user returns can still
     * navigate.
     */
    @Override
    protected void onStart() {
        stopped = false;
        super.onStart();
        startRefreshTimer();
    }

    /**
     * Sets stopped before anything else so that finishLoading does not navigate away from an
     * activity that has stopped; the dialog is dismissed so it does not outlive the window.
     */
    @Override
    protected void onStop() {
        this.stopped = true;
        super.onStop();
        stopRefreshTimer();
        if (previewTask != null) previewTask.dismissProgressDialog();
    }

    /**
     * 缓冲检查任务
     */
    private class PreviewLoadTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Created on first show and not cancelable, so the user cannot close it while the task is
         * waiting.
         */
        private WaitDialog progressDialog = null;

        private void showProgressDialog() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramPreviewActivity.this);
                this.progressDialog.setCancelable(false);
                String msg = ProgramPreviewActivity.this.getString(R.string.generate_image);
                this.progressDialog.setMessage(msg);
            }
            this.progressDialog.show();
        }

        /**
         * Called from onStop, onCancelled and finishLoading, so it may run more than once; the
         * null check makes repeat calls do nothing. Exceptions from dismiss are ignored.
         */
        private void dismissProgressDialog() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {

                }
                this.progressDialog = null;
            }
        }

        /**
         * Scans every partition, and while any returns false from needsRedraw it sleeps 500 ms and
         * scans again. It has no timeout. An empty list returns at once, and an interrupt or other
         * exception ends the wait early; the result is always null.
         */
        protected Integer waitUntilReady(Integer... params) {
            boolean needWait = true;
            try {
                while (needWait) {
                    needWait = false;
                    List<PartitionRenderer> partList = programCtrl.getPartitions();
                    for(int i=0;i<partList.size();i++){
                        PartitionRenderer part = partList.get(i);
                        if(!part.needsRedraw()){
                            needWait = true;
                            break;
                        }
                    }
                    if(needWait){
                        Thread.sleep(500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread; the dialog is closed first even when the activity has already
         * stopped.
         */
        protected void finishLoading(Integer result) {
            dismissProgressDialog();
            if (stopped) return;        // 当前页面已退出
            Map<String, Object> values = new HashMap<>();
            values.put("Program", programCtrl.getScreen().getProgramModel());
            values.put("DisplayName", displayName);
            values.put("CardType", cardType);

            ActivityUtils.startActivityWithAnim(ProgramPreviewActivity.this, ProgramActivity.class, values);
            ActivityUtils.finishWithAnim(ProgramPreviewActivity.this);
        }

        /**
         * Runs the polling loop off the UI thread so the sleeps do not block the screen.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            return waitUntilReady(params);
        }

        @Override
        protected void onCancelled() {
            dismissProgressDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishLoading(result);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }
    }
}
