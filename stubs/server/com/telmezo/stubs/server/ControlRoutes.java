/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the control routes tests call (POST /_standin/...).
 */
package com.telmezo.stubs.server;

import com.telmezo.stubs.server.StandInRequest.Failure;
import com.telmezo.stubs.server.StandInStore.Episode;
import com.telmezo.stubs.server.StandInStore.Message;
import com.telmezo.stubs.server.StandInStore.User;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Parameters in the query or a form body. reset; ban and unban (episode_id, user_id; sent on the
 * episode's channel as user_banned / user_unbanned); revoke (user_id: the user's key stops working,
 * a new one is given at the next sign-in); fail (path_prefix, status, count); slow (path_prefix,
 * delay_ms, count: the next matching requests are answered that much later); show (episodes: keep the
 * N newest; title, description or a contact key: set it, or drop it when empty); publish (episode_id,
 * user_id, text: a message by that user, sent on the channel); delete (episode_id, message_id).
 */
final class ControlRoutes {

    private final StandInStore _store;
    private final JsonViews _views;
    private final ApiRoutes _api;
    private final RealtimeServer _realtime;

    ControlRoutes(StandInStore store, JsonViews views, ApiRoutes api, RealtimeServer realtime) {
        _store = store;
        _views = views;
        _api = api;
        _realtime = realtime;
    }

    void handle(StandInRequest req) throws IOException {
        req.requireMethod("POST");
        String action = req.path.substring("/_standin/".length());
        JSONObject answer = JsonViews.obj("ok", true);
        if (action.equals("reset")) {
            _store.reset();
        } else if (action.equals("ban") || action.equals("unban")) {
            Episode episode = _api.episode(req.required("episode_id"));
            User user = _user(req);
            boolean changed = action.equals("ban") ? _store.bannedOn(episode.id).add(user.id) : _store.bannedOn(episode.id).remove(user.id);
            if (changed) {
                _realtime.broadcast(episode.id, action.equals("ban") ? "user_banned" : "user_unbanned",
                        JsonViews.obj("user", _views.user(user, null, false)));
            }
        } else if (action.equals("revoke")) {
            _store.newKey(_user(req));
        } else if (action.equals("fail")) {
            _store.failures.put(req.required("path_prefix"),
                    new int[] {req.intParam("status", 500), Math.max(1, req.intParam("count", 1))});
        } else if (action.equals("slow")) {
            _store.delays.put(req.required("path_prefix"),
                    new int[] {req.intParam("delay_ms", 1000), Math.max(1, req.intParam("count", 1))});
        } else if (action.equals("show")) {
            for (String key : new String[] {"title", "description", "email", "facebook_url", "skype_name", "sms_number", "telephone_number", "twitter_name", "website_url"}) {
                if (req.param(key) != null) {
                    _store.show.remove(key);
                    if (req.param(key).length() > 0) {
                        JsonViews.with(_store.show, key, req.param(key));
                    }
                }
            }
            int keep = req.intParam("episodes", _store.episodes.size());
            Iterator<Integer> ids = _store.episodes.keySet().iterator();
            for (int i = 0; ids.hasNext(); i++) {
                ids.next();
                if (i >= keep) {
                    ids.remove();
                }
            }
        } else if (action.equals("publish")) {
            Episode episode = _api.episode(req.required("episode_id"));
            Message message = _api.publishMessage(episode, _user(req), req.required("text"), null);
            answer = JsonViews.obj("message", _views.message(message));
        } else if (action.equals("delete")) {
            Message message = _store.findMessage(Integer.parseInt(req.required("episode_id")), req.intParam("message_id", -1));
            if (message == null) {
                throw new Failure(404, "Message not found");
            }
            _api.deleteMessage(message);
        } else {
            throw new Failure(404, "Unknown control route " + req.path);
        }
        req.json(200, answer);
    }

    private User _user(StandInRequest req) {
        User user = _store.users.get(Integer.parseInt(req.required("user_id")));
        if (user == null) {
            throw new Failure(404, "User not found");
        }
        return user;
    }
}
