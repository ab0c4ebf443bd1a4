/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the realtime channel, the Pusher protocol over a WebSocket.
 */
package com.telmezo.stubs.server;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Clients connect to ws://127.0.0.1:PORT/app/KEY?...; the server answers pusher:connection_established,
 * pusher:subscribe with pusher_internal:subscription_succeeded, pusher:ping with pusher:pong, and
 * sends channel events as {"event", "channel", "data": "<JSON string>"} to the channel's subscribers.
 */
final class RealtimeServer extends WebSocketServer {

    private final Map<WebSocket, Set<String>> _subscriptions = new ConcurrentHashMap<WebSocket, Set<String>>();
    private final AtomicInteger _connections = new AtomicInteger();

    private RealtimeServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /**
     * Built and run on a daemon thread, so its worker threads (made in the constructor) are
     * daemons as well. Returns once the port is bound.
     */
    static RealtimeServer startDaemon() throws InterruptedException {
        final RealtimeServer[] holder = new RealtimeServer[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RealtimeServer server = new RealtimeServer();
                synchronized (holder) {
                    holder[0] = server;
                }
                server.run();
            }
        }, "standin-realtime");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 1000; i++) {
            synchronized (holder) {
                // getPort() is -1 between the server socket's opening and its binding
                if (holder[0] != null && holder[0].getPort() > 0) {
                    return holder[0];
                }
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("The realtime stand-in did not start");
    }

    /** Sends the event to every connection subscribed to "episode-<episodeId>". */
    void broadcast(int episodeId, String event, JSONObject data) {
        String channel = "episode-" + episodeId;
        String frame = JsonViews.obj("event", event, "channel", channel, "data", data.toString()).toString();
        for (Map.Entry<WebSocket, Set<String>> entry : _subscriptions.entrySet()) {
            if (entry.getValue().contains(channel) && entry.getKey().isOpen()) {
                entry.getKey().send(frame);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/")) {
            conn.send(_frame("pusher:error", JsonViews.obj("code", 4001, "message", "Unknown path"), null));
            conn.close(4001, "Unknown path");
            return;
        }
        _subscriptions.put(conn, ConcurrentHashMap.<String>newKeySet());
        String socketId = (100000 + _connections.incrementAndGet()) + "." + (conn.getRemoteSocketAddress().getPort());
        conn.send(_frame("pusher:connection_established", JsonViews.obj("socket_id", socketId, "activity_timeout", 120), null));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject frame;
        try {
            frame = new JSONObject(message);
        } catch (Exception e) {
            return;
        }
        String event = frame.optString("event");
        JSONObject data = frame.optJSONObject("data");
        if (data == null) {
            try {
                data = new JSONObject(frame.optString("data", "{}"));
            } catch (Exception e) {
                data = new JSONObject();
            }
        }
        String channel = data.optString("channel", "");
        Set<String> channels = _subscriptions.get(conn);
        if (event.equals("pusher:ping")) {
            conn.send(_frame("pusher:pong", new JSONObject(), null));
        } else if (event.equals("pusher:subscribe") && channels != null && channel.length() > 0) {
            channels.add(channel);
            conn.send(_frame("pusher_internal:subscription_succeeded", new JSONObject(), channel));
        } else if (event.equals("pusher:unsubscribe") && channels != null) {
            channels.remove(channel);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        _subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            _subscriptions.remove(conn);
        }
    }

    private static String _frame(String event, JSONObject data, String channel) {
        return JsonViews.obj("event", event, "channel", channel, "data", data.toString()).toString();
    }
}
