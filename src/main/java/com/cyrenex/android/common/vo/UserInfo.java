/*
 * Mutable bean for a user's name, password, NTRIP id and MAC address; id reads -1 until setId is
 * called, and setId may set it back to -1.
 */
package com.cyrenex.android.common.vo;

/**
 * 用户信息对象
 */
public class UserInfo {

    private String userName;

    private String password;

    /**
     * ntrip用户id, -1 表示没有
     */
    private long id = -1;

    private String macAddress;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
