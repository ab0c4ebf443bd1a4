/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: one HTTP exchange (query and form parameters, headers, answers).
 */
package com.telmezo.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters come from the query (GET, DELETE) and from a form body (POST, PUT); a body value wins
 * over a query value of the same name. Every answer carries Cache-Control: no-cache.
 */
final class StandInRequest {

    final HttpExchange http;
    final String method;
    final String path;
    private final Map<String, String> _params = new LinkedHashMap<String, String>();

    StandInRequest(HttpExchange exchange) throws IOException {
        http = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getPath();
        _parse(exchange.getRequestURI().getRawQuery(), false);

        String type = header("Content-Type");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (body.length() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            _parse(body, true);
        }
    }

    /** The parameter's value, null when absent. */
    String param(String name) {
        return _params.get(name);
    }

    /** The trimmed value; 400 when absent or blank. */
    String required(String name) {
        String value = param(name);
        if (value == null || value.trim().length() == 0) {
            throw new Failure(400, "Missing parameter " + name);
        }
        return value.trim();
    }

    int intParam(String name, int defaultValue) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The header's value, null when absent or empty. */
    String header(String name) {
        String value = http.getRequestHeaders().getFirst(name);
        return value == null || value.length() == 0 ? null : value;
    }

    void requireMethod(String... allowed) {
        for (String m : allowed) {
            if (m.equals(method)) {
                return;
            }
        }
        throw new Failure(405, "Method " + method + " not allowed on " + path);
    }

    void json(int status, JSONObject body) throws IOException {
        send(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String message) throws IOException {
        json(status, JsonViews.obj("error", JsonViews.obj("code", status, "message", message)));
    }

    void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        send(302, null, new byte[0]);
    }

    void send(int status, String contentType, byte[] body) throws IOException {
        http.getResponseHeaders().set("Cache-Control", "no-cache");
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body.length == 0 || "HEAD".equals(method);
        http.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = http.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private void _parse(String encoded, boolean override) throws UnsupportedEncodingException {
        if (encoded == null || encoded.length() == 0) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (override || !_params.containsKey(name)) {
                _params.put(name, value);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Thrown by a route to answer with an error body {"error": {"code", "message"}}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
