/*
 * Keeps its own copy of the list, an ordered queue of items waiting to be removed, and a map from
 * each such item to the runnable that removes it. A subclass's pendingRemoval fills the queue and
 * the map. handlePending then sends a request for the head of the queue, and only a successful
 * response runs the runnable. In NotificationsAdapter that runnable calls remove, which takes the
 * item out of both the list and the queue.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.BaseFragment;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base adapter. Subclasses supply the views. It sends the first pending item to the server and
 * removes that item once the request succeeds.
 */
public class RecyclerAdapter
        extends RecyclerView.Adapter {

    protected Context mActivityContext;

    protected BaseFragment mFragment;

    protected LayoutInflater mLayoutInflator;

    protected List<?> mList;

    List<Object> itemsPendingRemoval;

    /**
     * Keyed by the item itself, so lookups rely on the item's equals and hashCode.
     */
    HashMap<Object, Runnable> pendingRunnables = new HashMap<>();

    /**
     * Extra rows counted beyond the list; it stays 0 in this code.
     */
    protected int offset = 0;

    public RecyclerAdapter(Context context, BaseFragment mBaseFragment, List<?> list) {
        mActivityContext = context;
        mFragment = mBaseFragment;
        mLayoutInflator = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemsPendingRemoval = new ArrayList<>();

        // Copied so that removing rows does not change the caller's list, unless a subclass
        // replaces mList.
        mList = new ArrayList(list);
    }


    @Override
    public int getItemCount() {
        return mList.size() + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void pendingRemoval(int position) {

    }

    /**
     * Drops the oldest queued item without sending a request and redraws the list, returning
     * whether anything was queued.
     */
    public boolean hasPendingRemoval() {

        if (itemsPendingRemoval.size() > 0) {
            itemsPendingRemoval.remove(0);
            notifyDataSetChanged();

            return true;
        }
        return false;
    }

    public void handlePending() {
        if (itemsPendingRemoval.size() > 0) {

            final Object pending = itemsPendingRemoval.get(0);

            String objectClassName = pending.getClass().getSimpleName();

            // Every pending item is expected to expose a public "id" field
            String objectId = null;
            try {
                // getField finds public fields only, including inherited ones; if the lookup
                // fails, the exceptions are just logged.
                objectId = pending.getClass().getField("id").get(pending).toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            FutureCallback<JsonObject> mFutureCallback = new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    // The removal runs only if the request succeeded and the item's runnable is still
                    // registered. A failed request leaves the item pending, so a tap sends it again.
                    if (e == null && pendingRunnables.containsKey(pending)) {
                        // In NotificationsAdapter the runnable calls remove, which also takes the
                        // item out of itemsPendingRemoval.
                        pendingRunnables.get(pending).run();
                        pendingRunnables.remove(pending);

                    } else if (e != null) {
                        Toast.makeText(mActivityContext, "The request failed, try again", Toast.LENGTH_SHORT).show();
                    }
                }
            };


            // Notifications are deleted; any other item is flagged by the current user
            if (objectClassName.equals("Notification")) {

                // For example, a Notification with id 42 is sent as DELETE notifications/42 with
                // an empty JSON body.
                NetworkService.request("DELETE", mActivityContext, "notifications/" + objectId, new JsonObject(), mFutureCallback);

            } else {
                // For example, an Organization with id 7 posts object_id "7" and object_class
                // "Organization" to the current user's flag endpoint.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("object_id", objectId);
                jsonObject.addProperty("object_class", pending.getClass().getSimpleName());
                NetworkService.request("POST", mActivityContext, "users/" + User.getInstance().id + "/flag", jsonObject, mFutureCallback);
            }

        }

    }

    /**
     * Removes the item at position from both the pending queue and the list, then redraws
     * everything.
     */
    public void remove(int position) {
        Object item = mList.get(position);
        if (itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.remove(item);
        }
        if (mList.contains(item)) {
            mList.remove(position);
            notifyDataSetChanged();
        }

    }

}
