/*
 * Receives success with a list of RankingInfo, or failure as a code and message.
 */
package com.zenratra.rankinglist.m;

import com.zenratra.rankinglist.d.RankingInfo;

import java.util.List;

public interface FetchRankingCallBack {
    void onSuccess(List<RankingInfo> list);

    void onFailed(int code, String msg);
}
