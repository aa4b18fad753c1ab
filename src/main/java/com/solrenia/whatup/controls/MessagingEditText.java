package com.solrenia.whatup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

// edit text with attached message list
// keeps the message list scrolled to its last item whenever the edit text size changes

public class MessagingEditText extends EditText {

    LinearLayout wrapper;
    RemovableItemList messageList;

    public MessagingEditText(Context context) {
        super(context);
    }

    public MessagingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWrapper(LinearLayout wrapper){
        this.wrapper = wrapper;
    }

    public void setMessageList(RemovableItemList list){
        messageList = list;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Does nothing until setMessageList is called and the list has an adapter; then it scrolls
        // to index itemCount - 1, the last message.
        if (messageList != null && messageList.getAdapter() != null) {
            messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);
        }
    }
}
