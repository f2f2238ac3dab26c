/*
 * Holds one room member's user id and extra info as plain strings; fields start null and are set
 * and read only through the accessors, with no checks.
 */
package com.zenratra.rankinglist.d;

/**
 * One user of an activity room.
 */
public class ActivtyRoomInfo {
    private String user_id;
    private String extends_info;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getExtends_info() {
        return extends_info;
    }

    public void setExtends_info(String extends_info) {
        this.extends_info = extends_info;
    }
}
