/*
 * Lists events, inflating a new row on every getView call and ignoring the recycled view. A
 * placeholder event with id "0" becomes the no_events layout. Any other event gets event_item, or
 * event_item_pic when it has a bitmap, plus an EventViewHolder that fills in the category name,
 * title, picture and start time. The start time is parsed as UTC and shown in the device's
 * configured locale.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MyEventsAdapter extends BaseAdapter {
    private List<Event> list;
    private LayoutInflater mLayoutInflator;
    private Context mActivityContext;

    public MyEventsAdapter(Context context, List<Event> list) {
        this.mActivityContext = context;
        this.list = list;
    }

    public List<Event> getList() {
        return this.list;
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
        EventViewHolder holder;

        this.mLayoutInflator = (LayoutInflater) this.mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Event e = this.list.get(position);
        // Id "0" is the marker for an empty list; that row gets no holder or tag.
        if (e.id.equals("0")) {
            return this.mLayoutInflator.inflate(R.layout.no_events, null);
        }
        // The layout depends on whether there is a bitmap, which is why a new view is inflated
        // each time instead of reusing convertView.
        if (e.image == null) {
            convertView = this.mLayoutInflator.inflate(R.layout.event_item, null);
        } else {
            convertView = this.mLayoutInflator.inflate(R.layout.event_item_pic, null);
        }
        holder = new EventViewHolder(
                convertView.findViewById(R.id.eventImage),
                convertView.findViewById(R.id.name),
                convertView.findViewById(R.id.category),
                convertView.findViewById(R.id.location),
                convertView.findViewById(R.id.time));
        convertView.setTag(holder);
        holder.updateViewHolder(this.list.get(position));
        return convertView;
    }

    public class EventViewHolder {
        /**
         * Public, so code reading a row's tag can tell which event the row shows.
         */
        public String eventId;
        ImageView ivPic;
        TextView tvCategory;
        TextView tvName;
        TextView tvTime;
        TextView tvLocation;

        public EventViewHolder(View pic, View name, View category, View location, View time) {
            this.ivPic = (ImageView) pic;
            this.tvName = (TextView) name;
            this.tvCategory = (TextView) category;
            this.tvLocation = (TextView) location;
            this.tvTime = (TextView) time;
        }

        public void updateViewHolder(Event item) {
            this.eventId = item.id;
            // Category id 0 means no category and leaves the label blank.
            if (item.categoryId == 0) {
                this.tvCategory.setText("");
            } else {
                this.tvCategory.setText(Category.findById(item.categoryId).name);
            }
            this.tvName.setText(item.name);
            // The 'Z' is matched literally, and the zone is set to UTC, so the string is read as
            // UTC; the milliseconds part is required. On a ParseException the time view keeps the
            // text from its freshly inflated layout.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date d = df.parse(item.startTime);

                // Output uses the full month name and a 12-hour clock with AM/PM, in the locale
                // from the app's configuration.
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, hh:mm a", mActivityContext.getResources().getConfiguration().locale);
                this.tvTime.setText(sdf.format(d));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both layouts must contain R.id.eventImage, because ivPic is used without a null
            // check; a null image clears the view.
            this.ivPic.setImageBitmap(item.image);
        }
    }
}
