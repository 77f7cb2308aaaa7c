// Stand-in for the sing-box core binding (libbox), which no registry serves; see README "stubs/".
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private long logMaxLines;
    private boolean debug;
    private String appVersion;
    private String appMarketingVersion;

    public String getBasePath() { return basePath; }

    public void setBasePath(String basePath) { this.basePath = basePath; }

    public String getWorkingPath() { return workingPath; }

    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }

    public String getTempPath() { return tempPath; }

    public void setTempPath(String tempPath) { this.tempPath = tempPath; }

    public boolean getFixAndroidStack() { return fixAndroidStack; }

    public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }

    public long getLogMaxLines() { return logMaxLines; }

    public void setLogMaxLines(long logMaxLines) { this.logMaxLines = logMaxLines; }

    public boolean getDebug() { return debug; }

    public void setDebug(boolean debug) { this.debug = debug; }

    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getAppMarketingVersion() { return appMarketingVersion; }

    public void setAppMarketingVersion(String appMarketingVersion) { this.appMarketingVersion = appMarketingVersion; }
}
