/*
 * Shows a font list screen whose back label comes from "BackTitle" in the Intent's "map" extra.
 * The list rows come entirely from FontListAdapter, which is given only this activity. Tapping the
 * back text or icon finishes with the shared animation.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.FontListAdapter;
import app.albeno.BaseActivity;
import com.fk189.fkshow.R;
import app.util.ActivityUtils;

import java.util.Map;

public class ToolboxFontActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;

    private TextView backView;
    private ImageView backIcon;
    private ListView fontListView;
    private FontListAdapter fontAdapter;

    private void initViews()
    {
        titleView = (TextView) findViewById(R.id.TitleView);
        backView = (TextView) findViewById(R.id.BackView);
        backIcon = (ImageView) findViewById(R.id.BackIcon);

        fontListView = (ListView)findViewById(R.id.FontListView);
    }

    private void showTitle()
    {
        titleView.setText(getString(R.string.font_title));

        backView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        @SuppressWarnings("unchecked")
        Map map = (Map)intent.getSerializableExtra("map");

        // toString on a missing "BackTitle" key, or reading a map that was never sent, throws
        // NullPointerException.
        backView.setText(map.get("BackTitle").toString());
        backIcon.setVisibility(View.VISIBLE);
    }

    private void setupAdapter()
    {
        // No data is passed in, so whatever the adapter holds decides the rows.
        fontAdapter = new FontListAdapter(this);
        fontListView.setAdapter(fontAdapter);
    }

    private void bindListeners()
    {	backView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbox_font);
        initViews();
        showTitle();
        setupAdapter();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BackIcon:
            case R.id.BackView:
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }
}
