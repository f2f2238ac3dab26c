/*
 * Builds request URLs by joining a base address with an Action's path, choosing the inland or
 * default base from RankHandler.isInland, and supplies the sign version passed with each signed
 * request.
 */
package com.zenratra.rankinglist.d;

public class URLConfig {

    private static final String RANKING = "https://rank.example/";
    private static final String ACTIVITY = "https://rank.example/";
    private static final String TEST_ACTIVITY = "http://203.0.113.10:12977/";
    private static final String TEST_RANKING = "http://203.0.113.10:12955/";

    private static final String RANKING_INLAND = "https://rank-cn.example/";
    private static final String ACTIVITY_INLAND = "https://rank-cn.example/";

    /**
     * Each constant holds the path appended to the base, with v2 paths for activity actions and v1
     * paths for ranking actions.
     */
    public static enum Action {
        FETCH_ACTIVITY_ROOM("v2/a/fetchRoom"),
        JOIN_ACTIVITY("v2/a/join"),
        FETCH_ACTIVITY("v2/a/fetch"),
        FETCH_RANKING("v1/r/fetch"),
        COMMIT_RANKING_SCORE("v1/r/commit");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Used for the activity actions; for example JOIN_ACTIVITY with isInland false yields ACTIVITY
     * followed by v2/a/join.
     */
    protected static String getActivityUrlAction(Action socialAction) {
        if (RankHandler.isInland) {
            return ACTIVITY_INLAND + socialAction.getName();
        } else {
            return ACTIVITY + socialAction.getName();
        }
    }

    /**
     * Used for the ranking actions, so FETCH_RANKING with isInland true yields RANKING_INLAND
     * followed by v1/r/fetch.
     */
    protected static String getRankingUrlAction(Action socialAction) {
        if (RankHandler.isInland) {
            return RANKING_INLAND + socialAction.getName();
        } else {
            return RANKING + socialAction.getName();
        }
    }

    protected static String getSignVersion() {
        return "2.0";
    }
}
