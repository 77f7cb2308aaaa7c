// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    boolean useProcFS();

    boolean usePlatformBridge();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    LocalDNSTransport localDNSTransport();

    String tailscaleHostname();

    boolean usePlatformShell();

    void checkPlatformShell() throws Exception;

    ShellSession openShellSession(PlatformUser user, String cwd, StringIterator command, String name,
            int width, int height) throws Exception;

    PlatformUser lookupUser(String userName) throws Exception;

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    void clearDNSCache();

    void triggerNativeCrash() throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    int connectSSHAgent() throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;
}
