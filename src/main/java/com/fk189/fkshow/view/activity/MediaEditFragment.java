/*
 * Edits the colour filter, rotation, flip, scale and frame settings of the selected animation
 * partition, and converts a picked GIF or video into frame images. refreshAll copies the
 * partition's model into the seek bars, number pickers and labels while suppressUpdates is raised;
 * the listeners write user changes back into the model and set changeType. startConversion runs
 * MediaProcessTask, whose background step clears the partition's Bitmap and BitmapTmp folders,
 * hands the file behind mediaUri to a GifDecoder or VideoFrameExtractor, and stores the frame
 * count as the image number. Extractor progress reaches the dialog through onValueSelected and
 * progressHandler, and the shared cancelled flag links the dialog's cancel button, the task and
 * the extractors.
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;

import dialog.ProgressDialog;
import app.display.AnimationPartition;
import app.albeno.OnValueSelectedListener;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import view.picker.StepDirection;
import view.picker.StepListener;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.GifDecoder;
import app.util.VideoFrameExtractor;

import java.io.File;
import java.io.InputStream;

/**
 * Implements OnValueSelectedListener so the GIF and video extractors can report conversion
 * progress back to this fragment.
 */
public class MediaEditFragment extends ProgramPropertyFragment implements OnValueSelectedListener {
    private TextView animationText;
    private LinearLayout flipButton;
    private LinearLayout rotateButton;
    private LinearLayout scaleButton;

    private SeekBar blueSeekBar;
    private NumberPicker bluePicker;

    private SeekBar greenSeekBar;
    private NumberPicker greenPicker;

    private SeekBar redSeekBar;
    private NumberPicker redPicker;

    /**
     * Reassigned from the controller's selected item on every refreshAll; every listener reads and
     * writes its model, so they rely on refreshAll having run first.
     */
    private AnimationPartition editSession;

    private MenuPopup rotateMenu = null;
    private MenuPopup flipMenu = null;
    private MenuPopup scaleMenu = null;

    private RelativeLayout frameButton;
    private TextView frameText;

    private SelectPopup frameMenu;

    FkShowApp app = null;

    MediaProcessTask mediaTask = null;
    private ProgressDialog progressDialog = null;
    /**
     * Must be set before startConversion; convertMedia reads it on the task's background thread to
     * find the file and its extension.
     */
    public Uri mediaUri = null;

    /**
     * True whenever no conversion is running. onPreExecute clears it, while the cancel button,
     * onCancelled and onConversionDone set it again.
     */
    private boolean cancelled = true;

    /**
     * Kept as fields so cancelListener can raise their stop flags while a conversion is still
     * running.
     */
    VideoFrameExtractor videoExtractor = null;
    GifDecoder gifExtractor = null;

    private TextView scaleText;


    private SeekBar.OnSeekBarChangeListener redListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // refreshAll raises suppressUpdates while it sets the bars itself, so those
            // programmatic changes are not written back to the model.
            if (suppressUpdates) return;
            // Keeps the red number picker showing the same value as the bar.
            redPicker.setValue(progress);


            // Only a real change marks the item as modified; setting the value the model already
            // holds leaves changeType alone.
            if (progress != editSession.getModel().getRedColorFilterValue()) {
                editSession.getModel().setRedColorFilterValue(progress);
                changeType = 3;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    private SeekBar.OnSeekBarChangeListener blueListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (suppressUpdates) return;
            bluePicker.setValue(progress);
            // Same pattern as the red bar: mirror to the picker, then store only a changed value.
            if (progress != editSession.getModel().getBlueColorFilterValue()) {
                editSession.getModel().setBlueColorFilterValue(progress);
                changeType = 3;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    private SeekBar.OnSeekBarChangeListener greenListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (suppressUpdates) return;
            greenPicker.setValue(progress);
            if (progress != editSession.getModel().getGreenColorFilterValue()) {
                editSession.getModel().setGreenColorFilterValue(progress);
                changeType = 3;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private MenuPopup.OnMenuItemClickListener rotateListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int itemIndex) {
            if (suppressUpdates) return;
            // itemIndex follows the order of initRotateMenu, so index 1 is the rotate_90 entry and
            // is stored as rotate type 1.
            if (editSession.getModel().getRotateType() != itemIndex) {
                editSession.getModel().setRotateType((byte) itemIndex);
                changeType = 3;
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener flipListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int itemIndex) {
            if (suppressUpdates) return;
            // Indexes follow initFlipMenu: 0 horizontal, 1 vertical, 2 none.
            if (editSession.getModel().getFlipType() != itemIndex) {
                editSession.getModel().setFlipType((byte) itemIndex);

                changeType = 3;
            }
        }
    };

    private SelectPopup.OnItemPickListener frameListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int itemIndex) {
            if (suppressUpdates) return;
            frameText.setText(item.text);
            int value = editSession.getModel().getFrameValue();
            // The frame value is one-based while menu indexes are zero-based, so picking index 9
            // (label "10") stores 10. A frame change sets changeType 1 rather than the 3 used for
            // every other edit.
            if (value != (itemIndex + 1)) {
                editSession.getModel().setFrameValue(itemIndex + 1);
                changeType = 1;
            }

        }
    };

    /**
     * Chooses default red, green and blue filter values from the partition's gray level and colour
     * type. Alpha is always 0, and refreshAll only reads the three colour channels.
     */
    private int pickTintColor() {
        int result = Color.argb(0, 10, 128, 128);


        // For gray level 0, colour type 2 gives red 10, green 10, blue 128, and any type other
        // than 1, 2 or 4 gives 10 for each channel.
        if (editSession.getPartitionModel().getGrayLevel() == 0) //常规彩色屏
        {
            switch (editSession.getPartitionModel().getColorType()) {
                case 1:
                    result = Color.argb(0, 10, 128, 128);
                    break;
                case 2:
                    result = Color.argb(0, 10, 10, 128);
                    break;
                case 4:
                    result = Color.argb(0, 20, 20, 20);
                    break;
                default:
                    result = Color.argb(0, 10, 10, 10);
                    break;
            }
        } else //灰度屏
        {
            // With a nonzero gray level, red is always 0, and types 4 and default give all zeros.
            switch (editSession.getPartitionModel().getColorType()) {
                case 1:
                    result = Color.argb(0, 0, 128, 128);
                    break;
                case 2:
                    result = Color.argb(0, 0, 0, 128);
                    break;
                case 4:
                    result = Color.argb(0, 0, 0, 0);
                    break;
                default:
                    result = Color.argb(0, 0, 0, 0);
                    break;
            }
        }

        return result;
    }

    /**
     * Runs convertMedia off the UI thread, with a progress dialog shown before and dismissed
     * after; it takes no parameters and its result is always null.
     */
    private class MediaProcessTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... param) {
            return this.runConversion(param);
        }

        @Override
        protected void onCancelled() {
            // Raising the flag here tells convertMedia's later checks to treat the run as failed.
            cancelled = true;
            dismissProgressDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer param) {
            onConversionDone(param);
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the background step starts, so extractors created in processGif and
            // processVideo copy a false stop flag.
            cancelled = false;
            showProgressDialog();
        }


        protected Integer runConversion(Integer... param) {
            try {
                // An exception puts the item back to one image, as a failed conversion does. The
                // task always returns null, and onPostExecute still runs.
                convertMedia();
            } catch (Exception e) {
                e.printStackTrace();
                editSession.setEndRow(1);
                editSession.setEndCol(1);
                editSession.getModel().setImageNum(1);
                changeType = 3;
            }
            return null;
        }

        protected void onConversionDone(Integer Param) {
            // Marks that no conversion is running any more, which the next onPreExecute will clear
            // again.
            cancelled = true;

            dismissProgressDialog();
        }
    }

    /**
     * Decodes the GIF behind mediaUri into frame files under BitmapTmp and stores the frame count.
     * It returns true on success and also when cancelled, leaving convertMedia's own cancelled
     * check to reject the result.
     */
    private boolean processGif() {
        boolean bRet = false;
        int nRet = 0;
        try {
            gifExtractor = new GifDecoder();
            // The decoder gets a copy of the flag now; later cancellation reaches it only through
            // cancelListener setting aborted.
            gifExtractor.aborted = cancelled;
            gifExtractor.setListener(this);
            gifExtractor.decodeAll = false;
            gifExtractor.sampleHeight = editSession.getInnerWidthUnits((byte) 0, 1);
            gifExtractor.sampleWidth = editSession.getInnerHeightUnits((byte) 0, 1);
            gifExtractor.path = editSession.getPartitionDir() + File.separator + "BitmapTmp";
            // The frame cap is the partition's data size divided by its inner width units, for
            // example 64000 / 64 = 1000 frames, truncated to an int.
            gifExtractor.maxFrames = (int) (editSession.computeDataSize() / (editSession.getInnerWidthUnits((byte) 0, 1)));


            InputStream in = null;
            if (mediaUri.toString().startsWith("file://") || mediaUri.toString().startsWith("content://")) {
                in = activity.getContentResolver().openInputStream(mediaUri);
            } else {
                in = FileUtils.openUrlStream(mediaUri.toString());
            }

            nRet = gifExtractor.decode(in);
            if (cancelled) return true;
            // A nonzero decode result counts as a failure and falls back to a single image.
            if (nRet != 0) {
                editSession.getModel().setImageNum(1);
                return false;
            }
            int nFrameNum = gifExtractor.getFrameCount();
            editSession.getModel().setImageNum(nFrameNum);
            bRet = true;


        } catch (Exception e) {

        }
        // Any exception is swallowed and leaves bRet false, so convertMedia treats it as a failed
        // conversion.
        return bRet;
    }

    /**
     * Extracts video frames from a file path into BitmapTmp with the same frame cap as processGif.
     * Its boolean result comes straight from extractFrames, and the image number is set to the
     * frame count or 1.
     */
    private boolean processVideo(String filePath) {


        videoExtractor = new VideoFrameExtractor();
        videoExtractor.cancelled = cancelled;
        videoExtractor.setListener(this);

        videoExtractor.path = editSession.getPartitionDir() + File.separator + "BitmapTmp";
        videoExtractor.minSize = editSession.getInnerWidthUnits((byte) 0, 1);
        videoExtractor.targetSize = editSession.getInnerHeightUnits((byte) 0, 1);
        videoExtractor.maxFrames = (int) (editSession.computeDataSize() / (editSession.getInnerWidthUnits((byte) 0, 1)));

        boolean rlt = videoExtractor.extractFrames(filePath);
        if (rlt) {
            editSession.getModel().setImageNum(videoExtractor.getFrameCount());
        } else {
            editSession.getModel().setImageNum(1);
        }
        return rlt;
    }

    private void initFlipMenu() {
        flipMenu = new MenuPopup(activity);
        flipMenu.setListener(flipListener);
        flipMenu.addItem(new ListItem(activity, getString(R.string.flip_horizontal)));
        flipMenu.addItem(new ListItem(activity, getString(R.string.flip_vertical)));
        flipMenu.addItem(new ListItem(activity, getString(R.string.flip_none)));
    }

    private void initRotateMenu() {
        rotateMenu = new MenuPopup(activity);
        rotateMenu.setListener(rotateListener);
        rotateMenu.addItem(new ListItem(activity, getString(R.string.rotate_0)));
        rotateMenu.addItem(new ListItem(activity, getString(R.string.rotate_90)));
        rotateMenu.addItem(new ListItem(activity, getString(R.string.rotate_180)));
        rotateMenu.addItem(new ListItem(activity, getString(R.string.rotate_270)));
    }


    private void initScaleMenu() {
        scaleMenu = new MenuPopup(activity);
        scaleMenu.setListener(scaleListener);
        scaleMenu.addItem(new ListItem(activity, getString(R.string.scale_keep_ratio)));
        scaleMenu.addItem(new ListItem(activity, getString(R.string.scale_stretch)));
    }

    private void initFrameMenu() {
        frameMenu = new SelectPopup(getActivity(), 1, getString(R.string.frame_menu_title));
        // Adds 100 entries labelled 1 to 100; entry 10 is the only one passed true.
        for (int i = 1; i < 101; i++) {
            if (i == 10) {
                frameMenu.addItem(new ListItem(getContext(), "" + i, true));
            } else {
                frameMenu.addItem(new ListItem(getContext(), "" + i, false));
            }
        }
        frameMenu.setListener(frameListener);
    }

    /**
     * Runs on the background thread. It resets the partition to a single cell, removes old frame
     * folders, then picks an extractor by upper-cased file extension. On failure or cancellation
     * it removes the folders again and falls back to one image; otherwise it reports 100 percent.
     * Either way the item is marked changed.
     */
    private void convertMedia() {
        boolean opResult = false;
        editSession.setEndCol(1);
        editSession.setEndRow(1);

        // Both folders are cleared first so frames from an earlier conversion cannot mix with the
        // new ones.
        FileUtils.deleteRecursively(new File(editSession.getPartitionDir() + File.separator + "BitmapTmp"));
        FileUtils.deleteRecursively(new File(editSession.getPartitionDir() + File.separator + "Bitmap"));

        String mediaPath = FileUtils.getPathFromUri(activity, mediaUri);
        String fileType = FileUtils.getFileExtension(mediaPath);
        // Upper-casing lets "mp4" and "MP4" match the same case; an exception on this path is
        // caught by runConversion.
        fileType = fileType.toUpperCase();
        switch (fileType) {
            case "3GP":
            case "MP4":
            case "AVI":
                boolean rtval = processVideo(mediaPath);
                if (!rtval) {
                    opResult = true;
                }
                break;
            case "GIF":
                if (!processGif()) {
                    opResult = true;
                }
                break;
            // An unrecognised extension is not a failure: no folders are rebuilt, the image number
            // is left as it was, and progress still jumps to 100.
            default:
                break;
        }

        // Cancellation overrides a successful extractor result, so a partly written frame set is
        // thrown away.
        if (cancelled) {
            opResult = true;
        }

        if (opResult) {
            FileUtils.deleteRecursively(new File(editSession.getPartitionDir() + File.separator + "BitmapTmp"));
            FileUtils.deleteRecursively(new File(editSession.getPartitionDir() + File.separator + "Bitmap"));
            editSession.setEndRow(1);
            editSession.setEndCol(1);
            editSession.getModel().setImageNum(1);
        } else {
            // Reached only on success; pushes the final progress value through the handler to the
            // dialog.
            onValueSelected(100);
        }
        changeType = 3;
    }

    /**
     * The dialog's cancel button sets the shared flag and the stop flags of any extractor created
     * so far, then closes the dialog itself.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelled = true;

            if (videoExtractor != null) {
                videoExtractor.cancelled = true;
            }
            if (gifExtractor != null) {
                gifExtractor.aborted = true;
            }

            progressDialog.dismiss();
            // Cleared so dismissProgressDialog and progressHandler skip the closed dialog.
            progressDialog = null;
        }
    };

    private void showProgressDialog() {
        // The dialog is created once and reused until dismissProgressDialog or the cancel button
        // clears the field.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelListener(cancelListener);
            // Back-button cancellation is turned off; the dialog's cancel button and
            // cancelListener are the way to stop a conversion.
            progressDialog.setCancelable(false);

            String msg = getString(R.string.msg_converting_video);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    /**
     * Any exception from dismiss is ignored and the field is cleared regardless, so a later show
     * builds a new dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            progressDialog = null;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructed the fragment, so
     * progress sent from the extractors' thread is applied there.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what == 0 messages carry progress, with an Integer in obj, as built by
            // onValueSelected.
            if (msg.what == 0) {
                int progress = (Integer) msg.obj;

                // The dialog may already be gone after a cancel, so late progress messages are
                // dropped.
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        }
    };

    /**
     * Connects the views found by bindAllViews; the clickable views go to onClick, and each colour
     * bar and its picker get their own listeners so either one updates the other.
     */
    @Override
    protected void registerAllListeners() {
        super.registerAllListeners();
        this.animationText.setOnClickListener(this);

        this.rotateButton.setOnClickListener(this);
        this.flipButton.setOnClickListener(this);

        this.redSeekBar.setOnSeekBarChangeListener(redListener);
        this.greenSeekBar.setOnSeekBarChangeListener(greenListener);
        this.blueSeekBar.setOnSeekBarChangeListener(blueListener);

        this.redPicker.setValueChangedListener(redValueListener);
        this.greenPicker.setValueChangedListener(greenValueListener);
        this.bluePicker.setValueChangedListener(blueValueListener);

        this.frameButton.setOnClickListener(this);

        this.scaleButton.setOnClickListener(this);

    }


    @Override
    public void refreshAll() {
        // Returns early until onCreateView has set suppressListeners, and for any partition type other
        // than 4.
        if (!suppressListeners) return;
        if (controller.getSelected().getPartitionModel().getPartitionType() != 4) {
            return;
        }

        // Blocks every listener while the views below are set from the model, so refreshing does
        // not mark the item changed.
        suppressUpdates = true;
        super.refreshAll();
        // Picks up whichever item the controller currently has selected; this cast assumes the
        // partition type 4 checked above is always an AnimationPartition.
        editSession = (AnimationPartition) controller.getSelected();//重新赋值



        // A ready item gets its colour filter seeded from pickTintColor and a default image saved
        // as Org/org.png. setReady(false) makes this happen only once per item.
        if (editSession.isReady()) {
            int theColor = pickTintColor();
            editSession.getModel().setRedColorFilterValue(Color.red(theColor));
            editSession.getModel().setGreenColorFilterValue(Color.green(theColor));
            editSession.getModel().setBlueColorFilterValue(Color.blue(theColor));

            Bitmap image = BitmapUtils.decodeResource(getContext(), R.drawable.orgpic);
            editSession.saveBitmapToFile(image, "Org", "org.png");
            changeType = 3;

            editSession.setReady(false);
        }


        // Each bar and its picker get the same model value; with suppressUpdates raised their
        // listeners return early.
        redSeekBar.setProgress(editSession.getModel().getRedColorFilterValue());
        redPicker.setValue(editSession.getModel().getRedColorFilterValue());

        greenSeekBar.setProgress(editSession.getModel().getGreenColorFilterValue());
        greenPicker.setValue(editSession.getModel().getGreenColorFilterValue());

        blueSeekBar.setProgress(editSession.getModel().getBlueColorFilterValue());
        bluePicker.setValue(editSession.getModel().getBlueColorFilterValue());

        frameText.setText("" + editSession.getModel().getFrameValue());
        // Scale type 0 shows the keep-ratio label and any other value shows stretch, matching the
        // item order in initScaleMenu.
        if (editSession.getModel().getScaleType() == 0)//拉伸类型
        {
            scaleText.setText(getString(R.string.scale_keep_ratio));
        } else {
            scaleText.setText(getString(R.string.scale_stretch));
        }

        // Listeners go live again only after every view shows the model's values.
        suppressUpdates = false;
    }


    /**
     * itemIndex 0 is keep ratio and 1 is stretch, as added in initScaleMenu; the label is updated
     * only when the type really changes.
     */
    private MenuPopup.OnMenuItemClickListener scaleListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int itemIndex) {
            if (suppressUpdates) return;
            if (editSession.getModel().getScaleType() != itemIndex) {
                //拉伸类型
                editSession.getModel().setScaleType((byte) itemIndex);
                scaleText.setText(item.text);
                changeType = 3;
            }
        }
    };

    /**
     * Step events from the red picker move the bar to the same value and store it in the model if
     * it differs.
     */
    private StepListener redValueListener = new StepListener() {
        @Override
        public void onStep(int step, StepDirection direction) {
            if (suppressUpdates) return;
            redSeekBar.setProgress(step);

            if (step != editSession.getModel().getRedColorFilterValue()) {
                editSession.getModel().setRedColorFilterValue(step);
                changeType = 3;
            }
        }
    };

    private StepListener greenValueListener = new StepListener() {
        @Override
        public void onStep(int step, StepDirection direction) {
            if (suppressUpdates) return;
            greenSeekBar.setProgress(step);
            if (step != editSession.getModel().getGreenColorFilterValue()) {
                editSession.getModel().setGreenColorFilterValue(step);
                changeType = 3;
            }
        }
    };

    private StepListener blueValueListener = new StepListener() {
        @Override
        public void onStep(int step, StepDirection direction) {
            if (suppressUpdates) return;
            blueSeekBar.setProgress(step);
            if (step != editSession.getModel().getBlueColorFilterValue()) {
                editSession.getModel().setBlueColorFilterValue(step);
                changeType = 3;
            }
        }
    };

    /**
     * Called by the extractors during conversion; wraps the value in a what == 0 message so the
     * dialog is updated on progressHandler's thread instead of the caller's.
     */
    @Override
    public void onValueSelected(int newVal) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = newVal;
        progressHandler.sendMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built once and reused. Views must be found before initHooks creates the
        // menus and registerAllListeners connects everything.
        if (this.rootView == null) {
            app = (FkShowApp) activity.getApplication();
            this.rootView = inflater.inflate(R.layout.fragment_media_edit, container, false);
            this.bindAllViews();
            this.initHooks();
            this.registerAllListeners();
        } else {
            // A reused view may still be attached to an earlier container; Android forbids adding
            // a view that has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }

        // Set before refreshAll, which does nothing while suppressListeners is false.
        suppressListeners = true;
        this.refreshAll();
        return this.rootView;
    }

    @Override
    protected void bindAllViews() {
        super.bindAllViews();

        this.animationText = (TextView) this.rootView.findViewById(R.id.text_animation);

        this.rotateButton = (LinearLayout) this.rootView.findViewById(R.id.media_rotate_button);
        this.flipButton = (LinearLayout) this.rootView.findViewById(R.id.media_flip_button);


        this.redSeekBar = (SeekBar) this.rootView.findViewById(R.id.red_seek_bar);
        this.redPicker = (NumberPicker) this.rootView.findViewById(R.id.red_picker);

        this.greenSeekBar = (SeekBar) this.rootView.findViewById(R.id.green_seek_bar);
        this.greenPicker = (NumberPicker) this.rootView.findViewById(R.id.green_picker);

        this.blueSeekBar = (SeekBar) this.rootView.findViewById(R.id.blue_seek_bar);
        this.bluePicker = (NumberPicker) this.rootView.findViewById(R.id.blue_picker);


        this.frameButton = (RelativeLayout) this.rootView.findViewById(R.id.media_frame_button);
        this.frameText = (TextView) this.rootView.findViewById(R.id.media_frame_text);

        this.scaleButton = (LinearLayout) this.rootView.findViewById(R.id.media_scale_button);
        this.scaleText = (TextView) this.rootView.findViewById(R.id.scale_text);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.media_rotate_button:
                rotateMenu.showBelow(rotateButton);
                break;
            case R.id.media_flip_button:
                flipMenu.showBelow(flipButton);
                break;
            case R.id.text_animation:
                Intent intent = new Intent(getContext(), AnimationUploadActivity.class);
                // Started through the hosting activity, so the result with request code 6 is
                // delivered to that activity rather than to this fragment.
                activity.startActivityForResult(intent, 6);
                break;
            case R.id.media_frame_button:
                // The frame picker is anchored below programView rather than below the button that
                // opened it.
                frameMenu.showBelow(this.programView);
                break;
            case R.id.media_scale_button:
                scaleMenu.showBelow(scaleText);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the four popups that onClick shows, and hides the tab layout for this page.
     */
    @Override
    protected void initHooks() {
        super.initHooks();
        this.hideTabLayout();
        this.initRotateMenu();
        this.initFlipMenu();
        this.initScaleMenu();
        this.initFrameMenu();
    }

    /**
     * Needs mediaUri set and refreshAll to have assigned editSession. A new task is created on
     * each call, since an AsyncTask can only be executed once.
     */
    public void startConversion() {
        mediaTask = new MediaProcessTask();
        mediaTask.execute();
    }
}
