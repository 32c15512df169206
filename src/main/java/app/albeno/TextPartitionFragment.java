/*
 * Edits the text partition currently selected in the controller: its text, font, size, colours,
 * stroke, style toggles, alignment, mirror and line spacing. Each user action writes into the
 * editor's text model and then calls editor.setStartCol, with 3 for most changes and 35 when
 * colour effects are cleared as well. initState copies the model into the widgets while the
 * inherited suppressEvents flag is set, and every listener returns early on that flag, so
 * programmatic updates are not written back. onCreateView runs bindViews, showDefaultViews and
 * setupListeners once, then initState on every call; initState assigns editor, which the handlers
 * use. Colour picks come back through onColorChanged with slot 2 for the partition, 4 for the font
 * and 21 for the stroke, matching getColorForSlot.
 */
package app.albeno;

import app.display.TextDrawable;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listener.ColorPickListener;
import app.picker.ListItem;
import app.picker.MenuPopup;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;

import java.util.List;
import java.util.Locale;

public class TextPartitionFragment extends BaseEditFragment implements ColorPickListener
{
    private TextView fontNameView;
    private LinearLayout fontNameButton;
    private TextView fontSizeView;
    private LinearLayout fontSizeButton;
    private TextView fontColorPreview;
    private LinearLayout fontColorPickButton;
    /**
     * Visible only while the font colour is 7; the pick button is shown for 3 and the preview
     * swatch for any other value.
     */
    private LinearLayout fontColorOptionSeven;
    private LinearLayout fontColorButton;
    private TextView partitionColorView;
    private LinearLayout partitionColorButton;

    private ImageView expandButton;
    private RelativeLayout editorContainer;
    /**
     * Height of the editor container captured in showDefaultViews; both the expand toggle and the
     * layout listener compare the current height against it.
     */
    private int collapsedHeight;
    /**
     * True while the container is collapsed and false once expandButton expands it; the layout
     * listener reasserts the height that matches this mode.
     */
    private boolean autoScroll = true;
    /**
     * Null until initState casts the controller's selection, so the handlers that use it assume
     * initState has run.
     */
    private TextDrawable editor;
    private EditText inputText;

    MenuPopup fontList = null;
    MenuPopup sizeList = null;
    /**
     * Index-aligned with the fontList items, since loadFonts adds one item per font in list order;
     * the font click listener relies on that to map an item index back to a FontModel.
     */
    private List<FontModel> fonts;
    FkShowApp app = null;

    private MenuPopup.OnMenuItemClickListener FontItemClickListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem m, int index)
        {
            if(suppressEvents)return;

            fontNameView.setText(m.text);
            FontModel model = fonts.get(index);

            // Choosing the font that is already set leaves the model untouched and skips
            // setStartCol.
            if (!model.getFontID().equals(editor.getTextModel().getFontID()))
            {
                editor.getTextModel().setFontID(model.getFontID());
                editor.setFont(model);
                editor.setTypeface(app.getTypeface(activity, model));
                editor.setStartCol(3);
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener SizeItemClickListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem m, int index)
        {
            if(suppressEvents)return;

            fontSizeView.setText(m.text);
            // The items come from loadSizes as plain integers 5 to 300, so this parse always sees
            // a number.
            int v = Integer.parseInt(m.text.toString());
            if (v != editor.getTextModel().getFontSize())
            {
                editor.getTextModel().setFontSize(v);
                editor.setStartCol(3);
            }
        }
    };

    /**
     * Resets only the stroke: turns it off in the model and shows the "none" label on a black
     * swatch.
     */
    @Override
    protected void reloadModelData()
    {
        editor.getTextModel().setStrokeFlag(false);
        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText(R.string.color_none);
    }

    /**
     * Only afterTextChanged acts; the other two callbacks return without doing anything.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            if(suppressEvents)return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if(suppressEvents)return;

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if(suppressEvents)return;
            if (!isAdded())return;
            if(editor == null)return;

            String txt = s.toString();
            txt = txt.replace("\u00A0", " ");

            // When the model already holds this text, such as right after initState copies the
            // model into the field, nothing is written and setStartCol is not called.
            if (txt.equals(editor.getTextModel().getText()))
            {
                return;
            }

            suppressEvents = true;
            // Empty input stores the partition name in the model while the field stays empty, so
            // clearing the box makes the partition name the text that is drawn.
            if (txt.equals(""))
            {
                editor.getTextModel().setText(editor.getTextModel().getPartitionName());
            }
            else
            {
                editor.getTextModel().setText(txt);
            }
            suppressEvents = false;

            // Runs after suppressEvents is cleared again, so each edit that changes the stored
            // text triggers one setStartCol(3).
            editor.setStartCol(3);
        }
    };

    private TextView mirrorIcon;
    private ImageView boldIcon;
    private ImageView italicIcon;
    private ImageView underlineIcon;

    private ImageView alignLeftIcon;
    private ImageView alignCenterIcon;
    private ImageView alignRightIcon;

    /**
     * Builds a new popup each call, with one item per downloaded font in list order.
     */
    private void loadFonts()
    {
        fontList = new MenuPopup(activity);
        fontList.setListener(FontItemClickListener);
        fonts = app.getDownloadedFonts();
        for (FontModel m  : fonts)
        {
            fontList.addItem(new ListItem(activity, m.getFontName()));
        }
    }

    private void loadSizes()
    {
        sizeList = new MenuPopup(activity);
        sizeList.setListener(SizeItemClickListener);

        // The range is inclusive, giving 296 entries, where index 0 is "5" and index 295 is "300".
        for (int i = 5; i <= 300; i++)
        {
            sizeList.addItem(new ListItem(activity, "" + i));
        }
    }

    /**
     * Starts from the base class value and overrides it for the three slots this fragment owns;
     * any other slot keeps the base value.
     */
    @Override
    public int getColorForSlot(int slot)
    {
        int color = super.getColorForSlot(slot);
        switch (slot)
        {
            case 2:
                color = editor.getTextModel().getPartitionColorRGB();
                break;
            case 4:
                color = editor.getTextModel().getFontColorRGB();
                // A stored font colour of 3, 7 or 2 is reported to the picker as Color.RED instead
                // of the stored value.
                if(color == 3 || color == 7|| color == 2)color = Color.RED;
                break;
            case 21:
                color = editor.getTextModel().getStrokeColorRGB();
                break;
        }
        return color;
    }

    /**
     * collapsedHeight is read after showPanel and before setupListeners runs, so the layout
     * listener and the expand toggle always have it available.
     */
    @Override
    protected void showDefaultViews()
    {
        super.showDefaultViews();

        showPanel();
        collapsedHeight = editorContainer.getLayoutParams().height;

        loadFonts();
        loadSizes();
    }

    /**
     * A picked value of 2 is remapped by the partition's colour type: type 2 gives 3, type 4 gives
     * 7, and any other type keeps 2.
     */
    private void applyFontColor(int color)
    {
        if(suppressEvents)return;

        if (color == 2)
        {
            byte colorType = controller.getSelected().getPartitionModel().getColorType();
            switch (colorType)
            {
                case 2:
                    color = 3;
                    break;
                case 4:
                    color = 7;
                    break;
            }
        }

        // Collects the code for setStartCol: 32 when colour effects are cleared, OR'd with 3 when
        // the colour is written. For example, red to green gives 32|3 = 35, re-picking 3 while it
        // is already set gives 0|3 = 3, and re-picking the same ordinary colour passes 0.
        int changeView = 0;
        boolean hasFontChange = color != editor.getTextModel().getFontColorRGB();
        if (hasFontChange)
        {
            // 清空特殊字符样式
            editor.getTextModel().setColorEffectContent("");
            editor.getTextModel().setColorEffectNumber(0);
            resetColorEffect();
            changeView = 32;
        }

        // 选择颜色
        if(color == 3 || color == 7)
        {
            // For 3 and 7 the model is written and bits 3 are set even when the value is
            // unchanged, so re-picking either one still passes at least 3 to setStartCol.
            editor.getTextModel().setFontColorRGB(color);
            changeView |= 3;
        }
        else
        {
            if (color != editor.getTextModel().getFontColorRGB())
            {
                editor.getTextModel().setFontColorRGB(color);
                changeView |= 3;
            }
        }

        editor.setStartCol(changeView);
        updateFontColorViews();
    }

    /**
     * Always repaints the swatch, but only a real change writes the model, clears colour effects
     * and passes 35 to setStartCol.
     */
    private void applyPartitionColor(int color)
    {
        if(suppressEvents)return;
        partitionColorView.setBackgroundColor(color);
        if (color != editor.getTextModel().getPartitionColorRGB())
        {
            editor.getTextModel().setPartitionColorRGB(color);
            editor.getTextModel().setColorEffectContent("");
            editor.getTextModel().setColorEffectNumber(0);

            resetColorEffect();
            editor.setStartCol(35);
        }
    }

    /**
     * Value 2 turns the stroke off, shows "none" and passes 3 to setStartCol, even when the stroke
     * was already off. Any other value either enables the stroke or changes its colour, clearing
     * effects and passing 35. Picking the same colour while the stroke is on only repaints the
     * swatch.
     */
    private void applyStrokeColor(int color)
    {
        if(suppressEvents)return;
        // The swatch starts black and blank, so each branch below only adds its own colour or
        // label.
        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText("");

        if (color == 2)
        {
            editor.getTextModel().setStrokeFlag(false);
            strokeColorView.setText(R.string.color_none);

            editor.setStartCol(3);
        }
        else
        {
            strokeColorView.setBackgroundColor(color);
            if (!editor.getTextModel().getStrokeFlag())
            {
                editor.getTextModel().setStrokeFlag(true);
                // When the stroke is first enabled, the colour is stored and effects are cleared
                // even if it equals the stroke colour kept from before.
                editor.getTextModel().setStrokeColorRGB(color);
                editor.getTextModel().setColorEffectContent("");
                editor.getTextModel().setColorEffectNumber(0);

                resetColorEffect();
                editor.setStartCol(35);
            }
            else if(color != editor.getTextModel().getStrokeColorRGB())
            {
                editor.getTextModel().setStrokeColorRGB(color);
                editor.getTextModel().setColorEffectContent("");
                editor.getTextModel().setColorEffectNumber(0);
                resetColorEffect();
                editor.setStartCol(35);
            }
        }
    }

    /**
     * The base class sees every change first; only slots 2, 4 and 21 get handling here.
     */
    @Override
    public void onColorChanged(int type, int color)
    {
        super.onColorChanged(type, color);

        switch (type)
        {
            case 2:
                applyPartitionColor(color);
                break;
            case 4:
                applyFontColor(color);
                break;
            case 21:
                applyStrokeColor(color);
                break;
        }
    }

    /**
     * Exactly one of the three font colour views is visible after this call, chosen by whether the
     * stored colour is 3, 7 or anything else.
     */
    private void updateFontColorViews()
    {
        if (editor.getTextModel().getFontColorRGB() == 3)
        {
            fontColorPreview.setVisibility(View.GONE);
            fontColorPickButton.setVisibility(View.VISIBLE);
            fontColorOptionSeven.setVisibility(View.GONE);
        }
        else if(editor.getTextModel().getFontColorRGB() == 7)
        {
            fontColorPreview.setVisibility(View.GONE);
            fontColorPickButton.setVisibility(View.GONE);
            fontColorOptionSeven.setVisibility(View.VISIBLE);
        }
        else
        {
            fontColorPreview.setBackgroundColor(editor.getTextModel().getFontColorRGB());
            fontColorPreview.setVisibility(View.VISIBLE);
            fontColorPickButton.setVisibility(View.GONE);
            fontColorOptionSeven.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The first creation inflates, binds, fills the defaults and attaches listeners once; a
        // reused view is only detached from its old parent, so listeners are not attached twice.
        if(rootView == null)
        {
            app = (FkShowApp)activity.getApplication();
            rootView = inflater.inflate(R.layout.activity_edit_expand_partition, container, false);
            bindViews();
            showDefaultViews();
            setupListeners();
        }
        else
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null)
            {
                parent.removeView(rootView);
            }
        }
        // Runs on every creation, so the form is filled from the current selection each time the
        // view comes back.
        enabled = true;
        initState();
        return rootView;
    }

    /**
     * All three icons are reset to white before one is marked red; a position outside 0 to 2
     * leaves all of them white.
     */
    private void updateHorizontalAlignIcons(byte pos)
    {
        alignLeftIcon.setColorFilter(Color.WHITE);
        alignCenterIcon.setColorFilter(Color.WHITE);
        alignRightIcon.setColorFilter(Color.WHITE);

        switch (pos)
        {
            case 0:
                alignLeftIcon.setColorFilter(Color.RED);
                break;
            case 1:
                alignCenterIcon.setColorFilter(Color.RED);
                break;
            case 2:
                alignRightIcon.setColorFilter(Color.RED);
                break;
        }
    }

    private ImageView alignTopIcon;
    private ImageView alignMiddleIcon;
    private ImageView alignBottomIcon;

    private void updateVerticalAlignIcons(byte pos)
    {
        alignTopIcon.setColorFilter(Color.WHITE);
        alignMiddleIcon.setColorFilter(Color.WHITE);
        alignBottomIcon.setColorFilter(Color.WHITE);

        switch (pos)
        {
            case 0:
                alignTopIcon.setColorFilter(Color.RED);
                break;
            case 1:
                alignMiddleIcon.setColorFilter(Color.RED);
                break;
            case 2:
                alignBottomIcon.setColorFilter(Color.RED);
                break;
        }
    }

    @Override
    public void initState()
    {
        // Does nothing unless the fragment is enabled and the selected partition has type 2.
        if(!enabled)return;
        if(controller.getSelected().getPartitionModel().getPartitionType() != 2)return;

        // Raised before the widgets are filled, so the setText, font and colour updates below do
        // not reach the listeners and write back into the model.
        suppressEvents = true;
        super.initState();

        // The cast assumes any selection with partition type 2 is a TextDrawable.
        editor = (TextDrawable)controller.getSelected();

        // Existing text is shown only when the editor is not ready and holds non-empty text;
        // otherwise the model text is reset to the partition name, redrawn with code 3 and marked
        // not ready.
        if (!editor.isReady() && editor.getTextModel().getText() != null && !editor.getTextModel().getText().isEmpty())
        {
            inputText.setText(editor.getTextModel().getText());
        }
        else
        {
            editor.getTextModel().setText(editor.getTextModel().getPartitionName());
            inputText.setText(editor.getTextModel().getPartitionName());
            editor.setStartCol(3);
            editor.setReady(false);
        }

        fontNameView.setText(editor.getFont().getFontName());
        // The typeface is applied again on every initState, not only when the font changes.
        editor.setTypeface(app.getTypeface(activity, editor.getFont()));

        fontSizeView.setText(editor.getTextModel().getFontSize() + "");

        updateFontColorViews();
        partitionColorView.setBackgroundColor(editor.getTextModel().getPartitionColorRGB());

        if (editor.getTextModel().getFontBold())
            boldIcon.setColorFilter(Color.RED);
        else
            boldIcon.setColorFilter(Color.WHITE);

        if (editor.getTextModel().getFontItalic())
            italicIcon.setColorFilter(Color.RED);
        else
            italicIcon.setColorFilter(Color.WHITE);

        if (editor.getTextModel().getFontUnderline())
            underlineIcon.setColorFilter(Color.RED);
        else
            underlineIcon.setColorFilter(Color.WHITE);

        byte hpos = editor.getTextModel().getFontPositionX();
        updateHorizontalAlignIcons(hpos);

        byte vpos = editor.getTextModel().getFontPositionY();
        updateVerticalAlignIcons(vpos);

        if (editor.getTextModel().getMirrorFlag())
            mirrorIcon.setTextColor(Color.RED);
        else
            mirrorIcon.setTextColor(Color.WHITE);

        updateLineIntervalText();

        // The stroke swatch is reset, then shows either the stroke colour or the "none" label.
        strokeColorView.setText("");
        strokeColorView.setBackgroundColor(Color.BLACK);
        if (editor.getTextModel().getStrokeFlag())
            strokeColorView.setBackgroundColor(editor.getTextModel().getStrokeColorRGB());
        else
            strokeColorView.setText(R.string.color_none);

        // Lowered only after all widgets are filled, so later user edits reach the listeners
        // again.
        suppressEvents = false;
    }

    private LinearLayout strokeColorButton;
    private TextView strokeColorView;

    private TextView lineSpacingText;

    @Override
    protected void bindViews()
    {
        super.bindViews();

        inputText = (EditText)rootView.findViewById(R.id.editTextPartition);
        expandButton = (ImageView)rootView.findViewById(R.id.expandButton);

        editorContainer = (RelativeLayout)rootView.findViewById(R.id.partitionEditContainer);

        mirrorIcon = (TextView) rootView.findViewById(R.id.mirrorIcon);
        boldIcon = (ImageView) rootView.findViewById(R.id.boldIcon);
        italicIcon = (ImageView) rootView.findViewById(R.id.italicIcon);
        underlineIcon = (ImageView) rootView.findViewById(R.id.underlineIcon);

        alignLeftIcon = (ImageView) rootView.findViewById(R.id.alignLeftIcon);
        alignCenterIcon = (ImageView) rootView.findViewById(R.id.alignCenterIcon);
        alignRightIcon = (ImageView) rootView.findViewById(R.id.alignRightIcon);

        fontNameView = (TextView)rootView.findViewById(R.id.fontNameView);
        fontNameButton = (LinearLayout)rootView.findViewById(R.id.fontNameButton);
        fontSizeView = (TextView)rootView.findViewById(R.id.fontSizeView);
        fontSizeButton = (LinearLayout)rootView.findViewById(R.id.fontSizeButton);
        fontColorPreview = (TextView)rootView.findViewById(R.id.fontColorPreview);
        fontColorOptionSeven = (LinearLayout)rootView.findViewById(R.id.fontColorOptionSeven);
        fontColorPickButton = (LinearLayout)rootView.findViewById(R.id.fontColorPickButton);
        fontColorButton = (LinearLayout)rootView.findViewById(R.id.fontColorButton);
        partitionColorView = (TextView)rootView.findViewById(R.id.partitionColorView);
        partitionColorButton = (LinearLayout)rootView.findViewById(R.id.partitionColorButton);

        alignTopIcon = (ImageView)rootView.findViewById(R.id.alignTopIcon);
        alignMiddleIcon = (ImageView)rootView.findViewById(R.id.alignMiddleIcon);
        alignBottomIcon = (ImageView)rootView.findViewById(R.id.alignBottomIcon);

        decreaseInterval = (ImageView) rootView.findViewById(R.id.decreaseInterval);
        increaseInterval = (ImageView) rootView.findViewById(R.id.increaseInterval);
        lineSpacingText = (TextView)rootView.findViewById(R.id.lineSpacingText);

        strokeColorView = (TextView)rootView.findViewById(R.id.strokeColorView);
        strokeColorButton = (LinearLayout)rootView.findViewById(R.id.strokeColorButton);
    }

    private ImageView decreaseInterval;
    private ImageView increaseInterval;

    /**
     * Last touch point on inputText, in that view's own coordinates; the touch listener writes it
     * and the layout listener reads it.
     */
    private Point touchPos = new Point();

    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        inputText.addTextChangedListener(textWatcher);
        inputText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                touchPos.x = (int)event.getX();
                touchPos.y = (int)event.getY();
                // Returning false leaves the touch to the EditText, so the cursor and focus still
                // react normally.
                return false;
            }
        });
        // Fires on every layout pass of the window, for example when the soft keyboard resizes the
        // visible frame, and acts only while inputText has focus.
        editorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (!inputText.isFocused())
                    return;
                Rect visibleRect = new Rect();
                editorContainer.getWindowVisibleDisplayFrame(visibleRect);
                int[] point = new int[2];
                editorContainer.getLocationOnScreen(point);
                // the last touch point lies outside the visible window area
                if (!visibleRect.contains(touchPos.x, touchPos.y + point[1]))
                {
                    // Scrolls the input by the distance from the container's screen top to the
                    // bottom of the visible frame; for example, a visible bottom of 1200 and a
                    // container top of 400 give a scroll of 800.
                    int scrollY = visibleRect.bottom - point[1];
                    inputText.setScrollY(scrollY);
                    return;
                }
                // Keeps the container at the height that matches the current mode, collapsed when
                // autoScroll is true and full height otherwise, so layout passes do not leave it
                // at the other size.
                if(autoScroll && editorContainer.getLayoutParams().height != collapsedHeight)
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight);
                    editorContainer.setLayoutParams(params);
                }

                if(!autoScroll && editorContainer.getLayoutParams().height != LinearLayout.LayoutParams.MATCH_PARENT)
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    editorContainer.setLayoutParams(params);
                }
            }
        });

        // Every control below routes to onClick, which tells them apart by view id.
        mirrorIcon.setOnClickListener(this);
        boldIcon.setOnClickListener(this);
        italicIcon.setOnClickListener(this);
        underlineIcon.setOnClickListener(this);
        alignLeftIcon.setOnClickListener(this);
        alignCenterIcon.setOnClickListener(this);
        alignRightIcon.setOnClickListener(this);
        alignTopIcon.setOnClickListener(this);
        alignMiddleIcon.setOnClickListener(this);
        alignBottomIcon.setOnClickListener(this);
        decreaseInterval.setOnClickListener(this);
        increaseInterval.setOnClickListener(this);
        fontNameButton.setOnClickListener(this);
        fontSizeButton.setOnClickListener(this);
        fontColorButton.setOnClickListener(this);
        partitionColorButton.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        strokeColorButton.setOnClickListener(this);
    }




    @Override
    public void onClick(View v)
    {
        // The base class handles each click first; the position reads below let the alignment
        // cases skip work when nothing changes.
        super.onClick(v);

        int id = v.getId();
        byte h = editor.getTextModel().getFontPositionX();
        byte l = editor.getTextModel().getFontPositionY();

        switch (id)
        {
            case R.id.expandButton:
                // The toggle only recognises the two known heights; any other height leaves both
                // the icon and autoScroll unchanged.
                if(editorContainer.getLayoutParams().height == LinearLayout.LayoutParams.MATCH_PARENT)
                {
                    expandButton.setImageResource(R.drawable.ic_arrow_down_gray);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight);
                    editorContainer.setLayoutParams(params);
                    autoScroll = true;
                }
                else if(editorContainer.getLayoutParams().height == collapsedHeight)
                {
                    expandButton.setImageResource(R.drawable.ic_arrow_up_gray);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    editorContainer.setLayoutParams(params);
                    autoScroll = false;
                }
                break;
            case R.id.mirrorIcon:
                // The mirror, bold, italic and underline cases share one pattern: flip the model
                // flag, colour the icon red when on and white when off, then pass 3 to
                // setStartCol.
                if (editor.getTextModel().getMirrorFlag())
                {
                    editor.getTextModel().setMirrorFlag(false);
                    mirrorIcon.setTextColor(Color.WHITE);
                }
                else
                {
                    editor.getTextModel().setMirrorFlag(true);
                    mirrorIcon.setTextColor(Color.RED);
                }
                editor.setStartCol(3);
                break;
            case R.id.boldIcon:
                if (editor.getTextModel().getFontBold())
                {
                    editor.getTextModel().setFontBold(false);
                    boldIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getTextModel().setFontBold(true);
                    boldIcon.setColorFilter(Color.RED);
                }
                editor.setStartCol(3);
                break;
            case R.id.italicIcon:
                if (editor.getTextModel().getFontItalic())
                {
                    editor.getTextModel().setFontItalic(false);
                    italicIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getTextModel().setFontItalic(true);
                    italicIcon.setColorFilter(Color.RED);
                }

                editor.setStartCol(3);
                break;
            case R.id.underlineIcon:
                if (editor.getTextModel().getFontUnderline())
                {
                    editor.getTextModel().setFontUnderline(false);
                    underlineIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    editor.getTextModel().setFontUnderline(true);
                    underlineIcon.setColorFilter(Color.RED);
                }
                editor.setStartCol(3);
                break;

            case R.id.alignLeftIcon:
                // Each horizontal alignment case writes only when the position changes, so
                // clicking the active alignment does nothing.
                if (h != 0)
                {
                    editor.getTextModel().setFontPositionX((byte) 0);
                    updateHorizontalAlignIcons((byte) 0);
                    editor.setStartCol(3);
                }
                break;
            case R.id.alignCenterIcon:
                if (h != 1)
                {
                    editor.getTextModel().setFontPositionX((byte) 1);
                    updateHorizontalAlignIcons((byte) 1);
                    editor.setStartCol(3);
                }
                break;
            case R.id.alignRightIcon:
                if (h != 2)
                {
                    editor.getTextModel().setFontPositionX((byte) 2);
                    updateHorizontalAlignIcons((byte) 2);
                    editor.setStartCol(3);
                }
                break;
            case R.id.alignTopIcon:
                // While the in-effect index is 4 or 5, vertical alignment clicks return at once
                // and change neither the model nor the icons.
                if (editor.getTextModel().getInEffectsIndex() == 4 || editor.getTextModel().getInEffectsIndex() == 5)
                {
                    return;
                }
                if (l != 0)
                {
                    editor.getTextModel().setFontPositionY((byte) 0);
                    updateVerticalAlignIcons((byte) 0);
                    editor.setStartCol(3);
                }
                break;
            case R.id.alignMiddleIcon:
                if (editor.getTextModel().getInEffectsIndex() == 4 || editor.getTextModel().getInEffectsIndex() == 5)
                {
                    return;
                }
                if (l != 1)
                {
                    editor.getTextModel().setFontPositionY((byte) 1);
                    updateVerticalAlignIcons((byte) 1);
                    editor.setStartCol(3);
                }
                break;
            case R.id.alignBottomIcon:
                if (editor.getTextModel().getInEffectsIndex() == 4 || editor.getTextModel().getInEffectsIndex() == 5)
                {
                    return;
                }
                if (l != 2)
                {
                    editor.getTextModel().setFontPositionY((byte) 2);
                    updateVerticalAlignIcons((byte) 2);
                    editor.setStartCol(3);
                }
                break;
            case R.id.decreaseInterval:
                // The helpers keep the interval within 0 to 100; the label is refreshed even when
                // the step is rejected.
                decreaseLineInterval();
                updateLineIntervalText();
                break;

            case R.id.increaseInterval:
                increaseLineInterval();
                updateLineIntervalText();
                break;

            case R.id.fontNameButton:
                fontList.showBelow(fontNameView);
                break;

            case R.id.fontSizeButton:
                sizeList.showBelow(fontSizeView);
                break;

            case R.id.fontColorButton:
            {
                // Transparency is offered for the font unless the colour type is 1, and both more
                // colours and gradient depend only on a non-zero gray level.
                boolean enableTransparent = editor.getTextModel().getColorType() != 1;
                boolean enableMoreColor = editor.getTextModel().getGrayLevel() != 0;
                boolean enableGradient = editor.getTextModel().getGrayLevel() != 0;
                showColorPicker(4, enableTransparent, false, enableMoreColor, enableGradient, false);
                break;
            }

            case R.id.partitionColorButton:
            {
                // The partition colour is never offered as transparent, and its last picker
                // argument is true, unlike the font colour call.
                boolean enableTransparent = false;
                boolean enableMoreColor = editor.getTextModel().getGrayLevel() != 0;
                boolean enableGradient = editor.getTextModel().getGrayLevel() != 0;
                showColorPicker(2, enableTransparent, false, enableMoreColor, enableGradient, true);
            }
                break;

            case R.id.strokeColorButton:
            {
                // The stroke picker always allows transparency, alongside the same gray-level
                // rules as the other two pickers.
                boolean enableTransparent = true;
                boolean enableMoreColor = editor.getTextModel().getGrayLevel() != 0;
                boolean enableGradient = editor.getTextModel().getGrayLevel() != 0;
                showColorPicker(21, enableTransparent, false, enableMoreColor, enableGradient, true);
                break;
            }
        }
    }

    private void decreaseLineInterval()
    {
        // At 0 the next step would give -1 and is rejected, so neither the model nor the drawing
        // changes.
        int val = editor.getTextModel().getLineInterval()-1;
        if (val >= 0)
        {
            editor.getTextModel().setLineInterval(val);
            editor.setStartCol(3);
        }
    }

    private void increaseLineInterval()
    {
        // At 100 the next step would give 101 and is rejected.
        int val = editor.getTextModel().getLineInterval()+1;
        if (val <= 100)
        {
            editor.getTextModel().setLineInterval(val);
            editor.setStartCol(3);
        }
    }

    private void updateLineIntervalText()
    {
        // The hint is a format string whose single argument is the interval; Locale.US keeps the
        // number in ASCII digits whatever the device locale.
        String srcTxt = getString(R.string.edit_line_interval_hint);
        if (lineSpacingText != null)
        {
            lineSpacingText.setText(String.format(Locale.US, srcTxt, editor.getTextModel().getLineInterval()));
        }
    }

}
