/*
 * Lists friends to be chosen for an event. The constructor copies each Friend into a FriendItem
 * that carries a circle-cropped icon and a selected flag, which is set when the friend's id
 * appears in the event's friendIds. Rows are event_item views whose AddFriendViewHolder shows the
 * name and icon and highlights selected rows. Because selected is a public field, getFriendIds
 * reads whatever state the items hold when it is called.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;
import java.util.List;

public class MyEventFriendAdapter extends BaseAdapter {
    private List<FriendItem> list;
    private LayoutInflater mLayoutInflator;
    private Context mActivityContext;

    public MyEventFriendAdapter(Context context, List<Friend> list, Event editEvent) {
        this.mActivityContext = context;
        this.list = new ArrayList<>();
        // Each friend is checked against every id in editEvent.friendIds, stopping at the first
        // match, so 50 friends and 10 ids take at most 500 comparisons.
        for(Friend f : list) {
            boolean selected = false;
            for(String fid : editEvent.friendIds) {
                if(fid.equals(f.id)) {
                    selected = true;
                    break;

                }
            }
            this.list.add(new FriendItem(
                    f.id,
                    f.name(),
                    (f.image == null)? f.image: Util.circle(f.image, context, f.image.getWidth()/2),
                    0,
                    "friend",
                    selected
            ));
        }
    }

    public List<FriendItem> getList() {
        return this.list;
    }

    /**
     * Returns a new list with the ids of the selected items, in list order.
     */
    public ArrayList<String> getFriendIds() {
        ArrayList<String> list = new ArrayList<>();
        for(FriendItem f : this.getList()) {
            if(!f.equals("0") && f.selected == true) {
                list.add(f.id);
            }
        }
        return list;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AddFriendViewHolder holder;
        this.mLayoutInflator = (LayoutInflater) this.mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflater is fetched on every call, but a row is inflated and tagged only when no
        // view is recycled.
        if (convertView == null) {
            convertView = this.mLayoutInflator.inflate(R.layout.event_friend_item, null);
            holder = new AddFriendViewHolder(convertView,
                    convertView.findViewById(R.id.name),
                    convertView.findViewById(R.id.icon),this.mActivityContext);
            convertView.setTag(holder);
            holder.updateViewHolder(this.list.get(position));
        } else {
            holder = (AddFriendViewHolder) convertView.getTag();
            holder.updateViewHolder(this.list.get(position));
        }

        return convertView;
    }

    public static class AddFriendViewHolder {
        RelativeLayout mCell;
        TextView tvName;
        ImageView ivIcon;
        Context mContext;

        public AddFriendViewHolder(View cell, View name, View icon, Context context) {
            this.mCell = (RelativeLayout) cell;
            this.tvName = (TextView) name;
            this.ivIcon = (ImageView) icon;
            this.mContext = context;
        }

        public void updateViewHolder(FriendItem item) {
            this.tvName.setText(item.name);
            // Icon priority: bitmap, then resId, then the small_brand default. A recycled row's
            // bitmap is cleared first, so it never covers the fallback.
            this.ivIcon.setImageDrawable(null);
            if (item.image != null) {
                this.ivIcon.setImageBitmap(item.image);
            } else if (item.resId != 0) {
                this.ivIcon.setBackgroundResource(item.resId);
            } else {
                this.ivIcon.setBackgroundResource(R.drawable.small_brand);
            }

            // The background and the text colour are both set in each branch, so a recycled row
            // never keeps the previous item's highlight.
            if(item.selected) {
                this.mCell.setBackgroundResource(R.color.color);
                ((TextView)this.mCell.findViewById(R.id.name)).setTextColor(this.mCell.getResources().getColor(R.color.white));
            }
            else {
                this.mCell.setBackgroundResource(0);
                ((TextView)this.mCell.findViewById(R.id.name)).setTextColor(this.mCell.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Holds one row's data; resId 0 means no resource icon.
     */
    public static class FriendItem {
        public String id;
        int resId;
        public String name;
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
}
