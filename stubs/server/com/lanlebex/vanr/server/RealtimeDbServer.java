// Stands in for the Firebase realtime database's server: the websocket protocol (v5) of firebase-client 2.5.2, tree in memory.
package com.lanlebex.vanr.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

public class RealtimeDbServer {
    private final ObjectMapper mapper = new ObjectMapper();
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            open(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            message(conn, message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    };
    private Object root;

    private static class Client {
        final Set<String> listens = new HashSet<String>();
        final StringBuilder frames = new StringBuilder();
        int framesLeft;
    }

    // the URL for Const.FIREBASE_URL: plain http with a port makes the client connect with ws://, not wss://
    public String start() throws InterruptedException {
        ws.start();
        started.await();
        return "http://127.0.0.1:" + ws.getPort() + "/";
    }

    public void stop() throws InterruptedException {
        ws.stop(1000);
    }

    public synchronized Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    public synchronized void set(String path, Object value) {
        List<String> keys = keys(path);
        root = put(root, keys, 0, clean(value));
        for (WebSocket conn : ws.getConnections()) {
            Client c = conn.getAttachment();
            for (String listen : c == null ? new HashSet<String>() : c.listens) {
                List<String> l = keys(listen);
                int n = Math.min(l.size(), keys.size());
                // Each write resends the whole node of every listen on an ancestor or descendant
                // path; the Firebase server sends the change at the path that was written.
                if (l.subList(0, n).equals(keys.subList(0, n))) {
                    push(conn, listen);
                }
            }
        }
    }

    private void open(WebSocket conn) {
        conn.setAttachment(new Client());
        Map<String, Object> h = new HashMap<String, Object>();
        h.put("ts", System.currentTimeMillis());
        h.put("v", "5");
        h.put("h", "127.0.0.1:" + ws.getPort());
        h.put("s", "s" + System.nanoTime());
        send(conn, "c", map("t", "h", "d", h));
    }

    private void message(WebSocket conn, String message) {
        Client c = conn.getAttachment();
        if (c.framesLeft == 0 && message.matches("\\d{1,6}")) {
            c.framesLeft = Integer.parseInt(message);
            c.frames.setLength(0);
            return;
        }
        if (c.framesLeft > 0) {
            c.frames.append(message);
            if (--c.framesLeft > 0) {
                return;
            }
            message = c.frames.toString();
        }
        try {
            Map<?, ?> d = (Map<?, ?>) mapper.readValue(message, Map.class).get("d");
            Map<?, ?> b = (Map<?, ?>) d.get("b");
            String action = (String) d.get("a");
            String path = b == null ? null : (String) b.get("p");
            synchronized (this) {
                // The listen's query part is ignored, so a listener always gets the whole node at
                // its path; the Firebase server applies the query's ordering and limits.
                if ("q".equals(action)) {
                    c.listens.add(path);
                    push(conn, path);
                } else if ("n".equals(action)) {
                    c.listens.remove(path);
                } else if ("p".equals(action)) {
                    set(path, b.get("d"));
                } else if ("m".equals(action)) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) b.get("d")).entrySet()) {
                        set(path + "/" + e.getKey(), e.getValue());
                    }
                }
                // Status ok goes back for every action, auth included, with no token or
                // security-rule check, unlike the Firebase server.
                send(conn, "d", map("r", d.get("r"), "b", map("s", "ok", "d", new HashMap<String, Object>())));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void push(WebSocket conn, String path) {
        send(conn, "d", map("a", "d", "b", map("p", path, "d", get(path))));
    }

    private void send(WebSocket conn, String type, Map<String, Object> data) {
        try {
            conn.send(mapper.writeValueAsString(map("t", type, "d", data)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<String>(Arrays.asList(path.split("/")));
        keys.removeAll(Arrays.asList(""));
        return keys;
    }

    // copy on write: a node handed out by get() is never changed afterwards
    private static Object put(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) {
            return value;
        }
        Map<String, Object> m = new TreeMap<String, Object>();
        if (node instanceof Map) {
            m.putAll((Map<String, Object>) node);
        }
        Object child = put(m.get(keys.get(i)), keys, i + 1, value);
        if (child == null) {
            m.remove(keys.get(i));
        } else {
            m.put(keys.get(i), child);
        }
        return m.isEmpty() ? null : m;
    }

    private static Object clean(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> m = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = clean(e.getValue());
            if (child != null) {
                m.put(String.valueOf(e.getKey()), child);
            }
        }
        return m.isEmpty() ? null : m;
    }
}
