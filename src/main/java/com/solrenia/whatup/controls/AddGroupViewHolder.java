/*
 * Wraps a row's name and symbol views for the add-group entry, fixing the label to "Add new
 * group".
 */
package com.solrenia.whatup.controls;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AddGroupViewHolder {
    TextView tvName;
    ImageView ivSymbol;

    public AddGroupViewHolder(View nameCont, View symbolCont) {
        tvName = (TextView) nameCont;
        ivSymbol = (ImageView) symbolCont;
        tvName.setText("Add new group");
    }

}
