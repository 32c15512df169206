package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the user pick a picture and hands it back as the crop result: the picture written as a PNG
 * into the cache, its Uri as the result's data, with the caller's "type" extra echoed. Nothing
 * picked gives RESULT_CANCELED.
 */
public class PictureUploadActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri cropped = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null)
            cropped = crop(data.getData());

        if (cropped == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.setData(cropped);
            result.putExtra("type", getIntent().getIntExtra("type", 0));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private Uri crop(Uri source) {
        try {
            Bitmap bitmap = BitmapUtils.decodeUri(this, source);
            if (bitmap == null)
                return null;
            File file = new File(getCacheDir(), "crop.png");
            FileOutputStream out = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return written ? Uri.fromFile(file) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
