/*
 * Extends the server Result with a version string and a config string returned by the server, both
 * kept as plain text for the caller to interpret.
 */
package com.qx.wz.pop.rpc.result;

public class SDKVersionResult extends Result {
    //version from server
    private String serverVersion;
    //config from server
    private String serverConfig;

    public SDKVersionResult() {
    }

    public SDKVersionResult(int code, String message) {
        super(code, message);
    }

    /**
     * Puts msg into serverVersion and runs the implicit no-argument super constructor, so code and
     * message stay as Result's no-argument constructor leaves them.
     */
    public SDKVersionResult(boolean rights, String msg) {
        serverVersion = msg;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(String serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public String toString() {
        return "SDKVersionResult{" +
                ", serverVersion='" + serverVersion + '\'' +
                ", serverConfig='" + serverConfig + '\'' +
                '}';
    }
}
