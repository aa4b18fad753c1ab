/*
 * Shows each FriendGroup as one row, reusing recycled rows through the GroupViewHolder kept in
 * their tag and giving selected groups a white background.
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

public class GroupListAdapter extends BaseAdapter
{
    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<FriendGroup> list;

    public GroupListAdapter(Context context, List<FriendGroup> list)
    {
        this.mActivityContext = context;

        this.list = list;
    }

    /**
     * Returns the adapter's own list, so changes a caller makes to it, such as toggling selected,
     * appear in rows drawn afterwards.
     */
    public List<FriendGroup> getList()
    {
        return list;
    }

    @Override
    public int getCount()
    {
        return list.size();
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

        GroupViewHolder vh = null;

        // A recycled row already carries its holder in the tag, so only the text and background are
        // refreshed.
        if(convertView != null)
        {
            row = convertView;

            vh = (GroupViewHolder) convertView.getTag();
        }

        else
        {
            row = mLayoutInflator.inflate(R.layout.group_list_item, null);

            vh = new GroupViewHolder(row.findViewById(R.id.name), row.findViewById(R.id.symbol));
        }

        row.setTag(vh);

        // Resetting to 0 for unselected groups matters because a recycled row may still carry the
        // white background from a selected group.
        if(list.get(position).selected)
            row.setBackgroundResource(R.color.white);
        else
            row.setBackgroundResource(0);

        vh.updateViewHolder(list.get(position));

        return row;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }
}
