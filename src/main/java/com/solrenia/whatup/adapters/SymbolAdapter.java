/*
 * Backs a list of Category entries with symbol_item rows, reusing recycled rows through a
 * SymbolViewHolder kept in each row's tag. getView colors each row by the category's selected
 * flag, white when selected and dark gray otherwise, and then hands the category to the holder.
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

public class SymbolAdapter extends ArrayAdapter {

    private Context mActivityContext;
    private LayoutInflater mLayoutInflator;

    private List<Category> list;

    public SymbolAdapter(Context context, int resource, List<Category> list)
    {
        super(context, resource, list);
        mActivityContext = context;
        this.list = list;
    }

    public List<Category> getList()
    {
        return list;
    }

    /**
     * The position itself serves as the id, so an id follows the position and not the category.
     */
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

    public View getView(int position, View rowView, ViewGroup parent)
    {
        // The inflater is fetched on every call, though only a null rowView uses it.
        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SymbolViewHolder holder;
        if(rowView == null)
        {
            // A fresh row gets a holder around its symbol_icon view; a recycled row brings its
            // holder back from the tag set below.
            rowView = mLayoutInflator.inflate(R.layout.symbol_item, null);

            View ivSymbolIcon = rowView.findViewById(R.id.symbol_icon);
            holder = new SymbolViewHolder(ivSymbolIcon);
        }
        else
        {
            holder = (SymbolViewHolder) rowView.getTag();
        }
        // The background is chosen on every bind, so a recycled row shows the selection of the
        // category it now holds.
        if (list.get(position).selected) {
            rowView.setBackgroundResource(R.color.white);
        } else {
            rowView.setBackgroundResource(R.color.dark_gray);
        }

        rowView.setTag(holder);
        holder.updateViewHolder(list.get(position));

        return rowView;

    }

    public class SymbolViewHolder {

        ImageView ivSymbolIcon;
        TextView tvSymbolName;

        public SymbolViewHolder(View view)
        {
            // Define UI elements here...
            this.ivSymbolIcon = (ImageView) view;
        }

        public void updateViewHolder(final Category category)
        {

        }
    }
}
