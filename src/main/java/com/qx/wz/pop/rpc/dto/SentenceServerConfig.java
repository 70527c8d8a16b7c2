/*
 * A fastjson bean for one entry of configList. ServerConfigTask turns each entry into a
 * ConfigStore.Options stored under its name.
 */
package com.qx.wz.pop.rpc.dto;

import java.util.Map;

/**
 * Upload options of one sentence type; networkCondition is 1-based.
 */
public class SentenceServerConfig {
    private String name;
    private int level;
    /**
     * Used as an index into ConfigStore.Mode.values(), as networkCondition - 1, so 1 selects the
     * first mode. The built-in config uses only 1 and 2.
     */
    private int networkCondition;
    /**
     * sampleFrequency becomes the option's ratio and uploadFrequency its count. For example, $02
     * in the built-in config gives ratio 50 and count 15.
     */
    private int sampleFrequency;
    private int uploadFrequency;
    /**
     * The options hold this same map, not a copy. For $01, $02 and $03, the "flag" value inside it
     * is later replaced by a List<Integer>.
     */
    private Map<String, Object> extra;
    /**
     * The flags cross over: needInsert feeds setDebug and needUpload feeds setEnabled.
     */
    private boolean needInsert;
    private boolean needUpload;

    public SentenceServerConfig() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getNetworkCondition() {
        return networkCondition;
    }

    public void setNetworkCondition(int networkCondition) {
        this.networkCondition = networkCondition;
    }

    public int getSampleFrequency() {
        return sampleFrequency;
    }

    public void setSampleFrequency(int sampleFrequency) {
        this.sampleFrequency = sampleFrequency;
    }

    public int getUploadFrequency() {
        return uploadFrequency;
    }

    public void setUploadFrequency(int uploadFrequency) {
        this.uploadFrequency = uploadFrequency;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public boolean isNeedInsert() {
        return needInsert;
    }

    public void setNeedInsert(boolean needInsert) {
        this.needInsert = needInsert;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }
}
