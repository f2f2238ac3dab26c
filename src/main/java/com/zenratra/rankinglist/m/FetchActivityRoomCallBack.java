/*
 * Receives success with a list of ActivtyRoomInfo, or failure as a code and message.
 */
package com.zenratra.rankinglist.m;

import com.zenratra.rankinglist.d.ActivtyRoomInfo;

import java.util.List;

public interface FetchActivityRoomCallBack {
    void onSuccess(List<ActivtyRoomInfo> list);

    void onFailed(int code, String msg);
}
