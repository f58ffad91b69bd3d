// Stands in for the GifImageView library (com.felipecsl.gifimageview.library), which no registry serves: an
// ImageView showing the GIF bytes it is given, animated on API 28+ (ImageDecoder), its first frame before.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {
    private boolean animating;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
            } catch (IOException e) {
                setImageDrawable(null);
            }
        } else {
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        if (animating) startAnimation();
    }

    public void startAnimation() {
        animating = true;
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).start();
    }

    public void stopAnimation() {
        animating = false;
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).stop();
    }
}
