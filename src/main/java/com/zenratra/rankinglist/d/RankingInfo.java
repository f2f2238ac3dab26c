/*
 * Holds one ranked user's id, score list and extra info with plain accessors and no checks; unset
 * fields stay null.
 */
package com.zenratra.rankinglist.d;

import java.util.List;

/**
 * One user of a ranking, with the scores it is ranked by.
 */
public class RankingInfo {
    private String user_id;
    private List<Integer> scores;
    private String extends_info;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public List<Integer> getScores() {
        // Returns the list it holds, not a copy, so edits through it change this object.
        return scores;
    }

    public void setScores(List<Integer> scores) {
        this.scores = scores;
    }

    public String getExtends_info() {
        return extends_info;
    }

    public void setExtends_info(String extends_info) {
        this.extends_info = extends_info;
    }
}
