/*
 * Paints only the corners of its bounds, in the app background color, so that laid over a card it
 * makes the card look rounded with a 40dp radius. onSizeChanged allocates a bitmap and canvas
 * matching the view. onDraw refills that bitmap with the color, punches out a rounded rectangle
 * covering the whole view with a clearing paint, then draws the result. onDraw relies on
 * onSizeChanged having run first.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solrenia.whatup.R;

public class EventCardCutBackground extends View {
    Bitmap bm;
    Canvas cv;
    /**
     * Its CLEAR mode sets the pixels it covers to fully transparent, and anti-aliasing softens the
     * curved edge.
     */
    Paint eraser;

    public EventCardCutBackground(Context context) {
        super(context);
        Init();
    }

    public EventCardCutBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    public EventCardCutBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    private void Init() {
        eraser = new Paint();
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw needs bm and cv, which exist only after the first size change. They are rebuilt
        // only when the size really differs and neither side is zero.
        if ((w != oldw || h != oldh) && w > 0 && h > 0) {
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cv = new Canvas(bm);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float density = getResources().getDisplayMetrics().density;

        // Cleared first so nothing from the previous frame survives.
        bm.eraseColor(Color.TRANSPARENT);
        cv.drawColor(getResources().getColor(R.color.background));
        // Everything inside the rounded rectangle becomes transparent, leaving color only in the
        // four corners outside the arcs. At density 2 the radius is 80 px.
        cv.drawRoundRect(new RectF(0, 0, w, h), density*40, density*40, eraser);
        canvas.drawBitmap(bm, 0, 0, null);

        // Drops any background set on the view, so only the corner bitmap shows.
        this.setBackground(null);
        super.onDraw(canvas);
    }

}
