/*
 * Screen that lets the user supply a video or image and returns a Uri or result Intent to the
 * activity that started it. Five text buttons route through onClick to one of five actions:
 * recording a video, picking an image or video from the media store, opening a SourceDialog, or
 * going back. Camera and picker results arrive in onActivityResult, which forwards the returned
 * Intent unchanged as this activity's result. The dialog path instead builds a result Intent from
 * the dialog's Uri string. onCreate must call initViews before bindListeners, because the
 * listeners are attached to the views those lookups fill.
 */
package com.fk189.fkshow.view.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import com.fk189.fkshow.R;
import dialog.SourceDialog;

import java.io.File;

public class AnimationUploadActivity extends BaseActivity implements View.OnClickListener {

    private TextView captureVideoButton;
    private TextView pickImageButton;
    private TextView pickVideoButton;
    private TextView sourceButton;
    private TextView backButton;

    // 选择器对话框
    private SourceDialog sourceDialog = null;
    // 选择器对话框-回调函数
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Uri fileUri = Uri.parse(sourceDialog.getUri());

            Intent intent = new Intent();
            intent.setData(fileUri);
            setResult(RESULT_OK, intent);
            sourceDialog.dismiss();
            sourceDialog = null;
            ActivityUtils.finishWithSlideAnim(AnimationUploadActivity.this);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        // A cancelled or failed request sets no result and leaves this screen open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Both request codes are handled the same way: code 0 comes from captureVideo, and
            // code 1 from pickImage and pickVideo.
            case 1:
            case 0:{
                // A RESULT_OK with no Intent is dropped, and the screen stays open.
                if(Data==null){
                    return;
                }
                // The caller receives the camera's or picker's Intent unchanged, so it reads the
                // chosen item from that Intent's data.
                setResult(RESULT_OK,Data);
                finish();
            }
        }
    }

    /**
     * 拍摄视频
     */
    public void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The target is a fixed file at the external storage root. It is deleted first so that a
        // previous recording there does not remain.
        File targetPicFile = new File(Environment.getExternalStorageDirectory(), "temp.3gp");
        if(targetPicFile.exists()){
            targetPicFile.delete();
        }
        if (Build.VERSION.SDK_INT < 24) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(targetPicFile));
            // A quality extra of 1 asks the camera for high quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 0);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, targetPicFile.getAbsolutePath());
            Uri uri = this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 0);
        }
    }

    public void showSourceDialog() {
        // Returns early while a dialog is already showing, so repeated taps do not stack dialogs.
        if (sourceDialog != null) {
            return;
        }
        sourceDialog = new SourceDialog(this);
        sourceDialog.show();
        sourceDialog.setPositiveListener(dialogClickListener);
        sourceDialog.setDismissCallback(new SourceDialog.DismissCallback() {
            @Override
            public void onDismiss() {
                sourceDialog.dismiss();
                sourceDialog = null;
            }
        });
    }

    /**
     * 从图库选择视频
     */
    public void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        // Shares request code 1 with pickImage, because onActivityResult treats both picks the
        // same.
        startActivityForResult(intent,1);
    }

    private void initViews() {
        captureVideoButton = (TextView) findViewById(R.id.animationuploadTextView1);
        pickImageButton = (TextView) findViewById(R.id.animationuploadTextView2);
        pickVideoButton = (TextView) findViewById(R.id.animationuploadTextView3);
        sourceButton = (TextView) findViewById(R.id.animationuploadTextView4);
        backButton = (TextView) findViewById(R.id.animationuploadTextView5);
    }

    private void bindListeners() {
        captureVideoButton.setOnClickListener(this);
        pickImageButton.setOnClickListener(this);
        pickVideoButton.setOnClickListener(this);
        sourceButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    public void goBack() {
        ActivityUtils.finishWithSlideAnim(this);
    }

    @Override
    public void onClick(View v) {
        // Each of the five button ids maps to one action; any other id is ignored.
        int id = v.getId();

        switch (id) {
            case R.id.animationuploadTextView1:
                captureVideo();
                break;
            case R.id.animationuploadTextView2:
                pickImage();
                break;
            case R.id.animationuploadTextView3:
                pickVideo();
                break;
            case R.id.animationuploadTextView4:
                showSourceDialog();
                break;
            case R.id.animationuploadTextView5:
                goBack();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animationupload);

        initViews();
        bindListeners();
        // From API 23, write access to external storage must be granted at runtime, and
        // captureVideo writes a file there. Request code 2 tags this permission request.
        if(Build.VERSION.SDK_INT>22){
            String[] str=new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(str,2);
        }
    }
}
