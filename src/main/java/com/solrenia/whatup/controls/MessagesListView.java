/*
 * A ListView subclass that only passes its context and attributes on to ListView, adding no
 * behavior of its own.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MessagesListView extends ListView {

    public MessagesListView(Context context) {
        super(context);
    }

    public MessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
