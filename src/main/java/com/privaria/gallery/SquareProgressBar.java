/*
 * Draws a square outline in a dark track colour and traces progress over it in blue. The blue runs
 * clockwise from the top-left corner, each edge in turn, until it covers the requested share of
 * the perimeter.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress drawn as a square outline that fills clockwise from the top left, 0-100.
 */
public class SquareProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A stroke 3 dp wide, scaled to the screen's density.
        float w = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(w);
        track.setColor(Color.DKGRAY);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(w);
        bar.setColor(Color.rgb(0x2e, 0x9c, 0xf0));
    }

    public void setProgress(int progress) {
        // Values are clamped to 0-100, so 150 draws as a full outline and -5 as none.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole line inside the view's bounds.
        float in = track.getStrokeWidth() / 2;
        float l = in, t = in, r = getWidth() - in, b = getHeight() - in;
        canvas.drawRect(l, t, r, b, track);
        float side = r - l, height = b - t;
        // The share of the perimeter to draw. For an inner rectangle of 100 by 60, the perimeter
        // is 320, so 50 gives 160. That fills the top edge (100) and the right edge (60), and the
        // loop stops.
        float left = (2 * side + 2 * height) * progress / 100f;
        // The edges run top, right, bottom, left, each as start x, y and end x, y, in clockwise
        // order.
        float[][] edges = {{l, t, r, t}, {r, t, r, b}, {r, b, l, b}, {l, b, l, t}};
        for (float[] e : edges) {
            if (left <= 0) {
                break;
            }
            float len = Math.abs(e[2] - e[0]) + Math.abs(e[3] - e[1]);
            // Only the last edge reached is drawn in part, as the fraction f of its length.
            float f = Math.min(1f, left / len);
            canvas.drawLine(e[0], e[1], e[0] + (e[2] - e[0]) * f, e[1] + (e[3] - e[1]) * f, bar);
            left -= len;
        }
    }
}
