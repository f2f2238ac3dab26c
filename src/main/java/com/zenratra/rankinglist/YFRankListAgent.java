package com.zenratra.rankinglist;

import android.app.Application;

import com.zenratra.rankinglist.d.RankHandler;
import com.zenratra.rankinglist.d.RequestHelper;
import com.zenratra.rankinglist.m.FetchActivityRoomCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;

import logging.Logger;

/**
 * The game's entry to the activity client: each call hands on to RequestHelper with the bid set
 * by setRankListBid.
 */
public class YFRankListAgent {
    private static String bid;
    private static String user_geo;

    /**
     * Switches the shared logging.Logger, which the ranking code logs through.
     */
    public static void setDebug(boolean debug) {
        Logger.setEnabled(debug);
    }

    public static void setInLand(boolean inLand) {
        RankHandler.isInland = inLand;
    }

    public static void setUser_geo(String geo) {
        user_geo = geo;
    }

    public static void onApplicationCreate(Application application) {
        RequestHelper.init(application);
    }

    public static void setRankListBid(String rankListBid) {
        bid = rankListBid;
    }

    /**
     * Joins without a room; the server picks one and the callback gets its id.
     */
    public static void joinActivity(String userId, String activityId, int weight, long endTime, int active, String tag,
                                    String extendsInfo, int progress, JoinActivityCallBack callback) {
        RequestHelper.joinActivity(bid, userId, activityId, weight, endTime, active, tag, extendsInfo, progress, null, callback);
    }

    /**
     * A score is a join into the given room with the score as its progress.
     */
    public static void commitActivityScore(String userId, String activityId, String roomId, String extendsInfo, String tag,
                                           int score, int active, JoinActivityCallBack callback) {
        RequestHelper.joinActivity(bid, userId, activityId, 0, 0, active, tag, extendsInfo, score, roomId, callback);
    }

    public static void fetchActivityRoom(String activityId, String roomId, FetchActivityRoomCallBack callback) {
        RequestHelper.fetchActivityRoom(bid, activityId, roomId, callback);
    }
}
