/*
 * The root bean of the served config, filled by fastjson either from the server's answer or from
 * the built-in PDR JSON. Any of its four parts may be null when the JSON lacks it, and
 * ServerConfigTask checks each one before use.
 */
package com.qx.wz.pop.rpc.dto;

import java.util.List;

/**
 * Config served for one appKey and SDK type: algorithm selection, per-sentence options, upload settings.
 */
public class AlgServerConfig {
    private AlgInfoServerConfig algInfoServerConfig;
    private List<SentenceServerConfig> configList;
    private ServerConfig serverConfig;
    /**
     * ServerConfigTask never reads this part on its own. It travels only inside the whole object
     * passed to setAlgServerConfig.
     */
    private InertialLogConfig inertialLogConfig;

    public AlgServerConfig() {
    }

    public AlgInfoServerConfig getAlgInfoServerConfig() {
        return algInfoServerConfig;
    }

    public void setAlgInfoServerConfig(AlgInfoServerConfig algInfoServerConfig) {
        this.algInfoServerConfig = algInfoServerConfig;
    }

    public List<SentenceServerConfig> getConfigList() {
        return configList;
    }

    public void setConfigList(List<SentenceServerConfig> configList) {
        this.configList = configList;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public InertialLogConfig getInertialLogConfig() {
        return inertialLogConfig;
    }

    public void setInertialLogConfig(InertialLogConfig inertialLogConfig) {
        this.inertialLogConfig = inertialLogConfig;
    }
}
