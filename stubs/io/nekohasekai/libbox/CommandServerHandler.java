// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);
}
