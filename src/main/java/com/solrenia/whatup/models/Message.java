/*
 * Holds one chat message and converts between it and JSON. messageToJson sends only the sender,
 * event id and text. messagesFromJson parses an optional messages array into full messages. It
 * then walks the list in reverse and relabels runs of messages from the same sender, so only one
 * message per run keeps the real name.
 */
package com.solrenia.whatup.models;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

public class Message{
    public int id;
    public String sender;
    public String senderId;
    public String eventId;
    public String text;
    public String media;
    public Bitmap image;
    public String url;
    public String source;


    public Message(int id, String sender, String senderId,  String eventId, String text, String url, String media, String source){
        this.id = id;
        this.sender = sender;
        this.senderId = senderId;
        this.eventId = eventId;
        this.text = text;
        this.url = url;
        this.media = media;
        this.source = source;
    }

    public JsonObject messageToJson(){
        JsonObject messageObject = new JsonObject();
        messageObject.addProperty("sender", this.sender);
        messageObject.addProperty("event_id", this.eventId);
        messageObject.addProperty("text", this.text);

        return messageObject;
    }

    public static ArrayList<Message> messagesFromJson(JsonObject json){
        ArrayList<Message> messages = new ArrayList<Message>();
        if(json.get("messages") != null) {
            for (JsonElement e : json.get("messages").getAsJsonArray()) {
                String url = "";
                // A JSON null url prints as the bare word null, but a string url prints with
                // quotes, so this check treats only a JSON null as missing and leaves url empty.
                // Every other key must hold a non-null value.
                if(e.getAsJsonObject().get("url").toString().compareTo("null") != 0){
                    url = e.getAsJsonObject().get("url").getAsString();
                }

                messages.add(new Message(e.getAsJsonObject().get("id").getAsInt(),
                                         e.getAsJsonObject().get("sender").getAsString(),
                                         e.getAsJsonObject().get("sender_id").getAsString(),
                                         e.getAsJsonObject().get("event_id").getAsString(),
                                         e.getAsJsonObject().get("text").getAsString(),
                                         url,  e.getAsJsonObject().get("media").getAsString(),
                                         e.getAsJsonObject().get("source").getAsString()
                ));
            }
        }

        // Example: if the reversed list reads Ann, Ann, Ann, the result is Ann, current, current.
        // lastSender stays Ann because the relabel branch never updates it.
        String lastSender = "";

        Collections.reverse(messages);

        // Mark consecutive messages from the same sender as "current"
        for(Message msg : messages){
            // The check compares against User.name(), which is first name, space, last name. The
            // user's own messages are never relabelled, and they set lastSender to "user", which
            // ends any run: Ann, me, Ann keeps both Ann labels.
            if(msg.sender.equals(User.getInstance().name())){
                lastSender = "user";
            }
            else if(msg.sender.equals(lastSender)){
                msg.sender = "current";
            }
            else{
                lastSender = msg.sender;
            }
        }

        // Restores the parsed order, so the returned list matches the array order with the
        // relabelling applied.
        Collections.reverse(messages);

        return messages;

    }

}
