/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the state kept in memory (users with keys and passwords, likes,
 * fans, messages, bans, revoked keys, Twitter tokens, injected failures), loaded from the seed.
 */
package com.telmezo.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Callers hold the store's monitor while they read or change it. Episodes keep the seed's order,
 * newest first by published_at.
 */
final class StandInStore {

    static final class User {
        int id;
        String fullname, username, email, password, key, secret, createdAt, description, websiteUrl;
        String twitterUsername, facebookToken;
        long twitterId;
        final Set<Integer> fans = new HashSet<Integer>();
    }

    static final class Episode {
        int id, plays;
        Integer length;
        String title, type, publishedAt, description;
        boolean preroll, downloadEnabled;
        final Set<Integer> likes = new HashSet<Integer>();
    }

    static final class Message {
        int id, episodeId, authorId;
        String text, localId, createdAt;
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, Episode> episodes = new LinkedHashMap<Integer, Episode>();
    final List<Message> messages = new ArrayList<Message>();
    final Map<Integer, Set<Integer>> bans = new HashMap<Integer, Set<Integer>>();
    final Set<String> revokedKeys = new HashSet<String>();
    /** Twitter: screen name (lower case) -> account id; request token -> callback; access token -> screen name. */
    final Map<String, Long> twitterAccounts = new LinkedHashMap<String, Long>();
    final Map<String, String> requestTokens = new HashMap<String, String>();
    final Map<String, String> accessTokens = new HashMap<String, String>();
    /** Injected failures: path prefix -> {status, remaining count}. */
    final Map<String, int[]> failures = new LinkedHashMap<String, int[]>();
    /** Injected delays: path prefix -> {milliseconds, remaining count}. */
    final Map<String, int[]> delays = new LinkedHashMap<String, int[]>();
    JSONObject show, application;
    int showId, ownerId, applicationId, nextUserId, nextMessageId;

    /** Forgets everything and loads /standin-seed.json again. */
    void reset() {
        users.clear(); episodes.clear(); messages.clear(); bans.clear(); revokedKeys.clear();
        twitterAccounts.clear(); requestTokens.clear(); accessTokens.clear(); failures.clear(); delays.clear();
        JSONObject seed = _readSeed();
        application = seed.optJSONObject("application");
        applicationId = application.optInt("application_id");
        show = seed.optJSONObject("show");
        showId = show.optInt("show_id");
        ownerId = show.optInt("owner_id");

        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            User u = new User();
            u.id = o.optInt("user_id");
            u.fullname = o.optString("fullname");
            u.username = o.optString("username");
            u.email = o.optString("email", null);
            u.password = o.optString("password", null);
            u.key = o.optString("key");
            u.secret = o.optString("secret");
            u.createdAt = o.optString("created_at", null);
            u.description = o.optString("description", null);
            u.websiteUrl = o.optString("website_url", null);
            u.twitterUsername = o.optString("twitter_username", null);
            u.twitterId = o.optLong("twitter_id", 0);
            u.facebookToken = o.optString("facebook_token", null);
            _addAll(u.fans, o.optJSONArray("fans"));
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        list = seed.optJSONArray("twitter_accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            twitterAccounts.put(o.optString("screen_name").toLowerCase(), o.optLong("twitter_id"));
        }
        list = seed.optJSONArray("episodes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Episode e = new Episode();
            e.id = o.optInt("episode_id");
            e.title = o.optString("title");
            e.type = o.optString("type", "RECORDED");
            e.length = o.has("length") ? Integer.valueOf(o.optInt("length")) : null;
            e.publishedAt = o.optString("published_at", null);
            e.description = o.optString("description", null);
            e.preroll = o.optBoolean("preroll");
            e.downloadEnabled = o.optBoolean("download_enabled", true);
            e.plays = o.optInt("plays");
            _addAll(e.likes, o.optJSONArray("likes"));
            episodes.put(e.id, e);
        }
        list = seed.optJSONArray("bans");
        for (int i = 0; i < list.length(); i++) {
            bannedOn(list.optJSONObject(i).optInt("episode_id")).add(list.optJSONObject(i).optInt("user_id"));
        }
        list = seed.optJSONArray("messages");
        nextMessageId = 1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Message m = new Message();
            m.id = o.optInt("message_id");
            m.episodeId = o.optInt("episode_id");
            m.authorId = o.optInt("user_id");
            m.text = o.optString("text");
            m.createdAt = o.optString("created_at");
            messages.add(m);
            nextMessageId = Math.max(nextMessageId, m.id + 1);
        }
    }

    Set<Integer> bannedOn(int episodeId) {
        Set<Integer> banned = bans.get(episodeId);
        if (banned == null) {
            banned = new HashSet<Integer>();
            bans.put(episodeId, banned);
        }
        return banned;
    }

    /** A new user with a fresh key; the caller checks uniqueness. */
    User addUser(String fullname, String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.fullname = fullname;
        u.email = email;
        u.password = password;
        u.username = "user" + u.id;
        u.createdAt = now();
        newKey(u);
        users.put(u.id, u);
        return u;
    }

    /** Gives the user a new key pair (the old key, if any, is revoked). */
    void newKey(User u) {
        if (u.key != null) {
            revokedKeys.add(u.key);
        }
        String random = UUID.randomUUID().toString().replace("-", "");
        u.key = "k-" + random.substring(0, 16);
        u.secret = "s-" + random.substring(16);
    }

    Message addMessage(int episodeId, int authorId, String text, String localId) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.episodeId = episodeId;
        m.authorId = authorId;
        m.text = text;
        m.localId = localId;
        m.createdAt = now();
        messages.add(m);
        return m;
    }

    Message findMessage(int episodeId, int messageId) {
        for (Message m : messages) {
            if (m.id == messageId && m.episodeId == episodeId) {
                return m;
            }
        }
        return null;
    }

    /**
     * X-Telmezo-Auth: Base64(key + ":" + unixSeconds + ":" + hex(SHA-1(secret + ":" + unixSeconds))).
     * Null when the key is unknown or revoked or the hash does not match.
     */
    User userByAuthDigest(String digest) {
        String[] parts = _decode(digest).split(":", 3);
        if (parts.length != 3 || revokedKeys.contains(parts[0])) {
            return null;
        }
        for (User u : users.values()) {
            if (u.key.equals(parts[0])) {
                return sha1Hex(u.secret + ":" + parts[1]).equalsIgnoreCase(parts[2]) ? u : null;
            }
        }
        return null;
    }

    /** X-Telmezo-Account: Base64(email + ":" + password). Null when they do not match a user. */
    User userByAccountDigest(String digest) {
        String decoded = _decode(digest);
        int colon = decoded.indexOf(':');
        User u = colon < 0 ? null : userByEmail(decoded.substring(0, colon));
        return u != null && u.password != null && u.password.equals(decoded.substring(colon + 1)) ? u : null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The status to fail with when an injected failure matches the path (counting it down), else 0. */
    int takeFailure(String path) {
        return _take(failures, path);
    }

    /** The milliseconds to wait before answering when an injected delay matches the path, else 0. */
    int takeDelay(String path) {
        return _take(delays, path);
    }

    private static int _take(Map<String, int[]> rules, String path) {
        for (Iterator<Map.Entry<String, int[]>> it = rules.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, int[]> rule = it.next();
            if (path.startsWith(rule.getKey())) {
                if (--rule.getValue()[1] <= 0) {
                    it.remove();
                }
                return rule.getValue()[0];
            }
        }
        return 0;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String sha1Hex(String input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String _decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void _addAll(Set<Integer> target, JSONArray ids) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            target.add(ids.optInt(i));
        }
    }

    private static JSONObject _readSeed() {
        InputStream in = StandInStore.class.getResourceAsStream("/standin-seed.json");
        if (in == null) {
            throw new IllegalStateException("standin-seed.json is not on the class path");
        }
        try {
            return new JSONObject(new String(StandInRequest.readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read standin-seed.json", e);
        }
    }
}
