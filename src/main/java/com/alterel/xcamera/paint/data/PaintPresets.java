/*
 * Builds the fixed list of brush choices for the paint screen: one mosaic preset followed by six
 * solid-color presets, each a new Stroke filled in by one of two private factories. createPresets
 * calls the factories in display order and returns a new mutable list on every call, so a caller's
 * changes never reach later results.
 */
package com.alterel.xcamera.paint.data;

import android.graphics.Color;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.paint.model.MosaicBrush;
import com.alterel.xcamera.paint.model.PaintSetting;
import com.alterel.xcamera.paint.model.Stroke;

import java.util.ArrayList;
import java.util.List;

public class PaintPresets {

    public static List<Stroke> createPresets() {
        List<Stroke> presetStrokes = new ArrayList<>();
        // The mosaic entry comes first with MosaicBrush value 0;
        // PaintGLSurfaceView.applyDefaultPaintItem builds the same stroke as its default brush.
        presetStrokes.add(createMosaicPreset("mosaic_grid",0, R.drawable.paint_mosaic_grid));
        // Color.parseColor reads these #AARRGGBB strings, and every preset here uses alpha FF, so
        // all six colors are fully opaque.
        presetStrokes.add(createColorPreset("color_yellow", Color.parseColor("#FFFDD153"), R.drawable.paint_color_yellow));
        presetStrokes.add(createColorPreset("color_red", Color.parseColor("#FFEF4635"), R.drawable.paint_color_red));
        presetStrokes.add(createColorPreset("color_green", Color.parseColor("#FF69AC43"), R.drawable.paint_color_green));
        presetStrokes.add(createColorPreset("color_blue",  Color.parseColor("#FF6EC8D0"), R.drawable.paint_color_blue));
        presetStrokes.add(createColorPreset("color_white", Color.parseColor("#FFFFFFFF"), R.drawable.paint_color_white));
        presetStrokes.add(createColorPreset("color_black", Color.parseColor("#FF000000"), R.drawable.paint_color_black));
        return presetStrokes;
    }

    private static Stroke createMosaicPreset(String label, int value,int drawableResId){
        Stroke mosaic = new Stroke();
        mosaic.setLabel(label);

        // type 2: mosaic brush
        mosaic.setColor(2);

        MosaicBrush mosaicBrush = new MosaicBrush();
        mosaicBrush.setValue(value);
        mosaic.setStyle(mosaicBrush);

        // The drawable resource id is stored through setThickness, the same field
        // applyDefaultPaintItem fills with the same drawable.
        mosaic.setThickness(drawableResId);

        return mosaic;
    }


    private static Stroke createColorPreset(String label, int paintColor, int paintDrawableResId){
        Stroke mosaic = new Stroke();
        mosaic.setLabel(label);
        // type 0: color brush
        mosaic.setColor(0);

        PaintSetting paintSetting = new PaintSetting();
        // The parsed ARGB color goes into setWidth of a new PaintSetting, which is attached with
        // setSetting rather than setStyle as in the mosaic factory.
        paintSetting.setWidth(paintColor);
        mosaic.setSetting(paintSetting);

        mosaic.setThickness(paintDrawableResId);

        return mosaic;
    }
}
