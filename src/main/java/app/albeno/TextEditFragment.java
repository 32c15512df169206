/*
 * Edits a cool-text partition (partition type 5). It binds a layout of text, font, color, stroke,
 * interval and scale controls, and initState copies the selected partition's settings into them.
 * Each user change is written back to the object returned by editingItem.getX(), followed by a
 * call to editingItem.setStartCol with a flag value. initState runs with suppressEvents set, so
 * the listeners ignore the view updates it makes. Colors go through showColorPicker, then
 * onColorChanged, then one apply method per slot. Request code 10 launches the cool-content grid,
 * and its result becomes a comma-separated string whose first entry picks the background GIF.
 */
package app.albeno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.activity.CoolTextGridActivity;

import listener.ColorPickListener;
import app.core.ProgramSettings;
import app.display.CoolPartitionView;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.util.BitmapUtils;
import app.util.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TextEditFragment extends BaseEditFragment implements ColorPickListener {

    /**
     * Text typed here reaches the model only through textWatcher's afterTextChanged.
     */
    private EditText textInput;
    private ImageView expandButton;
    private RelativeLayout editorContainer;

    private ImageView fontTypeButton;
    private TextView mirrorButton, fontNameView, fontSizeView, fontColorView, partitionColorView, fontIntervalView, fontScaleView, strokeColorView;
    private ImageView boldButton, italicButton, underlineButton;
    private LinearLayout imageColorPanel, gradientColorPanel;
    private LinearLayout fontTypeLayout, fontNameLayout, fontSizeLayout, fontColorLayout, partitionColorLayout, fontIntervalLayout, fontScaleLayout, strokeLayout;
    private ImageView horizontalButton;

    /**
     * Assigned in initState from the controller's selection, so every handler and listener below
     * relies on initState having run at least once.
     */
    private CoolPartitionView editingItem;
    /**
     * Filled by initFontNamePopup in the same order the popup rows are added, which lets
     * fontNameListener use the row position directly as an index here.
     */
    private List<FontModel> fontModels;

    /**
     * Coordinates are relative to textInput; the global layout listener adds the container's
     * screen top to the y value before testing it.
     */
    private Point touchPoint = new Point(); // record touch point for scrolling while the keyboard is shown
    /**
     * Read from the container's layout params in showDefaultViews, before any expand click can
     * replace them, and used to restore the normal height.
     */
    private int editorDefaultHeight; //default height for content editor
    /**
     * True while the editor uses editorDefaultHeight and false after an expand click sets
     * MATCH_PARENT; the global layout listener re-applies whichever height this selects.
     */
    private boolean editorExpanded = true;
    /**
     * Written only by the global layout listener; the expand button does nothing while this is
     * false.
     */
    private boolean keyboardClosed = true;
    /**
     * Records whether the interval was last loaded or chosen as -1 (auto), so cycling the font
     * type restores auto only when the 0 came from an auto setting.
     */
    private boolean intervalIsDefault = true;

    /**
     * fontNamePopup, fontSizePopup and scaleYPopup are built once in showDefaultViews;
     * intervalPopup is rebuilt by refreshIntervalPopup because its rows depend on fontTypeIndex.
     */
    private MenuPopup fontNamePopup = null;
    private MenuPopup fontSizePopup = null;
    private MenuPopup intervalPopup = null;
    private MenuPopup scaleYPopup = null;

    /**
     * Mirrors the stored getFontT() value (0 to 3); types 0 and 2 give the interval popup an extra
     * leading auto row, which shifts every row's value by one.
     */
    private int fontTypeIndex = 0;
    /**
     * Set in onCreateView before bindViews; supplies the downloaded font list and typefaces.
     */
    private FkShowApp app = null;

    /**
     * Turns the stroke off in the model and shows the none label on a black swatch, matching what
     * initState displays for an unstroked item.
     */
    @Override
    protected void reloadModelData()
    {
        this.editingItem.getX().setStrokeFlag(false);
        this.strokeColorView.setBackgroundColor(Color.BLACK);
        this.strokeColorView.setText(R.string.page_single_text_none);
    }

    @Override
    protected void showExtra()
    {
        setExtraVisible(false);
    }

    /**
     * Sends the current cool content string under the key "select" inside a HashMap extra named
     * "map"; request code 10 is the one onActivityResult checks.
     */
    @Override
    protected void onInEffectClick()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("select", this.editingItem.getX().getCoolContent());

        Intent intent = new Intent();
        intent.setClass(getActivity(), CoolTextGridActivity.class);
        intent.putExtra("map", map);

        startActivityForResult(intent, 10);
    }

    /**
     * Must run after rootView is inflated and before showDefaultViews and setupListeners, because
     * both dereference these fields.
     */
    @Override
    protected void bindViews()
    {
        super.bindViews();

        this.textInput = rootView.findViewById(R.id.text_edit_content);
        this.expandButton=rootView.findViewById(R.id.text_edit_expand);
        this.editorContainer=rootView.findViewById(R.id.text_edit_content_wrapper);

        this.fontTypeButton = rootView.findViewById(R.id.text_edit_font_type_picker);
        this.mirrorButton = rootView.findViewById(R.id.text_edit_font_mirror);
        this.boldButton = rootView.findViewById(R.id.text_edit_bold);
        this.italicButton = rootView.findViewById(R.id.text_edit_italic);
        this.underlineButton = rootView.findViewById(R.id.text_edit_underline);
        this.fontIntervalView = rootView.findViewById(R.id.text_edit_char_interval);
        this.fontIntervalLayout = rootView.findViewById(R.id.text_edit_char_interval_wrapper);
        this.fontScaleView = rootView.findViewById(R.id.text_edit_font_scaley);
        this.fontScaleLayout = rootView.findViewById(R.id.text_edit_font_scaley_wrapper);
        this.fontNameView = rootView.findViewById(R.id.text_edit_font_name);
        this.fontNameLayout = rootView.findViewById(R.id.text_edit_font_name_wrapper);
        this.fontSizeView = rootView.findViewById(R.id.text_edit_font_size);
        this.fontSizeLayout = rootView.findViewById(R.id.text_edit_font_size_wrapper);
        this.fontColorView = rootView.findViewById(R.id.text_edit_font_color_picker);
        this.imageColorPanel = rootView.findViewById(R.id.text_edit_image_color_panel);
        this.gradientColorPanel = rootView.findViewById(R.id.text_edit_gradient_color_panel);
        this.fontColorLayout=rootView.findViewById(R.id.text_edit_font_color_wrapper);
        this.partitionColorView=rootView.findViewById(R.id.text_edit_partition_color_picker);
        this.partitionColorLayout=rootView.findViewById(R.id.text_edit_partition_color_wrapper);
        this.fontTypeLayout = rootView.findViewById(R.id.text_edit_font_type_wrapper);

        this.strokeColorView = rootView.findViewById(R.id.text_edit_stroke_picker);
        this.strokeLayout = rootView.findViewById(R.id.text_edit_stroke_wrapper);

        this.horizontalButton = rootView.findViewById(R.id.text_edit_horizontal_text);
    }

    /**
     * Needs app to be set. An empty downloaded-font list yields a popup with no rows.
     */
    private void initFontNamePopup()
    {
        this.fontNamePopup = new MenuPopup(activity);
        this.fontNamePopup.setListener(fontNameListener);

        this.fontModels = app.getDownloadedFonts();
        for (FontModel model : this.fontModels) {
            this.fontNamePopup.addItem(new ListItem(activity, model.getFontName()));
        }
    }

    /**
     * Rows run from 5 to 300 inclusive (296 rows); the listener parses the label, so row 0 stores
     * 5, not 0.
     */
    private void initFontSizePopup()
    {
        this.fontSizePopup = new MenuPopup(activity);
        this.fontSizePopup.setListener(fontSizeListener);

        for (int i = 5; i <= 300; i++) {
            this.fontSizePopup.addItem(new ListItem(activity, i + ""));
        }
    }

    /**
     * Dismisses and discards any existing popup before building a new one. Types 0 and 2 get 101
     * rows (auto, then 0 to 99); types 1 and 3 get 100 rows (0 to 99).
     */
    private void refreshIntervalPopup()
    {
        if(this.intervalPopup != null) {
            this.intervalPopup.clearItems();
            this.intervalPopup.dismiss();
        }

        this.intervalPopup = new MenuPopup(activity);
        this.intervalPopup.setListener(intervalListener);

        if(this.fontTypeIndex == 0 || this.fontTypeIndex == 2) {
            this.intervalPopup.addItem(new ListItem(activity, getString(R.string.page_single_text_auto)));
        }
        for (int i = 0; i < 100; i++) {
            this.intervalPopup.addItem(new ListItem(activity, i + ""));
        }
    }

    /**
     * Builds 201 rows, labelled 0 to 200, so a row's position equals its value and scaleYListener
     * can store the position directly.
     */
    private void initScaleYPopup()
    {
        if(this.scaleYPopup != null) {
            this.scaleYPopup.clearItems();
            this.scaleYPopup.dismiss();
        }

        this.scaleYPopup = new MenuPopup(activity);
        this.scaleYPopup.setListener(scaleYListener);

        for (int i = 0; i <= 200; i++) {
            this.scaleYPopup.addItem(new ListItem(activity, i + ""));
        }
    }

    /**
     * Handles the font color slot. The picker's value 2 is remapped by partition color type: type
     * 2 becomes 3 and type 4 becomes 7; other types keep 2.
     */
    private void applyFontColor(int color)
    {
        if(suppressEvents) {
            return;
        }

        int oldColor;
        int modifyFlag;

        if(color == 2) {
            switch (this.controller.getSelected().getPartitionModel().getColorType()) {
                case 2:
                    color = 3;
                    break;
                case 4:
                    color = 7;
                    break;
                default:
                    break;
            }
        }

        // modifyFlag collects bits for setStartCol: 32 when the color differs from the old one
        // (the color effect is then cleared), and 3 when a color is stored.
        oldColor = this.editingItem.getX().getFontColorRGB();
        modifyFlag = 0;

        if(color != oldColor) {
            this.editingItem.getX().setColorEffectContent("");
            this.editingItem.getX().setColorEffectNumber(0);
            resetColorEffect();

            modifyFlag |= 32;
        }

        // Values 3 and 7 are always written, even when unchanged; for example, picking 3 again
        // when 3 is stored gives a flag of 3, and any other repeated color gives 0.
        if(color == 3 || color == 7) {
            this.editingItem.getX().setFontColorRGB(color);
            modifyFlag |= 3;
        }
        else if(color != this.editingItem.getX().getFontColorRGB()) {
            this.editingItem.getX().setFontColorRGB(color);
            modifyFlag |= 3;
        }

        // Called even when modifyFlag is 0, so an unchanged plain color still passes 0 to
        // setStartCol.
        this.editingItem.setStartCol(modifyFlag);

        updateFontColorPanels();
    }

    /**
     * Updates the swatch before the equality check, so it matches the chosen color even when the
     * model is left untouched.
     */
    private void applyPartitionColor(int color)
    {
        if(suppressEvents) {
            return;
        }

        this.partitionColorView.setBackgroundColor(color);

        if(color == this.editingItem.getX().getPartitionColorRGB()) {
            return;
        }

        // A real change stores the color, clears the color effect content and number, resets the
        // effect controls, and sends flag 35.
        this.editingItem.getX().setPartitionColorRGB(color);

        this.editingItem.getX().setColorEffectContent("");
        this.editingItem.getX().setColorEffectNumber(0);
        resetColorEffect();

        this.editingItem.setStartCol(35);
    }

    /**
     * Value 2 from the picker means no stroke. The swatch is first reset to black with no text,
     * then either given the none label or filled with the color.
     */
    private void applyStrokeColor(int color)
    {
        if(suppressEvents) {
            return;
        }

        this.strokeColorView.setBackgroundColor(Color.BLACK);
        this.strokeColorView.setText("");

        // Turning the stroke off sends flag 3 and leaves the color effect alone, while turning it
        // on or changing its color clears the effect and sends 35.
        if(color == 2) {
            // none
            this.editingItem.getX().setStrokeFlag(false);
            this.strokeColorView.setText(R.string.page_single_text_none);

            this.editingItem.setStartCol(3);
        }
        else {
            this.strokeColorView.setBackgroundColor(color);

            if(!this.editingItem.getX().getStrokeFlag()) {
                this.editingItem.getX().setStrokeFlag(true);
                this.editingItem.getX().setStrokeColorRGB(color);

                this.editingItem.getX().setColorEffectContent("");
                this.editingItem.getX().setColorEffectNumber(0);
                resetColorEffect();

                this.editingItem.setStartCol(35);

            }
            else if(color != this.editingItem.getX().getStrokeColorRGB()) {
                this.editingItem.getX().setStrokeColorRGB(color);

                this.editingItem.getX().setColorEffectContent("");
                this.editingItem.getX().setColorEffectNumber(0);
                resetColorEffect();

                this.editingItem.setStartCol(35);
            }
        }
    }

    /**
     * Supplies the picker's starting color per slot: 2 partition, 3 font, 21 stroke. Other slots
     * keep the base class value.
     */
    @Override
    public int getColorForSlot(int slot)
    {
        int color = super.getColorForSlot(slot);

        switch (slot){
            case 2:
                color = this.editingItem.getX().getPartitionColorRGB();
                break;
            case 3:
                int fontColor = this.editingItem.getX().getFontColorRGB();
                // The font color values 2, 3 and 7 are not plain colors, so the picker is started
                // on red instead.
                if(fontColor == 3 || fontColor == 7 || fontColor == 2) {
                    fontColor = Color.RED;
                }
                color = fontColor;
                break;
            case 21:
                color = this.editingItem.getX().getStrokeColorRGB();
                break;
        }

        return color;
    }

    /**
     * Exactly one of the three font color views is visible: value 3 shows the image panel, 7 the
     * gradient panel, and any other value shows the swatch painted with that value.
     */
    private void updateFontColorPanels()
    {
        if(this.editingItem.getX().getFontColorRGB() == 3) {
            this.fontColorView.setVisibility(View.GONE);
            this.imageColorPanel.setVisibility(View.VISIBLE);
            this.gradientColorPanel.setVisibility(View.GONE);
        }
        else if(this.editingItem.getX().getFontColorRGB() == 7) {
            this.fontColorView.setVisibility(View.GONE);
            this.imageColorPanel.setVisibility(View.GONE);
            this.gradientColorPanel.setVisibility(View.VISIBLE);
        }
        else {
            this.fontColorView.setBackgroundColor(this.editingItem.getX().getFontColorRGB());

            this.fontColorView.setVisibility(View.VISIBLE);
            this.imageColorPanel.setVisibility(View.GONE);
            this.gradientColorPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the background from the first comma-separated entry of the cool content; for "12,5" it
     * loads cooltext/12.gif.
     */
    @Override
    protected void refreshAll()
    {
        super.refreshAll();

        String boardImage = "";
        String[] items = this.editingItem.getX().getCoolContent().split(",");
        // An empty string splits into one empty entry, so empty content, or a leading comma, falls
        // back to 1.gif.
        if (items.length > 0 && !items[0].isEmpty()) {
            boardImage = items[0];
        } else {
            boardImage = "1";
        }

        Bitmap bitmap = BitmapUtils.loadAssetBitmap(getContext().getAssets(), "cooltext", boardImage + ".gif");
        setBackgroundBitmap(bitmap);
    }

    private MenuPopup.OnMenuItemClickListener fontNameListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            fontNameView.setText(item.text);

            // The row position indexes fontModels, which matches because initFontNamePopup added
            // the rows in list order. Font ID, model and typeface are updated only when the ID
            // differs.
            FontModel model = fontModels.get(position);
            if (!model.getFontID().equals(editingItem.getX().getFontID())) {
                editingItem.getX().setFontID(model.getFontID());
                editingItem.setFont(model);
                editingItem.setTypeface(app.getTypeface(activity, model));

                editingItem.setStartCol(3);
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener scaleYListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if(suppressEvents) {
                return;
            }

            fontScaleView.setText(item.text);

            // The position is stored as the scale value; this holds because initScaleYPopup labels
            // its rows 0 to 200.
            if(position != editingItem.getX().getFontScaleY()) {
                editingItem.getX().setFontScaleY(position);
                editingItem.setStartCol(3);
            }

        }
    };

    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            fontSizeView.setText(item.text);

            // The value comes from the label text, so row 0 of the popup stores size 5.
            int value = Integer.parseInt(item.text.toString());
            if (value != editingItem.getX().getFontSize()) {
                editingItem.getX().setFontSize(value);
                editingItem.setStartCol(3);
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener intervalListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressEvents) {
                return;
            }
            fontIntervalView.setText(item.text);

            int value = 0;
            // With the auto row first (types 0 and 2), row 0 maps to -1, which the class treats as
            // auto interval, and row 5 is the label 4 and stores 4. Otherwise the row is the value.
            value = (fontTypeIndex == 0 || fontTypeIndex == 2) ? position - 1 : position;

            // intervalIsDefault changes only together with a real interval change, so picking the
            // current value leaves it untouched.
            if (value != editingItem.getX().getFontInterval()) {
                if(value == -1) {
                    intervalIsDefault = true;
                }
                else {
                    intervalIsDefault = false;
                }
                editingItem.getX().setFontInterval(value);
                editingItem.setStartCol(3);
            }
        }
    };

    //implement text change watcher
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (suppressEvents) {
                return;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (suppressEvents) {
                return;
            }
        }

        // Returns early while suppressed, before the fragment is attached, or before initState has
        // set editingItem.
        @Override
        public void afterTextChanged(Editable s) {
            if (suppressEvents) {
                return;
            }

            if(!isAdded()) {
                return;
            }
            if (editingItem == null) {
                return;
            }

            // Non-breaking spaces are turned into plain spaces before the comparison, so text that
            // differs only in those characters is not written again.
            String newText = s.toString();
            //replace non-breaking spaces with whitespace
            newText = newText.replace("\u00a0", " ");

            if (newText.equals(editingItem.getX().getText())) {
                return;
            }

            // Set while writing the model so that any handler here triggered during the update
            // returns early; it is cleared before setStartCol runs.
            suppressEvents = true;

            // Clearing the field stores the partition name as the text while the field itself
            // stays empty.
            if(newText.equals("")) {
                editingItem.getX().setText(editingItem.getX().getPartitionName());
            }
            else {
                editingItem.getX().setText(newText);
            }

            suppressEvents = false;

            editingItem.setStartCol(3);
        }
    };

    /**
     * The interval popup is not built here; initState builds it once fontTypeIndex is known.
     */
    @Override
    protected void showDefaultViews()
    {
        //show default values on view
        super.showDefaultViews();

        this.initDefaults();

        // Must be read before any expand click, because the expand toggle replaces these layout
        // params.
        this.editorDefaultHeight=this.editorContainer.getLayoutParams().height;
        //the font type selection is hidden for the arabic locale
        if (LocaleHelper.getInstance().getLocale().getLanguage().equals("ar")) {
            this.fontTypeButton.setVisibility(View.GONE);
            this.fontTypeLayout.setVisibility(View.GONE);
        }
        else
        {
            this.fontTypeButton.setVisibility(View.VISIBLE);
            this.fontTypeLayout.setVisibility(View.VISIBLE);
        }

        // initFontNamePopup reads app, so onCreateView must set app before calling this method.
        this.initFontNamePopup();
        this.initFontSizePopup();
        this.initScaleYPopup();
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        // Returns true only for an Enter key event, consuming it; actions without a key event
        // return false and keep their default handling.
        this.textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        this.textInput.addTextChangedListener(this.textWatcher);

        this.textInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the EditText still receives the touch for cursor placement and
                // focus.
                touchPoint.x=(int)event.getX();
                touchPoint.y=(int)event.getY();
                return false;
            }
        });
        // Runs on every layout pass but acts only while textInput has focus.
        this.editorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(!textInput.isFocused()) {
                    return;
                }
                Rect r = new Rect();
                editorContainer.getWindowVisibleDisplayFrame(r);
                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;
                // The keyboard is taken as open when the visible frame ends above the screen
                // height; for example, a bottom of 1100 on a 1920-pixel screen sets keyboardClosed
                // to false.
                if(r.bottom<screenHeight)
                {
                    //软键盘出现
                    keyboardClosed=false;
                }
                else
                {
                    keyboardClosed = true;
                }
                int[] location=new int[2];
                editorContainer.getLocationOnScreen(location);

                //if the touch point is outside the visible frame, scroll the editor
                if(!r.contains(touchPoint.x, touchPoint.y+location[1]))
                {
                    // Scrolls by the distance from the container's top to the bottom of the
                    // visible frame; for example, a top of 600 and a bottom of 1100 give a scrollY
                    // of 500.
                    int height=r.bottom-location[1];
                    textInput.setScrollY(height);
                }
                else
                {
                    // When the touch is visible, the height selected by editorExpanded is
                    // re-applied so that layout changes caused by the keyboard don't leave it
                    // altered.
                    if(editorExpanded && editorContainer.getLayoutParams().height!=editorDefaultHeight)
                    {
                        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editorDefaultHeight);
                        editorContainer.setLayoutParams(params);
                    }
                    if(!editorExpanded && editorContainer.getLayoutParams().height!=ViewGroup.LayoutParams.MATCH_PARENT)
                    {
                        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        editorContainer.setLayoutParams(params);
                    }
                }
            }
        });

        //register click events
        this.fontTypeButton.setOnClickListener(this);
        this.mirrorButton.setOnClickListener(this);
        this.boldButton.setOnClickListener(this);
        this.italicButton.setOnClickListener(this);
        this.underlineButton.setOnClickListener(this);
        this.fontNameLayout.setOnClickListener(this);
        this.fontSizeLayout.setOnClickListener(this);
        this.fontColorLayout.setOnClickListener(this);
        this.partitionColorLayout.setOnClickListener(this);
        this.expandButton.setOnClickListener(this);
        this.fontIntervalLayout.setOnClickListener(this);
        this.fontScaleLayout.setOnClickListener(this);
        this.strokeLayout.setOnClickListener(this);
        this.horizontalButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The base class handles its own ids first; ids not listed below are left to it.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.text_edit_font_type_picker:
                // Cycles the font type 0, 1, 2, 3 and back to 0, with arrows right, down, left and
                // up. Moving to type 1 or 3 turns an auto interval (-1) into 0.
                switch (this.editingItem.getX().getFontT()){
                    case 0:
                        this.editingItem.getX().setFontT((byte)1);
                        this.fontTypeButton.setImageResource(R.drawable.ic_arrow_down);
                        this.fontTypeIndex = 1;

                        if(this.editingItem.getX().getFontInterval() == -1) {
                            this.editingItem.getX().setFontInterval(0);
                            this.fontIntervalView.setText("0");
                        }

                        break;
                    case 1:
                        this.editingItem.getX().setFontT((byte)2);
                        this.fontTypeButton.setImageResource(R.drawable.ic_arrow_left);
                        this.fontTypeIndex = 2;

                        // Moving to type 2 or 0 turns 0 back into auto only when intervalIsDefault
                        // is set. The -1 to 0 step above leaves that flag set, so going from 0 to
                        // 1 to 2 restores auto.
                        if(this.editingItem.getX().getFontInterval() == 0 && this.intervalIsDefault) {
                            this.editingItem.getX().setFontInterval(-1);
                            this.fontIntervalView.setText(getString(R.string.page_single_text_auto));
                        }

                        break;
                    case 2:
                        this.editingItem.getX().setFontT((byte)3);
                        this.fontTypeButton.setImageResource(R.drawable.ic_arrow_up);
                        this.fontTypeIndex = 3;

                        if(this.editingItem.getX().getFontInterval() == -1) {
                            this.editingItem.getX().setFontInterval(0);
                            this.fontIntervalView.setText("0");
                        }

                        break;
                    case 3:
                        this.editingItem.getX().setFontT((byte)0);
                        this.fontTypeButton.setImageResource(R.drawable.ic_arrow_right);
                        this.fontTypeIndex = 0;

                        if(this.editingItem.getX().getFontInterval() == 0 && this.intervalIsDefault) {
                            this.editingItem.getX().setFontInterval(-1);
                            this.fontIntervalView.setText(getString(R.string.page_single_text_auto));
                        }

                        break;
                    default:
                        break;
                }

                // The popup is rebuilt so that its rows, with or without the auto row, match the
                // new fontTypeIndex before the listener maps positions.
                this.refreshIntervalPopup();

                this.editingItem.setStartCol(3);

                break;

            case R.id.text_edit_font_mirror:
                // Each toggle flips its flag, colors its button red when on and white when off,
                // and sends flag 3; bold, italic and underline below follow the same pattern.
                if(this.editingItem.getX().getMirrorFlag()) {
                    this.editingItem.getX().setMirrorFlag(false);
                    this.mirrorButton.setTextColor(Color.WHITE);
                }
                else {
                    this.editingItem.getX().setMirrorFlag(true);
                    this.mirrorButton.setTextColor(Color.RED);
                }

                this.editingItem.setStartCol(3);
                break;

            case R.id.text_edit_bold:
                if(this.editingItem.getX().getFontBold()) {
                    this.editingItem.getX().setFontBold(false);
                    this.boldButton.setColorFilter(Color.WHITE);
                }
                else {
                    this.editingItem.getX().setFontBold(true);
                    this.boldButton.setColorFilter(Color.RED);
                }

                this.editingItem.setStartCol(3);
                break;

            case R.id.text_edit_italic:
                if(this.editingItem.getX().getFontItalic()) {
                    this.editingItem.getX().setFontItalic(false);
                    this.italicButton.setColorFilter(Color.WHITE);
                }
                else {
                    this.editingItem.getX().setFontItalic(true);
                    this.italicButton.setColorFilter(Color.RED);
                }

                this.editingItem.setStartCol(3);
                break;

            case R.id.text_edit_underline:
                if(this.editingItem.getX().getFontUnderline()) {
                    this.editingItem.getX().setFontUnderline(false);
                    this.underlineButton.setColorFilter(Color.WHITE);
                }
                else {
                    this.editingItem.getX().setFontUnderline(true);
                    this.underlineButton.setColorFilter(Color.RED);
                }

                this.editingItem.setStartCol(3);
                break;

            // The gradient option is offered unless the color type is 1 or the locale is Arabic.
            // Both gray options are enabled only when the gray level is nonzero.
            case R.id.text_edit_font_color_wrapper:
                boolean showGradient = true;
                if(this.editingItem.getX().getColorType() == 1) {
                    showGradient = false;
                }

                //不显示渐变
                if (LocaleHelper.getInstance().getLocale().getLanguage().equals("ar")) {
                    showGradient = false;
                }

                boolean grayallow = (this.editingItem.getX().getGrayLevel() != 0);

                showColorPicker(3, showGradient, false, grayallow, grayallow, false);

                break;

            case R.id.text_edit_partition_color_wrapper:
                grayallow = (this.editingItem.getX().getGrayLevel() != 0);

                showColorPicker(2, false, false, grayallow, grayallow, true);
                break;

            case R.id.text_edit_char_interval_wrapper:
                // intervalPopup is first built in initState, so this click relies on initState
                // having run.
                this.intervalPopup.showBelow(this.fontIntervalView);
                break;

            case R.id.text_edit_font_name_wrapper:
                this.fontNamePopup.showBelow(this.fontNameView);
                break;

            case R.id.text_edit_font_size_wrapper:
                this.fontSizePopup.showBelow(this.fontSizeView);
                break;

            case R.id.text_edit_stroke_wrapper:
                grayallow = (this.editingItem.getX().getGrayLevel() != 0);

                showColorPicker(21, true, false, grayallow, grayallow, true);
                break;

            case R.id.text_edit_horizontal_text:
                // The icon is chosen from the new value after the toggle: align-center when
                // horizontal, the vertical variant otherwise.
                this.editingItem.getX().setIsHorizontalText(!this.editingItem.getX().getIsHorizontalText());

                if(this.editingItem.getX().getIsHorizontalText()) {
                    this.horizontalButton.setImageResource(R.drawable.ic_align_center);
                }
                else {
                    this.horizontalButton.setImageResource(R.drawable.ic_align_center_v);
                }
                this.editingItem.setStartCol(3);
                break;

            case R.id.text_edit_font_scaley_wrapper:
                this.scaleYPopup.showBelow(this.fontScaleView);
                break;

            case R.id.text_edit_expand:
                // While the keyboard is open the click is ignored, because the global layout
                // listener is managing the height then.
                if(!keyboardClosed)
                {
                    //the keyboard isn't closed, so ignore the click event
                    break;
                }
                // Switches between MATCH_PARENT and the saved default height; editorExpanded
                // records the choice so the layout listener re-applies it later.
                if(editorContainer.getLayoutParams().height==ViewGroup.LayoutParams.MATCH_PARENT)
                {
                    //restore the original height
                    expandButton.setImageResource(R.drawable.ic_keyboard_toggle);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.editorDefaultHeight);
                    editorContainer.setLayoutParams(params);
                    editorExpanded=true;
                }
                else
                {
                    //expand the view
                    expandButton.setImageResource(R.drawable.ic_keyboard_collapse);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    editorContainer.setLayoutParams(params);
                    editorExpanded=false;
                }
                break;
        }
    }

    @Override
    public void onColorChanged(int slot, int color)
    {
        // The base class sees every slot first; only slots 2, 3 and 21 are handled further here.
        super.onColorChanged(slot, color);

        switch (slot) {
            case 2: // partition color
                this.applyPartitionColor(color);
                break;
            case 3: // font color
                this.applyFontColor(color);
                break;
            case 21: // stroke color
                this.applyStrokeColor(color);
                break;
        }
    }

    @Override
    public void initState()
    {
        // Returns without changing anything when the fragment is disabled or the selection is not
        // a type-5 partition; suppressEvents is untouched on these paths.
        if(!this.enabled) {
            return;
        }

        if(this.controller.getSelected().getPartitionModel().getPartitionType() != 5) {
            //only cool text partitions are handled here
            return;
        }

        // Suppresses the listeners so that setting textInput and the labels below does not write
        // back into the model.
        this.suppressEvents = true;

        this.editingItem = (CoolPartitionView) this.controller.getSelected();

        // A ready item, or one with no text, is seeded with the hint text, an in-speed of 6 and an
        // in-stop of 0. setReady(false) keeps the seeding from repeating for the same item.
        if(this.editingItem.isReady() ||
                this.editingItem.getX().getText() == null ||
                this.editingItem.getX().getText().isEmpty()) {
            this.editingItem.getX().setText(getString(R.string.content_hint));
            this.textInput.setText(getString(R.string.content_hint));

            this.editingItem.getX().setInSpeedValue((byte) 6);
            this.editingItem.getX().setInStopValue(0);
            this.editingItem.setStartCol(3);
            this.editingItem.setReady(false);
        }
        else {
            this.textInput.setText(this.editingItem.getX().getText());
        }

        // Called after editingItem and the text are set, and before the widgets below are filled
        // in.
        super.initState();

        this.fontNameView.setText(this.editingItem.getFont().getFontName());
        this.editingItem.setTypeface(this.app.getTypeface(this.activity, this.editingItem.getFont()));
        this.fontSizeView.setText(this.editingItem.getX().getFontSize()+"");

        this.updateFontColorPanels();
        this.partitionColorView.setBackgroundColor(this.editingItem.getX().getPartitionColorRGB());

        if(this.editingItem.getX().getFontBold()) {
            this.boldButton.setColorFilter(Color.RED);
        }
        else {
            this.boldButton.setColorFilter(Color.WHITE);
        }

        if(this.editingItem.getX().getFontItalic()) {
            this.italicButton.setColorFilter(Color.RED);
        }
        else {
            this.italicButton.setColorFilter(Color.WHITE);
        }

        if(this.editingItem.getX().getFontUnderline()) {
            this.underlineButton.setColorFilter(Color.RED);
        }
        else {
            this.underlineButton.setColorFilter(Color.WHITE);
        }

        // fontTypeIndex must be set before refreshIntervalPopup so that the rebuilt popup has the
        // right rows.
        this.fontTypeIndex = this.editingItem.getX().getFontT();
        switch (this.editingItem.getX().getFontT()){
            case 0:
                this.fontTypeButton.setImageResource(R.drawable.ic_arrow_right);
                break;
            case 1:
                this.fontTypeButton.setImageResource(R.drawable.ic_arrow_down);
                break;
            case 2:
                this.fontTypeButton.setImageResource(R.drawable.ic_arrow_left);
                break;
            case 3:
                this.fontTypeButton.setImageResource(R.drawable.ic_arrow_up);
                break;
        }

        if(this.editingItem.getX().getMirrorFlag()) {
            this.mirrorButton.setTextColor(Color.RED);
        }
        else {
            this.mirrorButton.setTextColor(Color.WHITE);
        }

        if(this.editingItem.getX().getIsHorizontalText()) {
            this.horizontalButton.setImageResource(R.drawable.ic_align_center);
        }
        else {
            this.horizontalButton.setImageResource(R.drawable.ic_align_center_v);
        }

        // An interval of -1 shows the auto label and sets intervalIsDefault; any other value shows
        // the number and clears the flag.
        this.refreshIntervalPopup();
        if(this.editingItem.getX().getFontInterval() == -1) {
            this.intervalIsDefault = true;
            this.fontIntervalView.setText(getString(R.string.page_single_text_auto));
        }
        else {
            this.intervalIsDefault = false;
            this.fontIntervalView.setText(this.editingItem.getX().getFontInterval()+"");
        }

        this.fontScaleView.setText(this.editingItem.getX().getFontScaleY()+"");

        this.strokeColorView.setText("");
        this.strokeColorView.setBackgroundColor(Color.BLACK);

        if(this.editingItem.getX().getStrokeFlag()) {
            this.strokeColorView.setBackgroundColor(this.editingItem.getX().getStrokeColorRGB());
        }
        else {
            this.strokeColorView.setText(R.string.page_single_text_none);
        }

        // Cleared only at the end, once every widget reflects the model.
        this.suppressEvents = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated, bound and wired only once; later calls detach the cached
        // rootView from its old parent, because a view can have only one parent.
        if (this.rootView == null) {
            this.app = (FkShowApp)this.activity.getApplication();

            this.rootView = inflater.inflate(R.layout.l_edit_text, container, false);
            this.bindViews();
            this.showDefaultViews();
            this.setupListeners();
        }
        else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // initState runs on every call, so a reused view is refilled from whichever partition is
        // selected now.
        this.enabled = true;
        this.initState();

        return this.rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Joins each selected item's fontSize field with commas; sizes 4 and 9 give "4,9" and load
        // 4.gif as the background.
        if(requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // result of select gif
            ArrayList<ProgramSettings> dialArrayList = (ArrayList<ProgramSettings>)data.getSerializableExtra("extra_result_items");

            String content = "";

            // An empty selection stores an empty content string and keeps the current background;
            // refreshAll later shows 1.gif for that content.
            if(dialArrayList.size() != 0) {
                for(int i = 0; i < dialArrayList.size(); i++) {
                    if(i != 0) {
                        content = content + ",";
                    }
                    content = content + dialArrayList.get(i).fontSize;
                }

                Bitmap bitmap = BitmapUtils.loadAssetBitmap(getContext().getAssets(), "cooltext", dialArrayList.get(0).fontSize + ".gif");
                this.setBackgroundBitmap(bitmap);

            }

            this.editingItem.getX().setCoolContent(content);
            this.editingItem.setStartCol(3);
        }
    }
}
