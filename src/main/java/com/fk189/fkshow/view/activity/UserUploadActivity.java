package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user pick one picture for a cool background. The result carries the picture's Uri as
 * its data and "returnType" 1, or "returnType" 0 when nothing was picked.
 */
public class UserUploadActivity extends Activity {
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
        Intent result = new Intent();
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            result.setData(data.getData());
            result.putExtra("returnType", Integer.valueOf(1));
        } else {
            result.putExtra("returnType", Integer.valueOf(0));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
