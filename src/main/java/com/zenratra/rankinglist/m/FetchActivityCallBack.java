/*
 * Receives success with roomNums and roomWeight, or failure as a code and message.
 */
package com.zenratra.rankinglist.m;

public interface FetchActivityCallBack {
    void onSuccess(int roomNums, int roomWeight);

    void onFailed(int code, String msg);
}
