// Endpoints of the WhatUp backend stand-in: one method per call the app makes, reading the request as
// the app sends it and answering the keys it reads. A null answer is a refusal (sent as an empty body).
package backend;

import backend.BackendServer.Req;
import backend.Store.Event;
import backend.Store.Group;
import backend.Store.Message;
import backend.Store.Notice;
import backend.Store.Org;
import backend.Store.Shout;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Api {
    static final double EARTH_MILES = 3958.8;
    static final double SHOUT_MILES = 10.0;
    static final int PAGE = 50, SHOUT_PAGE = 20;

    final Store db;

    Api(Store db) {
        this.db = db;
    }

    JsonObject route(Req r) {
        StringBuilder key = new StringBuilder(r.method);
        for (int i = 0; i < r.path.length; i++)
            key.append(i == 0 ? " " : "/").append(i == 1 && r.path[1].matches("\\d+") ? "{id}" : r.path[i]);
        switch (key.toString()) {
            case "POST authenticate": return authenticate(r);
            case "POST users": return postUsers(r);
            case "POST check_uniqueness": return checkUniqueness(r);
            case "GET categories": return one("categories", db.categories);
        }
        // Everything else acts for the caller named by the Bearer token.
        if (r.user == null)
            return key.toString().equals("POST friends") ? one("status", "failure") : null;
        switch (key.toString()) {
            case "PUT users/{id}": return putUser(r);
            case "DELETE unregister_device": return unregisterDevice(r);
            case "POST add_friend": return addFriend(r);
            case "POST friends": return friends(r);
            case "POST users/{id}/flag": return flag(r);
            case "GET users/{id}/interested": return interested(r);
            case "GET organizations": return organizations(r);
            case "GET events": return events(r);
            case "GET my_events": return myEvents(r);
            case "POST events": return createEvent(r);
            case "PUT events/{id}": return editEvent(r);
            case "DELETE events/{id}": return deleteEvent(r);
            case "PUT events/{id}/check_action": return checkAction(r);
            case "PUT events/{id}/rsvp": return rsvp(r);
            case "PUT events/{id}/follow_creator": return followCreator(r);
            case "PUT events/{id}/notify": return toggleNotify(r);
            case "PUT events/{id}/leave": return leave(r);
            case "GET messages": return messages(r, false);
            case "GET random_messages": return messages(r, true);
            case "POST fcm_message": return sendMessage(r);
            case "PUT messages_read": return messagesRead(r);
            case "GET shouts": return shouts(r);
            case "POST shouts": return createShout(r);
            case "POST shouts/{id}/video": return shoutVideo(r);
            case "DELETE shouts/{id}": return deleteShout(r);
            case "PUT shouts/{id}/flag": return flagShout(r);
            case "PUT shouts/{id}/block": return blockShout(r);
            case "PUT shouts/{id}/up": return upShout(r);
            case "POST statuses": return setStatus(r);
            case "PUT statuses": return likeStatus(r);
            case "GET notifications": return notifications(r);
            case "DELETE notifications/{id}": return deleteNotification(r);
            case "POST friend_groups": return saveGroup(r, null);
            case "PUT friend_groups/{id}": return db.groups.containsKey(r.id()) ? saveGroup(r, db.groups.get(r.id())) : null;
            case "DELETE friend_groups/{id}": return deleteGroup(r);
        }
        return null;
    }

    static JsonObject one(String key, Object value) {
        JsonObject json = new JsonObject();
        if (value instanceof JsonElement)
            json.add(key, (JsonElement) value);
        else if (value instanceof Boolean)
            json.addProperty(key, (Boolean) value);
        else
            json.addProperty(key, (String) value);
        return json;
    }

    // Accounts

    /** The "me" answer of every login: a session token and the user. */
    JsonObject me(User u, String token) {
        JsonObject accessToken = one("token", token);
        JsonObject me = one("access_token", accessToken);
        me.add("user", db.userJson(u, true));
        return one("me", me);
    }

    JsonObject login(User u, JsonObject registration) {
        db.registerDevice(u, registration);
        return me(u, db.newToken(u));
    }

    JsonObject authenticate(Req r) {
        JsonObject sent = Store.obj(r.body, "user");
        User u = db.byEmail(Store.str(sent, "email"));
        if (u == null || u.password == null || !u.password.equals(Store.str(sent, "encrypted_password")))
            return null;
        return login(u, r.body);
    }

    /** POST users: Facebook login (top-level fb_token), sign-up (encrypted_password), Facebook
     * connect (user.fb_token) or an update of the caller (accepting the terms, Firebase uid). */
    JsonObject postUsers(Req r) {
        JsonObject sent = Store.obj(r.body, "user");
        if (sent == null)
            return null;
        String username = Store.str(sent, "user_id"), email = Store.str(sent, "email");
        if (r.str("fb_token") != null) {
            String fbId = r.str("fb_token");
            User u = db.byFbId(fbId);
            if (u == null && email != null)
                u = db.byEmail(email);
            if (u == null)
                u = db.newUser(db.byUsername(username) == null ? username : fbId, Store.str(sent, "first_name"), Store.str(sent, "last_name"), email);
            u.fbId = fbId;
            return login(u, r.body);
        }
        if (Store.str(sent, "encrypted_password") != null) {
            if (username == null || username.isEmpty() || email == null || email.isEmpty()
                    || db.byUsername(username) != null || db.byEmail(email) != null)
                return null;
            User u = db.newUser(username, Store.str(sent, "first_name"), Store.str(sent, "last_name"), email);
            u.password = Store.str(sent, "encrypted_password");
            return login(u, r.body);
        }
        User u = r.user;
        if (u == null)
            return null;
        if (Store.str(sent, "fb_token") != null) {
            // The app sends the Facebook access token here; without Graph access it stands as the id.
            u.fbId = Store.str(sent, "fb_token");
        } else {
            if (Store.str(sent, "first_name") != null)
                u.firstName = Store.str(sent, "first_name");
            if (Store.str(sent, "last_name") != null)
                u.lastName = Store.str(sent, "last_name");
            if (sent.has("accepted_terms"))
                u.acceptedTerms = sent.get("accepted_terms").getAsBoolean();
            if (Store.str(sent, "firebase_token") != null)
                u.firebaseUid = Store.str(sent, "firebase_token");
        }
        db.registerDevice(u, r.body);
        return me(u, r.token);
    }

    JsonObject checkUniqueness(Req r) {
        String value = r.str("unique_value");
        boolean taken = "email".equals(r.str("unique_field")) ? db.byEmail(value) != null : db.byUsername(value) != null;
        return taken ? null : one("unique", true);
    }

    JsonObject putUser(Req r) {
        if (r.id() != r.user.id || !r.files.containsKey("image"))
            return null;
        r.user.url = db.saveFile("user", r.user.id, r.files.get("image"));
        r.user.imageUpdatedAt = Store.now();
        return one("user", db.userJson(r.user, true));
    }

    JsonObject unregisterDevice(Req r) {
        JsonObject device = Store.obj(r.body, "device");
        if (device != null)
            r.user.devices.remove(Store.deviceKey(device));
        db.tokens.remove(r.token);
        return new JsonObject();
    }

    // Friends

    JsonObject addFriend(Req r) {
        User friend = db.byUsername(r.str("new_friend_username"));
        if (friend == null || friend == r.user)
            return null;
        if (!r.user.friends.contains(friend.id))
            db.notify(friend, r.user.name() + " added you as a friend");
        db.befriend(r.user, friend);
        return one("user", db.userJson(friend, false));
    }

    /** The caller's friends; Facebook friends who use the app (friends_fb_ids) become friends first. */
    JsonObject friends(Req r) {
        for (String fbId : Store.idList(r.str("friends_fb_ids"))) {
            User friend = db.byFbId(fbId);
            if (friend != null && friend != r.user)
                db.befriend(r.user, friend);
        }
        JsonObject json = one("users", db.friendsJson(r.user));
        json.add("friend_groups", db.groupsJson(r.user));
        return json;
    }

    JsonObject flag(Req r) {
        JsonObject record = new JsonObject();
        record.addProperty("user_id", r.user.id);
        record.addProperty("object_class", r.str("object_class"));
        record.addProperty("object_id", r.str("object_id"));
        record.addProperty("created_at", Store.now());
        db.flags.add(record);
        return new JsonObject();
    }

    JsonObject interested(Req r) {
        User friend = db.users.get(r.id());
        if (friend == null)
            return null;
        if (friend.status.interested.add(r.user.id))
            db.notify(friend, r.user.name() + " is interested in your status \"" + friend.status.text + "\"");
        return new JsonObject();
    }

    JsonObject organizations(Req r) {
        JsonArray list = new JsonArray();
        for (Org org : db.orgsFor(r.user)) {
            JsonObject json = new JsonObject();
            json.addProperty("id", org.id);
            json.addProperty("name", org.name);
            list.add(json);
        }
        return one("organizations", list);
    }

    // Statuses

    JsonObject setStatus(Req r) {
        JsonObject sent = Store.obj(r.body, "status");
        if (sent == null || Store.str(sent, "text") == null)
            return null;
        Store.Status s = new Store.Status();
        s.id = db.next("status");
        s.topicId = sent.has("topic_id") ? sent.get("topic_id").getAsInt() : 0;
        s.text = Store.str(sent, "text");
        s.validUntil = Store.time(Store.str(sent, "valid_until"));
        r.user.status = s;
        return one("status", db.statusJson(r.user));
    }

    /** Like: the caller ups the current status of the user named in status.user_id. */
    JsonObject likeStatus(Req r) {
        String id = Store.str(Store.obj(r.body, "status"), "user_id");
        User owner = id == null ? null : db.users.get(Integer.valueOf(id));
        if (owner == null)
            return null;
        if (owner.status.uppedBy.add(r.user.id)) {
            owner.status.ups++;
            db.notify(owner, r.user.name() + " liked your status \"" + owner.status.text + "\"");
        }
        return one("status", db.statusJson(owner));
    }

    // Events

    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** GeoLocation header "longitude:latitude"; {lat, lon}, 0:0 when absent. */
    static double[] device(Req r) {
        String[] parts = (r.geo == null ? "0:0" : r.geo).split(":");
        return new double[]{number(parts[1]), number(parts[0])};
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_MILES * Math.asin(Math.sqrt(a));
    }

    /** Within distance miles of the device; the "200.0" sentinel (no place) is never near. */
    static boolean near(double[] device, String latitude, String longitude, double distance) {
        double lat = number(latitude), lon = number(longitude);
        return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && miles(device[0], device[1], lat, lon) <= distance;
    }

    /** Visible from 4 days before the start until the end, as the event form warns. */
    static boolean current(Event e) {
        Instant now = Instant.now(), start = Store.instant(e.startTime), end = Store.instant(e.endAt);
        return (start == null || !start.isAfter(now.plus(Duration.ofDays(4)))) && (end == null || !end.isBefore(now));
    }

    JsonObject eventList(List<Event> list, User viewer) {
        list.sort(Comparator.comparing(e -> String.valueOf(e.startTime)));
        JsonArray json = new JsonArray();
        for (Event e : list)
            json.add(db.eventJson(e, viewer));
        return one("events", json);
    }

    /** Public events near the device plus the private events the caller takes part in. */
    JsonObject events(Req r) {
        double distance = r.body.has("distance") ? r.body.get("distance").getAsDouble() : 10.0;
        double[] device = device(r);
        List<Event> list = new ArrayList<>();
        for (Event e : db.events.values())
            if (current(e) && (e.isPublic ? near(device, e.latitude, e.longitude, distance) : e.participants.contains(r.user.id)))
                list.add(e);
        return eventList(list, r.user);
    }

    JsonObject myEvents(Req r) {
        List<Event> list = new ArrayList<>();
        for (Event e : db.events.values())
            if (db.canManage(r.user, e))
                list.add(e);
        return eventList(list, r.user);
    }

    /** Applies the event fields present in a create or edit body (JSON or multipart strings). */
    void apply(Event e, Req r) {
        if (r.str("name") != null) e.name = r.str("name");
        if (r.str("details") != null) e.details = r.str("details");
        if (r.str("location") != null) e.location = r.str("location");
        if (r.str("source") != null) e.source = r.str("source");
        if (r.str("topic_id") != null) e.topicId = Integer.parseInt(r.str("topic_id"));
        if (r.str("category_id") != null) e.categoryId = Integer.parseInt(r.str("category_id"));
        if (r.str("start_time") != null) e.startTime = Store.time(r.str("start_time"));
        if (r.str("end_at") != null) e.endAt = Store.time(r.str("end_at"));
        if (r.str("public") != null) e.isPublic = Boolean.parseBoolean(r.str("public"));
        if (r.str("latitude") != null && r.str("longitude") != null) {
            e.latitude = r.str("latitude");
            e.longitude = r.str("longitude");
        }
        // An organization is named by id; a user-created event stays with its creator (the edit
        // screen sends the editor's own id here).
        if ("Organization".equals(r.str("created_by_type"))) {
            e.createdByType = "Organization";
            e.createdById = r.str("created_by_id");
        } else if ("User".equals(r.str("created_by_type")) && !"User".equals(e.createdByType)) {
            e.createdByType = "User";
            e.createdById = String.valueOf(r.user.id);
        }
        if (r.files.containsKey("image")) {
            e.url = db.saveFile("event", e.id, r.files.get("image"));
            e.imageUpdatedAt = Store.now();
        }
        if (r.body.has("friend_ids")) {
            List<Integer> invited = new ArrayList<>();
            for (String id : Store.idList(r.str("friend_ids")))
                if (db.users.containsKey(Integer.valueOf(id)))
                    invited.add(Integer.valueOf(id));
            // The creator of a private event always takes part.
            for (User c : e.isPublic ? Collections.<User>emptyList() : db.creators(e))
                if (!invited.contains(c.id))
                    invited.add(0, c.id);
            for (int id : invited)
                if (!e.participants.contains(id))
                    db.notify(db.users.get(id), r.user.name() + " invited you to " + e.name);
            e.participants.clear();
            e.participants.addAll(invited);
        }
        e.updatedAt = Store.now();
    }

    JsonObject createEvent(Req r) {
        Event e = new Event();
        e.id = db.next("event");
        e.topicId = 1;
        e.categoryId = 1;
        e.name = e.details = e.location = e.source = "";
        e.latitude = e.longitude = "200.0";
        e.createdByType = "User";
        e.createdById = String.valueOf(r.user.id);
        apply(e, r);
        if (e.startTime == null || e.endAt == null)
            return null;
        if (!e.isPublic)
            e.participants.add(r.user.id);
        db.events.put(e.id, e);
        String follow = e.createdByType + ":" + e.createdById;
        for (User u : db.users.values())
            if (u.follows.contains(follow))
                db.notify(u, db.creatorName(e) + " posted a new event: " + e.name);
        return one("event", db.eventJson(e, r.user));
    }

    JsonObject editEvent(Req r) {
        Event e = db.events.get(r.id());
        if (e == null || !db.canManage(r.user, e))
            return null;
        apply(e, r);
        return one("event", db.eventJson(e, r.user));
    }

    JsonObject deleteEvent(Req r) {
        Event e = db.events.get(r.id());
        if (e == null || !db.canManage(r.user, e))
            return null;
        db.deleteEvent(e);
        return new JsonObject();
    }

    JsonObject checkAction(Req r) {
        Event e = db.events.get(r.id());
        if (e == null)
            return null;
        JsonObject json = one("rsvp", e.participants.contains(r.user.id));
        json.addProperty("follow", r.user.follows.contains(e.createdByType + ":" + e.createdById));
        json.addProperty("notify", !e.notifyOff.contains(r.user.id));
        return json;
    }

    /** RSVP toggles the caller among the participants (the "people going"). */
    JsonObject rsvp(Req r) {
        Event e = db.events.get(r.id());
        if (e == null)
            return null;
        if (e.participants.remove(r.user.id))
            return one("action", "un-rsvp");
        e.participants.add(r.user.id);
        for (User c : db.creators(e))
            db.notify(c, r.user.name() + " RSVP'd to " + e.name);
        return one("action", "rsvp");
    }

    JsonObject followCreator(Req r) {
        Event e = db.events.get(r.id());
        if (e == null)
            return null;
        String follow = e.createdByType + ":" + e.createdById;
        boolean followed = !r.user.follows.remove(follow);
        if (followed) {
            r.user.follows.add(follow);
            for (User c : db.creators(e))
                db.notify(c, r.user.name() + " is now following " + db.creatorName(e));
        }
        JsonObject json = one("followed", followed);
        json.addProperty("creator_name", db.creatorName(e));
        return json;
    }

    JsonObject toggleNotify(Req r) {
        Event e = db.events.get(r.id());
        if (e == null)
            return null;
        if (!e.notifyOff.remove(r.user.id))
            e.notifyOff.add(r.user.id);
        return one("notify", !e.notifyOff.contains(r.user.id));
    }

    JsonObject leave(Req r) {
        Event e = db.events.get(r.id());
        if (e == null || !e.participants.remove(r.user.id))
            return null;
        return new JsonObject();
    }

    // Chat

    /** Newest first, 50 a page, older than messages.last_id when paging; random: a random 50. */
    JsonObject messages(Req r, boolean random) {
        JsonObject params = Store.obj(r.body, "messages");
        String eventId = Store.str(params, "event_id");
        if (eventId == null || !db.events.containsKey(Integer.valueOf(eventId)))
            return null;
        int lastId = params.has("last_id") ? params.get("last_id").getAsInt() : 0;
        List<Message> list = new ArrayList<>();
        for (Message m : db.messages.values())
            if (m.eventId == Integer.parseInt(eventId) && (lastId == 0 || m.id < lastId))
                list.add(m);
        if (random)
            Collections.shuffle(list);
        else
            Collections.reverse(list);
        list = new ArrayList<>(list.subList(0, Math.min(PAGE, list.size())));
        list.sort(Comparator.comparingInt((Message m) -> m.id).reversed());
        JsonArray json = new JsonArray();
        for (Message m : list)
            json.add(db.messageJson(m));
        return one("messages", json);
    }

    JsonObject sendMessage(Req r) {
        String eventId = r.str("event_id");
        if (eventId == null || !db.events.containsKey(Integer.valueOf(eventId)))
            return null;
        Message m = new Message();
        m.id = db.next("message");
        m.eventId = Integer.parseInt(eventId);
        m.senderId = r.user.id;
        m.text = r.str("text") == null ? "" : r.str("text");
        m.media = r.str("media") == null ? "none" : r.str("media");
        m.source = r.str("source") == null ? "" : r.str("source");
        if (r.files.containsKey("image"))
            m.url = db.saveFile("message", m.id, r.files.get("image"));
        db.messages.put(m.id, m);
        return one("message", db.messageJson(m));
    }

    JsonObject messagesRead(Req r) {
        int last = 0;
        for (Message m : db.messages.values())
            if (String.valueOf(m.eventId).equals(r.str("event_id")))
                last = m.id;
        db.readMarks.put(r.user.id + ":" + r.str("event_id"), last);
        return new JsonObject();
    }

    // Shouts

    String downloadBase(Req r) {
        return "http://" + (r.host == null ? "127.0.0.1:" + BackendServer.PORT : r.host) + "/api/v1/download/";
    }

    /** Shouts near the device, newest first, 20 a page below last_id; blocked authors and shouts the
     * caller reported are left out. */
    JsonObject shouts(Req r) {
        int lastId = r.body.has("last_id") ? r.body.get("last_id").getAsInt() : 0;
        double[] device = device(r);
        List<Shout> list = new ArrayList<>();
        for (Shout s : db.shouts.values())
            if ((lastId == 0 || s.id < lastId) && near(device, s.latitude, s.longitude, SHOUT_MILES)
                    && !r.user.blocked.contains(s.userId) && !s.flags.contains(r.user.id))
                list.add(s);
        Collections.reverse(list);
        JsonArray json = new JsonArray();
        for (Shout s : list.subList(0, Math.min(SHOUT_PAGE, list.size())))
            json.add(db.shoutJson(s, r.user, downloadBase(r)));
        return one("shouts", json);
    }

    JsonObject createShout(Req r) {
        String eventId = r.str("event_id");
        if (eventId == null || !db.events.containsKey(Integer.valueOf(eventId)))
            return null;
        Shout s = new Shout();
        s.id = db.next("shout");
        s.eventId = Integer.parseInt(eventId);
        s.userId = r.user.id;
        s.shouterType = "Organization".equals(r.str("shouter_type")) ? "Organization" : "User";
        s.shouterId = s.shouterType.equals("User") ? String.valueOf(r.user.id) : r.str("shouter_id");
        s.text = r.str("text") == null ? "" : r.str("text");
        s.source = r.str("source") == null ? "" : r.str("source");
        String[] geo = (r.geo == null ? "0.0:0.0" : r.geo).split(":");
        s.longitude = geo[0];
        s.latitude = geo[1];
        if (r.files.containsKey("image"))
            s.image = db.saveFile("shout", s.id, r.files.get("image"));
        db.shouts.put(s.id, s);
        return one("shout", db.shoutJson(s, r.user, downloadBase(r)));
    }

    JsonObject shoutVideo(Req r) {
        Shout s = db.shouts.get(r.id());
        if (s == null || s.userId != r.user.id || !r.files.containsKey("video"))
            return null;
        s.video = db.saveFile("video", s.id, r.files.get("video"));
        return one("shout", db.shoutJson(s, r.user, downloadBase(r)));
    }

    JsonObject deleteShout(Req r) {
        Shout s = db.shouts.get(r.id());
        if (s == null || s.userId != r.user.id)
            return null;
        db.shouts.remove(s.id);
        return new JsonObject();
    }

    JsonObject flagShout(Req r) {
        Shout s = db.shouts.get(r.id());
        if (s == null)
            return null;
        s.flags.add(r.user.id);
        return new JsonObject();
    }

    /** Block: the caller stops seeing the shout author's shouts. */
    JsonObject blockShout(Req r) {
        Shout s = db.shouts.get(r.id());
        if (s == null || s.userId == r.user.id)
            return null;
        r.user.blocked.add(s.userId);
        return new JsonObject();
    }

    JsonObject upShout(Req r) {
        Shout s = db.shouts.get(r.id());
        if (s == null)
            return null;
        s.ups.add(r.user.id);
        return new JsonObject();
    }

    // Notifications

    JsonObject notifications(Req r) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : db.notices.values())
            if (n.userId == r.user.id)
                list.add(0, n);
        JsonArray json = new JsonArray();
        for (Notice n : list)
            json.add(db.noticeJson(n));
        return one("notifications", json);
    }

    JsonObject deleteNotification(Req r) {
        Notice n = db.notices.get(r.id());
        if (n == null || n.userId != r.user.id)
            return null;
        db.notices.remove(n.id);
        return new JsonObject();
    }

    // Friend groups: every answer lists all of the caller's groups.

    JsonObject saveGroup(Req r, Group g) {
        JsonObject sent = Store.obj(r.body, "friend_group");
        if (sent == null || g != null && g.ownerId != r.user.id)
            return null;
        if (g == null) {
            g = new Group();
            g.id = db.next("group");
            g.ownerId = r.user.id;
            db.groups.put(g.id, g);
        }
        if (Store.str(sent, "name") != null)
            g.name = Store.str(sent, "name");
        if (sent.has("symbol_id"))
            g.symbolId = sent.get("symbol_id").getAsInt();
        if (r.body.has("friend_ids")) {
            g.members.clear();
            for (String id : Store.idList(r.str("friend_ids")))
                if (r.user.friends.contains(Integer.valueOf(id)))
                    g.members.add(id);
        }
        return one("friend_groups", db.groupsJson(r.user));
    }

    JsonObject deleteGroup(Req r) {
        Group g = db.groups.get(r.id());
        if (g == null || g.ownerId != r.user.id || g.name.equals("All"))
            return null;
        db.groups.remove(g.id);
        return one("friend_groups", db.groupsJson(r.user));
    }
}
