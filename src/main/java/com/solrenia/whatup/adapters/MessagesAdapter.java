/*
 * Shows chat messages in a RecyclerView using eight row layouts, chosen by whether the current
 * user sent the message, whether it is an image, and what its text holds. getItemViewType maps
 * each message to a code from 0 to 7, and onCreateViewHolder maps that code to a MessageViewHolder
 * subclass that differs only in its layout. onBindViewHolder passes the message to the holder's
 * updateViewHolder, which downloads a missing image and rebinds everything once the image arrives.
 * pendingRemoval keeps its state in the base class's itemsPendingRemoval list and pendingRunnables
 * map.
 */
package com.solrenia.whatup.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.R;
import com.solrenia.whatup.ViewImageActivity;
import com.solrenia.whatup.models.Message;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class MessagesAdapter extends RecyclerAdapter {

    /**
     * Codes 0 to 3 are for the current user's messages and 4 to 7 for everyone else's; they are
     * compared only by value in onCreateViewHolder.
     */
    int ME_MESSAGE_TEXT = 0;
    int ME_LARGE_TEXT = 1;
    int ME_MESSAGE_IMG = 2;
    int ME_TEXT_IMG = 3;

    int FRIEND_MESSAGE_TEXT = 4;
    int FRIEND_LARGE_TEXT = 5;
    int FRIEND_MESSAGE_IMG = 6;
    int FRIEND_TEXT_IMG = 7;

    public MessagesAdapter(Context context, List<Message> messageList) {
        super(context, null, messageList);
        // The base class's mList is reversed in place, and offset stays 0, so every position -
        // offset below indexes mList directly.
        Collections.reverse(mList);
        offset = 0;
    }

    public int getItemCount() {
        return mList.size();
    }

    /**
     * media, senderId and text must be non-null, because each is dereferenced. For example, an
     * image with empty text from the current user yields ME_MESSAGE_IMG (2), while friend text
     * with no letters or digits yields FRIEND_LARGE_TEXT (5).
     */
    public int getItemViewType(int position) {
        Message item = (Message) mList.get(position);
        if (item.media.equals("image")) {
            if (item.senderId.equals(User.getInstance().id)) {
                if (item.text.length() == 0) {
                    return ME_MESSAGE_IMG;
                }
                return ME_TEXT_IMG;
            } else {
                if (item.text.length() == 0) {
                    return FRIEND_MESSAGE_IMG;
                }
                return FRIEND_TEXT_IMG;
            }
        } else {
            // With Pattern.DOTALL, '.' spans line breaks; text containing any ASCII
            // letter or digit gets the normal layout, anything else, including empty text, the
            // large one.
            Pattern pattern = Pattern.compile(".*[a-zA-Z0-9].*", Pattern.DOTALL);
            if (item.senderId.equals(User.getInstance().id)) {
                if (pattern.matcher(item.text).matches()) {
                    return ME_MESSAGE_TEXT;
                }
                return ME_LARGE_TEXT;
            } else if (pattern.matcher(item.text).matches()) {
                return FRIEND_MESSAGE_TEXT;
            } else {
                return FRIEND_LARGE_TEXT;
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ME_MESSAGE_TEXT) {
            return new MeTextMessageViewHolder(parent);
        } else if (viewType == ME_LARGE_TEXT) {
            return new MeLargeMessageViewHolder(parent);
        } else if (viewType == ME_MESSAGE_IMG) {
            return new MeImageMessageViewHolder(parent);
        } else if (viewType == ME_TEXT_IMG) {
            return new MeTextImageMessageViewHolder(parent);
        } else if (viewType == FRIEND_MESSAGE_TEXT) {
            return new FriendTextMessageViewHolder(parent);
        } else if (viewType == FRIEND_LARGE_TEXT) {
            return new FriendLargeMessageViewHolder(parent);
        } else if (viewType == FRIEND_MESSAGE_IMG) {
            return new FriendImageMessageViewHolder(parent);
        } else if (viewType == FRIEND_TEXT_IMG) {
            return new FriendTextImageMessageViewHolder(parent);
        }
        // getItemViewType returns only 0 to 7, so this message_me_item fallback is reached only
        // for some other code.
        return new MessageViewHolder(parent);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The names of all nine holder classes contain "MessageViewHolder", so every holder made
        // by onCreateViewHolder passes this test.
        if (viewHolder.getClass().toString().contains("MessageViewHolder")) {
            ((MessageViewHolder) viewHolder).updateViewHolder((Message) mList.get(position - offset));
        }
    }

    /**
     * At most one item is held here: a call while one is pending drops the first pending entry and
     * its runnable instead of queuing another.
     */
    public void pendingRemoval(int position) {
        // The item is read first, so a position outside mList throws before any state changes.
        final Message item = (Message) mList.get(position - offset);
        // A call made while an entry is pending only cancels that entry and does not add the new
        // item. Calls for A, B and C leave A pending, then nothing pending, then C pending.
        if (itemsPendingRemoval.size() > 0) {
            notifyDataSetChanged();
            Object pending = itemsPendingRemoval.remove(0);
            pendingRunnables.remove(pending);
        } else if (!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item);
            // The runnable looks up the index when it runs, so rows inserted or removed before
            // then do not make it remove the wrong row. Nothing in this class runs it.
            Runnable pendingRemovalRunnable = new Runnable() {
                public void run() {
                    remove(mList.indexOf(item));
                }
            };
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each of the eight subclasses only picks a layout. setViews looks up the same ids in every
     * layout, and a layout lacking one of them leaves that field null.
     */
    private class FriendImageMessageViewHolder extends MessageViewHolder {
        public FriendImageMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_friend_image_item);
        }
    }

    private class FriendTextImageMessageViewHolder extends MessageViewHolder {
        public FriendTextImageMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_friend_img_text_item);
        }
    }

    private class MeImageMessageViewHolder extends MessageViewHolder {
        public MeImageMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_me_image_item);
        }
    }

    private class MeTextImageMessageViewHolder extends MessageViewHolder {
        public MeTextImageMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_me_img_text_item);
        }
    }

    private class FriendLargeMessageViewHolder extends MessageViewHolder {
        public FriendLargeMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_large_friend_item);
        }
    }

    private class FriendTextMessageViewHolder extends MessageViewHolder {
        public FriendTextMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_friend_item);
        }
    }

    private class MeLargeMessageViewHolder extends MessageViewHolder {
        public MeLargeMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_large_me_item);
        }
    }

    private class MeTextMessageViewHolder extends MessageViewHolder {
        public MeTextMessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.message_me_item);
        }
    }

    /**
     * ivImage and tvSender may be null depending on the layout, but tvMessage is used without a
     * check, so every layout needs R.id.message.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvMessage;
        TextView tvSender;

        public MessageViewHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            setViews();
        }

        public MessageViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_me_item, parent, false));
            setViews();
        }

        void setViews() {
            tvMessage = (TextView) itemView.findViewById(R.id.message);
            tvSender = (TextView) itemView.findViewById(R.id.name);
            ivImage = (ImageView) itemView.findViewById(R.id.messageImage);
        }

        public void updateViewHolder(final Message message) {
            if (ivImage != null) {
                // The downloaded bitmap is stored on the Message itself, and notifyDataSetChanged
                // rebinds the rows so this message then takes the image branch below. A null
                // result leaves everything as it was.
                FutureCallback<Bitmap> cb = new FutureCallback<Bitmap>() {
                    public void onCompleted(Exception e, Bitmap result) {
                        if (result != null) {
                            message.image = result;
                            notifyDataSetChanged();
                        }
                    }
                };
                // Each bind made while the image is still null issues a request.
                if (message.image == null) {
                    NetworkService.downloadRequest(mActivityContext, message.url, cb);
                }
            }
            if (tvSender != null) {
                // The sender value "current" marks the user's own message: the label is squeezed
                // to 5 pixels high rather than given a name.
                if (message.sender.equals("current")) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvSender.getLayoutParams();
                    params.height = 5;
                    tvSender.setLayoutParams(params);
                } else {
                    tvSender.setText(message.sender);
                }
            }
            // Empty text collapses the message view to 0 height, as in image-only messages.
            if (message.text.length() == 0) {
                tvMessage.getLayoutParams().height = 0;
                tvMessage.setLayoutParams(tvMessage.getLayoutParams());
            } else {
                // The height is given back, as a holder recycled from an empty message has 0.
                tvMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tvMessage.setLayoutParams(tvMessage.getLayoutParams());
                tvMessage.setText(message.text);
            }
            if (message.image != null) {
                ivImage.setImageBitmap(message.image);
                ivImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The bitmap is handed over through the User singleton's viewingImage
                        // field rather than through the Intent.
                        User.getInstance().viewingImage = message.image;
                        mActivityContext.startActivity(new Intent(mActivityContext, ViewImageActivity.class));
                    }
                });
            } else if (ivImage != null) {
                // Not downloaded yet: a recycled holder drops the previous message's picture and
                // its tap.
                ivImage.setImageDrawable(null);
                ivImage.setOnClickListener(null);
            }
        }
    }
}
