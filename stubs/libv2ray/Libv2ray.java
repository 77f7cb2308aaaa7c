// Stand-in for the xray core binding (libv2ray), which no registry serves; see README "stubs/".
package libv2ray;

public final class Libv2ray {
    private static String assetPath = "";

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        assetPath = envPath;
    }

    public static String checkVersionX() {
        return "stub-1.0 (Java stand-in)";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
