/*
 * Sizes an image view to the full width of its measure spec, whatever the spec's mode, and to a
 * height derived from its drawable's aspect ratio. With no drawable it falls back to ImageView's
 * own measuring.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicIconView extends ImageView {

    public DynamicIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure
            (int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if(d!=null){
            // half the aspect-ratio height, rounded up and capped at 80dp
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float density = getResources().getDisplayMetrics().density;
            // Example: width 300 px and a 200 by 100 drawable give 300*100/200=150, halved to 75.
            // At density 2 this is under the 160 px cap, so the height is 75.
            int height = (int) Math.min(Math.ceil(((float)width * (float)d.getIntrinsicHeight()/(float)d.getIntrinsicWidth())/2f), 80*density);
            setMeasuredDimension(width, height);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
