/*
 * Wraps Facebook Graph calls and the friend-invite flow. The two Graph requests run asynchronously
 * and report through the caller's callback. Inviting friends builds a Messenger template message.
 * When the Messenger dialog can show it, the user picks SMS or Facebook in an alert; otherwise the
 * SMS route is taken at once. The SMS route opens a messaging app with the invite text filled in
 * and is started for a result under SMS_ACTIVITY.
 */
package com.solrenia.whatup.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.share.model.ShareMessengerGenericTemplateContent;
import com.facebook.share.model.ShareMessengerGenericTemplateElement;
import com.facebook.share.model.ShareMessengerURLActionButton;
import com.facebook.share.widget.MessageDialog;

public class FacebookService {

    /**
     * Request code passed to startActivityForResult by smsActivity; the calling activity's
     * onActivityResult receives it when the messaging app returns.
     */
    public static int SMS_ACTIVITY = 3456;

    public static void meRequest(AccessToken accessToken, GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, callback);
        Bundle parameters = new Bundle();
        // Limits the returned profile to these four fields, so no other fields appear in the JSON
        // the callback gets.
        parameters.putString("fields", "id,email,first_name,last_name");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }
    public static void friendsRequest(AccessToken accessToken, GraphRequest.GraphJSONArrayCallback callback) {
        // Graph friends request for the token's user; the callback receives the result as a JSON
        // array.
        GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(accessToken, callback);
        graphRequest.executeAsync();
    }

    public static void inviteFbFriends(final Activity activity) {

        ShareMessengerURLActionButton button = new ShareMessengerURLActionButton.Builder()
                .setTitle("Install")
                .setUrl(Uri.parse("https://invite.example/app"))
                .build();

        ShareMessengerGenericTemplateElement element = new ShareMessengerGenericTemplateElement.Builder()
                .setTitle("Whatup")
                .setSubtitle("Make life happen! Join your friends on WhatUp and gain access to fun local events! Click the download link and get started!")
                .setImageUrl(Uri.parse("https://images.example/logo.png"))
                .setButton(button)
                .build();

        final ShareMessengerGenericTemplateContent content = new ShareMessengerGenericTemplateContent.Builder()
                .setPageId("YOUR_PAGE_ID")
                .setGenericTemplateElement(element)
                .build();

        final MessageDialog dialog = new MessageDialog(activity);
        // When canShow is false, the choice dialog is skipped and SMS is opened directly.
        if (dialog.canShow(content)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Invite Friends Option");
            builder.setMessage("How do you want to invite your friends");
            builder.setNeutralButton("SMS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    smsActivity(activity);
                }
            });
            builder.setPositiveButton("FB", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.show(content);
                }
            });
            builder.show();
        } else {
            smsActivity(activity);
        }
    }

    public static void smsActivity(Activity activity) {
        Intent sms = new Intent(Intent.ACTION_VIEW);
        // An sms: URI with no number leaves the recipient for the user to choose, and the sms_body
        // extra prefills the message.
        sms.setData(Uri.parse("sms:"));
        sms.putExtra("sms_body", "Make life happen! Join your friends on WhatUp and gain access to fun local events! Click the download link and get started! https://invite.example/app");
        activity.startActivityForResult(sms, SMS_ACTIVITY);
    }
}
