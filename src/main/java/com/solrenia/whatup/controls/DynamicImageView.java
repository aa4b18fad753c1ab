/*
 * Sizes an image view to the full width of its measure spec and to a height derived from its
 * drawable's aspect ratio. With no drawable it falls back to ImageView's own measuring.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure
            (int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if(d!=null){
            // half the aspect-ratio height, rounded up and capped at 200dp
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float density = getResources().getDisplayMetrics().density;
            // Example: width 1080 px and a 1000 by 800 image give 1080*800/1000=864, halved to
            // 432. At density 2 this is cut to the 400 px cap.
            int height = (int) Math.min(Math.ceil(((float)width * (float)d.getIntrinsicHeight()/(float)d.getIntrinsicWidth())/2f), 200*density);
            setMeasuredDimension(width, height);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
