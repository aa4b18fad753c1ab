/*
 * Keeps the name and icon views of a friend-selection row and binds a Friend to them. The name is
 * set at once, the picture only at the icon's next layout pass. friendId records the id of the
 * friend bound last.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenia.whatup.models.Friend;

public class FriendSelectViewHolder {
    TextView tvFriendName;
    ImageView ivFriendIcon;
    public String friendId;

    public FriendSelectViewHolder(View nameCont, View iconCont){
        tvFriendName = (TextView) nameCont;
        ivFriendIcon = (ImageView) iconCont;
    }

    public void updateViewHolder(final Friend friend, final Context ctx){
        tvFriendName.setText(friend.name());

        ivFriendIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Wait until layout to set the image
            @Override
            public void onGlobalLayout() {

                // Removing itself first makes the listener fire once per bind rather than on every
                // later layout.
                ivFriendIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ivFriendIcon.setImageBitmap(friend.image);
            }
        });


        friendId = friend.id;
    }
}
