// Stand-in for the app's update server, which can't be had here; see README "stubs/".
// Serves a folder over plain HTTP on 127.0.0.1 with a latest.json written from the folder's APK:
//   java stubs/updateserver/UpdateServer.java <folder> <versionCode> <version> <notes> [port]
// and point the app at it with -Dmivator.update.base=http://127.0.0.1:<port>/
package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class UpdateServer {
    private UpdateServer() {
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 8000);
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Writes latest.json for the folder's APK and serves the folder; port 0 picks a free one. */
    public static HttpServer start(File dir, int versionCode, String version, String notes, int port) throws Exception {
        File[] apks = dir.listFiles((d, name) -> name.endsWith(".apk"));
        if (apks == null || apks.length == 0) throw new IllegalArgumentException("no .apk in " + dir);
        byte[] apk = Files.readAllBytes(apks[0].toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        String json = "{\"android\":{\"versionCode\":" + versionCode + ",\"version\":\"" + escape(version)
                + "\",\"releaseNotes\":\"" + escape(notes) + "\",\"url\":\"" + escape(apks[0].getName())
                + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha + "\"}}";
        Files.write(new File(dir, "latest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            File f = new File(dir, ex.getRequestURI().getPath().substring(1));
            byte[] body = f.isFile() && f.getParentFile().equals(dir) ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (body != null) os.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
