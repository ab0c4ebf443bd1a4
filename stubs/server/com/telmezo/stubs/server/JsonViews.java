/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the JSON the API answers with, built from the store's state.
 */
package com.telmezo.stubs.server;

import com.telmezo.stubs.server.StandInStore.Episode;
import com.telmezo.stubs.server.StandInStore.Message;
import com.telmezo.stubs.server.StandInStore.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the wire formats of the contract. "viewer" is the requesting user (null when anonymous):
 * it decides "fan" and "like".
 */
final class JsonViews {

    private final String _base;
    private final StandInStore _store;

    JsonViews(String baseUrl, StandInStore store) {
        _base = baseUrl;
        _store = store;
    }

    /** {"key": value, ...}; null values are left out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    o.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject with(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    String imageUrl(String name, int width, int height) {
        return _base + "/images/" + name + ".png?w=" + width + "&h=" + height;
    }

    JSONObject image(String name) {
        return obj("small", imageUrl(name, 100, 100), "medium", imageUrl(name, 300, 300), "large", imageUrl(name, 600, 600));
    }

    JSONObject user(User u, User viewer, boolean withKey) {
        JSONObject o = obj(
                "user_id", u.id, "fullname", u.fullname, "username", u.username, "description", u.description,
                "created_at", u.createdAt, "site_url", _base + "/site/user/" + u.username, "image", image("user-" + u.id),
                "stats", obj("followers", u.fans.size()), "fan", viewer != null && u.fans.contains(viewer.id),
                "profile", obj("free", true), "occupation", 0,
                "twitter_username", u.twitterUsername, "website_url", u.websiteUrl);
        if (withKey) {
            with(o, "api_key", obj("key", u.key, "secret", u.secret));
        }
        return o;
    }

    JSONObject episode(Episode e, User viewer) {
        return obj(
                "episode_id", e.id, "user_id", _store.ownerId, "show_id", _store.showId, "title", e.title,
                "type", e.type, "length", e.length == null ? null : e.length * 1000, "published_at", e.publishedAt,
                "like", viewer != null && e.likes.contains(viewer.id), "download_enabled", e.downloadEnabled,
                "site_url", _base + "/site/episode/" + e.id, "description", e.description,
                "author", user(_store.users.get(_store.ownerId), viewer, false), "image", image("episode-" + e.id),
                "stats", obj("plays", e.plays, "likes", e.likes.size()));
    }

    JSONObject message(Message m) {
        User author = _store.users.get(m.authorId);
        return obj(
                "message_id", m.id, "local_id", m.localId == null ? JSONObject.NULL : m.localId,
                "episode_id", m.episodeId, "text", m.text, "created_at", m.createdAt,
                "author", obj("user_id", author.id, "fullname", author.fullname,
                        "site_url", _base + "/site/user/" + author.username, "image", image("user-" + author.id)),
                "author_owner", author.id == _store.ownerId);
    }

    JSONObject show(User viewer) {
        JSONObject s = _store.show;
        JSONObject o = obj(
                "show_id", _store.showId, "title", s.optString("title"), "description", s.optString("description"),
                "image", image(s.optString("image", "show")), "author", user(_store.users.get(_store.ownerId), viewer, false),
                "stats", obj("listenable_episodes", _store.episodes.size()));
        for (String key : new String[] {"email", "facebook_url", "skype_name", "sms_number", "telephone_number", "twitter_name", "website_url"}) {
            if (s.has(key)) {
                with(o, key, s.optString(key));
            }
        }
        return o;
    }

    JSONObject application() {
        JSONObject a = _store.application;
        return obj(
                "application_id", a.optInt("application_id"),
                "cover_url", imageUrl(a.optString("cover_image", "cover"), 1280, 720),
                "skin_selection_color", a.optString("skin_selection_color", null),
                "ga_tracking_id", a.optString("ga_tracking_id", null), "help_email", a.optString("help_email", null));
    }

    static JSONObject pager(JSONArray items, int page, int maxPerPage, int total) {
        int lastPage = Math.max(1, (total + maxPerPage - 1) / maxPerPage);
        return obj("data", items, "pager", obj("page", page, "max_per_page", maxPerPage, "total", total, "last_page", lastPage));
    }
}
