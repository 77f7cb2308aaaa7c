// Stand-in for the xray core binding (libv2ray), which no registry serves; see README "stubs/".
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long status, String message);

    long startup();

    long shutdown();
}
