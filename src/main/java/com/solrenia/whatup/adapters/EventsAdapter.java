/*
 * Splits the incoming events into the user's own events, shown together in one horizontal
 * scroller, and public events, shown one row each below a header, and serves both through a
 * RecyclerView. The constructor fills yourEventsList and replaces mList with only the public
 * events. It then sets offset to the number of fixed rows ahead of them: 3 (own-events header,
 * scroller, upcoming header) or 1 (upcoming header only). getItemViewType, onBindViewHolder and
 * pendingRemoval all subtract offset to reach mList. The first header carries a range picker that
 * stores a new distance through EventsService and asks EventsFragment to reload.
 */
package com.solrenia.whatup.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrenia.whatup.EventChatActivity;
import com.solrenia.whatup.EventViewActivity;
import com.solrenia.whatup.EventsFragment;
import com.solrenia.whatup.R;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Topic;
import com.solrenia.whatup.services.EventsService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends RecyclerAdapter
{
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder switches on the literal
     * values 0, 1, 2 and 4, and sends 3 or any other value to the plain event row.
     */
    int YOUR_EVENTS = 0;
    int HORIZONTAL_SCROLLER = 1;
    int UPCOMING_NEAR_YOU = 2;
    int PUBLIC_EVENT = 3;
    int PUBLIC_EVENT_IMG = 4;

    /**
     * Non-public events that have a location; filled once in the constructor and read by
     * YourEventScrollerHolder when it builds its cards.
     */
    private List<Event> yourEventsList;

    public EventsAdapter(Context mActivityContext, EventsFragment mFragment, List<Event> list)
    {
        super(mActivityContext, mFragment, list);

        this.mFragment = mFragment;

        yourEventsList = new ArrayList<Event>();
        List<Event> publicEventList = new ArrayList<Event>();

        // Public events keep their order and go to mList whatever their location; only non-public
        // events pass the location check.
        for(Event event : list)
        {
            if(event.public_b)
                publicEventList.add(event);

            else
            {
                // events placed at 200.0/200.0 have no real location and are skipped
                if(event.latitude.equals("200.0") && event.longitude.equals("200.0"))
                    continue;

                else
                    yourEventsList.add(event);
            }
        }

        // From here on mList holds only public events, so an mList index is a row position minus
        // offset.
        this.mList = publicEventList;

        // Example: 2 own events and 5 public events give offset 3 and getItemCount 8, and row 3
        // shows mList.get(0).
        this.offset = yourEventsList.size() > 0?3: 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With offset 1 there is no own-events section, so row 0 is the upcoming header and every
        // later row is a public event.
        if(offset == 1)
        {
            if(position == 0)
                return UPCOMING_NEAR_YOU;

            else
                return publicEvent(position);
        }

        else
        {
            switch (position)
            {
                case 0: return YOUR_EVENTS;

                case 1: return HORIZONTAL_SCROLLER;

                case 2: return UPCOMING_NEAR_YOU;

                default: return publicEvent(position);
            }
        }
    }

    /**
     * Picks the image layout when the event at position - offset has a bitmap; e.g. with offset 3,
     * position 4 checks mList.get(1).
     */
    int publicEvent(int position)
    {
        if(((Event) mList.get(position - offset)).image != null)
            return PUBLIC_EVENT_IMG;

        else
            return PUBLIC_EVENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch(viewType)
        {
            case 0: return new YourEventsHeaderHolder(parent);

            case 1: return new YourEventScrollerHolder(parent);

            case 2: return new UpcomingHeaderHolder(parent);

            case 4: return new EventViewImageHolder(parent);

            default: return new EventViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The name test matches both EventViewHolder and EventViewImageHolder, and the cast holds
        // because the image holder extends the plain one; header and scroller holders are never
        // bound, so their content is fixed when they are created.
        if(holder.getClass().toString().contains("EventView"))
            ((EventViewHolder)holder).updateViewHolder((Event) mList.get(position - offset));
    }

    @Override
    public int getItemCount()
    {
        return mList.size() + offset;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, so an item's id changes whenever rows above it are added or
        // removed.
        return position;
    }

    @Override
    public void pendingRemoval(int position)
    {
        // This call never queues a second item. If a removal is already pending, it drops the
        // oldest pending entry and its runnable, and redraws instead of queuing.
        final Event item = (Event) mList.get(position - offset);

        if(itemsPendingRemoval.size() > 0)
        {
            notifyDataSetChanged();

            Object pending = itemsPendingRemoval.remove(0);
            pendingRunnables.remove(pending);
        }

        else
        {
            if (!itemsPendingRemoval.contains(item))
            {
                // Only reached when nothing is pending, so at most one item is held in
                // itemsPendingRemoval at a time.
                itemsPendingRemoval.add(item);

                // create and store a runnable to remove the item
                Runnable pendingRemovalRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The index is looked up with indexOf when the runnable runs rather than
                        // captured now, so it still finds the item if rows shifted in between;
                        // here the runnable is only stored, keyed by the item, not scheduled.
                        remove(mList.indexOf(item));
                    }
                };
                pendingRunnables.put(item, pendingRemovalRunnable);
            }
        }
    }

    /**
     * Row for a public event with a picture; reuses the plain holder's text binding and adds the
     * bitmap from event.image.
     */
    public class EventViewImageHolder extends EventViewHolder
    {
        ImageView ivEventPicture;

        public EventViewImageHolder(ViewGroup parent)
        {
            // event_item_pic must contain the same category, name, location and time ids as
            // event_item, because loadViews looks them up by those ids.
            super(parent, R.layout.event_item_pic);

            ivEventPicture = (ImageView) itemView.findViewById(R.id.eventImage);
        }

        public void updateViewHolder(Event event)
        {
            super.updateViewHolder(event);

            // When image is null the view keeps whatever bitmap it already had; getItemViewType
            // only routes events with an image to this holder.
            if(event.image != null)
                ivEventPicture.setImageBitmap(event.image);
        }
    }

    /**
     * Row for one public event; mEvent remembers the bound event so a click opens the event
     * currently shown, even after the row is recycled.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView tvCategory, tvName, tvLocation, tvTime;
        Event mEvent;

        public EventViewHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false));

            loadViews();
        }

        public EventViewHolder(ViewGroup parent, int layoutId)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));

            loadViews();
        }

        /**
         * Shared by both constructors, so a subclass layout only needs the same ids; the whole row
         * is the click target.
         */
        protected void loadViews()
        {
            tvCategory = (TextView) itemView.findViewById(R.id.category);
            tvName = (TextView) itemView.findViewById(R.id.name);
            tvLocation = (TextView) itemView.findViewById(R.id.location);
            tvTime = (TextView) itemView.findViewById(R.id.time);
            itemView.setOnClickListener(this);
        }

        public void updateViewHolder(Event event)
        {
            mEvent = event;

            // A categoryId of 0 leaves the category text blank; any other value is resolved to a
            // topic name by looking up the Category by categoryId and then the Topic by topicId.
            if(event.categoryId == 0)
                tvCategory.setText("");

            else
            {
                Topic topic = Topic.findById(Category.findById(event.categoryId), event.topicId);

                tvCategory.setText(topic.name);
            }

            tvName.setText(event.name);

            tvLocation.setText(event.location);

            tvTime.setText(Util.utcToDisplayTime(mActivityContext, event.startTime, event.endAt));
        }

        @Override
        public void onClick(View view)
        {
            view.setClickable(false);

            // Public events open EventViewActivity and others open EventChatActivity, each
            // receiving the event id under the "eventId" extra.
            mActivityContext.startActivity(new Intent(mActivityContext, mEvent.public_b? EventViewActivity.class: EventChatActivity.class).putExtra("eventId", mEvent.id));

            view.setClickable(true);
        }
    }

    /* HORIZONTAL SCROLLER AREA */

    public class YourEventScrollerHolder extends RecyclerView.ViewHolder
    {
        /**
         * Builds one card per own event at creation time; since onBindViewHolder skips this
         * holder, the strip shows yourEventsList as it was when the holder was made.
         */
        public YourEventScrollerHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_events_scroller_item, parent, false));

            HorizontalScrollView hsv = (HorizontalScrollView) itemView.findViewById(R.id.myEventsScroller);

            hsv.setHorizontalScrollBarEnabled(false);

            // A single horizontal LinearLayout is the scroll view's only child, and each card is
            // appended to it in list order.
            final LinearLayout linearLayout = new LinearLayout(mActivityContext);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            hsv.addView(linearLayout);

            for(Event each: yourEventsList)
            {
                // The constructor applied the same location check, so yourEventsList already
                // excludes these events.
                if(each.latitude.equals("200.0") && each.longitude.equals("200.0"))
                    continue;

                View outer = mLayoutInflator.inflate(R.layout.my_event_item, null);

                // The holder only fills the card's views here; it is not stored as a tag.
                HorizontalViewHolder vh = new HorizontalViewHolder(outer);

                vh.updateViewHolder(each);

                final Event eachEvent = each;

                outer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        // Scroller cards always open EventChatActivity, since yourEventsList holds
                        // only non-public events.
                        mActivityContext.startActivity(new Intent(mActivityContext, EventChatActivity.class).putExtra("eventId", eachEvent.id));
                    }
                });

                linearLayout.addView(outer);
            }
        }
    }

    /**
     * Plain holder, not a RecyclerView.ViewHolder, for one card in the scroller; id and public_b
     * copy the bound event's fields.
     */
    public class HorizontalViewHolder
    {
        public String id;
        public boolean public_b;

        ImageView ivPic;
        TextView tvName, tvPeople, tvTime;

        public HorizontalViewHolder(View convertView)
        {
            ivPic = (ImageView) convertView.findViewById(R.id.eventImage);
            tvName = (TextView) convertView.findViewById(R.id.name);
            tvPeople = (TextView) convertView.findViewById(R.id.people);
            tvTime = (TextView) convertView.findViewById(R.id.time);
        }

        public void updateViewHolder(Event event)
        {
            tvName.setText(event.name);
            // Counts friendIds, e.g. 3 ids show "3 people going".
            tvPeople.setText(event.friendIds.size() + " people going");

            tvTime.setText(Util.utcToDisplayTime(mActivityContext, event.startTime, event.endAt));

            ivPic.setImageBitmap(event.image);

            public_b = event.public_b;
            id = event.id;
        }
    }

    public class UpcomingHeaderHolder extends RecyclerView.ViewHolder
    {
        public UpcomingHeaderHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_near_you_header, parent, false));

            final TextView range = (TextView) itemView.findViewById(R.id.range);


            // Only the first header gets the range picker: this one when there are no own events
            // (offset 1), YourEventsHeaderHolder otherwise; the other header hides its range text
            // with INVISIBLE, which keeps its space.
            if(offset == 1)
            {
                // Shows the stored distance with "mi" appended, e.g. 10.0 shows "10.0mi", the same
                // form as the choices offered below.
                range.setText(new EventsService(mActivityContext).getDistance() + "mi");

                range.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle("Public events range");

                        final String[] strings = {"5.0mi", "10.0mi", "20.0mi"};

                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivityContext, android.R.layout.select_dialog_singlechoice, strings);

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String strName = arrayAdapter.getItem(which);

                                EventsService eventsService = new EventsService(mActivityContext);

                                // Cutting the last three characters leaves text that parseFloat
                                // accepts: "10.0mi" becomes "10.", which gives 10.0, and "5.0mi"
                                // becomes "5.", which gives 5.0.
                                eventsService.setDistance(Float.parseFloat(strName.substring(0, strName.length() - 3)));

                                // The label shows the chosen string before EventsFragment reloads
                                // the events with the new distance.
                                range.setText(strName);

                                ((EventsFragment) mFragment).updateEvents();
                            }
                        });

                        // This second setIcon replaces the launcher icon set earlier, so the
                        // dialog shows small_brand.
                        builder.setIcon(R.drawable.small_brand);
                        builder.show();
                    }
                });
            }

            else
                range.setVisibility(View.INVISIBLE);
        }
    }

    public class YourEventsHeaderHolder extends RecyclerView.ViewHolder
    {
        public YourEventsHeaderHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.your_events_header, parent, false));

            final TextView range = (TextView) itemView.findViewById(R.id.range);

            // Mirrors UpcomingHeaderHolder: when own events exist this header is first and carries
            // the range picker, with the same choice handling.
            if(offset == 3)
            {
                range.setText(new EventsService(mActivityContext).getDistance() + "mi");

                range.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle("Public events range");

                        final String[] strings = {"5.0mi", "10.0mi", "20.0mi"};

                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivityContext, android.R.layout.select_dialog_singlechoice, strings);

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                String strName = arrayAdapter.getItem(which);

                                EventsService eventsService = new EventsService(mActivityContext);

                                eventsService.setDistance(Float.parseFloat(strName.substring(0, strName.length() - 3)));

                                range.setText(strName);

                                ((EventsFragment) mFragment).updateEvents();
                            }
                        });

                        builder.setIcon(R.drawable.small_brand);
                        builder.show();
                    }
                });
            }

            else
                range.setVisibility(View.INVISIBLE);
        }
    }
}
