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

// Custom control to have pure white rounded corners drawn over the picture beneath it
// In place of blacks in the original picture in order to mask it off with window rounded edges

public class ImageCornerCutWhite extends View {

    Paint eraser;
    Bitmap bm;
    Canvas cv;

    public ImageCornerCutWhite(Context context) {
        super(context);
        Init();
    }

    public ImageCornerCutWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public ImageCornerCutWhite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    private void Init() {

        eraser = new Paint();
        // CLEAR turns every pixel it touches fully transparent, so the rounded rectangle punches a
        // hole in the white layer and only the four corners stay white.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w != oldw || h != oldh) {
            // The offscreen bitmap and canvas are rebuilt only when the size really changes;
            // onDraw uses them without a check, so it needs this to have run first.
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cv = new Canvas(bm);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // Clearing the picture from its original black corners
    @Override
    protected void onDraw(Canvas canvas) {

        int w = this.getWidth();
        int h = this.getHeight();
        float density = getResources().getDisplayMetrics().density;

        // Order matters: wipe last frame, fill white, then erase the rounded middle. Radius is
        // 10dp, e.g. density 2 gives 20px corners.
        bm.eraseColor(Color.TRANSPARENT);
        cv.drawColor(getResources().getColor(R.color.white));
        cv.drawRoundRect(new RectF(0, 0, w, h), 10 * density, 10 * density, eraser);
        canvas.drawBitmap(bm, 0, 0, null);
        this.setBackground(null);
        super.onDraw(canvas);
    }
}
