/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the Twitter OAuth 1.0a endpoints as twitter4j calls them.
 */
package com.telmezo.stubs.server;

import com.telmezo.stubs.server.StandInRequest.Failure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /oauth/request_token (oauth_callback) -> oauth_token, oauth_token_secret, oauth_callback_confirmed;
 * GET /oauth/authenticate and /oauth/authorize (oauth_token) -> a page linking to the callback with
 * oauth_verifier; POST /oauth/access_token (oauth_token of the request, oauth_verifier) -> oauth_token,
 * oauth_token_secret, user_id, screen_name. The verifier names the account ("v-" + screen name), so
 * the same verifier always gives the same account and the same access token. Signatures are not
 * checked; the OAuth Authorization header is required.
 */
final class TwitterOAuth {

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private final StandInStore _store;

    TwitterOAuth(StandInStore store) {
        _store = store;
    }

    boolean handle(StandInRequest req) throws IOException {
        if (req.path.equals("/oauth/request_token")) {
            req.requireMethod("POST");
            Map<String, String> oauth = _oauthHeader(req);
            String callback = req.param("oauth_callback") != null ? req.param("oauth_callback") : oauth.get("oauth_callback");
            String token = "rt-" + UUID.randomUUID().toString().replace("-", "");
            _store.requestTokens.put(token, callback == null ? "oob" : callback);
            _form(req, "oauth_token=" + token + "&oauth_token_secret=rs-" + StandInStore.sha1Hex(token).substring(0, 32)
                    + "&oauth_callback_confirmed=true");
        } else if (req.path.equals("/oauth/authenticate") || req.path.equals("/oauth/authorize")) {
            req.requireMethod("GET");
            _page(req, req.param("oauth_token"));
        } else if (req.path.equals("/oauth/access_token")) {
            req.requireMethod("POST");
            Map<String, String> oauth = _oauthHeader(req);
            String verifier = req.param("oauth_verifier") != null ? req.param("oauth_verifier") : oauth.get("oauth_verifier");
            if (oauth.get("oauth_token") == null || _store.requestTokens.remove(oauth.get("oauth_token")) == null) {
                throw new Failure(401, "Invalid or expired request token");
            }
            // The account comes from the verifier's own text and is not tied to the request token,
            // unlike Twitter, where the verifier is a value Twitter issued for that token after
            // the user signed in.
            String screenName = verifier == null ? "" : verifier.replaceFirst("^v-", "").replaceAll("[^A-Za-z0-9_]", "");
            if (screenName.length() == 0) {
                throw new Failure(401, "Missing or invalid oauth_verifier");
            }
            screenName = screenName.substring(0, Math.min(15, screenName.length()));
            long id = accountId(_store, screenName);
            String token = accessToken(id);
            _store.accessTokens.put(token, screenName);
            _form(req, "oauth_token=" + token + "&oauth_token_secret=" + accessSecret(screenName)
                    + "&user_id=" + id + "&screen_name=" + screenName);
        } else {
            return false;
        }
        return true;
    }

    /** The account id of a screen name: the seed's, else one derived from the name. */
    static long accountId(StandInStore store, String screenName) {
        Long seeded = store.twitterAccounts.get(screenName.toLowerCase());
        // A screen name missing from the seed still gets an id, computed from its hash, unlike
        // Twitter, which signs in only existing accounts under the ids it assigned.
        return seeded != null ? seeded : 800000000L + Math.abs((long) screenName.toLowerCase().hashCode() % 100000000L);
    }

    static String accessToken(long accountId) {
        return accountId + "-" + StandInStore.sha1Hex("token:" + accountId).substring(0, 24);
    }

    static String accessSecret(String screenName) {
        return StandInStore.sha1Hex("secret:" + screenName.toLowerCase());
    }

    private void _page(StandInRequest req, String requestToken) throws IOException {
        String callback = requestToken == null ? null : _store.requestTokens.get(requestToken);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Sign in with Twitter</title></head><body><h1>Authorize the app to use your account?</h1>");
        if (callback == null) {
            html.append("<p>This page is no longer valid: the request token is unknown or already used.</p>");
        } else {
            // Every seeded account is offered with no password asked, unlike Twitter's page, which
            // authorizes only the account signed in to Twitter.
            for (String name : _store.twitterAccounts.keySet()) {
                String verifier = "v-" + name;
                String target = "oob".equals(callback) ? null
                        : callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + _enc(requestToken) + "&oauth_verifier=" + _enc(verifier);
                html.append("<p>").append(target == null ? "PIN for @" + name + ": " + verifier
                        : "<a href=\"" + target.replace("&", "&amp;") + "\">Sign in as @" + name + "</a>").append("</p>");
            }
        }
        req.send(callback == null ? 401 : 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> _oauthHeader(StandInRequest req) throws UnsupportedEncodingException {
        String header = req.header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            throw new Failure(401, "Missing OAuth Authorization header");
        }
        Map<String, String> params = new HashMap<String, String>();
        Matcher m = HEADER_PARAM.matcher(header);
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return params;
    }

    private static void _form(StandInRequest req, String body) throws IOException {
        req.send(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String _enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
