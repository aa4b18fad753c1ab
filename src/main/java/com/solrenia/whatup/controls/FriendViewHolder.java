/*
 * Binds one Friend and its status to a row of views, and wires the row's like and interest buttons
 * to network requests through NetworkService. The status, time, category, like and interest views
 * are each checked for null, so the holder also serves layouts that lack them. updateViewHolder
 * can run repeatedly on the same views, so most settings are written in both states and the button
 * listeners are replaced on each call. A successful like writes the new count and flag back into
 * the Friend's status, so a later bind shows the same state.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

public class FriendViewHolder {
    TextView tvNameToCategory;
    TextView tvFriendName;
    public TextView tvFriendStatus;
    ImageView ivFriendImage;
    TextView tvValidMin;
    TextView tvStatusCategory;
    Button btnLikeStatus;
    TextView tvLikeLabel;
    Button btnInterestStatus;
    TextView tvInterestLabel;

    public FriendViewHolder(
            View tvNameToCategory,
            View tvFriendName,
            View tvFriendStatus,
            View ivFriendImage,
            View tvValidMin,
            View tvStatusCategory,
            View btnLikeStatus,
            View tvLikeLabel,
            View btnInterestStatus,
            View tvInterestLabel
    ) {
        this.tvNameToCategory = (TextView) tvNameToCategory;
        this.tvFriendName = (TextView) tvFriendName;
        this.tvFriendStatus = (TextView) tvFriendStatus;
        this.ivFriendImage = (ImageView) ivFriendImage;
        this.tvValidMin = (TextView) tvValidMin;
        this.tvStatusCategory = (TextView) tvStatusCategory;
        this.btnLikeStatus = (Button) btnLikeStatus;
        this.tvLikeLabel = (TextView) tvLikeLabel;
        this.btnInterestStatus = (Button) btnInterestStatus;
        this.tvInterestLabel = (TextView) tvInterestLabel;
    }

    public void updateViewHolder(final Friend friend, final Context ctx) {
        // Empty status text shows name(), while any text shows firstName only. A friend named "Ann
        // Lee" with status "Running" appears as "Ann".
        tvFriendName.setText(friend.status.text.length()==0 ? friend.name() : friend.firstName);
        if(tvFriendStatus!=null){

            tvFriendStatus.setText(friend.status.text);
            // An empty status with a topic reads as interest in that category, so the separate
            // category labels are hidden where the layout has them.
            if(friend.status.text.length()==0&&friend.status.topicId>0){
                if(tvStatusCategory != null){
                    tvNameToCategory.setVisibility(View.INVISIBLE);
                    tvStatusCategory.setVisibility(View.INVISIBLE);
                }
                // Example: firstName "Ann" and a topicId whose category is named "Music" give "Ann
                // is interested in Music".
                tvFriendStatus.setText(friend.firstName +" is interested in "+Category.findById(friend.status.topicId).name);
            }

            // NORMAL is set explicitly so a view bound earlier to a liked status loses its bold.
            if (friend.status.upped) {
                tvFriendStatus.setTypeface(null, Typeface.BOLD);
            } else {
                tvFriendStatus.setTypeface(null, Typeface.NORMAL);
            }

            // The color comes from the like count through Util.getStatusColor and is set again
            // after a successful like.
            tvFriendStatus.setTextColor(Util.getStatusColor(friend.status.ups));
        }

        ivFriendImage.setImageBitmap(friend.image);

        // The time is cleared when there is no valid_until, so text from an earlier bind of these
        // views does not remain.
        if (tvValidMin != null && friend.status.valid_until != null){
            tvValidMin.setText(Util.utcToHourMinutes(friend.status.valid_until));
        }else if (tvValidMin != null){
            tvValidMin.setText("");
        }

        if (tvStatusCategory != null){
            // Text with no topic hides the category labels and text with a topic shows them, yet
            // the label is still filled below, so findById must also return a category for topic 0.
            if(friend.status.text.length()>0&&friend.status.topicId==0){
                tvNameToCategory.setVisibility(View.INVISIBLE);
                tvStatusCategory.setVisibility(View.INVISIBLE);
            }else if(friend.status.text.length()>0){
                tvNameToCategory.setVisibility(View.VISIBLE);
                tvStatusCategory.setVisibility(View.VISIBLE);
            }

            tvStatusCategory.setText(Category.findById(friend.status.topicId).name);
        }

        if (btnLikeStatus != null) {
            // A new listener replaces the one from any earlier bind, so a tap always acts on the
            // friend bound last.
            btnLikeStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        JsonObject req = new JsonObject();
                        JsonObject statusObj = new JsonObject();
                        // The body is {"status":{"user_id":<friend id>}}, sent as a PUT to
                        // "statuses".
                        req.add("status", statusObj);
                        statusObj.addProperty("user_id", friend.id);

                        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result)
                            {
                                // On an error or an empty result nothing changes, so the button
                                // stays visible and can be tapped again.
                                if (e != null || result == null) {
                                    return;
                                }
                                // The reply must hold status.ups as a number. Writing it and upped
                                // into the Friend keeps later binds consistent with what is shown
                                // here.
                                friend.status.ups = result.get("status").getAsJsonObject().get("ups").getAsInt();
                                friend.status.upped = true;
                                tvFriendStatus.setTextColor(Util.getStatusColor(friend.status.ups));
                                tvFriendStatus.setTypeface(null, Typeface.BOLD);

                                // Hidden and relabeled just as a fresh bind of a liked status
                                // would show it.
                                btnLikeStatus.setVisibility(View.INVISIBLE);
                                tvLikeLabel.setText("Liked");
                            }
                        };

                        NetworkService.request("PUT", ctx, "statuses", req, callback);
                    }
                }
            );

            //Check if we should hide the like button if it has already been upped before
            if (friend.status.upped){
                btnLikeStatus.setVisibility(View.INVISIBLE);
            }
            else{
                btnLikeStatus.setVisibility(View.VISIBLE);
            }
        }

        if (tvLikeLabel != null) {
            // Gives "Like" or "Liked" from the same flag that shows or hides the button.
            tvLikeLabel.setText("Like" + (friend.status.upped ? "d" : ""));
        }

        if (btnInterestStatus != null) {
            btnInterestStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Change the button to "uninterest"
                    btnInterestStatus.setBackgroundResource(R.drawable.uninterested_icon);

                    // The uninterested icon shows only while the request is pending; this callback
                    // restores the other icon.
                    FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result)
                        {
                            // Switches back to the interested icon whether or not the request
                            // failed.
                            if (e == null) {
                                Toast.makeText(ctx, "status interest sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ctx, "status interest could not be sent", Toast.LENGTH_SHORT).show();
                            }
                            btnInterestStatus.setBackgroundResource(R.drawable.interested_icon);
                        }
                    };

                    // Sends a GET with an empty JSON body. For friend id 42 the path is
                    // "users/42/interested".
                    NetworkService.request("GET", ctx, "users/"+friend.id+"/interested", new JsonObject(), callback );
                }
            });
        }

    }

}
