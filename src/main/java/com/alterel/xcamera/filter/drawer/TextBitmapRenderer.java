/*
 * Renders a text property into an ARGB bitmap for use as a GL texture. drawText reuses one bitmap
 * and canvas unless the bitmap was recycled. It resets the paint from the property (font file,
 * bold, color), clears the canvas and splits the text into lines. It shrinks the text size until
 * every line fits the width and all lines fit the height, then draws the lines. Each valid
 * addition entry then redraws the lines as a solid color or gradient, filled or stroked. The
 * paint, bitmap, canvas and font metrics are shared across calls, so calls must not overlap.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.util2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TextBitmapRenderer {

    private String fontDirectory;
    protected Paint paint;
    protected Bitmap bitmap;
    protected Canvas canvas;
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();


    public void setFontDirectory(String fontDirectory) {
        this.fontDirectory = fontDirectory;
    }

    /**
     * Resets typeface, color, style and shader on every call so settings left by a previous stroke
     * pass do not carry into the next text. A missing or unloadable font file leaves the default
     * typeface.
     */
    private void applyPaint(Element.TextProperty property) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        paint.setTypeface(Typeface.DEFAULT);
        if (!TextUtils.isEmpty(property.getFont())) {
            File fontFile = new File(fontDirectory, property.getFont());
            if (fontFile.exists()) {
                try {
                    Typeface typeface = Typeface.createFromFile(fontFile);
                    paint.setTypeface(typeface);
                } catch (Exception e) {
                }
            }
        }

        paint.setFakeBoldText(property.isBold());

        paint.setStyle(Paint.Style.FILL); // 填充模式
        // Black is the fallback when no color is given or Color.parseColor rejects it.
        paint.setColor(Color.BLACK);
        String textColor = property.getColor();
        if (!TextUtils.isEmpty(textColor)) {
            try {
                paint.setColor(Color.parseColor(textColor));
            } catch (Exception ignored) {
            }
        }
        paint.setShader(null);
    }


    /**
     * The bitmap size is fixed when the bitmap is created. A later property with a different width
     * or height reuses the old bitmap until that bitmap is recycled.
     */
    public Bitmap drawText(Element.TextProperty property, String text) {
        long start = System.currentTimeMillis();

        // #region 生成bitmap，绘制纹理
        if (bitmap == null || bitmap.isRecycled()) {
            int width = (int) MappingUtils.doubleWidth(property.getWidth());
            int height = (int) MappingUtils.doubleWidth(property.getHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        applyPaint(property);
        // Clearing with PorterDuff CLEAR makes the reused bitmap fully transparent, so no text
        // from the previous call remains.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        String[] lines = text.split("\n"); // 按换行符分行
        fitTextSize(lines, MappingUtils.doubleHeight(property.getMaxFontSize()), MappingUtils.doubleHeight(property.getMinFontSize()));

        paint.getFontMetrics(fontMetrics);
        //绘制主文本，主题颜色
        drawLines(lines, property.getAlign());

        //绘制附加的描边/渐变效果
        if (property.getAdditions() != null) {
            paint.setStyle(Paint.Style.STROKE); //绘制线条
            float width = paint.measureText(text);
            // left centers the whole unsplit text and is used only as the start of a horizontal
            // gradient, not for line placement.
            float left = (bitmap.getWidth() - width) * 0.5f;

            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);

            List<Integer> colors = new ArrayList<>();
            for (Element.TextProperty.TextStroke stroke : property.getAdditions()) {
                if (stroke == null || stroke.getColors() == null) continue;
                colors.clear();
                for (String str : stroke.getColors()) {
                    try {
                        int val = Color.parseColor(str);
                        colors.add(val);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (colors.isEmpty()) continue;

                // LinearGradient needs one position per color, so an addition whose percent array
                // length differs from the number of valid colors is skipped. Invalid color strings
                // were already dropped above.
                if (stroke.getColorPercent() != null && colors.size() != stroke.getColorPercent().length) {
                    continue;
                }

                int[] val = new int[colors.size()];
                for (int i = 0; i < colors.size(); ++i) {
                    val[i] = colors.get(i);
                }

                Paint.Style style = Paint.Style.FILL;

                //设置当前着色模式
                if (!TextUtils.isEmpty(stroke.getStyle()) && "stroke".equalsIgnoreCase(stroke.getStyle())) {
                    style = Paint.Style.STROKE;
                }
                paint.setStyle(style);

                // Two or more colors give a gradient, vertical unless the orientation is
                // "horizontal"; a single color is drawn solid with the shader removed.
                if (val.length > 1) {
                    boolean vertical = !"horizontal".equalsIgnoreCase(stroke.getOrientation());
                    LinearGradient gradient;
                    if (vertical) {
                        gradient = new LinearGradient(0, bitmap.getHeight() + fontMetrics.ascent,
                                0, (fontMetrics.bottom - fontMetrics.top), val, stroke.getColorPercent(), Shader.TileMode.CLAMP);
                    } else {
                        gradient = new LinearGradient(left, 0.f,
                                left + rect.width() , 0.f, val, stroke.getColorPercent(), Shader.TileMode.CLAMP);
                    }

                    paint.setShader(gradient);
                } else {
                    try {
                        paint.setShader(null);
                        paint.setColor(val[0]);
                    } catch (Exception ignored) {
                        continue;
                    }
                }

                // A non-positive stroke size falls back to a 1-pixel width instead of the scaled
                // size.
                if (stroke.getStrokeSize() > 0) {
                    paint.setStrokeWidth(MappingUtils.doubleHeight(stroke.getStrokeSize()));
                } else {
                    paint.setStrokeWidth(1);
                }

                // Each addition redraws all lines over the main text, so later additions paint on
                // top of earlier ones.
                drawLines(lines, property.getAlign());
            }
        }

        // #endregion

        long cost = System.currentTimeMillis() - start;
        Logger.info("DrawString to Bitmap cost: " + cost + " string:" + text);

        return bitmap;
    }

    /**
     * Line height is |ascent| + descent + leading. Each baseline is offset by i line heights plus
     * half the space left after removing the font's bottom and top, so every line is vertically
     * centered within its slot. For example, a 200-pixel bitmap and a 120-pixel line give left =
     * 40 unless align is "leftCenter", which starts at 0.
     */
    private void drawLines(String[] lines, String align) {
        float fontHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent + fontMetrics.leading;
        for (int i = 0; i < lines.length; ++i) {
            float width = paint.measureText(lines[i]);
            float left;
            float bottom;

            if ("leftCenter".equals(align)) {
                left = 0;
                bottom = fontHeight * i + (fontHeight - fontMetrics.bottom - fontMetrics.top) * 0.5f;
            } else {
                left = (bitmap.getWidth() - width) * 0.5f;
                bottom = fontHeight * i + (fontHeight - fontMetrics.bottom - fontMetrics.top) * 0.5f;
            }
            canvas.drawText(lines[i], left, bottom, paint);
        }
    }

    /**
     * Steps down one unit at a time from start until the text fits the bitmap width. If nothing
     * fits down to end, it returns end, or 1 when end is not positive.
     */
    private float findFittingSize(float start, float end, String text) {
        float current = start;
        while (current >= end) {
            paint.setTextSize(current);
            float stringWidth = paint.measureText(text);
            if (stringWidth > bitmap.getWidth()) {
                --current;
            } else {
                return current;
            }
        }
        return end <= 0 ? 1 : end;
    }

    /**
     * Uses the smallest size that fits across all lines so every line shares one size. If the
     * stacked lines are still taller than the bitmap, it retries from one unit smaller. For
     * example, lines fitting at 40 and 32 give 32; three lines too tall at 32 restart the search
     * at 31.
     */
    private void fitTextSize(String[] lines, float max, float min) {
        paint.setTextSize(max); // 设置初始大小

        float minSize = max;
        for (int i = 0; i < lines.length; ++i) {
            float size = findFittingSize(max, min, lines[i]);
            if (size < minSize) minSize = size;
        }

        paint.setTextSize(minSize);
        paint.getFontMetrics(fontMetrics);
        float fontHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent + fontMetrics.leading;
        float stringHeight = fontHeight * lines.length;
        if (stringHeight > bitmap.getHeight()) {
            fitTextSize(lines, minSize - 1, min);
        }
    }



}
