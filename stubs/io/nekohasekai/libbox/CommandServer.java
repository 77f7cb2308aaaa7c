// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
// It moves no traffic: it builds the tunnel through the platform on the first start and serves the
// Clash API that the app calls, measuring delays as TCP connect times to each outbound's server.
package io.nekohasekai.libbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private volatile Map<String, JSONObject> outbounds = new HashMap<>();
    private volatile String selected;
    private HttpServer http;
    private boolean tunOpened;
    private InterfaceUpdateListener monitor;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject root = new JSONObject(config);
        Map<String, JSONObject> byTag = new HashMap<>();
        JSONArray outs = root.optJSONArray("outbounds");
        for (int i = 0; outs != null && i < outs.length(); i++) {
            byTag.put(outs.getJSONObject(i).optString("tag"), outs.getJSONObject(i));
        }
        outbounds = byTag;
        JSONObject select = byTag.get("select");
        selected = select == null ? null : select.optString("default", null);
        delays.clear();
        handler.writeDebugMessage("stub core: config loaded with " + byTag.size() + " outbounds");
        if (!tunOpened) {
            JSONArray inbounds = root.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject in = inbounds.getJSONObject(i);
                if ("tun".equals(in.optString("type"))) {
                    platform.openTun(new Tun(in));
                    tunOpened = true;
                }
            }
            JSONObject route = root.optJSONObject("route");
            if (route != null && route.optBoolean("auto_detect_interface")) {
                monitor = new InterfaceUpdateListener() {
                    @Override
                    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
                        handler.writeDebugMessage("default interface " + name + " #" + index);
                    }

                    @Override
                    public void updateNetworkPath(String path) {
                    }
                };
                platform.startDefaultInterfaceMonitor(monitor);
            }
        }
        JSONObject clash = root.optJSONObject("experimental") == null ? null
                : root.getJSONObject("experimental").optJSONObject("clash_api");
        if (clash != null && http == null) serve(clash.optString("external_controller"));
    }

    public synchronized void closeService() throws Exception {
        if (http != null) http.stop(0);
        http = null;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        tunOpened = false;
    }

    public void close() {
        try {
            closeService();
        } catch (Exception ignored) {
            // closing is best effort
        }
    }

    private void serve(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        http = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            if (path.equals("/version")) {
                reply(ex, 200, new JSONObject().put("version", Libbox.version()));
            } else if (path.equals("/connections")) {
                // Totals stay zero and the list stays empty because no traffic passes here,
                // whereas the Clash API's /connections reports live connections and byte counts.
                reply(ex, 200, new JSONObject().put("uploadTotal", 0).put("downloadTotal", 0)
                        .put("connections", new JSONArray()));
            } else if (path.equals("/proxies/select") && ex.getRequestMethod().equals("PUT")) {
                String name = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .optString("name");
                if (!members("select").contains(name)) {
                    reply(ex, 400, new JSONObject().put("message", "outbound not found in selector: " + name));
                } else {
                    selected = name;
                    reply(ex, 204, null);
                }
            } else if (path.equals("/proxies/select")) {
                // Only now is sent, whereas in the Clash API a group's reply also carries its
                // name, type, the list of all members and the delay history.
                reply(ex, 200, new JSONObject().put("now", selected));
            } else if (path.equals("/proxies/auto")) {
                // Here the auto choice moves only after delay requests to this server, using the
                // delays kept by measure, whereas a sing-box urltest group retests its members on
                // its own interval.
                reply(ex, 200, new JSONObject().put("now", autoNow()));
            } else if (path.startsWith("/proxies/") && path.endsWith("/delay")) {
                // The url query parameter is ignored here, whereas the Clash API fetches that url
                // through the outbound to get the delay.
                String tag = URLDecoder.decode(path.substring(9, path.length() - 6), StandardCharsets.UTF_8);
                int timeout = Integer.parseInt(query.getOrDefault("timeout", "5000"));
                long delay = measure(tag, timeout);
                if (delay < 0) reply(ex, 504, new JSONObject().put("message", "delay test failed: " + tag));
                else reply(ex, 200, new JSONObject().put("delay", delay));
            } else {
                // Any other path gets 404, including GET or PUT on /proxies/ for any tag other
                // than select and auto, whereas the Clash API answers /proxies and each outbound
                // by name.
                reply(ex, 404, new JSONObject().put("message", "not found"));
            }
        } catch (Exception e) {
            reply(ex, 500, new JSONObject(Map.of("message", String.valueOf(e.getMessage()))));
        }
    }

    private List<String> members(String group) {
        List<String> out = new ArrayList<>();
        JSONObject g = outbounds.get(group);
        JSONArray arr = g == null ? null : g.optJSONArray("outbounds");
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(arr.optString(i));
        return out;
    }

    /** The urltest member with the lowest measured delay, else the first. */
    private String autoNow() {
        List<String> all = members("auto");
        String best = all.isEmpty() ? "" : all.get(0);
        for (String tag : all) {
            Long d = delays.get(tag);
            if (d != null && (delays.get(best) == null || d < delays.get(best))) best = tag;
        }
        return best;
    }

    /** TCP connect time to the outbound's server in ms; a group measures every member. -1 on failure. */
    private long measure(String tag, int timeout) {
        JSONObject out = outbounds.get(tag);
        if (out == null) return -1;
        if (out.has("outbounds")) {
            long best = -1;
            for (String member : members(tag)) {
                long d = member.equals(tag) ? -1 : measure(member, timeout);
                if (d >= 0 && (best < 0 || d < best)) best = d;
            }
            return best;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(out.optString("server"), out.optInt("server_port")), timeout);
            long ms = Math.max(1, (System.nanoTime() - start) / 1_000_000);
            delays.put(tag, ms);
            return ms;
        } catch (Exception e) {
            delays.remove(tag);
            return -1;
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static final class Prefixes implements RoutePrefixIterator {
        private final List<RoutePrefix> items;
        private int next;

        Prefixes(List<RoutePrefix> items) {
            this.items = items;
        }

        @Override
        public boolean hasNext() {
            return next < items.size();
        }

        @Override
        public RoutePrefix next() {
            return items.get(next++);
        }
    }

    /** The tun inbound as the platform reads it; every getter hands out a fresh iterator. */
    private static final class Tun implements TunOptions {
        private final JSONObject in;

        Tun(JSONObject in) {
            this.in = in;
        }

        private List<String> list(String key) {
            List<String> out = new ArrayList<>();
            JSONArray arr = in.optJSONArray(key);
            for (int i = 0; arr != null && i < arr.length(); i++) out.add(arr.optString(i));
            return out;
        }

        private RoutePrefixIterator prefixes(String key, boolean v6) {
            List<RoutePrefix> out = new ArrayList<>();
            for (String cidr : list(key)) {
                if (cidr.contains(":") != v6) continue;
                int slash = cidr.indexOf('/');
                String addr = cidr.substring(0, slash);
                int len = Integer.parseInt(cidr.substring(slash + 1));
                out.add(new RoutePrefix() {
                    @Override
                    public String address() {
                        return addr;
                    }

                    @Override
                    public int prefix() {
                        return len;
                    }
                });
            }
            return new Prefixes(out);
        }

        private static StringIterator strings(List<String> items) {
            return new StringIterator() {
                private int next;

                @Override
                public boolean hasNext() {
                    return next < items.size();
                }

                @Override
                public String next() {
                    return items.get(next++);
                }
            };
        }

        @Override
        public int getMtu() {
            return in.optInt("mtu", 9000);
        }

        @Override
        public RoutePrefixIterator getInet4Address() {
            return prefixes("address", false);
        }

        @Override
        public RoutePrefixIterator getInet6Address() {
            return prefixes("address", true);
        }

        @Override
        public boolean getAutoRoute() {
            return in.optBoolean("auto_route");
        }

        @Override
        public DNSMode getDnsMode() {
            return new DNSMode("tun");
        }

        @Override
        public StringIterator getDnsServerAddress() {
            List<String> out = new ArrayList<>();
            for (String cidr : list("address")) out.add(cidr.substring(0, cidr.indexOf('/')));
            return strings(out);
        }

        @Override
        public RoutePrefixIterator getInet4RouteAddress() {
            return prefixes("route_address", false);
        }

        @Override
        public RoutePrefixIterator getInet6RouteAddress() {
            return prefixes("route_address", true);
        }

        @Override
        public RoutePrefixIterator getInet4RouteExcludeAddress() {
            return prefixes("route_exclude_address", false);
        }

        @Override
        public RoutePrefixIterator getInet6RouteExcludeAddress() {
            return prefixes("route_exclude_address", true);
        }

        @Override
        public RoutePrefixIterator getInet4RouteRange() {
            return getInet4RouteAddress();
        }

        @Override
        public RoutePrefixIterator getInet6RouteRange() {
            return getInet6RouteAddress();
        }

        @Override
        public StringIterator getIncludePackage() {
            return strings(list("include_package"));
        }

        @Override
        public StringIterator getExcludePackage() {
            return strings(list("exclude_package"));
        }
    }
}
