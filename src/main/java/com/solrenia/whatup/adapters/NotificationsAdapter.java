/*
 * Shows notifications in a RecyclerView, switching to a single placeholder layout when the first
 * item has an empty creation date, and formatting each UTC timestamp for the device locale.
 * Removal goes through pendingRemoval, which queues at most one notification and stores a runnable
 * that the base class runs once the server confirms the deletion. A second call while one is
 * already pending cancels that one instead of queuing another.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NotificationsAdapter
        extends RecyclerAdapter {

    private Context mActivityContext;

    public NotificationsAdapter(Context context, List<Notification> list) {
        super(context, null, list);
        mActivityContext = context;

        // Replaces the copy made by the base constructor, so removals act on the caller's list
        // itself.
        mList = list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The type depends only on item 0, so every row gets the same kind of holder: all placeholders
     * or all notifications.
     */
    @Override
    public int getItemViewType(int position) {
        // A first notification without a creation date marks the "no notifications" placeholder
        if (((Notification) mList.get(0)).createdAt.length() == 0) {
            return 0;
        } else {
            return 1;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType != 0) {
            return new NotificationViewHolder(parent);
        } else {
            return new EmptyNotificationViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Holder class strings look like NotificationsAdapter$EmptyNotificationViewHolder, so the
        // substring test skips binding for the placeholder, which has no views to fill.
        if (!holder.getClass().toString().contains("Empty")) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
            notificationViewHolder.updateViewHolder((Notification) mList.get(position));
        }

    }

    @Override
    public void pendingRemoval(int position) {
        final Notification item = (Notification) mList.get(position);
        // With an item already queued, this call cancels it: the oldest pending item and its
        // runnable are dropped and the list redrawn, and the new position is not queued.
        if (itemsPendingRemoval.size() > 0) {
            notifyDataSetChanged();
            Object pending = itemsPendingRemoval.remove(0);
            pendingRunnables.remove(pending);
        } else {
            if (!itemsPendingRemoval.contains(item)) {

                itemsPendingRemoval.add(item);
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The index is looked up when the runnable runs, since earlier removals
                        // may have shifted the item's position.
                        remove(mList.indexOf(item));
                    }
                };
                // Keyed by the item object; handlePending in the base class looks it up after the
                // request succeeds.
                pendingRunnables.put(item, pendingRemovalRunnable);
            }
        }
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView tvTime;
        TextView tvText;

        public NotificationViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false));

            setViews();
        }

        public void setViews() {
            tvTime = (TextView) itemView.findViewById(R.id.time);
            tvText = (TextView) itemView.findViewById(R.id.text);
        }


        public void updateViewHolder(Notification mNotification) {

            tvText.setText(mNotification.text);

            // Expects a stamp with milliseconds and a literal Z. Because the T and Z are quoted
            // literals, the zone has to be set to UTC explicitly.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date date = format.parse(mNotification.createdAt);
                // Shows the time in the device's default zone with the configured locale's month
                // names, so a stamp at 14:07:09.000Z appears as 02:07 PM on a device set to UTC.
                SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM d, hh:mm a", mActivityContext.getResources().getConfiguration().locale);
                tvTime.setText(displayFormat.format(date));
            } catch (ParseException e) {
                // An unparsable stamp leaves tvTime with whatever text it had before.
                e.printStackTrace();
            }

        }

    }

    public class EmptyNotificationViewHolder extends RecyclerView.ViewHolder {

        public EmptyNotificationViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_notifications, parent, false));

        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
