package com.solrenia.whatup.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solrenia.whatup.AddFriendActivity;
import com.solrenia.whatup.BaseFragment;
import com.solrenia.whatup.R;
import com.solrenia.whatup.controls.FriendViewHolder;
import com.solrenia.whatup.models.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows run in this order: a status header, friends with a status, a friends header, the remaining
 * friends, and then one add-friend row after the list.
 */
public class FriendListAdapter extends BaseAdapter implements View.OnClickListener
{
    ArrayList<Friend> statusList, friendsList;

    public List<Friend> list;

    private Context mActivityContext;

    private LayoutInflater mLayoutInflator;

    private BaseFragment mFragment;

    public FriendListAdapter(Context context, BaseFragment mFragment, List<Friend> list)
    {
        this.mActivityContext = context;

        this.mFragment = mFragment;

        statusList = new ArrayList<Friend>();

        friendsList = new ArrayList<Friend>();

        // Only non-empty status text counts. A friend with a topic but empty text goes to the
        // plain friends section.
        for(Friend friend: list)
        {
            if(!friend.status.text.equals(""))
                statusList.add(friend);

            else
                friendsList.add(friend);
        }

        // placeholder entries with ids -1 and -2 mark the section headers
        if(statusList.size() > 0)
            statusList.add(0, new Friend(-1, "", ""));

        // Without any status friends, the list starts directly with this friends header.
        if(friendsList.size() > 0)
            statusList.add(new Friend(-2, "", ""));

        statusList.addAll(friendsList);

        this.list = statusList;
    }

    @Override
    public int getCount()
    {
        // The extra row is the add-friend row at index list.size(), which has no item behind it.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int index)
    {
        // The index must be below list.size(), because the add-friend row has no backing Friend.
        return list.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call, and convertView is not reused.
        View row = null;

        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int size = list.size();

        if(position == size)
        {
            row = mLayoutInflator.inflate(R.layout.invite_friends_list_item, null);

            row.setTag(new AddFriendViewHolder());

            row.setOnClickListener(this);
        }

        else
        {
            Friend friend = list.get(position);

            FriendViewHolder vh = null;

            // Placeholder headers are recognised by the id strings "-1" and "-2".
            if(friend.id.equals("-1"))
                row = mLayoutInflator.inflate(R.layout.all_statuses_header, null);

            else if(friend.id.equals("-2"))
                row = mLayoutInflator.inflate(R.layout.all_friends_header, null);

            else if(friend.status.text.equals("") && friend.status.topicId == 0)
            {
                // A plain row needs both empty status text and topic 0. Any other friend gets the
                // status layout, including one in the friends section.
                row = mLayoutInflator.inflate(R.layout.friend_list_item, null);

                vh = new FriendViewHolder(null, row.findViewById(R.id.friendName), null, row.findViewById(R.id.friendImage), null, null, null, null, null, null);
            }

            else
            {
                row = mLayoutInflator.inflate(R.layout.friend_status_item, null);

                vh = new FriendViewHolder(row.findViewById(R.id.nameToCategory), row.findViewById(R.id.friendName), row.findViewById(R.id.friendStatus), row.findViewById(R.id.friendImage),
                        row.findViewById(R.id.minValid), row.findViewById(R.id.statusEvent), row.findViewById(R.id.likeStatus), row.findViewById(R.id.likeLabel), row.findViewById(R.id.interestStatus), row.findViewById(R.id.interestLabel));
            }

            if(vh != null)
                vh.updateViewHolder(friend, mActivityContext);
        }

        return row;
    }

    @Override
    public void onClick(View view)
    {
        // Only the add-friend row is given this listener, and it is matched by view id, so its layout
        // root must carry invite_friend_item.
        switch(view.getId())
        {
            case R.id.invite_friend_item:
                mActivityContext.startActivity(new Intent(mActivityContext, AddFriendActivity.class));
                break;
        }
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    public static class AddFriendViewHolder {}
}
