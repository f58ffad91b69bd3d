/*
 * Acts as a Picasso Transformation that makes a new bitmap larger than the source by the border
 * width on every side. It paints the source through a clamped shader into a rounded rectangle
 * inset by that width, then, if the width is positive, strokes a border around it. It recycles the
 * source and returns the new bitmap. key() describes all three settings so that Picasso caches
 * each combination separately.
 */
package com.lanlebex.vanr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture and draws a border of the given width and colour around it.
 */
public class BitmapBorderTransformation implements Transformation {
    private final int borderWidth;
    private final int cornerRadius;
    private final int borderColor;

    public BitmapBorderTransformation(int borderWidth, int cornerRadius, int borderColor) {
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // For example, a 100x80 source with a border of 4 gives a 108x88 output.
        int width = source.getWidth() + 2 * borderWidth;
        int height = source.getHeight() + 2 * borderWidth;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift places source pixel (0,0) at (borderWidth, borderWidth), matching the
        // rectangle drawn below. Without it the picture would be offset up and left.
        matrix.setTranslate(borderWidth, borderWidth);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The rectangle from borderWidth to size minus borderWidth covers exactly the source area:
        // 4..104 by 4..84 in the 100x80 example.
        canvas.drawRoundRect(new RectF(borderWidth, borderWidth, width - borderWidth, height - borderWidth),
                cornerRadius, cornerRadius, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the outer band. Adding half to the radius lets the outer curve follow
            // the picture's corner. With a border of 4 the rect is 2..106 by 2..86 and the radius
            // is cornerRadius+2.
            float half = borderWidth / 2f;
            canvas.drawRoundRect(new RectF(half, half, width - half, height - half),
                    cornerRadius + half, cornerRadius + half, border);
        }
        // Picasso expects the source to be recycled when a different bitmap is returned. The
        // source must not be used after this point.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // All three settings go into the key. For example, border 4, radius 8 and colour -1 give
        // "border(4,8,-1)".
        return "border(" + borderWidth + "," + cornerRadius + "," + borderColor + ")";
    }
}
