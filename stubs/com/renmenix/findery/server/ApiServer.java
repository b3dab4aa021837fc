// Stands in for the app's REST API server (and Google's geocoder): in memory, on 127.0.0.1 at a free port.
// Translation only marks the text "[translated] "; weather is worked out from the point's latitude and longitude.
package com.renmenix.findery.server;

import com.renmenix.findery.api.ApiPaths;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer implements HttpHandler {
    private static final double NEAR_KM = 100;
    private static final String[] PREFS = {"send_note_recipient_emails", "send_at_mentioned_emails",
            "send_note_commented_emails", "send_new_follower_emails", "send_note_favorited_emails",
            "android_send_note_recipient_notifications", "android_send_at_mentioned_notifications",
            "android_send_note_commented_notifications", "android_send_new_follower_notifications",
            "android_send_note_favorited_notifications"};
    private static final List<String> CATEGORIES = Arrays.asList("community", "you", "following");

    static class User {
        long id, avatar;
        String username, email, password, name, description, hometown, blogUrl, twitter, lang = "en", bounds;
        final Map<String, Integer> prefs = new HashMap<>();
        final Map<String, String[]> social = new LinkedHashMap<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    static class Note {
        long id, author, place, image, createdAt;
        String title, message, visibility, address, city, country, lang = "en";
        double lat, lng;
        Set<Long> recipients = new LinkedHashSet<>(), tags = new LinkedHashSet<>();
        final Set<Long> favoriters = new LinkedHashSet<>(), found = new LinkedHashSet<>(), unfound = new LinkedHashSet<>();
        final List<JSONObject> flags = new ArrayList<>();
    }

    static class Comment {
        long id, note, author, createdAt, updatedAt;
        String text;
        final Set<Long> favoriters = new LinkedHashSet<>();
    }

    static class Notemap {
        long id, author, createdAt, lastAdded;
        String name, description;
        final List<Long> notes = new ArrayList<>();
        final Set<Long> followers = new LinkedHashSet<>();
    }

    static class Place {
        long id;
        String name, address, neighborhood, city, country;
        double lat, lng;
    }

    static class Event {
        long id, actor, time, note, comment, notemap, followee;
        String kind;
    }

    static class Fail extends RuntimeException {
        final int status;
        final List<String> errors;

        Fail(int status, String... errors) {
            this(status, Arrays.asList(errors));
        }

        Fail(int status, List<String> errors) {
            super(String.valueOf(errors));
            this.status = status;
            this.errors = errors;
        }
    }

    interface Endpoint {
        JSONObject call(Req r) throws Exception;
    }

    private final List<Object[]> mRoutes = new ArrayList<>();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<Long, Note> mNotes = new LinkedHashMap<>();
    private final Map<Long, Comment> mComments = new LinkedHashMap<>();
    private final Map<Long, Notemap> mNotemaps = new LinkedHashMap<>();
    private final Map<Long, Place> mPlaces = new LinkedHashMap<>();
    private final Map<Long, String> mTags = new LinkedHashMap<>();
    private final Map<Long, Object[]> mDestinations = new LinkedHashMap<>();
    private final Map<Long, JSONObject> mBlog = new LinkedHashMap<>();
    private final Map<Long, byte[]> mImages = new HashMap<>();
    private final Map<Long, String> mImageTypes = new HashMap<>();
    private final Map<String, Long> mTokens = new HashMap<>();
    private final Map<Long, Set<Long>> mFollows = new HashMap<>(), mBlocks = new HashMap<>();
    private final List<Event> mEvents = new ArrayList<>();
    private HttpServer mServer;
    private String mBase;
    private long mNextId = 1;

    /** Starts on a free port of 127.0.0.1 and returns the base URL (no trailing slash). */
    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, 0x9e9e9e);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        mImages.put(0L, png.toByteArray());
        mImageTypes.put(0L, "image/png");
        routes();
        return mBase;
    }

    public synchronized String baseUrl() {
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- seeding, for runs and tests: the same store the endpoints use ----

    public synchronized long addUser(String username, String email, String password) {
        List<String> errors = new ArrayList<>();
        User u = newUser(username, email, password, false, errors);
        if (u == null) throw new IllegalArgumentException(errors.toString());
        return u.id;
    }

    public synchronized void setFacebookId(long userId, String facebookId) {
        mUsers.get(userId).social.put("facebook", new String[]{facebookId, mUsers.get(userId).username});
    }

    public synchronized long addPlace(String name, String address, String city, String country, double lat, double lng) {
        Place p = new Place();
        p.id = mNextId++;
        p.name = name;
        p.address = address;
        p.city = city;
        p.country = country;
        p.lat = lat;
        p.lng = lng;
        mPlaces.put(p.id, p);
        return p.id;
    }

    public long addNote(long userId, String title, String message, double lat, double lng) {
        return addNote(userId, title, message, lat, lng, 0, "public");
    }

    /** visibility: public, recipients (to the given user ids) or self. */
    public synchronized long addNote(long userId, String title, String message, double lat, double lng,
                                     long placeId, String visibility, Long... recipients) {
        Note n = new Note();
        n.author = userId;
        n.title = title;
        n.message = message;
        n.lat = lat;
        n.lng = lng;
        n.place = placeId;
        n.visibility = visibility;
        n.recipients.addAll(Arrays.asList(recipients));
        return saveNote(n, null).id;
    }

    public synchronized long addNotemap(long userId, String name, String description, Long... noteIds) {
        Notemap m = newNotemap(userId, name, description);
        for (long id : noteIds) addToNotemap(userId, m, id);
        return m.id;
    }

    public synchronized long addComment(long userId, long noteId, String text) {
        return newComment(userId, mNotes.get(noteId), text).id;
    }

    public synchronized void follow(long followerId, long followeeId) {
        follow(followerId, followeeId, true);
    }

    public synchronized void favorite(long userId, long noteId) {
        if (mNotes.get(noteId).favoriters.add(userId)) event("favorite", userId, noteId, 0, 0, 0);
    }

    public synchronized long addDestination(String name, double swLat, double swLng, double neLat, double neLng) {
        long id = mNextId++;
        mDestinations.put(id, new Object[]{name, new double[]{swLat, swLng, neLat, neLng}});
        return id;
    }

    public synchronized long addBlogFeature(String title, String body, String url) {
        long id = mNextId++;
        mBlog.put(id, obj("id", id, "title", title, "body", body, "blogPostUrl", url, "createdAt", now()));
        return id;
    }

    // ---- store ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private User newUser(String username, String email, String password, boolean social, List<String> errors) {
        if (username == null || !username.matches("[A-Za-z0-9_]{3,30}")) {
            errors.add("Username must be 3 to 30 letters, digits or underscores");
        } else if (userNamed(username) != null) {
            errors.add("Username has already been taken");
        }
        if (email == null ? !social : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Email is invalid");
        } else if (email != null && mUsers.values().stream().anyMatch(u -> email.equalsIgnoreCase(u.email))) {
            errors.add("Email has already been taken");
        }
        if (password == null ? !social : password.length() < 6) {
            errors.add("Password must be at least 6 characters");
        }
        if (!errors.isEmpty()) return null;
        User u = new User();
        u.id = mNextId++;
        u.username = username;
        u.email = email;
        u.password = password;
        for (String p : PREFS) u.prefs.put(p, 1);
        mUsers.put(u.id, u);
        event("welcome", u.id, 0, 0, 0, 0);
        return u;
    }

    private User userNamed(String username) {
        return mUsers.values().stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    private void event(String kind, long actor, long note, long comment, long notemap, long followee) {
        Event e = new Event();
        e.id = mNextId++;
        e.kind = kind;
        e.actor = actor;
        e.time = now();
        e.note = note;
        e.comment = comment;
        e.notemap = notemap;
        e.followee = followee;
        mEvents.add(e);
    }

    private Note saveNote(Note n, JSONObject b) {
        boolean isNew = n.id == 0;
        if (b != null) {
            if (b.has("title")) n.title = str(b, "title");
            if (b.has("message")) n.message = str(b, "message");
            JSONObject l = b.optJSONObject("location");
            if (l != null) {
                n.lat = l.optDouble("latitude");
                n.lng = l.optDouble("longitude");
            }
            if (b.has("visibility")) n.visibility = str(b, "visibility");
            if (b.has("recipients_ids")) n.recipients = ids(b.optJSONArray("recipients_ids"));
            if (b.has("tags_ids")) n.tags = ids(b.optJSONArray("tags_ids"));
            if (b.has("display_address")) n.address = str(b, "display_address");
            if (b.has("image_id")) n.image = b.optLong("image_id");
            if (b.has("place_id")) n.place = b.optLong("place_id");
        }
        if (n.visibility == null) n.visibility = "public";
        List<String> errors = new ArrayList<>();
        if (empty(n.title) && empty(n.message) && n.image == 0) errors.add("Note can't be blank");
        if (!Arrays.asList("public", "recipients", "self").contains(n.visibility)) errors.add("Visibility is invalid");
        if ("recipients".equals(n.visibility) && n.recipients.isEmpty()) errors.add("Recipients can't be empty");
        if (n.place != 0 && !mPlaces.containsKey(n.place)) errors.add("Place not found");
        if (n.image != 0 && !mImages.containsKey(n.image)) errors.add("Image not found");
        if (!mUsers.keySet().containsAll(n.recipients)) errors.add("Recipient not found");
        if (!errors.isEmpty()) throw new Fail(400, errors);
        Place p = mPlaces.get(n.place);
        if (p != null) {
            if (n.address == null) n.address = p.address;
            n.city = p.city;
            n.country = p.country;
        }
        Matcher m = Pattern.compile("#(\\w+)").matcher(n.title + " " + n.message);
        while (m.find()) n.tags.add(tag(m.group(1)));
        n.tags.retainAll(mTags.keySet());
        if (isNew) {
            n.id = mNextId++;
            n.createdAt = now();
            n.lang = mUsers.get(n.author).lang;
            mNotes.put(n.id, n);
            event("note", n.author, n.id, 0, 0, 0);
        }
        if (b != null && b.has("notemaps_ids")) {
            for (long id : ids(b.optJSONArray("notemaps_ids"))) addToNotemap(n.author, notemap(id), n.id);
        }
        return n;
    }

    private long tag(String name) {
        for (Map.Entry<Long, String> t : mTags.entrySet()) if (t.getValue().equalsIgnoreCase(name)) return t.getKey();
        mTags.put(mNextId, name);
        return mNextId++;
    }

    private Notemap newNotemap(long author, String name, String description) {
        if (empty(name)) throw new Fail(400, "Name can't be blank");
        Notemap m = new Notemap();
        m.id = mNextId++;
        m.author = author;
        m.name = name;
        m.description = description;
        m.createdAt = now();
        mNotemaps.put(m.id, m);
        event("notemap", author, 0, 0, m.id, 0);
        return m;
    }

    private void addToNotemap(long actor, Notemap m, long noteId) {
        if (m.author != actor) throw new Fail(403, "Not your notemap");
        if (!mNotes.containsKey(noteId)) throw new Fail(404, "Note not found");
        if (m.notes.contains(noteId)) return;
        m.notes.add(0, noteId);
        m.lastAdded = now();
        event("notemap_note", actor, noteId, 0, m.id, 0);
    }

    private Comment newComment(long author, Note n, String text) {
        if (empty(text)) throw new Fail(400, "Comment can't be blank");
        long recent = now() - 60;
        if (mComments.values().stream().anyMatch(c -> c.author == author && c.note == n.id
                && c.createdAt > recent && c.text.equals(text))) {
            throw new Fail(429, "You are commenting too fast");
        }
        Comment c = new Comment();
        c.id = mNextId++;
        c.note = n.id;
        c.author = author;
        c.text = text;
        c.createdAt = c.updatedAt = now();
        mComments.put(c.id, c);
        event("comment", author, n.id, c.id, 0, 0);
        return c;
    }

    private void follow(long follower, long followee, boolean on) {
        if (!mUsers.containsKey(followee)) throw new Fail(404, "User not found");
        if (on && (follower == followee || hidden(followee, follower))) throw new Fail(403, "You can't follow this user");
        if (on ? follows(follower).add(followee) : follows(follower).remove(followee)) {
            if (on) event("follow", follower, 0, 0, 0, followee);
        }
    }

    private Set<Long> follows(long u) {
        return mFollows.computeIfAbsent(u, k -> new LinkedHashSet<>());
    }

    private Set<Long> blocks(long u) {
        return mBlocks.computeIfAbsent(u, k -> new LinkedHashSet<>());
    }

    private List<Long> followers(long u) {
        return mUsers.keySet().stream().filter(v -> follows(v).contains(u)).collect(Collectors.toList());
    }

    private boolean hidden(long author, Long me) {
        return me != null && (blocks(me).contains(author) || blocks(author).contains(me));
    }

    private boolean canSee(Note n, Long me) {
        if (hidden(n.author, me)) return false;
        if ("public".equals(n.visibility)) return true;
        return me != null && (me == n.author || "recipients".equals(n.visibility) && n.recipients.contains(me));
    }

    private Stream<Note> pub(Long me) {
        return mNotes.values().stream().filter(n -> "public".equals(n.visibility) && !hidden(n.author, me));
    }

    private Stream<Note> pub(Long me, Stream<Long> ids) {
        return ids.map(mNotes::get).filter(n -> n != null && "public".equals(n.visibility) && !hidden(n.author, me));
    }

    private Note note(long id, Long me) {
        Note n = mNotes.get(id);
        if (n == null || !canSee(n, me)) throw new Fail(404, "Note not found");
        return n;
    }

    private Notemap notemap(long id) {
        Notemap m = mNotemaps.get(id);
        if (m == null) throw new Fail(404, "Notemap not found");
        return m;
    }

    private User user(long id) {
        User u = mUsers.get(id);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    private Comment comment(Req r) {
        Comment c = mComments.get(r.id(2));
        if (c == null || c.note != note(r.id(1), r.viewer()).id) throw new Fail(404, "Comment not found");
        return c;
    }

    private static String slug(String text, long id) {
        String s = String.valueOf(text).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return (s.isEmpty() ? "" : s + "-") + id;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** "swLat,swLng,neLat,neLng" as the app sends it, or null. */
    private static double[] bounds(String s) {
        if (empty(s)) return null;
        String[] p = s.split(",");
        if (p.length != 4) throw new Fail(400, "Bounds are invalid");
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(p[i].trim());
        return b;
    }

    private static boolean inside(double[] b, double lat, double lng) {
        return b == null || lat >= b[0] && lat <= b[2] && (b[1] <= b[3] ? lng >= b[1] && lng <= b[3] : lng >= b[1] || lng <= b[3]);
    }

    // ---- JSON ----

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JSONObject o, String k) {
        return o == null || o.isNull(k) ? null : o.optString(k, null);
    }

    private static Set<Long> ids(JSONArray a) {
        Set<Long> rv = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) rv.add(a.optLong(i));
        return rv;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject ref(long count) {
        return obj("meta", obj("count", count));
    }

    private String imageUrl(long id) {
        return mBase + "/" + ApiPaths.IMAGES + "/" + id;
    }

    private JSONObject author(long id, Long me) {
        User u = mUsers.get(id);
        JSONObject o = obj("id", u.id, "name", u.name, "link", mBase + "/" + u.username, "username", u.username,
                "description", u.description, "hometown", u.hometown, "blogUrl", u.blogUrl, "twitter", u.twitter,
                "avatar", obj("urlRoot", imageUrl(u.avatar), "hash", "avatar" + u.avatar, "hasAvatar", u.avatar != 0),
                "notes", ref(pub(me).filter(n -> n.author == id).count()),
                "notemaps", ref(mNotemaps.values().stream().filter(m -> m.author == id).count()),
                "favorites", ref(pub(me).filter(n -> n.favoriters.contains(id)).count()),
                "followedNotemaps", ref(mNotemaps.values().stream().filter(m -> m.followers.contains(id)).count()),
                "followers", ref(followers(id).size()), "following", ref(follows(id).size()));
        if (me != null) {
            put(o, "currentUserData", obj("isCurrentUser", me == id, "isBlocking", blocks(me).contains(id),
                    "isBlocked", blocks(id).contains(me), "isFollowing", follows(me).contains(id),
                    "isFollowed", follows(id).contains(me)));
            if (me == id) put(o, "email", u.email);
        }
        return o;
    }

    private JSONObject note(Note n, Long me) {
        String username = mUsers.get(n.author).username;
        JSONObject o = obj("id", n.id, "title", n.title, "message", n.message, "visibility", n.visibility,
                "link", mBase + "/" + username + "/notes/" + slug(n.title, n.id),
                "author", author(n.author, me), "place", n.place == 0 ? null : place(mPlaces.get(n.place), me),
                "location", obj("latitude", n.lat, "longitude", n.lng, "streetAddress", n.address, "city", n.city, "country", n.country),
                "image", n.image == 0 ? null : obj("urlRoot", imageUrl(n.image)),
                "createdAt", n.createdAt, "lang", n.lang,
                "implicit_title", empty(n.title) && n.message != null ? n.message.substring(0, Math.min(40, n.message.length())) : null,
                "favoriters", ref(n.favoriters.size()),
                "comments", ref(mComments.values().stream().filter(c -> c.note == n.id).count()));
        if (me != null) {
            put(o, "currentUserData", obj("canComment", !hidden(n.author, me), "canFavorite", me != n.author,
                    "isFavorited", n.favoriters.contains(me), "isFound", n.found.contains(me), "isUnfound", n.unfound.contains(me)));
        }
        return o;
    }

    private JSONObject comment(Comment c, Long me) {
        JSONObject o = obj("id", c.id, "comment", c.text, "createdAt", c.createdAt, "updatedAt", c.updatedAt,
                "favoritersCount", c.favoriters.size(), "author", author(c.author, me));
        if (me != null) put(o, "currentUserData", obj("canFavorite", me != c.author, "isFavorited", c.favoriters.contains(me)));
        return o;
    }

    private JSONObject notemap(Notemap m, Long me) {
        List<Note> notes = pub(me, m.notes.stream()).collect(Collectors.toList());
        List<Note> withImages = notes.stream().filter(n -> n.image != 0).collect(Collectors.toList());
        JSONObject o = obj("id", m.id, "name", m.name, "description", m.description,
                "link", mBase + "/" + mUsers.get(m.author).username + "/notemaps/" + slug(m.name, m.id),
                "createdAt", m.createdAt, "lastNoteAddedAt", m.lastAdded == 0 ? null : m.lastAdded,
                "author", author(m.author, me), "notes", ref(notes.size()), "notesWithImages", ref(withImages.size()),
                "image", withImages.isEmpty() ? null : obj("urlRoot", imageUrl(withImages.get(0).image)));
        if (me != null) put(o, "currentUserData", obj("isFollowing", m.followers.contains(me)));
        return o;
    }

    private JSONObject place(Place p, Long me) {
        List<Note> notes = pub(me).filter(n -> n.place == p.id).collect(Collectors.toList());
        return obj("id", p.id, "name", p.name, "link", mBase + "/places/" + slug(p.name, p.id), "address", p.address,
                "location", obj("latitude", p.lat, "longitude", p.lng, "neighborhood", p.neighborhood, "city", p.city),
                "authorsCount", notes.stream().map(n -> n.author).distinct().count(),
                "currentUserHasNotes", me != null && notes.stream().anyMatch(n -> n.author == me));
    }

    private JSONObject tag(long id, Long me) {
        return obj("id", id, "name", mTags.get(id), "link", mBase + "/tags/" + mTags.get(id),
                "notes", ref(pub(me).filter(n -> n.tags.contains(id)).count()));
    }

    private JSONObject settings(User u) {
        return obj("preferences", new JSONObject(u.prefs));
    }

    /** The news items the event makes for the caller in the category, or null. */
    private JSONObject news(Event e, long me, int cat) {
        Note n = mNotes.get(e.note);
        Comment c = mComments.get(e.comment);
        Notemap m = mNotemaps.get(e.notemap);
        if (hidden(e.actor, me) || e.note != 0 && (n == null || !canSee(n, me)) || e.comment != 0 && c == null
                || e.notemap != 0 && m == null || e.followee != 0 && hidden(e.followee, me)) {
            return null;
        }
        boolean mine = e.actor == me, toMe = !mine && n != null && n.author == me;
        boolean friend = !mine && follows(me).contains(e.actor), pub = n != null && "public".equals(n.visibility);
        String[] types;
        switch (e.kind) {
            case "note":
                types = new String[]{pub ? "new_global_note" : null, mine ? "you_left_new_note"
                        : n.recipients.contains(me) ? "friend_left_new_note_for_you" : null,
                        friend && pub ? "someone_you_follow_creates_new_note" : null};
                break;
            case "comment":
                types = new String[]{null, toMe ? "someone_comments_on_your_note" : null, null};
                break;
            case "comment_favorite":
                types = new String[]{null, !mine && c.author == me ? "someone_favorites_your_comment" : null,
                        friend ? "friend_favorited_a_comment" : null};
                break;
            case "follow":
                types = new String[]{null, e.followee == me ? "someone_follows_you" : mine ? "you_follow_someone" : null,
                        friend && e.followee != me ? "friend_followed_someone" : null};
                break;
            case "favorite":
                types = new String[]{null, toMe ? "someone_favorites_your_note" : null, friend ? "friend_favorited_a_note" : null};
                break;
            case "found":
                types = new String[]{null, toMe ? "someone_finds_your_note" : null, null};
                break;
            case "notemap":
                types = new String[]{null, null, friend ? "someone_you_follow_creates_new_notemap" : null};
                break;
            case "notemap_note":
                types = new String[]{null, toMe ? "someone_added_your_note_to_notemap" : null,
                        !mine && m.followers.contains(me) ? "notemap_you_follow_has_new_note" : null};
                break;
            default:
                types = new String[]{null, mine ? "welcome" : null, null};
        }
        if (types[cat] == null) return null;
        return obj("id", e.id * 3 + cat, "type", types[cat], "category", CATEGORIES.get(cat), "createdAt", e.time,
                "user", author(e.actor, me), "followee", e.followee == 0 ? null : author(e.followee, me),
                "note", n == null ? null : note(n, me), "notemap", m == null ? null : notemap(m, me),
                "comment", c == null ? null : comment(c, me),
                "place", n == null || n.place == 0 ? null : place(mPlaces.get(n.place), me));
    }

    // ---- HTTP ----

    class Req {
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>(), params = new HashMap<>();
        JSONObject body = new JSONObject();
        byte[] file;
        String fileType, token;
        Long me;
        Matcher match;

        Req(HttpExchange ex) throws IOException, JSONException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            form(ex.getRequestURI().getRawQuery(), query);
            params.putAll(query);
            byte[] b = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String s = new String(b, ISO_8859_1);
            if (type.startsWith("multipart/")) {
                multipart(s, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (s.trim().startsWith("{")) {
                body = new JSONObject(new String(b, UTF_8));
            } else {
                form(new String(b, UTF_8), params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring(7).trim();
                me = mTokens.get(token);
                if (me == null) throw new Fail(401, "Invalid access token");
            }
        }

        private void form(String s, Map<String, String> into) {
            if (empty(s)) return;
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
        }

        private void multipart(String s, String boundary) {
            for (String part : s.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (h < 0 || !name.find() || name.start() > h) continue;
                String head = part.substring(0, h), value = part.substring(h + 4).replaceAll("\r\n$", "");
                if (head.contains("filename=")) {
                    file = value.getBytes(ISO_8859_1);
                    Matcher t = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(head);
                    fileType = t.find() ? t.group(1).trim() : "image/jpeg";
                } else {
                    params.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
                }
            }
        }

        String s(String k) {
            return params.containsKey(k) ? params.get(k) : str(body, k);
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NullPointerException | NumberFormatException e) {
                throw new Fail(400, k + " is missing or invalid");
            }
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }

        String arg(int group) {
            return URLDecoder.decode(match.group(group), UTF_8);
        }

        /** The signed-in caller's id, or null (no token or a temporary one). */
        Long viewer() {
            return me == null || me == 0 ? null : me;
        }

        long user() {
            if (viewer() == null) throw new Fail(401, "Sign in required");
            return me;
        }

        /** Must be the signed-in user named by the path. */
        long self(long id) {
            if (user() != id) throw new Fail(403, "Not allowed");
            return id;
        }

        String next(int offset) {
            StringBuilder sb = new StringBuilder(mBase).append('/').append(path).append('?');
            Map<String, String> q = new LinkedHashMap<>(query);
            q.put("offset", String.valueOf(offset));
            for (Map.Entry<String, String> e : q.entrySet()) {
                sb.append(URLEncoder.encode(e.getKey(), UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), UTF_8)).append('&');
            }
            return sb.substring(0, sb.length() - 1);
        }
    }

    private static JSONObject reply(int status, Object data) {
        return obj("meta", obj("http_status", status), "data", data);
    }

    private static JSONObject ok(Object data) {
        return reply(200, data);
    }

    private static JSONObject created(Object data) {
        return reply(201, data);
    }

    /** One page (query "limit", "offset") of the items; meta.count = all, meta.nextUrl while more remain. */
    private <T> JSONObject page(Req r, Stream<T> items, Function<T, JSONObject> json) {
        List<T> all = items.collect(Collectors.toList());
        int limit = Math.max(1, r.i("limit", 20)), offset = Math.max(0, r.i("offset", 0));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) data.put(json.apply(all.get(i)));
        JSONObject rv = ok(data);
        put(rv.optJSONObject("meta"), "count", all.size());
        if (offset + limit < all.size()) put(rv.optJSONObject("meta"), "nextUrl", r.next(offset + limit));
        return rv;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        String type = "application/json";
        try {
            synchronized (this) {
                Req r = new Req(ex);
                Matcher img = Pattern.compile(Pattern.quote(ApiPaths.IMAGES) + "/(\\d+)(/.*)?").matcher(r.path);
                if (r.method.equals("GET") && img.matches()) {
                    long id = Long.parseLong(img.group(1));
                    if (!mImages.containsKey(id)) throw new Fail(404, "Image not found");
                    out = mImages.get(id);
                    type = mImageTypes.get(id);
                    status = 200;
                } else {
                    JSONObject o = dispatch(r);
                    status = o.getJSONObject("meta").getInt("http_status");
                    out = o.toString().getBytes(UTF_8);
                }
            }
        } catch (Fail f) {
            status = f.status;
            out = obj("meta", obj("http_status", f.status, "errors", new JSONArray(f.errors))).toString().getBytes(UTF_8);
        } catch (Exception e) {
            status = 500;
            out = obj("meta", obj("http_status", 500, "errors", new JSONArray(Arrays.asList(String.valueOf(e)))))
                    .toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject dispatch(Req r) throws Exception {
        boolean known = false;
        for (Object[] route : mRoutes) {
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (!m.matches()) continue;
            known = true;
            if (!route[0].equals(r.method)) continue;
            r.match = m;
            return ((Endpoint) route[2]).call(r);
        }
        throw new Fail(known ? 405 : 404, "No such endpoint: " + r.method + " " + r.path);
    }

    private void on(String method, String path, Endpoint e) {
        String rx = Pattern.quote(path).replace("%d", "\\E(\\d+)\\Q").replace("%s", "\\E([^/]+)\\Q");
        mRoutes.add(new Object[]{method, Pattern.compile(rx), e});
    }

    private void routes() {
    }
}
