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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        String username, email, password, name, description, hometown, blogUrl, twitter, lang = "en";
        final Map<String, Integer> prefs = new HashMap<>();
        final Map<String, String[]> social = new LinkedHashMap<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    static class Note implements Cloneable {
        long id, author, place, image, createdAt;
        String title, message, visibility, address, city, country, lang = "en";
        double lat, lng;
        Set<Long> recipients = new LinkedHashSet<>(), tags = new LinkedHashSet<>();
        final Set<Long> favoriters = new LinkedHashSet<>(), found = new LinkedHashSet<>(), unfound = new LinkedHashSet<>();
        final List<JSONObject> flags = new ArrayList<>();

        @Override
        protected Note clone() throws CloneNotSupportedException {
            return (Note) super.clone();
        }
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

    public void stop() {
        mServer.stop(0);
    }

    // ---- seeding, for runs and tests: the same store the endpoints use ----

    public synchronized long addUser(String username, String email, String password) {
        return newUser(username, email, password, false).id;
    }

    public synchronized void setFacebookId(long userId, String facebookId) {
        mUsers.get(userId).social.put("facebook", new String[]{facebookId, mUsers.get(userId).username});
    }

    public synchronized void setGoogleId(long userId, String googleId) {
        mUsers.get(userId).social.put("google", new String[]{googleId, mUsers.get(userId).username});
    }

    /** The emails a user has sent invites to. */
    public synchronized Set<String> invited(long userId) {
        return new LinkedHashSet<>(mUsers.get(userId).invited);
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

    /** Gives the note a copy of the plain grey picture. */
    public synchronized void addNoteImage(long noteId) {
        mNotes.get(noteId).image = mNextId;
        mImages.put(mNextId, mImages.get(0L));
        mImageTypes.put(mNextId++, "image/png");
    }

    /** The note as the viewer is served it, with its flags; null once deleted. */
    public synchronized JSONObject noteAs(long noteId, long viewerId) {
        Note n = mNotes.get(noteId);
        return n == null ? null : put(note(n, viewerId), "flags", new JSONArray(n.flags));
    }

    /** The note's comments as the viewer is served them. */
    public synchronized List<JSONObject> commentsAs(long noteId, long viewerId) {
        return mComments.values().stream().filter(c -> c.note == noteId).map(c -> comment(c, viewerId)).collect(Collectors.toList());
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

    public synchronized void followNotemap(long userId, long notemapId) {
        mNotemaps.get(notemapId).followers.add(userId);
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

    /** Validation errors of the given fields (null = not given; required ones are checked anyway). */
    private List<String> check(User self, String username, String email, String password, boolean required) {
        List<String> errors = new ArrayList<>();
        if (username != null) {
            User other = userNamed(username);
            if (!username.matches("[A-Za-z0-9_]{3,30}")) errors.add("Username must be 3 to 30 letters, digits or underscores");
            else if (other != null && other != self) errors.add("Username has already been taken");
        }
        if (email != null || required) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
            else if (mUsers.values().stream().anyMatch(u -> u != self && email.equalsIgnoreCase(u.email))) {
                errors.add("Email has already been taken");
            }
        }
        if ((password != null || required) && (password == null || password.length() < 6)) {
            errors.add("Password must be at least 6 characters");
        }
        return errors;
    }

    private User newUser(String username, String email, String password, boolean social) {
        List<String> errors = check(null, username == null ? "" : username, email, password, !social);
        if (!errors.isEmpty()) throw new Fail(400, errors);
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

    /** Stores a copy of the note with the body's fields, once they are valid. */
    private Note saveNote(Note note, JSONObject b) {
        Note n;
        try {
            n = note.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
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
            if (b.has("tags_ids")) {
                // The app sends the names of the tags picked or typed; numbers are tag ids.
                n.tags = new LinkedHashSet<>();
                JSONArray a = b.optJSONArray("tags_ids");
                for (int i = 0; a != null && i < a.length(); i++) n.tags.add(a.opt(i) instanceof String ? tag(a.optString(i)) : a.optLong(i));
            }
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
        if (n.id == 0) {
            n.id = mNextId++;
            n.createdAt = now();
            n.lang = mUsers.get(n.author).lang;
            event("note", n.author, n.id, 0, 0, 0);
        }
        mNotes.put(n.id, n);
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

    private boolean hidden(long author, long me) {
        return blocks(me).contains(author) || blocks(author).contains(me);
    }

    private boolean canSee(Note n, long me) {
        if (hidden(n.author, me)) return false;
        if ("public".equals(n.visibility)) return true;
        return me == n.author || "recipients".equals(n.visibility) && n.recipients.contains(me);
    }

    private Stream<Note> pub(long me) {
        return mNotes.values().stream().filter(n -> "public".equals(n.visibility) && !hidden(n.author, me));
    }

    private Note note(long id, long me) {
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
        String s = (text == null ? "" : text).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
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

    private JSONObject author(long id, long me) {
        User u = mUsers.get(id);
        JSONObject o = obj("id", u.id, "name", u.name, "link", mBase + "/" + u.username, "username", u.username,
                "description", u.description, "hometown", u.hometown, "blogUrl", u.blogUrl, "twitter", u.twitter,
                "email", me == id ? u.email : null,
                "avatar", obj("urlRoot", imageUrl(u.avatar), "hash", "avatar" + u.avatar, "hasAvatar", u.avatar != 0),
                "notes", ref(pub(me).filter(n -> n.author == id).count()),
                "notemaps", ref(mNotemaps.values().stream().filter(m -> m.author == id).count()),
                "favorites", ref(pub(me).filter(n -> n.favoriters.contains(id)).count()),
                "followedNotemaps", ref(mNotemaps.values().stream().filter(m -> m.followers.contains(id)).count()),
                "followers", ref(followers(id).size()), "following", ref(follows(id).size()),
                "currentUserData", obj("isCurrentUser", me == id, "isBlocking", blocks(me).contains(id),
                        "isBlocked", blocks(id).contains(me), "isFollowing", follows(me).contains(id),
                        "isFollowed", follows(id).contains(me)));
        return o;
    }

    private JSONObject note(Note n, long me) {
        return obj("id", n.id, "title", n.title, "message", n.message, "visibility", n.visibility,
                "link", mBase + "/" + mUsers.get(n.author).username + "/notes/" + slug(n.title, n.id),
                "author", author(n.author, me), "place", n.place == 0 ? null : place(mPlaces.get(n.place), me),
                "location", obj("latitude", n.lat, "longitude", n.lng, "streetAddress", n.address, "city", n.city, "country", n.country),
                "image", n.image == 0 ? null : obj("urlRoot", imageUrl(n.image)),
                "createdAt", n.createdAt, "lang", n.lang,
                "implicit_title", empty(n.title) && n.message != null ? n.message.substring(0, Math.min(40, n.message.length())) : null,
                "favoriters", ref(n.favoriters.size()),
                "comments", ref(mComments.values().stream().filter(c -> c.note == n.id).count()),
                "currentUserData", obj("canComment", me != 0 && !hidden(n.author, me), "canFavorite", me != 0 && me != n.author,
                        "isFavorited", n.favoriters.contains(me), "isFound", n.found.contains(me), "isUnfound", n.unfound.contains(me)));
    }

    private JSONObject comment(Comment c, long me) {
        return obj("id", c.id, "comment", c.text, "createdAt", c.createdAt, "updatedAt", c.updatedAt,
                "favoritersCount", c.favoriters.size(), "author", author(c.author, me),
                "currentUserData", obj("canFavorite", me != 0 && me != c.author, "isFavorited", c.favoriters.contains(me)));
    }

    private JSONObject notemap(Notemap m, long me) {
        List<Note> notes = m.notes.stream().map(mNotes::get).filter(n -> canSee(n, me)).collect(Collectors.toList());
        List<Note> withImages = notes.stream().filter(n -> n.image != 0).collect(Collectors.toList());
        return obj("id", m.id, "name", m.name, "description", m.description,
                "link", mBase + "/" + mUsers.get(m.author).username + "/notemaps/" + slug(m.name, m.id),
                "createdAt", m.createdAt, "lastNoteAddedAt", m.lastAdded == 0 ? null : m.lastAdded,
                "author", author(m.author, me), "notes", ref(notes.size()), "notesWithImages", ref(withImages.size()),
                "image", withImages.isEmpty() ? null : obj("urlRoot", imageUrl(withImages.get(0).image)),
                "currentUserData", obj("isFollowing", m.followers.contains(me)));
    }

    private JSONObject place(Place p, long me) {
        List<Note> notes = pub(me).filter(n -> n.place == p.id).collect(Collectors.toList());
        return obj("id", p.id, "name", p.name, "link", mBase + "/places/" + slug(p.name, p.id), "address", p.address,
                "location", obj("latitude", p.lat, "longitude", p.lng, "neighborhood", p.neighborhood, "city", p.city),
                "authorsCount", notes.stream().map(n -> n.author).distinct().count(),
                "currentUserHasNotes", notes.stream().anyMatch(n -> n.author == me));
    }

    private JSONObject tag(long id, long me) {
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
                "user", author("you_follow_someone".equals(types[cat]) ? e.followee : e.actor, me), "followee", e.followee == 0 ? null : author(e.followee, me),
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

        /** The signed-in caller's id, or 0 (no token or a temporary one). */
        long viewer() {
            return me == null ? 0 : me;
        }

        long user() {
            if (viewer() == 0) throw new Fail(401, "Sign in required");
            return me;
        }

        /** The signed-in user, who must be the one the path names. */
        User self(long id) {
            if (user() != id) throw new Fail(403, "Not allowed");
            return mUsers.get(id);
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
                    status = o.has("meta") ? o.getJSONObject("meta").getInt("http_status") : 200;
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
        // one request a connection, so that the client never reuses one this server has dropped
        ex.getResponseHeaders().set("Connection", "close");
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
        String rx = Pattern.quote(path).replace("%d", "\\E(\\d+)\\Q").replace("%s", "\\E([^/]+)\\Q").replace("%p", "\\E(.+)\\Q");
        mRoutes.add(new Object[]{method, Pattern.compile(rx), e});
    }

    private static final Comparator<Note> NEWEST = Comparator.comparingLong(n -> -n.id);

    private JSONObject token(long userId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, userId);
        return obj("accessToken", token, "user", userId == 0 ? null : author(userId, userId));
    }

    private User social(String service, String uid) {
        return mUsers.values().stream().filter(u -> u.social.containsKey(service) && u.social.get(service)[0].equals(uid))
                .findFirst().orElseThrow(() -> new Fail(404, "No user with that " + service + " account"));
    }

    private JSONArray friends(User u, String service) {
        return new JSONArray(mUsers.values().stream().filter(v -> v != u && v.social.containsKey(service) && !hidden(v.id, u.id))
                .map(v -> author(v.id, u.id)).collect(Collectors.toList()));
    }

    private long image(Req r) {
        if (r.file == null) throw new Fail(400, "File is missing");
        mImages.put(mNextId, r.file);
        mImageTypes.put(mNextId, r.fileType);
        return mNextId++;
    }

    private Stream<Note> near(Stream<Note> notes, double lat, double lng) {
        return notes.filter(n -> km(lat, lng, n.lat, n.lng) <= NEAR_KM)
                .sorted(Comparator.comparingDouble(n -> km(lat, lng, n.lat, n.lng)));
    }

    private Stream<Notemap> notemaps(long me, Function<Note, Boolean> where) {
        return mNotemaps.values().stream().filter(m -> !hidden(m.author, me)
                && m.notes.stream().map(mNotes::get).anyMatch(n -> canSee(n, me) && where.apply(n)));
    }

    private static boolean matches(String q, String... texts) {
        return q == null || Arrays.stream(texts).anyMatch(t -> t != null && t.toLowerCase().contains(q.toLowerCase()));
    }

    private Stream<Note> inDestination(Req r) {
        Object[] d = mDestinations.get(r.id(1));
        if (d == null) throw new Fail(404, "Destination not found");
        return pub(r.viewer()).filter(n -> inside((double[]) d[1], n.lat, n.lng)).sorted(NEWEST);
    }

    private JSONObject destination(long id, long me) throws IOException {
        double[] b = (double[]) mDestinations.get(id)[1];
        Note n = pub(me).filter(x -> x.image != 0 && inside(b, x.lat, x.lng)).findFirst().orElse(null);
        BufferedImage img = n == null ? null : ImageIO.read(new ByteArrayInputStream(mImages.get(n.image)));
        return obj("id", id, "name", mDestinations.get(id)[0], "swCoords", b[0] + "," + b[1], "neCoords", b[2] + "," + b[3],
                "image", n == null ? null : obj("urlRoot", imageUrl(n.image), "originalWidth", img == null ? 0 : img.getWidth(),
                        "originalHeight", img == null ? 0 : img.getHeight()));
    }

    /** Google Geocoding v3 answers from the places and the note addresses held. */
    private JSONObject geocode(Req r) {
        // Answers come only from the places and public note addresses held in this store, so an
        // address Google knows but no seeded place or note carries gives ZERO_RESULTS here. The
        // key, language, region, bounds and components parameters of the real Geocoding API are
        // never read, so a request with no key is answered here, where Google refuses it with
        // REQUEST_DENIED.
        List<Object[]> spots = new ArrayList<>();
        for (Place p : mPlaces.values()) {
            spots.add(new Object[]{p.address == null ? p.name : p.address, p.neighborhood, p.city, p.country, p.lat, p.lng});
        }
        pub(0).filter(n -> n.address != null).forEach(n -> spots.add(new Object[]{n.address, null, n.city, n.country, n.lat, n.lng}));
        Stream<Object[]> hits;
        if (r.s("latlng") != null) {
            // A latlng that is not two comma-separated numbers throws here, and handle then
            // answers 500 with the app's meta error body, where Google answers with status
            // INVALID_REQUEST.
            String[] p = r.s("latlng").split(",");
            double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
            // Reverse geocoding keeps only held spots within 5 km of the point, nearest first.
            // Google answers any point from its own map data, with no such distance limit.
            hits = spots.stream().filter(s -> km(lat, lng, (double) s[4], (double) s[5]) <= 5)
                    .sorted(Comparator.comparingDouble(s -> km(lat, lng, (double) s[4], (double) s[5])));
        } else {
            // The whole query must appear, ignoring case, inside one field of a spot. So "main st"
            // matches "12 Main St", but "12 Main St, Paris" matches nothing, where Google parses
            // such a full address into its parts. With neither latlng nor address given, matches
            // is true for every spot and all of them are listed, where Google returns
            // INVALID_REQUEST.
            hits = spots.stream().filter(s -> matches(r.s("address"), (String) s[0], (String) s[1], (String) s[2], (String) s[3]));
        }
        JSONArray results = new JSONArray();
        hits.forEach(s -> {
            JSONArray parts = new JSONArray();
            // An address that starts with a number, such as "12b Rue Haute", is split into
            // street_number "12b" and route "Rue Haute". Google builds its components from its own
            // parsing, and they can also include postal codes and administrative areas, which
            // never appear here.
            Matcher street = Pattern.compile("(\\d+\\w*)\\s+(.+)").matcher((String) s[0]);
            if (street.matches()) parts.put(obj("long_name", street.group(1), "short_name", street.group(1), "types", new JSONArray(Arrays.asList("street_number"))));
            String route = street.matches() ? street.group(2) : (String) s[0];
            parts.put(obj("long_name", route, "short_name", route, "types", new JSONArray(Arrays.asList("route"))));
            // The country part gets the same text as both its long and its short name, where
            // Google's short_name for a country is the two-letter country code.
            String[][] kinds = {{"neighborhood", "political"}, {"locality", "political"}, {"country", "political"}};
            for (int i = 0; i < 3; i++) {
                if (s[i + 1] != null) parts.put(obj("long_name", s[i + 1], "short_name", s[i + 1], "types", new JSONArray(Arrays.asList(kinds[i]))));
            }
            double lat = (double) s[4], lng = (double) s[5];
            // formatted_address is only the address, city and country joined with commas. The
            // viewport is always a fixed box of 0.005 degrees each way around the point, where
            // Google sizes it to fit the result. These results also lack the place_id, types and
            // geometry.location_type fields that Google includes.
            results.put(obj("formatted_address", Stream.of(s[0], s[2], s[3]).filter(x -> x != null).map(String::valueOf).collect(Collectors.joining(", ")),
                    "address_components", parts,
                    "geometry", obj("location", obj("lat", lat, "lng", lng), "viewport", obj(
                            "northeast", obj("lat", lat + 0.005, "lng", lng + 0.005), "southwest", obj("lat", lat - 0.005, "lng", lng - 0.005)))));
        });
        return obj("status", results.length() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
    }

    private JSONObject weather(Req r) {
        double lat = r.d("latitude"), lng = r.d("longitude");
        int offset = (int) Math.round(lng / 15);
        long local = now() + offset * 3600L;
        boolean day = local / 3600 % 24 >= 6 && local / 3600 % 24 < 20, us = "us".equals(r.s("units"));
        double celsius = 30 - Math.abs(lat) / 2 - (day ? 0 : 6);
        return ok(obj("latitude", lat, "longitude", lng, "timezone", String.format("Etc/GMT%+d", -offset), "timezoneOffset", offset,
                "localTime", local, "summary", celsius < 0 ? "Snow" : "Clear", "units", us ? "us" : "si",
                "temperature", us ? celsius * 9 / 5 + 32 : celsius, "icon", celsius < 0 ? "snow" : day ? "clear-day" : "clear-night"));
    }

    private void routes() {
        on("GET", "geocode/json", this::geocode);
        on("POST", ApiPaths.TOKEN, r -> {
            String grant = String.valueOf(r.s("grant_type"));
            if (grant.equals("client_credentials")) return ok(token(0));
            if (!grant.equals("password")) return ok(token(social(grant, r.s(grant + "_id")).id));
            String name = String.valueOf(r.s("username"));
            User u = userNamed(name);
            // the field takes a user name or an email address
            if (u == null) u = mUsers.values().stream().filter(x -> name.equalsIgnoreCase(x.email)).findFirst().orElse(null);
            if (u == null || u.password == null || !u.password.equals(r.s("password"))) {
                throw new Fail(401, "Wrong username or password");
            }
            return ok(token(u.id));
        });
        on("GET", ApiPaths.USERS_FACEBOOK, r -> ok(author(social("facebook", r.s("facebook_id")).id, r.viewer())));
        on("GET", ApiPaths.USERS_GOOGLE, r -> ok(author(social("google", r.s("google_id")).id, r.viewer())));
        on("POST", ApiPaths.LOGOUT, r -> {
            r.user();
            mTokens.remove(r.token);
            return ok(obj());
        });
        on("POST", ApiPaths.PASSWORD_RESET, r -> {
            String email = String.valueOf(r.s("email"));
            if (mUsers.values().stream().noneMatch(u -> email.equalsIgnoreCase(u.email))) throw new Fail(404, "No user with that email");
            return obj("meta", obj("http_status", 200));
        });
        on("POST", ApiPaths.USERS, r -> {
            if (r.me == null) throw new Fail(401, "Access token required");
            User u = newUser(r.s("username"), r.s("email"), r.s("password"), r.s("type") != null);
            for (String service : new String[]{"facebook", "google"}) {
                if (r.s(service + "_id") != null) u.social.put(service, new String[]{r.s(service + "_id"), u.username});
            }
            if (r.s("lang") != null) u.lang = r.s("lang").replaceAll("_.*", "");
            return created(author(u.id, u.id));
        });

        on("GET", ApiPaths.USERS_FEATURED, r -> page(r, mUsers.values().stream()
                .filter(u -> u.id != r.viewer() && !hidden(u.id, r.viewer()) && pub(r.viewer()).anyMatch(n -> n.author == u.id))
                .sorted(Comparator.comparingInt((User u) -> -followers(u.id).size())),
                u -> obj("blurb", u.description, "user", author(u.id, r.viewer()))));
        on("GET", ApiPaths.USER, r -> ok(author(user(r.id(1)).id, r.viewer())));
        on("PUT", ApiPaths.USER, r -> {
            User u = r.self(r.id(1));
            JSONObject b = r.body, settings = b.optJSONObject("settings");
            String password = str(b, "password");
            if (password != null && !password.equals(u.password) && !String.valueOf(u.password).equals(str(b, "current_password"))) {
                throw new Fail(400, "Current password is wrong");
            }
            List<String> errors = check(u, str(b, "username"), str(b, "email"), password, false);
            if (!errors.isEmpty()) throw new Fail(400, errors);
            if (b.has("username")) u.username = str(b, "username");
            if (b.has("email")) u.email = str(b, "email");
            if (password != null) u.password = password;
            if (b.has("name")) u.name = str(b, "name");
            if (b.has("description")) u.description = str(b, "description");
            if (b.has("hometown")) u.hometown = str(b, "hometown");
            if (settings != null && settings.has("blog_url")) u.blogUrl = str(settings, "blog_url");
            if (settings != null && settings.has("twitter")) u.twitter = str(settings, "twitter");
            if (b.has("lang")) u.lang = String.valueOf(str(b, "lang")).replaceAll("_.*", "");
            return ok(author(u.id, u.id));
        });
        on("GET", ApiPaths.USERNAME, r -> {
            User u = userNamed(r.arg(1));
            if (u == null) throw new Fail(404, "User not found");
            return ok(author(u.id, r.viewer()));
        });
        on("POST", ApiPaths.USER_AVATAR, r -> {
            User u = r.self(r.id(1));
            u.avatar = image(r);
            return created(author(u.id, u.id));
        });
        on("GET", ApiPaths.USER_SETTINGS, r -> ok(settings(r.self(r.id(1)))));
        on("PUT", ApiPaths.USER_SETTINGS, r -> {
            User u = r.self(r.id(1));
            for (String p : PREFS) if (r.body.has(p)) u.prefs.put(p, r.body.optInt(p) == 0 ? 0 : 1);
            return ok(settings(u));
        });
        on("PUT", ApiPaths.USER_LOCATION, r -> {
            r.self(r.id(1));
            if (bounds(r.s("bounds")) == null) throw new Fail(400, "Bounds are missing");
            return ok(obj());
        });
        on("GET", ApiPaths.USER_NOTES, r -> {
            long id = user(r.id(1)).id, me = r.viewer();
            return page(r, mNotes.values().stream().filter(n -> n.author == id && (me == id || "public".equals(n.visibility)
                    && !hidden(id, me))).sorted(NEWEST), n -> note(n, me));
        });
        on("GET", ApiPaths.USER_NOTEMAPS, r -> {
            long id = user(r.id(1)).id;
            return page(r, mNotemaps.values().stream().filter(m -> m.author == id && !hidden(id, r.viewer()))
                    .sorted(Comparator.comparingLong(m -> -m.id)), m -> notemap(m, r.viewer()));
        });
        on("GET", ApiPaths.USER_FAVORITES, r -> {
            long id = user(r.id(1)).id;
            return page(r, pub(r.viewer()).filter(n -> n.favoriters.contains(id)).sorted(NEWEST), n -> note(n, r.viewer()));
        });
        on("GET", ApiPaths.USER_FOLLOWED_NOTEMAPS, r -> {
            long id = user(r.id(1)).id;
            return page(r, mNotemaps.values().stream().filter(m -> m.followers.contains(id) && !hidden(m.author, r.viewer())),
                    m -> notemap(m, r.viewer()));
        });
        on("GET", ApiPaths.USER_FOLLOWED_PLACES, r -> {
            long id = user(r.id(1)).id;
            return page(r, mPlaces.values().stream().filter(p -> pub(r.viewer()).anyMatch(n -> n.author == id && n.place == p.id)),
                    p -> place(p, r.viewer()));
        });
        on("GET", ApiPaths.USER_FOLLOWERS, r -> page(r, followers(user(r.id(1)).id).stream()
                .filter(u -> !hidden(u, r.viewer())), u -> author(u, r.viewer())));
        on("GET", ApiPaths.USER_FOLLOWING, r -> page(r, follows(user(r.id(1)).id).stream()
                .filter(u -> !hidden(u, r.viewer())), u -> author(u, r.viewer())));
        on("POST", ApiPaths.USER_FOLLOWERS, r -> {
            follow(r.user(), r.id(1), true);
            return created(obj());
        });
        on("DELETE", ApiPaths.USER_FOLLOWER, r -> {
            follow(r.self(r.id(2)).id, r.id(1), false);
            return ok(obj());
        });
        on("POST", ApiPaths.USER_BLOCKS, r -> {
            long me = r.self(r.id(1)).id;
            JSONObject blocked = r.body.optJSONObject("blocked_user");
            long id = user(blocked == null ? 0 : blocked.optLong("id")).id;
            if (id == me) throw new Fail(400, "You can't block yourself");
            blocks(me).add(id);
            follows(me).remove(id);
            follows(id).remove(me);
            return created(obj());
        });
        on("DELETE", ApiPaths.USER_BLOCK, r -> {
            long me = r.user();
            blocks(me).remove(r.id(1) == me ? r.id(2) : r.id(1));
            return ok(obj());
        });
        on("GET", ApiPaths.USERNAME_SUGGESTED_NOTEMAPS, r -> {
            User u = userNamed(r.arg(1));
            if (u == null) throw new Fail(404, "User not found");
            return page(r, mNotemaps.values().stream().filter(m -> m.author == u.id && matches(r.s("term"), m.name)),
                    m -> notemap(m, r.viewer()));
        });

        on("GET", ApiPaths.PRIVATE_NOTES, r -> page(r, mNotes.values().stream()
                .filter(n -> n.author == r.user() && "self".equals(n.visibility)).sorted(NEWEST), n -> note(n, r.viewer())));
        on("GET", ApiPaths.PRIVATE_NOTES_RECEIVED, r -> page(r, mNotes.values().stream()
                .filter(n -> "recipients".equals(n.visibility) && n.recipients.contains(r.user()) && !hidden(n.author, r.viewer()))
                .sorted(NEWEST), n -> note(n, r.viewer())));
        on("GET", ApiPaths.PRIVATE_NOTES_SENT, r -> page(r, mNotes.values().stream()
                .filter(n -> n.author == r.user() && "recipients".equals(n.visibility)).sorted(NEWEST), n -> note(n, r.viewer())));

        on("GET", ApiPaths.NOTES, r -> page(r, pub(r.viewer()).sorted(r.i("order", 0) == 1 ? NEWEST : NEWEST.reversed()),
                n -> note(n, r.viewer())));
        on("GET", ApiPaths.NOTES_NOTABLE, r -> page(r, pub(r.viewer())
                .sorted(Comparator.comparingInt((Note n) -> -n.favoriters.size() - n.found.size()).thenComparing(NEWEST)),
                n -> note(n, r.viewer())));
        on("GET", ApiPaths.NOTES_NEARBY, r -> page(r, near(pub(r.viewer()), r.d("latitude"), r.d("longitude")),
                n -> note(n, r.viewer())));
        on("GET", ApiPaths.NOTES_BOUNDED, r -> {
            double[] b = bounds(r.s("bounds"));
            return page(r, pub(r.viewer()).filter(n -> inside(b, n.lat, n.lng)).sorted(NEWEST), n -> note(n, r.viewer()));
        });
        on("GET", ApiPaths.NOTE_POINTS, r -> {
            double[] b = bounds(r.s("bounds"));
            Stream<Note> notes = b != null ? pub(r.viewer()).filter(n -> inside(b, n.lat, n.lng)).sorted(NEWEST)
                    : near(pub(r.viewer()), r.d("latitude"), r.d("longitude"));
            return page(r, notes, n -> obj("id", n.id, "location", obj("latitude", n.lat, "longitude", n.lng)));
        });
        on("GET", ApiPaths.TAG_NOTES, r -> page(r, pub(r.viewer())
                .filter(n -> n.tags.stream().anyMatch(t -> mTags.get(t).equalsIgnoreCase(r.arg(1)))).sorted(NEWEST), n -> note(n, r.viewer())));
        on("GET", ApiPaths.NOTE, r -> ok(note(note(r.id(1), r.viewer()), r.viewer())));
        on("GET", ApiPaths.PATH.replace("%s", "%p"), r -> {
            String path = "/" + r.match.group(1);
            long me = r.viewer();
            for (Note n : mNotes.values()) if (canSee(n, me) && note(n, me).getString("link").endsWith(path)) return ok(note(n, me));
            for (Notemap m : mNotemaps.values()) {
                if (!hidden(m.author, me) && notemap(m, me).getString("link").endsWith(path)) return ok(notemap(m, me));
            }
            throw new Fail(404, "Not found");
        });
        on("POST", ApiPaths.NOTES, r -> {
            Note n = new Note();
            n.author = r.user();
            return created(note(saveNote(n, r.body), n.author));
        });
        on("PUT", ApiPaths.NOTE, r -> {
            Note n = note(r.id(1), r.viewer());
            return ok(note(saveNote(own(r, n.author, n), r.body), r.me));
        });
        on("DELETE", ApiPaths.NOTE, r -> {
            Note n = note(r.id(1), r.viewer());
            own(r, n.author, n);
            mNotes.remove(n.id);
            mComments.values().removeIf(c -> c.note == n.id);
            for (Notemap m : mNotemaps.values()) m.notes.remove(n.id);
            return ok(obj());
        });
        on("POST", ApiPaths.IMAGES, r -> {
            r.user();
            long id = image(r);
            return created(obj("id", id, "token", String.valueOf(id), "urlRoot", imageUrl(id)));
        });
        on("GET", ApiPaths.NOTE_FAVORITERS, r -> page(r, note(r.id(1), r.viewer()).favoriters.stream()
                .filter(u -> !hidden(u, r.viewer())), u -> author(u, r.viewer())));
        on("POST", ApiPaths.NOTE_FAVORITERS, r -> {
            Note n = note(r.id(1), r.user());
            if (n.author == r.me) throw new Fail(403, "You can't favorite your own note");
            if (n.favoriters.add(r.me)) event("favorite", r.me, n.id, 0, 0, 0);
            return created(obj());
        });
        on("DELETE", ApiPaths.NOTE_FAVORITER, r -> {
            note(r.id(1), r.self(r.id(2)).id).favoriters.remove(r.me);
            return ok(obj());
        });
        on("GET", ApiPaths.NOTE_FINDERS, r -> page(r, note(r.id(1), r.viewer()).found.stream()
                .filter(u -> !hidden(u, r.viewer())), u -> author(u, r.viewer())));
        on("POST", ApiPaths.NOTE_FOUND, r -> {
            Note n = note(r.id(1), r.user());
            boolean found = Boolean.parseBoolean(r.s("found"));
            (found ? n.unfound : n.found).remove(r.me);
            if ((found ? n.found : n.unfound).add(r.me) && found) event("found", r.me, n.id, 0, 0, 0);
            return ok(obj());
        });
        on("GET", ApiPaths.NOTE_RECIPIENTS, r -> page(r, note(r.id(1), r.viewer()).recipients.stream(), u -> author(u, r.viewer())));
        on("GET", ApiPaths.NOTE_TAGS, r -> page(r, note(r.id(1), r.viewer()).tags.stream(), t -> tag(t, r.viewer())));
        on("GET", ApiPaths.NOTE_NOTEMAPS, r -> {
            long id = note(r.id(1), r.viewer()).id;
            return page(r, mNotemaps.values().stream().filter(m -> m.notes.contains(id)), m -> notemap(m, r.viewer()));
        });
        on("GET", ApiPaths.NOTE_FLAGS, r -> page(r, note(r.id(1), r.user()).flags.stream()
                .filter(f -> f.optLong("user") == r.me), f -> obj("id", f.optLong("id"), "type", str(f, "type"), "text", str(f, "text"))));
        on("POST", ApiPaths.NOTE_FLAGS, r -> {
            Note n = note(r.id(1), r.user());
            if (empty(r.s("type"))) throw new Fail(400, "Type can't be blank");
            JSONObject flag = obj("id", mNextId++, "type", r.s("type"), "text", r.s("text"), "user", r.me);
            n.flags.add(flag);
            return created(obj("id", flag.optLong("id"), "type", r.s("type"), "text", r.s("text")));
        });
        on("GET", ApiPaths.NOTE_TRANSLATION, r -> {
            Note n = note(r.id(1), r.viewer());
            JSONObject o = note(n, r.viewer());
            String lang = String.valueOf(r.s("lang")).replaceAll("_.*", "");
            if (r.s("lang") == null || lang.equals(n.lang)) return ok(o);
            for (String k : new String[]{"title", "message"}) if (!empty(str(o, k))) o.put(k, "[translated] " + str(o, k));
            return ok(o.put("lang", lang));
        });

        on("GET", ApiPaths.COMMENTS, r -> {
            long id = note(r.id(1), r.viewer()).id;
            return page(r, mComments.values().stream().filter(c -> c.note == id && !hidden(c.author, r.viewer())),
                    c -> comment(c, r.viewer()));
        });
        on("POST", ApiPaths.COMMENTS, r -> {
            Note n = note(r.id(1), r.user());
            return created(comment(newComment(r.me, n, str(r.body, "comment")), r.me));
        });
        on("GET", ApiPaths.COMMENT, r -> ok(comment(comment(r), r.viewer())));
        on("PUT", ApiPaths.COMMENT, r -> {
            Comment c = own(r, comment(r).author, comment(r));
            if (empty(str(r.body, "comment"))) throw new Fail(400, "Comment can't be blank");
            c.text = str(r.body, "comment");
            c.updatedAt = now();
            return ok(comment(c, r.me));
        });
        on("DELETE", ApiPaths.COMMENT, r -> {
            Comment c = comment(r);
            if (c.author != r.user() && mNotes.get(c.note).author != r.me) throw new Fail(403, "Not allowed");
            mComments.remove(c.id);
            return ok(obj());
        });
        on("POST", ApiPaths.COMMENT_FAVORITERS, r -> {
            r.user();
            Comment c = comment(r);
            if (c.author == r.me) throw new Fail(403, "You can't favorite your own comment");
            if (c.favoriters.add(r.me)) event("comment_favorite", r.me, c.note, c.id, 0, 0);
            return created(obj());
        });
        on("DELETE", ApiPaths.COMMENT_FAVORITER, r -> {
            r.self(r.id(3));
            comment(r).favoriters.remove(r.me);
            return ok(obj());
        });

        on("GET", ApiPaths.NOTEMAPS, r -> page(r, mNotemaps.values().stream().filter(m -> !hidden(m.author, r.viewer()))
                .sorted(Comparator.comparingLong(m -> -m.id)), m -> notemap(m, r.viewer())));
        on("GET", ApiPaths.NOTEMAPS_NOTABLE, r -> page(r, mNotemaps.values().stream().filter(m -> !hidden(m.author, r.viewer()))
                .sorted(Comparator.comparingInt(m -> -m.followers.size() - m.notes.size())), m -> notemap(m, r.viewer())));
        on("GET", ApiPaths.NOTEMAPS_NEARBY, r -> {
            double lat = r.d("latitude"), lng = r.d("longitude");
            return page(r, notemaps(r.viewer(), n -> km(lat, lng, n.lat, n.lng) <= NEAR_KM)
                    .sorted(Comparator.comparingDouble(m -> m.notes.stream().map(mNotes::get)
                            .mapToDouble(n -> km(lat, lng, n.lat, n.lng)).min().orElse(0))), m -> notemap(m, r.viewer()));
        });
        on("GET", ApiPaths.NOTEMAP, r -> ok(notemap(visible(r), r.viewer())));
        on("POST", ApiPaths.NOTEMAPS, r -> created(notemap(newNotemap(r.user(), str(r.body, "name"), str(r.body, "description")), r.me)));
        on("PUT", ApiPaths.NOTEMAP, r -> {
            Notemap m = own(r, notemap(r.id(1)).author, notemap(r.id(1)));
            if (empty(str(r.body, "name"))) throw new Fail(400, "Name can't be blank");
            m.name = str(r.body, "name");
            m.description = str(r.body, "description");
            return ok(notemap(m, r.me));
        });
        on("DELETE", ApiPaths.NOTEMAP, r -> {
            mNotemaps.remove(own(r, notemap(r.id(1)).author, notemap(r.id(1))).id);
            return ok(obj());
        });
        on("GET", ApiPaths.NOTEMAP_NOTES, r -> page(r, visible(r).notes.stream().map(mNotes::get)
                .filter(n -> canSee(n, r.viewer())), n -> note(n, r.viewer())));
        on("POST", ApiPaths.NOTEMAP_NOTES, r -> {
            Notemap m = notemap(r.id(1));
            addToNotemap(r.user(), m, note(r.body.optLong("note_id"), r.me).id);
            return ok(notemap(m, r.me));
        });
        on("DELETE", ApiPaths.NOTEMAP_NOTE, r -> {
            Notemap m = own(r, notemap(r.id(1)).author, notemap(r.id(1)));
            m.notes.remove(r.id(2));
            return ok(notemap(m, r.me));
        });
        on("GET", ApiPaths.NOTEMAP_NOTES_WITH_IMAGES, r -> page(r, visible(r).notes.stream().map(mNotes::get)
                .filter(n -> n.image != 0 && canSee(n, r.viewer())), n -> note(n, r.viewer())));
        on("POST", ApiPaths.NOTEMAP_FOLLOWERS, r -> {
            Notemap m = visible(r);
            if (m.author == r.user()) throw new Fail(403, "You can't follow your own notemap");
            m.followers.add(r.me);
            return created(obj());
        });
        on("DELETE", ApiPaths.NOTEMAP_FOLLOWER, r -> {
            notemap(r.id(1)).followers.remove(r.self(r.id(2)).id);
            return ok(obj());
        });

        on("GET", ApiPaths.NEWS, r -> {
            int only = CATEGORIES.indexOf(r.s("category"));
            if (only > 0) r.user();
            long before = r.s("before") == null ? Long.MAX_VALUE : Long.parseLong(r.s("before"));
            List<JSONObject> items = new ArrayList<>();
            for (int i = mEvents.size() - 1; i >= 0; i--) {
                for (int cat = 0; cat < 3; cat++) {
                    JSONObject item = (only < 0 ? cat == 0 || r.viewer() != 0 : cat == only) && mEvents.get(i).time < before
                            ? news(mEvents.get(i), r.viewer(), cat) : null;
                    if (item != null) items.add(item);
                }
            }
            return page(r, items.stream(), item -> item);
        });
        on("GET", ApiPaths.SEARCH, r -> {
            String q = r.s("q"), type = String.valueOf(r.s("type"));
            double[] b = bounds(r.s("bounds"));
            long me = r.viewer();
            switch (type) {
                case "notemap":
                    return page(r, (b == null ? mNotemaps.values().stream().filter(m -> !hidden(m.author, me))
                            : notemaps(me, n -> inside(b, n.lat, n.lng))).filter(m -> matches(q, m.name, m.description)),
                            m -> notemap(m, me));
                case "user":
                    return page(r, mUsers.values().stream().filter(u -> !hidden(u.id, me) && matches(q, u.username, u.name)),
                            u -> author(u.id, me));
                case "place":
                    return page(r, mPlaces.values().stream().filter(p -> inside(b, p.lat, p.lng) && matches(q, p.name, p.address, p.city)),
                            p -> place(p, me));
                default:
                    return page(r, pub(me).filter(n -> inside(b, n.lat, n.lng) && matches(q, n.title, n.message)).sorted(NEWEST),
                            n -> note(n, me));
            }
        });
        on("POST", ApiPaths.INVITES, r -> {
            String email = String.valueOf(r.s("email")).toLowerCase();
            if (check(null, null, email, null, true).contains("Email is invalid")) throw new Fail(400, "Email is invalid");
            if (!mUsers.get(r.user()).invited.add(email)) throw new Fail(422, "You have already invited " + email);
            return created(obj());
        });
        on("POST", ApiPaths.ADDRESS_BOOK, r -> {
            long me = r.user();
            Set<String> emails = new LinkedHashSet<>();
            JSONArray a = r.body.optJSONArray("emails");
            for (int i = 0; a != null && i < a.length(); i++) emails.add(a.optString(i).toLowerCase());
            List<JSONObject> friends = mUsers.values().stream()
                    .filter(u -> u.id != me && u.email != null && emails.contains(u.email.toLowerCase()) && !hidden(u.id, me))
                    .map(u -> put(author(u.id, me), "thirdPartyUid", u.email)).collect(Collectors.toList());
            return put(ok(new JSONArray(friends)), "meta", obj("http_status", 200, "count", friends.size()));
        });
        on("GET", ApiPaths.SOCIAL_ACCOUNTS, r -> page(r, r.self(Long.parseLong(r.arg(1))).social.entrySet().stream(),
                e -> obj("service", e.getKey(), "name", e.getValue()[1])));
        on("POST", ApiPaths.SOCIAL_ACCOUNT, r -> {
            User u = r.self(Long.parseLong(r.arg(1)));
            if (empty(str(r.body, "uid"))) throw new Fail(400, "Uid can't be blank");
            u.social.put(r.arg(2), new String[]{str(r.body, "uid"), str(r.body, "name")});
            return created(obj("service", r.arg(2), "friends", friends(u, r.arg(2))));
        });
        on("DELETE", ApiPaths.SOCIAL_ACCOUNT, r -> {
            String[] account = r.self(Long.parseLong(r.arg(1))).social.remove(r.arg(2));
            if (account == null) throw new Fail(404, "No " + r.arg(2) + " account connected");
            return ok(obj("service", r.arg(2), "name", account[1]));
        });
        on("GET", ApiPaths.SOCIAL_FRIENDS, r -> {
            User u = r.self(Long.parseLong(r.arg(1)));
            if (!u.social.containsKey(r.arg(2))) throw new Fail(404, "No " + r.arg(2) + " account connected");
            return ok(obj("service", r.arg(2), "friends", friends(u, r.arg(2))));
        });

        on("POST", ApiPaths.PLACES, r -> {
            r.user();
            JSONObject l = r.body.optJSONObject("location");
            if (empty(str(r.body, "name")) || l == null) throw new Fail(400, "Name and location are required");
            long id = addPlace(str(r.body, "name"), null, null, null, l.optDouble("latitude"), l.optDouble("longitude"));
            return created(place(mPlaces.get(id), r.me));
        });
        on("GET", ApiPaths.SUGGESTED_VENUES, r -> {
            double lat = r.d("latitude"), lng = r.d("longitude");
            return page(r, mPlaces.values().stream().filter(p -> km(lat, lng, p.lat, p.lng) <= NEAR_KM && matches(r.s("term"), p.name))
                    .sorted(Comparator.comparingDouble(p -> km(lat, lng, p.lat, p.lng))), p -> place(p, r.viewer()));
        });
        on("GET", ApiPaths.SUGGESTED_TAGS, r -> page(r, mTags.keySet().stream().filter(t -> matches(r.s("term"), mTags.get(t)))
                .sorted(Comparator.comparing(t -> !mTags.get(t).toLowerCase().startsWith(String.valueOf(r.s("term")).toLowerCase()))),
                t -> tag(t, r.viewer())));
        on("GET", ApiPaths.SUGGESTED_RECIPIENTS, r -> page(r, mUsers.values().stream()
                .filter(u -> u.id != r.viewer() && !hidden(u.id, r.viewer()) && matches(r.s("term"), u.username, u.name)),
                u -> author(u.id, r.viewer())));
        on("GET", ApiPaths.DESTINATIONS, r -> page(r, mDestinations.keySet().stream(), id -> {
            try {
                return destination(id, r.viewer());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }));
        on("GET", ApiPaths.DESTINATION_NOTES, r -> page(r, inDestination(r), n -> note(n, r.viewer())));
        on("GET", ApiPaths.DESTINATION_NOTEMAPS, r -> {
            Set<Long> ids = inDestination(r).map(n -> n.id).collect(Collectors.toSet());
            return page(r, notemaps(r.viewer(), n -> ids.contains(n.id)), m -> notemap(m, r.viewer()));
        });
        on("GET", ApiPaths.BLOG_FEATURES, r -> {
            List<JSONObject> features = new ArrayList<>(mBlog.values());
            Collections.reverse(features);
            return page(r, features.stream(), f -> f);
        });
        on("GET", ApiPaths.WEATHER, this::weather);
    }

    /** The thing, when the signed-in caller owns it (ownerId). */
    private static <T> T own(Req r, long ownerId, T thing) {
        if (r.user() != ownerId) throw new Fail(403, "Not allowed");
        return thing;
    }

    private Notemap visible(Req r) {
        Notemap m = notemap(r.id(1));
        if (hidden(m.author, r.viewer())) throw new Fail(404, "Notemap not found");
        return m;
    }
}
