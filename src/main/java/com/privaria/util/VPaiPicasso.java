package com.privaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * The app's Picasso instances: one for local files and the camera's thumbnails, one for network
 * pictures.
 */
public class VPaiPicasso {
    private static Picasso sLocal;
    private static Picasso sNetwork;

    public static synchronized Picasso localPicasso(Context context) {
        if (sLocal == null) {
            sLocal = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sLocal;
    }

    public static synchronized Picasso networkPicasso(Context context) {
        if (sNetwork == null) {
            sNetwork = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sNetwork;
    }

    /** Crops a picture to a circle. */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2, size, size);
            if (squared != source) {
                source.recycle();
            }
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
