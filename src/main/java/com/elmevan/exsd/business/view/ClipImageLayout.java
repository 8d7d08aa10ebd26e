/*
 * Lets the user pick a region of a picture. The picture is drawn through a matrix, a centred frame
 * is left clear while the rest is shaded, and drags move the matrix. fit recomputes the frame and
 * the matrix whenever the picture or the view size changes. getClippedBitmap redraws the picture
 * with the same matrix into a frame-sized bitmap. setup needs a laid-out view, or a later
 * onSizeChanged, to place the frame.
 */
package com.elmevan.exsd.business.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop frame: shows a picture behind a frame of a fixed ratio; the picture is dragged under the
 * frame, and getClippedBitmap returns what the frame covers.
 */
public class ClipImageLayout extends View {

    private Bitmap bitmap;
    // height / width of the frame
    private float ratio = 1f;
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint shade = new Paint();
    private float lastX;
    private float lastY;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
    }

    /**
     * scale gives the frame ratio as width and height digits: 53 is 5:3, 11 square, 12 is 1:2.
     */
    public void setup(Activity activity, Bitmap bitmap, int scale) {
        this.bitmap = bitmap;
        // Width digit over height digit: for 53, ratio = 3 / 5 = 0.6.
        ratio = (float) (scale % 10) / (scale / 10);
        fit();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Centres the frame and scales the picture so that it covers the frame.
     */
    private void fit() {
        int w = getWidth();
        int h = getHeight();
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // The frame takes 90% of the width and is shrunk to 90% of the height when too tall: a
        // 1000x800 view with ratio 0.6 gets a 900x540 frame at (50,130).
        float fw = w * 0.9f;
        float fh = fw * ratio;
        if (fh > h * 0.9f) {
            fh = h * 0.9f;
            fw = fh / ratio;
        }
        frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        // The larger scale makes the picture cover the frame on both axes: a 2000x1000 picture
        // gives max(0.45, 0.54) = 0.54, then it is centred on the frame.
        float s = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
        matrix.setScale(s, s);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * s / 2, frame.centerY() - bitmap.getHeight() * s / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.drawRect(0, 0, getWidth(), frame.top, shade);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves by the change since the last event; lastX and lastY are set on every event, so
            // a drag starts from its down point.
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public Bitmap getClippedBitmap() {
        // At least 1x1, since createBitmap rejects a zero size, as happens when fit has not run
        // yet.
        Bitmap clipped = Bitmap.createBitmap(Math.max(1, (int) frame.width()), Math.max(1, (int) frame.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        // Shifts the frame's corner to (0,0), so the output holds the frame's area at screen
        // scale.
        canvas.translate(-frame.left, -frame.top);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
        return clipped;
    }
}
