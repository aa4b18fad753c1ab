/*
 * Shows a list of friends followed by one invite row as a list that repeats almost without end.
 * getCount returns max, a multiple of list.size() + 1, so the last position closes a full cycle of
 * friends plus invite row. getView reduces each position modulo that period. getMidPoint gives a
 * cycle start near the middle so the list can scroll both ways. Tapping the invite row opens a
 * Facebook app invite dialog.
 */
package com.solrenia.whatup.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.solrenia.whatup.BaseFragment;
import com.solrenia.whatup.R;
import com.solrenia.whatup.controls.FriendViewHolder;
import com.solrenia.whatup.models.Friend;

import java.util.List;

public class FriendListLoopAdapter extends BaseAdapter implements View.OnTouchListener, View.OnClickListener
{
    public List<Friend> list;

    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;
    private BaseFragment mFragment;

    public int max;

    public FriendListLoopAdapter(Context context, BaseFragment mFragment, List<Friend> list)
    {
        this.mActivityContext = context;
        this.mFragment = mFragment;
        this.list = list;

        // largest multiple of (list size + 1) that fits in an int, so the list appears endless
        max = Integer.MAX_VALUE;
        // Example with 4 friends: the period is 5, and 2147483647 / 5 = 429496729, times 5 gives
        // max 2147483645.
        max = max / (list.size() + 1) * (list.size() + 1);
    }

    public void setList(List<Friend> list)
    {
        // getView and getMidPoint use the new size at once, while max keeps the value computed in
        // the constructor.
        this.list = list;
    }

    long time = 0;

    @Override
    public int getCount()
    {
        return max;
    }

    public int getMidPoint()
    {
        // Example with 4 friends: 429496729 / 2 = 214748364, times 5 gives 1073741820, which is 0
        // modulo 5, so that position shows the first friend.
        return (max / (list.size() + 1) / 2) * (list.size() + 1);
    }

    @Override
    public Object getItem(int index)
    {
        return list.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = null;

        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Example with a period of 5: position 12 gives pos 2, the third friend; position 14 gives
        // pos 4, the invite row.
        int pos = position % (list.size() + 1);

        if(pos == list.size())
        {
            row = mLayoutInflator.inflate(R.layout.invite_friends_list_item, null);

            row.setTag(new AddFriendViewHolder());

            row.setOnClickListener(this);
        }

        else
        {
            FriendViewHolder vh = null;

            // A row is reused only when its class is exactly RelativeLayout; the invite row is
            // always inflated fresh and never taken from convertView.
            if(convertView != null && convertView.getClass().toString().equals("class android.widget.RelativeLayout"))
            {
                row = convertView;

                vh = (FriendViewHolder) convertView.getTag();
            }

            else
            {
                row = mLayoutInflator.inflate(R.layout.friend_status_item, null);

                // onTouch returns false, so touches are not consumed and clicks and scrolling
                // proceed as usual.
                row.setOnTouchListener(this);

                vh = new FriendViewHolder(null, row.findViewById(R.id.friendName), row.findViewById(R.id.friendStatus), row.findViewById(R.id.friendImage), null, null, null, null, null, null);
            }

            row.setTag(vh);

            // Uses the reduced index pos, never the raw position, which can be far beyond the list
            // size.
            vh.updateViewHolder(list.get(pos), mActivityContext);
        }

        return row;
    }

    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        return false;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    public static class AddFriendViewHolder {}

    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.invite_friend_item:
                // If the dialog cannot be shown, the click does nothing; the context must be an
                // Activity for the cast below.
                if (AppInviteDialog.canShow())
                {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                            .build();
                    AppInviteDialog.show((Activity) mActivityContext, content);
                }
                break;
        }
    }
}
