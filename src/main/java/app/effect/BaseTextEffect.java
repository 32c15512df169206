/*
 * Shared layout and drawing for the text effects. The constructor fixes the drawing area, copies
 * the paint and builds the per-character color cycle. A subclass then calls layout() and
 * computeBaseline() before drawing. layout() splits the text into one-character strings with their
 * left x positions, then leaves the paint center-aligned, so every later draw x is a character
 * center. Each draw runs drawText → drawHorizontal or drawVertical, which pick a rotation by
 * fontT, → drawStroked, which paints the outline and then the fill. getChar() must come before a
 * character is drawn because it may set the paint color.
 */
package app.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.config.ImageConstants;
import app.util.ColorUtils;
import app.util.LocaleHelper;

import com.fk189.fkshow.model.CoolModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 特技特效基类
 */
public abstract class BaseTextEffect {

    protected CoolModel model;
    protected Paint paint;
    protected Context context;
    protected int width;
    protected int height;
    protected int centerY;
    protected int baseline;
    /**
     * -1 means no spacing was given; layout() replaces it with 0 before it is used in any width
     * sum.
     */
    private int spacing = -1;
    /**
     * Holds Float values, one per accepted character, measured from 0 before startOffset is added;
     * always index-aligned with chars.
     */
    protected List positions = new ArrayList();  // 每个字符的起始x坐标
    /**
     * One-character strings in drawing order, which is the reverse of the text for fontT 2 and 3.
     */
    protected List chars = new ArrayList();
    protected float startOffset = 0;             // 文字整体居中偏移
    private List colors = new ArrayList();       // Partition 多色列表（按字符循环）
    /**
     * Lower-cased locale language, read once here; isRotatedChar compares it with "ja".
     */
    private String language;

    protected BaseTextEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        this.spacing = itemSpacing;
        this.model = model;
        // In vertical mode the two sizes are swapped, so the text is laid out along the target's
        // height. Each subclass's render then passes its finished bitmap to BitmapUtils.rotate in
        // that mode.
        if (model.getIsHorizontalText()) {
            this.width = w;
            this.height = h;
        } else {
            this.width = h;
            this.height = w;
        }
        this.context = ctx;
        this.centerY = this.height / 2;
        // A copy, so the color, style, stroke width and alignment changes made by this class never
        // reach the caller's paint.
        this.paint = new Paint(paint);

        // 构建颜色列表（用于 Partition 效果）
        if (this.model.getColorType() != 1
                && (this.model.getFontColorRGB() == 3 || this.model.getFontColorRGB() == 7)) {
            // With any other settings colors stays empty. getChar applies colors only under this
            // same test, and only when the color-effect content is also empty.
            this.colors = ColorUtils.buildColorList(
                    this.model.getStrokeFlag(),
                    this.model.getStrokeColorRGB(),
                    this.model.getPartitionColorRGB(),
                    this.model.getColorType());
        }

        // Read once per effect, so a locale change after construction does not affect
        // isRotatedChar.
        language = LocaleHelper.getInstance().getLocale().getLanguage().toLowerCase();
    }

    /** 方向统一绘制：根据水平/垂直模式选择对应方法 */
    protected void drawText(Canvas canvas, String ch, float x, float y, Paint p) {
        // The vertical table is the horizontal one shifted by one: vertical fontT n behaves like
        // horizontal fontT (n + 1) mod 4, so vertical 3 is the plain case that horizontal draws
        // for 0.
        if (model.getIsHorizontalText()) {
            drawHorizontal(canvas, ch, x, y, p);
        } else {
            drawVertical(canvas, ch, x, y, p);
        }
    }

    /**
     * 横屏绘制
     * fontT: 0=原样, 1=逆时针旋转90°, 2=旋转180°, 3=顺时针旋转90°
     */
    protected void drawHorizontal(Canvas canvas, String ch, float x, float y, Paint p) {
        // fontT values outside 0..3 match no case, so nothing is drawn for the character.
        switch (model.getFontT()) {
            case 0:
                // 原样绘制
                drawStroked(canvas, ch, x, y);
                break;
            case 1:
                // 逆时针旋转90°
                if (isRotatedChar(ch)) {
                    // Characters accepted by isRotatedChar are drawn upright here, without the
                    // 270° turn.
                    drawStroked(canvas, ch, x, y);
                } else {
                    // save/restore keeps the turn from reaching later characters. The second
                    // translate runs in the turned frame and shifts by half the measured glyph
                    // height and width, so the turned glyph sits around (x, y) instead of hanging
                    // off one corner.
                    canvas.save();
                    float cw = measureWidth(ch, p);
                    float ch2 = measureHeight(ch, p);
                    canvas.translate(x, y);
                    canvas.rotate(270);
                    canvas.translate(0 + ch2 / 2, 0 - cw / 2);
                    // y comes from centerOffset, which adds half the glyph height to the font's
                    // line-box centering offset.
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                }
                break;
            case 2:
                // 旋转180°
                canvas.save();
                // Every character is turned 180° here, including those isRotatedChar accepts.
                canvas.translate(x, y);
                canvas.rotate(180);
                drawStroked(canvas, ch, 0, centerOffset(ch, p));
                canvas.restore();
                break;
            case 3:
                // 顺时针旋转90°
                if (isRotatedChar(ch)) {
                    // In the clockwise case, characters accepted by isRotatedChar are turned 180°
                    // instead of 90°.
                    canvas.save();
                    canvas.translate(x, y);
                    canvas.rotate(180);
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                } else {
                    canvas.save();
                    float cw = measureWidth(ch, p);
                    float ch2 = measureHeight(ch, p);
                    canvas.translate(x, y);
                    canvas.rotate(90);
                    canvas.translate(0 - ch2 / 2, 0 - cw / 2);
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                }
                break;
        }
    }

    /**
     * 垂直绘制
     * fontT: 0=逆时针旋转90°, 1=旋转180°, 2=顺时针旋转90°, 3=原样
     */
    protected void drawVertical(Canvas canvas, String ch, float x, float y, Paint p) {
        // Same transforms as drawHorizontal, with each case moved down one fontT value.
        switch (model.getFontT()) {
            case 0:
                // 逆时针旋转90°
                if (isRotatedChar(ch)) {
                    drawStroked(canvas, ch, x, y);
                } else {
                    canvas.save();
                    float cw = measureWidth(ch, p);
                    float ch2 = measureHeight(ch, p);
                    canvas.translate(x, y);
                    canvas.rotate(270);
                    canvas.translate(0 + ch2 / 2, 0 - cw / 2);
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                }
                break;
            case 1:
                // 旋转180°
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(180);
                drawStroked(canvas, ch, 0, centerOffset(ch, p));
                canvas.restore();
                break;
            case 2:
                // 顺时针旋转90°
                if (isRotatedChar(ch)) {
                    canvas.save();
                    canvas.translate(x, y);
                    canvas.rotate(180);
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                } else {
                    canvas.save();
                    float cw = measureWidth(ch, p);
                    float ch2 = measureHeight(ch, p);
                    canvas.translate(x, y);
                    canvas.rotate(90);
                    canvas.translate(0 - ch2 / 2, 0 - cw / 2);
                    drawStroked(canvas, ch, 0, centerOffset(ch, p));
                    canvas.restore();
                }
                break;
            case 3:
                // 原样绘制
                drawStroked(canvas, ch, x, y);
                break;
        }
    }

    /**
     * 带描边的绘制
     */
    protected void drawStroked(Canvas canvas, String text, float x, float y) {
        // Two passes when stroking is on. First, a FILL_AND_STROKE pass in the stroke color at
        // width strokeValue + 1, which spreads past the glyph edge. Then the normal pass in the
        // saved color goes on top. Reversing the order would hide the fill under the outline.
        if (model.getStrokeFlag()) {
            byte strokeWidth = model.getStrokeValue();
            int oldColor = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();

            // 描边阶段
            paint.setColor(model.getStrokeColorRGB());
            paint.setStrokeWidth(strokeWidth + 1);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawText(text, x, y, paint);

            // 恢复填充
            paint.setColor(oldColor);
            // Stroke width goes back to 0, not to any earlier value; color and style are restored
            // from the saved values.
            paint.setStrokeWidth(0);
            paint.setStyle(oldStyle);
        }
        // Without stroking, this is the only pass.
        canvas.drawText(text, x, y, paint);
    }

    /** 单个字符垂直居中偏移 */
    protected float centerOffset(String ch, Paint p) {
        // chHeight / 2 is integer division before widening, and the font metrics come from
        // this.paint rather than p. For example, height 21, top −30 and bottom 8 give 10 + (38/2 −
        // 8) = 21.
        int chHeight = measureHeight(ch, p);
        float result = chHeight / 2;
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        result += (fm.bottom - fm.top) / 2 - fm.bottom;
        return result;
    }

    /** 取字符，并在 Partition 多色模式下更新画笔颜色 */
    protected String getChar(int index) {
        // Side effect: sets colors[index mod size] as the paint color, and it stays set for
        // whatever is drawn next, so the caller must draw the character after this call. With 3
        // colors, index 4 takes colors[1].
        if (model.getColorEffectContent().isEmpty()
                && model.getColorType() != 1
                && (model.getFontColorRGB() == 3 || model.getFontColorRGB() == 7)) {
            int idx = index % colors.size();
            paint.setColor((Integer) colors.get(idx));
        }
        return (String) chars.get(index);
    }

    /**
     * Returns the tight ink bounds of the glyph, not the font's line height.
     */
    protected int measureHeight(String ch, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(ch, 0, ch.length(), rect);
        return rect.height();
    }

    protected int measureWidth(String ch, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(ch, 0, ch.length(), rect);
        return rect.width();
    }

    /** 字符布局计算 */
    protected void layout() {
        String text = model.getText();
        // Empty text leaves positions and chars empty, so the render loops draw nothing.
        if (text.equals("")) return;

        // Measuring runs under LEFT alignment. The method ends by switching to CENTER, which is
        // why subclasses add half the glyph width to positions when drawing.
        paint.setTextAlign(Paint.Align.LEFT);

        // On a repeat call the previous character count is kept and the width limit below is
        // switched off, so a re-layout never drops characters. colors is kept.
        int loopCount = text.length();
        boolean flag = false;
        if (positions.size() != 0) {
            loopCount = positions.size();
            flag = true;
            positions.clear();
            chars.clear();
        }

        // 未指定间距时使用 0
        if (spacing == -1) {
            spacing = 0;
        }

        float xPos = 0;
        Rect rect = new Rect();
        // Each character is measured on its own: substring(i, i + 1) takes one UTF-16 unit, and a
        // space is measured as "-" so it still takes room.
        for (int i = 0; i < loopCount; i++) {
            String current;
            int rectWidth = 0;

            switch (model.getFontT()) {
                case 0:
                    current = text.substring(i, i + 1);
                    if (current.equals(" ")) {
                        paint.getTextBounds("-", 0, 1, rect);
                    } else {
                        paint.getTextBounds(current, 0, 1, rect);
                    }
                    rectWidth = rect.width();
                    break;
                case 1:
                    current = text.substring(i, i + 1);
                    if (current.equals(" ")) {
                        paint.getTextBounds("-", 0, 1, rect);
                    } else {
                        paint.getTextBounds(current, 0, 1, rect);
                    }
                    // For fontT 1 and 3 the glyph is turned 90°, so its height is the room it
                    // takes along the line. Characters accepted by isRotatedChar stay upright and
                    // use their width.
                    rectWidth = isRotatedChar(current) ? rect.width() : rect.height();
                    break;
                case 2:
                    // fontT 2 and 3 walk the text from its last character.
                    current = text.substring(text.length() - 1 - i, text.length() - 1 - i + 1);
                    if (current.equals(" ")) {
                        paint.getTextBounds("-", 0, 1, rect);
                    } else {
                        paint.getTextBounds(current, 0, 1, rect);
                    }
                    rectWidth = rect.width();
                    break;
                case 3:
                    current = text.substring(text.length() - 1 - i, text.length() - 1 - i + 1);
                    if (current.equals(" ")) {
                        paint.getTextBounds("-", 0, 1, rect);
                    } else {
                        paint.getTextBounds(current, 0, 1, rect);
                    }
                    rectWidth = isRotatedChar(current) ? rect.width() : rect.height();
                    break;
                default:
                    current = text.substring(i, i + 1);
                    if (current.equals(" ")) {
                        paint.getTextBounds("-", 0, 1, rect);
                    } else {
                        paint.getTextBounds(current, 0, 1, rect);
                    }
                    rectWidth = rect.width();
                    break;
            }

            // On the first pass only, layout stops at the first character whose width plus spacing
            // would pass width, and the rest are dropped. For example, with width 100, spacing 2
            // and 30 px glyphs, the check passes at 32, 64 and 96 but fails at 128, so three
            // characters are kept and xPos ends at 96.
            if (xPos + rectWidth + spacing > width && !flag) {
                break;
            }
            positions.add(xPos);
            chars.add(current);
            xPos += rectWidth + spacing;
        }

        // 去掉最后一个多余的 spacing，并计算居中偏移
        xPos -= spacing;
        // Continuing the example, the trailing spacing brings xPos to 94, and startOffset is (100
        // − 94) / 2 = 3.
        startOffset = (width - xPos) / 2;

        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** 判断是否为需要特殊旋转处理的日文字符 */
    protected boolean isRotatedChar(String ch) {
        // True only under a Japanese locale, and only for characters listed in
        // ImageConstants.JA_CHARS.
        return language.equals("ja") && ImageConstants.JA_CHARS.contains(ch);
    }

    /** 计算垂直居中基线 */
    protected void computeBaseline() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Centers the font's line box (baseline + top to baseline + bottom) on centerY, since this
        // equals centerY − (top + bottom)/2. For example, height 64 with top −30 and bottom 8
        // gives 32 + 19 − 8 = 43.
        baseline = centerY + (fm.bottom - fm.top) / 2 - fm.bottom;
    }
}
