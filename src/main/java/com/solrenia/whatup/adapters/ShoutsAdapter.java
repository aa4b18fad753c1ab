/*
 * Feeds a RecyclerView with a list of Shout rows followed by one trailing row that loads more
 * shouts, built on the base RecyclerAdapter's mList, offset, mFragment and pending-removal
 * collections. onCreateViewHolder picks a holder by getItemViewType, and onBindViewHolder hands
 * each shout row its Shout through ShoutViewHolder.updateViewHolder. Shout rows find the poster's
 * name and picture from Friend records, the User singleton's shouters cache or a download. They
 * send delete, report, block and like requests through NetworkService. After delete, report and
 * block the hosting ShoutsFragment is asked to refresh through updateShouts, while a like updates
 * the row in place.
 */
package com.solrenia.whatup.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.EventViewActivity;
import com.solrenia.whatup.R;
import com.solrenia.whatup.ShoutsFragment;
import com.solrenia.whatup.VideoPlayerActivity;
import com.solrenia.whatup.ViewImageActivity;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.Shout;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.util.List;

public class ShoutsAdapter extends RecyclerAdapter {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder matches the literals 0 and
     * 1, so changing these values needs the same change there.
     */
    int PULL_SHOUTS = 0;
    int SHOUT = 1;

    /**
     * Text written onto the load-more row when its holder is created.
     */
    private String mShoutsInfo;

    /**
     * Reference to this adapter, used by PullShoutsViewHolder to call getItemId.
     */
    ShoutsAdapter mThis = this;
    public ShoutsAdapter(Context context, ShoutsFragment fragment,  List<Shout> list, String text) {
        super(context, fragment, list);
        // With offset 0, adapter positions and list indexes coincide for every shout row.
        offset = 0;
        mShoutsInfo = text;
    }

    @Override
    public int getItemViewType(int position) {
        // The load-more row sits right after the last shout: with 3 shouts, positions 0 to 2 are
        // SHOUT and position 3 is PULL_SHOUTS.
        if (position == mList.size())
            return PULL_SHOUTS;

        return SHOUT;
    }

    @Override
    public long getItemId(int position) {
        // Only valid for shout positions; the load-more position equals mList.size() and has no
        // list item.
        Shout shout = ((Shout) mList.get(position));
        String id = "0";
        try {
            // Reads the Shout's public id field by reflection and turns it into text. If the field
            // is missing or inaccessible, the default "0" stays and the id is 0. Text that is not
            // a whole number makes Long.parseLong throw.
            id = shout.getClass().getField("id").get(shout).toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return Long.parseLong(id);
    }

    @Override
    public int getItemCount() {
        // 1 for PULL SHOUTS, the rest for the object list
        return mList.size() + 1;
    }

    @Override
    public void pendingRemoval(int position) {
        final Shout item = (Shout) mList.get(position - offset);
        // Only one shout is kept pending. A call while one is pending drops that first item and
        // its runnable and refreshes all rows, without queuing the new item.
        if (itemsPendingRemoval.size() > 0) {
            notifyDataSetChanged();
            Object pending = itemsPendingRemoval.remove(0);
            pendingRunnables.remove(pending);
        }
        else if (!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item);
            // The runnable looks up the item's index when it runs, not when it is queued, so it
            // hits the shout's current row even if the list has shifted. It also drops the shout
            // from the User's current_shouts.
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    remove(
                            mList.indexOf(item)
                    );
                    User.getInstance().current_shouts.remove(item);
                }
            };
            // The runnable is stored keyed by the shout, so it is found and dropped together with
            // its item.
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            // These case values equal PULL_SHOUTS and SHOUT; any other type falls back to a
            // load-more holder.
            case 0: return new PullShoutsViewHolder(viewGroup);
            case 1: return new ShoutViewHolder(viewGroup);
            default: return new PullShoutsViewHolder(viewGroup);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Matches the runtime class name. "PullShoutsViewHolder" does not contain
        // "ShoutViewHolder", so load-more rows are left as created and only shout rows are bound.
        if (holder.getClass().toString().contains("ShoutViewHolder"))
        {
            ((ShoutViewHolder) holder).updateViewHolder((Shout) mList.get(position - offset));
        }

    }

    /**
     * Load-more row; its text is set once at creation, since onBindViewHolder never binds it.
     */
    public class PullShoutsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public PullShoutsViewHolder(ViewGroup viewGroup)
        {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pull_more_shouts_item, viewGroup, false));
            TextView info = (TextView) itemView.findViewById(R.id.pullShouts);
            info.setText(mShoutsInfo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Load more listings after the last shout's id...
            if (mList.size() > 0)
            {
                ((ShoutsFragment) mFragment).updateShouts((int) mThis.getItemId(mList.size() - 1), false);
            }
        }
    }

    /**
     * Row for one shout. It keeps the Shout it was last bound to in mShout, which the click
     * handlers use for ids and for the ownership check.
     */
    public class ShoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvText;
        TextView tvInfo;

        ImageView ivUser;
        Button upShout, flagShout, blockUser;

        Shout mShout;

        TextView flagLabel, blockLabel, likeLabel, likes;
        ImageView ivShout, playImage;


        public ShoutViewHolder(ViewGroup viewGroup)
        {
            super(LayoutInflater.from(mActivityContext).inflate(R.layout.shout_item, viewGroup, false));
            setViews();
        }

        /**
         * Looks up every child view once and routes taps on the info line and the three buttons to
         * this holder's onClick. The text set at the end stays only until updateViewHolder writes
         * the shout's own text.
         */
        void setViews()
        {
            tvText = (TextView) itemView.findViewById(R.id.shoutText);
            tvInfo = (TextView) itemView.findViewById(R.id.shoutInfo);
            ivUser = (ImageView) itemView.findViewById(R.id.friendImage);
            upShout = (Button) itemView.findViewById(R.id.upShout);
            flagShout = (Button) itemView.findViewById(R.id.flagShout);
            blockUser = (Button) itemView.findViewById(R.id.blockUser);
            flagLabel = (TextView) itemView.findViewById(R.id.flagLabel);
            blockLabel = (TextView) itemView.findViewById(R.id.blockLabel);
            likeLabel = (TextView) itemView.findViewById(R.id.likeLabel);
            likes = (TextView) itemView.findViewById(R.id.likes);
            ivShout = (ImageView) itemView.findViewById(R.id.shoutMedia);
            playImage = (ImageView) itemView.findViewById(R.id.playImage);

            tvInfo.setOnClickListener(this);
            flagShout.setOnClickListener(this);
            blockUser.setOnClickListener(this);
            upShout.setOnClickListener(this);

            tvText.setText("if setViews is being called this will be the text on my shout");
        }

        /**
         * A null image, such as a poster whose picture has not downloaded yet, shows the
         * small_brand drawable.
         */
        public void setShoutUserImage(Bitmap image)
        {
            if (image != null)
            {
                this.ivUser.setImageBitmap(image);
            }
            else {
                this.ivUser.setImageResource(R.drawable.small_brand);
            }
        }

        /**
         * Fills every view from the shout on each bind and sets each visibility both ways, so
         * nothing carries over from the shout a recycled holder showed before.
         */
        public void updateViewHolder(final Shout shout) {

            mShout = shout;

            // Update views with shout entity
            tvText.setText(shout.text);

            final User user = User.getInstance();
            // Friend lookup by shout.shouter_url; the same result decides both the name and the
            // picture below.
            final Friend shouter = Friend.findByUrl(Friend.getAll(), shout.shouter_url);
            if (shouter != null)
            {
                tvInfo.setText(shouter.firstName + " @ " + shout.eventName);
            }
            else
            {
                // A shout not found among friends is checked against the current user's name.
                // Otherwise a Friend is built from the shouter name and url only to get a first
                // name.
                if (shout.shouter.equals(user.name()))
                {
                    tvInfo.setText(user.firstName + " @ " + shout.eventName);
                }
                else
                {
                    Friend f = new Friend(shout.shouter, shout.shouter_url);
                    tvInfo.setText(f.firstName + " @ " + shout.eventName);
                }
            }
            // shout.shouterImage caches the chosen picture on the Shout, so later binds of the
            // same shout skip the lookups below.
            if (shout.shouterImage == null)
            {

                if (shouter != null)
                {
                    setShoutUserImage(shouter.image);
                    shout.shouterImage = shouter.image;
                }
                else
                {
                    if (!shout.shouter.equals(user.name()))
                    {
                        final Friend tmpFriend = new Friend(shout.shouter, shout.shouter_url);
                        boolean userFound = false;
                        // User.getInstance().shouters is a shared cache of non-friend posters,
                        // matched by url. A hit reuses its image, which may still be null while
                        // its download is in flight. In that case shouterImage stays null and the
                        // next bind searches again.
                        for (Friend f : User.getInstance().shouters)
                        {
                            if (f.url.equals(tmpFriend.url))
                            {
                                userFound = true;
                                setShoutUserImage(f.image);
                                shout.shouterImage = f.image;
                                break;
                            }
                        }

                        if (!userFound)
                        {
                            // The new poster is cached before the download starts, so other shouts
                            // by the same url find this entry instead of starting another
                            // download.
                            User.getInstance().shouters.add(tmpFriend);
                            FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap bitmap) {
                                    if (e == null && bitmap != null)
                                    {
                                        // On success the bitmap lands on the cached Friend and on
                                        // this Shout. notifyDataSetChanged then rebinds every row,
                                        // so this holder and other rows by the same poster pick
                                        // the picture up from the Shout or the cache.
                                        tmpFriend.image = bitmap;
                                        shout.shouterImage = bitmap;
                                        setShoutUserImage(shout.shouterImage);
                                        notifyDataSetChanged();
                                    }
                                }
                            };
                            NetworkService.downloadRequest(mActivityContext, tmpFriend.url, callback);
                        }
                    }
                    else
                    {
                        // The current user's own shouts use the User's image.
                        setShoutUserImage(User.getInstance().image);
                        shout.shouterImage = User.getInstance().image;
                    }
                }
            }
            else
            {
                setShoutUserImage(shout.shouterImage);
            }

            if (shout.image != null)
            {
                ivShout.setImageDrawable(shout.image);
                // The listener is set on every bind, so a recycled holder opens this shout's media
                // and not a previous one's.
                ivShout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-empty vidUrl means the picture is a video preview, so a tap plays
                        // the video. Otherwise the bitmap is handed over through
                        // User.viewingImage, since the Intent carries no image.
                        if (shout.vidUrl.length() > 0)
                        {
                            Intent viewvideo = new Intent(mActivityContext, VideoPlayerActivity.class)
                                    .putExtra("url", shout.vidUrl);
                            mActivityContext.startActivity(viewvideo);
                        }
                        else
                        {
                            User.getInstance().viewingImage = shout.image.getBitmap();
                            Intent viewimage = new Intent(mActivityContext, ViewImageActivity.class);
                            mActivityContext.startActivity(viewimage);
                        }
                    }
                });
            }
            else
            {
                // shout.image is null here, so this clears any picture left from the holder's
                // previous shout, and its tap.
                ivShout.setImageDrawable(shout.image);
                ivShout.setOnClickListener(null);
            }
            // The account_icon drawable is overlaid only on video shouts and cleared for the
            // others, so recycled rows lose it.
            playImage.setImageDrawable(
                    (shout.vidUrl.length() > 0) ? mActivityContext.getResources().getDrawable(R.drawable.account_icon) : null);
            // Shouts with the placeholder location 200.0, 200.0 get no block or report controls
            if (shout.latitude.equals("200.0") && shout.longitude.equals("200.0"))
            {
                blockUser.setVisibility(View.INVISIBLE);
                blockLabel.setVisibility(View.INVISIBLE);
                flagShout.setVisibility(View.INVISIBLE);
                flagLabel.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The owner sees the flag button as a Delete control and no block control, while
                // other users' shouts show Report and Block. onClick makes the same ownership
                // check to pick the action.
                if (User.getInstance().id.equals(mShout.userId))
                {
                    blockUser.setVisibility(View.INVISIBLE);
                    blockLabel.setVisibility(View.INVISIBLE);
                    flagShout.setBackground(mActivityContext.getResources().getDrawable(R.drawable.delete_icon));
                    flagShout.setVisibility(View.VISIBLE);
                    flagLabel.setText("Delete");
                    flagLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    blockUser.setVisibility(View.VISIBLE);
                    blockLabel.setVisibility(View.VISIBLE);
                    flagShout.setBackground(mActivityContext.getResources().getDrawable(R.drawable.report_icon));
                    flagShout.setVisibility(View.VISIBLE);
                    flagLabel.setText("Report");
                    flagLabel.setVisibility(View.VISIBLE);
                }
            }

            likeLabel.setVisibility(View.VISIBLE);
            // shout.ups holds the like count as text. A count of 1 takes the singular label, and 0
            // hides the count.
            if (Integer.parseInt(shout.ups) > 0)
            {
                likes.setVisibility(View.VISIBLE);
                if (Integer.parseInt(shout.ups) == 1)
                    likes.setText(shout.ups + " Like");
                else
                    likes.setText(shout.ups + " Likes");
            }
            else
            {
                likes.setVisibility(View.INVISIBLE);
            }

            // upped_by marks shouts the current user has already liked, which hides the like
            // button.
            if (shout.upped_by)
            {
                upShout.setVisibility(View.INVISIBLE);
                likeLabel.setText("Liked");
            }
            else
            {
                upShout.setVisibility(View.VISIBLE);
                likeLabel.setText("Like");
            }
        }

        @Override
        public void onClick(final View view) {

            // The same empty JSON object is sent as the body of every request below.
            final JsonObject json = new JsonObject();

            switch (view.getId()) {
                case R.id.shoutInfo:
                    // Open the event view for this shout's event...
                    Event event = Event.findById(User.getInstance().events, mShout.eventId);
                    // Tapping the info line opens the event only when it is in the User's events
                    // list; the activity gets just the event id.
                    if (event != null)
                    {
                        Intent viewEvent = new Intent(mActivityContext, EventViewActivity.class)
                                .putExtra("eventId", mShout.eventId);
                        mActivityContext.startActivity(viewEvent);
                    }
                    break;
                case R.id.flagShout:
                    // FLAGGING or DELETING...
                    if (User.getInstance().id.equals(mShout.userId))
                    {
                        new AlertDialog.Builder(mActivityContext)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Shout Deletion")
                                .setMessage("Shout will be removed from the system, proceed?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject jsonObject) {
                                                // On success the shout leaves the User's
                                                // current_shouts before
                                                // ShoutsFragment.updateShouts(0, true) is called.
                                                if (e == null) {
                                                    User.getInstance().current_shouts.remove(mShout);
                                                    ((ShoutsFragment) mFragment).updateShouts(0, true);
                                                }
                                            }
                                        };
                                        NetworkService.request("DELETE", mActivityContext, "shouts/" + mShout.id, json, callback);
                                    }

                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                    else
                    {
                        new AlertDialog.Builder(mActivityContext)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Reporting Content")
                                .setMessage("Admins will be notified and content will be reviewed, proceed?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject jsonObject) {
                                                // Only a successful report leads to updateShouts(0,
                                                // true).
                                                if (e == null)
                                                    ((ShoutsFragment) mFragment).updateShouts(0, true);
                                            }
                                        };
                                        NetworkService.request("PUT", mActivityContext, "shouts/" + mShout.id + "/flag", json, callback);
                                    }

                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                    break;
                case R.id.blockUser:
                    // BlockING...
                    new AlertDialog.Builder(mActivityContext)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Blocking User")
                            .setMessage("You will no longer see any content from this user, proceed?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Unlike delete and report, the block callback calls
                                    // updateShouts(0, true) whether or not the request failed.
                                    FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject jsonObject) {
                                            ((ShoutsFragment) mFragment).updateShouts(0, true);
                                        }
                                    };
                                    NetworkService.request("PUT", mActivityContext, "shouts/" + mShout.id + "/block", json, callback);
                                }

                            })
                            .setNegativeButton("No", null)
                            .show();

                    break;
                case R.id.upShout:
                    // LIKE SHOUT...
                    // The liked shout is kept, as the holder may show another one by the answer.
                    final Shout liked = mShout;
                    FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {

                            if (e == null) {
                                // view is the tapped like button. The like label is found in its
                                // parent and the count in its grandparent, so this relies on the
                                // nesting in shout_item.
                                view.setVisibility(View.INVISIBLE);
                                TextView likeLabel = (TextView) ((View) view.getParent()).findViewById(R.id.likeLabel);
                                likeLabel.setText("Liked");

                                // The count is raised locally instead of reloaded: "1" becomes
                                // "2", shown as "2 Likes".
                                liked.ups = ""+(Integer.parseInt(liked.ups)+1);
                                TextView likes = (TextView) ((View) view.getParent().getParent()).findViewById(R.id.likes);
                                likes.setVisibility(View.VISIBLE);

                                if (Integer.parseInt(liked.ups) == 1)
                                    likes.setText(liked.ups + " Like");
                                else
                                    likes.setText(liked.ups + " Likes");

                                liked.upped_by = true;
                                // A holder bound to another shout meanwhile is rebound, with every
                                // row, to its own shout's counts.
                                if (mShout != liked)
                                    notifyDataSetChanged();
                            }
                        }
                    };
                    // The request URL uses mShout at tap time, the same shout held in liked.
                    NetworkService.request("PUT", mActivityContext, "shouts/" + mShout.id + "/up", json, callback);
                    break;
            }
        }
    }
}
