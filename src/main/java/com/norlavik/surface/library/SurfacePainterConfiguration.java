package com.norlavik.surface.library;

import android.graphics.Color;
import android.graphics.Paint;

import com.norlavik.library.util.UnitConverter;

/** The paints of the surface's overlays. */
public class SurfacePainterConfiguration {

    /** How one kind of thing is painted. */
    public static class PaintConfiguration {
        private final int color;
        private final Paint.Style style;
        private final float textSize;

        public PaintConfiguration(int color, Paint.Style style, float textSize) {
            this.color = color;
            this.style = style;
            this.textSize = textSize;
        }

        public void applyTo(Paint paint) {
            paint.setColor(color);
            paint.setStyle(style);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
        }
    }

    /** Light grey where no tile is shown. */
    private final PaintConfiguration noTile = new PaintConfiguration(Color.rgb(221, 221, 221), Paint.Style.FILL, 0);
    /** Dark red text and outlines, readable on the tiles and on the grey. */
    private final PaintConfiguration debugText = new PaintConfiguration(Color.rgb(160, 0, 0), Paint.Style.STROKE,
            UnitConverter.convertDpToPixel(10));

    public PaintConfiguration getNoTilePaintConfiguration() {
        return noTile;
    }

    public PaintConfiguration getDebugTextPaintConfiguration() {
        return debugText;
    }
}
