// Stand-in for the xray core binding (libv2ray), which no registry serves; see README "stubs/".
// It moves no traffic: the loop only reports startup and shutdown, and a delay is the time a
// request to the given url takes.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.URL;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) {
        running = true;
        handler.startup();
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public long measureDelay(String url) throws Exception {
        long start = System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            c.getResponseCode();
        } finally {
            c.disconnect();
        }
        return (System.nanoTime() - start) / 1_000_000;
    }
}
