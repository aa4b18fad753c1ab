/*
 * A ListView that stores its latest height in a public field on each size change for other code to
 * read. The field is 0 until the first layout.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class GroupListView extends ListView {

    public int height;

    public GroupListView(Context context) {
        super(context);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height=h;
    }
}
