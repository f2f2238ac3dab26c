/*
 * Receives success with a room_id string, or failure as a code and message.
 */
package com.zenratra.rankinglist.m;

public interface JoinActivityCallBack {
    void onSuccess(String room_id);

    void onFailed(int code, String msg);
}
