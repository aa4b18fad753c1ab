/*
 * Adapter for a category dropdown. getItem returns the category's name string rather than the
 * Category, and getView draws category_item rows whose background marks the selected category.
 * Only getView is overridden, so the drop-down rows come from ArrayAdapter's default rendering
 * with the layout and text-view id given to the constructor. That default shows the string getItem
 * returns.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;

import java.util.List;

public class DropdownCategoryAdapter extends ArrayAdapter {
    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<Category> list;

    /**
     * Caches only the name TextView; the background is set on the row view itself in getView.
     */
    public class CategoryViewHolder {
        public TextView tvSymbolName;
        ImageView ivSymbolIcon;

        public CategoryViewHolder(View name) {
            this.tvSymbolName = (TextView)name;

        }

        public void updateViewHolder(Category category) {
            tvSymbolName.setText(category.name);
        }
    }
    /**
     * resource and textViewResourceId go to ArrayAdapter as the row layout and the id of its text
     * view.
     */
    public DropdownCategoryAdapter(Context context, int resource, int textViewResourceId, List<Category> categories) {
        super(context, resource, textViewResourceId, categories);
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
        // Returns the name so that ArrayAdapter's default drop-down rows, which display getItem's
        // text, show the category name.
        return list.get(position).name;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        mLayoutInflator = (LayoutInflater) mActivityContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CategoryViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = mLayoutInflator.inflate(R.layout.category_item, null);

            // The holder is built only for a newly inflated row; a recycled row reuses the one
            // stored in its tag.
            viewHolder = new CategoryViewHolder(convertView.findViewById(R.id.category_name));
        }
        else
        {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }
        // The selection colour is applied on every bind, so a recycled row shows its current
        // category's selection.
        if(list.get(position).selected)
            convertView.setBackgroundResource(R.color.silver);
        else
            convertView.setBackgroundResource(R.color.white);

        // Stores the holder on both paths, so the next recycle of this row finds it through
        // getTag.
        convertView.setTag(viewHolder);
        viewHolder.updateViewHolder(list.get(position));

        return convertView;
    }
}
