/*
 * Displays one text page whose title and body come from the caller. The "map" extra is read as a
 * Map, and the values under "title" and "count" are shown through toString. The back text and icon
 * close the page.
 */
package com.fk189.fkshow.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import java.util.Map;

/**
 * Shows the user rules or the privacy policy: the caller's "map" extra holds the "title" and the
 * text under "count".
 */
public class PrivacyAndRuleActivity extends BaseActivity implements View.OnClickListener {
    private TextView backTextView;
    private ImageView backIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_and_rule);

        // The caller must put a serializable map holding both keys in the "map" extra. The cast is
        // unchecked, and toString is called on each value.
        Map<String, Object> extras = (Map<String, Object>) getIntent().getSerializableExtra("map");
        ((TextView) findViewById(R.id.textViewTitle)).setText(extras.get("title").toString());
        ((TextView) findViewById(R.id.textViewContent)).setText(extras.get("count").toString());

        backTextView = (TextView) findViewById(R.id.textViewBack);
        backIcon = (ImageView) findViewById(R.id.imageViewIcon);
        backTextView.setText(getString(R.string.back));
        backTextView.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);
        backTextView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.finishWithAnim(this);
    }
}
