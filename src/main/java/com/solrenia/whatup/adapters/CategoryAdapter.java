/*
 * List adapter over Category models that shows each name in a category_item row and highlights the
 * selected category. update sets the selected flags, and getView reflects them on every bind,
 * reusing rows through a CategoryViewHolder stored as the view tag. The caller's list is held by
 * reference and also handed to ArrayAdapter.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter {
    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<Category> list;

    /**
     * Caches the row root and its name TextView so a recycled row skips findViewById.
     */
    public class CategoryViewHolder {
        LinearLayout mHolder;
        TextView tvSymbolName;
        ImageView ivSymbolIcon;

        public CategoryViewHolder(View holder, View name) {
            this.mHolder = (LinearLayout)holder;
            this.tvSymbolName = (TextView)name;

        }

        /**
         * Sets the background on every bind from the flag, so a recycled row never keeps a
         * previous category's highlight.
         */
        public void updateViewHolder(Category category) {
            tvSymbolName.setText(category.name);
            if(category.selected)
                mHolder.setBackgroundResource(R.color.background);
            else
                mHolder.setBackgroundResource(R.color.white);
        }
    }
    /**
     * The same list object backs getCount, getItem and getView, so changes the caller makes to it
     * are what the adapter shows.
     */
    public CategoryAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
        this.mActivityContext = context;
        this.list = categories;
    }

    // Getter

    public List<Category> getList() {
        return this.list;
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
     * Marks as selected only the categories whose id equals the given one: selecting id 4 sets 4
     * to true and every other entry to false. It does not call notifyDataSetChanged, so the caller
     * must refresh the view.
     */
    public void update(Category category) {
        for (Category c : this.list) {
            c.selected = (c.id == category.id);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        mLayoutInflator = (LayoutInflater) mActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CategoryViewHolder viewHolder = null;
        if (convertView == null)
        {
            // The row is inflated with no parent, so its root layout params are not applied from
            // the list.
            convertView = mLayoutInflator.inflate(R.layout.category_item, null);
            viewHolder = new CategoryViewHolder(convertView, convertView.findViewById(R.id.category_name));
        }
        else
        {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        // Stores the holder on both paths, so the getTag cast on the recycling branch always finds
        // a CategoryViewHolder.
        convertView.setTag(viewHolder);
        viewHolder.updateViewHolder(list.get(position));

        return convertView;
    }
}
