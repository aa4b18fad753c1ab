/*
 * Backs a list of organizations with an ArrayAdapter, inflating one category_item row per
 * organization and colouring the selected one. update changes the selected flags across the shared
 * list, and getView reuses rows through a holder kept in the view tag.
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
import com.solrenia.whatup.models.Organization;

import java.util.List;

public class OrganizationAdapter
        extends ArrayAdapter {

    private Context mActivityContext;

    private List<Organization> list;

    private LayoutInflater mLayoutInflator;

    public OrganizationAdapter(Context context, int resourceId, List<Organization> organizationsList) {
        super(context, resourceId, organizationsList);
        mActivityContext = context;
        list = organizationsList;
    }

    public List<Organization> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
    /**
     * Marks as selected only the organizations whose id matches the given one and clears all the
     * others. It does not notify the adapter, so the caller must refresh it for the colours to
     * change.
     */
    public void update(Organization organization) {
        for (Organization mOrganization : list) {
            mOrganization.selected = mOrganization.id == organization.id;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CategoryViewHolder viewHolder;

        if (convertView == null) {
            // The row's root is later cast to LinearLayout and category_name to TextView, so the
            // layout must keep those types.
            convertView = mLayoutInflator.inflate(R.layout.category_item, null);
            viewHolder = new CategoryViewHolder(convertView, convertView.findViewById(R.id.category_name));
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        convertView.setTag(viewHolder);
        viewHolder.updateViewHolder(list.get(position));

        return convertView;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public class CategoryViewHolder {

        TextView tvSymbolName;
        ImageView ivSymbolIcon;
        LinearLayout mHolder;

        public CategoryViewHolder(View holder, View name) {
            mHolder = (LinearLayout) holder;
            tvSymbolName = (TextView) name;
        }

        public void updateViewHolder(Organization mOrganization) {
            tvSymbolName.setText(mOrganization.name);
            // Both branches set the background so that a recycled row from a selected item does
            // not keep its colour.
            mHolder.setBackgroundResource(mOrganization.selected ? R.color.background : R.color.white);
        }

    }
}
