package com.zenratra.rankinglist.d;

public class RankHandler {
    /**
     * URLConfig reads it to choose the inland hosts.
     */
    public static boolean isInland = false;
}
