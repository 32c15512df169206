/*
 * Edits one selected subtitle element. The fragment fills its controls from the subtitle model in
 * initState, and each user action writes straight back into that model, then asks the element to
 * re-render through setStartCol. onCreateView inflates and wires the views only on its first call,
 * through bindViews, showDefaultViews and setupListeners in that order; later calls detach the
 * kept root view and only refresh state. The shared suppressEvents flag is raised while controls
 * are filled by code, so listeners and colour callbacks ignore those echoes. Popups for font,
 * size, interval and vertical scale turn a clicked position back into a model value, and colour
 * picks travel through getColorForSlot and onColorChanged keyed by slots 2, 3 and 21.
 */
package app.albeno;

import listener.ColorPickListener;
import app.display.SubtitleElement;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.util.LocaleHelper;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.List;

// 仅支持选择单个字幕的字幕编辑页面
public class SubtitleEditFragment extends BaseEditFragment implements ColorPickListener {

    private TextView fontNameText, fontSizeText;
    private TextView fontColorView, strokeColorView, partitionColorView;
    private TextView mirrorText, intervalText;
    private LinearLayout fontNameLayout, fontSizeLayout, fontColorLayout, fontTypeLayout;
    private LinearLayout grayColorLayout, gradientColorLayout, strokeLayout;
    private LinearLayout grayLevelLayout;
    private LinearLayout scaleYLayout, intervalLayout;
    private TextView scaleYText;
    private ImageView boldIcon, italicIcon, underlineIcon;
    private ImageView orientationIcon,expandIcon, fontTypeIcon;
    private ImageView positionStartIcon, positionCenterIcon, positionEndIcon;
    private RelativeLayout editorContainer;
    private EditText textInput;
    /**
     * Last touch position inside textInput, in that view's own coordinates; the global layout
     * listener adds the container's screen y to it to test whether the touched spot is still
     * visible above the keyboard.
     */
    private Point touchPoint = new Point();
    /**
     * Height from the container's layout params, read once in showDefaultViews; it is restored
     * whenever expanded is true, while false switches the container to MATCH_PARENT.
     */
    private int editorHeight;
    private boolean expanded = true;
    /**
     * Set by the global layout listener from the visible frame; the expand icon changes the editor
     * height only while this is true.
     */
    private boolean keyboardHidden = true;
    private SwitchView loopSwitch;
    private MenuPopup fontPopup = null, sizePopup = null, scalePopup = null;
    private MenuPopup intervalPopup = null;
    /**
     * Holds the fonts in the same order as the font popup items, so a popup position indexes
     * straight into this list.
     */
    private List fontList;
    /**
     * Copy of the subtitle's font type (0 to 3). It decides whether the interval popup starts with
     * a "default" item, which shifts every interval position by one.
     */
    private int fontType = 0;
    private SubtitleElement editor;
    private FkShowApp app = null;
    /**
     * Remembers whether the interval was last set to the default (-1). The font type toggle uses
     * it to return an interval of 0 to -1 only if 0 came from a default value.
     */
    private boolean intervalIsDefault = true;

    private MenuPopup.OnMenuItemClickListener fontSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            // Picking a font relies on fontList and the popup sharing one order, so pos selects
            // the FontModel whose name was shown.
            if (suppressEvents) return;
            fontNameText.setText(item.text);
            // notify change
            FontModel font = (FontModel)fontList.get(pos);
            // The font is swapped and re-rendered only when the ID really changes, so picking the
            // current font again does nothing to the model.
            if (!font.getFontID().equals(editor.getSubtitle().getFontID())) {
                editor.getSubtitle().setFontID(font.getFontID());
                editor.setFont(font);
                editor.setTypeface(app.getTypeface(activity, font));
                editor.setStartCol(3);//重新渲染
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener sizeSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            if (suppressEvents) return;
            fontSizeText.setText(item.text);
            // Size items are the numbers 5 to 300 written as text, so parsing the item text gives
            // the size; the popup position is not used here.
            int size = Integer.parseInt(item.text.toString());
            if (size != editor.getSubtitle().getFontSize()) {
                editor.getSubtitle().setFontSize(size);
                editor.setStartCol(3);//重新渲染
            }
        }
    };

    private TextWatcher textChangeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (suppressEvents) return;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (suppressEvents) return;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The two callbacks above do nothing, and all the work happens here once the edit has
            // settled.
            if (suppressEvents) return;
            if (!isAdded()) return;
            if (editor == null) return;
            String txt = s.toString();

            // replace non-breaking spaces with normal spaces
            String displayText = txt.replace(String.valueOf((char)160), " ");
            // An unchanged text (after the space replacement) returns early, so no re-render is
            // requested when the field is filled with the model's own text.
            if(displayText.equals(editor.getSubtitle().getText())){
                return;
            }
            // Events stay suppressed while the model text is replaced, so any listener callback
            // reached during setText returns early.
            suppressEvents = true;
            // An empty field is never stored: the model falls back to the partition name, while
            // the input field itself is left empty.
            if(displayText.equals("")){
                editor.getSubtitle().setText(editor.getSubtitle().getPartitionName());
            }else{
                editor.getSubtitle().setText(displayText);
            }
            suppressEvents = false;
            editor.setStartCol(3);
        }
    };

    /**
     * Writes the switch state into the loop flag; while initState calls setChecked, suppressEvents
     * keeps this from writing the value back and re-rendering.
     */
    protected SwitchView.CheckedChangeListener loopChangeListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressEvents) return;
            editor.getSubtitle().setLoopFlag(isChecked);
            editor.setStartCol(3);//重新渲染
        }
    };

    private MenuPopup.OnMenuItemClickListener intervalSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            if (suppressEvents) return;
            intervalText.setText(item.text);
            // Item positions shift when the popup begins with a default entry. For font types 0
            // and 2, pos 0 gives -1 (default) and pos 5 (item "4") gives 4; for types 1 and 3 the
            // list starts at "0", so pos equals the interval.
            int interval = pos - 1;
            if (fontType == 1 || fontType == 3) interval = pos;
            // Choosing the current interval again returns before intervalIsDefault is touched.
            if (interval == editor.getSubtitle().getFontInterval()) return;
            if (interval == -1) intervalIsDefault = true;
            else intervalIsDefault = false;
            editor.getSubtitle().setFontInterval(interval);
            editor.setStartCol(3);//重新渲染
        }
    };

    private MenuPopup.OnMenuItemClickListener scaleSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            if (suppressEvents) return;
            scaleYText.setText(item.text);
            // Scale items are the numbers 0 to 200 in order, so the position is the value itself.
            if (pos == editor.getSubtitle().getFontScaleY()) return;
            editor.getSubtitle().setFontScaleY(pos);
            editor.setStartCol(3);//重新渲染
        }
    };

    @Override
    public void initState() {
        // Filling the controls needs the views and popups, so nothing runs until onCreateView has
        // set enabled.
        if(!enabled){
            return;
        }
        // Only a selected partition of type 1 is treated as a subtitle; for any other type, and
        // when no controller is set, the controls keep their previous values.
        if (controller == null || controller.getSelected().getPartitionModel().getPartitionType() != 1) return;
        // Raised before super.initState and before every setText and setChecked below, so the text
        // watcher, switch and popup listeners ignore the values being loaded.
        suppressEvents = true;
        super.initState();

        editor = (SubtitleElement) controller.getSelected();

        // Stored text is shown only for an element that is not yet ready and whose text is
        // non-empty; in every other case the subtitle is reset to its partition name, re-rendered
        // and marked not ready.
        if (!editor.isReady() && editor.getSubtitle().getText() != null && !editor.getSubtitle().getText().isEmpty()) {
            textInput.setText(editor.getSubtitle().getText());
        } else {
            editor.getSubtitle().setText(editor.getSubtitle().getPartitionName());
            textInput.setText(editor.getSubtitle().getPartitionName());
            editor.setStartCol(3);//重新渲染
            editor.setReady(false);
        }
        fontNameText.setText(editor.getFont().getFontName());
        editor.setTypeface(app.getTypeface(activity, editor.getFont()));
        fontSizeText.setText("" + editor.getSubtitle().getFontSize());
        updateColorViews();
        partitionColorView.setBackgroundColor(editor.getSubtitle().getPartitionColorRGB());
        // Red marks a style that is on and white one that is off; the toggles in onClick keep to
        // the same colours.
        if (editor.getSubtitle().getFontBold()) boldIcon.setColorFilter(Color.RED);
        else boldIcon.setColorFilter(Color.WHITE);
        if (editor.getSubtitle().getFontItalic()) italicIcon.setColorFilter(Color.RED);
        else italicIcon.setColorFilter(Color.WHITE);
        if (editor.getSubtitle().getFontUnderline()) underlineIcon.setColorFilter(Color.RED);
        else underlineIcon.setColorFilter(Color.WHITE);
        //Horizon Text
        if(editor.getSubtitle().getIsHorizontalText()){
            positionStartIcon.setImageResource(R.drawable.ic_text_align_left);
            positionCenterIcon.setImageResource(R.drawable.ic_text_align_center);
            positionEndIcon.setImageResource(R.drawable.ic_text_align_right);
        }
        //Vertical Text
        else{
            positionStartIcon.setImageResource(R.drawable.ic_text_align_top);
            positionCenterIcon.setImageResource(R.drawable.ic_text_align_middle);
            positionEndIcon.setImageResource(R.drawable.ic_text_align_bottom);
        }
        updatePositionIcons(editor.getSubtitle().getFontPositionX());
        if (editor.getSubtitle().getMirrorFlag()) mirrorText.setTextColor(Color.RED);
        else mirrorText.setTextColor(Color.WHITE);
        if (editor.getSubtitle().getIsHorizontalText()) orientationIcon.setImageResource(R.drawable.ic_1_single_row);
        else orientationIcon.setImageResource(R.drawable.ic_3_single_column);

        // fontType must be set before initIntervalPopup below, since it decides whether the
        // "default" item is added.
        fontType = editor.getSubtitle().getFontT();
        switch (editor.getSubtitle().getFontT()) {
            case 0:
                fontTypeIcon.setImageResource(R.drawable.ic_t1);
                break;
            case 1:
                fontTypeIcon.setImageResource(R.drawable.ic_t2);
                break;
            case 2:
                fontTypeIcon.setImageResource(R.drawable.ic_t3);
                break;
            case 3:
                fontTypeIcon.setImageResource(R.drawable.ic_t4);
                break;
        }
        loopSwitch.setChecked(editor.getSubtitle().getLoopFlag());

        // The interval popup is rebuilt for each state load, because its item list depends on the
        // font type just read.
        initIntervalPopup();
        if (editor.getSubtitle().getFontInterval() == -1) {
            intervalIsDefault = true;
            intervalText.setText(getString(R.string.editText_intervalDefault));
        } else {
            intervalIsDefault = false;
            intervalText.setText("" + editor.getSubtitle().getFontInterval());
        }
        scaleYText.setText("" + editor.getSubtitle().getFontScaleY());
        // The stroke view is reset to empty black first, then shows the stroke colour or the
        // "none" text, in the same way as applyStrokeColor.
        strokeColorView.setText("");
        strokeColorView.setBackgroundColor(Color.BLACK);
        if (editor.getSubtitle().getStrokeFlag()) {
            strokeColorView.setBackgroundColor(editor.getSubtitle().getStrokeColorRGB());
        } else {
            strokeColorView.setText(R.string.editText_colorNone);
        }

        // If anything above throws, this reset is skipped and every listener guarded by
        // suppressEvents stays silent.
        suppressEvents = false;
    }


    @Override
    protected void bindViews(){
        super.bindViews();

        textInput = (EditText) rootView.findViewById(R.id.text_edit_input);
        expandIcon = (ImageView)rootView.findViewById(R.id.edittext_expand_icon);
        editorContainer = rootView.findViewById(R.id.text_edit_input_layout);
        fontTypeIcon = (ImageView)rootView.findViewById(R.id.font_type_icon);
        mirrorText = rootView.findViewById(R.id.mirror_text);
        boldIcon = rootView.findViewById(R.id.bold_icon);
        italicIcon = rootView.findViewById(R.id.italic_icon);
        underlineIcon = rootView.findViewById(R.id.underline_icon);
        positionStartIcon= rootView.findViewById(R.id.position_start_icon);
        positionCenterIcon = rootView.findViewById(R.id.position_center_icon);
        positionEndIcon = rootView.findViewById(R.id.position_end_icon);

        intervalText = rootView.findViewById(R.id.edittext_interval);
        intervalLayout = rootView.findViewById(R.id.edittext_interval_layout);
        scaleYText = rootView.findViewById(R.id.edittext_scale_y);
        scaleYLayout = rootView.findViewById(R.id.edittext_scale_y_layout);
        fontNameText = rootView.findViewById(R.id.font_name);
        fontNameLayout = rootView.findViewById(R.id.font_name_layout);
        fontSizeText = rootView.findViewById(R.id.font_size_text);
        fontSizeLayout = rootView.findViewById(R.id.font_size_layout);
        fontColorView = rootView.findViewById(R.id.font_color_view);
        grayColorLayout = rootView.findViewById(R.id.font_color_gray_layout);
        gradientColorLayout = rootView.findViewById(R.id.font_color_gradient_layout);
        fontColorLayout = rootView.findViewById(R.id.font_color_layout);
        partitionColorView = rootView.findViewById(R.id.partition_color_view);
        grayLevelLayout = rootView.findViewById(R.id.partition_gray_layout);
        loopSwitch = (SwitchView) rootView.findViewById(R.id.toggle_loop);
        fontTypeLayout = (LinearLayout) rootView.findViewById(R.id.font_type_layout);
        strokeColorView = rootView.findViewById(R.id.stroke_color_view);
        strokeLayout = rootView.findViewById(R.id.stroke_color_layout);
        orientationIcon = rootView.findViewById(R.id.font_Orientation_icon);
    }

    @Override
    public int getColorForSlot(int slot){
        // Slots other than 2, 3 and 21 keep the value from the base class.
        int res = super.getColorForSlot(slot);
        switch (slot) {
            case 2:
                res = editor.getSubtitle().getPartitionColorRGB();
                break;
            case 3:
                res = editor.getSubtitle().getFontColorRGB();
                // Codes 2, 3, 5, 7 and 9 stand in the font colour field for special colour modes
                // rather than real colours, so the picker is given opaque red (0xFFFF0000) as its
                // starting colour for them.
                if (res == 3 || res == 7 ||
                        res == 2 || res == 5 ||
                        res == 9) res = 0xFFFF0000;
                break;
            case 21:
                res = editor.getSubtitle().getStrokeColorRGB();
                break;
        }
        return res;
    }

    @Override
    protected void showDefaultViews() {
        super.showDefaultViews();
        // editorHeight is read here, before any expand toggle has replaced the container's layout
        // params.
        showPanel();

        editorHeight = editorContainer.getLayoutParams().height;
        String lang = LocaleHelper.getInstance().getLocale().getLanguage();
        // For the "ar" language the font type icon and its layout are hidden, so the font type
        // cannot be cycled from this screen.
        if (lang.equals("ar")) {
            fontTypeIcon.setVisibility(View.GONE);
            fontTypeLayout.setVisibility(View.GONE);
        } else {
            fontTypeIcon.setVisibility(View.VISIBLE);
            fontTypeLayout.setVisibility(View.VISIBLE);
        }

        // The font, size and scale popups are built once per view creation; the interval popup is
        // built later in initState because it depends on the font type.
        initFontPopup();
        initSizePopup();
        initScalePopup();
    }

    @Override
    public void onColorChanged(int slot, int res) {
        // The base class handles the pick first, then the slot picks which model field receives
        // the colour.
        super.onColorChanged(slot, res);

        switch (slot) {
            case 2:
                applyPartitionColor(res);
                break;
            case 3:
                applyFontColor(res);
                break;
            case 21:
                applyStrokeColor(res);
                break;
        }
    }

    @Override
    protected void reloadModelData()
    {
        // Reloading turns the stroke off in the model and shows "none", without requesting a
        // re-render here.
        editor.getSubtitle().setStrokeFlag(false);
        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText(R.string.editText_colorNone);
    }

    @Override
    protected void updateRefreshMode(byte memory, byte mode){
        //记录原始效果
        EffectModel font = editor.getSubtitle();
        // The position is saved first so a re-render is requested only if the refresh mode really
        // moved the text.
        byte Original = font.getFontPositionX();
        //根据刷新模式确定文字位置
        byte newPosition = 1;
        font.setFontPositionX(newPosition);
        if (editor.getSubtitle().getIsHorizontalText()) {
            if(mode == 2 || mode == 3 || mode == 6 || mode == 7){
                font.setFontPositionX((byte)0);
            }
        }
        else{
            if(mode == 4 || mode == 5 || mode == 8 || mode == 9){
                font.setFontPositionX((byte)0);
            }
        }
        //更新图标位置
        updatePositionIcons(font.getFontPositionX());

        super.updateRefreshMode(memory, mode);

        //位置有变化时重新渲染
        if(Original != font.getFontPositionX()){
            // ORs bit 2 into the pending value instead of replacing it, so re-render bits already
            // requested stay set. Example: horizontal text at position 2 with mode 3 moves to 0,
            // which differs, so 2 is ORed in.
            editor.setStartCol(editor.getStartCol() | 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is kept across calls, so inflating, binding and listener setup happen only
        // once; bindViews must run before showDefaultViews and setupListeners, which use the bound
        // fields.
        if (rootView == null) {
            app = (FkShowApp) activity.getApplication();
            rootView = inflater.inflate(R.layout.fragment_text_edit2, container, false);
            bindViews();
            showDefaultViews();
            setupListeners();
        } else {
            // A kept root view may still sit in the container from an earlier call, and Android
            // will not let a view with a parent be attached again, so it is detached here.
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        // Set before initState, which returns at once while enabled is false.
        enabled = true;
        initState();
        return rootView;
    }


    @Override
    protected void setupListeners() {
        super.setupListeners();

        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key event is consumed so it is not passed on; other editor
                // actions keep their default handling.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    return true;
                }
                return false;
            }
        });
        textInput.addTextChangedListener(textChangeWatcher);

        textInput.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false keeps normal touch handling (focus, cursor) and only records
                // where the touch happened.
                touchPoint.x = (int) event.getX();
                touchPoint.y = (int) event.getY();
                return false;
            }
        });
        //监听键盘
        editorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass of the container, but only while the text field has
                // focus.
                if(!textInput.isFocused()){
                    return;
                }
                Rect r = new Rect();
                editorContainer.getWindowVisibleDisplayFrame(r);
                WindowManager wm = activity.getWindowManager();
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                // 可见区域底部小于屏幕高度 (size.y) 时键盘处于弹出状态
                if(r.bottom < size.y){
                    keyboardHidden = false;
                }else{
                    keyboardHidden = true;
                }
                //处理布局在键盘之上
                int[] iLoc = new int[2];
                editorContainer.getLocationOnScreen(iLoc);
                // If the touched spot now falls outside the visible frame, the field is scrolled
                // by the distance from the container's top to the frame's bottom. Example: frame
                // bottom 1200 and container top at 900 give a scroll of 300.
                if(!r.contains(touchPoint.x, touchPoint.y + iLoc[1])){
                    int y = r.bottom - iLoc[1];
                    textInput.setScrollY(y);
                }
                else {
                    // 完整区域点击 动态处理编辑栏高度
                    if(expanded){
                        if(editorContainer.getLayoutParams().height != editorHeight){
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, editorHeight);
                            editorContainer.setLayoutParams(lp);
                        }
                    }
                    if(!expanded){
                        if(editorContainer.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT){
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            editorContainer.setLayoutParams(lp);
                        }
                    }
                }
            }
        });

        fontTypeIcon.setOnClickListener(this);
        mirrorText.setOnClickListener(this);
        boldIcon.setOnClickListener(this);
        italicIcon.setOnClickListener(this);
        underlineIcon.setOnClickListener(this);
        positionStartIcon.setOnClickListener(this);
        positionCenterIcon.setOnClickListener(this);
        positionEndIcon.setOnClickListener(this);

        fontNameLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        fontColorLayout.setOnClickListener(this);
        grayLevelLayout.setOnClickListener(this);
        expandIcon.setOnClickListener(this);


        loopSwitch.setOnCheckedChangeListener(loopChangeListener);
        intervalLayout.setOnClickListener(this);
        scaleYLayout.setOnClickListener(this);
        strokeLayout.setOnClickListener(this);
        orientationIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        super.onClick(view);
        int id = view.getId();
        // Position is read before the switch, so the three alignment cases compare against the
        // value held before the click.
        byte position = editor.getSubtitle().getFontPositionX();
        switch (id){
            case R.id.font_size_layout: sizePopup.showBelow(fontSizeText);break;
            case R.id.font_name_layout: fontPopup.showBelow(fontNameText);break;
            case R.id.edittext_expand_icon:
                // Toggles between editorHeight (arrow up, expanded true) and MATCH_PARENT (arrow
                // down, expanded false), and only while the keyboard is hidden.
                if(keyboardHidden){
                    if(editorContainer.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT){
                        expandIcon.setImageResource(R.drawable.ic_arrow_up);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, editorHeight);
                        editorContainer.setLayoutParams(lp);
                        expanded = true;
                    }else{
                        expandIcon.setImageResource(R.drawable.ic_arrow_down);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        editorContainer.setLayoutParams(lp);
                        expanded = false;
                    }
                }
                break;

            case R.id.partition_gray_layout:
                boolean hasGray = false;
                boolean isGray = false;
                // Both gray flags follow whether the subtitle's gray level is non-zero; the stroke
                // and font colour cases below use the same rule.
                if(editor.getSubtitle().getGrayLevel() != 0){
                    hasGray = true;
                    isGray = true;
                }
                showColorPicker(2, false,false,hasGray,isGray,true);
                break;
            case R.id.stroke_color_layout:
                boolean hasGray_stroke = false;
                boolean isGray_stroke = false;
                if(editor.getSubtitle().getGrayLevel() != 0){
                    hasGray_stroke = true;
                    isGray_stroke = true;
                }
                showColorPicker(21, true,false,hasGray_stroke,isGray_stroke,true);
                break;

            case R.id.bold_icon:
                if (editor.getSubtitle().getFontBold()) {
                    editor.getSubtitle().setFontBold(false);
                    boldIcon.setColorFilter(Color.WHITE);
                } else {
                    editor.getSubtitle().setFontBold(true);
                    boldIcon.setColorFilter(Color.RED);
                }
                editor.setStartCol(3);//重新渲染
                break;
            case R.id.underline_icon:
                if (editor.getSubtitle().getFontUnderline()) {
                    editor.getSubtitle().setFontUnderline(false);
                    underlineIcon.setColorFilter(Color.WHITE);
                } else {
                    editor.getSubtitle().setFontUnderline(true);
                    underlineIcon.setColorFilter(Color.RED);
                }
                editor.setStartCol(3);//重新渲染
                break;
            case R.id.italic_icon:
                if (editor.getSubtitle().getFontItalic()) {
                    editor.getSubtitle().setFontItalic(false);
                    italicIcon.setColorFilter(Color.WHITE);
                } else {
                    editor.getSubtitle().setFontItalic(true);
                    italicIcon.setColorFilter(Color.RED);
                }
                editor.setStartCol(3);
                break;

            case R.id.mirror_text:
                if (editor.getSubtitle().getMirrorFlag()) {
                    editor.getSubtitle().setMirrorFlag(false);
                    mirrorText.setTextColor(Color.WHITE);
                } else {
                    editor.getSubtitle().setMirrorFlag(true);
                    mirrorText.setTextColor(Color.RED);
                }
                // Mirroring changes the flag first, then recomputes word direction from the
                // current in-effects index before re-rendering.
                updateWordDirection(editor.getSubtitle(), editor.getSubtitle().getInEffectsIndex());
                editor.setStartCol(3);//重新渲染
                break;

            case R.id.position_start_icon:
                byte p = 0;
                // Alignment clicks are ignored while the in-effects index is 2 or 3; otherwise the
                // model changes and a re-render is requested only when the position differs.
                if (editor.getSubtitle().getInEffectsIndex() == 2 || editor.getSubtitle().getInEffectsIndex() == 3)
                    break;
                if (position != p) {
                    editor.getSubtitle().setFontPositionX(p);
                    updatePositionIcons(p);
                    editor.setStartCol(3);//重新渲染
                }
                break;
            case R.id.position_center_icon:
                p = 1;
                if (editor.getSubtitle().getInEffectsIndex() == 2 || editor.getSubtitle().getInEffectsIndex() == 3)
                    break;

                if (position != p) {
                    editor.getSubtitle().setFontPositionX(p);
                    updatePositionIcons(p);
                    editor.setStartCol(3);//重新渲染
                }
                break;
            case R.id.position_end_icon:
                p = 2;
                if (editor.getSubtitle().getInEffectsIndex() == 2 || editor.getSubtitle().getInEffectsIndex() == 3)
                    break;

                if (position != p) {
                    editor.getSubtitle().setFontPositionX(p);
                    updatePositionIcons(p);
                    editor.setStartCol(3);//重新渲染
                }
                break;
            case R.id.edittext_interval_layout: intervalPopup.showBelow(intervalText);break;
            case R.id.edittext_scale_y_layout: scalePopup.showBelow(scaleYText);break;
            case R.id.font_type_icon:
                // Font type cycles 0 to 1 to 2 to 3 and back to 0. Types 1 and 3 have no default
                // interval, so -1 becomes 0. Types 2 and 0 turn an interval of 0 back into -1 only
                // when intervalIsDefault is still true, so a default survives a full cycle.
                byte t = editor.getSubtitle().getFontT();
                switch (t) {
                    case 0:
                        editor.getSubtitle().setFontT((byte) 1);
                        fontTypeIcon.setImageResource(R.drawable.ic_t2);
                        fontType = 1;
                        if (editor.getSubtitle().getFontInterval() == -1) {
                            editor.getSubtitle().setFontInterval(0);
                            intervalText.setText("0");
                        }
                        break;
                    case 1:
                        editor.getSubtitle().setFontT((byte) 2);
                        fontTypeIcon.setImageResource(R.drawable.ic_t3);
                        fontType = 2;
                        if (editor.getSubtitle().getFontInterval() == 0 && intervalIsDefault) {
                            editor.getSubtitle().setFontInterval(-1);
                            intervalText.setText(getString(R.string.editText_intervalDefault));
                        }
                        break;
                    case 2:
                        editor.getSubtitle().setFontT((byte) 3);
                        fontTypeIcon.setImageResource(R.drawable.ic_t4);
                        fontType = 3;
                        if (editor.getSubtitle().getFontInterval() == -1) {
                            editor.getSubtitle().setFontInterval(0);
                            intervalText.setText("0");
                        }
                        break;
                    case 3:
                        editor.getSubtitle().setFontT((byte) 0);
                        fontTypeIcon.setImageResource(R.drawable.ic_t1);
                        fontType = 0;
                        if (editor.getSubtitle().getFontInterval() == 0 && intervalIsDefault) {
                            editor.getSubtitle().setFontInterval(-1);
                            intervalText.setText(getString(R.string.editText_intervalDefault));
                        }
                        break;

                }
                // The interval popup is rebuilt after fontType changes, so its first item and
                // position offset match the new type.
                initIntervalPopup();
                updateWordDirection(editor.getSubtitle(), editor.getSubtitle().getInEffectsIndex());
                editor.setStartCol(3);//重新渲染
                break;
            case R.id.font_color_layout:
                // Extra colour options are offered only when the subtitle's colour type is not 1
                // and the language is not "ar".
                boolean colorOptionsEnabled = false;
                if ( editor.getSubtitle().getColorType() != 1 &&
                        !LocaleHelper.getInstance().getLocale().getLanguage().equals("ar") ) {
                    colorOptionsEnabled = true;
                }
                boolean hasGray_font_color = false;
                boolean isGray_font_color = false;
                if(editor.getSubtitle().getGrayLevel() != 0){
                    hasGray_font_color = true;
                    isGray_font_color = true;
                }
                showColorPicker(3,colorOptionsEnabled,false,hasGray_font_color,isGray_font_color,false);
                break;
            case R.id.font_Orientation_icon:
                editor.getSubtitle().setIsHorizontalText(!editor.getSubtitle().getIsHorizontalText());
                if (editor.getSubtitle().getIsHorizontalText()) {
                    orientationIcon.setImageResource(R.drawable.ic_1_single_row);
                }
                else {
                    orientationIcon.setImageResource(R.drawable.ic_3_single_column);
                }
                // The orientation returned by rotateOrientationLeft is what gets passed to
                // updateWordDirection here, unlike the mirror and font type cases, which pass the
                // in-effects index.
                byte orientation = editor.rotateOrientationLeft(editor.getSubtitle().getOrientationT(),
                        editor.getSubtitle().getInEffectsIndex());
                // 重新设置位置
                updateWordDirection(editor.getSubtitle(), orientation);
                if (editor.getSubtitle().getIsHorizontalText()) {
                    positionStartIcon.setImageResource(R.drawable.ic_text_align_left);
                    positionCenterIcon.setImageResource(R.drawable.ic_text_align_center);
                    positionEndIcon.setImageResource(R.drawable.ic_text_align_right);
                } else {
                    positionStartIcon.setImageResource(R.drawable.ic_text_align_top);
                    positionCenterIcon.setImageResource(R.drawable.ic_text_align_middle);
                    positionEndIcon.setImageResource(R.drawable.ic_text_align_bottom);
                }
                editor.setStartCol(65535);//所有Chunk重新渲染
                break;
        }
    }


    private void initFontPopup() {
        fontPopup = new MenuPopup(activity);
        fontPopup.setListener(fontSelectListener);
        // Popup items are added in list order, which fontSelectListener depends on when it indexes
        // fontList by position.
        fontList = app.getDownloadedFonts();
        for (Object object : fontList) {
            FontModel font = (FontModel)object;
            fontPopup.addItem(new ListItem(activity,font.getFontName()));
        }
    }

    private void initSizePopup() {
        sizePopup = new MenuPopup(activity);
        sizePopup.setListener(sizeSelectListener);
        // Position i here maps to size i + 5, though the listener parses the item text instead of
        // using the position.
        for (int i = 5; i <= 300; i ++) {
            sizePopup.addItem(new ListItem(activity,""+i));
        }
    }

    private void initIntervalPopup() {
        // Any earlier popup is cleared and dismissed before it is replaced, so a popup built for
        // the old font type does not stay open.
        if(intervalPopup != null){
            intervalPopup.clearItems();
            intervalPopup.dismiss();
        }
        intervalPopup = new MenuPopup(activity);
        intervalPopup.setListener(intervalSelectListener);
        // Only font types 0 and 2 get the leading "default" item; this offset is what
        // intervalSelectListener undoes when it turns a position into an interval.
        if (fontType == 0 || fontType == 2) {
            intervalPopup.addItem(new ListItem(activity,getString(R.string.editText_intervalDefault)));
        }
        for (int i = 0; i < 100; i ++) {
            intervalPopup.addItem(new ListItem(activity,""+i));
        }
    }

    private void initScalePopup() {
        if(scalePopup != null){
            scalePopup.clearItems();
            scalePopup.dismiss();
        }
        scalePopup = new MenuPopup(activity);
        scalePopup.setListener(scaleSelectListener);
        // 201 items, from 0 to 200, so a position equals its value.
        for (int i = 0; i <= 200; i ++) {
            scalePopup.addItem(new ListItem(activity,""+i));
        }
    }

    private void applyFontColor(int res) {

        if (suppressEvents) return;
        int originColor = editor.getSubtitle().getFontColorRGB();
        // 选择渐变色时根据分区颜色类型在两种渐变色之间切换
        if (res == 2) {
            byte type = controller.getSelected().getPartitionModel().getColorType();
            if (type == 2)
            {
                if (originColor == 3 || originColor != 5) {
                    res = 5;
                } else {
                    res = 3;
                }
            } else if (type == 4) {
                if (originColor == 7 || originColor != 9) {
                    res = 9;
                } else {
                    res = 7;
                }
            }
        }
        // notify change
        int startCol = 0;
        // A real change clears the colour effect and starts the request at 32. Example: white
        // switched to code 5 gives 32, then 3 is ORed in below, giving 35.
        if(res != originColor){
            editor.getSubtitle().setColorEffectContent("");
            editor.getSubtitle().setColorEffectNumber(0);
            resetColorEffect();
            startCol = 32;
        }
        // Special codes are always written and re-rendered even when unchanged; plain colours are
        // written only when they differ, so picking the same plain colour passes 0 to setStartCol.
        if(res == 3 || res == 7 ||
                res == 5 || res == 9){
            editor.getSubtitle().setFontColorRGB(res);
            startCol |= 3;
        }else if (res != editor.getSubtitle().getFontColorRGB()){
            editor.getSubtitle().setFontColorRGB(res);
            startCol |= 3;
        }
        editor.setStartCol(startCol);
        updateColorViews();
    }

    private void applyPartitionColor(int res) {

        if (suppressEvents) return;

        // The preview always shows the pick, while the model, the colour effect reset and the
        // re-render request (35, the same 32|3 as applyFontColor) happen only on a real change.
        partitionColorView.setBackgroundColor(res);
        if(res != editor.getSubtitle().getPartitionColorRGB()){
            editor.getSubtitle().setPartitionColorRGB(res);
            editor.getSubtitle().setColorEffectContent("");
            editor.getSubtitle().setColorEffectNumber(0);
            resetColorEffect();
            editor.setStartCol(35);
        }
    }

    private void applyStrokeColor(int res) {

        if (suppressEvents) return;

        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText("");
        // A pick of 2 means no stroke: the flag is cleared, "none" is shown and a plain re-render
        // (3) is requested.
        if (res == 2) {
            editor.getSubtitle().setStrokeFlag(false);
            strokeColorView.setText(R.string.editText_colorNone);
            editor.setStartCol(3);
        } else {
            strokeColorView.setBackgroundColor(res);
            // Turning the stroke on or changing its colour clears the colour effect and requests
            // 35; picking the current colour with the stroke already on changes nothing in the
            // model.
            if (!editor.getSubtitle().getStrokeFlag()) {
                editor.getSubtitle().setStrokeFlag(true);
                editor.getSubtitle().setStrokeColorRGB(res);
                editor.getSubtitle().setColorEffectContent("");
                editor.getSubtitle().setColorEffectNumber(0);
                resetColorEffect();
                editor.setStartCol(35);
            }
            else{
                if(res != editor.getSubtitle().getStrokeColorRGB()){
                    editor.getSubtitle().setStrokeColorRGB(res);
                    editor.getSubtitle().setColorEffectContent("");
                    editor.getSubtitle().setColorEffectNumber(0);
                    resetColorEffect();
                    editor.setStartCol(35);
                }
            }
        }
    }

    private void updateColorViews() {
        // Codes 3 and 5 show the gray panel and codes 7 and 9 the gradient panel; any other value
        // is drawn as a plain colour swatch.
        if (editor.getSubtitle().getFontColorRGB() == 3 ||
                editor.getSubtitle().getFontColorRGB() == 5 ) {
            fontColorView.setVisibility(View.GONE);
            grayColorLayout.setVisibility(View.VISIBLE);
            gradientColorLayout.setVisibility(View.GONE);
        }
        else if (editor.getSubtitle().getFontColorRGB() == 7
                || editor.getSubtitle().getFontColorRGB() == 9) {
            fontColorView.setVisibility(View.GONE);
            grayColorLayout.setVisibility(View.GONE);
            gradientColorLayout.setVisibility(View.VISIBLE);
        }
        else {
            fontColorView.setBackgroundColor(editor.getSubtitle().getFontColorRGB());
            fontColorView.setVisibility(View.VISIBLE);
            grayColorLayout.setVisibility(View.GONE);
            gradientColorLayout.setVisibility(View.GONE);
        }
    }

    private void updatePositionIcons(byte p) {

        // All three buttons are reset to white first, so exactly one is red for positions 0, 1 and
        // 2, and none for any other value.
        positionStartIcon.setColorFilter(Color.WHITE);
        positionCenterIcon.setColorFilter(Color.WHITE);
        positionEndIcon.setColorFilter(Color.WHITE);

        switch (p) {
            case 0:
                positionStartIcon.setColorFilter(Color.RED);
                break;
            case 1:
                positionCenterIcon.setColorFilter(Color.RED);
                break;
            case 2:
                positionEndIcon.setColorFilter(Color.RED);
                break;
        }
    }
}
