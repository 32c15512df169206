/*
 * Lets the user pick one of fourteen languages and returns the choice to the caller. The incoming
 * language arrives as display text under "Language" in the Intent's "map" extra, and the row whose
 * text matches gets a check mark. A tap on a row returns that row's index as an int "Language"
 * extra with RESULT_OK and finishes. Back finishes without calling setResult, so the caller gets
 * Android's default cancelled result. The order of languageViews, the indices passed to
 * highlightItem and the result values in onClick must all stay aligned.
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
import com.fk189.fkshow.R;
import compat.ResourceUtils;
import app.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ToolboxLanguageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Loaded in showCurrentLanguage, which must run before any highlighting, because both
     * highlight methods attach this drawable.
     */
    private Drawable checkDrawable;

    private TextView titleView;

    private TextView backView;
    private ImageView backIcon;

    /**
     * The order of the adds in initViews defines each language's index. Inserting or reordering a
     * row shifts the value returned in onClick unless that switch is changed to match.
     */
    private List languageViews = new ArrayList();

    private void initViews()
    {
        titleView = (TextView) findViewById(R.id.TitleView);
        backView = (TextView) findViewById(R.id.BackView);
        backIcon = (ImageView) findViewById(R.id.BackIcon);

        languageViews.add((TextView)findViewById(R.id.ChineseSimplifiedText));
        languageViews.add((TextView)findViewById(R.id.EnglishText));
        languageViews.add((TextView)findViewById(R.id.ChineseTraditionalText));
        languageViews.add((TextView)findViewById(R.id.JapaneseText));
        languageViews.add((TextView)findViewById(R.id.FrenchText));
        languageViews.add((TextView)findViewById(R.id.ItalianText));
        languageViews.add((TextView)findViewById(R.id.GermanText));
        languageViews.add((TextView)findViewById(R.id.SpanishText));
        languageViews.add((TextView)findViewById(R.id.PortugalText));
        languageViews.add((TextView)findViewById(R.id.ArabText));
        languageViews.add((TextView)findViewById(R.id.RussiaText));
        languageViews.add((TextView)findViewById(R.id.PolandText));
        languageViews.add((TextView)findViewById(R.id.GreeceText));
        languageViews.add((TextView)findViewById(R.id.TurkishText));
    }


    private void showCurrentLanguage() {
        titleView.setText(getString(R.string.button_language));

        backView.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);

        checkDrawable = ResourceUtils.getDrawable(this, R.drawable.select);
        // setCompoundDrawables uses the drawable's own bounds rather than its intrinsic size, so
        // without these bounds the check mark would have zero size.
        checkDrawable.setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());

        Intent intent = getIntent();
        @SuppressWarnings("unchecked")
        Map map = (Map) intent.getSerializableExtra("map");

        // The incoming language is text compared with row labels, while the outgoing result is a
        // numeric index.
        String language = map.get("Language").toString();
        backView.setText(map.get("BackTitle").toString());

        highlightLanguage(language);
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        // Every language row shares this activity as its listener and is told apart by view id in
        // onClick.
        for (int i = 0; i < languageViews.size(); i++) {
            TextView item = (TextView)languageViews.get(i);
            item.setOnClickListener(this);
        }
    }

    /**
     * Puts the check mark on the row at the given position and clears every other row. An index
     * outside 0 to 13 clears them all.
     */
    private void highlightItem(int index) {
        for (int i = 0; i < languageViews.size(); i++) {
            TextView item = (TextView)languageViews.get(i);
            if (i == index) {
                item.setCompoundDrawables(null, null, checkDrawable, null);
            } else {
                item.setCompoundDrawables(null, null, null, null);
            }
        }
    }


    /**
     * String.equals matches only when getText returns a String with the same characters. If no
     * label matches, no row is checked.
     */
    private void highlightLanguage(String language)
    {
        for (int i = 0; i < languageViews.size(); i++) {
            TextView item = (TextView)languageViews.get(i);
            if (language.equals(item.getText())) {
                item.setCompoundDrawables(null, null, checkDrawable, null);
            } else {
                item.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbox_language);
        initViews();
        showCurrentLanguage();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.BackIcon:
            case R.id.BackView:
                ActivityUtils.finishWithAnim(this);
                break;
            // Each case marks its row, returns the row's position in languageViews (0 for the
            // first through 13 for the last) and finishes.
            case R.id.ChineseSimplifiedText:
                highlightItem(0);
                intent = new Intent();
                intent.putExtra("Language", 0);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.EnglishText:
                highlightItem(1);
                intent = new Intent();
                intent.putExtra("Language", 1);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.ChineseTraditionalText:
                highlightItem(2);
                intent = new Intent();
                intent.putExtra("Language", 2);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.JapaneseText:
                highlightItem(3);
                intent = new Intent();
                intent.putExtra("Language", 3);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.FrenchText:
                highlightItem(4);
                intent = new Intent();
                intent.putExtra("Language", 4);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.ItalianText:
                highlightItem(5);
                intent = new Intent();
                intent.putExtra("Language", 5);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.GermanText:
                highlightItem(6);
                intent = new Intent();
                intent.putExtra("Language", 6);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.SpanishText:
                highlightItem(7);
                intent = new Intent();
                intent.putExtra("Language", 7);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.PortugalText:
                highlightItem(8);
                intent = new Intent();
                intent.putExtra("Language", 8);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.ArabText:
                highlightItem(9);
                intent = new Intent();
                intent.putExtra("Language", 9);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.RussiaText:
                highlightItem(10);
                intent = new Intent();
                intent.putExtra("Language", 10);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.PolandText:
                highlightItem(11);
                intent = new Intent();
                intent.putExtra("Language", 11);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.GreeceText:
                highlightItem(12);
                intent = new Intent();
                intent.putExtra("Language", 12);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
            case R.id.TurkishText:
                highlightItem(13);
                intent = new Intent();
                intent.putExtra("Language", 13);
                setResult(Activity.RESULT_OK, intent);
                ActivityUtils.finishWithAnim(this);
                break;
        }
    }
}
