/*
 * Supplies a column of letter cells whose sizes are derived from one pixel height given at
 * construction. Each cell shows its string twice, in a back TextView and a front TextView, through
 * the nested ViewHolder. A new view is inflated only when none is recycled, and a recycled view
 * gets its holder back from the tag.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrenia.whatup.R;

import java.util.List;

public class LetterIndexAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater mLayoutInflator;
    private Context mActivityContext;
    /**
     * The height and width of a cell: fullHeight / 27 - 1, so with fullHeight 1000 it is 37 - 1 =
     * 36 pixels.
     */
    public int cellHeight;
    int fullHeight;

    public LetterIndexAdapter(Context context, List<String> list, int fullHeight) {
        this.mActivityContext = context;
        this.list = list;
        this.fullHeight = fullHeight;
        // Integer division truncates, and the extra 1 pixel is taken off each cell.
        this.cellHeight = (fullHeight /  27) - 1;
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

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            this.mLayoutInflator = (LayoutInflater) this.mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = this.mLayoutInflator.inflate(R.layout.letter, null);

            // Only inner positions get the plain size; the first and last cells also take half of
            // fullHeight % 28, so with 1000 they are 36 + 20 / 2 = 46 high. The minimum size is
            // set only on this inflate path, and a recycled view keeps the size it was given when
            // it was inflated.
            if(position > 0 && position < this.getCount() - 1) {
                convertView.setMinimumHeight(cellHeight);
                convertView.setMinimumWidth(cellHeight);
            }
            else {
                convertView.setMinimumHeight(cellHeight + (fullHeight % 28)/2);
                convertView.setMinimumWidth(cellHeight);
            }

            holder = new ViewHolder(
                    (TextView) convertView.findViewById(R.id.backLetter),
                    (TextView) convertView.findViewById(R.id.frontLetter));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.updateViewHolder(this.list.get(position));
        // Storing the holder here lets the recycled branch above cast the tag straight back.
        convertView.setTag(holder);
        return convertView;
    }

    public static class ViewHolder {
        TextView tvBackLetter;
        TextView tvFrontLetter;

        public ViewHolder(TextView backLetter, TextView frontLetter) {
            this.tvBackLetter = backLetter;
            this.tvFrontLetter = frontLetter;
        }

        private void updateViewHolder(String item) {
            this.tvBackLetter.setText(item);
            this.tvFrontLetter.setText(item);
        }
    }
}
