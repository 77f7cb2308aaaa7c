// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
package io.nekohasekai.libbox;

import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/** Entry points of the core: setup, config check and the command server. */
public final class Libbox {
    private static final Set<String> NO_SERVER = Set.of("direct", "block", "dns", "selector", "urltest");
    private static String locale = "";
    private static SetupOptions options;

    private Libbox() {
    }

    public static void setLocale(String tag) {
        locale = tag;
    }

    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }

    public static String version() {
        return "stub-1.0";
    }

    public static String goVersion() {
        return "none (Java stand-in)";
    }

    /** Throws for the first outbound that can't be used, naming it as outbound[N]. */
    public static void checkConfig(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            if (NO_SERVER.contains(out.optString("type"))) continue;
            int port = out.optInt("server_port", 0);
            if (out.optString("server").isEmpty() || port < 1 || port > 65535) {
                throw new Exception("initialize outbound[" + i + "]: missing or invalid server address");
            }
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
