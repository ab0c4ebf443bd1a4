/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the API routes ApiManager calls, answered from the store.
 */
package com.telmezo.stubs.server;

import com.telmezo.stubs.server.StandInRequest.Failure;
import com.telmezo.stubs.server.StandInStore.Episode;
import com.telmezo.stubs.server.StandInStore.Message;
import com.telmezo.stubs.server.StandInStore.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Auth: X-Telmezo-Auth (header, or the query parameter of the same name on streaming) beats
 * X-Telmezo-Account unless empty. Credentials that are sent and do not check out answer 401 on
 * /whoami, GET /episode/{id} and every route that needs a user; public reads (application data,
 * show episodes, messages list, streaming, preroll, waveform) treat them as anonymous.
 */
final class ApiRoutes {

    private static final Pattern EPISODE = Pattern.compile("/episode/(\\d+)");
    private static final Pattern LISTEN = Pattern.compile("/listen/episode/(\\d+)/shoutcast");
    private static final Pattern PREROLL = Pattern.compile("/episode/(\\d+)/preroll/download");
    private static final Pattern SHOW_EPISODES = Pattern.compile("/show/(\\d+)/episodes(/all)?");
    private static final Pattern LIKE = Pattern.compile("/episode/(\\d+)/like");
    private static final Pattern FANS = Pattern.compile("/user/(\\d+)/fans(?:/(\\d+))?");
    private static final Pattern WAVEFORM = Pattern.compile("/episode/(\\d+)/waveform|/episode_(\\d+)\\.gz\\.json");
    private static final Pattern MESSAGES = Pattern.compile("/episode/(\\d+)/messages");
    private static final Pattern MESSAGE = Pattern.compile("/episode/(\\d+)/message/(\\d+)");
    private static final Pattern APP_DATA = Pattern.compile("/store/application/(\\d+)/data");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    private final String _base;
    private final StandInStore _store;
    private final JsonViews _views;
    private final RealtimeServer _realtime;

    ApiRoutes(String baseUrl, StandInStore store, JsonViews views, RealtimeServer realtime) {
        _base = baseUrl;
        _store = store;
        _views = views;
        _realtime = realtime;
    }

    /** Answers the request when the path is an API route and returns true; false otherwise. */
    boolean handle(StandInRequest req) throws IOException {
        String path = req.path;
        Matcher m;
        if (path.equals("/whoami")) {
            _accept(req, "GET");
            req.json(200, JsonViews.obj("user", _views.user(_requireUser(req), null, true)));
        } else if (path.equals("/users")) {
            _accept(req, "POST");
            _signup(req);
        } else if (path.equals("/facebook/connect") || path.equals("/facebook/signup")) {
            _accept(req, path.endsWith("connect") ? "PUT" : "POST");
            _social(req, path.endsWith("connect"), req.required("access_token"), null, 0L);
        } else if (path.equals("/twitter/connect") || path.equals("/twitter/signup")) {
            _accept(req, path.endsWith("connect") ? "PUT" : "POST");
            _twitter(req, path.endsWith("connect"));
        } else if ((m = EPISODE.matcher(path)).matches()) {
            _accept(req, "GET");
            req.json(200, JsonViews.obj("episode", _views.episode(episode(m.group(1)), _user(req))));
        } else if ((m = LISTEN.matcher(path)).matches()) {
            _accept(req, "GET");
            Episode e = episode(m.group(1));
            e.plays++;
            req.redirect(_base + "/media/episode/" + e.id + ".mp3?offset=" + Math.max(0, req.intParam("offset", 0)));
        } else if ((m = PREROLL.matcher(path)).matches()) {
            _accept(req, "GET");
            Episode e = episode(m.group(1));
            if (!e.preroll) {
                throw new Failure(404, "This episode has no preroll");
            }
            req.redirect(_base + "/media/preroll/" + e.id + ".mp3");
        } else if ((m = SHOW_EPISODES.matcher(path)).matches()) {
            _accept(req, "GET");
            _showEpisodes(req, Integer.parseInt(m.group(1)), m.group(2) != null);
        } else if ((m = LIKE.matcher(path)).matches()) {
            _accept(req, "PUT", "DELETE");
            User viewer = _requireUser(req);
            Episode e = episode(m.group(1));
            if (req.method.equals("PUT")) {
                e.likes.add(viewer.id);
            } else {
                e.likes.remove(viewer.id);
            }
            req.json(200, new JSONObject());
        } else if ((m = FANS.matcher(path)).matches()) {
            _fans(req, Integer.parseInt(m.group(1)), m.group(2));
        } else if ((m = WAVEFORM.matcher(path)).matches()) {
            _accept(req, "GET");
            req.json(200, JsonViews.obj("points", _waveform(episode(m.group(1) != null ? m.group(1) : m.group(2)))));
        } else if ((m = MESSAGES.matcher(path)).matches()) {
            _accept(req, "GET", "POST");
            if (req.method.equals("GET")) {
                _listMessages(req, episode(m.group(1)));
            } else {
                _publishMessage(req, episode(m.group(1)));
            }
        } else if ((m = MESSAGE.matcher(path)).matches()) {
            _accept(req, "DELETE");
            _deleteMessage(req, episode(m.group(1)), Integer.parseInt(m.group(2)));
        } else if ((m = APP_DATA.matcher(path)).matches()) {
            _accept(req, "GET");
            User viewer = _viewer(req);
            if (Integer.parseInt(m.group(1)) != _store.applicationId) {
                throw new Failure(404, "Application not found");
            }
            req.json(200, JsonViews.obj("data", JsonViews.obj("show", _views.show(viewer), "application", _views.application())));
        } else {
            return false;
        }
        return true;
    }

    /** Deletes the message (kept for the control route as well) and tells the episode's channel. */
    void deleteMessage(Message message) {
        _store.messages.remove(message);
        _realtime.broadcast(message.episodeId, "message_deleted", JsonViews.obj("message_id", message.id));
    }

    /** Stores the message and sends it on the episode's channel. */
    Message publishMessage(Episode episode, User author, String text, String localId) {
        Message message = _store.addMessage(episode.id, author.id, text, localId);
        _realtime.broadcast(episode.id, "message_new", _views.message(message));
        return message;
    }

    private void _signup(StandInRequest req) throws IOException {
        String fullname = req.param("fullname") == null ? "" : req.param("fullname").trim();
        String email = req.param("email") == null ? "" : req.param("email").trim();
        String password = req.param("password") == null ? "" : req.param("password");
        if (fullname.length() < 4 || fullname.length() > 30) {
            throw new Failure(400, "Your full name must be between 4 and 30 characters");
        }
        if (!EMAIL.matcher(email).matches()) {
            throw new Failure(400, "Please enter a valid email address");
        }
        if (password.length() < 6) {
            throw new Failure(400, "Your password must be at least 6 characters");
        }
        if (_store.userByEmail(email) != null) {
            throw new Failure(409, "This email address is already registered");
        }
        User u = _store.addUser(fullname, email, password);
        req.json(200, JsonViews.obj("user", _views.user(u, null, true)));
    }

    /** Connect (PUT): the linked user or 404. Sign-up (POST): a new user linked to the account, 409 if one exists. */
    private void _social(StandInRequest req, boolean connect, String facebookToken, String twitterName, long twitterId) throws IOException {
        User linked = null;
        for (User u : _store.users.values()) {
            if ((facebookToken != null && facebookToken.equals(u.facebookToken)) || (twitterId != 0 && twitterId == u.twitterId)) {
                linked = u;
            }
        }
        if (connect && linked == null) {
            throw new Failure(404, "No user is connected to this account");
        }
        if (!connect && linked != null) {
            throw new Failure(409, "This account is already connected to a user");
        }
        if (!connect) {
            linked = _store.addUser(twitterName != null ? twitterName : "Facebook user " + Math.abs(facebookToken.hashCode() % 10000), null, null);
            linked.facebookToken = facebookToken;
            linked.twitterId = twitterId;
            linked.twitterUsername = twitterName;
        }
        req.json(200, JsonViews.obj("user", _views.user(linked, null, true)));
    }

    private void _twitter(StandInRequest req, boolean connect) throws IOException {
        String token = req.required("token");
        String secret = req.required("token_secret");
        String screenName = _store.accessTokens.get(token);
        if (screenName == null) {
            // A token this stand-in never issued: no user can be connected to it, and none signs up with it.
            throw new Failure(connect ? 404 : 401, "Unknown Twitter token");
        }
        if (!secret.equals(TwitterOAuth.accessSecret(screenName))) {
            throw new Failure(401, "Invalid Twitter token secret");
        }
        _social(req, connect, null, screenName, TwitterOAuth.accountId(_store, screenName));
    }

    private void _showEpisodes(StandInRequest req, int showId, boolean editable) throws IOException {
        User viewer = editable ? _user(req) : _viewer(req);
        if (showId != _store.showId) {
            throw new Failure(404, "Show not found");
        }
        if (editable && (viewer == null || viewer.id != _store.ownerId)) {
            throw new Failure(viewer == null ? 401 : 403, "Only the show's owner can list its editable episodes");
        }
        int page = Math.max(1, req.intParam("page", 1));
        int max = Math.min(100, Math.max(1, req.intParam("max_per_page", 25)));
        List<Episode> all = new ArrayList<Episode>(_store.episodes.values());
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * max; i < Math.min(all.size(), page * max); i++) {
            items.put(_views.episode(all.get(i), viewer));
        }
        req.json(200, JsonViews.pager(items, page, max, all.size()));
    }

    private void _fans(StandInRequest req, int userId, String fanId) throws IOException {
        _accept(req, fanId == null ? "POST" : "DELETE");
        User viewer = _requireUser(req);
        User followed = _store.users.get(userId);
        if (followed == null) {
            throw new Failure(404, "User not found");
        }
        if (fanId == null) {
            if (followed.id == viewer.id) {
                throw new Failure(400, "You cannot follow yourself");
            }
            followed.fans.add(viewer.id);
        } else {
            if (Integer.parseInt(fanId) != viewer.id) {
                throw new Failure(403, "You can only remove yourself from the fans");
            }
            followed.fans.remove(viewer.id);
        }
        req.json(200, new JSONObject());
    }

    private void _listMessages(StandInRequest req, Episode episode) throws IOException {
        int limit = Math.min(100, Math.max(1, req.intParam("limit", 20)));
        int lastId = req.intParam("last_id", Integer.MAX_VALUE);
        JSONArray items = new JSONArray();
        for (int i = _store.messages.size() - 1; i >= 0 && items.length() < limit; i--) {
            Message m = _store.messages.get(i);
            if (m.episodeId == episode.id && m.id < lastId && !_store.bannedOn(episode.id).contains(m.authorId)) {
                items.put(_views.message(m));
            }
        }
        req.json(200, JsonViews.obj("messages", items));
    }

    private void _publishMessage(StandInRequest req, Episode episode) throws IOException {
        User viewer = _requireUser(req);
        String text = req.param("text") == null ? "" : req.param("text").trim();
        if (_store.bannedOn(episode.id).contains(viewer.id)) {
            throw new Failure(403, "You are banned from this chat");
        }
        if (text.length() == 0) {
            throw new Failure(400, "The message is empty");
        }
        String localId = req.param("local_id");
        Message message = publishMessage(episode, viewer, text, localId == null || localId.length() == 0 ? null : localId);
        req.json(200, JsonViews.obj("message", _views.message(message)));
    }

    private void _deleteMessage(StandInRequest req, Episode episode, int messageId) throws IOException {
        User viewer = _requireUser(req);
        Message message = _store.findMessage(episode.id, messageId);
        if (message == null) {
            throw new Failure(404, "Message not found");
        }
        if (message.authorId != viewer.id && viewer.id != _store.ownerId) {
            throw new Failure(403, "You cannot delete this message");
        }
        deleteMessage(message);
        req.json(200, new JSONObject());
    }

    /** 870 points (the size WaveformRemoteProvider holds) between 0.05 and 1, the same for an episode on every call. */
    private static JSONArray _waveform(Episode episode) {
        Random random = new Random(episode.id);
        JSONArray points = new JSONArray();
        double level = 0.5;
        for (int i = 0; i < 870; i++) {
            level = Math.min(1, Math.max(0.05, level + (random.nextDouble() - 0.5) * 0.3));
            points.put(Double.valueOf(Math.round(level * 1000) / 1000.0));
        }
        return points;
    }

    Episode episode(String id) {
        Episode e = _store.episodes.get(Integer.parseInt(id));
        if (e == null) {
            throw new Failure(404, "Episode not found");
        }
        return e;
    }

    /** Every API call carries X-Telmezo-App (ApiClient always sends it); 400 without it, 405 on another verb. */
    private static void _accept(StandInRequest req, String... methods) {
        if (req.header("X-Telmezo-App") == null) {
            throw new Failure(400, "Missing X-Telmezo-App header");
        }
        req.requireMethod(methods);
    }

    /** The requesting user, null when no credentials are sent; 401 when sent credentials fail. */
    private User _user(StandInRequest req) {
        String auth = req.header("X-Telmezo-Auth");
        if (auth == null && req.param("X-Telmezo-Auth") != null && req.param("X-Telmezo-Auth").length() > 0) {
            auth = req.param("X-Telmezo-Auth");
        }
        if (auth != null) {
            User u = _store.userByAuthDigest(auth);
            if (u == null) {
                throw new Failure(401, "Invalid or revoked API key");
            }
            return u;
        }
        String account = req.header("X-Telmezo-Account");
        if (account != null) {
            User u = _store.userByAccountDigest(account);
            if (u == null) {
                throw new Failure(401, "Wrong email or password");
            }
            return u;
        }
        return null;
    }

    /** Like _user, but credentials that fail count as anonymous (public reads). */
    private User _viewer(StandInRequest req) {
        try {
            return _user(req);
        } catch (Failure f) {
            return null;
        }
    }

    private User _requireUser(StandInRequest req) {
        User u = _user(req);
        if (u == null) {
            throw new Failure(401, "Authentication required");
        }
        return u;
    }
}
