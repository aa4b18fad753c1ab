/*
 * Shows one tutorial image, or a blank page. setImage records a drawable id before the view
 * exists, and onCreateView applies it as the background of the imageHolder view.
 */
package com.solrenia.whatup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TutorialFragment extends BaseFragment {
    Context mContext;
    ImageView holder;
    int resId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.tutorial_fragment, container, false);
        mContext = getContext();

        holder = (ImageView)layout.findViewById(R.id.imageHolder);

        // An id of 0 means a blank page, so any background is cleared.
        if (resId == 0)
            holder.setBackground(null);
        else
            holder.setBackgroundResource(resId);

        return layout;
    }

    /**
     * Id 0 marks the blank page; otherwise the drawable is looked up by name, so id 3 resolves
     * "t3". getIdentifier returns 0 when no such drawable exists, which also renders blank.
     */
    public void setImage(int id, Context context) {
        if (id == 0)
            resId = 0;
        else
            resId = context.getResources().getIdentifier("t" + id, "drawable", context.getPackageName());
    }
}
