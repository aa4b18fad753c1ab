/*
 * Supplies one select_friends_item row per Friend to an AdapterView and marks the friends who
 * belong to the group returned by FriendGroup.getSelected(). A freshly inflated row gets a new
 * FriendSelectViewHolder built from its name and icon views, while a recycled row gets its holder
 * back from the view tag; either way the holder then fills the row from the Friend. The backing
 * list is held by reference and can be swapped with setList.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solrenia.whatup.R;
import com.solrenia.whatup.controls.FriendSelectViewHolder;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.FriendGroup;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private List<Friend> list;
    private LayoutInflater mLayoutInflator;
    private Context mActivityContext;

    public GroupMemberAdapter(Context context, List<Friend> list) {
        this.mActivityContext = context;
        this.list = list;
    }

    public List<Friend> getList() {
        return this.list;
    }

    /**
     * Only the reference changes; nothing here notifies observers, so the caller has to call
     * notifyDataSetChanged for the rows to refresh.
     */
    public void setList(List<Friend> list) {
        this.list = list;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a friend once the list is
        // reordered or replaced.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        this.mLayoutInflator = (LayoutInflater) this.mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FriendSelectViewHolder holder;

        if (convertView == null) {
            convertView = this.mLayoutInflator.inflate(R.layout.select_friends_item, null);
            holder = new FriendSelectViewHolder(convertView.findViewById(R.id.friend_name), convertView.findViewById(R.id.friend_icon));
        } else {
            holder = (FriendSelectViewHolder) convertView.getTag();
        }
        // On every bind, friends whose id is in the selected group's friendIds get the white
        // background and the others none, so a recycled row shows its current friend.
        Friend f = this.list.get(position);
        if (FriendGroup.getSelected().friendIds.contains(f.id)) {
            convertView.setBackgroundResource(R.color.white);
        } else {
            convertView.setBackgroundResource(0);
        }
        // The tag is set on both paths, so the next recycling of this view always finds its
        // holder.
        convertView.setTag(holder);
        holder.updateViewHolder(this.list.get(position), this.mActivityContext);
        return convertView;
    }
}
