// In-memory data of the WhatUp backend stand-in: the entities, the seed (categories, organizations)
// and the JSON views of each entity with the keys and types the app's model parsers read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String[] BUILT_IN_GROUPS = {"All", "Favorites", "School", "Work"};

    static class User {
        int id;
        String username, firstName, lastName, email, password, fbId, firebaseUid, url, imageUpdatedAt;
        boolean acceptedTerms;
        Status status = new Status();
        Set<Integer> friends = new LinkedHashSet<>();
        Set<Integer> blocked = new HashSet<>();
        Set<String> follows = new HashSet<>();
        Map<String, JsonObject> devices = new LinkedHashMap<>();

        String name() {
            return firstName + " " + lastName;
        }
    }

    static class Status {
        int id, topicId, ups;
        String text = "", validUntil;
        Set<Integer> uppedBy = new LinkedHashSet<>();
        Set<Integer> interested = new LinkedHashSet<>();
    }

    static class Group {
        int id, ownerId, symbolId;
        String name;
        List<String> members = new ArrayList<>();
    }

    static class Event {
        int id, topicId, categoryId;
        String name, details, createdById, createdByType, location, latitude, longitude, source, startTime, endAt, url, updatedAt, imageUpdatedAt;
        boolean isPublic;
        Set<Integer> participants = new LinkedHashSet<>();
        Set<Integer> notifyOff = new HashSet<>();
    }

    static class Message {
        int id, eventId, senderId;
        String text, media, source, url;
    }

    static class Shout {
        int id, eventId, userId;
        String shouterType, shouterId, text, source, latitude, longitude, image, video;
        Set<Integer> ups = new HashSet<>();
        Set<Integer> flags = new HashSet<>();
    }

    static class Notice {
        int id, userId;
        String text, createdAt;
    }

    static class Org {
        int id;
        String name;
        List<String> promoters = new ArrayList<>();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<Integer, Shout> shouts = new LinkedHashMap<>();
    final Map<Integer, Notice> notices = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<String, Integer> readMarks = new HashMap<>();
    final List<JsonObject> flags = new ArrayList<>();
    final List<Org> orgs = new ArrayList<>();
    final JsonArray categories;
    final Map<String, Path> files = new HashMap<>();
    final Path dir;
    private final Map<String, Integer> counters = new HashMap<>();

    Store() {
        try (InputStreamReader in = new InputStreamReader(Store.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(in).getAsJsonObject();
            categories = seed.getAsJsonArray("categories");
            for (JsonElement e : seed.getAsJsonArray("organizations")) {
                Org org = new Org();
                org.id = e.getAsJsonObject().get("id").getAsInt();
                org.name = e.getAsJsonObject().get("name").getAsString();
                for (JsonElement p : e.getAsJsonObject().getAsJsonArray("promoters"))
                    org.promoters.add(p.getAsString());
                orgs.add(org);
            }
            dir = Files.createTempDirectory("whatup-backend");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    int next(String kind) {
        int id = counters.getOrDefault(kind, 0) + 1;
        counters.put(kind, id);
        return id;
    }

    static String now() {
        return TIME.format(Instant.now());
    }

    /** Parses a server time string; null when it is not an ISO instant. */
    static Instant instant(String time) {
        try {
            return time == null ? null : Instant.parse(time);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Puts a time the app sent into the server form, or keeps it as sent when it does not parse. */
    static String time(String sent) {
        Instant i = instant(sent);
        return i == null ? sent : TIME.format(i);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull())
            return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Reads the app's JSON-encoded id lists, e.g. the string "[\"12\",\"15\"]". */
    static List<String> idList(String encoded) {
        List<String> ids = new ArrayList<>();
        if (encoded != null && encoded.trim().startsWith("["))
            for (JsonElement e : new JsonParser().parse(encoded).getAsJsonArray())
                ids.add(e.getAsString());
        return ids;
    }

    // Users, tokens, roles

    User newUser(String username, String firstName, String lastName, String email) {
        User u = new User();
        u.id = next("user");
        u.username = username;
        u.firstName = firstName == null ? "" : firstName;
        u.lastName = lastName == null ? "" : lastName;
        u.email = email;
        u.status.id = next("status");
        users.put(u.id, u);
        for (String name : BUILT_IN_GROUPS) {
            Group g = new Group();
            g.id = next("group");
            g.ownerId = u.id;
            g.name = name;
            groups.put(g.id, g);
        }
        return u;
    }

    User byUsername(String username) {
        for (User u : users.values())
            if (u.username != null && u.username.equals(username))
                return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values())
            if (u.email != null && u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    User byFbId(String fbId) {
        for (User u : users.values())
            if (u.fbId != null && u.fbId.equals(fbId))
                return u;
        return null;
    }

    User byToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** Keeps the device block of a registration body, keyed by its FCM id (or uuid). */
    void registerDevice(User u, JsonObject registration) {
        JsonObject device = obj(registration, "device");
        if (device != null) {
            device.addProperty("app_id", str(registration, "app_id"));
            u.devices.put(deviceKey(device), device);
        }
    }

    static String deviceKey(JsonObject device) {
        String key = str(device, "registration_id");
        return key == null || key.isEmpty() ? String.valueOf(str(device, "uuid")) : key;
    }

    List<Org> orgsFor(User u) {
        List<Org> list = new ArrayList<>();
        for (Org org : orgs)
            if (org.promoters.contains(u.username))
                list.add(org);
        return list;
    }

    String role(User u) {
        return orgsFor(u).isEmpty() ? "User" : "Promoter";
    }

    Org org(String id) {
        for (Org org : orgs)
            if (String.valueOf(org.id).equals(id))
                return org;
        return null;
    }

    void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    void notify(User to, String text) {
        Notice n = new Notice();
        n.id = next("notice");
        n.userId = to.id;
        n.text = text;
        n.createdAt = now();
        notices.put(n.id, n);
    }

    // Events

    /** The users who answer for an event: its creator, or the promoters of its organization. */
    List<User> creators(Event e) {
        List<User> list = new ArrayList<>();
        if ("User".equals(e.createdByType)) {
            User u = users.get(Integer.valueOf(e.createdById));
            if (u != null)
                list.add(u);
        } else if (org(e.createdById) != null) {
            for (String name : org(e.createdById).promoters)
                if (byUsername(name) != null)
                    list.add(byUsername(name));
        }
        return list;
    }

    String creatorName(Event e) {
        if ("User".equals(e.createdByType))
            return users.get(Integer.valueOf(e.createdById)).name();
        return org(e.createdById) == null ? "" : org(e.createdById).name;
    }

    boolean canManage(User u, Event e) {
        return creators(e).contains(u);
    }

    void deleteEvent(Event e) {
        events.remove(e.id);
        messages.values().removeIf(m -> m.eventId == e.id);
        shouts.values().removeIf(s -> s.eventId == e.id);
    }

    // Files

    String saveFile(String kind, int ownerId, Multipart.Part part) {
        String ext = "";
        if (part.filename != null && part.filename.lastIndexOf('.') >= 0)
            ext = part.filename.substring(part.filename.lastIndexOf('.')).toLowerCase();
        String name = kind + "_" + ownerId + "_" + next("file") + ext;
        try {
            Path path = dir.resolve(name);
            Files.write(path, part.data);
            files.put(name, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    // JSON views

    JsonObject statusJson(User owner) {
        Status s = owner.status;
        Instant until = instant(s.validUntil);
        boolean expired = until != null && until.isBefore(Instant.now());
        JsonObject json = new JsonObject();
        json.addProperty("id", s.id);
        json.addProperty("topic_id", expired ? 0 : s.topicId);
        json.addProperty("text", expired ? "" : s.text);
        json.addProperty("ups", expired ? 0 : s.ups);
        json.addProperty("valid_until", expired ? null : s.validUntil);
        JsonArray upped = new JsonArray();
        if (!expired)
            for (int id : s.uppedBy)
                upped.add(String.valueOf(id));
        json.add("upped_by", upped);
        return json;
    }

    /** A user as a friend row; with me = true the full "me.user" object of the login answers. */
    JsonObject userJson(User u, boolean me) {
        JsonObject json = new JsonObject();
        json.addProperty("id", u.id);
        json.addProperty("user_id", u.username);
        json.addProperty("first_name", u.firstName);
        json.addProperty("last_name", u.lastName);
        json.addProperty("fb_id", u.fbId);
        json.addProperty("url", u.url);
        json.addProperty("image_updated_at", u.imageUpdatedAt);
        json.add("status", statusJson(u));
        if (me) {
            json.addProperty("email", u.email);
            json.addProperty("accepted_terms", u.acceptedTerms);
            json.addProperty("role", role(u));
            json.add("friend_groups", groupsJson(u));
        }
        return json;
    }

    JsonArray friendsJson(User u) {
        JsonArray list = new JsonArray();
        for (int id : u.friends)
            list.add(userJson(users.get(id), false));
        return list;
    }

    JsonArray groupsJson(User u) {
        JsonArray list = new JsonArray();
        for (Group g : groups.values()) {
            if (g.ownerId != u.id)
                continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", g.id);
            json.addProperty("name", g.name);
            json.addProperty("symbol_id", g.symbolId);
            JsonArray members = new JsonArray();
            // "All" always holds every friend.
            for (Object id : g.name.equals("All") ? u.friends : g.members) {
                JsonObject m = new JsonObject();
                m.addProperty("id", String.valueOf(id));
                members.add(m);
            }
            json.add("members", members);
            list.add(json);
        }
        return list;
    }

    JsonObject eventJson(Event e, User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", e.id);
        json.addProperty("name", e.name);
        json.addProperty("details", e.details);
        json.addProperty("topic_id", e.topicId);
        json.addProperty("category_id", e.categoryId);
        json.addProperty("created_by_id", e.createdById);
        json.addProperty("created_by_type", e.createdByType);
        json.addProperty("organization_name", "User".equals(e.createdByType) ? "" : creatorName(e));
        json.addProperty("location", e.location);
        json.addProperty("latitude", e.latitude);
        json.addProperty("longitude", e.longitude);
        json.addProperty("url", e.url == null ? "url was null" : e.url);
        json.addProperty("source", e.source);
        json.addProperty("start_time", e.startTime);
        json.addProperty("end_at", e.endAt);
        json.addProperty("updated_at", e.updatedAt);
        json.addProperty("image_updated_at", e.imageUpdatedAt);
        json.addProperty("public", e.isPublic);
        json.addProperty("notify", !e.notifyOff.contains(viewer.id));
        JsonArray participants = new JsonArray();
        for (int id : e.participants) {
            JsonObject p = new JsonObject();
            p.addProperty("id", String.valueOf(id));
            participants.add(p);
        }
        json.add("participants", participants);
        return json;
    }

    JsonObject messageJson(Message m) {
        JsonObject json = new JsonObject();
        json.addProperty("id", m.id);
        json.addProperty("sender", users.get(m.senderId).name());
        json.addProperty("sender_id", String.valueOf(m.senderId));
        json.addProperty("event_id", String.valueOf(m.eventId));
        json.addProperty("text", m.text);
        json.addProperty("media", m.media);
        json.addProperty("source", m.source);
        json.addProperty("url", m.url);
        return json;
    }

    /** downloadBase is the absolute download URL prefix: the app loads shout media by full URL. */
    JsonObject shoutJson(Shout s, User viewer, String downloadBase) {
        User author = users.get(s.userId);
        Org org = "Organization".equals(s.shouterType) ? org(s.shouterId) : null;
        Event event = events.get(s.eventId);
        JsonObject json = new JsonObject();
        json.addProperty("id", s.id);
        json.addProperty("source", s.source);
        json.addProperty("shouter", org != null ? org.name : author.name());
        json.addProperty("shouter_type", s.shouterType);
        json.addProperty("shouter_id", s.shouterId);
        json.addProperty("shouter_url", org != null ? null : author.url);
        json.addProperty("user_id", String.valueOf(s.userId));
        json.addProperty("event_id", String.valueOf(s.eventId));
        json.addProperty("event_name", event.name);
        json.addProperty("category_id", event.categoryId);
        json.addProperty("latitude", s.latitude);
        json.addProperty("longitude", s.longitude);
        json.addProperty("flag", s.flags.size());
        json.addProperty("flagged_by", s.flags.contains(viewer.id));
        json.addProperty("ups", s.ups.size());
        json.addProperty("upped_by", s.ups.contains(viewer.id));
        json.addProperty("text", s.text);
        json.addProperty("url", s.image == null ? null : downloadBase + s.image);
        json.addProperty("video_url", s.video == null ? null : downloadBase + s.video);
        return json;
    }

    JsonObject noticeJson(Notice n) {
        JsonObject json = new JsonObject();
        json.addProperty("id", n.id);
        json.addProperty("text", n.text);
        json.addProperty("created_at", n.createdAt);
        return json;
    }
}
