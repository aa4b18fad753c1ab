/*
 * Supplies one select_friends_item row per Friend, reusing recycled rows through a
 * FriendSelectViewHolder kept in the view tag. The holder fills the name and icon from the Friend,
 * and no selection state is shown.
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

import java.util.List;

public class NotGoingAdapter extends BaseAdapter {
    private List<Friend> list;
    private LayoutInflater mLayoutInflator;
    private Context mActivityContext;

    public NotGoingAdapter(Context context, List<Friend> list) {
        this.mActivityContext = context;
        this.list = list;
    }

    /**
     * Only the reference is replaced; the caller must notify observers for the rows to refresh.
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

    /**
     * Ids are positions, so they change when the list is reordered or replaced.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        this.mLayoutInflator = (LayoutInflater) this.mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FriendSelectViewHolder holder;
        if (convertView == null) {
            convertView = this.mLayoutInflator.inflate(R.layout.select_friends_item, null);
            holder = new FriendSelectViewHolder(
                    convertView.findViewById(R.id.friend_name),
                    convertView.findViewById(R.id.friend_icon));
        } else {
            holder = (FriendSelectViewHolder) convertView.getTag();
        }
        // The tag is set on both branches, so a recycled view always carries its holder.
        convertView.setTag(holder);
        holder.updateViewHolder(this.list.get(position), this.mActivityContext);
        return convertView;
    }
}
