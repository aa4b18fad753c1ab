/*
 * Builds a flat list of FriendItem rows for picking which friends join an event, pre-marking those
 * whose id is already in event.friendIds. The constructor first adds a row for each friend of the
 * current user's non-empty groups, then one row per friend in friendList. A friend found in
 * several groups, or in both sources, therefore gets several rows. Callers toggle
 * FriendItem.selected and then read the chosen ids back through getFriendIds. getView picks a
 * layout from the item's type and binds it through AddFriendViewHolder.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.User;

import java.util.ArrayList;
import java.util.List;

public class EventFriendAdapter extends BaseAdapter {
    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<FriendItem> list;

    public static class AddFriendViewHolder {
        TextView tvName;
        ImageView ivIcon;

        public AddFriendViewHolder(View name, View icon) {
            this.tvName = (TextView) name;
            this.ivIcon = (ImageView) icon;

        }

        /**
         * Picks an icon in order: the item's bitmap as image source, else its resource as
         * background, else small_brand as background.
         */
        public void updateViewHolder(FriendItem item) {
            tvName.setText(item.name);
            if (item.image != null)
                ivIcon.setImageBitmap(item.image);
            else if (item.resId != 0)
                ivIcon.setBackgroundResource(item.resId);
            else
                ivIcon.setBackgroundResource(R.drawable.small_brand);
        }
    }

    /**
     * One list row. type selects the layout through getItemViewType, resId 0 means no resource
     * icon, and selected is the flag getFriendIds reads.
     */
    public static class FriendItem {
        public String id;
        public String name;
        int resId;
        Bitmap image;
        public String type;
        public boolean selected;

        public FriendItem(String id, String name, Bitmap image, int resId, String type, boolean selected) {
            this.id = id;
            this.resId = resId;
            this.name = name;
            this.image = image;
            this.type = type;
            this.selected = selected;
        }
    }

    public EventFriendAdapter(Context context, List<Friend> friendList, Event event) {
        this.mActivityContext = context;

        this.list = new ArrayList<FriendItem>();
        FriendGroup allGroup = null;

        // Order the groups with "All" placed last
        List<FriendGroup> groups = new ArrayList<FriendGroup>();
        // Splits out the group named "All" from the user's friend groups and re-appends it after
        // the others.
        for (FriendGroup group : User.getInstance().friendGroups) {
            if (group.name.equals("All"))
            {
                allGroup = group;
            }
            else
                groups.add(group);
        }
        if (allGroup != null)
            groups.add(allGroup);

        for (FriendGroup group : groups) {
            // Groups with no friend ids and the group named "All" add no rows.
            if (group.friendIds.size() == 0 || group.name.compareTo("All") == 0)
                continue;

            for (String friendId : group.friendIds) {
                Friend friend = Friend.findById(User.getInstance().friends, friendId);

                boolean isSelected = false;

                // Scans every id in the event, so isSelected is true if the friend's id appears
                // anywhere in event.friendIds.
                for (String id : event.friendIds) {
                    if (id.equals(friend.id)) {
                        Log.e("mydebug", friend.name());
                        isSelected = true;
                    }
                }

                // Every item built here has type "friend" and resId 0, so its icon comes from the
                // bitmap or the default.
                this.list.add(new FriendItem(friend.id, friend.name(), friend.image, 0, "friend", isSelected));
            }
        }
        // Appends the passed friends after the group members, applying the same selection test
        // against event.friendIds.
        for (Friend friend : friendList) {
            boolean isSelected = false;

            for (String id : event.friendIds) {
                if (id.equals(friend.id)) {
                    isSelected = true;
                }
            }

            this.list.add(new FriendItem(friend.id, friend.name(), friend.image, 0, "friend", isSelected));
        }
    }

    // Getter
    public List<FriendItem> getList() {
        return this.list;
    }

    /**
     * Returns the ids of selected items in list order. A friend shown in several selected rows is
     * listed once per row.
     */
    public ArrayList<String> getFriendIds() {
        ArrayList<String> selectedIds = new ArrayList<String>();

        for(FriendItem item : list) {
            if(!item.equals("0") && item.selected)
                selectedIds.add(item.id);
        }

        return selectedIds;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Two view types, so a recycled row is only reused for an item whose type value matches.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // compareTo returns 0 only for type "group", which getView maps to the group layout; every
        // other type takes the friend branch.
        return list.get(position).type.compareTo("group");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        mLayoutInflator = (LayoutInflater) mActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AddFriendViewHolder viewHolder = null;
        if (convertView == null)
        {
            if(getItemViewType(position) == 0)
                convertView = mLayoutInflator.inflate(R.layout.add_friend_group_list_item, null);
            else {
                convertView = mLayoutInflator.inflate(R.layout.event_friend_item, null);

                // The selection background is chosen only when a row is inflated: white when
                // selected, none otherwise. The recycling branch below leaves it unchanged.
                if(list.get(position).selected)
                    convertView.setBackgroundResource(R.color.white);
                else
                    convertView.setBackgroundResource(0);
            }

            // Both layouts must provide views with ids name and icon, because the holder casts
            // them to TextView and ImageView.
            viewHolder = new AddFriendViewHolder(convertView.findViewById(R.id.name), convertView.findViewById(R.id.icon));

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (AddFriendViewHolder) convertView.getTag();
        }

        viewHolder.updateViewHolder(list.get(position));

        return convertView;
    }
}
