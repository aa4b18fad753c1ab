/*
 * Holds a group row's name and symbol views together with the FriendGroup last bound.
 * updateViewHolder shows the group's name and keeps a reference to the group.
 */
package com.solrenia.whatup.controls;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenia.whatup.models.FriendGroup;

public class GroupViewHolder {
    FriendGroup group;
    TextView tvName;
    ImageView ivSymbol;

    public GroupViewHolder(View nameCont, View symbolCont) {
        tvName = (TextView) nameCont;
        ivSymbol = (ImageView) symbolCont;
    }

    public void updateViewHolder(FriendGroup group) {
        tvName.setText(group.name);
        this.group = group;
    }

}
