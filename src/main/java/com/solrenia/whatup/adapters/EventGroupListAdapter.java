/*
 * Lists FriendGroup models in group_list_item rows and binds each through the GroupViewHolder from
 * the controls package, using the row's name and symbol views. The caller's list is kept by
 * reference, so edits to it appear after notifyDataSetChanged.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solrenia.whatup.R;
import com.solrenia.whatup.controls.GroupViewHolder;
import com.solrenia.whatup.models.FriendGroup;

import java.util.List;

public class EventGroupListAdapter extends BaseAdapter {
    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<FriendGroup> list;

    public EventGroupListAdapter(Context context, List<FriendGroup> groups) {
        this.mActivityContext = context;
        this.list = groups;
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
        // Uses the position as the id, so an id follows a row's place in the list, not the group
        // itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        mLayoutInflator = (LayoutInflater) mActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GroupViewHolder viewHolder = null;
        if (convertView == null)
        {
            // A new row is inflated with no parent and gets a fresh holder; a recycled row reuses
            // the holder from its tag.
            convertView = mLayoutInflator.inflate(R.layout.group_list_item, null);
            viewHolder = new GroupViewHolder(convertView.findViewById(R.id.name), convertView.findViewById(R.id.symbol));
        }
        else
        {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Stores the holder on both paths, so the next getTag cast on this row finds a
        // GroupViewHolder.
        convertView.setTag(viewHolder);
        viewHolder.updateViewHolder(list.get(position));

        return convertView;
    }
}
