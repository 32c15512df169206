/*
 * Shows a three-choice picker for the row order, marks the option passed in by the caller with a
 * checkmark, and returns the option the user taps. onCreate first looks up the views, then wires
 * them to this class's onClick, then reads the starting value. findUI must run first because the
 * other two steps dereference the fields it fills. initData and onClick share the drawable field
 * and the same rule that exactly one row carries it. Tapping an option returns RESULT_OK with a
 * code and a display name, while the two header buttons close without calling setResult.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import compat.ResourceUtils;
import com.fk189.fkshow.R;

import java.util.Map;

/**
 * 视图控制器，设置行顺序
 * [上-->下，下-->上，奇偶]
 */
public class SettingsParameterRowSequenceActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivLeft;
    private TextView tvRowUpDown;
    private TextView tvRowDownUp;
    private TextView tvRowOddEven;
    /**
     * Row order code from the caller. Per the class comment, 0 is top to bottom, 1 is bottom to
     * top and 2 is odd and even, matching the codes onClick returns.
     */
    private byte nRowSeq = 0;
    /**
     * Checkmark image shared by initData and onClick. Its bounds are set in initData, which runs
     * inside onCreate before any click can arrive.
     */
    private Drawable drawable;


    /**
     * 涉及属性：RowSequence
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_list);

        this.findUI();

        this.registerListenerForUI();

        this.initData();
    }

    private void findUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvRight = (TextView) findViewById(R.id.tv_right);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvRowUpDown = (TextView) findViewById(R.id.tv_up_down);
        tvRowDownUp = (TextView) findViewById(R.id.tv_down_up);
        tvRowOddEven = (TextView) findViewById(R.id.tv_odd_even);
    }

    /**
     * 显示数值
     */
    private void initData() {
        tvTitle.setText(R.string.settings_row_sequence);

        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(getResources().getString(R.string.Options));
        ivLeft.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // The caller must put a Serializable Map under "map" that holds a Byte under
        // "RowSequence"; the cast and the auto-unboxing on the next line assume that type and a
        // present value.
        Map map = (Map) intent.getSerializableExtra("map");

        nRowSeq = (Byte) map.get("RowSequence");

        drawable = ResourceUtils.getDrawable(this, R.drawable.setting_checkmark);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//必须设置图片大小，否则不显示

        // Exactly one row gets the checkmark on its right and the other two are cleared. For
        // example, a code of 1 marks the bottom-to-top row. Any value other than 0, 1 or 2 falls
        // into the else branch and marks top to bottom, the same as 0.
        if (nRowSeq == 0) {
            tvRowUpDown.setCompoundDrawables(null, null, drawable, null);
            tvRowDownUp.setCompoundDrawables(null, null, null, null);
            tvRowOddEven.setCompoundDrawables(null, null, null, null);
        } else if (nRowSeq == 1) {
            tvRowDownUp.setCompoundDrawables(null, null, drawable, null);
            tvRowUpDown.setCompoundDrawables(null, null, null, null);
            tvRowOddEven.setCompoundDrawables(null, null, null, null);
        } else if (nRowSeq == 2) {
            tvRowOddEven.setCompoundDrawables(null, null, drawable, null);
            tvRowUpDown.setCompoundDrawables(null, null, null, null);
            tvRowDownUp.setCompoundDrawables(null, null, null, null);
        } else {
            tvRowUpDown.setCompoundDrawables(null, null, drawable, null);
            tvRowDownUp.setCompoundDrawables(null, null, null, null);
            tvRowOddEven.setCompoundDrawables(null, null, null, null);
        }
    }

    private void registerListenerForUI() {
        tvRight.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        tvRowUpDown.setOnClickListener(this);
        tvRowDownUp.setOnClickListener(this);
        tvRowOddEven.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        // Each option moves the checkmark, puts its code as a byte under "RowSequence" and its
        // localized label under "RowSequenceName", and sets RESULT_OK. The result has to be set
        // before the activity finishes, or the caller does not receive it.
        switch (v.getId()) {
            case R.id.tv_up_down:
                tvRowUpDown.setCompoundDrawables(null, null, drawable, null);
                tvRowDownUp.setCompoundDrawables(null, null, null, null);
                tvRowOddEven.setCompoundDrawables(null, null, null, null);

                intent.putExtra("RowSequence", (byte) 0);
                intent.putExtra("RowSequenceName", getResources()
                        .getString(R.string.strings_settings_row_sequence_upToDown));
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;

            case R.id.tv_down_up:
                tvRowDownUp.setCompoundDrawables(null, null, drawable, null);
                tvRowUpDown.setCompoundDrawables(null, null, null, null);
                tvRowOddEven.setCompoundDrawables(null, null, null, null);

                intent.putExtra("RowSequence", (byte) 1);
                intent.putExtra("RowSequenceName", getResources()
                        .getString(R.string.strings_settings_row_sequence_bottomToUp));
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;

            case R.id.tv_odd_even:
                tvRowOddEven.setCompoundDrawables(null, null, drawable, null);
                tvRowUpDown.setCompoundDrawables(null, null, null, null);
                tvRowDownUp.setCompoundDrawables(null, null, null, null);

                intent.putExtra("RowSequence", (byte) 2);
                intent.putExtra("RowSequenceName", getResources()
                        .getString(R.string.strings_settings_row_sequence_singleDual));
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;

            // Back and Options only close the screen. With no setResult call, the caller gets
            // RESULT_CANCELED and no extras.
            case R.id.iv_left:
            case R.id.tv_right:
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }
}
