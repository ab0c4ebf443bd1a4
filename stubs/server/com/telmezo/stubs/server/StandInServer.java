/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: starts the HTTP and WebSocket servers on free loopback ports and
 * points the app (telmezo.config_* properties) and twitter4j (twitter4j.oauth.*URL) at them.
 */
package com.telmezo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.telmezo.stubs.server.StandInRequest.Failure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One HTTP server serves the API, the Twitter OAuth endpoints, the media and images, and the
 * control routes (/_standin/...); the realtime channel has its own WebSocket port. All threads are
 * daemons, so the stand-in never keeps a JVM alive. State lives in memory and comes back to the
 * seed (/standin-seed.json) on POST /_standin/reset.
 */
public final class StandInServer {

    private static StandInServer _shared;

    private final StandInStore _store = new StandInStore();
    private final MediaFiles _media = new MediaFiles();
    private final TwitterOAuth _twitter = new TwitterOAuth(_store);
    private RealtimeServer _realtime;
    private HttpServer _http;
    private ApiRoutes _api;
    private ControlRoutes _control;
    private String _baseUrl;

    private StandInServer() {
    }

    /**
     * Starts the stand-in once per class loader and returns it. Sets telmezo.config_api_host,
     * _www_host, _search_host, _waveform_host, _tube_host and telmezo.standin.url to
     * http://127.0.0.1:HTTP_PORT, telmezo.config_realtime_host to ws://127.0.0.1:WS_PORT, and
     * twitter4j.oauth.requestTokenURL, authorizationURL, authenticationURL, accessTokenURL.
     */
    public static synchronized StandInServer startShared() {
        if (_shared == null) {
            try {
                StandInServer server = new StandInServer();
                server._start();
                _shared = server;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start the Telmezo stand-in: " + e.getMessage(), e);
            }
            String base = _shared._baseUrl;
            for (String host : new String[] {"api", "www", "search", "waveform", "tube"}) {
                System.setProperty("telmezo.config_" + host + "_host", base);
            }
            System.setProperty("telmezo.config_realtime_host", _shared.getRealtimeUrl());
            System.setProperty("telmezo.standin.url", base);
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        }
        return _shared;
    }

    /** http://127.0.0.1:HTTP_PORT */
    public String getBaseUrl() {
        return _baseUrl;
    }

    /** ws://127.0.0.1:WS_PORT */
    public String getRealtimeUrl() {
        return "ws://127.0.0.1:" + _realtime.getPort();
    }

    /** Runs the stand-in alone (e.g. to point a device at it) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = startShared();
        System.out.println("Telmezo stand-in: " + server.getBaseUrl() + " realtime: " + server.getRealtimeUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void _start() throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        _store.reset();
        _realtime = RealtimeServer.startDaemon();
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        _baseUrl = "http://127.0.0.1:" + _http.getAddress().getPort();
        JsonViews views = new JsonViews(_baseUrl, _store);
        _api = new ApiRoutes(_baseUrl, _store, views, _realtime);
        _control = new ControlRoutes(_store, views, _api, _realtime);
        _http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                _handle(exchange);
            }
        });
        _http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "standin-http");
                thread.setDaemon(true);
                return thread;
            }
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                _http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void _handle(HttpExchange exchange) throws IOException {
        StandInRequest req = null;
        try {
            req = new StandInRequest(exchange);
            try {
                if (req.path.startsWith("/_standin/")) {
                    synchronized (_store) {
                        _control.handle(req);
                    }
                    return;
                }
                int failure;
                int delay;
                synchronized (_store) {
                    failure = _store.takeFailure(req.path);
                    delay = _store.takeDelay(req.path);
                }
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                if (failure != 0) {
                    req.error(failure, "Failure injected by the stand-in");
                } else if (!_media.handle(req)) {
                    boolean handled;
                    synchronized (_store) {
                        handled = _twitter.handle(req) || _api.handle(req);
                    }
                    if (!handled) {
                        req.error(404, "No route for " + req.method + " " + req.path);
                    }
                }
            } catch (Failure f) {
                req.error(f.status, f.getMessage());
            } catch (NumberFormatException e) {
                req.error(400, "Invalid number: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (req != null) {
                try {
                    req.error(500, "Stand-in error: " + e);
                } catch (Exception ignored) {
                    // The answer had already started.
                }
            }
        } finally {
            exchange.close();
        }
    }
}
