/*
 * Builds a horizontal, scrollable row of tappable bubbles, one per category in the shared Data
 * categories list, when inflated from XML. Tapping a bubble passes that category to
 * Category.select, recolors every bubble from each category's selected flag, then runs the
 * callback given to setBlock. Each label is tagged with its category name so updateColor can find
 * it again, which also lets outside code repaint the row after the selection changes elsewhere.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;

public class CategoryPicker extends HorizontalScrollView {


    /**
     * Set only by the two-argument constructor, which is the only one that builds the bubbles.
     */
    Context mContext;
    /**
     * Run on every tap, so setBlock must be given a callback before the user can tap a bubble.
     */
    Runnable mBlock;

    public CategoryPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        insertIntoCatPicker();
    }
    public CategoryPicker(Context context) {
        super(context);
    }

    public void setBlock(Runnable callback) {
        mBlock = callback;
    }

    /**
     * The category list is read once here. A category added later gets no bubble, and updateColor
     * passes over it because its tag is not found.
     */
    void insertIntoCatPicker(){
        setVerticalScrollBarEnabled(false);
        // Padding values are raw pixels, not dp.
        setPadding(10,15,15,0);

        // A HorizontalScrollView holds a single direct child, so every bubble goes into this one
        // horizontal LinearLayout.
        LinearLayout horizontalContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams hcLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
        horizontalContainer.setLayoutParams(hcLayout);

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(final Category cat : Data.getInstance().categories) {
            LinearLayout catView = (LinearLayout) mInflater.inflate(R.layout.category_bubble, null);
            TextView catName = (TextView) catView.findViewById(R.id.catName);
            // The tag is how updateColor finds this label. If two categories share a name,
            // findViewWithTag returns the first match and the second label is never recolored.
            catName.setTag(cat.name);
            catName.setText(cat.name);
            catView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category.select(Data.getInstance().categories, cat);
                    updateColor();
                    mBlock.run();
                }
            });
            horizontalContainer.addView(catView);
        }

        addView(horizontalContainer);

        // Colors the bubbles at once, so any selection already in the data shows before the first
        // tap.
        updateColor();
    }

    public void updateColor() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        for(Category cat : Data.getInstance().categories) {
            TextView catName = (TextView) findViewWithTag(cat.name);
            if(catName != null) {
                if(cat.selected) {
                    catName.setTextColor(Color.WHITE);
                    catName.setBackgroundResource(R.drawable.selected_bubble);
                }
                else {
                    catName.setTextColor(ContextCompat.getColor(mContext, R.color.color));
                    catName.setBackgroundResource(R.drawable.category_bubble);
                }

                // Padding is set after the background because setting a background drawable can
                // replace the view's padding with the drawable's own. At density 2 this gives 50,
                // 12, 50 and 14 px.
                catName.setPadding((int)(dm.density * 25), (int)(dm.density * 6), (int)(dm.density * 25), (int)(dm.density * 7));
            }
        }
    }
}
