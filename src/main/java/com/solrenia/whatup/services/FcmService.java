/*
 * Turns incoming Firebase data messages into app-wide broadcasts that other parts of the app
 * listen for. The payload's keys decide what is sent. Messages with event_id, then those with
 * status_id, then all others form three exclusive groups, and only the first group that matches
 * runs. In the last group, one message can trigger several broadcasts. Nothing is broadcast when
 * no rule matches.
 */
package com.solrenia.whatup.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // For event messages, updated_at wins over deleted_at when both are present, and a message
        // with neither that carries start_time broadcasts nothing.
        if (remoteMessage.getData().containsKey("event_id")) {
            if (remoteMessage.getData().containsKey("updated_at")) {
                // Both edits and deletions broadcast update_events first, followed by a second
                // broadcast that names the event.
                Intent intent = new Intent().setAction("update_events");
                sendBroadcast(intent);

                intent = new Intent()
                                .putExtra("event_name", remoteMessage.getData().get("event_name"))
                                .setAction("rsvp_notification");
                sendBroadcast(intent);
            } else if (remoteMessage.getData().containsKey("deleted_at")) {
                Intent intent = new Intent().setAction("update_events");
                sendBroadcast(intent);

                intent = new Intent()
                                .putExtra("event_id", remoteMessage.getData().get("event_id"))
                                .setAction("event_deleted");
                sendBroadcast(intent);
            } else if (!remoteMessage.getData().containsKey("start_time")) {
                Intent intent = new Intent()
                                .putExtra("event_name", remoteMessage.getData().get("event_name"))
                                .setAction("update_messages");
                sendBroadcast(intent);
            }
        } else if (remoteMessage.getData().containsKey("status_id")) {
            if (remoteMessage.getData().containsKey("ups")) {
                Intent intent = new Intent()
                        .putExtra("status_id", remoteMessage.getData().get("status_id"))
                        .putExtra("ups", remoteMessage.getData().get("ups"))
                        .setAction("update_status_ups");
                sendBroadcast(intent);
            }
            // Every message in this branch reaches this broadcast, so update_friends follows
            // update_status_ups when ups is present.
            if (remoteMessage.getData().containsKey("status_id")) {
                Intent intent = new Intent()
                        .setAction("update_friends");
                sendBroadcast(intent);
            }
        } else {
            // The three checks below are independent, so a message carrying shout_id, friend_name
            // and followed_name sends three broadcasts.
            if (remoteMessage.getData().containsKey("shout_id")) {
                Intent intent = new Intent()
                                .putExtra("shout_id", remoteMessage.getData().get("shout_id"))
                                .setAction("removal_notification");
                sendBroadcast(intent);
            }
            if (remoteMessage.getData().containsKey("friend_name")) {
                Intent intent = new Intent()
                                .putExtra("status_text", remoteMessage.getData().get("status_text"))
                                .putExtra("friend_name", remoteMessage.getData().get("friend_name"))
                                .setAction("interest_notification");
                sendBroadcast(intent);
            }
            if (remoteMessage.getData().containsKey("followed_name")) {
                // The followed_name value is passed on under the extra key organization_name.
                Intent intent = new Intent()
                                .putExtra("organization_name", remoteMessage.getData().get("followed_name"))
                                .putExtra("event_name", remoteMessage.getData().get("event_name"))
                                .setAction("follow_notification");
                sendBroadcast(intent);
            }
        }
    }
}
