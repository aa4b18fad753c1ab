/*
 * Backs a single-choice list of Topic entries with category_item rows, reusing recycled rows
 * through a TopicViewHolder stored in each row's tag. update moves the selection by rewriting
 * every topic's selected flag. Each bind then colors the row from that flag and shows the topic
 * name.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Topic;

import java.util.List;

public class TopicAdapter extends ArrayAdapter {

    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<Topic> list;

    public TopicAdapter(Context context, int resource, List<Topic> list)
    {
        super(context, resource, list);
        mActivityContext = context;
        this.list = list;
    }

    public List<Topic> getList()
    {
        return list;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    public void update(Topic t)
    {
        for(Topic s : list)
        {
            // Every topic is rewritten, so only topics whose id matches t's stay selected. The
            // rows show the change only when getView next binds them.
            s.selected = (s.id == t.id);
        }
    }

    public View getView(int position, View rowView, ViewGroup parent)
    {
        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TopicViewHolder holder;
        if(rowView == null)
        {
            rowView = mLayoutInflator.inflate(R.layout.category_item, null);
            // The holder keeps the row's root, used for the background, and its category_name text
            // view.
            holder = new TopicViewHolder(rowView, rowView.findViewById(R.id.category_name));
        }
        else
        {
            holder = (TopicViewHolder) rowView.getTag();
        }

        rowView.setTag(holder);
        holder.updateViewHolder(list.get(position));

        return rowView;

    }

    public class TopicViewHolder {

        TextView tvTopicName;
        LinearLayout mHolder;

        public TopicViewHolder(View holder, View view)
        {
            // Define UI elements here...
            this.mHolder = (LinearLayout) holder;
            this.tvTopicName = (TextView) view;
        }

        public void updateViewHolder(final Topic topic)
        {
            // Update views with Topic entity
            tvTopicName.setText(topic.name);
            // The background is set on every bind, both ways, so a recycled row drops the previous
            // topic's selection color. Selected rows use the background color and the others
            // white.
            mHolder.setBackgroundResource((topic.selected) ? R.color.background : R.color.white);
        }
    }
}
